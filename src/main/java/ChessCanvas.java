import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

class ChessCanvas extends FullCanvas implements Runnable {
   static String appVersion;
   static Random random = new Random();
   static Font font = Font.getFont(0, 1, 0);
   static String copyright = "© 2004 Examplegames.\nAll Rights Reserved.\nExamplegames and the Examplegames\nlogo are trademarks\nof Examplegames in the\nUS and/or other\ncountries. Chessmaster\nis a registered trademark\nof Samplehouse in the\nUS and/or other\ncountries";
   static Painter[] painters;
   static Painter painterA;
   static Painter painterB;
   static Painter painterC;
   static Painter painterD;
   static Painter painterE;
   static boolean quitRequested = false;
   static boolean showImage = false;
   static boolean showLine = false;
   static boolean showPixels = false;
   static boolean showRect = false;
   static boolean recordsReady = true;
   static boolean matchFlag = false;
   static boolean fillFlag = false;
   static boolean gameOver = false;
   static boolean loaded = false;
   static boolean appPropertyFlag = false;
   static boolean bytesFlag = false;
   static int classCode = 0;
   static int directMode = 0;
   static boolean displayFlag = false;
   static boolean fontReady = true;
   static int graphicsMode = 0;
   static int pixelCount = 66;
   static byte recordByte = 0;
   static boolean nextFlag = true;
   static short[] repaintTable = new short[99];
   static int serviceLevel = 1;
   static int clipValue = 0;
   static int[] startsTable = new int[]{1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
   static byte[] lowerTable = new byte[144];
   static byte[] pieceCodes = new byte[48];
   static long gameTime;
   static int frameCounter;
   static int[] orthoOffsets;
   static int[] bishopDirs;
   static int[] knightDirs;
   static int[][] zobristTable;
   static int[] enPassantKeys;
   static int[] castleRights;
   static int[] enPassantFlags;
   static int[] castleKeysA;
   static int[] castleKeysB;
   static int[] checkFlags;
   static byte[] rookValues;
   static byte[] bishopValues;
   static byte[] knightValues;
   static byte[] blackPawnValues;
   static byte[] rookBonus;
   static byte[] blackPawnTable;
   static byte[] blackKnightTable;
   static byte[] blackBishopTable;
   static String displayText;
   static String firstText;
   static String blackMoveText;
   static int lastMoveCount;
   static int captureCount;
   static int[] fromStack;
   static int[] distanceTable;
   static byte sideToMove;
   static byte engineColor;
   static long elapsedTime;
   static long bonusTime;
   static long clockWhite;
   static long clockBlack;
   static long currentHash;
   static byte gameMode2;
   static long previousMove;
   static int levelIndex;
   static Graphics graphics;
   static String dialogText;
   static String resourcePath;
   static int resourceCount;
   static int[] resourceOffsets;
   static byte[][] resourceData;
   static Sound[] sounds;
   static int currentSound;
   static int languageId;
   private static Painter boardSprite;
   static byte gameMode;
   static byte lastOption;
   static int drawState;
   static int[] lineColors;
   static int[] lineOffsets;
   private static boolean pendingFlag;
   private static int pendingCount;
   private static String pendingLabel;
   static int fadeLevel;
   static boolean boardDirty;
   static boolean boardWasDirty;
   private static byte[] playerName;
   private static byte nameLength;
   static boolean demoMode;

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
                  stream.skip(2 + 4 * resourceCount + resourceOffsets[index]);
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
      stopFinishedSound();
      if (languageId == 0) {
         return;
      }

      // Mode 0 plays nothing. Mode 1 plays only sounds 5, 6, 7, 9 and 10.
      if (languageId == 1 && (sound < 5 || sound == 8)) {
         return;
      }

      try {
         sounds[sound].play(1);
         currentSound = sound;
      } catch (Exception e) {
      }
   }

   private static final void stopFinishedSound() {
      if (currentSound >= 0 && sounds[currentSound].getState() == 0) {
         sounds[currentSound].stop();
         currentSound = -1;
      }

      DeviceControl.stopVibra();
   }

   private static void loadPainters() {
      try {
         // Every entry used below, including sounds 6–16 and tables 17–18, must be read before
         // clearResources drops the data.
         loadResource("/d", true);
         painterA = new Painter();
         painterA.load(readResource(1, false), 0);
         painterB = new Painter();
         painterB.load(readResource(3, false), 0);
         painterC = new Painter();
         painterC.load(readResource(4, false), 0);
         painterD = new Painter();
         painterD.load(readResource(5, false), 0);
         configurePainters();
         loadSounds();
         ByteStringUtil.decodeTables(1, readResource(17, false), readResource(18, false));
         clearResources();
      } catch (Exception e) {
      }

   }

