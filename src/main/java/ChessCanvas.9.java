import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

class ChessCanvas extends FullCanvas implements Runnable
{
    static Random random = new Random();

    static String copyright = "© 2004 Examplesoft.\nAll Rights Reserved.\nExamplesoft and the Examplesoft\nlogo are trademarks\nof Examplesoft in the\nUS and/or other\ncountries. Chessmaster\nis a registered trademark\nof Samplecorp in the\nUS and/or other\ncountries";

    static Resource firstResource;
    static Resource secondResource;
    static Resource thirdResource;
    static Resource fourthResource;
    static boolean fillRequested = false;
    static boolean gameOver = false;
    static boolean timed = false;
    static boolean displayPending = false;
    static int configValue = 66;
    static int playerCount = 1;
    static int lastAction = -1;
    static int pieceIndex = 2;
    static int searchMode = 1;
    static int cursor = 0;
    static boolean enabled = true;

    // signed material value per piece code (odd = white, even = black)
    static short[] pieceScores = {
        0,
        100, -100,
        310, -310,
        0, 0,
        500, -500,
        900, -900,
        325, -325,
        0
    };

    static String statusText = "";
    static Move currentMove = null;
    static short[] moveBuffer = new short[99];
    static int stateTimer = 0;
    static int stateParam = 0;
    static long lastTick = 0L;

    /**
     * This is indexed by piece code minus 1. redoMove raises an entry when a piece of that code is
     * captured, and undoMove lowers it again.
     */
    static int[] pieceCounts = {
        1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4
    };

    static boolean stopped;

