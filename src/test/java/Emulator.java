import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ChessMIDlet the way the phone does, in MicroEmulator without a window and with an
 * in-memory record store, presses its keys, and reads and calls the game's members. The game's
 * classes live in the emulator's MIDlet class loader, so they are reached by name. One game per
 * test JVM.
 */
class Emulator
{
  static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static Class<?> game;

  /** Starts the MIDlet and waits until the game menu is open over the board. */
  static void start() throws Exception
  {
    Headless.main(new String[] {"ChessMIDlet"});
    for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == null; i++)
    {
      Thread.sleep(10);
    }
    game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("ChessCanvas");
    waitFor(45, 10000);
    press(SELECT);
    waitFor(5, 10000);
  }

  /** Waits until the game thread has reached and drawn the given state. */
  static void waitFor(int state, long ms) throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    while (i("screenState") != state || i("paintedState") != state)
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("state " + i("screenState") + ", not " + state);
      }
      Thread.sleep(10);
    }
  }

  /** Presses a key as the phone does, through the emulator's event thread, and lets frames pass. */
  static void press(int key) throws Exception
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    Thread.sleep(150);
    // The main loop keeps one queued key: the next press waits until this one is taken.
    for (int n = 0; n < 300 && is("keyQueued"); n++)
    {
      Thread.sleep(10);
    }
  }

  /** Opens the game menu if it is closed, steps right to the given menu and chooses the item. */
  static void choose(int menu, int item) throws Exception
  {
    if (!is("menuOpen"))
    {
      press(SOFT_RIGHT);
    }
    for (int n = 0; n < 6 && i("menuIndex") != menu; n++)
    {
      press(RIGHT);
    }
    for (int n = 0; n < 10 && i("itemIndex") != item; n++)
    {
      press(DOWN);
    }
    if (i("itemIndex") != item)
    {
      throw new AssertionError("item " + item + " is disabled");
    }
    press(SELECT);
  }

  static Object get(String name) throws Exception
  {
    Field f = game.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  static int i(String name) throws Exception
  {
    return ((Number) get(name)).intValue();
  }

  static boolean is(String name) throws Exception
  {
    return ((Boolean) get(name)).booleanValue();
  }

  static void set(String name, Object value) throws Exception
  {
    Field f = game.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** Calls a game method by name and argument count, on the canvas when it is not static. */
  static Object call(String name, Object... args) throws Exception
  {
    for (Method m : game.getDeclaredMethods())
    {
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
      {
        m.setAccessible(true);
        return m.invoke(get("instance"), args);
      }
    }
    throw new NoSuchMethodException(name);
  }
}
