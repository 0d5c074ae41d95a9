import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Test helper: runs GameMIDlet in MicroEmulator's headless launcher and presses the phone's keys. */
final class Phone
{
  /**
   * MIDP key codes: the digit keys 2, 8, 4, 6 and 5 report their character codes, and the soft
   * keys report negative device codes.
   */
  static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  interface Condition
  {
    boolean holds() throws Exception;
  }

  /** Starts the MIDlet and waits for the title screen. */
  static void startToTitle() throws Exception
  {
    Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
    // The title is ready only when the state is 7 and the canvas phase is 1. The 30 s allow for
    // the logo and loading.
    waitFor(() -> GameCanvas.instance != null && state() == 7 && field(GameCanvas.instance, "phase").equals((byte) 1), 30000);
  }

  static void waitFor(Condition condition, long millis) throws Exception
  {
    // This polls every 50 ms. An exception thrown by the condition ends the wait at once instead
    // of being retried.
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(50);
    }
  }

  static byte state() throws Exception
  {
    return (Byte) field(GameCanvas.instance, "currentState");
  }

  /** A field of an object, or a static field when the target is a class. */
  private static Field find(Object target, String name) throws Exception
  {
    // Starts at the class itself when given a Class, then walks up the superclasses. Once a class
    // with no superclass also lacks the field, the lookup fails.
    for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); ; c = c.getSuperclass())
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e)
      {
        if (c.getSuperclass() == null)
          throw e;
      }
    }
  }

  static Object field(Object target, String name) throws Exception
  {
    // A static field is read with a null receiver.
    return find(target, name).get(target instanceof Class ? null : target);
  }

  static void set(Object target, String name, Object value) throws Exception
  {
    find(target, name).set(target instanceof Class ? null : target, value);
  }

  /** Presses and releases a key, leaving the game loop a few frames to handle it. */
  static void press(int keyCode) throws Exception
  {
    press(keyCode, 170);
  }

  /** Presses a key held for a while (a frame is 125 ms), then releases it. */
  static void press(int keyCode, long holdMillis) throws Exception
  {
    GameCanvas.instance.keyPressed(keyCode);
    Thread.sleep(holdMillis);
    GameCanvas.instance.keyReleased(keyCode);
    // The pause after release lets the loop handle the release before the next press.
    Thread.sleep(200);
  }

  static byte phase() throws Exception
  {
    return (Byte) field(BattleScene.instance, "phase");
  }

  /** From the title: new game at the first difficulty, through loading, story and the turn-1 dialogue, to the chapter-1 map. */
  static void newGameToMap() throws Exception
  {
    press(FIRE);
    waitFor(() -> state() == 14, 5000);
    press(FIRE);
    waitFor(() -> BattleScene.instance != null && phase() == 14, 30000);
    long end = System.currentTimeMillis() + 30000;
    // Each fire advances one page of story or dialogue. The map takes keys only at phase 0 with no
    // message and no pending event.
    while (phase() != 0 || GameCanvas.showingMessage || (Boolean) field(BattleScene.instance, "eventTriggered"))
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("map not reached, phase " + phase());
      press(FIRE);
    }
  }

  /** Battle menu (left soft key on the map), then down to an entry (a held key repeats there) and fire. */
  static void battleMenu(int entry) throws Exception
  {
    press(LEFT_SOFT);
    if (phase() != 6)
      throw new AssertionError("battle menu not open, phase " + phase());
    // The cursor is read again on every pass because a key held too long repeats and can
    // overshoot.
    for (byte at; (at = (Byte) field(BattleScene.instance, "menuCursor")) != entry; )
      press(at < entry ? DOWN : UP);
    press(FIRE);
  }
}
