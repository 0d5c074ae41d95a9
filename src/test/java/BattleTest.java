import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, loading, story and intro, then chapter 1 played for two turns: map, move, wait, enemy turn, items, attack, skills. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
  @BeforeClass
  public static void start() throws Exception { Phone.startToTitle(); }

  private static BattleScene scene() { return BattleScene.instance; }
  private static Object get(String name) throws Exception { return Phone.field(scene(), name); }
  private static int num(String name) throws Exception { return ((Number) get(name)).intValue(); }
  /**
   * The column comes from cursorPixelY and the row from cursorPixelX, 28 pixels per cell.
   */
  private static int col() throws Exception { return num("cursorPixelY") / 28; }
  private static int row() throws Exception { return num("cursorPixelX") / 28; }
  private static boolean talking() throws Exception { return GameCanvas.showingMessage || (Boolean) get("eventTriggered"); }

  /**
   * Layers are indexed [row][col], so each triple names the row first.
   */
  private static void cells(String layer, int... rowColValue) throws Exception { // (row, col, value) triples of a map layer
    for (int i = 0; i < rowColValue.length; i += 3)
      assertEquals(layer + " " + rowColValue[i] + "," + rowColValue[i + 1], rowColValue[i + 2], ((byte[][]) get(layer))[rowColValue[i]][rowColValue[i + 1]]);
  }
  private static void press(int key, Phone.Condition until) throws Exception { Phone.press(key); Phone.waitFor(until, 15000); }
  private static void press(int key, int phase) throws Exception { press(key, () -> Phone.phase() == phase); }
  /**
   * A plain press could move zero or several cells while the key is held, so the key is released
   * as soon as the cell changes.
   */
  private static void step(int key) throws Exception { // the map cursor follows a held key every frame: hold it for one cell
    int at = col() * 100 + row();
    GameCanvas.instance.keyPressed(key);
    Phone.waitFor(() -> col() * 100 + row() != at, 2000);
    GameCanvas.instance.keyReleased(key);
    Thread.sleep(150); // the panel follows on the next frame
  }
  private static void cursorTo(int c, int r) throws Exception {
    while (col() != c) step(c > col() ? Phone.RIGHT : Phone.LEFT);
    while (row() != r) step(r > row() ? Phone.DOWN : Phone.UP);
  }
  private static void toMap() throws Exception { // through dialogues, messages and running actions
    Thread.sleep(300);
    // The deadline turns a stuck phase into a failure. Fire is pressed only while talking, so the
    // enemy turn and actions play out by themselves.
    for (long end = System.currentTimeMillis() + 60000; Phone.phase() != 0 || talking(); Thread.sleep(100)) {
      assertTrue("stuck in phase " + Phone.phase(), System.currentTimeMillis() < end);
      if (talking()) Phone.press(Phone.FIRE);
    }
  }
  private static void move(int c, int r, int toC, int toR) throws Exception { // a hero walks (or stays): its action menu
    cursorTo(c, r);
    press(Phone.FIRE, 1);
    cursorTo(toC, toR);
    press(Phone.FIRE, 5);
  }
  private static void pick(int entry, boolean fire) throws Exception { // action menu: 0 attack, 1 skill, 2 item, 3 wait
    while (((byte[]) get("menuActions"))[num("menuCursor")] != entry) Phone.press(Phone.RIGHT);
    Phone.waitFor(() -> Phone.phase() == 5, 5000); // its panels slide in and out
    if (fire) Phone.press(Phone.FIRE);
  }
  private static void refused(String text) throws Exception { // closing the message leaves the player where he was
    byte phase = Phone.phase();
    Phone.press(Phone.FIRE);
    assertTrue(GameCanvas.showingMessage);
    assertEquals(text, String.join("", (String[]) Phone.field(GameCanvas.class, "messageLines")));
    GameCanvas.instance.keyPressed(Phone.FIRE); // held over a few frames
    Thread.sleep(400);
    GameCanvas.instance.keyReleased(Phone.FIRE);
    Thread.sleep(200);
    assertFalse(GameCanvas.showingMessage);
    // An unchanged phase shows that closing the message did not also act.
    assertEquals(phase, Phone.phase());
  }
  private static void endTurn() throws Exception { // the battle menu's "回合结束", confirmed
    // The battle menu must open on its first entry, "回合结束".
    assertEquals(0, num("menuCursor"));
    Phone.press(Phone.FIRE);
    assertEquals("是否回合结束", get("confirmText"));
    press(Phone.FIRE, 12);
    // Heroes 1 and 3 lose their acted flag once the new turn begins.
    assertFalse(scene().units[1].hasActed || scene().units[3].hasActed);
    toMap();
  }

  @Test
  public void a_difficultyScreenMovesReturnsAndStarts() throws Exception {
    press(Phone.FIRE, () -> Phone.state() == 14);
    // The third DOWN stays at 2, because the cursor stops at the last row; UP brings it back to 1.
    int[] keys = { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP }, cursor = { 1, 2, 2, 1 };
    for (int i = 0; i < keys.length; i++) {
      Phone.press(keys[i]);
      assertEquals((byte) cursor[i], Phone.field(GameCanvas.instance, "cursor"));
    }
    press(Phone.RIGHT_SOFT, () -> Phone.state() == 7);
    press(Phone.FIRE, () -> Phone.state() == 14);
    Phone.press(Phone.DOWN);
    press(Phone.FIRE, () -> Phone.state() == 2 && scene() != null);
    assertEquals(1, BattleScene.mode); // 恶梦
  }

  @Test
  public void b_loadingStoryAndChapterIntroLeadToTheMap() throws Exception {
    assertEquals(18, Phone.phase());
    Phone.waitFor(() -> num("cursor") == 12 && Phone.phase() == 14, 30000); // loadStage's twelve steps under the bar
    assertArrayEquals(GameCanvas.wrapText(new ResourceReader("m/1s").readStrings()[0], 96), (String[]) get("dialogLines"));
    int scroll = num("scrollOffset");
    Thread.sleep(400);
    assertTrue(num("scrollOffset") < scroll);
    // Phase 11 follows the skipped story.
    press(Phone.RIGHT, 11); // any key skips the story
    Phone.waitFor(() -> get("frameImage") != null, 3000); // the curtain with "第1章" and the chapter's name
    Phone.waitFor(() -> scene().turnCount == 2, 15000);
    toMap();
    cells("occupancy", 2, 3, 1, 8, 8, 15);
    cells("blockGrid", 1, 5, 3, 5, 1, 4); // gold mine, lumber camp
  }

  @Test
  public void c_mapCursorMovesATileCameraFollowsPanelShowsWhatIsUnder() throws Exception {
    assertArrayEquals(new int[] { 3, 2, 1 }, new int[] { col(), row(), num("cursorUnit") });
    step(Phone.RIGHT);
    // Cursor column 4 is at 126 pixels, and the camera keeps it 64 pixels in from its left edge:
    // 126 - 64 = 62.
    assertArrayEquals(new int[] { 4 * 28 + 14, 4 * 28 + 14 - 64, 0 }, new int[] { num("cursorPixelY"), num("camOffsetX"), num("cursorUnit") });
    cursorTo(8, 8); // the enemy hero under the fog stays hidden: the panel shows the terrain
    // At cell (8,8), both camera offsets are 280 minus a fixed amount: 152 across and 196 down.
    assertArrayEquals(new int[] { 280 - 128, 280 - 84, 0 }, new int[] { num("camOffsetX"), num("camOffsetY"), num("cursorUnit") });
    assertEquals(((byte[][]) get("baseLayer"))[8][8], get("selectedOption"));
  }

  @Test
  public void d_moveShowsReachableCellsDrawsThePathAndWalksIt() throws Exception {
    cells("overlayLayer", 5, 7, 0);
    cursorTo(3, 3);
    press(Phone.FIRE, 1);
    cells("markLayer", 5, 5, 1, 3, 2, 0); // another hero stands on (2, 3)
    press(Phone.RIGHT_SOFT, 0);
    press(Phone.FIRE, 1);
    cursorTo(5, 5);
    byte[][] path = (byte[][]) get("attackPath");
    // The path starts at (3,3) and its fifth entry is the goal (5,5).
    assertArrayEquals(new byte[] { 3, 3, 5, 5 }, new byte[] { path[0][0], path[0][1], path[4][0], path[4][1] });
    press(Phone.FIRE, 5);
    cells("occupancy", 5, 5, 3, 3, 3, 0);
    cells("overlayLayer", 5, 7, 1); // the fog clears around the hero
    assertEquals(3, ((byte[]) get("menuActions"))[0]); // no enemy in range: no attack entry
    pick(3, true);
    toMap();
    assertTrue(scene().units[3].hasActed);
    assertNotNull(scene().units[22]); // a hero came near col 6, row 4: the enemies' reinforcements
  }

  @Test
  public void e_waitAndEndOfTurnGiveTheEnemyTurnThenIncomeAndANewTurn() throws Exception {
    move(3, 2, 3, 2);
    press(Phone.RIGHT_SOFT, 0); // a hero that has not moved may leave its menu
    move(3, 2, 4, 4);
    pick(3, true);
    toMap();
    assertTrue(scene().units[3].weights[0] >= 38); // the chest the other hero stands on filled its bag
    scene().units[3].dodgeChance = 0; // no dodging: the enemies' hits land
    press(Phone.LEFT_SOFT, 6);
    Phone.press(Phone.DOWN);
    assertEquals(1, num("menuCursor"));
    Phone.press(Phone.UP);
    endTurn();
    // This is turn 3, and the first income brought 150 gold and 40 wood.
    assertArrayEquals(new int[] { 3, 150, 40 }, new int[] { scene().turnCount, scene().armies[1].gold, scene().armies[1].wood });
    assertEquals(6, scene().units[18].mapCol); // approached the hero on the chest and hit it
    assertTrue(scene().units[3].currentHp < scene().units[3].maxHp);
  }

  @Test
  public void f_itemIsUsedAndFreesItsSlot() throws Exception {
    MonsterData hero = scene().units[3];
    hero.currentMp = 1; // HP and MP both below their maximum
    int before = hero.currentHp + hero.currentMp;
    move(5, 5, 5, 5);
    pick(2, false);
    press(Phone.FIRE, 17);
    Phone.press(Phone.FIRE);
    toMap();
    assertEquals(-1, hero.weights[0]);
    assertTrue(hero.currentHp + hero.currentMp > before); // a potion: HP or MP
  }

  @Test
  public void g_attackDamagesKillsGivesExperienceAndLevelsUp() throws Exception {
    move(5, 5, 5, 5);
    assertEquals(0, ((byte[]) get("menuActions"))[0]);
    pick(0, false);
    press(Phone.FIRE, 2);
    cursorTo(5, 7);
    refused("超出范围");
    cursorTo(6, 5);
    scene().units[18].invulnerable = true;
    refused("无法攻击");
    scene().units[18].invulnerable = false;
    scene().units[18].currentHp = 1; scene().units[3].experience = 99; // one blow kills it; the hero lacks 1 point of level 2
    int exp = scene().units[1].experience;
    Phone.press(Phone.FIRE);
    assertTrue(scene().units[18].pendingDamage > 0); // the damage shown over the target
    Phone.waitFor(() -> num("actionType") == 7, 5000); // the death animation
    Phone.waitFor(() -> Phone.phase() == 7, 5000);
    assertNull(scene().units[18]);
    cells("occupancy", 5, 6, 0);
    // The kill gives unit 1 40 experience. Hero 3, the one that struck, is the level-up panel's
    // unit and reaches level 2.
    assertArrayEquals(new int[] { exp + 40, 3, 2 }, new int[] { scene().units[1].experience, num("activeIndex"), scene().units[3].unitLevel });
    Phone.waitFor(() -> num("levelUpFrame") == 0, 5000);
    assertEquals(0, scene().units[3].attackBonus); // the level-up panel keeps the hero's attack bonus
    Phone.press(Phone.FIRE);
    assertEquals(2, scene().units[3].parts[0][1]);
    toMap();
  }

  @Test
  public void h_skillCostsMpHasRangeAndAreaAndIsRefusedWhenDue() throws Exception {
    MonsterData hero = scene().units[1];
    move(4, 4, 4, 4);
    short mp = hero.currentMp;
    hero.currentMp = 10; // the skill costs 30
    pick(1, false);
    refused("ＭＰ不足");
    hero.currentMp = mp;
    hero.parts[0][3] = 1;
    refused("技能未冷却");
    hero.parts[0][3] = 0;
    press(Phone.FIRE, 3);
    // Skill range marks have value 2.
    cells("markLayer", 8, 4, 2, 9, 4, 0);
    cursorTo(5, 5);
    refused("错误目标");
    cursorTo(4, 9);
    refused("超出范围");
    cursorTo(5, 7);
    press(Phone.FIRE, 15);
    cells("markLayer", 6, 4, 2, 8, 6, 2, 5, 5, 0);
    press(Phone.FIRE, () -> (Boolean) get("eventTriggered")); // the hurt troll's event
    // The skill took 30 MP, and the troll's 70 HP lost 40.
    assertArrayEquals(new int[] { mp - 30, 70 - 40 }, new int[] { hero.currentMp, scene().units[19].currentHp });
    toMap();
    assertNull(scene().units[19]);
  }

  @Test
  public void i_secondTurnEndsWithTheEnemyTurnAndTheNextBegins() throws Exception {
    move(2, 3, 4, 3);
    pick(3, true);
    toMap();
    scene().units[1].parts[1][3] = 2;
    cursorTo(4, 2);
    press(Phone.FIRE, 6);
    endTurn();
    // The skill cooldown of 2 set above drops by one per turn.
    assertArrayEquals(new int[] { 4, 300, 1 }, new int[] { scene().turnCount, scene().armies[1].gold, scene().units[1].parts[1][3] });
    for (int i = 1; i < 4; i++) assertFalse(scene().units[i].hasActed || scene().units[i].hasMoved);
  }

  @Test
  public void j_mapLayerTakesEmptyCellsAndTilesWithoutImage() throws Exception {
    SpriteFrame grass = new SpriteFrame(), bare = new SpriteFrame();
    grass.tileId = 1; grass.imageType = 1; bare.tileId = 2; // bare: imageType 0, no image of its own
    grass.width = grass.height = bare.width = bare.height = 28;
    ImageEntry sheet = new ImageEntry();
    sheet.type = 1; sheet.image = Image.createImage(28, 28);
    // The layer is 3 by 1 cells of 28 pixels, and the last argument gives room for 3 cells.
    TileLayer layer = new TileLayer(new SpriteFrame[] { grass, bare }, new ImageEntry[] { sheet }, 3, 1, 28, 28, 3);
    layer.setTile((byte) 0, (byte) 0, (byte) 1);
    layer.setTile((byte) 1, (byte) 0, (byte) 0); // an empty cell
    layer.setTile((byte) 2, (byte) 0, (byte) 2);
    // tileImages and tileIds are static and shared with the running game. They are saved here and
    // restored in finally, so later tests keep the game's cache.
    Image[] shown = TileLayer.tileImages;
    short[] ids = TileLayer.tileIds;
    TileLayer.tileImages = null;
    try {
      layer.loadTileImages();
      assertNotNull(TileLayer.tileImages[0]);
      assertNull(TileLayer.tileImages[1]);
    } finally {
      TileLayer.tileImages = shown;
      TileLayer.tileIds = ids;
    }
  }

  @Test
  public void k_secondSummonKeepsTheSpritesOfOtherUnitTypes() throws Exception {
    MonsterData mage = scene().units[1];
    int slot = 4;
    while (scene().units[slot] != null) slot++;
    // Kind slot + 1 is given to a unit in the slot just before the elemental's.
    assertTrue(scene().placeUnit((byte) (slot + 1), (byte) 1, mage.mapRow, mage.mapCol, true)); // its type: the elemental's slot
    assertEquals(slot + 1, scene().units[slot].kind);
    mage.parts[1][1] = 1; // 召唤水元素 learnt
    for (int cast = 0; cast < 2; cast++) {
      mage.hasActed = mage.hasMoved = false; // a new turn: not moved, not acted, the skill cooled down, MP for it
      mage.parts[1][3] = 0;
      mage.currentMp = 100;
      move(mage.mapCol, mage.mapRow, mage.mapCol, mage.mapRow);
      pick(1, false);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      toMap();
      // The elemental, kind 11, always lands in slot + 1, so a second cast leaves one elemental.
      assertEquals(11, scene().units[slot + 1].kind); // the second elemental replaces the first
    }
    Object[] sprites = (Object[]) get("animations");
    for (MonsterData u : scene().units) if (u != null) assertNotNull("type " + u.kind, sprites[u.kind]);
  }

  @Test
  public void l_levelUpItemStartsTheNextLevel() throws Exception {
    toMap();
    MonsterData hero = scene().units[3]; // level 2 since g_
    hero.weights[0] = 70;
    hero.items[0] = new PetData((byte) 70);
    move(hero.mapCol, hero.mapRow, hero.mapCol, hero.mapRow);
    pick(2, false);
    press(Phone.FIRE, 17);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.phase() == 7, 5000); // the level-up panel
    // Level 3 starts at counts[2], and the used item leaves its bag slot empty (-1).
    assertArrayEquals(new int[] { 3, ((int[]) get("counts"))[2], -1 }, new int[] { hero.unitLevel, hero.experience, hero.weights[0] });
  }
}
