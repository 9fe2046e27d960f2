import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class ChessCanvas extends FullCanvas implements Runnable {
    static Random random = new Random();
    static Font font = Font.getFont(0, 1, 8);
    static String copyrightText = "\u00a9 2004 Example Games.\nAll Rights Reserved.\nExample Games and the Example Games\nlogo are trademarks\nof Example Games in the\nUS and/or other\ncountries. Board Champion\nis a registered trademark\nof Sample Publishing in the\nUS and/or other\ncountries";
    static Painter[] painters;
    static Painter painterA;
    static Painter painterB;
    static Painter painterC;
    static boolean hintVisible = false;
    static boolean animating = false;
    static boolean quitPending = false;
    static boolean busy = false;
    static boolean gameOver = false;
    static boolean selectPending = false;
    static boolean inMenu = false;
    static boolean soundOn = false;
    static int listIndex = 0;
    static boolean reversed = false;
    static int listSize = 0;
    static int menuStep = 0;
    static int paletteSize = 66;
    static int colorIndex = 1;
    static int matchIndex = -1;
    static int flashCount = 0;
    static int maxLength = 10;
    static boolean showCursor = true;
    static int startOffset = ChessCanvas.baseOffset - 3;
    static long timeoutMs = 150L;
    static String statusText = "";
    static Move pendingMove = null;
    static short[] scoreTable = new short[99];
    static int stage = 1;
    static int stateId = 0;
    static int subState = 0;
    static int selectedIndex = 0;
    static byte defaultIndex = 0;
    static boolean keyHandled = true;
    static long idleTime = 0L;
    static boolean running = true;
    static int[] keyMasks = new int[] { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4 };
    static boolean stopped;
    static int[] vibraTimes = new int[] { 0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0 };
    static byte[] boardA = new byte[144];
    static byte[] boardB = new byte[144];
    static int tickCount = 0;
    static int bufferCount = 0;
    static byte[] pieceCodes = new byte[48];
    static long[] hashKeys = new long[20];
    static long[] hashKeys2 = new long[20];
    static Move[] firstMoves = new Move[20];
    static Move[] secondKillerMoves = new Move[20];
    static int hashKey;
    static int turnParity;
    static int castleFlagA;
    static int blackCastled;
    static Move currentPosition;
    static byte[] blackBishopTable;
    static String blackLabel;
    static boolean gameEnded;
    static int[] moveFrom;
    static int moveCount;
    static int lastMoveCount;
    static String inputBuffer;
    static Move currentMove;
    static boolean autoPlay;
    static byte sideToMove;
    static byte engineColor;
    static boolean aborted;
    static long clockNow;
    static boolean checkFlag;
    static long elapsedTotal;
    static int dragFrames;
    static byte gameMode2;
    static long clockStart;
    static Graphics graphics;
    static byte gameMode;
    static int resultCode;
    static final char[][] digitLetters;
    static char[] textChars;
    static String currentText;
    static int textLength;
    static long lastKeyTime;
    static int lastKey;
    static int repeatIndex;
    static int cursorX;
    static int cursorSquare;
    static int pageOffset;
    static int cursorOffset;
    static int entryCount;
    static byte[][] entryNames;
    static int[] buttonIds;
    static int pieceType;
    static int matchSymbol;
    static byte menuIndex;
    static byte menuColIndex;
    static int dialogState;
    static byte[][] menuCodes;
    static byte fromFile;
    static byte fromRank;
    static boolean demoMode;
    static long elapsed;
    static long elapsedTime2;
    static int difficulty;
    static int levelIndex2;
    static int lineCount;
    static int scrollMax;
    static boolean choiceMade;
    static long lastAnimTime;

    /**
     * Translates raw key codes into action bits: 1 select, 2 up, 4 down, 8 left, 16 right, 32768
     * back. Negative codes are the device's arrow and soft keys. Any other key returns without
     * setting keyHandled.
     */
    protected final void handleKey(int i1) {
        int i2 = 0;
        int i3;
        // In gameMode 78, only the arrows, soft keys and the '0' and '1' keys are accepted. In
        // other modes, keypad 2/4/5/6/8 act as up/left/select/right/down.
        if(gameMode == 78) {
            switch(i1) {
            case -7:
                i3 = 32768;
                break;
            case -6:
                i3 = 1;
                break;
            case -5:
                i3 = 1;
                break;
            case -4:
                i3 = 16;
                break;
            case -3:
                i3 = 8;
                break;
            case -2:
                i3 = 4;
                break;
            case -1:
                i3 = 2;
                break;
            case 48:
            case 49:
                i3 = 1;
                break;
            default:
                return;
            }
        } else {
            switch(i1) {
            case -7:
                i3 = 32768;
                break;
            case -6:
                i3 = 1;
                break;
            case -5:
                i3 = 1;
                break;
            case -4:
                i3 = 16;
                break;
            case -3:
                i3 = 8;
                break;
            case -2:
                i3 = 4;
                break;
            case -1:
                i3 = 2;
                break;
            case 50:
                i3 = 2;
                break;
            case 52:
                i3 = 8;
                break;
            case 53:
                i3 = 1;
                break;
            case 54:
                i3 = 16;
                break;
            case 56:
                i3 = 4;
                break;
            default:
                return;
            }
        }

        this.handleSoftKey(i3);
        keyHandled = true;
    }

    private void handleSoftKey(int i1) {
        if(menuIndex == 6) {
            switch(i1) {
            case 1:
                gameMode = menuCodes[menuIndex][menuColIndex];
                syncSettings(true);
                stateId = 3;
                autoPlay = false;
                break;
            case 2:
                // Columns wrap within 1..length-1. Column 0 is never selected here.
                if(--menuColIndex < 1) {
                    menuColIndex = (byte)(menuCodes[menuIndex].length - 1);
                }

                keyHandled = true;
                break;
            case 4:
                if(++menuColIndex >= menuCodes[menuIndex].length) {
                    menuColIndex = 1;
                }

                keyHandled = true;
            }

        } else {
            switch(i1) {
            case 1:
                if(menuIndex == 1) {
                    paletteSize = menuCodes[1][3];
                    colorIndex = stage;
                    demoMode = false;
                    inMenu = false;
                    releaseData();
                    waitForPaint();
                    finish();
                    stateId = 4;
                    updateDifficulty();
                    drawMenu(1);
                    countSegments(blackBishopTable);
                    // Settings are saved only when applyPendingAction returns false.
                    if(!applyPendingAction()) {
                        syncSettings(true);
                    }

                    autoPlay = false;
                } else if(menuIndex != 3 && menuColIndex != 0) {
                    this.handleAction(i1);
                } else {
                    applyPendingAction();
                    autoPlay = false;
                    // A demo run past level 10 goes to the end screen instead of resuming.
                    if(demoMode && levelIndex2 > 10) {
                        gameEnded = true;
                        stateId = 32;
                    } else if(this.hasNextMove()) {
                        this.showResult();
                    } else {
                        stateId = 4;
                    }
                }
                break;
            case 2:
                menuUp();
                break;
            case 4:
                menuDown();
                break;
            case 8:
                menuLeft(i1);
                break;
            case 16:
                menuRight(i1);
                break;
            case 32768:
                clearPendingAction();
                // Back from menu 1 restores gameMode2 and sideToMove from fromFile and fromRank.
                // It then rewrites menu entries 1 and 2 so they show the restored values.
                if(menuIndex == 1) {
                    gameMode2 = fromFile;
                    sideToMove = fromRank;
                    menuCodes[menuIndex][1] = (byte)(58 + gameMode2);
                    menuCodes[menuIndex][2] = sideToMove == 0?(byte)61:(byte)62;
                    this.drawMenu(0);
                } else {
                    autoPlay = false;
                    if(demoMode && levelIndex2 > 10) {
                        gameEnded = true;
                        stateId = 32;
                    } else if(this.hasNextMove()) {
                        this.showResult();
                    } else {
                        stateId = 4;
                    }

                    applyPendingAction();
                }
            }

        }
    }

    private void handleInput(int i1) {
        int i2 = 0;
        switch(stateId) {
        case 5:
            switch(i1) {
            case 1:
                // A square is picked only when engineColor equals sideToMove and no menu, search
                // or animation is active.
                if(!inMenu && !busy && !animating && engineColor == sideToMove) {
                    byte b1;
                    if(cursorX == -1) {
                        // 8x8 cursor square to index on the bordered 12-wide board
                        b1 = boardB[120 - ((cursorSquare >> 3) + 1) * 12 + 2 + cursorSquare % 8];
                        // A square can be picked up only if its code is nonzero, is not 13, and
                        // has a low bit that differs from sideToMove.
                        if(b1 != 0 && b1 != 13 && (b1 & 1) != sideToMove) {
                            cursorX = cursorSquare;
                            matchSymbol = 120 - ((cursorSquare >> 3) + 1) * 12 + 2 + cursorSquare % 8;
                            this.countMatchFrequencies();
                            inputBuffer = "";
                            // Converts the square to algebraic text: 97 + file gives 'a'..'h', and
                            // 56 - rank gives '8'..'1'. Square 0 becomes "a8" and square 63
                            // becomes "h1".
                            inputBuffer = String.valueOf(inputBuffer) + (char)(97 + cursorSquare % 8);
                            inputBuffer = String.valueOf(inputBuffer) + (char)(56 - cursorSquare / 8);
                            this.setHighlight(0);
                            stateId = 4;
                        }
                    } else {
                        // The target square is appended, so inputBuffer holds four characters such
                        // as "e2e4" before the move lookup.
                        inputBuffer = String.valueOf(inputBuffer) + (char)(97 + cursorSquare % 8);
                        inputBuffer = String.valueOf(inputBuffer) + (char)(56 - cursorSquare / 8);
                        // Selecting the origin square again cancels the pick instead of looking up
                        // a move.
                        if(cursorSquare == cursorX) {
                            finish();
                            stateId = 4;
                        } else {
                            if(demoMode) {
                                turnParity = 1;
                            }

                            if(this.findMove(inputBuffer).code != 0) {
                                currentMove = this.findMove(inputBuffer);
                                // These move kinds go to state 9, where a piece letter is appended
                                // to inputBuffer before the move is played.
                                if(currentMove.kind == 4 || currentMove.kind == 8 || currentMove.kind == 10 || currentMove.kind == 12 || currentMove.kind == 3 || currentMove.kind == 7 || currentMove.kind == 9 || currentMove.kind == 11) {
                                    pieceType = 0;
                                    stateId = 9;
                                    return;
                                }

                                this.playMove();
                            } else if(this.isValidText(inputBuffer)) {
                                currentMove = this.findMove(inputBuffer);
                                if(!this.isLegalMove(currentMove, currentPosition)) {
                                    this.playMove();
                                } else {
                                    this.setHighlight(2);
                                    this.startTransition(29, 0, 1000, 4);
                                    cursorSquare = cursorX;
                                    finish();
                                }
                            } else {
                                finish();
                                stateId = 4;
                            }
                        }
                    }
                }
                break;
            case 2:
                // Cursor movement is also allowed when gameMode2 is 1, even if engineColor differs
                // from sideToMove.
                if(stateId == 5 && !inMenu && (gameMode2 == 1 || engineColor == sideToMove)) {
                    if(!reversed) {
                        // Cursor moves are clamped at the board edge and never wrap. reversed
                        // swaps every direction, so the keys keep their screen meaning when the
                        // board is flipped.
                        cursorSquare = cursorSquare >= 8?cursorSquare - 8:cursorSquare;
                    } else {
                        cursorSquare = cursorSquare < 56?cursorSquare + 8:cursorSquare;
                    }
                }
                break;
            case 4:
                if(stateId == 5 && !inMenu && (gameMode2 == 1 || engineColor == sideToMove)) {
                    if(!reversed) {
                        cursorSquare = cursorSquare < 56?cursorSquare + 8:cursorSquare;
                    } else {
                        cursorSquare = cursorSquare >= 8?cursorSquare - 8:cursorSquare;
                    }
                }
                break;
            case 8:
                if(stateId == 5 && !inMenu && (gameMode2 == 1 || engineColor == sideToMove)) {
                    if(!reversed) {
                        cursorSquare = cursorSquare % 8 > 0?cursorSquare - 1:cursorSquare;
                    } else {
                        cursorSquare = cursorSquare % 8 < 7?cursorSquare + 1:cursorSquare;
                    }
                }
                break;
            case 16:
                if(stateId == 5 && !inMenu && (gameMode2 == 1 || engineColor == sideToMove)) {
                    if(!reversed) {
                        cursorSquare = cursorSquare % 8 < 7?cursorSquare + 1:cursorSquare;
                    } else {
                        cursorSquare = cursorSquare % 8 > 0?cursorSquare - 1:cursorSquare;
                    }
                }
                break;
            case 64:
                if(demoMode) {
                    return;
                }

                this.addFlag(2);
                this.waitForPaint();
                stateId = 48;
                break;
            case 128:
                if(demoMode) {
                    return;
                }

                this.addFlag(4);
                this.waitForPaint();
                // addFlag and waitForPaint run before this check, so they still happen when there
                // is no move to act on.
                if(moveCount == 0) {
                    return;
                }

                stateId = 53;
                break;
            case 256:
                if(demoMode) {
                    return;
                }

                if(!choiceMade) {
                    this.addFlag(8);
                }

                this.waitForPaint();
                stateId = 49;
                break;
            case 512:
                if(demoMode) {
                    return;
                }

                this.addFlag(16);
                this.waitForPaint();
                // As above: the flag is set even when lastMoveCount equals moveCount and nothing
                // opens.
                if(lastMoveCount == moveCount) {
                    return;
                }

                stateId = 54;
                break;
            case 1024:
                if(inMenu || demoMode || autoPlay || gameOver || busy || engineColor != sideToMove) {
                    return;
                }

                this.addFlag(32);
                this.requestHint();
                break;
            case 2048:
                if(inMenu || demoMode || autoPlay || gameOver || lastMoveCount != moveCount) {
                    return;
                }

                this.waitForPaint();
                this.resetBoard();
                stateId = 4;
                break;
            case 4096:
                if(inMenu || demoMode || autoPlay || gameOver || busy || checkFlag || engineColor == sideToMove || lastMoveCount != moveCount) {
                    return;
                }

                this.addFlag(64);
                aborted = true;
                break;
            case 8192:
                if(checkFlag) {
                    return;
                }

                this.drawMenu(0);
                autoPlay = true;
                break;
            case 16384:
                if(autoPlay) {
                    return;
                }

                // menuStep cycles 0, 1, 2.
                ++menuStep;
                if(menuStep == 3) {
                    menuStep = 0;
                }

                stateId = 4;
                break;
            case 65536:
                if(inMenu) {
                    if(this.selectEntry()) {
                        stateId = 38;
                    }
                } else {
                    if(!demoMode) {
                        return;
                    }

                    this.prepareMove();
                    clockStart = System.currentTimeMillis();
                    stateId = 27;
                }
                break;
            case 131072:
                if(!inMenu) {
                    return;
                }

                choiceMade = !choiceMade;
                lastAnimTime = System.currentTimeMillis();
                break;
            case 262144:
                if(autoPlay || !demoMode) {
                    return;
                }

                this.addFlag(4096);
                this.prepareMove();
                clockStart = System.currentTimeMillis();
                stateId = 27;
                break;
            case 524288:
                if(autoPlay || !demoMode) {
                    return;
                }

                this.addFlag(2048);
                elapsedTotal = clockNow;
                dragFrames = 0;
                turnParity = 1;
                currentMove = this.findMove(blackLabel);
                stateId = 30;
            }
            break;
        case 9:
            // promotion piece choice
            if((i1 & 1) != 0) {
                switch(pieceType) {
                case 0:
                    inputBuffer = String.valueOf(inputBuffer) + getText(1, 147);
                    break;
                case 1:
                    inputBuffer = String.valueOf(inputBuffer) + getText(1, 145);
                    break;
                case 2:
                    inputBuffer = String.valueOf(inputBuffer) + getText(1, 146);
                    break;
                case 3:
                    inputBuffer = String.valueOf(inputBuffer) + getText(1, 144);
                    break;
                default:
                    break;
                }

                currentMove = this.findMove(inputBuffer);
                if(currentMove.code != 0) {
                    this.playMove();
                }
            } else if((i1 & 2) != 0) {
                if(pieceType > 0) {
                    --pieceType;
                } else {
                    pieceType = 3;
                }
            } else if((i1 & 4) != 0) {
                if(pieceType < 3) {
                    ++pieceType;
                } else {
                    pieceType = 0;
                }
            }
            break;
        case 10:
            // Left and back count here only as the exact code. Any code with bit 1 set counts as
            // select.
            if((i1 & 1) != 0 || i1 == 64 || i1 == 8) {
                stateId = 5;
                this.drawMenu(4);
                autoPlay = true;
                menuColIndex = 1;
            }
            break;
        case 18:
            if((i1 & 1) != 0) {
                if(dialogState == resultCode) {
                    // Select is ignored unless dialogState equals resultCode.
                    this.waitForPaint();
                    stateId = 47;
                }
            } else if((i1 & 8192) != 0) {
                stateId = 5;
                resultCode = 1;
                autoPlay = true;
                if(soundOn) {
                    this.closeDialog(3);
                }

                this.drawMenu(0);
                soundOn = false;
            } else if((i1 & 2) != 0) {
                this.scrollUp(5);
            } else if((i1 & 4) != 0) {
                this.scrollDown(5);
            }
            break;
        case 20:
            // Select works in two steps. The first press, with dialogState 1, only arms
            // selectPending. A second press confirms, and only if text has been typed.
            if((i1 & 1) != 0 && !selectPending && dialogState == 1) {
                selectPending = true;
            } else if((i1 & 1) != 0 && (currentText.length() > 0 && dialogState == 1 || dialogState > 1)) {
                if(dialogState == 2) {
                    stateId = 21;
                    return;
                }

                selectPending = false;

                // Names are compared case-insensitively and the first match wins. matchIndex stays
                // -1 when nothing matches, which leads to a new entry being submitted.
                for(int i3 = 0; i3 < entryCount; ++i3) {
                    if(ByteStringUtil.toText(entryNames[i3]).toLowerCase().compareTo(currentText.toLowerCase()) == 0) {
                        matchIndex = i3;
                        break;
                    }
                }

                if(matchIndex == -1) {
                    this.submitEntry(true, 0, currentText);
                } else {
                    stateId = 21;
                }
            } else if((i1 & 8192) != 0 && (textLength == 0 || dialogState != 1 || !selectPending)) {
                selectPending = false;
                stateId = 5;
                autoPlay = true;
                this.drawMenu(0);
            } else if(entryCount > 0 && (i1 & 2) != 0) {
                this.scrollUp(3);
            } else if(entryCount > 0 && (i1 & 4) != 0) {
                this.scrollDown(3);
            }
            break;
        case 22:
            if((i1 & 2) == 0 && (i1 & 4) == 0) {
                if((i1 & 1) != 0) {
                    int i4;
                    if(dialogState == 0) {
                        // An exact name match from the text search takes priority over the
                        // highlighted list row.
                        i4 = matchIndex == -1?pageOffset + cursorOffset:matchIndex;
                        this.submitEntry(false, buttonIds[i4], ByteStringUtil.toText(entryNames[i4]));
                    } else {
                        this.closeDialog(demoMode?2:1);
                        autoPlay = false;
                        stateId = 19;
                    }

                    // After a select, dialogState becomes 2 and matchIndex is reset to -1, ready
                    // for the next name search.
                    dialogState = 2;
                    matchIndex = -1;
                }
            } else {
                // Parsed as (dialogState + 1) & 1, so up or down toggles 0 and 1. From the
                // post-select value 2 it moves to 1.
                dialogState = dialogState + 1 & 1;
            }
            break;
        case 24:
            if((i1 & 1) != 0) {
                stateId = 25;
            } else if((i1 & 8192) != 0) {
                resultCode = 1;
                stateId = 5;
                autoPlay = true;
                this.drawMenu(0);
            } else if((i1 & 2) != 0) {
                this.scrollUp(5);
            } else if((i1 & 4) != 0) {
                this.scrollDown(5);
            }
            break;
        case 26:
            if((i1 & 2) == 0 && (i1 & 4) == 0) {
                if((i1 & 1) != 0) {
                    if(dialogState == 0) {
                        this.loadItem(buttonIds[pageOffset + cursorOffset]);
                        clockStart = System.currentTimeMillis();
                        stateId = 56;
                    } else {
                        autoPlay = false;
                        stateId = 23;
                    }

                    dialogState = 2;
                }
            } else {
                // Same toggle as the selection dialog: 0 to 1, 1 to 0, 2 to 1.
                dialogState = dialogState + 1 & 1;
            }
            break;
        case 27:
            if((i1 & 1) != 0) {
                stateId = 4;
            }
            break;
        case 28:
        case 33:
            if((i1 & 1) != 0) {
                // The run ends after level 10. levelIndex2 becomes 11, which the demoMode check in
                // handleSoftKey also treats as finished. State 31 is reached only when elapsed
                // exceeds elapsedTime2, and state 31 stores elapsed as the new elapsedTime2.
                if(levelIndex2 == 10) {
                    ++levelIndex2;
                    gameEnded = true;
                    if(elapsed > elapsedTime2) {
                        stateId = 31;
                    } else {
                        stateId = 32;
                    }
                } else {
                    this.prepareMove();
                    this.runDemoStep(-1);
                    this.updateBoard();
                    ++levelIndex2;
                }
            }
            break;
        case 29:
            if((i1 & 1) != 0) {
                // moveCount is decremented before indexing, so moveFrom[moveCount] is the last
                // recorded move. lastMoveCount is stepped back with it to keep the two counts
                // level.
                --moveCount;
                pendingMove = this.loadMove(moveFrom[moveCount]);
                this.undoMove(pendingMove);
                --lastMoveCount;
                this.updateStatus(false);
                pendingMove = null;
                finish();
                if(dialogState == 0) {
                    ++difficulty;
                    this.updateBoard();
                    stateId = 4;
                } else {
                    elapsedTotal = clockNow;
                    dragFrames = 0;
                    turnParity = 1;
                    currentMove = this.findMove(blackLabel);
                    stateId = 30;
                }
            } else if((i1 & 2) != 0 || (i1 & 4) != 0) {
                // Up or down flips dialogState between 0 and 1.
                dialogState = 1 - dialogState;
            }
            break;
        case 31:
            if((i1 & 1) != 0) {
                elapsedTime2 = elapsed;
                syncSettings(true);
                finish();
                stateId = 5;
                this.drawMenu(0);
                autoPlay = true;
            }
            break;
        case 32:
            if((i1 & 1) != 0) {
                finish();
                stateId = 5;
                this.drawMenu(0);
                autoPlay = true;
            }
            break;
        case 35:
            stateId = 27;
            break;
        case 36:
            if((i1 & 1) != 0 || (i1 & 16) != 0 || (i1 & 256) != 0) {
                stateId = 37;
                lineCount = 0;
            } else if((i1 & 8192) != 0 || (i1 & 8) != 0 || (i1 & 64) != 0) {
                stateId = 4;
            }
            break;
        case 37:
        case 38:
            if((i1 & 1) != 0 || (i1 & 16) != 0 || (i1 & 256) != 0) {
                ++lineCount;
                // Stepping forward to scrollMax leaves the screen. Stepping back below 0 returns
                // to state 36 from 37, and leaves help from 38.
                if(lineCount == scrollMax) {
                    stateId = 4;
                }

                applyPendingAction();
                autoPlay = false;
            } else if((i1 & 8192) != 0 || (i1 & 8) != 0 || (i1 & 64) != 0) {
                --lineCount;
                if(lineCount < 0) {
                    if(stateId == 37) {
                        stateId = 36;
                    } else {
                        this.leaveHelp();
                        stateId = 4;
                    }
                }
            }
            break;
        case 41:
        case 44: {
            int i3 = 0;
            if((i1 & 1) != 0 || (i1 & 16) != 0 || (i1 & 256) != 0) {
                // selectedIndex stays within 0..4. Stepping past either end leaves for the menu.
                if(selectedIndex < (stateId == 41 ? 5 : 5) - 1) {
                    ++selectedIndex;
                } else {
                    i3 = 1;
                }
            }

            if((i1 & 8192) != 0 || (i1 & 8) != 0 || (i1 & 64) != 0) {
                if(selectedIndex > 0) {
                    --selectedIndex;
                } else {
                    i3 = 1;
                }
            }

            if(i3 != 0) {
                // Leaving state 44 reopens menu column 2. Leaving state 41 reopens column 3.
                byte b2 = (byte)(stateId == 44?2:3);
                stateId = 5;
                this.drawMenu(5);
                menuColIndex = b2;
                autoPlay = true;
            }
            break;
        }
        case 42: {
            int i3 = 0;
            if((i1 & 1) != 0 || (i1 & 16) != 0 || (i1 & 256) != 0) {
                if(selectedIndex < 4) {
                    ++selectedIndex;
                } else {
                    i3 = 1;
                }
            }

            if((i1 & 8192) != 0 || (i1 & 8) != 0 || (i1 & 64) != 0) {
                if(selectedIndex > 0) {
                    --selectedIndex;
                } else {
                    i3 = 1;
                }
            }

            if(i3 != 0) {
                stateId = 5;
                this.drawMenu(5);
                menuColIndex = defaultIndex;
                autoPlay = true;
            }
            break;
        }
        case 43:
            if((i1 & 1) != 0) {
                stateId = 4;
            }
            break;
        case 46:
            if(i1 == 1) {
                quitPending = false;
                this.waitForPaint();
                stateId = 4;
            }
            break;
        default:
            break;
        }

    }

    // multi-tap text entry: repeated presses of one key cycle through its characters
    private void handleDigit(int i1) {
        // '*' is remapped to 58 so it uses row 10 of digitLetters. Keys 48..58 index rows 0..10,
        // so digitLetters needs 11 rows.
        if(i1 == 42) {
            i1 = 58;
        }

        // && binds tighter than ||. Below 15 characters, any key 48..58 is accepted. At 15
        // characters, only a repeat of the last key, while it still cycles, can change the final
        // character.
        if(textLength < 15 && i1 >= 48 && i1 <= 58 || textLength == 15 && lastKey == i1 && digitLetters[lastKey - 48].length > 1 && System.currentTimeMillis() - lastKeyTime < 1500L) {
            // A press counts as a repeat only if it is the same key, that key has more than one
            // letter, and it comes within 1500 ms of lastKeyTime. lastKeyTime is set only on a new
            // key or on a wrap, so the window runs from the first press of the run, not from the
            // latest press.
            if(lastKey == i1 && digitLetters[lastKey - 48].length > 1 && System.currentTimeMillis() - lastKeyTime < 1500L) {
                ++repeatIndex;
                // Past the last letter, the cycle wraps to letter 0. textLength is stepped back
                // here, and not again below because repeatIndex is now 0, so the wrapped letter
                // replaces the current one.
                if(repeatIndex >= digitLetters[lastKey - 48].length) {
                    repeatIndex = 0;
                    lastKeyTime = System.currentTimeMillis();
                    --textLength;
                }
            } else {
                lastKeyTime = System.currentTimeMillis();
                repeatIndex = 0;
            }

            lastKey = i1;
            // A repeat overwrites the previous character instead of adding a new one. For example,
            // three quick presses of one key leave a single character at repeatIndex 2.
            if(repeatIndex > 0) {
                --textLength;
            }

            textChars[textLength] = digitLetters[lastKey - 48][repeatIndex];
            ++textLength;
        }

        // -7 deletes the last character. On an empty buffer it clears selectPending instead.
        if(i1 == -7) {
            if(textLength > 0) {
                --textLength;
            } else {
                selectPending = false;
            }
        }

        // currentText is rebuilt from textChars on every call, even when the key was ignored.
        currentText = "";

        for(int i2 = 0; i2 < textLength; ++i2) {
            currentText = String.valueOf(currentText) + textChars[i2];
        }

    }

    /**
     * measure stores its result in the shared Painter.measuredWidth, so the width must be read
     * straight after the measure call.
     */
    private static final int lookupText() {
        painterB.measure(currentText);
        return Painter.measuredWidth;
    }

    private final void drawHelpScreen() {
        this.clearScreen();
        this.drawBoard();
        drawHint(30, 148);
        // Only text with a newline after index 0 is drawn wrapped. A newline at index 0 falls
        // through to single-line drawing.
        if(getText(1, 94).indexOf(10) > 0) {
            painterC.drawWrapped(graphics, getText(1, 94), 88, 34, 14, 1);
        } else {
            painterC.drawText(graphics, getText(1, 94), 88, 34, 1);
        }

        painterB.setStyle(2);
        painterB.drawWrapped(graphics, getText(1, 95), 4, 54, 14, 0);
        painters[4].drawFrame(graphics, 0, 135, 97, 0);
        painters[4].drawFrame(graphics, 3, 99, 111, 0);
        drawButton(getText(1, 4), 88, 136, 3, 2);
    }
}
