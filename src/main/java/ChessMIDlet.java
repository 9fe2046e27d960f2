/*
 * MIDlet entry point that creates one GameController, keeps itself and it in static fields, and
 * forwards start, pause and destroy to it.
 */
import javax.microedition.midlet.MIDlet;

public class ChessMIDlet extends MIDlet
{
  public ChessMIDlet()
  {
    instance = this;
    controller = new GameController();
  }

  public final void startApp()
  {
    controller.start();
  }

  public final void pauseApp()
  {
    controller.pause();
  }

  public final void destroyApp(boolean flag)
  {
    controller.destroy();
    notifyDestroyed();
  }

  static long lastTime = -1L;
  static ChessMIDlet instance;
  static GameController controller;

}
