import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas: draws the board, the status bar and the scrolling ticker,
 * and drives the engine's turn.
 */
class ChessCanvas extends FullCanvas implements Runnable {
    static ChessCanvas instance;
    /**
     * Font constants: face 0 is FACE_SYSTEM, style 1 is STYLE_BOLD and size 0 is SIZE_MEDIUM.
     */
    static Font boldFont = Font.getFont(0, 1, 0);
    static Sprite[] sprites;
    static Sprite labelText;
    static Sprite tickerText;
    static boolean exitRequested = false;
    static boolean uiBlocked = false;
    static boolean searching = false;
    static boolean searchStopped = false;
    static boolean engineEnabled = true;
    static boolean resultPending = false;
    static boolean moveAborted = false;
    static boolean moveReady = false;
    static boolean reviewMode = false;
    static boolean loading = false;
    static boolean boardFlipped = false;
    static boolean showLastMove = true;
    static int themeIndex = 0;
    static int highlightMode = 0;
    static int optionValue = 66;
    static int optionLevel = 1;
    static byte savedState = 0;
    static long tickInterval = 100L;
    static long idleSpins = 100L;
    static int selectedSquare = -1;
    static int searchLevel = 2;
    static int keyState = 1;
    static int lastIndex = 0;
    static int maxCount = 10;
    static boolean optionEnabled = true;
    /**
     * Both levels are computed once when the class loads, from the initial searchLevel of 2,
     * giving -1 and 0. Later changes to searchLevel do not update them.
     */
    static int lowerLevel = searchLevel - 3;
    static int middleLevel = searchLevel - 2;
    /**
     * Indexed by piece code: odd codes are positive and even codes negative. Codes 0, 5, 6 and 13
     * are worth 0.
     */
    static short[] pieceValues = {0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0};
    static String statusText = "";
    static short[] scoreTable = new short[99];
    static int gameType = 1;
    static int gameState = 0;
    static int currentScreen = 0;
    static long sleepTime = 0L;
    static boolean firstRun = true;
    static byte[] boardCopy = new byte[144];
    /**
     * 144 bytes, a 12 x 12 board. The playing squares run from 26 (rank 1, file 1) up to rank 8.
     */
    static byte[] board = new byte[144];
    static int counter = 0;
    static int[] hashTable = new int[512];
    static int yieldCount = 0;
    static byte[] smallBuffer = new byte[48];
    static int thinkCounter;
    static long[] timeStamps = new long[20];
    static Move[] undoMoves = new Move[20];
    static Move[] redoMoves = new Move[20];
    static int moveIndex;
    static long startTime;
    static int viewPosition;
    static int historyCursor;
    static int pendingAction;
    static Move quickMove;
    static String leftInfo;
    static String rightInfo;
    static int[] moveHistory;
    static int[] historyValues;
    static int historyLength;
    static int historyPosition;
    static int historyBase;
    static int[] historyTimes;
    static byte[] historyPieces;
    static Move currentMove;
    static boolean busy;
    static byte playerSide;
    static byte sideToMove;
    static long ticks;
    static long lastAnimTick;
    static long pendingCount;
    static long pendingOffset;
    static long committedCount;
    static long committedOffset;
    static boolean hintValid;
    static long now;
    static int savedViewPosition;
    static boolean autoPlay;
    static long lastMoveTime;
    static int autoPlayStep;
    static byte playMode;
    static long resultShownAt;
    static Graphics gfx;
    static int thinkCount;
    static long lastFrameTime;
    static long idleCounter;
    static int cursorFrame;
    static int dirtyMask;
    static int activeMask;
    static int activeBit;
    static int highlightTimer;
    static boolean tickerActive;
    static String tickerMessage;
    static long tickerTick;
    static int tickerScroll;
    static int tickerWidth;
    static boolean paused;
    static int selection;
    static Move openingMove;
    static boolean useOpeningBook;
    static boolean gameFinished;
    static byte[] savedGame;

    /**
     * Draws one step of an automatic replay: even steps play the move,
     * odd steps take it back again.
     */
    private static final void drawAutoPlayFrame(Move move) {
        // Calls must alternate with the same move. Even steps play it and odd steps take it back,
        // restoring the view position saved when it was played.
        if ((autoPlayStep & 1) == 0) {
            savedViewPosition = viewPosition;
            makeMove(move);
        } else {
            undoMove(move);
            viewPosition = savedViewPosition;
        }
        updateStatus(false);
        drawBoard();
        highlightMove(move, sideToMove == 0 ? 3 : 4);
        lastMoveTime = now;
        autoPlayStep++;
    }

