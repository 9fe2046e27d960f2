import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class ChessCanvas
    extends FullCanvas
    implements Runnable
{

    // -------------------------------------------------------------------------
    // Static fields
    // -------------------------------------------------------------------------

    static ChessCanvas       current;
    static String            title;

    /**
     * 0, 1, 8 are FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL; textFont differs only by SIZE_MEDIUM.
     */
    static Font              labelFont = Font.getFont( 0, 1, 8 );
    static Font              textFont  = Font.getFont( 0, 1, 0 );
    static String            aboutText = "\u00a9 2004 Examplesoft.\nAll Rights Reserved.\n"
                                             + "Examplesoft and the Examplesoft\nlogo are trademarks\n"
                                             + "of Examplesoft in the\n"
                                             + "US and/or other\n"
                                             + "countries. Chessmaster\n"
                                             + "is a registered trademark\n"
                                             + "of Samplegames in the\n"
                                             + "US and/or other\ncountries";

    static Painter[]         painters;

    static Painter           clockFont;
    static Painter           titlePainter;
    static Painter           menuPainter;
    static Painter           dialogPainter;
    static Painter           iconPainter;

    static boolean           initialized      = false;
    static boolean           exitRequested    = false;
    static boolean           menuActive       = false;
    static boolean           soundPlaying     = false;
    static boolean           soundEnabled     = true;
    static boolean           vibrationEnabled = false;
    static boolean           gameOver         = false;
    static boolean           loadingDone      = false;
    static boolean           keyRepeat        = false;
    static boolean           reviewMode       = false;
    static boolean           pauseRequested   = false;
    static boolean           boardFlipped     = false;
    static boolean           showLastMove     = true;

    static int               menuSelection    = 0;
    static byte              savedGameMode    = 0;
    static int               pendingKey       = -1;
    static int               itemCount        = 2;
    static int               gameSpeed        = 1;
    static int               savedGameOption  = 0;
    static int               skillLevel       = 10;
    /**
     * Computed once from itemCount at class load, so later changes to itemCount leave them
     * unchanged.
     */
    static int               firstItem        = itemCount - 2;
    static int               lastItem         = itemCount - 1;
    static byte              screenState      = 0;

    static int[]             pieceSlots       = { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4 };

    static byte[]            boardState       = new byte[144];
    static byte[]            boardBackup      = new byte[144];

    static int[]             historyTable     = new int[512];
    static int               historyCount     = 0;
    static byte[]            capturedPieces   = new byte[48];
    static long[]            hashKeys         = new long[20];

    static int               stateSide;
    static int               whiteKingSquare;
    static int               blackKingSquare;
    static int               stateLevel;
    static int               enPassantSquare;
    static int               halfMoveClock;
    static int               castlingRights;
    static int[]             pieceSquares;
    static int[]             board;
    static int[]             pieceList;
    static int[]             moves;
    static int[]             moveTimes;
    static int               moveIndex;
    static int               moveCount;
    static int               startMoveOffset;
    static byte[]            settings;
    static byte              playerSide;
    static byte              sideToMove;
    static long              frameTime;
    static long              cursorMoveTime;
    static long              whiteTime;
    static long              blackTime;
    static long              whiteTimeOffset;
    static long              blackTimeOffset;
    static boolean           clockStopped;
    static byte              gameType;
    static long              gameTime;
    static Graphics          graphics;
    static int               redrawMode;
    static boolean           dialogVisible;
    static boolean           showHints;
    static int               selectedSquare;
    static int               lastSelectedSquare;
    static int               cursorSquare;
    static int               lastCursorSquare;
    static int               thinkingFrame;
    static boolean           recordsDirty;
    private static byte[]    playerName;
    private static byte      gameLevel;
    static int               recordCount;
    static byte[][]          recordNames;
    static int[]             recordMoveCounts;
    static byte[][]          recordDates;
    static byte[]            recordTypes;
    static byte[]            recordLevels;
    static long[]            recordTimes;
    static int[]             recordIds;
    static byte[]            recordFlags;
    static int[]             recordValues;
    static boolean           fastForward;
    static byte[]            boardHints;
    static int               boardHintCount;
    static int               boardHintFirst;
    static int               boardHintSecond;
    static int               boardHintThird;
    static int               pieceHintCount;
    static byte[]            pieceHints;
    static int               pieceHintFirst;
    static int               pieceHintSecond;
    static int               pieceHintThird;
    static int[]             recordCounts;
    static boolean           puzzleMode;

    // -------------------------------------------------------------------------
    // Main class methods
    // -------------------------------------------------------------------------

    /* Draws a marker on each listed square; the frame depends on the tag stored after the square */
    private static final void drawHints( final byte[] data, final int count, final int cycleA, final int cycleB, final int cycleC )
    {
        int k__;
        // Puzzles never show hints, whatever showHints holds.
        if( puzzleMode )
        {
            return;
        }
        if( !showHints )
        {
            return;
        }
        for( k__ = 0; k__ < count; k__++ )
        {
            // data holds count pairs of square and tag. The column comes from the file and the
            // screen row from 8 minus the rank, so rank 8 is the top row; file 1 rank 1 lands at
            // 8, 161.
            int y_ = fileOf( data[k__ * 2] ) - 1;

            int x_ = 7 - ( rankOf( data[k__ * 2] ) - 1 );

            // Flipping mirrors both axes.
            if( boardFlipped )
            {
                y_ = 7 - y_;
                x_ = 7 - x_;
            }
            byte v = data[k__ * 2 + 1];
            // Tags matching none of the three values fall through to frame 3.
            if( v == cycleA )
            {
                painters[4].drawFrame( graphics, 0, y_ * 20 + 8, x_ * 20 + 8 + 20 - 7, 0 );
            }
            else if( v == cycleB )
            {
                painters[4].drawFrame( graphics, 1, y_ * 20 + 8, x_ * 20 + 8 + 20 - 7, 0 );
            }
            else if( v == cycleC )
            {
                painters[4].drawFrame( graphics, 2, y_ * 20 + 8, x_ * 20 + 8 + 20 - 7, 0 );
            }
            else
            {
                painters[4].drawFrame( graphics, 3, y_ * 20 + 8, x_ * 20 + 8 + 20 - 7, 0 );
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
        if( sideToMove != playerSide && !reviewMode || gameOver )
            return;
        if( lastCursorSquare != cursorSquare )
        {
            if( lastCursorSquare != -1 )
            {
                drawSquare( lastCursorSquare, 0, 0 );
            }
            lastCursorSquare = cursorSquare;
            cursorMoveTime = frameTime;
        }
        if( lastSelectedSquare != selectedSquare )
        {
            // Without an earlier selection there is nothing to erase, so redrawMode 1 is flagged
            // instead.
            if( lastSelectedSquare != -1 )
                drawSquare( lastSelectedSquare, 0, 0 );
            else
                redrawMode = 1;
            lastSelectedSquare = selectedSquare;
        }

        if( moveIndex > 0 && !puzzleMode && showLastMove )
        {
            // Drawn after the erases above so they do not paint over the markers. Frame 3 when
            // side 1 is to move, 4 when side 0 is.
            drawMoveMarkers( decodeMove( moves[moveIndex - 1] ),
                    ( sideToMove != 0 ) ? 3 : 4 );
        }

        // Review mode shows only the last-move markers, with no cursor, selection or hints.
        if( reviewMode )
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
            drawHints( boardHints, boardHintCount, boardHintFirst, boardHintSecond, boardHintThird );
        }
        else
        {
            drawHints( pieceHints, pieceHintCount, pieceHintFirst, pieceHintSecond, pieceHintThird );
        }
    }

    /**
     * Marks the from and to squares of m with frame c. Squares use a 12-wide index with two border
     * rows and columns: row = sq / 12 - 2 and column = sq - 12 * (row + 2) - 2. So 26 is row 0
     * column 0, and 117 is row 7 column 7.
     */
    private static final void drawMoveMarkers( final Move m, final int c )
    {
        // Nothing is drawn in a live, running game at the latest move while the opponent is to
        // move, outside review, puzzle and game type 1.
        if( !reviewMode && !puzzleMode && gameType != 1 && sideToMove != playerSide && moveIndex == moveCount && !clockStopped )
            return;
        int x3 = m.from / 12 - 2;
        int y3 = m.from - 12 * ( x3 + 2 ) - 2;

        // Unflipped, row 7 is drawn at the top. Flipped, only the column is mirrored, so row 0 is
        // at the top.
        if( boardFlipped )
            y3 = 7 - y3;
        else
            x3 = 7 - x3;

        painters[5].drawFrame( graphics, c, 8 + y3 * 20, 8 + x3 * 20, 0 );
        x3 = m.to / 12 - 2;
        y3 = m.to - 12 * ( x3 + 2 ) - 2;

        if( boardFlipped )
            y3 = 7 - y3;
        else
            x3 = 7 - x3;

        painters[5].drawFrame( graphics, c, 8 + y3 * 20, 8 + x3 * 20, 0 );
    }

    /**
     * Rebuilds both displayed clocks as they stood after move i, from the cumulative stamps in
     * moveTimes. i must not exceed moveCount, and when it equals moveCount, moveTimes must hold an
     * entry at that index.
     */
    private static final void updateClock( final int i )
    {
        long base = whiteTimeOffset + blackTimeOffset;
        // Only the live position with a running clock ticks; an earlier position being browsed
        // shows frozen times.
        if( i == moveCount && !clockStopped )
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
            for( int k__ = 2; k__ < i; k__ += 2 )
            {
                whiteTime += ( long ) ( moveTimes[k__] - moveTimes[k__ - 1] );
            }

            // At the live position the still-running interval goes to white only when an even
            // number of moves has been made. With zero offsets, stamps 5000, 8000, 12000 and i =
            // 2, white gets 5000 + 4000 = 9000 and black 12000 - 9000 = 3000.
            if( i == moveCount )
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
        // Before the first move only white's clock runs, measured from gameTime.
        if( moveCount == 0 && !clockStopped )
        {
            whiteTime = ( int ) gameTime - base;
        }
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

        // Review mode skips the clocks but still finishes the frame.
        if( reviewMode )
        {
            finishDraw();
            return;
        }

        updateClock( moveIndex );

        /* If dialog is drawing, disable clock painting */
        if( !dialogVisible )
        {
            // setColor ignores the top byte, so 0xFF000000 is black like the 0 below.
            graphics.setColor( 0xFF000000 );
            graphics.fillRect( 46, 177, 27, 5 );
            clockFont.setPalette( 1 );
            clockFont.drawString( graphics, formatTime( whiteTime ), 45, 176, 20 );

            graphics.setColor( 0xFF000000 );
            graphics.fillRect( 143, 177, 27, 5 );
            clockFont.setPalette( 2 );
            clockFont.drawString( graphics, formatTime( blackTime ), 142, 176, 20 );

            thinkingFrame++;
            // Reset while browsing history, so the animation restarts from its first frame back at
            // the latest move.
            if( moveCount != moveIndex )
                thinkingFrame = 0;
            graphics.setColor( 0 );
            graphics.fillRect( 77, 177, 6, 12 );
            graphics.fillRect( 93, 177, 6, 12 );
    
            if( !reviewMode && !gameOver && !puzzleMode && gameType != 1 && sideToMove != playerSide )
            {
                // Frame advances every 4 calls and cycles through 7; it sits at x 77 for side 0
                // and 93 for the other side.
                painters[3].drawFrame( graphics, thinkingFrame / 4 % 7, sideToMove == 0 ? 77 : 93, 177, 0 );
            }
        }

        finishDraw();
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
                    recordFlags[ct] = 0;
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
                        recordValues[ct] = data[j++] & 0xFF;
                        recordValues[ct] |= ( data[j++] << 8 ) & 0xFF00;
                        recordValues[ct] |= ( data[j++] << 16 ) & 0xFF0000;
                        recordValues[ct] |= ( data[j++] << 24 ) & ~0xFFFFFF;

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
                            recordFlags[ct] = data[j];
                        }
                    }
                    ct++;
                }
            }
            recordCount = ct;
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

        if( puzzleMode )
            recordName = getText( 1, 32 );

        else
            recordName = getText( 1, 33 );

        int count = 0;
        boolean poyut = false;
        loadRecords( 3 );
        while( !poyut )
        {
            count++;
            String recordId = "" + count;
            poyut = true;

            for( int k = 0; k < recordCount; k++ )
            {
                int zero = 0;
                // Stored names are zero padded to 15 bytes, so the text ends at the first 0.
                while( zero < recordNames[k].length && recordNames[k][zero] != 0 )
                {
                    zero++;
                }
                String recordName2 = new String( recordNames[k], 0, zero );
                if( recordName2.length() > recordName.length() && recordName2.substring( 0, recordName.length() ).equals( recordName ) )
                {
                    int k2 = recordName2.indexOf( '.' );
                    if( k2 > 0 && recordName2.length() > k2 && recordName2.substring( k2 + 1 ).equals( recordId ) )
                    {
                        poyut = false;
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
     * the game is stepped back to the move index it had; otherwise it stays where rewindToStart
     * left it.
     */
    private static final int writeState( final byte[] record, int offset, final boolean replay )
    {
        int moves = moveIndex;
        rewindToStart();
        int pos = writeBytes( boardState, record, offset );

        /* only the 96 squares from 24 to 119 are stored */
        for( int k = 24; k < 120; k++ )
            record[pos++] = ( byte ) ( board[k] & 0xFF );
        /* insertion order is absolutly important to parse the same on reading */
        pos = writeInts( pieceSlots, record, pos );
        pos = writeInts( pieceList, record, pos );
        pos = writeInts( pieceSquares, record, pos );
        pos = writeInt( castlingRights, record, pos );
        pos = writeInt( enPassantSquare, record, pos );
        pos = writeInt( halfMoveClock, record, pos );
        pos = writeInt( whiteKingSquare, record, pos );
        pos = writeInt( blackKingSquare, record, pos );
        pos = writeLong( whiteTimeOffset, record, pos );
        pos = writeLong( blackTimeOffset, record, pos );
        record[pos++] = ( byte ) stateSide;
        record[pos++] = ( byte ) stateLevel;

        if( replay )
        {
            if( moves == moveCount )
            {
                goToEnd();
            }
            else
                if( moves > 0 )
                {
                    fastForward = true;
                    while( moveIndex < moves )
                        stepForward();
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

        int size = boardState.length + 96 + pieceSlots.length + pieceList.length + pieceSquares.length + 20 + 16 + 2;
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
        int pos = readBytes( boardState, record, offset );
        for( int k = 24; k < 120; k++ )
            board[k] = record[pos++] & 0xFF;
        pos = readInts( pieceSlots, record, pos );
        pos = readInts( pieceList, record, pos );
        pos = readInts( pieceSquares, record, pos );
        castlingRights = readInt( record, pos );
        pos += 4;
        enPassantSquare = readInt( record, pos );
        pos += 4;
        halfMoveClock = readInt( record, pos );
        pos += 4;
        whiteKingSquare = readInt( record, pos );
        pos += 4;
        blackKingSquare = readInt( record, pos );
        pos += 4;
        whiteTimeOffset = readLong( record, pos );
        pos += 8;
        blackTimeOffset = readLong( record, pos );
        pos += 8;
        stateSide = record[pos++] & 0xFF;
        stateLevel = record[pos++] & 0xFF;
        // The stored level also becomes settings[0].
        settings[0] = ( byte ) stateLevel;
        return pos;
    }

    /**
     * Builds a type-1 record (header, optional start position, then 8 bytes per move) and writes
     * it over recordId unless create is set. Returns false when the store is full or writing
     * fails.
     */
    private static final boolean saveGame( final boolean create, final int recordId, final String recordName )
    {
        if( puzzleMode )
            return savePuzzle( create, recordId, recordName );

        // A new save is refused once the last loadRecords counted 10 type-1 records.
        if( recordId <= 0 && recordCounts[1] >= 10 )
        {
            startTransition( 92, 0, 5000, 4 );
            return false;
        }

        int offset = 0;
        // 115 is the fixed part. Each move adds 4 bytes of move and 4 of time, so 20 moves need
        // 115 + 160 = 275 bytes.
        int mem = 115 + 4 * moveCount;
        mem = mem + 4 * moveCount;
        if( startMoveOffset > 0 )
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
        record[offset++] = ( byte ) ( ( moveCount ) & 0xFF );
        record[offset++] = ( byte ) ( ( ( moveCount ) >> 8 ) & 0xFF );
        record[offset++] = ( byte ) ( ( moveIndex ) & 0xFF );
        record[offset++] = ( byte ) ( ( ( moveIndex ) >> 8 ) & 0xFF );

        record[offset++] = ( byte ) ( ( moveCount + startMoveOffset ) & 0xFF );
        record[offset++] = ( byte ) ( ( ( moveCount + startMoveOffset ) >> 8 ) & 0xFF );
        record[offset++] = gameLevel;
        record[offset++] = ( byte ) 1;
        record[offset++] = ( byte ) 0;

        // player name length
        record[offset++] = ( byte ) 3;

        // playerName must hold at least 3 bytes.
        for( int x = 0; x < 3; x++ )
            record[offset++] = playerName[x];

        // Mode and option are kept only from level 10 up; lower levels store two zeros.
        if( gameLevel < 10 )
        {
            record[offset++] = ( byte ) 0;
            record[offset++] = ( byte ) 0;
        }
        else
        {
            record[offset++] = savedGameMode;
            record[offset++] = ( byte ) savedGameOption;
        }

        if( startMoveOffset > 0 )
        {
            // Saving to record 1 does not replay the moves, so the game stays where writeState
            // rewound it.
            offset = writeState( record, offset, recordId != 1 );
        }

        for( int k = 0; k < moveCount; k++ )
        {
            record[offset++] = ( byte ) ( ( moves[k] & 0xFF ) );
            record[offset++] = ( byte ) ( ( ( moves[k] ) >>> 8 ) & 0xFF );
            record[offset++] = ( byte ) ( ( ( moves[k] ) >>> 16 ) & 0xFF );
            record[offset++] = ( byte ) ( ( ( moves[k] ) >>> 24 ) & 0xFF );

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
}
