import com.nokia.mid.ui.FullCanvas;

class ChessCanvas extends FullCanvas implements Runnable {
    // ==================== Datos del juego ====================
    static int undefinedPiece2 = -1;
    static short[] varii = new short[99];
    static byte mode = 0;
    static boolean enabled = true;
    static long highscore = 0L;
    static boolean startPending = true;
    static int[] pureValues = { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4 };
    static boolean stopped;

    // valores de las piezas, indexados por código de pieza
    static int[] curTrickArr = { 0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0 };

    /**
     * 12x12 board. A two-deep border of 0 keeps knight jumps inside the array. 13 is empty, odd
     * codes are white and even codes are black. Rank 1 is 26..33 and rank 8 is 110..117.
     */
    static byte[] myBoard = new byte[144];
    static byte[] chessOrder = new byte[48];

    static int ply, htInsertionStart, k_epFrozen, k_side, danFlag, blackCastleFlag,
            halfmoveClock, hashHistoryCount, k_material;
    static boolean capturesOnly;
    static int whiteKingSquare, k_startHT, k_64;

    /**
     * Piece list: k_chess[slot] is the square of the piece in that slot, or 0 for none. Slot 0 is
     * never scanned.
     */
    static int[] k_chess;
    static int[] orthoOffsets;
    static int[] bishopDirs;
    static int[] knightOffsets;
    /**
     * Keys indexed [piece code][square], XORed into htInsertionStart.
     */
    static int[][] k_ts;
    static int[] k_perm;
    /**
     * Index 1 while the right still holds, index 0 after it is lost.
     */
    static int[] whiteKingsideKeys;
    static int[] whiteQueensideKeys;
    static int[] blackKingsideKeys;
    static int[] blackQueensideKeys;
    static int[] k_checktime;
    /**
     * Indexed by square. Both ends of every move are bumped, so 0 means nothing has left or
     * arrived there; castling rights are read from this.
     */
    static int[] moveCounts;
    /**
     * Inverse of k_chess: square to slot, with 0 meaning no piece. makeMove keeps both in step.
     */
    static int[] k_lamas;
    static int[] k_pt;
    /**
     * makeMove pushes the pre-move hash here at hashHistoryCount.
     */
    static int[] hashHistory;

