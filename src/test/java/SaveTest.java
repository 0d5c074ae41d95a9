/*
 * Runs one emulator session through the game's save and load paths, with JUnit running the tests
 * in name order and each test starting where the one before left off. b_ and c_ fill the second
 * and then the first slot from the battle menu, and record the battle as text in savedAtTurn2 and
 * savedAtTurn3. d_ restarts the MIDlet, and e_ and f_ load each slot and compare the battle with
 * those texts. All of it reads the same record store, so a_ only passes while both slots are still
 * empty.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Save slots in the battle menu, the title's load list, resuming the battle as it was, records kept across a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
  /**
   * Snapshots from battle(), taken just after each save in b_ and c_, that e_ expects the loaded
   * slots to reproduce exactly.
   */
  private static String savedAtTurn2, savedAtTurn3;

  @BeforeClass
  public static void start() throws Exception
  {
    Phone.startToTitle();
  }

  /** What a save must bring back: map cells, units, heroes, buffs, base, finished events, bag size. */
  private static String battle() throws Exception
  {
    // Builds one string so that a single assertEquals compares everything a save should restore; a
    // field missing here goes untested.
    BattleScene b = BattleScene.instance;
    StringBuilder s = new StringBuilder("chapter " + b.chapter + " turn " + b.turnCount + " mode " + BattleScene.mode + "\n");
    s.append(Arrays.deepToString((byte[][]) Phone.field(b, "occupancy"))).append(Arrays.deepToString((byte[][]) Phone.field(b, "blockGrid")));
    // Index 0 is skipped and empty entries are left out, so the text lists only the units that are
    // present.
    for (int i = 1; i < b.units.length; i++)
    {
      MonsterData u = b.units[i];
      if (u == null)
        continue;
      s.append("\nunit ").append(i).append(" kind ").append(u.kind).append(" side ").append(u.side).append(" at ").append(u.mapRow).append(',')
          .append(u.mapCol).append(" hp ").append(u.currentHp).append('/').append(u.maxHp).append(" mp ").append(u.currentMp).append('/').append(u.maxMp)
          .append(' ').append(u.hasActed).append(' ').append(u.hasMoved).append(" level ").append(u.unitLevel).append(" exp ").append(u.experience)
          .append(Arrays.toString(u.attackByLevel)).append(Arrays.toString(u.defenseByLevel)).append(Arrays.deepToString(u.activeBuffs))
          .append(Arrays.deepToString(u.parts));
      // Units 1 to 3 are the heroes, the only ones whose items and equipment bonuses are added.
      if (i < 4)
      {
        s.append(" on map ").append(u.onField).append(" items ").append(Arrays.toString(u.weights));
        for (PetData p : u.items)
          s.append(p == null ? " -" : " " + p.kind + "/" + p.attack + "/" + p.armor + "/" + p.strength);
        s.append(" attack ").append(u.attackBonus).append(" armour ").append(u.defenseBonus).append(" strength ").append(u.strengthBonus);
      }
    }
    BattleData a = b.armies[1];
    return s.append("\nbuffs ").append(Arrays.toString((byte[]) Phone.field(b, "buffLevels"))).append(" base ").append(a.baseLevel).append(' ')
        .append(a.weaponLevel).append(' ').append(a.armorLevel).append(" gold ").append(a.gold).append(" wood ").append(a.wood)
        .append(Arrays.toString(a.buildStates)).append(Arrays.toString(a.bytesB)).append(Arrays.toString(a.upgradeStates)).append(" power ")
        .append(a.typeC).append(" events ").append(Arrays.toString((byte[]) Phone.field(b, "eventPending"))).append(" bag ").append(b.bagCount).toString();
  }

  private static byte[] record(int id) throws Exception
  {
    // Opens with createIfNecessary false, so the store must already exist; a record with no data
    // comes back null, which b_ counts as length 0.
    RecordStore store = RecordStore.openRecordStore("GAME_WR3", false);
    byte[] data = store.getRecord(id);
    store.closeRecordStore();
    return data;
  }

  /** Dismisses messages (with a key the map ignores, as a held key goes on to the map) and dialogues until the map takes keys again. */
  private static void settle() throws Exception
  {
    // Allows a minute, since enemy moves and chapter dialogues can run for a while before the map
    // takes keys.
    long end = System.currentTimeMillis() + 60000;
    while (Phone.phase() != 0 || GameCanvas.showingMessage || (Boolean) Phone.field(BattleScene.instance, "eventTriggered"))
    {
      assertTrue("map not reached, phase " + Phone.phase(), System.currentTimeMillis() < end);
      if (GameCanvas.showingMessage)
        Phone.press(Phone.RIGHT_SOFT);
      else if ((Boolean) Phone.field(BattleScene.instance, "eventTriggered"))
        Phone.press(Phone.FIRE);
      else
        Thread.sleep(100);
    }
  }

  private static void openLoadSlots() throws Exception
  {
    // Waits for the title menu (state 7, phase 1) with its cursor on the first entry, so a single
    // DOWN reaches the load entry and state 6 is its slot list.
    Phone.waitFor(() -> Phone.state() == 7 && Phone.field(GameCanvas.instance, "phase").equals((byte) 1), 10000);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.state() == 6, 5000);
  }

  private static void loadSlot(int slot) throws Exception
  {
    // The slot list opens on slot 0, so slot 1 takes one DOWN.
    if (slot == 1)
      Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    // Loading is finished only when the scene is on the map (phase 0) with no message left on
    // screen.
    Phone.waitFor(() -> Phone.state() == 2 && BattleScene.instance != null && Phone.phase() == 0 && !GameCanvas.showingMessage, 30000);
  }

  @Test
  public void a_emptySlotsOnTheTitleLoadNothing() throws Exception
  {
    openLoadSlots();
    // Both slots report chapter 0 while the store holds no saves.
    assertArrayEquals(new byte[2], GameCanvas.instance.slotChapter);
    // Firing on an empty slot loads nothing: the list stays open and no scene is created.
    Phone.press(Phone.FIRE);
    assertEquals(6, Phone.state());
    assertNull(BattleScene.instance);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(() -> Phone.state() == 7, 5000);
  }

  @Test
  public void b_battleMenuSavesTheChosenSlotEvenTheSecondFirst() throws Exception
  {
    Phone.newGameToMap();
    BattleScene b = BattleScene.instance;
    // Each change below moves a value away from its new-game default, so that a restore that fell
    // back to defaults would change the snapshot.
    assertTrue(b.addSkill((byte) 1, (byte) 5));
    b.units[1].currentHp -= 30;
    b.units[2].unitLevel = 3;
    b.units[3].parts[1][1] = 1;
    b.armies[1].gold = 700;
    b.armies[1].wood = 250;
    b.armies[1].buildStates[2] = 1;
    b.units[1].parts[2][1] = 1; // a learned buff skill and its party buff
    ((PlayerData[]) Phone.field(b, "buffs"))[0] = new PlayerData((byte) 9);
    ((byte[]) Phone.field(b, "buffLevels"))[0] = 9;
    b.bagCount = 6;
    // Entry 4 opens the slot list (phase 13); the first right soft key goes back to the menu
    // (phase 6) and the second one goes back to the map.
    Phone.battleMenu(4);
    assertEquals(13, Phone.phase());
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(6, Phone.phase());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.battleMenu(4);
    // Moves to the second slot while the first is still empty, which shows the chosen slot is used
    // rather than the first free one.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertTrue(GameCanvas.showingMessage);
    assertEquals(0, Phone.phase());
    savedAtTurn2 = battle();
    assertEquals(0, record(1) == null ? 0 : record(1).length);
    byte[] saved = record(2);
    // The header starts with chapter 1 and turn 2, as f_ and c_ confirm from the first record's
    // bytes 0 and 1 (2 and 3 there).
    assertArrayEquals(new byte[] { 1, 2, 0 }, Arrays.copyOf(saved, 3));
    // Bytes 3 to 6 are a big-endian length equal to the record size less the 7 header bytes; a
    // 107-byte record carries 0,0,0,100.
    assertEquals(saved.length - 7, (saved[3] << 24) + ((saved[4] & 255) << 16) + ((saved[5] & 255) << 8) + (saved[6] & 255));
    settle();
  }

  @Test
  public void c_laterTurnGoesToTheFirstSlotAndAFullOneAsksFirst() throws Exception
  {
    // Entry 0 confirmed with fire lets the turn pass; the wait allows a minute for turn 3.
    Phone.battleMenu(0);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> BattleScene.instance.turnCount == 3, 60000);
    settle();
    Phone.battleMenu(4);
    // No cursor move: the save lands in the first slot, which is empty, so it saves at once
    // without asking.
    Phone.press(Phone.FIRE);
    assertEquals(0, Phone.phase());
    savedAtTurn3 = battle();
    assertEquals(3, record(1)[1]);
    settle();
    byte[] second = record(2);
    Phone.battleMenu(4);
    assertArrayEquals(new byte[] { 3, 2 }, GameCanvas.instance.slotTurn);
    // The second slot is full, so firing on it asks before overwriting; RIGHT picks the second
    // answer, and declining leaves the record byte for byte as it was.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals("是否覆盖此记录", Phone.field(BattleScene.instance, "confirmText"));
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    assertEquals(13, Phone.phase());
    assertArrayEquals(second, record(2));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(0, Phone.phase());
  }

  @Test
  public void d_titleListsBothSlotsAfterARestart() throws Exception
  {
    // Entry 5 confirmed with fire leaves the battle for the title.
    Phone.battleMenu(5);
    Phone.press(Phone.FIRE);
    openLoadSlots();
    assertArrayEquals(new byte[] { 1, 1 }, GameCanvas.instance.slotChapter);
    assertArrayEquals(new byte[] { 3, 2 }, GameCanvas.instance.slotTurn);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(() -> Phone.state() == 7, 5000);
    // Goes up because the title menu wraps, so UP from entry 0 reaches exit (5) at once.
    while ((Byte) Phone.field(GameCanvas.instance, "cursor") != 5)
      Phone.press(Phone.UP);
    // Keeps the emulator from ending the JVM when the MIDlet is destroyed, so initMIDlet can start
    // a fresh instance.
    Phone.set(MIDletBridge.getMicroEmulator(), "exitOnMIDletDestroy", Boolean.FALSE);
    GameCanvas quit = GameCanvas.instance;
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 8000);
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    // A new GameCanvas.instance shows the restart has built a new canvas, and the slot list read
    // after it must come from the stored records.
    Phone.waitFor(() -> GameCanvas.instance != quit, 10000);
    openLoadSlots();
    assertArrayEquals(new byte[] { 1, 1 }, GameCanvas.instance.slotChapter);
    assertArrayEquals(new byte[] { 3, 2 }, GameCanvas.instance.slotTurn);
  }

  @Test
  public void e_eachSlotResumesTheBattleAsLeft() throws Exception
  {
    loadSlot(0);
    // Slot 0 holds the turn-3 save and slot 1 the turn-2 save, including every value b_ changed
    // before saving.
    assertEquals(savedAtTurn3, battle());
    Phone.battleMenu(5);
    Phone.press(Phone.FIRE);
    openLoadSlots();
    loadSlot(1);
    assertEquals(savedAtTurn2, battle());
  }

  @Test
  public void f_overwrittenSlotResumesALaterChapterWithItsEnemyLevels() throws Exception
  {
    // Setting these two fields ends chapter 1 as a won chapter without playing it; phase 14 on
    // chapter 2 is its intro.
    Phone.set(BattleScene.instance, "chapterSlide", (short) 0);
    Phone.set(BattleScene.instance, "chapterWon", true);
    Phone.waitFor(() -> BattleScene.instance.chapter == 2 && Phone.phase() == 14, 60000);
    while (Phone.phase() != 0 || (Boolean) Phone.field(BattleScene.instance, "eventTriggered"))
      Phone.press(Phone.FIRE);
    settle();
    Phone.battleMenu(4);
    // Slot 0 is already full, so the second fire answers the overwrite question with the default
    // choice, and the record's chapter byte becomes 2.
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals(2, record(1)[0]);
    settle();
    // Unit 15 is an enemy whose level of 3 on chapter 2 is part of the snapshot the load must
    // restore.
    assertEquals(3, BattleScene.instance.units[15].unitLevel);
    String chapter2 = battle();
    Phone.battleMenu(5);
    Phone.press(Phone.FIRE);
    openLoadSlots();
    loadSlot(0);
    assertEquals(chapter2, battle());
  }
}