   private static void loadBoardSprite() {
      loadResource("/b", true);
      // Picks entry 0 or 1 at random.
      byte[] data = readResource(random.nextInt() & 1, false);
      boardSprite = new Painter();
      boardSprite.load(data, 0);
      data = null;
      clearResources();
   }

   /**
    * Only entries 1 and up are allocated here. Entry 0 must already exist from load, so this must
    * run after the painters are loaded.
    */
   private static final void configurePainters() {
      painterB.entryCount = 7;

      for(int i = 1; i < 7; ++i) {
         painterB.entries[i] = new short[3];
      }

      painterB.entries[0][0] = 0;
      painterB.entries[0][1] = -4096;
      painterB.entries[0][2] = -96;
      painterB.entries[1][0] = 0;
      painterB.entries[1][1] = -4096;
      painterB.entries[1][2] = -331;
      painterB.entries[2][0] = 0;
      painterB.entries[2][1] = -4096;
      painterB.entries[2][2] = -2178;
      painterB.entries[3][0] = 0;
      painterB.entries[3][1] = 0;
      painterB.entries[3][2] = -2458;
      painterB.entries[4][0] = 0;
      painterB.entries[4][1] = 0;
      painterB.entries[4][2] = -1;
      painterB.entries[5][0] = 0;
      painterB.entries[5][1] = 0;
      painterB.entries[5][2] = -2185;
      painterB.entries[6][0] = 0;
      painterB.entries[6][1] = -4096;
      painterB.entries[6][2] = -96;
      painterC.entryCount = 12;

      for(int i = 1; i < 12; ++i) {
         painterC.entries[i] = new short[3];
      }

      painterC.entries[0][0] = 0;
      painterC.entries[0][1] = -4096;
      painterC.entries[0][2] = -1617;
      painterC.entries[1][0] = 0;
      painterC.entries[1][1] = -4001;
      painterC.entries[1][2] = -4096;
      painterC.entries[2][0] = 0;
      painterC.entries[2][1] = -4096;
      painterC.entries[2][2] = -331;
      painterC.entries[3][0] = 0;
      painterC.entries[3][1] = -4037;
      painterC.entries[3][2] = -1617;
      painterC.entries[4][0] = 0;
      painterC.entries[4][1] = -4096;
      painterC.entries[4][2] = -1;
      painterC.entries[5][0] = 0;
      painterC.entries[5][1] = -1;
      painterC.entries[5][2] = 0;
      painterC.entries[6][0] = 0;
      painterC.entries[6][1] = -1;
      painterC.entries[6][2] = -4096;
      painterC.entries[7][0] = 0;
      painterC.entries[7][1] = -879;
      painterC.entries[7][2] = -4096;
      painterC.entries[8][0] = 0;
      painterC.entries[8][1] = -96;
      painterC.entries[8][2] = -4096;
      painterC.entries[9][0] = 0;
      painterC.entries[9][2] = -331;
      painterC.entries[9][1] = -4096;
      painterC.entries[10][0] = 0;
      painterC.entries[10][2] = -4086;
      painterC.entries[10][1] = -1;
      painterC.entries[11][0] = 0;
      painterC.entries[11][1] = -2424;
      painterC.entries[11][2] = 0;
      painterD.entryCount = 3;

      for(int i = 1; i < 3; ++i) {
         painterD.entries[i] = new short[3];
      }

      painterD.entries[0][0] = 0;
      painterD.entries[0][1] = -4096;
      painterD.entries[0][2] = -1;
      painterD.entries[1][0] = 0;
      painterD.entries[1][1] = -3549;
      painterD.entries[1][2] = -1889;
      painterD.entries[2][0] = 0;
      painterD.entries[2][1] = -1;
      painterD.entries[2][2] = -4096;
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
      // lastOption unchanged.
      if (platform == null) {
         lastOption = 76;
      } else if (platform.startsWith("Nokia6600")) {
         lastOption = 75;
      } else if (platform.startsWith("Nokia7650")) {
         lastOption = 76;
      } else if (platform.startsWith("NokiaN-Gage")) {
         lastOption = 77;
      } else if (platform.startsWith("Nokia3650")) {
         lastOption = 78;
      } else if (platform.startsWith("Nokia3660")) {
         lastOption = 79;
      }

      if (lastOption != 0) {
         gameMode = lastOption;
      }

   }

