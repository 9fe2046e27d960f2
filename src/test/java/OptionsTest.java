import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

// The first test (by name) quits and restarts the game; the others change settings it checks.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest
{
  @Test
  public void optionsChangedInTheMenusAreKeptWhenTheGameStartsAgain() throws Exception
  {
    Emulator.start();
    // New game with the max time per move one step on (2: the default step of the first skills).
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.SELECT);
    press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT, Emulator.SELECT);
    Emulator.waitFor(5, 5000);
    // Options: sound None -> Some, skin 0 -> 1, White down -> White up; select resumes the game.
    press(Emulator.SOFT_RIGHT, Emulator.RIGHT, Emulator.RIGHT);
    assertEquals(3, Emulator.i("menuIndex"));
    press(Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.RIGHT, Emulator.SELECT);
    // Squares info by key 0 (threatened pieces) is only saved on exit.
    Emulator.press('0');
    assertEquals(1, Emulator.i("highlightMode"));
    // Quit from the game menu: the MIDlet is destroyed.
    press(Emulator.SOFT_RIGHT, Emulator.UP, Emulator.SELECT);
    for (int n = 0; n < 200 && Emulator.is("running"); n++)
    {
      Thread.sleep(20);
    }

    // Start it again in the same emulator, whose in-memory record store is kept: a new MIDlet in
    // a new class loader, so every static field starts afresh.
    Class<?> first = Emulator.game;
    for (int n = 0; n < 200 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ChessMIDlet"); n++)
    {
      Thread.sleep(20);
    }
    Field common = Common.class.getDeclaredField("instance");
    common.setAccessible(true);
    ((Common) common.get(null)).initMIDlet(true);
    Emulator.game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("ChessCanvas");
    assertNotSame(first, Emulator.game);
    // The phone is known now, so the game opens on the board with the game menu.
    Emulator.waitFor(5, 20000);
    press(Emulator.RIGHT, Emulator.RIGHT);
    assertArrayEquals(new byte[] {17, 22, 25, 36, 75}, ((byte[][]) Emulator.get("menuItems"))[3]);
    assertEquals(1, Emulator.i("highlightMode"));
    assertEquals(2, Emulator.i("timeStep"));
  }

  @Test
  public void theSettingsRecordIsClampedOnLoad() throws Exception
  {
    start();
    Object[][] values = {{"soundLevel", 3, 2}, {"skin", -1, 0}, {"highlightMode", 5, 2},
        {"bestQuizScore", 30000L, 10000L}, {"opponentSkill", 80, 73}, {"timeStep", 6, 1}};
    for (Object[] v : values)
    {
      Emulator.set((String) v[0], v[1]);
    }
    Emulator.call("syncSettings", true);
    Emulator.call("syncSettings", false);
    for (Object[] v : values)
    {
      assertEquals((String) v[0], v[2], Emulator.get((String) v[0]));
    }
  }

  @Test
  public void soundLevelsPlayWhatTheyShouldAndThePhoneSetsTheGain() throws Exception
  {
    start();
    // None: nothing; Some: only the win, lose, stalemate and quiz sounds; All: every sound.
    int[][] played = {{-1, -1, -1}, {-1, 5, -1}, {1, 5, 8}};
    int[] sounds = {1, 5, 8};
    for (int level = 0; level < 3; level++)
    {
      Emulator.set("soundLevel", level);
      for (int s = 0; s < 3; s++)
      {
        Emulator.call("playSound", sounds[s]);
        assertEquals("level " + level + " sound " + sounds[s], played[level][s], Emulator.i("currentSound"));
      }
    }

    // With phone 78 detected, choosing phone 77 lowers the gain; any other phone restores it.
    Emulator.set("detectedPhone", (byte) 78);
    ((byte[][]) Emulator.get("menuItems"))[3][4] = 77;
    Emulator.call("setPendingOption", 7, 3, 4);
    Emulator.call("applyPendingOption");
    assertEquals(96, gain());
    ((byte[][]) Emulator.get("menuItems"))[3][4] = 79;
    Emulator.call("setPendingOption", 7, 3, 4);
    Emulator.call("applyPendingOption");
    assertEquals(126, gain());
  }

  private static void start() throws Exception
  {
    if (Emulator.game == null)
    {
      Emulator.start();
    }
  }

  private static void press(int... keys) throws Exception
  {
    for (int key : keys)
    {
      Emulator.press(key);
    }
  }

  private static int gain() throws Exception
  {
    Object sound = ((Object[]) Emulator.get("sounds"))[10];
    Field f = sound.getClass().getDeclaredField("gain");
    f.setAccessible(true);
    return f.getInt(sound);
  }
}
