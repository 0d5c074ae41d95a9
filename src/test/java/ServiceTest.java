import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The special service's offers, the 2 yuan confirmation and the SMS answer (unpaid in the emulator). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceTest
{
  /**
   * Tests compare shown texts with these resource strings by index: PROMPTS[11] after a paid
   * answer, PROMPTS[12] after an unpaid one.
   */
  private static final String[] PROMPTS = new ResourceReader("2022").readStrings(), OFFERS = new ResourceReader("2023").readStrings();

  @BeforeClass
  public static void start() throws Exception
  {
    Phone.startToTitle();
    Phone.newGameToMap();
  }

  private static Object f(String name) throws Exception { return Phone.field(BattleScene.instance, name); }

  private static byte b(String name) throws Exception { return (Byte) f(name); }

  private static MonsterData hero(int id) throws Exception { return ((MonsterData[]) f("units"))[id]; }

  /** Presses up or down until the byte field reaches the row (keys repeat while held, so it may take a step back). */
  private static void moveTo(String name, int row) throws Exception
  {
    // At most 12 presses, so a cursor that never reaches the row fails the assertion rather than
    // looping forever.
    for (int i = 0; i < 12 && b(name) != row; i++)
      Phone.press(b(name) < row ? Phone.DOWN : Phone.UP);
    assertEquals(row, b(name));
  }

  /** From the map: battle menu, its 特殊服务 entry, then the offer row. */
  private static void openOffer(int offer) throws Exception
  {
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(6, Phone.phase());
    moveTo("menuCursor", 3);
    Phone.press(Phone.FIRE);
    // Phase 87 is the offer list, 88 the yes/no confirmation and 89 the wait for the SMS answer.
    assertEquals(87, Phone.phase());
    moveTo("promptCount", offer);
  }

  /** The item offer: item row, then hero row, to the confirmation. */
  private static void chooseItem(int item, int hero) throws Exception
  {
    openOffer(0);
    Phone.press(Phone.FIRE);
    moveTo("promptCount", item);
    Phone.press(Phone.FIRE);
    assertEquals(3, b("smsState"));
    // Hero rows count from 0, while actorIndex holds the hero's unit number.
    moveTo("promptCount", hero - 1);
    assertEquals(hero, b("actorIndex"));
    Phone.press(Phone.FIRE);
  }

  /** The message shown, then a short tap on fire to close it. */
  private static void dismiss(String message) throws Exception
  {
    assertTrue(GameCanvas.showingMessage);
    assertEquals(message, String.join("", (String[]) Phone.field(GameCanvas.class, "messageLines")));
    // a short tap: a key still held at the next frame would reach the menu and ask again
    GameCanvas.instance.keyPressed(Phone.FIRE);
    for (int i = 0; i < 400 && GameCanvas.showingMessage; i++)
      Thread.sleep(5);
    GameCanvas.instance.keyReleased(Phone.FIRE);
    assertFalse(GameCanvas.showingMessage);
    Thread.sleep(200);
  }

  /** Says yes, lets the sender fail as it must here, and, if the test asks, answers paid for it. */
  private static void yes(boolean paid) throws Exception
  {
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    assertEquals(89, Phone.phase());
    SmsSender sender = (SmsSender) f("smsSender");
    Phone.waitFor(() -> sender.done, 5000);
    // No SMS can be sent in the emulator, so the sender always ends unsuccessful. Setting success
    // before the phase leaves 89 makes the scene read the answer as paid.
    assertFalse(sender.success);
    if (paid)
      sender.success = true;
    Phone.waitFor(() -> Phone.phase() != 89, 20000);
    assertTrue(GameCanvas.showingMessage);
    dismiss(PROMPTS[paid ? 11 : 12]);
  }

  @Test
  public void a_battleMenuOpensTheFiveOffers() throws Exception
  {
    openOffer(0);
    short banner = (Short) f("scaleValue");
    Thread.sleep(400);
    // The banner animates, so its scale value changes within 400 ms.
    assertNotEquals(banner, f("scaleValue"));
    assertEquals(Arrays.asList(PROMPTS).subList(0, 5), Arrays.asList((String[]) f("prompts")).subList(0, 5));
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(0, Phone.phase());
    byte[] banners = { 1, 6, 7, 10 };
    String[] texts = { PROMPTS[6], PROMPTS[7], "使等级上限从5级提升至9级", "使背包从3格提高到6格" };
    for (int offer = 1; offer <= 4; offer++)
    {
      openOffer(offer);
      assertEquals(banners[offer - 1], b("promptIndex")); // the banner shows OFFERS[promptIndex]
      Phone.press(Phone.FIRE);
      assertEquals(88, Phone.phase());
      assertEquals(texts[offer - 1], f("currentText"));
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE);
      assertEquals(0, Phone.phase());
    }
    chooseItem(1, 2);
    assertEquals(88, Phone.phase());
    assertEquals(PROMPTS[5] + "神圣护甲", f("currentText"));
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
  }

  @Test
  public void b_confirmationPicksYesOrNoAndNoCloses() throws Exception
  {
    openOffer(2);
    Phone.press(Phone.FIRE);
    // promptResult 1 is yes and 2 is no. Left and right switch between them.
    assertEquals(1, b("promptResult"));
    Phone.press(Phone.RIGHT);
    assertEquals(2, b("promptResult"));
    Phone.press(Phone.LEFT);
    assertEquals(1, b("promptResult"));
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    assertEquals(0, Phone.phase());
    // Answering no creates no sender.
    assertNull(f("smsSender"));
  }

  @Test
  public void c_yesSendsTheSmsWhichAnswersUnpaidAndGrantsNothing() throws Exception
  {
    BattleData army = ((BattleData[]) f("armies"))[1];
    int gold = army.gold, wood = army.wood;
    openOffer(2);
    Phone.press(Phone.FIRE);
    yes(false);
    assertEquals(0, Phone.phase());
    assertEquals(gold, army.gold);
    assertEquals(wood, army.wood);
  }

  @Test
  public void d_usedUpOffersAndFullBagsAreRefused() throws Exception
  {
    BattleScene scene = BattleScene.instance;
    // These values make the offers refuse themselves. They are put back at the end so that f_
    // starts from its own values.
    scene.expMultiplier = 4;
    scene.cursorRow = 14;
    scene.bagCount = 6;
    openOffer(1);
    Phone.press(Phone.FIRE);
    dismiss(OFFERS[5]);
    moveTo("promptCount", 3);
    Phone.press(Phone.FIRE);
    dismiss(OFFERS[9]);
    moveTo("promptCount", 4);
    Phone.press(Phone.FIRE);
    dismiss(OFFERS[13]);
    assertEquals(87, Phone.phase());
    Phone.press(Phone.RIGHT_SOFT);
    // Filling every weight with 5 makes hero 3 refuse the item. The weights are set back to -1
    // afterwards.
    Arrays.fill(hero(3).weights, (byte) 5);
    chooseItem(0, 3);
    dismiss("该英雄物品已满");
    // With a smaller bag, the same fire now fails on the bag instead.
    scene.bagCount = 3;
    Phone.press(Phone.FIRE);
    dismiss("道具栏已满,无法获得物品!请到＂特殊服务＂选项中购买背包扩充宝物栏使所有英雄可以携带更多的物品");
    for (int i = 0; i < 3; i++)
      Phone.press(Phone.RIGHT_SOFT);
    assertEquals(0, Phone.phase());
    Arrays.fill(hero(3).weights, (byte) -1);
    scene.expMultiplier = 0;
    scene.cursorRow = 5;
  }

  /** Hero 1's panel as a level-up opens it, cursor on the last skill (learned at level 6): fire offers it. */
  private static void askForUltimate() throws Exception
  {
    BattleScene scene = BattleScene.instance;
    // These are the fields a level-up sets before it opens phase 7. Without them the panel has no
    // images or text to draw.
    Phone.set(scene, "activeIndex", (byte) 1);
    Phone.set(scene, "panelImage", ImageLoader.loadResourceImage("lvup"));
    Phone.set(scene, "levelUpRowIcon", ImageLoader.loadResourceImage("lvup2"));
    Phone.set(scene, "descLines", new String[0]);
    Phone.set(scene, "levelUpFrame", (short) 0);
    Phone.set(scene, "sourceSlot", (byte) 0);
    Phone.set(scene, "phase", (byte) 7);
    moveTo("sourceSlot", hero(1).parts.length - 1);
    Phone.press(Phone.FIRE);
    assertEquals(88, Phone.phase());
    assertEquals(11, b("promptIndex")); // banner: OFFERS[11]
    assertEquals(PROMPTS[10], f("currentText"));
  }

  @Test
  public void e_skillPanelOffersTheUltimateSkill() throws Exception
  {
    // Below level 6 the last skill is not learned yet, so declining must leave it unlearned.
    assertTrue(hero(1).unitLevel < 6);
    askForUltimate();
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    assertEquals(7, Phone.phase());
    assertEquals(0, hero(1).parts[hero(1).parts.length - 1][1]);
    // The panel was opened by hand, so the map phase is restored by hand too.
    Phone.set(BattleScene.instance, "phase", (byte) 0);
  }

  @Test
  public void f_aPaidAnswerGrantsTheOffer() throws Exception
  {
    chooseItem(2, 1);
    yes(true);
    // A paid item 2 for hero 1 puts weight 31 in his first item slot.
    assertEquals(31, hero(1).weights[0]);
    openOffer(3);
    Phone.press(Phone.FIRE);
    yes(true);
    assertEquals(9, BattleScene.instance.cursorRow);
    // The value is cleared in memory so that only a stored 9 can pass the check.
    GameCanvas.instance.levelOption = 0;
    java.lang.reflect.Method load = GameCanvas.class.getDeclaredMethod("loadSettings");
    load.setAccessible(true);
    load.invoke(GameCanvas.instance);
    assertEquals(9, GameCanvas.instance.levelOption); // kept in SYS_SET for the next battles
    BattleScene.instance.cursorRow = 5; // the record store is shared: put it back at once
    GameCanvas.instance.saveSettings();
    askForUltimate();
    yes(true);
    assertEquals(0, Phone.phase());
    assertEquals(1, hero(1).parts[hero(1).parts.length - 1][1]);
  }
}
