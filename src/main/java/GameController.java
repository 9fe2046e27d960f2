import javax.microedition.lcdui.Display;

/**
 * Builds the game canvas for ChessMIDlet, shows it, and starts, pauses and ends its thread.
 */
class GameController
{
  GameController()
  {
    canvas = new ChessCanvas();
    ChessCanvas.instance = canvas;
  }

  final void start()
  {
    Display.getDisplay(ChessMIDlet.instance).setCurrent(canvas);
    if (thread == null)
    {
      thread = new Thread(canvas);
      thread.start();
    }
    else
    {
      // Resumes where the game was: no key from before the pause, paused time not charged (a
      // paint while paused stamps nothing), and the whole screen drawn again.
      ChessCanvas.keyQueued = false;
      ChessCanvas.clockTickAt = 0L;
      ChessCanvas.paintedState = -1;
      ChessCanvas.needsRedraw = true;
      ChessCanvas.paused = false;
    }
  }

  final void pause()
  {
    ChessCanvas.paused = true;
    ChessCanvas.stopSound();
  }

  final void destroy()
  {
    ChessCanvas.stopSearch();
    ChessCanvas.syncSettings(true);
    if (!ChessCanvas.classicMode)
    {
      ChessCanvas.saveGame(false, 1, cStrMgr.GetString(1, 31));
    }
    ChessCanvas.stopSound();
    ChessCanvas.running = false;
  }

  ChessCanvas canvas;
  Thread thread;
}
