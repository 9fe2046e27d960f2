import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class ChessCanvas extends FullCanvas implements Runnable
{
    static Random random = new Random();
    /**
     * System face, bold style, small size.
     */
    static Font font = Font.getFont(0, 1, 8);
    static Painter[] painters;
    static Painter textPainter;
    static Painter scorePainter;
    static boolean busy = false;
    static boolean repainting = false;
    static boolean locked = false;
    static boolean searching = false;
    static boolean textMode = false;
    static boolean useLegacyLayout = false;
    static boolean displayReady = false;
    static int turnIndicator = 0;
    static byte recordState = 0;
    static int gamesDrawn = 1;
    static int lastIndex = 0;
    static boolean autoNext = true;
    static int gamesWon = ((ChessCanvas) null).limitValue - 2;
    static int gamesLost = ((ChessCanvas) null).limitValue - 1;
    /**
     * Entries come in pairs of equal size and opposite sign; indices 0, 5, 6 and 13 are 0.
     */
    static short[] pieceValues = {
        0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0
    };
    static long moveDelay = 150L;
    static String statusText = "";
    static Move pendingMove = null;
    static short[] buffer = new short[99];
    static int level = 1;
    static int screenState = 0;
    static int colorIndex = 0;
    static int displayIndex = 0;
    static int gain = 0;
    static byte recordIndex = 0;
    static boolean enabled = true;
    static long sleepTime = 0L;
    static boolean started = true;
    /**
     * Indexed by piece code minus 1 in playMove.
     */
    static int[] pieceCounts = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
    static byte[] board = new byte[144];
    static int counter = 0;
    static byte[] pieceList = new byte[48];
    static long[] moveTimes = new long[20];
    static int selection;
    static int positionState;
    static String displayText;
    static String lastText;
    static String solutionText;
    static String blackLabel;
    static String currentTurn;
    static boolean gameEnded;
    static int[] moveTo;
    static int[] moveFrom;
    static int moveCount;
    static int lastMoveCount;
    static byte[] castlingState;
    static String inputBuffer;
    static Move currentMove;
    static Move hashMove;
    static boolean autoPlay;
    static byte humanColor;
    static byte engineColor;
    static long solveTime;
    static boolean analyzing;
    static byte logMode;
    static long lastMove;
    static long previousMove;
    static Graphics graphics;
    static byte gameMode;
    static int dirtyKeys;
    static int disabledKeys;
    static int activeKeys;
    static int releaseKeys;
    static int releaseTimer;
    static int blinkTimer;
    static boolean pendingUpdate;
    static boolean exiting;
    static boolean keyQueued;
    static int menuStep;
    private static long lastInputTime;
    private static boolean idle;
    static int resultCode;
    static int pageOffset;
    static int cursorOffset;
    static int entryCount;
    static boolean hasSelection;
    static byte menuIndex;
    static byte menuColIndex;
    static int dialogState;
    static byte[][] menuCodes;
    static boolean[][] menuDisabled;
    static int[] menuCounts;
    static boolean demoMode;
    static long savedTime;
    static long totalScore;
    static long displayScore;
    static int difficulty;
    static boolean keyZeroActive;

    // Redraws the soft key bar at the bottom of the screen; only the keys flagged in dirtyKeys are repainted.
    private static final void paintKeyBar()
    {
        // If processPending leaves the update pending, the whole bar is skipped and dirtyKeys is
        // kept for the next call.
        if (pendingUpdate)
        {
            processPending();
            if (pendingUpdate)
            {
                return;
            }
        }
        // releaseTimer counts calls: at zero the keys in releaseKeys lose their highlight and are
        // redrawn, e.g. a value of 3 releases them on the third call.
        if (releaseTimer > 0)
        {
            releaseTimer--;
            if (releaseTimer == 0)
            {
                activeKeys &= ~releaseKeys;
                dirtyKeys |= releaseKeys;
                releaseKeys = 0;
            }
        }
        // While blinking, bit 0x400 is set on every call so the right-hand key area is redrawn
        // each time.
        if (blinkTimer > 0 && (!demoMode || screenState == 5))
        {
            blinkTimer--;
            dirtyKeys |= 0x400;
        }
        if (useLegacyLayout)
        {
            if (keyZeroActive)
            {
                // While keyZeroActive is set, keys 2, 4, 8 and 16 are greyed. The XOR marks dirty
                // every mask bit not yet disabled, and also any other key already disabled, so
                // each of them is redrawn once.
                dirtyKeys |= disabledKeys ^ 0x1e;
                disabledKeys |= 0x1e;
                if ((activeKeys & 0x2000) == 0)
                {
                    activeKeys |= 0x2000;
                    dirtyKeys |= 0x2000;
                }
            } else
            {
                // Only bits that were disabled become dirty, so nothing is redrawn when the mask
                // is already clear.
                dirtyKeys |= disabledKeys & 0x1e;
                disabledKeys &= ~0x1e;
                if ((activeKeys & 0x2000) != 0)
                {
                    activeKeys &= ~0x2000;
                    dirtyKeys |= 0x2000;
                }
            }
        } else if (!demoMode)
        {
            // Key 0x20 is enabled only when no search runs, locked is clear and engineColor equals
            // humanColor.
            if (!searching && !locked && engineColor == humanColor)
            {
                dirtyKeys |= disabledKeys & 0x20;
                disabledKeys &= ~0x20;
            } else
            {
                dirtyKeys |= disabledKeys ^ 0x20;
                disabledKeys |= 0x20;
            }
            // Key 0x40 needs the opposite colour relation, no analysis, and lastMoveCount equal to
            // moveCount.
            if (!searching && !locked && !analyzing && engineColor != humanColor && lastMoveCount == moveCount)
            {
                dirtyKeys |= disabledKeys & 0x40;
                disabledKeys &= ~0x40;
            } else
            {
                dirtyKeys |= disabledKeys ^ 0x40;
                disabledKeys |= 0x40;
            }
            // turnIndicator 1 lights 0x100 and 2 lights 0x80; any other value clears both, and a
            // bit is marked dirty only when it actually changes.
            if (turnIndicator == 1)
            {
                if ((activeKeys & 0x100) == 0)
                {
                    activeKeys |= 0x100;
                    dirtyKeys |= 0x100;
                }
            } else if ((activeKeys & 0x100) != 0)
            {
                activeKeys &= ~0x100;
                dirtyKeys |= 0x100;
            }
            if (turnIndicator == 2)
            {
                if ((activeKeys & 0x80) == 0)
                {
                    activeKeys |= 0x80;
                    dirtyKeys |= 0x80;
                }
            } else if ((activeKeys & 0x80) != 0)
            {
                activeKeys &= ~0x80;
                dirtyKeys |= 0x80;
            }
        }
        // bit 0 forces a full redraw of the bar
        if ((dirtyKeys & 1) != 0)
        {
            // -1 sets every bit, including 0x400, so all keys and the blinking area are repainted
            // after the background clear below.
            dirtyKeys = -1;
        }
        if (dirtyKeys == 0)
        {
            return;
        }
        // The background is cleared before any key is drawn, because the keys are painted over
        // this area.
        if ((dirtyKeys & 1) != 0)
        {
            // setColor uses only the low 24 bits, so this is black.
            graphics.setColor(-16777216);
            graphics.fillRect(1, 192, 174, 16);
            if (demoMode)
            {
                scorePainter.setStyle(11);
                // Five digits with leading zeros, e.g. 1234 shows as 01234; digits above the fifth
                // are dropped, so 123456 shows as 23456.
                scorePainter.drawString(graphics,
                        new StringBuffer().append(getString(1, 54)).append(displayScore / 10000L % 10L).append(displayScore / 1000L % 10L)
                        .append(displayScore / 100L % 10L).append(displayScore / 10L % 10L).append(displayScore % 10L).toString(), 88, 195, 1);
            }
        }
        textPainter.setStyle(4);
        if (useLegacyLayout)
        {
            if ((dirtyKeys & 4) != 0)
            {
                String label;
                if (gameMode == 77)
                {
                    label = "4";
                } else if (gameMode == 78)
                {
                    label = "2";
                } else
                {
                    label = "7";
                }
                paintKeyButton(14, 0, 4, label, 28, 195);
            }
            if ((dirtyKeys & 2) != 0)
            {
                int offset = 0;
                String label;
                if (gameMode == 77)
                {
                    label = "7";
                } else if (gameMode == 78)
                {
                    label = "*";
                    offset = -1;
                } else
                {
                    label = "1";
                }
                paintKeyButton(46, 1, 2, label, 60 + offset, 195);
            }
            if ((dirtyKeys & 0x2000) != 0)
            {
                graphics.setColor(-16777216);
                graphics.fillRect(78, 193, 21, 11);
                paintKeyButton(78, 2, 8192, "0", 92, 195);
            }
            if ((dirtyKeys & 8) != 0)
            {
                int offset = 0;
                String label;
                if (gameMode == 77)
                {
                    label = "5";
                } else if (gameMode == 78)
                {
                    label = "#";
                    offset = -1;
                } else
                {
                    label = "3";
                }
                paintKeyButton(110, 3, 8, label, 112 + offset, 195);
            }
            if ((dirtyKeys & 0x10) != 0)
            {
                String label;
                if (gameMode == 77)
                {
                    label = "6";
                } else if (gameMode == 78)
                {
                    label = "9";
                } else
                {
                    label = "9";
                }
                paintKeyButton(142, 4, 16, label, 144, 195);
            }
        } else if (demoMode)
        {
            if ((dirtyKeys & 0x1000) != 0)
            {
                String label;
                if (gameMode == 78)
                {
                    label = "5";
                } else
                {
                    label = "7";
                }
                paintKeyButton(13, 8, 4096, label, 27, 195);
            }
            if ((dirtyKeys & 0x800) != 0)
            {
                paintKeyButton(142, 7, 2048, "9", 144, 195);
            }
        } else
        {
            if ((dirtyKeys & 2) != 0)
            {
                int offset = 0;
                String label;
                if (gameMode == 78)
                {
                    label = "*";
                    offset = -1;
                } else
                {
                    label = "1";
                }
                paintKeyButton(12, 1, 2, label, 26 + offset, 195);
            }
            if ((dirtyKeys & 0x20) != 0)
            {
                if (gameMode == 78)
                {
                    String label = "5";
                } else
                {
                    String label = "7";
                }
                paintKeyButton(38, 6, 32, "7", 52, 195);
            }
            if ((dirtyKeys & 0x180) != 0)
            {
                String label;
                if (gameMode == 78)
                {
                    label = "3";
                } else
                {
                    label = "0";
                }
                if (turnIndicator == 1)
                {
                    // turnIndicator picks frame 19, 20 or 21. This key is drawn directly, not
                    // through paintKeyButton, so it never takes the greyed style.
                    painters[2].drawFrame(graphics, 19, 73, 193, 0);
                } else if (turnIndicator == 2)
                {
                    painters[2].drawFrame(graphics, 21, 73, 193, 0);
                } else
                {
                    painters[2].drawFrame(graphics, 20, 73, 193, 0);
                }
                textPainter.drawString(graphics, label, 85, 195, 0);
            }
            if ((dirtyKeys & 0x40) != 0)
            {
                paintKeyButton(116, 5, 64, "9", 118, 195);
            }
            if ((dirtyKeys & 8) != 0)
            {
                int offset = 0;
                String label;
                if (gameMode == 78)
                {
                    label = "#";
                    offset = -1;
                } else
                {
                    label = "3";
                }
                paintKeyButton(142, 3, 8, label, 144 + offset, 195);
            }
        }
        // With demoMode set, this area is redrawn only on screen 5, the same condition that drives
        // the countdown above.
        if ((dirtyKeys & 0x400) != 0 && (!demoMode || screenState == 5))
        {
            // The right edge is cleared first, then the key at x 142 is redrawn with the same
            // label as the current layout's rightmost key.
            graphics.setColor(0);
            graphics.fillRect(154, 192, 20, 12);
            if (useLegacyLayout)
            {
                String label;
                if (gameMode == 77)
                {
                    label = "6";
                } else if (gameMode == 78)
                {
                    label = "9";
                } else
                {
                    label = "9";
                }
                paintKeyButton(142, 4, 16, label, 144, 195);
            } else if (demoMode)
            {
                paintKeyButton(142, 7, 2048, "9", 144, 195);
            } else
            {
                int offset = 0;
                String label;
                if (gameMode == 78)
                {
                    label = "#";
                    offset = -1;
                } else
                {
                    label = "3";
                }
                paintKeyButton(142, 3, 8, label, 144 + offset, 195);
            }
            // blinkTimer is decremented before this test, so the label shows for two calls and
            // hides for two: 7 and 6 show, 5 and 4 hide.
            if (blinkTimer % 4 >= 2)
            {
                textPainter.setStyle(6);
                textPainter.drawString(graphics, getString(1, 65), 174, 202, 40);
            }
        }
        if ((dirtyKeys & 0x400) != 0)
        {
            // A small arrowhead of rows 5, 3 and 1 pixels wide. It is drawn whenever 0x400 is
            // dirty, even in demoMode off screen 5. setColor ignores the top byte, so -22016 is
            // RGB 0xFFAA00.
            graphics.setColor(-22016);
            graphics.drawLine(169, 202, 173, 202);
            graphics.drawLine(170, 203, 172, 203);
            graphics.drawLine(171, 204, 171, 204);
        }
        // Clearing here means each change is drawn once; a bit set after this point waits for the
        // next call.
        dirtyKeys = 0;
    }

    // Draws one key of the bar: inactive keys use the frame 9 further on, disabled ones are greyed.
    private static void paintKeyButton(int x, int frame, int keyBit, String label, int textX, int textY)
    {
        textPainter.setStyle(4);
        // The frame moves 9 on only for keys not in activeKeys, so a key is greyed only when it is
        // both inactive and disabled.
        if ((activeKeys & keyBit) == 0)
        {
            frame += 9;
            if ((disabledKeys & keyBit) != 0)
            {
                painters[2].setStyle(1);
                textPainter.setStyle(5);
            }
        }
        painters[2].drawFrame(graphics, frame, x, 193, 0);
        // Style 0 is restored so the next key is not greyed. The text style is left as set, but
        // every call sets it to 4 first.
        painters[2].setStyle(0);
        textPainter.drawString(graphics, label, textX, textY, 0);
    }

    /**
     * Applies currentMove and records it. In demoMode it then scores the puzzle attempt; otherwise
     * it passes the turn.
     */
    private void playMove()
    {
        waitForPaint();
        performMove(currentMove);
        collectMoves(!demoMode && !useLegacyLayout);
        // Pieces 1 to 12 are counted at index piece minus 1; 0 and 13 are excluded, which keeps
        // the index within the 12 entries of pieceCounts.
        if (currentMove.piece != 13 && currentMove.piece != 0)
        {
            pieceCounts[currentMove.piece - 1]++;
            playSound(3);
        } else
        {
            playSound(1);
        }
        displayText = new StringBuffer().append("").append(inputBuffer).toString();
        if (!demoMode)
        {
            displayText = new StringBuffer().append("").append(formatLabel(displayText, currentMove)).toString();
        }
        lastText = displayText;
        hashMove = currentMove;
        // engineColor still holds the side that just moved here, since it is toggled only further
        // down.
        if (engineColor == 0)
        {
            blackLabel = displayText;
        } else
        {
            currentTurn = displayText;
        }
        moveTo[moveCount] = encodeMove(currentMove);
        // Runs only when moveCount differs from lastMoveCount. At move 0 outside demoMode lastMove
        // resets to 0; in demoMode it keeps its value.
        if (moveCount != lastMoveCount)
        {
            if (moveCount > 0)
            {
                lastMove = moveFrom[moveCount - 1];
            } else
            if (!demoMode)
            {
                lastMove = 0L;
            }
            previousMove = lastMove;
        }
        updateClocks();
        moveCount++;
        // moveTo is written at the old moveCount and castlingState at the new one, so
        // castlingState[n] holds positionState after n moves.
        castlingState[moveCount] = (byte)positionState;
        lastMoveCount = moveCount;
        inputBuffer = "";
        if (demoMode)
        {
            gameEnded = true;
            // The answer counts only if the move text equals solutionText exactly. Either way the
            // method returns before the trim, logging and turn change.
            if (displayText.compareTo(solutionText) == 0)
            {
                playSound(9);
                screenState = 28;
                // E.g. solveTime 25000 and difficulty 1 give 1000 - 250 - 300 = 450. The floor
                // means every solved puzzle adds at least 100 to totalScore.
                savedTime = 1000L - solveTime / 100L - difficulty * 300;
                if (savedTime < 100L)
                {
                    savedTime = 100L;
                }
                totalScore += savedTime;
                return;
            }
            playSound(10);
            resetPuzzle();
            screenState = 29;
            dialogState = 0;
            return;
        }
        // History is trimmed once lastMoveCount reaches 1000, bounding the index used for moveTo
        // and castlingState.
        if (lastMoveCount >= 1000)
        {
            trimHistory();
        }
        if (logMode == 1)
        {
            logMove();
        }
        // A finished game still toggles engineColor and resets the idle timer, but skips
        // applyMove, the game-over check and nextTurn.
        if (isTerminal())
        {
            announceResult();
            updateStatus();
            // (x + 1) % 2 alternates engineColor between 0 and 1.
            engineColor = (byte)((engineColor + 1) % 2);
            markInput();
            return;
        }
        applyMove(hashMove);
        updateStatus();
        engineColor = (byte)((engineColor + 1) % 2);
        markInput();
        if (isGameOver())
        {
            playSound(4);
            startTransition(28, 0, 1000, 4);
        } else
        {
            screenState = 4;
        }
        nextTurn();
    }

	/**
	 * Moves the list cursor up one row. cursorOffset is the row within the page and pageOffset the
	 * first visible entry.
	 */
	private void updateScroll(int visibleRows) {
        // During a repaint this waits until busy clears, so the offsets do not change mid-paint.
        if(repainting)
            while(busy)
                Thread.yield();
		if(pageOffset == 0 && (cursorOffset >= 0)) {
			if(cursorOffset>0) {
				cursorOffset--;
				return;
			}
			// Outside screen 20 the top wraps to the last entry, e.g. 12 entries in 5 rows give
			// pageOffset 7 and cursorOffset 4. Screen 20 does not wrap.
			if(screenState!=20) {
				if(entryCount>visibleRows)
					pageOffset = entryCount - visibleRows;
				cursorOffset = entryCount - pageOffset -1;
				return;	
			}
		} else if(pageOffset>0 && cursorOffset<=visibleRows/2) {
			pageOffset--;
		}
		else if(cursorOffset>0) {
			cursorOffset--;
		}
		// dialogState counts down from 5 only while the cursor is at the very top, including the
		// -1 row set by scrollDown.
		if(dialogState>1 && dialogState<=5 && pageOffset==0 && (cursorOffset==0 || cursorOffset==-1)) {
			dialogState--;
		}
		// On screen 20, with ten or more entries in the menuCounts slot for the mode, dialogState
		// 1 becomes 2 with the cursor on the first row.
		if(screenState==20&&menuCounts[demoMode?2:1]>=10&&dialogState==1) {
			dialogState=2;
			cursorOffset = 0;
		}
    }

    /**
     * Mirror of updateScroll. dialogState must first climb to resultCode, and the list scrolls
     * only once it is there.
     */
    private void scrollDown(int visibleRows)
    {
        if (repainting)
        {
            do
            {
                if (!busy)
                {
                    break;
                }
                Thread.yield();
            } while (true);
        }

		// Outside screen 20, the last entry wraps to the top.
		if(screenState!=20&&cursorOffset==entryCount-pageOffset-1) {
			cursorOffset = 0;
			pageOffset = 0;
			return;
		}
        // Setting -1 one step before resultCode means that, with the page at the top, the branch
        // below moves the cursor onto row 0 of the list.
        if (dialogState == resultCode - 1)
        {
            cursorOffset = -1;
        }
        dialogState++;
        if (dialogState >= resultCode)
        {
            dialogState = resultCode;
            // The cursor moves down to the middle row, then the page scrolls until the last page
            // shows, then the cursor moves to the bottom. With 5 rows: rows 0 to 2, paging, then
            // rows 3 and 4.
            if (pageOffset == 0 && cursorOffset < visibleRows / 2)
            {
                if (cursorOffset < entryCount - 1)
                {
                    cursorOffset++;
                }
            } else
            if (pageOffset + visibleRows != entryCount && entryCount > visibleRows)
            {
                pageOffset++;
            } else
            if (cursorOffset < visibleRows - 1 && cursorOffset < entryCount - 1)
            {
                cursorOffset++;
            }
        }
    }

    /**
     * Steps backwards through menus 0, 5, 4, 3, 2 and back to 0. Menu 1, and some columns of menus
     * 3 and 4, act on the key instead of switching.
     */
    private void handleMenuKey(int i)
    {
        switch (menuIndex)
        {
        default:
            break;

        case 0:
            showMenu(5);
            break;

        case 1:
            handleModalAction(i);
            break;

        case 2:
            showMenu(0);
            break;

        case 3:
            if (menuColIndex == 0)
            {
                // Column 0 of menu 3 is closed before the next menu opens.
                closeMenu(true);
                showMenu(2);
                break;
            }
            handleModalAction(i);
            break;

        case 4:
            if (menuColIndex == 2 || menuColIndex == 3 || menuColIndex == 4)
            {
                handleModalAction(i);
            } else
            {
                showMenu(3);
            }
            break;

        case 5:
            showMenu(4);
            break;
        }
    }

    /**
     * Forward order is 0, 2, 3, 4, 5, 0; the same entries as in handleMenuKey act on the key.
     */
    private void handleMenuKeyAlt(int i)
    {
        switch (menuIndex)
        {
        default:
            break;

        case 0:
            showMenu(2);
            break;

        case 1:
            handleModalAction(i);
            break;

        case 2:
            showMenu(3);
            break;

        case 3:
            if (menuColIndex == 0)
            {
                closeMenu(true);
                showMenu(4);
                break;
            }
            handleModalAction(i);
            break;

        case 4:
            if (menuColIndex == 2 || menuColIndex == 3 || menuColIndex == 4)
            {
                handleModalAction(i);
            } else
            {
                showMenu(5);
            }
            break;

        case 5:
            showMenu(0);
            break;
        }
    }

    /**
     * Wraps around and skips disabled entries. At least one entry of the menu must be enabled, or
     * this loop never ends.
     */
    private void previousMenuItem()
    {
        prepareMenuMove();
        boolean toggleFlag;
        do
        {
            menuColIndex--;
            if (menuColIndex < 0)
            {
                menuColIndex = (byte)(menuCodes[menuIndex].length - 1);
            }
            toggleFlag = menuDisabled[menuIndex][menuColIndex];
        } while (toggleFlag);
        if (menuColIndex == 0)
        {
            hasSelection = false;
        }
    }

    /**
     * Forward twin of previousMenuItem, with the same wrap, skip and enabled-entry rule.
     */
    private void nextMenuItem()
    {
        prepareMenuMove();
        boolean toggleFlag;
        do
        {
            menuColIndex++;
            if (menuColIndex >= menuCodes[menuIndex].length)
            {
                menuColIndex = 0;
            }
            toggleFlag = menuDisabled[menuIndex][menuColIndex];
        } while (toggleFlag);
        if (menuColIndex == 0)
        {
            hasSelection = false;
        }
    }

    /**
     * Repeats are handled exactly like new presses.
     */
    protected final void keyRepeated(int i)
    {
        keyPressed(i);
    }

    protected final void keyReleased(int i)
    {
    }

    // True once no key has been pressed for ten seconds; stays true until the next key press.
    private static boolean isIdle()
    {
        return idle || (idle = System.currentTimeMillis() - lastInputTime > 10000L);
    }

    /**
     * Restarting the ten-second window clears idle at once, so isIdle stays false until the full
     * delay passes again.
     */
    private void markInput()
    {
        lastInputTime = System.currentTimeMillis();
        idle = false;
    }

    /**
     * Outside a repaint the key is only stored. menuStep holds one code, so a second press before
     * it is taken overwrites the first.
     */
    protected final void keyPressed(int i)
    {
        markInput();
        if (repainting)
        {
        	handleAction(i);
        }
        else
        {
            menuStep = i;
            keyQueued = true;
        }
    }

    // Translates a key code into an action bit for the current screen and keypad layout.
    protected final void handleAction(int i)
    {
        // exiting stays true for the whole handling and is cleared on every return path.
        exiting = true;

        // In textMode every key goes to handleTextKey except the FullCanvas soft keys -6 and -5;
        // -7 still goes there.
        if (textMode && i != -6 && i != -5)
        {
            handleTextKey(i);
            exiting = false;
            return;
        }

        if (autoPlay)
        {
            handleAutoPlayKey(i);
            exiting = false;
            return;
        }

        int flag = 0;
        switch (i)
        {
        // -7 and -6 are FullCanvas soft keys. On the listed screens they yield 1, like -5, and
        // elsewhere 8192.
        case -7:
            if (screenState != 36 && screenState != 37 && screenState != 38 && screenState != 41 && screenState != 42 && screenState != 44
                    && screenState != 11 && screenState != 27 && screenState != 28 && screenState != 33 && screenState != 29
                    && screenState != 31 && screenState != 32 && screenState != 43 && screenState != 46)
            {
                flag = 8192;
                break;
            }
            flag = 1;
            break;

        case -6:
            if (screenState != 18 && screenState != 5 && screenState != 10 && screenState != 20 && screenState != 24 && screenState != 22
                    && screenState != 26 && screenState != 11 && screenState != 27 && screenState != 28 && screenState != 33
                    && screenState != 29 && screenState != 31 && screenState != 32 && screenState != 9 && screenState != 43)
            {
                flag = 8192;
                break;
            }
            flag = 1;
            break;

        case -5:
            flag = 1;
            break;

        default:
            break;
        }

        // The switches below override flag only for the keys they list, so soft keys keep the
        // value set above. An unlisted or mode-excluded key sends 0. Codes 48 to 57 are the digit
        // keys, 35 is '#', 42 is '*', and -1 to -4 are the FullCanvas arrow keys.
        if (screenState != 20 && screenState != 24 && screenState != 18)
        {
            if (useLegacyLayout)
            {
                // gameMode 77 and 78 select alternative digit mappings; any other value uses the
                // default one.
                switch (i)
                {
                case -4:
                    flag = screenState == 38 ? 1 : 256;
                    break;
                case -3:
                    flag = 64;
                    break;
                case -2:
                    flag = 4;
                    break;
                case -1:
                    flag = 2;
                    break;
                case 35:
                    if (gameMode == 78)
                    {
                        flag = 256;
                    }
                    break;
                case 42:
                    if (gameMode == 78)
                    {
                        flag = 64;
                    }
                    break;
                case 48:
                    flag = 131072;
                    break;
                case 49:
                    switch (gameMode)
                    {
                    case 77:
                        flag = 128;
                        break;
                    case 78:
                        flag = 1;
                        break;
                    default:
                        flag = 64;
                        break;
                    }
                    break;
                case 50:
                    switch (gameMode)
                    {
                    case 77:
                        flag = 128;
                        break;
                    case 78:
                        flag = 128;
                        break;
                    default:
                        flag = 2;
                        break;
                    }
                    break;
                case 51:
                    switch (gameMode)
                    {
                    case 77:
                        break;
                    case 78:
                        flag = 128;
                        break;
                    default:
                        flag = screenState == 38 ? 1 : 256;
                        break;
                    }
                    break;
                case 52:
                    if (gameMode == 77)
                    {
                        flag = 128;
                        break;
                    }
                    if (gameMode != 78)
                    {
                        flag = 8;
                    }
                    break;
                case 53:
                    switch (gameMode)
                    {
                    case 77:
                        flag = screenState == 38 ? 1 : 256;
                        break;
                    default:
                        flag = 1;
                        break;
                    }
                    break;
                case 54:
                    switch (gameMode)
                    {
                    case 77:
                        flag = 512;
                        break;
                    case 78:
                        flag = 1;
                        break;
                    default:
                        flag = 16;
                        break;
                    }
                    break;
                case 55:
                    switch (gameMode)
                    {
                    case 77:
                        flag = 64;
                        break;
                    case 78:
                        flag = 512;
                        break;
                    default:
                        flag = 128;
                        break;
                    }
                    break;
                case 56:
                    switch (gameMode)
                    {
                    case 77:
                        flag = 512;
                        break;
                    case 78:
                        flag = 512;
                        break;
                    default:
                        flag = 4;
                        break;
                    }
                    break;
                case 57:
                    if (gameMode == 78)
                    {
                        flag = 512;
                        break;
                    }
                    flag = 512;
                    break;
                default:
                    break;
                }
            } else if (demoMode)
            {
                switch (i)
                {
                case -4:
                    flag = 16;
                    break;
                case -3:
                    flag = 8;
                    break;
                case -2:
                    flag = 4;
                    break;
                case -1:
                    flag = 2;
                    break;
                case 35:
                    if (gameMode == 78)
                    {
                        flag = 256;
                    }
                    break;
                case 42:
                    if (gameMode == 78)
                    {
                        flag = 64;
                    }
                    break;
                case 48:
                    if (gameMode == 78)
                    {
                        flag = 1;
                    }
                    break;
                case 49:
                    if (gameMode == 78)
                    {
                        flag = 1;
                    }
                    break;
                case 50:
                    if (gameMode != 78)
                    {
                        flag = 2;
                    }
                    break;
                case 52:
                    if (gameMode != 78)
                    {
                        flag = 8;
                    }
                    break;
                case 53:
                    if (gameMode == 78)
                    {
                        flag = 262144;
                        break;
                    }
                    flag = 1;
                    break;
                case 54:
                    if (gameMode != 78)
                    {
                        flag = 16;
                    }
                    break;
                case 55:
                    if (gameMode != 78)
                    {
                        flag = 262144;
                    }
                    break;
                case 56:
                    if (gameMode != 78)
                    {
                        flag = 4;
                    }
                    break;
                case 57:
                    flag = 524288;
                    break;
                default:
                    break;
                }
            } else
            {
                switch (i)
                {
                case -4:
                    flag = 16;
                    break;
                case -3:
                    flag = 8;
                    break;
                case -2:
                    flag = 4;
                    break;
                case -1:
                    flag = 2;
                    break;
                case 35:
                    if (gameMode == 78)
                    {
                        flag = 256;
                    }
                    break;
                case 42:
                    if (gameMode == 78)
                    {
                        flag = 64;
                    }
                    break;
                case 48:
                    if (gameMode == 78)
                    {
                        flag = 1;
                        break;
                    }
                    flag = 16384;
                    break;
                case 49:
                    if (gameMode == 78)
                    {
                        flag = 1;
                        break;
                    }
                    flag = 64;
                    break;
                case 50:
                    if (gameMode == 78)
                    {
                        flag = 4096;
                        break;
                    }
                    flag = 2;
                    break;
                case 51:
                    if (gameMode == 78)
                    {
                        flag = 16384;
                        break;
                    }
                    flag = 256;
                    break;
                case 52:
                    if (gameMode != 78)
                    {
                        flag = 8;
                    }
                    break;
                case 53:
                    if (gameMode == 78)
                    {
                        flag = 1024;
                        break;
                    }
                    flag = 1;
                    break;
                case 54:
                    if (gameMode == 78)
                    {
                        flag = 1024;
                        break;
                    }
                    flag = 16;
                    break;
                case 55:
                    flag = 1024;
                    break;
                case 56:
                    if (gameMode == 78)
                    {
                        flag = 16384;
                        break;
                    }
                    flag = 4;
                    break;
                case 57:
                    flag = 4096;
                    break;
                default:
                    break;
                }
            }
        } else
        {
            // Screens 20, 24 and 18 share one mapping, with no separate case for gameMode 77.
            switch (i)
            {
            case -4:
                flag = 16;
                break;
            case -3:
                flag = 8;
                break;
            case -2:
                flag = 4;
                break;
            case -1:
                flag = 2;
                break;
            case 48:
            case 49:
                if (gameMode == 78)
                {
                    flag = 1;
                }
                break;
            case 50:
                if (gameMode != 78)
                {
                    flag = 2;
                }
                break;
            case 52:
                if (gameMode != 78)
                {
                    flag = 8;
                }
                break;
            case 53:
                if (gameMode != 78)
                {
                    flag = 1;
                }
                break;
            case 54:
                if (gameMode != 78)
                {
                    flag = 16;
                }
                break;
            case 56:
                if (gameMode != 78)
                {
                    flag = 4;
                }
                break;
            default:
                break;
            }
        }
        // Dispatched even when flag is 0.
        dispatchAction(flag);
        exiting = false;
    }

}
