/*
 * Drives the running game through simulated key presses and reflection to check claimed mines and
 * turn income, then the base menu's build, train, buy, upgrade and back actions. The tests run in
 * name order and share one game that start() brings up once, so each test depends on what earlier
 * ones left behind: buildings from c_, the unit trained in d_, the hero called back in e_. Values
 * are set straight on the army or scene to reach a case, and a message's text is the main result
 * checked.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Claiming mines and the income, the base menu (build, train, buy, upgrade, back). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaseTest {
  /**
   * Filled in d_ as the first empty unit slot from 4 upward, and read again in h_ to find that
   * unit on the occupancy grid.
   */
  private static int trained;   // the unit slot the first training filled

  @BeforeClass
  public static void start() throws Exception {
    Phone.startToTitle();
    Phone.newGameToMap();
  }

  private static BattleData army() { return BattleScene.instance.armies[1]; }
  /**
   * Reads through Number, so a byte, short or int field all come back as an int.
   */
  private static int menu(String field) throws Exception { return ((Number) Phone.field(BaseMenu.instance, field)).intValue(); }

  /**
   * Places the cursor at the centre of a 28-pixel cell, so column 5 gives pixel 5*28+14 = 154. The
   * column goes into cursorPixelY and the row into cursorPixelX, which matches how BattleTest
   * reads them back. The sleep lets the game take up the new position on later frames.
   */
  private static void cursorTo(int col, int row) throws Exception {
    Phone.set(BattleScene.instance, "cursorPixelY", (short) (col * 28 + 14));
    Phone.set(BattleScene.instance, "cursorPixelX", (short) (row * 28 + 14));
    Thread.sleep(300);
  }

  /**
   * Keeps pressing fire until phase 0 is reached with no message or event showing, and fails once
   * 60 seconds pass.
   */
  private static void toMap() throws Exception {   // fire through messages, events and the enemy turn
    for (long end = System.currentTimeMillis() + 60000;
         Phone.phase() != 0 || GameCanvas.showingMessage || (Boolean) Phone.field(BattleScene.instance, "eventTriggered"); ) {
      assertTrue("map not reached, phase " + Phone.phase(), System.currentTimeMillis() < end);
      Phone.press(Phone.FIRE);
    }
  }

  /**
   * Waits up to 20 seconds for the message, joins its lines with no separator so the whole text
   * can be compared, then presses until it closes.
   */
  private static String fire() throws Exception {   // the message fire brings up, dismissed
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> GameCanvas.showingMessage, 20000);
    String text = String.join("", (String[]) Phone.field(GameCanvas.class, "messageLines"));
    while (GameCanvas.showingMessage)
      Phone.press(Phone.FIRE);
    return text;
  }

  /**
   * Puts the old value back after the message, so later presses see the army's real state again.
   */
  private static String fireWith(String field, Object value) throws Exception {   // for this press only
    Object old = Phone.field(army(), field);
    Phone.set(army(), field, value);
    String text = fire();
    Phone.set(army(), field, old);
    return text;
  }

  /**
   * The first fire selects the unit on its cell, and the fire inside fire() confirms the
   * destination.
   */
  private static String walk(int id, int col, int row) throws Exception {   // the message on arrival
    MonsterData unit = BattleScene.instance.units[id];
    cursorTo(unit.mapCol, unit.mapRow);
    Phone.press(Phone.FIRE);
    cursorTo(col, row);
    String text = fire();
    toMap();
    return text;
  }

  /**
   * Returns only the change, so the result is the income itself. In a_ that is 150+100 = 250 gold
   * once the gold mine is claimed.
   */
  private static int[] turnIncome() throws Exception {   // battle menu, end turn, yes: the gold and wood it brings
    int gold = army().gold, wood = army().wood;
    cursorTo(0, 3);
    for (int i = 0; i < 3; i++)
      Phone.press(Phone.FIRE);
    toMap();
    return new int[] { army().gold - gold, army().wood - wood };
  }

  /** Fire on the base zone opens the base menu (state 3), the right soft key leaves it (state 2). */
  private static void go(int state, int key) throws Exception {
    // Stops at five presses, so a key that never reaches the state fails the assertion rather than
    // looping.
    for (int i = 0; i < 5 && Phone.state() != state; i++)
      Phone.press(key);
    assertEquals(state, Phone.state());
    Thread.sleep(300);
    assertFalse(GameCanvas.showingMessage);   // the key that changed the screen does nothing more
  }

  private static String fireAt(int tab, int slot) throws Exception { select(tab, slot); return fire(); }

  /**
   * The slot counts from the top of the tab's list as scrollOffset plus rowIndex, so slot 7 is
   * reached with offset 6 and row 1.
   */
  private static void select(int tab, int slot) throws Exception {   // with the keys
    while (menu("category") != tab)
      Phone.press(menu("category") < tab ? Phone.RIGHT : Phone.LEFT);
    while (menu("scrollOffset") + menu("rowIndex") != slot)
      Phone.press(menu("scrollOffset") + menu("rowIndex") < slot ? Phone.DOWN : Phone.UP);
  }

  @Test
  public void a_minesClaimedAddToIncome() throws Exception {
    assertEquals("金矿已占领", walk(1, 5, 1));
    assertArrayEquals(new int[] { 150 + 100, 40 }, turnIncome());   // base level 1 and the gold mine
    assertEquals("伐木场已占领", walk(2, 1, 5));
    assertArrayEquals(new int[] { 150 + 100, 40 + 20 }, turnIncome());   // and the lumber camp
  }

  @Test
  public void b_baseMenuTabsAndScrolling() throws Exception {
    cursorTo(2, 2);
    go(3, Phone.FIRE);
    // Starting on tab 0, the LEFT changes nothing and four RIGHTs stop at tab 3, which checks both
    // ends.
    for (int key : new int[] { Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT })
      Phone.press(key);   // the tabs stop at both ends
    assertEquals(3, menu("category"));
    assertEquals(7, menu("scrollOffset"));   // the upgrade tab lists weapon and armour
    select(0, 0);
    String first = ((String[]) Phone.field(BaseMenu.instance, "descLines"))[0];
    int y = menu("scrollY");
    Thread.sleep(400);
    assertTrue(menu("scrollY") < y);   // the description scrolls
    for (int i = 0; i < 10; i++)
      Phone.press(Phone.DOWN);
    assertEquals(1, menu("rowIndex"));
    // Ten presses from slot 0 stop at slot 7, so DOWN does not go past the tab's last entry.
    assertEquals(6, menu("scrollOffset"));   // rows 6 and 7 shown, 7 raises the base
    assertNotEquals(first, ((String[]) Phone.field(BaseMenu.instance, "descLines"))[0]);
    go(2, Phone.RIGHT_SOFT);
  }

  @Test
  public void c_buildNeedsLevelBuildingAndMoney() throws Exception {
    army().gold = 500;
    army().wood = 100;
    go(3, Phone.FIRE);
    // Money is set above every cost, so each refusal here comes from a missing building or level.
    assertEquals("建造条件不满足", fireAt(0, 4));   // the blacksmith needs the barracks
    assertEquals("基地等级太低", fireAt(0, 5));   // the mage tower needs level 2
    assertEquals("木材不足", fireAt(0, 7));   // raising the base costs 400/200
    assertEquals("建造完成", fireAt(0, 0));
    assertEquals("此建筑已建造", fire());
    assertEquals("建造完成", fireAt(0, 2));
    // 250 gold remains after the two buildings, 150 and 100.
    assertEquals(500 - 150 - 100, army().gold);
    army().gold = 5000;
    army().wood = 3000;
    go(2, Phone.RIGHT_SOFT);
    go(3, Phone.FIRE);
    assertEquals("建造完成", fireAt(0, 4));
    assertEquals("基地升级完成", fireAt(0, 7));
    assertEquals("基地升级完成", fire());
    assertEquals("基地已最高级", fire());
    assertEquals(3, army().baseLevel);
    // 5000 less 200 for the blacksmith and 400 and 800 for the two base levels leaves 3600.
    assertEquals(5000 - 200 - 400 - 800, army().gold);
  }

  @Test
  public void d_trainPlacesUnitBesideTheBase() throws Exception {
    select(1, 0);
    for (trained = 4; BattleScene.instance.units[trained] != null; trained++)
      ;
    int gold = army().gold, population = army().typeC;
    assertEquals("建造完成", fire());
    assertEquals(gold - 120, army().gold);
    assertEquals(population + 1, army().typeC);
    MonsterData footman = BattleScene.instance.units[trained];
    // Checks kind and side in one number: 41 is kind 4 on side 1.
    assertEquals(4 * 10 + 1, footman.kind * 10 + footman.side);   // a footman on the player's side
    // The distance from cell (1,1), counted in rows plus columns, is at most 1.
    assertTrue(Math.abs(footman.mapRow - 1) + Math.abs(footman.mapCol - 1) <= 1);
    assertEquals("人口超过上限", fireWith("typeC", army().populationCap));
    assertEquals("金钱不足", fireWith("gold", (short) 0));
    assertEquals("无法建造", fireAt(1, 1));   // archers need the tower
    select(1, 2);
    assertEquals("木材不足", fireWith("wood", (short) 0));   // a knight costs 250/60
  }

  @Test
  public void e_fallenHeroCalledBackWhileFewerOutThanBaseLevel() throws Exception {
    assertFalse(army().canTrain[9]);   // three heroes out at base level 3
    MonsterData hero = BattleScene.instance.units[3];
    Method fall = BattleScene.class.getDeclaredMethod("applyAttackResult", byte.class, byte.class, byte.class, byte.class);
    fall.setAccessible(true);
    // Unit 3 leaves the field, which drops heroesOnField from 3 to 2 and lets slot 9 call it back.
    fall.invoke(BattleScene.instance, (byte) 3, (byte) 1, hero.mapRow, hero.mapCol);
    assertEquals(2, army().heroesOnField);
    go(2, Phone.RIGHT_SOFT);
    go(3, Phone.FIRE);
    assertEquals("建造完成", fireAt(1, 9));
    assertEquals(3, army().heroesOnField);
    assertTrue(hero.onField);
    assertTrue(Math.abs(hero.mapRow - 1) + Math.abs(hero.mapCol - 1) <= 1);
    select(1, 0);
    String text;
    // Keeps training until a refusal comes, and that refusal must be the lack of room around the
    // base.
    while ((text = fire()).equals("建造完成"))
      ;
    assertEquals("周围无空间", text);
  }

  @Test
  public void f_buyGivesItemToNearestHero() throws Exception {
    select(2, 0);
    MonsterData hero = BattleScene.instance.units[3];   // called back beside the base
    int gold = army().gold;
    assertEquals("购买成功", fire());
    assertEquals(gold - 150, army().gold);
    assertEquals(army().shopItems[0][0], hero.weights[0]);
    String text;
    // Keeps buying until the hero's bag refuses the item.
    while ((text = fire()).equals("购买成功"))
      ;
    assertTrue(text, text.startsWith("道具栏已满"));
    army().buildStates[2] = 0;
    assertEquals("商店未建造", fire());
    army().buildStates[2] = 1;
    // With the base cell moved 10 away, no hero is found near it and the item goes to no one.
    BattleScene.instance.baseX += 10;   // the base cell the nearest hero is looked for from
    assertEquals("找不到目标", fire());
    BattleScene.instance.baseX -= 10;
    assertEquals("金钱不足", fireWith("gold", (short) 0));
  }

  @Test
  public void g_upgradeWeaponsAndArmourBoundedByBaseLevel() throws Exception {
    select(3, 7);
    int gold = army().gold;
    assertEquals("升级成功", fire());
    assertEquals(1, army().weaponLevel);
    assertEquals(gold - 100, army().gold);
    assertEquals("已升级", fire());
    // Slot 11 is refused while the level from slot 9 is still missing.
    assertEquals("不可升级", fireAt(3, 11));   // steel before iron
    select(3, 9);
    assertEquals("基地等级太低", fireWith("baseLevel", (byte) 1));
    assertEquals("升级成功", fire());
    assertEquals(2, army().weaponLevel);
    select(3, 8);
    army().buildStates[4] = 0;
    assertEquals("铁匠铺未建造", fire());
    army().buildStates[4] = 1;
    assertEquals("升级成功", fire());
    assertEquals(1, army().armorLevel);
  }

  @Test
  public void h_backReturnsToMapWithWhatWasDone() throws Exception {
    go(2, Phone.RIGHT_SOFT);
    assertEquals(0, Phone.phase());
    MonsterData footman = BattleScene.instance.units[trained];
    assertEquals(trained, ((byte[][]) Phone.field(BattleScene.instance, "occupancy"))[footman.mapRow][footman.mapCol]);
    assertNotEquals(-1, BattleScene.instance.units[3].weights[0]);
    go(3, Phone.FIRE);
    assertEquals(0, menu("category"));
    // Entries 0, 2 and 4 are the buildings raised in c_.
    assertArrayEquals(new byte[] { 1, 0, 1, 0, 1, 0, 0, 2 }, army().buildStates);
  }
}
