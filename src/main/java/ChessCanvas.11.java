import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

class ChessCanvas extends FullCanvas implements Runnable {

	static Random random = new Random();
	static String copyrightText = "\u00a9 2004 Example Games.\nAll Rights Reserved.\nExample Games and the\nExample Games logo are\ntrademarks of Example Games\nin the US and/or other\ncountries. Chessmaster\nis a registered trademark\nof Sample Studio in the\nUS and/or other\ncountries";
	static Painter firstPainter;
	static Painter secondPainter;
	static Painter thirdPainter;
	static boolean searchCancelled = false;
	static boolean confirmShown = false;
	static boolean searchRunning = false;
	static boolean moveInProgress = false;
	static boolean sessionActive = false;
	static boolean setupMode = false;
	static int stateValue = 0;
	static boolean altMode = false;
	static boolean optionEnabled = true;
	static int countSetting = 0;
	static int sliderLevel = 0;
	static long shortDelay = 100L;
	static int pendingIndex = -1;
	static int levelTier = 2;
	static int playerMode = 1;
	static int levelOdd = 0;
	static int levelTime = 10;
	static boolean firstRun = true;
	static long longDelay = 150L;
	static Move lastMove = null;
	static short[] levelTable = new short[99];
	static int levelStep = 1;
	static int screenState = 0;
	static int introStep = 0;
	static int introDelay = 0;
	static byte matchType = 0;
	static long timerStart = 0L;
	static boolean followPrincipal;
	static int[] pieceValues = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
	static byte[] board = new byte[144];
	static int statusCode = 0;
	static int statusStep = 0;
	static byte[] moveBuffer = new byte[48];
	static int ply;
	static int[][] pvTable = new int[20][20];
	static short[] pvLength = new short[20];
	static long[] plyScore = new long[20];
	static long[] plyNodes = new long[20];
	static Move[] killer1 = new Move[20];
	static Move[] killer2 = new Move[20];
	static Move[] killer3 = new Move[20];
	static int positionShift;
	static int positionFlags;
	static int positionExtra;
	static int moveNumber;
	static int nodeCount;
	static int evalCount;
	static int firstKingSquare;
	static int secondKingSquare;
	static Move rootBestMove;
	static String openingMove;
	static String statusText;
	static int moveCount;
	static int moveIndex;
	static int resultCode;
	static boolean menuOpen;
	static byte playerColor;
	static byte turnColor;
	static boolean searchStopped;
	static boolean stopRequested;
	static long searchStart;
	static long currentTime;
	static long timeBudget;
	static byte quickResponse;
	static long stateTime;
	static boolean resetRequested;
	static int styleIndex;
	static byte choice;
	static byte savedChoice;
	static boolean optionSet;
	static boolean optionFresh;
	static byte menuIndex;
	static byte itemIndex;
	static byte[][] menuItems;
	static boolean[][] itemDisabled;
	static int pendingOption;
	static int pendingMenu;
	static int pendingItem;
	static boolean fromBook;
	static byte bookSide;
	static byte bookFrom;
	static byte bookTo;
	static long gameTime;
	static int messageOffset;
	static int openingIndex;
	static int newGameStep;
	static byte[] openingData;
	static byte[] openingUsed;
	static int openingsLeft;
	static int[] tempInts;
	static byte[] tempBytes;
	static int[] tempTable;
	static short[] tempShorts;