    /**
     * Prints a title or status pane bar between the two rows.
     */
    private static final void drawTitleBar(int top, int bottom) {
        gfx.setColor(-16764491);
        gfx.fillRect(0, top, 176, bottom - top);
        gfx.setColor(-7100417);
        gfx.drawLine(0, top, 176, top);
        gfx.drawLine(0, bottom, 176, bottom);
    }

    /** Drops the oldest 20 entries from the move history. */
    private void shiftHistory() {
        trimHistory(20);
        committedOffset = pendingOffset;
        committedCount = pendingCount;
        // The arrays must hold at least 1020 entries, because 1000 entries are copied down from
        // index 20. Local positions drop by 20 while historyBase grows by 20, so historyBase plus
        // a local index still names the same move.
        System.arraycopy(moveHistory, 20, moveHistory, 0, 1000);
        System.arraycopy(historyValues, 20, historyValues, 0, 1000);
        System.arraycopy(historyTimes, 20, historyTimes, 0, 1000);
        System.arraycopy(historyPieces, 20, historyPieces, 0, 1000);
        // Nothing here checks for underflow. Callers must have at least 20 entries before this
        // point, or these counters go negative.
        historyPosition -= 20;
        historyLength -= 20;
        historyCursor -= 20;
        historyBase += 20;
    }

    /**
     * Shows a pending result, or lets the engine pick its move when it is its turn.
     */
    private final void runEngineTurn() {
        if (resultPending) {
            boolean gameOver = isGameOver(sideToMove);
            // Busy-waits up to 2000 ms, repainting all the while. If resultPending is cleared
            // during the wait, the wait ends early and the game-over handling is skipped.
            while (System.currentTimeMillis() - resultShownAt < 2000L && resultPending) {
                repaint();
                serviceRepaints();
                if (!resultPending) {
                    gameOver = false;
                }
            }
            if (gameOver) {
                pendingAction = 7;
                endGame();
                showEndMenu();
            } else {
                showMessage(67, 0, 2000, 4);
            }
            if (exitRequested) {
                System.out.println("END OFF DRAW THINK HERE");
                gameState = 46;
            }
            resultPending = false;
            return;
        }
        // The engine moves only in live play at the newest position (historyPosition ==
        // historyLength) with gameState 5. In playMode 1 it moves only under autoPlay.
        if (!moveAborted && !paused && !uiBlocked && !reviewMode && !loading && !gameFinished && !busy && !moveReady && gameState == 5
                && (playMode != 1 || autoPlay) && historyPosition == historyLength) {
            if (sideToMove != playerSide && pendingAction == 0) {
                thinkCount++;
                thinkCounter = 0;
                int savedLevel = searchLevel;
                int count = 0;
                if (autoPlay) {
                    // Autoplay caps the depth at 2, and a level of 0 or 1 becomes 1. The saved
                    // level is restored on every exit path below.
                    searchLevel = searchLevel > 1 ? 2 : 1;
                    for (int square = 24; square < 128; square++) {
                        // Counts codes 9 and 10, which are worth ±900 in pieceValues. With more
                        // than 16 of them, autoplay uses the quick move instead of a full search.
                        if (boardCopy[square] == 10 || boardCopy[square] == 9) {
                            count++;
                        }
                    }
                }
                if (searchLevel != 0 && (!autoPlay || count <= 16)) {
                    searching = true;
                    tickInterval = 100L;
                    idleSpins = 50L;
                    // Under autoplay, the stored opening move is dropped at history position 1.
                    if (useOpeningBook && autoPlay && historyPosition == 1) {
                        openingMove = null;
                    }
                    currentMove.set(searchBestMove());
                    searching = false;
                    // A stopped search returns without setting moveReady, so gameState stays 5 and
                    // the turn is tried again.
                    if (searchStopped) {
                        if (autoPlay) {
                            searchLevel = savedLevel;
                            pendingAction = 0;
                        }
                        return;
                    }
                } else {
                    searching = true;
                    computeQuickMove();
                    searching = false;
                    currentMove.set(quickMove);
                    if (moveAborted) {
                        if (autoPlay) {
                            searchLevel = savedLevel;
                            pendingAction = 0;
                        }
                        return;
                    }
                }
                if (autoPlay) {
                    lastMoveTime = now;
                    autoPlayStep = 0;
                    searchLevel = savedLevel;
                    pendingAction = 0;
                }
                hintValid = false;
                moveReady = true;
                gameState = 6;
            }
            return;
        }
    }

