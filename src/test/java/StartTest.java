/*
 * Drives the title screen through an emulator session that all tests share, with JUnit running
 * them in name order. The title menu has six wrapping entries: new game (0), music switch (2),
 * help (3), about (4) and exit (5). The music test checks what loadSettings reads back, and plays
 * a new game twice so the stored switch ends as it began. Exit runs last because it ends the
 * MIDlet.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, title menu, music setting, help and about pages, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.startToTitle();
  }

  private static byte cursor() throws Exception
  {
    return (Byte) Phone.field(GameCanvas.instance, "cursor");
  }

  private static void moveTo(int entry) throws Exception
  {
    // Six presses are enough because six entries wrap, so any entry is reachable from any cursor
    // position.
    for (int i = 0; i < 6 && cursor() != entry; i++)
      Phone.press(Phone.DOWN);
    assertEquals(entry, cursor());
  }

  @Test
  public void a_startPlaysLogoThenShowsTitle() throws Exception
  {
    assertEquals(7, Phone.state());
    assertNotNull(Phone.field(GameCanvas.instance, "coverImage"));
    // Ten chapter names are loaded once the title is shown.
    assertEquals(10, GameCanvas.instance.chapterNames.length);
  }

  @Test
  public void b_titleMenuWrapsAround() throws Exception
  {
    moveTo(0);
    Phone.press(Phone.UP);
    // UP from the first entry wraps to the last (5), and DOWN from there wraps back to 0.
    assertEquals(5, cursor());
    Phone.press(Phone.DOWN);
    assertEquals(0, cursor());
    Phone.press(Phone.DOWN);
    assertEquals(1, cursor());
  }

  @Test
  public void c_musicSwitchIsKeptInSettings() throws Exception
  {
    moveTo(2);
    byte before = GameCanvas.instance.musicOff;
    Phone.press(Phone.FIRE);
    assertEquals(1 - before, GameCanvas.instance.musicOff);
    // Resets the field by hand, so only loadSettings reading the stored value can bring the
    // toggled value back.
    GameCanvas.instance.musicOff = before;
    Method load = GameCanvas.class.getDeclaredMethod("loadSettings");
    load.setAccessible(true);
    load.invoke(GameCanvas.instance);
    assertEquals(1 - before, GameCanvas.instance.musicOff);
    assertEquals(3, GameCanvas.instance.speedOption);
    Phone.press(Phone.FIRE);
    assertEquals(before, GameCanvas.instance.musicOff);
    // the battle menu's switch (entry 2) is kept at the next new game, and in the settings a restart reads
    for (int turn = 0; turn < 2; turn++)
    {
      // The first round expects the value before the test; the second expects the value the first
      // round toggled, and toggling it again leaves the settings as they were.
      byte off = (byte) (turn == 0 ? before : 1 - before);
      moveTo(0);
      Phone.newGameToMap();
      assertEquals(off, Phone.field(BattleScene.instance, "musicSetting"));
      Phone.battleMenu(2);
      assertEquals((byte) (1 - off), Phone.field(BattleScene.instance, "musicSetting"));
      // 9 is neither 0 nor 1, so the assertion fails unless loadSettings overwrites it.
      GameCanvas.instance.musicOff = 9;
      load.invoke(GameCanvas.instance);
      assertEquals(1 - off, GameCanvas.instance.musicOff);
      Phone.battleMenu(5);
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> Phone.state() == 7 && Phone.field(GameCanvas.instance, "phase").equals((byte) 1), 10000);
    }
  }

  @Test
  public void d_helpPageScrollsAndReturns() throws Exception
  {
    moveTo(3);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.state() == 4, 3000);
    byte count = (Byte) Phone.field(GameCanvas.instance, "pageCount");
    assertTrue(count > 9);
    // UP at the top keeps pageStart at 0.
    Phone.press(Phone.UP, 400);
    assertEquals((byte) 0, Phone.field(GameCanvas.instance, "pageStart"));
    Phone.press(Phone.DOWN, 400);                                 // held over three frames: one line
    assertEquals((byte) 1, Phone.field(GameCanvas.instance, "pageStart"));
    for (int i = 0; i < count; i++)
      Phone.press(Phone.DOWN);
    // Scrolling stops with nine lines in view: with 12 lines pageStart ends at 3.
    assertEquals((byte) (count - 9), Phone.field(GameCanvas.instance, "pageStart"));
    backToTitle(Phone.RIGHT_SOFT);
  }

  /** A soft key held over several frames goes back to the title, which stays. */
  private static void backToTitle(int softKey) throws Exception
  {
    // Holding the key over several frames checks it acts once; the half-second wait then shows the
    // title was not left again.
    Phone.press(softKey, 400);
    Phone.waitFor(() -> Phone.state() == 7, 3000);
    Thread.sleep(500);
    assertEquals(7, Phone.state());
    assertEquals(0, cursor());
  }

  @Test
  public void e_aboutPageOpensAndReturns() throws Exception
  {
    moveTo(4);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.state() == 4, 3000);
    // Each string in resource "2010" is one line of the about page; the double cast makes both
    // arguments integers.
    assertEquals(new ResourceReader("2010").readStrings().length, (byte) (Byte) Phone.field(GameCanvas.instance, "pageCount"));
    backToTitle(Phone.LEFT_SOFT);
  }

  @Test
  public void f_exitEndsTheMidlet() throws Exception
  {
    moveTo(5);
    // the emulator would end this JVM with the MIDlet: let it show its launcher instead
    Phone.set(MIDletBridge.getMicroEmulator(), "exitOnMIDletDestroy", Boolean.FALSE);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 8000);
    // The canvas's running flag is cleared once the emulator no longer has GameMIDlet as the
    // current MIDlet.
    assertFalse((Boolean) Phone.field(GameCanvas.instance, "running"));
  }
}
