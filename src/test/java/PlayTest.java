import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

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
    for (int n = 0; n < 300 && Emulator.i("moveIndex") < 2; n++)
    {
      Thread.sleep(50);
    }
    assertEquals(2, Emulator.i("moveIndex"));
    assertEquals(0, Emulator.i("engineColor"));
    System.out.println("moves " + Emulator.get("firstText") + " " + Emulator.get("blackMoveText") + " clocks " + Emulator.get("elapsedTime") + " " + Emulator.get("bonusTime"));
    assertTrue(((Long) Emulator.get("bonusTime")).longValue() > 0);
  }
}
