import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
  @Test
  public void startsToTheBoardWithTheGameMenuMovesThroughMenusAndQuits() throws Exception
  {
    // The phone is unknown in the emulator, so the first start asks for it (state 45).
    Emulator.start();
    assertTrue(Emulator.is("menuOpen"));
    assertEquals(0, Emulator.i("menuIndex"));

    Emulator.press(Emulator.RIGHT);
    assertEquals(2, Emulator.i("menuIndex"));
    // Take back and replay are disabled before the first move, so down skips from quick advice
    // to switch sides.
    Emulator.press(Emulator.DOWN);
    assertEquals(1, Emulator.i("itemIndex"));
    Emulator.press(Emulator.DOWN);
    assertEquals(6, Emulator.i("itemIndex"));

    // Pause and resume: the paused time is not charged to the player's clock, not even when the
    // phone redraws the screen during the pause.
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor(5, 2000);
    Thread.sleep(300);
    MIDletBridge.getMIDletAccess().pauseApp();
    long before = ((Long) Emulator.get("whiteTime")).longValue();
    Thread.sleep(1500);
    ((Canvas) Emulator.get("instance")).repaint();
    Thread.sleep(100);
    MIDletBridge.getMIDletAccess().startApp();
    Thread.sleep(300);
    long after = ((Long) Emulator.get("whiteTime")).longValue();
    assertTrue(after - before < 800);

    Emulator.press(Emulator.SOFT_RIGHT);
    assertTrue(Emulator.is("menuOpen"));
    assertEquals(0, Emulator.i("menuIndex"));
    Emulator.press(Emulator.UP);
    assertEquals(7, Emulator.i("itemIndex"));
    Emulator.press(Emulator.SELECT);
    for (int n = 0; n < 100 && Emulator.is("running"); n++)
    {
      Thread.sleep(20);
    }
    assertFalse(Emulator.is("running"));
  }
}