    /**
     * Keeps repainting while the game is busy, then counts idle ticks.
     */
    private static final void waitForTurn() {
        if (!engineEnabled) {
            return;
        }
        int again = 1;
        while (again != 0) {
            again = 0;
            while ((busy || loading || gameState != 5 && gameState != 46) && !searchStopped) {
                Thread.yield();
                long frameStart = System.currentTimeMillis();
                if (!exitRequested && !paused) {
                    instance.repaint();
                    instance.serviceRepaints();
                }
                // Each waiting frame lasts at least 50 ms, so the busy state repaints at about 20
                // frames per second.
                while (System.currentTimeMillis() - frameStart < 50L) {
                    Thread.yield();
                }
            }
            if (!searchStopped) {
                // Only every (idleSpins + 1)th call reads the clock. `continue` with again == 0
                // leaves the outer loop at once, but still reaches the save-buffer check.
                if (idleCounter < idleSpins) {
                    idleCounter += 1L;
                    continue;
                }
                if (lastFrameTime == 0L) {
                    lastFrameTime = System.currentTimeMillis();
                    idleCounter = 0L;
                } else {
                    now = System.currentTimeMillis();
                    idleCounter = 0L;
                    // ticks advances at most once per tickInterval ms. Both the cursor animation
                    // and the ticker scroll are paced by it.
                    if (now - lastFrameTime > tickInterval) {
                        ticks += 1L;
                        Thread.yield();
                        if (!paused) {
                            instance.repaint();
                            instance.serviceRepaints();
                        }
                        lastFrameTime = now;
                    }
                }
                // Loops again if the game went back into a non-playing state while the tick was
                // handled.
                again = !searchStopped && (loading || gameState != 5 && gameState != 46) ? 1 : 0;
            }
        }
        if (!searchStopped && savedGame == null) {
            createSaveBuffer();
        }
    }

    private static final int rankOf(int square) {
        // Valid only for playing squares. Square 26 is rank 1, file 1, and 110 is rank 8, file 1.
        return (square - 26) / 12 + 1;
    }

    private static final int fileOf(int square) {
        return (square - 26) % 12 + 1;
    }

    /**
     * Redraws one square (0..63) with its piece and markers; mode 1 also draws
     * the cursor there, mode 2 the last-move marker.
     */
    private static final void drawSquare(int square, int target, int mode) {
        if (square < 0) {
            return;
        }
        int row = square >> 3;
        int column = square % 8;
        // Maps a screen square (0..63, row 0 at the top) into the 12-wide board. For example,
        // square 0 gives 110 (rank 8, file 1) and square 63 gives 33 (rank 8 - 7 = 1, file 8).
        int from = 120 - (row + 1) * 12 + 2 + column;
        int to = 0;
        // target is 1-based, so it is decremented first. 0 draws the piece that is really on the
        // square, and -1 draws it empty (13).
        if (target > 0) {
            target--;
            to = 120 - ((target >> 3) + 1) * 12 + 2 + target % 8;
        } else if (target == -1) {
            to = -1;
        }
        if (board[from] == 0) {
            return;
        }
        int file = fileOf(from) - 1;
        int rank = 7 - (rankOf(from) - 1);
        byte piece;
        if (to > 0) {
            piece = board[to];
        } else if (to == -1) {
            piece = 13;
        } else {
            piece = board[from];
        }
        int parity = (piece + 1) % 2;
        int x = boardFlipped ? 8 + (7 - file) * 20 : 8 + file * 20;
        int y = boardFlipped ? 8 + (7 - rank) * 20 : 8 + rank * 20;
        int cursorX = boardFlipped ? 8 + (7 - column) * 20 : 8 + column * 20;
        int cursorY = boardFlipped ? 8 + (7 - row) * 20 : 8 + row * 20;
        sprites[18 + themeIndex].draw(gfx, (file + rank) % 2 == 0 ? 1 : 0, x, y, 0);
        // In mode 1 the markers are drawn under the piece; in other modes they are drawn over it.
        if (!gameFinished && !reviewMode && mode == 1) {
            if (piece != 13 && highlightMode == 1 && isTargetSquare(from)) {
                sprites[5].draw(gfx, 0, x, y, 0);
            }
            if (highlightMode == 2 && selection >= 0 && isValidMove(squareOf(selection), from)) {
                sprites[5].draw(gfx, 1, x, y, 0);
            }
        }
        drawPiece(piece, x, y);
        if (!gameFinished && !reviewMode && mode != 1) {
            if (piece != 13 && highlightMode == 1 && isTargetSquare(from)) {
                sprites[5].draw(gfx, 0, x, y, 0);
            }
            if (highlightMode == 2 && selection >= 0 && isValidMove(squareOf(selection), from)) {
                sprites[5].draw(gfx, 1, x, y, 0);
            }
        }
        // advance the cursor animation once per tick
        if (cursorFrame != 0 && ticks - lastAnimTick > 0L) {
            lastAnimTick = ticks;
            cursorFrame++;
            if (cursorFrame > 6) {
                cursorFrame = 0;
            }
        }
        if (isCursorHidden() && selection == -1) {
            return;
        }
        if (mode == 1) {
            sprites[6].setFrame(selection == -1 ? sideToMove == 0 ? 1 : 2 : 0);
            sprites[6].draw(gfx, cursorFrame, cursorX, cursorY, 0);
        } else if (playMode == 1 && mode == 2) {
            sprites[5].draw(gfx, sideToMove == 0 ? 3 : 4, cursorX, cursorY, 0);
        }
    }