	// Keys: 64 or 8 step back, 256 or 16 step forward, 1 confirms
	private final void handleAction(int key) {
		switch (menuItems[menuIndex][itemIndex]) {
		case 1:
			openMenu(1);
			itemIndex = 1;
			break;

		case 2:
			sessionActive = false;
			resetGame();
			leaveGame();
			// The scratch arrays are dropped and collected before a new opening is loaded.
			tempInts = null;
			tempBytes = null;
			tempTable = null;
			tempShorts = null;
			System.gc();
			setupOpening(-1);
			newGameStep = 1;
			gameTime = 0L;
			screenState = 35;
			stateTime = System.currentTimeMillis();
			break;

		case 3:
			setupMode = true;
			menuOpen = false;
			screenState = 17;
			break;

		case 4:
			menuOpen = false;
			screenState = 17;
			break;

		case 5:
			beginPlay(fromBook ? 2 : 1);
			menuOpen = false;
			screenState = 19;
			break;

		case 6:
			menuOpen = false;
			screenState = 23;
			break;

		case 7:
			leaveGame();
			resetRequested = true;
			screenState = 0;
			break;

		case 9:
			if (!moveInProgress && !searchRunning && turnColor == playerColor) {}
			menuOpen = false;
			undoMove();
			break;

		case 10:
			menuOpen = false;
			leaveGame();
			showInfoScreen();
			break;

		case 11:
			menuOpen = false;
			leaveGame();
			screenState = 53;
			break;

		case 12:
			menuOpen = false;
			leaveGame();
			showAboutScreen();
			if (sessionActive) {
				restoreGame();
			}
			break;

		case 13:
			menuOpen = false;
			leaveGame();
			screenState = 54;
			break;

		case 14:
			if (!moveInProgress && moveIndex == moveCount) {
				leaveGame();
				startHint();
				menuOpen = false;
				screenState = 4;
			}
			break;

		case 15: // Stop the computer
			if (!moveInProgress && !searchRunning && turnColor != playerColor && moveIndex == moveCount) {
				stopRequested = true;
				menuOpen = false;
				screenState = 4;
			}
			break;

		case 16:
			if (turnColor == playerColor) {
				stateTime = System.currentTimeMillis();
				confirmShown = true;
				menuOpen = false;
				screenState = 46;
			}
			break;

		case 21:
		case 22:
		case 23:
			if (key != 64 && key != 8) {
				if (key != 256 && key != 16)
					break;
				menuItems[menuIndex][itemIndex]++;
				if (menuItems[menuIndex][itemIndex] > 23)
					menuItems[menuIndex][itemIndex] = 21;
				setPendingOption(3, menuIndex, itemIndex);
				break;
			}
			menuItems[menuIndex][itemIndex]--;
			if (menuItems[menuIndex][itemIndex] < 21)
				menuItems[menuIndex][itemIndex] = 23;
			setPendingOption(3, menuIndex, itemIndex);
			break;

		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
			{
				// Values 24..34 map to 0..10 and wrap at both ends.
				int val = menuItems[menuIndex][itemIndex] - 24;
				if (key != 64 && key != 8) {
					if (key != 256 && key != 16)
						break;
					if (++val >= 11)
						val = 0;
					menuItems[menuIndex][itemIndex] = (byte)(24 + val);
					setPendingOption(4, menuIndex, itemIndex);
					break;
				}
				if (--val < 0)
					val = 10;
				menuItems[menuIndex][itemIndex] = (byte)(24 + val);
				setPendingOption(4, menuIndex, itemIndex);
				break;
			}

		case 35:
		case 36:
			// 71 - x swaps 35 and 36.
			menuItems[menuIndex][itemIndex] = (byte)(71 - menuItems[menuIndex][itemIndex]);
			setPendingOption(2, menuIndex, itemIndex);
			break;

		case 37: // on/off
		case 38:
			if (key == 64 || key == 8 || key == 256 || key == 16) {
				if (menuItems[menuIndex][itemIndex] == 38)
					menuItems[menuIndex][itemIndex] = 37;
				else
					menuItems[menuIndex][itemIndex] = 38;
				setPendingOption(6, menuIndex, itemIndex);
			}
			if (key == 1) {
				applyPendingOption();
				menuOpen = false;
				if (needsSetup()) {
					openPlayerSetup();
					break;
				}
				screenState = 4;
			}
			break;

		case 40: // back
			if (key != 1 && key != 1)
				break;
			menuOpen = false;
			screenState = 10;
			break;

		case 43:
			screenState = 42;
			menuOpen = false;
			introStep = 0;
			introDelay = 5;
			matchType = 1;
			break;

		case 44:
			screenState = 44;
			menuOpen = false;
			introStep = 0;
			introDelay = 5;
			matchType = 2;
			break;

		case 45:
			menuOpen = false;
			introStep = 0;
			introDelay = 5;
			matchType = 3;
			screenState = 41;
			break;

		case 48: // slider
		case 49:
		case 50:
			{
				if (key == 256 || key == 16) {
					menuItems[menuIndex][itemIndex]++;
					if (menuItems[menuIndex][itemIndex] > 50)
						menuItems[menuIndex][itemIndex] = 48;
					setPendingOption(1, menuIndex, itemIndex);
				}
				if (key == 64 || key == 8) {
					menuItems[menuIndex][itemIndex]--;
					if (menuItems[menuIndex][itemIndex] < 48)
						menuItems[menuIndex][itemIndex] = 50;
					setPendingOption(1, menuIndex, itemIndex);
				}
				if (key != 1 && key != 1)
					break;
				applyPendingOption();
				menuOpen = false;
				if (needsSetup()) {
					openPlayerSetup();
					break;
				}
				screenState = 4;
				break;
			}

		case 51:
		case 52:
			{
				if (key == 64 || key == 8 || key == 256 || key == 16) {
					if (menuItems[menuIndex][itemIndex] == 52)
						menuItems[menuIndex][itemIndex] = 51;
					else
						menuItems[menuIndex][itemIndex] = 52;
					setPendingOption(5, menuIndex, itemIndex);
				}
				if (key != 1 && key != 1)
					break;
				applyPendingOption();
				menuOpen = false;
				if (needsSetup()) {
					openPlayerSetup();
					break;
				}
				screenState = 4;
				break;
			}

		case 57:
			if (key != 64 && key != 8) {
				if (key != 256 && key != 16)
					break;
				// Stepping forward wraps to 1 once the current step's entry is -1.
				if (levelTable[9 * (menuItems[menuIndex][3] - 63) + levelStep] == -1) {
					levelStep = 1;
					break;
				}
				levelStep++;
				break;
			}
			if (levelStep == 1) {
				int i;
				// Stepping back from 1 wraps to the step before the first zero entry, or to 8 when
				// no entry is zero.
				for (i = 1; i < 9; i++) {
					if (levelTable[9 * (menuItems[menuIndex][3] - 63) + i] == 0) {
						levelStep = i - 1;
						break;
					}
				}
				if (i > 8)
					levelStep = 8;
				break;
			}
			levelStep--;
			break;

		case 58: // Minimum response time
			quickResponse = 1;
			menuItems[menuIndex][itemIndex] = 59;
			itemDisabled[menuIndex][2] = true;
			itemDisabled[menuIndex][3] = true;
			itemDisabled[menuIndex][4] = true;
			break;

		case 59: // Normal response time
			quickResponse = 0;
			menuItems[menuIndex][itemIndex] = 58;
			itemDisabled[menuIndex][2] = false;
			itemDisabled[menuIndex][3] = false;
			itemDisabled[menuIndex][4] = false;
			break;

		case 61:
		case 62: // Player color
			// 123 - x swaps 61 and 62, and the player color flips with it.
			menuItems[menuIndex][itemIndex] = (byte) (123 - menuItems[menuIndex][itemIndex]);
			playerColor = playerColor == 0 ? (byte) 1 : (byte) 0;
			break;

		case 63: // Player levels
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
		case 73:
			if (key != 256 && key != 16) {
				if (key != 64 && key != 8)
					break;
				menuItems[menuIndex][itemIndex]--;
				if (menuItems[menuIndex][itemIndex] < 63)
					menuItems[menuIndex][itemIndex] = 73;
				levelStep = levelTable[9 * (menuItems[menuIndex][3] - 63)];
				break;
			}
			menuItems[menuIndex][itemIndex]++;
			if (menuItems[menuIndex][itemIndex] > 73)
				menuItems[menuIndex][itemIndex] = 63;
			levelStep = levelTable[9 * (menuItems[menuIndex][3] - 63)];
			break;

		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
			{
				byte value = menuItems[menuIndex][itemIndex];
				if (key != 64 && key != 8) {
					if (key == 256 || key == 16) {
						value++;
						if (value > 80)
							value = 75;
					}
				} else {
					value--;
					if (value < 75)
						value = 80;
				}
				menuItems[menuIndex][itemIndex] = value;
				setPendingOption(7, menuIndex, itemIndex);
				break;
			}

		default:
			break;
		}
	}

