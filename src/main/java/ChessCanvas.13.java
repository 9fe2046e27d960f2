import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class ChessCanvas extends FullCanvas implements Runnable {

	static String messageText;
	static Random random = new Random();
	static Painter[] painters;
	static Painter smallPainter;
	static Painter wrapPainter;
	static Painter bigPainter;
	static boolean searching = false;
	static boolean ready = true;
	static boolean gameOver = false;
	static boolean loaded = false;
	static boolean flipped = false;
	static int tickCount = 0;
	static boolean vibrate = false;
	static boolean showHelp = true;
	static int skillLevel = 0;
	static int speedLevel = 0;
	static int volume = 66;
	static int boardStyle = 1;
	static byte statusFlags = 0;
	static long maxTime = 100L;
	static long searchTime = 100L;
	static int lastResult = -1;
	static int level = 2;
	static int timeLimit = 10;
	static int depthA = ChessCanvas.level - 3;
	static int depthB = ChessCanvas.level - 1;
	static short[] styleCodes = new short[99];
	static int phase = 0;
	static int nextPhase = 0;
	static byte animState = 0;
	static byte[] pieceTypes = new byte[0x90];
	static int scanPos = 0;
	static byte[] pieceCodes = new byte[0x30];
	static Move[] currentMoves = new Move[20];
	static int castleFlags;
	static int turnParity;
	static int castleFlagA;
	static int blackCastled;
	static int epSquare;
	static int depth;
	static int inCheck;
	static int cellCount;
	static int[] squareToPiece;
	static byte[] blackBishopTable;
	static String statusText;
	static int[] moveFrom;
	static int moveCount;
	static int lastMoveCount;
	static int captureCount;
	static long elapsedMillis;
	static Move engine;
	static byte sideToMove;
	static byte engineColor;
	static long elapsedTime;
	static long bonusTime;
	static boolean aborted;
	static byte gameMode2;
	static long clockStart;
	static long delayMs;
	static long hudTime;
	static int languageId;
	static byte lastOptionB;
	static byte lastOption;
	static boolean boardDirty;
	static int entryCount;
	static boolean autoHint;
	static boolean demoMode;
	static long elapsedTime2;
	static int[] frameTimes;
	static byte[] cachedBoard;
	static int[] evalTable;
	static short[] hashMoves;
	static short[] spriteY;
	static int currentPage;
	static int chapterCount;
	static int[] pageOffsets;
	static byte[][] optionTextsA;
	static byte[][] optionTextsB;
	static byte[][] optionTextsC;
	static byte[] helpLineA;
	static byte[] helpLineB;
	static byte[] helpLineC;
	static byte[] helpData;
	static int lineCount;
	static int scrollMax;
	static byte[] scriptData;
	static int itemCount;
	static byte[][] itemTexts;
	static short[] itemKeys;
	static boolean choiceMade;
	static byte[] weights;
	static byte[] tallies;

    public static final void loadIndex() {
        int offset = 0;
        int spare = 0;

        try {
            // Layout: a 16-bit little-endian chapter count, then one 16-bit absolute offset per
            // chapter; offset tracks the absolute position pos has reached.
            byte[] data = readResource(4, false);
            int pos = 0;
			statusText = "";

            chapterCount = (data[pos++] & 0xFF) + (data[pos++] & 0xFF) * 256;
			entryCount = chapterCount;
            offset += 2;

            // Allocated only once; releaseData clears pageOffsets so the next call allocates
            // arrays sized to the new count.
            if (pageOffsets == null) {
                pageOffsets = new int[chapterCount];
                optionTextsB = new byte[chapterCount][];
                optionTextsA = new byte[chapterCount][];
                optionTextsC = new byte[chapterCount][];
            }

            for (int p = 0; p < chapterCount; p++) {
                pageOffsets[p] = (data[pos++] & 0xFF) + (data[pos++] & 0xFF) * 256;
                offset += 2;
            }

            for (int p = 0; p < chapterCount; p++) {
                // Jumps from the current absolute position to the chapter start. With 3 chapters
                // the table ends at 2 + 3*2 = 8, so chapter 0 at 20 skips 12 bytes.
                pos += pageOffsets[p] - offset;
                int total = pageOffsets[p];

                // The first four length-prefixed blocks are skipped here; loadChapter reads them
                // as helpLineA, helpLineB, helpLineC and helpData.
                for (int k = 0; k < 4; k++) {
                    int skip = (data[pos++] & 0xFF) + (data[pos++] & 0xFF) * 256;
                    pos += skip;
                    total += skip + 2;
                }

                int textLen = (data[pos++] & 0xFF) + (data[pos++] & 0xFF) * 256;
                optionTextsA[p] = new byte[textLen];

                for (int j = 0; j < textLen; j++) optionTextsA[p][j] = data[pos++];
                
				int next = total + (textLen + 2);
                ByteStringUtil.decode(optionTextsA[p]);
                int wordLen = (data[pos++] & 0xFF) + (data[pos++] & 0xFF) * 256;
                optionTextsB[p] = new byte[wordLen];

                for (int m = 0; m < wordLen; m++) optionTextsB[p][m] = data[pos++];
                
				int after = next + (wordLen + 2);
                ByteStringUtil.decode(optionTextsB[p]);
                int hintLen = (data[pos++] & 0xFF) + (data[pos++] & 0xFF) * 256;
                optionTextsC[p] = new byte[hintLen];

                for (int n = 0; n < hintLen; n++) optionTextsC[p][n] = data[pos++];
                
				// Absolute position at the end of this chapter's entry, so the next jump is
				// relative to it.
				offset = after + (hintLen + 2);
                ByteStringUtil.decode(optionTextsC[p]);
            }
			
            Object ref = null;
            System.gc();
        } catch (Exception e) {}
    }
	
    public static final void loadChapter(int chapter) {
        // Out-of-range chapters are ignored, so the previous chapter stays loaded.
        if (chapter < 0 || chapter >= chapterCount) return;
		int offset = 0;
		int spare = 0;

        try {
			byte[] data = readResource(4, false);
			int pos = 0;
			statusText = "";

			int start = pageOffsets[chapter];
			currentPage = chapter;
			pos += start;
			loaded =true;
			prepareBoard(blackBishopTable);

			int readPos = pos;
            int len = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
            helpLineA = new byte[len];
			for (int j = 0; j < len; j++) helpLineA[j] = data[readPos++];
            int next = start + (len + 2);

            int len2 = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
			helpLineB = new byte[len2];
            for (int k = 0; k < len2; k++) helpLineB[k] = data[readPos++];
            int after = next + (len2 + 2);

            int len3 = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
			helpLineC = new byte[len3];
            for (int m = 0; m < len3; m++) helpLineC[m] = data[readPos++];

            int len4 = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
			helpData = new byte[len4];
            for (int n = 0; n < len4; n++) helpData[n] = data[readPos++];

            // These three blocks hold the texts that loadIndex already stored in optionTextsA, B
            // and C.
            for (int p = 0; p < 3; p++) {
                int skip = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
                readPos += skip;
                after += skip + 2;
            }

            int len5 = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
			scriptData = new byte[len5];
            for (int q = 0; q < len5; q++) scriptData[q] = data[readPos++];
            
			// Page count from the 166x183 layout; wrapText also writes the line and page breaks
			// into scriptData.
			scrollMax = wrapText(scriptData, 166, 183, false);
			lastMoveCount = (data[readPos++] & 0x00FF) + (data[readPos++] & 0x00FF) * 256;
            moveCount = lastMoveCount;
            // Each move is stored as a little-endian 32-bit value
            for (int s = 0; s < lastMoveCount; s++) {
                // Bytes 01 02 03 04 give 0x04030201.
                moveFrom[s] = (data[readPos++] & 0x000000FF) & 0x000000FF;
				moveFrom[s] |= (((data[readPos++] & 0x000000FF) << 8) & 0x0000FF00);
                moveFrom[s] |= (((data[readPos++] & 0x000000FF) << 16) &  0x00FF0000);
                moveFrom[s] |= (((data[readPos++] & 0x000000FF) << 24) & 0xFF000000);
            }

            itemCount = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
			itemTexts = new byte[itemCount][];
			itemKeys = new short[itemCount];

            for (int t = 0; t < itemCount; t++) {
                int key = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
                itemKeys[t] = (short) key;
                int txtLen = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
                itemTexts[t] = new byte[txtLen];

                for (int u = 0; u < txtLen; u++) itemTexts[t][u] = data[readPos++];

                wrapText(itemTexts[t], 166, 183, false);
            }

            // State is reset only after every block has been read; a failed read skips this whole
            // reset.
            flipped = false;
			drawMenu(1);
            resetGame();
			elapsedTime = 0L;
			bonusTime = 0L;
			phase = 36;
            choiceMade = false;
			lineCount = 0;
            captureCount = 0;
			demoMode = false;
			moveCount = 0;
            engineColor = 0;
			turnParity = 1;
            cachedBoard = null;
            frameTimes = null;
			hashMoves = null;
            evalTable = null;

            Object ref = null;
            System.gc();
        } catch (Exception e) {}
    }

    // Counts pages separated by '$' markers
    private static final int countSegments(byte[] buf) {
        int segments = 0;

        if (buf != null && buf.length != 0) {
            // A '$' in the last byte is not counted, so "ab$cd" gives 2 pages and "ab$" gives 1. A
            // null or empty buffer gives 0.
            for (int i = 0; i < buf.length; i++) if (buf[i] == 36 && i != buf.length - 1) segments++;
            
            return segments + 1;
        }

        return 0;
    }

    // Breaks lines in place with '\n' and pages with '$'; returns the page count
    private static final int wrapText(byte[] buf, int maxWidth, int maxHeight, boolean second) {
		int unused = 0;
        int lineY = 40;
        int breaks = 0;

        if (buf == null) return breaks;
        
		StringBuffer buffer = new StringBuffer();

        // Stops at the first zero byte. Carriage returns become spaces and line feeds are dropped
        // before measuring.
        for (int k = 0; k < buf.length && buf[k] != 0; k++) {
            if (buf[k] == 13) buffer.append(' ');
            else if (buf[k] != 10) buffer.append((char) (buf[k] & 0xFF));
        }

        String text = buffer.toString();
        Object ref = null;
        System.gc();
        int start = 0;
        int lastSpace = -1;
        int spare2 = -1;
        int space = text.indexOf(' ', start);
		int pendingBreak = -1;

        while (space != -1) {
            int nextSpace = text.indexOf(' ', space + 1);
			String word;
			
			if (nextSpace == -1) word = text.substring(start);
            else word = text.substring(start, nextSpace);

            // Measures the text from the start of the current line up to the next space, so the
            // break goes before the word that overflows.
            if (second) wrapPainter.measure(word);
            else smallPainter.measure(word);

            if (Painter.measuredWidth > maxWidth) {
				buf[space] = 10;
                pendingBreak = -1;
                start = space + 1;
                // Lines are 16 pixels apart, starting at 40. With maxHeight 183, the ninth break
                // on a page reaches 184 and becomes a '$' page break.
                lineY += 16;

                if (lineY > maxHeight) {
                    buf[space] = 36;
                    pendingBreak = space;
					breaks++;
					lineY = 40;
                }
					space = nextSpace;
            } else space = nextSpace;
        }

        // If the last break written was a page break, it becomes a line break again and is not
        // counted, so no empty page is left at the end.
        if (pendingBreak >= 0) {
            buf[pendingBreak] = 10;
            breaks--;
        }

        return breaks + 1;
    }

    private static final boolean selectEntry() {
        if (!loaded) return false;

        for (int index = 0; index < itemCount; index++) {
            // Item keys are stored one below the depth they match.
            if (itemKeys[index] + 1 == depth) {
                scrollMax = countSegments(itemTexts[index]);
                lineCount = 0;

                // Phase 11 is a timed transition (see startTransition), so the switch to 39 waits
                // until it ends.
                if (phase != 11) phase = 39;
                else nextPhase = 39;
                
				clockStart = System.currentTimeMillis();
                return true;
            }
        }

        return false;
    }

	public static final void syncSettings(boolean save) {
		int idx = 0;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("CM_Settings", true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

			if (save) {
				// Nine settings bytes, five from packHeader and three option bytes fill 17 bytes.
				// The 18th stays zero, and loading requires at least 18.
				byte[] data = new byte[18];

				data[idx++] = (byte) languageId;
				data[idx++] = (byte) (vibrate ? 1 : 0);
				data[idx++] = (byte) skillLevel;
				data[idx++] = (byte) speedLevel;
				data[idx++] = (byte) (elapsedTime2 & 255L);
				data[idx++] = (byte) (elapsedTime2 >> 8 & 255L);
				data[idx++] = (byte) (boardDirty ? 1 : 0);
				// Volume is stored offset by 63; on load it is clamped to 63..73.
				data[idx++] = (byte) (volume - 63);
				data[idx++] = (byte) boardStyle;

				idx = packHeader(data, idx);
				data[idx++] = lastOption >= 0 ? (byte) (lastOption - 74) : lastOption;
				data[idx++] = lastOptionB >= 0 ? (byte) (lastOptionB - 74) : lastOptionB;
				data[idx++] = (byte) (showHelp ? 1 : 0);

				// Only the first record is ever used; saving overwrites it.
				if (enumeration.hasNextElement()) store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				else store.addRecord(data, 0, data.length);
			} else if (enumeration.hasNextElement()) {
				byte[] record = store.getRecord(enumeration.nextRecordId());

				if (record != null && record.length >= 18) {
					languageId = record[idx++];
					vibrate = record[idx++] != 0;
					skillLevel = record[idx++];
					speedLevel = record[idx++];
					// Only the low 16 bits are kept, and the loaded value is clamped to 0..10000.
					elapsedTime2 = (record[idx++] & 255) | ((record[idx++] & 255) << 8);
					boardDirty = record[idx++] != 0;
					volume = record[idx++] + 63;
					boardStyle = record[idx++];

					if (languageId < 0) languageId = 0;
					if (languageId > 2) languageId = 2;
					if (skillLevel < 0) skillLevel = 0;
					if (skillLevel > 10) skillLevel = 10;
					if (speedLevel < 0) speedLevel = 0;
					if (speedLevel > 2) speedLevel = 2;
					if (elapsedTime2 < 0L) elapsedTime2 = 0L;
					if (elapsedTime2 > 10000L) elapsedTime2 = 10000L;
					if (volume < 63) volume = 63;
					if (volume > 73) volume = 73;

					int k;

					// styleCodes holds 11 groups of 9; a stored style not found among the group
					// heads falls back to 1.
					for (k = 0; k < 11 && boardStyle != styleCodes[9 * k]; k++);
					if (k == 11) boardStyle = 1;

					// Passing false keeps the current engineColor and restores only level, side,
					// mode and time limit.
					idx = unpackHeader(record, idx, false);

					lastOption = record[idx++];
					lastOptionB = record[idx++];
					showHelp = record[idx++] != 0;

					// Reverses the 74 offset applied on save; negative stored bytes are kept as
					// they are.
					if (lastOption >= 0) lastOption += 74;
					if (lastOptionB >= 0) lastOptionB += 74;
				}
			}

			enumeration.destroy();
			Object ref = null;
		} catch (Exception e) {}

		// Kept in its own try so the store is closed even after a failed read or write.
		try {
			if (store != null) store.closeRecordStore();
			Object ref = null;
		} catch (Exception e) {}

		System.gc();
	}

    // Header byte: engine color (bit 0), level (bits 1-3), side (bit 4), mode (bits 5-6); then time limit
    private static final int packHeader(byte[] buf, int pos) {
		// engineColor 1, level 2, side 1, mode 0 packs to 1 | 4 | 16 = 0x15. Level must fit in 3
		// bits and mode in 2, or they overlap the higher fields.
		byte packed = (byte) (engineColor | (level << 1));

        packed = (byte) (packed | (sideToMove << 4));
        packed = (byte) (packed | (gameMode2 << 5));
        buf[pos++] = packed;
        // The time limit follows as 4 bytes, least significant first.
        buf[pos++] = (byte) (timeLimit & 255);
        buf[pos++] = (byte) (timeLimit >> 8 & 255);
        buf[pos++] = (byte) (timeLimit >> 16 & 255);
        buf[pos++] = (byte) (timeLimit >> 24 & 255);

        return pos;
    }

    private static final int unpackHeader(byte[] buf, int pos, boolean restoreEngine) {
        byte packed = buf[pos++];

        if (restoreEngine) engineColor = (byte) (packed & 1);
        
        level = packed >> 1 & 7;
        sideToMove = (byte) (packed >> 4 & 1);
        gameMode2 = (byte) (packed >> 5 & 3);
        timeLimit = buf[pos++] & 0xFF;
        timeLimit |= (buf[pos++] << 8 & 0xFF00);
        timeLimit |= (buf[pos++] << 16 & 0xFF0000);
        timeLimit |= (buf[pos++] << 24 & 0xFF000000);

        return pos;
    }

    private static final void releaseData() {
        // Clearing pageOffsets makes the next loadIndex allocate its arrays again.
        spriteY = null;
        pageOffsets = null;
        optionTextsA = null;
        optionTextsB = null;
        optionTextsC = null;
        helpLineA = null;
        helpLineB = null;
        helpLineC = null;
        helpData = null;
        System.gc();
    }

    private static final boolean tallyWeights() {
        tallies[0] = 0;
        tallies[1] = 0;

        // Squares run from 1 to cellCount. The low bit of a piece type selects which side's tally
        // it adds to.
        for (int sq = 1; sq <= cellCount; sq++) {
            int piece = squareToPiece[sq];
            
			if (piece != 0) {
				byte type = pieceTypes[piece];
				tallies[type & 1] += weights[type];
			}
        }

        // True only when both sides total less than 2.
        if (tallies[0] < 2 && tallies[1] < 2) return true;
        return false;
    }

    private static final boolean isRoundOver(int side) {
        if (level == 0) {
            // At level 0 the round ends once moves exist and no capture has been made.
            if (lastMoveCount > 0 && captureCount == 0) return true;
            return false;
        }

        if (autoHint) return false;

		int savedTurn = turnParity;
        int savedLevel = level;

        // Runs a shorter search, one level lower above 2, for the given side. Level and turn are
        // restored afterwards.
        if (level > 2) level--;
		
        maxTime = 100L;
        searchTime = 50L;
		turnParity = side == 0 ? 0 : 1;
        searching = true;
        engine.set(findBestMove());

        searching = false;
        level = savedLevel;
        turnParity = savedTurn;
        
		// An aborted search never ends the round.
		if (aborted) {
            aborted = false;
            return false;
        } 

        if (elapsedMillis < -530L) return true;
        return false;
    }

    private static final String formatLabel(String base, Move move) {
		String head = base.substring(0);
        String label;

        // base needs at least 2 characters. Kinds 13 and 0 use '-', others 'x', so "e2e4" becomes
        // "e2-e4".
        if (move.kind == 13 || move.kind == 0) label = new StringBuffer().append(head.substring(0, 2)).append("-").append(head.substring(2)).toString();
        else label = new StringBuffer().append(head.substring(0, 2)).append("x").append(head.substring(2)).toString();

        // inCheck 2 or 3 adds '#', which takes precedence over '+'.
        if (inCheck == 2 || inCheck == 3) label = new StringBuffer().append(label).append("#").toString();
        else if (givesCheck()) label = new StringBuffer().append(label).append("+").toString();
		
        return label;
    }

    private static final void startTransition(int textIndex, int delay, int hud, int phaseTo) {
        // A negative index keeps the current status text.
        if (textIndex >= 0) statusText = getText(1, textIndex);
        
		hudTime = hud;
		delayMs = delay;
        // Waits in phase 11, then moves to phaseTo; clockStart 0 marks the wait as not yet timed.
        phase = 11;
        nextPhase = phaseTo;
        clockStart = 0L;
    }

    private static final String getText(int table, int index) {
        return ByteStringUtil.getString(table, index);
    }
}