    /** Draws a piece code (1..12) at the given position; 13 is an empty square. */
    private static final void drawPiece(int piece, int x, int y) {
        if (piece == 13) {
            return;
        }
        // Odd codes use frame set 1 and even codes use set 0. Each pair of codes shares one frame
        // index.
        sprites[7 + themeIndex].setFrame((piece & 1) == 1 ? 1 : 0);
        int frame;
        switch (piece) {
            case 1:
            case 2:
                frame = 0;
                break;
            case 3:
            case 4:
                frame = 2;
                break;
            case 5:
            case 6:
                frame = 5;
                break;
            case 7:
            case 8:
                frame = 1;
                break;
            case 9:
            case 10:
                frame = 4;
                break;
            case 11:
            case 12:
                frame = 3;
                break;
            default:
                return;
        }
        sprites[7 + themeIndex].draw(gfx, frame, x, y, 0);
    }

    /** Draws the whole board with coordinates, pieces, markers and the status bar. */
    private static final void drawBoard() {
        gfx.setColor(-13421773);
        gfx.fillRect(0, 0, 176, 176);
        gfx.setColor(-8947849);
        gfx.drawRect(7, 7, 161, 161);
        labelText.setFrame(3);
        if (boardFlipped) {
            for (int i = 0; i < 8; i++) {
                // ASCII codes: 49 + i is '1'..'8', 72 - i is 'H'..'A', 56 - i is '8'..'1' and 65 +
                // i is 'A'..'H'.
                labelText.drawString(gfx, String.valueOf((char) (49 + i)), 6, 18 + i * 20, 10);
                labelText.drawString(gfx, String.valueOf((char) (49 + i)), 170, 18 + i * 20, 6);
                labelText.drawString(gfx, String.valueOf((char) (72 - i)), 18 + i * 20, 7, 33);
                labelText.drawString(gfx, String.valueOf((char) (72 - i)), 18 + i * 20, 169, 17);
            }
        } else {
            for (int i = 0; i < 8; i++) {
                labelText.drawString(gfx, String.valueOf((char) (56 - i)), 6, 18 + i * 20, 10);
                labelText.drawString(gfx, String.valueOf((char) (56 - i)), 170, 18 + i * 20, 6);
                labelText.drawString(gfx, String.valueOf((char) (65 + i)), 18 + i * 20, 7, 33);
                labelText.drawString(gfx, String.valueOf((char) (65 + i)), 18 + i * 20, 169, 17);
            }
        }
        int column = 0;
        int x = 8;
        while (column < 8) {
            int row = 0;
            int y = 8;
            while (row < 8) {
                sprites[18 + themeIndex].draw(gfx, (column + row) % 2 == 0 ? 1 : 0, x, y, 0);
                row++;
                y += 20;
            }
            column++;
            x += 20;
        }
        // Each pass covers 12 entries, including the border columns. Entries of 0 are skipped
        // entirely, while 13 gets markers but no piece.
        for (int rank = 1; rank <= 8; rank++) {
            for (int offset = 0; offset <= 11; offset++) {
                int square = 120 - rank * 12 + offset;
                byte piece = board[square];
                if (piece != 0) {
                    int file = fileOf(square) - 1;
                    int row = 7 - (rankOf(square) - 1);
                    if (boardFlipped) {
                        file = 7 - file;
                        row = 7 - row;
                    }
                    if (piece != 13) {
                        drawPiece(piece, 8 + file * 20, 8 + row * 20);
                    }
                    if (!gameFinished && !reviewMode) {
                        if (piece != 13 && highlightMode == 1 && isTargetSquare(square)) {
                            sprites[5].draw(gfx, 0, 8 + file * 20, 8 + row * 20, 0);
                        }
                        if (highlightMode == 2 && selection >= 0 && isValidMove(squareOf(selection), square)) {
                            sprites[5].draw(gfx, 1, 8 + file * 20, 8 + row * 20, 0);
                        }
                    }
                }
            }
        }
        // The status bar shares rows 176..207 with the ticker, so it is drawn only while no ticker
        // runs.
        if (!tickerActive) {
            gfx.setColor(-16777216);
            gfx.fillRect(1, 176, 174, 32);
            gfx.setColor(-13421773);
            gfx.drawLine(0, 189, 175, 189);
            gfx.drawLine(0, 176, 0, 207);
            gfx.drawLine(175, 176, 175, 207);
            gfx.drawLine(87, 176, 87, 188);
            gfx.drawLine(88, 176, 88, 188);
            labelText.setFrame(1);
            labelText.drawString(gfx, getString(1, 68), 5, 176, 0);
            labelText.drawString(gfx, getString(1, 69), 5, 182, 0);
            labelText.drawString(gfx, leftInfo, 45, 182, 0);
            labelText.setFrame(2);
            labelText.drawString(gfx, getString(1, 70), 102, 176, 0);
            labelText.drawString(gfx, getString(1, 71), 102, 182, 0);
            labelText.drawString(gfx, rightInfo, 142, 182, 0);
        }
        dirtyMask = -1;
        drawSelection();
        if (!gameFinished) {
            drawMoveMarkers();
        }
        if (historyLength > 0 && !gameFinished && showLastMove) {
            highlightMove(decodeMove(moveHistory[historyLength - 1]), sideToMove != 0 ? 3 : 4);
        }
    }