   private void loadGame() {
      syncSettings(false);
      appVersion = ((MIDlet)ChessMIDlet.instance).getAppProperty("MIDlet-Version");

      try {
         loadResource("/s", true);
         painters = new Painter[29];

         for(int i = 0; i < 29; ++i) {
            byte[] data = readResource(i, false);
            painters[i] = new Painter();
            painters[i].load(data, 0);
            data = null;
            System.gc();
            // After the first painter loads, the screen is repainted and flushed so progress can
            // show while the rest load.
            if (i == 0) {
               this.repaint();
               this.serviceRepaints();
               this.setProgress(0);
            }

            if (i >= 0) {
               this.setProgress(levelIndex + 3);
            }
         }

         // These overwrite values that load just read from the data, so they must stay after the
         // loop.
         painters[5].entries[0][2] = -32528;
         painters[5].entries[0][1] = -28928;
      } catch (Exception e) {
      }

      // Loading /d2 clears /s. The indexes read below refer to /d2.
      loadResource("/d2", true);
      this.setProgress(92);
      loadTables();
      initMoveTables();
      ByteStringUtil.decodeTables(0, readResource(5, false), readResource(6, false));
      this.setProgress(95);
      initTables();
      initZobrist();
      loadBoardTable(blackBishopTable);
      drawMenu(0);
      this.setProgress(100);
      System.gc();
      this.setProgress(-1);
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
         castleRights[i] = 0;
         enPassantFlags[i] = 0;
         castleKeysA[i] = 0;
         castleKeysB[i] = 0;
         checkFlags[i] = 0;
      }

      for(i = 0; i < fromStack.length; ++i) {
         fromStack[i] = 0;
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
         System.arraycopy(data, offset, rookValues, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, bishopValues, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, knightValues, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, blackPawnValues, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, rookBonus, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, blackPawnTable, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, blackKnightTable, 0, 144);
         offset += 144;
         System.arraycopy(data, offset, blackBishopTable, 0, 144);
         offset += 144;

         // remaining bytes are 16-bit little-endian values
         for(int i = 0; i < repaintTable.length; ++i) {
            // Java evaluates the operands left to right, so the first offset++ reads the low byte.
            repaintTable[i] = (short)((data[offset++] & 255) | ((data[offset++] & 255) << 8));
         }
      } catch (Exception e) {
      }

   }

   private static final void setupGame(byte[] board) {
      if (boardDirty) {
         boardWasDirty = true;
      }

      engineColor = 0;
      if (!demoMode && !appPropertyFlag) {
         initHashTable();
      }

      resetState();
      elapsedTime = 0L;
      bonusTime = 0L;
      clockWhite = 0L;
      clockBlack = 0L;
      resetFlags();
      displayText = "     ";
      firstText = displayText;
      blackMoveText = displayText;
      fadeLevel = 40;
      fillFlag = false;
      gameOver = false;
      if (gameMode2 == 1) {
         recordByte = -1;
      } else {
         // With pixelCount at 66 this gives 4.
         recordByte = (byte)(pixelCount - 63 + 1);
      }

      loadBoardTable(board);
      // Demo mode keeps the old hash in previousMove and starts from 0.
      if (demoMode) {
         previousMove = currentHash;
         currentHash = 0L;
      } else {
         nameLength = 10;
         playerName[0] = 1;
         playerName[1] = 0;
         playerName[2] = 3;
      }

      // Any other gameMode2 keeps the previous side to move.
      if (gameMode2 == 2) {
         sideToMove = 1;
      } else if (gameMode2 == 1) {
         sideToMove = 0;
      }

      // The board must be loaded before the side is applied and moves are collected.
      applySide(sideToMove);
      collectMoves(false);
      finishSetup();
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
      if (drawState == 10) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
      }

      if (drawState == 10) {
         initLines();
      }

      if (drawState >= 11 && drawState <= 19) {
         graphics.setColor(0);
         graphics.fillRect(0, 84, 176, 40);
      }

      if (drawState >= 11 && drawState <= 14) {
         // States 11 to 14 draw 2, 4, 6 and 8 bands with shifts 14, 10, 6 and 2. The larger shift
         // pulls the line ends outward, so the strips narrow from state to state.
         bands = (drawState - 10) * 2;
         drawLines(bands, 2 * (9 - bands));
      }

      if (drawState >= 15 && drawState <= 18) {
         // States 15 to 18 draw 2 to 8 bands with a shift equal to the band count, so the strips
         // widen again.
         bands = (drawState - 14) * 2;
         drawLines(bands, bands);
      }

      if (drawState == 19) {
         painterA.draw(graphics, 0, 0, 84, 0);
      }

   }

   private static void setPending(boolean flag, int count, String label) {
      // The dialog appears only outside demo mode, after more than 300 moves or when captureCount
      // is nonzero.
      if (!demoMode && (lastMoveCount > 300 || captureCount != 0)) {
         showDialog(getText(1, 63));
         if (dialogText != null) {
            drawDialog(graphics);
         }
      }

      pendingFlag = flag;
      pendingCount = count;
      pendingLabel = label;
      clipValue = 55;
   }
}
