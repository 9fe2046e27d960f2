import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start();
  }

  @Test
  public void aMoveByKeysIsAnsweredByTheEngineWithTheClocksRunning() throws Exception
  {
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor(5, 2000);
    assertEquals(52, Emulator.i("cursorSquare"));
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.SELECT);
    waitMoves(2);
    assertEquals(2, Emulator.i("moveIndex"));
    assertEquals(0, Emulator.i("colorToMove"));
    // The engine's reply, as the status bar shows it ("e7-e5"), was one of Black's legal moves.
    assertTrue(((String) Emulator.get("blackMoveText")).matches("[a-h][78][-x][a-h][56].*"));
    assertTrue(((Long) Emulator.get("blackTime")).longValue() > 0);
  }

  /** Board index of a square such as "e1". */
  static int sq(String s, int i)
  {
    return 12 * (s.charAt(i + 1) - '1' + 2) + s.charAt(i) - 'a' + 2;
  }

  static byte at(String s) throws Exception
  {
    return ((byte[]) Emulator.get("board"))[sq(s, 0)];
  }

  /**
   * Stops the game loop, sets up pieces ("Ke1 ra8", capitals white; null: the start position) and the side to move,
   * and goes back to the board.
   */
  static void position(String pieces, int gameType, int toMove) throws Exception
  {
    // As the game's own handlers do, stop a search and drop an engine move not yet played.
    Emulator.set("paused", true);
    Thread.sleep(100);
    Emulator.call("stopSearch");
    Thread.sleep(100);
    Emulator.set("engineMoveReady", false);
    byte[] b = pieces == null ? (byte[]) Emulator.get("startPosition") : new byte[144];
    for (int i = 26; i < 118 && pieces != null; i++)
    {
      b[i] = (byte) ((i - 2) % 12 < 8 ? 13 : 0);
    }
    for (String p : pieces == null ? new String[0] : pieces.split(" "))
    {
      char c = p.charAt(0);
      b[sq(p, 1)] = (byte) (2 * "PNKRQB".indexOf(Character.toUpperCase(c)) + (Character.isUpperCase(c) ? 1 : 2));
    }
    Emulator.set("gameType", (byte) gameType);
    Emulator.set("humanColor", (byte) 0);
    Emulator.call("setupGame", b);
    for (int i = 26; i < 118; i++)
    {
      if (b[i] == 5 || b[i] == 6)
      {
        Emulator.set(b[i] == 5 ? "whiteKingSquare" : "blackKingSquare", i);
      }
    }
    Emulator.set("turnParity", 1 - toMove);
    Emulator.set("colorToMove", (byte) toMove);
    Emulator.call("collectLegalMoves", false);
    Emulator.set("menuOpen", false);
    Emulator.set("tickerActive", false);
    Emulator.set("screenState", 4);
    Emulator.set("paused", false);
    for (int k = 0; k < 200 && Emulator.i("screenState") == 4; k++)
    {
      Thread.sleep(10);
    }
  }

  /** Moves the cursor to each square of a move ("e2e4") and selects it. */
  static void move(String m) throws Exception
  {
    for (int i = 0; i < 4; i += 2)
    {
      Emulator.set("cursorSquare", m.charAt(i) - 'a' + 8 * ('8' - m.charAt(i + 1)));
      Emulator.press(Emulator.SELECT);
    }
  }

  static void waitMoves(int n) throws Exception
  {
    for (int k = 0; k < 300 && Emulator.i("moveIndex") < n; k++)
    {
      Thread.sleep(50);
    }
  }

  /** Waits for a message state (7 result, 11 note), checks its text and that its bar is on the screen. */
  static void shows(int state, String text) throws Exception
  {
    Emulator.waitFor(state, 5000);
    assertEquals(text, Emulator.get("statusText"));
    // paintedState is set as the frame starts; the bar is read once it has been drawn.
    Thread.sleep(200);
    Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
    Object screen = display.getClass().getMethod("getDisplayImage").invoke(display);
    int[] pixel = new int[1];
    screen.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
        .invoke(screen, pixel, 0, 1, 2, 88, 1, 1);
    // The bar is dark blue over a greyed board.
    assertTrue((pixel[0] & 0xFF) > 0x80 && (pixel[0] >> 16 & 0xFF) < 0x20);
  }

  @Test
  public void bookRepliesFollowTheLineAndItsNameRunsInTheTicker() throws Exception
  {
    position(null, 0, 0);
    // Seeded so that the engine picks the fourth line left after 1. e4, the Sicilian.
    ((java.util.Random) Emulator.get("random")).setSeed(1);
    move("e2e4");
    waitMoves(2);
    assertEquals("c7-c5", Emulator.get("blackMoveText"));
    for (int k = 0; k < 100 && !Emulator.is("tickerActive"); k++)
    {
      Thread.sleep(10);
    }
    assertEquals("Sicilian Defence", Emulator.get("tickerMessage"));
    for (int k = 0; k < 100 && Emulator.i("tickerScroll") < 12; k++)
    {
      Thread.sleep(10);
    }
    assertTrue(Emulator.i("tickerScroll") >= 12);
    move("g1f3");
    waitMoves(4);
    assertEquals("d7-d6", Emulator.get("blackMoveText"));
    assertEquals(8, Emulator.i("bookIndex"));
  }

  @Test
  public void aPickedUpPieceRanksItsBookMovesByHowOftenTheyArePlayed() throws Exception
  {
    // After 1. e4 the book goes on with e7-e5 in three lines and e7-e6 in one.
    position(null, 1, 0);
    move("e2e4");
    waitMoves(1);
    Emulator.set("cursorSquare", 12);
    Emulator.press(Emulator.SELECT);
    assertEquals(3, Emulator.i("toCountFirst"));
    assertEquals(1, Emulator.i("toCountSecond"));
    assertEquals(-1, Emulator.i("toCountThird"));
    Emulator.press(Emulator.SELECT);
  }

  @Test
  public void castlingIsRefusedThroughCheckAndMovesTheRook() throws Exception
  {
    position("Ke1 Ra1 Rh1 ke8 rf8 ph7", 0, 0);
    move("e1g1");
    shows(11, "Illegal move");
    Emulator.waitFor(5, 3000);
    // Quick advice after a refused move must leave the next refusal alone.
    Emulator.press('7');
    for (int k = 0; k < 200 && (Emulator.is("adviceMode") || Emulator.i("screenState") != 5); k++)
    {
      Thread.sleep(50);
    }
    move("e1g1");
    shows(11, "Illegal move");
    Emulator.waitFor(5, 3000);
    assertEquals(5, at("e1"));
    move("e1c1");
    waitMoves(1);
    assertEquals(5, at("c1"));
    assertEquals(7, at("d1"));
    assertEquals(13, at("a1"));
  }

  @Test
  public void enPassantTakesThePawnThatPassedInHumanVersusHuman() throws Exception
  {
    position("Ke1 Pe5 ke8 pd7", 1, 0);
    move("e1d1");
    move("d7d5");
    move("e5d6");
    waitMoves(3);
    assertEquals(1, at("d6"));
    assertEquals(13, at("d5"));
  }

  @Test
  public void everyEndIsShownAfterTheMoveThatMakesItAndTheGameStops() throws Exception
  {
    String[][] ends = {
        {"Kg1 Ra1 Pf2 Pg2 Ph2 kg8 pf7 pg7 ph7", "a1a8", "Black is mated"},
        {"Kf7 Qc6 kh8", "c6g6", "Stalemate"},
        {"Ke1 Ra1 ke8", "a1a2", "Draw by 50 moves"},
        {"Ke1 Bc1 ke8 nd2", "c1d2", "Not enough material"}};
    for (String[] end : ends)
    {
      position(end[0], 0, 0);
      Emulator.set("halfmoveClock", 100);
      move(end[1]);
      shows(7, end[2]);
    }
    Emulator.waitFor(5, 6000);
    assertTrue(Emulator.is("gameOver"));
    move("e1e2");
    Thread.sleep(1000);
    assertEquals(1, Emulator.i("moveIndex"));
    assertEquals(5, at("e1"));
  }

  @Test
  public void newGameAsBlackAtTheLowestLevelLetsTheEngineOpenAtRandom() throws Exception
  {
    Emulator.waitFor(5, 3000);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.DOWN);
    for (int n = 0; n < 3; n++)
    {
      Emulator.press(Emulator.LEFT);
    }
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.SOFT_LEFT);
    waitMoves(1);
    assertEquals(1, Emulator.i("moveIndex"));
    assertEquals(1, Emulator.i("humanColor"));
    assertEquals(1, Emulator.i("colorToMove"));
    assertEquals(0, Emulator.i("searchLevel"));
    assertEquals(5, Emulator.i("timeLimit"));
  }

  @Test
  public void promotionByKeysPlaysTheChosenPieceAndShowsCheck() throws Exception
  {
    position("Ke1 Pa7 kh8", 0, 0);
    move("a7a8");
    Emulator.waitFor(9, 2000);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.SELECT);
    shows(11, "Check!");
    assertEquals(7, at("a8"));
    waitMoves(2);
  }

  @Test
  public void repetitionEndsAHumanVersusHumanGameOnTheThirdTime() throws Exception
  {
    Emulator.waitFor(5, 3000);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.SOFT_LEFT);
    Emulator.waitFor(5, 5000);
    String[] moves = {"g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1", "f6g8"};
    for (int n = 0; n < moves.length; n++)
    {
      assertEquals(0, Emulator.i("resultCode"));
      move(moves[n]);
      waitMoves(n + 1);
    }
    shows(7, "Draw by repetition");
  }

  @Test
  public void theEngineFacingMateAfterARandomMovePlaysALegalMove() throws Exception
  {
    // The random mover's only legal move is the third it generates.
    Emulator.set("searchLevel", 0);
    position("Kg6 Rb1 kh8", 0, 1);
    waitMoves(1);
    assertEquals("h8-g8", Emulator.get("blackMoveText"));
    // Here every move allows a mate, and the third generated, Kg7, is illegal.
    Emulator.set("searchLevel", 2);
    position("Kg6 Rb1 kh8 pa7", 0, 1);
    waitMoves(1);
    assertTrue(java.util.Arrays.asList("a7-a6", "a7-a5", "h8-g8").contains(Emulator.get("blackMoveText")));
    // With 100 legal moves and more, the random mover stops at the hundredth and plays one move.
    Emulator.set("searchLevel", 0);
    String pieces = "Kh1 ka8 qd4 qe6 qb3 qf2 qc7";
    position(pieces, 0, 1);
    assertTrue(Emulator.i("legalMoveCount") >= 100);
    waitMoves(1);
    String played = (String) Emulator.get("blackMoveText");
    int left = 0;
    for (String p : pieces.split(" "))
    {
      left += at(p.substring(1)) == 13 ? 1 : 0;
    }
    assertEquals(played, 1, left);
    assertEquals(played, 13, at(played.substring(0, 2)));
    assertTrue(played, at(played.substring(3, 5)) != 13);
  }

  @Test
  public void theEngineFindsAMateInOne() throws Exception
  {
    Emulator.set("searchLevel", 2);
    Emulator.set("timeLimit", 10);
    position("Kh1 Pg2 Ph2 kg8 ra8 pf7 pg7 ph7", 0, 1);
    shows(7, "White is mated");
    assertEquals(8, at("a1"));
  }
}
