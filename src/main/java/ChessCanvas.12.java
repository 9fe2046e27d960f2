import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;

class ChessCanvas extends FullCanvas implements Runnable {
    static ChessCanvas instance;
    static Random random = new Random();
    static Font font = Font.getFont(0, 1, 8);
    static Painter painter;
    static boolean paintBusy = false;
    static boolean stopRequested = false;
    static int rootMoveCount = 0;
    static int nullMoveMinDepth = 0;
    static int unitScore = 1;
    static long timeSlice = 100L;
    static int maxDepth = 2;
    static int prevDepth = 0;
    static int timeLimitSeconds = 10;
    static boolean useHashTable = true;
    static String statusText = "";
    static Move bestMove = null;
    static short[] historyScores = new short[99];
    static byte phase = 0;
    static boolean searching = true;
    static long nodeCount = 0L;
    static boolean stopped;
    static byte[] board = new byte[144];
    static byte[] boardCopy = new byte[144];
    static int candidateCount = 0;
    static int[] candidateKeys = new int[512];
    static int bufferCount = 0;
    static byte[] pieceCodes = new byte[48];
    static int ply;
    static int[][] principalVariation = new int[20][20];
    static short[] pvLength = new short[20];
    static long[] hashKeys = new long[20];
    static long[] hashKeys2 = new long[20];
    static Move[] firstMoves = new Move[20]; // killer
    static Move[] secondKillerMoves = new Move[20]; // killer
    static Move[] currentMoves = new Move[20];
    static int castleFlags; // hash table index mask
    static long gameTime;
    static int frameCounter;
    static int hashKey;
    static int enPassantTarget;
    static int turnParity;
    static int halfmoveClock;
    static int hashStackTop;
    // 1 stalemate, 2 and 3 mate, 4 fifty moves, 5 and 6 other draws
    static int resultCode;
    static int material;
    static boolean inQuiescence;
    static int cellCount;
    static int[] knightTable;
    static int[][] zobristTable;
    static int[] enPassantKeys;
    static int[] castleRights_;
    static int[] enPassantFlags_;
    static int[] castleKeysA;
    static int[] castleKeysB;
    static int[] checkFlags;
    static int[] attackFlags;
    static Move currentPosition;
    static Move bestRoot;
    static int lastMoveCount;
    static int[] fromStack;
    static short[] gridValues;
    static long lastScore;
    static long elapsedMillis;
    static boolean aspirationFailed;
    static Move hashMove;
    static boolean timeout;
    static boolean aborted;
    static long startMillis;
    static long clockNow;
    static long budgetTicks;
    static boolean checkFlag;
    static boolean autoHint;
    static int hashFlag;
    static int[] frameTimes;
    static byte[] cachedBoard;
    static int[] evalTable;
    static short[] hashMoves;

