import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Classic games: chosen, read and replayed by keys; their moves and texts as the game takes them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicGamesTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start();
  }

  /** Width in pixels of a line as the description font measures it. */
  static int width(String line) throws Exception
  {
    Object font = Emulator.get("smallFont");
    Method measure = font.getClass().getDeclaredMethod("UpdateStringSize", String.class);
    measure.setAccessible(true);
    measure.invoke(font, line);
    Field w = font.getClass().getDeclaredField("_text_w");
    w.setAccessible(true);
    return w.getInt(null);
  }

  static void keys(int key, int times) throws Exception
  {
    for (int n = 0; n < times; n++)
    {
      Emulator.press(key);
    }
  }

  /** Waits until the given state is drawn with the given number of moves made. */
  static void at(int state, int moves) throws Exception
  {
    for (int n = 0; n < 200 && (Emulator.i("moveIndex") != moves || Emulator.i("screenState") != state || Emulator.i("paintedState") != state); n++)
    {
      Thread.sleep(50);
    }
    assertEquals("moves", moves, Emulator.i("moveIndex"));
    Emulator.waitFor(state, 10);
  }

  /** The game menu, Classic games: the list. */
  static void list() throws Exception
  {
    Emulator.press(Emulator.SOFT_RIGHT);
    keys(Emulator.DOWN, 3);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(18, 3000);
  }

  static String text(int id) throws Exception
  {
    return (String) Emulator.call("getText", 1, id);
  }

  @Test
  public void aClassicGameIsChosenReadAndReplayedByKeysAndLeftByLoadingAGame() throws Exception
  {
    // A saved game to load at the end: Save game, the proposed name, OK.
    keys(Emulator.DOWN, 4);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(20, 3000);
    keys(Emulator.SELECT, 2);
    at(5, 0);

    // Classic games: the list, the first game's details and its two description pages.
    list();
    assertTrue(Emulator.is("classicMode"));
    assertEquals(4, Emulator.i("entryCount"));
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(36, 5000);
    assertEquals(2, Emulator.i("textPageCount"));
    int[] pages = {0, 1, 0};
    int[] steps = {Emulator.SOFT_RIGHT, '3', '1'};
    for (int k = 0; k < 3; k++)
    {
      Emulator.press(steps[k]);
      Emulator.waitFor(37, 2000);
      assertEquals(pages[k], Emulator.i("textPage"));
    }
    Emulator.press(Emulator.SOFT_LEFT);
    Emulator.waitFor(36, 2000);
    keys(Emulator.SOFT_RIGHT, 3);
    at(5, 0);

    // Replay with 3: each note shows at its move; back out of the first one takes its move back.
    int last = Emulator.i("lastMoveCount");
    short[] noteKeys = (short[]) Emulator.get("noteDepths");
    byte[][] notes = (byte[][]) Emulator.get("noteTexts");
    boolean backedOut = false;
    for (int ply = 0; ply < last; ply++)
    {
      Emulator.press('3');
      int note = -1;
      for (int i = 0; i < noteKeys.length; i++)
      {
        note = noteKeys[i] == ply ? i : note;
      }
      if (note < 0)
      {
        at(5, ply + 1);
        continue;
      }
      // The mating move shows its result first.
      at(38, ply + 1);
      assertEquals(new String(notes[note]), new String((byte[]) Emulator.call("currentNote")));
      if (!backedOut)
      {
        backedOut = true;
        Emulator.press(Emulator.SOFT_LEFT);
        at(5, ply);
        Emulator.press('3');
        at(38, ply + 1);
      }
      Emulator.press(Emulator.SOFT_RIGHT);
      at(5, ply + 1);
    }
    assertTrue(backedOut);
    Emulator.press('3');
    at(11, last);
    assertEquals(text(82), Emulator.get("statusText"));
    at(5, last);
    for (int ply = last - 1; ply >= 0; ply--)
    {
      Emulator.press('1');
      at(5, ply);
    }
    Emulator.press('1');
    at(11, 0);
    assertEquals(text(81), Emulator.get("statusText"));
    at(5, 0);

    // All moves with 9 (the last note shows) and back with 7.
    Emulator.press('9');
    at(38, last);
    Emulator.press(Emulator.SOFT_RIGHT);
    at(5, last);
    Emulator.press('7');
    at(5, 0);

    // 0 plays the moves one by one and pauses.
    Emulator.press('0');
    at(5, 1);
    Emulator.press('0');
    assertFalse(Emulator.is("autoPlay"));
    Thread.sleep(2000);
    assertEquals(1, Emulator.i("moveIndex"));

    // The menus keep Save, quick advice, switch sides, force move and draw offer disabled.
    Emulator.press(Emulator.SOFT_RIGHT);
    boolean[][] disabled = (boolean[][]) Emulator.get("menuDisabled");
    assertTrue(disabled[0][4]);
    Emulator.press(Emulator.RIGHT);
    assertEquals(2, Emulator.i("menuIndex"));
    assertEquals("[false, true, false, false, false, false, true, true, true]", java.util.Arrays.toString(disabled[2]));
    Emulator.press(Emulator.LEFT);

    // Load game lists the saved games and loads one as a normal game.
    keys(Emulator.DOWN, 4);
    assertEquals(5, Emulator.i("itemIndex"));
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(18, 3000);
    assertFalse(Emulator.is("classicMode"));
    // The saved game and the quick-save slot, record 1.
    assertEquals(2, Emulator.i("entryCount"));
    Emulator.press(Emulator.SELECT);
    at(5, 0);
    assertFalse(Emulator.is("classicMode"));
    assertEquals(0, Emulator.i("lastMoveCount"));
  }

  @Test
  public void backFromTheListLeavesTheGameInPlay() throws Exception
  {
    list();
    keys(Emulator.SOFT_RIGHT, 2);
    assertFalse(Emulator.is("classicMode"));
    PlayTest.move("e2e4");
    at(5, 2);
  }

  @Test
  public void deleteGameInClassicModeListsTheSavedGames() throws Exception
  {
    // The first classic game, its details left for the board.
    list();
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(36, 5000);
    Emulator.press(Emulator.SOFT_LEFT);
    at(5, 0);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertTrue(Emulator.is("classicMode"));
    // Save is disabled in this mode, so the fifth step down is Delete game.
    keys(Emulator.DOWN, 5);
    assertEquals(6, Emulator.i("itemIndex"));
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(24, 3000);
    assertFalse(Emulator.is("classicMode"));
    assertEquals(((int[]) Emulator.get("recordCounts"))[3], Emulator.i("entryCount"));
  }

  @Test
  public void everyClassicGameIsLegalMoveByMoveThroughTheGamesOwnMoveCodeAndEndsInMate() throws Exception
  {
    // The game loop stays out of the way while the games are stepped from here.
    Emulator.set("paused", true);
    Thread.sleep(200);
    try
    {
      Emulator.call("loadClassicGames");
      int games = Emulator.i("classicGameCount");
      assertEquals(4, games);
      for (int g = 0; g < games; g++)
      {
        Emulator.call("loadClassicGame", g);
        int moves = Emulator.i("lastMoveCount");
        int[] packed = ((int[]) Emulator.get("gameMoves")).clone();
        Emulator.call("collectLegalMoves", false);
        for (int ply = 0; ply < moves; ply++)
        {
          int[] legal = (int[]) Emulator.get("legalMoves");
          boolean found = false;
          for (int k = 0; k < Emulator.i("legalMoveCount"); k++)
          {
            // From, to, captured piece and promotion / en passant: what redoMove hands makeMove.
            found |= (legal[k] & 0xFFFFFF) == (packed[ply] & 0xFFFFFF);
          }
          assertTrue("game " + g + " ply " + ply + " move " + Integer.toHexString(packed[ply]), found);
          Emulator.call("redoMove");
          assertEquals(ply + 1, Emulator.i("moveIndex"));
          // redoMove's status check: no result before the last move, which mates.
          int result = Emulator.i("resultCode");
          assertTrue("game " + g + " ply " + ply + " result " + result, ply + 1 < moves ? result == 0 : result == 2 || result == 3);
        }
      }
    }
    finally
    {
      Emulator.set("paused", false);
    }
  }

  /** Checks the lines and pages of a text that wrapText has broken, and returns its pages. */
  static String[] wrapped(byte[] text) throws Exception
  {
    String all = new String(text, "ISO-8859-1");
    String[] pages = all.split("\\$", -1);
    assertEquals(all, pages.length, ((Integer) Emulator.call("countSegments", text)).intValue());
    for (int p = 0; p < pages.length; p++)
    {
      String[] lines = pages[p].split("\n", -1);
      // Nine lines a page (16 px apart from y 40 to 183); a last line alone stays on its page.
      assertTrue(all, p == pages.length - 1 ? lines.length <= 10 : lines.length == 9);
      for (int k = 0; k < lines.length; k++)
      {
        assertTrue(lines[k], width(lines[k]) <= 166);
        String next = k + 1 < lines.length ? lines[k + 1] : p + 1 < pages.length ? pages[p + 1] : null;
        assertTrue(lines[k], next == null || width(lines[k] + " " + next.split("[ \n]")[0]) > 166);
      }
    }
    return pages;
  }

  @Test
  public void wrappingKeepsEveryLineWithin166PxAndSplitsPagesAtDollar() throws Exception
  {
    // Measuring shares the sprites' text width with the game's painting, so the game waits.
    Emulator.set("paused", true);
    Thread.sleep(200);
    try
    {
      StringBuilder words = new StringBuilder("Replay");
      for (int i = 1; i < 180; i++)
      {
        words.append(i % 3 == 0 ? " a" : i % 3 == 1 ? " classic" : " game");
        if (i % 7 == 0)
        {
          String raw = words.toString();
          byte[] text = raw.getBytes("ISO-8859-1");
          int pages = (Integer) Emulator.call("wrapText", text, 166, 183, false);
          assertEquals(raw, pages, wrapped(text).length);
          // Only the spaces between words become line and page breaks.
          assertEquals(raw, new String(text, "ISO-8859-1").replace('\n', ' ').replace('$', ' '));
        }
      }
      // A line feed already in the text keeps the breaks after it on the gaps between words.
      String raw = words.toString().replaceFirst(" ", "\n");
      byte[] text = raw.getBytes("ISO-8859-1");
      Emulator.call("wrapText", text, 166, 183, false);
      String broken = new String(text, "ISO-8859-1");
      assertEquals(raw.replace('\n', ' '), broken.replace('\n', ' ').replace('$', ' '));
      for (String line : broken.split("[\n$]"))
      {
        assertTrue(line, width(line) <= 166);
      }
      // Each classic game's description takes its page count from wrapText; its notes are counted
      // at their '$' when they show. The first game's description is long enough for two pages.
      Emulator.call("loadClassicGames");
      for (int g = 0; g < Emulator.i("classicGameCount"); g++)
      {
        Emulator.call("loadClassicGame", g);
        assertEquals(Emulator.i("textPageCount"), wrapped((byte[]) Emulator.get("gameDescription")).length);
        assertTrue(g > 0 || Emulator.i("textPageCount") == 2);
        for (byte[] note : (byte[][]) Emulator.get("noteTexts"))
        {
          wrapped(note);
        }
      }
    }
    finally
    {
      Emulator.set("paused", false);
    }
  }
}