    // unsigned value per piece code
    static int[] pieceValues = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};

    /**
     * The board has 12 squares per row. Code 0 marks squares off the board and 13 an empty square.
     * Odd piece codes are white and even ones black.
     */
    static byte[] board = new byte[144];
    static byte[] boardFlags = new byte[144];
    static int stepValue = 0;
    static int stepCount = 0;
    static byte[] buffer = new byte[48];
    static int ply;
    static long[] hashKeys2 = new long[20];
    static long captureMark;
    static int hashKey;
    static int enPassantTarget;
    static int turnParity;
    static int castleFlagA;
    static int blackCastled;
    static int epSquare;
    static int depth;
    static int checkCount;
    static int material;
    static boolean capturesOnly;
    static int whiteKingSquare;
    static int blackKingSquare;
    static int cellCount;
    static int[] pieceSquares;
    static int[] moveCounts;
    static int[] cellPieceId;
    static int[] epHistory;
    static byte[] bishopValues;
    static byte[] knightValues;
    static byte[] whitePawnValues;
    static byte[] blackPawnValues;
    static byte[] kingValues;
    static byte[][] positionTable;
    static String displayText;
    static String lastText;
    static String blackLabel;
    static String firstText;
    static String blackMoveText;
    static int[] moveFrom;
    static int moveCount;
    static int lastMoveCount;
    static int[] fromStack;
    static byte[] epStack;
    static byte sideToMove;
    static byte engineColor;
    static byte startSide;
    static boolean checkFlag;
    static long elapsedTotal;
    static int dragFrames;
    static byte gameMode2;
    static long clockStart;
    static int savedRedo;
    static int savedEp;
    static int savedEnPassantTarget;
    static int savedTurnParity;
    static int savedHashKey;
    static int savedPly;
    static boolean undoingAll;
    static boolean redoingAll;
    static int[][] mobilityCounts;
    static int[] lowestRank;
    static int[] highestRank;
    static boolean autoHint;
    static boolean boardReady;
    static boolean demoMode;
    static boolean choiceMade;

    // Adds the pawn move from 'from' to 'to' to the move pool; a move onto the last rank
    // becomes four promotion moves. Returns the new move count.
    private static final int addPawnMove(int base, int count, int from, int to, boolean enPassant) {
        // Code 0 is off the board. For a push onto an empty square the captured field below
        // records 13, the empty code.
        if (board[to] == 0) {
            return count;
        }
        if (enPassant) {
            // In en passant the target square is empty, so the captured pawn is set to the colour
            // opposite the mover rather than read from the board.
            if (board[from] == 1) {
                Move.pool[base + count].from = (byte) from;
                Move.pool[base + count].to = (byte) to;
                Move.pool[base + count].captured = 2;
                Move.pool[base + count].castling = 0;
                Move.pool[base + count].promotion = 0;
                Move.pool[base + count].enPassant = 1;
                count++;
                return count;
            }
            Move.pool[base + count].from = (byte) from;
            Move.pool[base + count].to = (byte) to;
            Move.pool[base + count].captured = 1;
            Move.pool[base + count].castling = 0;
            Move.pool[base + count].promotion = 0;
            Move.pool[base + count].enPassant = 1;
            count++;
            return count;
        }
        byte captured = board[to];
        // A white pawn moving from rank 7 yields four moves in the order queen (9), rook (7),
        // knight (3), bishop (11), so the pool needs four free entries from base + count.
        if (board[from] == 1 && pieceRank(from) == 7) {
            Move.pool[base + count].from = (byte) from;
            Move.pool[base + count].to = (byte) to;
            Move.pool[base + count].captured = captured;
            Move.pool[base + count].castling = 0;
            Move.pool[base + count].promotion = 9;
            Move.pool[base + count].enPassant = 0;
            count++;
            Move.pool[base + count].from = (byte) from;
            Move.pool[base + count].to = (byte) to;
            Move.pool[base + count].captured = captured;
            Move.pool[base + count].castling = 0;
            Move.pool[base + count].promotion = 7;
            Move.pool[base + count].enPassant = 0;
            count++;
            Move.pool[base + count].from = (byte) from;
            Move.pool[base + count].to = (byte) to;
            Move.pool[base + count].captured = captured;
            Move.pool[base + count].castling = 0;
            Move.pool[base + count].promotion = 3;
            Move.pool[base + count].enPassant = 0;
            count++;
            Move.pool[base + count].from = (byte) from;
            Move.pool[base + count].to = (byte) to;
            Move.pool[base + count].captured = captured;
            Move.pool[base + count].castling = 0;
            Move.pool[base + count].promotion = 11;
            Move.pool[base + count].enPassant = 0;
            count++;
            return count;
        }
        // This mirrors the white case for a black pawn on rank 2, with codes 10, 8, 4 and 12.
        if (board[from] == 2 && pieceRank(from) == 2) {
            Move.pool[base + count].from = (byte) from;
            Move.pool[base + count].to = (byte) to;
            Move.pool[base + count].captured = captured;
            Move.pool[base + count].castling = 0;
            Move.pool[base + count].promotion = 10;
            Move.pool[base + count].enPassant = 0;
            count++;
            Move.pool[base + count].from = (byte) from;
            Move.pool[base + count].to = (byte) to;
            Move.pool[base + count].captured = captured;
            Move.pool[base + count].castling = 0;
            Move.pool[base + count].promotion = 8;
            Move.pool[base + count].enPassant = 0;
            count++;
            Move.pool[base + count].from = (byte) from;
            Move.pool[base + count].to = (byte) to;
            Move.pool[base + count].captured = captured;
            Move.pool[base + count].castling = 0;
            Move.pool[base + count].promotion = 4;
            Move.pool[base + count].enPassant = 0;
            count++;
            Move.pool[base + count].from = (byte) from;
            Move.pool[base + count].to = (byte) to;
            Move.pool[base + count].captured = captured;
            Move.pool[base + count].castling = 0;
            Move.pool[base + count].promotion = 12;
            Move.pool[base + count].enPassant = 0;
            count++;
            return count;
        }
        Move.pool[base + count].from = (byte) from;
        Move.pool[base + count].to = (byte) to;
        Move.pool[base + count].captured = captured;
        Move.pool[base + count].castling = 0;
        Move.pool[base + count].promotion = 0;
        Move.pool[base + count].enPassant = 0;
        count++;
        return count;
    }

    // Adds the moves of a sliding piece from 'from' in the direction of 'to', stopping at the
    // first occupied square (capturing it if it holds an enemy piece). Returns the new move count.
    private static final int addSlidingMoves(int base, int count, int from, int to) {
        // The ray direction is step = to - from, so 'to' must be one step from 'from'; e.g. from
        // 26 with to 38 walks 38, 50, 62 and so on. A first square off the board yields no moves.
        if (board[to] == 0) {
            return count;
        }
        int step = to - from;
        int done = 0;
        do {
            // The empty code 13 must be tested before the colour test below, because 13 is odd and
            // would pass as a white piece.
            if (board[to] == 13) {
                if (!capturesOnly) {
                    Move.pool[base + count].from = (byte) from;
                    Move.pool[base + count].to = (byte) to;
                    Move.pool[base + count].captured = 13;
                    Move.pool[base + count].castling = 0;
                    Move.pool[base + count].promotion = 0;
                    Move.pool[base + count].enPassant = 0;
                    count++;
                }
                // In captures-only mode the quiet move is skipped, but the ray still advances so
                // that a capture farther along is still found.
                to += step;
            } else if (board[to] % 2 != board[from] % 2) {
                Move.pool[base + count].from = (byte) from;
                Move.pool[base + count].to = (byte) to;
                Move.pool[base + count].captured = board[to];
                Move.pool[base + count].castling = 0;
                Move.pool[base + count].promotion = 0;
                Move.pool[base + count].enPassant = 0;
                count++;
                done = 1;
            } else {
                done = 1;
            }
        } while (done == 0 && board[to] != 0);
        return count;
    }

    // Takes a move back: the piece returns to its origin and the captured piece is restored.
    private static final Move unmakeMove(Move move) {
        byte enPassant = move.enPassant;
        byte from = move.from;
        byte to = move.to;
        byte captured = move.captured;
        byte promotion = move.promotion;
        byte castling = move.castling;
        depth--;
        epSquare = epHistory[ply];
        // Ids are moved back first for every kind of move. The en passant branches then correct
        // the captured pawn's id and square, since that pawn did not stand on 'to'.
        cellPieceId[from] = cellPieceId[to];
        // Id 0 stands for an empty cell, as the en passant branches show, so pieceSquares[0] may
        // be written here. The evaluation loops therefore start at id 1.
        cellPieceId[to] = move.capturedId;
        pieceSquares[cellPieceId[to]] = to;
        pieceSquares[cellPieceId[from]] = from;
        // Restoring a captured piece other than a pawn raises material. evaluate() picks its game
        // phase from this count.
        switch (captured) {
            case 1:
            case 2:
            case 13:
                break;
            default:
                material++;
                break;
        }
        // After a pawn move, including en passant, the pawn code is still on 'to'. After a
        // promotion the new piece stands there instead, so promotions are handled further down.
        if (board[to] == 1) {
            if (enPassant != 0) {
                board[to] = 13;
                board[from] = 1;
                // There are 12 squares per row, so to - 12 is the square behind a white pawn's
                // target, where the captured black pawn stood.
                board[to - 12] = 2;
                moveCounts[to]--;
                moveCounts[from]--;
                moveCounts[to - 12]--;
                turnParity ^= 1;
                cellPieceId[to - 12] = move.capturedId;
                pieceSquares[move.capturedId] = to - 12;
                cellPieceId[to] = 0;
                return move;
            }
            board[to] = captured;
            board[from] = 1;
            moveCounts[to]--;
            moveCounts[from]--;
            turnParity ^= 1;
            return move;
        }
        if (board[to] == 2) {
            if (enPassant != 0) {
                board[to] = 13;
                board[from] = 2;
                // Black pawns move toward lower squares, so the white pawn taken en passant stood
                // at to + 12.
                board[to + 12] = 1;
                moveCounts[to]--;
                moveCounts[from]--;
                moveCounts[to + 12]--;
                turnParity ^= 1;
                cellPieceId[to + 12] = move.capturedId;
                pieceSquares[move.capturedId] = to + 12;
                cellPieceId[to] = 0;
                return move;
            }
            board[to] = captured;
            board[from] = 2;
            moveCounts[to]--;
            moveCounts[from]--;
            turnParity ^= 1;
            return move;
        }
        if (board[to] != 5 && board[to] != 6 && promotion == 0) {
            board[from] = board[to];
            board[to] = captured;
            moveCounts[to]--;
            moveCounts[from]--;
            turnParity ^= 1;
            return move;
        }
        if (promotion != 0) {
            // a promoted piece turns back into a pawn of its colour
            if (board[to] % 2 != 0) {
                board[to] = captured;
                board[from] = 1;
                moveCounts[to]--;
                moveCounts[from]--;
                turnParity ^= 1;
                return move;
            }
            board[to] = captured;
            board[from] = 2;
            moveCounts[to]--;
            moveCounts[from]--;
            turnParity ^= 1;
            return move;
        }
        if (board[to] == 5) {
            whiteKingSquare = from;
            board[to] = captured;
            board[from] = 5;
            moveCounts[to]--;
            moveCounts[from]--;
            turnParity ^= 1;
            // castling: put the rook back
            if (castling == 1) {
                board[33] = 7;
                board[31] = 13;
                moveCounts[33]--;
                moveCounts[31]--;
                castleFlagA = 0;
                cellPieceId[33] = cellPieceId[31];
                cellPieceId[31] = 0;
                pieceSquares[cellPieceId[33]] = 33;
                return move;
            }
            if (castling == 2) {
                board[26] = 7;
                board[29] = 13;
                moveCounts[26]--;
                moveCounts[29]--;
                castleFlagA = 0;
                cellPieceId[26] = cellPieceId[29];
                cellPieceId[29] = 0;
                pieceSquares[cellPieceId[26]] = 26;
                return move;
            }
            return move;
        }
        // This point is reached only for a black king, because every other piece has returned
        // above.
        blackKingSquare = from;
        board[to] = captured;
        board[from] = 6;
        moveCounts[to]--;
        moveCounts[from]--;
        turnParity ^= 1;
        // Black castling mirrors white on the row 110 to 117. Castling 3 puts the rook back from
        // 115 onto 117; castling 4 puts it back from 113 onto 110.
        if (castling == 3) {
            board[117] = 8;
            board[115] = 13;
            moveCounts[117]--;
            moveCounts[115]--;
            blackCastled = 0;
            cellPieceId[117] = cellPieceId[115];
            cellPieceId[115] = 0;
            pieceSquares[cellPieceId[117]] = 117;
            return move;
        }
        if (castling == 4) {
            board[110] = 8;
            board[113] = 13;
            moveCounts[110]--;
            moveCounts[113]--;
            blackCastled = 0;
            cellPieceId[110] = cellPieceId[113];
            cellPieceId[113] = 0;
            pieceSquares[cellPieceId[110]] = 110;
            return move;
        }
        return move;
    }

    /**
     * Two moves match only when every field agrees, capturedId included.
     */
    private static final boolean sameMove(Move first, Move second) {
        if (first.enPassant == second.enPassant && first.from == second.from && first.to == second.to
                && first.captured == second.captured && first.promotion == second.promotion
                && first.castling == second.castling && first.capturedId == second.capturedId) {
            return true;
        }
        return false;
    }

    /**
     * This snapshot is read back by restoreState. lastMoveCount is saved before it is set to
     * moveCount, so redo stops at the current position until restoreState brings back the old
     * limit.
     */
    private static final void saveState() {
        savedEnPassantTarget = enPassantTarget;
        savedTurnParity = turnParity;
        savedHashKey = hashKey;
        savedPly = ply;
        sideToMove = (byte) ((engineColor + 1) % 2);
        updateGame();
        savedRedo = lastMoveCount;
        savedEp = epSquare;
        lastMoveCount = moveCount;
        checkFlag = true;
        stateTimer = 4;
    }

    private static final void restoreState() {
        enPassantTarget = savedEnPassantTarget;
        turnParity = savedTurnParity;
        hashKey = savedHashKey;
        ply = savedPly;
        checkFlag = false;
        lastMoveCount = savedRedo;
        epSquare = savedEp;
        elapsedTotal = 0L;
        dragFrames = 0;
        sideToMove = engineColor;
        stateTimer = 4;
        gameOver = false;
    }

    /**
     * While undoingAll is set, undoMove skips its board refresh and replay. The refresh and move
     * collection run once after the loop.
     */
    private static final void undoAllMoves() {
        if (moveCount == 0) {
            startTransition(81, 0, 2000, 4);
            return;
        }
        undoingAll = true;
        while (moveCount > 0) {
            undoMove();
        }
        undoingAll = false;
        updateBoard();
        collectMoves(false);
    }

    private static final void undoMove() {
        updateGame();
        if (moveCount == 0) {
            startTransition(81, 0, 2000, 4);
            return;
        }
        fillRequested = false;
        checkCount = 0;
        // Both hashes are read before moveCount drops. They are written back at the end, which
        // undoes any change that the calls in between make to these two fromStack entries.
        int undoneHash = fromStack[moveCount - 1];
        int previousHash = moveCount > 1 ? fromStack[moveCount - 2] : 0;
        moveCount--;
        currentMove = decodeMove(moveFrom[moveCount]);
        unmakeMove(currentMove);
        if (currentMove.captured != 13 && currentMove.captured != 0) {
            // pieceCounts is indexed by piece code minus 1, for codes 1 to 12. Empty (13) and 0
            // captures are skipped.
            pieceCounts[currentMove.captured - 1]--;
        }
        if (moveCount != 0) {
            // Unmaking and then remaking the move that is now last reruns makeMove on it.
            currentMove = decodeMove(moveFrom[moveCount - 1]);
            unmakeMove(currentMove);
            makeMove(currentMove);
            if (moveCount > 1) {
                // The text shown is that of the move two back, which was made by the same side as
                // the undone move.
                currentMove = decodeMove(moveFrom[moveCount - 2]);
                displayText = "" + moveText(currentMove);
                displayText = "" + formatLabel(displayText, currentMove);
            } else {
                // With a single move left, that side has no earlier move, so the text is blanked
                // to six spaces.
                displayText = "      ";
            }
            if (engineColor != 0) {
                firstText = displayText;
            } else {
                blackMoveText = displayText;
            }
        } else {
            enPassantTarget = 0;
            displayText = "      ";
            firstText = displayText;
            blackMoveText = displayText;
        }
        if (!undoingAll) {
            updateBoard();
            boardReady = true;
            byte savedColor = engineColor;
            engineColor = sideToMove;
            for (int i = 0; i < moveCount; i++) {
                if (autoHint) {
                    processMove(decodeMove(moveFrom[i]));
                }
            }
            engineColor = savedColor;
            boardReady = false;
            countSymbolFrequencies();
            collectMoves(false);
        }
        stateTimer = 4;
        if (sideToMove == engineColor) {
            lastText = displayText;
        } else {
            blackLabel = displayText;
        }
        // Taking back one move hands the turn back. redoMove flips engineColor the same way.
        engineColor = (byte) ((engineColor + 1) % 2);
        gameOver = false;
        currentMove = null;
        if (gameMode2 == 1) {
            flipSide();
        }
        // epStack[n] holds the en passant square after n moves. redoMove stores it after
        // incrementing moveCount.
        epSquare = epStack[moveCount];
        if (moveCount > 0) {
            fromStack[moveCount - 1] = previousHash;
        }
        fromStack[moveCount] = undoneHash;
        hashKey = undoneHash;
    }

    /**
     * All moves but the last are redone with refreshes suppressed. The last one takes the normal
     * path, so display, counts and timer are updated once.
     */
    private static final void redoAllMoves() {
        if (moveCount == lastMoveCount) {
            startTransition(82, 0, 2000, 4);
            return;
        }
        // No moves were recorded for redo.
        if (lastMoveCount == 0) {
            return;
        }
        redoingAll = true;
        boardReady = true;
        while (moveCount < lastMoveCount - 1) {
            redoMove();
        }
        boardReady = false;
        redoingAll = false;
        if (moveCount < lastMoveCount) {
            redoMove();
        }
    }

    private static final void redoMove() {
        updateGame();
        if (moveCount == lastMoveCount) {
            if (timed) {
                choiceMade = false;
            }
            startTransition(82, 0, 2000, 4);
            return;
        }
        checkCount = 0;
        fillRequested = false;
        currentMove = decodeMove(moveFrom[moveCount]);
        makeMove(currentMove);
        // The slot is rewritten from the move after makeMove has run on it.
        moveFrom[moveCount] = encodeMove(currentMove);
        byte savedColor = engineColor;
        engineColor = sideToMove;
        if (autoHint) {
            processMove(currentMove);
        }
        engineColor = savedColor;
        if (!redoingAll) {
            countSymbolFrequencies();
            collectMoves(!demoMode);
        }
        displayText = "" + moveText(currentMove);
        displayText = "" + formatLabel(displayText, currentMove);
        if (engineColor == 0) {
            firstText = displayText;
        } else {
            blackMoveText = displayText;
        }
        if (currentMove.captured != 13 && currentMove.captured != 0) {
            pieceCounts[currentMove.captured - 1]++;
        }
        moveCount++;
        // This is stored after the increment, so the index equals the number of moves made.
        // undoMove reads it the same way.
        epStack[moveCount] = (byte) epSquare;
        if (sideToMove == engineColor) {
            lastText = displayText;
        } else {
            blackLabel = displayText;
        }
        engineColor = (byte) ((engineColor + 1) % 2);
        gameOver = false;
        stateTimer = 4;
        currentMove = null;
        if (gameMode2 == 1) {
            flipSide();
        }
        // The next turn is started only outside bulk redo and demo mode.
        if (!redoingAll && !demoMode) {
            if (canContinue()) {
                beginTimer();
            } else if (moveCount == lastMoveCount && timed) {
                choiceMade = false;
            }
            selectEntry();
        }
    }

    private static final void beginTimer() {
        startSide = sideToMove;
        clockStart = System.currentTimeMillis();
        if (timed) {
            startTransition(-1, 0, 3000, checkCount == 0 ? 40 : 4);
        } else {
            stateTimer = 7;
            stateParam = 4;
            fillRequested = true;
        }
    }

    // Evaluation with pawn structure (backward, isolated, doubled and passed pawns) and rook files.
    private static final long evaluateMobility() {
        long score = 0L;
        // Indices 0 to 10 are cleared, which covers file - 1 and file + 1 for each file. The
        // defaults, rank 7 for white and rank 2 for black, act as "no pawn on this file" in the
        // comparisons below.
        for (int i = 0; i < 11; i++) {
            mobilityCounts[0][i] = 0;
            mobilityCounts[1][i] = 0;
            lowestRank[i] = 7;
            highestRank[i] = 2;
        }
        for (int i = 1; i <= cellCount; i++) {
            int square = pieceSquares[i];
            if (square != 0) {
                int file = squareIndex(square) + 1;
                int rank = pieceRank(square);
                if (board[square] == 1) {
                    // mobilityCounts counts pawns per file, with row 1 for white and row 0 for
                    // black. lowestRank keeps the rearmost white pawn and highestRank the rearmost
                    // black one.
                    mobilityCounts[1][file]++;
                    if (rank < lowestRank[file]) {
                        lowestRank[file] = rank;
                    }
                } else if (board[square] == 2) {
                    mobilityCounts[0][file]++;
                    if (rank > highestRank[file]) {
                        highestRank[file] = rank;
                    }
                }
            }
        }
        for (int i = 1; i <= cellCount; i++) {
            int square = pieceSquares[i];
            if (square != 0) {
                int file = squareIndex(square) + 1;
                int rank = pieceRank(square);
                switch (board[square]) {
                    case 1:
                        {
                            boolean isolated = false;
                            boolean backward = false;
                            score = score + 100L + whitePawnValues[square];
                            // A white pawn below every white pawn on both adjacent files counts as
                            // backward (-8). It also counts as isolated (-5 more) when those files
                            // hold no white pawn. For example, such a pawn on a file with no black
                            // pawn scores -8 -5 -3 -5 = -21.
                            if (lowestRank[file + 1] > rank && lowestRank[file - 1] > rank) {
                                score -= 8L;
                                backward = true;
                                if (mobilityCounts[1][file + 1] == 0 && mobilityCounts[1][file - 1] == 0) {
                                    score -= 5L;
                                    isolated = true;
                                }
                            }
                            if (mobilityCounts[0][file] == 0) {
                                if (backward) {
                                    score -= 3L;
                                }
                                if (isolated) {
                                    score -= 5L;
                                }
                            }
                            // Doubled pawns: with 3 white pawns on one file, each loses 6, so 18
                            // in all.
                            if (mobilityCounts[1][file] > 1) {
                                score -= (long) (3 * (mobilityCounts[1][file] - 1));
                            }
                            // passed pawn
                            if (mobilityCounts[0][file] == 0 && rank >= highestRank[file - 1] && rank >= highestRank[file + 1]) {
                                score += (long) (3 * whitePawnValues[square]);
                                if (!isolated) {
                                    score += 18L;
                                }
                            }
                            break;
                        }
                    case 2:
                        {
                            boolean isolated = false;
                            boolean backward = false;
                            score = score - 100L - blackPawnValues[square];
                            // This mirrors the white case, with ranks compared the other way and
                            // signs reversed.
                            if (highestRank[file + 1] < rank && highestRank[file - 1] < rank) {
                                score += 8L;
                                backward = true;
                                if (mobilityCounts[0][file + 1] == 0 && mobilityCounts[0][file - 1] == 0) {
                                    score += 5L;
                                    isolated = true;
                                }
                            }
                            if (mobilityCounts[1][file] == 0) {
                                if (backward) {
                                    score += 3L;
                                }
                                if (isolated) {
                                    score += 5L;
                                }
                            }
                            if (mobilityCounts[0][file] > 1) {
                                score += (long) (3 * (mobilityCounts[0][file] - 1));
                            }
                            // passed pawn
                            if (mobilityCounts[1][file] == 0 && rank <= lowestRank[file - 1] && rank <= lowestRank[file + 1]) {
                                score -= (long) (3 * blackPawnValues[square]);
                                if (!isolated) {
                                    score -= 18L;
                                }
                            }
                            break;
                        }
                    case 3:
                        score = score + 310L + knightValues[square];
                        break;
                    case 4:
                        score = score - 310L - knightValues[square];
                        break;
                    case 5:
                        score += (long) kingValues[square];
                        break;
                    case 6:
                        score -= (long) kingValues[square];
                        break;
                    case 7:
                        score += 500L;
                        // A rook on rank 7 gains 12. A file with no pawns of its own side adds 5,
                        // and 3 more when the other side has none there either.
                        if (rank == 7) {
                            score += 12L;
                        }
                        if (mobilityCounts[1][file] == 0) {
                            score += 5L;
                            if (mobilityCounts[0][file] == 0) {
                                score += 3L;
                            }
                        }
                        break;
                    case 8:
                        score -= 500L;
                        if (rank == 2) {
                            score -= 12L;
                        }
                        if (mobilityCounts[0][file] == 0) {
                            score -= 5L;
                            if (mobilityCounts[1][file] == 0) {
                                score -= 3L;
                            }
                        }
                        break;
                    case 9:
                        score += 900L;
                        break;
                    case 10:
                        score -= 900L;
                        break;
                    case 11:
                        score = score + 325L + bishopValues[square];
                        break;
                    case 12:
                        score = score - 325L - bishopValues[square];
                        break;
                    default:
                        break;
                }
            }
        }
        // When the score passes 90 either way and captureMark is below material, it is pushed 10
        // further from zero; e.g. 120 becomes 130.
        if (score > 90L && captureMark < material) {
            score += 10L;
        } else if (score < -90L && captureMark < material) {
            score -= 10L;
        }
        // Scores are built from white's point of view. turnParity 1 returns them as they are;
        // otherwise they are negated.
        if (turnParity == 1) {
            return score;
        }
        return -score;
    }

    // Material plus piece-square values.
    private static final long evaluateOpening() {
        long score = 0L;
        for (int i = 1; i <= cellCount; i++) {
            // pieceScores already carries the sign of each colour, so one sum serves both sides.
            score = score + pieceScores[board[pieceSquares[i]]] + positionTable[board[pieceSquares[i]]][pieceSquares[i]];
        }
        if (turnParity == 1) {
            return score;
        }
        return -score;
    }

    private static final long evaluate() {
        // material picks the phase: above 11 the early game, below 5 the pawn-structure
        // evaluation, and 5 to 11 the middle game.
        if (material > 11) {
            return evaluateEarlyGame();
        }
        if (material < 5) {
            return evaluateMobility();
        }
        return evaluateMidGame();
    }
}
