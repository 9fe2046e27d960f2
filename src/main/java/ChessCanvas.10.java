import com.nokia.mid.ui.FullCanvas;

/**
 * All game state lives in static fields, so every instance shares one game.
 */
class ChessCanvas extends FullCanvas implements Runnable
{
    static String statusText;
    static int repeatCount = 0;
    static int selectedItem = -1;
    static int skillLevel = 2;
    static String inputText = "";
    static Move lastMove = null;
    static short[] moveHistory = new short[99];
    static int frameStep = 1;
    static boolean firstFrame = true;
    static long lastTick = 0L;
    static boolean redrawNeeded = true;
    static int[] slots = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
    static byte[] board = new byte[144];        // Squares holding 0 or 13 carry no piece
    static byte[] boardCopy = new byte[144];
    static int entryCount = 0;
    /**
     * Encoded moves; findMoveByText reads only the first entryCount.
     */
    static int[] entries = new int[512];
    static byte[] spareBytes = new byte[48];
    static int ply;
    static int searchMode;
    static long gameTime;
    static int positionKey;
    static int enPassantTarget;
    static int turnParity;
    static int whiteCastled;
    static int blackCastled;
    static int epSquare;
    static int depth;
    static int extension;
    static int material;
    static boolean blockFlag;
    static boolean canCastle;
    static int pawnCount;
    static int captureLimit;
    static int pieceTotal;
    static int whiteKingSquare;
    static int blackKingSquare;
    static int cellCount;
    /**
     * Piece list: indexes 1 to cellCount hold squares, index 0 stays 0.
     */
    static int[] knightTable;
    /**
     * Indexed by square, 0 to 143; loadBoard clears every entry.
     */
    static int[] attackFlags;
    /**
     * Square to piece-list index, 0 for no piece.
     */
    static int[] cellPieceId;
    static Move currentPosition;
    static byte[] specialPieceValues;
    static byte[] bishopValues;
    static byte[] knightValues;
    static byte[] blackPawnValues;
    static byte[] rookValues;
    static byte[] blackPawnTable;
    static int lastMoveCount;
    static int captureCount;
    static int moveCounter;
    /**
     * Position keys indexed by depth; the repetition checks compare positionKey with entries of
     * the same parity.
     */
    static int[] fromStack;
    static byte[] castlingState;
    static int[] distanceTable;
    static long clockWhite;
    static long clockBlack;
    static boolean timeout;
    static boolean aborted;
    /**
     * [0] counts black pawns and [1] white pawns, per column plus one.
     */
    static int[][] mobilityCounts;
    /**
     * Lowest white pawn row per column plus one; 7 means none.
     */
    static int[] lowestRank;
    /**
     * Highest black pawn row per column plus one; 2 means none.
     */
    static int[] highestRank;

