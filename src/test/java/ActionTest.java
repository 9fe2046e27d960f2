import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DisplayGraphics;

public class ActionTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start();
  }

  /** The position as the engine keeps it: board, piece lists, castling counts, hash and flags. */
  static String position() throws Exception
  {
    StringBuilder s = new StringBuilder();
    for (String name : new String[] {"board", "boardCopy", "moveCounts", "cellPieceId", "pieceSquares", "capturedCounts",
        "enPassantTarget", "turnParity", "hashKey", "halfmoveClock", "material", "whiteKingSquare", "blackKingSquare",
        "colorToMove", "humanColor"})
    {
      Object v = Emulator.get(name);
      s.append(name).append('=');
      if (v.getClass().isArray())
      {
        for (int k = 0; k < Array.getLength(v); k++)
        {
          s.append(Array.get(v, k)).append(',');
        }
      } else
      {
        s.append(v);
      }
      s.append('\n');
    }
    return s.toString();
  }

  /**
   * A new game from a position given as pairs of square (a1 = 26, b1 = 27, a2 = 38) and piece
   * (white odd: 1 pawn, 3 knight, 5 king, 7 rook, 9 queen, 11 bishop; black the next even code),
   * with the kings on e1 and e8, out of the opening book; leaves the game menu open.
   */
  static void position(int... pieces) throws Exception
  {
    newGame();
    Emulator.press(Emulator.SOFT_RIGHT);
    byte[] board = ((byte[]) Emulator.get("startPosition")).clone();
    for (int square = 26; square < 118; square++)
    {
      board[square] = board[square] == 0 ? 0 : (byte) 13;
    }
    for (int k = 0; k < pieces.length; k += 2)
    {
      board[pieces[k]] = (byte) pieces[k + 1];
    }
    Emulator.call("setupGame", board);
    Emulator.set("bookActive", false);
  }

  /** The board as drawn, once the frames after the last key or move have been painted. */
  static int[] boardPixels() throws Exception
  {
    Thread.sleep(300);
    Image screen = ((DisplayGraphics) Emulator.get("graphics")).getImage();
    int[] rgb = new int[160 * 160];
    screen.getRGB(rgb, 0, 160, 8, 8, 160, 160);
    return rgb;
  }

  static void waitUntil(String what, java.util.concurrent.Callable<Boolean> c, long ms) throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    while (!c.call())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError(what + " (state " + Emulator.i("screenState") + ", moveIndex " + Emulator.i("moveIndex") + ")");
      }
      Thread.sleep(20);
    }
  }

  /** Game menu, New game, OK: a new game against the engine with the human on white. */
  static void newGame() throws Exception
  {
    Emulator.waitFor(5, 10000);
    if (!Emulator.is("menuOpen"))
    {
      Emulator.press(Emulator.SOFT_RIGHT);
    }
    while (Emulator.i("menuIndex") != 0)
    {
      Emulator.press(Emulator.RIGHT);
    }
    while (Emulator.i("itemIndex") != 1)
    {
      Emulator.press(Emulator.DOWN);
    }
    // As if Human vs CPU and White were chosen in the New game menu.
    Emulator.set("gameType", (byte) 0);
    Emulator.set("humanColor", (byte) 0);
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 5000);
    assertFalse(Emulator.is("menuOpen"));
    assertEquals(0, Emulator.i("moveIndex"));
  }
  @Test
  public void aMoveIsTakenBackAndReplayedByKeys() throws Exception
  {
    newGame();
    String before = position();
    int[] screenBefore = boardPixels();
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.SELECT);
    waitUntil("the engine answers", () -> Emulator.i("moveIndex") == 2 && Emulator.i("screenState") == 5, 20000);
    String after = position();
    int[] screenAfter = boardPixels();

    // Take back (key 1) twice, the cursor back on e2: the board as before.
    Emulator.press('1');
    Emulator.waitFor(5, 2000);
    Thread.sleep(1000);
    assertEquals("the engine plays only from the latest position", 1, Emulator.i("moveIndex"));
    Emulator.press('1');
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.DOWN);
    Emulator.waitFor(5, 2000);
    assertEquals(before, position());
    assertArrayEquals(screenBefore, boardPixels());

    // Replay (key 3) twice, the cursor back on e4: the board as after.
    Emulator.press('3');
    Emulator.press('3');
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.UP);
    Emulator.waitFor(5, 2000);
    assertEquals(after, position());
    assertArrayEquals(screenAfter, boardPixels());

    // Take back all and replay all from the Action menu (states 53, 51 and 54, 52).
    Emulator.choose(2, 3);
    waitUntil("all taken back", () -> Emulator.i("moveIndex") == 0 && Emulator.i("screenState") == 5, 3000);
    assertEquals(before, position());
    Emulator.choose(2, 5);
    waitUntil("all replayed", () -> Emulator.i("moveIndex") == 2 && Emulator.i("screenState") == 5, 3000);
    assertEquals(after, position());
  }

  @Test
  public void takeBackAndReplayRestoreEveryPositionExactly() throws Exception
  {
    newGame();
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.set("gameType", (byte) 1);
    // Captures, en passant (e5xd6), promotion with a capture (c7xb8) and castling (black, e8-g8).
    String[] moves = {"e2e4", "g8h6", "e4e5", "d7d5", "e5d6", "g7g6", "d6c7", "f8g7", "c7b8", "e8g8"};
    String[] positions = new String[moves.length + 1];
    positions[0] = position();
    for (int n = 0; n < moves.length; n++)
    {
      Object move = Emulator.call("findMoveByText", moves[n]);
      assertTrue(moves[n], ((String) Emulator.call("moveToText", move)).startsWith(moves[n]));
      Emulator.set("currentMove", move);
      Emulator.set("inputBuffer", moves[n]);
      Emulator.call("playMove");
      positions[n + 1] = position();
    }
    for (int n = moves.length; n > 0; n--)
    {
      Emulator.call("undoMove");
      assertEquals("take back " + moves[n - 1], positions[n - 1], position());
    }
    Emulator.call("undoMove");
    assertEquals(Emulator.call("getText", 1, 81), Emulator.get("statusText"));
    for (int n = 0; n < moves.length; n++)
    {
      Emulator.call("redoMove");
      assertEquals("replay " + moves[n], positions[n + 1], position());
    }
    Emulator.call("redoMove");
    assertEquals(Emulator.call("getText", 1, 82), Emulator.get("statusText"));
    Emulator.call("undoAllMoves");
    assertEquals(positions[0], position());
    Emulator.call("redoAllMoves");
    assertEquals(positions[moves.length], position());
  }

  @Test
  public void quickAdviceBlinksItsMoveAndPutsTheGameBack() throws Exception
  {
    // White: king e1, pawns c2 d2; black: king e8, knights c5 e5. The advice is the fork d2-d4,
    // whose en passant square c2 could take while the move is shown taken back.
    position(30, 5, 40, 1, 41, 1, 114, 6, 76, 4, 78, 4);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor(5, 2000);
    String before = position();
    Emulator.press('7');
    boolean shown = false;
    long end = System.currentTimeMillis() + 15000;
    while (Emulator.i("screenState") != 5 || Emulator.is("adviceMode") || !shown)
    {
      assertTrue("the advice ends", System.currentTimeMillis() < end);
      shown |= Emulator.i("screenState") == 6 && Emulator.i("blinkStep") == 5;
      Thread.sleep(5);
    }
    assertEquals("d2d4", Emulator.call("moveToText", Emulator.get("currentMove")));
    assertEquals(before, position());
    Thread.sleep(500);
    assertEquals("the engine does not move for you", 0, Emulator.i("moveIndex"));
  }

  @Test
  public void switchSidesHandsTheEngineTheSideYouLeft() throws Exception
  {
    newGame();
    Emulator.choose(2, 6);
    waitUntil("the engine plays white", () -> Emulator.i("moveIndex") == 1 && Emulator.i("screenState") == 5, 20000);
    assertEquals(1, Emulator.i("humanColor"));
    assertEquals(1, Emulator.i("colorToMove"));
    Thread.sleep(500);
    assertEquals(1, Emulator.i("moveIndex"));
  }

  /** A new game, e2-e4 by keys, and the engine thinking out of the book and deeper than the skill levels go. */
  static void engineThinks() throws Exception
  {
    newGame();
    Emulator.set("bookActive", false);
    Emulator.set("searchLevel", 8);
    Emulator.set("timeLimit", 100);
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.SELECT);
    waitUntil("the engine thinks", () -> Emulator.is("searching"), 5000);
  }

  @Test
  public void forceMoveTheMenuAndTakeBackAnswerWhileTheEngineThinks() throws Exception
  {
    engineThinks();
    Emulator.press('9');
    waitUntil("the engine moves at once", () -> Emulator.i("moveIndex") == 2, 1000);
    assertTrue("stopped before the last depth", Emulator.i("iterationDepth") <= 8);

    // d2-d4; the menu opens over the search, which waits under it.
    Emulator.waitFor(5, 2000);
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.SELECT);
    waitUntil("the engine thinks", () -> Emulator.is("searching"), 5000);
    assertEquals(3, Emulator.i("moveIndex"));
    Emulator.press(Emulator.SOFT_RIGHT);
    waitUntil("the menu is drawn", () -> Emulator.is("menuPainted") && !Emulator.is("needsRedraw"), 2000);
    Thread.sleep(1000);
    assertTrue(Emulator.is("searching"));
    assertEquals(3, Emulator.i("moveIndex"));
    Emulator.press(Emulator.SOFT_RIGHT);
    assertFalse(Emulator.is("menuOpen"));

    // Take back (key 1) stops the search from the key's thread: no deadlock.
    assertTrue(Emulator.is("searching"));
    Emulator.press('1');
    waitUntil("the move is taken back", () -> Emulator.i("moveIndex") == 2 && Emulator.i("screenState") == 5, 2000);
    assertEquals(0, Emulator.i("colorToMove"));
    assertFalse(Emulator.is("searching"));
  }

  @Test
  public void saveLoadDeleteAndClassicGamesOpenWhileTheEngineThinksAndTheGameGoesOn() throws Exception
  {
    engineThinks();
    // Save game under the offered name; the engine thinks again.
    Emulator.choose(0, 4);
    Emulator.waitFor(20, 3000);
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.SELECT);
    waitUntil("the engine thinks again", () -> Emulator.is("searching"), 8000);
    // Load game, Delete game and Classic games: the list, back, the menu closed, and the engine thinks again.
    int[][] lists = {{5, 18}, {6, 24}, {3, 18}};
    for (int[] list : lists)
    {
      Emulator.choose(0, list[0]);
      Emulator.waitFor(list[1], 3000);
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.press(Emulator.SOFT_RIGHT);
      waitUntil("the engine thinks again after list " + list[0], () -> Emulator.is("searching"), 3000);
    }
    Emulator.press('9');
    waitUntil("the engine moves", () -> Emulator.i("moveIndex") == 2, 3000);
  }

  /** The game menu, right to menu 4, its opening-hints item switched by a side key, and select. */
  static void switchHints() throws Exception
  {
    Emulator.press(Emulator.SOFT_RIGHT);
    while (Emulator.i("menuIndex") != 4)
    {
      Emulator.press(Emulator.RIGHT);
    }
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.SELECT);
  }

  @Test
  public void hintsSwitchedOnWhileTheEngineThinksShowTheirPage() throws Exception
  {
    engineThinks();
    switchHints();
    Emulator.waitFor(43, 3000);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 3000);
    assertTrue(Emulator.is("searching"));
    // Off again, for the other tests' new games.
    switchHints();
    assertFalse(Emulator.is("hintsEnabled"));
  }

  /** Action menu, Offer draw: the engine weighs it in state 46. */
  static void offerDraw() throws Exception
  {
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.UP);
    assertEquals(8, Emulator.i("itemIndex"));
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(46, 2000);
  }

  @Test
  public void anOfferedDrawIsRefusedInAWonPositionAndAcceptedInALostOne() throws Exception
  {
    // White: king e1, bishop f1, pawns d2 e2 f2; black: king e8, queen d8, rook a8, mate in one.
    position(30, 5, 31, 11, 41, 1, 42, 1, 43, 1, 114, 6, 113, 10, 110, 8);
    offerDraw();
    Emulator.waitFor(11, 20000);
    assertEquals(Emulator.call("getText", 1, 67), Emulator.get("statusText"));
    Emulator.waitFor(5, 5000);
    // The game goes on: e2-e3 is answered.
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.SELECT);
    waitUntil("the engine answers", () -> Emulator.i("moveIndex") == 2, 20000);
    assertEquals(0, Emulator.i("resultCode"));

    // White: king e1, queen d1, rook a1; black: king e8.
    position(30, 5, 29, 9, 26, 7, 114, 6);
    offerDraw();
    Emulator.waitFor(7, 20000);
    assertEquals(Emulator.call("getText", 1, 66), Emulator.get("statusText"));
    assertEquals(7, Emulator.i("resultCode"));
    Emulator.waitFor(5, 5000);
    assertTrue("the game is over", Emulator.is("gameFinished"));
  }

  @Test
  public void theEnginePlayingWhiteAQueenDownAcceptsADrawOfferedByBlack() throws Exception
  {
    // White: king e1, knight b1, pawns a2 b2 c2; black the same, on the eighth and seventh ranks,
    // and a queen: d8 for black (accepted), d1 for white (refused). The engine moves first.
    int[] sides = {113, 10, 29, 9};
    int[] answers = {66, 67};
    for (int k = 0; k < 2; k++)
    {
      position(30, 5, 27, 3, 38, 1, 39, 1, 40, 1, 114, 6, 111, 4, 98, 2, 99, 2, 100, 2, sides[2 * k], sides[2 * k + 1]);
      Emulator.set("humanColor", (byte) 1);
      Emulator.press(Emulator.SOFT_RIGHT);
      waitUntil("the engine moves", () -> Emulator.i("moveIndex") == 1 && Emulator.i("screenState") == 5, 20000);
      Emulator.press(Emulator.SOFT_RIGHT);
      offerDraw();
      waitUntil("the offer is answered", () -> Emulator.i("screenState") == 7 || Emulator.i("screenState") == 11, 20000);
      assertEquals(Emulator.call("getText", 1, answers[k]), Emulator.get("statusText"));
      Emulator.waitFor(5, 5000);
    }
  }
}
