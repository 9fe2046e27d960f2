import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

class GameCanvas extends FullCanvas implements Runnable {
    static GameCanvas instance;
    static Random random = new Random();
    static String copyrightText = "\u00a9 2004 Examplesoft.\nAll Rights Reserved.\nExamplesoft and the Examplesoft\nlogo are trademarks\nof Examplesoft in the\nUS and/or other\ncountries. Chessmaster\nis a registered trademark\nof Sampleworks in the\nUS and/or other\ncountries";
    static Painter painter;
    static boolean drawInProgress = false;
    static boolean updatesEnabled = true;
    static boolean forceEnabled = false;
    static boolean gameOver = false;
    static boolean premium = false;
    static boolean altDisplay = false;
    static boolean fontEnabled = true;
    static int graphicsLevel = 0;
    static int instanceIndex = 0;
    static int pixelCode = 66;
    static int defaultSetting = 1;
    static int defaultLength = 10;
    static boolean continueFlag = true;
    static Move chosenMove = null;
    static short[] history = new short[99];
    static int repaintSetting = 1;
    static long lastTime = 0L;
    static boolean running = true;
    static int[] cycleValues = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
    static byte[] squares = new byte[144];
    static byte[] squaresCopy = new byte[144];
    static int pairCount = 0;
    static int[] pairCodes = new int[512];
    static int bufferCount = 0;
    static byte[] pieceCodes = new byte[48];
    static long[] primaryHistory = new long[20];
    static long[] secondaryHistory = new long[20];
    static int frameCounter;
    static int hashKey;
    static int enPassantTarget;
    static int turnParity;
    static int actionCode;
    static Move currentPosition;
    static Move attemptedMove;
    static String statusText;
    static int moveCount;
    static int lastMoveCount;
    static int captureCount;
    static byte sideToMove;
    static byte engineColor;
    static boolean checkFlag;
    static byte gameMode2;
    static int languageId;
    static byte gameMode;
    static byte lastOption;
    static boolean messagePending;
    static String logoMessage;
    static boolean boardDirty;
    static boolean hasSelection;
    static byte[][] openingBook2;
    static boolean[] bookCandidates;
    static String bookMessage;
    static Move bookMove;
    static boolean autoHint;
    static boolean bookSuppressed;
    static int bookIndex;
    static byte[] boardBytesA;
    static int boardSizeA;
    static int bookChosenIndex;
    static int boardSizeB;
    static int boardSizeC;
    static int boardSizeD;
    static int boardBytesB;
    static byte[] boardBytesC;
    static int boardSizeE;
    static int boardSizeF;
    static int boardSizeG;
    static int matchSymbol;
    static byte menuIndex;
    static byte menuColIndex;
    static byte[][] menuCodes;
    static boolean[][] menuDisabled;
    static int[] menuCounts;
    static byte fromFile;
    static byte fromRank;
    static boolean demoMode;
    static int levelIndex2;

    // 根据动作代码设置状态文本
    private static final boolean updateStatus() {
        // Returns false only for actionCode 0, leaving statusText as it was; any other code
        // returns true. Codes 2 and 3 also report result 6 when the named side is to move,
        // gameMode2 is not 1 and premium is off, and result 5 otherwise.
        if (GameCanvas.actionCode == 0) {
            return false;
        }
        switch (GameCanvas.actionCode) {
            case 1:
                GameCanvas.statusText = GameCanvas.getText(1, 0x31);
                break;
            case 2:
                GameCanvas.statusText = GameCanvas.getText(1, 0x34);
                if (GameCanvas.sideToMove != 0 || GameCanvas.gameMode2 == 1 || GameCanvas.premium) {
                    GameCanvas.handleResult(5);
                } else {
                    GameCanvas.handleResult(6);
                }
                break;
            case 3:
                GameCanvas.statusText = GameCanvas.getText(1, 0x35);
                if (GameCanvas.sideToMove != 1 || GameCanvas.gameMode2 == 1 || GameCanvas.premium) {
                    GameCanvas.handleResult(5);
                } else {
                    GameCanvas.handleResult(6);
                }
                break;
            case 4:
                GameCanvas.statusText = GameCanvas.getText(1, 0x32);
                break;
            case 5:
                GameCanvas.statusText = GameCanvas.getText(1, 0x33);
                break;
            case 6:
                GameCanvas.statusText = GameCanvas.getText(1, 0x59);
                break;
            case 7:
                GameCanvas.statusText = GameCanvas.getText(1, 0x42);
        }
        return true;
    }