	// A different pending option is applied before the new one is remembered
	private static final void setPendingOption(int option, int menu, int item) {
		// Only one change can wait at a time, so changing a different kind of option saves the
		// earlier one first.
		if (pendingOption != 0 && pendingOption != option)
			applyPendingOption();
		pendingOption = option;
		pendingMenu = menu;
		pendingItem = item;
	}

	private static final boolean applyPendingOption() {
		if (pendingOption == 0)
			return false;
		switch (pendingOption) {
		case 1:
			sliderLevel = menuItems[pendingMenu][pendingItem] - 48;
			break;
		case 2:
			altMode = (menuItems[pendingMenu][pendingItem] == 36);
			break;
		case 3:
			styleIndex = menuItems[pendingMenu][pendingItem] - 21;
			break;
		case 4:
			countSetting = menuItems[pendingMenu][pendingItem] - 24;
			break;
		case 5:
			if (menuItems[pendingMenu][pendingItem] == 51) {
				if (!optionSet) {
					// optionFresh is set only when the option turns on, not when it is already on.
					optionFresh = true;
					optionSet = true;
				}
				break;
			}
			optionFresh = false;
			optionSet = false;
			break;
		case 6:
			optionEnabled = (menuItems[pendingMenu][pendingItem] == 37);
			break;
		case 7:
			choice = menuItems[pendingMenu][pendingItem];
			// Value 80 falls back to savedChoice when one is stored.
			if (choice == 80 && savedChoice > 0)
				choice = savedChoice;
			if (savedChoice == 78) {
				if (choice == 77) {
					selectPrimary();
					break;
				}
				selectSecondary();
			}
			break;
		default:
			pendingOption = 0;
			return false;
		}
		saveOptions(true);
		pendingOption = 0;
		return true;
	}

