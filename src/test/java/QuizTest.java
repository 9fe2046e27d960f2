import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The first test starts from the game menu that Emulator.start() leaves open.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start();
  }

  /** Moves the cursor to a square ("e2") with the arrow keys and selects it. */
  static void square(String s) throws Exception
  {
    int target = (56 - s.charAt(1)) * 8 + s.charAt(0) - 97;
    for (int n = 0; n < 16 && Emulator.i("cursorSquare") != target; n++)
    {
      int c = Emulator.i("cursorSquare");
      Emulator.press(c / 8 > target / 8 ? Emulator.UP : c / 8 < target / 8 ? Emulator.DOWN
          : c % 8 > target % 8 ? Emulator.LEFT : Emulator.RIGHT);
    }
    Emulator.press(Emulator.SELECT);
  }

  static void play(String move, int state) throws Exception
  {
    square(move.substring(0, 2));
    square(move.substring(2, 4));
    Emulator.waitFor(state, 5000);
  }
  /** The text the cursor keys give for a board square, as handleInput builds it. */
  static String keyed(int board)
  {
    for (int c = 0; c < 64; c++)
    {
      if (120 - ((c >> 3) + 1) * 12 + 2 + c % 8 == board)
      {
        return "" + (char) (97 + c % 8) + (char) (56 - c / 8);
      }
    }
    return "??";
  }

  static byte b(Object move, String name) throws Exception
  {
    Field f = move.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.getByte(move);
  }

  @Test
  public void a_aRunByKeysCountsAnswersRetriesSavesLoadsAndEnds() throws Throwable
  {
    // Classic games first, then back: the quiz must not keep that mode's keys.
    for (int n = 0; n < 3; n++)
    {
      Emulator.press(Emulator.DOWN);
    }
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(18, 5000);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(35, 5000);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(27, 2000);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 2000);

    play((String) Emulator.get("engineMoveText"), 28);
    long points = (Long) Emulator.get("puzzleScore");
    assertTrue(points > 100);
    assertEquals(points, Emulator.get("quizScore"));

    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(27, 2000);
    assertEquals(2, Emulator.i("puzzleNumber"));
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 2000);
    String solution = (String) Emulator.get("engineMoveText");
    int[] codes = (int[]) Emulator.get("legalMoves");
    String wrong = solution;
    for (int k = 0; wrong.equals(solution); k++)
    {
      wrong = (String) Emulator.call("moveToText", Emulator.call("unpackMove", codes[k]));
    }
    play(wrong, 29);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 2000);
    assertEquals(1, Emulator.i("retries"));
    assertEquals(0, Emulator.i("moveIndex"));

    // Save the run (Save game), solve the puzzle, then load the run back (Load game).
    Emulator.choose(0, 4);
    Emulator.waitFor(20, 2000);
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 5000);
    int opening = Emulator.i("puzzleIndex");
    play(solution, 28);
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 2000);
    Emulator.choose(0, 5);
    Emulator.waitFor(18, 2000);
    for (int n = 0; n < 10 && ((byte[]) Emulator.get("recordTypes"))[Emulator.i("pageOffset") + Emulator.i("cursorOffset")] != 2; n++)
    {
      Emulator.press(Emulator.DOWN);
    }
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(27, 5000);
    assertEquals(2, Emulator.i("puzzleNumber"));
    assertEquals(opening, Emulator.i("puzzleIndex"));
    assertEquals(points, Emulator.get("quizScore"));

    // The last puzzle, given up: its solution is shown, then the new best score is kept.
    Emulator.set("puzzleNumber", 10);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 2000);
    Emulator.press('9');
    Emulator.waitFor(33, 5000);
    assertEquals(4, Emulator.i("blinkStep"));
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(31, 2000);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 2000);
    assertEquals(points, Emulator.get("bestQuizScore"));
    assertTrue(((boolean[][]) Emulator.get("menuDisabled"))[0][4]);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor(32, 2000);
  }

  @Test
  public void b_everyRecordsSolutionIsLegalKeyedAndScoredWithAFloorOf100() throws Throwable
  {
    Emulator.set("paused", true);
    Thread.sleep(200);
    for (int i = 0; i < 200; i++)
    {
      Emulator.call("setupPuzzle", i);
      // Drills 0 and 6 skip the king-safety test; drill 1's rule lists only the fully legal moves.
      Emulator.set("drillKind", (byte) 1);
      Emulator.call("collectLegalMoves", false);
      String label = (String) Emulator.get("engineMoveText");
      Object move = Emulator.call("findMoveByText", label);
      assertTrue("record " + i + " " + label, b(move, "from") != 0 && b(move, "promoted") == 0);
      String text = keyed(b(move, "from")) + keyed(b(move, "target"));
      assertEquals("record " + i, label, text);

      Emulator.set("whiteTime", 500L * i);
      Emulator.set("retries", i % 4);
      Emulator.set("quizScore", 0L);
      Emulator.set("currentMove", move);
      Emulator.set("inputBuffer", text);
      Emulator.call("playMove");
      assertEquals("record " + i, 28, Emulator.i("screenState"));
      long points = Math.max(100, 1000 - 5 * i - 300 * (i % 4));
      assertEquals(points, Emulator.get("puzzleScore"));
      assertEquals(points, Emulator.get("quizScore"));
    }
  }

  @Test
  public void c_noRecordIsDrawnTwiceUntilAllHaveBeenDrawn() throws Throwable
  {
    Emulator.set("paused", true);
    Thread.sleep(200);
    byte[] used = ((byte[]) Emulator.get("puzzleUsed")).clone();
    int left = Emulator.i("puzzlesLeft");
    int unused = 0;
    for (byte u : used)
    {
      unused += u == 0 ? 1 : 0;
    }
    assertEquals(unused, left);
    for (int n = 0; n < left; n++)
    {
      Emulator.call("setupPuzzle", -1);
      int drawn = Emulator.i("puzzleIndex");
      assertEquals("draw " + n + ": record " + drawn, 0, used[drawn]);
      used[drawn] = 1;
    }
    assertEquals(0, Emulator.i("puzzlesLeft"));
  }

  /** Record 0 (white pawns on f2 and g2, the queen to take on d5) in place of the drawn puzzle, started by keys. */
  static void firstPuzzle() throws Exception
  {
    Emulator.set("paused", true);
    Thread.sleep(200);
    Emulator.call("setupPuzzle", 0);
    Emulator.set("paused", false);
    Emulator.waitFor(27, 2000);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 2000);
  }

  @Test
  public void d_retryAndGiveUpAfterAWrongPawnDoubleStepGiveThePuzzleBack() throws Throwable
  {
    firstPuzzle();
    byte[] start = ((byte[]) Emulator.get("board")).clone();
    // f2-f4 is wrong; Retry gives the puzzle back, and its answer is taken.
    play("f2f4", 29);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(5, 2000);
    assertArrayEquals(start, (byte[]) Emulator.get("board"));
    play("d1d5", 28);

    // Give up after the same wrong move shows the answer on the puzzle's own board.
    firstPuzzle();
    play("f2f4", 29);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.SELECT);
    Emulator.waitFor(33, 5000);
    assertArrayEquals(start, (byte[]) Emulator.get("board"));
  }
}
