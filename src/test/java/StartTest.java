import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
  @Test
  public void startsThroughTheLogoToTheLoadingScreen() throws Exception
  {
    Emulator.start();
    Emulator.waitFor(1, 5000);
    assertEquals(ChessCanvas.instance, ChessMIDlet.controller.canvas);
  }
}