    // Evaluates the position, seen from the side to move.
    private static final long scorePosition()
    {
        long moveCount = 0;

        int ii, cColumn, cRow, cPos;
        // Simple evaluation algorithm
        for (ii=0; ii < 11; ii++) {
            mobilityCounts[0][ii] = 0;
            mobilityCounts[1][ii] = 0;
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

            cPos = knightTable[ii];                    // List position does not equal 0
            if (cPos != 0) {
                cColumn = columnOf(cPos)+1;     // Computation of column
                cRow = rowOf(cPos);           // Computation of row
                {
                    if (board[cPos] == 1) {
                        mobilityCounts[1][cColumn]++;
                        if (cRow < lowestRank[cColumn])      // Lowest white pawn on the column
                            lowestRank[cColumn] = cRow;
                    } else if (board[cPos] == 2) {
                        mobilityCounts[0][cColumn]++;
                        if (cRow > highestRank[cColumn])      // Highest black pawn on the column
                            highestRank[cColumn] = cRow;
                    }
                }
            }
        }

        for (ii=1; ii <= cellCount; ii++) {           // For each listed piece

            cPos = knightTable[ii];                    // List position does not equal 0
            if (cPos != 0)
            {
                cColumn = columnOf(cPos) + 1;      // Computation of column
                cRow = rowOf(cPos);              // Computation of row

                switch (board[cPos])
                {
                    case 1:                        // White pawn
                        int isolatedPawn = 0;
                        int isolatedColumn = 0;
                        moveCount +=
                                100 +            // Piece's value
                                        knightValues[cPos];      // Bonus according to square position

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
                            if ((mobilityCounts[1][cColumn + 1] == 0) && (mobilityCounts[1][cColumn - 1] == 0)) {
                                moveCount -= 3;        // Penalty
                                isolatedPawn = 1;
                            }
                        }

                        // Half-open column
                        if (mobilityCounts[0][cColumn] == 0) {
                            // With no black pawn on the column these add to the penalties above: a
                            // pawn flagged at 124 loses 5+4, and one flagged at both 124 and 128
                            // loses 5+3+4+8 = 20.
                            if (isolatedColumn != 0)
                                moveCount -= 4;

                            if (isolatedPawn != 0)
                                moveCount -= 8;
                        }

                        // Doubled pawns on a column
                        if (mobilityCounts[1][cColumn] > 1)
                            moveCount -= (2 * (mobilityCounts[1][cColumn] - 1));

                        // Half-open column with no opposing pawn ahead on the adjacent columns
                        if ((mobilityCounts[0][cColumn] == 0) &&
                                (cRow >= highestRank[cColumn - 1]) &&
                                (cRow >= highestRank[cColumn + 1])
                                ) {
                            // Passed pawn: no black pawn on its own column and none ahead of it on
                            // either neighbour. The square bonus then counts three times in all;
                            // if knightValues holds 20 for the square and the pawn is not flagged
                            // at 128, it is worth 100+20+40+15 = 175.
                            moveCount += (2 * knightValues[cPos]);

                            if (isolatedPawn == 0)
                                moveCount += 15;
                        }

                        break;

                    case 2:                        // Black pawn
                        int isoledPawn = 0;
                        int isoledColumn = 0;
                        moveCount -=
                                100 +           // Piece's value
                                        blackPawnValues[cPos];      // Bonus according to square position

                        // If there are no pawns able to protect the pawn
                        if ((highestRank[cColumn + 1] < cRow) && // On the next fil(s) (right)
                                (highestRank[cColumn - 1] < cRow)   // On the previous fil(s) (left)
                                ) {
                            // Mirror of the white pawn: every term has the opposite sign, rows are
                            // compared the other way, and 2 is the no-pawn sentinel.
                            moveCount += 5;    // Penalty

                            isoledColumn = 1;
                            // Penalty if there is no pawn on the adjacent columns
                            if ((mobilityCounts[0][cColumn + 1] == 0) && (mobilityCounts[0][cColumn - 1] == 0)) {
                                moveCount += 3;        // Penalty

                                isoledPawn = 1;
                            }

                        }

                        // Half-open column
                        if (mobilityCounts[1][cColumn] == 0) {
                            if (isoledColumn != 0)
                                moveCount += 4;
                            if (isoledPawn != 0)
                                moveCount += 8;
                        }

                        // Doubled pawns on a column
                        if (mobilityCounts[0][cColumn] > 1)
                            moveCount += (2 * (mobilityCounts[0][cColumn] - 1));


                        // Half-open column with no opposing pawn ahead on the adjacent columns
                        if ((mobilityCounts[1][cColumn] == 0)
                                && (cRow <= lowestRank[cColumn - 1]) && (cRow <= lowestRank[cColumn + 1])
                        )
                        {
                            moveCount -= (2 * blackPawnValues[cPos]);
                            if (isoledPawn == 0)
                                moveCount -= 15;
                        }

                        break;

                    case 3:                        // White minor piece
                        moveCount += 310 + bishopValues[cPos];
                        break;

                    case 4:                        // Black minor piece
                        moveCount -= 310 + bishopValues[cPos];
                        break;

                    case 5:                        // White king
                        // Shield terms below: a white pawn directly in front costs nothing, each
                        // further row of gap costs 8 on the king's column and 7 on each neighbour,
                        // and a column with no white pawn ahead of the king costs 12. A king on
                        // row 1 with a pawn on row 3 of its column loses 8.
                        moveCount += (long)rookValues[cPos];
                        // Square 30 is where loadBoard places the white king; when not castled and
                        // the attackFlags entry for that square is nonzero, the king loses 7, and
                        // 8 more with no white pawn on its column.
                        if (whiteCastled != 0)
                            moveCount += 20;
                        else
                        if (attackFlags[30] != 0) {
                            moveCount -= 7;
                            if (mobilityCounts[1][cColumn] == 0)
                                moveCount -= 8;
                        }

                        // Pawn shield on the king's column
                        if ((cRow < lowestRank[cColumn]) && (mobilityCounts[1][cColumn] != 0))
                            moveCount -= (8 * (lowestRank[cColumn] - cRow - 1));
                        else
                            moveCount -= 12;

                        // Column in the right-side
                        if ((cRow < lowestRank[cColumn + 1]) && (mobilityCounts[1][cColumn + 1] != 0))
                            moveCount -= (7 * (lowestRank[cColumn + 1] - cRow - 1));
                        else
                            moveCount -= 12;

                        // Column in the left-side
                        if ((cRow < lowestRank[cColumn - 1]) && (mobilityCounts[1][cColumn - 1] != 0))
                            moveCount -= (7 * (lowestRank[cColumn - 1] - cRow - 1));
                        else
                            moveCount -= 12;
                        break;

                    case 6:                        // Black king
                        // Mirror of the white king, using square 114 and the black pawn rows.
                        moveCount -= (long)blackPawnTable[cPos];
                        if (blackCastled != 0)
                            moveCount -= 20;
                        else
                        if (attackFlags[114] != 0) {
                            moveCount += 7;
                            if (mobilityCounts[0][cColumn] == 0)
                                moveCount += 8;
                        }

                        // Pawn shield on the king's column
                        if ((cRow > highestRank[cColumn]) && (mobilityCounts[0][cColumn] != 0))
                            moveCount += (8 * (cRow - highestRank[cColumn] - 1));
                        else
                            moveCount += 12;

                        // Column in the right-side
                        if ((cRow > highestRank[cColumn + 1]) && (mobilityCounts[0][cColumn + 1] != 0))
                            moveCount += (7 * (cRow - highestRank[cColumn + 1] - 1));
                        else
                            moveCount += 12;

                        // Column in the left-side
                        if ((cRow > highestRank[cColumn - 1]) && (mobilityCounts[0][cColumn - 1] != 0))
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
                        if (mobilityCounts[1][cColumn] == 0) {
                            moveCount += 5;

                            if (mobilityCounts[0][cColumn] == 0)
                                moveCount += 3;
                        }
                        break;

                    case 8:                        // Black rook
                        moveCount -= 500;

                        // Bonus : rook on the second row
                        if (cRow == 2) moveCount -= 8;

                        // Pas de pion noir sur la colonne
                        if (mobilityCounts[0][cColumn] == 0) {
                            moveCount -= 5;

                            if (mobilityCounts[1][cColumn] == 0)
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
                        moveCount += 325 + specialPieceValues[cPos];
                        break;
                    case 12:                       // Black minor piece
                        moveCount -= 325 + specialPieceValues[cPos];
                        break;
                }
            }
        }

        // 13 marks an empty square
        if ((attackFlags[41] == 0) && (board[53] != 13))
            moveCount -= 5;

        // These four checks each pair an attackFlags entry with a square twelve cells past it (41,
        // 42) or before it (101, 102); when that entry is 0 and the square is occupied, the side
        // loses 5.
        if ((attackFlags[42] == 0) && (board[54] != 13))
            moveCount -= 5;

        if ((attackFlags[101] == 0) && (board[89] != 13))
            moveCount += 5;

        if ((attackFlags[102] == 0) && (board[90] != 13))
            moveCount += 5;

        cColumn = columnOf(whiteKingSquare) + 1;       // Column computing for white king
        // cRow is reused here to hold the black king's column plus one, not a row; cColumn holds
        // the white king's column plus one, and both index the per-column arrays in the block
        // below.
        cRow = columnOf(blackKingSquare) + 1;     // Column computing for black king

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
            if (mobilityCounts[0][cColumn] == 0) moveCount -= 8;
            if (mobilityCounts[0][cColumn + 1] == 0) moveCount -= 6;
            if (mobilityCounts[0][cColumn - 1] == 0) moveCount -= 6;

            // Columns at the black king without white pawns
            if (mobilityCounts[1][cRow] == 0) moveCount += 8;
            if (mobilityCounts[1][cRow + 1] == 0) moveCount += 6;
            if (mobilityCounts[1][cRow - 1] == 0) moveCount += 6;
        }