    /**
     * Only the first bufferCount entries are searched. The bytes are signed, so a code above 127
     * never matches.
     */
    private static final boolean contains(int code) {
        for (int i = 0; i < bufferCount; ++i) {
            if (pieceCodes[i] == code) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each pairCodes entry packs low in bits 0–7 and high in bits 8–15. For example, 0x0312
     * matches low 18 and high 3. Only the first pairCount entries are searched.
     */
    private static final boolean contains(int low, int high) {
        for (int i = 0; i < pairCount; ++i) {
            if (low == (pairCodes[i] & 255) && high == (pairCodes[i] >> 8 & 255)) {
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
        attemptedMove = currentPosition;
        // makeMove, unmakeMove and the search may change these three values; they are put back
        // only after endPly.
        int savedEnPassant = enPassantTarget;
        int savedParity = turnParity;
        int savedHash = hashKey;

        // 生成所有合法的走法，并存储到数组中
        Move.beginPly();
        int moveTotal = generateMoves(Move.plyStart(), 0);
        Move.setPlyCount(moveTotal);
        // 遍历所有生成的走法
        for (int m = 0; m < moveTotal; ++m) {
            // 尝试移动
            makeMove(Move.get(m));
            // 检查走法是否合法
            if (isLegalAfterMove(Move.get(m))) {
                legalIndices[legalCount++] = (byte) m;
                // 如果数量>=100,停止循环
                if (legalCount >= 100) {
                    break;
                }
            }
            // 撤销移动
            unmakeMove(Move.get(m));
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
            attemptedMove = Move.get(legalIndices[randomValue % legalCount]);
        } else {
            frameCounter = 1;
            // 禁用更新并执行根移动搜索
            updatesEnabled = false;
            searchRoot(-1000000L, 1000000L, frameCounter);
            updatesEnabled = true;
        }

        // 结束走法列表并恢复状态
        Move.endPly();
        hashKey = savedHash;
        enPassantTarget = savedEnPassant;
        turnParity = savedParity;

        Move chosen = new Move();
        chosen.copyFrom(attemptedMove);
        int matchCount = 0;
        for (int i = 0; i < openingBook2.length; ++i) {
            // 已到末尾的开局书条目不再作为候选
            if (bookIndex >= openingBook2[i].length - 2) {
                bookCandidates[i] = false;
            }

            // 如果走法在开局书中且合法
            if (bookCandidates[i]) {
                if (chosen.from == openingBook2[i][bookIndex] && chosen.to == openingBook2[i][bookIndex + 1]) {
                    autoHint = true;
                    ++matchCount;
                } else {
                    bookCandidates[i] = false;
                }
            }
        }
        if (matchCount == 0) {
            autoHint = false;
        }

        // The book is advanced first, so the symbol counts below describe the next ply.
        advanceBookIndex();
        countSymbolFrequencies();
        if (updateStatus()) {
            showStatus();
        }
    }


    private static void loadBookData() {
        try {
            // 读取开局书数据
            byte[] bookData = loadResource(1, false);

            // 解析开局书数据
            int offset = 0;
            // The count is 16-bit little-endian: bytes 0x05 0x01 give 261. Each entry then holds a
            // 16-bit pair count and twice that many bytes, so a count of 3 is followed by 6
            // from/to bytes.
            int bookCount = (bookData[offset++] & 0xFF) + ((bookData[offset++] & 0xFF) << 8);

            // 初始化开局书和候选数组
            GameCanvas.openingBook2 = new byte[bookCount][];
            GameCanvas.bookCandidates = new boolean[bookCount];

            // 读取每一条开局数据
            for (int b = 0; b < bookCount; b++) {
                int length = (bookData[offset++] & 0xFF) + ((bookData[offset++] & 0xFF) << 8);
                GameCanvas.openingBook2[b] = new byte[length * 2];
                System.arraycopy(bookData, offset, GameCanvas.openingBook2[b], 0, length * 2);
                offset += length * 2;
            }
        } catch (Exception e) {
        }

        // Lets the first buffer be reclaimed before the second resource is read.
        System.gc();
        byte[] bookData2 = loadResource(2, false);

        // 加载文本数据
        StringTable.load(2, bookData2, null);
        System.gc();
    }

    // 重置开局书
    private static final void resetBook() {
        // With captureCount non-zero the book is switched off: every candidate is cleared and
        // autoHint is false. Otherwise every entry becomes a candidate again at index 0.
        if (captureCount != 0) {
            autoHint = false;
            autoHint = false;
            for (int i = 0; i < bookCandidates.length; ++i) {
                bookCandidates[i] = false;
            }
            bookSuppressed = false;
            return;
        }
        autoHint = true;
        bookMove = null;
        bookIndex = 0;
        bookMessage = "";
        for (int i = 0; i < bookCandidates.length; ++i) {
            bookCandidates[i] = true;
        }
        bookChosenIndex = -1;
        bookSuppressed = false;
        countSymbolFrequencies();
    }

    // 提前开局书指针
    private static final void advanceBookIndex() {
        // One ply is one from/to byte pair. An entry drops out once bookIndex reaches its full
        // length.
        bookIndex += 2;
        for (int i = 0; i < openingBook2.length; ++i) {
            // 如果当前开局书的位置超出了开局书的长度，则将候选移除
            if (bookIndex >= openingBook2[i].length) {
                bookCandidates[i] = false;
            }
        }
    }

    // 计算符号频率
    private static final void countSymbolFrequencies() {
        // 初始化
        boardSizeA = 0;
        // Tallies the byte at bookIndex over all candidates into boardBytesA as (symbol, count)
        // pairs, with boardSizeA distinct symbols. B, C and D become the three largest distinct
        // counts, or -1 when fewer exist; counts 4, 4, 2, 1 give 4, 2 and 1. Candidates must
        // already be pruned so that bookIndex lies inside each entry, since nothing is
        // bounds-checked here.
        boardSizeB = -1;
        boardSizeC = -1;
        boardSizeD = -1;

        // 遍历开局书候选
        for (int i = 0; i < openingBook2.length; i++) {
            // 如果当前候选有效
            if (bookCandidates[i]) {
                byte symbol = openingBook2[i][bookIndex];
                // 检查当前symbol是否已存在
                int j;
                for (j = 0; j < boardSizeA; j++) {
                    if (boardBytesA[j * 2] == symbol) {
                        // 如果symbol已存在,更新计数
                        boardBytesA[j * 2 + 1]++;
                        break;
                    }
                }
                if (j == boardSizeA) {
                    // 如果symbol不存在，添加新的symbol,计数为1
                    boardBytesA[j * 2] = symbol;
                    boardBytesA[j * 2 + 1] = 1;
                    boardSizeA++;
                }
            }
        }

        // 寻找最大、次大、第三大的计数
        for (int i = 0; i < boardSizeA; i++) {
            byte count = boardBytesA[i * 2 + 1];
            if (boardSizeB < count) {
                boardSizeB = count;
            }
        }
        for (int i = 0; i < boardSizeA; i++) {
            byte count = boardBytesA[i * 2 + 1];
            if (boardSizeC < count && count != boardSizeB) {
                boardSizeC = count;
            }
        }
        for (int i = 0; i < boardSizeA; i++) {
            byte count = boardBytesA[i * 2 + 1];
            if (boardSizeD < count && count != boardSizeB && count != boardSizeC) {
                boardSizeD = count;
            }
        }
    }

    // 统计与 matchSymbol 匹配的候选中后续符号的频率
    private static final void countMatchFrequencies() {
        // 初始化
        boardBytesB = 0;
        // For candidates whose byte at bookIndex equals matchSymbol, tallies the byte after it
        // into boardBytesC, with boardBytesB distinct symbols. Entry lengths are even and
        // bookIndex steps by 2, so bookIndex + 1 is in range whenever bookIndex is. matchSymbol is
        // compared with a signed byte, so values above 127 never match.
        boardSizeE = -1;
        boardSizeF = -1;
        boardSizeG = -1;

        // 遍历开局书候选
        for (int i = 0; i < openingBook2.length; i++) {
            // 如果当前候选有效且当前符号匹配
            if (bookCandidates[i] && bookIndex < openingBook2[i].length && openingBook2[i][bookIndex] == matchSymbol) {
                byte symbol = openingBook2[i][bookIndex + 1];
                int j;
                // 检查当前symbol是否已存在
                for (j = 0; j < boardBytesB; j++) {
                    if (boardBytesC[j * 2] == symbol) {
                        // 如果symbol已存在，更新计数
                        boardBytesC[j * 2 + 1]++;
                        break;
                    }
                }
                if (j == boardBytesB) {
                    // 如果符号不存在，则添加新的符号，计数为1
                    boardBytesC[j * 2] = symbol;
                    boardBytesC[j * 2 + 1] = 1;
                    boardBytesB++;
                }
            }
        }

        for (int i = 0; i < boardBytesB; i++) {
            byte count = boardBytesC[i * 2 + 1];
            if (boardSizeE < count) {
                boardSizeE = count;
            }
        }
        for (int i = 0; i < boardBytesB; i++) {
            byte count = boardBytesC[i * 2 + 1];
            if (boardSizeE < count) {
                boardSizeF = count;
            }
        }
        for (int i = 0; i < boardBytesB; i++) {
            byte count = boardBytesC[i * 2 + 1];
            if (boardSizeG < count) {
                boardSizeG = count;
            }
        }
    }

    // 查找与当前位置匹配的候选
    private static final Move findBookMove(Move move) {
        // Returns null when autoHint is off, and currentPosition when no candidate is left. In the
        // first branch it returns a generated move matching a random book entry, or null if none
        // matches. The second branch only prunes by the given move and returns the null set below.
        // While checkFlag is set, candidates are not pruned and bookIndex does not advance.
        if (!autoHint) {
            return null;
        }
        bookMove = null;
        if (engineColor != sideToMove && gameMode2 != 1) {
            // 从开局书中随机选取一步
            int fullMatchIndex = -1;
            int candidateCount = 0;

            // 统计有效候选数量
            for (int i = 0; i < openingBook2.length; i++) {
                if (bookIndex >= openingBook2[i].length) {
                    bookCandidates[i] = false;
                }
                if (bookCandidates[i]) {
                    candidateCount++;
                }
            }

            // 如果没有有效候选
            if (candidateCount == 0) {
                if (!checkFlag) {
                    autoHint = false;
                }
                return currentPosition;
            }

            // 随机选择一个有效候选
            int pick = Math.abs(random.nextInt()) % candidateCount;
            int chosenIndex = -1;
            for (int j = 0; j < openingBook2.length; j++) {
                if (bookCandidates[j]) {
                    if (pick == 0) {
                        chosenIndex = j;
                        break;
                    }
                    pick--;
                }
            }


            // 遍历开局书，寻找与选定候选走法相同的候选
            for (int j = 0; j < openingBook2.length; j++) {
                if (bookCandidates[j]) {
                    // 如果与选定候选的走法相同，且已到该条目末尾，则记录完全匹配的候选
                    if (openingBook2[chosenIndex][bookIndex] == openingBook2[j][bookIndex]
                            && openingBook2[chosenIndex][bookIndex + 1] == openingBook2[j][bookIndex + 1]) {
                        if (bookIndex == openingBook2[j].length - 2) {
                            fullMatchIndex = j;
                        }
                    } else if (!checkFlag) {
                        // 如果走法不同，则将候选标记为无效
                        candidateCount--;
                        bookCandidates[j] = false;
                    }
                }
            }

            // 生成所有合法的走法
            Move.beginPly();
            int moveTotal = generateMoves(Move.plyStart(), 0);
            Move.setPlyCount(moveTotal);

            // 遍历所有生成的走法
            for (int k = 0; k < moveTotal; k++) {
                // 如果走法与选中的候选匹配，则选择该走法
                if (openingBook2[chosenIndex][bookIndex] == Move.get(k).from &&
                        openingBook2[chosenIndex][bookIndex + 1] == Move.get(k).to) {
                    bookMove = Move.get(k);
                    break;
                }
            }

            // 结束走法列表
            Move.endPly();

            // 如果找到了匹配的走法
            if (bookMove != null) {
                // 如果当前消息还没有被显示过
                if (bookChosenIndex == -1) {
                    // 如果只有一个有效候选
                    if (candidateCount == 1) {
                        // 如果当前消息还没有被取消
                        if (!bookSuppressed) {
                            // 设置消息为选定候选的文本
                            bookMessage = GameCanvas.getText(2, chosenIndex);
                        }
                        // 将选定候选标记为当前消息
                        bookChosenIndex = chosenIndex;
                        // 如果有完全匹配的候选并且当前消息还没有被取消
                    } else if (fullMatchIndex != -1 && !bookSuppressed) {
                        // 设置消息为完全匹配的候选的文本
                        bookMessage = GameCanvas.getText(2, fullMatchIndex);
                    }
                }
                if (!checkFlag) {
                    // 更新开局书中的位置
                    advanceBookIndex();
                }
            } else {
                int unusedIndex = -1;
            }
        } else {
            // 按给定的走法筛选开局书候选
            int fullMatchIndex = -1;
            int limitedMatchIndex = -1;
            Move copy = new Move();
            copy.copyFrom(move);
            int candidateCount = 0;

            // 遍历开局书
            for (int i = 0; i < openingBook2.length; ++i) {
                // 如果当前候选位置有效
                if (bookCandidates[i]) {
                    // 如果走法与候选匹配，则选择该候选
                    if (copy.from == openingBook2[i][bookIndex] && copy.to == openingBook2[i][bookIndex + 1]) {
                        autoHint = true;
                        limitedMatchIndex = i;
                        candidateCount++;
                        // 如果当前位置是开局书中的最后一个位置
                        if (bookIndex == openingBook2[i].length - 2) {
                            fullMatchIndex = i;
                        }
                    } else if (!checkFlag) {
                        // 如果走法与候选不匹配，则将候选标记为无效
                        bookCandidates[i] = false;
                    }
                }
            }

            // 如果没有找到匹配的候选
            if (candidateCount == 0) {
                if (!checkFlag) {
                    // 将自动提示标记为 false
                    autoHint = false;
                }
                // 返回当前位置
                return currentPosition;
            }

            if (!checkFlag) {
                // 更新开局书中的位置
                advanceBookIndex();
            }

            // 如果只有一个候选
            if (candidateCount == 1) {
                // 如果当前消息还没有被显示过
                if (bookChosenIndex == -1) {
                    // 如果当前消息还没有被取消
                    if (!bookSuppressed) {
                        // 设置消息为候选的文本
                        bookMessage = GameCanvas.getText(2, limitedMatchIndex);
                    }
                    // 将候选标记为当前消息
                    bookChosenIndex = limitedMatchIndex;
                }
                // 如果有多个候选并且有一个完全匹配的候选
            } else if (fullMatchIndex != -1 && !bookSuppressed) {
                // 设置消息为完全匹配的候选的文本
                bookMessage = GameCanvas.getText(2, fullMatchIndex);
            }
        }
        // 返回选定的走法
        return bookMove;
    }


    /**
     * A menu number out of range still clears the pending message, applies the pending action and
     * clears hasSelection before returning.
     */
    private static final void drawMenu(int menu) {
        // 清除待显示的消息
        if (messagePending) {
            messagePending = false;
            logoMessage = "";
        }

        applyPendingAction();

        // 设置选择标志为 false
        hasSelection = false;

        // 如果 menu 超出范围，则返回
        if (menu < 0 || menu > menuCodes.length - 1) {
            return;
        }

        // 从菜单 0 进入菜单 1 时保存当前状态
        if (menu == 1 && menuIndex == 0) {
            // The state is saved only on the step from menu 0 to menu 1, which is checked before
            // menuIndex changes.
            fromFile = gameMode2;
            fromRank = sideToMove;
            saveState(3);
        }

        // 设置当前菜单索引和列索引为 0
        menuIndex = (byte) menu;
        menuColIndex = 0;

        // 菜单 0 各项的禁用状态
        if (menuIndex == 0) {
            if (demoMode) {
                menuDisabled[menuIndex][4] = levelIndex2 > 10;
                menuDisabled[menuIndex][5] = menuCounts[0] == 0;
                menuDisabled[menuIndex][6] = menuCounts[3] == 0;
            } else if (premium) {
                menuDisabled[menuIndex][4] = true;
                menuDisabled[menuIndex][5] = menuCounts[0] == 0;
                menuDisabled[menuIndex][6] = menuCounts[3] == 0;
            } else {
                menuDisabled[menuIndex][4] = false;
                menuDisabled[menuIndex][5] = false;
                menuDisabled[menuIndex][6] = menuCounts[3] == 0;
            }
        }

        // 菜单 2 各项的禁用状态
        if (menuIndex == 2) {
            if (premium) {
                menuDisabled[menuIndex][0] = false;
                menuDisabled[menuIndex][1] = true;
                menuDisabled[menuIndex][2] = moveCount == 0;
                menuDisabled[menuIndex][3] = moveCount == 0;
                menuDisabled[menuIndex][4] = moveCount == lastMoveCount;
                menuDisabled[menuIndex][5] = moveCount == lastMoveCount;
                menuDisabled[menuIndex][6] = true;
                menuDisabled[menuIndex][7] = true;
                menuDisabled[menuIndex][8] = true;
            } else if (demoMode) {
                menuDisabled[menuIndex][0] = false;
                for (int it = 1; it < menuDisabled[menuIndex].length; ++it) {
                    menuDisabled[menuIndex][it] = true;
                }
            } else {
                menuDisabled[menuIndex][0] = false;
                // Outside premium and demo, items 1, 7 and 8 depend on whose turn it is, items 2
                // to 5 on the move counts, and item 6 on being at the latest move.
                menuDisabled[menuIndex][1] = forceEnabled || engineColor != sideToMove;
                menuDisabled[menuIndex][2] = moveCount == 0;
                menuDisabled[menuIndex][3] = moveCount == 0;
                menuDisabled[menuIndex][4] = moveCount == lastMoveCount;
                menuDisabled[menuIndex][5] = moveCount == lastMoveCount;
                menuDisabled[menuIndex][6] = forceEnabled || moveCount != lastMoveCount || gameMode2 == 1;
                menuDisabled[menuIndex][7] = engineColor == sideToMove || gameOver || forceEnabled || moveCount != lastMoveCount;
                menuDisabled[menuIndex][8] = forceEnabled || engineColor != sideToMove || gameMode2 == 1;
            }
        }

        // 菜单 3 的选项文本
        if (menuIndex == 3) {
            // The labels are text codes offset by the setting: language 0 gives 21, and
            // graphicsLevel 2 gives 26.
            menuCodes[3][1] = (byte) (21 + languageId);
            menuCodes[3][2] = (byte) (24 + graphicsLevel);
            menuCodes[3][3] = altDisplay ? (byte) 36 : (byte) 35;
            // A gameMode of 80 is replaced by lastOption when that is positive, before being
            // shown.
            if (gameMode == 80 && lastOption > 0) {
                gameMode = lastOption;
            }
            menuCodes[3][4] = gameMode;
        }

        // 菜单 4 的禁用状态和选项文本
        if (menuIndex == 4) {

            if (demoMode) {
                menuDisabled[menuIndex][1] = true;
                menuDisabled[menuIndex][2] = true;
                menuDisabled[menuIndex][3] = true;
                menuDisabled[menuIndex][4] = true;
            } else if (premium) {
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

            menuCodes[4][2] = boardDirty ? (byte) 51 : (byte) 52;
            menuCodes[4][3] = (byte) (48 + instanceIndex);
            menuCodes[4][4] = fontEnabled ? (byte) 37 : (byte) 38;
            return;
        }

        if (menuIndex == 4) {

        }

        // 菜单 1 的禁用状态和选项文本
        if (menuIndex == 1) {
            menuDisabled[menuIndex][0] = true;
            if (gameMode2 == 1) {
                menuDisabled[menuIndex][2] = true;
                menuDisabled[menuIndex][3] = true;
                menuDisabled[menuIndex][4] = true;
            } else {
                menuDisabled[menuIndex][2] = false;
                menuDisabled[menuIndex][3] = false;
                menuDisabled[menuIndex][4] = false;
            }
            menuCodes[1][1] = (byte) (58 + gameMode2);
            menuCodes[1][2] = sideToMove == 0 ? (byte) 61 : (byte) 62;
            menuCodes[1][3] = (byte) pixelCode;
            // Every time menu 1 opens, repaintSetting is reset to defaultSetting and the current
            // mode and side are recorded again.
            repaintSetting = defaultSetting;
            fromFile = gameMode2;
            fromRank = sideToMove;
        }
    }
}
