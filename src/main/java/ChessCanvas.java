import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas: draws the board, the status bar and the scrolling ticker,
 * and drives the engine's turn. All game state lives in static fields, so every instance
 * shares one game.
 */
class ChessCanvas extends FullCanvas implements Runnable {

    // -------------------------------------------------------------------------
    // Static fields
    static ChessCanvas instance;
   static String appVersion;
	static boolean showSplash = true;
   static Random random = new Random();

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   static String copyrightText = "© 2004 Examplegames.\nAll Rights Reserved.\nExamplegames and the Examplegames\nlogo are trademarks\nof Examplegames in the\nUS and/or other\ncountries. Chessmaster\nis a registered trademark\nof Samplehouse in the\nUS and/or other\ncountries";
   static cSprite[] sprites;
   static cSprite logoSprite;
   static cSprite smallFont;
   static cSprite bodyFont;
   static cSprite titleFont;
   static cSprite painterE;
    static cSprite           iconPainter;
   static volatile boolean busy = false;
   static boolean engineTurnRunning = false;
   static boolean locked = false;
   static boolean searching = false;
   static boolean searchStopped = false;
   static boolean updatesEnabled = true;
   static boolean drawOffered = false;
   static boolean gameFinished = false;
   static boolean gameOver = false;
   static boolean editingName = false;
	static boolean engineMoveReady = false;
   static boolean classicMode = false;
   static boolean loading = false;
   static int rootMoveCount = 0;
   static int repeatCount = 0;
   static boolean boardFlipped = false;
   static boolean showLastMove = true;
   static int skin = 0;
    static int highlightMode = 0;
   static int opponentSkill = 66;
	static int timeStep = 1;
   static byte opponentLevel = 0;
    static long tickInterval = 100L;
    static long idleSpins = 100L;

    // ==================== Datos del juego ====================
    static int matchIndex = -1;
    static int searchLevel = 2;
    static int keyState = 1;
	static int levelOdd = 0;
	static int timeLimit = 10;
   static boolean useHashTable = true;

    /**
     * Both levels are computed once when the class loads, from the initial searchLevel of 2,
     * giving -1 and 0. Later changes to searchLevel do not update them.
     */
    static int lowerLevel = searchLevel - 3;

    /**
     * Computed once from searchLevel at class load, so later changes to searchLevel leave them
     * unchanged.
     */
    static int middleLevel = searchLevel - 2;
    static int gamesLost = searchLevel - 1;

    /**
     * Indexed by piece code: odd codes are positive and even codes negative. Codes 0, 5, 6 and 13
     * are worth 0.
     */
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
    static long moveDelay = 150L;
    static String inputText = "";
    static JMove pendingMove = null;
   static short[] levelTable = new short[99];
   static int menuTimeStep = 1;
   static int screenState = 0;
	static int nextState = 0;
	static int currentPage = 0;
	static int pageCount = 0;
	static byte infoItem = 0;
  
  static boolean needsRedraw = true;
    static long sleepTime = 0L;
    static boolean running = true;

    /**
     * This is indexed by piece code minus 1. redoMove raises an entry when a piece of that code is
     * captured, and undoMove lowers it again.
     */
   static int[] capturedCounts = new int[]{1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
    static boolean followPV;
    static int[] pieceValues = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};

    /**
     * 12x12 board. A two-deep border of 0 keeps knight jumps inside the array. 13 is empty, odd
     * codes are white and even codes are black. Rank 1 is 26..33 and rank 8 is 110..117.
     */
   static byte[] board = new byte[144];

    /**
     * 144 bytes, a 12 x 12 board. The playing squares run from 26 (rank 1, file 1) up to rank 8.
     */
    static byte[] boardCopy = new byte[144];
    static int legalMoveCount = 0;

    /**
     * Encoded moves; findMoveByText reads only the first legalMoveCount.
     */
    static int[] legalMoves = new int[512];
    static int targetCount = 0;
   static byte[] targetSquares = new byte[48];
    static int ply;
    static int[][] principalVariation = new int[20][20];
	static short[] pvLength = new short[20];
    static long[] killerScores1 = new long[20];
    static long[] killerScores2 = new long[20];

    // killer
	static JMove[] killer1 = new JMove[20];

    // killer
    static JMove[] killer2 = new JMove[20];
	static JMove[] killer3 = new JMove[20];
    static int hashMask; // hash table index mask
   static long rootMaterial;
   static int iterationDepth;
    static int hashKey;
    static int enPassantTarget;
    static int turnParity;
    static int whiteCastled;
    static int blackCastled;
    static int halfmoveClock;
    static int hashStackTop;
    static int resultCode;
    static int material;
    static boolean capturesOnly;
    static boolean canCastle;
    static int pawnCount;
    static int captureLimit;
    static int pieceTotal;
    static int whiteKingSquare;
  static int blackKingSquare;
    static int cellCount;

    /**
     * Piece list: pieceSquares[slot] is the square of the piece in that slot, or 0 for none. Slot 0 is
     * never scanned.
     */
    static int[]             pieceSquares;
   static int[] orthoOffsets;
   static int[] bishopDirs;
   static int[] knightDirs;

    /**
     * Keys indexed [piece code][square], XORed into hashKey.
     */
   static int[][] zobristTable;
   static int[] enPassantKeys;

    /**
     * Index 1 while the right still holds, index 0 after it is lost.
     */
   static int[] whiteKingsideKeys;
   static int[] whiteQueensideKeys;
   static int[] blackKingsideKeys;
   static int[] blackQueensideKeys;
   static int[] sideKeys;

    /**
     * Indexed by square. Both ends of every move are bumped, so 0 means nothing has left or
     * arrived there; castling rights are read from this.
     */
    static int[] moveCounts;

    /**
     * Inverse of pieceSquares: square to slot, with 0 meaning no piece. makeMove keeps both in step.
     */
    static int[] cellPieceId;
    static int[] clockStack;
    static JMove noMove;
    static JMove iterationBest;
    static JMove quickMove;
   static byte[] bishopTable;
   static byte[] knightTable;
   static byte[] whitePawnTable;
   static byte[] blackPawnTable;
   static byte[] whiteKingTable;
   static byte[] blackKingTable;
   static byte[] endgameKingTable;
    static byte[][] positionTable;
   static byte[] startPosition;
   static String displayText;
    static String humanMoveText;
    static String engineMoveText;
   static String whiteMoveText;
   static String blackMoveText;
	static String statusText;
    static boolean gameEnded;
    static int[] gameMoves;
    static int[]             moveTimes;
    static int               moveIndex;
   static int lastMoveCount;
   static int historyBase;

    /**
     * makeMove pushes the pre-move hash here at hashStackTop. Indexed by depth; the repetition
     * checks compare hashKey with entries of the same parity.
     */
   static int[] positionKeys;
    static byte[] clockHistory;
   static int[] distanceTable;
  static short[] historyTable;
    static long lastScore;
    static long previousScore;
    static boolean aspirationFailed;
    static String inputBuffer;
    static JMove currentMove;
    static JMove lastPlayedMove;
    static boolean menuOpen;
   static byte humanColor;
   static byte colorToMove;
    static long ticks;
    static long lastAnimTick;
   static long whiteTime;
   static long blackTime;
   static long whiteTimeOffset;
   static long blackTimeOffset;
    static byte startSide;
    static boolean           clockStopped;
    static boolean timeout;
    static boolean forceMoveRequested;
    static long startMillis;
    static long now;
    static int blinkSavedKey;
    static long budgetTicks;
    static boolean adviceMode;
    static long blinkTime;
   static long resumedPuzzleTime;
    static int blinkStep;
   static byte gameType;
    static long lastMoveTime;
   static long gameClock;
    static long clockStart;
	static long delayMs;
	static long messageTime;
    static int savedMoveCount;
    static int savedHalfmoveClock;
    static int savedEnPassantTarget;
    static int savedTurnParity;
    static int savedHashKey;
    static int savedPly;
    static boolean undoingAll;
    static boolean redoingAll;

    /**
     * [0] counts black pawns and [1] white pawns, per column plus one.
     */
    static int[][] pawnCounts;

    /**
     * Lowest white pawn row per column plus one; 7 means none.
     */
    static int[] lowestRank;

    /**
     * Highest black pawn row per column plus one; 2 means none.
     */
    static int[] highestRank;
   static int loadingProgress;
   static Graphics graphics;
    static int thinkCount;
    static long lastFrameTime;
    static long idleCounter;
    static int cursorFrame;
   static String dialogText;
   static String resourcePath;
   static int resourceCount;
   static int[] resourceOffsets;
   static byte[][] resourceData;
   static Sound[] sounds;
   static int currentSound;
	static boolean quitRequested;
   static int soundLevel;
   private static cSprite boardSprite;
   static byte phoneModel;
    static int dirtyKeys;
    static int disabledKeys;
    static int activeKeys;
    static int activeBit;
    static int releaseTimer;
    static int blinkTimer;
    static boolean handlingKey;
    static boolean keyQueued;
    static int queuedKey;
    private static long lastInputTime;
    private static boolean idle;
    static int listFocusState;
    static final char[][] digitLetters;
    static char[] textChars;
   static byte detectedPhone;
    static String currentText;
   static int introStep;
    static int textLength;
   static int[] lineColors;
   static int[] lineOffsets;
    static long lastKeyTime;
    static boolean tickerActive;
   private static boolean pendingCreate;
   private static int pendingRecordId;
    static int lastKey;
    static String tickerMessage;
   private static String pendingName;
    static long tickerTick;
    static int tickerScroll;
    static int tickerWidth;
   static int fadeLevel;
    static int repeatIndex;
    static boolean paused;
   static boolean hintsEnabled;
   static boolean hintsPageDue;
    static int               selectedSquare;
    static int               lastSelectedSquare;
    static int cursorSquare;
    static int               lastCursorSquare;
    static int               thinkingFrame;
    static boolean           recordsDirty;
   private static byte[] playerName;
   private static byte saveVersion;
    static int pageOffset;
    static int cursorOffset;
    static int entryCount;
    static byte[][] recordNames;
    static int[]             recordMoveCounts;
    static byte[][]          recordDates;
    static byte[]            recordTypes;
    static byte[]            recordLevels;
    static long[]            recordTimes;
    static int[]             recordIds;
	static byte[] recordOpponents;
	static int[] recordTimeLimits;
    static int promotionChoice;
  static boolean itemWrapped;
  static Image menuBackground;
	static byte[][] openingBook;
	static boolean[] bookCandidates;
	static String bookMessage;
    static JMove bookMove;
    static boolean bookActive;
    static boolean fastForward;
    static int bookIndex;
    static byte[] bookFromSquares;
    static int bookFromCount;
    static int bookChosenIndex;
    static int fromCountFirst;
    static int fromCountSecond;
    static int fromCountThird;
    static int bookToCount;
    static byte[] bookToSquares;
    static int toCountFirst;
    static int toCountSecond;
    static int toCountThird;
    static int selectedBoardSquare;
    static byte menuIndex;
	static byte itemIndex;
    static int dialogState;
	static byte[][] menuItems;
    static boolean[][] menuDisabled;
	static int pendingOption;
	static int pendingMenu;
	static int pendingItem;
    static int[] recordCounts;
    static byte savedGameType;
    static byte savedHumanColor;
   static boolean quizMode;
  static byte drillKind;
	static byte solutionFrom;
	static byte solutionTo;
    static long puzzleScore;
    static long quizScore;
    static long displayScore;
    static long bestQuizScore;
    static int retries;
	static int puzzleIndex;
    static int puzzleNumber;
	static byte[] puzzleData;
	static byte[] puzzleUsed;
	static int puzzlesLeft;
    static int hashFlag;
    static int[] hashLocks;
    static byte[] hashBounds;
    static int[] hashScores;
    static short[] hashMoves;
	static short[] spriteY;
	static int classicGame;
	static int classicGameCount;
	static int[] classicGameOffsets;
	static byte[][] whitePlayers;
	static byte[][] blackPlayers;
	static byte[][] gameResults;
	static byte[] gameEvent;
	static byte[] gameSite;
	static byte[] gameRound;
	static byte[] gameDate;
    static int textPage;
    static int textPageCount;
	static byte[] gameDescription;
	static int noteCount;
	static byte[][] noteTexts;
	static short[] noteDepths;
    static boolean autoPlay;
	static byte[] weights;
	static byte[] tallies;
    static long lastAutoPlayStep;
    static long clockTickAt;
    static int paintedState = -1;
    static boolean menuPainted;
    static String shownBookMessage;

    // The tables that no method allocates, sized from their readers and writers.
    static {
        zobristTable = new int[14][144];
        enPassantKeys = new int[144];
        whiteKingsideKeys = new int[2];
        whiteQueensideKeys = new int[2];
        blackKingsideKeys = new int[2];
        blackQueensideKeys = new int[2];
        sideKeys = new int[2];
        orthoOffsets = new int[4];
        bishopDirs = new int[4];
        knightDirs = new int[8];
        distanceTable = new int[9];
        moveCounts = new int[144];
        cellPieceId = new int[144];
        pieceSquares = new int[33];
        clockStack = new int[20];
        pawnCounts = new int[2][11];
        lowestRank = new int[11];
        highestRank = new int[11];
        historyTable = new short[4096];
        tallies = new byte[2];
        // Kings count 0, knights and bishops 1, the rest 2: a lone minor piece cannot mate.
        weights = new byte[]{0, 2, 2, 1, 1, 0, 0, 2, 2, 2, 2, 1, 1};
        bishopTable = new byte[144];
        knightTable = new byte[144];
        whitePawnTable = new byte[144];
        blackPawnTable = new byte[144];
        whiteKingTable = new byte[144];
        blackKingTable = new byte[144];
        endgameKingTable = new byte[144];
        startPosition = new byte[144];
        // 1000 moves of history, 20 more for shiftHistory and 20 search plies past the last move.
        gameMoves = new int[1040];
        moveTimes = new int[1040];
        positionKeys = new int[1040];
        clockHistory = new byte[1040];
        currentMove = new JMove();
        noMove = new JMove();
        iterationBest = new JMove();
        for (int i = 0; i < 20; i++) {
            killer1[i] = new JMove();
            killer2[i] = new JMove();
            killer3[i] = new JMove();
        }
        recordCounts = new int[4];
        recordIds = new int[24];
        recordNames = new byte[24][];
        recordMoveCounts = new int[24];
        recordDates = new byte[24][];
        recordTypes = new byte[24];
        recordLevels = new byte[24];
        recordTimes = new long[24];
        recordOpponents = new byte[24];
        recordTimeLimits = new int[24];
        bookFromSquares = new byte[256];
        bookToSquares = new byte[256];
        // Keys 0 to 9, then '*' as row 10.
        digitLetters = new char[][]{" 0".toCharArray(), ".1".toCharArray(), "ABC2".toCharArray(),
            "DEF3".toCharArray(), "GHI4".toCharArray(), "JKL5".toCharArray(), "MNO6".toCharArray(),
            "PQRS7".toCharArray(), "TUV8".toCharArray(), "WXYZ9".toCharArray(), "-*".toCharArray()};
        textChars = new char[15];
        playerName = new byte[3];
        lineColors = new int[]{0x301000, 0x502000, 0x703000, 0x904000, 0xB05000, 0xD06000, 0xF07000, 0xFF9020};
        lineOffsets = new int[320];
        puzzleUsed = new byte[200];
        puzzlesLeft = 200;
        // Each menu's items are SP0 codes; item 0 is the title.
        menuItems = new byte[][]{{0, 1, 2, 3, 5, 4, 6, 7}, {53, 58, 61, 66, 57},
            {8, 9, 10, 11, 12, 13, 14, 15, 16}, {17, 21, 24, 35, 76}, {39, 40, 51, 48, 37},
            {47, 43, 44, 45}, {74, 75, 76, 77, 78, 79, 80}};
        menuDisabled = new boolean[menuItems.length][];
        for (int i = 0; i < menuItems.length; i++) {
            menuDisabled[i] = new boolean[menuItems[i].length];
        }
    }

   private static boolean loadResource(String path, boolean preload) {
      clearResources();
      resourcePath = path;

      try {
         System.gc();
         InputStream stream = "a".getClass().getResourceAsStream(path);
         System.gc();
         // header: 16-bit entry count, then one 32-bit little-endian offset per entry
         resourceCount = stream.read() & 255;
         resourceCount += (stream.read() & 255) << 8;
         resourceOffsets = new int[resourceCount];

         for(int i = 0; i < resourceCount; ++i) {
            resourceOffsets[i] = stream.read() & 255;
            resourceOffsets[i] += (stream.read() & 255) << 8;
            resourceOffsets[i] += (stream.read() & 255) << 16;
            resourceOffsets[i] += (stream.read() & 255) << 24;
         }

         if (preload) {
            resourceData = new byte[resourceCount][];

            // Entries are read back to back from the current stream position. This relies on the
            // offsets being contiguous and starting at 0. An entry of size 0 is left null.
            for(int i = 0; i < resourceCount - 1; ++i) {
               int size = resourceOffsets[i + 1] - resourceOffsets[i];
               if (size > 0) {
                  resourceData[i] = new byte[size];
                  readFully(stream, resourceData[i]);
               }
            }
         }

         stream.close();
         stream = null;
         System.gc();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static void clearResources() {
      resourcePath = null;
      resourceOffsets = null;

      for(int i = 0; i < resourceCount; ++i) {
         resourceData[i] = null;
      }

      resourceData = null;
      resourceCount = 0;
      System.gc();
   }

   private static void readFully(InputStream in, byte[] buf) throws java.io.IOException {
      int off = 0;

      while(off < buf.length) {
         int n = in.read(buf, off, buf.length - off);
         if (n < 0) {
            throw new java.io.EOFException();
         }

         off += n;
      }

   }

   private static byte[] readResource(int index, boolean copy) {
      // Valid indexes run from 0 to resourceCount - 2, since each size is the gap to the next
      // offset. An empty entry gives null.
      if (index >= 0 && index < resourceCount - 1) {
         int size = resourceOffsets[index + 1] - resourceOffsets[index];
         if (size == 0) {
            return null;
         } else {
            byte[] data = null;
            if (resourceData != null) {
               if (copy) {
                  data = new byte[size];
                  System.arraycopy(resourceData[index], 0, data, 0, size);
               } else {
                  // This returns the shared preloaded array, so the caller must not change it
                  // unless copy is set.
                  data = resourceData[index];
               }
            } else {
               try {
                  InputStream stream = null;
                  stream = "a".getClass().getResourceAsStream(resourcePath);
                  // entry offsets count from the end of the header
                  readFully(stream, new byte[2 + 4 * resourceCount + resourceOffsets[index]]);
                  data = new byte[size];
                  readFully(stream, data);
                  stream.close();
                  stream = null;
               } catch (Exception e) {
               }

               System.gc();
            }

            return data;
         }
      } else {
         return null;
      }
   }

   private static final void loadSounds() {
      try {
         sounds = new Sound[11];

         for(int i = 0; i < 11; ++i) {
            // Sounds come from entries 6 to 16 of whichever resource file is currently loaded.
            byte[] data = readResource(i + 6, false);
            sounds[i] = new Sound(data, 1);
            sounds[i].setGain(126);
         }
      } catch (Exception e) {
      }

      currentSound = -1;
      System.gc();
   }

   private static final void playSound(int sound) {
      // This runs first so the tracked sound is updated even when playback is muted.
      stopSound();
      if (soundLevel == 0) {
         return;
      }

      // Mode 0 plays nothing. Mode 1 plays only sounds 5, 6, 7, 9 and 10.
      if (soundLevel == 1 && (sound < 5 || sound == 8)) {
         return;
      }

      try {
         sounds[sound].play(1);
         currentSound = sound;
      } catch (Exception e) {
      }
   }

   static final void stopSound() {
      if (currentSound >= 0 && sounds[currentSound].getState() == Sound.SOUND_PLAYING) {
         sounds[currentSound].stop();
         currentSound = -1;
      }

      DeviceControl.stopVibra();
   }

   private static void loadFonts() {
      try {
         // Every entry used below, including sounds 6–16 and tables 17–18, must be read before
         // clearResources drops the data.
         loadResource("/d", true);
         logoSprite = new cSprite();
         logoSprite.Load(readResource(1, false), 0);
         smallFont = new cSprite();
         smallFont.Load(readResource(3, false), 0);
         bodyFont = new cSprite();
         bodyFont.Load(readResource(4, false), 0);
         titleFont = new cSprite();
         titleFont.Load(readResource(5, false), 0);
         configureFonts();
         loadSounds();
         cStrMgr.LoadStrPack(1, readResource(17, false), readResource(18, false));
         clearResources();
      } catch (Exception e) {
      }

   }

   private static void loadBoardSprite() {
      loadResource("/b", true);
      // Picks entry 0 or 1 at random.
      byte[] data = readResource(random.nextInt() & 1, false);
      boardSprite = new cSprite();
      boardSprite.Load(data, 0);
      data = null;
      clearResources();
   }

   /**
    * Only entries 1 and up are allocated here. Entry 0 must already exist from load, so this must
    * run after the fonts are loaded.
    */
   private static final void configureFonts() {
      smallFont._palettes = 7;

      for(int i = 1; i < 7; ++i) {
         smallFont._pal[i] = new short[3];
      }

      smallFont._pal[0][0] = 0;
      smallFont._pal[0][1] = -4096;
      smallFont._pal[0][2] = -96;
      smallFont._pal[1][0] = 0;
      smallFont._pal[1][1] = -4096;
      smallFont._pal[1][2] = -331;
      smallFont._pal[2][0] = 0;
      smallFont._pal[2][1] = -4096;
      smallFont._pal[2][2] = -2178;
      smallFont._pal[3][0] = 0;
      smallFont._pal[3][1] = 0;
      smallFont._pal[3][2] = -2458;
      smallFont._pal[4][0] = 0;
      smallFont._pal[4][1] = 0;
      smallFont._pal[4][2] = -1;
      smallFont._pal[5][0] = 0;
      smallFont._pal[5][1] = 0;
      smallFont._pal[5][2] = -2185;
      smallFont._pal[6][0] = 0;
      smallFont._pal[6][1] = -4096;
      smallFont._pal[6][2] = -96;
      bodyFont._palettes = 12;

      for(int i = 1; i < 12; ++i) {
         bodyFont._pal[i] = new short[3];
      }

      bodyFont._pal[0][0] = 0;
      bodyFont._pal[0][1] = -4096;
      bodyFont._pal[0][2] = -1617;
      bodyFont._pal[1][0] = 0;
      bodyFont._pal[1][1] = -4001;
      bodyFont._pal[1][2] = -4096;
      bodyFont._pal[2][0] = 0;
      bodyFont._pal[2][1] = -4096;
      bodyFont._pal[2][2] = -331;
      bodyFont._pal[3][0] = 0;
      bodyFont._pal[3][1] = -4037;
      bodyFont._pal[3][2] = -1617;
      bodyFont._pal[4][0] = 0;
      bodyFont._pal[4][1] = -4096;
      bodyFont._pal[4][2] = -1;
      bodyFont._pal[5][0] = 0;
      bodyFont._pal[5][1] = -1;
      bodyFont._pal[5][2] = 0;
      bodyFont._pal[6][0] = 0;
      bodyFont._pal[6][1] = -1;
      bodyFont._pal[6][2] = -4096;
      bodyFont._pal[7][0] = 0;
      bodyFont._pal[7][1] = -879;
      bodyFont._pal[7][2] = -4096;
      bodyFont._pal[8][0] = 0;
      bodyFont._pal[8][1] = -96;
      bodyFont._pal[8][2] = -4096;
      bodyFont._pal[9][0] = 0;
      bodyFont._pal[9][2] = -331;
      bodyFont._pal[9][1] = -4096;
      bodyFont._pal[10][0] = 0;
      bodyFont._pal[10][2] = -4086;
      bodyFont._pal[10][1] = -1;
      bodyFont._pal[11][0] = 0;
      bodyFont._pal[11][1] = -2424;
      bodyFont._pal[11][2] = 0;
      titleFont._palettes = 3;

      for(int i = 1; i < 3; ++i) {
         titleFont._pal[i] = new short[3];
      }

      titleFont._pal[0][0] = 0;
      titleFont._pal[0][1] = -4096;
      titleFont._pal[0][2] = -1;
      titleFont._pal[1][0] = 0;
      titleFont._pal[1][1] = -3549;
      titleFont._pal[1][2] = -1889;
      titleFont._pal[2][0] = 0;
      titleFont._pal[2][1] = -1;
      titleFont._pal[2][2] = -4096;
   }

   /**
    * All 11 sounds must exist, so this is only valid after loadSounds succeeded. 126 is the gain
    * they are loaded with.
    */
   private static final void lowerSoundGain() {
      int i = 0;

      while(i < 11) {
         sounds[i++].setGain(96);
      }

   }

   private static final void resetSoundGain() {
      int i = 0;

      while(i < 11) {
         sounds[i++].setGain(126);
      }

   }

   private static final void detectPlatform() {
      String platform = System.getProperty("microedition.platform");
      // A missing platform property is treated like the 7650. Any other unmatched platform leaves
      // detectedPhone unchanged.
      if (platform == null) {
         detectedPhone = 76;
      } else if (platform.startsWith("Nokia6600")) {
         detectedPhone = 75;
      } else if (platform.startsWith("Nokia7650")) {
         detectedPhone = 76;
      } else if (platform.startsWith("NokiaN-Gage")) {
         detectedPhone = 77;
      } else if (platform.startsWith("Nokia3650")) {
         detectedPhone = 78;
      } else if (platform.startsWith("Nokia3660")) {
         detectedPhone = 79;
      }

      if (detectedPhone != 0) {
         phoneModel = detectedPhone;
      }

   }

   private void loadResources() {
      appVersion = ChessMIDlet.instance.getAppProperty("MIDlet-Version");

      try {
         loadResource("/s", true);
         sprites = new cSprite[29];

         for(int i = 0; i < 29; ++i) {
            byte[] data = readResource(i, false);
            sprites[i] = new cSprite();
            sprites[i].Load(data, 0);
            data = null;
            System.gc();
            // After the first sprite loads, the screen is repainted and flushed so progress can
            // show while the rest load.
            if (i == 0) {
               this.repaint();
               this.serviceRepaints();
               this.setProgress(0);
            }

            if (i >= 0) {
               this.setProgress(loadingProgress + 3);
            }
         }

         // These overwrite values that load just read from the data, so they must stay after the
         // loop.
         sprites[5]._pal[0][2] = -32528;
         sprites[5]._pal[0][1] = -28928;
      } catch (Exception e) {
      }

      // Loading /d2 clears /s. The indexes read below refer to /d2.
      loadResource("/d2", true);
      this.setProgress(92);
      loadTables();
      // The saved time step is checked against levelTable, so the settings are read after it.
      syncSettings(false);
      loadBookData();
      cStrMgr.LoadStrPack(0, readResource(5, false), readResource(6, false));
      this.setProgress(95);
      initTables();
      initZobristKeys();
      loadBoard(startPosition);
      openMenu(0);
      this.setProgress(100);
      System.gc();
      this.setProgress(-1);
   }

   // The game thread: start-up, then one frame every 50 ms until the player quits.
   public void run() {
      // Before loadGame reads the settings, so that a stored phone choice wins over the detected one.
      detectPlatform();
      loadFonts();
      loadBoardSprite();
      screenState = 1;
      introStep = 10;

      while(running && !quitRequested) {
         long frameStart = System.currentTimeMillis();
         now = frameStart;
         if (paused) {
            pause(50L);
            continue;
         }

         if (keyQueued) {
            keyQueued = false;
            this.handleAction(queuedKey);
         }

         this.update();
         if (now - lastFrameTime > tickInterval) {
            ++ticks;
            lastFrameTime = now;
         }

         this.repaint();
         this.serviceRepaints();
         pause(50L - (System.currentTimeMillis() - frameStart));
      }

      ChessMIDlet.instance.destroyApp(true);
   }

   private static void pause(long ms) {
      try {
         Thread.sleep(ms > 0L ? ms : 1L);
      } catch (InterruptedException e) {
      }
   }

   // One frame of the current state's work; the drawing is in paint.
   private void update() {
      switch(screenState) {
      case 1:
         // Ten frames of the logo animation, each drawn once, then one second on its last picture.
         if (paintedState == 1 && ++introStep > 39) {
            clockStart = now;
            screenState = CDef.STATE_COPYRIGHT;
         }
         break;
      case CDef.STATE_COPYRIGHT:
         if (now - clockStart > 2000L) {
            screenState = CDef.STATE_LOADING;
         }
         break;
      case CDef.STATE_LOADING:
         if (sprites == null) {
            this.loadResources();
         }

         if (phoneModel == 0) {
            openMenu(6);
            itemIndex = 1;
            screenState = CDef.STATE_MENU_CHOOSE_PHONE;
         } else {
            setupGame(startPosition);
            loadRecords(3);
            // The store gives id 1 to its first record, which the lists keep for the quick save.
            if (recordCounts[0] == 0) {
               saveGame(true, 0, getText(1, 31));
            }

            openMenu(0);
            screenState = CDef.STATE_PRERUNNING;
         }

         menuOpen = true;
         needsRedraw = true;
         break;
      case CDef.STATE_RUNNING:
         // Here, not in 4: a state 4 set by an update is painted on to 5 before the next update.
         if (bookMessage != null && !bookMessage.equals(shownBookMessage)) {
            shownBookMessage = bookMessage;
            if (bookMessage.length() > 0) {
               showTicker(bookMessage);
            }
         }

         if (classicMode) {
            // Classic-game autoplay steps one move every 1.5 seconds.
            if (autoPlay && !menuOpen && now - lastAutoPlayStep > 1500L) {
               lastAutoPlayStep = now;
               redoMove();
            }
         } else {
            // Keys are taken on the event thread while the engine may search, so that the menu
            // and force move answer; their handlers stop the search through stopSearch. A search
            // starts only between two handlers, so none acts between its stop and a new search.
            synchronized (this) {
               engineTurnRunning = true;
               busy = true;
            }
            this.runEngineTurn();
            busy = false;
            engineTurnRunning = false;
         }
         break;
      case CDef.STATE_HASSOLUTION:
         if (engineMoveReady) {
            engineMoveReady = false;
            if (!adviceMode) {
               inputBuffer = moveToText(currentMove);
               this.playMove();
            }
         } else if (adviceMode && blinkStep >= 6) {
            endAdvice();
         }
         break;
      case CDef.STATE_ENDGAME:
         if (now - clockStart > 3000L) {
            screenState = nextState;
         }
         break;
      case CDef.STATE_GAME_MESSAGE:
         if (clockStart == 0L) {
            clockStart = now;
         } else if (now - clockStart > messageTime) {
            screenState = nextState;
         }
         break;
      case CDef.STATE_LOADSTATUS0:
      case CDef.STATE_DELETEGAME0:
         if (classicMode) {
            loadClassicGames();
         } else {
            loadRecords(screenState == CDef.STATE_LOADSTATUS0 ? 0 : 3);
         }

         pageOffset = 0;
         cursorOffset = 0;
         dialogState = 1;
         listFocusState = 1;
         ++screenState;
         break;
      case CDef.STATE_SAVEGAME0:
         currentText = nextRecordName();
         loadRecords(quizMode ? 2 : 1);
         textLength = Math.min(currentText.length(), 15);
         currentText.getChars(0, textLength, textChars, 0);
         currentText = currentText.substring(0, textLength);
         pageOffset = 0;
         cursorOffset = 0;
         dialogState = 1;
         listFocusState = 2;
         matchIndex = -1;
         screenState = CDef.STATE_SAVEGAME;
         break;
      case CDef.STATE_SAVECONFIRM0:
      case CDef.STATE_DELETECONFIRM0:
         dialogState = 0;
         ++screenState;
         break;
      case CDef.STATE_QUIZ_GIVE_UP:
         if (blinkStep >= 4) {
            screenState = CDef.STATE_QUIZ_INCORRECT;
         }
         break;
      case CDef.STATE_CG_PAGE_ADNOTATION0:
         screenState = CDef.STATE_CG_PAGE_ADNOTATION;
         break;
      case CDef.STATE_OFFER_DRAW_THINKING:
         this.runEngineTurn();
         break;
      case CDef.STATE_TAKEBACK:
         undoMove();
         break;
      case CDef.STATE_REPLAY:
         redoMove();
         break;
      case CDef.STATE_TAKE_BACK_ALL:
         undoAllMoves();
         break;
      case CDef.STATE_REPLAY_ALL:
         redoAllMoves();
         break;
      case CDef.STATE_PRE_TAKE_BACK_ALL:
      case CDef.STATE_PRE_REPLAY_ALL:
         if (paintedState == screenState) {
            screenState -= 2;
         }
         break;
      case CDef.STATE_DO_SAVE_GAME:
         if (saveGame(pendingCreate, pendingRecordId, pendingName)) {
            startTransition(8, 0, 2000, CDef.STATE_PRERUNNING);
         }

         dialogText = null;
         break;
      case CDef.STATE_DELETEGAME1:
         startTransition(10, 0, 2000, recordCounts[3] > 0 ? CDef.STATE_DELETEGAME0 : CDef.STATE_PRERUNNING);
      }

   }

   private static final boolean isBoardState(int state) {
      return state == CDef.STATE_PRERUNNING || state == CDef.STATE_RUNNING || state == CDef.STATE_HASSOLUTION || state == CDef.STATE_QUIZ_GIVE_UP || state == CDef.STATE_OFFER_DRAW_THINKING || state >= CDef.STATE_TAKEBACK && state <= CDef.STATE_DELETEGAME1;
   }

   // Draws the current state: its whole screen on entry, then the parts that change.
   public void paint(Graphics g) {
      graphics = g;
      // Here, not in update: a state 4 set by a key during a search is painted on to 5 while the
      // search still runs.
      if (screenState == CDef.STATE_PRERUNNING && hintsPageDue && !menuOpen) {
         hintsPageDue = false;
         screenState = CDef.STATE_HINTS_ENABLED_MESSAGE;
      }
      int state = screenState;
      boolean entered = state != paintedState;
      boolean fromBoard = isBoardState(paintedState);
      paintedState = state;
      switch(state) {
      case 1:
         if (introStep <= 19) {
            drawStage();
         }
         break;
      case CDef.STATE_COPYRIGHT:
         if (entered) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.setFont(font);
            int y = 4;

            for(int start = 0; start >= 0; y += font.getHeight()) {
               int end = copyrightText.indexOf(10, start);
               g.drawString(end < 0 ? copyrightText.substring(start) : copyrightText.substring(start, end), 88, y, 17);
               start = end < 0 ? -1 : end + 1;
            }
         }
         break;
      case CDef.STATE_LOADING:
         g.setColor(0);
         g.fillRect(0, 0, 176, 208);
         if (sprites != null && sprites[0] != null) {
            for(int row = 0; row < 8; ++row) {
               sprites[0].PaintFrame(g, row, 0, row * 26, 0);
            }
         }

         if (loadingProgress >= 0) {
            g.setColor(0xFFFFFF);
            g.drawRect(27, 190, 121, 6);
            g.fillRect(28, 191, loadingProgress * 120 / 100, 5);
         }
         break;
      case CDef.STATE_ENDGAME:
      case CDef.STATE_GAME_MESSAGE:
      case CDef.STATE_QUIZ_INTRO:
         if (entered) {
            showMessage(state == CDef.STATE_QUIZ_INTRO ? getText(1, 88) : statusText);
         }
         break;
      case CDef.STATE_PROMOTION:
         this.drawPromotionPage();
         break;
      case CDef.STATE_DRAW_CAPTURED:
         this.drawCaptures();
         break;
      case CDef.STATE_LOADSTATUS:
      case CDef.STATE_DELETEGAME:
         this.drawBackground();
         titleFont.SetCurrentPalette(0);
         titleFont.DrawString(g, classicMode ? getText(0, 3) : getText(1, state == CDef.STATE_LOADSTATUS ? 7 : 11), 88, 4, 1);
         drawListBox(8, 22, 160, 84, 28, 99, true);
         drawSoftKeys(3, 4);
         break;
      case CDef.STATE_SAVEGAME:
         this.drawBackground();
         titleFont.SetCurrentPalette(0);
         titleFont.DrawString(g, getText(1, 0), 88, 4, 1);
         drawItemText(getText(1, 1), 8, 28, 4, 1);
         g.setColor(dialogState == 1 ? -1 : -16764491);
         g.fillRect(8, 36, 160, 16);
         bodyFont.SetCurrentPalette(dialogState == 1 ? 6 : 0);
         bodyFont.DrawString(g, currentText, 12, 44, 6);
         if (editingName) {
            g.setColor(0);
            g.drawLine(13 + currentTextWidth(), 38, 13 + currentTextWidth(), 49);
         }

         drawItemText(getText(1, 2), 8, 60, 4, 1);
         drawListBox(8, 66, 160, 56, 72, 115, true);
         drawSoftKeys(3, 4);
         break;
      case CDef.STATE_SAVECONFIRM:
      case CDef.STATE_DELETECONFIRM:
         showMessage(getText(1, dialogState == 0 ? 4 : 3) + "\n" + (dialogState == 0 ? "> " : "") + getText(1, state == CDef.STATE_SAVECONFIRM ? 14 : 12) + "\n" + (dialogState == 1 ? "> " : "") + getText(1, 13));
         break;
      case CDef.STATE_QUIZ_MESSAGE:
         if (entered) {
            showMessage(getText(1, 87) + " " + puzzleNumber + "/10\n" + getText(1, 128 + drillKind) + "\n" + getText(1, 136 + drillKind));
         }
         break;
      case CDef.STATE_QUIZ_CORRECT:
         if (entered) {
            showMessage(getText(1, 20) + "\n" + getText(1, 23) + " " + puzzleScore + "\n" + getText(1, 24) + " " + quizScore);
         }
         break;
      case CDef.STATE_QUIZ_ERROR:
         showMessage(getText(1, 21) + "\n" + (dialogState == 0 ? "> " : "") + getText(1, 26) + "\n" + (dialogState == 1 ? "> " : "") + getText(1, 27));
         break;
      case CDef.STATE_QUIZ_NEW_RECORD:
      case CDef.STATE_QUIZ_FINISHED:
         if (entered) {
            showMessage(getText(1, state == CDef.STATE_QUIZ_NEW_RECORD ? 56 : 59) + "\n" + getText(1, 60) + " " + quizScore + "\n" + getText(1, state == CDef.STATE_QUIZ_NEW_RECORD ? 58 : 61) + " " + bestQuizScore);
         }
         break;
      case CDef.STATE_QUIZ_INCORRECT:
         if (entered) {
            showMessage(getText(1, 22) + "\n" + getText(1, 25));
         }
         break;
      case CDef.STATE_CG_PAGE_INFO:
         this.drawGameDetails();
         break;
      case CDef.STATE_CG_PAGE_DESC:
      case CDef.STATE_CG_PAGE_ADNOTATION:
         this.drawBackground();
         smallFont.SetCurrentPalette(4);
         smallFont.drawParagraph(g, page(state == CDef.STATE_CG_PAGE_DESC ? gameDescription : currentNote(), textPage), 5, 40, 16, 0);
         drawSoftKeys(3, 83);
         break;
      case CDef.STATE_ABOUT:
         this.drawAboutPage(96, 97 + currentPage, 88, 44, 1);
         break;
      case CDef.STATE_HELP:
         this.drawHelpPage(112);
         break;
      case CDef.STATE_HINTS_ENABLED_MESSAGE:
         if (entered) {
            this.drawHintsPage();
         }
         break;
      case CDef.STATE_SECTIONS_INFO:
         this.drawSectionsPage(107, 1, 102 + currentPage, 5, 4, 0, 14);
         break;
      case CDef.STATE_MENU_CHOOSE_PHONE:
         if (entered) {
            needsRedraw = true;
         }

         this.paintMenu();
         break;
      case CDef.STATE_LOADSTATUS_CG1:
         if (classicMode) {
            showMessage(getText(1, 90));
            loadClassicGame(pageOffset + cursorOffset);
         } else {
            loadGame(recordIds[pageOffset + cursorOffset]);
         }
         break;
      default:
         if (isBoardState(state)) {
            this.paintBoard(entered, fromBoard);
         }
      }

      if (dialogText != null) {
         showMessage(dialogText);
      }

   }

   private void paintBoard(boolean entered, boolean fromBoard) {
      int state = screenState;
      if (state == CDef.STATE_PRERUNNING) {
         screenState = CDef.STATE_RUNNING;
      }

      if (menuOpen) {
         if (entered || !menuPainted) {
            needsRedraw = true;
         }

         menuPainted = true;
         this.paintMenu();
         return;
      }

      if (entered && !fromBoard || state == CDef.STATE_PRERUNNING || menuPainted) {
         menuPainted = false;
         drawBoard();
      }

      moveCursor();
      drawClocks();
      if ((state == CDef.STATE_HASSOLUTION && adviceMode && blinkStep < 6 || state == CDef.STATE_QUIZ_GIVE_UP && blinkStep < 4) && now - blinkTime > 500L) {
         blinkMove(currentMove);
      }

      if (entered && (state == CDef.STATE_OFFER_DRAW_THINKING || state == CDef.STATE_PRE_TAKE_BACK_ALL || state == CDef.STATE_PRE_REPLAY_ALL)) {
         showMessage(state == CDef.STATE_OFFER_DRAW_THINKING ? getText(1, 63) : getText(0, state == CDef.STATE_PRE_TAKE_BACK_ALL ? 11 : 13));
      }

   }

   // Captured pieces: the pieces each side has taken, counted by capturedCounts.
   private void drawCaptures() {
      this.drawBackground();
      titleFont.SetCurrentPalette(0);
      titleFont.DrawString(graphics, getText(1, 15), 88, 10, 1);

      for(int side = 0; side < 2; ++side) {
         int y = 40 + side * 70;
         drawItemText(getText(1, 16 + side), 8, y, 4, 1);
         int k = 0;

         // White takes the even codes, black the odd ones: eleven to a row.
         for(int piece = 2 - side; piece <= 12; piece += 2) {
            for(int n = 0; n < capturedCounts[piece - 1]; ++n, ++k) {
               drawPiece(piece, 8 + k % 11 * 14, y + 12 + k / 11 * 22);
            }
         }
      }

      drawSoftKeys(-1, 4);
   }

   // A classic game's header: event, site, round, date, players and result.
   private void drawGameDetails() {
      this.drawBackground();
      byte[][] values = new byte[][]{gameEvent, gameSite, gameRound, gameDate, whitePlayers[classicGame], blackPlayers[classicGame], gameResults[classicGame]};

      for(int i = 0; i < 7; ++i) {
         drawItemText(getText(1, 74 + i), 4, 24 + i * 20, 4, 1);
         drawItemText(cStrMgr.StringFromByteArray(values[i]), 60, 24 + i * 20, 4, 1);
      }

      drawSoftKeys(3, 83);
   }

   // The note of the move just replayed.
   private static byte[] currentNote() {
      for(int i = 0; i < noteCount; ++i) {
         if (noteDepths[i] + 1 == hashStackTop) {
            return noteTexts[i];
         }
      }

      return null;
   }

   // Page n of a text that wrapText has broken with '\n' and '$'.
   private static String page(byte[] text, int n) {
      String all = text == null ? "" : cStrMgr.StringFromByteArray(text);

      for(int i = 0; i < n && all.indexOf(36) >= 0; ++i) {
         all = all.substring(all.indexOf(36) + 1);
      }

      return all.indexOf(36) >= 0 ? all.substring(0, all.indexOf(36)) : all;
   }

   // The loading bar: 0 to 100 percent, -1 when done.
   private void setProgress(int percent) {
      loadingProgress = percent;
      this.repaint();
      this.serviceRepaints();
   }

   private static final void initTables() {
      // Only writes into the arrays, so every array used here must already be allocated. Each of
      // the 14 zobrist rows must hold 144 entries.
      int i;
      for(i = 0; i < 144; ++i) {
         enPassantKeys[i] = 0;

         for(int piece = 0; piece < 14; ++piece) {
            zobristTable[piece][i] = 0;
         }
      }

      for(i = 0; i < 2; ++i) {
         whiteKingsideKeys[i] = 0;
         whiteQueensideKeys[i] = 0;
         blackKingsideKeys[i] = 0;
         blackQueensideKeys[i] = 0;
         sideKeys[i] = 0;
      }

      for(i = 0; i < positionKeys.length; ++i) {
         positionKeys[i] = 0;
      }

      distanceTable[0] = 0;

      // The table counts down, so index 1 maps to 8 and index 8 maps to 1.
      for(i = 1; i < 9; ++i) {
         distanceTable[i] = 9 - i;
      }

      // The board is a 12-wide array of 144 cells. A step of 12 moves one rank and a step of 1
      // moves one file.
      orthoOffsets[0] = 12;
      orthoOffsets[1] = -12;
      orthoOffsets[2] = 1;
      orthoOffsets[3] = -1;
      // Diagonal steps are one rank plus or minus one file: 12 - 1 = 11 and 12 + 1 = 13.
      bishopDirs[0] = 11;
      bishopDirs[1] = -11;
      bishopDirs[2] = 13;
      bishopDirs[3] = -13;
      // Knight steps are 12 ± 2 = 10 and 14 (one rank, two files) and 24 ± 1 = 23 and 25 (two
      // ranks, one file).
      knightDirs[0] = 10;
      knightDirs[1] = -10;
      knightDirs[2] = 14;
      knightDirs[3] = -14;
      knightDirs[4] = 23;
      knightDirs[5] = -23;
      knightDirs[6] = 25;
      knightDirs[7] = -25;
   }

   /**
    * Entry 0 must hold eight 144-byte tables (1152 bytes) followed by 99 shorts (198 bytes), 1350
    * bytes in all.
    */
   private static void loadTables() {
      try {
         byte[] data = readResource(0, false);
         int offset = 0;
         System.arraycopy(data, offset, bishopTable, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, knightTable, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, whitePawnTable, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, blackPawnTable, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, whiteKingTable, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, blackKingTable, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, endgameKingTable, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, startPosition, 0, 144);
         offset += 144;

         // remaining bytes are 16-bit little-endian values
         for(int i = 0; i < levelTable.length; ++i) {
            // Java evaluates the operands left to right, so the first offset++ reads the low byte.
            levelTable[i] = (short)((data[offset++] & 255) | ((data[offset++] & 255) << 8));
         }
      } catch (Exception e) {
      }

   }

   private static final void setupGame(byte[] board) {
      if (hintsEnabled) {
         hintsPageDue = true;
      }

      colorToMove = 0;
      if (!quizMode && !classicMode) {
         clearHashTable();
      }

      resetGame();
      whiteTime = 0L;
      blackTime = 0L;
      whiteTimeOffset = 0L;
      blackTimeOffset = 0L;
      resetInput();
      displayText = "     ";
      whiteMoveText = displayText;
      blackMoveText = displayText;
      fadeLevel = 40;
      gameFinished = false;
      gameOver = false;
      if (gameType == 1) {
         opponentLevel = -1;
      } else {
         // With opponentSkill at 66 this gives 4.
         opponentLevel = (byte)(opponentSkill - 63 + 1);
      }

      loadBoard(board);
      // Quiz mode keeps the resumed time in gameClock and starts from 0.
      if (quizMode) {
         gameClock = resumedPuzzleTime;
         resumedPuzzleTime = 0L;
      } else {
         saveVersion = 10;
         playerName[0] = 1;
         playerName[1] = 0;
         playerName[2] = 3;
      }

      // Any other gameType keeps the previous side to move.
      if (gameType == 2) {
         humanColor = 1;
      } else if (gameType == 1) {
         humanColor = 0;
      }

      // The board must be loaded before the side is applied and moves are collected.
      resetCursor(humanColor);
      collectLegalMoves(false);
      resetBook();
   }

   // Per-game reset: the opening book and the game clock.
   private static final void resetGame() {
      resetBook();
      lastMoveTime = 0L;
      gameClock = 0L;
      clockTickAt = 0L;
   }

   private static final void initLines() {
      int pos = 0;

      // Fills 8 × 20 × 2 = 320 entries, the size lineOffsets needs at least.
      for(int band = 0; band < 8; ++band) {
         for(int row = 0; row < 20; ++row) {
            int distance = row - 10;
            if (distance < 0) {
               distance = -distance;
            }

            int bend = distance * distance;
            // The value % 50 stays inside -49..49, so abs gives 0..49. The bend term is (row -
            // 10)², which curves the ends. For band 2 and row 0 the range is 0..49 + 40 + 100 =
            // 140..189.
            lineOffsets[pos++] = Math.abs(random.nextInt() % 50) + band * 20 + bend;
            lineOffsets[pos++] = Math.abs(random.nextInt() % 50) + band * 20 + bend;
         }
      }

   }

   private static final void drawLines(int count, int shift) {
      int pos = 0;

      for(int band = 0; band < count; ++band) {
         graphics.setColor(lineColors[band]);

         for(int row = 0; row < 20; ++row) {
            int left = lineOffsets[pos++] - shift * 10;
            // Lines mirror around the 176-pixel width. A line is drawn only while its left end
            // stays left of its right end.
            int right = 176 - lineOffsets[pos++] + shift * 10;
            if (left < right) {
               graphics.drawLine(left, 94 + row, right, 94 + row);
            }
         }
      }

   }

   private static final void drawStage() {
      int bands;
      if (introStep == 10) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
      }

      if (introStep == 10) {
         initLines();
      }

      if (introStep >= 11 && introStep <= 19) {
         graphics.setColor(0);
         graphics.fillRect(0, 84, 176, 40);
      }

      if (introStep >= 11 && introStep <= 14) {
         // States 11 to 14 draw 2, 4, 6 and 8 bands with shifts 14, 10, 6 and 2. The larger shift
         // pulls the line ends outward, so the strips narrow from state to state.
         bands = (introStep - 10) * 2;
         drawLines(bands, 2 * (9 - bands));
      }

      if (introStep >= 15 && introStep <= 18) {
         // States 15 to 18 draw 2 to 8 bands with a shift equal to the band count, so the strips
         // widen again.
         bands = (introStep - 14) * 2;
         drawLines(bands, bands);
      }

      if (introStep == 19) {
         logoSprite.PaintFrame(graphics, 0, 0, 84, 0);
      }

   }

   private static void showDialog(String text) {
      dialogText = text;
   }

   private static void requestSave(boolean flag, int count, String label) {
      // The dialog appears only outside quiz mode, after more than 300 moves or when historyBase
      // is nonzero.
      if (!quizMode && (lastMoveCount > 300 || historyBase != 0)) {
         showDialog(getText(1, 63));
         if (dialogText != null) {
            showMessage(dialogText);
         }
      }

      pendingCreate = flag;
      pendingRecordId = count;
      pendingName = label;
      screenState = CDef.STATE_DO_SAVE_GAME;
   }

    /**
     * Draws one step of an automatic replay: even steps play the move,
     * odd steps take it back again.
     */
    private static final void blinkMove(JMove move) {
        // Calls must alternate with the same move. Even steps play it and odd steps take it back,
        // restoring the hash and en passant square saved when it was played (unmakeMove restores
        // neither, and a stale en passant square lets collectLegalMoves make a false capture).
        if ((blinkStep & 1) == 0) {
            blinkSavedKey = hashKey;
            savedEnPassantTarget = enPassantTarget;
            makeMove(move);
        } else {
            unmakeMove(move);
            hashKey = blinkSavedKey;
            enPassantTarget = savedEnPassantTarget;
        }
        collectLegalMoves(false);
        drawBoard();
        drawMoveMarkers(move, colorToMove == 0 ? 3 : 4);
        blinkTime = now;
        blinkStep++;
    }

    /**
     * Prints a title or status pane bar between the two rows.
     */
    private static final void drawTitleBar(int top, int bottom) {
        graphics.setColor(-16764491);
        graphics.fillRect(0, top, 176, bottom - top);
        graphics.setColor(-7100417);
        graphics.drawLine(0, top, 176, top);
        graphics.drawLine(0, bottom, 176, bottom);
    }

    /** Drops the oldest 20 entries from the move history. */
    private void shiftHistory() {
        updateClock(20);
        blackTimeOffset = blackTime;
        whiteTimeOffset = whiteTime;
        // The arrays must hold at least 1020 entries, because 1000 entries are copied down from
        // index 20. Local positions drop by 20 while historyBase grows by 20, so historyBase plus
        // a local index still names the same move.
        System.arraycopy(gameMoves, 20, gameMoves, 0, 1000);
        System.arraycopy(moveTimes, 20, moveTimes, 0, 1000);
        System.arraycopy(positionKeys, 20, positionKeys, 0, 1000);
        System.arraycopy(clockHistory, 20, clockHistory, 0, 1000);
        // Nothing here checks for underflow. Callers must have at least 20 entries before this
        // point, or these counters go negative.
        lastMoveCount -= 20;
        moveIndex -= 20;
        hashStackTop -= 20;
        historyBase += 20;
    }

    /**
     * Shows a pending result, or lets the engine pick its move when it is its turn.
     */
    private final void runEngineTurn() {
        if (drawOffered) {
            boolean gameOver = acceptsDraw(colorToMove);
            // Busy-waits up to 2000 ms, repainting all the while. If drawOffered is cleared
            // during the wait, the wait ends early and the game-over handling is skipped.
            while (System.currentTimeMillis() - clockStart < 2000L && drawOffered) {
                repaint();
                serviceRepaints();
                if (!drawOffered) {
                    gameOver = false;
                }
            }
            if (gameOver) {
                resultCode = 7;
                reportResult();
                endGame();
            } else {
                startTransition(67, 0, 2000, CDef.STATE_PRERUNNING);
            }
            if (engineTurnRunning) {
                System.out.println("END OFF DRAW THINK HERE");
                screenState = CDef.STATE_OFFER_DRAW_THINKING;
            }
            drawOffered = false;
            return;
        }
        // The engine moves only in live play at the newest position (lastMoveCount ==
        // moveIndex) with screenState 5. In gameType 1 it moves only under adviceMode.
        if (!gameFinished && !paused && !locked && !classicMode && !loading && !fastForward && !menuOpen && !engineMoveReady && screenState == CDef.STATE_RUNNING
                && (gameType != 1 || adviceMode) && lastMoveCount == moveIndex) {
            if (colorToMove != humanColor && resultCode == 0) {
                thinkCount++;
                ply = 0;
                int savedLevel = searchLevel;
                int count = 0;
                if (adviceMode) {
                    // Advice caps the depth at 2, and a level of 0 or 1 becomes 1. The saved
                    // level is restored on every exit path below.
                    searchLevel = searchLevel > 1 ? 2 : 1;
                    for (int square = 24; square < 128; square++) {
                        // Counts codes 9 and 10, which are worth ±900 in pieceScores. With more
                        // than 16 of them, advice uses the quick move instead of a full search.
                        if (board[square] == 10 || board[square] == 9) {
                            count++;
                        }
                    }
                }
                if (searchLevel != 0 && (!adviceMode || count <= 16)) {
                    searching = true;
                    tickInterval = 100L;
                    idleSpins = 50L;
                    // Under advice, the stored opening move is dropped at history position 1.
                    if (bookActive && adviceMode && lastMoveCount == 1) {
                        bookMove = null;
                    }
                    currentMove.Copy(findBestMove());
                    searching = false;
                    // A stopped search returns without setting engineMoveReady, so screenState stays 5 and
                    // the turn is tried again.
                    if (searchStopped) {
                        if (adviceMode) {
                            searchLevel = savedLevel;
                            resultCode = 0;
                        }
                        return;
                    }
                } else {
                    searching = true;
                    chooseRandomMove();
                    searching = false;
                    currentMove.Copy(quickMove);
                    if (gameFinished) {
                        if (adviceMode) {
                            searchLevel = savedLevel;
                            resultCode = 0;
                        }
                        return;
                    }
                }
                if (adviceMode) {
                    blinkTime = now;
                    blinkStep = 0;
                    searchLevel = savedLevel;
                    resultCode = 0;
                }
                forceMoveRequested = false;
                engineMoveReady = true;
                screenState = CDef.STATE_HASSOLUTION;
            }
            return;
        }
    }

    /**
     * Keeps repainting while the game is busy, then counts idle ticks.
     */
    private static final void waitForTurn() {
        if (!updatesEnabled) {
            return;
        }
        int again = 1;
        while (again != 0) {
            again = 0;
            while ((menuOpen || loading || screenState != CDef.STATE_RUNNING && screenState != CDef.STATE_OFFER_DRAW_THINKING) && !searchStopped) {
                Thread.yield();
                long frameStart = System.currentTimeMillis();
                // While keys run on the event thread, a blocking serviceRepaints could wait on a
                // handler that waits on this search.
                if (!paused) {
                    instance.repaint();
                    if (!engineTurnRunning) instance.serviceRepaints();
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
                            if (!engineTurnRunning) instance.serviceRepaints();
                        }
                        lastFrameTime = now;
                    }
                }
                // Loops again if the game went back into a non-playing state while the tick was
                // handled.
                again = !searchStopped && (loading || screenState != CDef.STATE_RUNNING && screenState != CDef.STATE_OFFER_DRAW_THINKING) ? 1 : 0;
            }
        }
        if (!searchStopped && hashBounds == null) {
            clearHashTable();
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
        if (boardCopy[from] == 0) {
            return;
        }
        int file = fileOf(from) - 1;
        int rank = 7 - (rankOf(from) - 1);
        byte piece;
        if (to > 0) {
            piece = boardCopy[to];
        } else if (to == -1) {
            piece = 13;
        } else {
            piece = boardCopy[from];
        }
        int parity = (piece + 1) % 2;
        int x = boardFlipped ? 8 + (7 - file) * 20 : 8 + file * 20;
        int y = boardFlipped ? 8 + (7 - rank) * 20 : 8 + rank * 20;
        int cursorX = boardFlipped ? 8 + (7 - column) * 20 : 8 + column * 20;
        int cursorY = boardFlipped ? 8 + (7 - row) * 20 : 8 + row * 20;
        sprites[18 + skin].PaintFrame(graphics, (file + rank) % 2 == 0 ? 1 : 0, x, y, 0);
        // In mode 1 the markers are drawn under the piece; in other modes they are drawn over it.
        if (!fastForward && !classicMode && mode == 1) {
            if (piece != 13 && highlightMode == 1 && isThreatened(from)) {
                sprites[5].PaintFrame(graphics, 0, x, y, 0);
            }
            if (highlightMode == 2 && selectedSquare >= 0 && isLegalMove(toBoardIndex(selectedSquare), from)) {
                sprites[5].PaintFrame(graphics, 1, x, y, 0);
            }
        }
        drawPiece(piece, x, y);
        if (!fastForward && !classicMode && mode != 1) {
            if (piece != 13 && highlightMode == 1 && isThreatened(from)) {
                sprites[5].PaintFrame(graphics, 0, x, y, 0);
            }
            if (highlightMode == 2 && selectedSquare >= 0 && isLegalMove(toBoardIndex(selectedSquare), from)) {
                sprites[5].PaintFrame(graphics, 1, x, y, 0);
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
        if (isIdle() && selectedSquare == -1) {
            return;
        }
        if (mode == 1) {
            sprites[6].SetCurrentPalette(selectedSquare == -1 ? colorToMove == 0 ? 1 : 2 : 0);
            sprites[6].PaintFrame(graphics, cursorFrame, cursorX, cursorY, 0);
        } else if (gameType == 1 && mode == 2) {
            sprites[5].PaintFrame(graphics, colorToMove == 0 ? 3 : 4, cursorX, cursorY, 0);
        }
    }

    /** Draws a piece code (1..12) at the given position; 13 is an empty square. */
    private static final void drawPiece(int piece, int x, int y) {
        if (piece == 13) {
            return;
        }
        // Odd codes use frame set 1 and even codes use set 0. Each pair of codes shares one frame
        // index.
        sprites[7 + skin].SetCurrentPalette((piece & 1) == 1 ? 1 : 0);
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
        sprites[7 + skin].PaintFrame(graphics, frame, x, y, 0);
    }

    /** Draws the whole board with coordinates, pieces, markers and the status bar. */
    private static final void drawBoard() {
        graphics.setColor(-13421773);
        graphics.fillRect(0, 0, 176, 176);
        graphics.setColor(-8947849);
        graphics.drawRect(7, 7, 161, 161);
        smallFont.SetCurrentPalette(3);
        if (boardFlipped) {
            for (int i = 0; i < 8; i++) {
                // ASCII codes: 49 + i is '1'..'8', 72 - i is 'H'..'A', 56 - i is '8'..'1' and 65 +
                // i is 'A'..'H'.
                smallFont.DrawString(graphics, String.valueOf((char) (49 + i)), 6, 18 + i * 20, 10);
                smallFont.DrawString(graphics, String.valueOf((char) (49 + i)), 170, 18 + i * 20, 6);
                smallFont.DrawString(graphics, String.valueOf((char) (72 - i)), 18 + i * 20, 7, 33);
                smallFont.DrawString(graphics, String.valueOf((char) (72 - i)), 18 + i * 20, 169, 17);
            }
        } else {
            for (int i = 0; i < 8; i++) {
                smallFont.DrawString(graphics, String.valueOf((char) (56 - i)), 6, 18 + i * 20, 10);
                smallFont.DrawString(graphics, String.valueOf((char) (56 - i)), 170, 18 + i * 20, 6);
                smallFont.DrawString(graphics, String.valueOf((char) (65 + i)), 18 + i * 20, 7, 33);
                smallFont.DrawString(graphics, String.valueOf((char) (65 + i)), 18 + i * 20, 169, 17);
            }
        }
        int column = 0;
        int x = 8;
        while (column < 8) {
            int row = 0;
            int y = 8;
            while (row < 8) {
                sprites[18 + skin].PaintFrame(graphics, (column + row) % 2 == 0 ? 1 : 0, x, y, 0);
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
                byte piece = boardCopy[square];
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
                    if (!fastForward && !classicMode) {
                        if (piece != 13 && highlightMode == 1 && isThreatened(square)) {
                            sprites[5].PaintFrame(graphics, 0, 8 + file * 20, 8 + row * 20, 0);
                        }
                        if (highlightMode == 2 && selectedSquare >= 0 && isLegalMove(toBoardIndex(selectedSquare), square)) {
                            sprites[5].PaintFrame(graphics, 1, 8 + file * 20, 8 + row * 20, 0);
                        }
                    }
                }
            }
        }
        // The status bar shares rows 176..207 with the ticker, so it is drawn only while no ticker
        // runs.
        if (!tickerActive) {
            graphics.setColor(-16777216);
            graphics.fillRect(1, 176, 174, 32);
            graphics.setColor(-13421773);
            graphics.drawLine(0, 189, 175, 189);
            graphics.drawLine(0, 176, 0, 207);
            graphics.drawLine(175, 176, 175, 207);
            graphics.drawLine(87, 176, 87, 188);
            graphics.drawLine(88, 176, 88, 188);
            smallFont.SetCurrentPalette(1);
            smallFont.DrawString(graphics, getText(1, 68), 5, 176, 0);
            smallFont.DrawString(graphics, getText(1, 69), 5, 182, 0);
            smallFont.DrawString(graphics, whiteMoveText, 45, 182, 0);
            smallFont.SetCurrentPalette(2);
            smallFont.DrawString(graphics, getText(1, 70), 102, 176, 0);
            smallFont.DrawString(graphics, getText(1, 71), 102, 182, 0);
            smallFont.DrawString(graphics, blackMoveText, 142, 182, 0);
        }
        dirtyKeys = -1;
        paintKeyBar();
        if (!fastForward) {
            moveCursor();
        }
        if (moveIndex > 0 && !fastForward && showLastMove) {
            drawMoveMarkers(unpackMove(gameMoves[moveIndex - 1]), colorToMove != 0 ? 3 : 4);
        }
    }

    /** Moves the active bit to a new one and marks old and new as dirty. */
    private static final void setActiveBit(int bit) {
        // Clears the old bit and marks both the old and the new bit dirty so that each gets
        // redrawn. Passing the current bit just restarts the timer.
        activeKeys &= ~activeBit;
        dirtyKeys |= activeBit;
        releaseTimer = 10;
        activeBit = bit;
        activeKeys |= activeBit;
        dirtyKeys |= activeBit;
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
        bodyFont.UpdateStringSize(tickerMessage);
        // Read right after UpdateStringSize, so it must stay after that call.
        tickerWidth = cSprite._text_w;
    }

    /** Draws the ticker, scrolling it left; redraws the board once it has run out. */
    private static final void drawTicker() {
        // The text enters at x = 176 and moves 4 px per tick. It is gone once the scroll passes
        // 180 + width; a 100 px message takes 71 ticks.
        if (tickerScroll > 180 + tickerWidth) {
            // tickerActive is cleared before drawBoard so that the status bar is drawn again.
            tickerActive = false;
            tickerMessage = "";
            dirtyKeys = -1;
            drawBoard();
            return;
        }
        graphics.setColor(-13421773);
        graphics.fillRect(0, 176, 176, 32);
        bodyFont.SetCurrentPalette(1);
        bodyFont.DrawString(graphics, tickerMessage, 176 - tickerScroll, 186, 20);
        if (ticks - tickerTick > 0L) {
            tickerTick = ticks;
            tickerScroll += 4;
        }
    }

    private static final void paintKeyBar()
    {
        // If drawTicker leaves the update pending, the whole bar is skipped and dirtyKeys is
        // kept for the next call.
        if (tickerActive)
        {
            drawTicker();
            if (tickerActive)
            {
                return;
            }
        }
        // releaseTimer counts calls: at zero the keys in activeBit lose their highlight and are
        // redrawn, e.g. a value of 3 releases them on the third call.
        if (releaseTimer > 0)
        {
            releaseTimer--;
            if (releaseTimer == 0)
            {
                activeKeys &= ~activeBit;
                dirtyKeys |= activeBit;
                activeBit = 0;
            }
        }
        // While blinking, bit 0x400 is set on every call so the right-hand key area is redrawn
        // each time.
        if (blinkTimer > 0 && (!quizMode || screenState == CDef.STATE_RUNNING))
        {
            blinkTimer--;
            dirtyKeys |= 0x400;
        }
        if (classicMode)
        {
            if (autoPlay)
            {
                // While autoPlay is set, keys 2, 4, 8 and 16 are greyed. The XOR marks dirty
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
        } else if (!quizMode)
        {
            // Key 0x20 is enabled only when no search runs, locked is clear and colorToMove equals
            // humanColor.
            if (!searching && !locked && colorToMove == humanColor)
            {
                dirtyKeys |= disabledKeys & 0x20;
                disabledKeys &= ~0x20;
            } else
            {
                dirtyKeys |= disabledKeys ^ 0x20;
                disabledKeys |= 0x20;
            }
            // Key 0x40 needs the opposite colour relation, no analysis, and lastMoveCount equal to
            // moveIndex.
            if (!searching && !locked && !adviceMode && colorToMove != humanColor && lastMoveCount == moveIndex)
            {
                dirtyKeys |= disabledKeys & 0x40;
                disabledKeys &= ~0x40;
            } else
            {
                dirtyKeys |= disabledKeys ^ 0x40;
                disabledKeys |= 0x40;
            }
            // highlightMode 1 lights 0x100 and 2 lights 0x80; any other value clears both, and a
            // bit is marked dirty only when it actually changes.
            if (highlightMode == 1)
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
            if (highlightMode == 2)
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
            if (quizMode)
            {
                bodyFont.SetCurrentPalette(11);
                // Five digits with leading zeros, e.g. 1234 shows as 01234; digits above the fifth
                // are dropped, so 123456 shows as 23456.
                bodyFont.DrawString(graphics,
                        new StringBuffer().append(getText(1, 54)).append(bestQuizScore / 10000L % 10L).append(bestQuizScore / 1000L % 10L)
                        .append(bestQuizScore / 100L % 10L).append(bestQuizScore / 10L % 10L).append(bestQuizScore % 10L).toString(), 88, 195, 1);
            }
        }
        smallFont.SetCurrentPalette(4);
        if (classicMode)
        {
            if ((dirtyKeys & 4) != 0)
            {
                String label;
                if (phoneModel == 77)
                {
                    label = "4";
                } else if (phoneModel == 78)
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
                if (phoneModel == 77)
                {
                    label = "7";
                } else if (phoneModel == 78)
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
                if (phoneModel == 77)
                {
                    label = "5";
                } else if (phoneModel == 78)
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
                if (phoneModel == 77)
                {
                    label = "6";
                } else if (phoneModel == 78)
                {
                    label = "9";
                } else
                {
                    label = "9";
                }
                paintKeyButton(142, 4, 16, label, 144, 195);
            }
        } else if (quizMode)
        {
            if ((dirtyKeys & 0x1000) != 0)
            {
                String label;
                if (phoneModel == 78)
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
                if (phoneModel == 78)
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
                String label;
                if (phoneModel == 78)
                {
                    label = "5";
                } else
                {
                    label = "7";
                }
                paintKeyButton(38, 6, 32, label, 52, 195);
            }
            if ((dirtyKeys & 0x180) != 0)
            {
                String label;
                if (phoneModel == 78)
                {
                    label = "3";
                } else
                {
                    label = "0";
                }
                if (highlightMode == 1)
                {
                    // highlightMode picks frame 19, 20 or 21. This key is drawn directly, not
                    // through paintKeyButton, so it never takes the greyed style.
                    sprites[2].PaintFrame(graphics, 19, 73, 193, 0);
                } else if (highlightMode == 2)
                {
                    sprites[2].PaintFrame(graphics, 21, 73, 193, 0);
                } else
                {
                    sprites[2].PaintFrame(graphics, 20, 73, 193, 0);
                }
                smallFont.DrawString(graphics, label, 85, 195, 0);
            }
            if ((dirtyKeys & 0x40) != 0)
            {
                paintKeyButton(116, 5, 64, "9", 118, 195);
            }
            if ((dirtyKeys & 8) != 0)
            {
                int offset = 0;
                String label;
                if (phoneModel == 78)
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
        // With quizMode set, this area is redrawn only on screen 5, the same condition that drives
        // the countdown above.
        if ((dirtyKeys & 0x400) != 0 && (!quizMode || screenState == CDef.STATE_RUNNING))
        {
            // The right edge is cleared first, then the key at x 142 is redrawn with the same
            // label as the current layout's rightmost key.
            graphics.setColor(0);
            graphics.fillRect(154, 192, 20, 12);
            if (classicMode)
            {
                String label;
                if (phoneModel == 77)
                {
                    label = "6";
                } else if (phoneModel == 78)
                {
                    label = "9";
                } else
                {
                    label = "9";
                }
                paintKeyButton(142, 4, 16, label, 144, 195);
            } else if (quizMode)
            {
                paintKeyButton(142, 7, 2048, "9", 144, 195);
            } else
            {
                int offset = 0;
                String label;
                if (phoneModel == 78)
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
                smallFont.SetCurrentPalette(6);
                smallFont.DrawString(graphics, getText(1, 65), 174, 202, 40);
            }
        }
        if ((dirtyKeys & 0x400) != 0)
        {
            // A small arrowhead of rows 5, 3 and 1 pixels wide. It is drawn whenever 0x400 is
            // dirty, even in quizMode off screen 5. setColor ignores the top byte, so -22016 is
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
        smallFont.SetCurrentPalette(4);
        // The frame moves 9 on only for keys not in activeKeys, so a key is greyed only when it is
        // both inactive and disabled.
        if ((activeKeys & keyBit) == 0)
        {
            frame += 9;
            if ((disabledKeys & keyBit) != 0)
            {
                sprites[2].SetCurrentPalette(1);
                smallFont.SetCurrentPalette(5);
            }
        }
        sprites[2].PaintFrame(graphics, frame, x, 193, 0);
        // Style 0 is restored so the next key is not greyed. The text style is left as set, but
        // every call sets it to 4 first.
        sprites[2].SetCurrentPalette(0);
        smallFont.DrawString(graphics, label, textX, textY, 0);
    }

    /**
     * Applies currentMove and records it. In quizMode it then scores the puzzle attempt; otherwise
     * it passes the turn.
     */
    private void playMove()
    {
        stopSearch();
        makeMove(currentMove);
        collectLegalMoves(!quizMode && !classicMode);
        // Pieces 1 to 12 are counted at index piece minus 1; 0 and 13 are excluded, which keeps
        // the index within the 12 entries of capturedCounts.
        if (currentMove.captured != 13 && currentMove.captured != 0)
        {
            capturedCounts[currentMove.captured - 1]++;
            playSound(3);
        } else
        {
            playSound(1);
        }
        displayText = new StringBuffer().append("").append(inputBuffer).toString();
        if (!quizMode)
        {
            displayText = new StringBuffer().append("").append(formatLabel(displayText, currentMove)).toString();
        }
        humanMoveText = displayText;
        lastPlayedMove = currentMove;
        // colorToMove still holds the side that just moved here, since it is toggled only further
        // down.
        if (colorToMove == 0)
        {
            whiteMoveText = displayText;
        } else
        {
            blackMoveText = displayText;
        }
        gameMoves[moveIndex] = packMove(currentMove);
        // Runs only when moveIndex differs from lastMoveCount. At move 0 outside quizMode lastMoveTime
        // resets to 0; in quizMode it keeps its value.
        if (moveIndex != lastMoveCount)
        {
            if (moveIndex > 0)
            {
                lastMoveTime = moveTimes[moveIndex - 1];
            } else
            if (!quizMode)
            {
                lastMoveTime = 0L;
            }
            gameClock = lastMoveTime;
        }
        tickClock();
        moveIndex++;
        // gameMoves is written at the old moveIndex and clockHistory at the new one, so
        // clockHistory[n] holds halfmoveClock after n moves.
        clockHistory[moveIndex] = (byte)halfmoveClock;
        lastMoveCount = moveIndex;
        inputBuffer = "";
        if (quizMode)
        {
            gameEnded = true;
            // The answer counts only if the move text equals engineMoveText exactly. Either way the
            // method returns before the trim, logging and turn change.
            if (displayText.compareTo(engineMoveText) == 0)
            {
                playSound(9);
                screenState = CDef.STATE_QUIZ_CORRECT;
                // E.g. whiteTime 25000 and difficulty 1 give 1000 - 250 - 300 = 450. The floor
                // means every solved puzzle adds at least 100 to quizScore.
                puzzleScore = 1000L - whiteTime / 100L - retries * 300;
                if (puzzleScore < 100L)
                {
                    puzzleScore = 100L;
                }
                quizScore += puzzleScore;
                return;
            }
            playSound(10);
            pauseClock();
            screenState = CDef.STATE_QUIZ_ERROR;
            dialogState = 0;
            return;
        }
        // History is trimmed once lastMoveCount reaches 1000, bounding the index used for gameMoves
        // and clockHistory.
        if (lastMoveCount >= 1000)
        {
            shiftHistory();
        }
        if (gameType == 1)
        {
            switchSide();
        }
        // A finished game still toggles colorToMove and resets the idle timer, but skips
        // findBookMove, the game-over check and resetInput.
        if (reportResult())
        {
            endGame();
            countBookFromSquares();
            // (x + 1) % 2 alternates colorToMove between 0 and 1.
            colorToMove = (byte)((colorToMove + 1) % 2);
            markInput();
            return;
        }
        // The engine's own move has already stepped the book when it was chosen.
        if (colorToMove == humanColor || gameType == 1)
        {
            findBookMove(lastPlayedMove);
        }
        countBookFromSquares();
        colorToMove = (byte)((colorToMove + 1) % 2);
        markInput();
        if (isInCheck())
        {
            playSound(4);
            startTransition(28, 0, 1000, CDef.STATE_PRERUNNING);
        } else
        {
            screenState = CDef.STATE_PRERUNNING;
        }
        resetInput();
    }

	/**
	 * Moves the list cursor up one row. cursorOffset is the row within the page and pageOffset the
	 * first visible entry.
	 */
	private void updateScroll(int visibleRows) {
        // During a repaint this waits until busy clears, so the offsets do not change mid-paint.
        if(engineTurnRunning)
            while(busy)
                Thread.yield();
		if(pageOffset == 0 && (cursorOffset >= 0)) {
			if(cursorOffset>0) {
				cursorOffset--;
				return;
			}
			// Outside screen 20 the top wraps to the last entry, e.g. 12 entries in 5 rows give
			// pageOffset 7 and cursorOffset 4. Screen 20 does not wrap.
			if(screenState != CDef.STATE_SAVEGAME) {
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
		// On screen 20, with ten or more entries in the recordCounts slot for the mode, dialogState
		// 1 becomes 2 with the cursor on the first row.
		if(screenState == CDef.STATE_SAVEGAME&&recordCounts[quizMode?2:1]>=10&&dialogState==1) {
			dialogState=2;
			cursorOffset = 0;
		}
    }

    /**
     * Mirror of updateScroll. dialogState must first climb to listFocusState, and the list scrolls
     * only once it is there.
     */
    private void scrollDown(int visibleRows)
    {
        if (engineTurnRunning)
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
		if(screenState != CDef.STATE_SAVEGAME&&cursorOffset==entryCount-pageOffset-1) {
			cursorOffset = 0;
			pageOffset = 0;
			return;
		}
        // Setting -1 one step before listFocusState means that, with the page at the top, the branch
        // below moves the cursor onto row 0 of the list.
        if (dialogState == listFocusState - 1)
        {
            cursorOffset = -1;
        }
        dialogState++;
        if (dialogState >= listFocusState)
        {
            dialogState = listFocusState;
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
    private void previousMenu(int action)
    {
        switch (menuIndex)
        {
        default:
            break;

        case 0:
            openMenu(5);
            break;

        case 1:
            handleMenuItem(action);
            break;

        case 2:
            openMenu(0);
            break;

        case 3:
            if (itemIndex == 0)
            {
                // Column 0 of menu 3 is closed before the next menu opens.
                syncSettings(true);
                openMenu(2);
                break;
            }
            handleMenuItem(action);
            break;

        case 4:
            if (itemIndex == 2 || itemIndex == 3 || itemIndex == 4)
            {
                handleMenuItem(action);
            } else
            {
                openMenu(3);
            }
            break;

        case 5:
            openMenu(4);
            break;
        }
    }

    /**
     * Forward order is 0, 2, 3, 4, 5, 0; the same entries as in previousMenu act on the key.
     */
    private void nextMenu(int action)
    {
        switch (menuIndex)
        {
        default:
            break;

        case 0:
            openMenu(2);
            break;

        case 1:
            handleMenuItem(action);
            break;

        case 2:
            openMenu(3);
            break;

        case 3:
            if (itemIndex == 0)
            {
                syncSettings(true);
                openMenu(4);
                break;
            }
            handleMenuItem(action);
            break;

        case 4:
            if (itemIndex == 2 || itemIndex == 3 || itemIndex == 4)
            {
                handleMenuItem(action);
            } else
            {
                openMenu(5);
            }
            break;

        case 5:
            openMenu(0);
            break;
        }
    }

    /**
     * Wraps around and skips disabled entries. At least one entry of the menu must be enabled, or
     * this loop never ends.
     */
    private void previousMenuItem()
    {
        applyPendingOption();
        boolean disabled;
        do
        {
            itemIndex--;
            if (itemIndex < 0)
            {
                itemIndex = (byte)(menuItems[menuIndex].length - 1);
            }
            disabled = menuDisabled[menuIndex][itemIndex];
        } while (disabled);
        if (itemIndex == 0)
        {
            itemWrapped = false;
        }
    }

    /**
     * Forward twin of previousMenuItem, with the same wrap, skip and enabled-entry rule.
     */
    private void nextMenuItem()
    {
        applyPendingOption();
        boolean disabled;
        do
        {
            itemIndex++;
            if (itemIndex >= menuItems[menuIndex].length)
            {
                itemIndex = 0;
            }
            disabled = menuDisabled[menuIndex][itemIndex];
        } while (disabled);
        if (itemIndex == 0)
        {
            itemWrapped = false;
        }
    }

    /**
     * Repeats are handled exactly like new presses.
     */
    protected final void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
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
     * Outside a repaint the key is only stored. queuedKey holds one code, so a second press before
     * it is taken overwrites the first.
     */
    protected final synchronized void keyPressed(int keyCode)
    {
        markInput();
        if (engineTurnRunning)
        {
        	handleAction(keyCode);
        }
        else
        {
            queuedKey = keyCode;
            keyQueued = true;
        }
    }

    // Translates a key code into an action bit for the current screen and keypad layout.
    protected final void handleAction(int keyCode)
    {
        // handlingKey stays true for the whole handling and is cleared on every return path.
        handlingKey = true;

        // In editingName every key goes to handleDigit except the FullCanvas soft keys -6 and -5;
        // -7 still goes there.
        if (editingName && keyCode != -6 && keyCode != -5)
        {
            handleDigit(keyCode);
            handlingKey = false;
            return;
        }

        if (menuOpen)
        {
            translateMenuKey(keyCode);
            handlingKey = false;
            return;
        }

        int action = 0;
        switch (keyCode)
        {
        // -7 and -6 are FullCanvas soft keys. On the listed screens they yield 1, like -5, and
        // elsewhere 8192.
        case -7:
            if (screenState != CDef.STATE_CG_PAGE_INFO && screenState != CDef.STATE_CG_PAGE_DESC && screenState != CDef.STATE_CG_PAGE_ADNOTATION && screenState != CDef.STATE_ABOUT && screenState != CDef.STATE_HELP && screenState != CDef.STATE_SECTIONS_INFO
                    && screenState != CDef.STATE_GAME_MESSAGE && screenState != CDef.STATE_QUIZ_MESSAGE && screenState != CDef.STATE_QUIZ_CORRECT && screenState != CDef.STATE_QUIZ_INCORRECT && screenState != CDef.STATE_QUIZ_ERROR
                    && screenState != CDef.STATE_QUIZ_NEW_RECORD && screenState != CDef.STATE_QUIZ_FINISHED && screenState != CDef.STATE_HINTS_ENABLED_MESSAGE && screenState != CDef.STATE_OFFER_DRAW_THINKING)
            {
                action = 8192;
                break;
            }
            action = 1;
            break;

        case -6:
            if (screenState != CDef.STATE_LOADSTATUS && screenState != CDef.STATE_RUNNING && screenState != CDef.STATE_DRAW_CAPTURED && screenState != CDef.STATE_SAVEGAME && screenState != CDef.STATE_DELETEGAME && screenState != CDef.STATE_SAVECONFIRM
                    && screenState != CDef.STATE_DELETECONFIRM && screenState != CDef.STATE_GAME_MESSAGE && screenState != CDef.STATE_QUIZ_MESSAGE && screenState != CDef.STATE_QUIZ_CORRECT && screenState != CDef.STATE_QUIZ_INCORRECT
                    && screenState != CDef.STATE_QUIZ_ERROR && screenState != CDef.STATE_QUIZ_NEW_RECORD && screenState != CDef.STATE_QUIZ_FINISHED && screenState != CDef.STATE_PROMOTION && screenState != CDef.STATE_HINTS_ENABLED_MESSAGE)
            {
                action = 8192;
                break;
            }
            action = 1;
            break;

        case -5:
            action = 1;
            break;

        default:
            break;
        }

        // The switches below override flag only for the keys they list, so soft keys keep the
        // value set above. An unlisted or mode-excluded key sends 0. Codes 48 to 57 are the digit
        // keys, 35 is '#', 42 is '*', and -1 to -4 are the FullCanvas arrow keys.
        if (screenState != CDef.STATE_SAVEGAME && screenState != CDef.STATE_DELETEGAME && screenState != CDef.STATE_LOADSTATUS)
        {
            if (classicMode)
            {
                // phoneModel 77 and 78 select alternative digit mappings; any other value uses the
                // default one.
                switch (keyCode)
                {
                case -4:
                    action = screenState == CDef.STATE_CG_PAGE_ADNOTATION ? 1 : 256;
                    break;
                case -3:
                    action = 64;
                    break;
                case -2:
                    action = 4;
                    break;
                case -1:
                    action = 2;
                    break;
                case 35:
                    if (phoneModel == 78)
                    {
                        action = 256;
                    }
                    break;
                case 42:
                    if (phoneModel == 78)
                    {
                        action = 64;
                    }
                    break;
                case 48:
                    action = 131072;
                    break;
                case 49:
                    switch (phoneModel)
                    {
                    case 77:
                        action = 128;
                        break;
                    case 78:
                        action = 1;
                        break;
                    default:
                        action = 64;
                        break;
                    }
                    break;
                case 50:
                    switch (phoneModel)
                    {
                    case 77:
                        action = 128;
                        break;
                    case 78:
                        action = 128;
                        break;
                    default:
                        action = 2;
                        break;
                    }
                    break;
                case 51:
                    switch (phoneModel)
                    {
                    case 77:
                        break;
                    case 78:
                        action = 128;
                        break;
                    default:
                        action = screenState == CDef.STATE_CG_PAGE_ADNOTATION ? 1 : 256;
                        break;
                    }
                    break;
                case 52:
                    if (phoneModel == 77)
                    {
                        action = 128;
                        break;
                    }
                    if (phoneModel != 78)
                    {
                        action = 8;
                    }
                    break;
                case 53:
                    switch (phoneModel)
                    {
                    case 77:
                        action = screenState == CDef.STATE_CG_PAGE_ADNOTATION ? 1 : 256;
                        break;
                    default:
                        action = 1;
                        break;
                    }
                    break;
                case 54:
                    switch (phoneModel)
                    {
                    case 77:
                        action = 512;
                        break;
                    case 78:
                        action = 1;
                        break;
                    default:
                        action = 16;
                        break;
                    }
                    break;
                case 55:
                    switch (phoneModel)
                    {
                    case 77:
                        action = 64;
                        break;
                    case 78:
                        action = 512;
                        break;
                    default:
                        action = 128;
                        break;
                    }
                    break;
                case 56:
                    switch (phoneModel)
                    {
                    case 77:
                        action = 512;
                        break;
                    case 78:
                        action = 512;
                        break;
                    default:
                        action = 4;
                        break;
                    }
                    break;
                case 57:
                    if (phoneModel == 78)
                    {
                        action = 512;
                        break;
                    }
                    action = 512;
                    break;
                default:
                    break;
                }
            } else if (quizMode)
            {
                switch (keyCode)
                {
                case -4:
                    action = 16;
                    break;
                case -3:
                    action = 8;
                    break;
                case -2:
                    action = 4;
                    break;
                case -1:
                    action = 2;
                    break;
                case 35:
                    if (phoneModel == 78)
                    {
                        action = 256;
                    }
                    break;
                case 42:
                    if (phoneModel == 78)
                    {
                        action = 64;
                    }
                    break;
                case 48:
                    if (phoneModel == 78)
                    {
                        action = 1;
                    }
                    break;
                case 49:
                    if (phoneModel == 78)
                    {
                        action = 1;
                    }
                    break;
                case 50:
                    if (phoneModel != 78)
                    {
                        action = 2;
                    }
                    break;
                case 52:
                    if (phoneModel != 78)
                    {
                        action = 8;
                    }
                    break;
                case 53:
                    if (phoneModel == 78)
                    {
                        action = 262144;
                        break;
                    }
                    action = 1;
                    break;
                case 54:
                    if (phoneModel != 78)
                    {
                        action = 16;
                    }
                    break;
                case 55:
                    if (phoneModel != 78)
                    {
                        action = 262144;
                    }
                    break;
                case 56:
                    if (phoneModel != 78)
                    {
                        action = 4;
                    }
                    break;
                case 57:
                    action = 524288;
                    break;
                default:
                    break;
                }
            } else
            {
                switch (keyCode)
                {
                case -4:
                    action = 16;
                    break;
                case -3:
                    action = 8;
                    break;
                case -2:
                    action = 4;
                    break;
                case -1:
                    action = 2;
                    break;
                case 35:
                    if (phoneModel == 78)
                    {
                        action = 256;
                    }
                    break;
                case 42:
                    if (phoneModel == 78)
                    {
                        action = 64;
                    }
                    break;
                case 48:
                    if (phoneModel == 78)
                    {
                        action = 1;
                        break;
                    }
                    action = 16384;
                    break;
                case 49:
                    if (phoneModel == 78)
                    {
                        action = 1;
                        break;
                    }
                    action = 64;
                    break;
                case 50:
                    if (phoneModel == 78)
                    {
                        action = 4096;
                        break;
                    }
                    action = 2;
                    break;
                case 51:
                    if (phoneModel == 78)
                    {
                        action = 16384;
                        break;
                    }
                    action = 256;
                    break;
                case 52:
                    if (phoneModel != 78)
                    {
                        action = 8;
                    }
                    break;
                case 53:
                    if (phoneModel == 78)
                    {
                        action = 1024;
                        break;
                    }
                    action = 1;
                    break;
                case 54:
                    if (phoneModel == 78)
                    {
                        action = 1024;
                        break;
                    }
                    action = 16;
                    break;
                case 55:
                    action = 1024;
                    break;
                case 56:
                    if (phoneModel == 78)
                    {
                        action = 16384;
                        break;
                    }
                    action = 4;
                    break;
                case 57:
                    action = 4096;
                    break;
                default:
                    break;
                }
            }
        } else
        {
            // Screens 20, 24 and 18 share one mapping, with no separate case for phoneModel 77.
            switch (keyCode)
            {
            case -4:
                action = 16;
                break;
            case -3:
                action = 8;
                break;
            case -2:
                action = 4;
                break;
            case -1:
                action = 2;
                break;
            case 48:
            case 49:
                if (phoneModel == 78)
                {
                    action = 1;
                }
                break;
            case 50:
                if (phoneModel != 78)
                {
                    action = 2;
                }
                break;
            case 52:
                if (phoneModel != 78)
                {
                    action = 8;
                }
                break;
            case 53:
                if (phoneModel != 78)
                {
                    action = 1;
                }
                break;
            case 54:
                if (phoneModel != 78)
                {
                    action = 16;
                }
                break;
            case 56:
                if (phoneModel != 78)
                {
                    action = 4;
                }
                break;
            default:
                break;
            }
        }
        // Dispatched even when flag is 0.
        handleInput(action);
        handlingKey = false;
    }

    /**
     * Translates raw key codes into action bits: 1 select, 2 up, 4 down, 8 left, 16 right, 32768
     * back. Negative codes are the device's arrow and soft keys. Any other key returns without
     * setting needsRedraw.
     */
    protected final void translateMenuKey(int keyCode) {
        int action;
        // In phoneModel 78, only the arrows, soft keys and the '0' and '1' keys are accepted. In
        // other modes, keypad 2/4/5/6/8 act as up/left/select/right/down.
        if(phoneModel == 78) {
            switch(keyCode) {
            case -7:
                action = 32768;
                break;
            case -6:
                action = 1;
                break;
            case -5:
                action = 1;
                break;
            case -4:
                action = 16;
                break;
            case -3:
                action = 8;
                break;
            case -2:
                action = 4;
                break;
            case -1:
                action = 2;
                break;
            case 48:
            case 49:
                action = 1;
                break;
            default:
                return;
            }
        } else {
            switch(keyCode) {
            case -7:
                action = 32768;
                break;
            case -6:
                action = 1;
                break;
            case -5:
                action = 1;
                break;
            case -4:
                action = 16;
                break;
            case -3:
                action = 8;
                break;
            case -2:
                action = 4;
                break;
            case -1:
                action = 2;
                break;
            case 50:
                action = 2;
                break;
            case 52:
                action = 8;
                break;
            case 53:
                action = 1;
                break;
            case 54:
                action = 16;
                break;
            case 56:
                action = 4;
                break;
            default:
                return;
            }
        }

        this.handleMenuAction(action);
        needsRedraw = true;
    }

    private void handleMenuAction(int action) {
        if(menuIndex == 6) {
            switch(action) {
            case 1:
                phoneModel = menuItems[menuIndex][itemIndex];
                syncSettings(true);
                screenState = CDef.STATE_LOADING;
                menuOpen = false;
                break;
            case 2:
                // Columns wrap within 1..length-1. Column 0 is never selected here.
                if(--itemIndex < 1) {
                    itemIndex = (byte)(menuItems[menuIndex].length - 1);
                }

                needsRedraw = true;
                break;
            case 4:
                if(++itemIndex >= menuItems[menuIndex].length) {
                    itemIndex = 1;
                }

                needsRedraw = true;
            }

        } else {
            switch(action) {
            case 1:
                if(menuIndex == 1) {
                    opponentSkill = menuItems[1][3];
                    timeStep = menuTimeStep;
                    quizMode = false;
                    classicMode = false;
                    releaseData();
                    stopSearch();
                    resetInput();
                    screenState = CDef.STATE_PRERUNNING;
                    updateLevelSettings();
                    openMenu(1);
                    setupGame(startPosition);
                    // Settings are saved only when applyPendingOption returns false.
                    if(!applyPendingOption()) {
                        syncSettings(true);
                    }

                    menuOpen = false;
                } else if(menuIndex != 3 && itemIndex != 0) {
                    this.handleMenuItem(action);
                } else {
                    applyPendingOption();
                    menuOpen = false;
                    // A quiz run past puzzle 10 goes to the end screen instead of resuming.
                    if(quizMode && puzzleNumber > 10) {
                        gameEnded = true;
                        screenState = CDef.STATE_QUIZ_FINISHED;
                    } else if(reportResult()) {
                        endGame();
                    } else {
                        screenState = CDef.STATE_PRERUNNING;
                    }
                }
                break;
            case 2:
                previousMenuItem();
                break;
            case 4:
                nextMenuItem();
                break;
            case 8:
                previousMenu(action);
                break;
            case 16:
                nextMenu(action);
                break;
            case 32768:
                clearPendingOption();
                // Back from menu 1 restores gameType and humanColor from savedGameType and savedHumanColor.
                // It then rewrites menu entries 1 and 2 so they show the restored values.
                if(menuIndex == 1) {
                    gameType = savedGameType;
                    humanColor = savedHumanColor;
                    menuItems[menuIndex][1] = (byte)(58 + gameType);
                    menuItems[menuIndex][2] = humanColor == 0?(byte)61:(byte)62;
                    openMenu(0);
                } else {
                    menuOpen = false;
                    if(quizMode && puzzleNumber > 10) {
                        gameEnded = true;
                        screenState = CDef.STATE_QUIZ_FINISHED;
                    } else if(reportResult()) {
                        endGame();
                    } else {
                        screenState = CDef.STATE_PRERUNNING;
                    }

                    applyPendingOption();
                }
            }

        }
    }

    private void handleInput(int action) {
        switch(screenState) {
        case CDef.STATE_RUNNING:
            switch(action) {
            case 1:
                // A square is picked only when colorToMove equals humanColor and no menu, search
                // or animation is active.
                if(!classicMode && !gameFinished && !locked && colorToMove == humanColor) {
                    byte piece;
                    if(selectedSquare == -1) {
                        // 8x8 cursor square to index on the bordered 12-wide board
                        piece = boardCopy[120 - ((cursorSquare >> 3) + 1) * 12 + 2 + cursorSquare % 8];
                        // A square can be picked up only if its code is nonzero, is not 13, and
                        // has a low bit that differs from humanColor.
                        if(piece != 0 && piece != 13 && (piece & 1) != humanColor) {
                            selectedSquare = cursorSquare;
                            selectedBoardSquare = 120 - ((cursorSquare >> 3) + 1) * 12 + 2 + cursorSquare % 8;
                            countBookToSquares();
                            inputBuffer = "";
                            // Converts the square to algebraic text: 97 + file gives 'a'..'h', and
                            // 56 - rank gives '8'..'1'. Square 0 becomes "a8" and square 63
                            // becomes "h1".
                            inputBuffer = String.valueOf(inputBuffer) + (char)(97 + cursorSquare % 8);
                            inputBuffer = String.valueOf(inputBuffer) + (char)(56 - cursorSquare / 8);
                            playSound(0);
                            screenState = CDef.STATE_PRERUNNING;
                        }
                    } else {
                        // The target square is appended, so inputBuffer holds four characters such
                        // as "e2e4" before the move lookup.
                        inputBuffer = String.valueOf(inputBuffer) + (char)(97 + cursorSquare % 8);
                        inputBuffer = String.valueOf(inputBuffer) + (char)(56 - cursorSquare / 8);
                        // Selecting the origin square again cancels the pick instead of looking up
                        // a move.
                        if(cursorSquare == selectedSquare) {
                            resetInput();
                            screenState = CDef.STATE_PRERUNNING;
                        } else {
                            if(quizMode) {
                                turnParity = 1;
                            }

                            if(findMoveByText(inputBuffer).from != 0) {
                                currentMove = findMoveByText(inputBuffer);
                                // These move kinds go to state 9, where a piece letter is appended
                                // to inputBuffer before the move is played.
                                if(currentMove.promoted == 4 || currentMove.promoted == 8 || currentMove.promoted == 10 || currentMove.promoted == 12 || currentMove.promoted == 3 || currentMove.promoted == 7 || currentMove.promoted == 9 || currentMove.promoted == 11) {
                                    promotionChoice = 0;
                                    screenState = CDef.STATE_PROMOTION;
                                    return;
                                }

                                this.playMove();
                            } else if(isValidMoveText(inputBuffer)) {
                                currentMove.Copy(findMoveByText(inputBuffer));
                                if(!sameMove(currentMove, noMove)) {
                                    this.playMove();
                                } else {
                                    playSound(2);
                                    startTransition(29, 0, 1000, CDef.STATE_PRERUNNING);
                                    cursorSquare = selectedSquare;
                                    resetInput();
                                }
                            } else {
                                resetInput();
                                screenState = CDef.STATE_PRERUNNING;
                            }
                        }
                    }
                }
                break;
            case 2:
                // Cursor movement is also allowed when gameType is 1, even if colorToMove differs
                // from humanColor.
                if(screenState == CDef.STATE_RUNNING && !classicMode && (gameType == 1 || colorToMove == humanColor)) {
                    if(!boardFlipped) {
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
                if(screenState == CDef.STATE_RUNNING && !classicMode && (gameType == 1 || colorToMove == humanColor)) {
                    if(!boardFlipped) {
                        cursorSquare = cursorSquare < 56?cursorSquare + 8:cursorSquare;
                    } else {
                        cursorSquare = cursorSquare >= 8?cursorSquare - 8:cursorSquare;
                    }
                }
                break;
            case 8:
                if(screenState == CDef.STATE_RUNNING && !classicMode && (gameType == 1 || colorToMove == humanColor)) {
                    if(!boardFlipped) {
                        cursorSquare = cursorSquare % 8 > 0?cursorSquare - 1:cursorSquare;
                    } else {
                        cursorSquare = cursorSquare % 8 < 7?cursorSquare + 1:cursorSquare;
                    }
                }
                break;
            case 16:
                if(screenState == CDef.STATE_RUNNING && !classicMode && (gameType == 1 || colorToMove == humanColor)) {
                    if(!boardFlipped) {
                        cursorSquare = cursorSquare % 8 < 7?cursorSquare + 1:cursorSquare;
                    } else {
                        cursorSquare = cursorSquare % 8 > 0?cursorSquare - 1:cursorSquare;
                    }
                }
                break;
            case 64:
                if(quizMode) {
                    return;
                }

                setActiveBit(2);
                stopSearch();
                screenState = CDef.STATE_TAKEBACK;
                break;
            case 128:
                if(quizMode) {
                    return;
                }

                setActiveBit(4);
                stopSearch();
                // setActiveBit and stopSearch run before this check, so they still happen when there
                // is no move to act on.
                if(moveIndex == 0) {
                    return;
                }

                screenState = CDef.STATE_PRE_TAKE_BACK_ALL;
                break;
            case 256:
                if(quizMode) {
                    return;
                }

                if(!autoPlay) {
                    setActiveBit(8);
                }

                stopSearch();
                screenState = CDef.STATE_REPLAY;
                break;
            case 512:
                if(quizMode) {
                    return;
                }

                setActiveBit(16);
                stopSearch();
                // As above: the flag is set even when lastMoveCount equals moveIndex and nothing
                // opens.
                if(lastMoveCount == moveIndex) {
                    return;
                }

                screenState = CDef.STATE_PRE_REPLAY_ALL;
                break;
            case 1024:
                if(classicMode || quizMode || menuOpen || gameOver || gameFinished || colorToMove != humanColor) {
                    return;
                }

                setActiveBit(32);
                startAdvice();
                break;
            case 2048:
                if(classicMode || quizMode || menuOpen || gameOver || lastMoveCount != moveIndex) {
                    return;
                }

                stopSearch();
                switchSide();
                screenState = CDef.STATE_PRERUNNING;
                break;
            case 4096:
                if(classicMode || quizMode || menuOpen || gameOver || gameFinished || adviceMode || colorToMove == humanColor || lastMoveCount != moveIndex) {
                    return;
                }

                setActiveBit(64);
                forceMoveRequested = true;
                break;
            case 8192:
                if(adviceMode) {
                    return;
                }

                openMenu(0);
                menuOpen = true;
                break;
            case 16384:
                if(menuOpen) {
                    return;
                }

                // highlightMode cycles 0, 1, 2.
                ++highlightMode;
                if(highlightMode == 3) {
                    highlightMode = 0;
                }

                screenState = CDef.STATE_PRERUNNING;
                break;
            case 65536:
                if(classicMode) {
                    if(showNote()) {
                        screenState = CDef.STATE_CG_PAGE_ADNOTATION;
                    }
                } else {
                    if(!quizMode) {
                        return;
                    }

                    pauseClock();
                    clockStart = System.currentTimeMillis();
                    screenState = CDef.STATE_QUIZ_MESSAGE;
                }
                break;
            case 131072:
                if(!classicMode) {
                    return;
                }

                autoPlay = !autoPlay;
                lastAutoPlayStep = System.currentTimeMillis();
                break;
            case 262144:
                if(menuOpen || !quizMode) {
                    return;
                }

                setActiveBit(4096);
                pauseClock();
                clockStart = System.currentTimeMillis();
                screenState = CDef.STATE_QUIZ_MESSAGE;
                break;
            case 524288:
                if(menuOpen || !quizMode) {
                    return;
                }

                setActiveBit(2048);
                blinkTime = now;
                blinkStep = 0;
                turnParity = 1;
                currentMove = findMoveByText(engineMoveText);
                screenState = CDef.STATE_QUIZ_GIVE_UP;
            }
            break;
        case CDef.STATE_PROMOTION:
            // promotion piece choice
            if((action & 1) != 0) {
                switch(promotionChoice) {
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

                currentMove = findMoveByText(inputBuffer);
                if(currentMove.from != 0) {
                    this.playMove();
                }
            } else if((action & 2) != 0) {
                if(promotionChoice > 0) {
                    --promotionChoice;
                } else {
                    promotionChoice = 3;
                }
            } else if((action & 4) != 0) {
                if(promotionChoice < 3) {
                    ++promotionChoice;
                } else {
                    promotionChoice = 0;
                }
            }
            break;
        case CDef.STATE_DRAW_CAPTURED:
            // Left and back count here only as the exact code. Any code with bit 1 set counts as
            // select.
            if((action & 1) != 0 || action == 64 || action == 8) {
                screenState = CDef.STATE_RUNNING;
                openMenu(4);
                menuOpen = true;
                itemIndex = 1;
            }
            break;
        case CDef.STATE_LOADSTATUS:
            if((action & 1) != 0) {
                if(dialogState == listFocusState) {
                    // Select is ignored unless dialogState equals listFocusState.
                    stopSearch();
                    screenState = CDef.STATE_LOADSTATUS_CG1;
                }
            } else if((action & 8192) != 0) {
                screenState = CDef.STATE_RUNNING;
                listFocusState = 1;
                menuOpen = true;
                if(loading) {
                    loadRecords(3);
                    classicMode = false;
                }

                openMenu(0);
                loading = false;
            } else if((action & 2) != 0) {
                this.updateScroll(5);
            } else if((action & 4) != 0) {
                this.scrollDown(5);
            }
            break;
        case CDef.STATE_SAVEGAME:
            // Select works in two steps. The first press, with dialogState 1, only arms
            // editingName. A second press confirms, and only if text has been typed.
            if((action & 1) != 0 && !editingName && dialogState == 1) {
                editingName = true;
            } else if((action & 1) != 0 && (currentText.length() > 0 && dialogState == 1 || dialogState > 1)) {
                if(dialogState == 2) {
                    screenState = CDef.STATE_SAVECONFIRM0;
                    return;
                }

                editingName = false;

                // Names are compared case-insensitively and the first match wins. matchIndex stays
                // -1 when nothing matches, which leads to a new entry being submitted.
                for(int i = 0; i < entryCount; ++i) {
                    if(cStrMgr.StringFromByteArray(recordNames[i]).toLowerCase().compareTo(currentText.toLowerCase()) == 0) {
                        matchIndex = i;
                        break;
                    }
                }

                if(matchIndex == -1) {
                    requestSave(true, 0, currentText);
                } else {
                    screenState = CDef.STATE_SAVECONFIRM0;
                }
            } else if((action & 8192) != 0 && (textLength == 0 || dialogState != 1 || !editingName)) {
                editingName = false;
                screenState = CDef.STATE_RUNNING;
                menuOpen = true;
                openMenu(0);
            } else if(entryCount > 0 && (action & 2) != 0) {
                this.updateScroll(3);
            } else if(entryCount > 0 && (action & 4) != 0) {
                this.scrollDown(3);
            }
            break;
        case CDef.STATE_SAVECONFIRM:
            if((action & 2) == 0 && (action & 4) == 0) {
                if((action & 1) != 0) {
                    int entry;
                    if(dialogState == 0) {
                        // An exact name match from the text search takes priority over the
                        // highlighted list row.
                        entry = matchIndex == -1?pageOffset + cursorOffset:matchIndex;
                        requestSave(false, recordIds[entry], cStrMgr.StringFromByteArray(recordNames[entry]));
                    } else {
                        loadRecords(quizMode?2:1);
                        menuOpen = false;
                        screenState = CDef.STATE_SAVEGAME0;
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
        case CDef.STATE_DELETEGAME:
            if((action & 1) != 0) {
                screenState = CDef.STATE_DELETECONFIRM0;
            } else if((action & 8192) != 0) {
                listFocusState = 1;
                screenState = CDef.STATE_RUNNING;
                menuOpen = true;
                openMenu(0);
            } else if((action & 2) != 0) {
                this.updateScroll(5);
            } else if((action & 4) != 0) {
                this.scrollDown(5);
            }
            break;
        case CDef.STATE_DELETECONFIRM:
            if((action & 2) == 0 && (action & 4) == 0) {
                if((action & 1) != 0) {
                    if(dialogState == 0) {
                        deleteRecord(recordIds[pageOffset + cursorOffset]);
                        clockStart = System.currentTimeMillis();
                        screenState = CDef.STATE_DELETEGAME1;
                    } else {
                        menuOpen = false;
                        screenState = CDef.STATE_DELETEGAME0;
                    }

                    dialogState = 2;
                }
            } else {
                // Same toggle as the selection dialog: 0 to 1, 1 to 0, 2 to 1.
                dialogState = dialogState + 1 & 1;
            }
            break;
        case CDef.STATE_QUIZ_MESSAGE:
            if((action & 1) != 0) {
                screenState = CDef.STATE_PRERUNNING;
            }
            break;
        case CDef.STATE_QUIZ_CORRECT:
        case CDef.STATE_QUIZ_INCORRECT:
            if((action & 1) != 0) {
                // The run ends after level 10. puzzleNumber becomes 11, which the quizMode check in
                // handleMenuAction also treats as finished. State 31 is reached only when quizScore
                // exceeds bestQuizScore, and state 31 stores quizScore as the new bestQuizScore.
                if(puzzleNumber == 10) {
                    ++puzzleNumber;
                    gameEnded = true;
                    if(quizScore > bestQuizScore) {
                        screenState = CDef.STATE_QUIZ_NEW_RECORD;
                    } else {
                        screenState = CDef.STATE_QUIZ_FINISHED;
                    }
                } else {
                    pauseClock();
                    setupPuzzle(-1);
                    resetBook();
                    ++puzzleNumber;
                }
            }
            break;
        case CDef.STATE_QUIZ_ERROR:
            if((action & 1) != 0) {
                // moveIndex is decremented before indexing, so gameMoves[moveIndex] is the last
                // recorded move. lastMoveCount is stepped back with it to keep the two counts
                // level.
                --moveIndex;
                pendingMove = unpackMove(gameMoves[moveIndex]);
                unmakeMove(pendingMove);
                // A puzzle starts with no en passant square.
                enPassantTarget = 0;
                --lastMoveCount;
                collectLegalMoves(false);
                pendingMove = null;
                resetInput();
                if(dialogState == 0) {
                    ++retries;
                    resetBook();
                    screenState = CDef.STATE_PRERUNNING;
                } else {
                    blinkTime = now;
                    blinkStep = 0;
                    turnParity = 1;
                    currentMove = findMoveByText(engineMoveText);
                    screenState = CDef.STATE_QUIZ_GIVE_UP;
                }
            } else if((action & 2) != 0 || (action & 4) != 0) {
                // Up or down flips dialogState between 0 and 1.
                dialogState = 1 - dialogState;
            }
            break;
        case CDef.STATE_QUIZ_NEW_RECORD:
            if((action & 1) != 0) {
                bestQuizScore = quizScore;
                syncSettings(true);
                resetInput();
                screenState = CDef.STATE_RUNNING;
                openMenu(0);
                menuOpen = true;
            }
            break;
        case CDef.STATE_QUIZ_FINISHED:
            if((action & 1) != 0) {
                resetInput();
                screenState = CDef.STATE_RUNNING;
                openMenu(0);
                menuOpen = true;
            }
            break;
        case CDef.STATE_QUIZ_INTRO:
            screenState = CDef.STATE_QUIZ_MESSAGE;
            break;
        case CDef.STATE_CG_PAGE_INFO:
            if((action & 1) != 0 || (action & 16) != 0 || (action & 256) != 0) {
                screenState = CDef.STATE_CG_PAGE_DESC;
                textPage = 0;
            } else if((action & 8192) != 0 || (action & 8) != 0 || (action & 64) != 0) {
                screenState = CDef.STATE_PRERUNNING;
            }
            break;
        case CDef.STATE_CG_PAGE_DESC:
        case CDef.STATE_CG_PAGE_ADNOTATION:
            if((action & 1) != 0 || (action & 16) != 0 || (action & 256) != 0) {
                ++textPage;
                // Stepping forward to textPageCount leaves the screen. Stepping back below 0 returns
                // to state 36 from 37, and leaves help from 38.
                if(textPage == textPageCount) {
                    screenState = CDef.STATE_PRERUNNING;
                }

                applyPendingOption();
                menuOpen = false;
            } else if((action & 8192) != 0 || (action & 8) != 0 || (action & 64) != 0) {
                --textPage;
                if(textPage < 0) {
                    if(screenState == CDef.STATE_CG_PAGE_DESC) {
                        screenState = CDef.STATE_CG_PAGE_INFO;
                    } else {
                        undoMove();
                        screenState = CDef.STATE_PRERUNNING;
                    }
                }
            }
            break;
        case CDef.STATE_ABOUT:
        case CDef.STATE_SECTIONS_INFO: {
            int leave = 0;
            if((action & 1) != 0 || (action & 16) != 0 || (action & 256) != 0) {
                // currentPage stays within 0..4. Stepping past either end leaves for the menu.
                if(currentPage < 5 - 1) {
                    ++currentPage;
                } else {
                    leave = 1;
                }
            }

            if((action & 8192) != 0 || (action & 8) != 0 || (action & 64) != 0) {
                if(currentPage > 0) {
                    --currentPage;
                } else {
                    leave = 1;
                }
            }

            if(leave != 0) {
                // Leaving state 44 reopens menu column 2. Leaving state 41 reopens column 3.
                byte item = (byte)(screenState == CDef.STATE_SECTIONS_INFO?2:3);
                screenState = CDef.STATE_RUNNING;
                openMenu(5);
                itemIndex = item;
                menuOpen = true;
            }
            break;
        }
        case CDef.STATE_HELP: {
            int leave = 0;
            if((action & 1) != 0 || (action & 16) != 0 || (action & 256) != 0) {
                if(currentPage < 4) {
                    ++currentPage;
                } else {
                    leave = 1;
                }
            }

            if((action & 8192) != 0 || (action & 8) != 0 || (action & 64) != 0) {
                if(currentPage > 0) {
                    --currentPage;
                } else {
                    leave = 1;
                }
            }

            if(leave != 0) {
                screenState = CDef.STATE_RUNNING;
                openMenu(5);
                itemIndex = infoItem;
                menuOpen = true;
            }
            break;
        }
        case CDef.STATE_HINTS_ENABLED_MESSAGE:
            if((action & 1) != 0) {
                screenState = CDef.STATE_PRERUNNING;
            }
            break;
        case CDef.STATE_OFFER_DRAW_THINKING:
            if(action == 1) {
                drawOffered = false;
                stopSearch();
                screenState = CDef.STATE_PRERUNNING;
            }
            break;
        default:
            break;
        }

    }

    // multi-tap text entry: repeated presses of one key cycle through its characters
    private void handleDigit(int keyCode) {
        // '*' is remapped to 58 so it uses row 10 of digitLetters. Keys 48..58 index rows 0..10,
        // so digitLetters needs 11 rows.
        if(keyCode == 42) {
            keyCode = 58;
        }

        // && binds tighter than ||. Below 15 characters, any key 48..58 is accepted. At 15
        // characters, only a repeat of the last key, while it still cycles, can change the final
        // character.
        if(textLength < 15 && keyCode >= 48 && keyCode <= 58 || textLength == 15 && lastKey == keyCode && digitLetters[lastKey - 48].length > 1 && System.currentTimeMillis() - lastKeyTime < 1500L) {
            // A press counts as a repeat only if it is the same key, that key has more than one
            // letter, and it comes within 1500 ms of lastKeyTime. lastKeyTime is set only on a new
            // key or on a wrap, so the window runs from the first press of the run, not from the
            // latest press.
            if(lastKey == keyCode && digitLetters[lastKey - 48].length > 1 && System.currentTimeMillis() - lastKeyTime < 1500L) {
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

            lastKey = keyCode;
            // A repeat overwrites the previous character instead of adding a new one. For example,
            // three quick presses of one key leave a single character at repeatIndex 2.
            if(repeatIndex > 0) {
                --textLength;
            }

            textChars[textLength] = digitLetters[lastKey - 48][repeatIndex];
            ++textLength;
        }

        // -7 deletes the last character. On an empty buffer it clears editingName instead.
        if(keyCode == -7) {
            if(textLength > 0) {
                --textLength;
            } else {
                editingName = false;
            }
        }

        // currentText is rebuilt from textChars on every call, even when the key was ignored.
        currentText = "";

        for(int k = 0; k < textLength; ++k) {
            currentText = String.valueOf(currentText) + textChars[k];
        }

    }

    /**
     * UpdateStringSize stores its result in the shared cSprite._text_w, so the width must be read
     * straight after the UpdateStringSize call.
     */
    private static final int currentTextWidth() {
        bodyFont.UpdateStringSize(currentText);
        return cSprite._text_w;
    }

    private final void drawHintsPage() {
        this.drawBackground();
        drawBoard();
        drawTitleBar(30, 148);
        // Only text with a newline after index 0 is drawn wrapped. A newline at index 0 falls
        // through to single-line drawing.
        if(getText(1, 94).indexOf(10) > 0) {
            titleFont.drawParagraph(graphics, getText(1, 94), 88, 34, 14, 1);
        } else {
            titleFont.DrawString(graphics, getText(1, 94), 88, 34, 1);
        }

        bodyFont.SetCurrentPalette(2);
        bodyFont.drawParagraph(graphics, getText(1, 95), 4, 54, 14, 0);
        sprites[4].PaintFrame(graphics, 0, 135, 97, 0);
        sprites[4].PaintFrame(graphics, 3, 99, 111, 0);
        drawItemText(getText(1, 4), 88, 136, 3, 2);
    }

    /* Draws a marker on each listed square; the frame depends on the tag stored after the square */
    private static final void drawHints( final byte[] data, final int count, final int first, final int second, final int third )
    {
        int k;
        // Puzzles never show hints, whatever hintsEnabled holds.
        if( quizMode )
        {
            return;
        }
        if( !hintsEnabled )
        {
            return;
        }
        for( k = 0; k < count; k++ )
        {
            // data holds count pairs of square and tag. The column comes from the file and the
            // screen row from 8 minus the rank, so rank 8 is the top row; file 1 rank 1 lands at
            // 8, 161.
            int column = fileOf( data[k * 2] ) - 1;

            int row = 7 - ( rankOf( data[k * 2] ) - 1 );

            // Flipping mirrors both axes.
            if( boardFlipped )
            {
                column = 7 - column;
                row = 7 - row;
            }
            byte v = data[k * 2 + 1];
            // Tags matching none of the three values fall through to frame 3.
            if( v == first )
            {
                sprites[4].PaintFrame( graphics, 0, column * 20 + 8, row * 20 + 8 + 20 - 7, 0 );
            }
            else if( v == second )
            {
                sprites[4].PaintFrame( graphics, 1, column * 20 + 8, row * 20 + 8 + 20 - 7, 0 );
            }
            else if( v == third )
            {
                sprites[4].PaintFrame( graphics, 2, column * 20 + 8, row * 20 + 8 + 20 - 7, 0 );
            }
            else
            {
                sprites[4].PaintFrame( graphics, 3, column * 20 + 8, row * 20 + 8 + 20 - 7, 0 );
            }
        }
    }

    /**
     * Side 0 starts on square 52, the other side on 12. lastCursorSquare is set equal, so the next
     * moveCursor erases nothing.
     */
    private static final void resetCursor( byte side )
    {
        cursorSquare = ( side == 0 ) ? 52 : 12;
        lastCursorSquare = cursorSquare;
    }

    private static final void moveCursor()
    {
        // && binds tighter than ||. A finished game always returns; otherwise it returns on the
        // opponent's turn unless reviewing.
        if( colorToMove != humanColor && !classicMode || gameOver )
            return;
        if( lastCursorSquare != cursorSquare )
        {
            if( lastCursorSquare != -1 )
            {
                drawSquare( lastCursorSquare, 0, 0 );
            }
            lastCursorSquare = cursorSquare;
            lastAnimTick = ticks;
        }
        if( lastSelectedSquare != selectedSquare )
        {
            // Without an earlier selection there is nothing to erase, so cursorFrame 1 is flagged
            // instead.
            if( lastSelectedSquare != -1 )
                drawSquare( lastSelectedSquare, 0, 0 );
            else
                cursorFrame = 1;
            lastSelectedSquare = selectedSquare;
        }

        if( moveIndex > 0 && !quizMode && showLastMove )
        {
            // Drawn after the erases above so they do not paint over the markers. Frame 3 when
            // side 1 is to move, 4 when side 0 is.
            drawMoveMarkers( unpackMove( gameMoves[moveIndex - 1] ),
                    ( colorToMove != 0 ) ? 3 : 4 );
        }

        // Classic mode shows only the last-move markers, with no cursor, selection or hints.
        if( classicMode )
            return;
        if( selectedSquare != -1 && cursorSquare != selectedSquare )
        {
            drawSquare( selectedSquare, -1, 2 );
            // selectedSquare + 1 is at least 1 here, where the other branch passes 0.
            drawSquare( cursorSquare, selectedSquare + 1, 1 );
        }
        else
        {
            drawSquare( selectedSquare, 0, ( selectedSquare != -1 ) ? 2 : 0 );
            drawSquare( cursorSquare, 0, 1 );
        }
        if( selectedSquare == -1 )
        {
            drawHints( bookFromSquares, bookFromCount, fromCountFirst, fromCountSecond, fromCountThird );
        }
        else
        {
            drawHints( bookToSquares, bookToCount, toCountFirst, toCountSecond, toCountThird );
        }
    }

    /**
     * Marks the from and to squares of m with frame c. Squares use a 12-wide index with two border
     * rows and columns: row = sq / 12 - 2 and column = sq - 12 * (row + 2) - 2. So 26 is row 0
     * column 0, and 117 is row 7 column 7.
     */
    private static final void drawMoveMarkers( final JMove m, final int c )
    {
        // Nothing is drawn in a live, running game at the latest move while the opponent is to
        // move, outside classic, puzzle and game type 1.
        if( !classicMode && !quizMode && gameType != 1 && colorToMove != humanColor && moveIndex == lastMoveCount && !clockStopped )
            return;
        int row = m.from / 12 - 2;
        int column = m.from - 12 * ( row + 2 ) - 2;

        // Unflipped, row 7 is drawn at the top. Flipped, only the column is mirrored, so row 0 is
        // at the top.
        if( boardFlipped )
            column = 7 - column;
        else
            row = 7 - row;

        sprites[5].PaintFrame( graphics, c, 8 + column * 20, 8 + row * 20, 0 );
        row = m.target / 12 - 2;
        column = m.target - 12 * ( row + 2 ) - 2;

        if( boardFlipped )
            column = 7 - column;
        else
            row = 7 - row;

        sprites[5].PaintFrame( graphics, c, 8 + column * 20, 8 + row * 20, 0 );
    }

    /**
     * Rebuilds both displayed clocks as they stood after move i, from the cumulative stamps in
     * moveTimes. i must not exceed lastMoveCount, and when it equals lastMoveCount, moveTimes must hold an
     * entry at that index.
     */
    private static final void updateClock( final int i )
    {
        long base = whiteTimeOffset + blackTimeOffset;
        // Only the live position with a running clock ticks; an earlier position being browsed
        // shows frozen times.
        if( i == lastMoveCount && !clockStopped )
        {
            tickClock();
        }
        blackTime = blackTimeOffset;
        whiteTime = whiteTimeOffset;

        if( i != 0 )
        {
            // white owns the intervals ending at even-indexed move times, black the rest
            whiteTime += moveTimes[0] - base;
            // Only even indexes from 2 upward count for white. The first interval is added above,
            // minus base, so the two offsets come back out of the stamps.
            for( int k = 2; k < i; k += 2 )
            {
                whiteTime += ( long ) ( moveTimes[k] - moveTimes[k - 1] );
            }

            // At the live position the still-running interval goes to white only when an even
            // number of moves has been made. With zero offsets, stamps 5000, 8000, 12000 and i =
            // 2, white gets 5000 + 4000 = 9000 and black 12000 - 9000 = 3000.
            if( i == lastMoveCount )
            {
                if( i % 2 == 0 )
                    whiteTime += ( long ) ( moveTimes[i] - moveTimes[i - 1] );

                // Black never sums its own intervals; it gets whatever part of the elapsed stamp
                // white did not use.
                blackTime = moveTimes[i] - whiteTime;
                return;
            }

            blackTime = moveTimes[i - 1] - whiteTime;
            return;
        }
        // Before the first move only white's clock runs, measured from lastMoveTime.
        if( lastMoveCount == 0 && !clockStopped )
        {
            whiteTime = ( int ) lastMoveTime - base;
        }
    }

    /**
     * Adds the wall time since the last tick to the running game clock and stamps it at moveIndex.
     * While the MIDlet is paused, a paint charges nothing.
     */
    private static final void tickClock()
    {
        long t = System.currentTimeMillis();
        if( clockTickAt != 0L && t > clockTickAt && !paused )
            gameClock += t - clockTickAt;
        clockTickAt = paused ? 0L : t;
        lastMoveTime = gameClock;
        moveTimes[moveIndex] = ( int ) lastMoveTime;
    }

    /**
     * Banks the puzzle time so that a message screen is not charged to it.
     */
    private static final void pauseClock()
    {
        tickClock();
        clockTickAt = 0L;
    }

    /**
     * Milliseconds to hh:mm:ss with zero padding, so 3723000 gives 01:02:03. Hours are not
     * wrapped, so 100 hours or more print three digits.
     */
    private static final String formatTime( final long time )
    {
        String t = "";

        long seconds = time / 1000L;
        long hours = seconds / 3600L;
        seconds = seconds % 3600L;
        long minutes = seconds / 60L;
        seconds = seconds % 60L;
        if( hours < 10L )
            t += ( "0" + hours + ":" );
        else
            t += ( hours + ":" );

        if( minutes < 10L )
            t += ( "0" + minutes + ":" );
        else
            t += ( minutes + ":" );

        if( seconds < 10L )
            t += ( "0" + seconds );
        else
            t += ( seconds );

        return t;
    }

    private static final void drawClocks()
    {

        // Classic mode skips the clocks but still finishes the frame.
        if( classicMode )
        {
            paintKeyBar();
            return;
        }

        updateClock( moveIndex );

        /* If dialog is drawing, disable clock painting */
        if( !tickerActive )
        {
            // setColor ignores the top byte, so 0xFF000000 is black like the 0 below.
            graphics.setColor( 0xFF000000 );
            graphics.fillRect( 46, 177, 27, 5 );
            smallFont.SetCurrentPalette( 1 );
            smallFont.DrawString( graphics, formatTime( whiteTime ), 45, 176, 20 );

            graphics.setColor( 0xFF000000 );
            graphics.fillRect( 143, 177, 27, 5 );
            smallFont.SetCurrentPalette( 2 );
            smallFont.DrawString( graphics, formatTime( blackTime ), 142, 176, 20 );

            thinkingFrame++;
            // Reset while browsing history, so the animation restarts from its first frame back at
            // the latest move.
            if( lastMoveCount != moveIndex )
                thinkingFrame = 0;
            graphics.setColor( 0 );
            graphics.fillRect( 77, 177, 6, 12 );
            graphics.fillRect( 93, 177, 6, 12 );
    
            if( !classicMode && !gameOver && !quizMode && gameType != 1 && colorToMove != humanColor )
            {
                // Frame advances every 4 calls and cycles through 7; it sits at x 77 for side 0
                // and 93 for the other side.
                sprites[3].PaintFrame( graphics, thinkingFrame / 4 % 7, colorToMove == 0 ? 77 : 93, 177, 0 );
            }
        }

        paintKeyBar();
    }

    /**
     * Reads every record in the store and counts all of them. It fills the slot arrays with the
     * ones chosen by flags: 0 takes every record, 3 every record but id 1, and 1 or 2 only records
     * of that type byte, again without id 1.
     */
    private static final void loadRecords( final int flags )
    {
        for( int k = 0; k < recordCounts.length; k++ )
        {
            // Counts are zeroed before the store is opened, so any failure leaves them at 0. Index
            // 0 counts all records, 3 all but id 1, and 1 and 2 the records of that type.
            recordCounts[k] = 0;
        }

        try
        {
            RecordStore recordStore = RecordStore.openRecordStore( getText( 1, 30 ), true );
            RecordEnumeration enumeration = recordStore.enumerateRecords( null, null, false );
            for( int k = 0; k < 24; k++ )
            {
                recordIds[k] = 0;
                recordNames[k] = null;
                recordMoveCounts[k] = 0;
                recordDates[k] = null;
            }
            int ct = 0;
            while( enumeration.hasNextElement() )
            {
                int recordId = enumeration.nextRecordId();
                byte[] data = recordStore.getRecord( recordId );
                recordCounts[0]++;
                if( recordId != 1 )
                {
                    recordCounts[3]++;
                    if( data[1] == 1 || data[1] == 2 )
                    {
                        recordCounts[data[1]]++;
                    }
                }
                if( flags == 0 || ( ( flags == 3 || data[1] == flags ) && recordId != 1 ) )
                {
                    recordIds[ct] = recordId;
                    int j = 0;

                    byte size = data[j++];
                    recordTypes[ct] = data[j++];
                    recordOpponents[ct] = 0;
                    // Types other than 2 carry day, month, a two-byte little-endian year, hour and
                    // minute after the type byte. Year bytes 212 and 7 give 212 + 7 * 256 = 2004.
                    if( recordTypes[ct] != 2 )
                    {
                        byte day = data[j];
                        byte month = data[j + 1];
                        int year = ( data[j + 2] & 0xFF ) + ( ( data[j + 3] & 0xFF ) * 256 );
                        StringBuffer buffer = new StringBuffer();

                        if( month < 10 )
                            buffer.append( "0" );
                        buffer.append( month );

                        if( day < 10 )
                            buffer.append( "/0" );
                        else
                            buffer.append( "/" );
                        buffer.append( day );

                        buffer.append( "/" );
                        buffer.append( year );

                        // Hour and minute are shown only when the first byte exceeds 6.
                        if( data[0] > 6 )
                        {
                            byte hour = data[j + 4];
                            byte minute = data[j + 5];
                            if( hour < 10 )
                                buffer.append( " 0" );
                            else
                                buffer.append( " " );
                            buffer.append( hour );

                            if( minute < 10 )
                                buffer.append( ":0" );
                            else
                                buffer.append( ":" );
                            buffer.append( minute );
                        }
                        recordDates[ct] = buffer.toString().getBytes();
                        j += 6;
                    }
                    // Names take a fixed 15 bytes, zero padded.
                    byte[] strArray = new byte[15];
                    for( int k = 0; k < 15; k++ )
                        strArray[k] = data[j++];
                    if( recordTypes[ct] == 2 )
                    {
                        j++;
                        recordLevels[ct] = data[j++];
                        j += 8;

                        recordTimes[ct] = 0;
                        // This long is read most significant byte first, unlike the layout
                        // writeLong produces.
                        for( int k = 0; k < 8; k++ )
                            recordTimes[ct] = ( recordTimes[ct] << 8 ) + ( ( int ) data[j++] & 0xFF );
                    }
                    recordNames[ct] = strArray;

                    if( recordTypes[ct] == 1 )
                    {
                        j++;
                        // Four-byte little-endian value; masking with ~0xFFFFFF keeps the top
                        // byte.
                        recordTimeLimits[ct] = data[j++] & 0xFF;
                        recordTimeLimits[ct] |= ( data[j++] << 8 ) & 0xFF00;
                        recordTimeLimits[ct] |= ( data[j++] << 16 ) & 0xFF0000;
                        recordTimeLimits[ct] |= ( data[j++] << 24 ) & ~0xFFFFFF;

                        if( size >= 8 )
                            j += 4;

                        recordMoveCounts[ct] = ( data[j] & 0xFF ) + ( ( data[j + 1] & 0xFF ) * 256 );

                        // size is replaced by a later byte, which decides whether the flag byte
                        // nine places on is read.
                        if( size >= 10 )
                            size = data[j + 2];

                        if( size >= 10 )
                        {
                            j += 9;
                            recordOpponents[ct] = data[j];
                        }
                    }
                    ct++;
                }
            }
            entryCount = ct;
            recordsDirty = false;
            enumeration.destroy();
            recordStore.closeRecordStore();
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Picks the smallest number from 1 up that no stored name claims. A stored name claims a
     * number if it starts with the base text and the part after its first '.' equals that number.
     * The result is the base text followed directly by the number.
     */
    private static String nextRecordName()
    {
        String recordName;

        if( quizMode )
            recordName = getText( 1, 32 );

        else
            recordName = getText( 1, 33 );

        int count = 0;
        boolean unique = false;
        loadRecords( 3 );
        while( !unique )
        {
            count++;
            String recordId = "" + count;
            unique = true;

            for( int k = 0; k < entryCount; k++ )
            {
                int zero = 0;
                // Stored names are zero padded to 15 bytes, so the text ends at the first 0.
                while( zero < recordNames[k].length && recordNames[k][zero] != 0 )
                {
                    zero++;
                }
                String stored = new String( recordNames[k], 0, zero );
                if( stored.length() > recordName.length() && stored.substring( 0, recordName.length() ).equals( recordName ) )
                {
                    int dot = stored.indexOf( '.' );
                    if( dot > 0 && stored.length() > dot && stored.substring( dot + 1 ).equals( recordId ) )
                    {
                        unique = false;
                        break;
                    }
                }
            }

        }

        return new StringBuffer().append( recordName ).append( count ).toString();
    }

    private static int writeBytes( final byte[] data, final byte[] dest, final int index )
    {
        System.arraycopy( data, 0, dest, index, data.length );
        return index + data.length;
    }

    /**
     * Keeps only the low byte of each entry, so values must lie in 0 to 255; readInts reads them
     * back unsigned.
     */
    private static int writeInts( final int[] data, final byte[] dest, int index )
    {
        for( int k = 0; k < data.length; k++ )
            dest[index++] = ( byte ) ( data[k] & 0xFF );
        return index;
    }

    /**
     * Little-endian, in the order readInt reads it back.
     */
    private static int writeInt( final int data, final byte[] dest, int index )
    {
        dest[index++] = ( byte ) ( data & 0xFF );
        dest[index++] = ( byte ) ( data >>> 8 & 0xFF );
        dest[index++] = ( byte ) ( data >>> 16 & 0xFF );
        dest[index++] = ( byte ) ( data >>> 24 & 0xFF );
        return index;
    }

    private static int writeLong( final long data, final byte[] dest, int index )
    {
        dest[index++] = ( byte ) ( data & 0xFFL );
        dest[index++] = ( byte ) ( data >>> 8 & 0xFFL );
        dest[index++] = ( byte ) ( data >>> 16 & 0xFFL );
        dest[index++] = ( byte ) ( data >>> 24 & 0xFFL );
        dest[index++] = ( byte ) ( data >>> 32 & 0xFFL );
        dest[index++] = ( byte ) ( data >>> 40 & 0xFFL );
        dest[index++] = ( byte ) ( data >>> 48 & 0xFFL );
        dest[index++] = ( byte ) ( data >>> 56 & 0xFFL );
        return index;
    }

    /**
     * Stores the position at the start of the recorded moves, so it rewinds first. With replay,
     * the game is stepped back to the move index it had; otherwise it stays where undoAllMoves
     * left it.
     */
    private static final int writeState( final byte[] record, int offset, final boolean replay )
    {
        int savedIndex = moveIndex;
        undoAllMoves();
        int pos = writeBytes( board, record, offset );

        /* only the 96 squares from 24 to 119 are stored */
        for( int k = 24; k < 120; k++ )
            record[pos++] = ( byte ) ( moveCounts[k] & 0xFF );
        /* insertion order is absolutly important to parse the same on reading */
        pos = writeInts( capturedCounts, record, pos );
        pos = writeInts( cellPieceId, record, pos );
        pos = writeInts( pieceSquares, record, pos );
        pos = writeInt( cellCount, record, pos );
        pos = writeInt( whiteKingSquare, record, pos );
        pos = writeInt( blackKingSquare, record, pos );
        pos = writeInt( whiteCastled, record, pos );
        pos = writeInt( blackCastled, record, pos );
        pos = writeLong( whiteTimeOffset, record, pos );
        pos = writeLong( blackTimeOffset, record, pos );
        record[pos++] = ( byte ) turnParity;
        record[pos++] = ( byte ) halfmoveClock;

        if( replay )
        {
            if( savedIndex == lastMoveCount )
            {
                redoAllMoves();
            }
            else
                if( savedIndex > 0 )
                {
                    fastForward = true;
                    while( moveIndex < savedIndex )
                        redoMove();
                    fastForward = false;
                    return pos;
                }
        }
        return pos;
    }

    /**
     * Must match writeState byte for byte: one byte per int-array entry, 96 board squares, 20 for
     * the five ints, 16 for the two longs and 2 for side and level.
     */
    private static final int stateSize()
    {

        int size = board.length + 96 + capturedCounts.length + cellPieceId.length + pieceSquares.length + 20 + 16 + 2;
        return size;
    }

    private static int readBytes( final byte[] dest, final byte[] data, final int index )
    {
        System.arraycopy( data, index, dest, 0, dest.length );
        return index + dest.length;
    }

    private static int readInts( final int[] dest, final byte[] data, int index )
    {
        for( int k = 0; k < dest.length; k++ )
            dest[k] = data[index++] & 0xFF;
        return index;
    }

    private static int readInt( final byte[] data, final int index )
    {
        return data[index] & 0xFF | ( data[index + 1] & 0xFF ) << 8 | ( data[index + 2] & 0xFF ) << 16 | ( data[index + 3] & 0xFF ) << 24;
    }

    private static long readLong( final byte[] data, final int index )
    {
        return data[index] & 0xFF | ( data[index + 1] & 0xFF ) << 8 | ( data[index + 2] & 0xFF ) << 16 | ( data[index + 3] & 0xFF ) << 24
                | ( data[index + 4] & 0xFF ) << 32 | ( data[index + 5] & 0xFF ) << 40 | ( data[index + 6] & 0xFF ) << 48
                | ( data[index + 7] & 0xFF ) << 56;
    }

    private static final int readState( final byte[] record, final int offset )
    {
        int pos = readBytes( board, record, offset );
        for( int k = 24; k < 120; k++ )
            moveCounts[k] = record[pos++] & 0xFF;
        pos = readInts( capturedCounts, record, pos );
        pos = readInts( cellPieceId, record, pos );
        pos = readInts( pieceSquares, record, pos );
        cellCount = readInt( record, pos );
        pos += 4;
        whiteKingSquare = readInt( record, pos );
        pos += 4;
        blackKingSquare = readInt( record, pos );
        pos += 4;
        whiteCastled = readInt( record, pos );
        pos += 4;
        blackCastled = readInt( record, pos );
        pos += 4;
        whiteTimeOffset = readLong( record, pos );
        pos += 8;
        blackTimeOffset = readLong( record, pos );
        pos += 8;
        turnParity = record[pos++] & 0xFF;
        halfmoveClock = record[pos++] & 0xFF;
        // The stored level also becomes settings[0].
        clockHistory[0] = ( byte ) halfmoveClock;
        return pos;
    }

    /**
     * Builds a type-1 record (header, optional start position, then 8 bytes per move) and writes
     * it over recordId unless create is set. Returns false when the store is full or writing
     * fails.
     */
    static final boolean saveGame( final boolean create, final int recordId, final String recordName )
    {
        if( quizMode )
            return savePuzzleRecord( create, recordId, recordName );

        // A new save is refused once the last loadRecords counted 10 type-1 records.
        if( recordId <= 0 && recordCounts[1] >= 10 )
        {
            startTransition( 92, 0, 5000, 4 );
            return false;
        }

        int offset = 0;
        // 115 is the fixed part. Each move adds 4 bytes of move and 4 of time, so 20 moves need
        // 115 + 160 = 275 bytes.
        int mem = 115 + 4 * lastMoveCount;
        mem = mem + 4 * lastMoveCount;
        if( historyBase > 0 )
            mem += stateSize();

        byte[] record = new byte[mem];
        // The leading 10 is above 6, so loadRecords also shows the hour and minute. Type 1 is what
        // loadRecords and the save limit count as a saved game.
        record[offset++] = 10;
        record[offset++] = 1;

        Calendar t = Calendar.getInstance();
        record[offset++] = ( byte ) t.get( Calendar.DATE );
        record[offset++] = ( byte ) ( t.get( Calendar.MONTH ) + 1 );
        record[offset++] = ( byte ) ( t.get( Calendar.YEAR ) % 256 );
        record[offset++] = ( byte ) ( t.get( Calendar.YEAR ) / 256 );
        // Calendar.HOUR is the 12-hour field, 0 to 11, so AM or PM is not kept.
        record[offset++] = ( byte ) t.get( Calendar.HOUR );
        record[offset++] = ( byte ) t.get( Calendar.MINUTE );

        byte[] zeroName = recordName.getBytes();

        for( int k = 0; k < zeroName.length; k++ )
        {
            record[offset++] = zeroName[k];
        }

        // Skips the zero padding that makes the name 15 bytes; a name longer than 15 bytes does
        // not fit this layout.
        offset = packHeader( record, offset + ( 15 - zeroName.length ) );

        // Counts are two little-endian bytes, so only values up to 65535 survive.
        record[offset++] = ( byte ) ( ( lastMoveCount ) & 0xFF );
        record[offset++] = ( byte ) ( ( ( lastMoveCount ) >> 8 ) & 0xFF );
        record[offset++] = ( byte ) ( ( moveIndex ) & 0xFF );
        record[offset++] = ( byte ) ( ( ( moveIndex ) >> 8 ) & 0xFF );

        record[offset++] = ( byte ) ( ( lastMoveCount + historyBase ) & 0xFF );
        record[offset++] = ( byte ) ( ( ( lastMoveCount + historyBase ) >> 8 ) & 0xFF );
        record[offset++] = saveVersion;
        record[offset++] = ( byte ) 1;
        record[offset++] = ( byte ) 0;

        // player name length
        record[offset++] = ( byte ) 3;

        // playerName must hold at least 3 bytes.
        for( int x = 0; x < 3; x++ )
            record[offset++] = playerName[x];

        // Mode and option are kept only from level 10 up; lower levels store two zeros.
        if( saveVersion < 10 )
        {
            record[offset++] = ( byte ) 0;
            record[offset++] = ( byte ) 0;
        }
        else
        {
            record[offset++] = opponentLevel;
            record[offset++] = ( byte ) levelOdd;
        }

        if( historyBase > 0 )
        {
            // Saving to record 1 does not replay the moves, so the game stays where writeState
            // rewound it.
            offset = writeState( record, offset, recordId != 1 );
        }

        for( int k = 0; k < lastMoveCount; k++ )
        {
            record[offset++] = ( byte ) ( ( gameMoves[k] & 0xFF ) );
            record[offset++] = ( byte ) ( ( ( gameMoves[k] ) >>> 8 ) & 0xFF );
            record[offset++] = ( byte ) ( ( ( gameMoves[k] ) >>> 16 ) & 0xFF );
            record[offset++] = ( byte ) ( ( ( gameMoves[k] ) >>> 24 ) & 0xFF );

            record[offset++] = ( byte ) ( ( moveTimes[k] ) & 0xFF );
            record[offset++] = ( byte ) ( ( ( moveTimes[k] ) >> 8 ) & 0xFF );
            record[offset++] = ( byte ) ( ( ( moveTimes[k] ) >> 16 ) & 0xFF );
            record[offset++] = ( byte ) ( ( ( moveTimes[k] ) >> 24 ) & 0xFF );
        }

        try
        {
            RecordStore recordStore = RecordStore.openRecordStore( getText( 1, 30 ), true );
            if( !create )
            {
                recordStore.setRecord( recordId, record, 0, record.length );
            }
            else
            {
                RecordEnumeration enumeration = recordStore.enumerateRecords( null, null, false );
                enumeration.numRecords();
                recordStore.addRecord( record, 0, record.length );
                enumeration.destroy();
            }

            recordStore.closeRecordStore();
            // Reloads the list filtered to saved games, which also refreshes recordCounts for the
            // next limit check.
            loadRecords( 1 );
        }
        catch( Exception e )
        {
            System.gc();
            startTransition( 91, -1, 5000, 19 );
            return false;
        }

        System.gc();

        return true;
    }

	private static final void loadGame(int record) {
		byte[] rec;
		showMessage(getText(1, 90));
		gameOver = false;
		releaseData();
		try {
			RecordStore store = RecordStore.openRecordStore(getText(1, 30),
					true);
			rec = store.getRecord(record);
			store.closeRecordStore();
		} catch (Exception e) {
			rec = null;
		}
		// The store is opened with the create flag, so a missing store is created. A missing
		// record or any store error leaves rec null, and only the bishop table is reset.
		if (rec == null) {
			setupGame(startPosition);
			return;
		}
		// savePuzzleRecord always writes 2 into byte 1, so such records take the short layout read by
		// loadPuzzleRecord. Every other record is parsed below as a full game.
		if (rec[1] == 2) { // record written by savePuzzleRecord
			loadPuzzleRecord(rec, record);
			return;
		}
		quizMode = false;
		setupGame(startPosition);
		int idx = 0;
		byte version = rec[idx++]; // record format version
		idx++;
		idx += 3 * 2;
		// Version 6 headers are two bytes shorter here. Every later field is located from this
		// offset, so the adjustment has to happen before the fixed 15-byte skip.
		if (version == 6)
			idx -= 2;
		idx += 15;
		idx = unpackHeader(rec, idx, true);
		lastMoveCount = rec[idx++] & 0xFF;
		// Counts are 16-bit little-endian: bytes 0x2C, 0x01 give 300. Masking the high byte keeps
		// a negative byte from setting higher bits.
		lastMoveCount |= ((rec[idx++] & 0xFF) << 8) & 0xFF00;
		moveIndex = rec[idx++] & 0xFF;
		moveIndex |= ((rec[idx++] & 0xFF) << 8) & 0xFF00;
		// Version 8 and later store a running total. Subtracting lastMoveCount leaves only the
		// extra entries: a total of 50 with 42 moves gives 8. Only a positive result triggers
		// readState.
		if (version >= 8)
			historyBase = ((rec[idx++] & 0xFF) | (((rec[idx++] & 0xFF) << 8) & 0xFF00))
					- lastMoveCount;
		else
			historyBase = 0;
		if (version >= 9) {
			saveVersion = rec[idx++];
			idx += 3;
			for (int i = 0; i < 3; i++)
				playerName[i] = rec[idx++];
		} else {
			// Before version 9 there are no name fields, so saveVersion takes the version byte and
			// playerName is zeroed.
			saveVersion = version;
			for (int i = 0; i < 3; i++)
				playerName[i] = 0;
		}
		if (version >= 10) {
			opponentLevel = rec[idx++];
			levelOdd = rec[idx++];
		}

		if (historyBase > 0) {
			idx = readState(rec, idx);
		}

		// each move is stored as two little-endian ints
		for (int i = 0; i < lastMoveCount; i++) {
			// Each move takes 8 bytes, so lastMoveCount moves consume 8 × lastMoveCount bytes.
			// Bytes 0x10, 0x27, 0, 0 give 10000. The masks drop the sign extension from byte
			// promotion.
			gameMoves[i] = rec[idx++] & 0xFF;
			gameMoves[i] |= (rec[idx++] << 8) & 0xFF00;
			gameMoves[i] |= (rec[idx++] << 16) & 0xFF0000;
			gameMoves[i] |= (rec[idx++] << 24) & 0xff000000;
			moveTimes[i] = rec[idx++] & 0xFF;
			moveTimes[i] |= (rec[idx++] << 8) & 0xFF00;
			moveTimes[i] |= (rec[idx++] << 16) & 0xFF0000;
			moveTimes[i] |= (rec[idx++] << 24) & 0xff000000;
		}

		openMenu(1);
		resetGame();
		whiteTime = 0L;
		blackTime = 0L;
		if (screenState != CDef.STATE_LOADING)
			screenState = CDef.STATE_PRERUNNING;
		// moveIndex restarts at zero here, while lastMoveCount still holds the number of stored
		// moves.
		moveIndex = 0;
		colorToMove = 0;
		if (gameType == 1)
			humanColor = 0;
		turnParity = 1;
		redoAllMoves();
		int last = -1;
		int count = 0;
		for (int i = 0; i < openingBook.length; ++i)
			if (bookCandidates[i]) {
				++count;
				last = i;
			}
		// A book message is set only when exactly one candidate remains, and last is that
		// candidate's index. bookCandidates must be at least as long as openingBook.
		if (count == 1)
			bookMessage = getText(2, last);
		lastMoveTime = 0L;
		if (lastMoveCount > 0) {
			// moveTimes is an int widened to long, so a negative stored value stays negative.
			lastMoveTime = moveTimes[lastMoveCount - 1];
			gameClock = lastMoveTime;
		}
		System.gc();
	}

	private static final void deleteRecord(int index) {
		try {
			RecordStore store = RecordStore.openRecordStore(getText(1, 30),
					true);
			store.deleteRecord(index);
			store.closeRecordStore();
			// Success is reported only when open, delete and close all succeed. Any failure is
			// ignored silently.
			loadRecords(3);
		} catch (Exception e) {
		}
	}

	private static final boolean savePuzzleRecord(boolean isNew, int index,
			String name) {
		// A new slot (index 0 or below) is refused once recordCounts[2] reaches 10.
		if (index <= 0 && recordCounts[2] >= 10) {
			startTransition(92, 0, 5000, CDef.STATE_PRERUNNING);
			return false;
		}
		int idx = 0;
		final int dataLen = 40;
		byte[] rec = new byte[dataLen];
		// Layout: byte 0 is version 6 and byte 1 is the marker 2 that loadGame routes to
		// loadPuzzleRecord. Bytes 2–16 hold the name, 17 puzzleIndex and 18 puzzleNumber. Bytes 19–26
		// hold puzzleScore and 27–34 quizScore, both big-endian. Bytes 35–38 hold the low 32 bits of
		// whiteTime, and byte 39 stays 0.
		rec[idx++] = 6;
		rec[idx++] = 2;
		// getBytes uses the platform default encoding. The result must fit the 15-byte name slot,
		// or every later field shifts and the array overruns.
		byte[] nameBytes = name.getBytes();
		for (int i = 0; i < nameBytes.length; i++)
			rec[idx++] = nameBytes[i];
		// Pads the name slot to exactly 15 bytes; unused bytes stay 0.
		idx += 15 - nameBytes.length;
		rec[idx++] = (byte) puzzleIndex;
		rec[idx++] = (byte) puzzleNumber;
		rec[idx++] = (byte) ((puzzleScore >> 56) & 0xff);
		rec[idx++] = (byte) ((puzzleScore >> 48) & 0xff);
		rec[idx++] = (byte) ((puzzleScore >> 40) & 0xff);
		rec[idx++] = (byte) ((puzzleScore >> 32) & 0xff);
		rec[idx++] = (byte) ((puzzleScore >> 24) & 0xff);
		rec[idx++] = (byte) ((puzzleScore >> 16) & 0xff);
		rec[idx++] = (byte) ((puzzleScore >> 8) & 0xff);
		rec[idx++] = (byte) (puzzleScore & 0xff);
		rec[idx++] = (byte) ((quizScore >> 56) & 0xff);
		rec[idx++] = (byte) ((quizScore >> 48) & 0xff);
		rec[idx++] = (byte) ((quizScore >> 40) & 0xff);
		rec[idx++] = (byte) ((quizScore >> 32) & 0xff);
		rec[idx++] = (byte) ((quizScore >> 24) & 0xff);
		rec[idx++] = (byte) ((quizScore >> 16) & 0xff);
		rec[idx++] = (byte) ((quizScore >> 8) & 0xff);
		rec[idx++] = (byte) (quizScore & 0xff);
		rec[idx++] = (byte) ((whiteTime >> 24) & 0xff);
		rec[idx++] = (byte) ((whiteTime >> 16) & 0xff);
		rec[idx++] = (byte) ((whiteTime >> 8) & 0xff);
		rec[idx++] = (byte) (whiteTime & 0xff);

		try {
			RecordStore store = RecordStore.openRecordStore(getText(1, 30),
					true);
			if (!isNew) {
				store.setRecord(index, rec, 0, rec.length);
			} else {
				store.enumerateRecords(null, null, false);

				store.addRecord(rec, 0, rec.length);

			}
			store.closeRecordStore();
			loadRecords(2);
		} catch (Exception e) {
			rec = null;
			System.gc();
			startTransition(91, -1, 5000, CDef.STATE_SAVEGAME0);
			return false;
		}
		rec = null;
		System.gc();
		return true;
	}

	private static final void loadPuzzleRecord(byte[] data, int index) {
		int idx = 0;
		byte version = data[idx++]; // record format version
		idx++;
		idx += 15; // space reserved for the name
		// Reading starts at offset 17, after version, marker and the 15-byte name, matching
		// savePuzzleRecord.
		puzzleIndex = data[idx++] & 0xff;
		puzzleNumber = data[idx++];
		puzzleScore = 0;
		for (int i = 0; i < 8; i++)
			puzzleScore = (puzzleScore << 8) + (data[idx++] & 0xff);
		quizScore = 0;
		for (int i = 0; i < 8; i++)
			quizScore = (quizScore << 8) + (data[idx++] & 0xff);
		// The four bytes savePuzzleRecord took from whiteTime are read back here into resumedPuzzleTime.
		resumedPuzzleTime = 0;
		for (int i = 0; i < 4; i++)
			resumedPuzzleTime = (resumedPuzzleTime << 8) + (data[idx++] & 0xff);
		data = null;
		System.gc();
		quizMode = true;
		setupPuzzle(puzzleIndex);
	}

	private static final void drawListBox(int x, int y, int w, int h,
			int topLine, int bottomLine, boolean windowMode) {
		boolean fullInfo = true;
		int maxRows;
		int lbState;
		// The listed phases show five rows and highlight when dialogState is 1. Other phases show
		// three rows and highlight when dialogState is 2.
		switch (screenState) {
		case CDef.STATE_LOADSTATUS:
		case CDef.STATE_LOADSTATUS_CG1:
			maxRows = 5;
			lbState = 1;
			break;
		case CDef.STATE_DELETEGAME:
			maxRows = 5;
			lbState = 1;
			break;
		default:
			maxRows = 3;
			lbState = 2;
			break;
		}
		graphics.setColor(0xFF0031B5);
		graphics.drawLine(x + 1, y, x + w - 1, y);
		graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
		graphics.drawLine(x + 1, topLine, x + w - 1, topLine);
		graphics.drawLine(x + 1, bottomLine, x + w - 1, bottomLine);
		graphics.drawLine(x, y + 1, x, y + h - 2);
		graphics.drawLine(x + w, y + h - 2, x + w, y + 1);
		if (windowMode) {
			graphics.setColor(0xFF0063FF);
			graphics.fillRect(x + 1, y + 1, w - 1, topLine - y - 1);
			graphics.fillRect(x + 1, bottomLine + 1, w - 1, y + h - bottomLine - 2);
		}
		if (topLine != bottomLine) {
			int arrowY;
			// scroll-up arrow
			if ((screenState != CDef.STATE_SAVEGAME && entryCount > 1) || (screenState == CDef.STATE_SAVEGAME && pageOffset != 0)) {
				// In phase 20 the up arrow depends on pageOffset. Other phases show both arrows
				// whenever entryCount exceeds 1.
				graphics.setColor(0xFF0031B5);
				// Four lines widening 1, 3, 5 and 7 pixels draw the tip first; the down arrow
				// reverses the order.
				arrowY = y + 2;
				graphics.drawLine(x + w / 2, arrowY, x + w / 2, arrowY);
				arrowY++;
				graphics.drawLine(x + w / 2 - 1, arrowY, x + w / 2 + 1, arrowY);
				arrowY++;
				graphics.drawLine(x + w / 2 - 2, arrowY, x + w / 2 + 2, arrowY);
				arrowY++;
				graphics.drawLine(x + w / 2 - 3, arrowY, x + w / 2 + 3, arrowY);
			}
			// scroll-down arrow
			if ((screenState != CDef.STATE_SAVEGAME && entryCount > 1)
					|| (screenState == CDef.STATE_SAVEGAME && entryCount > maxRows - 1
							&& dialogState < entryCount && entryCount > pageOffset
							+ maxRows)) {
				graphics.setColor(0xFF0031B5);
				arrowY = bottomLine + 1 + 1;
				graphics.drawLine(x + w / 2 - 3, arrowY, x + w / 2 + 3, arrowY);
				arrowY++;
				graphics.drawLine(x + w / 2 - 2, arrowY, x + w / 2 + 2, arrowY);
				arrowY++;
				graphics.drawLine(x + w / 2 - 1, arrowY, x + w / 2 + 1, arrowY);
				arrowY++;
				graphics.drawLine(x + w / 2, arrowY, x + w / 2, arrowY);
			}
			if (fullInfo && classicMode)
			{
				int infoY = y + h + 12;
				drawItemText(getText(1, 78), x, infoY, 6, 1);
				infoY += 14;
				drawItemText(getText(1, 79), x, infoY, 6, 1);
				infoY += 14;
				drawItemText(getText(1, 80), x, infoY, 6, 1);
			}
			// Draws at most maxRows entries starting at pageOffset. Since row equals i -
			// pageOffset, cursorOffset and that expression address the same 14-pixel slot starting
			// at y + 7.
			for (int row = 0, i = pageOffset; i < entryCount && row != maxRows; ++i, ++row) {
				if (row == cursorOffset && dialogState == lbState) {
					graphics.setColor(0xFFFFFFFF);
					graphics
							.fillRect(x, y + 2 + 5 + 14 * cursorOffset, w,
									14);
					graphics.setColor(0xFF0031B5);
					graphics
							.drawRect(x, y + 2 + 5 + 14 * cursorOffset, w,
									14);
					if (fullInfo)
					{
						if (!classicMode) {
							bodyFont.SetCurrentPalette(6);
							bodyFont.DrawString(graphics, cStrMgr
									.StringFromByteArray(recordNames[i]), x + 12, y + 2 + 7
									+ 14 * (i - pageOffset) + 1, 0);
							if (recordTypes[i] == 2)
								bodyFont.DrawString(graphics, getText(1, 32)
										.substring(0, 1), x + w, y + 2 + 7
										+ 14 * (i - pageOffset) + 1, 8);
							if (recordTypes[i] == 1) {
								// Details go below the box from y + h + 12, one 14-pixel line
								// each, with values at x + 56.
								int infoY = y + h + 12;
								drawItemText(getText(1, 34), x + 0, infoY, 6, 1);
								drawItemText(cStrMgr
										.StringFromByteArray(recordDates[i]), x + 56, infoY,
										6, 1);
								infoY += 14;
								if (maxRows == 5) {
									drawItemText(getText(1, 35), x + 0, infoY, 6, 1);
									drawItemText(recordMoveCounts[i] + "", x + 56, infoY,
											6, 1);
									infoY += 14;
									if (recordOpponents[i] != 0) {
										drawItemText(getText(1, 37), x + 0, infoY, 6,
												1);
										// Negative flags use text 38. A positive flag n selects
										// table 0 entry 62 + n, so flag 1 maps to 63.
										drawItemText(
												recordOpponents[i] < 0 ? getText(1, 38)
														: getText(0,
																63 + recordOpponents[i]
																		- 1), x + 56,
												infoY, 6, 1);
										infoY += 14;
										if (recordOpponents[i] > 0) {
											drawItemText(getText(1, 39), x + 0, infoY,
													6, 1);
											drawItemText(recordTimeLimits[i] <= 0 ? getText(
													1, 48) : (recordTimeLimits[i] + ""
													+ getText(1,
															recordTimeLimits[i] > 1 ? 47
																	: 46)), x + 56,
													infoY, 6, 1);
											infoY += 14;
										}
									}
								} else if (maxRows != 5 && recordOpponents[i] != 0) {
									drawItemText(getText(1, 37), x + 0, infoY, 6, 1);
									drawItemText(
											(recordOpponents[i] < 0 ? getText(1, 38)
													: getText(0, 63
															+ recordOpponents[i] - 1))
													+ (recordOpponents[i] < 0 ? ""
															: (", " + (recordTimeLimits[i] <= 0 ? (getText(
																	1, 48)
																	.substring(0, 3) + ".")
																	: (recordTimeLimits[i] + "\"")))),
											x + 56, infoY, 6, 1);
									infoY += 14;
								} else {
									drawItemText(getText(1, 35), x + 0, infoY, 6, 1);
									drawItemText(recordMoveCounts[i] + "", x + 56, infoY,
											6, 1);
									infoY += 14;
								}
							} else {
								int infoY = y + h + 12;
								drawItemText(getText(1, 87), x + 0, infoY, 6, 1);
								infoY += 14;
								drawItemText(getText(1, 23), x + 0, infoY, 6, 1);
								infoY = y + h + 12;
								drawItemText(recordLevels[i] + "/" + 10,
										x + 56, infoY, 6, 1);
								infoY += 14;
								drawItemText(recordTimes[i] + "", x + 56, infoY, 6, 1);
								infoY += 14;
							}
						} else {
							bodyFont.SetCurrentPalette(6);
							bodyFont.DrawString(graphics, cStrMgr
									.StringFromByteArray(whitePlayers[i])
									+ "-"
									+ cStrMgr.StringFromByteArray(blackPlayers[i]),
									x + 2, y + 2 + 7 + 14
											* (i - pageOffset) + 1, 0);
							int infoY = y + h + 12;
							drawItemText(cStrMgr.StringFromByteArray(whitePlayers[i]),
									x + 50, infoY, 6, 1);
							drawItemText(cStrMgr.StringFromByteArray(blackPlayers[i]),
									x + 50, infoY + 14, 6, 1);
							drawItemText(cStrMgr.StringFromByteArray(gameResults[i]),
									x + 50, infoY + 2 * 14, 6, 1);

						}
					}
				} else {
					graphics.setColor(0xFF0063FF);
					graphics.fillRect(x, y + 2 + 5 + 14 * (i - pageOffset),
							w, 14);
					graphics.setColor(0xFF0031B5);
					graphics.drawRect(x, y + 2 + 5 + 14 * (i - pageOffset),
							w, 14);
					if (!classicMode) {
						bodyFont.SetCurrentPalette(0);
						bodyFont.DrawString(graphics, cStrMgr
								.StringFromByteArray(recordNames[i]), x + 12, y + 2 + 7 + 4
								+ 14 * (i - pageOffset) + 1,
								6);
						if (recordTypes[i] == 2)
							bodyFont.DrawString(graphics, getText(1, 32)
									.substring(0, 1), x + w, y + 2 + 7 + 4
									+ 14 * (i - pageOffset) + 1, 10);
					} else {
						bodyFont.SetCurrentPalette(0);
						bodyFont.DrawString(graphics, cStrMgr
								.StringFromByteArray(whitePlayers[i])
								+ "-"
								+ cStrMgr.StringFromByteArray(blackPlayers[i]), x + 2,
								y + 2 + 7 + 4 + 14 * (i - pageOffset) + 1,
								6);
					}
				}
			}
		}
	}

	private final void drawAboutPage(int headerText, int dataText, int x, int y,
			int alignment) {
		drawBackground();
		if (headerText >= 0) {
			if (headerText == 96)
				titleFont.SetCurrentPalette(1);
			else
				titleFont.SetCurrentPalette(0);
			titleFont.DrawPage(graphics, getText(1, headerText), 88,
					20, 1);
		}
		bodyFont.SetCurrentPalette(2);

		bodyFont.DrawPage(graphics, getText(1, dataText), x, y,
				alignment);
		if (dataText == 97) {
			bodyFont.DrawString(graphics, appVersion, 123, 71, 8);
		}
		// With a single page, currentPage 0 takes the first branch, so the last-page keys never
		// show.
		if (currentPage == 0) {
			drawSoftKeys(83, 3);
		} else if (currentPage == pageCount - 1) {
			drawSoftKeys(5, 84);
		} else {
			drawSoftKeys(83, 84);
		}
	}

	private final void drawSectionsPage(int pageText, int table, int titleIndex,
			int pages, int x, int y, int lineHeight) {
		int posY = 20;
		int offset = 0;
		drawBackground();
		String titleText = getText(table, titleIndex);
		// A title with a line break is raised 7 pixels, half the 14-pixel line step.
		if (titleText.indexOf('\n') >= 0) {
			offset = 7;
		}
		titleFont.SetCurrentPalette(0);
		titleFont.drawParagraph(graphics, titleText, 88, posY - offset, 14,
				1);
		statusText = getText(1, pageText + currentPage);
		int lineY = 48;
		// statusText must contain at least one line break. The loop body runs before the check,
		// and with none substring(0, -1) throws.
		int index = statusText.indexOf('\n');
		String line = "";
		String remaining = statusText;
		do {
			line = remaining.substring(0, index);
			remaining = remaining.substring(index + 1);
			// A line holding only "~" is replaced by the user name label.
			if (line.compareTo("~") == 0) {
				line = getText(1, 64) + ": " + appVersion;
			}
			bodyFont.SetCurrentPalette(2);
			bodyFont.DrawString(graphics, line, x, lineY, y);
			index = remaining.indexOf('\n');
			lineY += lineHeight;
		} while (index != -1);
		bodyFont.SetCurrentPalette(2);
		bodyFont.DrawString(graphics, remaining, x, lineY, y);
		if (pageText == 107 && currentPage == 0) {
			sprites[4].PaintFrame(graphics, 0, 15 + 120, 65 + 80, 0);
			sprites[4].PaintFrame(graphics, 3, 3 + 96, 65 + 96, 0);
		}
		if (currentPage == 0) {
			drawSoftKeys(83, 3);
		} else if (currentPage == pages - 1) {
			drawSoftKeys(5, 84);
		} else {
			drawSoftKeys(83, 84);
		}
	}

	private final void drawHelpPage(int headerText) {
		int entry = 0, columnX;
		String entryText;
		drawBackground();
		statusText = getText(1, headerText + currentPage);
		columnX = 54;
		int rowY = 68;
		// The text must hold at least three '%' separators: title, subtitle, then entries. Fewer
		// makes substring throw.
		int separator = statusText.indexOf('%');
		String headerTitle = statusText.substring(0, separator);
		String remaining = statusText.substring(separator + 1);
		bodyFont.SetCurrentPalette(2);
		titleFont.SetCurrentPalette(0);
		titleFont.DrawString(graphics, headerTitle, 88, 20, 1);
		separator = remaining.indexOf('%');
		headerTitle = remaining.substring(0, separator);
		remaining = remaining.substring(separator + 1);
		titleFont.DrawString(graphics, headerTitle, 88, 36, 1);
		separator = remaining.indexOf('%');
		// entries alternate between a left and a right column
		do {
			entryText = remaining.substring(0, separator);
			remaining = remaining.substring(separator + 1);
			if (entryText.compareTo("~") == 0) {
				entryText = getText(1, 64) + ": " + appVersion;
			}
			// Even entries sit at x 54 and odd ones at x 62. The row advances after each odd
			// entry, so entries pair up on one 14-pixel row.
			if ((entry & 0x01) == 0)
				bodyFont.DrawString(graphics, entryText, columnX, rowY,
						8);
			else
				bodyFont.DrawString(graphics, entryText, columnX + 8, rowY,
						4);
			separator = remaining.indexOf('%');
			if ((entry & 0x01) == 1)
				rowY += 14;
			++entry;
		} while (separator != -1);
		bodyFont.SetCurrentPalette(2);
		if ((entry & 0x01) == 0) {
			bodyFont.DrawString(graphics, remaining, columnX, rowY, 8);
		} else {
			bodyFont.DrawString(graphics, remaining, columnX + 8, rowY, 4);
		}
		if (currentPage == 0) {
			drawSoftKeys(83, 3);
		} else if (currentPage == 4) {
			drawSoftKeys(5, 84);
		} else {
			drawSoftKeys(83, 84);
		}
	}

	private final void drawPromotionPage() {
		drawBackground();
		int y = 0;
		int h = 20;
		titleFont.SetCurrentPalette(0);
		titleFont.DrawString(graphics, getText(1, 40), 88, y + 3,
				1);
		y += h + 10;
		bodyFont.SetCurrentPalette(0);
		bodyFont.DrawString(graphics, getText(1, 41), 88, y + 3,
				1);
		y += h + 10;
		for (int i = 0; i < 4; i++) {
			// The entry equal to promotionChoice is drawn in style 2 to mark the current choice.
			drawItemText(getText(1, 42 + i), 88, y, 3, i == promotionChoice ? 2 : 1);
			y += 16;
		}
		drawSoftKeys(-1, 4);
	}

  
  
  private static final void drawItemText(String text, int x, int y, int anchor, int style) {
    switch (style) {
    case 1:
      bodyFont.SetCurrentPalette(0);
      bodyFont.DrawString(graphics, text, x, y, anchor);
      break;
    case 2:
      int spaceIndex = 0;
      // Only horizontally centred text is measured for wrapping; any other anchor clears the
      // two-line state.
      if ((anchor & 0x1) != 0) {
        titleFont.UpdateStringSize(text);
        // Too wide for one line: split at the last space
        if (cSprite._text_w > 172 
            && (spaceIndex = text.lastIndexOf(32)) > 0) {
          // A change of the two-line state sets needsRedraw so paintMenu lays the menu out again.
          if (!itemWrapped) {
            needsRedraw = true;
            itemWrapped = true;
            y += 8;
          }
        } else {
          if (itemWrapped) {
            needsRedraw = true;
          }

          itemWrapped = false;
        }
      } else {
        if (itemWrapped) {
          needsRedraw = true;
        }

        itemWrapped = false;
      }

      if (itemWrapped) {
        y += 8;
      }

      // Nine rows, y - 3 to y + 5, alternate between two blues to form the band behind the text.
      for (int offset = -3; offset <= 5; offset++) {
        graphics.setColor((offset & 0x1) == 1 ? -16776961 : -16777056);
        graphics.drawLine(0, y + offset, 176, y + offset);

      }

      titleFont.SetCurrentPalette(2);
      // itemWrapped is true here only when this call found spaceIndex, since every other path
      // clears it.
      if (itemWrapped) {
        // The BOTTOM and TOP anchors put the part before the space just above y and the rest just
        // below it.
        titleFont.DrawString(graphics, text.substring(0, spaceIndex), x, y - 1, 0x1 | 0x20);
        titleFont.DrawString(graphics, text.substring(spaceIndex + 1), x, y + 1, 0x1 | 0x10);
      } else {
        titleFont.DrawString(graphics, text, x, y, anchor);
      }
      break;
      
    case 3:
      bodyFont.SetCurrentPalette(3);
      bodyFont.DrawString(graphics, text, x, y, anchor);
    }
  }

 
  private static final void drawValueBox(String text, int y, 
      int style) {
    int frameColor = -16776961;
    int fillColor = -16764491;
    int textStyle = 0;
    if (style == 2) {
      frameColor = -16777216;
      fillColor = -1;
      textStyle = 6;
    } else if (style == 3) {
      frameColor = -16777056;
      fillColor = -16764491;
      textStyle = 3;
    }

    y++;
    graphics.setColor(fillColor);
    // The box spans x 24 to 151 with the text centred at 88, the middle of the 176-wide screen.
    graphics.fillRect(25, y, 102 - 1 + 25, 13);
    graphics.setColor(frameColor);
    graphics.drawRect(24, y - 1, 102 + 25, 13 + 1);
    drawLeftArrow(10, y, 13, frameColor, fillColor);
    drawRightArrow(8 + 157, y, 13, frameColor, fillColor);
    bodyFont.SetCurrentPalette(textStyle);
    bodyFont.DrawString(graphics, text, 88, y + 6, 3);

  }

  
  private static final void drawLeftArrow(int x, int y, int size, int frameColor, int fillColor) {
    graphics.setColor(fillColor);
    // Fills the triangle column by column from the tip back to the base at x + size - 2; size 13
    // puts the tip 7 pixels left of the base.
    for (int step = (size + 1) / 2; step >= 0; step--) {
      graphics.drawLine(x + size - 2 - step, y - 1 + step, x + size - 2 - step, y + size - step);

    }

    graphics.setColor(frameColor);
    graphics.drawLine(x + size - 1, y - 1, x + size - 1, y + size);

    graphics.drawLine(x + size - 2, y - 1, x + size - 2 - ((size + 1) / 2), y - 1 + ((size + 1) / 2));

    graphics.drawLine(x + size - 2, y + size, x + size - 2 - ((size + 1) / 2), y + size - ((size + 1) / 2));

  }

  private static final void drawRightArrow(int x, int y, int size, int frameColor, int fillColor) {
    graphics.setColor(fillColor);
    for (int step = (size + 1) / 2; step >= 0; step--) {
      graphics.drawLine(x - size + 2 + step, y - 1 + step, x - size + 2 + step, y + size - step);

    }

    graphics.setColor(frameColor);
    graphics.drawLine(x - size + 1, y - 1, x - size + 1, y + size);

    graphics.drawLine(x - size + 2, y - 1, x - size + 2 + ((size + 1) / 2), y - 1 + ((size + 1) / 2));

    graphics.drawLine(x - size + 2, y + size, x - size + 2 + ((size + 1) / 2), y + size - ((size + 1) / 2));
  }

  private final void paintMenu() {
    if (!needsRedraw) {
      return;
    }
    do {
      // Cleared before each pass; drawItemText sets it again when an item switches between one and
      // two lines, and the loop then repaints the whole menu with the new layout.
      needsRedraw = false;
      drawBackground();
      int y = 14;
      for (int item = 0; item < menuItems[menuIndex].length; item++) {
        byte code = menuItems[menuIndex][item];
        if (item == 0) {
          if (itemIndex == item) {
            graphics.setColor(-16777056);
            for (int line = 4; line <= 10; line += 2) {
              graphics.drawLine(16, y + line, 176 - 17,y + line);

            }

            graphics.setColor(-16776961);
            for (int line = 5; line <= 9; line += 2) {
              graphics.drawLine(16, y + line, 176 - 17,y + line);

            }

            graphics.drawRect(16, y + 3, 176 - 33, 8);
          }

          if (menuIndex != 1 && menuIndex != 6) {
            int frameColor;
            int fillColor;
            if (itemIndex == item) {
              frameColor = -16776961;
              fillColor = -1;
            } else {
              frameColor = -16777056;
              fillColor = -8925970;
            }

            drawLeftArrow(8, y + 4, 7, frameColor, fillColor);
            drawRightArrow(8 + 159, y + 4, 7, frameColor, fillColor);
          }

          titleFont.SetCurrentPalette(itemIndex == item ? 2 : 1);
          String title = getText(0, code);
          titleFont.UpdateStringSize(title);
          if (cSprite._text_w >= 153) {
            // Find the first space after which the rest fits on one line
            int space;
            // Searches forward for the first space whose remainder is narrower than 153; if none
            // is found the title is drawn on one line.
            for (space = title.indexOf(32); space > 0; space = title.indexOf(32, space + 1)) {
              titleFont.UpdateStringSize(title.substring(space + 1));
              if (cSprite._text_w < 153) {
                break;
              }
            }

            if (space > 0) {
              titleFont.DrawString(graphics, title.substring(0, space), 88, y + 5, 0x1 | 0x20);
              titleFont.DrawString(graphics, title.substring(space + 1), 88, y + 7, 0x1 | 0x10);
            } else {
              titleFont.DrawString(graphics, title, 88, y, 0x1);
            }
          } else {
            titleFont.DrawString(graphics, title, 88, y, 0x1);
          }

          if (itemWrapped) {
            y -= 8;
          }

          y += 20 + 20;
        } else {
          int style = itemIndex == item ? 2 : 1;
          if (menuDisabled[menuIndex][item]) {
            style = 3;
          }

          switch (code) {
          case 11: {
            String label;
            if (classicMode || quizMode || historyBase == 0 || moveIndex < 2) {
              label = getText(0, code);
            } else {
              label = new StringBuffer().append(getText(1, 72)).append(moveIndex).append(getText(1, 73)).toString();

            }

            drawItemText(label, 88, y, 3, style);
            y += 16;
            // A wrapped selected item gets 16 extra pixels only on a pass with no repaint pending,
            // since a pending repaint lays the menu out again.
            if (itemWrapped && style == 2 && !needsRedraw) {
              y += 16;
            }
            break;
          }
          case 21:
          case 22:
          case 23:
            drawItemText(getText(0, 18), 88, y, 3, style);
            y += 9;
            if (itemWrapped && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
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
            drawItemText(getText(0, 19), 88, y, 3, style);
            y += 9;
            if (itemWrapped && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 35:
          case 36:
            drawItemText(getText(0, 20), 88, y, 3, style);
            y += 9;
            if (itemWrapped && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 37:
          case 38:
            drawItemText(getText(0, 46), 88, y, 3, style);
            if (itemWrapped && style == 2
                && !needsRedraw) {
              y += 16;
            }
            y += 9;
            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 48:
          case 49:
          case 50:
            drawItemText(getText(0, 41), 88, y, 3, style);
            y += 9;
            if (itemWrapped && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 51:
          case 52:
            drawItemText(getText(0, 42), 88, y, 3, style);
            y += 9;
            if (itemWrapped && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 57: {
            drawItemText(getText(0, code), 88, y, 3, style);
            y += 9;
            if (itemWrapped && style == 2 && !needsRedraw) {
              y += 16;
            }

            // Item 3 holds a code from 63 to 73, giving 11 groups of 9 scores that fill the 99
            // entries; code 64 with menuTimeStep 1 reads entry 10.
            short score = levelTable[9 * (menuItems[menuIndex][3] - 63) + menuTimeStep];
            String label = getText(1, 48);
            // -1 keeps the text for no score; a score of exactly 1 uses text 46, any other uses
            // text 47.
            if (score != -1) {
              label = score != 1 ? new StringBuffer().append(score).append(getText(1, 47)).toString() : new StringBuffer().append(score).append(getText(1, 46)).toString();

            }

            drawValueBox(label, y, style);
            y += 12 + 8 + 6;
            break;
          }
          case 58:
          case 59:
            drawItemText(getText(0, 54), 88, y, 3, style);
            y += 9;
            if (itemWrapped && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 61:
          case 62:
            drawItemText(getText(0, 55), 88, y, 3, style);
            y += 9;
            if (itemWrapped && style == 2  && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 63:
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
            drawItemText(getText(0, 56), 88, y, 3, style);
            y += 9;
            if (itemWrapped && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 74:
          case 75:
          case 76:
          case 77:
          case 78:
          case 79:
          case 80:
            if (menuIndex == 6) {
              drawItemText(getText(0, code), 88, y, 3, style);
              y += 16;
            } else {
              drawItemText(getText(0, 74), 88, y, 3, style);
              y += 9;
              if (itemWrapped && style == 2 && !needsRedraw) {
                y += 16;
              }

              drawValueBox(getText(0, code), y, style);
              y += 12 + 8 + 6;
            }
            break;
          default:
            drawItemText(getText(0, code), 88, y, 3, style);
            y += 16;
            if (itemWrapped && style == 2 && !needsRedraw) {
              y += 16;
            }
          }
        }
      }

      } while (needsRedraw);
    // Menu 6 shows only the left label, menu 1 has its own pair, all others show texts 3 and 4.
    if (menuIndex == 6) {
      drawSoftKeys(-1, 4);
    } else if (menuIndex == 1) {
      drawMenuSoftKeys();
    } else {
      drawSoftKeys(3, 4);
    }
  }

  private static final void drawMenuSoftKeys() {
    bodyFont.SetCurrentPalette(0);
    bodyFont.DrawString(graphics, getText(1, 3), 174, 208 - 2, 0x8 | 0x20);

    bodyFont.SetCurrentPalette(9);
    bodyFont.DrawString(graphics, getText(1, 6), 2, 208 - 2, 0x4 | 0x20);

  }

  private static final void drawSoftKeys(int rightLabel, int leftLabel) {
    bodyFont.SetCurrentPalette(0);
    // A negative index leaves that soft key blank.
    if (leftLabel >= 0) {
      bodyFont.DrawString(graphics, getText(1, leftLabel), 2, 208 - 2, 0x4 | 0x20);

    }

    if (rightLabel >= 0) {
      bodyFont.DrawString(graphics, getText(1, rightLabel), 174, 208 - 2, 0x8 | 0x20);

    }

  }

  private static final void switchSide() {
    // Alternates between 0 and 1 and clears any partial input.
    humanColor = (byte) ((humanColor + 1) % 2);
    resetInput();
  }

  private static final void resetInput() {
    selectedSquare = -1;
    lastSelectedSquare = -1;
    inputBuffer = "";
  }

  // Turns the screen grey, 16 rows at a time
  private static final void dimScreen() {
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    short[] pixels = new short[176 * 16];
    // 13 strips of 16 rows cover all 208 rows, so the buffer stays at 176 * 16 = 2816 shorts.
    for (int strip = 0; strip < 13; strip++) {
      directGraphics.getPixels(pixels, 0, 176, 0, strip * 16, 176, 16, DirectGraphics.TYPE_USHORT_444_RGB);

      for (int index = 0; index < 176 * 16; index++) {
        int grey = pixels[index];
        // Pixels are read in the 444 format, four bits each for red, green and blue; the nibbles
        // are averaged, so 0x0F30 gives (0 + 3 + 15) / 3 = 6.
        grey = ((grey & 15) + ((grey & 240) >> 4) + ((grey & 3840) >> 8)) / 3;
        // The grey nibble is copied into all three colour fields and the top four bits are set, so
        // 6 becomes 0xF666.
        pixels[index] = (short) (grey | (grey << 4) | (grey << 8) | 61440);

      }

      directGraphics.drawPixels(pixels, false, 0, 176, 0, strip * 16, 176, 16, 0, DirectGraphics.TYPE_USHORT_444_RGB);

    }

    // The corner box or the left soft key is drawn only for menu kinds outside this list and only
    // while no dialog text is set.
    if (screenState != CDef.STATE_QUIZ_INTRO && screenState != CDef.STATE_ENDGAME && screenState != CDef.STATE_GAME_MESSAGE 
        && screenState != CDef.STATE_LOADSTATUS_CG1 && screenState != CDef.STATE_LOADSTATUS_CG2
        && dialogText == null) {
      if (screenState != CDef.STATE_SAVECONFIRM0 && screenState != CDef.STATE_DELETECONFIRM0) {
        graphics.setColor(-16764491);
        graphics.fillRect(176 - 10, 208 - 8, 10, 8);
        graphics.setColor(-7100417);
        graphics.drawRect(176 - 10, 208 - 8, 10, 8);
        graphics.setColor(-1);
        graphics.drawLine(176 - 7, 208 - 5, 176 - 3, 208 - 5);
        graphics.drawLine(176 - 6, 208 - 4, 176 - 4, 208 - 4);
        graphics.drawLine(176 - 5, 208 - 3, 176 - 5, 208 - 3);

      } else {
        drawSoftKeys(-1, 4);
      }
    }
  }

  private static final void showMessage(String message) {
    dimScreen();
    int lines = 1;
    for (int newline = message.indexOf(10); newline >= 0; 
      newline = message.indexOf(10, newline + 1)) {
      lines++;
    }

    // The box grows 32 pixels per extra line: two lines give top 52 and bottom 124.
    int top = 88 - 16 * (lines - 1) - 20;
    int bottom = 88 + 16 * (lines - 1) + 20;
    drawTitleBar(top, bottom);

    cSprite textFont = titleFont;
    titleFont.SetCurrentPalette(2);
    int end = -1;
    // A first pass measures each line; if any line is wider than 168, every line is drawn with the
    // body font instead.
    for (int line = 0; line < lines; line++) {
      int start = end + 1;
      end = message.indexOf(10, start);
      if (end == -1) {
        end = message.length();
      }

      // Empty lines are skipped but still take up a row.
      if (end > start) {
        textFont.SetSubString(start, end);
        textFont.UpdateStringSize(message);
        textFont.SetSubString(-1, -1);
        // A line too wide for the title font: use the body font instead
        if (cSprite._text_w > 168) {
          textFont = bodyFont;
          bodyFont.SetCurrentPalette(0);
          break;
        }
      }
    }

    end = -1;
    for (int line = 0; line < lines; line++) {
      int start = end + 1;
      end = message.indexOf(10, start);
      if (end == -1) {
        end = message.length();
      }

      if (end > start) {
        textFont.SetSubString(start, end);
        // Lines are 16 pixels apart and centred on 88: three lines sit at 72, 88 and 104.
        textFont.DrawString(graphics, message, 88, 88 - (lines - 1) * 16 / 2 + line * 16, 0x1 | 0x2);

      }

    }

    // Clears the range so later draws use the whole string.
    textFont.SetSubString(-1, -1);
  }

  private final void drawBackground() {
    if (menuBackground == null) {
      menuBackground = Image.createImage(176, 208);
      for (int row = 0; row < 8; row++) {
        // Built only once into a cached 176 x 208 image from eight frames 26 pixels apart.
        sprites[1].PaintFrame(menuBackground.getGraphics(), row, 0, row * (208 / 8), 0);

      }

    }

    graphics.drawImage(menuBackground, 0, 0, 0);
  }

  // Squares are on a 12-wide board starting at 26; the table is indexed by both squares as 0..63
  private static final int getHistory(int from, int to) {
    from -= 13 * 2;
    // Each 12-wide row becomes 8 squares: square 38 gives 12, then 8 * 1 + 0 = 8; square 117 gives
    // 91, then 8 * 7 + 7 = 63.
    from = 8 * (from / 12) + from % 12;
    to -= 13 * 2;
    to = 8 * (to / 12) + to % 12;
    // The table is read as from + to * 64, so it needs 64 * 64 = 4096 entries; with square 117 at
    // both ends the index is 63 + 63 * 64 = 4095.
    return historyTable[from + (to << 6)];
  }

  private static final void addHistory(int from, int to, int amount) {
    from -= 13 * 2;
    from = 8 * (from / 12) + from % 12;
    to -= 13 * 2;
    to = 8 * (to / 12) + to % 12;
    // Same mapping as getHistory; the sum is narrowed to a short, so an entry past 32767 wraps.
    historyTable[from + (to << 6)] += (short) amount;
  }

  // Kinds 1 to 4 require that none of three squares is attacked
  private static final boolean isMoveLegal(JMove move) {
    switch (move.castled) {
    case 0:
      // In quiz mode with drill kind 6 or 0 the move is accepted without testing any square.
      if (quizMode && (drillKind == 6 
          || drillKind == 0)) {
        return true;
        
      } else if (1 == turnParity % 2) {
        if (isAttacked(blackKingSquare, 1)) {
          return false;
        }
      } else {
        if (isAttacked(whiteKingSquare, 0)) {
          return false;
        }
      }
      return true;
    case 1:
      // With the 12-wide layout, squares 30 to 32 are columns 4 to 6 of the first row, and 28 to
      // 30 below are columns 2 to 4.
      if (isAttacked(30, 0)) {
        return false;
      } else if (isAttacked(31, 0)) {
        return false;
      } else if (isAttacked(32, 0)) {
        return false;
      }
      return true;
    case 2:
      if (isAttacked(30, 0)) {
        return false;
      } else if (isAttacked(29, 0)) {
        return false;
      } else if (isAttacked(28, 0)) {
        return false;
      }
      return true;
    case 3:
      // Squares 112 to 116 are columns 2 to 6 of the last row, checked with 1 instead of 0.
      if (isAttacked(114, 1)) {
        return false;
      } else if (isAttacked(115, 1)) {
        return false;
      } else if (isAttacked(116, 1)) {
        return false;
      }
      return true;
    case 4:
      if (isAttacked(114, 1)) {
        return false;
      } else if (isAttacked(113, 1)) {
        return false;
      } else if (isAttacked(112, 1)) {
        return false;
      }
      return true;
    }
    // Any other kind is rejected.
    return false;
  }

    private static final int generateMoves(int base, int count) {

        // --- Juegan las blancas ---
        if (turnParity != 0) {
            // Returns the updated move count. base is handed to the helpers as the base index
            // into JMove.move_table, and count is the running count there. Only piece-list slots
            // 1..cellCount are scanned. Pieces of the side not to move match no case and are skipped.
            int square;
            int slot;

            // Recorrer la lista de piezas; solo se tratan las blancas
            for (slot = 1; slot <= cellCount; slot++) {

                // Saltar entradas vacías
                if ((square = pieceSquares[slot]) == 0) {
                    continue;
                }

                switch (board[square]) {

                    case 1: // Peón blanco
                        // avance doble desde la fila inicial
                        if (rankOf(square) == 2 && board[square + 24] == 13 && board[square + 12] == 13
                                && !capturesOnly) {
                            count = addPawnMove(base, count,
                                    square, square + 24, false);
                        }

                        // Captura. Comer a la izquierda.
                        if (board[square + 13] % 2 == 0 && board[square + 13] != 0) {
                            // An even nonzero code is a black piece. Empty squares (13, odd) fail
                            // the test, and the off-board 0 is excluded explicitly.
                            count = addPawnMove(base,
                                    count, square, square + 13, false);
                        }
                        // Captura. Comer a la derecha.
                        if (board[square + 11] % 2 == 0 && board[square + 11] != 0) {
                            count = addPawnMove(base,
                                    count, square, square + 11, false);
                        }
                        // al paso. comer al paso a la izquierda
                        if (enPassantTarget == square + 13) {
                            count = addPawnMove(base,
                                    count, square, square + 13, true);
                        }
                        // al paso. comer al paso a la derecha
                        if (enPassantTarget == square + 11) {
                            count = addPawnMove(base,
                                    count, square, square + 11, true);
                        }
                        // avance simple
                        if (board[square + 12] == 13) {
                            // la promoción se genera también en modo solo capturas
                            if (rankOf(square) == 7) {
                                count = addPawnMove(base,
                                        count, square, square + 12,
                                        false);
                            } else {
                                if (!capturesOnly) {
                                    count = addPawnMove(base,
                                            count, square, square + 12,
                                            false);
                                }
                            }
                        }
                        break;

                    case 3: // caballo blanco

                        // The ±10, ±14, ±23 and ±25 offsets are the knight jumps on a 12-wide
                        // board. A jump past the edge lands in the two-deep 0 border and is
                        // dropped; for example, 26 - 25 = 1.
                        count = addSimpleMove(base,
                                addSimpleMove(base,
                                addSimpleMove(base,
                                addSimpleMove(base,
                                addSimpleMove(base,
                                addSimpleMove(base,
                                addSimpleMove(base,
                                addSimpleMove(base,
                                count, square, square + 10),
                                square, square - 10), square, square + 14), square, square - 14), square,
                                square + 23), square, square - 23), square, square + 25), square, square - 25);

                        break;

                    case 5: // rey blanco

                        // King steps use special 0, so off-board targets are dropped and
                        // same-colour pieces add nothing.
                        count = addCandidate(base,
                                addCandidate(base,
                                addCandidate(base,
                                addCandidate(base,
                                addCandidate(base,
                                addCandidate(base,
                                addCandidate(base,
                                addCandidate(base,
                                count, square,
                                square + 13, 0), square, square - 13, 0), square,
                                square + 11, 0), square,
                                square - 11, 0), square, square + 12, 0), square, square - 12, 0), square,
                                square + 1, 0), square, square - 1, 0);

                        // Castling is generated only from home square 30 with moveCounts 0 at the
                        // king and the rook. The squares between must be empty. A capture on a
                        // rook's home square also bumps moveCounts there, which removes that
                        // right.
                        if (square == 30
                                && moveCounts[30] == 0
                                && !capturesOnly) {
                            // enroque flanco de rey
                            if (moveCounts[33] == 0 && board[33] == 7 && board[31] == 13 && board[32] == 13) {
                                // Special 1 marks white kingside castling, which makeMove uses to
                                // move the rook from 33 to 31.
                                count = addCandidate(base,
                                        count,
                                        square, square + 2, 1);
                            }

                            // enroque flanco de dama
                            if (moveCounts[26] == 0 && board[26] == 7 && board[27] == 13 && board[28] == 13
                                    && board[29] == 13) {
                                // Special 2 marks white queenside castling: the rook moves from 26
                                // to 29.
                                count = addCandidate(base,
                                        count,
                                        square, square - 2, 2);
                            }
                        }
                        break;

                    case 7: // torre blanca

                        count = addSlidingMoves(base, addSlidingMoves(base, addSlidingMoves(base, addSlidingMoves(base,
                                count, square, square + 12), square, square - 12), square,
                                square + 1), square, square - 1);

                        break;

                    case 9: // dama blanca

                        count = addSlidingMoves(base,
                                addSlidingMoves(base, addSlidingMoves(base,
                                addSlidingMoves(base, addSlidingMoves(base,
                                addSlidingMoves(base, addSlidingMoves(base,
                                addSlidingMoves(base, count,
                                square, square + 13), square, square - 13), square,
                                square + 11), square, square - 11), square, square + 12), square, square - 12),
                                square, square + 1), square, square - 1);

                        break;

                    case 11: // alfil blanco

                        count = addSlidingMoves(base, addSlidingMoves(base, addSlidingMoves(base,
                                addSlidingMoves(base, count, square,
                                square + 13), square, square - 13),
                                square, square + 11), square, square - 11);

                        break;
                }
            }

            return count;
        } else {
            // Recorrer la lista de piezas; solo se tratan las negras
            int square2, slot;

            for (slot = 1; slot <= cellCount; slot++) {

                // Saltar entradas vacías
                if ((square2 = pieceSquares[slot]) == 0) {
                    continue;
                }

                // Juegan las negras
                switch (board[square2]) {

                    case 2: // peón negro

                        // avance doble desde la fila inicial
                        if (rankOf(square2) == 7 && board[square2 - 24] == 13 && board[square2 - 12] == 13
                                && !capturesOnly) {
                            count = addPawnMove(base,
                                    count, square2, square2 - 24, false);
                        }

                        // captura a la izquierda si hay pieza blanca
                        if (board[square2 - 13] % 2 == 1 && board[square2 - 13] != 13) {
                            // An odd code other than 13 is a white piece. The off-board 0 is even,
                            // so it fails without a separate check.
                            count = addPawnMove(base,
                                    count, square2, square2 - 13,
                                    false);
                        }

                        // captura a la derecha si hay pieza blanca
                        if (board[square2 - 11] % 2 == 1 && board[square2 - 11] != 13) {
                            count = addPawnMove(base,
                                    count, square2, square2 - 11,
                                    false);
                        }

                        // al paso. comer al paso a la izquierda
                        if (enPassantTarget == square2 - 13) {
                            count = addPawnMove(base,
                                    count, square2, square2 - 13, true);
                        }

                        // al paso. comer al paso a la derecha
                        if (enPassantTarget == square2 - 11) {
                            count = addPawnMove(base,
                                    count, square2, square2 - 11, true);
                        }

                        // si está libre, pasa hacia adelante
                        if (board[square2 - 12] == 13) {
                            // la promoción se genera también en modo solo capturas
                            if (rankOf(square2) == 2) {
                                {
                                    count = addPawnMove(base,
                                            count, square2,
                                            square2 - 12, false);
                                }
                            } else {
                                if (!capturesOnly) {
                                    count = addPawnMove(base,
                                            count, square2,
                                            square2 - 12, false);
                                }
                            }
                        }
                        break;

                    case 4: // caballo negro

                        count = addSimpleMove(base,
                                addSimpleMove(base,
                                addSimpleMove(base,
                                addSimpleMove(base,
                                addSimpleMove(base,
                                addSimpleMove(base,
                                addSimpleMove(base,
                                addSimpleMove(base,
                                count, square2,
                                square2 + 10), square2, square2 - 10), square2, square2 + 14), square2,
                                square2 - 14), square2, square2 + 23), square2, square2 - 23), square2,
                                square2 + 25), square2, square2 - 25);
                        break;

                    case 6: // rey negro

                        count = addCandidate(base,
                                addCandidate(base,
                                addCandidate(base,
                                addCandidate(base,
                                addCandidate(base,
                                addCandidate(base,
                                addCandidate(base,
                                addCandidate(base,
                                count, square2,
                                square2 + 13, 0), square2, square2 - 13, 0), square2, square2 + 11, 0), square2,
                                square2 - 11, 0), square2, square2 + 12, 0), square2, square2 - 12, 0), square2,
                                square2 + 1, 0), square2, square2 - 1, 0);
                        // Black castles from 114 with rooks on 117 and 110, using specials 3 and
                        // 4.
                        if (square2 == 114
                                && moveCounts[114] == 0
                                && !capturesOnly) { // si no se movió, evalua enroques negros
                            // enroque negro, flanco de rey
                            if (moveCounts[117] == 0 && board[117] == 8 && board[115] == 13 && board[116] == 13) {
                                count = addCandidate(base,
                                        count,
                                        square2, square2 + 2, 3);
                            }

                            // enroque negro, flanco de dama
                            if (moveCounts[110] == 0 && board[110] == 8 && board[111] == 13 && board[112] == 13
                                    && board[113] == 13) {
                                count = addCandidate(base,
                                        count,
                                        square2, square2 - 2, 4);
                            }
                        }
                        break;

                    case 8: // torre negra

                        count = addSlidingMoves(base,
                                addSlidingMoves(base, addSlidingMoves(base,
                                addSlidingMoves(base, count,
                                square2, square2 + 12), square2, square2 - 12), square2,
                                square2 + 1), square2, square2 - 1);

                        break;

                    case 10: // dama negra

                        count = addSlidingMoves(base, addSlidingMoves(base, addSlidingMoves(base, addSlidingMoves(base,
                                addSlidingMoves(base, addSlidingMoves(base,
                                        addSlidingMoves(base, addSlidingMoves(base,
                                        count, square2, square2 + 13), square2,
                                        square2 - 13), square2, square2 + 11), square2, square2 - 11),
                                square2, square2 + 12), square2,
                                square2 - 12), square2, square2 + 1), square2, square2 - 1);
                        break;

                    case 12: // alfil negro

                        count = addSlidingMoves(base, addSlidingMoves(base, addSlidingMoves(base, addSlidingMoves(base,
                                count, square2, square2 + 13), square2, square2 - 13), square2,
                                square2 + 11), square2, square2 - 11);

                        break;
                }
            }

        }
        return count;
    }

    // ==================== isInCheck ====================
    private static final boolean isInCheck() {
        // turnParity == 1: rey blanco atacado por piezas negras?
        if (turnParity == 1) {
            // Tests the king of the side turnParity names, with 1 meaning white. makeMove flips turnParity
            // at its end, so calling this right after a move checks the side now to move, not the
            // side that moved.
            if (isAttacked(whiteKingSquare, 0)) {
                return true;
            }
        }
        // si no: rey negro atacado por piezas blancas?
        else {
            if (isAttacked(blackKingSquare, 1)) {
                return true;
            }
        }
        return false;
    }

    // ==================== isAttacked ====================
    private static final boolean isAttacked(int square, int side) {
        // lado impar: la casilla está atacada por piezas blancas?
        if (side % 2 != 0) {
            // rey contiguo, torres y damas en líneas rectas
            for (int dir = 0; dir < 4; dir++) {
                // An odd side asks whether white attacks square, an even side whether black does.
                // Each ray starts on the adjacent square, where an enemy king counts. The walk
                // then goes on over empty squares and stops at the 0 border or the first other
                // piece.
                int sqi = square + orthoOffsets[dir];
                if (board[sqi] == 5) {
                    return true;
                }
                for (; board[sqi] != 0; sqi += orthoOffsets[dir]) {
                    if (board[sqi] == 7 || board[sqi] == 9) {
                        return true;
                    }
                    // otra pieza bloquea la línea
                    if (board[sqi] != 13) {
                        break;
                    }
                }
            }
            // peón, rey contiguo, alfiles y damas en diagonales
            for (int dir = 0; dir < 4; dir++) {
                int sqi = square + bishopDirs[dir];
                // A white pawn counts only on the diagonals at odd indices of bishopDirs. This
                // relies on the order of that table: the odd entries must be the diagonals a white
                // pawn attacks from.
                if (board[sqi] == 1 && dir % 2 != 0) {
                    return true;
                }
                if (board[sqi] == 5) {
                    return true;
                }
                for (; board[sqi] != 0; sqi += bishopDirs[dir]) {
                    if (board[sqi] == 11 || board[sqi] == 9) {
                        return true;
                    }
                    if (board[sqi] != 13) {
                        break;
                    }
                }
            }
            // caballos
            for (int dir = 0; dir < 8; dir++) {
                // Only one step per offset, since a knight jump cannot be blocked.
                int sqi = square + knightDirs[dir];
                if (board[sqi] == 3) {
                    return true;
                }
            }
            return false;
        }
        // lado par: la casilla está atacada por piezas negras?
        for (int dir = 0; dir < 4; dir++) {
            int sqi = square + orthoOffsets[dir];
            if (board[sqi] == 6) {
                return true;
            }
            for (; board[sqi] != 0; sqi += orthoOffsets[dir]) {
                if (board[sqi] == 8 || board[sqi] == 10) {
                    return true;
                }
                if (board[sqi] != 13) {
                    break;
                }
            }
        }
        for (int dir = 0; dir < 4; dir++) {
            int sqi = square + bishopDirs[dir];
            // A black pawn counts only on the even-index diagonals of bishopDirs, which mirrors
            // the white pawn test above.
            if (board[sqi] == 2 && dir % 2 == 0) {
                return true;
            }
            if (board[sqi] == 6) {
                return true;
            }
            for (; board[sqi] != 0; sqi += bishopDirs[dir]) {
                if (board[sqi] == 12 || board[sqi] == 10) {
                    return true;
                }
                if (board[sqi] != 13) {
                    break;
                }
            }
        }
        for (int dir = 0; dir < 8; dir++) {
            int sqi = square + knightDirs[dir];
            if (board[sqi] == 4) {
                return true;
            }
        }
        return false;
    }

    // ==================== makeMove ====================
    private static final JMove makeMove(JMove move) {
        byte epFlag = move.ep;
        byte from = move.from;
        byte to = move.target;
        byte captured = move.captured;
        byte promoted = move.promoted;
        byte castling = move.castled;

        positionKeys[hashStackTop++] = hashKey;
        // The hash has to change while board still holds the pre-move pieces, because the keys
        // are looked up by the current contents of from and to. Moving these lines below the board
        // writes would hash the wrong pieces.
        hashKey ^= zobristTable[board[from]][from]; // quitar la pieza del origen
        hashKey ^= zobristTable[board[to]][to]; // quitar lo que había en el destino
        hashKey ^= zobristTable[board[from]][to]; // poner la pieza en el destino
        // enPassantKeys is indexed by the en passant square, with 0 meaning none. The old key is removed
        // before enPassantTarget is cleared below.
        hashKey ^= enPassantKeys[enPassantTarget]; // quitar la casilla al paso anterior
        // Both side keys are toggled on every move.
        hashKey ^= sideKeys[0]; // turno
        hashKey ^= sideKeys[1];
        enPassantTarget = 0;
        // Save the clock for this ply before it changes below.
        clockStack[ply] = halfmoveClock;

        // contador de jugadas sin captura ni movimiento de peón
        if ((board[from] != 1)
                && (board[from] != 2)
                && (board[to] == 13)) {
            // Reads the mover and the target before the board changes. Any pawn move or any
            // capture resets the clock to 0.
            halfmoveClock++;
        } else {
            halfmoveClock = 0;
        }

        // actualizar la lista de piezas
        move.cap_num = (byte) cellPieceId[to];
        pieceSquares[cellPieceId[to]] = 0;
        pieceSquares[cellPieceId[from]] = to;
        cellPieceId[to] = cellPieceId[from];
        cellPieceId[from] = 0;

        switch (board[to]) {
            case 1:
            case 2:
            case 13: // peones o casilla vacía
                break;
            default: // captura de pieza
                // material drops only when a non-pawn piece is taken. En passant lands on an
                // empty square, so it never reaches here, and promotion leaves the count
                // unchanged.
                material--;
                break;
        }

        // en peón blanco
        if (board[from] == 1) {
            // y promocionó a otra pieza?
            if (promoted != 0) {
                // A pawn key was already put on to above, so swap it for the promoted piece's key.
                // board[from] still holds the pawn at this point.
                hashKey ^= zobristTable[board[from]][to];
                hashKey ^= zobristTable[promoted][to];
                board[to] = promoted;
                board[from] = 13;
                moveCounts[to]++;
                moveCounts[from]++;
                turnParity ^= 1;
                return move;
            }
            // en peón blanco al paso?
            if (epFlag != 0) {
                // The taken black pawn sits one rank behind the target. For example, a pawn on 78
                // taking to 91 removes the pawn on 79.
                hashKey ^= zobristTable[2][to - 12];
                board[to] = 1;
                board[from] = 13;
                board[to - 12] = 13;
                moveCounts[to]++;
                moveCounts[from]++;
                moveCounts[to - 12]++;
                turnParity ^= 1;
                // The earlier capturedSlot came from the empty target square, so replace it with
                // the slot of the pawn actually taken.
                move.cap_num = (byte) cellPieceId[to - 12];
                pieceSquares[cellPieceId[to - 12]] = 0;
                cellPieceId[to - 12] = 0;
                return move;
            }
            // avance doble: nueva casilla al paso
            if (to == from + 24) {
                // The skipped square becomes the en passant square, and its key enters the hash.
                // For example, a double step from 42 to 66 sets 54. Every other move leaves
                // enPassantTarget at 0.
                enPassantTarget = from + 12;
                hashKey ^= enPassantKeys[enPassantTarget];
            }
            board[to] = 1;
            board[from] = 13;
            moveCounts[to]++;
            moveCounts[from]++;
            turnParity ^= 1;
            return move;
        }
        // en peón negro
        if (board[from] == 2) {
            // y promocionó a otra pieza?
            if (promoted != 0) {
                hashKey ^= zobristTable[board[from]][to];
                hashKey ^= zobristTable[promoted][to];
                board[to] = promoted;
                board[from] = 13;
                moveCounts[to]++;
                moveCounts[from]++;
                turnParity ^= 1;
                return move;
            }
            // en peón negro al paso?
            if (epFlag != 0) {
                hashKey ^= zobristTable[1][to + 12];
                board[to] = 2;
                board[from] = 13;
                board[to + 12] = 13;
                moveCounts[to]++;
                moveCounts[from]++;
                moveCounts[to + 12]++;
                turnParity ^= 1;
                move.cap_num = (byte) cellPieceId[to + 12];
                pieceSquares[cellPieceId[to + 12]] = 0;
                cellPieceId[to + 12] = 0;
                return move;
            }
            // avance doble: nueva casilla al paso
            if (to == from - 24) {
                // Black mirror: a double step from 90 to 66 sets 78.
                enPassantTarget = from - 12;
                hashKey ^= enPassantKeys[enPassantTarget];
            }
            board[to] = 2;
            board[from] = 13;
            moveCounts[to]++;
            moveCounts[from]++;
            turnParity ^= 1;
            return move;
        }
        // resto de piezas, salvo los reyes
        if (board[from] != 5 && board[from] != 6) {
            board[to] = board[from];
            board[from] = 13;
            if (moveCounts[30] == 0 && board[from] == 7) {
                hashKey ^= whiteKingsideKeys[moveCounts[33] == 0 ? 1 : 0];
                hashKey ^= whiteQueensideKeys[moveCounts[26] == 0 ? 1 : 0];
                moveCounts[to]++;
                moveCounts[from]++;
                hashKey ^= whiteKingsideKeys[moveCounts[33] == 0 ? 1 : 0];
                hashKey ^= whiteQueensideKeys[moveCounts[26] == 0 ? 1 : 0];
            } else if (moveCounts[114] == 0 && board[from] == 8) {
                hashKey ^= blackKingsideKeys[moveCounts[117] == 0 ? 1 : 0];
                hashKey ^= blackQueensideKeys[moveCounts[110] == 0 ? 1 : 0];
                moveCounts[to]++;
                moveCounts[from]++;
                hashKey ^= blackKingsideKeys[moveCounts[117] == 0 ? 1 : 0];
                hashKey ^= blackQueensideKeys[moveCounts[110] == 0 ? 1 : 0];
            } else {
                moveCounts[to]++;
                moveCounts[from]++;
            }
            turnParity ^= 1;
            return move;
        }
        // rey blanco: si se mueve, pierde los enroques
        if (board[from] == 5) {
            // Applies only while the king is unmoved. It removes the current right keys, where
            // index 1 means the rook square is untouched, and adds the index-0 keys for lost
            // rights. It runs before moveCounts is bumped, so it sees the pre-move state.
            if (moveCounts[30] == 0) {
                hashKey ^= whiteKingsideKeys[moveCounts[33] == 0 ? 1 : 0];
                hashKey ^= whiteQueensideKeys[moveCounts[26] == 0 ? 1 : 0];
                hashKey ^= whiteKingsideKeys[0];
                hashKey ^= whiteQueensideKeys[0];
            }
            // isInCheck reads whiteKingSquare, so it must follow every white king move, including
            // castling.
            whiteKingSquare = to;
            board[to] = 5;
            board[from] = 13;
            moveCounts[to]++;
            moveCounts[from]++;
            turnParity ^= 1;

            // enroque flanco de rey?
            if (castling == 1) {
                // The king is already placed, so move the rook from 33 to 31 on the board, in the
                // hash and in both piece lists. whiteCastled records castling type 1 or 2.
                hashKey ^= zobristTable[7][33];
                hashKey ^= zobristTable[7][31];
                board[33] = 13;
                board[31] = 7;
                moveCounts[33]++;
                moveCounts[31]++;
                whiteCastled = 1;
                pieceSquares[cellPieceId[33]] = 31;
                cellPieceId[31] = cellPieceId[33];
                cellPieceId[33] = 0;
                return move;
            }
            // enroque flanco de dama?
            if (castling == 2) {
                // Queenside castling: the rook goes from 26 to 29.
                hashKey ^= zobristTable[7][26];
                hashKey ^= zobristTable[7][29];
                board[26] = 13;
                board[29] = 7;
                moveCounts[26]++;
                moveCounts[29]++;
                whiteCastled = 2;
                pieceSquares[cellPieceId[26]] = 29;
                cellPieceId[29] = cellPieceId[26];
                cellPieceId[26] = 0;
                return move;
            }
            return move;
        }
        // rey negro: si se mueve, pierde los enroques
        if (moveCounts[114] == 0) {
            hashKey ^= blackKingsideKeys[moveCounts[117] == 0 ? 1 : 0];
            hashKey ^= blackQueensideKeys[moveCounts[110] == 0 ? 1 : 0];
            hashKey ^= blackKingsideKeys[0];
            hashKey ^= blackQueensideKeys[0];
        }
        // isInCheck reads blackKingSquare as the black king's square.
        blackKingSquare = to;
        board[to] = 6;
        board[from] = 13;
        moveCounts[to]++;
        moveCounts[from]++;
        turnParity ^= 1;
        // enroque negro flanco de rey?
        if (castling == 3) {
            // The rook goes from 117 to 115. blackCastled records castling type 3 or 4.
            hashKey ^= zobristTable[8][117];
            hashKey ^= zobristTable[8][115];
            board[117] = 13;
            board[115] = 8;
            moveCounts[117]++;
            moveCounts[115]++;
            blackCastled = 3;
            pieceSquares[cellPieceId[117]] = 115;
            cellPieceId[115] = cellPieceId[117];
            cellPieceId[117] = 0;
            return move;
        }
        // enroque negro flanco de dama?
        if (castling == 4) {
            // Queenside castling: the rook goes from 110 to 113.
            hashKey ^= zobristTable[8][110];
            hashKey ^= zobristTable[8][113];
            board[110] = 13;
            board[113] = 8;
            moveCounts[110]++;
            moveCounts[113]++;
            blackCastled = 4;
            pieceSquares[cellPieceId[110]] = 113;
            cellPieceId[113] = cellPieceId[110];
            cellPieceId[110] = 0;
            return move;
        }
        return move;

    }

 // end makeMove

    // ==================== addCandidate ====================
    private static final int addCandidate(int base, int count, int from,
            int to, int castling) {
        // Entries go into JMove.move_table[base + count], and the new count is returned. The
        // test order matters: 0 is even and 13 is odd. Both must be handled before the parity
        // test, or off-board squares would pass for black pieces and empty squares for white ones.
        if (board[to] == 0) { // fuera del tablero
            return count;
        }

        if (board[to] == 13) { // casilla libre
            if (capturesOnly) { // en modo solo capturas no se generan movimientos a casillas libres
                return count;
            }
        }

        // Castling entries skip the parity test and are always stored as non-captures. The caller
        // has already checked that the target square is empty.
        if (castling != 0) { // enroque: se guarda su tipo
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = 13;
            JMove.move_table[base + count].castled = (byte) castling;
            JMove.move_table[base + count].promoted = 0;
            JMove.move_table[base + count++].ep = 0;
        } else if (board[to] == 13) { // casilla libre
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = 13;
            JMove.move_table[base + count].castled = 0;
            JMove.move_table[base + count].promoted = 0;
            JMove.move_table[base + count++].ep = 0;
        } else if (board[to] % 2 != board[from] % 2) { // pieza enemiga
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = board[to];
            JMove.move_table[base + count].castled = 0;
            JMove.move_table[base + count].promoted = 0;
            JMove.move_table[base + count++].ep = 0;
        }
        return count;
    }

    // ==================== addSimpleMove ====================
    private static final int addSimpleMove(int base, int count, int from,
            int to) {
        // The same rules as addCandidate, without castling.
        if (board[to] == 0) { // fuera del tablero
            return count;
        }

        if (board[to] == 13) { // casilla libre
            if (capturesOnly) { // en modo solo capturas no se generan movimientos a casillas libres
                return count;
            }
        }

        if (board[to] == 13) { // casilla libre
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = 13;
            JMove.move_table[base + count].castled = 0;
            JMove.move_table[base + count].promoted = 0;
            JMove.move_table[base + count++].ep = 0;
        }
        // pieza enemiga
        else if (board[to] % 2 != board[from] % 2) {
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = board[to];
            JMove.move_table[base + count].castled = 0;
            JMove.move_table[base + count].promoted = 0;
            JMove.move_table[base + count++].ep = 0;
        }
        return count;
    }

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
                JMove.move_table[base + count].from = (byte) from;
                JMove.move_table[base + count].target = (byte) to;
                JMove.move_table[base + count].captured = 2;
                JMove.move_table[base + count].castled = 0;
                JMove.move_table[base + count].promoted = 0;
                JMove.move_table[base + count].ep = 1;
                count++;
                return count;
            }
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = 1;
            JMove.move_table[base + count].castled = 0;
            JMove.move_table[base + count].promoted = 0;
            JMove.move_table[base + count].ep = 1;
            count++;
            return count;
        }
        byte captured = board[to];
        // A white pawn moving from rank 7 yields four moves in the order queen (9), rook (7),
        // knight (3), bishop (11), so the pool needs four free entries from base + count.
        if (board[from] == 1 && rankOf(from) == 7) {
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = captured;
            JMove.move_table[base + count].castled = 0;
            JMove.move_table[base + count].promoted = 9;
            JMove.move_table[base + count].ep = 0;
            count++;
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = captured;
            JMove.move_table[base + count].castled = 0;
            JMove.move_table[base + count].promoted = 7;
            JMove.move_table[base + count].ep = 0;
            count++;
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = captured;
            JMove.move_table[base + count].castled = 0;
            JMove.move_table[base + count].promoted = 3;
            JMove.move_table[base + count].ep = 0;
            count++;
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = captured;
            JMove.move_table[base + count].castled = 0;
            JMove.move_table[base + count].promoted = 11;
            JMove.move_table[base + count].ep = 0;
            count++;
            return count;
        }
        // This mirrors the white case for a black pawn on rank 2, with codes 10, 8, 4 and 12.
        if (board[from] == 2 && rankOf(from) == 2) {
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = captured;
            JMove.move_table[base + count].castled = 0;
            JMove.move_table[base + count].promoted = 10;
            JMove.move_table[base + count].ep = 0;
            count++;
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = captured;
            JMove.move_table[base + count].castled = 0;
            JMove.move_table[base + count].promoted = 8;
            JMove.move_table[base + count].ep = 0;
            count++;
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = captured;
            JMove.move_table[base + count].castled = 0;
            JMove.move_table[base + count].promoted = 4;
            JMove.move_table[base + count].ep = 0;
            count++;
            JMove.move_table[base + count].from = (byte) from;
            JMove.move_table[base + count].target = (byte) to;
            JMove.move_table[base + count].captured = captured;
            JMove.move_table[base + count].castled = 0;
            JMove.move_table[base + count].promoted = 12;
            JMove.move_table[base + count].ep = 0;
            count++;
            return count;
        }
        JMove.move_table[base + count].from = (byte) from;
        JMove.move_table[base + count].target = (byte) to;
        JMove.move_table[base + count].captured = captured;
        JMove.move_table[base + count].castled = 0;
        JMove.move_table[base + count].promoted = 0;
        JMove.move_table[base + count].ep = 0;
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
                    JMove.move_table[base + count].from = (byte) from;
                    JMove.move_table[base + count].target = (byte) to;
                    JMove.move_table[base + count].captured = 13;
                    JMove.move_table[base + count].castled = 0;
                    JMove.move_table[base + count].promoted = 0;
                    JMove.move_table[base + count].ep = 0;
                    count++;
                }
                // In captures-only mode the quiet move is skipped, but the ray still advances so
                // that a capture farther along is still found.
                to += step;
            } else if (board[to] % 2 != board[from] % 2) {
                JMove.move_table[base + count].from = (byte) from;
                JMove.move_table[base + count].target = (byte) to;
                JMove.move_table[base + count].captured = board[to];
                JMove.move_table[base + count].castled = 0;
                JMove.move_table[base + count].promoted = 0;
                JMove.move_table[base + count].ep = 0;
                count++;
                done = 1;
            } else {
                done = 1;
            }
        } while (done == 0 && board[to] != 0);
        return count;
    }

    // Takes a move back: the piece returns to its origin and the captured piece is restored.
    private static final JMove unmakeMove(JMove move) {
        byte enPassant = move.ep;
        byte from = move.from;
        byte to = move.target;
        byte captured = move.captured;
        byte promotion = move.promoted;
        byte castling = move.castled;
        hashStackTop--;
        halfmoveClock = clockStack[ply];
        // Ids are moved back first for every kind of move. The en passant branches then correct
        // the captured pawn's id and square, since that pawn did not stand on 'to'.
        cellPieceId[from] = cellPieceId[to];
        // Id 0 stands for an empty cell, as the en passant branches show, so pieceSquares[0] may
        // be written here. The evaluation loops therefore start at id 1.
        cellPieceId[to] = move.cap_num;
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
                cellPieceId[to - 12] = move.cap_num;
                pieceSquares[move.cap_num] = to - 12;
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
                cellPieceId[to + 12] = move.cap_num;
                pieceSquares[move.cap_num] = to + 12;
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
                whiteCastled = 0;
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
                whiteCastled = 0;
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
    private static final boolean sameMove(JMove first, JMove second) {
        if (first.ep == second.ep && first.from == second.from && first.target == second.target
                && first.captured == second.captured && first.promoted == second.promoted
                && first.castled == second.castled && first.cap_num == second.cap_num) {
            return true;
        }
        return false;
    }

    /**
     * This snapshot is read back by endAdvice. lastMoveCount is saved before it is set to
     * moveIndex, so redo stops at the current position until endAdvice brings back the old
     * limit.
     */
    private static final void startAdvice() {
        savedEnPassantTarget = enPassantTarget;
        savedTurnParity = turnParity;
        savedHashKey = hashKey;
        savedPly = ply;
        humanColor = (byte) ((colorToMove + 1) % 2);
        stopSearch();
        savedMoveCount = lastMoveCount;
        savedHalfmoveClock = halfmoveClock;
        lastMoveCount = moveIndex;
        adviceMode = true;
        screenState = CDef.STATE_PRERUNNING;
    }

    // Drops an engine move that a replay has made stale.
    private static final void cancelEngineMove() {
        if (adviceMode) {
            endAdvice();
        }
        engineMoveReady = false;
        screenState = CDef.STATE_PRERUNNING;
    }

    private static final void endAdvice() {
        enPassantTarget = savedEnPassantTarget;
        turnParity = savedTurnParity;
        hashKey = savedHashKey;
        ply = savedPly;
        adviceMode = false;
        lastMoveCount = savedMoveCount;
        halfmoveClock = savedHalfmoveClock;
        blinkTime = 0L;
        blinkStep = 0;
        humanColor = colorToMove;
        screenState = CDef.STATE_PRERUNNING;
        gameOver = false;
    }

    /**
     * While undoingAll is set, undoMove skips its board refresh and replay. The refresh and move
     * collection run once after the loop.
     */
    private static final void undoAllMoves() {
        if (moveIndex == 0) {
            startTransition(81, 0, 2000, CDef.STATE_PRERUNNING);
            return;
        }
        undoingAll = true;
        while (moveIndex > 0) {
            undoMove();
        }
        undoingAll = false;
        resetBook();
        collectLegalMoves(false);
    }

    private static final void undoMove() {
        stopSearch();
        if (moveIndex == 0) {
            startTransition(81, 0, 2000, CDef.STATE_PRERUNNING);
            return;
        }
        gameFinished = false;
        resultCode = 0;
        // Both hashes are read before moveIndex drops. They are written back at the end, which
        // undoes any change that the calls in between make to these two positionKeys entries.
        int undoneHash = positionKeys[moveIndex - 1];
        int previousHash = moveIndex > 1 ? positionKeys[moveIndex - 2] : 0;
        moveIndex--;
        pendingMove = unpackMove(gameMoves[moveIndex]);
        unmakeMove(pendingMove);
        if (pendingMove.captured != 13 && pendingMove.captured != 0) {
            // capturedCounts is indexed by piece code minus 1, for codes 1 to 12. Empty (13) and 0
            // captures are skipped.
            capturedCounts[pendingMove.captured - 1]--;
        }
        if (moveIndex != 0) {
            // Unmaking and then remaking the move that is now last reruns makeMove on it.
            pendingMove = unpackMove(gameMoves[moveIndex - 1]);
            unmakeMove(pendingMove);
            makeMove(pendingMove);
            if (moveIndex > 1) {
                // The text shown is that of the move two back, which was made by the same side as
                // the undone move.
                pendingMove = unpackMove(gameMoves[moveIndex - 2]);
                displayText = "" + moveToText(pendingMove);
                displayText = "" + formatLabel(displayText, pendingMove);
            } else {
                // With a single move left, that side has no earlier move, so the text is blanked
                // to six spaces.
                displayText = "      ";
            }
            if (colorToMove != 0) {
                whiteMoveText = displayText;
            } else {
                blackMoveText = displayText;
            }
        } else {
            enPassantTarget = 0;
            displayText = "      ";
            whiteMoveText = displayText;
            blackMoveText = displayText;
        }
        if (!undoingAll) {
            resetBook();
            fastForward = true;
            byte savedColor = colorToMove;
            colorToMove = humanColor;
            for (int i = 0; i < moveIndex; i++) {
                if (bookActive) {
                    findBookMove(unpackMove(gameMoves[i]));
                }
            }
            colorToMove = savedColor;
            fastForward = false;
            countBookFromSquares();
            collectLegalMoves(false);
        }
        screenState = CDef.STATE_PRERUNNING;
        if (humanColor == colorToMove) {
            humanMoveText = displayText;
        } else {
            engineMoveText = displayText;
        }
        // Taking back one move hands the turn back. redoMove flips colorToMove the same way.
        colorToMove = (byte) ((colorToMove + 1) % 2);
        gameOver = false;
        pendingMove = null;
        if (gameType == 1) {
            switchSide();
        }
        // clockHistory[n] holds the en passant square after n moves. redoMove stores it after
        // incrementing moveIndex.
        halfmoveClock = clockHistory[moveIndex];
        if (moveIndex > 0) {
            positionKeys[moveIndex - 1] = previousHash;
        }
        positionKeys[moveIndex] = undoneHash;
        hashKey = undoneHash;
    }

    /**
     * All moves but the last are redone with refreshes suppressed. The last one takes the normal
     * path, so display, counts and timer are updated once.
     */
    private static final void redoAllMoves() {
        // No moves were recorded for redo.
        if (lastMoveCount == 0) {
            return;
        }
        if (moveIndex == lastMoveCount) {
            startTransition(82, 0, 2000, CDef.STATE_PRERUNNING);
            return;
        }
        redoingAll = true;
        fastForward = true;
        while (moveIndex < lastMoveCount - 1) {
            redoMove();
        }
        fastForward = false;
        redoingAll = false;
        if (moveIndex < lastMoveCount) {
            redoMove();
        }
    }

    private static final void redoMove() {
        stopSearch();
        if (moveIndex == lastMoveCount) {
            if (classicMode) {
                autoPlay = false;
            }
            startTransition(82, 0, 2000, CDef.STATE_PRERUNNING);
            return;
        }
        resultCode = 0;
        gameFinished = false;
        pendingMove = unpackMove(gameMoves[moveIndex]);
        makeMove(pendingMove);
        // The slot is rewritten from the move after makeMove has run on it.
        gameMoves[moveIndex] = packMove(pendingMove);
        byte savedColor = colorToMove;
        colorToMove = humanColor;
        if (bookActive) {
            findBookMove(pendingMove);
        }
        colorToMove = savedColor;
        if (!redoingAll) {
            countBookFromSquares();
            collectLegalMoves(!quizMode);
        }
        displayText = "" + moveToText(pendingMove);
        displayText = "" + formatLabel(displayText, pendingMove);
        if (colorToMove == 0) {
            whiteMoveText = displayText;
        } else {
            blackMoveText = displayText;
        }
        if (pendingMove.captured != 13 && pendingMove.captured != 0) {
            capturedCounts[pendingMove.captured - 1]++;
        }
        moveIndex++;
        // This is stored after the increment, so the index equals the number of moves made.
        // undoMove reads it the same way.
        clockHistory[moveIndex] = (byte) halfmoveClock;
        if (humanColor == colorToMove) {
            humanMoveText = displayText;
        } else {
            engineMoveText = displayText;
        }
        colorToMove = (byte) ((colorToMove + 1) % 2);
        gameOver = false;
        screenState = CDef.STATE_PRERUNNING;
        pendingMove = null;
        if (gameType == 1) {
            switchSide();
        }
        // The next turn is started only outside bulk redo and quiz mode.
        if (!redoingAll && !quizMode) {
            if (reportResult()) {
                endGame();
            } else if (moveIndex == lastMoveCount && classicMode) {
                autoPlay = false;
            }
            showNote();
        }
    }

    private static final void endGame() {
        startSide = humanColor;
        clockStart = System.currentTimeMillis();
        if (classicMode) {
            startTransition(-1, 0, 3000, resultCode == 0 ? CDef.STATE_CG_PAGE_ADNOTATION_AFTER : CDef.STATE_PRERUNNING);
        } else {
            screenState = CDef.STATE_ENDGAME;
            nextState = CDef.STATE_PRERUNNING;
            gameFinished = true;
            gameOver = true;
        }
    }

    // Evaluation with pawn structure (backward, isolated, doubled and passed pawns) and rook files.
    private static final long evaluateEndgame() {
        long score = 0L;
        // Indices 0 to 10 are cleared, which covers file - 1 and file + 1 for each file. The
        // defaults, rank 7 for white and rank 2 for black, act as "no pawn on this file" in the
        // comparisons below.
        for (int i = 0; i < 11; i++) {
            pawnCounts[0][i] = 0;
            pawnCounts[1][i] = 0;
            lowestRank[i] = 7;
            highestRank[i] = 2;
        }
        for (int i = 1; i <= cellCount; i++) {
            int square = pieceSquares[i];
            if (square != 0) {
                int file = fileOf(square) + 1;
                int rank = rankOf(square);
                if (board[square] == 1) {
                    // pawnCounts counts pawns per file, with row 1 for white and row 0 for
                    // black. lowestRank keeps the rearmost white pawn and highestRank the rearmost
                    // black one.
                    pawnCounts[1][file]++;
                    if (rank < lowestRank[file]) {
                        lowestRank[file] = rank;
                    }
                } else if (board[square] == 2) {
                    pawnCounts[0][file]++;
                    if (rank > highestRank[file]) {
                        highestRank[file] = rank;
                    }
                }
            }
        }
        for (int i = 1; i <= cellCount; i++) {
            int square = pieceSquares[i];
            if (square != 0) {
                int file = fileOf(square) + 1;
                int rank = rankOf(square);
                switch (board[square]) {
                    case 1:
                        {
                            boolean isolated = false;
                            boolean backward = false;
                            score = score + 100L + whitePawnTable[square];
                            // A white pawn below every white pawn on both adjacent files counts as
                            // backward (-8). It also counts as isolated (-5 more) when those files
                            // hold no white pawn. For example, such a pawn on a file with no black
                            // pawn scores -8 -5 -3 -5 = -21.
                            if (lowestRank[file + 1] > rank && lowestRank[file - 1] > rank) {
                                score -= 8L;
                                backward = true;
                                if (pawnCounts[1][file + 1] == 0 && pawnCounts[1][file - 1] == 0) {
                                    score -= 5L;
                                    isolated = true;
                                }
                            }
                            if (pawnCounts[0][file] == 0) {
                                if (backward) {
                                    score -= 3L;
                                }
                                if (isolated) {
                                    score -= 5L;
                                }
                            }
                            // Doubled pawns: with 3 white pawns on one file, each loses 6, so 18
                            // in all.
                            if (pawnCounts[1][file] > 1) {
                                score -= (long) (3 * (pawnCounts[1][file] - 1));
                            }
                            // passed pawn
                            if (pawnCounts[0][file] == 0 && rank >= highestRank[file - 1] && rank >= highestRank[file + 1]) {
                                score += (long) (3 * whitePawnTable[square]);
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
                            score = score - 100L - blackPawnTable[square];
                            // This mirrors the white case, with ranks compared the other way and
                            // signs reversed.
                            if (highestRank[file + 1] < rank && highestRank[file - 1] < rank) {
                                score += 8L;
                                backward = true;
                                if (pawnCounts[0][file + 1] == 0 && pawnCounts[0][file - 1] == 0) {
                                    score += 5L;
                                    isolated = true;
                                }
                            }
                            if (pawnCounts[1][file] == 0) {
                                if (backward) {
                                    score += 3L;
                                }
                                if (isolated) {
                                    score += 5L;
                                }
                            }
                            if (pawnCounts[0][file] > 1) {
                                score += (long) (3 * (pawnCounts[0][file] - 1));
                            }
                            // passed pawn
                            if (pawnCounts[1][file] == 0 && rank <= lowestRank[file - 1] && rank <= lowestRank[file + 1]) {
                                score -= (long) (3 * blackPawnTable[square]);
                                if (!isolated) {
                                    score -= 18L;
                                }
                            }
                            break;
                        }
                    case 3:
                        score = score + 310L + knightTable[square];
                        break;
                    case 4:
                        score = score - 310L - knightTable[square];
                        break;
                    case 5:
                        score += (long) endgameKingTable[square];
                        break;
                    case 6:
                        score -= (long) endgameKingTable[square];
                        break;
                    case 7:
                        score += 500L;
                        // A rook on rank 7 gains 12. A file with no pawns of its own side adds 5,
                        // and 3 more when the other side has none there either.
                        if (rank == 7) {
                            score += 12L;
                        }
                        if (pawnCounts[1][file] == 0) {
                            score += 5L;
                            if (pawnCounts[0][file] == 0) {
                                score += 3L;
                            }
                        }
                        break;
                    case 8:
                        score -= 500L;
                        if (rank == 2) {
                            score -= 12L;
                        }
                        if (pawnCounts[0][file] == 0) {
                            score -= 5L;
                            if (pawnCounts[1][file] == 0) {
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
                        score = score + 325L + bishopTable[square];
                        break;
                    case 12:
                        score = score - 325L - bishopTable[square];
                        break;
                    default:
                        break;
                }
            }
        }
        // When the score passes 90 either way and rootMaterial is below material, it is pushed 10
        // further from zero; e.g. 120 becomes 130.
        if (score > 90L && rootMaterial < material) {
            score += 10L;
        } else if (score < -90L && rootMaterial < material) {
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
            return evaluateEndgame();
        }
        return evaluateMiddleGame();
    }

    private static final long evaluateMiddleGame()
    {
        long moveCount = 0;

        int ii, cColumn, cRow, cPos;
        // Simple evaluation algorithm
        for (ii=0; ii < 11; ii++) {
            pawnCounts[0][ii] = 0;
            pawnCounts[1][ii] = 0;
            // Sentinels: 7 as the lowest white pawn row and 2 as the highest black pawn row stand
            // for a column without such a pawn. Columns 1 to 8, as accepted by moveToText, become
            // indexes 2 to 9 below, and their neighbours reach 1 and 10, so all of 0 to 10 are
            // cleared.
            lowestRank[ii] = 7;
            highestRank[ii] = 2;
        }
        // The first pass only gathers pawn counts and extreme rows per column; the second pass
        // reads them for neighbouring columns, so they must be complete before any piece is
        // scored.
        for (ii=1; ii <= cellCount; ii++) {           // For each listed piece

            cPos = pieceSquares[ii];                    // List position does not equal 0
            if (cPos != 0) {
                cColumn = fileOf(cPos)+1;     // Computation of column
                cRow = rankOf(cPos);           // Computation of row
                {
                    if (board[cPos] == 1) {
                        pawnCounts[1][cColumn]++;
                        if (cRow < lowestRank[cColumn])      // Lowest white pawn on the column
                            lowestRank[cColumn] = cRow;
                    } else if (board[cPos] == 2) {
                        pawnCounts[0][cColumn]++;
                        if (cRow > highestRank[cColumn])      // Highest black pawn on the column
                            highestRank[cColumn] = cRow;
                    }
                }
            }
        }

        for (ii=1; ii <= cellCount; ii++) {           // For each listed piece

            cPos = pieceSquares[ii];                    // List position does not equal 0
            if (cPos != 0)
            {
                cColumn = fileOf(cPos) + 1;      // Computation of column
                cRow = rankOf(cPos);              // Computation of row

                switch (board[cPos])
                {
                    case 1:                        // White pawn
                        int isolatedPawn = 0;
                        int isolatedColumn = 0;
                        moveCount +=
                                100 +            // Piece's value
                                        whitePawnTable[cPos];      // Bonus according to square position

                        // If there are no pawns able to protect the pawn
                        if (
                                (lowestRank[cColumn + 1] > cRow) &&    // On the next fil(s) (right)
                                        (lowestRank[cColumn - 1] > cRow)       // On the previous fil(s) (left)
                                ) {
                            // Reached when neither adjacent column has a white pawn on or below
                            // this row; because the no-pawn sentinel is 7, a pawn on row 7 never
                            // takes this penalty.
                            moveCount -= 5;    // Penalty

                            isolatedColumn = 1;
                            // Penalty if there is no pawn on the adjacent columns
                            if ((pawnCounts[1][cColumn + 1] == 0) && (pawnCounts[1][cColumn - 1] == 0)) {
                                moveCount -= 3;        // Penalty
                                isolatedPawn = 1;
                            }
                        }

                        // Half-open column
                        if (pawnCounts[0][cColumn] == 0) {
                            // With no black pawn on the column these add to the penalties above: a
                            // pawn flagged at 124 loses 5+4, and one flagged at both 124 and 128
                            // loses 5+3+4+8 = 20.
                            if (isolatedColumn != 0)
                                moveCount -= 4;

                            if (isolatedPawn != 0)
                                moveCount -= 8;
                        }

                        // Doubled pawns on a column
                        if (pawnCounts[1][cColumn] > 1)
                            moveCount -= (2 * (pawnCounts[1][cColumn] - 1));

                        // Half-open column with no opposing pawn ahead on the adjacent columns
                        if ((pawnCounts[0][cColumn] == 0) &&
                                (cRow >= highestRank[cColumn - 1]) &&
                                (cRow >= highestRank[cColumn + 1])
                                ) {
                            // Passed pawn: no black pawn on its own column and none ahead of it on
                            // either neighbour. The square bonus then counts three times in all;
                            // if whitePawnTable holds 20 for the square and the pawn is not flagged
                            // at 128, it is worth 100+20+40+15 = 175.
                            moveCount += (2 * whitePawnTable[cPos]);

                            if (isolatedPawn == 0)
                                moveCount += 15;
                        }

                        break;

                    case 2:                        // Black pawn
                        int isoledPawn = 0;
                        int isoledColumn = 0;
                        moveCount -=
                                100 +           // Piece's value
                                        blackPawnTable[cPos];      // Bonus according to square position

                        // If there are no pawns able to protect the pawn
                        if ((highestRank[cColumn + 1] < cRow) && // On the next fil(s) (right)
                                (highestRank[cColumn - 1] < cRow)   // On the previous fil(s) (left)
                                ) {
                            // Mirror of the white pawn: every term has the opposite sign, rows are
                            // compared the other way, and 2 is the no-pawn sentinel.
                            moveCount += 5;    // Penalty

                            isoledColumn = 1;
                            // Penalty if there is no pawn on the adjacent columns
                            if ((pawnCounts[0][cColumn + 1] == 0) && (pawnCounts[0][cColumn - 1] == 0)) {
                                moveCount += 3;        // Penalty

                                isoledPawn = 1;
                            }

                        }

                        // Half-open column
                        if (pawnCounts[1][cColumn] == 0) {
                            if (isoledColumn != 0)
                                moveCount += 4;
                            if (isoledPawn != 0)
                                moveCount += 8;
                        }

                        // Doubled pawns on a column
                        if (pawnCounts[0][cColumn] > 1)
                            moveCount += (2 * (pawnCounts[0][cColumn] - 1));


                        // Half-open column with no opposing pawn ahead on the adjacent columns
                        if ((pawnCounts[1][cColumn] == 0)
                                && (cRow <= lowestRank[cColumn - 1]) && (cRow <= lowestRank[cColumn + 1])
                        )
                        {
                            moveCount -= (2 * blackPawnTable[cPos]);
                            if (isoledPawn == 0)
                                moveCount -= 15;
                        }

                        break;

                    case 3:                        // White minor piece
                        moveCount += 310 + knightTable[cPos];
                        break;

                    case 4:                        // Black minor piece
                        moveCount -= 310 + knightTable[cPos];
                        break;

                    case 5:                        // White king
                        // Shield terms below: a white pawn directly in front costs nothing, each
                        // further row of gap costs 8 on the king's column and 7 on each neighbour,
                        // and a column with no white pawn ahead of the king costs 12. A king on
                        // row 1 with a pawn on row 3 of its column loses 8.
                        moveCount += (long)whiteKingTable[cPos];
                        // Square 30 is where loadBoard places the white king; when not castled and
                        // the moveCounts entry for that square is nonzero, the king loses 7, and
                        // 8 more with no white pawn on its column.
                        if (whiteCastled != 0)
                            moveCount += 20;
                        else
                        if (moveCounts[30] != 0) {
                            moveCount -= 7;
                            if (pawnCounts[1][cColumn] == 0)
                                moveCount -= 8;
                        }

                        // Pawn shield on the king's column
                        if ((cRow < lowestRank[cColumn]) && (pawnCounts[1][cColumn] != 0))
                            moveCount -= (8 * (lowestRank[cColumn] - cRow - 1));
                        else
                            moveCount -= 12;

                        // Column in the right-side
                        if ((cRow < lowestRank[cColumn + 1]) && (pawnCounts[1][cColumn + 1] != 0))
                            moveCount -= (7 * (lowestRank[cColumn + 1] - cRow - 1));
                        else
                            moveCount -= 12;

                        // Column in the left-side
                        if ((cRow < lowestRank[cColumn - 1]) && (pawnCounts[1][cColumn - 1] != 0))
                            moveCount -= (7 * (lowestRank[cColumn - 1] - cRow - 1));
                        else
                            moveCount -= 12;
                        break;

                    case 6:                        // Black king
                        // Mirror of the white king, using square 114 and the black pawn rows.
                        moveCount -= (long)blackKingTable[cPos];
                        if (blackCastled != 0)
                            moveCount -= 20;
                        else
                        if (moveCounts[114] != 0) {
                            moveCount += 7;
                            if (pawnCounts[0][cColumn] == 0)
                                moveCount += 8;
                        }

                        // Pawn shield on the king's column
                        if ((cRow > highestRank[cColumn]) && (pawnCounts[0][cColumn] != 0))
                            moveCount += (8 * (cRow - highestRank[cColumn] - 1));
                        else
                            moveCount += 12;

                        // Column in the right-side
                        if ((cRow > highestRank[cColumn + 1]) && (pawnCounts[0][cColumn + 1] != 0))
                            moveCount += (7 * (cRow - highestRank[cColumn + 1] - 1));
                        else
                            moveCount += 12;

                        // Column in the left-side
                        if ((cRow > highestRank[cColumn - 1]) && (pawnCounts[0][cColumn - 1] != 0))
                            moveCount += (7 * (cRow - highestRank[cColumn - 1] - 1));
                        else
                            moveCount += 12;
                        break;

                    case 7:                        // White rook
                        // A white rook peaks at 516: 8 on row 7, 5 with no white pawn on its
                        // column and 3 more with no black pawn either.
                        moveCount += 500;

                        // Bonus : rook on the seventh row
                        if (cRow == 7) moveCount += 8;

                        // Pas de pion blanc sur la colonne
                        if (pawnCounts[1][cColumn] == 0) {
                            moveCount += 5;

                            if (pawnCounts[0][cColumn] == 0)
                                moveCount += 3;
                        }
                        break;

                    case 8:                        // Black rook
                        moveCount -= 500;

                        // Bonus : rook on the second row
                        if (cRow == 2) moveCount -= 8;

                        // Pas de pion noir sur la colonne
                        if (pawnCounts[0][cColumn] == 0) {
                            moveCount -= 5;

                            if (pawnCounts[1][cColumn] == 0)
                                moveCount -= 3;
                        }
                        break;

                    case 9:                        // White queen
                        moveCount += 900;
                        break;
                    case 10:                       // Black queen
                        moveCount -= 900;
                        break;

                    case 11:                       // White minor piece
                        moveCount += 325 + bishopTable[cPos];
                        break;
                    case 12:                       // Black minor piece
                        moveCount -= 325 + bishopTable[cPos];
                        break;
                }
            }
        }

        // 13 marks an empty square
        if ((moveCounts[41] == 0) && (board[53] != 13))
            moveCount -= 5;

        // These four checks each pair an moveCounts entry with a square twelve cells past it (41,
        // 42) or before it (101, 102); when that entry is 0 and the square is occupied, the side
        // loses 5.
        if ((moveCounts[42] == 0) && (board[54] != 13))
            moveCount -= 5;

        if ((moveCounts[101] == 0) && (board[89] != 13))
            moveCount += 5;

        if ((moveCounts[102] == 0) && (board[90] != 13))
            moveCount += 5;

        cColumn = fileOf(whiteKingSquare) + 1;       // Column computing for white king
        // cRow is reused here to hold the black king's column plus one, not a row; cColumn holds
        // the white king's column plus one, and both index the per-column arrays in the block
        // below.
        cRow = fileOf(blackKingSquare) + 1;     // Column computing for black king

        // The pawn-storm terms apply only when the kings stand more than two columns apart, e.g.
        // columns 2 and 6 (difference 4) but not columns 3 and 5.
        if ((cColumn - cRow > 2) || (cRow - cColumn > 2)) {
            // Pawn defense

            moveCount -= 3 * (distanceTable[highestRank[cColumn]] - 2);
            moveCount -= 3 * (distanceTable[highestRank[cColumn + 1]] - 2);
            moveCount -= 3 * (distanceTable[highestRank[cColumn - 1]] - 2);

            // A column with no white pawn keeps lowestRank 7 and so adds 15 here, plus 8 or 6 from
            // the checks below.
            moveCount += (3 * (lowestRank[cRow] - 2));
            moveCount += (3 * (lowestRank[cRow + 1] - 2));
            moveCount += (3 * (lowestRank[cRow - 1] - 2));

            // Columns at the white king without black pawns
            if (pawnCounts[0][cColumn] == 0) moveCount -= 8;
            if (pawnCounts[0][cColumn + 1] == 0) moveCount -= 6;
            if (pawnCounts[0][cColumn - 1] == 0) moveCount -= 6;

            // Columns at the black king without white pawns
            if (pawnCounts[1][cRow] == 0) moveCount += 8;
            if (pawnCounts[1][cRow + 1] == 0) moveCount += 6;
            if (pawnCounts[1][cRow - 1] == 0) moveCount += 6;
        }

        // loadBoard sets material to 14; while rootMaterial is below it, a score above 90 gains 10 and
        // one below 90 loses 10, and exactly 90 is left as is. This runs before the sign flip,
        // where odd piece codes count positive.
        if ((moveCount > 90) && (rootMaterial < material))
            moveCount += 10;    // Helping attack
        else if ((moveCount < 90) && (rootMaterial < material))
            moveCount -= 10;    // Helping defense


        // The sum counts odd piece codes positive; it is returned as is when turnParity is 1,
        // which loadBoard sets, and negated otherwise, so a higher score favours the side to move.
        if (turnParity == 1) return moveCount;
        else return -moveCount;
    }

    // Evaluates the position with lighter weights, seen from the side to move.
    private static final long evaluateEarlyGame()
    {
        long moveCount = 0;

        int ii, cColumn, cRow, cPos;
        // Simple evaluation algorithm
        for (ii=0; ii < 11; ii++) {
            pawnCounts[0][ii] = 0;
            pawnCounts[1][ii] = 0;
            lowestRank[ii] = 7;
            highestRank[ii] = 2;
        }
        for (ii=1; ii <= cellCount; ii++) {           // For each listed piece

            cPos = pieceSquares[ii];                    // List position does not equal 0
            if (cPos != 0) {
                cColumn = fileOf(cPos)+1;     // Computation of column
                cRow = rankOf(cPos);           // Computation of row
                {
                    if (board[cPos] == 1) {
                        pawnCounts[1][cColumn]++;
                        if (cRow < lowestRank[cColumn])      // Lowest white pawn on the column
                            lowestRank[cColumn] = cRow;
                    } else if (board[cPos] == 2) {
                        pawnCounts[0][cColumn]++;
                        if (cRow > highestRank[cColumn])      // Highest black pawn on the column
                            highestRank[cColumn] = cRow;
                    }
                }
            }
        }

        for (ii=1; ii <= cellCount; ii++) {           // For each listed piece

            cPos = pieceSquares[ii];                    // List position does not equal 0
            if (cPos != 0)
            {
                cColumn = fileOf(cPos) + 1;      // Computation of column
                cRow = rankOf(cPos);              // Computation of row

                switch (board[cPos])
                {
                    case 1:                        // White pawn
                        int isolatedPawn = 0;
                        int isolatedColumn = 0;
                        moveCount +=
                                100 +            // Piece's value
                                        whitePawnTable[cPos];      // Bonus according to square position

                        // If there are no pawns able to protect the pawn
                        if (
                                (lowestRank[cColumn + 1] > cRow) &&    // On the next fil(s) (right)
                                        (lowestRank[cColumn - 1] > cRow)       // On the previous fil(s) (left)
                                ) {
                            // Unlike evaluateMiddleGame, the flagged pawn takes no penalty here when it
                            // stands on row 2; the black pawn is spared on its own row 7.
                            if (cRow != 2)
                                moveCount -= 3;    // Penalty
                            isolatedColumn = 1;
                            // Penalty if there is no pawn on the adjacent columns
                            if ((pawnCounts[1][cColumn + 1] == 0) && (pawnCounts[1][cColumn - 1] == 0)) {
                                moveCount -= 2;        // Penalty

                                isolatedPawn = 1;
                            }
                        }

                        // Half-open column
                        if (pawnCounts[0][cColumn] == 0) {
                            if (isolatedColumn != 0)
                                moveCount -= 3;

                            if (isolatedPawn != 0)
                                moveCount -= 5;
                        }

                        // Doubled pawns on a column
                        if (pawnCounts[1][cColumn] > 1)
                            moveCount -= (2 * (pawnCounts[1][cColumn] - 1));

                        // Half-open column with no opposing pawn ahead on the adjacent columns
                        if ((pawnCounts[0][cColumn] == 0) &&
                                (cRow >= highestRank[cColumn - 1]) &&
                                (cRow >= highestRank[cColumn + 1])
                                ) {
                            // The passed-pawn bonus adds the square value once here, against twice
                            // in evaluateMiddleGame.
                            moveCount += (long)whitePawnTable[cPos];

                            if (isolatedPawn == 0)
                                moveCount += 10;
                        }

                        break;

                    case 2:                        // Black pawn
                        int isoledPawn = 0;
                        int isoledColumn = 0;
                        moveCount -=
                                100 +           // Piece's value
                                        blackPawnTable[cPos];      // Bonus according to square position

                        // If there are no pawns able to protect the pawn
                        if ((highestRank[cColumn + 1] < cRow) && // On the next fil(s) (right)
                                (highestRank[cColumn - 1] < cRow)   // On the previous fil(s) (left)
                                ) {
                            if (cRow != 7)
                                moveCount += 3;    // Penalty

                            isoledColumn = 1;
                            // Penalty if there is no pawn on the adjacent columns
                            if ((pawnCounts[0][cColumn + 1] == 0) && (pawnCounts[0][cColumn - 1] == 0)) {
                                moveCount += 2;        // Penalty

                                isoledPawn = 1;
                            }

                        }
                        if (pawnCounts[1][cColumn] == 0) {
                            if (isoledColumn != 0)
                                moveCount += 3;
                            if (isoledPawn != 0)
                                moveCount += 5;
                        }

                        // Doubled pawns on a column
                        if (pawnCounts[0][cColumn] > 1)
                            moveCount += (2 * (pawnCounts[0][cColumn] - 1));


                        // Half-open column with no opposing pawn ahead on the adjacent columns
                        if ((pawnCounts[1][cColumn] == 0)
                                && (cRow <= lowestRank[cColumn - 1]) && (cRow <= lowestRank[cColumn + 1])
                        )
                        {
                            moveCount -= blackPawnTable[cPos];
                            if (isoledPawn == 0)
                                moveCount -= 10;
                        }

                        break;

                    case 3:                        // White minor piece
                        moveCount += 310 + knightTable[cPos];
                        break;

                    case 4:                        // Black minor piece
                        moveCount -= 310 + knightTable[cPos];
                        break;

                    case 5:                        // White king
                        moveCount += (long)whiteKingTable[cPos];
                        if (whiteCastled != 0)
                            moveCount += 12;
                        else
                        if (moveCounts[30] != 0) {
                            moveCount -= 4;
                            if (pawnCounts[1][cColumn] == 0)
                                moveCount -= 6;
                        }

                        // Pawn shield on the king's column
                        if ((cRow < lowestRank[cColumn]) && (pawnCounts[1][cColumn] != 0))
                            moveCount -= ((5 * (lowestRank[cColumn] - cRow - 1)));
                        else
                            moveCount -= 8;

                        // Colonne de droite
                        if ((cRow < lowestRank[cColumn + 1]) && (pawnCounts[1][cColumn + 1] != 0))
                            moveCount -= (4 * (lowestRank[cColumn + 1] - cRow - 1));
                        else
                            moveCount -= 8;

                        // Colonne de gauche
                        if ((cRow < lowestRank[cColumn - 1]) && (pawnCounts[1][cColumn - 1] != 0))
                            moveCount -= (4 * (lowestRank[cColumn - 1] - cRow - 1));
                        else
                            moveCount -= 8;
                        break;

                    case 6:                        // Black king
                        moveCount -= (long)blackKingTable[cPos];
                        if (blackCastled != 0)
                            moveCount -= 12;
                        else
                        if (moveCounts[114] != 0) {
                            moveCount += 4;
                            if (pawnCounts[0][cColumn] == 0)
                                moveCount += 6;
                        }

                        // Pawn shield on the king's column
                        if ((cRow > highestRank[cColumn]) && (pawnCounts[0][cColumn] != 0))
                            moveCount += ((5 * (cRow - highestRank[cColumn] - 1)));
                        else
                            moveCount += 8;

                        // Colonne de droite
                        if ((cRow > highestRank[cColumn + 1]) && (pawnCounts[0][cColumn + 1] != 0))
                            moveCount += (4 * (cRow - highestRank[cColumn + 1] - 1));
                        else
                            moveCount += 8;

                        // Colonne de gauche
                        if ((cRow > highestRank[cColumn - 1]) && (pawnCounts[0][cColumn - 1] != 0))
                            moveCount += (4 * (cRow - highestRank[cColumn - 1] - 1));
                        else
                            moveCount += 8;
                        break;

                    case 7:                        // White rook
                        moveCount += 500;

                        // Bonus : rook on the seventh row
                        if (cRow == 7) moveCount += 8;

                        // Pas de pion blanc sur la colonne
                        if (pawnCounts[1][cColumn] == 0) {
                            moveCount += 5;

                            if (pawnCounts[0][cColumn] == 0)
                                moveCount += 3;
                        }
                        break;

                    case 8:                        // Black rook
                        moveCount -= 500;

                        // Bonus : rook on the second row
                        if (cRow == 2) moveCount -= 8;

                        // Pas de pion noir sur la colonne
                        if (pawnCounts[0][cColumn] == 0) {
                            moveCount -= 5;

                            if (pawnCounts[1][cColumn] == 0)
                                moveCount -= 3;
                        }
                        break;

                    case 9:                        // White queen
                        // The white queen loses 4 when away from square 29 while any of the
                        // moveCounts entries 27, 28, 31 or 32 is 0.
                        moveCount += 900;
                        // Mauvais placement de la dame blanche
                        if ((cPos != 29) &&
                                ((moveCounts[28] == 0) || (moveCounts[27] == 0) || (moveCounts[31] == 0) || (moveCounts[32] == 0)))
                            moveCount -= 4;
                        break;

                    case 10:                       // Black queen
                        // Mirror for the black queen: square 113 and moveCounts entries 111, 112,
                        // 115 and 116.
                        moveCount -= 900;
                        // Mauvais placement de la dame noire
                        if ((cPos != 113) &&
                                (((moveCounts[112] == 0) || (moveCounts[111] == 0) || (moveCounts[115] == 0) || (moveCounts[116] == 0))))
                            moveCount += 4;
                        break;

                    case 11:                       // White minor piece
                        moveCount += 325 + bishopTable[cPos];
                        break;

                    case 12:                       // Black minor piece
                        moveCount -= 325 + bishopTable[cPos];
                        break;
                }
            }
        }

        // 13 marks an empty square
        if ((moveCounts[41] == 0) && (board[53] != 13))
            moveCount -= 7;

        // Same four checks as in evaluateMiddleGame, costing 7 instead of 5.
        if ((moveCounts[42] == 0) && (board[54] != 13))
            moveCount -= 7;

        if ((moveCounts[101] == 0) && (board[89] != 13))
            moveCount += 7;

        if ((moveCounts[102] == 0) && (board[90] != 13))
            moveCount += 7;

        cColumn = fileOf(whiteKingSquare) + 1;       // Column computing for white king
        cRow = fileOf(blackKingSquare) + 1;     // Column computing for black king

        if ((cColumn - cRow > 2) || (cRow - cColumn > 2)) {
            // Pawn defense

            moveCount -= (distanceTable[highestRank[cColumn]] - 2);
            // Same pawn-storm terms as evaluateMiddleGame without the factor 3.
            moveCount -= (distanceTable[highestRank[cColumn + 1]] - 2);
            moveCount -= (distanceTable[highestRank[cColumn - 1]] - 2);

            moveCount += (lowestRank[cRow] - 2);
            moveCount += (lowestRank[cRow + 1] - 2);
            moveCount += (lowestRank[cRow - 1] - 2);

            // Columns at the white king without black pawns
            if (pawnCounts[0][cColumn] == 0) moveCount -= 6;
            if (pawnCounts[0][cColumn + 1] == 0) moveCount -= 4;
            if (pawnCounts[0][cColumn - 1] == 0) moveCount -= 4;

            // Columns at the black king without white pawns
            if (pawnCounts[1][cRow] == 0) moveCount += 6;
            if (pawnCounts[1][cRow + 1] == 0) moveCount += 4;
            if (pawnCounts[1][cRow - 1] == 0) moveCount += 4;
        }

        // No adjustment around 90 here, unlike evaluateMiddleGame.
        if (turnParity == 1) return moveCount;
        else return -moveCount;
    }

    // Makes the text of a move: source and destination squares, then a suffix for its kind.
    private static final String moveToText(JMove move)
    {
        String moveText = new String();

        byte promoted = move.promoted;
        byte from = move.from;
        byte to = move.target;

        char srcCol, dstCol;
        String srcLigne, dstLigne;
        // A square off rows or columns 1 to 8 on either end gives "xxxx" instead of square names.
        if ((rankOf(from) < 1) || (rankOf(from) > 8) ||
                (fileOf(from) < 1) || (fileOf(from) > 8) ||
                (rankOf(to) < 1) || (rankOf(to) > 8) ||
                (fileOf(to) < 1) || (fileOf(to) > 8))
            return "xxxx";
        srcLigne = "" + rankOf(from);
        dstLigne = "" + rankOf(to);

        // Column 1 maps to 'a', so a move from row 2 column 5 to row 4 column 5 reads "e2e4".
        srcCol = (char) ('a' + (fileOf(from)) - 1);
        dstCol = (char) ('a' + (fileOf(to)) - 1);
        // Kind 0 gets no suffix; kinds 3/4, 7/8 and 11/12, the same numbers as the piece codes,
        // append getText(1, 144), 145 and 146, and any other kind appends 147.
        if (promoted == 0)
            moveText = moveText + srcCol + srcLigne + dstCol + dstLigne;
        else if ((promoted == 3) || (promoted == 4))
            moveText = moveText + srcCol + srcLigne + dstCol + dstLigne + getText(1, 144);
        else if ((promoted == 7) || (promoted == 8))
            moveText = moveText + srcCol + srcLigne + dstCol + dstLigne + getText(1, 145);
        else if ((promoted == 11) || (promoted == 12))
            moveText = moveText + srcCol + srcLigne + dstCol + dstLigne + getText(1, 146);
        else
            moveText = moveText + srcCol + srcLigne + dstCol + dstLigne + getText(1, 147);
        return moveText;
    }

    // Loads a board and resets the game state.
    private static final void loadBoard(byte plateau[])
    {
        for (int i = 0; i < 144; i++) {
            // board and boardCopy receive the same 144 bytes; plateau needs at least that many.
            board[i] = boardCopy[i] = plateau[i];

        }

        for (int ii = 0; ii <= 143; ii++)
            moveCounts[ii] = 0;

        turnParity = 1;
        enPassantTarget = 0;
        // The king squares are set to 30 and 114 without reading plateau; the evaluations test
        // moveCounts at these same squares.
        whiteKingSquare = 30;
        blackKingSquare = 114;

        whiteCastled = 0;
        blackCastled = 0;
        halfmoveClock = 0;

        clockHistory[0] = 0;

        hashStackTop = 0;
        resultCode = 0;

        capturesOnly = false;
        material = 14;
        canCastle = true;

        pawnCount = 30;
        captureLimit = 10;
        pieceTotal = 0;

        timeout = false;
        forceMoveRequested = false;

        moveIndex = 0;

        lastMoveCount = 0;
        historyBase = 0;

        // All twelve slots are zeroed, replacing their initial 1 to 4 pattern.
        for (int i = 0; i < capturedCounts.length; i++) capturedCounts[i] = 0;

        // Piece list: pieceSquares[1..cellCount] gets every square from 26 to 117 holding neither 0
        // nor 13, in ascending order, and cellPieceId maps a square back to its list index. Index
        // 0 stays empty, so cellPieceId 0 means no piece; entries outside 26 to 117 are not
        // touched.
        cellCount = 0;
        pieceSquares[0] = 0;
        for (int i = 26; i < 118; i++) // Positions possibles des pièces
        {
            if ((board[i] != 0) && (board[i] != 13)) {
                pieceSquares[++cellCount] = i;
                cellPieceId[i] = cellCount;
            } else
                cellPieceId[i] = 0;
        }
        whiteTimeOffset = 0;
        blackTimeOffset = 0;

        // Runs after the board, flags and piece list are reset, and the key is taken only after
        // it, so positionKeys[0] holds the key of the position as resetBook leaves it; the
        // repetition checks read this history by depth.
        resetBook();

        hashKey = computeHashKey();
        positionKeys[0] = hashKey;
    }

    // Looks for the current position key in the key history; also counts older repetitions.
    private static final boolean isRepeatedPosition()
    {
        int i, idebut;
        int found = 0;

        repeatCount = 0;

        // Positions reached inside the current search count as a repetition on a single match. The
        // scan runs from depth-2 back to the larger of depth-ply+1 and depth-halfmoveClock; with depth
        // 20, ply 5 and halfmoveClock 10 that bound is 16, so entries 18 and 16 are checked.
        if (halfmoveClock >= 2 + 2) {

            if (hashStackTop - ply + 1 < hashStackTop - halfmoveClock)
                idebut = hashStackTop - halfmoveClock;
            else
                idebut = hashStackTop - ply + 1;

            for (i = hashStackTop - 2; (i >= 0) && (i >= idebut); i -= 2) {
                if (hashKey == positionKeys[i]) return true;
            }
        }

        // Older positions, at or before the search root, need two matches within the last halfmoveClock
        // entries, and are looked at only when halfmoveClock is at least 6.
        if (halfmoveClock >= 2 + 4) {
            // Subtracting ply plus ply mod 2 always removes an even amount, so the scan starts on
            // an entry with the same parity as depth, the same side to move. With depth 20, ply 5
            // and halfmoveClock 10 it checks entries 14, 12 and 10.
            idebut = hashStackTop - ply - ply % 2;
            int iFin = hashStackTop - halfmoveClock;
            for (i = idebut; (i >= 0) && (i >= iFin); i -= 2) {
                if (hashKey == positionKeys[i]) found++;
                if (found >= 2) return true;
            }
        }
        // repeatCount is written only on the false path, holding 0 or 1; a true result leaves it
        // at the 0 set above.
        repeatCount = found;
        return false;
    }

    // Tells whether the current position key occurred twice in the older key history.
    private static final boolean hasRepeatedTwice()
    {
        int i;
        int found = 0;

        if (halfmoveClock >= 2 + 4) {
            int idebut = hashStackTop - ply - ply % 2;
            int iFin = hashStackTop - halfmoveClock;
            for (i = idebut; (i >= 0) && (i >= iFin); i -= 2) {
                if (hashKey == positionKeys[i]) found++;
                if (found >= 2) return true;
            }
        }
        return false;
    }

    // Tells whether the text starts like a move such as "e2e4".
    private static final boolean isValidMoveText(String text)
    {
        // Accepts letters a to z and digits 1 to 9, wider than the board; text shorter than four
        // characters throws StringIndexOutOfBoundsException, and characters past the fourth are
        // ignored.
        if ((text.charAt(0) > 96) && (text.charAt(0) < 123) &&  // On a correct source column
                (text.charAt(1) > 48) && (text.charAt(1) < 58) &&   // On a correct source line
                (text.charAt(2) > 96) && (text.charAt(2) < 123) &&  // On a correct destination column
                (text.charAt(3) > 48) && (text.charAt(3) < 58)      // On a correct destination line
                ) return true;
        else return false;
    }

    // Finds a move in the array of effective moves from its string representation
    private static final JMove findMoveByText(String text)
    {
        JMove move;
        int i = 0;
        {
            // A single Move is decoded into for every entry, so a match returns that same object.
            move = new JMove();
            while (i < legalMoveCount) {
                String moveText = moveToText(unpackMoveInto(legalMoves[i], move));
                // Prefix match, first in entries order: "e7e8" matches an entry whose text is
                // "e7e8" followed by a suffix.
                if (moveText.indexOf(text) == 0) return move;
                i++;
            }
        }
        // With no prefix match, or legalMoveCount 0, noMove is returned rather than null.
        return noMove;
    }

	private final void handleMenuItem(int key) {
		switch (menuItems[menuIndex][itemIndex]) {
		case 1:
			openMenu(1);
			itemIndex = 1;
			break;

		case 2:
			engineMoveReady = false;
			classicMode = false;
			resetGame();
			stopSearch();
			// The scratch arrays are dropped and collected before a new puzzle is loaded.
			hashLocks = null;
			hashBounds = null;
			hashScores = null;
			hashMoves = null;
			System.gc();
			setupPuzzle(-1);
			puzzleNumber = 1;
			quizScore = 0L;
			screenState = CDef.STATE_QUIZ_INTRO;
			clockStart = System.currentTimeMillis();
			break;

		case 3:
			stopSearch();
			// loading marks a list opened from a game or a quiz run, which Back returns to.
			loading = !classicMode;
			classicMode = true;
			menuOpen = false;
			screenState = CDef.STATE_LOADSTATUS0;
			break;

		case 4:
			stopSearch();
			classicMode = false;
			menuOpen = false;
			screenState = CDef.STATE_LOADSTATUS0;
			break;

		case 5:
			stopSearch();
			loadRecords(quizMode ? 2 : 1);
			menuOpen = false;
			screenState = CDef.STATE_SAVEGAME0;
			break;

		case 6:
			stopSearch();
			classicMode = false;
			menuOpen = false;
			screenState = CDef.STATE_DELETEGAME0;
			break;

		case 7:
			stopSearch();
			quitRequested = true;
			screenState = 0;
			break;

		case 9:
			menuOpen = false;
			startAdvice();
			break;

		case 10:
			menuOpen = false;
			stopSearch();
			undoMove();
			break;

		case 11:
			menuOpen = false;
			stopSearch();
			screenState = CDef.STATE_PRE_TAKE_BACK_ALL;
			break;

		case 12:
			menuOpen = false;
			stopSearch();
			redoMove();
			if (engineMoveReady) {
				cancelEngineMove();
			}
			break;

		case 13:
			menuOpen = false;
			stopSearch();
			screenState = CDef.STATE_PRE_REPLAY_ALL;
			break;

		case 14:
			if (!gameOver && lastMoveCount == moveIndex) {
				stopSearch();
				switchSide();
				menuOpen = false;
				screenState = CDef.STATE_PRERUNNING;
			}
			break;

		case 15: // Stop the computer
			if (!gameOver && !gameFinished && colorToMove != humanColor && lastMoveCount == moveIndex) {
				forceMoveRequested = true;
				menuOpen = false;
				screenState = CDef.STATE_PRERUNNING;
			}
			break;

		case 16:
			if (colorToMove == humanColor) {
				clockStart = System.currentTimeMillis();
				drawOffered = true;
				menuOpen = false;
				screenState = CDef.STATE_OFFER_DRAW_THINKING;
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
				if (reportResult()) {
					endGame();
					break;
				}
				screenState = CDef.STATE_PRERUNNING;
			}
			break;

		case 40: // back
			if (key != 1)
				break;
			menuOpen = false;
			screenState = CDef.STATE_DRAW_CAPTURED;
			break;

		case 43:
			screenState = CDef.STATE_HELP;
			menuOpen = false;
			currentPage = 0;
			pageCount = 5;
			infoItem = 1;
			break;

		case 44:
			screenState = CDef.STATE_SECTIONS_INFO;
			menuOpen = false;
			currentPage = 0;
			pageCount = 5;
			infoItem = 2;
			break;

		case 45:
			menuOpen = false;
			currentPage = 0;
			pageCount = 5;
			infoItem = 3;
			screenState = CDef.STATE_ABOUT;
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
				if (key != 1)
					break;
				applyPendingOption();
				menuOpen = false;
				if (reportResult()) {
					endGame();
					break;
				}
				screenState = CDef.STATE_PRERUNNING;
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
				if (key != 1)
					break;
				applyPendingOption();
				menuOpen = false;
				if (reportResult()) {
					endGame();
					break;
				}
				screenState = CDef.STATE_PRERUNNING;
				break;
			}

		case 57:
			if (key != 64 && key != 8) {
				if (key != 256 && key != 16)
					break;
				// Stepping forward wraps to 1 once the current step's entry is -1.
				if (levelTable[9 * (menuItems[menuIndex][3] - 63) + menuTimeStep] == -1) {
					menuTimeStep = 1;
					break;
				}
				menuTimeStep++;
				break;
			}
			if (menuTimeStep == 1) {
				int i;
				// Stepping back from 1 wraps to the step before the first zero entry, or to 8 when
				// no entry is zero.
				for (i = 1; i < 9; i++) {
					if (levelTable[9 * (menuItems[menuIndex][3] - 63) + i] == 0) {
						menuTimeStep = i - 1;
						break;
					}
				}
				if (i > 8)
					menuTimeStep = 8;
				break;
			}
			menuTimeStep--;
			break;

		case 58: // Human versus computer
			gameType = 1;
			menuItems[menuIndex][itemIndex] = 59;
			menuDisabled[menuIndex][2] = true;
			menuDisabled[menuIndex][3] = true;
			menuDisabled[menuIndex][4] = true;
			break;

		case 59: // Human versus human
			gameType = 0;
			menuItems[menuIndex][itemIndex] = 58;
			menuDisabled[menuIndex][2] = false;
			menuDisabled[menuIndex][3] = false;
			menuDisabled[menuIndex][4] = false;
			break;

		case 61:
		case 62: // Player color
			// 123 - x swaps 61 and 62, and the player color flips with it.
			menuItems[menuIndex][itemIndex] = (byte) (123 - menuItems[menuIndex][itemIndex]);
			humanColor = humanColor == 0 ? (byte) 1 : (byte) 0;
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
				menuTimeStep = levelTable[9 * (menuItems[menuIndex][3] - 63)];
				break;
			}
			menuItems[menuIndex][itemIndex]++;
			if (menuItems[menuIndex][itemIndex] > 73)
				menuItems[menuIndex][itemIndex] = 63;
			menuTimeStep = levelTable[9 * (menuItems[menuIndex][3] - 63)];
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
			highlightMode = menuItems[pendingMenu][pendingItem] - 48;
			break;
		case 2:
			boardFlipped = (menuItems[pendingMenu][pendingItem] == 36);
			break;
		case 3:
			soundLevel = menuItems[pendingMenu][pendingItem] - 21;
			break;
		case 4:
			skin = menuItems[pendingMenu][pendingItem] - 24;
			break;
		case 5:
			if (menuItems[pendingMenu][pendingItem] == 51) {
				if (!hintsEnabled) {
					// hintsPageDue is set only when the option turns on, not when it is already on.
					hintsPageDue = true;
					hintsEnabled = true;
				}
				break;
			}
			hintsPageDue = false;
			hintsEnabled = false;
			break;
		case 6:
			showLastMove = (menuItems[pendingMenu][pendingItem] == 37);
			break;
		case 7:
			phoneModel = menuItems[pendingMenu][pendingItem];
			// Value 80 falls back to detectedPhone when one is stored.
			if (phoneModel == 80 && detectedPhone > 0)
				phoneModel = detectedPhone;
			if (detectedPhone == 78) {
				if (phoneModel == 77) {
					lowerSoundGain();
					break;
				}
				resetSoundGain();
			}
			break;
		default:
			pendingOption = 0;
			return false;
		}
		syncSettings(true);
		pendingOption = 0;
		return true;
	}

	private static final void clearPendingOption() {
		pendingOption = 0;
	}

	private static final void updateLevelSettings() {
		// For menu value 63 + n: tier is (n + 1) / 2 and odd is (n + 1) % 2, e.g. 64 gives tier 1,
		// odd 0, so a time of 10 becomes 9; tiers 0 and 2 are never reduced.
		searchLevel = (menuItems[1][3] - 63 + 1) / 2;
		levelOdd = (menuItems[1][3] - 63 + 1) % 2;
		// levelTable has 11 rows of 9 shorts, one per level 63..73; index 0 holds the starting
		// step and indexes 1..8 the step values.
		timeLimit = levelTable[9 * (menuItems[1][3] - 63) + menuTimeStep];
		if (levelOdd == 0 && searchLevel != 0 && searchLevel != 2)
			timeLimit = timeLimit * 9 / 10;
	}

	// A negative number picks a random puzzle, preferring ones not played yet
	private static final void setupPuzzle(int number) {
		// The board is 12 by 12 with a two-square border; the 8x8 interior square for row i and
		// column j is 2 + 12 * (2 + i) + j, and 13 marks it empty.
		int pos = 0;
		// Default king squares: 30 is row 0, column 4 and 114 is row 7, column 4 in that indexing.
		byte whiteKing = 30;
		byte blackKing = 114;
		byte[] pieces = new byte[144];
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				pieces[2 + 12 * (2 + i) + j] = 13;
		statusText = "";
		retries = 0;
		if (number < 0) {
			if (puzzlesLeft > 0) {
				puzzleIndex = random.nextInt();
				if (puzzleIndex < 0) puzzleIndex = -puzzleIndex;
				// This picks the (puzzleIndex + 1)-th unused slot, so puzzlesLeft must equal the
				// number of zero entries in puzzleUsed.
				puzzleIndex = puzzleIndex % puzzlesLeft;
				int found = 0;
				int slot;
				for (slot = 0; slot < puzzleUsed.length; slot++) {
					if (puzzleUsed[slot] == 0) found++;
					if (found == puzzleIndex + 1) break;
				}
				puzzleIndex = slot;
				puzzleUsed[slot] = 1;
				puzzlesLeft--;
			} else {
				puzzleIndex = random.nextInt();
				if (puzzleIndex < 0) puzzleIndex = -puzzleIndex;
				puzzleIndex = puzzleIndex % 200;
			}
		} else {
			puzzleIndex = number;
		}
		try {
			if (puzzleData == null) {
				puzzleData = readResource(3, false);
			}
			int cnt = 0;
			do {
				// Each record holds side, from, to and a count c, followed by c pairs of piece and
				// square; other records are skipped by c * 2 bytes.
				byte drill = puzzleData[cnt++];
				byte from = puzzleData[cnt++];
				byte to = puzzleData[cnt++];
				byte count = puzzleData[cnt++];
				// Check if this is the puzzle we are looking for
				if (pos == puzzleIndex) {
					drillKind = drill;
					solutionFrom = from;
					solutionTo = to;
					// File 1 becomes 'a' (97), so file 5, rank 2 gives "e2".
					engineMoveText = "" + (char) (fileOf(solutionFrom) + 97 - 1) + rankOf(solutionFrom)
							+ (char) (fileOf(solutionTo) + 97 - 1) + rankOf(solutionTo);
					for (int i = 0; i < count; i++) {
						byte p = puzzleData[cnt++];
						byte index = puzzleData[cnt++];
						pieces[index] = p;
						if (p == 5)
							whiteKing = index;
						else if (p == 6)
							blackKing = index;
					}
					break;
				}
				cnt += count * 2;
			} while (++pos < 200);
		} catch (Exception e) {
		}
		engineMoveReady = false;
		resetGame();
		clockStart = System.currentTimeMillis();
		whiteKingSquare = whiteKing;
		blackKingSquare = blackKing;
		quizMode = true;
		setupGame(pieces);
		// Set again after setupGame so the final king squares are the ones from the puzzle.
		whiteKingSquare = whiteKing;
		blackKingSquare = blackKing;
		collectLegalMoves(false);
		turnParity = 1;
		humanColor = 0;
		colorToMove = 0;
		menuOpen = false;
		historyBase = 0;
		screenState = CDef.STATE_QUIZ_MESSAGE;
	}

	// Gives every generated move a score used to pick the search order
	private static final void sort(int offset, int count, JMove bestMove) {
		JMove principalMove = unpackMove(principalVariation[1][ply]);
		// followPV is cleared and set again only when this ply's principal move is among
		// the candidates, so principal ordering stops as soon as the line is left.
		if (followPV) {
			followPV = false;
			for (int candidate = 0; candidate < count; candidate++) {
				byte from = JMove.moves(candidate).from;
				byte to = JMove.moves(candidate).target;
				byte kind = JMove.moves(candidate).promoted;
				byte captured = JMove.moves(candidate).captured;
				// Capture
				if (captured != 13)
					JMove.move_ordering_table[offset + candidate] = pieceValues[captured] - pieceValues[board[from]] + 1000;
				else
					JMove.move_ordering_table[offset + candidate] = 0;
				// The best found move from previous plies
				if (from == bestMove.from && to == bestMove.target && kind == bestMove.promoted)
					JMove.move_ordering_table[offset + candidate] += 990000;
				// The principal variation
				if (from == principalMove.from && to == principalMove.target && kind == principalMove.promoted) {
					followPV = true;
					// With the 990000 best-move bonus this ranks the principal move above
					// everything else.
					JMove.move_ordering_table[offset + candidate] += 1000000;
				} else {
					// Position
					JMove.move_ordering_table[offset + candidate] += getHistory(from, to) >> iterationDepth;
					// Killer moves
					if (gameType != 1) {
						// Only the first killer that matches adds its bonus; in human versus human
						// games killers are skipped on this path only.

						if (from == killer1[ply].from && to == killer1[ply].target && kind == killer1[ply].promoted)
							JMove.move_ordering_table[offset + candidate] += 1000;
						else if (from == killer2[ply].from && to == killer2[ply].target && kind == killer2[ply].promoted)
							JMove.move_ordering_table[offset + candidate] += 500;
						else if (from == killer3[ply].from && to == killer3[ply].target && kind == killer3[ply].promoted)
							JMove.move_ordering_table[offset + candidate] += 250;
					}
				}
			}
		}
		else {
			for (int candidate = 0; candidate < count; candidate++) {
				byte from = JMove.moves(candidate).from;
				byte to = JMove.moves(candidate).target;
				byte kind = JMove.moves(candidate).promoted;
				byte captured = JMove.moves(candidate).captured;
				// Capture
				if (captured != 13)
					JMove.move_ordering_table[offset + candidate] = pieceValues[captured] - pieceValues[board[from]] + 1000;
				else
					JMove.move_ordering_table[offset + candidate] = 0;
				// The best found move from previous plies
				if (from == bestMove.from && to == bestMove.target && kind == bestMove.promoted)
					JMove.move_ordering_table[offset + candidate] += 1001000;
				// Position
				JMove.move_ordering_table[offset + candidate] += getHistory(from, to) >> iterationDepth;
				// Killer moves
				if (from == killer1[ply].from && to == killer1[ply].target && kind == killer1[ply].promoted)
					JMove.move_ordering_table[offset + candidate] += 1000;
				else if (from == killer2[ply].from && to == killer2[ply].target && kind == killer2[ply].promoted)
					JMove.move_ordering_table[offset + candidate] += 500;
				else if (from == killer3[ply].from && to == killer3[ply].target && kind == killer3[ply].promoted)
					JMove.move_ordering_table[offset + candidate] += 250;
			}
		}
		principalMove = null;
	}

	private static final long quiesce(long alpha, long beta, int depth) {
		int candidate = 0;
		long val = -1000000L;
		waitForTurn();
		// Time up or stopped: interrupt the search
		if (now - startMillis >= budgetTicks && budgetTicks > 0L || searchStopped || forceMoveRequested) {
			timeout = true;
			return 0L;
		}
		// Leaf node
		if (depth == 0) {
			return evaluate();
		}
		// A length equal to ply means this node's principal line is empty until a move raises
		// alpha.
		pvLength[ply] = (short) ply;
		int savedKey = hashKey;
		int savedEnPassant = enPassantTarget;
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
		// call JMove.pop_table; the earlier returns happen before the push.
		JMove.push_table();
		int count = generateMoves(JMove.start_index(), moveFlags);
		JMove.add_moves(count);
		sort(JMove.start_index(), count, iterationBest);
		// Retrieve the next candidate move
		while ((candidate = linearMax(candidate, JMove.start_index(), count)) != -1) {
			makeMove(JMove.moves(candidate));
			ply++;
			int legal = 0;
			if (isMoveLegal(JMove.moves(candidate))) {
				// Negamax: the child's window is negated and swapped, and its score is negated
				// back.
				val = -quiesce(-beta, -alpha, depth - 1);
				noLegalMove = 0;
				legal = 1;
			}
			ply--;
			// Restore the original state
			unmakeMove(JMove.moves(candidate));
			// The position values are restored after unmake because makeMove may change them.
			enPassantTarget = savedEnPassant;
			hashKey = savedKey;
			// The legal check is needed because val keeps its value from an earlier candidate when
			// this one is illegal.
			if (val > alpha && legal != 0) {
				if (val >= beta) {
					storeKiller(JMove.moves(candidate), val);
					JMove.pop_table();
					// A cutoff returns beta itself, not the better value found, and records the
					// move through storeKiller.
					return beta;
				}
				alpha = val;
				// Construct the principal variation
				principalVariation[ply][ply] = packMove(JMove.moves(candidate));
				for (int j = ply + 1; j < pvLength[ply + 1]; j++) {
					principalVariation[ply][j] = principalVariation[ply + 1][j];
				}
				pvLength[ply] = pvLength[ply + 1];
			}
		}
		JMove.pop_table();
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
			if (JMove.move_ordering_table[offset + i] > max) {
				index = i;
				max = JMove.move_ordering_table[offset + i];
			}
		}
		if (index > -1)
			JMove.move_ordering_table[offset + index] = -1;
		return index;
	}

    private static final long alphaBeta(long alpha, long beta, int depth, boolean allowNull) {
        JMove hashEntryMove = new JMove();
        int index = 0;
        int extension = 0;
        int hashMode = 0;
        long score = -1000000L;
        long hashScore = 0L;
        waitForTurn();
        // A budget of 0 or less disables the clock; forceMoveRequested and searchStopped stop the search
        // regardless.
        if (now - startMillis >= budgetTicks && budgetTicks > 0L || forceMoveRequested || searchStopped) {
            timeout = true;
            return 0L;
        }
        if (!isRepeatedPosition() && !hasInsufficientMaterial()) {
            pvLength[ply] = (short) ply;
            // With repeatCount at 1 or more, both the null move and the hash probe are
            // skipped.
            if (repeatCount >= 1) {
                allowNull = false;
            } else {
                hashScore = probeHash(alpha, beta, depth, hashMode, hashEntryMove);
            }
            if (hashFlag != 0) {
                switch (hashFlag) {
                    case 1:
                        allowNull = false;
                        break;
                    case 2:
                        return hashScore;
                    case 3:
                        return hashScore;
                    case 4:
                        return hashScore;
                    default:
                        break;
                }
            }
            // Every return from here on must call JMove.pop_table to keep the move frames
            // balanced.
            JMove.push_table();
            int savedKey = hashKey;
            int savedEnPassant = enPassantTarget;
            long originalAlpha = alpha;
            if (isInCheck()) {
                // check extension
                if (ply < searchLevel + 1 || ply == searchLevel + 1 && searchLevel == 2 && levelOdd == 1
                        || ply == searchLevel + 1 && ply == 2) {
                    extension++;
                }
            } else if (allowNull && material >= 5 && depth >= 3) {
                // null move
                positionKeys[hashStackTop++] = hashKey;
                halfmoveClock++;
                // XORing both side keys swaps sideKeys[turnParity] for the other side's key,
                // matching the turnParity flip below. The two en passant XORs take out the current
                // target's key and put in enPassantKeys[0], which is 0, matching enPassantTarget =
                // 0.
                hashKey ^= sideKeys[0];
                hashKey ^= sideKeys[1];
                hashKey ^= enPassantKeys[enPassantTarget];
                hashKey ^= enPassantKeys[0];
                turnParity ^= 1;
                ply++;
                enPassantTarget = 0;
                // This is a zero-window search at beta, reduced by three plies in all. Passing
                // false forbids two null moves in a row.
                long nullScore = -alphaBeta(-beta, -beta + 1L, depth - 2 - 1, false);
                enPassantTarget = savedEnPassant;
                ply--;
                turnParity ^= 1;
                hashStackTop--;
                halfmoveClock--;
                // These XORs undo the ones above. They must run after enPassantTarget is restored
                // so that the original target's key goes back in.
                hashKey ^= sideKeys[0];
                hashKey ^= sideKeys[1];
                hashKey ^= enPassantKeys[enPassantTarget];
                hashKey ^= enPassantKeys[0];
                if (timeout) {
                    JMove.pop_table();
                    return 0L;
                }
                if (nullScore >= beta) {
                    JMove.pop_table();
                    return beta;
                }
                // A null-move score within 10 * searchLevel of the mated score means passing runs
                // into mate, so this node is searched one ply deeper. Example: with searchLevel 4,
                // that is any score below -999960.
                if (nullScore < -1000000L + 10 * searchLevel) {
                    extension++;
                }
            }
            if (depth + extension == 0) {
                capturesOnly = true;
                long quietScore = quiesce(alpha, beta, searchLevel);
                capturesOnly = false;
                JMove.pop_table();
                return quietScore;
            }
            int generateMode = 0;
            int noLegalMove = 1;
            int moveCount = generateMoves(JMove.start_index(), generateMode);
            JMove.add_moves(moveCount);
            sort(JMove.start_index(), moveCount, hashEntryMove);
            while ((index = linearMax(index, JMove.start_index(), moveCount)) != -1) {
                makeMove(JMove.moves(index));
                ply++;
                int legal = 0;
                if (isMoveLegal(JMove.moves(index))) {
                    score = -alphaBeta(-beta, -alpha, depth - 1 + extension, true);
                    noLegalMove = 0;
                    legal = 1;
                }
                ply--;
                unmakeMove(JMove.moves(index));
                enPassantTarget = savedEnPassant;
                hashKey = savedKey;
                if (timeout) {
                    JMove.pop_table();
                    return 0L;
                }
                // When this move was illegal, score still holds an earlier child's value, so the
                // legal test is required.
                if (score > alpha && legal != 0) {
                    addHistory(JMove.moves(index).from, JMove.moves(index).target, depth);
                    if (score >= beta) {
                        storeKiller(JMove.moves(index), score);
                        storeHash(originalAlpha, depth, score, 4, JMove.moves(index));
                        JMove.pop_table();
                        return beta;
                    }
                    alpha = score;
                    principalVariation[ply][ply] = packMove(JMove.moves(index));
                    // This is a triangular PV: the row for this ply takes its own move at
                    // [ply][ply], then the child's row up to pvLength[ply + 1]. pvLength[ply] ==
                    // ply means an empty line. ply must stay below 19 because ply + 1 indexes the
                    // 20 rows.
                    for (int i = ply + 1; i < pvLength[ply + 1]; i++) {
                        principalVariation[ply][i] = principalVariation[ply + 1][i];
                    }
                    pvLength[ply] = pvLength[ply + 1];
                }
            }
            if (noLegalMove != 0) {
                if (isInCheck()) {
                    // Adding ply makes a quicker mate score worse for the side mated. Example:
                    // mated at ply 3 gives -999997.
                    alpha = -1000000L + ply;
                } else {
                    alpha = 0L;
                }
            } else if (halfmoveClock > 100) {
                JMove.pop_table();
                return 0L;
            }
            if (alpha > originalAlpha) {
                storeHash(originalAlpha, depth, alpha, 2, unpackMove(principalVariation[ply][ply]));
            } else {
                storeHash(originalAlpha, depth, alpha, 3, noMove);
            }
            JMove.pop_table();
            return alpha;
        }
        return 0L;
    }

    private static final JMove searchRoot(long alpha, long beta, int depth) {
        JMove.push_table();
        JMove best = noMove;
        JMove hashEntryMove = new JMove();
        int index = 0;
        int extension = 0;
        int hashMode = 0;
        long score = -1000000L;
        long storeAlpha = -1000000L;
        long bestScore = -1000000L;
        rootMoveCount = 0;
        ply = 1;
        if (!isRepeatedPosition() && !hasInsufficientMaterial()) {
            int generateMode = 0;
            int noLegalMove = 1;
            followPV = true;
            timeout = false;
            rootMaterial = material;
            aspirationFailed = false;
            pvLength[ply] = (short) ply;
            int savedEnPassant = enPassantTarget;
            int savedKey = hashKey;
            probeHash(alpha, beta, depth, hashMode, hashEntryMove);
            if (isInCheck()) {
                extension++;
            }
            int moveCount = generateMoves(JMove.start_index(), generateMode);
            JMove.add_moves(moveCount);
            sort(JMove.start_index(), moveCount, hashEntryMove);
            while ((index = linearMax(index, JMove.start_index(), moveCount)) != -1) {
                makeMove(JMove.moves(index));
                ply++;
                int legal = 0;
                if (isMoveLegal(JMove.moves(index))) {
                    rootMoveCount++;
                    score = -alphaBeta(-beta, -alpha, depth - 1 + extension, true);
                    noLegalMove = 0;
                    legal = 1;
                }
                ply--;
                unmakeMove(JMove.moves(index));
                enPassantTarget = savedEnPassant;
                hashKey = savedKey;
                // After a timeout the root stops only once a move has been recorded here or in an
                // earlier iteration. Otherwise each child returns 0 at once, and the first legal
                // move is taken.
                if ((timeout || forceMoveRequested) && (!sameMove(best, noMove) || !sameMove(iterationBest, noMove))
                        || searchStopped) {
                    JMove.pop_table();
                    return best;
                }
                if (score <= alpha && score <= bestScore || legal == 0) {
                    continue;
                }
                storeKiller(JMove.moves(index), score);
                addHistory(JMove.moves(index).from, JMove.moves(index).target, depth);
                alpha = score;
                best = JMove.moves(index);
                lastScore = alpha;
                bestScore = score;
                // previousScore holds the previous iteration's best score here, so this flags a
                // drop of more than 40.
                if (lastScore + 40L < previousScore) {
                    aspirationFailed = true;
                }
                storeHash(storeAlpha, depth, alpha, 2, best);
                principalVariation[ply][ply] = packMove(JMove.moves(index));
                for (int i = ply + 1; i < pvLength[ply + 1]; i++) {
                    principalVariation[ply][i] = principalVariation[ply + 1][i];
                }
                pvLength[ply] = pvLength[ply + 1];
            }
            if (noLegalMove != 0) {
                if (isInCheck()) {
                    if (turnParity == 1) {
                        resultCode = 2;
                    } else {
                        resultCode = 3;
                    }
                } else {
                    resultCode = 1;
                }
            } else if (halfmoveClock > 100) {
                resultCode = 4;
                lastScore = 0L;
                JMove.pop_table();
                return noMove;
            }
            // The root is ply 1, so a side mated right after the root move returns -1000000 + 2
            // from ply 2. 999998 therefore means the chosen move mates at once.
            if (bestScore == 999998L) {
                if (turnParity == 1) {
                    resultCode = 3;
                } else {
                    resultCode = 2;
                }
            }
            JMove.pop_table();
            return best;
        }
        resultCode = 5;
        if (hasInsufficientMaterial()) {
            resultCode = 6;
        }
        lastScore = -2L * evaluate();
        pvLength[ply] = 0;
        JMove.pop_table();
        return noMove;
    }

    private static final JMove findBestMove() {
        iterationBest.Copy(noMove);
        previousScore = -1000000L;
        if (adviceMode && lastMoveCount > 1 && bookActive) {
            findBookMove(lastPlayedMove);
        }
        // A book move with a nonzero from square is played without searching.
        JMove result = findBookMove(lastPlayedMove);
        if (result != null && result.from != 0) {
            return result;
        }
        if (result == null) {
            result = noMove;
        }
        // The limit is compared against System.currentTimeMillis differences, so it is in
        // milliseconds.
        budgetTicks = timeLimit * 1000;
        startMillis = now = System.currentTimeMillis();
        clearSearchTables();
        // iterative deepening
        iterationDepth = 1;
        while (iterationDepth <= searchLevel) {
            int savedEnPassant = enPassantTarget;
            JMove found = searchRoot(-1000000L, 1000000L, iterationDepth);
            enPassantTarget = savedEnPassant;
            if (searchStopped) {
                return found;
            }
            // On a timeout, a mate score or a single legal root move, this returns this
            // iteration's move if it beats the previous score, else the previous iteration's move.
            // After a timeout it falls back to result; otherwise deepening continues.
            if (timeout || forceMoveRequested || Math.abs(lastScore) > 999990L || rootMoveCount == 1) {
                if (!sameMove(found, noMove) && lastScore > previousScore) {
                    iterationBest.Copy(found);
                    JMove root = iterationBest;
                    previousScore = lastScore;
                    return root;
                }
                if (!sameMove(iterationBest, noMove)) {
                    JMove root = iterationBest;
                    lastScore = previousScore;
                    return root;
                }
                if (timeout || forceMoveRequested) {
                    return result;
                }
            }
            iterationBest.Copy(found);
            result = iterationBest;
            previousScore = lastScore;
            // The hash line is followed only when the PV holds just the root move, the score is
            // not a mate score, and the game is not already drawn or stalemated.
            if (useHashTable && pvLength[1] <= 2 && iterationDepth > 1 && Math.abs(lastScore) < 999900L && resultCode != 1
                    && resultCode != 4 && resultCode != 5 && resultCode != 6) {
                followHashLine(iterationDepth);
            }
            // These arrays hold killer scores; resetting them lets the next iteration refill the
            // killer slots.
            for (int i = 0; i < 20; i++) {
                killerScores1[i] = -1000000L;
                killerScores2[i] = -1000000L;
            }
            iterationDepth++;
        }
        return result;
    }

    /**
     * There are two killer slots per ply, ordered by score. A displaced second killer moves into
     * killer3[ply].
     */
    private static final void storeKiller(JMove move, long score) {
        if (score > killerScores1[ply]) {
            killerScores2[ply] = killerScores1[ply];
            killerScores1[ply] = score;
            killer3[ply].Copy(killer2[ply]);
            killer2[ply].Copy(killer1[ply]);
            killer1[ply].Copy(move);
        } else if (score > killerScores2[ply]) {
            killerScores2[ply] = score;
            killer3[ply].Copy(killer2[ply]);
            killer2[ply].Copy(move);
        }
    }

    private static final int computeHashKey() {
        int key = 0;
        for (int i = 1; i <= cellCount; i++) {
            int square = pieceSquares[i];
            key ^= zobristTable[board[square]][square];
        }
        // Each flag term selects key index 1 when both of its moveCounts entries are 0, else
        // index 0. The incremental XORs of the null move in alphaBeta must agree with this.
        return key ^ enPassantKeys[enPassantTarget]
                ^ whiteKingsideKeys[moveCounts[30] == 0 && moveCounts[33] == 0 ? 1 : 0]
                ^ whiteQueensideKeys[moveCounts[30] == 0 && moveCounts[26] == 0 ? 1 : 0]
                ^ blackKingsideKeys[moveCounts[114] == 0 && moveCounts[117] == 0 ? 1 : 0]
                ^ blackQueensideKeys[moveCounts[114] == 0 && moveCounts[110] == 0 ? 1 : 0] ^ sideKeys[turnParity];
    }

    // Extends the principal variation with moves found in the hash table.
    private static final void followHashLine(int depth) {
        JMove move = new JMove();
        if (depth == 0) {
            return;
        }
        // The stored move is matched against the generated legal moves before use, because another
        // position can share the same 32-bit key.
        int index = hashMask & hashKey;
        if (hashLocks[index] == hashKey) {
            loadHashMove(index, move);
            JMove.push_table();
            int moveCount = generateMoves(JMove.start_index(), 0);
            JMove.add_moves(moveCount);
            int found = 0;
            for (int i = 0; i < moveCount; i++) {
                JMove candidate = JMove.moves(i);
                int savedKey = hashKey;
                int savedEnPassant = enPassantTarget;
                makeMove(candidate);
                if (sameMove(move, candidate) && isMoveLegal(candidate)) {
                    found = 1;
                }
                unmakeMove(candidate);
                enPassantTarget = savedEnPassant;
                hashKey = savedKey;
            }
            JMove.pop_table();
            if (found != 0) {
                // The slot being filled is iterationDepth - depth + 1. With iterationDepth 4, the
                // calls fill slots 1 to 4 and leave pvLength[1] at 5. Recursion ends at depth 0 or
                // at the first missing or illegal move.
                principalVariation[1][iterationDepth - depth + 1] = packMove(move);
                pvLength[1] = (short) (iterationDepth - depth + 2);
                int savedKey = hashKey;
                int savedEnPassant = enPassantTarget;
                JMove made = makeMove(move);
                ply++;
                followHashLine(depth - 1);
                ply--;
                unmakeMove(made);
                enPassantTarget = savedEnPassant;
                hashKey = savedKey;
            }
            return;
        }
    }

    private static final void clearHashTable() {
        // The size must be a power of two so that size - 1 works as the index mask.
        int size = useHashTable ? 32768 : 2;
        hashMask = size - 1;
        // The arrays are allocated only on the first call; later calls only zero them.
        if (hashLocks == null) {
            hashLocks = new int[size];
            hashBounds = new byte[size];
            hashScores = new int[size];
            hashMoves = new short[size];
        }
        for (int i = 0; i < size; i++) {
            hashLocks[i] = 0;
            hashBounds[i] = 0;
            hashScores[i] = 0;
            hashMoves[i] = 0;
        }
    }

    private static final void initZobristKeys() {
        for (int i = 0; i < 144; i++) {
            // Codes 0 and 13 get zero keys, so squares holding them leave the key unchanged.
            zobristTable[0][i] = 0;
            zobristTable[13][i] = 0;
        }
        for (int piece = 1; piece <= 12; piece++) {
            for (int square = 0; square < 144; square++) {
                zobristTable[piece][square] = random.nextInt();
            }
        }
        enPassantKeys[0] = 0;
        for (int i = 1; i < 144; i++) {
            enPassantKeys[i] = random.nextInt();
        }
        for (int i = 0; i <= 1; i++) {
            whiteKingsideKeys[i] = random.nextInt();
            whiteQueensideKeys[i] = random.nextInt();
            blackKingsideKeys[i] = random.nextInt();
            blackQueensideKeys[i] = random.nextInt();
        }
        sideKeys[0] = random.nextInt();
        sideKeys[1] = random.nextInt();
    }

    private static final long probeHash(long alpha, long beta, int depth, int mode, JMove move) {
        if (!useHashTable) {
            return 0L;
        }
        hashFlag = 0;
        int index = hashKey & hashMask;
        if (hashLocks[index] == hashKey) {
            loadHashMove(index, move);
            long score = hashScores[index] >> 8;
            int storedDepth = hashDepth(index);
            int bound = hashBounds[index] & 7;
            // mate scores are stored relative to the current ply
            if (Math.abs(score) > 999900L) {
                if (score > 0L) {
                    score -= (long) ply;
                } else {
                    score += (long) ply;
                }
            }
            // hashFlag 1 tells alphaBeta to skip the null move. Flags 2 to 4 end the node with the
            // value returned here.
            if (storedDepth >= depth - 2 && score < beta && bound == 3) {
                hashFlag = 1;
            }
            if (storedDepth >= depth) {
                switch (bound) {
                    case 2:
                        hashFlag = 2;
                        return score;
                    case 3:
                        // For bounds 3 and 4 the window edge is returned, not the stored score.
                        if (score <= alpha) {
                            hashFlag = 3;
                            return alpha;
                        }
                        break;
                    case 4:
                        if (score >= beta) {
                            hashFlag = 4;
                            return beta;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return 0L;
    }

    private static final void storeHash(long alpha, int depth, long score, int bound, JMove move) {
        if (!useHashTable) {
            return;
        }
        int index = hashKey & hashMask;
        // This is depth-preferred replacement: a slot is overwritten only by a search at least as
        // deep, whichever position it held.
        if (depth < hashDepth(index)) {
            return;
        }
        // Mate scores are stored as distance from this node rather than from the root: a positive
        // score gets ply added, a negative one has ply subtracted, and probeHash undoes this.
        // Example: 999990 found at ply 4 is stored as 999994 and read back at ply 2 as 999992.
        if (Math.abs(score) > 999900L) {
            if (score > 0L) {
                score += (long) ply;
            } else {
                score -= (long) ply;
            }
        }
        hashLocks[index] = hashKey;
        setHashDepth(index, depth);
        // The upper 24 bits hold the score and the low 8 bits keep the nibbles written by
        // saveHashMove, so the score must fit a signed 24-bit range. probeHash recovers it with an
        // arithmetic shift, so -999998 survives the round trip.
        hashScores[index] = (int) score << 8 | hashScores[index] & 0xff;
        saveHashMove(index, move);
        // The bound is written after setHashDepth because setHashDepth keeps only bits 0 and 1 of
        // the old byte. Bits 0-2 hold the bound (2 exact, 3 upper, 4 lower) and bits 3-7 hold the
        // depth.
        hashBounds[index] = (byte) (hashBounds[index] & 0xf8 | bound & 7);
    }

    private static final int hashDepth(int index) {
        // Depth has 5 bits, so depths 0 to 31 round-trip. The mask also strips the sign that the
        // byte cast gives to depths of 16 and up.
        return hashBounds[index] >> 3 & 0x1f;
    }

    private static final void setHashDepth(int index, int depth) {
        hashBounds[index] = (byte) (hashBounds[index] & 3 | depth << 3);
    }

    // bits 0-6 from, 7-13 to, bit 14 en passant, bit 15 castling
    private static final void loadHashMove(int index, JMove move) {
        if (hashMoves[index] == 0) {
            move.Copy(noMove);
            return;
        }
        move.cap_num = 0;
        // From and to are stored minus 26 in 7 bits each, so squares 26 to 153 round-trip. A
        // stored 0 means no move and loads as noMove.
        move.from = (byte) ((hashMoves[index] & 0x7f) + 26);
        move.target = (byte) ((hashMoves[index] >> 7 & 0x7f) + 26);
        if ((hashMoves[index] & 0x8000) != 0) {
            // For castling the piece is forced to 13, and bits 4-7 of hashScores hold the castling
            // value instead of a captured piece.
            move.captured = 13;
            move.promoted = 0;
            move.castled = (byte) (hashScores[index] >> 4 & 0xf);
            move.ep = 0;
        } else {
            move.ep = (byte) (hashMoves[index] >> 14 & 1);
            move.captured = (byte) (hashScores[index] & 0xf);
            move.promoted = (byte) (hashScores[index] >> 4 & 0xf);
            move.castled = 0;
        }
    }

    private static final void saveHashMove(int index, JMove move) {
        if (sameMove(move, noMove)) {
            hashMoves[index] = 0;
        } else {
            hashMoves[index] = (short) (move.from - 26 & 0x7f);
            hashMoves[index] |= (short) ((move.target - 26 & 0x7f) << 7);
            hashScores[index] &= ~0xff;
            if (move.castled != 0) {
                hashMoves[index] |= 0x8000;
                hashScores[index] |= move.castled << 4 | move.captured & 0xf;
            } else {
                hashMoves[index] |= (short) (move.ep << 14);
                hashScores[index] |= move.promoted << 4 | move.captured & 0xf;
            }
        }
    }

    private static final JMove unpackMove(int packed) {
        JMove move = new JMove();
        move.from = (byte) (packed & 0xff);
        move.target = (byte) (packed >> 8 & 0xff);
        move.captured = (byte) (packed >> 16 & 0xf);
        move.promoted = (byte) (packed >> 20 & 0xf);
        move.ep = 0;
        // 15 is the en passant marker set by packMove, not a piece code.
        if (move.promoted == 15) {
            move.promoted = 0;
            move.ep = 1;
        }
        // pieceIndex is stored minus one so that 1 to 32 fits in 5 bits. Pieces 0 and 13 carry no
        // index and decode to 0.
        move.cap_num = move.captured != 13 && move.captured != 0 ? (byte) ((packed >> 24 & 0x1f) + 1) : (byte) 0;
        move.castled = (byte) (packed >> 29 & 7);
        return move;
    }

    private static final JMove unpackMoveInto(int packed, JMove move) {
        move.from = (byte) (packed & 0xff);
        move.target = (byte) (packed >> 8 & 0xff);
        move.captured = (byte) (packed >> 16 & 0xf);
        move.promoted = (byte) (packed >> 20 & 0xf);
        move.ep = 0;
        if (move.promoted == 15) {
            move.promoted = 0;
            move.ep = 1;
        }
        move.cap_num = move.captured != 13 && move.captured != 0 ? (byte) ((packed >> 24 & 0x1f) + 1) : (byte) 0;
        move.castled = (byte) (packed >> 29 & 7);
        return move;
    }

    private static final int packMove(JMove move) {
        // Layout: from in bits 0-7, to in 8-15, piece in 16-19, captured in 20-23, pieceIndex
        // minus one in 24-28, castling in 29-31. An en passant move ORs 15 (-1 & 0xf) into the
        // captured field.
        return move.from | move.target << 8 | move.captured << 16 | move.promoted << 20
                | (move.captured != 13 && move.captured != 0 ? move.cap_num - 1 : 0) << 24 | move.castled << 29
                | (-move.ep & 0xf) << 20;
    }

    // First pass collects the legal moves of the side to move, second pass the target squares of the other side.
    private static final void collectLegalMoves(boolean updateResult) {
        System.arraycopy(board, 0, boardCopy, 0, 144);
        int savedEnPassant = enPassantTarget;
        int savedParity = turnParity;
        int savedKey = hashKey;
        legalMoveCount = 0;
        targetCount = 0;
        // Pass 1 runs with turnParity flipped and records only destination squares whose board
        // value is not 13.
        for (int pass = 0; pass < 2; pass++) {
            JMove.push_table();
            int moveCount = generateMoves(JMove.start_index(), 0);
            JMove.add_moves(moveCount);
            for (int i = 0; i < moveCount; i++) {
                int legal = 0;
                makeMove(JMove.moves(i));
                if (isMoveLegal(JMove.moves(i))) {
                    legal = 1;
                }
                unmakeMove(JMove.moves(i));
                if (pass == 0) {
                    if (legal != 0) {
                        legalMoves[legalMoveCount] = packMove(JMove.moves(i));
                        legalMoveCount++;
                    }
                } else if (board[JMove.moves(i).target] != 13) {
                    targetSquares[targetCount] = JMove.moves(i).target;
                    targetCount++;
                }
            }
            JMove.pop_table();
            turnParity ^= 1;
            // The other side's pass takes no en passant square from the moves just tried.
            enPassantTarget = 0;
        }
        hashKey = savedKey;
        enPassantTarget = savedEnPassant;
        turnParity = savedParity;
        if (updateResult) {
            updateResultCode(legalMoveCount);
        }
    }

    private static final void updateResultCode(int moveCount) {
        if (moveCount == 0) {
            if (isInCheck()) {
                if (turnParity == 1) {
                    resultCode = 2;
                } else {
                    resultCode = 3;
                }
            } else {
                resultCode = 1;
            }
        } else {
            if (hasRepeatedTwice()) {
                resultCode = 5;
            }
            if (hasInsufficientMaterial()) {
                resultCode = 6;
            }
            // These checks overwrite each other, so the fifty-move rule wins over repetition, and
            // repetition wins over insufficient material.
            if (halfmoveClock > 100) {
                resultCode = 4;
            }
        }
    }

    // maps a square 0..63 to its index on the 12x12 board
    private static final int toBoardIndex(int square) {
        // Rank 0 maps to row 9 and rank 7 to row 2 of the 12-wide array, leaving a two-square
        // border. Example: square 0 gives 110 and square 63 gives 33.
        return 120 - ((square >> 3) + 1) * 12 + 2 + square % 8;
    }

    static final void stopSearch() {
        // searchStopped makes a running search return at its next node. The loop spins without
        // sleeping until busy clears.
        searchStopped = true;
        while (busy) {}
        searchStopped = false;
    }

    private static final void clearSearchTables() {
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 20; j++) {
                principalVariation[i][j] = 0;
            }
        }
        for (int i = 0; i < 4096; i++) {
            historyTable[i] = 0;
        }
        for (int i = 0; i < 20; i++) {
            killerScores1[i] = -1000000L;
            killerScores2[i] = -1000000L;
            // Killers are reset to noMove, the value the hash table treats as no move.
            killer1[i].Copy(noMove);
            killer2[i].Copy(noMove);
            killer3[i].Copy(noMove);
        }
    }

    public static final void loadClassicGames() {
        int offset = 0;

        try {
            // Layout: a 16-bit little-endian game count, then one 16-bit absolute offset per
            // game; offset tracks the absolute position pos has reached.
            byte[] data = readResource(4, false);
            int pos = 0;
			statusText = "";

            classicGameCount = (data[pos++] & 0xFF) + (data[pos++] & 0xFF) * 256;
			entryCount = classicGameCount;
            offset += 2;

            // Allocated only once; releaseData clears classicGameOffsets so the next call allocates
            // arrays sized to the new count.
            if (classicGameOffsets == null) {
                classicGameOffsets = new int[classicGameCount];
                blackPlayers = new byte[classicGameCount][];
                whitePlayers = new byte[classicGameCount][];
                gameResults = new byte[classicGameCount][];
            }

            for (int p = 0; p < classicGameCount; p++) {
                classicGameOffsets[p] = (data[pos++] & 0xFF) + (data[pos++] & 0xFF) * 256;
                offset += 2;
            }

            for (int p = 0; p < classicGameCount; p++) {
                // Jumps from the current absolute position to the game's start. With 3 games
                // the table ends at 2 + 3*2 = 8, so game 0 at 20 skips 12 bytes.
                pos += classicGameOffsets[p] - offset;
                int total = classicGameOffsets[p];

                // The first four length-prefixed blocks are skipped here; loadClassicGame reads them
                // as gameEvent, gameSite, gameRound and gameDate.
                for (int k = 0; k < 4; k++) {
                    int skip = (data[pos++] & 0xFF) + (data[pos++] & 0xFF) * 256;
                    pos += skip;
                    total += skip + 2;
                }

                int textLen = (data[pos++] & 0xFF) + (data[pos++] & 0xFF) * 256;
                whitePlayers[p] = new byte[textLen];

                for (int j = 0; j < textLen; j++) whitePlayers[p][j] = data[pos++];
                
				int next = total + (textLen + 2);
                cStrMgr.StringFromByteArray(whitePlayers[p]);
                int wordLen = (data[pos++] & 0xFF) + (data[pos++] & 0xFF) * 256;
                blackPlayers[p] = new byte[wordLen];

                for (int m = 0; m < wordLen; m++) blackPlayers[p][m] = data[pos++];
                
				int after = next + (wordLen + 2);
                cStrMgr.StringFromByteArray(blackPlayers[p]);
                int hintLen = (data[pos++] & 0xFF) + (data[pos++] & 0xFF) * 256;
                gameResults[p] = new byte[hintLen];

                for (int n = 0; n < hintLen; n++) gameResults[p][n] = data[pos++];
                
				// Absolute position at the end of this game's entry, so the next jump is
				// relative to it.
				offset = after + (hintLen + 2);
                cStrMgr.StringFromByteArray(gameResults[p]);
            }
			
            System.gc();
        } catch (Exception e) {}
    }

	
    public static final void loadClassicGame(int index) {
        // Out-of-range games are ignored, so the previous game stays loaded.
        if (index < 0 || index >= classicGameCount) return;

        try {
			byte[] data = readResource(4, false);
			int pos = 0;
			statusText = "";

			int start = classicGameOffsets[index];
			classicGame = index;
			pos += start;
			classicMode =true;
			setupGame(startPosition);

			int readPos = pos;
            int len = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
            gameEvent = new byte[len];
			for (int j = 0; j < len; j++) gameEvent[j] = data[readPos++];
            int next = start + (len + 2);

            int len2 = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
			gameSite = new byte[len2];
            for (int k = 0; k < len2; k++) gameSite[k] = data[readPos++];
            int after = next + (len2 + 2);

            int len3 = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
			gameRound = new byte[len3];
            for (int m = 0; m < len3; m++) gameRound[m] = data[readPos++];

            int len4 = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
			gameDate = new byte[len4];
            for (int n = 0; n < len4; n++) gameDate[n] = data[readPos++];

            // These three blocks hold the texts that loadClassicGames already stored in whitePlayers, B
            // and C.
            for (int p = 0; p < 3; p++) {
                int skip = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
                readPos += skip;
                after += skip + 2;
            }

            int len5 = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
			gameDescription = new byte[len5];
            for (int q = 0; q < len5; q++) gameDescription[q] = data[readPos++];
            
			// Page count from the 166x183 layout; wrapText also writes the line and page breaks
			// into gameDescription.
			textPageCount = wrapText(gameDescription, 166, 183, false);
			lastMoveCount = (data[readPos++] & 0x00FF) + (data[readPos++] & 0x00FF) * 256;
            moveIndex = lastMoveCount;
            // Each move is stored as a little-endian 32-bit value
            for (int s = 0; s < lastMoveCount; s++) {
                // Bytes 01 02 03 04 give 0x04030201.
                gameMoves[s] = (data[readPos++] & 0x000000FF) & 0x000000FF;
				gameMoves[s] |= (((data[readPos++] & 0x000000FF) << 8) & 0x0000FF00);
                gameMoves[s] |= (((data[readPos++] & 0x000000FF) << 16) &  0x00FF0000);
                gameMoves[s] |= (((data[readPos++] & 0x000000FF) << 24) & 0xFF000000);
            }

            noteCount = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
			noteTexts = new byte[noteCount][];
			noteDepths = new short[noteCount];

            for (int t = 0; t < noteCount; t++) {
                int key = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
                noteDepths[t] = (short) key;
                int txtLen = (data[readPos++] & 0xFF) + (data[readPos++] & 0xFF) * 256;
                noteTexts[t] = new byte[txtLen];

                for (int u = 0; u < txtLen; u++) noteTexts[t][u] = data[readPos++];

                wrapText(noteTexts[t], 166, 183, false);
            }

            // State is reset only after every block has been read; a failed read skips this whole
            // reset.
            loading = false;
			openMenu(1);
            resetGame();
			whiteTime = 0L;
			blackTime = 0L;
			screenState = CDef.STATE_CG_PAGE_INFO;
            autoPlay = false;
			textPage = 0;
            historyBase = 0;
			quizMode = false;
			moveIndex = 0;
            colorToMove = 0;
			turnParity = 1;
            hashBounds = null;
            hashLocks = null;
			hashMoves = null;
            hashScores = null;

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
        int lineY = 40;
        int breaks = 0;

        if (buf == null) return breaks;
        
		StringBuffer buffer = new StringBuffer();

        // Stops at the first zero byte. Carriage returns and line feeds become spaces before
        // measuring, so each index in the text is the same byte's index in buf.
        for (int k = 0; k < buf.length && buf[k] != 0; k++) {
            if (buf[k] == 13 || buf[k] == 10) buffer.append(' ');
            else buffer.append((char) (buf[k] & 0xFF));
        }

        String text = buffer.toString();
        System.gc();
        int start = 0;
        int lastSpace = -1;
        int space = text.indexOf(' ', start);
		int pendingBreak = -1;

        while (space != -1) {
            int nextSpace = text.indexOf(' ', space + 1);
			String word;
			
			if (nextSpace == -1) word = text.substring(start);
            else word = text.substring(start, nextSpace);

            // Measures the text from the start of the current line up to the next space, so the
            // break goes before the word that overflows.
            if (second) bodyFont.UpdateStringSize(word);
            else smallFont.UpdateStringSize(word);

            if (cSprite._text_w > maxWidth) {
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

    private static final boolean showNote() {
        if (!classicMode) return false;

        for (int index = 0; index < noteCount; index++) {
            // Item keys are stored one below the depth they match.
            if (noteDepths[index] + 1 == hashStackTop) {
                textPageCount = countSegments(noteTexts[index]);
                textPage = 0;

                // Phase 11 is a timed transition (see startTransition), so the switch to 39 waits
                // until it ends.
                if (screenState != CDef.STATE_GAME_MESSAGE) screenState = CDef.STATE_CG_PAGE_ADNOTATION0;
                else nextState = CDef.STATE_CG_PAGE_ADNOTATION0;
                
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

				data[idx++] = (byte) soundLevel;
				data[idx++] = (byte) (boardFlipped ? 1 : 0);
				data[idx++] = (byte) skin;
				data[idx++] = (byte) highlightMode;
				data[idx++] = (byte) (bestQuizScore & 255L);
				data[idx++] = (byte) (bestQuizScore >> 8 & 255L);
				data[idx++] = (byte) (hintsEnabled ? 1 : 0);
				// The opponent's skill is stored offset by 63; on load it is clamped to 63..73.
				data[idx++] = (byte) (opponentSkill - 63);
				data[idx++] = (byte) timeStep;

				idx = packHeader(data, idx);
				data[idx++] = detectedPhone >= 0 ? (byte) (detectedPhone - 74) : detectedPhone;
				data[idx++] = phoneModel >= 0 ? (byte) (phoneModel - 74) : phoneModel;
				data[idx++] = (byte) (showLastMove ? 1 : 0);

				// Only the first record is ever used; saving overwrites it.
				if (enumeration.hasNextElement()) store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				else store.addRecord(data, 0, data.length);
			} else if (enumeration.hasNextElement()) {
				byte[] record = store.getRecord(enumeration.nextRecordId());

				if (record != null && record.length >= 18) {
					soundLevel = record[idx++];
					boardFlipped = record[idx++] != 0;
					skin = record[idx++];
					highlightMode = record[idx++];
					// Only the low 16 bits are kept, and the loaded value is clamped to 0..10000.
					bestQuizScore = (record[idx++] & 255) | ((record[idx++] & 255) << 8);
					hintsEnabled = record[idx++] != 0;
					opponentSkill = record[idx++] + 63;
					timeStep = record[idx++];

					if (soundLevel < 0) soundLevel = 0;
					if (soundLevel > 2) soundLevel = 2;
					if (skin < 0) skin = 0;
					if (skin > 10) skin = 10;
					if (highlightMode < 0) highlightMode = 0;
					if (highlightMode > 2) highlightMode = 2;
					if (bestQuizScore < 0L) bestQuizScore = 0L;
					if (bestQuizScore > 10000L) bestQuizScore = 10000L;
					if (opponentSkill < 63) opponentSkill = 63;
					if (opponentSkill > 73) opponentSkill = 73;

					int k;

					// levelTable holds 11 groups of 9; a stored style not found among the group
					// heads falls back to 1.
					for (k = 0; k < 11 && timeStep != levelTable[9 * k]; k++);
					if (k == 11) timeStep = 1;

					// Passing false keeps the current colorToMove and restores only level, side,
					// mode and time limit.
					idx = unpackHeader(record, idx, false);

					detectedPhone = record[idx++];
					phoneModel = record[idx++];
					showLastMove = record[idx++] != 0;

					// Reverses the 74 offset applied on save; negative stored bytes are kept as
					// they are.
					if (detectedPhone >= 0) detectedPhone += 74;
					if (phoneModel >= 0) phoneModel += 74;
				}
			}

			enumeration.destroy();
		} catch (Exception e) {}

		// Kept in its own try so the store is closed even after a failed read or write.
		try {
			if (store != null) store.closeRecordStore();
		} catch (Exception e) {}

		System.gc();
	}

    // Header byte: engine color (bit 0), level (bits 1-3), side (bit 4), mode (bits 5-6); then time limit
    private static final int packHeader(byte[] buf, int pos) {
		// colorToMove 1, level 2, side 1, mode 0 packs to 1 | 4 | 16 = 0x15. Level must fit in 3
		// bits and mode in 2, or they overlap the higher fields.
		byte packed = (byte) (colorToMove | (searchLevel << 1));

        packed = (byte) (packed | (humanColor << 4));
        packed = (byte) (packed | (gameType << 5));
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

        if (restoreEngine) colorToMove = (byte) (packed & 1);
        
        searchLevel = packed >> 1 & 7;
        humanColor = (byte) (packed >> 4 & 1);
        gameType = (byte) (packed >> 5 & 3);
        timeLimit = buf[pos++] & 0xFF;
        timeLimit |= (buf[pos++] << 8 & 0xFF00);
        timeLimit |= (buf[pos++] << 16 & 0xFF0000);
        timeLimit |= (buf[pos++] << 24 & 0xFF000000);

        return pos;
    }

    private static final void releaseData() {
        // Clearing classicGameOffsets makes the next loadClassicGames allocate its arrays again.
        spriteY = null;
        classicGameOffsets = null;
        whitePlayers = null;
        blackPlayers = null;
        gameResults = null;
        gameEvent = null;
        gameSite = null;
        gameRound = null;
        gameDate = null;
        System.gc();
    }

    private static final boolean hasInsufficientMaterial() {
        tallies[0] = 0;
        tallies[1] = 0;

        // Squares run from 1 to cellCount. The low bit of a piece type selects which side's tally
        // it adds to.
        for (int slot = 1; slot <= cellCount; slot++) {
            int square = pieceSquares[slot];
            
			if (square != 0) {
				byte type = board[square];
				tallies[type & 1] += weights[type];
			}
        }

        // True only when both sides total less than 2.
        if (tallies[0] < 2 && tallies[1] < 2) return true;
        return false;
    }

    private static final boolean acceptsDraw(int side) {
        if (searchLevel == 0) {
            // At level 0 the round ends once moves exist and no capture has been made.
            if (lastMoveCount > 0 && historyBase == 0) return true;
            return false;
        }

        if (bookActive) return false;

		int savedTurn = turnParity;
        int savedKey = hashKey;
        int savedLevel = searchLevel;
        int savedResult = resultCode;

        // Runs a shorter search, one level lower above 2, for the given side. Level, turn, key and
        // the result the search may set (a mate it finds) are restored afterwards.
        if (searchLevel > 2) searchLevel--;
		
        tickInterval = 100L;
        idleSpins = 50L;
		turnParity = side == 0 ? 0 : 1;
        // The side part of the key follows the side that the search moves for.
        hashKey ^= sideKeys[savedTurn] ^ sideKeys[turnParity];
        searching = true;
        currentMove.Copy(findBestMove());

        searching = false;
        searchLevel = savedLevel;
        turnParity = savedTurn;
        hashKey = savedKey;
        resultCode = savedResult;
        
		// A forced move never accepts the draw.
		if (forceMoveRequested) {
            forceMoveRequested = false;
            return false;
        } 

        if (previousScore < -530L) return true;
        return false;
    }

    private static final String formatLabel(String base, JMove move) {
        String label;

        // base needs at least 2 characters. Kinds 13 and 0 use '-', others 'x', so "e2e4" becomes
        // "e2-e4".
        if (move.captured == 13 || move.captured == 0) label = new StringBuffer().append(base.substring(0, 2)).append("-").append(base.substring(2)).toString();
        else label = new StringBuffer().append(base.substring(0, 2)).append("x").append(base.substring(2)).toString();


        // resultCode 2 or 3 adds '#', which takes precedence over '+'.
        if (resultCode == 2 || resultCode == 3) label = new StringBuffer().append(label).append("#").toString();
        else if (isInCheck()) label = new StringBuffer().append(label).append("+").toString();
		
        return label;
    }

    private static final void startTransition(int textIndex, int delay, int hud, int phaseTo) {
        // A negative index keeps the current status text.
        if (textIndex >= 0) statusText = getText(1, textIndex);
        
		messageTime = hud;
		delayMs = delay;
        // Waits in phase 11, then moves to phaseTo; clockStart 0 marks the wait as not yet timed.
        screenState = CDef.STATE_GAME_MESSAGE;
        nextState = phaseTo;
        clockStart = 0L;
    }

    private static final String getText(int table, int index) {
        return cStrMgr.GetString(table, index);
    }

    private static final boolean reportResult() {
        // Returns false only for resultCode 0, leaving statusText as it was; any other code
        // returns true. Codes 2 and 3 also play sound 6 when the human is the mated side,
        // gameType is not 1 and classic mode is off, and sound 5 otherwise.
        if (resultCode == 0) {
            return false;
        }
        switch (resultCode) {
            case 1:
                statusText = getText(1, 0x31);
                break;
            case 2:
                statusText = getText(1, 0x34);
                if (humanColor != 0 || gameType == 1 || classicMode) {
                    playSound(5);
                } else {
                    playSound(6);
                }
                break;
            case 3:
                statusText = getText(1, 0x35);
                if (humanColor != 1 || gameType == 1 || classicMode) {
                    playSound(5);
                } else {
                    playSound(6);
                }
                break;
            case 4:
                statusText = getText(1, 0x32);
                break;
            case 5:
                statusText = getText(1, 0x33);
                break;
            case 6:
                statusText = getText(1, 0x59);
                break;
            case 7:
                statusText = getText(1, 0x42);
        }
        return true;
    }

    /**
     * Only the first targetCount entries are searched. The bytes are signed, so a square above 127

     * never matches.
     */
    private static final boolean isThreatened(int square) {
        for (int i = 0; i < targetCount; ++i) {
            if (targetSquares[i] == square) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each legalMoves entry packs from in bits 0–7 and to in bits 8–15. For example, 0x0312
     * matches from 18 and to 3. Only the first legalMoveCount entries are searched.
     */
    private static final boolean isLegalMove(int from, int to) {
        for (int i = 0; i < legalMoveCount; ++i) {
            if (from == (legalMoves[i] & 255) && to == (legalMoves[i] >> 8 & 255)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks uniformly among at most 100 legal moves, or runs a depth-1 search when none was found.
     * It then prunes the book by that move, advances the book, and reports any pending action.
     */
    private static final void chooseRandomMove() {
        int legalCount = 0;
        byte[] legalIndices = new byte[100];
        // 备份当前位置信息,存放到全局状态变量
        quickMove = noMove;
        // makeMove, unmakeMove and the search may change these three values; they are put back
        // only after endPly.
        int savedEnPassant = enPassantTarget;
        int savedParity = turnParity;
        int savedHash = hashKey;

        // 生成所有合法的走法，并存储到数组中
        JMove.push_table();
        int moveTotal = generateMoves(JMove.start_index(), 0);
        JMove.add_moves(moveTotal);
        // 遍历所有生成的走法
        for (int m = 0; m < moveTotal; ++m) {
            // 尝试移动
            makeMove(JMove.moves(m));
            // 检查走法是否合法
            if (isMoveLegal(JMove.moves(m))) {
                legalIndices[legalCount++] = (byte) m;
                // 如果数量>=100,停止循环
                if (legalCount >= 100) {
                    unmakeMove(JMove.moves(m));
                    break;
                }
            }
            // 撤销移动
            unmakeMove(JMove.moves(m));
        }

        // 如果有合法走法可用
        if (legalCount != 0) {
            int randomValue = random.nextInt();
            // Made non-negative before the modulo. For example, -17 with 5 legal moves gives index
            // 2.
            if (randomValue < 0) {
                randomValue = -randomValue;
            }
            // 随机选择一个合法走法并应用
            quickMove = JMove.moves(legalIndices[randomValue % legalCount]);
        } else {
            iterationDepth = 1;
            // 禁用更新并执行根移动搜索
            updatesEnabled = false;
            searchRoot(-1000000L, 1000000L, iterationDepth);
            updatesEnabled = true;
        }

        // 结束走法列表并恢复状态
        JMove.pop_table();
        hashKey = savedHash;
        enPassantTarget = savedEnPassant;
        turnParity = savedParity;

        JMove chosen = new JMove();
        chosen.Copy(quickMove);
        int matchCount = 0;
        for (int i = 0; i < openingBook.length; ++i) {
            // 已到末尾的开局书条目不再作为候选
            if (bookIndex >= openingBook[i].length) {
                bookCandidates[i] = false;
            }

            // 如果走法在开局书中且合法
            if (bookCandidates[i]) {
                if (chosen.from == openingBook[i][bookIndex] && chosen.target == openingBook[i][bookIndex + 1]) {
                    bookActive = true;
                    ++matchCount;
                } else {
                    bookCandidates[i] = false;
                }
            }
        }
        if (matchCount == 0) {
            bookActive = false;
        }

        // The book is advanced first, so the symbol counts below describe the next ply.
        advanceBookIndex();
        countBookFromSquares();
        if (reportResult()) {
            endGame();
        }
    }

    private static void loadBookData() {
        try {
            // 读取开局书数据
            byte[] bookData = readResource(1, false);

            // 解析开局书数据
            int offset = 0;
            // The count is 16-bit little-endian: bytes 0x05 0x01 give 261. Each entry then holds a
            // 16-bit pair count and twice that many bytes, so a count of 3 is followed by 6
            // from/to bytes.
            int bookCount = (bookData[offset++] & 0xFF) + ((bookData[offset++] & 0xFF) << 8);

            // 初始化开局书和候选数组
            openingBook = new byte[bookCount][];
            bookCandidates = new boolean[bookCount];

            // 读取每一条开局数据
            for (int b = 0; b < bookCount; b++) {
                int length = (bookData[offset++] & 0xFF) + ((bookData[offset++] & 0xFF) << 8);
                openingBook[b] = new byte[length * 2];
                System.arraycopy(bookData, offset, openingBook[b], 0, length * 2);
                offset += length * 2;
            }
        } catch (Exception e) {
        }

        // Lets the first buffer be reclaimed before the second resource is read.
        System.gc();
        byte[] bookData2 = readResource(2, false);

        // 加载文本数据
        cStrMgr.LoadStrPack(2, bookData2, null);
        System.gc();
    }

    // 重置开局书
    private static final void resetBook() {
        // With historyBase non-zero the book is switched off: every candidate is cleared and
        // bookActive is false. Otherwise every entry becomes a candidate again at index 0.
        if (historyBase != 0) {
            bookActive = false;
            for (int i = 0; i < bookCandidates.length; ++i) {
                bookCandidates[i] = false;
            }
            fastForward = false;
            return;
        }
        bookActive = true;
        bookMove = null;
        bookIndex = 0;
        bookMessage = "";
        for (int i = 0; i < bookCandidates.length; ++i) {
            bookCandidates[i] = true;
        }
        bookChosenIndex = -1;
        fastForward = false;
        countBookFromSquares();
    }

    // 提前开局书指针
    private static final void advanceBookIndex() {
        // One ply is one from/to byte pair. An entry drops out once bookIndex reaches its full
        // length.
        bookIndex += 2;
        for (int i = 0; i < openingBook.length; ++i) {
            // 如果当前开局书的位置超出了开局书的长度，则将候选移除
            if (bookIndex >= openingBook[i].length) {
                bookCandidates[i] = false;
            }
        }
    }

    // 计算符号频率
    private static final void countBookFromSquares() {
        // 初始化
        bookFromCount = 0;
        // Tallies the byte at bookIndex over all candidates into bookFromSquares as (symbol, count)
        // pairs, with bookFromCount distinct symbols. B, C and D become the three largest distinct
        // counts, or -1 when fewer exist; counts 4, 4, 2, 1 give 4, 2 and 1. Candidates must
        // already be pruned so that bookIndex lies inside each entry, since nothing is
        // bounds-checked here.
        fromCountFirst = -1;
        fromCountSecond = -1;
        fromCountThird = -1;

        // 遍历开局书候选
        for (int i = 0; i < openingBook.length; i++) {
            // 如果当前候选有效
            if (bookCandidates[i]) {
                byte symbol = openingBook[i][bookIndex];
                // 检查当前symbol是否已存在
                int j;
                for (j = 0; j < bookFromCount; j++) {
                    if (bookFromSquares[j * 2] == symbol) {
                        // 如果symbol已存在,更新计数
                        bookFromSquares[j * 2 + 1]++;
                        break;
                    }
                }
                if (j == bookFromCount) {
                    // 如果symbol不存在，添加新的symbol,计数为1
                    bookFromSquares[j * 2] = symbol;
                    bookFromSquares[j * 2 + 1] = 1;
                    bookFromCount++;
                }
            }
        }

        // 寻找最大、次大、第三大的计数
        for (int i = 0; i < bookFromCount; i++) {
            byte count = bookFromSquares[i * 2 + 1];
            if (fromCountFirst < count) {
                fromCountFirst = count;
            }
        }
        for (int i = 0; i < bookFromCount; i++) {
            byte count = bookFromSquares[i * 2 + 1];
            if (fromCountSecond < count && count != fromCountFirst) {
                fromCountSecond = count;
            }
        }
        for (int i = 0; i < bookFromCount; i++) {
            byte count = bookFromSquares[i * 2 + 1];
            if (fromCountThird < count && count != fromCountFirst && count != fromCountSecond) {
                fromCountThird = count;
            }
        }
    }

    // 统计与 selectedBoardSquare 匹配的候选中后续符号的频率
    private static final void countBookToSquares() {
        // 初始化
        bookToCount = 0;
        // For candidates whose byte at bookIndex equals selectedBoardSquare, tallies the byte after it
        // into bookToSquares, with bookToCount distinct symbols. Entry lengths are even and
        // bookIndex steps by 2, so bookIndex + 1 is in range whenever bookIndex is. selectedBoardSquare is
        // compared with a signed byte, so values above 127 never match.
        toCountFirst = -1;
        toCountSecond = -1;
        toCountThird = -1;

        // 遍历开局书候选
        for (int i = 0; i < openingBook.length; i++) {
            // 如果当前候选有效且当前符号匹配
            if (bookCandidates[i] && bookIndex < openingBook[i].length && openingBook[i][bookIndex] == selectedBoardSquare) {
                byte symbol = openingBook[i][bookIndex + 1];
                int j;
                // 检查当前symbol是否已存在
                for (j = 0; j < bookToCount; j++) {
                    if (bookToSquares[j * 2] == symbol) {
                        // 如果symbol已存在，更新计数
                        bookToSquares[j * 2 + 1]++;
                        break;
                    }
                }
                if (j == bookToCount) {
                    // 如果符号不存在，则添加新的符号，计数为1
                    bookToSquares[j * 2] = symbol;
                    bookToSquares[j * 2 + 1] = 1;
                    bookToCount++;
                }
            }
        }

        for (int i = 0; i < bookToCount; i++) {
            byte count = bookToSquares[i * 2 + 1];
            if (toCountFirst < count) {
                toCountFirst = count;
            }
        }
        for (int i = 0; i < bookToCount; i++) {
            byte count = bookToSquares[i * 2 + 1];
            if (toCountSecond < count && count != toCountFirst) {
                toCountSecond = count;
            }
        }
        for (int i = 0; i < bookToCount; i++) {
            byte count = bookToSquares[i * 2 + 1];
            if (toCountThird < count && count != toCountFirst && count != toCountSecond) {
                toCountThird = count;
            }
        }
    }

    // 查找与当前位置匹配的候选
    private static final JMove findBookMove(JMove move) {
        // Returns null when bookActive is off, and noMove when no candidate is left. In the
        // first branch it returns a generated move matching a random book entry, or null if none
        // matches. The second branch only prunes by the given move and returns the null set below.
        // While adviceMode is set, candidates are not pruned and bookIndex does not advance.
        if (!bookActive) {
            return null;
        }
        bookMove = null;
        if (colorToMove != humanColor && gameType != 1) {
            // 从开局书中随机选取一步
            int fullMatchIndex = -1;
            int candidateCount = 0;

            // 统计有效候选数量
            for (int i = 0; i < openingBook.length; i++) {
                if (bookIndex >= openingBook[i].length) {
                    bookCandidates[i] = false;
                }
                if (bookCandidates[i]) {
                    candidateCount++;
                }
            }

            // 如果没有有效候选
            if (candidateCount == 0) {
                if (!adviceMode) {
                    bookActive = false;
                }
                return noMove;
            }

            // 随机选择一个有效候选
            int pick = Math.abs(random.nextInt()) % candidateCount;
            int chosenIndex = -1;
            for (int j = 0; j < openingBook.length; j++) {
                if (bookCandidates[j]) {
                    if (pick == 0) {
                        chosenIndex = j;
                        break;
                    }
                    pick--;
                }
            }


            // 遍历开局书，寻找与选定候选走法相同的候选
            for (int j = 0; j < openingBook.length; j++) {
                if (bookCandidates[j]) {
                    // 如果与选定候选的走法相同，且已到该条目末尾，则记录完全匹配的候选
                    if (openingBook[chosenIndex][bookIndex] == openingBook[j][bookIndex]
                            && openingBook[chosenIndex][bookIndex + 1] == openingBook[j][bookIndex + 1]) {
                        if (bookIndex == openingBook[j].length - 2) {
                            fullMatchIndex = j;
                        }
                    } else if (!adviceMode) {
                        // 如果走法不同，则将候选标记为无效
                        candidateCount--;
                        bookCandidates[j] = false;
                    }
                }
            }

            // 生成所有合法的走法
            JMove.push_table();
            int moveTotal = generateMoves(JMove.start_index(), 0);
            JMove.add_moves(moveTotal);

            // 遍历所有生成的走法
            for (int k = 0; k < moveTotal; k++) {
                // 如果走法与选中的候选匹配，则选择该走法
                if (openingBook[chosenIndex][bookIndex] == JMove.moves(k).from &&
                        openingBook[chosenIndex][bookIndex + 1] == JMove.moves(k).target) {
                    bookMove = JMove.moves(k);
                    break;
                }
            }

            // 结束走法列表
            JMove.pop_table();

            // 如果找到了匹配的走法
            if (bookMove != null) {
                // 如果当前消息还没有被显示过
                if (bookChosenIndex == -1) {
                    // 如果只有一个有效候选
                    if (candidateCount == 1) {
                        // 如果当前消息还没有被取消
                        if (!fastForward) {
                            // 设置消息为选定候选的文本
                            bookMessage = getText(2, chosenIndex);
                        }
                        // 将选定候选标记为当前消息
                        bookChosenIndex = chosenIndex;
                        // 如果有完全匹配的候选并且当前消息还没有被取消
                    } else if (fullMatchIndex != -1 && !fastForward) {
                        // 设置消息为完全匹配的候选的文本
                        bookMessage = getText(2, fullMatchIndex);
                    }
                }
                if (!adviceMode) {
                    // 更新开局书中的位置
                    advanceBookIndex();
                }
            }
        } else {
            // 按给定的走法筛选开局书候选
            int fullMatchIndex = -1;
            int limitedMatchIndex = -1;
            JMove copy = new JMove();
            copy.Copy(move);
            int candidateCount = 0;

            // 遍历开局书
            for (int i = 0; i < openingBook.length; ++i) {
                // 如果当前候选位置有效
                if (bookCandidates[i]) {
                    // 如果走法与候选匹配，则选择该候选
                    if (copy.from == openingBook[i][bookIndex] && copy.target == openingBook[i][bookIndex + 1]) {
                        bookActive = true;
                        limitedMatchIndex = i;
                        candidateCount++;
                        // 如果当前位置是开局书中的最后一个位置
                        if (bookIndex == openingBook[i].length - 2) {
                            fullMatchIndex = i;
                        }
                    } else if (!adviceMode) {
                        // 如果走法与候选不匹配，则将候选标记为无效
                        bookCandidates[i] = false;
                    }
                }
            }

            // 如果没有找到匹配的候选
            if (candidateCount == 0) {
                if (!adviceMode) {
                    // 将自动提示标记为 false
                    bookActive = false;
                }
                // 返回当前位置
                return noMove;
            }

            if (!adviceMode) {
                // 更新开局书中的位置
                advanceBookIndex();
            }

            // 如果只有一个候选
            if (candidateCount == 1) {
                // 如果当前消息还没有被显示过
                if (bookChosenIndex == -1) {
                    // 如果当前消息还没有被取消
                    if (!fastForward) {
                        // 设置消息为候选的文本
                        bookMessage = getText(2, limitedMatchIndex);
                    }
                    // 将候选标记为当前消息
                    bookChosenIndex = limitedMatchIndex;
                }
                // 如果有多个候选并且有一个完全匹配的候选
            } else if (fullMatchIndex != -1 && !fastForward) {
                // 设置消息为完全匹配的候选的文本
                bookMessage = getText(2, fullMatchIndex);
            }
        }
        // 返回选定的走法
        return bookMove;
    }

    /**
     * A menu number out of range still clears the pending message, applies the pending action and
     * clears itemWrapped before returning.
     */
    private static final void openMenu(int menu) {
        // 清除待显示的消息
        if (tickerActive) {
            tickerActive = false;
            tickerMessage = "";
        }

        applyPendingOption();

        // 设置选择标志为 false
        itemWrapped = false;

        // 如果 menu 超出范围，则返回
        if (menu < 0 || menu > menuItems.length - 1) {
            return;
        }

        // 从菜单 0 进入菜单 1 时保存当前状态
        if (menu == 1 && menuIndex == 0) {
            // The state is saved only on the step from menu 0 to menu 1, which is checked before
            // menuIndex changes.
            savedGameType = gameType;
            savedHumanColor = humanColor;
            loadRecords(3);
        }

        // 设置当前菜单索引和列索引为 0
        menuIndex = (byte) menu;
        itemIndex = 0;

        // 菜单 0 各项的禁用状态
        if (menuIndex == 0) {
            if (quizMode) {
                menuDisabled[menuIndex][4] = puzzleNumber > 10;
                menuDisabled[menuIndex][5] = recordCounts[0] == 0;
                menuDisabled[menuIndex][6] = recordCounts[3] == 0;
            } else if (classicMode) {
                menuDisabled[menuIndex][4] = true;
                menuDisabled[menuIndex][5] = recordCounts[0] == 0;
                menuDisabled[menuIndex][6] = recordCounts[3] == 0;
            } else {
                menuDisabled[menuIndex][4] = false;
                menuDisabled[menuIndex][5] = false;
                menuDisabled[menuIndex][6] = recordCounts[3] == 0;
            }
        }

        // 菜单 2 各项的禁用状态
        if (menuIndex == 2) {
            if (classicMode) {
                menuDisabled[menuIndex][0] = false;
                menuDisabled[menuIndex][1] = true;
                menuDisabled[menuIndex][2] = moveIndex == 0;
                menuDisabled[menuIndex][3] = moveIndex == 0;
                menuDisabled[menuIndex][4] = moveIndex == lastMoveCount;
                menuDisabled[menuIndex][5] = moveIndex == lastMoveCount;
                menuDisabled[menuIndex][6] = true;
                menuDisabled[menuIndex][7] = true;
                menuDisabled[menuIndex][8] = true;
            } else if (quizMode) {
                menuDisabled[menuIndex][0] = false;
                for (int it = 1; it < menuDisabled[menuIndex].length; ++it) {
                    menuDisabled[menuIndex][it] = true;
                }
            } else {
                menuDisabled[menuIndex][0] = false;
                // Outside classic and quiz mode, items 1, 7 and 8 depend on whose turn it is, items 2

                // to 5 on the move counts, and item 6 on being at the latest move.
                menuDisabled[menuIndex][1] = gameFinished || colorToMove != humanColor;
                menuDisabled[menuIndex][2] = moveIndex == 0;
                menuDisabled[menuIndex][3] = moveIndex == 0;
                menuDisabled[menuIndex][4] = moveIndex == lastMoveCount;
                menuDisabled[menuIndex][5] = moveIndex == lastMoveCount;
                menuDisabled[menuIndex][6] = gameFinished || moveIndex != lastMoveCount || gameType == 1;
                menuDisabled[menuIndex][7] = colorToMove == humanColor || gameOver || gameFinished || moveIndex != lastMoveCount;
                menuDisabled[menuIndex][8] = gameFinished || colorToMove != humanColor || gameType == 1;
            }
        }

        // 菜单 3 的选项文本
        if (menuIndex == 3) {
            // The labels are text codes offset by the setting: language 0 gives 21, and
            // skin 2 gives 26.
            menuItems[3][1] = (byte) (21 + soundLevel);
            menuItems[3][2] = (byte) (24 + skin);
            menuItems[3][3] = boardFlipped ? (byte) 36 : (byte) 35;
            // A phoneModel of 80 is replaced by detectedPhone when that is positive, before being
            // shown.
            if (phoneModel == 80 && detectedPhone > 0) {
                phoneModel = detectedPhone;
            }
            menuItems[3][4] = phoneModel;
        }

        // 菜单 4 的禁用状态和选项文本
        if (menuIndex == 4) {

            if (quizMode) {
                menuDisabled[menuIndex][1] = true;
                menuDisabled[menuIndex][2] = true;
                menuDisabled[menuIndex][3] = true;
                menuDisabled[menuIndex][4] = true;
            } else if (classicMode) {
                menuDisabled[menuIndex][1] = false;
                menuDisabled[menuIndex][2] = true;
                menuDisabled[menuIndex][3] = true;
                menuDisabled[menuIndex][4] = false;
            } else {
                menuDisabled[menuIndex][1] = false;
                menuDisabled[menuIndex][2] = false;
                menuDisabled[menuIndex][3] = false;
                menuDisabled[menuIndex][4] = false;
            }

            menuItems[4][2] = hintsEnabled ? (byte) 51 : (byte) 52;
            menuItems[4][3] = (byte) (48 + highlightMode);
            menuItems[4][4] = showLastMove ? (byte) 37 : (byte) 38;
            return;
        }

        // 菜单 1 的禁用状态和选项文本
        if (menuIndex == 1) {
            menuDisabled[menuIndex][0] = true;
            if (gameType == 1) {
                menuDisabled[menuIndex][2] = true;
                menuDisabled[menuIndex][3] = true;
                menuDisabled[menuIndex][4] = true;
            } else {
                menuDisabled[menuIndex][2] = false;
                menuDisabled[menuIndex][3] = false;
                menuDisabled[menuIndex][4] = false;
            }
            menuItems[1][1] = (byte) (58 + gameType);
            menuItems[1][2] = humanColor == 0 ? (byte) 61 : (byte) 62;
            menuItems[1][3] = (byte) opponentSkill;
            // Every time menu 1 opens, menuTimeStep is reset to timeStep and the current
            // mode and side are recorded again.
            menuTimeStep = timeStep;
            savedGameType = gameType;
            savedHumanColor = humanColor;
        }
    }
}