    private static final long alphaBeta(long alpha, long beta, int depth, boolean allowNull) {
        Move hashEntryMove = new Move();
        int index = 0;
        int extension = 0;
        int hashMode = 0;
        long score = -1000000L;
        long unusedScore = -1000000L;
        long hashScore = 0L;
        int unusedCount = 0;
        checkTime();
        // A budget of 0 or less disables the clock; aborted and stopRequested stop the search
        // regardless.
        if (clockNow - startMillis >= budgetTicks && budgetTicks > 0L || aborted || stopRequested) {
            timeout = true;
            return 0L;
        }
        if (!isDeadPosition() && !isRepetition()) {
            pvLength[ply] = (short) ply;
            // With nullMoveMinDepth at 1 or more, both the null move and the hash probe are
            // skipped.
            if (nullMoveMinDepth >= 1) {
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
            // Every return from here on must call Move.closeFrame to keep the move frames
            // balanced.
            Move.openFrame();
            int savedKey = hashKey;
            int savedEnPassant = enPassantTarget;
            long originalAlpha = alpha;
            if (isInCheck()) {
                // check extension
                if (ply < maxDepth + 1 || ply == maxDepth + 1 && maxDepth == 2 && prevDepth == 1
                        || ply == maxDepth + 1 && ply == 2) {
                    extension++;
                }
            } else if (allowNull && material >= 5 && depth >= 3) {
                // null move
                fromStack[hashStackTop++] = hashKey;
                halfmoveClock++;
                // XORing both side keys swaps checkFlags[turnParity] for the other side's key,
                // matching the turnParity flip below. The two en passant XORs take out the current
                // target's key and put in enPassantKeys[0], which is 0, matching enPassantTarget =
                // 0.
                hashKey ^= checkFlags[0];
                hashKey ^= checkFlags[1];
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
                hashKey ^= checkFlags[0];
                hashKey ^= checkFlags[1];
                hashKey ^= enPassantKeys[enPassantTarget];
                hashKey ^= enPassantKeys[0];
                if (timeout) {
                    Move.closeFrame();
                    return 0L;
                }
                if (nullScore >= beta) {
                    Move.closeFrame();
                    return beta;
                }
                // A null-move score within 10 * maxDepth of the mated score means passing runs
                // into mate, so this node is searched one ply deeper. Example: with maxDepth 4,
                // that is any score below -999960.
                if (nullScore < -1000000L + 10 * maxDepth) {
                    extension++;
                }
            }
            if (depth + extension == 0) {
                inQuiescence = true;
                long quietScore = quiesce(alpha, beta, maxDepth);
                inQuiescence = false;
                Move.closeFrame();
                return quietScore;
            }
            int generateMode = 0;
            int noLegalMove = 1;
            int moveCount = generateMoves(Move.frameStart(), generateMode);
            Move.setFrameSize(moveCount);
            sortMoves(Move.frameStart(), moveCount, hashEntryMove);
            while ((index = nextMoveIndex(index, Move.frameStart(), moveCount)) != -1) {
                makeMove(Move.at(index));
                ply++;
                int legal = 0;
                if (isLegal(Move.at(index))) {
                    score = -alphaBeta(-beta, -alpha, depth - 1 + extension, true);
                    noLegalMove = 0;
                    legal = 1;
                }
                ply--;
                unmakeMove(Move.at(index));
                enPassantTarget = savedEnPassant;
                hashKey = savedKey;
                if (timeout) {
                    Move.closeFrame();
                    return 0L;
                }
                // When this move was illegal, score still holds an earlier child's value, so the
                // legal test is required.
                if (score > alpha && legal != 0) {
                    updateHistory(Move.at(index).from, Move.at(index).to, depth);
                    if (score >= beta) {
                        storeKiller(Move.at(index), score);
                        storeHash(originalAlpha, depth, score, 4, Move.at(index));
                        Move.closeFrame();
                        return beta;
                    }
                    alpha = score;
                    principalVariation[ply][ply] = packMove(Move.at(index));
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
                Move.closeFrame();
                return 0L;
            }
            if (alpha > originalAlpha) {
                storeHash(originalAlpha, depth, alpha, 2, unpackMove(principalVariation[ply][ply]));
            } else {
                storeHash(originalAlpha, depth, alpha, 3, currentPosition);
            }
            Move.closeFrame();
            return alpha;
        }
        long drawScore = -2L * evaluate();
        return 0L;
    }

    private static final Move searchRoot(long alpha, long beta, int depth) {
        Move.openFrame();
        Move best = currentPosition;
        Move hashEntryMove = new Move();
        int index = 0;
        int extension = 0;
        int hashMode = 0;
        long score = -1000000L;
        long storeAlpha = -1000000L;
        long bestScore = -1000000L;
        rootMoveCount = 0;
        ply = 1;
        if (!isDeadPosition() && !isRepetition()) {
            int generateMode = 0;
            int noLegalMove = 1;
            stopped = true;
            timeout = false;
            gameTime = material;
            aspirationFailed = false;
            pvLength[ply] = (short) ply;
            int savedEnPassant = enPassantTarget;
            int savedKey = hashKey;
            probeHash(alpha, beta, depth, hashMode, hashEntryMove);
            if (isInCheck()) {
                extension++;
            }
            int moveCount = generateMoves(Move.frameStart(), generateMode);
            Move.setFrameSize(moveCount);
            sortMoves(Move.frameStart(), moveCount, hashEntryMove);
            while ((index = nextMoveIndex(index, Move.frameStart(), moveCount)) != -1) {
                makeMove(Move.at(index));
                ply++;
                int legal = 0;
                if (isLegal(Move.at(index))) {
                    rootMoveCount++;
                    score = -alphaBeta(-beta, -alpha, depth - 1 + extension, true);
                    noLegalMove = 0;
                    legal = 1;
                }
                ply--;
                unmakeMove(Move.at(index));
                enPassantTarget = savedEnPassant;
                hashKey = savedKey;
                // After a timeout the root stops only once a move has been recorded here or in an
                // earlier iteration. Otherwise each child returns 0 at once, and the first legal
                // move is taken.
                if ((timeout || aborted) && (!sameMove(best, currentPosition) || !sameMove(bestRoot, currentPosition))
                        || stopRequested) {
                    Move.closeFrame();
                    return best;
                }
                if (score <= alpha && score <= bestScore || legal == 0) {
                    continue;
                }
                storeKiller(Move.at(index), score);
                updateHistory(Move.at(index).from, Move.at(index).to, depth);
                alpha = score;
                best = Move.at(index);
                lastScore = alpha;
                bestScore = score;
                // elapsedMillis holds the previous iteration's best score here, so this flags a
                // drop of more than 40.
                if (lastScore + 40L < elapsedMillis) {
                    aspirationFailed = true;
                }
                storeHash(storeAlpha, depth, alpha, 2, best);
                principalVariation[ply][ply] = packMove(Move.at(index));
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
                Move.closeFrame();
                return currentPosition;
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
            Move.closeFrame();
            return best;
        }
        resultCode = 5;
        if (isRepetition()) {
            resultCode = 6;
        }
        lastScore = -2L * evaluate();
        pvLength[ply] = 0;
        Move.closeFrame();
        return currentPosition;
    }

    private static final Move findBestMove() {
        Move initial = currentPosition;
        new Move();
        bestRoot.copyFrom(currentPosition);
        elapsedMillis = -1000000L;
        if (checkFlag && lastMoveCount > 1 && autoHint) {
            bookMove(hashMove);
        }
        // A book move with a nonzero from square is played without searching.
        Move result = bookMove(hashMove);
        if (result != null && result.from != 0) {
            return result;
        }
        if (result == null) {
            result = currentPosition;
        }
        // The limit is compared against System.currentTimeMillis differences, so it is in
        // milliseconds.
        budgetTicks = timeLimitSeconds * 1000;
        startMillis = clockNow = System.currentTimeMillis();
        clearSearchTables();
        // iterative deepening
        frameCounter = 1;
        while (frameCounter <= maxDepth) {
            int savedEnPassant = enPassantTarget;
            Move found = searchRoot(-1000000L, 1000000L, frameCounter);
            enPassantTarget = savedEnPassant;
            if (stopRequested) {
                return found;
            }
            // On a timeout, a mate score or a single legal root move, this returns this
            // iteration's move if it beats the previous score, else the previous iteration's move.
            // After a timeout it falls back to result; otherwise deepening continues.
            if (timeout || aborted || Math.abs(lastScore) > 999990L || rootMoveCount == 1) {
                if (!sameMove(found, currentPosition) && lastScore > elapsedMillis) {
                    bestRoot.copyFrom(found);
                    Move root = bestRoot;
                    elapsedMillis = lastScore;
                    return root;
                }
                if (!sameMove(bestRoot, currentPosition)) {
                    Move root = bestRoot;
                    lastScore = elapsedMillis;
                    return root;
                }
                if (timeout || aborted) {
                    return result;
                }
            }
            bestRoot.copyFrom(found);
            result = bestRoot;
            elapsedMillis = lastScore;
            // The hash line is followed only when the PV holds just the root move, the score is
            // not a mate score, and the game is not already drawn or stalemated.
            if (useHashTable && pvLength[1] <= 2 && frameCounter > 1 && Math.abs(lastScore) < 999900L && resultCode != 1
                    && resultCode != 4 && resultCode != 5 && resultCode != 6) {
                followHashLine(frameCounter);
            }
            // These arrays hold killer scores; resetting them lets the next iteration refill the
            // killer slots.
            for (int i = 0; i < 20; i++) {
                hashKeys[i] = -1000000L;
                hashKeys2[i] = -1000000L;
            }
            frameCounter++;
        }
        return result;
    }

    /**
     * There are two killer slots per ply, ordered by score. A displaced second killer moves into
     * currentMoves[ply].
     */
    private static final void storeKiller(Move move, long score) {
        if (score > hashKeys[ply]) {
            hashKeys2[ply] = hashKeys[ply];
            hashKeys[ply] = score;
            currentMoves[ply].copyFrom(secondKillerMoves[ply]);
            secondKillerMoves[ply].copyFrom(firstMoves[ply]);
            firstMoves[ply].copyFrom(move);
        } else if (score > hashKeys2[ply]) {
            hashKeys2[ply] = score;
            currentMoves[ply].copyFrom(secondKillerMoves[ply]);
            secondKillerMoves[ply].copyFrom(move);
        }
    }

    private static final int computeHashKey() {
        int unused = 0;
        int key = 0;
        for (int i = 1; i <= cellCount; i++) {
            int square = knightTable[i];
            key ^= zobristTable[board[square]][square];
        }
        // Each flag term selects key index 1 when both of its attackFlags entries are 0, else
        // index 0. The incremental XORs of the null move in alphaBeta must agree with this.
        return key ^ enPassantKeys[enPassantTarget]
                ^ castleRights_[attackFlags[30] == 0 && attackFlags[33] == 0 ? 1 : 0]
                ^ enPassantFlags_[attackFlags[30] == 0 && attackFlags[26] == 0 ? 1 : 0]
                ^ castleKeysA[attackFlags[114] == 0 && attackFlags[117] == 0 ? 1 : 0]
                ^ castleKeysB[attackFlags[114] == 0 && attackFlags[110] == 0 ? 1 : 0] ^ checkFlags[turnParity];
    }

    // Extends the principal variation with moves found in the hash table.
    private static final void followHashLine(int depth) {
        Move move = new Move();
        Move initial = currentPosition;
        if (depth == 0) {
            return;
        }
        // The stored move is matched against the generated legal moves before use, because another
        // position can share the same 32-bit key.
        int index = castleFlags & hashKey;
        if (frameTimes[index] == hashKey) {
            loadHashMove(index, move);
            Move.openFrame();
            int moveCount = generateMoves(Move.frameStart(), 0);
            Move.setFrameSize(moveCount);
            int found = 0;
            for (int i = 0; i < moveCount; i++) {
                Move candidate = Move.at(i);
                int savedKey = hashKey;
                int savedEnPassant = enPassantTarget;
                makeMove(candidate);
                if (sameMove(move, candidate) && isLegal(candidate)) {
                    found = 1;
                }
                unmakeMove(candidate);
                enPassantTarget = savedEnPassant;
                hashKey = savedKey;
            }
            Move.closeFrame();
            if (found != 0) {
                // The slot being filled is frameCounter - depth + 1. With frameCounter 4, the
                // calls fill slots 1 to 4 and leave pvLength[1] at 5. Recursion ends at depth 0 or
                // at the first missing or illegal move.
                principalVariation[1][frameCounter - depth + 1] = packMove(move);
                pvLength[1] = (short) (frameCounter - depth + 2);
                int savedKey = hashKey;
                int savedEnPassant = enPassantTarget;
                Move made = makeMove(move);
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
        int unused = 1;
        // The size must be a power of two so that size - 1 works as the index mask.
        int size = useHashTable ? 32768 : 2;
        castleFlags = size - 1;
        // The arrays are allocated only on the first call; later calls only zero them.
        if (frameTimes == null) {
            frameTimes = new int[size];
            cachedBoard = new byte[size];
            evalTable = new int[size];
            hashMoves = new short[size];
        }
        for (int i = 0; i < size; i++) {
            frameTimes[i] = 0;
            cachedBoard[i] = 0;
            evalTable[i] = 0;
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
            castleRights_[i] = random.nextInt();
            enPassantFlags_[i] = random.nextInt();
            castleKeysA[i] = random.nextInt();
            castleKeysB[i] = random.nextInt();
        }
        checkFlags[0] = random.nextInt();
        checkFlags[1] = random.nextInt();
    }

    private static final long probeHash(long alpha, long beta, int depth, int mode, Move move) {
        if (!useHashTable) {
            return 0L;
        }
        hashFlag = 0;
        int index = hashKey & castleFlags;
        if (frameTimes[index] == hashKey) {
            loadHashMove(index, move);
            long score = evalTable[index] >> 8;
            int storedDepth = hashDepth(index);
            int bound = cachedBoard[index] & 7;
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

    private static final void storeHash(long alpha, int depth, long score, int bound, Move move) {
        if (!useHashTable) {
            return;
        }
        int index = hashKey & castleFlags;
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
        frameTimes[index] = hashKey;
        setHashDepth(index, depth);
        // The upper 24 bits hold the score and the low 8 bits keep the nibbles written by
        // saveHashMove, so the score must fit a signed 24-bit range. probeHash recovers it with an
        // arithmetic shift, so -999998 survives the round trip.
        evalTable[index] = (int) score << 8 | evalTable[index] & 0xff;
        saveHashMove(index, move);
        // The bound is written after setHashDepth because setHashDepth keeps only bits 0 and 1 of
        // the old byte. Bits 0-2 hold the bound (2 exact, 3 upper, 4 lower) and bits 3-7 hold the
        // depth.
        cachedBoard[index] = (byte) (cachedBoard[index] & 0xf8 | bound & 7);
    }

    private static final int hashDepth(int index) {
        // Depth has 5 bits, so depths 0 to 31 round-trip. The mask also strips the sign that the
        // byte cast gives to depths of 16 and up.
        return cachedBoard[index] >> 3 & 0x1f;
    }

    private static final void setHashDepth(int index, int depth) {
        cachedBoard[index] = (byte) (cachedBoard[index] & 3 | depth << 3);
    }

    // bits 0-6 from, 7-13 to, bit 14 en passant, bit 15 castling
    private static final void loadHashMove(int index, Move move) {
        if (hashMoves[index] == 0) {
            move.copyFrom(currentPosition);
            return;
        }
        move.pieceIndex = 0;
        // From and to are stored minus 26 in 7 bits each, so squares 26 to 153 round-trip. A
        // stored 0 means no move and loads as currentPosition.
        move.from = (byte) ((hashMoves[index] & 0x7f) + 26);
        move.to = (byte) ((hashMoves[index] >> 7 & 0x7f) + 26);
        if ((hashMoves[index] & 0x8000) != 0) {
            // For castling the piece is forced to 13, and bits 4-7 of evalTable hold the castling
            // value instead of a captured piece.
            move.piece = 13;
            move.captured = 0;
            move.castling = (byte) (evalTable[index] >> 4 & 0xf);
            move.enPassant = 0;
        } else {
            move.enPassant = (byte) (hashMoves[index] >> 14 & 1);
            move.piece = (byte) (evalTable[index] & 0xf);
            move.captured = (byte) (evalTable[index] >> 4 & 0xf);
            move.castling = 0;
        }
    }

    private static final void saveHashMove(int index, Move move) {
        if (sameMove(move, currentPosition)) {
            hashMoves[index] = 0;
        } else {
            hashMoves[index] = (short) (move.from - 26 & 0x7f);
            hashMoves[index] |= (short) ((move.to - 26 & 0x7f) << 7);
            evalTable[index] &= ~0xff;
            if (move.castling != 0) {
                hashMoves[index] |= 0x8000;
                evalTable[index] |= move.castling << 4 | move.piece & 0xf;
            } else {
                hashMoves[index] |= (short) (move.enPassant << 14);
                evalTable[index] |= move.captured << 4 | move.piece & 0xf;
            }
        }
    }

    private static final Move unpackMove(int packed) {
        Move move = new Move();
        move.from = (byte) (packed & 0xff);
        move.to = (byte) (packed >> 8 & 0xff);
        move.piece = (byte) (packed >> 16 & 0xf);
        move.captured = (byte) (packed >> 20 & 0xf);
        move.enPassant = 0;
        // 15 is the en passant marker set by packMove, not a piece code.
        if (move.captured == 15) {
            move.captured = 0;
            move.enPassant = 1;
        }
        // pieceIndex is stored minus one so that 1 to 32 fits in 5 bits. Pieces 0 and 13 carry no
        // index and decode to 0.
        move.pieceIndex = move.piece != 13 && move.piece != 0 ? (byte) ((packed >> 24 & 0x1f) + 1) : (byte) 0;
        move.castling = (byte) (packed >> 29 & 7);
        return move;
    }

    private static final Move unpackMoveInto(int packed, Move move) {
        move.from = (byte) (packed & 0xff);
        move.to = (byte) (packed >> 8 & 0xff);
        move.piece = (byte) (packed >> 16 & 0xf);
        move.captured = (byte) (packed >> 20 & 0xf);
        move.enPassant = 0;
        if (move.captured == 15) {
            move.captured = 0;
            move.enPassant = 1;
        }
        move.pieceIndex = move.piece != 13 && move.piece != 0 ? (byte) ((packed >> 24 & 0x1f) + 1) : (byte) 0;
        move.castling = (byte) (packed >> 29 & 7);
        return move;
    }

    private static final int packMove(Move move) {
        // Layout: from in bits 0-7, to in 8-15, piece in 16-19, captured in 20-23, pieceIndex
        // minus one in 24-28, castling in 29-31. An en passant move ORs 15 (-1 & 0xf) into the
        // captured field.
        return move.from | move.to << 8 | move.piece << 16 | move.captured << 20
                | (move.piece != 13 && move.piece != 0 ? move.pieceIndex - 1 : 0) << 24 | move.castling << 29
                | (-move.enPassant & 0xf) << 20;
    }

    // First pass collects the legal moves of the side to move, second pass the target squares of the other side.
    private static final void collectLegalMoves(boolean updateResult) {
        System.arraycopy(board, 0, boardCopy, 0, 144);
        int savedEnPassant = enPassantTarget;
        int savedParity = turnParity;
        int savedKey = hashKey;
        candidateCount = 0;
        bufferCount = 0;
        // Pass 1 runs with turnParity flipped and records only destination squares whose board
        // value is not 13.
        for (int pass = 0; pass < 2; pass++) {
            Move.openFrame();
            int moveCount = generateMoves(Move.frameStart(), 0);
            Move.setFrameSize(moveCount);
            for (int i = 0; i < moveCount; i++) {
                int legal = 0;
                makeMove(Move.at(i));
                if (isLegal(Move.at(i))) {
                    legal = 1;
                }
                unmakeMove(Move.at(i));
                if (pass == 0) {
                    if (legal != 0) {
                        candidateKeys[candidateCount] = packMove(Move.at(i));
                        candidateCount++;
                    }
                } else if (board[Move.at(i).to] != 13) {
                    pieceCodes[bufferCount] = Move.at(i).to;
                    bufferCount++;
                }
            }
            Move.closeFrame();
            turnParity ^= 1;
        }
        hashKey = savedKey;
        enPassantTarget = savedEnPassant;
        turnParity = savedParity;
        if (updateResult) {
            updateResultCode(candidateCount);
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
            if (hasInsufficientMaterial()) {
                resultCode = 5;
            }
            if (isRepetition()) {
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

    private static final void waitForPaint() {
        // stopRequested makes a running search return at its next node. The loop spins without
        // sleeping until paintBusy clears.
        stopRequested = true;
        while (paintBusy) {}
        stopRequested = false;
    }

    private static final void clearSearchTables() {
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 20; j++) {
                principalVariation[i][j] = 0;
            }
        }
        for (int i = 0; i < 4096; i++) {
            gridValues[i] = 0;
        }
        for (int i = 0; i < 20; i++) {
            hashKeys[i] = -1000000L;
            hashKeys2[i] = -1000000L;
            // Killers are reset to currentPosition, the value the hash table treats as no move.
            firstMoves[i].copyFrom(currentPosition);
            secondKillerMoves[i].copyFrom(currentPosition);
            currentMoves[i].copyFrom(currentPosition);
        }
    }
}
