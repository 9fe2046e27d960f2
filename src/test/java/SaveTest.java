/*
 * Drives saving, listing, loading, deleting and quitting through the emulator's keys and menus,
 * and also by calling the game's own methods. The methods run in name order, and each one starts
 * from the records and game state that the one before it left. game() flattens everything a load
 * must restore into one string, so a save followed by a load can be checked with a single
 * equality. The helpers find a saved record's id by its name, read the per-kind record counts and
 * fetch texts from string pack 1 to compare with the status bar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start();
  }
  static String name(int slot) throws Exception
  {
    // Record names are stored as fixed byte arrays, so trimming strips the padding and lets the
    // name compare with the text that was typed.
    return new String(((byte[][]) Emulator.get("recordNames"))[slot]).trim();
  }

  static void press(String keys) throws Exception
  {
    // Each character is sent as its own key press, so "22333" presses key 2 twice and then key 3
    // three times.
    for (char c : keys.toCharArray())
    {
      Emulator.press(c);
    }
  }

  /** What a game restores: position, moves and clocks, settings and the castling and king state. */
  static String game() throws Exception
  {
    // Only the first lastMoveCount entries of gameMoves and moveTimes are compared, so leftovers
    // past the played moves cannot make two equal games differ.
    int n = Emulator.i("lastMoveCount");
    StringBuilder s = new StringBuilder();
    for (String f : new String[] {"lastMoveCount", "moveIndex", "historyBase", "colorToMove", "humanColor", "gameType",
        "searchLevel", "timeLimit", "opponentLevel", "levelOdd", "whiteCastled", "blackCastled", "whiteKingSquare",
        "blackKingSquare", "whiteTimeOffset", "blackTimeOffset", "halfmoveClock"})
    {
      s.append(f).append('=').append(Emulator.get(f)).append(' ');
    }
    s.append(Arrays.toString((byte[]) Emulator.get("board")));
    s.append(Arrays.toString((int[]) Emulator.get("capturedCounts")));
    s.append(Arrays.toString((int[]) Emulator.get("moveCounts")));
    s.append(Arrays.toString(Arrays.copyOf((int[]) Emulator.get("gameMoves"), n)));
    s.append(Arrays.toString(Arrays.copyOf((int[]) Emulator.get("moveTimes"), n)));
    return s.toString();
  }

  static int save(String name) throws Exception
  {
    // After a successful save, the record's slot is found by scanning the stored names, and the id
    // kept at that slot is what loadGame takes.
    assertTrue((Boolean) Emulator.call("saveGame", true, 0, name));
    int slot = 0;
    while (!name(slot).equals(name))
    {
      slot++;
    }
    return ((int[]) Emulator.get("recordIds"))[slot];
  }

  static int count(int kind) throws Exception
  {
    return ((int[]) Emulator.get("recordCounts"))[kind];
  }

  static Object text(int id) throws Exception
  {
    // Texts are fetched from pack 1 by id so that status messages can be compared with what the
    // game shows.
    return Emulator.call("getText", 1, id);
  }

  @Test
  public void a_savesUnderATypedNameLoadsAndDeletesByKeys() throws Exception
  {
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor(5, 2000);
    // Selecting e2, moving up twice and selecting again plays e2-e4. The loop then waits until the
    // engine's reply makes two moves and the board screen is back.
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.SELECT);
    for (int n = 0; n < 300 && (Emulator.i("moveIndex") < 2 || Emulator.i("screenState") != 5); n++)
    {
      Thread.sleep(50);
    }

    // Menu item 4 is Save game, and state 20 is its name field, which offers the next free name.
    Emulator.choose(0, 4);
    Emulator.waitFor(20, 3000);
    assertEquals("Game.1", Emulator.get("currentText"));
    // Select edits the name: the right soft key rubs out, 2 2 gives B and 3 3 3 gives F.
    Emulator.press(Emulator.SELECT);
    // Six rub-outs clear the six characters of "Game.1".
    for (int n = 0; n < 6; n++)
    {
      Emulator.press(Emulator.SOFT_RIGHT);
    }
    press("22333");
    assertEquals("BF", Emulator.get("currentText"));
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(11, 5000);
    assertEquals(text(8), Emulator.get("statusText"));
    Emulator.waitFor(5, 5000);
    // Listed and counted: start-up gave record 1, the quick-save slot the lists leave out.
    assertEquals(1, count(1));
    assertEquals("BF", name(0));
    String saved = game();

    // A new game clears the moves first, so the later equality shows the load itself brought them
    // back.
    Emulator.choose(0, 1);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 3000);
    assertEquals(0, Emulator.i("lastMoveCount"));

    Emulator.choose(0, 5);
    Emulator.waitFor(18, 3000);
    assertEquals(2, Emulator.i("entryCount"));
    // The two list entries can appear in either order, so the cursor moves down only when BF is
    // the second entry.
    if (!name(1).equals("BF"))
    {
      assertEquals("BF", name(0));
    }
    else
    {
      Emulator.press(Emulator.DOWN);
    }
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 5000);
    assertEquals(saved, game());

    // Item 6 deletes a record: the first Select picks the entry in state 24, and the second
    // confirms it in state 26.
    Emulator.choose(0, 6);
    Emulator.waitFor(24, 3000);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(26, 3000);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(11, 3000);
    assertEquals(text(10), Emulator.get("statusText"));
    Emulator.waitFor(5, 5000);
    assertEquals(0, count(3));
    assertEquals(1, count(0));
  }

  @Test
  public void b_theNameFieldHoldsFifteenLettersAndTenGamesAtMostWhileOverwritingStillWorks() throws Exception
  {
    Emulator.choose(0, 4);
    Emulator.waitFor(20, 3000);
    Emulator.press(Emulator.SELECT);
    for (int n = 0; n < 6; n++)
    {
      Emulator.press(Emulator.SOFT_RIGHT);
    }
    // A sixteenth letter is refused; the fifteenth still cycles through its key's letters.
    press("232323232323232" + "3" + "2");
    // The fifteen presses alternate 2 and 3, giving A D ... A. The following 3 would start a
    // sixteenth letter and is refused, and the final 2 presses the same key again, turning the
    // fifteenth letter from A into B.
    assertEquals("ADADADADADADADB", Emulator.get("currentText"));
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 8000);
    assertEquals(1, count(1));
    assertEquals("ADADADADADADADB", name(0));
    assertEquals(Emulator.i("timeLimit"), ((int[]) Emulator.get("recordTimeLimits"))[0]);
    // The stored move count of 2 is the e2-e4 and the engine's reply played in the first test.
    assertEquals(2, ((int[]) Emulator.get("recordMoveCounts"))[0]);

    // Saving nine more games brings the total to ten, the most the name field's limit allows.
    for (int n = 1; n <= 9; n++)
    {
      save("Game." + n);
    }
    assertEquals(10, count(1));
    // The eleventh game is refused with text 92, under the next free name.
    Emulator.choose(0, 4);
    Emulator.waitFor(20, 3000);
    // Game.1 to Game.9 are taken, so the next free name offered is Game.10.
    assertEquals("Game.10", Emulator.get("currentText"));
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(11, 3000);
    assertEquals(text(92), Emulator.get("statusText"));
    Emulator.waitFor(5, 8000);
    assertEquals(10, count(1));

    // A typed name that is stored asks to overwrite it, which the limit allows.
    Emulator.choose(0, 4);
    Emulator.waitFor(20, 3000);
    Emulator.press(Emulator.SELECT);
    // One rub-out turns "Game.10" into "Game.1", a stored name, so state 22 asks to overwrite it.
    // Confirming replaces that record and leaves the count at ten.
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(22, 3000);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(11, 3000);
    assertEquals(text(8), Emulator.get("statusText"));
    Emulator.waitFor(5, 8000);
    assertEquals(10, count(1));
  }

  @Test
  public void ba_aGameSavedBeforeItsFirstMoveLoadsWithNothingReplayedOrSaid() throws Exception
  {
    // The quick save that start-up made, record 1.
    Emulator.choose(0, 5);
    Emulator.waitFor(18, 3000);
    // The list is walked until the cursor rests on record id 1, with at most 12 presses.
    for (int n = 0; n < 12 && ((int[]) Emulator.get("recordIds"))[Emulator.i("pageOffset") + Emulator.i("cursorOffset")] != 1; n++)
    {
      Emulator.press(Emulator.DOWN);
    }
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 5000);
    assertEquals(0, Emulator.i("lastMoveCount"));
    // Text 82 is not expected after loading a game that has no moves.
    assertNotEquals(text(82), Emulator.get("statusText"));
  }

  @Test
  public void c_aRecordReadsBackWithCapturesCastlingPromotionAndItsStartBlock() throws Exception
  {
    // Two players on one phone, the game thread held, the moves played by the game's own methods.
    Emulator.set("paused", true);
    Thread.sleep(200);
    while (count(3) > 0)
    {
      // The first listed id is deleted again and again until count(3) reaches 0.
      Emulator.call("deleteRecord", ((int[]) Emulator.get("recordIds"))[0]);
    }
    Emulator.set("gameType", (byte) 1);
    Emulator.call("setupGame", Emulator.get("startPosition"));
    // The line covers captures, a promotion to a queen on g8, White castling short and Black
    // castling long.
    for (String m : "e2e4 f7f5 e4f5 g7g6 f5g6 g8f6 g6h7 h8g8 h7g8q f6g8 g1f3 d7d6 f1e2 c8e6 e1g1 d8d7 d2d3 b8c6 b1c3 e8c8 a2a3 a7a6".split(" "))
    {
      Object move = Emulator.call("findMoveByText", m);
      Field from = move.getClass().getDeclaredField("from");
      from.setAccessible(true);
      // A zero from square means findMoveByText matched no legal move.
      assertNotEquals(m, 0, from.getByte(move));
      Emulator.set("currentMove", move);
      Emulator.set("inputBuffer", m);
      Emulator.call("playMove");
    }
    String played = game();
    int id = save("Played");
    // Saving must leave the game state unchanged, or the later load comparisons would measure a
    // different game.
    assertEquals(played, game());
    // A game past 1000 moves keeps its oldest position in a start block: drop 20 moves to make one.
    Emulator.call("shiftHistory");
    String shifted = game();
    int shiftedId = save("Shifted");
    assertEquals(shifted, game());

    // Loading each id in turn gives back its own dump, so the two records are stored apart and
    // neither overwrites the other.
    Emulator.call("loadGame", id);
    assertEquals(played, game());
    Emulator.call("loadGame", shiftedId);
    assertEquals(shifted, game());
  }

  @Test
  public void d_quittingKeepsTheGameInRecordOne() throws Exception
  {
    String kept = game();
    // The game thread is let run again so that Quit (item 7) can be picked from the menu. The loop
    // then waits up to two seconds for running to turn false.
    Emulator.set("paused", false);
    Emulator.waitFor(5, 3000);
    Emulator.choose(0, 7);
    for (int n = 0; n < 100 && Emulator.is("running"); n++)
    {
      Thread.sleep(20);
    }
    // Resetting to the start position first means that the equality can only hold if loading
    // record 1 restored the game kept at quit.
    Emulator.call("setupGame", Emulator.get("startPosition"));
    Emulator.call("loadGame", 1);
    assertEquals(kept, game());
  }
}