    /** Moves the active bit to a new one and marks old and new as dirty. */
    private static final void setActiveBit(int bit) {
        // Clears the old bit and marks both the old and the new bit dirty so that each gets
        // redrawn. Passing the current bit just restarts the timer.
        activeMask &= ~activeBit;
        dirtyMask |= activeBit;
        highlightTimer = 10;
        activeBit = bit;
        activeMask |= activeBit;
        dirtyMask |= activeBit;
    }

    /** Starts the scrolling ticker, or appends to the running one. */
    private static final void showTicker(String message) {
        if (tickerActive) {
            tickerMessage = new StringBuffer().append(tickerMessage).append("     ...     ").append(message).toString();
        } else {
            tickerMessage = message;
            tickerTick = ticks;
            tickerScroll = 0;
            tickerActive = true;
        }
        tickerText.setText(tickerMessage);
        // Read right after setText, so it must stay after that call.
        tickerWidth = Sprite.textWidth;
    }

    /** Draws the ticker, scrolling it left; redraws the board once it has run out. */
    private static final void drawTicker() {
        // The text enters at x = 176 and moves 4 px per tick. It is gone once the scroll passes
        // 180 + width; a 100 px message takes 71 ticks.
        if (tickerScroll > 180 + tickerWidth) {
            // tickerActive is cleared before drawBoard so that the status bar is drawn again.
            tickerActive = false;
            tickerMessage = "";
            dirtyMask = -1;
            drawBoard();
            return;
        }
        gfx.setColor(-13421773);
        gfx.fillRect(0, 176, 176, 32);
        tickerText.setFrame(1);
        tickerText.drawString(gfx, tickerMessage, 176 - tickerScroll, 186, 20);
        if (ticks - tickerTick > 0L) {
            tickerTick = ticks;
            tickerScroll += 4;
        }
    }
}