        // loadBoard sets material to 14; while gameTime is below it, a score above 90 gains 10 and
        // one below 90 loses 10, and exactly 90 is left as is. This runs before the sign flip,
        // where odd piece codes count positive.
        if ((moveCount > 90) && (gameTime < material))
            moveCount += 10;    // Helping attack
        else if ((moveCount < 90) && (gameTime < material))
            moveCount -= 10;    // Helping defense


        // The sum counts odd piece codes positive; it is returned as is when turnParity is 1,
        // which loadBoard sets, and negated otherwise, so a higher score favours the side to move.
        if (turnParity == 1) return moveCount;
        else return -moveCount;
    }
    // Evaluates the position with lighter weights, seen from the side to move.
    private static final long scorePositionBasic()
    {
        long moveCount = 0;

        int ii, cColumn, cRow, cPos;
        // Simple evaluation algorithm
        for (ii=0; ii < 11; ii++) {
            mobilityCounts[0][ii] = 0;
            mobilityCounts[1][ii] = 0;
            lowestRank[ii] = 7;
            highestRank[ii] = 2;
        }
        for (ii=1; ii <= cellCount; ii++) {           // For each listed piece

            cPos = knightTable[ii];                    // List position does not equal 0
            if (cPos != 0) {
                cColumn = columnOf(cPos)+1;     // Computation of column
                cRow = rowOf(cPos);           // Computation of row
                {
                    if (board[cPos] == 1) {
                        mobilityCounts[1][cColumn]++;
                        if (cRow < lowestRank[cColumn])      // Lowest white pawn on the column
                            lowestRank[cColumn] = cRow;
                    } else if (board[cPos] == 2) {
                        mobilityCounts[0][cColumn]++;
                        if (cRow > highestRank[cColumn])      // Highest black pawn on the column
                            highestRank[cColumn] = cRow;
                    }
                }
            }
        }

        for (ii=1; ii <= cellCount; ii++) {           // For each listed piece

            cPos = knightTable[ii];                    // List position does not equal 0
            if (cPos != 0)
            {
                cColumn = columnOf(cPos) + 1;      // Computation of column
                cRow = rowOf(cPos);              // Computation of row

                switch (board[cPos])
                {
                    case 1:                        // White pawn
                        int isolatedPawn = 0;
                        int isolatedColumn = 0;
                        moveCount +=
                                100 +            // Piece's value
                                        knightValues[cPos];      // Bonus according to square position

                        // If there are no pawns able to protect the pawn
                        if (
                                (lowestRank[cColumn + 1] > cRow) &&    // On the next fil(s) (right)
                                        (lowestRank[cColumn - 1] > cRow)       // On the previous fil(s) (left)
                                ) {
                            // Unlike scorePosition, the flagged pawn takes no penalty here when it
                            // stands on row 2; the black pawn uses the same row-2 test.
                            if (cRow != 2)
                                moveCount -= 3;    // Penalty
                            isolatedColumn = 1;
                            // Penalty if there is no pawn on the adjacent columns
                            if ((mobilityCounts[1][cColumn + 1] == 0) && (mobilityCounts[1][cColumn - 1] == 0)) {
                                moveCount -= 2;        // Penalty

                                isolatedPawn = 1;
                            }
                        }

                        // Half-open column
                        if (mobilityCounts[0][cColumn] == 0) {
                            if (isolatedColumn != 0)
                                moveCount -= 3;

                            if (isolatedPawn != 0)
                                moveCount -= 5;
                        }

                        // Doubled pawns on a column
                        if (mobilityCounts[1][cColumn] > 1)
                            moveCount -= (2 * (mobilityCounts[1][cColumn] - 1));

                        // Half-open column with no opposing pawn ahead on the adjacent columns
                        if ((mobilityCounts[0][cColumn] == 0) &&
                                (cRow >= highestRank[cColumn - 1]) &&
                                (cRow >= highestRank[cColumn + 1])
                                ) {
                            // The passed-pawn bonus adds the square value once here, against twice
                            // in scorePosition.
                            moveCount += (long)knightValues[cPos];

                            if (isolatedPawn == 0)
                                moveCount += 10;
                        }

                        break;

                    case 2:                        // Black pawn
                        int isoledPawn = 0;
                        int isoledColumn = 0;
                        moveCount -=
                                100 +           // Piece's value
                                        blackPawnValues[cPos];      // Bonus according to square position

                        // If there are no pawns able to protect the pawn
                        if ((highestRank[cColumn + 1] < cRow) && // On the next fil(s) (right)
                                (highestRank[cColumn - 1] < cRow)   // On the previous fil(s) (left)
                                ) {
                            if (cRow != 2)
                                moveCount += 3;    // Penalty

                            isoledColumn = 1;
                            // Penalty if there is no pawn on the adjacent columns
                            if ((mobilityCounts[0][cColumn + 1] == 0) && (mobilityCounts[0][cColumn - 1] == 0)) {
                                moveCount += 2;        // Penalty

                                isoledPawn = 1;
                            }

                        }
                        if (mobilityCounts[1][cColumn] == 0) {
                            if (isoledColumn != 0)
                                moveCount += 3;
                            if (isoledPawn != 0)
                                moveCount += 5;
                        }

                        // Doubled pawns on a column
                        if (mobilityCounts[0][cColumn] > 1)
                            moveCount += (2 * (mobilityCounts[0][cColumn] - 1));


                        // Half-open column with no opposing pawn ahead on the adjacent columns
                        if ((mobilityCounts[1][cColumn] == 0)
                                && (cRow <= lowestRank[cColumn - 1]) && (cRow <= lowestRank[cColumn + 1])
                        )
                        {
                            moveCount -= blackPawnValues[cPos];
                            if (isoledPawn == 0)
                                moveCount -= 10;
                        }

                        break;

                    case 3:                        // White minor piece
                        moveCount += 310 + bishopValues[cPos];
                        break;

                    case 4:                        // Black minor piece
                        moveCount -= 310 + bishopValues[cPos];
                        break;

                    case 5:                        // White king
                        moveCount += (long)rookValues[cPos];
                        if (whiteCastled != 0)
                            moveCount += 12;
                        else
                        if (attackFlags[30] != 0) {
                            moveCount -= 4;
                            if (mobilityCounts[1][cColumn] == 0)
                                moveCount -= 6;
                        }

                        // Pawn shield on the king's column
                        if ((cRow < lowestRank[cColumn]) && (mobilityCounts[1][cColumn] != 0))
                            moveCount -= ((5 * (lowestRank[cColumn] - cRow - 1)));
                        else
                            moveCount -= 8;

                        // Colonne de droite
                        if ((cRow < lowestRank[cColumn + 1]) && (mobilityCounts[1][cColumn + 1] != 0))
                            moveCount -= (4 * (lowestRank[cColumn + 1] - cRow - 1));
                        else
                            moveCount -= 8;

                        // Colonne de gauche
                        if ((cRow < lowestRank[cColumn - 1]) && (mobilityCounts[1][cColumn - 1] != 0))
                            moveCount -= (4 * (lowestRank[cColumn - 1] - cRow - 1));
                        else
                            moveCount -= 8;
                        break;

                    case 6:                        // Black king
                        moveCount -= (long)blackPawnTable[cPos];
                        if (blackCastled != 0)
                            moveCount -= 12;
                        else
                        if (attackFlags[114] != 0) {
                            moveCount += 4;
                            if (mobilityCounts[0][cColumn] == 0)
                                moveCount += 6;
                        }

                        // Pawn shield on the king's column
                        if ((cRow > highestRank[cColumn]) && (mobilityCounts[0][cColumn] != 0))
                            moveCount += ((5 * (cRow - highestRank[cColumn] - 1)));
                        else
                            moveCount += 8;

                        // Colonne de droite
                        if ((cRow > highestRank[cColumn + 1]) && (mobilityCounts[0][cColumn + 1] != 0))
                            moveCount += (4 * (cRow - highestRank[cColumn + 1] - 1));
                        else
                            moveCount += 8;

                        // Colonne de gauche
                        if ((cRow > highestRank[cColumn - 1]) && (mobilityCounts[0][cColumn - 1] != 0))
                            moveCount += (4 * (cRow - highestRank[cColumn - 1] - 1));
                        else
                            moveCount += 8;
                        break;

                    case 7:                        // White rook
                        moveCount += 500;

                        // Bonus : rook on the seventh row
                        if (cRow == 7) moveCount += 8;

                        // Pas de pion blanc sur la colonne
                        if (mobilityCounts[1][cColumn] == 0) {
                            moveCount += 5;

                            if (mobilityCounts[0][cColumn] == 0)
                                moveCount += 3;
                        }
                        break;

                    case 8:                        // Black rook
                        moveCount -= 500;

                        // Bonus : rook on the second row
                        if (cRow == 2) moveCount -= 8;

                        // Pas de pion noir sur la colonne
                        if (mobilityCounts[0][cColumn] == 0) {
                            moveCount -= 5;

                            if (mobilityCounts[1][cColumn] == 0)
                                moveCount -= 3;
                        }
                        break;

                    case 9:                        // White queen
                        // The white queen loses 4 when away from square 29 while any of the
                        // attackFlags entries 27, 28, 31 or 32 is 0.
                        moveCount += 900;
                        // Mauvais placement de la dame blanche
                        if ((cPos != 29) &&
                                ((attackFlags[28] == 0) || (attackFlags[27] == 0) || (attackFlags[31] == 0) || (attackFlags[32] == 0)))
                            moveCount -= 4;
                        break;

                    case 10:                       // Black queen
                        // Mirror for the black queen: square 113 and attackFlags entries 111, 112,
                        // 115 and 116.
                        moveCount -= 900;
                        // Mauvais placement de la dame noire
                        if ((cPos != 113) &&
                                (((attackFlags[112] == 0) || (attackFlags[111] == 0) || (attackFlags[115] == 0) || (attackFlags[116] == 0))))
                            moveCount += 4;
                        break;

                    case 11:                       // White minor piece
                        moveCount += 325 + specialPieceValues[cPos];
                        break;

                    case 12:                       // Black minor piece
                        moveCount -= 325 + specialPieceValues[cPos];
                        break;
                }
            }
        }

        // 13 marks an empty square
        if ((attackFlags[41] == 0) && (board[53] != 13))
            moveCount -= 7;

        // Same four checks as in scorePosition, costing 7 instead of 5.
        if ((attackFlags[42] == 0) && (board[54] != 13))
            moveCount -= 7;

        if ((attackFlags[101] == 0) && (board[89] != 13))
            moveCount += 7;

        if ((attackFlags[102] == 0) && (board[90] != 13))
            moveCount += 7;

        cColumn = columnOf(whiteKingSquare) + 1;       // Column computing for white king
        cRow = columnOf(blackKingSquare) + 1;     // Column computing for black king

        if ((cColumn - cRow > 2) || (cRow - cColumn > 2)) {
            // Pawn defense

            moveCount -= (distanceTable[highestRank[cColumn]] - 2);
            // Same pawn-storm terms as scorePosition without the factor 3.
            moveCount -= (distanceTable[highestRank[cColumn + 1]] - 2);
            moveCount -= (distanceTable[highestRank[cColumn - 1]] - 2);

            moveCount += (lowestRank[cRow] - 2);
            moveCount += (lowestRank[cRow + 1] - 2);
            moveCount += (lowestRank[cRow - 1] - 2);

            // Columns at the white king without black pawns
            if (mobilityCounts[0][cColumn] == 0) moveCount -= 6;
            if (mobilityCounts[0][cColumn + 1] == 0) moveCount -= 4;
            if (mobilityCounts[0][cColumn - 1] == 0) moveCount -= 4;

            // Columns at the black king without white pawns
            if (mobilityCounts[1][cRow] == 0) moveCount += 6;
            if (mobilityCounts[1][cRow + 1] == 0) moveCount += 4;
            if (mobilityCounts[1][cRow - 1] == 0) moveCount += 4;
        }

        // No adjustment around 90 here, unlike scorePosition.
        if (turnParity == 1) return moveCount;
        else return -moveCount;
    }
    // Makes the text of a move: source and destination squares, then a suffix for its kind.
    private static final String moveToText(Move move)
    {
        String moveText = new String();

        byte ti = move.kind;
        byte tj = move.from;
        byte tk = move.to;

        char srcCol, dstCol;
        String srcLigne, dstLigne;
        // A square off rows or columns 1 to 8 on either end gives "xxxx" instead of square names.
        if ((rowOf(tj) < 1) || (rowOf(tj) > 8) ||
                (columnOf(tj) < 1) || (columnOf(tj) > 8) ||
                (rowOf(tk) < 1) || (rowOf(tk) > 8) ||
                (columnOf(tk) < 1) || (columnOf(tk) > 8))
            return "xxxx";
        srcLigne = "" + rowOf(tj);
        dstLigne = "" + rowOf(tk);

        // Column 1 maps to 'a', so a move from row 2 column 5 to row 4 column 5 reads "e2e4".
        srcCol = (char) ('a' + (columnOf(tj)) - 1);
        dstCol = (char) ('a' + (columnOf(tk)) - 1);
        // Kind 0 gets no suffix; kinds 3/4, 7/8 and 11/12, the same numbers as the piece codes,
        // append getText(1, 144), 145 and 146, and any other kind appends 147.
        if (ti == 0)
            moveText = moveText + srcCol + srcLigne + dstCol + dstLigne;
        else if ((ti == 3) || (ti == 4))
            moveText = moveText + srcCol + srcLigne + dstCol + dstLigne + getText(1, 144);
        else if ((ti == 7) || (ti == 8))
            moveText = moveText + srcCol + srcLigne + dstCol + dstLigne + getText(1, 145);
        else if ((ti == 11) || (ti == 12))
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
            attackFlags[ii] = 0;

        turnParity = 1;
        enPassantTarget = 0;
        // The king squares are set to 30 and 114 without reading plateau; the evaluations test
        // attackFlags at these same squares.
        whiteKingSquare = 30;
        blackKingSquare = 114;

        whiteCastled = 0;
        blackCastled = 0;
        epSquare = 0;

        castlingState[0] = 0;

        depth = 0;
        extension = 0;

        blockFlag = false;
        material = 14;
        canCastle = true;

        pawnCount = 30;
        captureLimit = 10;
        pieceTotal = 0;

        timeout = false;
        aborted = false;

        lastMoveCount = 0;

        captureCount = 0;
        moveCounter = 0;

        // All twelve slots are zeroed, replacing their initial 1 to 4 pattern.
        for (int i = 0; i < slots.length; i++) slots[i] = 0;

        // Piece list: knightTable[1..cellCount] gets every square from 26 to 117 holding neither 0
        // nor 13, in ascending order, and cellPieceId maps a square back to its list index. Index
        // 0 stays empty, so cellPieceId 0 means no piece; entries outside 26 to 117 are not
        // touched.
        cellCount = 0;
        knightTable[0] = 0;
        for (int i = 26; i < 118; i++) // Positions possibles des pièces
        {
            if ((board[i] != 0) && (board[i] != 13)) {
                knightTable[++cellCount] = i;
                cellPieceId[i] = cellCount;
            } else
                cellPieceId[i] = 0;
        }
        clockWhite = 0;
        clockBlack = 0;

        // Runs after the board, flags and piece list are reset, and the key is taken only after
        // it, so fromStack[0] holds the key of the position as setupPosition leaves it; the
        // repetition checks read this history by depth.
        setupPosition();

        positionKey = computePositionKey();
        fromStack[0] = positionKey;
    }
    // Looks for the current position key in the key history; also counts older repetitions.
    private static final boolean isRepeatedPosition()
    {
        int i, idebut;
        int found = 0;

        repeatCount = 0;

        // Positions reached inside the current search count as a repetition on a single match. The
        // scan runs from depth-2 back to the larger of depth-ply+1 and depth-epSquare; with depth
        // 20, ply 5 and epSquare 10 that bound is 16, so entries 18 and 16 are checked.
        if (epSquare >= 2 + 2) {

            if (depth - ply + 1 < depth - epSquare)
                idebut = depth - epSquare;
            else
                idebut = depth - ply + 1;

            for (i = depth - 2; (i >= 0) && (i >= idebut); i -= 2) {
                if (positionKey == fromStack[i]) return true;
            }
        }

        // Older positions, at or before the search root, need two matches within the last epSquare
        // entries, and are looked at only when epSquare is at least 6.
        if (epSquare >= 2 + 4) {
            // Subtracting ply plus ply mod 2 always removes an even amount, so the scan starts on
            // an entry with the same parity as depth, the same side to move. With depth 20, ply 5
            // and epSquare 10 it checks entries 14, 12 and 10.
            idebut = depth - ply - ply % 2;
            int iFin = depth - epSquare;
            for (i = idebut; (i >= 0) && (i >= iFin); i -= 2) {
                if (positionKey == fromStack[i]) found++;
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

        if (epSquare >= 2 + 4) {
            int idebut = depth - ply - ply % 2;
            int iFin = depth - epSquare;
            for (i = idebut; (i >= 0) && (i >= iFin); i -= 2) {
                if (positionKey == fromStack[i]) found++;
                if (found >= 2) return true;
            }
        }
        return false;
    }
    // Tells whether the text starts like a move such as "e2e4".
    private static final boolean isValidMoveText(String Text)
    {
        // Accepts letters a to z and digits 1 to 9, wider than the board; text shorter than four
        // characters throws StringIndexOutOfBoundsException, and characters past the fourth are
        // ignored.
        if ((Text.charAt(0) > 96) && (Text.charAt(0) < 123) &&  // On a correct source column
                (Text.charAt(1) > 48) && (Text.charAt(1) < 58) &&   // On a correct source line
                (Text.charAt(2) > 96) && (Text.charAt(2) < 123) &&  // On a correct destination column
                (Text.charAt(3) > 48) && (Text.charAt(3) < 58)      // On a correct destination line
                ) return true;
        else return false;
    }
    // Finds a move in the array of effective moves from its string representation
    private static final Move findMoveByText(String Chaine)
    {
        Move move;
        int i = 0;
        {
            // A single Move is decoded into for every entry, so a match returns that same object.
            move = new Move();
            while (i < entryCount) {
                String ChMove = moveToText(decodeMoveInto(entries[i], move));
                // Prefix match, first in entries order: "e7e8" matches an entry whose text is
                // "e7e8" followed by a suffix.
                if (ChMove.indexOf(Chaine) == 0) return move;
                i++;
            }
        }
        // With no prefix match, or entryCount 0, currentPosition is returned rather than null.
        return currentPosition;
    }
}