	private static final void clearPendingOption() {
		pendingOption = 0;
	}

	private static final void updateLevelSettings() {
		// For menu value 63 + n: tier is (n + 1) / 2 and odd is (n + 1) % 2, e.g. 64 gives tier 1,
		// odd 0, so a time of 10 becomes 9; tiers 0 and 2 are never reduced.
		levelTier = (menuItems[1][3] - 63 + 1) / 2;
		levelOdd = (menuItems[1][3] - 63 + 1) % 2;
		// levelTable has 11 rows of 9 shorts, one per level 63..73; index 0 holds the starting
		// step and indexes 1..8 the step values.
		levelTime = levelTable[9 * (menuItems[1][3] - 63) + levelStep];
		if (levelOdd == 0 && levelTier != 0 && levelTier != 2)
			levelTime = levelTime * 9 / 10;
	}

	// A negative number picks a random opening, preferring ones not played yet
	private static final void setupOpening(int gameType) {
		// The board is 12 by 12 with a two-square border; the 8x8 interior square for row i and
		// column j is 2 + 12 * (2 + i) + j, and 13 marks it empty.
		int pos = 0;
		// Default king squares: 30 is row 0, column 4 and 114 is row 7, column 4 in that indexing.
		byte kingPosA = 30;
		byte kingPosB = 114;
		int colorsMask = 0;
		byte[] pieces = new byte[144];
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				pieces[2 + 12 * (2 + i) + j] = 13;
		statusText = "";
		messageOffset = 0;
		if (gameType < 0) {
			if (openingsLeft > 0) {
				openingIndex = random.nextInt();
				if (openingIndex < 0) openingIndex = -openingIndex;
				// This picks the (openingIndex + 1)-th unused slot, so openingsLeft must equal the
				// number of zero entries in openingUsed.
				openingIndex = openingIndex % openingsLeft;
				int found = 0;
				int slot;
				for (slot = 0; slot < openingUsed.length; slot++) {
					if (openingUsed[slot] == 0) found++;
					if (found == openingIndex + 1) break;
				}
				openingIndex = slot;
				openingUsed[slot] = 1;
				openingsLeft--;
			} else {
				openingIndex = random.nextInt();
				if (openingIndex < 0) openingIndex = -openingIndex;
				openingIndex = openingIndex % 200;
			}
		} else {
			openingIndex = gameType;
		}
		try {
			if (openingData == null) {
				openingData = loadResource(3, false);
			}
			int cnt = 0;
			do {
				// Each record holds side, from, to and a count c, followed by c pairs of piece and
				// square; other records are skipped by c * 2 bytes.
				byte s = openingData[cnt++];
				byte d = openingData[cnt++];
				byte a = openingData[cnt++];
				byte c = openingData[cnt++];
				// Check if this is the opening we are looking for
				if (pos == openingIndex) {
					bookSide = s;
					bookFrom = d;
					bookTo = a;
					// File 1 becomes 'a' (97), so file 5, rank 2 gives "e2".
					openingMove = "" + (char) (fileOf(bookFrom) + 97 - 1) + rankOf(bookFrom)
							+ (char) (fileOf(bookTo) + 97 - 1) + rankOf(bookTo);
					for (int i = 0; i < c; i++) {
						byte p = openingData[cnt++];
						byte index = openingData[cnt++];
						pieces[index] = p;
						if (p == 5)
							kingPosA = index;
						else if (p == 6)
							kingPosB = index;
					}
					break;
				}
				cnt += c * 2;
			} while (++pos < 200);
		} catch (Exception e) {
		}
		sessionActive = false;
		resetGame();
		stateTime = System.currentTimeMillis();
		firstKingSquare = kingPosA;
		secondKingSquare = kingPosB;
		fromBook = true;
		setBoard(pieces);
		// Set again after setBoard so the final king squares are the ones from the opening.
		firstKingSquare = kingPosA;
		secondKingSquare = kingPosB;
		startTimers(false);
		moveNumber = 1;
		playerColor = 0;
		turnColor = 0;
		menuOpen = false;
		resultCode = 0;
		screenState = 27;
	}

