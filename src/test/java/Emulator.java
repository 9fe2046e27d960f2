import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ChessMIDlet the way the phone does, in MicroEmulator without a window and with an
 * in-memory record store, and plays it through key presses. One game per test JVM.
 */
class Emulator
{
  static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static void start()
  {
    Headless.main(new String[] {"--appclassloader", "system", "ChessMIDlet"});
  }

  /** Waits until the game thread has shown the given state. */
  static void waitFor(int state, long ms) throws InterruptedException
  {
    long end = System.currentTimeMillis() + ms;
    while (ChessCanvas.screenState != state || ChessCanvas.paintedState != state)
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("state " + ChessCanvas.screenState + ", not " + state);
      }
      Thread.sleep(10);
    }
  }

  /** Presses a key as the phone does, through the emulator's event thread, and lets two frames pass. */
  static void press(int key) throws InterruptedException
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    Thread.sleep(120);
  }

  static void press(char key) throws InterruptedException
  {
    press((int) key);
  }
}