    // ==================== generateMoves ====================
    private static final int generateMoves(int k_sideArg, int k_movestart) {

        // --- Juegan las blancas ---
        if (k_side != 0) {
            // Returns the updated move count. k_sideArg is handed to the helpers as the base index
            // into Move.moves, and k_movestart is the running count there. Only piece-list slots
            // 1..k_64 are scanned. Pieces of the side not to move match no case and are skipped.
            int square;
            int pawnIndex;

            // Recorrer la lista de piezas; solo se tratan las blancas
            for (pawnIndex = 1; pawnIndex <= k_64; pawnIndex++) {

                // Saltar entradas vacías
                if ((square = k_chess[pawnIndex]) == 0) {
                    continue;
                }

                switch ((int) myBoard[square]) {

                    case 1: // Peón blanco
                        // avance doble desde la fila inicial
                        if (rankOf(square) == 2 && myBoard[square + 24] == 13 && myBoard[square + 12] == 13
                                && !capturesOnly) {
                            k_movestart = addPawnMove(k_sideArg, k_movestart,
                                    square, square + 24, false);
                        }

                        // Captura. Comer a la izquierda.
                        if (((int) myBoard[square + 13]) % 2 == 0 && myBoard[square + 13] != 0) {
                            // An even nonzero code is a black piece. Empty squares (13, odd) fail
                            // the test, and the off-board 0 is excluded explicitly.
                            k_movestart = addPawnMove(k_sideArg,
                                    k_movestart, square, square + 13, false);
                        }
                        // Captura. Comer a la derecha.
                        if (((int) myBoard[square + 11]) % 2 == 0 && myBoard[square + 11] != 0) {
                            k_movestart = addPawnMove(k_sideArg,
                                    k_movestart, square, square + 11, false);
                        }
                        // al paso. comer al paso a la izquierda
                        if (k_epFrozen == square + 13) {
                            k_movestart = addPawnMove(k_sideArg,
                                    k_movestart, square, square + 13, true);
                        }
                        // al paso. comer al paso a la derecha
                        if (k_epFrozen == square + 11) {
                            k_movestart = addPawnMove(k_sideArg,
                                    k_movestart, square, square + 11, true);
                        }
                        // avance simple
                        if (myBoard[square + 12] == 13) {
                            // la promoción se genera también en modo solo capturas
                            if (rankOf(square) == 7) {
                                k_movestart = addPawnMove(k_sideArg,
                                        k_movestart, square, square + 12,
                                        false);
                            } else {
                                if (!capturesOnly) {
                                    k_movestart = addPawnMove(k_sideArg,
                                            k_movestart, square, square + 12,
                                            false);
                                }
                            }
                        }
                        break;

                    case 3: // caballo blanco

                        // The ±10, ±14, ±23 and ±25 offsets are the knight jumps on a 12-wide
                        // board. A jump past the edge lands in the two-deep 0 border and is
                        // dropped; for example, 26 - 25 = 1.
                        k_movestart = addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                k_movestart, square, square + 10),
                                square, square - 10), square, square + 14), square, square - 14), square,
                                square + 23), square, square - 23), square, square + 25), square, square - 25);

                        break;

                    case 5: // rey blanco

                        // King steps use special 0, so off-board targets are dropped and
                        // same-colour pieces add nothing.
                        k_movestart = addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                k_movestart, square,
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
                            if (moveCounts[33] == 0 && myBoard[33] == 7 && myBoard[31] == 13 && myBoard[32] == 13) {
                                // Special 1 marks white kingside castling, which makeMove uses to
                                // move the rook from 33 to 31.
                                k_movestart = addCandidate(k_sideArg,
                                        k_movestart,
                                        square, square + 2, 1);
                            }

                            // enroque flanco de dama
                            if (moveCounts[26] == 0 && myBoard[26] == 7 && myBoard[27] == 13 && myBoard[28] == 13
                                    && myBoard[29] == 13) {
                                // Special 2 marks white queenside castling: the rook moves from 26
                                // to 29.
                                k_movestart = addCandidate(k_sideArg,
                                        k_movestart,
                                        square, square - 2, 2);
                            }
                        }
                        break;

                    case 7: // torre blanca

                        k_movestart = addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg,
                                k_movestart, square, square + 12), square, square - 12), square,
                                square + 1), square, square - 1);

                        break;

                    case 9: // dama blanca

                        k_movestart = addSlidingMoves(k_sideArg,
                                addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg,
                                addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg,
                                addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg,
                                addSlidingMoves(k_sideArg, k_movestart,
                                square, square + 13), square, square - 13), square,
                                square + 11), square, square - 11), square, square + 12), square, square - 12),
                                square, square + 1), square, square - 1);

                        break;

                    case 11: // alfil blanco

                        k_movestart = addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg,
                                addSlidingMoves(k_sideArg, k_movestart, square,
                                square + 13), square, square - 13),
                                square, square + 11), square, square - 11);

                        break;
                }
            }

            return k_movestart;
        } else {
            // Recorrer la lista de piezas; solo se tratan las negras
            int square2, pawnIndex;

            for (pawnIndex = 1; pawnIndex <= k_64; pawnIndex++) {

                // Saltar entradas vacías
                if ((square2 = k_chess[pawnIndex]) == 0) {
                    continue;
                }

                // Juegan las negras
                switch (((int) myBoard[square2])) {

                    case 2: // peón negro

                        // avance doble desde la fila inicial
                        if (rankOf(square2) == 7 && myBoard[square2 - 24] == 13 && myBoard[square2 - 12] == 13
                                && !capturesOnly) {
                            k_movestart = addPawnMove(k_sideArg,
                                    k_movestart, square2, square2 - 24, false);
                        }

                        // captura a la izquierda si hay pieza blanca
                        if (((int) myBoard[square2 - 13]) % 2 == 1 && myBoard[square2 - 13] != 13) {
                            // An odd code other than 13 is a white piece. The off-board 0 is even,
                            // so it fails without a separate check.
                            k_movestart = addPawnMove(k_sideArg,
                                    k_movestart, square2, square2 - 13,
                                    false);
                        }

                        // captura a la derecha si hay pieza blanca
                        if (((int) myBoard[square2 - 11]) % 2 == 1 && myBoard[square2 - 11] != 13) {
                            k_movestart = addPawnMove(k_sideArg,
                                    k_movestart, square2, square2 - 11,
                                    false);
                        }

                        // al paso. comer al paso a la izquierda
                        if (k_epFrozen == square2 - 13) {
                            k_movestart = addPawnMove(k_sideArg,
                                    k_movestart, square2, square2 - 13, true);
                        }

                        // al paso. comer al paso a la derecha
                        if (k_epFrozen == square2 - 11) {
                            k_movestart = addPawnMove(k_sideArg,
                                    k_movestart, square2, square2 - 11, true);
                        }

                        // si está libre, pasa hacia adelante
                        if (myBoard[square2 - 12] == 13) {
                            // la promoción se genera también en modo solo capturas
                            if (rankOf(square2) == 2) {
                                {
                                    k_movestart = addPawnMove(k_sideArg,
                                            k_movestart, square2,
                                            square2 - 12, false);
                                }
                            } else {
                                if (!capturesOnly) {
                                    k_movestart = addPawnMove(k_sideArg,
                                            k_movestart, square2,
                                            square2 - 12, false);
                                }
                            }
                        }
                        break;

                    case 4: // caballo negro

                        k_movestart = addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                addSimpleMove(k_sideArg,
                                k_movestart, square2,
                                square2 + 10), square2, square2 - 10), square2, square2 + 14), square2,
                                square2 - 14), square2, square2 + 23), square2, square2 - 23), square2,
                                square2 + 25), square2, square2 - 25);
                        break;

                    case 6: // rey negro

                        k_movestart = addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                addCandidate(k_sideArg,
                                k_movestart, square2,
                                square2 + 13, 0), square2, square2 - 13, 0), square2, square2 + 11, 0), square2,
                                square2 - 11, 0), square2, square2 + 12, 0), square2, square2 - 12, 0), square2,
                                square2 + 1, 0), square2, square2 - 1, 0);
                        // Black castles from 114 with rooks on 117 and 110, using specials 3 and
                        // 4.
                        if (square2 == 114
                                && moveCounts[114] == 0
                                && !capturesOnly) { // si no se movió, evalua enroques negros
                            // enroque negro, flanco de rey
                            if (moveCounts[117] == 0 && myBoard[117] == 8 && myBoard[115] == 13 && myBoard[116] == 13) {
                                k_movestart = addCandidate(k_sideArg,
                                        k_movestart,
                                        square2, square2 + 2, 3);
                            }

                            // enroque negro, flanco de dama
                            if (moveCounts[110] == 0 && myBoard[110] == 8 && myBoard[111] == 13 && myBoard[112] == 13
                                    && myBoard[113] == 13) {
                                k_movestart = addCandidate(k_sideArg,
                                        k_movestart,
                                        square2, square2 - 2, 4);
                            }
                        }
                        break;

                    case 8: // torre negra

                        k_movestart = addSlidingMoves(k_sideArg,
                                addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg,
                                addSlidingMoves(k_sideArg, k_movestart,
                                square2, square2 + 12), square2, square2 - 12), square2,
                                square2 + 1), square2, square2 - 1);

                        break;

                    case 10: // dama negra

                        k_movestart = addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg,
                                addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg,
                                        addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg,
                                        k_movestart, square2, square2 + 13), square2,
                                        square2 - 13), square2, square2 + 11), square2, square2 - 11),
                                square2, square2 + 12), square2,
                                square2 - 12), square2, square2 + 1), square2, square2 - 1);
                        break;

                    case 12: // alfil negro

                        k_movestart = addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg, addSlidingMoves(k_sideArg,
                                k_movestart, square2, square2 + 13), square2, square2 - 13), square2,
                                square2 + 11), square2, square2 - 11);

                        break;
                }
            }

        }
        return k_movestart;
    }

    // ==================== isInCheck ====================
    private static final boolean isInCheck() {
        // k_side == 1: rey blanco atacado por piezas negras?
        if (k_side == 1) {
            // Tests the king of the side k_side names, with 1 meaning white. makeMove flips k_side
            // at its end, so calling this right after a move checks the side now to move, not the
            // side that moved.
            if (isAttacked(whiteKingSquare, 0)) {
                return true;
            }
        }
        // si no: rey negro atacado por piezas blancas?
        else {
            if (isAttacked(k_startHT, 1)) {
                return true;
            }
        }
        return false;
    }

    // ==================== isAttacked ====================
    private static final boolean isAttacked(int k_sqI, int side) {
        // lado impar: la casilla está atacada por piezas blancas?
        if (side % 2 != 0) {
            // rey contiguo, torres y damas en líneas rectas
            for (int dir = 0; dir < 4; dir++) {
                // An odd side asks whether white attacks k_sqI, an even side whether black does.
                // Each ray starts on the adjacent square, where an enemy king counts. The walk
                // then goes on over empty squares and stops at the 0 border or the first other
                // piece.
                int sqi = k_sqI + orthoOffsets[dir];
                if (myBoard[sqi] == 5) {
                    return true;
                }
                for (; myBoard[sqi] != 0; sqi += orthoOffsets[dir]) {
                    if (myBoard[sqi] == 7 || myBoard[sqi] == 9) {
                        return true;
                    }
                    // otra pieza bloquea la línea
                    if (myBoard[sqi] != 13) {
                        break;
                    }
                }
            }
            // peón, rey contiguo, alfiles y damas en diagonales
            for (int dir = 0; dir < 4; dir++) {
                int sqi = k_sqI + bishopDirs[dir];
                // A white pawn counts only on the diagonals at odd indices of bishopDirs. This
                // relies on the order of that table: the odd entries must be the diagonals a white
                // pawn attacks from.
                if (myBoard[sqi] == 1 && dir % 2 != 0) {
                    return true;
                }
                if (myBoard[sqi] == 5) {
                    return true;
                }
                for (; myBoard[sqi] != 0; sqi += bishopDirs[dir]) {
                    if (myBoard[sqi] == 11 || myBoard[sqi] == 9) {
                        return true;
                    }
                    if (myBoard[sqi] != 13) {
                        break;
                    }
                }
            }
            // caballos
            for (int dir = 0; dir < 8; dir++) {
                // Only one step per offset, since a knight jump cannot be blocked.
                int sqi = k_sqI + knightOffsets[dir];
                if (myBoard[sqi] == 3) {
                    return true;
                }
            }
            return false;
        }
        // lado par: la casilla está atacada por piezas negras?
        for (int dir = 0; dir < 4; dir++) {
            int sqi = k_sqI + orthoOffsets[dir];
            if (myBoard[sqi] == 6) {
                return true;
            }
            for (; myBoard[sqi] != 0; sqi += orthoOffsets[dir]) {
                if (myBoard[sqi] == 8 || myBoard[sqi] == 10) {
                    return true;
                }
                if (myBoard[sqi] != 13) {
                    break;
                }
            }
        }
        for (int dir = 0; dir < 4; dir++) {
            int sqi = k_sqI + bishopDirs[dir];
            // A black pawn counts only on the even-index diagonals of bishopDirs, which mirrors
            // the white pawn test above.
            if (myBoard[sqi] == 2 && dir % 2 == 0) {
                return true;
            }
            if (myBoard[sqi] == 6) {
                return true;
            }
            for (; myBoard[sqi] != 0; sqi += bishopDirs[dir]) {
                if (myBoard[sqi] == 12 || myBoard[sqi] == 10) {
                    return true;
                }
                if (myBoard[sqi] != 13) {
                    break;
                }
            }
        }
        for (int dir = 0; dir < 8; dir++) {
            int sqi = k_sqI + knightOffsets[dir];
            if (myBoard[sqi] == 4) {
                return true;
            }
        }
        return false;
    }

    // ==================== makeMove ====================
    private static final Move makeMove(Move move) {
        byte epFlag = move.epFlag;
        byte from = move.from;
        byte to = move.to;
        byte move_capture = move.captured;
        byte move_promoteTo = move.promoteTo;
        byte k_additionalInfo = move.special;

        hashHistory[hashHistoryCount++] = htInsertionStart;
        // The hash has to change while myBoard still holds the pre-move pieces, because the keys
        // are looked up by the current contents of from and to. Moving these lines below the board
        // writes would hash the wrong pieces.
        htInsertionStart ^= k_ts[myBoard[from]][from]; // quitar la pieza del origen
        htInsertionStart ^= k_ts[myBoard[to]][to]; // quitar lo que había en el destino
        htInsertionStart ^= k_ts[myBoard[from]][to]; // poner la pieza en el destino
        // k_perm is indexed by the en passant square, with 0 meaning none. The old key is removed
        // before k_epFrozen is cleared below.
        htInsertionStart ^= k_perm[k_epFrozen]; // quitar la casilla al paso anterior
        // Both side keys are toggled on every move.
        htInsertionStart ^= k_checktime[0]; // turno
        htInsertionStart ^= k_checktime[1];
        k_epFrozen = 0;
        // Save the clock for this ply before it changes below.
        k_pt[ply] = halfmoveClock;

        // contador de jugadas sin captura ni movimiento de peón
        if ((myBoard[from] != 1)
                && (myBoard[from] != 2)
                && (myBoard[to] == 13)) {
            // Reads the mover and the target before the board changes. Any pawn move or any
            // capture resets the clock to 0.
            halfmoveClock++;
        } else {
            halfmoveClock = 0;
        }

        // actualizar la lista de piezas
        move.capturedSlot = (byte) k_lamas[to];
        k_chess[k_lamas[to]] = 0;
        k_chess[k_lamas[from]] = to;
        k_lamas[to] = k_lamas[from];
        k_lamas[from] = 0;

        switch (myBoard[to]) {
            case 1:
            case 2:
            case 13: // peones o casilla vacía
                break;
            default: // captura de pieza
                // k_material drops only when a non-pawn piece is taken. En passant lands on an
                // empty square, so it never reaches here, and promotion leaves the count
                // unchanged.
                k_material--;
                break;
        }

        // en peón blanco
        if (myBoard[from] == 1) {
            // y promocionó a otra pieza?
            if (move_promoteTo != 0) {
                // A pawn key was already put on to above, so swap it for the promoted piece's key.
                // myBoard[from] still holds the pawn at this point.
                htInsertionStart ^= k_ts[myBoard[from]][to];
                htInsertionStart ^= k_ts[move_promoteTo][to];
                myBoard[to] = (byte) move_promoteTo;
                myBoard[from] = 13;
                moveCounts[to]++;
                moveCounts[from]++;
                k_side ^= 1;
                return move;
            }
            // en peón blanco al paso?
            if (epFlag != 0) {
                // The taken black pawn sits one rank behind the target. For example, a pawn on 78
                // taking to 91 removes the pawn on 79.
                htInsertionStart ^= k_ts[2][to - 12];
                myBoard[to] = 1;
                myBoard[from] = 13;
                myBoard[to - 12] = 13;
                moveCounts[to]++;
                moveCounts[from]++;
                moveCounts[to - 12]++;
                k_side ^= 1;
                // The earlier capturedSlot came from the empty target square, so replace it with
                // the slot of the pawn actually taken.
                move.capturedSlot = (byte) k_lamas[to - 12];
                k_chess[k_lamas[to - 12]] = 0;
                k_lamas[to - 12] = 0;
                return move;
            }
            // avance doble: nueva casilla al paso
            if (to == from + 24) {
                // The skipped square becomes the en passant square, and its key enters the hash.
                // For example, a double step from 42 to 66 sets 54. Every other move leaves
                // k_epFrozen at 0.
                k_epFrozen = from + 12;
                htInsertionStart ^= k_perm[k_epFrozen];
            }
            myBoard[to] = 1;
            myBoard[from] = 13;
            moveCounts[to]++;
            moveCounts[from]++;
            k_side ^= 1;
            return move;
        }
        // en peón negro
        if (myBoard[from] == 2) {
            // y promocionó a otra pieza?
            if (move_promoteTo != 0) {
                htInsertionStart ^= k_ts[myBoard[from]][to];
                htInsertionStart ^= k_ts[move_promoteTo][to];
                myBoard[to] = (byte) move_promoteTo;
                myBoard[from] = 13;
                moveCounts[to]++;
                moveCounts[from]++;
                k_side ^= 1;
                return move;
            }
            // en peón negro al paso?
            if (epFlag != 0) {
                htInsertionStart ^= k_ts[1][to + 12];
                myBoard[to] = 2;
                myBoard[from] = 13;
                myBoard[to + 12] = 13;
                moveCounts[to]++;
                moveCounts[from]++;
                moveCounts[to + 12]++;
                k_side ^= 1;
                move.capturedSlot = (byte) k_lamas[to + 12];
                k_chess[k_lamas[to + 12]] = 0;
                k_lamas[to + 12] = 0;
                return move;
            }
            // avance doble: nueva casilla al paso
            if (to == from - 24) {
                // Black mirror: a double step from 90 to 66 sets 78.
                k_epFrozen = from - 12;
                htInsertionStart ^= k_perm[k_epFrozen];
            }
            myBoard[to] = 2;
            myBoard[from] = 13;
            moveCounts[to]++;
            moveCounts[from]++;
            k_side ^= 1;
            return move;
        }
        // resto de piezas, salvo los reyes
        if (myBoard[from] != 5 && myBoard[from] != 6) {
            myBoard[to] = myBoard[from];
            myBoard[from] = 13;
            if (moveCounts[30] == 0 && myBoard[from] == 7) {
                htInsertionStart ^= whiteKingsideKeys[moveCounts[33] == 0 ? 1 : 0];
                htInsertionStart ^= whiteQueensideKeys[moveCounts[26] == 0 ? 1 : 0];
                moveCounts[to]++;
                moveCounts[from]++;
                htInsertionStart ^= whiteKingsideKeys[moveCounts[33] == 0 ? 1 : 0];
                htInsertionStart ^= whiteQueensideKeys[moveCounts[26] == 0 ? 1 : 0];
            } else if (moveCounts[114] == 0 && myBoard[from] == 8) {
                htInsertionStart ^= blackKingsideKeys[moveCounts[117] == 0 ? 1 : 0];
                htInsertionStart ^= blackQueensideKeys[moveCounts[110] == 0 ? 1 : 0];
                moveCounts[to]++;
                moveCounts[from]++;
                htInsertionStart ^= blackKingsideKeys[moveCounts[117] == 0 ? 1 : 0];
                htInsertionStart ^= blackQueensideKeys[moveCounts[110] == 0 ? 1 : 0];
            } else {
                moveCounts[to]++;
                moveCounts[from]++;
            }
            k_side ^= 1;
            return move;
        }
        // rey blanco: si se mueve, pierde los enroques
        if (myBoard[from] == 5) {
            // Applies only while the king is unmoved. It removes the current right keys, where
            // index 1 means the rook square is untouched, and adds the index-0 keys for lost
            // rights. It runs before moveCounts is bumped, so it sees the pre-move state.
            if (moveCounts[30] == 0) {
                htInsertionStart ^= whiteKingsideKeys[moveCounts[33] == 0 ? 1 : 0];
                htInsertionStart ^= whiteQueensideKeys[moveCounts[26] == 0 ? 1 : 0];
                htInsertionStart ^= whiteKingsideKeys[0];
                htInsertionStart ^= whiteQueensideKeys[0];
            }
            // isInCheck reads whiteKingSquare, so it must follow every white king move, including
            // castling.
            whiteKingSquare = to;
            myBoard[to] = 5;
            myBoard[from] = 13;
            moveCounts[to]++;
            moveCounts[from]++;
            k_side ^= 1;

            // enroque flanco de rey?
            if (k_additionalInfo == 1) {
                // The king is already placed, so move the rook from 33 to 31 on the board, in the
                // hash and in both piece lists. danFlag records castling type 1 or 2.
                htInsertionStart ^= k_ts[7][33];
                htInsertionStart ^= k_ts[7][31];
                myBoard[33] = 13;
                myBoard[31] = 7;
                moveCounts[33]++;
                moveCounts[31]++;
                danFlag = 1;
                k_chess[k_lamas[33]] = 31;
                k_lamas[31] = k_lamas[33];
                k_lamas[33] = 0;
                return move;
            }
            // enroque flanco de dama?
            if (k_additionalInfo == 2) {
                // Queenside castling: the rook goes from 26 to 29.
                htInsertionStart ^= k_ts[7][26];
                htInsertionStart ^= k_ts[7][29];
                myBoard[26] = 13;
                myBoard[29] = 7;
                moveCounts[26]++;
                moveCounts[29]++;
                danFlag = 2;
                k_chess[k_lamas[26]] = 29;
                k_lamas[29] = k_lamas[26];
                k_lamas[26] = 0;
                return move;
            }
            return move;
        }
        // rey negro: si se mueve, pierde los enroques
        if (moveCounts[114] == 0) {
            htInsertionStart ^= blackKingsideKeys[moveCounts[117] == 0 ? 1 : 0];
            htInsertionStart ^= blackQueensideKeys[moveCounts[110] == 0 ? 1 : 0];
            htInsertionStart ^= blackKingsideKeys[0];
            htInsertionStart ^= blackQueensideKeys[0];
        }
        // isInCheck reads k_startHT as the black king's square.
        k_startHT = to;
        myBoard[to] = 6;
        myBoard[from] = 13;
        moveCounts[to]++;
        moveCounts[from]++;
        k_side ^= 1;
        // enroque negro flanco de rey?
        if (k_additionalInfo == 3) {
            // The rook goes from 117 to 115. blackCastleFlag records castling type 3 or 4.
            htInsertionStart ^= k_ts[8][117];
            htInsertionStart ^= k_ts[8][115];
            myBoard[117] = 13;
            myBoard[115] = 8;
            moveCounts[117]++;
            moveCounts[115]++;
            blackCastleFlag = 3;
            k_chess[k_lamas[117]] = 115;
            k_lamas[115] = k_lamas[117];
            k_lamas[117] = 0;
            return move;
        }
        // enroque negro flanco de dama?
        if (k_additionalInfo == 4) {
            // Queenside castling: the rook goes from 110 to 113.
            htInsertionStart ^= k_ts[8][110];
            htInsertionStart ^= k_ts[8][113];
            myBoard[110] = 13;
            myBoard[113] = 8;
            moveCounts[110]++;
            moveCounts[113]++;
            blackCastleFlag = 4;
            k_chess[k_lamas[110]] = 113;
            k_lamas[113] = k_lamas[110];
            k_lamas[110] = 0;
            return move;
        }
        return move;

    } // end makeMove

    // ==================== addCandidate ====================
    private static final int addCandidate(int k_movestart, int k_moves, int square_from,
            int square_to, int k_additionalInfo) {
        // Entries go into Move.moves[k_movestart + k_moves], and the new count is returned. The
        // test order matters: 0 is even and 13 is odd. Both must be handled before the parity
        // test, or off-board squares would pass for black pieces and empty squares for white ones.
        if (myBoard[square_to] == 0) { // fuera del tablero
            return k_moves;
        }

        if (myBoard[square_to] == 13) { // casilla libre
            if (capturesOnly) { // en modo solo capturas no se generan movimientos a casillas libres
                return k_moves;
            }
        }

        // Castling entries skip the parity test and are always stored as non-captures. The caller
        // has already checked that the target square is empty.
        if (k_additionalInfo != 0) { // enroque: se guarda su tipo
            Move.moves[k_movestart + k_moves].from = (byte) square_from;
            Move.moves[k_movestart + k_moves].to = (byte) square_to;
            Move.moves[k_movestart + k_moves].captured = 13;
            Move.moves[k_movestart + k_moves].special = (byte) k_additionalInfo;
            Move.moves[k_movestart + k_moves].promoteTo = 0;
            Move.moves[k_movestart + k_moves++].epFlag = 0;
        } else if (myBoard[square_to] == 13) { // casilla libre
            Move.moves[k_movestart + k_moves].from = (byte) square_from;
            Move.moves[k_movestart + k_moves].to = (byte) square_to;
            Move.moves[k_movestart + k_moves].captured = 13;
            Move.moves[k_movestart + k_moves].special = 0;
            Move.moves[k_movestart + k_moves].promoteTo = 0;
            Move.moves[k_movestart + k_moves++].epFlag = 0;
        } else if (((int) myBoard[square_to]) % 2 != myBoard[square_from] % 2) { // pieza enemiga
            Move.moves[k_movestart + k_moves].from = (byte) square_from;
            Move.moves[k_movestart + k_moves].to = (byte) square_to;
            Move.moves[k_movestart + k_moves].captured = myBoard[square_to];
            Move.moves[k_movestart + k_moves].special = 0;
            Move.moves[k_movestart + k_moves].promoteTo = 0;
            Move.moves[k_movestart + k_moves++].epFlag = 0;
        }
        return k_moves;
    }

    // ==================== addSimpleMove ====================
    private static final int addSimpleMove(int k_movestart, int k_moves, int square_from,
            int square_to) {
        // The same rules as addCandidate, without castling.
        if (myBoard[square_to] == 0) { // fuera del tablero
            return k_moves;
        }

        if (myBoard[square_to] == 13) { // casilla libre
            if (capturesOnly) { // en modo solo capturas no se generan movimientos a casillas libres
                return k_moves;
            }
        }

        if (myBoard[square_to] == 13) { // casilla libre
            Move.moves[k_movestart + k_moves].from = (byte) square_from;
            Move.moves[k_movestart + k_moves].to = (byte) square_to;
            Move.moves[k_movestart + k_moves].captured = 13;
            Move.moves[k_movestart + k_moves].special = 0;
            Move.moves[k_movestart + k_moves].promoteTo = 0;
            Move.moves[k_movestart + k_moves++].epFlag = 0;
        }
        // pieza enemiga
        else if (((int) myBoard[square_to]) % 2 != myBoard[square_from] % 2) {
            Move.moves[k_movestart + k_moves].from = (byte) square_from;
            Move.moves[k_movestart + k_moves].to = (byte) square_to;
            Move.moves[k_movestart + k_moves].captured = myBoard[square_to];
            Move.moves[k_movestart + k_moves].special = 0;
            Move.moves[k_movestart + k_moves].promoteTo = 0;
            Move.moves[k_movestart + k_moves++].epFlag = 0;
        }
        return k_moves;
    }
}