	// Gives every generated move a score used to pick the search order
	private static final void sort(int offset, int count, Move bestMove) {
		Move principalMove = decodeMove(pvTable[1][ply]);
		// followPrincipal is cleared and set again only when this ply's principal move is among
		// the candidates, so principal ordering stops as soon as the line is left.
		if (followPrincipal) {
			followPrincipal = false;
			for (int candidate = 0; candidate < count; candidate++) {
				byte from = Move.get(candidate).from;
				byte to = Move.get(candidate).to;
				byte kind = Move.get(candidate).kind;
				byte captured = Move.get(candidate).captured;
				// Capture
				if (captured != 13)
					Move.scores[offset + candidate] = pieceValues[captured] - pieceValues[board[from]] + 1000;
				else
					Move.scores[offset + candidate] = 0;
				// The best found move from previous plies
				if (from == bestMove.from && to == bestMove.to && kind == bestMove.kind)
					Move.scores[offset + candidate] += 990000;
				// The principal variation
				if (from == principalMove.from && to == principalMove.to && kind == principalMove.kind) {
					followPrincipal = true;
					// With the 990000 best-move bonus this ranks the principal move above
					// everything else.
					Move.scores[offset + candidate] += 1000000;
				} else {
					// Position
					Move.scores[offset + candidate] += positionBonus(from, to) >> positionShift;
					// Killer moves
					if (quickResponse != 1) {
						// Only the first killer that matches adds its bonus; in minimum response
						// mode killers are skipped on this path only.
						if (from == killer1[ply].from && to == killer1[ply].to && kind == killer1[ply].kind)
							Move.scores[offset + candidate] += 1000;
						else if (from == killer2[ply].from && to == killer2[ply].to && kind == killer2[ply].kind)
							Move.scores[offset + candidate] += 500;
						else if (from == killer3[ply].from && to == killer3[ply].to && kind == killer3[ply].kind)
							Move.scores[offset + candidate] += 250;
					}
				}
			}
		}
		else {
			for (int candidate = 0; candidate < count; candidate++) {
				byte from = Move.get(candidate).from;
				byte to = Move.get(candidate).to;
				byte kind = Move.get(candidate).kind;
				byte captured = Move.get(candidate).captured;
				// Capture
				if (captured != 13)
					Move.scores[offset + candidate] = pieceValues[captured] - pieceValues[board[from]] + 1000;
				else
					Move.scores[offset + candidate] = 0;
				// The best found move from previous plies
				if (from == bestMove.from && to == bestMove.to && kind == bestMove.kind)
					Move.scores[offset + candidate] += 1001000;
				// Position
				Move.scores[offset + candidate] += positionBonus(from, to) >> positionShift;
				// Killer moves
				if (from == killer1[ply].from && to == killer1[ply].to && kind == killer1[ply].kind)
					Move.scores[offset + candidate] += 1000;
				else if (from == killer2[ply].from && to == killer2[ply].to && kind == killer2[ply].kind)
					Move.scores[offset + candidate] += 500;
				else if (from == killer3[ply].from && to == killer3[ply].to && kind == killer3[ply].kind)
					Move.scores[offset + candidate] += 250;
			}
		}
		principalMove = null;
	}

