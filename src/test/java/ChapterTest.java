import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Unit panel and skill learning, events and quest log, victory and defeat, the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterTest {
  private static MonsterData orc;

  @BeforeClass
  public static void start() throws Exception {
    Phone.startToTitle();
    Phone.newGameToMap();
  }

  private static Object f(String name) throws Exception { return Phone.field(BattleScene.instance, name); }
  private static MonsterData unit(int id) { return BattleScene.instance.units[id]; }
  private static ActionData[] events() throws Exception { return (ActionData[]) f("events"); }
  /**
   * occupancy is indexed [row][col], and 0 marks an empty cell.
   */
  private static byte occupant(int col, int row) throws Exception { return ((byte[][]) f("occupancy"))[row][col]; }

  private static void put(int id, MonsterData m, int col, int row) throws Exception {  // m as unit id on (col,row); null: off
    byte[][] occ = (byte[][]) f("occupancy");
    // The old cell is cleared only if it still holds this id, so a unit that has since moved there
    // stays.
    if (unit(id) != null && occ[unit(id).mapRow][unit(id).mapCol] == id)
      occ[unit(id).mapRow][unit(id).mapCol] = 0;
    // The assignment also moves m: it writes its new row and column before marking the cell.
    if ((BattleScene.instance.units[id] = m) != null)
      occ[m.mapRow = (byte) row][m.mapCol = (byte) col] = (byte) id;
  }

  // Takes all enemies and neutrals but unit keep off the map; the heroes' experience goes back to their level's start.
  private static void clearEnemiesBut(int keep) throws Exception {
    for (int id = 15; id <= 35; id++)
      if (id != keep && unit(id) != null)
        put(id, null, 0, 0);
    for (int h = 1; h < 4; h++)
      unit(h).experience = ((int[]) f("counts"))[unit(h).unitLevel - 1];
  }

  private static void cursorTo(int col, int row) throws Exception {
    // The column comes from cursorPixelY and the row from cursorPixelX, 28 pixels per cell.
    while ((Short) f("cursorPixelY") / 28 != col)
      Phone.press((Short) f("cursorPixelY") / 28 < col ? Phone.RIGHT : Phone.LEFT);
    while ((Short) f("cursorPixelX") / 28 != row)
      Phone.press((Short) f("cursorPixelX") / 28 < row ? Phone.DOWN : Phone.UP);
  }

  private static void act(int id, int col, int row, int action) throws Exception {  // moves unit id, then 0 attack, 3 wait
    Phone.waitFor(() -> Phone.phase() == 0 && !GameCanvas.showingMessage, 10000);
    cursorTo(unit(id).mapCol, unit(id).mapRow);
    Phone.press(Phone.FIRE);
    cursorTo(col, row);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.phase() == 5, 10000);
    while (((byte[]) f("menuActions"))[(Byte) f("menuCursor")] != action)
      Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
  }

  // Puts m as unit id beside the hero with hp left, never dodging, and has the hero strike it.
  private static void strike(int hero, int id, MonsterData m, int hp) throws Exception {
    // The target goes to the right of the hero if that cell is empty, and to the left otherwise.
    int col = unit(hero).mapCol, row = unit(hero).mapRow, d = occupant(col + 1, row) == 0 ? 1 : -1;
    put(id, m, col + d, row);
    m.currentHp = (short) hp;
    m.dodgeChance = 0;
    act(hero, col, row, 0);
    // Phase 2 is target selection after the attack entry.
    Phone.waitFor(() -> Phone.phase() == 2, 5000);
    cursorTo(col + d, row);
    Phone.press(Phone.FIRE);
  }

  private static void talk() throws Exception {  // Waits for an event's dialogue and reads it to its end.
    Phone.waitFor(() -> (Boolean) f("eventTriggered"), 40000);
    while ((Boolean) f("eventTriggered"))
      Phone.press(Phone.FIRE);
  }

  private static void menu(int entry) throws Exception {  // Battle menu entry: 0 end turn (confirmed), 1 quest log.
    Phone.waitFor(() -> Phone.phase() == 0 && !GameCanvas.showingMessage, 10000);
    Phone.press(Phone.LEFT_SOFT);
    while ((Byte) f("menuCursor") != entry)
      Phone.press((Byte) f("menuCursor") < entry ? Phone.DOWN : Phone.UP);
    Phone.press(Phone.FIRE);
    // The second fire answers the end-of-turn confirmation.
    if (entry == 0)
      Phone.press(Phone.FIRE);
  }

  private static String message() throws Exception {
    Phone.waitFor(() -> GameCanvas.showingMessage, 10000);
    return String.join("", (String[]) Phone.field(GameCanvas.class, "messageLines"));
  }

  private static void skill(int slot) throws Exception {  // In the unit panel: up/down to the skill, fire.
    while ((Byte) f("sourceSlot") != slot)
      Phone.press((Byte) f("sourceSlot") < slot ? Phone.DOWN : Phone.UP);
    Phone.press(Phone.FIRE);
  }

  private static void levelUpByKill(int hero, int level, MonsterData m) throws Exception {
    unit(hero).unitLevel = (byte) (level - 1);
    // Ten points below the start of the wanted level, so the single kill crosses it: level 5
    // starts at counts[4].
    unit(hero).experience = ((int[]) f("counts"))[level - 1] - 10;
    strike(hero, 18, m, 1);
    Phone.waitFor(() -> Phone.phase() == 7 && (Short) f("levelUpFrame") == 0, 10000);
    assertTrue((Byte) f("activeIndex") == hero && unit(hero).unitLevel == level);
  }

  @Test
  public void a_eventsRunByTurnPlaceAndUnit() throws Exception {
    byte[] done = (byte[]) f("eventPending");
    assertTrue(events()[0] == null && done[0] == 0);             // the turn-1 dialogue ran on the way to the map
    act(1, 5, 3, 3);                                             // the archmage waits near (6,4)
    Phone.waitFor(() -> (Boolean) f("eventTriggered"), 10000);
    // Step 14 is where the enemy hero's lines begin.
    assertEquals(14, (byte) (Byte) f("eventStep"));              // the enemy hero speaks first
    talk();
    Phone.waitFor(() -> occupant(9, 4) == 23, 10000);           // two enemies appear, the first in sight with s/105.ani
    assertTrue(unit(occupant(9, 3)).kind == 18 && f("animation") != null);
    strike(2, 19, unit(19), unit(19).maxHp);                       // the troll is hurt: it leaves the field
    talk();
    Phone.waitFor(() -> unit(19) == null && occupant(1, 3) == 0, 10000);
    act(3, 5, 5, 3);                                             // the mountain king opens the chest
    talk();
    assertTrue(message().startsWith("获得"));
    assertTrue(unit(3).weights[0] >= 38 && unit(3).weights[0] <= 40);
    assertTrue(events()[2] == null && done[2] == 0);
    Phone.press(Phone.FIRE);
  }

  @Test
  public void b_turnEventBringsUnitsAndChangesTheEnemyHero() throws Exception {
    orc = unit(18);
    clearEnemiesBut(21);
    // The third spawn entry is added to this turn-3 event.
    events()[6].spawns = new byte[][] { events()[6].spawns[0], events()[6].spawns[1], { 3, 6, 15, 2 } };
    ((byte[][]) f("rangeGrid"))[0][1] = 4;
    BattleScene.instance.turnCount = 3;                          // the coming turn is turn 3
    menu(0);
    talk();
    Phone.waitFor(() -> Phone.phase() == 0 && events()[6] == null, 20000);
    assertTrue(unit(occupant(0, 2)).kind == 4 && unit(occupant(0, 3)).kind == 5);  // own footman and archer by the base
    assertEquals(15, occupant(6, 3));                            // the enemy hero comes back at the chapter's level
    assertTrue(unit(15).unitLevel == 4 && unit(15).currentHp == unit(15).maxHp);
    assertEquals(-1, unit(3).weights[1]);                        // the chest did not open again
  }

  @Test
  public void c_questLogShowsTheChaptersTask() throws Exception {
    menu(1);
    assertTrue(message().contains("任务：消灭所有敌军"));
    Phone.press(Phone.FIRE);
    assertEquals(0, Phone.phase());
  }

  @Test
  public void d_levelUpOpensThePanelWhereSkillsAreLearned() throws Exception {
    unit(2).parts[0][1] = 4;
    // Skill 0 is already at level 4, its highest.
    levelUpByKill(2, 5, orc);
    skill(0);
    assertEquals("该技能已顶级", message());
    Phone.press(Phone.FIRE);
    assertEquals(7, Phone.phase());
    skill(3);                                                    // the last skill needs level 6: special service
    // Phase 88 is the special-service offer to learn the skill early.
    Phone.waitFor(() -> Phone.phase() == 88, 3000);
    assertEquals("立即学会终极技能", f("currentText"));
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.phase() == 7, 3000);
    skill(1);                                                    // an aura sets the party buff
    assertTrue(message().startsWith("已学会虔诚光环"));
    assertTrue(unit(2).parts[1][1] == 1 && ((PlayerData[]) f("buffs"))[1].kind == 4 && ((byte[]) f("buffLevels"))[1] == 19);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.phase() == 0, 3000);
  }

  @Test
  public void e_chestRefusedOnAFullBagThenOpenedWithoutEndingTheEnemyTurn() throws Exception {
    events()[2] = new ActionData((byte) 2);                      // the chest again, under the mountain king
    ((byte[]) f("eventPending"))[2] = 1;
    unit(3).weights[1] = unit(3).weights[2] = unit(3).weights[0];  // a full bag
    unit(3).items[1] = unit(3).items[2] = unit(3).items[0];
    act(1, 5, 3, 3);
    talk();
    assertTrue(message().startsWith("道具栏已满,无法获得物品!请到＂特殊服务＂"));
    assertNotNull(events()[2]);
    Phone.press(Phone.FIRE);
    unit(3).weights[2] = -1;
    byte turn = BattleScene.instance.turnCount;
    menu(0);                                                     // the enemy hero strikes: the chest opens meanwhile
    assertTrue(message().startsWith("获得"));
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> BattleScene.instance.turnCount == turn + 1 && Phone.phase() == 0, 40000);
    assertTrue((Boolean) f("allowPass") && unit(3).weights[2] != -1);
  }

  @Test
  public void f_victoryAfterTheLevelUpLoadsTheNextChapterWithTheHeroes() throws Exception {
    MonsterData king = unit(3);
    byte[] items = king.weights.clone();
    BattleScene.instance.cursorRow = 9;                          // level cap as the special service raises it
    MonsterData last = unit(21);
    clearEnemiesBut(0);
    levelUpByKill(3, 6, last);
    skill(3);                                                    // the last skill is learned at level 6
    assertTrue(message().startsWith("已学会天神下凡"));
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> BattleScene.instance.chapter == 2 && Phone.phase() == 14, 20000);
    assertFalse(GameCanvas.newGame);
    while (Phone.phase() != 0 || GameCanvas.showingMessage || (Boolean) f("eventTriggered"))
      Phone.press(Phone.FIRE);
    assertTrue(unit(3) != king && occupant(3, 3) == 3);
    assertArrayEquals(items, unit(3).weights);                   // levels, items and skills kept
    assertTrue(unit(3).unitLevel == 6 && unit(3).parts[3][1] == 1 && unit(2).unitLevel == 5 && unit(2).parts[1][1] == 1);
  }

  @Test
  public void g_defeatWhenTheArchmageFallsReturnsToTheTitle() throws Exception {
    clearEnemiesBut(18);
    put(18, unit(18), 4, 2);                                     // beside the archmage only
    unit(1).currentHp = 1;
    unit(1).dodgeChance = 0;
    menu(0);
    talk();
    // State 7 with phase 1 is the title screen.
    Phone.waitFor(() -> Phone.state() == 7 && Phone.field(GameCanvas.instance, "phase").equals((byte) 1), 20000);
    assertFalse(unit(1).onField);                                   // off the field
    assertNotEquals(Player.STARTED, ((Player) f("bgm")).getState()); // the defeat music ends with the battle
  }

  @Test
  public void h_endingAfterChapterTenStory() throws Exception {
    Phone.newGameToMap();
    BattleScene.instance.chapter = 9;
    MonsterData last = unit(18);
    clearEnemiesBut(0);
    strike(3, 18, last, 1);
    Phone.waitFor(() -> BattleScene.instance.chapter == 10 && Phone.phase() == 14, 20000);
    Phone.press(Phone.FIRE);                                     // the last story cannot be skipped
    assertEquals(14, Phone.phase());
    Phone.waitFor(() -> Phone.phase() == 99, 60000);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.state() == 7 && Phone.field(GameCanvas.instance, "phase").equals((byte) 1), 20000);
  }
}