	private static final long search(long alpha, long beta, int depth) {
		int candidate = 0;
		long val = -1000000L;
		updateClock();
		// Time up or stopped: interrupt the search
		if (currentTime - searchStart >= timeBudget && timeBudget > 0L || searchCancelled || stopRequested) {
			searchStopped = true;
			return 0L;
		}
		// Leaf node
		if (depth == 0) {
			return evaluate();
		}
		// A length equal to ply means this node's principal line is empty until a move raises
		// alpha.
		pvLength[ply] = (short) ply;
		int savedFlags = positionFlags;
		int savedExtra = positionExtra;
		// Every inner node scores the position first; when that already reaches beta the node
		// returns without generating moves.
		long standPat = evaluate();
		if (standPat >= beta)
			return standPat;
		if (standPat > alpha)
			alpha = standPat;
		int moveFlags = 0;
		int noLegalMove = 1;
		// Every return after this push must pop first, so the beta cutoff and the normal exit both
		// call Move.pop; the earlier returns happen before the push.
		Move.push();
		int count = generateMoves(Move.base(), moveFlags);
		Move.reserve(count);
		sort(Move.base(), count, rootBestMove);
		// Retrieve the next candidate move
		while ((candidate = linearMax(candidate, Move.base(), count)) != -1) {
			makeMove(Move.get(candidate));
			ply++;
			int legal = 0;
			if (isLegal(Move.get(candidate))) {
				// Negamax: the child's window is negated and swapped, and its score is negated
				// back.
				val = -search(-beta, -alpha, depth - 1);
				noLegalMove = 0;
				legal = 1;
			}
			ply--;
			// Restore the original state
			unmakeMove(Move.get(candidate));
			// The position values are restored after unmake because makeMove may change them.
			positionExtra = savedExtra;
			positionFlags = savedFlags;
			// The legal check is needed because val keeps its value from an earlier candidate when
			// this one is illegal.
			if (val > alpha && legal != 0) {
				if (val >= beta) {
					storeHistory(Move.get(candidate), val);
					Move.pop();
					// A cutoff returns beta itself, not the better value found, and records the
					// move through storeHistory.
					return beta;
				}
				alpha = val;
				// Construct the principal variation
				pvTable[ply][ply] = encodeMove(Move.get(candidate));
				for (int j = ply + 1; j < pvLength[ply + 1]; j++) {
					pvTable[ply][j] = pvTable[ply + 1][j];
				}
				pvLength[ply] = pvLength[ply + 1];
			}
		}
		Move.pop();
		// With no legal move this returns the position's own score.
		if (noLegalMove != 0)
			return standPat;
		return alpha;
	}

	// Returns the index of the best scored move and marks it as used
	private static final int linearMax(int start, int offset, int len) {
		// Only scores above -1 can be picked, so a quiet move scored 0 still qualifies, and once
		// every move is marked -1 this returns -1 and ends the caller's loop.
		long max = -1;
		int index = -1;
		for (int i = 0; i < len; i++) {
			if (Move.scores[offset + i] > max) {
				index = i;
				max = Move.scores[offset + i];
			}
		}
		if (index > -1)
			Move.scores[offset + index] = -1;
		return index;
	}

}
