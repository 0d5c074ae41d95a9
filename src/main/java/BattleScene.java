/*
 * Runs one battle chapter of a turn-based tile tactics game on a 128x160 screen: loading, the
 * player's turn, the computer's turn, scripted events, level-ups, saving and a message-sending
 * service dialog. paint is called once per frame with the current key and dispatches on the byte
 * field phase; most branches redraw terrain, units and panels and then call handleInput or a step
 * method, and setPhase is the usual way to change state. The grids occupancy, overlayLayer (fog),
 * markLayer (ranges), blockGrid and baseLayer are indexed [row][col], and units holds every
 * combatant by slot, with the loops treating 1 to 14 as the player side, 15 to 34 as enemies and
 * 35 to 60 as neutral. Long actions such as walking, hit effects and menu slides run across frames
 * through actionType, animStep and animStep2, so these shared counters are reset before a new
 * action starts. loadStage spreads chapter loading over twelve frames, and saveState and loadState
 * write and read one byte layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Single battle screen driven frame by frame from GameCanvas; it owns all map grids, units, events
 * and menus of the current chapter and hands control back to the canvas through goToState.
 */
public final class BattleScene
{
  /**
   * Static handle to the current scene; releaseResources sets it to null.
   */
  static BattleScene instance;
  private TileMap chapterMap;
  /**
   * Key code for the current frame, copied in by paint and zeroed while an overlay owns input; the
   * handlers read 1 up, 2 down, 3 left, 4 right, 5 fire, 21 and 22 (cancel).
   */
  private byte inputKey;
  /**
   * Step of the computer-unit machine in runTurnStage; it starts at 1 for each unit and grows by
   * one at the end of every frame that allows it.
   */
  private byte aiStep;
  private boolean hasAnyTarget;
  private boolean hasPreferredTarget;
  /**
   * Movement plus move bonus plus attack range of the computer unit, used in AI step 1 to decide
   * which opponents are worth considering.
   */
  private byte attackRange;
  /**
   * Slot of the unit the computer unit means to attack; targetRow and targetCol hold the cell it
   * will walk to before attacking.
   */
  private byte aiTarget;
  private byte targetRow;
  private byte targetCol;
  /**
   * Slots of attackable opponents found in AI step 1, newest first because prependByte puts each
   * new one at index 0.
   */
  private byte[] targetsInRange;
  /**
   * Damage percentage table from resource 2021 with six defence types per attack type, looked up
   * as (attackType-1)*6 + (defenseType-1) in resolveAttack.
   */
  private short[] eventValues;
  /**
   * Experience needed to reach each level, from resource 2020; counts[level-1] and counts[level]
   * bound the progress shown on a hero's experience bar.
   */
  private int[] counts;
  byte chapter;
  /**
   * 0 before the chapter title, 1 during the opening curtain, and from then on the displayed turn
   * number plus one.
   */
  byte turnCount;
  /**
   * Loading step passed to loadStage while phase is 18; paint increments it after each step and
   * the bar width follows it.
   */
  private byte cursor;
  /**
   * Difficulty byte restored from the save slot and passed to the enemy and neutral BattleData at
   * load.
   */
  public static byte mode;
  private Player bgm;
  private ActionData[] events;
  /**
   * One entry per event: 1 while it can still fire, 0 once clearEvent removed it; saved so a
   * resumed chapter rebuilds only pending events.
   */
  private byte[] eventPending;
  /**
   * Index of the event being run, or -1 when the last search found none.
   */
  private byte eventIndex;
  private String[] skillDescriptions;
  String[] dialogB;
  private String[] descLines;
  String[] skillTitles;
  String[] itemNames;
  String[] choiceLabels;
  /**
   * Horizontal pixel centre of the cursor, bounded by mapWidth and divided by tileWidth to get the
   * column.
   */
  private short cursorPixelY;
  /**
   * Vertical pixel centre of the cursor, bounded by mapHeight and divided by tileHeight to get the
   * row.
   */
  private short cursorPixelX;
  /**
   * baseX/baseY and altRow/altCol are the top-left corners of the two 2x2 zones tested by zoneAt;
   * zone 1 is always unfogged and confirming it opens GameCanvas state 3.
   */
  byte baseX;
  byte baseY;
  private byte altRow;
  private byte altCol;
  /**
   * Selected entry of whichever menu is open; the battle menu, action menu, save page and dialogs
   * share it, so each resets it when it closes.
   */
  private byte menuCursor;
  /**
   * Position within skillSlots or itemSlots shown in the action menu's description panel.
   */
  private byte listIndex;
  private short[] itemIds;
  /**
   * Death animations dead1 to dead3, chosen per unit kind by deathAnimIndex.
   */
  private SpriteSheet[] spriteSheets;
  /**
   * Four UI animations: 0 and 1 are the two cursor styles, 2 and 3 the move and attack range
   * highlights.
   */
  private SpriteSheet[] effectAnims;
  /**
   * Unit sprites indexed by unit kind and shared by all units of that kind; unitImages holds the
   * still image shown after a unit has acted.
   */
  private SpriteSheet[] animations;
  private SpriteSheet effectAnim;
  private SpriteSheet activeEffect;
  private short animFrame;
  private short attackFrame;
  /**
   * Skill data of the unit whose action menu is open, one entry per row of its parts table; filled
   * by buildActionMenu.
   */
  private PlayerData[] skills;
  /**
   * Party buffs set by learned skills: index 0 adds MP regeneration to player slots, 1 adds
   * defence to player slots, 2 adds HP regeneration to enemy slots 15 to 34.
   */
  private PlayerData[] buffs;
  /**
   * Skill ids behind the party buffs, written to the save so loadState can rebuild each
   * PlayerData.
   */
  private byte[] buffLevels;
  /**
   * Units hit by the current attack or skill; drawAttackEffects reads their pendingDamage and
   * screen positions and then applies it.
   */
  private byte[] affectedUnits;
  /**
   * Units whose HP fell to 0 or below in the last hit; each entry becomes 0 once its death
   * animation has finished.
   */
  private byte[] defeatedUnits;
  /**
   * Current frame of each defeated unit's death animation, parallel to defeatedUnits.
   */
  private short[] attackFrames;
  /**
   * Frame counters for the four effectAnims; slots 2 and 3 also drive the range highlights in
   * drawHighlights.
   */
  private short[] actionTimers;
  private byte[] slotStates;
  private Image[] icons;
  private Image menuFrameImage;
  /**
   * Camera top-left in map pixels, set by centerView; camOffsetY excludes the 16-px top bar.
   */
  private int camOffsetX;
  private int camOffsetY;
  /**
   * Unit id on the cursor cell, or 0 when that cell is empty or fogged.
   */
  private byte cursorUnit;
  /**
   * Unit that is moving, choosing an action or, in the computer turn, being run by runTurnStage.
   */
  private byte activeUnit;
  /**
   * Hero shown in the level-up panel.
   */
  private byte activeIndex;
  /**
   * Unit whose swing animation drawAttackEffects waits for.
   */
  private byte attackerUnit;
  private byte selectedOption;
  /**
   * Screen state dispatched by paint; most changes go through setPhase so the pending key and
   * action fields are reset.
   */
  private byte phase;
  private byte playerUnitCount;
  private byte enemyUnitCount;
  private byte neutralUnitCount;
  /**
   * Combatants by slot; the shown code never fills slot 0, so an empty cell's id 0 fails every
   * units[...] != null test.
   */
  MonsterData[] units;
  /**
   * Economy and upgrade data per side, indexed 1 to 3; index 0 is left empty.
   */
  BattleData[] armies;
  /**
   * Planned walk: entry 0 is the start cell and each later entry is {row, col, piece}, where piece
   * 0 marks an unused entry and 1 or 2 a horizontal or vertical step until computeConnections
   * turns them into drawing pieces.
   */
  private byte[][] attackPath;
  private boolean eventTriggered;
  private byte eventStep;
  private String[] messages;
  private String[] pageLines;
  /**
   * Terrain type per cell as a 1-based index into tileImages, 0 for none.
   */
  private byte[][] baseLayer;
  /**
   * Fog per cell: 1 visible, 0 hidden; rebuilt whenever units move, appear or leave.
   */
  private byte[][] overlayLayer;
  /**
   * Range marks per cell: 1 reachable by moving, 2 inside an attack, skill or area range.
   */
  private byte[][] markLayer;
  /**
   * Slot id of the unit standing on each cell, 0 if the cell is empty.
   */
  private byte[][] occupancy;
  /**
   * Cell features: 1 blocks walking, 2 is drawn with chestImage, and 3 and 4 are counted by
   * claimMine into goldMineCount and lumberMillCount.
   */
  private byte[][] blockGrid;
  private Image[] tileImages;
  private short mapWidth;
  private short mapHeight;
  private short gridCols;
  private short gridRows;
  private byte tileWidth;
  private byte tileHeight;
  /**
   * originRow/originCol is the first visible tile and offsetX/offsetY the screen position of its
   * top-left corner, offsetY including the 16-px summary bar.
   */
  private short originRow;
  private short originCol;
  private short offsetX;
  private short offsetY;
  /**
   * Sub-state of phase 9: 1 walking, 2 floating hit numbers, 4 skill effect, 5 menu opening, 6
   * menu closing, 7 death animations; setPhase zeroes it for any phase other than 9.
   */
  private byte actionType;
  /**
   * Number of action-menu panels open, 0 to 3; drawOptions draws that many.
   */
  private byte animStep;
  /**
   * Panel level at which a menu close stops; 2 stops with the action bar still open and returns to
   * phase 5.
   */
  private byte actionState;
  /**
   * Phase entered once the current phase-9 animation ends, for example 2 for target choice, 9 for
   * deaths, 10 for an event or 12 for the computer turn.
   */
  private byte actionResult;
  /**
   * Action codes shown as buttons: 0 attack, 1 skill, 2 item, 3 wait; rebuilt for each unit by
   * buildActionMenu.
   */
  private byte[] menuActions = { 0, 1, 2, 3 };
  private Image fogImage;
  private Image cursorImage;
  private Image markerImage;
  private Image loadingImage;
  private Image loadingBarImage;
  private Image bannerImage;
  private Image backdrop;
  private Image frameImage;
  private Image panelImage;
  private Image chestImage;
  private Image iconImage;
  private Image levelUpRowIcon;
  private Image blockImage;
  /**
   * Gold mines and lumber mills taken by player units; runTurnPhase pays 100 gold and 20 wood per
   * round for each.
   */
  private byte goldMineCount;
  private byte lumberMillCount;
  /**
   * True during the player's turn and false while the computer side moves; it decides whether
   * planned paths may cross fogged units and whether kills give experience.
   */
  private boolean allowPass;
  /**
   * Set when no enemy slot 15 to 34 remains; paint then plays the ending banner and loads the next
   * chapter.
   */
  private boolean chapterWon;
  /**
   * Yes/no overlay flag; confirmText is its question and scrollCol picks what yes does.
   */
  private boolean confirmOpen;
  private String confirmText;
  /**
   * Button selected in the yes/no and use/discard boxes: 0 left, 1 right.
   */
  private byte scrollRow;
  /**
   * Action run by yes in drawYesNo: 0 end turn, 1 overwrite the save slot, 2 return to the main
   * menu.
   */
  private byte scrollCol;
  private Image[] unitImages;
  private String[] dialogLines;
  private short menuX;
  private short menuTop;
  private short scrollOffset;
  private SpriteSheet levelUpAnim;
  private short levelUpFrame;
  private byte musicSetting;
  private byte soundState;
  /**
   * Shared generator for dodge rolls, damage spread and randomInRange, seeded from the clock.
   */
  private static Random random = new Random(System.currentTimeMillis());
  private boolean gameCompleted = false;
  /**
   * Pairs {unit slot, level} from the chapter header, applied at load and again when a scripted
   * spawn appears in view.
   */
  private byte[][] rangeGrid;
  /**
   * Frame and step counter shared by path walking, menu bounce, hit numbers, event spawns and
   * dialogue; whatever starts one of these sets it to 0 first.
   */
  private byte animStep2 = 0;
  /**
   * Last filled attackPath index while tracePathSegment appends steps; a failed segment resets it
   * to 0.
   */
  private byte stepCounter = 0;
  private byte blinkCounter = 0;
  /**
   * Slide offset of closing menu panels, lowered by 45 each frame and reset to 0 when a panel has
   * gone.
   */
  private byte delayCounter = 0;
  /**
   * 1-based indices into the unit's parts table for listable skills, packed from index 0 with 0
   * after the last.
   */
  private byte[] skillSlots;
  /**
   * 1-based bag slots that hold an item, packed from index 0 with -1 after the last.
   */
  private byte[] itemSlots = new byte[6];
  /**
   * True while a summon's effect plays; placeUnit then stores the new unit's cell in
   * pendingPlacement instead of occupancy.
   */
  private boolean busy = false;
  /**
   * {row, col, slot} of a summoned unit waiting to be written into occupancy when the effect ends.
   */
  private byte[] pendingPlacement;
  /**
   * True when the next event spawn step should start, false while its appear effect is playing.
   */
  private boolean stepDone = true;
  private SpriteSheet animation;
  /**
   * Frame of the appear effect played by drawCellEffect; 0 starts it.
   */
  private short cellEffectFrame;
  private byte slideStep = 0;
  /**
   * Frame counter reused by the chapter title, the turn banner, the curtain and the ending screen;
   * each user starts it from 0 or from the value the previous one left.
   */
  private short chapterSlide = 0;
  /**
   * Vertical offset of the scrolling skill description in the level-up panel.
   */
  private byte descScrollY;
  /**
   * Skill row selected in the level-up panel.
   */
  private byte sourceSlot;
  /**
   * Set when a skill level was raised in the level-up panel and cleared while the level-up
   * animation plays; the shown code only writes it.
   */
  boolean dirty;
  /**
   * Slot of the computer-side unit being run; drawYesNo sets it to the first enemy when the player
   * ends the turn.
   */
  private byte aiUnit = 0;
  /**
   * Height step of the ending screen's curtain, grown by 4 each frame up to 48.
   */
  private short fadeLevel;
  /**
   * Fixed screen coordinates looked up by index, for example 37 the bottom panel top (97), 42/43
   * the level-up text window (51,108), 61 the dialogue box top (40), 62/63 the battle menu origin
   * and 64/65 its size in 16-px tiles.
   */
  private static short[] layoutCoords = { 42, 26, 137, 42, 26, 143, 28, 138, 49, 135, 72, 138, 76, 135, 98, 138, 50, 125, 122, 126, 8, 105, 49, 143, 34, 76, 113, 126, 3, 100, 125, 150, 167, 122, 147, 172, 170, 97, 3, 137, 8, 105, 51, 108, 38, 16, 74, 17, 50, 35, 88, 68, 8, 108, 90, 40, 122, 75, 18, 118, 58, 40, 0, 20, 5, 7, 50, 17, 23, 11, 90, 35, 9, 6 };
  private SmsSender smsSender;
  /**
   * Level of the service dialog: 1 service list, 2 item list, 3 hero choice.
   */
  private byte smsState;
  /**
   * Bag slots addSkill may fill per hero; a completed purchase sets it to 6.
   */
  public byte bagCount = 3;
  /**
   * Experience cap: heroes at or above this level earn nothing from kills; purchases raise it from
   * 5 to 9 to 14.
   */
  public byte cursorRow = 5;
  /**
   * 0 gives plain kill experience, a value n gives killExp * n * 2; purchases raise it by one up
   * to 4.
   */
  public byte expMultiplier = 0;
  private String[] messages2;
  /**
   * promptIndex picks the banner message and the confirmation's purchase code, promptCount is the
   * selected row, and promptResult 1 or 2 is yes or no.
   */
  private byte promptIndex;
  private byte promptCount;
  private byte promptResult;
  private String[] prompts;
  /**
   * Phase the service dialog returns to in closeDialog.
   */
  private byte textMode;
  private String currentText;
  /**
   * Item ids offered in the dialog's item list, by row.
   */
  private byte[] specialIds = new byte[] { 29, 30, 31, 32, 35 };
  /**
   * actorIndex is the hero slot (1 to 3) that receives a chosen item; actorSlot indexes
   * specialIds.
   */
  private byte actorIndex;
  private byte actorSlot;
  /**
   * Current x of the scrolling banner text, restarting at 128 on the right edge.
   */
  private short scaleValue = 128;
  /**
   * Frames spent on the waiting screen; extraState counts its 8-frame checks.
   */
  private short scaleTarget;
  private byte extraState;
  /**
   * Code of the last confirmed purchase; the shown code only writes it.
   */
  public static byte difficulty = 0;

  /**
   * Prepares the scene in loading phase 18, so the map, units and images are loaded later, one
   * step per frame, by loadStage.
   */
  public BattleScene()
  {
    this.phase = 18;
    this.cursor = 0;
    this.playerUnitCount = 3;
    this.enemyUnitCount = 0;
    this.neutralUnitCount = 0;
    this.scrollRow = 0;
    this.scrollCol = 0;
    // Music, level cap, experience multiplier and bag size start from the canvas's stored option
    // fields.
    this.musicSetting = GameCanvas.instance.musicOff;
    this.aiStep = 1;
    this.eventTriggered = false;
    this.allowPass = true;
    this.chapterWon = false;
    this.confirmOpen = false;
    this.goldMineCount = 0;
    this.lumberMillCount = 0;
    this.cursorRow = GameCanvas.instance.levelOption;
    this.expMultiplier = GameCanvas.instance.modeOption;
    this.bagCount = GameCanvas.instance.speedOption;
    // -1 means no hit effect is playing; resolveAttack sets 0 to start one.
    this.attackFrame = -1;
    GameCanvas.instance.phase = 1;
    // Four entries each: the skill table assumes a unit's parts table has at most four rows, and
    // the buff arrays hold the three party buffs.
    this.skills = new PlayerData[4];
    this.buffs = new PlayerData[4];
    this.buffLevels = new byte[4];
    // Loading screen art plus the chest and block images used by drawBackground and drawUnits.
    this.loadingImage = ImageLoader.loadResourceImage("load");
    this.loadingBarImage = ImageLoader.loadResourceImage("load2");
    this.chestImage = ImageLoader.loadResourceImage("baoxiang.ps");
    this.blockImage = ImageLoader.loadResourceImage("yang.ps");
    // Resume from the selected save slot, or start a new game at chapter 1
    if (GameCanvas.loadedGame)
    {
      this.chapter = GameCanvas.instance.slotChapter[GameCanvas.selectedSlot];
      this.turnCount = GameCanvas.instance.slotTurn[GameCanvas.selectedSlot];
      mode = GameCanvas.instance.slotDifficulty[GameCanvas.selectedSlot];
    }
    else
    {
      this.chapter = 1;
      this.turnCount = 0;
    }
  }

    /**
     * Per-frame entry: draws the scene for the current phase, runs its input or animation step,
     * then draws any open overlays on top. The key is stored in inputKey, and overlays and phases
     * 7, 87 and 88 get it through overlayKey instead.
     */
    public final void paint(Graphics graphics, byte inputKey) {
        this.inputKey = inputKey;
        GameCanvas.fillBackground(graphics, 0);
        // Key passed to overlays and to the phases that handle input inside their own draw method.
        byte overlayKey = 0;
        if (phase == 7 || phase == 88 || phase == 87) {
            overlayKey = this.inputKey;
        }
        // While an overlay is open it takes the key instead of the scene below it
        if (eventTriggered || confirmOpen || chapterWon) {
            overlayKey = this.inputKey;
            this.inputKey = 0;
        }
        switch (phase) {
            // Free cursor: the cell under the cursor is read before the cursor moves, handleInput
            // acts on this frame's key, and the camera follows last so the next frame draws the
            // new view.
            case 0:
                drawBackground(graphics);
                drawUnits(graphics);
                drawBox(graphics, cursorPixelY - camOffsetX, cursorPixelX - camOffsetY, (byte) 3);
                updateCursorCell();
                drawDetailPanel(graphics, cursorUnit);
                drawSummary(graphics);
                moveCursor();
                handleInput();
                centerView(cursorPixelY, cursorPixelX);
                break;
            // Move mode: highlights come from computeRange type 3 and drawPath shows the planned
            // route; updateCursorCell is skipped so the panel keeps showing the moving unit.
            case 1:
                drawBackground(graphics);
                drawHighlights(graphics);
                drawPath(graphics);
                drawUnits(graphics);
                drawBox(graphics, cursorPixelY - camOffsetX, cursorPixelX - camOffsetY, (byte) 3);
                drawDetailPanel(graphics, cursorUnit);
                drawSummary(graphics);
                moveCursor();
                handleInput();
                centerView(cursorPixelY, cursorPixelX);
                break;
            // Attack target choice: the cursor uses box style 4 over the attack range marked 2.
            case 2:
                drawBackground(graphics);
                drawHighlights(graphics);
                drawUnits(graphics);
                drawBox(graphics, cursorPixelY - camOffsetX, cursorPixelX - camOffsetY, (byte) 4);
                updateCursorCell();
                drawDetailPanel(graphics, cursorUnit);
                drawSummary(graphics);
                moveCursor();
                handleInput();
                centerView(cursorPixelY, cursorPixelX);
                break;
            // Skill target choice over the cast range marked by computeRange type 1.
            case 3:
                drawBackground(graphics);
                drawHighlights(graphics);
                drawUnits(graphics);
                drawBox(graphics, cursorPixelY - camOffsetX, cursorPixelX - camOffsetY, (byte) 4);
                updateCursorCell();
                drawDetailPanel(graphics, cursorUnit);
                drawSummary(graphics);
                moveCursor();
                handleInput();
                centerView(cursorPixelY, cursorPixelX);
                break;
            // Action menu: handleInput runs before updateCursorCell, and drawOptions draws as many
            // panels as animStep says are open.
            case 5:
                drawBackground(graphics);
                drawUnits(graphics);
                handleInput();
                updateCursorCell();
                drawDetailPanel(graphics, activeUnit);
                drawOptions(graphics, this.animStep);
                drawSummary(graphics);
                break;
            // Battle menu over the field; the cursor cell is not refreshed, so the panel keeps the
            // last unit or terrain shown.
            case 6:
                {
                    drawBackground(graphics);
                    drawUnits(graphics);
                    drawBox(graphics, cursorPixelY - camOffsetX, cursorPixelX - camOffsetY, (byte) 3);
                    drawDetailPanel(graphics, cursorUnit);
                    drawSummary(graphics);
                    // Frame of 5 x 7 tiles of 16 px at (0, 20); the frame image holds top, middle
                    // and bottom pieces 16 px apart vertically, and its second column is the right
                    // edge.
                    short columns = layoutCoords[64];
                    short rows = layoutCoords[65];
                    short left = layoutCoords[62];
                    short top = layoutCoords[63];
                    // Menu frame built from 16x16 tiles of frameImage: top, middle and bottom rows
                    for (byte col = 0; col < columns - 1; col++) {
                        for (byte row = 0; row < rows; row++) {
                            short x = (short) (left + (col << 4));
                            short y = (short) (top + (row << 4));
                            graphics.setClip(x, y, 16, 16);
                            if (row == 0) {
                                graphics.drawImage(menuFrameImage, x, y, 20);
                            } else if (row == rows - 1) {
                                graphics.drawImage(menuFrameImage, x, y - 32, 20);
                            } else {
                                graphics.drawImage(menuFrameImage, x, y - 16, 20);
                            }
                        }
                    }
                    // Right edge column of the frame
                    for (byte row = 0; row < rows; row++) {
                        short x = (short) (left + (columns - 1 << 4));
                        short y = (short) (top + (row << 4));
                        graphics.setClip(x, y, 16, 16);
                        if (row == 0) {
                            graphics.drawImage(menuFrameImage, x - 16, y, 20);
                        } else if (row == rows - 1) {
                            graphics.drawImage(menuFrameImage, x - 16, y - 32, 20);
                        } else {
                            graphics.drawImage(menuFrameImage, x - 16, y - 16, 20);
                        }
                    }
                    // Clip back to the whole screen before the labels.
                    graphics.setClip(0, 0, 128, 160);
                    String[] labels = {"\u56de\u5408\u7ed3\u675f", "\u4efb\u52a1\u65e5\u5fd7", "\u97f3\u4e50\u3000\u5f00",
                            "\u7279\u6b8a\u670d\u52a1", "\u4fdd\u5b58\u6e38\u620f", "\u56de\u4e3b\u83dc\u5355",
                            "\u97f3\u4e50\u3000\u5173"};
                    // The last label is the "music off" text shown in place of item 2
                    for (byte item = 0; item < labels.length - 1; item++) {
                        // Labels sit 15 px apart from 8 px below the frame top; the entry under
                        // menuCursor is red (16711680), the others white, and entry 2 shows one of
                        // two labels by musicSetting.
                        short x = (short) (layoutCoords[62] + 5);
                        short y = (short) (layoutCoords[63] + 8 + item * 15);
                        if (menuCursor == item) {
                            if (item == 2) {
                                switch (musicSetting) {
                                    case 0:
                                        graphics.setColor(16711680);
                                        graphics.drawString(labels[2], x, y, 20);
                                        break;
                                    case 1:
                                        graphics.setColor(16711680);
                                        graphics.drawString(labels[6], x, y, 20);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                graphics.setColor(16711680);
                                graphics.drawString(labels[item], x, y, 20);
                            }
                        } else if (item == 2) {
                            switch (musicSetting) {
                                case 0:
                                    graphics.setColor(16777215);
                                    graphics.drawString(labels[2], x, y, 20);
                                    break;
                                case 1:
                                    graphics.setColor(16777215);
                                    graphics.drawString(labels[6], x, y, 20);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            graphics.setColor(16777215);
                            graphics.drawString(labels[item], x, y, 20);
                        }
                    }
                    handleInput();
                    centerView(cursorPixelY, cursorPixelX);
                    break;
                }
            // Level-up panel; its keys arrive through overlayKey.
            case 7:
                drawBackground(graphics);
                drawUnits(graphics);
                drawDetailPanel(graphics, activeIndex);
                drawSummary(graphics);
                drawLevelUpPanel(graphics, activeIndex, overlayKey);
                break;
            // Animations that run without input, chosen by actionType.
            case 9:
                {
                    switch (this.actionType) {
                        case 1:
                            // Each call moves the unit one cell; on arrival the action menu opens
                            // with its bounce and fog is rebuilt for the new position.
                            if (advancePath()) {
                                buildActionMenu(activeUnit);
                                actionType = 5;
                                // setPhase keeps actionType 5 because the new phase is also 9.
                                setPhase((byte) 9);
                                updateFog();
                            }
                            drawBackground(graphics);
                            drawUnits(graphics);
                            drawDetailPanel(graphics, cursorUnit);
                            drawSummary(graphics);
                            centerView(cursorPixelY, cursorPixelX);
                            break;
                        case 2:
                            drawBackground(graphics);
                            drawUnits(graphics);
                            drawAttackEffects(graphics);
                            drawDetailPanel(graphics, cursorUnit);
                            drawSummary(graphics);
                            break;
                        case 4:
                            drawBackground(graphics);
                            drawUnits(graphics);
                            drawAttackEffects(graphics);
                            drawDetailPanel(graphics, cursorUnit);
                            drawSummary(graphics);
                            break;
                        case 5:
                            {
                                drawBackground(graphics);
                                drawUnits(graphics);
                                drawDetailPanel(graphics, cursorUnit);
                                byte step = animStep;
                                graphics.setClip(0, 0, 128, 160);
                                // Panels bounce into place one frame offset at a time
                                switch (step) {
                                    case 0:
                                        {
                                            // Two-frame bounce: the panel is drawn 2 px then 1 px
                                            // above its rest position while animStep2 counts the
                                            // frames.
                                            byte[] bounce = {-2, -1};
                                            graphics.drawImage(icons[9], layoutCoords[44],
                                                    layoutCoords[45] + bounce[animStep2], 20);
                                            animStep2++;
                                            drawOptions(graphics, step);
                                            if (animStep2 == bounce.length) {
                                                animStep2 = 0;
                                                // Once the action bar has settled, phase 5 takes
                                                // input with one panel open.
                                                setPhase((byte) 5);
                                                animStep = 1;
                                            }
                                            break;
                                        }
                                    case 1:
                                        {
                                            byte[] bounce = {-2, -1};
                                            graphics.drawImage(icons[10], layoutCoords[48],
                                                    layoutCoords[49] + bounce[animStep2], 20);
                                            animStep2++;
                                            drawOptions(graphics, step);
                                            if (animStep2 == bounce.length) {
                                                animStep2 = 0;
                                                // No phase change here, so the next frame goes
                                                // straight on to the description panels.
                                                animStep = 2;
                                            }
                                            break;
                                        }
                                    case 2:
                                        {
                                            byte[] bounce = {-2, -1};
                                            // The second description panel bounces from below
                                            // while the first bounces from above.
                                            byte[] bounceUp = {2, 1};
                                            graphics.drawImage(icons[11], layoutCoords[50],
                                                    layoutCoords[51] + bounce[animStep2], 20);
                                            graphics.drawImage(icons[12], layoutCoords[52],
                                                    layoutCoords[53] + bounceUp[animStep2], 20);
                                            animStep2++;
                                            drawOptions(graphics, step);
                                            if (animStep2 == bounce.length) {
                                                animStep2 = 0;
                                                // All three panels are open; animStep 3 lets phase 5
                                                // close them again when the cursor moves to attack
                                                // or wait.
                                                setPhase((byte) 5);
                                                animStep = 3;
                                            }
                                            break;
                                        }
                                    case 3:
                                        animStep2 = 0;
                                        drawOptions(graphics, step);
                                        break;
                                    default:
                                        break;
                                }
                                drawSummary(graphics);
                                break;
                            }
                        case 6:
                            {
                                drawBackground(graphics);
                                drawUnits(graphics);
                                drawDetailPanel(graphics, cursorUnit);
                                byte step = animStep;
                                // actionState is the level where this close stops; the steps run
                                // from the highest open panel downward.
                                byte target = actionState;
                                graphics.setClip(0, 0, 128, 160);
                                // Panels slide out until they leave their own height
                                delayCounter -= 45;
                                switch (step) {
                                    case 1:
                                        graphics.drawImage(icons[9], layoutCoords[44],
                                                layoutCoords[45] + delayCounter, 20);
                                        drawOptions(graphics, (byte) (step - 1));
                                        // Once the bar has slid past its own height the menu is
                                        // gone and actionResult decides what follows, such as 2
                                        // for attack target choice or 10 for an event.
                                        if (Math.abs(delayCounter) > icons[9].getHeight()) {
                                            delayCounter = 0;
                                            animStep = 0;
                                            menuCursor = 0;
                                            setPhase(actionResult);
                                        }
                                        break;
                                    case 2:
                                        graphics.drawImage(icons[10], layoutCoords[48],
                                                layoutCoords[49] + delayCounter, 20);
                                        drawOptions(graphics, (byte) (step - 1));
                                        if (Math.abs(delayCounter) > icons[10].getHeight()) {
                                            delayCounter = 0;
                                            animStep = 1;
                                            // actionState 2 stops here with only the action bar
                                            // left and returns to the menu in phase 5.
                                            if (target == 2) {
                                                setPhase((byte) 5);
                                            }
                                        }
                                        break;
                                    case 3:
                                        // The two description panels slide apart, one upward and
                                        // one downward, and both must clear their heights.
                                        graphics.drawImage(icons[12], layoutCoords[52],
                                                layoutCoords[53] - delayCounter, 20);
                                        graphics.drawImage(icons[11], layoutCoords[50],
                                                layoutCoords[51] + delayCounter, 20);
                                        drawOptions(graphics, (byte) (step - 1));
                                        if (Math.abs(delayCounter) > icons[11].getHeight()
                                                && Math.abs(delayCounter) > icons[12].getHeight()) {
                                            delayCounter = 0;
                                            animStep = 2;
                                            if (target == 3) {
                                                setPhase((byte) 5);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                drawSummary(graphics);
                                break;
                            }
                        case 7:
                            drawBackground(graphics);
                            drawUnits(graphics);
                            drawDeathAnimations(graphics);
                            drawDetailPanel(graphics, cursorUnit);
                            drawSummary(graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            // Runs the action of events[eventIndex] by its subtype; a finished action clears the
            // event and returns to phase 0 in the player's turn or 12 in the computer's turn.
            case 10:
                drawBackground(graphics);
                drawUnits(graphics);
                drawDetailPanel(graphics, cursorUnit);
                drawSummary(graphics);
                handleInput();
                try {
                    byte current = eventIndex;
                    switch (events[current].subtype) {
                        case 1:
                            // Subtype 1 has no action of its own beyond its dialogue.
                            clearEvent(current);
                            if (allowPass) {
                                setPhase((byte) 0);
                            } else {
                                setPhase((byte) 12);
                            }
                            GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(eventIndex + 1)
                                    .append(" \u53f7\u4e8b\u4ef6").toString());
                            break;
                        case 2:
                            // Runs the event's steps one after another: {x, y, unit, kind}
                            if (animStep2 < events[current].spawns.length) {
                                if (stepDone) {
                                    // The appear effect is loaded once and reused for every later
                                    // spawn step.
                                    if (animation == null) {
                                        animation = new SpriteSheet("s/105.ani");
                                        animation.loadImages("s/");
                                    }
                                    cellEffectFrame = 0;
                                    stepDone = false;
                                    // Only an empty target cell gets a unit; an occupied one skips
                                    // the whole step.
                                    if (occupancy[events[current].spawns[animStep2][0]][events[current].spawns[animStep2][1]] == 0) {
                                        placeUnit(events[current].spawns[animStep2][2], events[current].spawns[animStep2][3],
                                                events[current].spawns[animStep2][0], events[current].spawns[animStep2][1],
                                                false);
                                        // The break ends this frame; next frame stepDone is false
                                        // and the appear effect below plays.
                                        break;
                                    }
                                    stepDone = true;
                                    animStep2++;
                                    break;
                                }
                                // Player-side spawns (fourth field 1) always show the appear
                                // effect.
                                if (events[current].spawns[animStep2][3] == 1) {
                                    if (drawCellEffect(graphics, events[current].spawns[animStep2][0],
                                            events[current].spawns[animStep2][1], animation)) {
                                        stepDone = true;
                                        animStep2++;
                                    }
                                    break;
                                }
                                // Other spawns show the effect only on a visible cell and then
                                // take their level from rangeGrid with full HP and MP.
                                if (overlayLayer[events[current].spawns[animStep2][0]][events[current].spawns[animStep2][1]] == 1) {
                                    if (drawCellEffect(graphics, events[current].spawns[animStep2][0],
                                            events[current].spawns[animStep2][1], animation)) {
                                        for (byte swap = 0; swap < rangeGrid.length; swap++) {
                                            if (rangeGrid[swap][0] == events[current].spawns[animStep2][2]) {
                                                units[events[current].spawns[animStep2][2]].unitLevel = rangeGrid[swap][1];
                                                setBaseStats(events[current].spawns[animStep2][2], true, false);
                                            }
                                        }
                                        stepDone = true;
                                        animStep2++;
                                    }
                                    break;
                                }
                                // A spawn under fog appears without any effect.
                                stepDone = true;
                                animStep2++;
                                break;
                            }
                            // All steps are done; animStep2 is reset for the next user of the
                            // shared counter.
                            stepDone = true;
                            clearEvent(current);
                            animStep2 = 0;
                            if (allowPass) {
                                setPhase((byte) 0);
                            } else {
                                setPhase((byte) 12);
                            }
                            GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(eventIndex + 1)
                                    .append(" \u53f7\u4e8b\u4ef6").toString());
                            break;
                        case 3:
                            // Subtype 3 plays the banner used for a won chapter and then loads the
                            // next chapter.
                            if (playEndingScreen(graphics, 'g')) {
                                clearEvent(current);
                                startNextChapter();
                                GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(eventIndex + 1)
                                        .append(" \u53f7\u4e8b\u4ef6").toString());
                            }
                            break;
                        case 4:
                            // Subtype 4 plays the other banner, stops the music and leaves the
                            // battle for GameCanvas state 7.
                            if (playEndingScreen(graphics, 'o')) {
                                clearEvent(current);
                                try {
                                    if (bgm != null) {
                                        bgm.stop();
                                        bgm.close();
                                    }
                                } catch (MediaException e1) {
                                    e1.printStackTrace();
                                }
                                GameCanvas.instance.goToState((byte) 7);
                                GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(eventIndex + 1)
                                        .append(" \u53f7\u4e8b\u4ef6").toString());
                            }
                            break;
                        case 5:
                            // Subtype 5 gives item itemId to whichever unit stands on the event
                            // cell and clears the cell's block marker on success.
                            if (addSkill(occupancy[events[current].row][events[current].col], events[current].itemId)) {
                                blockGrid[events[current].row][events[current].col] = 0;
                                GameCanvas.showMessage(new StringBuffer("\u83b7\u5f97")
                                        .append(itemNames[events[current].itemId]).toString());
                                GameCanvas.log(new StringBuffer("\u83b7\u5f97")
                                        .append(itemNames[events[current].itemId]).toString());
                                clearEvent(current);
                                setPhase(allowPass ? (byte) 0 : (byte) 12);
                                GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(eventIndex + 1)
                                        .append(" \u53f7\u4e8b\u4ef6").toString());
                                break;
                            }
                            // A full bag shows a longer message while bagCount is below 6 and a
                            // short one once it is 6; the event stays pending.
                            if (bagCount != 6) {
                                GameCanvas.showMessage("\u9053\u5177\u680f\u5df2\u6ee1,\u65e0\u6cd5\u83b7\u5f97\u7269\u54c1!\u8bf7\u5230\uff02\u7279\u6b8a\u670d\u52a1\uff02\u9009\u9879\u4e2d\u8d2d\u4e70\u80cc\u5305\u6269\u5145\u5b9d\u7269\u680f\u4f7f\u6240\u6709\u82f1\u96c4\u53ef\u4ee5\u643a\u5e26\u66f4\u591a\u7684\u7269\u54c1");
                                GameCanvas.log("\u9053\u5177\u680f\u5df2\u6ee1");
                            } else {
                                GameCanvas.showMessage("\u9053\u5177\u680f\u5df2\u6ee1");
                                GameCanvas.log("\u9053\u5177\u680f\u5df2\u6ee1");
                            }
                            setPhase(allowPass ? (byte) 0 : (byte) 12);
                            break;
                        case 6:
                            // Subtype 6 takes the event's unit off the map as if it had been
                            // defeated.
                            applyAttackResult(events[current].leavingUnit, units[events[current].leavingUnit].side,
                                    units[events[current].leavingUnit].mapRow, units[events[current].leavingUnit].mapCol);
                            clearEvent(current);
                            if (allowPass) {
                                setPhase((byte) 0);
                            } else {
                                setPhase((byte) 12);
                            }
                            GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(eventIndex + 1)
                                    .append(" \u53f7\u4e8b\u4ef6").toString());
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    // A failing event is logged by index and left as it was.
                    System.out.println(new StringBuffer("event").append(eventIndex).toString());
                }
                centerView(cursorPixelY, cursorPixelX);
                break;
            case 11:
                if (turnCount == 0) {
                    // Chapter title transition: curtain slides across, then the battle starts
                    switch (chapterSlide) {
                        case 0:
                            frameImage = ImageLoader.loadResourceImage("guochang2.ps");
                            iconImage = ImageLoader.loadResourceImage("guochang1.ps");
                            break;
                        case 22:
                            turnCount++;
                            // 35 becomes 36 after the increment below, the height
                            // drawTurnTransition's curtain starts from.
                            chapterSlide = 35;
                            frameImage = null;
                            iconImage = null;
                            break;
                        default:
                            // The clip widens 8 px per frame, so on frame 10 the left 80 px of the
                            // title art and chapter name are visible; the icon image rides the
                            // clip's right edge.
                            graphics.setClip(0, 0, chapterSlide << 3, 160);
                            graphics.drawImage(frameImage, 0, 12, 20);
                            graphics.setColor(0);
                            GameCanvas.drawOutlinedText(graphics,
                                    new StringBuffer("\u7b2c").append(chapter).append("\u7ae0").toString(), 64, 25,
                                    (byte) 17, 0, 15383808);
                            GameCanvas.drawOutlinedText(graphics, GameCanvas.instance.chapterNames[chapter - 1], 64,
                                    40, (byte) 17, 0, 15383808);
                            graphics.setClip(0, 0, 128, 160);
                            graphics.drawImage(iconImage, chapterSlide << 3, 8, 20);
                            break;
                    }
                    chapterSlide++;
                    break;
                }
                // Turn banner over the field; drawTurnTransition ends it by choosing phase 0 or an
                // event.
                drawBackground(graphics);
                drawUnits(graphics);
                updateCursorCell();
                drawDetailPanel(graphics, cursorUnit);
                drawSummary(graphics);
                drawTurnTransition(graphics, 0, 'u');
                centerView(cursorPixelY, cursorPixelX);
                break;
            case 12:
                // One frame of the computer unit in aiUnit; an exception only logs the slot and
                // step.
                try {
                    if (units[aiUnit] != null) {
                        runTurnStage(aiUnit, graphics);
                    }
                } catch (Exception ex) {
                    System.out.println(new StringBuffer("Sp:").append(aiUnit).toString());
                    System.out.println(new StringBuffer("type:").append(aiStep).toString());
                }
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16777215);
                graphics.drawString("\u654c\u519b\u884c\u52a8\u4e2d...", 128, 16, 24);
                break;
            case 13:
                // Save page: two slot headers loaded from the canvas before this phase was
                // entered.
                drawSaveSlots(graphics);
                handleInput();
                break;
            case 14:
                // Intro text scroll; chapter 10's intro ends the game instead of starting a
                // battle.
                if (drawChapterIntro(graphics, this.inputKey)) {
                    dialogLines = null;
                    backdrop = null;
                    if (chapter == 10) {
                        gameCompleted = true;
                        setPhase((byte) 99);
                        break;
                    }
                    setPhase((byte) 11);
                }
                break;
            // Area confirmation for a skill: the marked area follows the cursor cell chosen in
            // phase 3.
            case 15:
                drawBackground(graphics);
                drawHighlights(graphics);
                drawUnits(graphics);
                drawBox(graphics, cursorPixelY - camOffsetX, cursorPixelX - camOffsetY, (byte) 4);
                updateCursorCell();
                drawDetailPanel(graphics, cursorUnit);
                drawSummary(graphics);
                handleInput();
                centerView(cursorPixelY, cursorPixelX);
                break;
            // Full-screen text page scrolled nine lines at a time.
            case 16:
                drawTextPage(graphics);
                handleInput();
                break;
            // Use/discard box for the selected bag item, over the field.
            case 17:
                drawBackground(graphics);
                drawUnits(graphics);
                drawDetailPanel(graphics, activeUnit);
                drawSummary(graphics);
                drawItemMenu(graphics, this.inputKey);
                break;
            // Runs loading step cursor, then draws the bar clipped to cursor*11 px, 55 px after
            // step 4; step 11 changes phase, which ends loading.
            case 18:
                try {
                    loadStage(GameCanvas.loadedGame);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    GameCanvas.log(new StringBuffer("\u8bfb\u53d6 ").append(cursor)
                            .append(" \u9636\u6bb5\u51fa\u9519").toString());
                }
                cursor++;
                graphics.drawImage(loadingImage, 64, 72, 17);
                graphics.setColor(16777215);
                graphics.setClip(8, 80, cursor * 11, 7);
                graphics.drawImage(loadingBarImage, 64, 80, 17);
                graphics.setClip(0, 0, 128, 160);
                graphics.drawString("\u8bfb\u53d6\u4e2d", 64, 75, 17);
                break;
            // Service list dialog over the field.
            case 87:
                drawBackground(graphics);
                drawUnits(graphics);
                drawDetailPanel(graphics, cursorUnit);
                drawSummary(graphics);
                drawDetail(graphics, overlayKey);
                break;
            // Service confirmation over the field.
            case 88:
                drawBackground(graphics);
                drawUnits(graphics);
                drawDetailPanel(graphics, cursorUnit);
                drawSummary(graphics);
                drawConfirmDialog(graphics, overlayKey);
                break;
            // Waiting screen after the confirmation sends its messages.
            case 89:
                drawWaitDialog(graphics);
                break;
            // End screen after the last chapter; any key stops the music and leaves for GameCanvas
            // state 7.
            case 99:
                if (gameCompleted) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u6e38\u620f\u7ed3\u675f", 64, 80, 17);
                    if (this.inputKey != 0) {
                        gameCompleted = false;
                        try {
                            if (bgm != null) {
                                bgm.stop();
                                bgm.close();
                            }
                        } catch (MediaException e1) {
                            e1.printStackTrace();
                        }
                        GameCanvas.instance.goToState((byte) 7);
                    }
                }
                break;
            default:
                break;
        }
        // Overlays are drawn after the scene so they appear on top.
        if (eventTriggered) {
            drawDialogList(graphics, overlayKey);
        }
        // The chapter-won banner plays over the field but waits while dialogue, the level-up panel
        // or a confirmation is open.
        if (chapterWon && !eventTriggered && phase != 7 && phase != 88 && playEndingScreen(graphics, 'g')) {
            startNextChapter();
        }
        if (confirmOpen) {
            drawYesNo(graphics, overlayKey);
        }
    }

    /**
     * Drops the static handle and the larger image and string tables; the remaining fields stay
     * until the scene object is collected.
     */
    public final void releaseResources() {
        instance = null;
        this.effectAnims = null;
        this.icons = null;
        this.tileImages = null;
        this.skillDescriptions = null;
        this.dialogB = null;
        this.descLines = null;
        this.messages2 = null;
        this.messages = null;
        this.skillTitles = null;
        this.itemNames = null;
        this.choiceLabels = null;
    }

    /**
     * Changes state and clears the canvas's pending key so the key that caused the change is not
     * handled again. Entering 10 with unread dialogue first opens the dialogue overlay in phase 0;
     * advanceDialog calls setPhase(10) again once the dialogue is spent, and the event's action
     * then runs. Entering 14 loads the intro backdrop and story text.
     */
    public final void setPhase(byte phase) {
        this.phase = phase;
        GameCanvas.instance.keyAction = 0;
        // Any phase other than 9 ends the current animation sub-state and its follow-up phase.
        if (this.phase != 9) {
            this.actionType = 0;
            this.actionResult = 0;
        }
        if (this.phase==10) {
            this.chapterSlide = 0;
            if (events[eventIndex].dialogue != null && events[eventIndex].dialogue.length > 0) {
                this.eventTriggered = true;
                this.animStep2 = 0;
                this.advanceDialog(eventIndex);
                // The event waits in phase 0 under the dialogue overlay.
                this.setPhase((byte) 0);
            }
        }
        if (this.phase==14){
            if (this.chapter==1){
                this.backdrop = ImageLoader.loadResourceImage("background.ps");
            }else {
                this.backdrop = ImageLoader.loadResourceImage("background2.ps");
            }
            ResourceReader reader=new ResourceReader("m/"+this.chapter+"s");
            String text=reader.readStrings()[0];
            this.dialogLines=GameCanvas.wrapText(text,96);
            this.menuX=12;
            // Places the 45-px text window halfway down the space under the backdrop: a backdrop
            // 80 px high gives menuTop 80 + (160 - 125)/2 = 97, and the first line starts at the
            // window's bottom edge, 142.
            this.menuTop=(short)((this.backdrop.getHeight()+(160-(this.backdrop.getHeight()+45))/2));
            this.scrollOffset=(short)(this.menuTop+45);
        }
    }

    /**
     * One loading step per frame, picked by cursor 0 to 11. Later steps rely on earlier ones: step
     * 5 fills units and, on resume, restores eventPending with loadState; step 6 writes levels
     * into those units; step 8 rebuilds events from eventPending. resume means a saved game is
     * being restored rather than the map's initial placement.
     */
    private void loadStage(boolean resume) {

        switch (this.cursor) {
            case 0: {
                this.chapterMap = new TileMap("m/" + this.chapter + ".map");
                this.chapterMap.loadImages();
                this.fogImage = ImageLoader.loadResourceImage("2001");
                this.cursorImage = ImageLoader.loadResourceImage("2002");
                this.markerImage = ImageLoader.loadResourceImage("2003");
                GameCanvas.log("地图基础数据处理");
                break;
            }
            case 1: {
                // Step 1 derives grid sizes from the map and allocates the cell grids and the side
                // table.
                this.chapterMap.buildLayers();
                this.tileWidth = (byte) this.chapterMap.tileWidth;
                this.tileHeight = (byte) this.chapterMap.tileHeight;
                this.mapWidth = (short) this.chapterMap.mapWidth;
                this.mapHeight = (short) this.chapterMap.mapHeight;
                this.gridCols = (short) (this.mapWidth / this.tileWidth);
                this.gridRows = (short) (this.mapHeight / this.tileHeight);
                GameCanvas.log("载入地图图片");
                this.occupancy = new byte[this.gridCols][this.gridRows];
                this.overlayLayer = new byte[this.gridCols][this.gridRows];
                this.markLayer = new byte[this.gridCols][this.gridRows];
                this.blockGrid = new byte[this.gridCols][this.gridRows];
                this.armies = new BattleData[4];
                break;
            }
            case 2: {
                int imageCount = TileLayer.tileImages.length;
                // Step 2 copies the tile images one place up so index 0 means no tile.
                this.tileImages = new Image[++imageCount];
                for (int i = 1; i < imageCount; ++i) {
                    this.tileImages[i] = TileLayer.tileImages[i - 1];
                }
                this.baseLayer = new byte[this.gridCols][this.gridRows];
                short col = 0;
                while (col < this.gridCols) {
                    for (short row = 0; row < this.gridRows; ++row) {
                        // Each cell stores findTileType's 1-based position for its raw tile
                        // number, which indexes the shifted tileImages.
                        this.baseLayer[col][row] = this.findTileType(this.chapterMap.layers[0].data[row][col] & 0xFF);
                    }
                    ++col;
                }
                // The raw layer is released once converted.
                this.chapterMap.layers[0].data = null;
                this.chapterMap.layers[0].release();
                this.chapterMap.layers[0] = null;
                GameCanvas.log("地图图片资源整理");
                break;
            }
            case 3: {
                // Step 3 loads the four UI animations and the battle menu frame.
                this.effectAnims = new SpriteSheet[4];
                this.actionTimers = new short[4];
                this.slotStates = new byte[4];
                for (int i = 0; i < 4; ++i) {
                    this.effectAnims[i] = new SpriteSheet("ui/" + i + ".ani");
                    this.effectAnims[i].loadImages("ui/");
                }
                this.menuFrameImage = ImageLoader.loadResourceImage("1011");
                break;
            }
            case 4: {
                // Step 4 copies the map's blocks only for a fresh start; a resumed game gets
                // blockGrid from the save.
                if (!resume) {
                    int nodeCount = this.chapterMap.blocks[0].length;
                    for (int i = 0; i < nodeCount; ++i) {
                        this.blockGrid[this.chapterMap.blocks[0][i].row][this.chapterMap.blocks[0][i].col] = this.chapterMap.blocks[0][i].blockType;
                    }
                }
                // Sides 2 and 3 are created with the difficulty byte, side 1 without it.
                this.armies[1] = new BattleData();
                this.armies[2] = new BattleData(BattleScene.mode);
                this.armies[3] = new BattleData(BattleScene.mode);
                break;
            }
            case 5: {
                // Step 5 allocates 62 slots; the three heroes start off the field at -10,-10 so no
                // distance check reaches them.
                this.units = new MonsterData[62];
                for (int i = 1; i < 4; ++i) {
                    this.units[i] = new MonsterData((byte) i, BattleScene.isHeroKind((byte) i));
                    this.units[i].side = 1;
                    this.units[i].kind = (byte) i;
                    this.units[i].onField = false;
                    this.units[i].mapRow = -10;
                    this.units[i].mapCol = -10;
                }
                if (!resume) {
                    for (int i = 0; i < this.chapterMap.unitNodes[0].length; ++i) {
                        byte unitId = (byte) Integer.parseInt(this.chapterMap.unitNodes[0][i].getString("id"));
                        // Map ids above 3 create a new unit of kind sx on side zy; ids 1 to 3 put
                        // the existing heroes on the field with full stats.
                        if (unitId > 3) {
                            GameCanvas.log("精灵 " + unitId + " 号已初始化");

                            this.occupancy[this.chapterMap.unitNodes[0][i].pixelY / this.tileWidth][this.chapterMap.unitNodes[0][i].pixelX / this.tileHeight] = unitId;
                            byte side = (byte) this.chapterMap.unitNodes[0][i].getInt("zy");
                            byte kind = (byte) this.chapterMap.unitNodes[0][i].getInt("sx");
                            this.units[unitId] = new MonsterData(kind, BattleScene.isHeroKind(kind));
                            this.units[unitId].side = side;
                            this.units[unitId].kind = kind;
                            this.units[unitId].mapRow = (byte) (this.chapterMap.unitNodes[0][i].pixelY / this.tileHeight);
                            this.units[unitId].mapCol = (byte) (this.chapterMap.unitNodes[0][i].pixelX / this.tileWidth);
                            this.chapterMap.unitNodes[0][i] = null;
                            switch (side) {
                                case 1: {
                                    ++this.playerUnitCount;
                                    break;
                                }
                                case 3: {
                                    ++this.neutralUnitCount;
                                    break;
                                }
                                case 2: {
                                    ++this.enemyUnitCount;
                                }
                            }
                            continue;
                        }
                        this.units[unitId].onField = true;
                        this.units[unitId].hasActed = false;
                        this.units[unitId].hasMoved = false;
                        this.occupancy[this.chapterMap.unitNodes[0][i].pixelY / this.tileWidth][this.chapterMap.unitNodes[0][i].pixelX / this.tileHeight] = unitId;
                        this.units[unitId].mapRow = (byte) (this.chapterMap.unitNodes[0][i].pixelY / this.tileHeight);
                        this.units[unitId].mapCol = (byte) (this.chapterMap.unitNodes[0][i].pixelX / this.tileWidth);
                        this.chapterMap.unitNodes[0][i] = null;
                        this.setBaseStats(unitId, true, false);
                    }
                }
                // After the first chapter the heroes' carried-over data is loaded from the canvas.
                if (!GameCanvas.newGame) {
                    GameCanvas.instance.loadHeroes();
                }
                // A resumed game overwrites units, cells and economy with the saved state.
                if (resume) {
                    this.loadState(GameCanvas.instance.savedState);
                    GameCanvas.instance.savedState = null;
                    break;
                }
                break;
            }
            case 6: {
                // Step 6 reads the string tables, experience thresholds, damage table and this
                // chapter's event header.
                this.skillDescriptions = new ResourceReader("2013").readStrings();
                this.dialogB = new ResourceReader("2014").readStrings();
                this.skillTitles = new ResourceReader("2016").readStrings();
                this.itemNames = new ResourceReader("2017").readStrings();
                this.choiceLabels = new ResourceReader("2018").readStrings();
                this.counts=new ResourceReader("2020").readIntTable((byte)0);
                this.eventValues=new ResourceReader("2021").readShortTable((byte)0);
                ResourceReader reader = new ResourceReader("event");
                // Header order: base zone corner, second zone corner, event count, count and pairs
                // of level overrides, then the cursor's start tile.
                short[] chapterData = reader.readShortTable((byte) (this.chapter-1)); // 章节数据
                int dataPos = 0;
                this.baseX = (byte) chapterData[dataPos++];
                this.baseY = (byte) chapterData[dataPos++];
                this.altRow = (byte) chapterData[dataPos++];
                this.altCol = (byte) chapterData[dataPos++];
                this.events = new ActionData[chapterData[dataPos++]];
                byte rowCount = (byte) chapterData[dataPos++];
                this.rangeGrid = new byte[rowCount][2];
                for (int i = 0; i < rowCount; ++i) {
                    byte monsterIdx = (byte) chapterData[dataPos++];
                    byte unitLevel = (byte) chapterData[dataPos++];
                    this.rangeGrid[i][0] = monsterIdx;
                    this.rangeGrid[i][1] = unitLevel;
                    // Overrides for empty slots stay in rangeGrid for later spawns; present units
                    // get their stats rebuilt, refilled only on a fresh start so saved HP and MP
                    // stand.
                    if (this.units[monsterIdx] == null) continue;
                    this.units[monsterIdx].unitLevel = unitLevel;
                    this.setBaseStats(monsterIdx, !resume, false);
                }
                // +14 puts the cursor on the centre of a 28-px tile.
                this.cursorPixelY = (short) (chapterData[dataPos++] * this.tileWidth+14);
                this.cursorPixelX = (short) (chapterData[dataPos++] * this.tileHeight+14);
                reader.clear();
                break;
            }
            case 7: {
                this.animations = new SpriteSheet[40];
                this.unitImages = new Image[40];
                // Step 7 loads one sprite set per unit kind on the field, the three death
                // animations and the level-up animation.
                for (int i = 1; i < this.units.length; ++i) {
                    if (this.units[i] == null) continue;
                    byte kind = this.units[i].kind;
                    if (this.animations[kind] != null) continue;
                    this.animations[kind] = new SpriteSheet("c/" + kind + ".ani");
                    this.animations[kind].loadImages("c/");
                    this.unitImages[kind] = ImageLoader.loadResourceImage("c/" + kind + ".ps");
                }
                this.spriteSheets = new SpriteSheet[3];
                this.itemIds = new short[3];
                for (int i = 0; i < this.spriteSheets.length; ++i) {
                    this.spriteSheets[i] = new SpriteSheet("c/dead" + (i + 1) + ".ani");
                    this.spriteSheets[i].loadImages("c/");
                }
                this.levelUpAnim = new SpriteSheet("s/lvup.ani");
                this.levelUpAnim.loadImages("s/");
                // A nonzero levelUpFrame makes the level-up animation play before the skill panel
                // appears.
                this.levelUpFrame = 1;
                break;
            }
            case 8: {
                // Step 8 on resume rebuilds only events still marked pending.
                if (resume) {
                    for (int i = 0; i < this.events.length; ++i) {
                        try {
                            if (this.eventPending[i] == 1) {
                                this.events[i] = new ActionData((byte) i);
                                continue;
                            }
                            continue;
                        } catch (Exception exception) {
                            System.out.println(i+1 + "号事件出错");
                        }
                    }
                    ResourceReader reader = new ResourceReader("m/" + this.chapter + "t");
                    this.messages = reader.readStrings();
                    reader.clear();
                    break;
                }
                // On a fresh start every event is pending; a failing event is logged and left
                // null.
                this.eventPending = new byte[this.events.length];
                for (int i = 0; i < this.events.length; ++i) {
                    try {
                        this.events[i] = new ActionData((byte) i);
                        this.eventPending[i] = 1;
                        continue;
                    } catch (Exception exception) {
                        System.out.println(i+1 + "号事件出错");
                    }
                }
                ResourceReader reader = new ResourceReader("m/" + this.chapter + "t");
                this.messages = reader.readStrings();
                reader.clear();
                break;
            }
            case 9: {
                // Step 9 loads the 19 panel and icon images from resources 3001 to 3019.
                this.icons = new Image[19];
                for (int i = 0; i < 19; ++i) {
                    this.icons[i] = ImageLoader.loadResourceImage("" + (i + 3001));
                }
                break;
            }
            case 10: {
                // Step 10 replaces the music player; it only starts playing when music is on.
                if (this.bgm != null) {
                    this.bgm.close();
                    this.bgm = null;
                }
                try {
                    this.bgm = Manager.createPlayer(this.getClass().getResourceAsStream("/5002"), "audio/midi");
                    if (this.musicSetting == 0) {
                        this.bgm.setLoopCount(-1); // -1 表示无限循环播放
                        this.bgm.start();
                    }
                } catch (Exception exception) {
                    GameCanvas.log("music:"+exception.toString());
                }
                break;
            }
            case 11: {
                // Step 11 builds fog and population, frees map data the battle no longer needs and
                // picks the first phase.
                this.updateFog();
                this.armies[1].typeC = this.countPlayerPopulation();
                this.chapterMap.rects = null;
                this.chapterMap.items = null;
                this.chapterMap.unitNodes = null;
                // A resumed game goes straight to the turn banner; a new chapter shows its intro
                // first.
                if (resume){
                    this.setPhase((byte)11);
                }else {
                    this.setPhase((byte)14);
                }
                GameCanvas.loadedGame=false;
                this.centerView(this.cursorPixelY,this.cursorPixelX);
                break;
            }
        }
        // Memory is reclaimed between steps, each step allocating a large amount.
        System.gc();
    }

    /**
     * Maps a raw tile number to its 1-based position in TileLayer.tileIds, or 0 when absent; the
     * id found at tileIds[4] yields 5, matching tileImages[5].
     */
    private byte findTileType(int tileIndex) {
        int idCount = TileLayer.tileIds.length;
        for (short i = 0; i < idCount; ++i) {
            if (tileIndex != TileLayer.tileIds[i]) continue;
            return (byte) (i + 1);
        }
        return 0;
    }

    /**
     * Draws the visible tiles from the origin cell, fog over hidden cells and the chest image on
     * visible cells of block type 2; rows are drawn while their top is above y 84.
     */
    private void drawBackground(Graphics g) {
        int x = this.offsetX;
        int y = this.offsetY;

        short col = this.originCol;
        short row = this.originRow;
        
        while (y < 84) {
            while (x < 128) {
                // 检查数组边界
                if (row >= 0 && row < this.gridCols && col >= 0 && col < this.gridRows) {
                    // 地图图片
                    byte tileImageIndex = this.baseLayer[row][col];
                    if (tileImageIndex > 0 && this.tileImages[tileImageIndex] != null) {
                        g.drawImage(this.tileImages[tileImageIndex], x, y, 20);
                    }
                    // 画迷雾
                    byte fogFlag = this.overlayLayer[row][col];
                    if (fogFlag == 0) {
                        g.drawImage(this.fogImage, x, y, 20);
                    }
                    byte blockType = this.blockGrid[row][col];
                    if (BattleScene.mineYield(blockType) == 2 && this.overlayLayer[row][col] == 1) {
                        g.drawImage(this.chestImage, x, y, 20);
                    }
                }
                x += tileWidth;
                ++col;
            }
            x = this.offsetX;
            y += tileHeight;
            col = this.originCol;
            ++row;
        }
    }

    /**
     * Draws units anchored at the bottom of their cell, so y starts one tile lower and rows run to
     * y 112. Slots 1 to 14 are always drawn, slots 15 and above only on visible cells, and a unit
     * carrying debuff id 81 is drawn as blockImage; units that have acted show their still image,
     * hero kinds shifted 5 px up and left.
     */
    private void drawUnits(Graphics g) {
        short x = this.offsetX;
        short y = this.offsetY;
        short col = this.originCol;
        short row = this.originRow;
        y += this.tileHeight;

        while (y < 112) {
            while (x < 128) {
                // 检查数组边界
                if (row >= 0 && row < this.gridCols && col >= 0 && col < this.gridRows) {
                    // 画人
                    byte unitId = this.occupancy[row][col];
                    if (unitId > 0&&unitId<15) {
                        if (!this.units[unitId].hasActed) {
                            // drawFrame returns the next frame; storing it keeps each unit's idle
                            // animation running.
                            this.units[unitId].animFrame = this.animations[this.units[unitId].kind].drawFrame(g, this.units[unitId].animId, this.units[unitId].animFrame, (short)(x + this.tileWidth / 2), y);
                        }else{
                            if (isHeroKind(this.units[unitId].kind)){
                                g.drawImage(this.unitImages[this.units[unitId].kind], x-5, y - this.tileHeight-5, 20);
                            }else{
                                g.drawImage(this.unitImages[this.units[unitId].kind], x, y - this.tileHeight, 20);
                            }
                        }
                    }
                    if (unitId >= 15&&unitId<this.units.length) {
                        if (this.units[unitId].activeBuffs[3][0] == 81) {
                            g.drawImage(this.blockImage, x, y - this.tileHeight, 20);
                        } else if (this.overlayLayer[row][col] != 0) { // 迷雾为0时隐藏人物
                            if (!this.units[unitId].hasActed) {
                                this.units[unitId].animFrame = this.animations[this.units[unitId].kind].drawFrame(g, this.units[unitId].animId, this.units[unitId].animFrame, (short)(x + this.tileWidth / 2), y);
                            }else{
                                if (isHeroKind(this.units[unitId].kind)){
                                    g.drawImage(this.unitImages[this.units[unitId].kind], x-5, y - this.tileHeight-5, 20);
                                }else{
                                    g.drawImage(this.unitImages[this.units[unitId].kind], x, y - this.tileHeight, 20);
                                }
                            }
                        }
                    }
                }
                x += this.tileWidth;
                ++col;
            }
            x = this.offsetX;
            y += this.tileHeight;
            col = this.originCol;
            ++row;
        }
    }

    /**
     * Moves the cursor one tile for keys 1 to 4 while keeping its centre inside the map: with
     * 28-px tiles a cursor at y 14 (row 0) stays put since 14 <= 28, while one at 42 moves to 14.
     */
    private void moveCursor() {
        switch (this.inputKey) {
            case 1: {
                if (this.cursorPixelX <= this.tileHeight) break;
                this.cursorPixelX -= this.tileHeight;
                break;
            }
            case 2: {
                // The lower and right bounds stop before the centre would reach the map's far
                // edge.
                if (this.cursorPixelX + this.tileHeight >= this.mapHeight) break;
                this.cursorPixelX += this.tileHeight;
                break;
            }
            case 3: {
                if (this.cursorPixelY <= this.tileWidth) break;
                this.cursorPixelY -= this.tileWidth;
                break;
            }
            case 4: {
                if (this.cursorPixelY + this.tileWidth >= this.mapWidth) break;
                this.cursorPixelY += this.tileWidth;
            }
        }
    }

    /**
     * Centres a 128 x 84 view on the point, clamped to the map edges, then splits the camera into
     * the first visible tile and that tile's pixel offset. With 28-px tiles, px 200 on a 448-px
     * map gives camOffsetX 136, originCol 4 and offsetX 112 - 136 = -24.
     */
    private void centerView(short px, short py) {
        if (px < 0) {
            this.camOffsetX = 0;
        } else if (px <= 64) {
            this.camOffsetX = 0;
        } else if (px + 64 >= this.mapWidth) {
            this.camOffsetX = this.mapWidth - 128;
        } else {
            this.camOffsetX = px - 64;
        }
        if (py < 0) {
            this.camOffsetY = 0;
        } else if (py <= 42) {
            this.camOffsetY = 0;
        } else if (py + 42 >= this.mapHeight) {
            this.camOffsetY = this.mapHeight - 84;
        } else {
            this.camOffsetY = py - 42;
        }
        this.originCol = (short)(this.camOffsetX / this.tileWidth);
        this.originRow = (short)(this.camOffsetY / this.tileHeight);
        this.offsetX = (short)(this.originCol * this.tileWidth - this.camOffsetX);
        // +16 leaves room for the summary bar at the top.
        this.offsetY = (short)(this.originRow * this.tileHeight - this.camOffsetY+16);
    }

    /**
     * Plays the cursor animation chosen by colorIndex (3 normal, 4 targeting, 1 and 2 the
     * highlight animations) at a screen point; each effectAnims slot keeps its own frame in
     * actionTimers.
     */
    private void drawBox(Graphics graphics, int x, int y, byte colorIndex) {
        y+=16;
        switch (colorIndex) {
            case 4: {
                this.actionTimers[1] = this.effectAnims[1].drawFrame(graphics, this.slotStates[1], this.actionTimers[1], (short)x, (short)y);
                return;
            }
            case 3: {
                this.actionTimers[0] = this.effectAnims[0].drawFrame(graphics, this.slotStates[0], this.actionTimers[0], (short)x, (short)y);
                return;
            }
            case 2: {
                this.actionTimers[3] = this.effectAnims[3].drawFrame(graphics, this.slotStates[3], this.actionTimers[3], (short)x, (short)y);
                return;
            }
            case 1: {
                this.actionTimers[2] = this.effectAnims[2].drawFrame(graphics, this.slotStates[2], this.actionTimers[2], (short)x, (short)y);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Draws the highlight animation on each visible cell marked in markLayer; the counters for
     * slots 2 and 3 step up to 2 and hold there, so setting actionTimers[2] to 0 replays the
     * appearance.
     */
    private void drawHighlights(Graphics g) {
        short x = this.offsetX;
        short y = this.offsetY;
        short row = this.originRow;
        short col = this.originCol;
        while (y < 84) {
            while (x < 128) {
                // 检查数组边界
                if (row >= 0 && row < this.gridCols && col >= 0 && col < this.gridRows) {
                    // 画格子状态
                    byte status = this.markLayer[row][col];
                    if (status == 1) {
                        // +14 centres the animation on the 28-px cell.
                        this.effectAnims[2].drawFrame(g, this.slotStates[2], this.actionTimers[2], (short)(x+14), (short)(y+14));
                    } else if (status == 2) {
                        this.effectAnims[3].drawFrame(g, this.slotStates[3], this.actionTimers[3], (short)(x+14), (short)(y+14));
                    }
                }
                x += this.tileWidth;
                ++col;
            }
            x = this.offsetX;
            y += this.tileHeight;
            col = this.originCol;
            ++row;
        }
        if (this.actionTimers[2] < 2) {
            ++this.actionTimers[2];
        }
        if (this.actionTimers[3] < 2) {
            ++this.actionTimers[3];
        }
    }




    /**
     * Walks the active unit one path entry per call by moving its id in occupancy, and returns
     * true once it stops. It stops at the last entry, before an unused entry, or before an
     * occupied cell, which can be a fogged unit the planner ignored. On arrival the position is
     * stored, the path cleared, the unit marked as moved, and a player unit claims any mine under
     * it.
     */
    private boolean advancePath() {
        // The last array entry has been reached.
        if (this.animStep2 + 1 == this.attackPath.length) {
            this.units[this.activeUnit].mapRow = this.attackPath[this.animStep2][0];
            this.units[this.activeUnit].mapCol = this.attackPath[this.animStep2][1];
            this.animStep2 = 0;
            this.clearPath();
            this.units[this.activeUnit].hasMoved = true;
            if (this.units[this.activeUnit].side == 1) {
                this.claimMine(this.blockGrid[this.units[this.activeUnit].mapRow][this.units[this.activeUnit].mapCol]);
            }
            return true;
        }
        if (this.attackPath[this.animStep2 + 1][2] != 0) {
            // The next cell is free, so the unit steps onto it and the walk continues next frame.
            if (this.occupancy[this.attackPath[this.animStep2 + 1][0]][this.attackPath[this.animStep2 + 1][1]] == 0) {
                this.occupancy[this.attackPath[this.animStep2][0]][this.attackPath[this.animStep2][1]] = 0;
                this.occupancy[this.attackPath[this.animStep2 + 1][0]][this.attackPath[this.animStep2 + 1][1]] = this.activeUnit;
                ++this.animStep2;
                return false;
            }
            // The next cell is taken, so the unit stops where it is.
            this.units[this.activeUnit].mapRow = this.attackPath[this.animStep2][0];
            this.units[this.activeUnit].mapCol = this.attackPath[this.animStep2][1];
            this.animStep2 = 0;
            this.clearPath();
            this.units[this.activeUnit].hasMoved = true;
            if (this.units[this.activeUnit].side == 1) {
                this.claimMine(this.blockGrid[this.units[this.activeUnit].mapRow][this.units[this.activeUnit].mapCol]);
            }
            return true;
        }
        // The next entry is unused, so the current cell is the end of the path.
        this.units[this.activeUnit].mapRow = this.attackPath[this.animStep2][0];
        this.units[this.activeUnit].mapCol = this.attackPath[this.animStep2][1];
        this.animStep2 = 0;
        this.clearPath();
        this.units[this.activeUnit].hasMoved = true;
        if (this.units[this.activeUnit].side == 1) {
            this.claimMine(this.blockGrid[this.units[this.activeUnit].mapRow][this.units[this.activeUnit].mapCol]);
        }
        return true;
    }

    /**
     * Marks a cell visible when it lies closer than sightRange steps to any unit in slots 1 to 14,
     * or inside zone 1; heroes off the field sit at -10,-10, at least 20 steps from every cell.
     * With sightRange 3 at (5,5), (5,7) is visible (distance 2) and (5,8) is not.
     */
    private void updateFog() {
        for (byte row = 0; row < this.overlayLayer.length; ++row) {
            for (byte col = 0; col < this.overlayLayer[row].length; ++col) {
                this.overlayLayer[row][col] = 0;
                for (byte j = 1; j < 15; ++j) {
                    if (this.units[j] == null || Math.abs(row - this.units[j].mapRow) + Math.abs(col - this.units[j].mapCol) >= this.units[j].sightRange) continue;
                    this.overlayLayer[row][col] = 1;
                }
                // zoneAt takes the column first and the row second.
                if (this.zoneAt((int) col, (int) row) != 1) continue;
                this.overlayLayer[row][col] = 1;
            }
        }
    }

    /**
     * Fills markLayer for one range type and returns whether a unit of another side than the
     * active unit lies inside. Type 1 marks the filled diamond within range, type 2 only the ring
     * at exactly range without blocked cells, type 3 the cells closer than range that findPath can
     * reach (value 1). Range 1 type 1 around (3,3) marks (3,3) and its four neighbours.
     */
    private boolean computeRange(byte range, byte centerRow, byte centerCol, byte type) {
        boolean hasEnemy = false;
        switch (type) {
            case 1: {
                for (byte row = 0; row < this.markLayer.length; ++row) {
                    for (byte col = 0; col < this.markLayer[row].length; ++col) {
                        this.markLayer[row][col] = 0;
                        if (Math.abs(row - centerRow) + Math.abs(col - centerCol) > range) continue;
                        this.markLayer[row][col] = 2;
                        // An empty cell holds id 0 and units[0] is null, so only occupied cells
                        // count.
                        if (this.units[this.occupancy[row][col]] != null && this.units[this.activeUnit].side != this.units[this.occupancy[row][col]].side) {
                            hasEnemy = true;
                        }
                    }
                }
                break;
            }
            case 2: {
                for (byte row = 0; row < this.markLayer.length; ++row) {
                    for (byte col = 0; col < this.markLayer[row].length; ++col) {
                        this.markLayer[row][col] = 0;
                        if (Math.abs(row - centerRow) + Math.abs(col - centerCol) != range || this.blockGrid[row][col] == 1) continue;
                        this.markLayer[row][col] = 2;
                        if (this.units[this.occupancy[row][col]] != null && this.units[this.activeUnit].side != this.units[this.occupancy[row][col]].side) {
                            hasEnemy = true;
                        }
                    }
                }
                break;
            }
            case 3: {
                for (byte row = 0; row < this.markLayer.length; ++row) {
                    for (byte col = 0; col < this.markLayer[row].length; ++col) {
                        this.markLayer[row][col] = 0;
                        if (Math.abs(row - centerRow) + Math.abs(col - centerCol) >= range || this.blockGrid[row][col] == 1 || !this.findPath(this.activeUnit, row, col, range)) continue;
                        this.markLayer[row][col] = 1;
                    }
                }
            }
        }
        // Clears the route findPath left behind while testing cells.
        this.clearPath();
        return hasEnemy;
    }


    // 按键处理
    private void handleInput() {
        // Input for the phases that handle keys themselves; paint has already zeroed inputKey
        // while an overlay is open.
        switch (phase) {
            case 0: // 初始界面
                switch (inputKey) {
                    case 5: // 确认键
                        if (cursorUnit == 0) { // 指向空地
                            // Confirming an empty cell of zone 1 leaves the battle for GameCanvas
                            // state 3; any other empty cell opens the battle menu.
                            if (zoneAt(cursorPixelY / tileWidth, cursorPixelX / tileHeight) == 1) {
                                GameCanvas.instance.keyAction = 0;
                                GameCanvas.instance.goToState((byte) 3);
                                return;
                            }
                            setPhase((byte) 6); // 进入战场菜单
                            return;
                        }
                        // Only player slots can be selected; a unit that cannot move gets no
                        // response until it has moved.
                        if (cursorUnit > 0 && cursorUnit < 15) {
                            if (!units[cursorUnit].hasMoved) {
                                if (!units[cursorUnit].cannotMove) {
                                    actionTimers[2] = 0;
                                    activeUnit = cursorUnit;
                                    setPhase((byte) 1); // 进入移动模式
                                    // Reach is movement plus moveBonus, and type 3 marks only
                                    // cells a path can actually reach.
                                    computeRange((byte) (units[activeUnit].movement + units[activeUnit].moveBonus),
                                            units[activeUnit].mapRow, units[activeUnit].mapCol, (byte) 3);
                                    GameCanvas.instance.keyAction = 0;
                                    return;
                                }
                            } else if (!units[cursorUnit].hasActed) {
                                activeUnit = cursorUnit;
                                buildActionMenu(activeUnit);
                                actionType = 5;
                                setPhase((byte) 9);
                                return;
                            }
                        }
                        return;
                    case 21:
                        setPhase((byte) 6); // 进入战场菜单
                        break;
                    default:
                        break;
                }
                return;
            case 1: // 移动模式
                // Any key while the cursor is on a reachable cell replans the route, so the drawn
                // path always ends at the cursor.
                if (inputKey != 0 && markLayer[(byte) (cursorPixelX / tileHeight)][(byte) (cursorPixelY / tileWidth)] == 1) {
                    clearPath();
                    // 重新计算到光标处的路径
                    findPath(activeUnit, (byte) (cursorPixelX / tileHeight), (byte) (cursorPixelY / tileWidth),
                            (byte) (units[activeUnit].movement + units[activeUnit].moveBonus));
                    computeConnections();
                }
                if (markLayer[(byte) (cursorPixelX / tileHeight)][(byte) (cursorPixelY / tileWidth)] == 0) {
                    clearPath();
                }
                // A visible occupied cell cannot be a destination, so no route is shown for it.
                if (occupancy[(byte) (cursorPixelX / tileHeight)][(byte) (cursorPixelY / tileWidth)] != 0
                        && overlayLayer[(byte) (cursorPixelX / tileHeight)][(byte) (cursorPixelY / tileWidth)] == 1) {
                    clearPath();
                }
                switch (inputKey) {
                    case 5: // 确认键
                        if (markLayer[cursorPixelX / tileHeight][cursorPixelY / tileWidth] == 1) {
                            // Confirming the unit's own cell skips walking and opens the action
                            // menu.
                            if (occupancy[cursorPixelX / tileHeight][cursorPixelY / tileWidth] == activeUnit) {
                                buildActionMenu(activeUnit);
                                actionType = 5;
                                setPhase((byte) 9);
                                return;
                            }
                            actionType = 1;
                            setPhase((byte) 9);
                            break;
                        }
                        return;
                    case 22: // 取消键
                        setPhase((byte) 0);
                        return;
                    default:
                        break;
                }
                return;
            case 2: // 选择攻击目标
                switch (inputKey) {
                    case 5:
                    case 21:
                        // Only slots 15 and above can be attacked, and only inside the range
                        // marked 2.
                        if (cursorUnit >= 15) {
                            if (markLayer[units[cursorUnit].mapRow][units[cursorUnit].mapCol] == 2) {
                                if (!units[cursorUnit].invulnerable) {
                                    actionResult = 0;
                                    // resolveAttack fixes the damage now; phase 9 shows it and
                                    // actionResult 0 returns to the field.
                                    resolveAttack(activeUnit, cursorUnit);
                                    actionType = 2;
                                    setPhase((byte) 9);
                                    return;
                                }
                                GameCanvas.showMessage("无法攻击");
                                GameCanvas.log("无法攻击");
                                return;
                            }
                            GameCanvas.showMessage("超出范围");
                            GameCanvas.log("超出范围");
                            return;
                        }
                        return;
                    case 22: // 取消键，光标回到选中兵种
                        // Puts the cursor back on the unit's tile centre, 28-px tiles assumed, and
                        // reopens the action menu.
                        cursorPixelY = (short) (units[activeUnit].mapCol * 28 + 14);
                        cursorPixelX = (short) (units[activeUnit].mapRow * 28 + 14);
                        menuCursor = 0;
                        listIndex = 0;
                        actionType = 5;
                        setPhase((byte) 9);
                        break;
                    default:
                        break;
                }
                return;
            case 3: // 选择技能目标
                switch (inputKey) {
                    case 5:
                    case 21:
                        // The cursor cell must lie inside the cast range marked 2.
                        if (markLayer[cursorPixelX / tileHeight][cursorPixelY / tileWidth] == 2) {
                            if (cursorUnit == 0) {
                                // An empty cell is accepted only for skills whose defense field is
                                // 1.
                                if (skills[(byte) (skillSlots[listIndex] - 1)].defense == 1) {
                                    if (skills[(byte) (skillSlots[listIndex] - 1)].area > 0) {
                                        // Area skills first show their area in phase 15 and wait
                                        // for a second confirmation.
                                        markRange(activeUnit, skills[(byte) (skillSlots[listIndex] - 1)].area);
                                        setPhase((byte) 15);
                                        return;
                                    }
                                    if (performAction(activeUnit, cursorUnit, (byte) (skillSlots[listIndex] - 1))) {
                                        actionType = 4;
                                        setPhase((byte) 9);
                                    }
                                    return;
                                }
                                GameCanvas.showMessage("错误目标");
                                GameCanvas.log("错误目标");
                                return;
                            }
                            // Skills with targetsEnemy 0 only accept a unit of the caster's side.
                            if (skills[(byte) (skillSlots[listIndex] - 1)].targetsEnemy == 0) { // 对同阵营使用
                                if (units[activeUnit].side == units[cursorUnit].side) {
                                    if (skills[(byte) (skillSlots[listIndex] - 1)].area > 0) {
                                        markRange(activeUnit, skills[(byte) (skillSlots[listIndex] - 1)].area);
                                        setPhase((byte) 15);
                                        return;
                                    }
                                    if (performAction(activeUnit, cursorUnit, (byte) (skillSlots[listIndex] - 1))) {
                                        actionType = 4;
                                        setPhase((byte) 9);
                                    }
                                    return;
                                }
                                GameCanvas.showMessage("错误目标");
                                GameCanvas.log("错误目标");
                                return;
                            }
                            // Other skills only accept a unit of another side that is not
                            // invulnerable.
                            if (!units[cursorUnit].invulnerable) {
                                if (units[activeUnit].side != units[cursorUnit].side) { // 只能对非同阵营使用
                                    if (skills[(byte) (skillSlots[listIndex] - 1)].area > 0) {
                                        markRange(activeUnit, skills[(byte) (skillSlots[listIndex] - 1)].area);
                                        setPhase((byte) 15);
                                        return;
                                    }
                                    if (performAction(activeUnit, cursorUnit, (byte) (skillSlots[listIndex] - 1))) {
                                        actionType = 4;
                                        setPhase((byte) 9);
                                    }
                                    return;
                                }
                                GameCanvas.showMessage("错误目标");
                                GameCanvas.log("错误目标");
                                return;
                            }
                            GameCanvas.showMessage("无法攻击");
                            GameCanvas.log("无法攻击");
                            return;
                        }
                        GameCanvas.showMessage("超出范围");
                        GameCanvas.log("超出范围");
                        return;
                    case 22: // 取消键，光标回到选中兵种
                        cursorPixelY = (short) (units[activeUnit].mapCol * 28 + 14);
                        cursorPixelX = (short) (units[activeUnit].mapRow * 28 + 14);
                        menuCursor = 0;
                        listIndex = 0;
                        actionType = 5;
                        setPhase((byte) 9);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                return;
            case 5: // 行动菜单
                switch (inputKey) {
                    case 1: // 上一项
                        switch (menuActions[menuCursor]) {
                            case 1: // 技能
                                // Moves up the list only when the previous entry is filled, then
                                // rewraps its description to the panel width.
                                if (listIndex > 0 && skillSlots[listIndex - 1] != 0) {
                                    listIndex--;
                                    // Description index is the skill's base id plus its current
                                    // level minus 1: base 8 at level 2 reads skillDescriptions[9].
                                    descLines = GameCanvas.wrapText(skillDescriptions[units[activeUnit].parts[skillSlots[listIndex] - 1][0]
                                            + units[activeUnit].parts[skillSlots[listIndex] - 1][1] - 1],
                                            icons[12].getWidth() - 12);
                                }
                                break;
                            case 2: // 道具
                                if (listIndex > 0 && itemSlots[listIndex - 1] != -1) {
                                    listIndex--;
                                    // Item descriptions are indexed by the item id held in the bag
                                    // slot.
                                    descLines = GameCanvas.wrapText(dialogB[units[activeUnit].weights[itemSlots[listIndex] - 1]],
                                            icons[12].getWidth() - 12);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2: // 下一项
                        switch (menuActions[menuCursor]) {
                            case 1: // 技能
                                if (listIndex < skillSlots.length - 1 && skillSlots[listIndex + 1] != 0) {
                                    listIndex++;
                                    descLines = GameCanvas.wrapText(skillDescriptions[units[activeUnit].parts[skillSlots[listIndex] - 1][0]
                                            + units[activeUnit].parts[skillSlots[listIndex] - 1][1] - 1],
                                            icons[12].getWidth() - 12);
                                }
                                break;
                            case 2: // 道具
                                if (listIndex < itemSlots.length - 1 && itemSlots[listIndex + 1] != -1) {
                                    listIndex++;
                                    descLines = GameCanvas.wrapText(dialogB[units[activeUnit].weights[itemSlots[listIndex] - 1]],
                                            icons[12].getWidth() - 12);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3: // 上一个选项
                        // Changing action resets the list and wraps around the ends of
                        // menuActions.
                        listIndex = 0;
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else if (menuCursor == 0) {
                            menuCursor = (byte) (menuActions.length - 1);
                        }
                        switch (menuActions[menuCursor]) {
                            case 0:
                                // Moving to attack or wait while the description panels are open
                                // closes them down to the bar (actionState 2).
                                if (animStep == 3) {
                                    actionState = 2;
                                    actionType = 6;
                                    setPhase((byte) 9);
                                }
                                break;
                            case 1: // 显示当前技能
                                // Moving to skill or item with only the bar open plays the rest of
                                // the opening bounce.
                                if (animStep == 1) {
                                    actionType = 5;
                                    setPhase((byte) 9);
                                }
                                descLines = GameCanvas.wrapText(skillDescriptions[units[activeUnit].parts[skillSlots[listIndex] - 1][0]
                                        + units[activeUnit].parts[skillSlots[listIndex] - 1][1] - 1], icons[12].getWidth() - 12);
                                break;
                            case 2: // 显示当前道具
                                if (animStep == 1) {
                                    actionType = 5;
                                    setPhase((byte) 9);
                                }
                                descLines = GameCanvas.wrapText(dialogB[units[activeUnit].weights[itemSlots[listIndex] - 1]], icons[12].getWidth() - 12);
                                break;
                            case 3:
                                if (animStep == 3) {
                                    actionState = 2;
                                    actionType = 6;
                                    setPhase((byte) 9);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4: // 下一个选项
                        listIndex = 0;
                        if (menuCursor < menuActions.length - 1) {
                            menuCursor++;
                        } else if (menuCursor == menuActions.length - 1) {
                            menuCursor = 0;
                        }
                        switch (menuActions[menuCursor]) {
                            case 0:
                                if (animStep == 3) {
                                    actionState = 2;
                                    actionType = 6;
                                    setPhase((byte) 9);
                                }
                                break;
                            case 1: // 显示当前技能
                                if (animStep == 1) {
                                    actionType = 5;
                                    setPhase((byte) 9);
                                }
                                descLines = GameCanvas.wrapText(skillDescriptions[units[activeUnit].parts[skillSlots[listIndex] - 1][0]
                                        + units[activeUnit].parts[skillSlots[listIndex] - 1][1] - 1], icons[12].getWidth() - 12);
                                break;
                            case 2: // 显示当前道具
                                if (animStep == 1) {
                                    actionType = 5;
                                    setPhase((byte) 9);
                                }
                                descLines = GameCanvas.wrapText(dialogB[units[activeUnit].weights[itemSlots[listIndex] - 1]], icons[12].getWidth() - 12);
                                break;
                            case 3:
                                if (animStep == 3) {
                                    actionState = 2;
                                    actionType = 6;
                                    setPhase((byte) 9);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5: // 确认键
                        switch (menuActions[menuCursor]) {
                            case 0: // 攻击：计算攻击范围
                                // Ranged units (attackStyle 3) only hit the ring at exactly
                                // attackRange; others hit everything within it.
                                if (units[activeUnit].attackStyle == 3) { // 远程
                                    computeRange(units[activeUnit].attackRange, units[activeUnit].mapRow, units[activeUnit].mapCol, (byte) 2);
                                } else { // 近战
                                    computeRange(units[activeUnit].attackRange, units[activeUnit].mapRow, units[activeUnit].mapCol, (byte) 1);
                                }
                                // actionResult 2 enters target choice once the menu has finished
                                // closing.
                                actionResult = 2;
                                actionType = 6;
                                setPhase((byte) 9);
                                break;
                            case 1: // 技能
                                // Checks run in order MP, cooldown (fourth parts field 0), then
                                // cast range.
                                if (units[activeUnit].currentMp >= skills[skillSlots[listIndex] - 1].mpCost) { // MP足够
                                    if (units[activeUnit].parts[skillSlots[listIndex] - 1][3] == 0) { // 已冷却
                                        if (skills[skillSlots[listIndex] - 1].castRange > 0) { // 有射程，先计算范围
                                            // Skills with castRange choose a target in phase 3
                                            // after the menu closes completely (actionState 1).
                                            computeRange(skills[skillSlots[listIndex] - 1].castRange, units[activeUnit].mapRow, units[activeUnit].mapCol, (byte) 1);
                                            actionResult = 3;
                                            actionType = 6;
                                            actionState = 1;
                                            setPhase((byte) 9);
                                            break;
                                        }
                                        // Skills without cast range are cast on the caster itself.
                                        if (performAction(activeUnit, activeUnit, (byte) (skillSlots[listIndex] - 1))) {
                                            actionType = 4;
                                            actionState = 1;
                                            setPhase((byte) 9);
                                            break;
                                        }
                                        GameCanvas.showMessage("无法使用");
                                        GameCanvas.log("无法使用");
                                        break;
                                    }
                                    GameCanvas.showMessage("技能未冷却");
                                    GameCanvas.log("技能未冷却");
                                    break;
                                }
                                GameCanvas.showMessage("ＭＰ不足");
                                GameCanvas.log("ＭＰ不足");
                                break;
                            case 2: // 道具
                                setPhase((byte) 17);
                                break;
                            case 3: // 待机
                                // Waiting ends the unit's turn.
                                units[activeUnit].hasActed = true;
                                units[activeUnit].hasMoved = true;
                                // isHeroKind is given the slot number here, so only slots 1 to 3
                                // and 15 to 17 check events when they wait.
                                if (isHeroKind(activeUnit)) {
                                    eventIndex = findTriggeredEvent();
                                    if (eventIndex > -1) {
                                        animStep2 = 0;
                                        cursorUnit = 0;
                                        GameCanvas.log("回合" + (turnCount - 1) + "进入" + (eventIndex + 1) + "号事件");
                                        // actionResult 10 makes the menu close straight into the
                                        // event phase.
                                        actionResult = 10; // 事件
                                    } else {
                                        actionResult = 0;
                                    }
                                } else {
                                    actionResult = 0;
                                }
                                actionType = 6;
                                setPhase((byte) 9);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 22: // 取消键，未行动才允许取消
                        // Cancel only works before moving; the menu closes completely and returns
                        // to the field.
                        if (!units[activeUnit].hasMoved) {
                            actionState = 0;
                            actionResult = 0;
                            actionType = 6;
                            setPhase((byte) 9);
                        }
                        break;
                    default:
                        break;
                }
                GameCanvas.instance.keyAction = 0; // 清除按键
                return;
            case 6: // 战场菜单
                switch (inputKey) {
                    case 1: // 上移
                        GameCanvas.instance.keyAction = 0;
                        if (menuCursor > 0) {
                            menuCursor--;
                            return;
                        }
                        return;
                    case 2: // 下移
                        GameCanvas.instance.keyAction = 0;
                        // Six entries, 0 to 5; the cursor stops at both ends instead of wrapping.
                        if (menuCursor < 5) {
                            menuCursor++;
                            return;
                        }
                        return;
                    case 5: // 确定
                        switch (menuCursor) {
                            case 0: // 结束回合
                                // Ending the turn asks first; drawYesNo runs scrollCol 0 on yes.
                                confirmText = "是否回合结束";
                                scrollCol = 0;
                                confirmOpen = true;
                                GameCanvas.instance.keyAction = 0;
                                return;
                            case 1:
                                menuCursor = 0;
                                setPhase((byte) 0);
                                // Shows the chapter's first text string as a message.
                                GameCanvas.showMessage(messages[0]);
                                GameCanvas.instance.keyAction = 0;
                                return;
                            case 2: // 音乐开关
                                try {
                                    // Toggles music, mirrors the choice into the canvas and saves
                                    // the settings.
                                    if (musicSetting == 0) {
                                        GameCanvas.instance.musicOff = 1;
                                        musicSetting = 1;
                                        bgm.stop();
                                    } else {
                                        GameCanvas.instance.musicOff = 0;
                                        musicSetting = 0;
                                        bgm.setLoopCount(-1);
                                        bgm.start();
                                    }
                                } catch (Exception e) {
                                    GameCanvas.log("music:" + e.toString());
                                }
                                GameCanvas.instance.saveSettings();
                                GameCanvas.instance.keyAction = 0;
                                return;
                            case 3: // 物品
                                // Opens the service list; applyItem changes phase directly.
                                applyItem((byte) 1, (byte) 0);
                                return;
                            case 4: // 保存
                                menuCursor = 0;
                                // Loads both save slots' headers so drawSaveSlots can show chapter
                                // and turn.
                                for (byte i = 0; i < 2; i++) {
                                    GameCanvas.instance.loadGame(i, true);
                                }
                                setPhase((byte) 13); // 保存页
                                GameCanvas.instance.keyAction = 0;
                                return;
                            case 5: // 返回主菜单
                                // Leaving asks first; drawYesNo runs scrollCol 2 on yes.
                                confirmText = "是否确认回主菜单";
                                scrollCol = 2;
                                confirmOpen = true;
                                GameCanvas.instance.keyAction = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 22: // 返回战场
                        menuCursor = 0;
                        setPhase((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                return;
            case 8:
                return;
            case 13: // 保存页
                switch (inputKey) {
                    case 1: // 上
                        menuCursor = 0;
                        return;
                    case 2: // 下
                        menuCursor = 1;
                        return;
                    case 5:
                    case 21:
                        // An empty slot saves at once; a used one asks before overwriting.
                        if (GameCanvas.instance.slotChapter[menuCursor] == 0) { // 空栏直接保存
                            if (GameCanvas.instance.saveGame(menuCursor)) {
                                GameCanvas.showMessage("保存成功");
                                GameCanvas.log("保存成功");
                            } else {
                                GameCanvas.showMessage("保存失败");
                                GameCanvas.log("保存失败");
                            }
                            setPhase((byte) 0);
                            menuCursor = 0;
                            GameCanvas.instance.keyAction = 0;
                            return;
                        }
                        confirmText = "是否覆盖此记录";
                        scrollCol = 1;
                        confirmOpen = true;
                        GameCanvas.instance.keyAction = 0;
                        return;
                    case 22: // 取消键
                        menuCursor = 0;
                        setPhase((byte) 6);
                        break;
                    default:
                        break;
                }
                return;
            case 15: // 技能作用范围确认
                switch (inputKey) {
                    case 5:
                    case 21:
                        // Casts at the cursor cell; performAction finds the units in the area.
                        if (performAction(activeUnit, cursorUnit, (byte) (skillSlots[listIndex] - 1))) {
                            actionType = 4;
                            setPhase((byte) 9);
                        }
                        break;
                    case 22: // 返回技能范围
                        {
                            // Cancel restores the cast range and returns to target choice.
                            computeRange(skills[skillSlots[listIndex] - 1].castRange, units[activeUnit].mapRow, units[activeUnit].mapCol, (byte) 1);
                            setPhase((byte) 3);
                            return;
                        }
                    default:
                        break;
                }
                break;
            case 16: // 详情翻页
                switch (inputKey) {
                    case 1: // 上
                        // soundState is reused as the top line of the nine shown.
                        if (soundState > 0) {
                            soundState--;
                            return;
                        }
                        return;
                    case 2: // 下
                        // Scrolling stops once the last nine lines are visible.
                        if (soundState + 9 < descLines.length) {
                            soundState++;
                            return;
                        }
                        return;
                    case 21:
                    case 22:
                        soundState = 0;
                        descLines = null;
                        setPhase((byte) 6);
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                return;
            default:
                break;
        }
    }

    // 寻找从兵种所在格到目标格、步数不超过 maxSteps 的路径，结果写入 attackPath
    private boolean findPath(byte unitIndex, byte destRow, byte destCol, byte maxSteps) {
        // Entry 0 is left for the start cell and steps are written at stepCounter+step, so the
        // path holds at most maxSteps-1 steps; callers only ask for cells closer than maxSteps.
        attackPath = new byte[maxSteps][3];
        stepCounter = 0;
        byte rowDistance = (byte) Math.abs((units[unitIndex].mapRow - destRow));
        byte colDistance = (byte) Math.abs((units[unitIndex].mapCol - destCol));
        // 直线或一次转弯可达
        if (units[unitIndex].mapRow == destRow) { // 同一行
            if (tracePathSegment(destRow, units[unitIndex].mapCol, destCol, 'x')) {
                return true;
            }
        } else if (units[unitIndex].mapCol == destCol) { // 同一列
            if (tracePathSegment(destCol, units[unitIndex].mapRow, destRow, 'y')) {
                return true;
            }
        } else {
            if (tracePathSegment(units[unitIndex].mapRow, units[unitIndex].mapCol, destCol, 'x')) { // 先横后竖
                if (tracePathSegment(destCol, units[unitIndex].mapRow, destRow, 'y')) {
                    return true;
                }
            }
            if (tracePathSegment(units[unitIndex].mapCol, units[unitIndex].mapRow, destRow, 'y')) { // 先竖后横
                if (tracePathSegment(destRow, units[unitIndex].mapCol, destCol, 'x')) {
                    return true;
                }
            }
        }
        // 绕行：先偏移 i 格，再横、竖走到目标
        for (byte i = 1; i <= (attackPath.length >> 1); i++) {
            // A detour is tried only if its length (i sideways + straight distance + remaining
            // distance) is below the array length: from (2,2) to (2,6) with maxSteps 8, i=1
            // downward costs 1 + 4 + 1 = 6.
            if ((i + colDistance + Math.abs((destRow - (units[unitIndex].mapRow + i)))) < attackPath.length) { // 总长度小于可移动长度
                if ((units[unitIndex].mapRow + i) < markLayer.length) { // 向下偏移
                    if (tracePathSegment(units[unitIndex].mapCol, units[unitIndex].mapRow, (short) (units[unitIndex].mapRow + i), 'y')) {
                        if (tracePathSegment((short) (units[unitIndex].mapRow + i), units[unitIndex].mapCol, destCol, 'x')) {
                            if (tracePathSegment(destCol, (short) (units[unitIndex].mapRow + i), destRow, 'y')) {
                                return true;
                            }
                        }
                    }
                }
            }
            if ((i + colDistance + Math.abs((destRow - (units[unitIndex].mapRow - i)))) < attackPath.length) { // 总长度小于可移动长度
                if ((units[unitIndex].mapRow - i) > -1) { // 向上偏移
                    if (tracePathSegment(units[unitIndex].mapCol, units[unitIndex].mapRow, (short) (units[unitIndex].mapRow - i), 'y')) {
                        if (tracePathSegment((short) (units[unitIndex].mapRow - i), units[unitIndex].mapCol, destCol, 'x')) {
                            if (tracePathSegment(destCol, (short) (units[unitIndex].mapRow - i), destRow, 'y')) {
                                return true;
                            }
                        }
                    }
                }
            }
            if ((i + rowDistance + Math.abs((destCol - (units[unitIndex].mapCol + i)))) < attackPath.length) { // 总长度小于可移动长度
                if ((units[unitIndex].mapCol + i) < markLayer[0].length) { // 向右偏移
                    if (tracePathSegment(units[unitIndex].mapRow, units[unitIndex].mapCol, (short) (units[unitIndex].mapCol + i), 'x')) {
                        if (tracePathSegment((short) (units[unitIndex].mapCol + i), units[unitIndex].mapRow, destRow, 'y')) {
                            if (tracePathSegment(destRow, (short) (units[unitIndex].mapCol + i), destCol, 'x')) {
                                return true;
                            }
                        }
                    }
                }
            }
            if ((i + rowDistance + Math.abs((destCol - (units[unitIndex].mapCol - i)))) < attackPath.length) { // 总长度小于可移动长度
                if ((units[unitIndex].mapCol - i) > -1) { // 向左偏移
                    if (tracePathSegment(units[unitIndex].mapRow, units[unitIndex].mapCol, (short) (units[unitIndex].mapCol - i), 'x')) {
                        if (tracePathSegment((short) (units[unitIndex].mapCol - i), units[unitIndex].mapRow, destRow, 'y')) {
                            if (tracePathSegment(destRow, (short) (units[unitIndex].mapCol - i), destCol, 'x')) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // 沿一条直线从 start 走到 end（'x' 时 fixedLine 为行，'y' 时为列），把经过的格子追加到 attackPath；遇阻返回 false
    private boolean tracePathSegment(short fixedLine, short start, short end, char axis) {
        switch (axis) {
            case 'x':
                {
                    // Each step is recorded before it is checked, so a failed segment leaves
                    // entries behind; stepCounter goes back to 0 so the next attempt overwrites
                    // from entry 1.
                    byte distance = (byte) Math.abs(start - end);
                    if (start > end) {
                        for (byte step = 1; step <= distance; step++) {
                            attackPath[stepCounter + step][0] = (byte) fixedLine;
                            attackPath[stepCounter + step][1] = (byte) (start - step);
                            attackPath[stepCounter + step][2] = 1;
                            // A blocked cell ends the segment.
                            if (blockGrid[fixedLine][start - step] == 1) {
                                stepCounter = 0;
                                return false;
                            }
                            // An occupied cell stops the path in the computer's turn and, in the
                            // player's turn, only when visible, so fogged units do not limit
                            // planning; advancePath later stops in front of them.
                            if (occupancy[fixedLine][start - step] != 0) {
                                if (!allowPass) {
                                    stepCounter = 0;
                                    return false;
                                }
                                if (overlayLayer[fixedLine][start - step] == 1) {
                                    stepCounter = 0;
                                    return false;
                                }
                            }
                        }
                        // Only a complete segment moves the append position on.
                        stepCounter += distance;
                        break;
                    }
                    for (byte step = 1; step <= distance; step++) {
                        attackPath[stepCounter + step][0] = (byte) fixedLine;
                        attackPath[stepCounter + step][1] = (byte) (start + step);
                        attackPath[stepCounter + step][2] = 1;
                        if (blockGrid[fixedLine][start + step] == 1) {
                            stepCounter = 0;
                            return false;
                        }
                        if (occupancy[fixedLine][start + step] != 0) {
                            if (!allowPass) {
                                stepCounter = 0;
                                return false;
                            }
                            if (overlayLayer[fixedLine][start + step] == 1) {
                                stepCounter = 0;
                                return false;
                            }
                        }
                    }
                    stepCounter += distance;
                    break;
                }
            case 'y':
                {
                    byte distance = (byte) Math.abs(start - end);
                    if (start > end) {
                        for (byte step = 1; step <= distance; step++) {
                            attackPath[stepCounter + step][0] = (byte) (start - step);
                            attackPath[stepCounter + step][1] = (byte) fixedLine;
                            // Vertical steps carry flag 2, horizontal ones flag 1, which later
                            // become the straight pieces.
                            attackPath[stepCounter + step][2] = 2;
                            if (blockGrid[start - step][fixedLine] == 1) {
                                stepCounter = 0;
                                return false;
                            }
                            if (occupancy[start - step][fixedLine] != 0) {
                                if (!allowPass) {
                                    stepCounter = 0;
                                    return false;
                                }
                                if (overlayLayer[start - step][fixedLine] == 1) {
                                    stepCounter = 0;
                                    return false;
                                }
                            }
                        }
                        stepCounter += distance;
                        break;
                    }
                    for (byte step = 1; step <= distance; step++) {
                        attackPath[stepCounter + step][0] = (byte) (start + step);
                        attackPath[stepCounter + step][1] = (byte) fixedLine;
                        attackPath[stepCounter + step][2] = 2;
                        if (blockGrid[start + step][fixedLine] == 1) {
                            stepCounter = 0;
                            return false;
                        }
                        if (occupancy[start + step][fixedLine] != 0) {
                            if (!allowPass) {
                                stepCounter = 0;
                                return false;
                            }
                            if (overlayLayer[start + step][fixedLine] == 1) {
                                stepCounter = 0;
                                return false;
                            }
                        }
                    }
                    stepCounter += distance;
                    break;
                }
            default:
                break;
        }
        return true;
    }

	/**
	 * Turns the raw step flags into drawing pieces for drawPath: a half piece at the start
	 * (pickEdge + 4, giving 11 to 14), a corner 3 to 6 where the path turns, and an end cap 7 to
	 * 10 on the last used entry; straight steps keep 1 or 2. Moving right from the start gives
	 * pickEdge 9, plus 4 is 13, the right half of the horizontal piece.
	 */
	private void computeConnections() {
		// The path starts at the active unit's position.
		this.attackPath[0][0] = this.units[activeUnit].mapRow;
		this.attackPath[0][1] = this.units[activeUnit].mapCol;
		this.attackPath[0][2] = (byte) (pickEdge(this.attackPath[0][0], this.attackPath[0][1], this.attackPath[1][0],
				this.attackPath[1][1]) + 4);
		for (byte i = 1; i < this.attackPath.length - 1; ++i) {
			if (this.attackPath[i][2] == 0)
				continue;

			// Same row as the previous node and same column as the next one:
			// the path turns here, so a corner piece is used
			if (this.attackPath[i][0] == this.attackPath[i - 1][0]
					&& this.attackPath[i][1] == this.attackPath[i + 1][1]) {
				this.attackPath[i][2] = pickCorner(this.attackPath[i - 1][0], this.attackPath[i - 1][1],
						this.attackPath[i][0], this.attackPath[i][1], this.attackPath[i + 1][0],
						this.attackPath[i + 1][1]);
			}

			// Same column as the previous node and same row as the next one:
			// the path turns here as well
			if (this.attackPath[i][1] == this.attackPath[i - 1][1]
					&& this.attackPath[i][0] == this.attackPath[i + 1][0]) {
				this.attackPath[i][2] = pickCorner(this.attackPath[i - 1][0], this.attackPath[i - 1][1],
						this.attackPath[i][0], this.attackPath[i][1], this.attackPath[i + 1][0],
						this.attackPath[i + 1][1]);
			}

			// The next node is empty, so this node ends the path
			// and gets an end piece.
			if (this.attackPath[i + 1][0] == 0 && this.attackPath[i + 1][1] == 0) {
				this.attackPath[i][2] = pickEdge(this.attackPath[i - 1][0], this.attackPath[i - 1][1], this.attackPath[i][0],
						this.attackPath[i][1]);
			}

			// A filled last node ends the path and gets an end piece.
			if (i == this.attackPath.length - 2 && (this.attackPath[i + 1][0] != 0 || this.attackPath[i + 1][1] != 0)) {
				this.attackPath[i + 1][2] = pickEdge(this.attackPath[i][0], this.attackPath[i][1], this.attackPath[i + 1][0],
						this.attackPath[i + 1][1]);
			}
		}
	}

	// Simple corner calculation
	private static byte pickCorner(byte prevRow, byte prevCol, byte curRow, byte curCol, byte nextRow, byte nextCol) {
		// Corner codes by approach and exit: from the left turning up 5, down 4; from the right
		// turning up 6, down 3; coming down turning left 5, right 6; coming up turning left 4,
		// right 3.
		if (prevRow == curRow) {
			if (prevCol < curCol) {
				if (curRow > nextRow)
					return 5;
				else
					return 4;
			} else {
				if (curRow > nextRow)
					return 6;
				else
					return 3;
			}
		} else if (prevRow < curRow) {
			if (curCol > nextCol)
				return 5;
			else
				return 6;
		} else if (curCol > nextCol)
			return 4;
		else
			return 3;
	}

	/**
	 * End codes by direction of travel: 7 up, 8 down, 9 right, 10 left; from (4,3) to (4,2) gives
	 * 10.
	 */
	private static byte pickEdge(byte fromRow, byte fromCol, byte toRow, byte toCol) {
		return (byte) (fromRow == toRow ? (fromCol > toCol ? 10 : 9) : (fromRow > toRow ? 7 : 8));
	}

	/**
	 * Zeroes every entry, which also marks them all unused.
	 */
	private void clearPath() {
		for (byte i = 0; i < this.attackPath.length; ++i) {
			this.attackPath[i][0] = 0;
			this.attackPath[i][1] = 0;
			this.attackPath[i][2] = 0;
		}
	}

	/**
	 * Draws each used entry from the icons[13] strip of 28-px pieces: codes 1 to 10 select the
	 * piece at (code-1)*28, while 11 and 12 show the top or bottom half of piece 2 and 13 and 14
	 * the right or left half of piece 1. Entries above the view or at y 100 and below are skipped.
	 */
	private void drawPath(Graphics g) {
		for (byte i = 0; i < this.attackPath.length; ++i) {
			short x = (short) (this.offsetX + (this.attackPath[i][1] - this.originCol) * 28);
			short y = (short) ((this.attackPath[i][0] - this.originRow) * 28 + this.offsetY);
			if (y < this.offsetY || y >= 100)
				continue;
			byte gridValue = this.attackPath[i][2];
			switch (gridValue) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				g.setClip(x, y, 28, 28);
				g.drawImage(this.icons[13], x - (gridValue - 1) * 28, y, 20);
				break;
			case 11:
				g.setClip(x, y, 28, 14);
				g.drawImage(this.icons[13], x - 28, y, 20);
				break;
			case 12:
				g.setClip(x, y + 14, 28, 14);
				g.drawImage(this.icons[13], x - 28, y, 20);
				break;
			case 13:
				g.setClip(x + 14, y, 14, 28);
				g.drawImage(this.icons[13], x, y, 20);
				break;
			case 14:
				g.setClip(x, y, 14, 28);
				g.drawImage(this.icons[13], x, y, 20);
			}
		}
		g.setClip(0, 0, 128, 160);
	}

	/**
	 * Reads the terrain under the cursor into selectedOption and the unit into cursorUnit, only on
	 * visible cells so fog hides units from the panel and from targeting.
	 */
	private void updateCursorCell() {
		this.selectedOption = this.baseLayer[this.cursorPixelX / this.tileHeight][this.cursorPixelY / this.tileWidth];
		if (this.overlayLayer[this.cursorPixelX / this.tileHeight][this.cursorPixelY / this.tileWidth] == 1) {
			this.cursorUnit = this.occupancy[this.cursorPixelX / this.tileHeight][this.cursorPixelY / this.tileWidth];
			if (this.cursorUnit != this.stepCounter)
				this.stepCounter = this.cursorUnit;
		} else
			this.cursorUnit = 0;
	}

	/**
	 * Bottom panel: for 0 the terrain under the cursor, otherwise the unit's HP, MP, name, attack
	 * and defence, plus level, experience bar, attributes and portrait for hero kinds.
	 */
	private void drawDetailPanel(Graphics g, byte unitIndex) {
		switch (unitIndex) {
		case 0:
			g.setClip(0, 0, 128, 160);
			g.drawImage(this.icons[15], 0, layoutCoords[37], 20);
			if (this.tileImages[this.selectedOption] != null)
				g.drawImage(this.tileImages[this.selectedOption], layoutCoords[20], layoutCoords[21], 20);
			g.drawImage(this.icons[0], 0, layoutCoords[37], 20);
			return;
		default:
			g.setClip(0, 0, 128, 160);
			g.drawImage(this.icons[15], 0, layoutCoords[37], 20);
			// HP and MP values
			g.setClip(0, 0, 128, 160);
			g.drawImage(this.icons[5], layoutCoords[38], layoutCoords[39], 20);
			g.drawImage(this.icons[6], layoutCoords[6], layoutCoords[7], 20);
			g.drawImage(this.icons[6], layoutCoords[6], layoutCoords[7] + 6, 20);
			// The colour argument picks a row of the digit strip, red for HP and 6523840 for MP.
			drawNumber(g, this.units[unitIndex].currentHp, 16711680, layoutCoords[0], layoutCoords[2]);
			drawNumber(g, this.units[unitIndex].maxHp, 16711680, layoutCoords[1], layoutCoords[2]);
			drawNumber(g, this.units[unitIndex].currentMp, 6523840, layoutCoords[3], layoutCoords[5]);
			drawNumber(g, this.units[unitIndex].maxMp, 6523840, layoutCoords[4], layoutCoords[5]);
			g.setClip(layoutCoords[40], layoutCoords[41], this.tileWidth, this.tileHeight);
			if (!isHeroKind(this.units[unitIndex].kind)) {
				this.animations[this.units[unitIndex].kind].drawFrame(g, this.units[unitIndex].animId, (short) 5,
						(short) (layoutCoords[40] + 14), (short) (layoutCoords[41] + this.tileHeight));
			}
			g.setClip(layoutCoords[42], layoutCoords[43], 80, 20);
			g.setColor(0x00FFFFFF);
			// Unit names are indexed by kind minus 1.
			g.drawString(this.choiceLabels[this.units[unitIndex].kind - 1], layoutCoords[42], layoutCoords[43], 20);
			// Attack value
			g.setClip(layoutCoords[8], layoutCoords[9], 11, 11);
			// Attack type icons are 11-px cells with damageType 1 at offset 0.
			short attackIconX = (short) ((this.units[unitIndex].damageType - 1) * 11);
			g.drawImage(this.icons[1], layoutCoords[8] - attackIconX, layoutCoords[9], 20);
			// Attack includes the side's weapon upgrade level through attackByLevel.
			drawNumber(g, this.units[unitIndex].attackByLevel[this.armies[this.units[unitIndex].side].weaponLevel]
					+ this.units[unitIndex].attackBonus, 0, layoutCoords[10], layoutCoords[11]);
			// Defense value
			g.setClip(layoutCoords[12], layoutCoords[13], 11, 11);
			// Defence icons follow the attack ones, at cell 4 + defenseType.
			short defenseIconX = (short) ((4 + this.units[unitIndex].defenseType) * 11);
			if (unitIndex < 15) {
				// Player slots also show the party defence buff from buffs[1].
				if (this.buffs[1] != null) {
					g.drawImage(this.icons[1], layoutCoords[12] - defenseIconX, layoutCoords[13], 20);
					drawNumber(g, this.units[unitIndex].defenseByLevel[this.armies[this.units[unitIndex].side].armorLevel]
							+ this.units[unitIndex].defenseBonus + this.buffs[1].bonus, 0, layoutCoords[14],
							layoutCoords[15]);
				} else {
					g.drawImage(this.icons[1], layoutCoords[12] - defenseIconX, layoutCoords[13], 20);
					drawNumber(g, this.units[unitIndex].defenseByLevel[this.armies[this.units[unitIndex].side].armorLevel]
							+ this.units[unitIndex].defenseBonus, 0, layoutCoords[14], layoutCoords[15]);
				}
			} else if (this.units[unitIndex].defenseByLevel[this.armies[this.units[unitIndex].side].armorLevel]
					+ this.units[unitIndex].defenseBonus < 0) {
				g.drawImage(this.icons[1], layoutCoords[12] - defenseIconX, layoutCoords[13], 20);
				drawNumber(g, 0, 0, layoutCoords[14], layoutCoords[15]);
			} else {
				g.drawImage(this.icons[1], layoutCoords[12] - defenseIconX, layoutCoords[13], 20);
				drawNumber(g, this.units[unitIndex].defenseByLevel[this.armies[this.units[unitIndex].side].armorLevel]
						+ this.units[unitIndex].defenseBonus, 0, layoutCoords[14], layoutCoords[15]);
			}
			if (isHeroKind(this.units[unitIndex].kind)) {
				g.setClip(0, 0, 128, 160);
				g.drawImage(this.icons[3], layoutCoords[16], layoutCoords[17], 20);
				// Experience bar: full at the top level, else progress towards the next level
				byte barWidth;
				if (this.units[unitIndex].unitLevel == 14) {
					barWidth = 100;
				} else {
					// The bar is half the percentage of progress within the level: thresholds 100
					// and 300 with 200 experience give (100*100/200)>>1 = 25 px.
					int span = this.counts[this.units[unitIndex].unitLevel] - this.counts[this.units[unitIndex].unitLevel - 1];
					barWidth = (byte) ((this.units[unitIndex].experience - this.counts[this.units[unitIndex].unitLevel - 1]) * 100
							/ span >> 1);
				}
				g.setClip(layoutCoords[16] + 1, layoutCoords[17] + 1, barWidth, 5);
				g.drawImage(this.icons[4], layoutCoords[16] + 1, layoutCoords[17] + 1, 20);
				drawNumber(g, this.units[unitIndex].unitLevel, 0, layoutCoords[18], layoutCoords[19]);
				g.setClip(layoutCoords[29], layoutCoords[32], 11, 11);
				g.drawImage(this.icons[2], layoutCoords[29] - 11, layoutCoords[32], 20);
				drawNumber(g, this.units[unitIndex].strength + this.units[unitIndex].strengthBonus, 0, layoutCoords[33], layoutCoords[36]);
				g.setClip(layoutCoords[30], layoutCoords[32], 11, 11);
				g.drawImage(this.icons[2], layoutCoords[30] - 22, layoutCoords[32], 20);
				drawNumber(g, this.units[unitIndex].intelligence + this.units[unitIndex].intelligenceBonus, 0, layoutCoords[34], layoutCoords[36]);
				g.setClip(layoutCoords[31], layoutCoords[32], 11, 11);
				g.drawImage(this.icons[2], layoutCoords[31], layoutCoords[32], 20);
				drawNumber(g, this.units[unitIndex].agility + this.units[unitIndex].agilityBonus, 0, layoutCoords[35], layoutCoords[36]);
				byte imageId;
				// Slots 1 to 3 use portrait cells 0 to 2 and slots 15 and up use slot-12, so 15 is
				// cell 3; cells are 32 px in rows of three, so cell 4 is column 1, row 1.
				if (unitIndex >= 15)
					imageId = (byte) (unitIndex - 12);
				else
					imageId = (byte) (unitIndex - 1);
				g.setClip(layoutCoords[40] - 2, layoutCoords[41], 32, 32);
				g.drawImage(this.icons[14], layoutCoords[40] - 2 - (short) (imageId % 3 << 5),
						layoutCoords[41] - (short) (imageId / 3 << 5), 20);
			}
			g.setClip(0, 0, 128, 160);
			g.drawImage(this.icons[0], 0, layoutCoords[37], 20);
		}
	}

	/**
	 * Top bar with side 1's gold, wood, population in use and population cap.
	 */
	public final void drawSummary(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.drawImage(this.icons[7], 0, 0, 20);
		drawNumber(g, this.armies[1].gold, 0, layoutCoords[24], layoutCoords[28]);
		drawNumber(g, this.armies[1].wood, 0, layoutCoords[25], layoutCoords[28]);
		drawNumber(g, this.armies[1].typeC, 0, layoutCoords[26], layoutCoords[28]);
		drawNumber(g, this.armies[1].populationCap, 0, layoutCoords[27], layoutCoords[28]);
	}

	/**
	 * Draws the open action-menu panels (cases fall through, so 3 also draws 2 and 1), the action
	 * buttons with the selected one lit and its label from icons[16], and, when no animation runs
	 * (actionType 0), the description of the current item or skill with arrows for more entries
	 * above or below.
	 */
	private void drawOptions(Graphics g, byte panelsShown) {
		g.setClip(0, 0, 128, 160);
		switch (panelsShown) {
		default:
			break;
		case 3:
			g.drawImage(this.icons[12], layoutCoords[52], layoutCoords[53], 20);
			g.drawImage(this.icons[11], layoutCoords[50], layoutCoords[51], 20);
		case 2:
			g.drawImage(this.icons[10], layoutCoords[48], layoutCoords[49], 20);
		case 1:
			g.drawImage(this.icons[9], layoutCoords[44], layoutCoords[45], 20);
			for (byte i = 0; i < this.menuActions.length; ++i) {
				g.setClip(layoutCoords[46] + i * 13, layoutCoords[47], 11, 11);
				if (this.menuCursor == i) {
					// Buttons are 11-px cells chosen by action code; the selected one uses the top
					// row of icons[8], the others the row 11 px below.
					g.drawImage(this.icons[8],
							layoutCoords[46] + i * 13 - this.menuActions[i] * 11, layoutCoords[47], 20);
					g.setClip(layoutCoords[66], layoutCoords[67], layoutCoords[68], layoutCoords[69]);
					g.drawImage(this.icons[16], layoutCoords[66], layoutCoords[67] - this.menuActions[i] * layoutCoords[69],
							20);
				} else
					g.drawImage(this.icons[8],
							layoutCoords[46] + i * 13 - this.menuActions[i] * 11, layoutCoords[47] - 11, 20);
			}
		}
		byte action = this.menuActions[this.menuCursor];
		g.setClip(0, 0, 128, 160);
		g.setColor(0x00FFFFFF);
		switch (this.actionType) {
		case 0:
			switch (action) {
			case 2:
				if (this.units[this.activeUnit].weights[this.itemSlots[this.listIndex] - 1] != -1) {
					for (byte i = 0; i < descLines.length; ++i) {
						g.setColor(0x00FFFFFF);
						g.drawString(descLines[i], layoutCoords[58], layoutCoords[59] + i * 15, 20);
					}
					g.setColor(0x00FFFFFF);
					g.drawString(this.itemNames[this.units[this.activeUnit].weights[this.itemSlots[this.listIndex] - 1]],
							layoutCoords[54], layoutCoords[55], 17);
					g.setClip(layoutCoords[56] - 21, layoutCoords[57] - 4, 23, 11);
					// Item ids 38 and above show the top row of the icons[18] tag, lower ids the
					// row beneath it.
					boolean flag = this.units[this.activeUnit].weights[this.itemSlots[this.listIndex] - 1] >= 38;
					if (flag)
						g.drawImage(this.icons[18], layoutCoords[56] - 21, layoutCoords[57] - 4, 20);
					else
						g.drawImage(this.icons[18], layoutCoords[56] - 21, layoutCoords[57] - 4 - 11, 20);
					if (this.listIndex != 0) {
						g.setClip(layoutCoords[70], layoutCoords[71], layoutCoords[72], layoutCoords[73]);
						g.drawImage(this.icons[17], layoutCoords[70], layoutCoords[71], 20);
					}
					if (this.listIndex != this.itemSlots.length - 1 && this.itemSlots[this.listIndex + 1] != -1) {
						g.setClip(layoutCoords[70], layoutCoords[71] + 20, layoutCoords[72], layoutCoords[73]);
						g.drawImage(this.icons[17], layoutCoords[70], layoutCoords[71] + 20 - layoutCoords[73], 20);
					}
				}
				break;
			case 1:
				if (this.units[this.activeUnit].parts[this.skillSlots[this.listIndex] - 1][1] != 0) {
					for (byte i = 0; i < descLines.length; ++i)
						g.drawString(descLines[i], layoutCoords[58], layoutCoords[59] + i * 15, 20);
					g.drawString(
							this.skillTitles[this.units[this.activeUnit].parts[this.skillSlots[this.listIndex] - 1][0]
									+ this.units[this.activeUnit].parts[this.skillSlots[this.listIndex] - 1][1] - 1],
							layoutCoords[54], layoutCoords[55], 17);
					// Shows the MP icon and the skill's MP cost.
					g.setClip(layoutCoords[56] - 22, layoutCoords[57], 10, 5);
					g.drawImage(this.icons[5], layoutCoords[56] - 22, layoutCoords[57] - 5, 20);
					drawNumber(g, this.skills[this.skillSlots[this.listIndex] - 1].mpCost, 6523840, layoutCoords[56],
							layoutCoords[57]);
					if (this.listIndex != 0) {
						g.setClip(layoutCoords[70], layoutCoords[71], layoutCoords[72], layoutCoords[73]);
						g.drawImage(this.icons[17], layoutCoords[70], layoutCoords[71], 20);
					}
					if (this.listIndex != this.skillSlots.length - 1 && this.skillSlots[this.listIndex + 1] != 0) {
						g.setClip(layoutCoords[70], layoutCoords[71] + 20, layoutCoords[72], layoutCoords[73]);
						g.drawImage(this.icons[17], layoutCoords[70], layoutCoords[71] + 20 - layoutCoords[73], 20);
					}
				}
				break;
			}
		}
	}

	/**
	 * Builds skillSlots, itemSlots and menuActions for a unit and resets the menu cursors. Only
	 * skills of kind 1, 2 or 5 are listed; non-hero units list every skill they carry, heroes only
	 * those learned (level above 0). Actions are prepended, so the order ends up attack, wait,
	 * item, skill, with attack present only when computeRange finds an opponent in reach.
	 */
	private void buildActionMenu(byte unit) {
		this.menuCursor = 0;
		this.animStep2 = 0;
		boolean hasUsableSkill = false;
		boolean hasItems = false;
		this.skillSlots = new byte[this.units[unit].parts.length];
		for (int i = 0; i < this.units[unit].parts.length; ++i) {
			this.skillSlots[i] = 0;
			if (this.units[unit].parts[i][0] == -1)
				continue;
			if (!isHeroKind(unit)) {
				// The skill data id is base id plus level.
				this.skills[i] = new PlayerData((byte) (this.units[unit].parts[i][0] + this.units[unit].parts[i][1]));
				switch (this.skills[i].kind) {
				case 1:
				case 2:
				case 5:
					hasUsableSkill = true;
					// animStep2 packs listed skills from the front of skillSlots.
					this.skillSlots[this.animStep2++] = (byte) (i + 1);
					break;
				}
				continue;
			}
			if (this.units[unit].parts[i][1] == 0)
				continue;
			this.skills[i] = new PlayerData((byte) (this.units[unit].parts[i][0] + this.units[unit].parts[i][1]));
			switch (this.skills[i].kind) {
			case 1:
			case 2:
			case 5:
				hasUsableSkill = true;
				this.skillSlots[this.animStep2++] = (byte) (i + 1);
				break;
			}
		}
		if (isHeroKind(unit)) {
			this.animStep2 = 0;
			for (byte i = 0; i < this.units[unit].weights.length; ++i) {
				// Each bag slot starts as -1 and filled slots are packed from the front.
				this.itemSlots[i] = -1;
				if (this.units[unit].weights[i] != -1) {
					hasItems = true;
					this.itemSlots[this.animStep2++] = (byte) (i + 1);
				}
			}
		}
		this.menuActions = new byte[0];
		// Units that cannot attack get no skill or item action.
		if (hasUsableSkill && !this.units[unit].cannotAttack) {
			this.menuActions = prependByte(this.menuActions, (byte) 1);
		}
		if (hasItems && isHeroKind(unit) && !this.units[unit].cannotAttack) {
			this.menuActions = prependByte(this.menuActions, (byte) 2);
		}
		this.menuActions = prependByte(this.menuActions, (byte) 3);
		if (!this.units[unit].cannotAttack) {
			if (this.units[unit].attackStyle == 3) {
				if (computeRange(this.units[unit].attackRange, this.units[unit].mapRow, this.units[unit].mapCol,
						(byte) 2)) {
					this.menuActions = prependByte(this.menuActions, (byte) 0);
				}
			} else if (computeRange(this.units[unit].attackRange, this.units[unit].mapRow, this.units[unit].mapCol,
					(byte) 1)) {
				this.menuActions = prependByte(this.menuActions, (byte) 0);
			}
		}
		switch (this.menuActions[0]) {
		case 0:
		case 3:
			this.animStep = 0;
			break;
		case 1:
		case 2:
			this.animStep = 2;
			break;
		}
		// Reset because walking and the menu bounce count from 0.
		this.animStep2 = 0;
		this.menuCursor = 0;
		this.listIndex = 0;
	}

	/**
	 * Draws the two save slots at y 30 and 70; the selected one is red and shows its saved turn at
	 * the bottom.
	 */
	private void drawSaveSlots(Graphics g) {
		g.drawImage(GameCanvas.instance.titleImages[0], 0, 0, 20);
		g.drawImage(GameCanvas.instance.titleImages[1], 0, 0, 20);
		for (byte i = 0; i < 2; ++i) {
			short y = 30;
			y = (short) (y + i * 40);
			if (i == this.menuCursor) {
				g.setColor(0x00FF0000);
				if (GameCanvas.instance.slotTurn[i] != 0)
					g.drawString("第 " + (GameCanvas.instance.slotTurn[i] - 1) + " 回", 83, 143, 20);
			} else
				g.setColor(0);
			if (GameCanvas.instance.slotChapter[i] == 0)
				g.drawString("无 记 录", 64, y + 18, 17);
			else {
				g.drawString("第 " + GameCanvas.instance.slotChapter[i] + " 章", 9, y + 18, 20);
				g.drawString(GameCanvas.instance.chapterNames[GameCanvas.instance.slotChapter[i] - 1], 69, y + 18, 20);
			}
		}
	}

	/**
	 * Nine lines of descLines from soundState, plus the back label.
	 */
	private void drawTextPage(Graphics g) {
		if (this.descLines != null) {
			g.setColor(0x00FFFFFF);
			for (byte i = 0; i < 9; ++i)
				g.drawString(this.descLines[this.soundState + i], 1, 5 + i * 15, 20);
		}
		g.drawString("返回", 114, 145, 17);
	}

	// Draws the number right-aligned from x, digit by digit, in the digit strip for the given colour
	public final void drawNumber(Graphics g, int value, int color, int x, int y) {
		// Each colour is a 5-px row of the digit strip in cursorImage; other colours fall back to
		// the top row.
		int stripY = 0;
		switch (color) {
		case 0:
			stripY = 20;
			break;
		case 5302934:
			stripY = 5;
			break;
		case 6523840:
			stripY = 10;
			break;
		case 16711680:
			stripY = 0;
			break;
		case 16776960:
			stripY = 15;
			break;
		case 16777215:
			stripY = 25;
			break;
		}
		// Digits are 3 px wide on a 4-px pitch, drawn right to left ending at x-2: 125 at x 50
		// puts 5 at 48, 2 at 44 and 1 at 40, and 0 still draws one digit.
		x += 2;
		do {
			x -= 4;
			int remainder = value % 10;
			value /= 10;
			g.setClip(x, y, 3, 5);
			g.drawImage(this.cursorImage, x - remainder * 3, y - stripY, 20);
		} while (value > 0);
	}

    /**
     * Integer from min to max inclusive: for 3..5 the remainder modulo 3 becomes 0..2 after
     * Math.abs, plus 3.
     */
    public static int randomInRange(int min, int max)
    {
        return Math.abs(random.nextInt() % (max - min + 1)) + min;
    }
   

	/**
	 * New array with val at index 0 and the old entries shifted up one place; the input array is
	 * not changed.
	 */
	private static byte[] prependByte(byte[] arr, byte val) {
		 byte[] result = new byte[arr.length + 1];
		 for (byte i = 1;i < result.length; i++){
			 result[i] = arr[i-1];
		 }
		 result[0] = val;
		 return result;
	}

/**
 * Same scheme as drawNumber with 6 x 9 digits on a 7-px pitch from markerImage; red reads the row
 * at 9 px, green and any other colour the row at 0.
 */
private void drawLargeNumber(Graphics g, int value, int color, int x, int y) {
    int stripY = 0;
    switch (color) {
        case 16711680: stripY = 9; break; // Red digits
        case 5302934:  stripY = 0; break; // Green digits
    }
    x += 5; // Digits are drawn right to left
    do {
        x -= 7;
        int digit = value % 10;
        value /= 10;
        g.setClip(x, y, 6, 9);
        g.drawImage(this.markerImage, x - (digit * 6), y - stripY, 20);
    } while (value > 0);
}

	
	/**
	 * Loads sprite and still image for a unit kind the first time it is needed; kinds 11 to 14 all
	 * use the kind-11 files but are cached under their own index.
	 */
	private void loadUnitSprite(byte unitIndex) {
		if (this.animations[unitIndex]==null){
			 if (unitIndex>=11 && unitIndex<=14){
				 animations[unitIndex] = new SpriteSheet("c/11.ani");
		         animations[unitIndex].loadImages("c/");
		         unitImages[unitIndex] = ImageLoader.loadResourceImage("c/"+11+".ps");
			 }else{
				 animations[unitIndex] = new SpriteSheet("c/"+unitIndex+".ani");
		         animations[unitIndex].loadImages("c/");
		         unitImages[unitIndex] = ImageLoader.loadResourceImage("c/"+unitIndex+".ps");
			 }
	    }	
    }

    /**
     * Puts a unit of unitType on side faction at or beside the target cell (targetX row, targetY
     * column) and returns whether it was placed. Hero kinds go into the slot equal to their kind,
     * slots 1 to 3 re-entering with full HP and MP; other kinds take the first free slot of the
     * side's range 4-14, 18-34 or 35-60. It fails when no free unblocked cell lies within one step
     * of the target or the side has no free slot.
     */
    public final boolean placeUnit(byte unitType, byte faction, byte targetX, byte targetY, boolean placeSpawn) {
		byte x = -1;
		byte y = -1;
	
		// First free cell at or next to the target, in scan order
	    findSpot:
        for (byte row = 0; row < markLayer.length; row++) {
             for (byte col = 0; col < markLayer[row].length; col++) {
                 // Scan is row by row, so the first free cell found may be above or left of the
                 // target.
                 if (Math.abs(row - targetX) + Math.abs(col - targetY) <= 1)
					if (this.occupancy[row][col] == 0 && blockGrid[row][col]==0){
					   x = row;
	                   y = col;
	                   break findSpot;
					}
					
            }
        }
                          
	    if (x<0 || y<0) return false;

		// The found cell only proves there is room; without placeSpawn the target cell is used.
		if (!placeSpawn){
			// Without spawn search the unit goes on the target cell itself
			x = targetX;
			y = targetY;
		}
		
		if (isHeroKind(unitType)) {
			if (unitType<4){
				// Leader slot: put the existing unit back on the field
				units[unitType].mapRow = x;
				units[unitType].mapCol = y;
				this.occupancy[x][y] = unitType;
				units[unitType].onField = true;
				// Screen position where effects and numbers for this unit are drawn.
				units[unitType].screenX = (short) (20 + (((units[unitType].mapCol - originCol) * tileWidth) + offsetX));
				units[unitType].screenY = (short) (((units[unitType].mapRow - originRow) * tileHeight) + offsetY);
				affectedUnits = new byte[1];
				affectedUnits[0] = unitType;
		        this.armies[1].heroesOnField++;
		        units[unitType].currentHp = units[unitType].maxHp;
		        units[unitType].currentMp = units[unitType].maxMp;
	            recalcStats(unitType, true, false);
			}else{
		        units[unitType] = new MonsterData(unitType, isHeroKind(unitType));
		        units[unitType].kind = unitType;
	            loadUnitSprite(units[unitType].kind);
		        
				units[unitType].mapRow = x;
				units[unitType].mapCol = y;
				this.occupancy[x][y] = unitType;
				units[unitType].screenX = (short) (20 + (((units[unitType].mapCol - originCol) * tileWidth) + offsetX));
				units[unitType].screenY = (short) (((units[unitType].mapRow - originRow) * tileHeight) + offsetY);
				affectedUnits = new byte[1];
				affectedUnits[0] = unitType;
			}
	           
	        switch (faction){
	              case 1:
	                playerUnitCount++;
	                units[unitType].side = 1;
					this.armies[1].typeC += units[unitType].population;
	                break;
	              case 2:
	                enemyUnitCount++;
	                units[unitType].side = 2;
					this.armies[2].typeC += units[unitType].population;

	                break;
	              case 3:
	                 neutralUnitCount++;
	                 units[unitType].side = 3;
					 this.armies[3].typeC += units[unitType].population;

	                 break;
	         }
            updateFog();

            return true;

		}else{
			   switch (faction){
	              case 1:
		             for (byte i = 4; i < 15; i++) {     
			              if (units[i] == null){
			                 playerUnitCount++;
			                 units[i] = new MonsterData(unitType, isHeroKind(unitType));
			                 units[i].side = 1;
			                 units[i].kind = unitType;
		                     loadUnitSprite(units[i].kind);
		                     
		 					 units[i].mapRow = x;
							 units[i].mapCol = y;
							 // During a summon's effect the occupancy write waits in
							 // pendingPlacement so the unit appears when drawAttackEffects
							 // finishes.
							 if (busy) {
								 pendingPlacement = new byte[3];
								 pendingPlacement[0] = x;
								 pendingPlacement[1] = y;
								 pendingPlacement[2] = i;
							 } else {
							 this.occupancy[x][y] = i;
							 }
							 
			                 this.armies[1].typeC += units[i].population;

			                 units[i].screenX = (short) (20 + (((units[i].mapCol - originCol) * tileWidth) + offsetX));
			     			 units[i].screenY = (short) (((units[i].mapRow - originRow) * tileHeight) + offsetY);
			     			affectedUnits = new byte[1];
			     			affectedUnits[0] = i;
							 
			                 updateFog();
			                 return true;
					      }
					   }
	                  break;
	              case 2:
		             for (byte i = 18; i < 35; i++) {
			              if (units[i] == null){
			                 enemyUnitCount++;
			                 units[i] = new MonsterData(unitType, isHeroKind(unitType));
			                 units[i].side = 2;
			                 units[i].kind = unitType;
		                     loadUnitSprite(units[i].kind);

		 					 units[i].mapRow = x;
							 units[i].mapCol = y;
							 if (busy) {
								 pendingPlacement = new byte[3];
								 pendingPlacement[0] = x;
								 pendingPlacement[1] = y;
								 pendingPlacement[2] = i;
							 } else {
							 this.occupancy[x][y] = i;
							 }
			                 this.armies[2].typeC += units[i].population;

			                 units[i].screenX = (short) (20 + (((units[i].mapCol - originCol) * tileWidth) + offsetX));
			     			 units[i].screenY = (short) (((units[i].mapRow - originRow) * tileHeight) + offsetY);
			     			affectedUnits = new byte[1];
			     			affectedUnits[0] = i;

			                 updateFog();
			                 return true;
					      }
					   }
	                  break;
	              case 3:
		             for (byte i = 35; i <= 60; i++) {
			              if (units[i] == null){
			                 neutralUnitCount++;
			                 units[i] = new MonsterData(unitType, isHeroKind(unitType));
			                 units[i].side = 3;
			                 units[i].kind = unitType;
		                     loadUnitSprite(units[i].kind);
		                     
		 					 units[i].mapRow = x;
							 units[i].mapCol = y;
							 if (busy) {
								 pendingPlacement = new byte[3];
								 pendingPlacement[0] = x;
								 pendingPlacement[1] = y;
								 pendingPlacement[2] = i;
							 } else {
							 this.occupancy[x][y] = i;
							 }

			                 this.armies[3].typeC += units[i].population;

			                 units[i].screenX = (short) (20 + (((units[i].mapCol - originCol) * tileWidth) + offsetX));
			     			 units[i].screenY = (short) (((units[i].mapRow - originRow) * tileHeight) + offsetY);
			     			affectedUnits = new byte[1];
			     			affectedUnits[0] = i;

			                 updateFog();
			                 return true;
					      }
					   }
	                  break;
	         }
		}
		
	    return false;
	}
	
	/**
	 * Takes a unit off the map: its cell is emptied and its population removed from its side;
	 * player heroes keep their slot off the field at -10,-10 and every other slot is emptied. When
	 * the last enemy in slots 15 to 34 goes, chapterWon starts the ending sequence, and fog is
	 * rebuilt either way.
	 */
	private void applyAttackResult(byte removedUnit, byte side, byte cellX, byte cellY) {
	    this.occupancy[cellX][cellY] = 0;
	      int won;
	        switch (side){
	         case 1:
	           if (isHeroKind(removedUnit)){
	        	 // A friendly unit leaves the field but keeps its slot
	        	 this.armies[1].typeC -= units[removedUnit].population;
	        	 units[removedUnit].onField = false;
	        	 units[removedUnit].mapRow = -10;
	        	 units[removedUnit].mapCol = -10;
			     this.armies[1].heroesOnField--;
	        	 playerUnitCount--;
	        	 break;
	           }
	        		 
	           this.armies[1].typeC -= units[removedUnit].population;
	           playerUnitCount--;
      		   units[removedUnit] = null;
	           break;	      
	         case 2:
	        	 this.armies[2].typeC -= units[removedUnit].population;
        		 units[removedUnit] = null;
	             enemyUnitCount--;
                  // Won until any enemy slot is found still filled.
                  won = 1;
                  // Set only when no unit is left in slots 15..34
                  for (byte slot = 15; slot < 35; slot++) {
                     if (units[slot] != null) {
                         won = 0;
                     }
                  }
	              if (won != 0) {									 
				     chapterWon = true;
				     chapterSlide = 0;
	              }
	           break;	    
	         case 3:
	           this.armies[3].typeC -= units[removedUnit].population;
	           units[removedUnit] = null;
	           neutralUnitCount--;
	           break;
	        }

	        updateFog(); 		
	        
	        System.gc();
		
	}
	
	  /**
	   * Casts skill skillSlot of caster at target and returns whether it took effect. Kinds 1 and
	   * 2 affect the target or, for area skills, the opposing units findTargets collects around
	   * the cursor; kind 5 removes the caster side's existing summons and places a new one beside
	   * the caster. On success the effect animation is loaded, the caster turns toward the cursor
	   * cell, pays MP and is marked as moved and acted.
	   */
	  private boolean performAction(byte caster, byte target, byte skillSlot) {

			menuCursor = 0;

			boolean success = false;
			switch (skills[skillSlot].kind){
			  case 1:
				if (skills[skillSlot].area>0){
					findTargets(caster,skills[skillSlot].area);					
				    // An area with no opponents fails and nothing is spent.
				    if (affectedUnits.length==0){
					 GameCanvas.showMessage("范围内无目标");
				     return false;
				    }else{
				      for (byte i = 0; i < affectedUnits.length; i++)
				    	useSkill(caster, affectedUnits[i], skillSlot, (byte) 1);
				    	success = true;
				    }
				}else{
					success = true;
			    	affectedUnits = new byte[1];
			    	affectedUnits[0] = target;
			    	useSkill(caster, target, skillSlot, (byte) 1);
				}
				break;
			  case 2:
					if (skills[skillSlot].area>0){
						findTargets(caster,skills[skillSlot].area);					
					    if (affectedUnits.length==0){
						 GameCanvas.showMessage("范围内无目标");
					     return false;
					    }else{
					      for (byte i = 0; i < affectedUnits.length; i++)
						    	useSkill(caster, affectedUnits[i], skillSlot, (byte) 2);
					    	success = true;
					    }
					}else{
				    	success = true;
				    	affectedUnits = new byte[1];
				    	affectedUnits[0] = target;
				    	useSkill(caster, target, skillSlot, (byte) 2);
				    	 
					}
				break;
			  case 5:// Summon
				  // Holds the new unit off the grid until the summon effect ends.
				  this.busy = true;
					byte casterSide = units[caster].side;
					byte casterRow = units[caster].mapRow;
					byte casterCol = units[caster].mapCol;
					
					// Remove the summoner's side units whose type passes isSummonKind
					switch (casterSide) {
					case 1:
						for (int it = 1; it < 15; it++) {
							if (units[it] != null)
								if (isSummonKind(units[it].kind)) {
								    this.itemIds[0]=0;
									this.actionType = 7;
									this.setPhase((byte) 9);
									
							        animations[units[it].kind] = null;
							        unitImages[units[it].kind] = null; 
							           
							        applyAttackResult((byte) it, units[it].side,units[it].mapRow, units[it].mapCol);
								}								
						}
						break;
					case 2:
						for (int it = 15; it < 35; it++) {
							if (units[it] != null)
								if (isSummonKind(units[it].kind)) {
								    this.itemIds[0]=0;
									this.actionType = 7;
									this.setPhase((byte) 9);

									applyAttackResult((byte) it, units[it].side,units[it].mapRow, units[it].mapCol);
								}								
					    }
						break;
					case 3:
						for (int it = 35; it <= 60; it++) {
							if (units[it] != null)
								if (isSummonKind(units[it].kind)) {
								    this.itemIds[0]=0;
									this.actionType = 7;
									this.setPhase((byte) 9);

									applyAttackResult((byte) it, units[it].side,units[it].mapRow, units[it].mapCol);
								}									
						}
						break;
					
					}
			    
			    // placeSpawn true: the first free cell beside the caster in scan order.
			    boolean ok = placeUnit(skills[skillSlot].summonKind, casterSide, casterRow, casterCol, true);
			    if (!ok) {
					GameCanvas.showMessage("周围无空间");
					GameCanvas.log("周围无空间");
				}
				
				if (ok) {
			    	success = true;
			    }else{
			    	// A failed placement cancels the hold so later placements write occupancy
			    	// directly.
			    	this.busy = false;
			    	success = false;
			    }
				
				break;
			}
		
			if (success) {
			     effectAnim = new SpriteSheet("s/"+skills[skillSlot].effectId+".ani");
			     effectAnim.loadImages("s/");
			     animFrame = 0;
			     attackerUnit = caster;
			     
			     // Face the cursor cell
			     if (units[caster].mapRow > (cursorPixelX / tileHeight)) {
			    	 units[caster].animId = 2;
			     }else if (units[caster].mapRow < (cursorPixelX / tileHeight) ){
			    	 units[caster].animId = 3;
			     }
			     
			     if (units[caster].mapCol > (cursorPixelY / tileWidth)) {
			    	 units[caster].animId = 4;
			     }else if (units[caster].mapCol < (cursorPixelY / tileWidth) ){
			    	 units[caster].animId = 1;
			     }

			     // A self-cast faces down.
			     if (caster == target && success) {
			    	 units[caster].animId = 3;
			     }

			    units[caster].animFrame = 0;
			    units[caster].currentMp -= skills[skillSlot].mpCost;
			    units[caster].hasActed = true;
			    units[caster].hasMoved = true;
			}		    
		    
			return success;
	}

	/**
	 * Collects opposing units in an area around the cursor cell into affectedUnits: shape 1 the
	 * cell and its four neighbours, shape 2 the same plus the four diagonals (case 2 falls into
	 * case 1), shape 3 the cell's occupant plus the next two cells beyond it away from the caster,
	 * shape 5 the cell plus one cell beyond it when caster and cell share a row or column.
	 */
	private void findTargets(byte caster, byte areaShape) {
		affectedUnits = new byte[0];
		byte centerRow = (byte) (cursorPixelX / tileHeight);
		byte centerCol = (byte) (cursorPixelY / tileWidth);
		
		    switch (areaShape) {
			case 2:                            	
				if (centerRow-1 >=0 && centerCol-1 >=0)
				if (occupancy[centerRow-1][centerCol-1] != 0)
				if (units[caster].side!=units[occupancy[centerRow - 1][centerCol -1]].side)
				affectedUnits = prependByte(affectedUnits, occupancy[centerRow - 1][centerCol-1]);
				
				if (centerRow+1 <gridCols && centerCol+1 <gridRows)
				if (occupancy[centerRow+1][centerCol+1] != 0)
				if (units[caster].side!=units[occupancy[centerRow + 1][centerCol + 1]].side)
				affectedUnits = prependByte(affectedUnits, occupancy[centerRow+1][centerCol+1]);
				
				if (centerRow-1 >=0 && centerCol+1 <gridRows)
				if (occupancy[centerRow-1][centerCol+1] != 0)
				if (units[caster].side!=units[occupancy[centerRow - 1][centerCol + 1]].side)
				affectedUnits = prependByte(affectedUnits, occupancy[centerRow -1][centerCol+1]);
				
				if (centerRow+1 <gridCols && centerCol-1 >= 0)
				if (occupancy[centerRow+1][centerCol-1] != 0)
				if (units[caster].side!=units[occupancy[centerRow +1][centerCol-1]].side)
				affectedUnits = prependByte(affectedUnits, occupancy[centerRow+1][centerCol-1]);
			case 1:
				if (occupancy[centerRow][centerCol] != 0)
				if (units[caster].side!=units[occupancy[centerRow][centerCol]].side)
				affectedUnits = prependByte(affectedUnits, occupancy[centerRow][centerCol]);
				
				if (centerRow-1 >=0)
				if (occupancy[centerRow - 1][centerCol] != 0)
				if (units[caster].side!=units[occupancy[centerRow-1][centerCol]].side)
				affectedUnits = prependByte(affectedUnits, occupancy[centerRow -1][centerCol]);
				
				if (centerCol-1 >=0)
				if (occupancy[centerRow][centerCol-1] != 0)
				if (units[caster].side!=units[occupancy[centerRow][centerCol-1]].side)
				affectedUnits = prependByte(affectedUnits, occupancy[centerRow][centerCol-1]);
				
				if (centerRow+1 <gridCols)
				if (occupancy[centerRow+1][centerCol] != 0)
				if (units[caster].side!=units[occupancy[centerRow +1][centerCol]].side)
				affectedUnits = prependByte(affectedUnits, occupancy[centerRow + 1][centerCol]);
				
				if (centerCol+1 <gridRows)
				if (occupancy[centerRow][centerCol+1] != 0)
				if (units[caster].side!=units[occupancy[centerRow][centerCol+1]].side)
				affectedUnits = prependByte(affectedUnits, occupancy[centerRow][centerCol+1]);
				break;
			case 3:
				affectedUnits = prependByte(affectedUnits, occupancy[centerRow][centerCol]);
				
				if (units[caster].mapRow==centerRow){
					if (units[caster].mapCol>centerCol) {
						if (centerCol-1 >=0)
						if (occupancy[centerRow][centerCol-1] != 0)
						if (units[caster].side!=units[occupancy[centerRow][centerCol-1]].side)
						affectedUnits = prependByte(affectedUnits, occupancy[centerRow][centerCol-1]);
						
						if (centerCol-2 >=0)
						if (occupancy[centerRow][centerCol-2] != 0)
						if (units[caster].side!=units[occupancy[centerRow][centerCol-2]].side)
						affectedUnits = prependByte(affectedUnits, occupancy[centerRow][centerCol-2]);
						
					} else {
						if (centerCol+1 <gridRows)
						if (occupancy[centerRow][centerCol+1] != 0)
						if (units[caster].side!=units[occupancy[centerRow][centerCol+1]].side)
						affectedUnits = prependByte(affectedUnits, occupancy[centerRow][centerCol+1]);
					
						if (centerCol+2 <gridRows)
						if (occupancy[centerRow][centerCol+2] != 0)
						if (units[caster].side!=units[occupancy[centerRow][centerCol+2]].side)
						affectedUnits = prependByte(affectedUnits, occupancy[centerRow][centerCol+2]);
					}		
				}else if (units[caster].mapRow>centerRow){
					if (centerRow-1 >=0)
					if (occupancy[centerRow-1][centerCol] != 0)
					if (units[caster].side!=units[occupancy[centerRow-1][centerCol]].side)
					affectedUnits = prependByte(affectedUnits, occupancy[centerRow -1][centerCol]);
					
					if (centerRow-2 >=0)
					if (occupancy[centerRow-2][centerCol] != 0)
					if (units[caster].side!=units[occupancy[centerRow-2][centerCol]].side)
					affectedUnits = prependByte(affectedUnits, occupancy[centerRow -2][centerCol]);
				}else{
					if (centerRow+1 <gridCols)
					if (occupancy[centerRow+1][centerCol] != 0)
					if (units[caster].side!=units[occupancy[centerRow +1][centerCol]].side)
					affectedUnits = prependByte(affectedUnits, occupancy[centerRow + 1][centerCol]);
					
					if (centerRow+2 <gridCols)
					if (occupancy[centerRow+2][centerCol] != 0)
					if (units[caster].side!=units[occupancy[centerRow +2][centerCol]].side)
					affectedUnits = prependByte(affectedUnits, occupancy[centerRow + 2][centerCol]);	
				}				
				break;
			case 5:
				if (occupancy[centerRow][centerCol] != 0)
				if (units[caster].side!=units[occupancy[centerRow][centerCol]].side)
				affectedUnits = prependByte(affectedUnits, occupancy[centerRow][centerCol]);
				
				if (units[caster].mapRow==centerRow){
					if (units[caster].mapCol>centerCol) {
						if (centerCol-1 >=0)
						if (occupancy[centerRow][centerCol-1] != 0)
						if (units[caster].side!=units[occupancy[centerRow][centerCol-1]].side)
						affectedUnits = prependByte(affectedUnits, occupancy[centerRow][centerCol-1]);
					} else {
						if (centerCol+1 <gridRows)
						if (occupancy[centerRow][centerCol+1] != 0)
						if (units[caster].side!=units[occupancy[centerRow][centerCol+1]].side)
						affectedUnits = prependByte(affectedUnits, occupancy[centerRow][centerCol+1]);
					}		
				}else if (units[caster].mapCol==centerCol){
					if (units[caster].mapRow>centerRow){
						if (centerRow-1 >=0)
						if (occupancy[centerRow-1][centerCol] != 0)
						if (units[caster].side!=units[occupancy[centerRow-1][centerCol]].side)
						affectedUnits = prependByte(affectedUnits, occupancy[centerRow -1][centerCol]);
					}else{
						if (centerRow+1 <gridCols)
						if (occupancy[centerRow+1][centerCol] != 0)
						if (units[caster].side!=units[occupancy[centerRow +1][centerCol]].side)
						affectedUnits = prependByte(affectedUnits, occupancy[centerRow + 1][centerCol]);
					}				
				}
				break;
			}
	}
	
	/**
	 * Marks the area shapes with value 2 so phase 15 can show them before the cast is confirmed;
	 * the centre cell is always marked.
	 */
	private void markRange(byte caster, byte areaShape) {
		byte centerRow = (byte) (cursorPixelX / tileHeight);
		byte centerCol = (byte) (cursorPixelY / tileWidth);
		
		for (byte x = 0; x < markLayer.length; x++) {
			for (byte y = 0; y < markLayer[x].length; y++) {
				markLayer[x][y] = 0;
			}
		}
		
		markLayer[centerRow][centerCol] = 2;
		
		switch (areaShape) {
		case 2:                            
			if (centerRow-1 >=0 && centerCol-1 >=0)
			markLayer[centerRow-1][centerCol-1] = 2;
			
			if (centerRow+1 <gridCols && centerCol+1 <gridRows)
			markLayer[centerRow+1][centerCol+1] = 2;
			
			if (centerRow-1 >=0 && centerCol+1 <gridRows)
			markLayer[centerRow-1][centerCol+1] = 2;
			
			if (centerRow+1 <gridCols && centerCol-1 >= 0)
				markLayer[centerRow+1][centerCol-1] = 2;
			 
			if (centerRow-1 >=0)
			markLayer[centerRow-1][centerCol] = 2;
			
			if (centerRow+1 <gridCols)
				markLayer[centerRow+1][centerCol] = 2;
			
			if (centerCol-1 >=0)
			markLayer[centerRow][centerCol-1] = 2;
			
			if (centerCol+1 <gridRows)
			markLayer[centerRow][centerCol+1] = 2;
			break;
		case 1:
			if (centerRow-1 >=0)
				markLayer[centerRow-1][centerCol] = 2;
				
			if (centerRow+1 <gridCols)
				markLayer[centerRow+1][centerCol] = 2;
				
			if (centerCol-1 >=0)
				markLayer[centerRow][centerCol-1] = 2;
				
			if (centerCol+1 <gridRows)
				markLayer[centerRow][centerCol+1] = 2;
			break;
		case 3:
			if (units[caster].mapRow==centerRow){
				if (units[caster].mapCol>centerCol) {
					if (centerCol-1 >=0)
					markLayer[centerRow][centerCol-1] = 2;
					
					if (centerCol-2 >=0)
					markLayer[centerRow][centerCol-2] = 2;
					
				} else {
					if (centerCol+1 <gridRows)
					markLayer[centerRow][centerCol+1] = 2;
					
					if (centerCol+2 <gridRows)
					markLayer[centerRow][centerCol+2] = 2;
				}		
			}else if (units[caster].mapRow>centerRow){
				if (centerRow-1 >=0)
				markLayer[centerRow-1][centerCol] = 2;
				
				if (centerRow-2 >=0)
				markLayer[centerRow-2][centerCol] = 2;	
			}else{
				if (centerRow+1 <gridCols)
				markLayer[centerRow+1][centerCol] = 2;
				
				if (centerRow+2 <gridCols)
				markLayer[centerRow+2][centerCol] = 2;	
			}				
			break;
			case 5:
			if (units[caster].mapRow==centerRow){
				if (units[caster].mapCol>centerCol) {
					if (centerCol-1 >=0)
					markLayer[centerRow][centerCol-1] = 2;
				} else {
					if (centerCol+1 <gridRows)
					markLayer[centerRow][centerCol+1] = 2;
				}		
			}else{
				if (units[caster].mapRow>centerRow){
					if (centerRow-1 >=0)
					markLayer[centerRow-1][centerCol] = 2;
				}else{
					if (centerRow+1 <gridCols)
					markLayer[centerRow+1][centerCol] = 2;
				}				
				break;
			}
		}
	}

	/**
	 * Applies one skill to one target. Kind 1 queues damage in pendingDamage unless the target is
	 * invulnerable and queues healing as a negative amount capped at the missing HP: at 80/100 HP
	 * a 50-point heal subtracts 20. Kind 2 replaces the target's buff (same side, slot 2) or
	 * debuff (other side, slot 3) and stores its id and duration; both record where the number
	 * will float.
	 */
	private void useSkill(byte caster, byte target, byte skill, byte kind)
    {
        switch(kind)
        {
        case 1:
            if(!units[target].invulnerable)
              units[target].pendingDamage += skills[skill].damage;
            if(units[target].currentHp + skills[skill].healAmount <= units[target].maxHp)
                units[target].pendingDamage -= skills[skill].healAmount;
            else
                units[target].pendingDamage -= units[target].maxHp - units[target].currentHp;
            units[target].screenX = (short)(offsetX + (units[target].mapCol - originCol) * tileWidth + 20);
            units[target].screenY = (short)(offsetY + (units[target].mapRow - originRow) * tileHeight);
            return;

        case 2:
            if(!units[target].invulnerable)
            {
                // remove the buff currently held in the slot that is about to be replaced
                if(units[caster].side == units[target].side)
                {
                  if(units[target].activeBuffs[2][0] != 0)
                    applyBuff(target, new PlayerData(units[target].activeBuffs[2][0]), false);
                }
                else
                  if(units[target].activeBuffs[3][0] != 0)
                    applyBuff(target, new PlayerData(units[target].activeBuffs[3][0]), false);
            }
            if(units[caster].side == units[target].side)
            {
              if(!units[target].invulnerable)
                {
                  units[target].pendingDamage += skills[skill].damage;
                  applyBuff(target, skills[skill], true);
                  // The stored id is the caster's base id plus level, the same id PlayerData is
                  // built from.
                  units[target].activeBuffs[2][0] = (byte)(units[caster].parts[skill][0] + units[caster].parts[skill][1]);
                  units[target].activeBuffs[2][1] = skills[skill].values[1];
                }
            }
            else
                if(!units[target].invulnerable)
                  {
                    units[target].pendingDamage += skills[skill].damage;
                    applyBuff(target, skills[skill], true);
                    units[target].activeBuffs[3][0] = (byte)(units[caster].parts[skill][0] + units[caster].parts[skill][1]);
                    units[target].activeBuffs[3][1] = skills[skill].values[1];
                  }
            units[target].screenX = (short)(offsetX + (units[target].mapCol - originCol) * tileWidth + 20);
            units[target].screenY = (short)(offsetY + (units[target].mapRow - originRow) * tileHeight);
            return;
        default:
            return;
        }
    }

	/**
	 * Adds (apply true) or removes a skill's attack and defence modifiers and the status in
	 * values[0]: 1 sets cannotMove and cannotAttack, 2 lowers moveBonus by 2, 4 sets invulnerable,
	 * 6 raises moveBonus by 1, 7 sets cannotAttack, 8 sets cannotMove. Removal sets those flags
	 * back to false.
	 */
	private void applyBuff(final byte unit, final PlayerData playerData, final boolean apply) {
		if (apply) {
			System.out.println("产生buff");
			units[unit].attackBonus += playerData.attackBonus;
			units[unit].attackBonus -= playerData.attackPenalty;
			units[unit].defenseBonus += playerData.defenseBonus;
			units[unit].defenseBonus -= playerData.defensePenalty;
			switch (playerData.values[0]) {
			case 1:
				units[unit].cannotMove = true;
				units[unit].cannotAttack = true;
				break;
			case 2:
				units[unit].moveBonus -= 2;
				break;
			case 3:
				break;
			case 4:
				units[unit].invulnerable = true;
				break;
			case 5:
				break;
			case 6:
				units[unit].moveBonus++;
				break;
			case 7:
				units[unit].cannotAttack = true;
				break;
			case 8:
				units[unit].cannotMove = true;
				break;
			}
			return;
		}
		System.out.println("取消buff");
		units[unit].attackBonus -= playerData.attackBonus;
		units[unit].attackBonus += playerData.attackPenalty;
		units[unit].defenseBonus -= playerData.defenseBonus;
		units[unit].defenseBonus += playerData.defensePenalty;
		switch (playerData.values[0]) {
		case 1:
			units[unit].cannotMove = false;
			units[unit].cannotAttack = false;
			break;
		case 2:
			units[unit].moveBonus += 2;
			break;
		case 3:
			break;
		case 4:
			units[unit].invulnerable = false;
			break;
		case 5:
			break;
		case 6:
			units[unit].moveBonus--;
			break;
		case 7:
			units[unit].cannotAttack = false;
			break;
		case 8:
			units[unit].cannotMove = false;
			break;
		}
	}

	/**
	 * Starts a new round for one side by refreshing each unit in its slot range. Side 3 is
	 * refreshed last, after side 2 at the end of the computer's turn, so it also pays side 1's
	 * income and advances turnCount.
	 */
	private void runTurnPhase(byte side)
    {
        switch(side)
        {
        case 1:
            for(byte unit = 1; unit < 15; unit++)
              if(units[unit] != null)
                refreshUnit(unit);

            break;

        case 2:
            for(byte unit = 15; unit < 35; unit++)
              if(units[unit] != null)
                refreshUnit(unit);

            break;

        case 3:
            for(byte unit = 35; unit <= 60; unit++)
              if(units[unit] != null)
                refreshUnit(unit);

            // Income is paid only when neither baseX nor baseY is 100: base level 1 pays
            // income[0], two gold mines add 200 gold and one lumber mill 20 wood.
            if(baseX != 100 && baseY != 100)
            {
                // Building state 3 adds a further 10 wood each round.
                if(armies[1].buildStates[3] == 1)
                  armies[1].wood += 10;
                armies[1].gold += armies[1].income[armies[1].baseLevel - 1][0];
                armies[1].wood += armies[1].income[armies[1].baseLevel - 1][1];
                armies[1].gold += goldMineCount * 100;
                armies[1].wood += lumberMillCount * 20;
            }
            turnCount++;
            break;

        default:
            return;
        }
    }

	/**
	 * Round upkeep of one unit: it may move and act again, buff durations run down and expire,
	 * skill cooldowns drop by one, and HP and MP regenerate up to their maxima.
	 */
	private void refreshUnit(final byte unit) {
		units[unit].hasActed = false;
		units[unit].hasMoved = false;
		// Slot 2 holds a friendly buff as {id, turns}; at 0 turns left its modifiers are removed.
		if (units[unit].activeBuffs[2][0] != 0) {
			if (units[unit].activeBuffs[2][1] > 0) {
				units[unit].activeBuffs[2][1]--;
			}
			else {
				applyBuff(unit, new PlayerData(units[unit].activeBuffs[2][0]), false);
				units[unit].activeBuffs[2][0] = 0;
				units[unit].activeBuffs[2][1] = 0;
			}
		}
		if (units[unit].activeBuffs[3][0] != 0) {
			if (units[unit].activeBuffs[3][1] > 0) {
				// Debuffs on hero slots count down by 2: a duration of 3 goes to 1, then -1, and
				// expires on the third refresh; other units expire on the fourth.
				if (isHeroKind(unit)) {
					units[unit].activeBuffs[3][1] -= 2;
				}
				else {
					units[unit].activeBuffs[3][1]--;
				}
			}
			else {
				applyBuff(unit, new PlayerData(units[unit].activeBuffs[3][0]), false);
				units[unit].activeBuffs[3][0] = 0;
				units[unit].activeBuffs[3][1] = 0;
			}
		}
		for (byte skillSlot = 0; skillSlot < units[unit].parts.length; ++skillSlot) {
			if (units[unit].parts[skillSlot][3] > 0) {
				units[unit].parts[skillSlot][3]--;
			}
		}
		short mpRegen;
		short hpRegen;
		// Party buffs add MP regeneration to player slots and HP regeneration to enemy slots.
		if (unit > 0 && unit < 15) {
			if (buffs[0] != null) {
				mpRegen = (short)(units[unit].mpRegen + buffs[0].bonus);
			}
			else {
				mpRegen = units[unit].mpRegen;
			}
			hpRegen = units[unit].hpRegen;
		}
		else if (unit >= 15 && unit < 35) {
			if (buffs[2] != null) {
				hpRegen = (short)(units[unit].hpRegen + buffs[2].chance);
			}
			else {
				hpRegen = units[unit].hpRegen;
			}
			mpRegen = units[unit].mpRegen;
		}
		else {
			hpRegen = units[unit].hpRegen;
			mpRegen = units[unit].mpRegen;
		}
		if (units[unit].currentHp + hpRegen <= units[unit].maxHp) {
			units[unit].currentHp += hpRegen;
		}
		else {
			units[unit].currentHp = units[unit].maxHp;
		}
		if (units[unit].currentMp + mpRegen <= units[unit].maxMp) {
			units[unit].currentMp += mpRegen;
			return;
		}
		units[unit].currentMp = units[unit].maxMp;
	}

	/**
	 * Works out a normal attack's damage, stores it as the target's pendingDamage (replacing any
	 * earlier value) and starts the attacker's swing and the hit effect; HP changes later in
	 * drawAttackEffects.
	 */
	private void resolveAttack(byte attacker, byte target) {
		short defenseBonus;
		if (target < 15) {
			if (buffs[1] != null) {
				defenseBonus = (short)(units[target].defenseBonus + buffs[1].defenseBonus);
			}
			else {
				defenseBonus = units[target].defenseBonus;
			}
		}
		else {
			defenseBonus = units[target].defenseBonus;
		}
		short damage;
		// The remainder of nextInt by 100 is -99..99, so its absolute value below dodgeChance is a
		// miss.
		if (Math.abs(BattleScene.random.nextInt() % 100) < units[target].dodgeChance) {
			damage = 0;
		}
		else {
			byte attackType = units[attacker].damageType;
			byte defenseType = units[target].defenseType;
			// base damage from the attack/defense type table, scaled by attack, reduced by defense, +/- up to 9 %
			short base = eventValues[(attackType - 1) * 6 + (defenseType - 1)];
			// Table value 100 and attack 50 give raw 50; defence 10 with bonus 0 removes (500 +
			// 0)/100 = 5, leaving 45; the last step adds 45 * (-9..9) / 100, so 41 to 49.
			short raw = (short)(base * (units[attacker].attackByLevel[armies[units[attacker].side].weaponLevel] + units[attacker].attackBonus) / 100);
			short reduced = (short)(raw - (short)((raw * units[target].defenseByLevel[armies[units[target].side].armorLevel] + defenseBonus) / 100));
			damage = (short)(reduced + (short)(reduced * (BattleScene.random.nextInt() % 10) / 100));
		}
		affectedUnits = new byte[1];
		affectedUnits[0] = target;
		units[target].pendingDamage = damage;
		units[target].screenX = (short)(offsetX + (units[target].mapCol - originCol) * tileWidth + 20);
		units[target].screenY = (short)(offsetY + (units[target].mapRow - originRow) * tileHeight);
		units[attacker].hasMoved = true;
		this.attackerUnit = attacker;
		if (units[attacker].mapRow > units[target].mapRow) {
			units[attacker].animId = 2;
		}
		else if (units[attacker].mapRow < units[target].mapRow) {
			units[attacker].animId = 3;
		}
		if (units[attacker].mapCol > units[target].mapCol) {
			units[attacker].animId = 4;
		}
		else if (units[attacker].mapCol < units[target].mapCol) {
			units[attacker].animId = 1;
		}
		units[attacker].animFrame = 0;
		GameCanvas.log(new StringBuffer("受伤动画 ").append(units[attacker].effectId).append(" 号已初始化").toString());
		activeEffect = new SpriteSheet(new StringBuffer("s/").append(units[attacker].effectId).append(".ani").toString());
		activeEffect.loadImages("s/");
		// attackFrame 0 starts the hit effect, which drawAttackEffects plays after the swing.
		attackFrame = 0;
	}

	/**
	 * Plays one frame of an attack or skill outcome. It waits for the attacker's swing, then for
	 * the hit effect to wrap, then either floats the numbers for eight frames and applies them
	 * (actionType 2) or plays the skill effect over each target (actionType 4). When the numbers
	 * finish, HP drops and defeated units are queued for death animations (actionType 7,
	 * actionResult 9).
	 */
	private void drawAttackEffects(final Graphics graphics) {
		// vertical offsets of the floating damage number, one per animation step
		final byte[] offsets = { 5, -8, -8, -8, -8, -7, -6, -5 };
		if (units[attackerUnit].animId != 0) {
			// drawUnits advances animFrame; when it wraps to 0 the swing is over and the unit
			// returns to idle (animId 0).
			if (units[attackerUnit].animFrame == 0) {
				units[attackerUnit].animId = 0;
			}
			return;
		}

		if (attackFrame == -1) {
			if (actionType != 4) {
				for (byte i = 0; i < affectedUnits.length; ++i) {
					if (units[affectedUnits[i]].pendingDamage >= 0) {
						drawLargeNumber(graphics, units[affectedUnits[i]].pendingDamage, 16711680, units[affectedUnits[i]].screenX, units[affectedUnits[i]].screenY + offsets[animStep2]);
					}
					else {
						drawLargeNumber(graphics, -1 * units[affectedUnits[i]].pendingDamage, 5302934, units[affectedUnits[i]].screenX, units[affectedUnits[i]].screenY + offsets[animStep2]);
					}
				}
				++animStep2;
				if (animStep2 == offsets.length) {
					// The attacker's action is spent once the numbers have shown.
					units[attackerUnit].hasActed = true;
					defeatedUnits = new byte[0];
					for (byte i = 0; i < affectedUnits.length; ++i) {
						units[affectedUnits[i]].currentHp -= units[affectedUnits[i]].pendingDamage;
						units[affectedUnits[i]].pendingDamage = 0;
						if (units[affectedUnits[i]].currentHp <= 0) {
							defeatedUnits = prependByte(defeatedUnits, affectedUnits[i]);
							itemIds[deathAnimIndex(units[affectedUnits[i]].kind)] = 0;
							actionType = 7;
							actionResult = 9;
						}
					}
					attackFrames = new short[defeatedUnits.length];
					eventIndex = findTriggeredEvent();
					// With deaths the event waits until drawDeathAnimations finishes; without
					// deaths it runs now.
					if (eventIndex > -1) {
						animStep2 = 0;
						cursorUnit = 0;
						if (defeatedUnits.length == 0) {
							GameCanvas.log(new StringBuffer("回合 ").append(turnCount - 1).append(" 进入 ").append(eventIndex + 1).append(" 号事件").toString());
							setPhase((byte)10);
						}
						else {
							setPhase(actionResult);
						}
					}
					else {
						animStep2 = 0;
						cursorUnit = 0;
						setPhase(actionResult);
					}
				}
			}
			else {
				for (byte i = 0; i < affectedUnits.length; ++i) {
					animFrame = effectAnim.drawFrame(graphics, (byte)0, animFrame, (short)(units[affectedUnits[i]].screenX - 6), (short)(units[affectedUnits[i]].screenY + 28));
				}
				// When the effect wraps, pending damage switches to the number display; otherwise
				// a held summon is placed and the follow-up phase starts.
				if (animFrame == 0) {
					if (units[affectedUnits[0]].pendingDamage != 0) {
						actionType = 2;
					}
					else {
						if (busy) {
							occupancy[pendingPlacement[0]][pendingPlacement[1]] = pendingPlacement[2];
							busy = false;
						}
						setPhase(actionResult);
					}
				}
			}
		}
		else {
			attackFrame = activeEffect.drawFrame(graphics, (byte)0, attackFrame, (short)(units[affectedUnits[0]].screenX - 6), (short)(units[affectedUnits[0]].screenY + 28));
			if (attackFrame == 0) {
				attackFrame = -1;
			}
		}
	}

	/**
	 * Plays the death animation of each queued unit; when one ends, kinds 15 and above give
	 * experience to the heroes on the field and the unit is removed. During the player's turn each
	 * hero below cursorRow gets killExp, hero kills adding 10*L+40 for each level L below the
	 * fallen hero's (level 3: 50+60=110), multiplied by expMultiplier*2 when that is set.
	 */
	private void drawDeathAnimations(final Graphics graphics) {
		boolean allDone = true;
		for (byte i = 0; i < defeatedUnits.length; ++i) {
			if (defeatedUnits[i] != 0) {
				allDone = false;
				final byte animIndex = deathAnimIndex(units[defeatedUnits[i]].kind);
				attackFrames[i] = spriteSheets[animIndex].drawFrame(graphics, (byte)0, attackFrames[i], (short)(units[defeatedUnits[i]].screenX - 6), (short)(units[defeatedUnits[i]].screenY + 28));
				if (attackFrames[i] == 0) {
					if (units[defeatedUnits[i]].kind >= 15) {
						final byte fallenUnit = defeatedUnits[i];
						final BattleScene battleScene = this;
						int n2 = 0;
						int killExp;
						if (isHeroKind(fallenUnit)) {
							killExp = battleScene.units[fallenUnit].killExp;
							int levelBonus = 0;
							for (byte level = 1; level < battleScene.units[fallenUnit].unitLevel; ++level) {
								levelBonus += (short)(level * 10 + 40);
							}
							killExp += levelBonus;
						}
						else {
							killExp = battleScene.units[fallenUnit].killExp;
						}
						for (byte hero = 1; hero < 4; ++hero) {
							if (battleScene.units[hero].onField && battleScene.allowPass && battleScene.units[hero].unitLevel < battleScene.cursorRow) {
								if (battleScene.expMultiplier == 0) {
									battleScene.units[hero].experience += killExp;
								}
								else {
									battleScene.units[hero].experience += (killExp * battleScene.expMultiplier << 1);
								}
							}
							// Progress is measured inside the current level; reaching the span
							// opens the level-up panel for this hero and stops the loop.
							final int levelSpan = battleScene.counts[battleScene.units[hero].unitLevel] - battleScene.counts[battleScene.units[hero].unitLevel - 1];
							final int levelProgress = battleScene.units[hero].experience - battleScene.counts[battleScene.units[hero].unitLevel - 1];
							if (battleScene.units[hero].unitLevel < 14 && levelProgress >= levelSpan) {
								battleScene.panelImage = ImageLoader.loadResourceImage("lvup");
								battleScene.levelUpRowIcon = ImageLoader.loadResourceImage("lvup2");
								battleScene.activeIndex = hero;
								battleScene.levelUpFrame = 1;
								battleScene.levelUpUnit(hero);
								if (battleScene.units[battleScene.activeIndex].parts[0][1] < battleScene.units[battleScene.activeIndex].parts[0][2]) {
									battleScene.descLines = GameCanvas.wrapText(battleScene.skillDescriptions[battleScene.units[battleScene.activeIndex].parts[0][0] + battleScene.units[battleScene.activeIndex].parts[0][1]], 66);
								}
								else {
									battleScene.descLines = GameCanvas.wrapText(battleScene.skillDescriptions[battleScene.units[battleScene.activeIndex].parts[0][0] + battleScene.units[battleScene.activeIndex].parts[0][1] - 1], 66);
								}
								// The description starts halfway down its window: (160 - 108) >> 1
								// = 26 px.
								battleScene.descScrollY = (byte)(160 - layoutCoords[43] >> 1);
								battleScene.setPhase((byte)7);
								break;
							}
						}
					}
					applyAttackResult(defeatedUnits[i], units[defeatedUnits[i]].side, units[defeatedUnits[i]].mapRow, units[defeatedUnits[i]].mapCol);
					defeatedUnits[i] = 0;
				}
			}
		}
		// Once every animation is done, events are checked before play returns to the field or the
		// computer turn.
		if (allDone) {
			eventIndex = findTriggeredEvent();
			if (eventIndex > -1) {
				GameCanvas.log(new StringBuffer("回合 ").append(turnCount - 1).append(" 进入 ").append(eventIndex + 1).append(" 号事件").toString());
				setPhase((byte)10);
				return;
			}
			if (allowPass) {
				setPhase((byte)0);
				return;
			}
			setPhase((byte)12);
		}
	}

	/**
	 * Puts item itemId into the unit's first empty slot among the first bagCount and recalculates
	 * stats; false when those slots are full.
	 */
	public final boolean addSkill(final byte unitIndex, final byte itemId) {
		for (byte slot = 0; slot < this.bagCount; ++slot) {
			if (units[unitIndex].weights[slot] == -1) {
				units[unitIndex].weights[slot] = itemId;
				units[unitIndex].items[slot] = new PetData(itemId);
				this.recalcStats(unitIndex, false, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Empties a bag slot and recalculates stats; an empty slot is left alone.
	 */
	private void removeItem(final byte unitIndex, final byte slot) {
		if (units[unitIndex].weights[slot] != -1) {
			units[unitIndex].weights[slot] = -1;
			units[unitIndex].items[slot] = null;
			this.recalcStats(unitIndex, false, false);
			System.gc();
		}
	}

	/**
	 * Rebuilds a unit's derived stats from its equipment: bonuses reset, equipped items (kind 0)
	 * add attributes, setBaseStats derives attack, defence, HP, MP and regeneration from the
	 * attributes, and the items' flat bonuses are added on top. The attribute pass must come first
	 * because setBaseStats reads the attribute bonus fields.
	 */
	public final void recalcStats(final byte unitIndex, final boolean refill, final boolean leveledUp) {
		units[unitIndex].strengthBonus = 0;
		units[unitIndex].intelligenceBonus = 0;
		units[unitIndex].agilityBonus = 0;
		units[unitIndex].attackBonus = 0;
		units[unitIndex].defenseBonus = 0;
		units[unitIndex].moveBonus = 0;
		units[unitIndex].mode = 0;
		for (byte slot = 0; slot < units[unitIndex].weights.length; ++slot) {
			if (units[unitIndex].weights[slot] != -1 && units[unitIndex].items[slot].kind == 0) {
				units[unitIndex].strengthBonus += units[unitIndex].items[slot].strength;
				units[unitIndex].intelligenceBonus += units[unitIndex].items[slot].intelligence;
				units[unitIndex].agilityBonus += units[unitIndex].items[slot].agility;
			}
		}
		this.setBaseStats(unitIndex, false, leveledUp);
		for (byte slot = 0; slot < units[unitIndex].weights.length; ++slot) {
			if (units[unitIndex].weights[slot] != -1 && units[unitIndex].items[slot].kind == 0) {
				units[unitIndex].maxHp += units[unitIndex].items[slot].hpBonus;
				units[unitIndex].maxMp += units[unitIndex].items[slot].mpBonus;
				units[unitIndex].attackBonus += units[unitIndex].items[slot].attack;
				units[unitIndex].defenseBonus += units[unitIndex].items[slot].armor;
				units[unitIndex].moveBonus += units[unitIndex].items[slot].moveBonus;
				units[unitIndex].attackRange += units[unitIndex].items[slot].rangeBonus;
				units[unitIndex].hpRegen += units[unitIndex].items[slot].hpRegen;
				units[unitIndex].mpRegen += units[unitIndex].items[slot].mpRegen;
			}
		}
		// refill tops HP and MP up to the new maxima.
		if (refill) {
			units[unitIndex].currentHp = units[unitIndex].maxHp;
			units[unitIndex].currentMp = units[unitIndex].maxMp;
		}
	}

	/**
	 * Raises the level, adds the growth values to the attributes and recalculates with leveledUp
	 * so current HP and MP grow too.
	 */
	private void levelUpUnit(final byte unitIndex) {
		units[unitIndex].unitLevel++;
		units[unitIndex].strength += units[unitIndex].strengthGrowth;
		units[unitIndex].intelligence += units[unitIndex].intelligenceGrowth;
		units[unitIndex].agility += units[unitIndex].agilityGrowth;
		this.recalcStats(unitIndex, false, true);
	}

	/**
	 * Derives stats from attributes by side. Side 1: attack str*15/10 + 15, defence agi/3, HP 100
	 * + agi*6, MP 50 + int*5, regeneration str/10 and int/5, so strength 20 gives attack 45. Side
	 * 2 adds growth times level to each attribute: strength 10 with growth 2 at level 5 gives
	 * attack 10 + 10 + 10 = 30. Other sides keep their values.
	 */
	private void setBaseStats(final byte unitIndex, final boolean refill, final boolean leveledUp) {
		switch (units[unitIndex].side) {
		case 1: {
			final short attack = (short)((units[unitIndex].strength + units[unitIndex].strengthBonus) * 15 / 10 + 15);
			final byte defense = (byte)((units[unitIndex].agility + units[unitIndex].agilityBonus) / 3);
			// All four upgrade levels get the same attack and defence here.
			for (byte level = 0; level < 4; ++level) {
				units[unitIndex].attackByLevel[level] = attack;
				units[unitIndex].defenseByLevel[level] = defense;
			}
			units[unitIndex].maxHp = (short)(100 + (units[unitIndex].agility + units[unitIndex].agilityBonus) * 6);
			units[unitIndex].maxMp = (short)(50 + (units[unitIndex].intelligence + units[unitIndex].intelligenceBonus) * 5);
			units[unitIndex].hpRegen = (short)((units[unitIndex].strength + units[unitIndex].strengthBonus) / 10);
			units[unitIndex].mpRegen = (short)((units[unitIndex].intelligence + units[unitIndex].intelligenceBonus) / 5);
			// A level-up raises current HP and MP by the same amount the growth added to the
			// maxima.
			if (leveledUp) {
				units[unitIndex].currentHp += units[unitIndex].agilityGrowth * 6;
				units[unitIndex].currentMp += units[unitIndex].intelligenceGrowth * 5;
			}
			break;
		}
		case 2: {
			final short attack = (short)(units[unitIndex].strength + units[unitIndex].strengthBonus + units[unitIndex].strengthGrowth * units[unitIndex].unitLevel + 10);
			final byte defense = (byte)((units[unitIndex].agility + units[unitIndex].agilityBonus + units[unitIndex].agilityGrowth * units[unitIndex].unitLevel) / 2);
			for (byte level = 0; level < 4; ++level) {
				units[unitIndex].attackByLevel[level] = attack;
				units[unitIndex].defenseByLevel[level] = defense;
			}
			units[unitIndex].maxHp = (short)(50 + (units[unitIndex].agility + units[unitIndex].agilityBonus + units[unitIndex].agilityGrowth * units[unitIndex].unitLevel) * 12);
			units[unitIndex].maxMp = (short)(100 + (units[unitIndex].intelligence + units[unitIndex].intelligenceBonus + units[unitIndex].intelligenceGrowth * units[unitIndex].unitLevel) * 6);
			units[unitIndex].hpRegen = (short)((units[unitIndex].strength + units[unitIndex].strengthBonus + units[unitIndex].strengthGrowth * units[unitIndex].unitLevel) / 10);
			units[unitIndex].mpRegen = (short)((units[unitIndex].intelligence + units[unitIndex].intelligenceBonus + units[unitIndex].intelligenceGrowth * units[unitIndex].unitLevel) / 5);
			if (leveledUp) {
				units[unitIndex].currentHp += units[unitIndex].agilityGrowth * 12;
				units[unitIndex].currentMp += units[unitIndex].intelligenceGrowth * 6;
			}
			break;
		}
		default:
			break;
		}
		if (refill) {
			units[unitIndex].currentHp = units[unitIndex].maxHp;
			units[unitIndex].currentMp = units[unitIndex].maxMp;
		}
	}

	/**
	 * Returns the first event that fires at the start of turn turn, or -1: type 1 on its trigger
	 * turn, type 2 when a hero slot 1 to 3 is within radius of its point, type 4 when an enemy
	 * slot 15 to 34 is. For types 2 and 4 a triggerTurn of 0 means any turn; otherwise the event
	 * is cleared once the turn passes it.
	 */
	private byte findTurnEvent(final byte turn) {
		GameCanvas.log(new StringBuffer("＊＊＊监测回合 ").append(turnCount - 1).append(" 的所有回合事件＊＊＊").toString());
		for (byte i = 0; i < events.length; ++i)
		{
			if (events[i] != null) {
				switch (events[i].type) {
				case 1: {
					if (turn == events[i].triggerTurn) {
						return i;
					}
					break;
				}
				case 2: {
					if (events[i].triggerTurn == 0) {
						for (byte slot = 1; slot < 4; ++slot) {
							if (units[slot] != null && Math.abs(units[slot].mapRow - events[i].row) + Math.abs(units[slot].mapCol - events[i].col) <= events[i].radius) {
								return i;
							}
						}
						break;
					}
					if (turn <= events[i].triggerTurn) {
						for (byte slot = 1; slot < 4; ++slot) {
							if (units[slot] != null && Math.abs(units[slot].mapRow - events[i].row) + Math.abs(units[slot].mapCol - events[i].col) <= events[i].radius) {
								return i;
							}
						}
						break;
					}
					this.clearEvent(i);
					break;
				}
				case 4: {
					if (events[i].triggerTurn == 0) {
						for (byte slot = 15; slot < 35; ++slot) {
							if (units[slot] != null && Math.abs(units[slot].mapCol - events[i].col) + Math.abs(units[slot].mapRow - events[i].row) <= events[i].radius) {
								return i;
							}
						}
						break;
					}
					if (turn <= events[i].triggerTurn) {
						for (byte slot = 15; slot < 35; ++slot) {
							if (units[slot] != null && Math.abs(units[slot].mapCol - events[i].col) + Math.abs(units[slot].mapRow - events[i].row) <= events[i].radius) {
								return i;
							}
						}
						break;
					}
					this.clearEvent(i);
					break;
				}
				default:
					break;
				}
			}
		}
		return -1;
	}

    // Returns the index of the first event whose trigger condition holds, or -1.
    private byte findTriggeredEvent() {
        // Checked after moves and attacks: type 2 as in findTurnEvent but against turnCount
        // itself, and type 3 for its unit being hurt (onHurt set and HP below max), a hero slot
        // below 4 off the field, or an empty slot. An exception while checking one event skips
        // only that event.
        byte i;
        GameCanvas.log("＊＊＊监测回合 " + (this.turnCount - 1) + " 的所有攻击事件＊＊＊");
        for (i = 0; i < this.events.length; i++) {
            try {
                if (this.events[i] != null) {
                    switch (this.events[i].type) {
                        case 2:
                            // proximity trigger: a party unit (slots 1..3) within range of the event point
                            if (this.events[i].triggerTurn != 0) {
                                if (this.turnCount <= this.events[i].triggerTurn) {
                                    for (int slot = 1; slot < 4; slot++) {
                                        if (this.units[slot] != null) {
                                            if (Math.abs(this.units[slot].mapRow - this.events[i].row) + Math.abs(this.units[slot].mapCol - this.events[i].col) <= this.events[i].radius) {
                                                return i;
                                            }
                                        }
                                    }
                                    break;
                                }
                                clearEvent(i);
                                break;
                            }
                            for (int slot = 1; slot < 4; slot++) {
                                if (this.units[slot] != null) {
                                    if (Math.abs(this.units[slot].mapRow - this.events[i].row) + Math.abs(this.units[slot].mapCol - this.events[i].col) <= this.events[i].radius) {
                                        return i;
                                    }
                                }
                            }
                            break;
                        case 3:
                            if (this.events[i].onHurt != 0) {
                                if (this.units[this.events[i].unitId].currentHp == this.units[this.events[i].unitId].maxHp) {
                                    break;
                                }
                                return i;
                            } else if (this.events[i].unitId < 4 && !this.units[this.events[i].unitId].onField) {
                                return i;
                            } else if (this.units[this.events[i].unitId] == null) {
                                return i;
                            }
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                System.out.println(i);
            }
        }
        return (byte) -1;
    }

    /**
     * Removes an event and marks it done in eventPending; an already cleared index is left alone.
     */
    private void clearEvent(byte index) {
        if (this.events[index] != null) {
            this.events[index] = null;
            this.eventPending[index] = 0;
        }
    }

    /**
     * Moves the cursor toward the cell one tile per frame and, once there, plays sprite over it;
     * returns true on the frame the animation wraps. cellEffectFrame must be 0 when a new effect
     * starts.
     */
    private boolean drawCellEffect(Graphics graphics, byte row, byte col, SpriteSheet sprite) {
        boolean done = false;
        if (moveTowardTarget((short) ((col * 28) + 14), (short) ((row * 28) + 14))) {
            short px = (short) (((col - this.originCol) * this.tileWidth) + this.offsetX + 20);
            short py = (short) (((row - this.originRow) * this.tileHeight) + this.offsetY);
            graphics.setClip(0, 0, 128, 160);
            this.cellEffectFrame = sprite.drawFrame(graphics, (byte) 0, this.cellEffectFrame, (short) (px - 6), (short) (py + 28));
            if (this.cellEffectFrame == 0) {
                done = true;
            }
        }
        return done;
    }

    /**
     * Loads dialogue entry animStep2 of event idx, an entry being {speaker+1, message index};
     * narration wraps at 96 px, speech at 64 px beside the portrait. The message string is nulled
     * once used. Past the last entry the overlay closes and setPhase(10) runs the event's action.
     */
    private void advanceDialog(byte idx) {
        this.slideStep = 0;
        if (this.animStep2 < this.events[idx].dialogue.length) {
            this.eventStep = (byte) (this.events[idx].dialogue[this.animStep2][0] - 1);
            // narration (no speaker) gets the wider text column
            if (this.eventStep == -1) {
                this.pageLines = GameCanvas.wrapText(this.messages[this.events[idx].dialogue[this.animStep2][1]], 96);
            } else {
                this.pageLines = GameCanvas.wrapText(this.messages[this.events[idx].dialogue[this.animStep2][1]], 64);
            }
            this.messages[this.events[idx].dialogue[this.animStep2][1]] = null;
            return;
        }
        this.events[this.eventIndex].dialogue = null;
        this.pageLines = null;
        this.animStep2 = 0;
        this.eventTriggered = false;
        GameCanvas.log("回合 " + (this.turnCount - 1) + " 进入 " + (this.eventIndex + 1) + " 号事件");
        setPhase((byte) 10);
        System.gc();
    }

    /**
     * Draws the three-line dialogue box at y 40 with border tiles above and below, the lines from
     * slideStep and, for a speaker, the name and 32-px portrait. Keys 2 and 5 turn the page by
     * three lines and after the last page move to the next entry.
     */
    private void drawDialogList(Graphics graphics, byte key) {
        int row = 0;
        while (row < 3) {
            short x = 0;
            while (x < 128) {
                short y = (short) (layoutCoords[61] + (row << 4));
                graphics.setColor(0);
                graphics.setClip(x, y, 16, 16);
                graphics.fillRect(x, y, 16, 16);
                if (row == 0) {
                    GameCanvas.instance.drawTile(graphics, (byte) 3, x, (short) (y - 16));
                }
                if (row == 2) {
                    GameCanvas.instance.drawTile(graphics, (byte) 5, x, (short) (y + 16));
                }
                x = (short) (x + 16);
            }
            row++;
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16777215);
        short line;
        int i;
        if (this.eventStep == -1) {
            line = this.slideStep;
            while (true) {
                int lineIndex = line;
                if (lineIndex >= this.slideStep + 3) {
                    break;
                }
                if (lineIndex < this.pageLines.length) {
                    graphics.drawString(this.pageLines[lineIndex], 8, layoutCoords[61] + ((lineIndex - this.slideStep) << 4), 20);
                }
                line = (short) (lineIndex + 1);
            }
        } else {
            line = this.slideStep;
            while (true) {
                i = line;
                if (i >= this.slideStep + 3) {
                    break;
                }
                if (i < this.pageLines.length) {
                    graphics.drawString(this.pageLines[i], layoutCoords[60], layoutCoords[61] + ((i - this.slideStep) << 4), 20);
                }
                line = (short) (i + 1);
            }
            graphics.setColor(15383808);
            graphics.drawString(this.choiceLabels[this.eventStep], 32, layoutCoords[61] + 32, 17);
            // portrait cell in the 3-column face sheet
            short sx;
            short sy;
            // Speakers above 4 use portrait eventStep-11: speaker 14 is cell 3, column 0, row 1.
            if (this.eventStep > 4) {
                sx = (short) ((byte) (((byte) ((this.eventStep - 10) - 1)) % 3) << 5);
                sy = (short) ((byte) (((byte) ((this.eventStep - 10) - 1)) / 3) << 5);
            } else {
                sx = (short) ((byte) (this.eventStep % 3) << 5);
                sy = (short) ((byte) (this.eventStep / 3) << 5);
            }
            graphics.setClip(16, layoutCoords[61], 32, 32);
            graphics.drawImage(this.icons[14], (16 - sx), (short) (layoutCoords[61] - sy), 20);
        }
        switch (key) {
            case 2:
            case 5:
                this.slideStep = (byte) (this.slideStep + 3);
                GameCanvas.instance.keyAction = 0;
                if (this.slideStep >= this.pageLines.length) {
                    this.animStep2 = (byte) (this.animStep2 + 1);
                    advanceDialog(this.eventIndex);
                    return;
                }
                return;
            default:
        }
    }

    /**
     * Yes/no box across the middle of the screen: keys 3 and 4 choose, confirm on yes runs the
     * action in scrollCol, confirm on no just closes.
     */
    private void drawYesNo(Graphics graphics, byte key) {
        for (int row = 0; row < 2; row++) {
            for (int x = 0; x < 128; x += 16) {
                graphics.setColor(0);
                graphics.setClip(x, 64 + (row << 4), 16, 16);
                graphics.fillRect(x, 64 + (row << 4), 16, 16);
                if (row == 0) {
                    GameCanvas.instance.drawTile(graphics, (byte) 3, (short) x, (short) 48);
                }
                if (row == 1) {
                    GameCanvas.instance.drawTile(graphics, (byte) 5, (short) x, (short) 96);
                }
            }
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16777215);
        graphics.drawString(this.confirmText, 64, 64, 17);
        graphics.drawString("是", 24, 80, 17);
        graphics.drawString("否", 104, 80, 17);
        graphics.setColor(16711680);
        if (this.scrollRow == 0) {
            graphics.drawString("是", 24, 80, 17);
        } else {
            graphics.drawString("否", 104, 80, 17);
        }
        switch (key) {
            case 5:
            case 21:
                switch (this.scrollRow) {
                    case 0:
                        switch (this.scrollCol) {
                            case 0:
                                // Ending the turn refreshes the player's units now and hands the
                                // turn to the first enemy slot 15 to 34; if none is left the
                                // chapter is won.
                                runTurnPhase((byte) 1);
                                this.aiStep = 0;
                                this.chapterSlide = 0;
                                this.aiUnit = 0;
                                for (int slot = 15; slot < 35; slot++) {
                                    if (this.units[slot] != null) {
                                        this.aiUnit = (byte) slot;
                                        this.menuCursor = 0;
                                        this.allowPass = false;
                                        setPhase((byte) 12);
                                        break;
                                    } else if (slot == 34) {
                                        this.chapterWon = true;
                                        this.chapterSlide = 0;
                                    }
                                }
                                break;
                            case 1:
                                if (GameCanvas.instance.saveGame(this.menuCursor)) {
                                    GameCanvas.showMessage("保存成功");
                                    GameCanvas.log("保存成功");
                                } else {
                                    GameCanvas.showMessage("保存失败");
                                    GameCanvas.log("保存失败");
                                }
                                setPhase((byte) 0);
                                break;
                            case 2:
                                try {
                                    if (this.bgm != null) {
                                        this.bgm.stop();
                                        this.bgm.close();
                                    }
                                } catch (MediaException e) {
                                    e.printStackTrace();
                                }
                                GameCanvas.instance.goToState((byte) 7);
                                break;
                        }
                        // Falls through to close the box.
                        this.scrollCol = 0;
                        this.menuCursor = 0;
                    case 1:
                        this.confirmOpen = false;
                        break;
                }
                this.scrollRow = 0;
                GameCanvas.instance.keyAction = 0;
                return;
            case 3:
                this.scrollRow = 0;
                return;
            case 4:
                this.scrollRow = 1;
                return;
            default:
        }
    }

    /**
     * Use/discard box for the selected bag item. Item 70 sets experience to the next threshold and
     * levels the hero up, then opens the level-up panel (actionResult 7); a consumable (kind 1)
     * adds its strength, moveBonus (to agility) and intelligence for good and restores HP and MP
     * up to their maxima. Using or discarding removes the item and closes the menu.
     */
    private void drawItemMenu(Graphics graphics, byte key) {
        for (int pass = 0; pass < 1; pass++) {
            for (int x = 0; x < 128; x += 16) {
                graphics.setColor(0);
                graphics.setClip(x, 64, 16, 16);
                graphics.fillRect(x, 64, 16, 16);
                GameCanvas.instance.drawTile(graphics, (byte) 3, (short) x, (short) 48);
                GameCanvas.instance.drawTile(graphics, (byte) 5, (short) x, (short) 80);
            }
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16777215);
        graphics.drawString("使用", 24, 64, 17);
        graphics.drawString("丢弃", 104, 64, 17);
        graphics.setColor(16711680);
        if (this.scrollRow == 0) {
            graphics.drawString("使用", 24, 64, 17);
        } else {
            graphics.drawString("丢弃", 104, 64, 17);
        }
        switch (key) {
            case 3:
                this.scrollRow = 0;
                return;
            case 4:
                this.scrollRow = 1;
                return;
            case 5:
            case 21:
                switch (this.scrollRow) {
                    case 0:
                        boolean success = false;
                        byte unit = this.activeUnit;
                        byte slot = (byte) (this.itemSlots[this.listIndex] - 1);
                        byte who = unit;
                        byte idx = slot;
                        switch (this.units[who].weights[idx]) {
                            case 70:
                                // level-up item
                                if (this.units[who].unitLevel < 14) {
                                    // A hero at level 4 gets exactly counts[4], the amount needed
                                    // for level 5.
                                    this.units[who].experience = this.counts[this.units[who].unitLevel];
                                    this.panelImage = ImageLoader.loadResourceImage("lvup");
                                    this.levelUpRowIcon = ImageLoader.loadResourceImage("lvup2");
                                    this.activeIndex = who;
                                    this.levelUpFrame = 1;
                                    levelUpUnit(who);
                                    if (this.units[this.activeIndex].parts[0][1] < this.units[this.activeIndex].parts[0][2]) {
                                        this.descLines = GameCanvas.wrapText(this.skillDescriptions[this.units[this.activeIndex].parts[0][0] + this.units[this.activeIndex].parts[0][1]], 128 - layoutCoords[42]);
                                    } else {
                                        this.descLines = GameCanvas.wrapText(this.skillDescriptions[(this.units[this.activeIndex].parts[0][0] + this.units[this.activeIndex].parts[0][1]) - 1], 128 - layoutCoords[42]);
                                    }
                                    this.descScrollY = (byte) ((160 - layoutCoords[43]) >> 1);
                                    removeItem(who, idx);
                                    this.actionResult = 7;
                                    success = true;
                                    break;
                                } else {
                                    success = false;
                                    break;
                                }
                            default:
                                // Only consumables (kind 0 items are equipment) can be used;
                                // anything else shows a message.
                                if (this.units[who].weights[idx] != -1 && this.units[who].items[idx].kind == 1) {
                                    this.units[who].strength += this.units[who].items[idx].strength;
                                    this.units[who].agility += this.units[who].items[idx].moveBonus;
                                    this.units[who].intelligence += this.units[who].items[idx].intelligence;
                                    if (this.units[who].currentHp + this.units[who].items[idx].hpBonus <= this.units[who].maxHp) {
                                        this.units[who].currentHp += this.units[who].items[idx].hpBonus;
                                    } else {
                                        this.units[who].currentHp = this.units[who].maxHp;
                                    }
                                    if (this.units[who].currentMp + this.units[who].items[idx].mpBonus <= this.units[who].maxMp) {
                                        this.units[who].currentMp += this.units[who].items[idx].mpBonus;
                                    } else {
                                        this.units[who].currentMp = this.units[who].maxMp;
                                    }
                                    removeItem(who, idx);
                                    this.actionResult = 0;
                                    success = true;
                                    break;
                                }
                                success = false;
                                break;
                        }
                        if (success) {
                            this.actionState = 1;
                            this.actionType = 6;
                            setPhase((byte) 9);
                        } else {
                            GameCanvas.showMessage("无法使用");
                            GameCanvas.log("无法使用");
                        }
                        this.scrollRow = 0;
                        return;
                    case 1:
                        // Discarding closes the menu back to the field.
                        removeItem(this.activeUnit, (byte) (this.itemSlots[this.listIndex] - 1));
                        this.actionState = 1;
                        this.actionResult = 0;
                        this.actionType = 6;
                        setPhase((byte) 9);
                        this.scrollRow = 0;
                        return;
                    default:
                        return;
                }
            case 22:
                this.scrollRow = 0;
                setPhase((byte) 5);
                return;
            default:
        }
    }

    /**
     * Turn start: on turnCount 1 a black curtain of 13 bands, each chapterSlide - 2*row px high,
     * shrinks by 4 px per frame from 36 to -12 and then turnCount becomes 2; later, a banner shows
     * turn turnCount-1 and, when chapterSlide reaches 4, turn events are checked. frame and c are
     * unused.
     */
    private void drawTurnTransition(Graphics graphics, int frame, char c) {
        // first turn: curtain-style fade in
        if (this.turnCount == 1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            short row = 12;
            while (row >= 0) {
                graphics.fillRect(0, row << 4, 128, this.chapterSlide - (row << 1));
                row = (short) (row - 1);
            }
            this.chapterSlide = (short) (this.chapterSlide - 4);
            if (this.chapterSlide == -12) {
                this.turnCount = (byte) (this.turnCount + 1);
                return;
            }
            return;
        }
        // The banner waits while a message is showing.
        if (!(GameCanvas.showingMessage)) {
            int x;
            this.chapterSlide = (short) (this.chapterSlide + 1);
            x = 0;
            while (x < 128) {
                graphics.setColor(0);
                graphics.setClip(x, 56, 16, 16);
                graphics.fillRect(x, 56, 16, 16);
                GameCanvas.instance.drawTile(graphics, (byte) 3, (short) x, (short) 40);
                GameCanvas.instance.drawTile(graphics, (byte) 5, (short) x, (short) 72);
                x += 16;
            }
            graphics.setColor(16777215);
            graphics.setClip(0, 0, 128, 160);
            graphics.drawString(new StringBuffer().append("第").append(this.turnCount - 1).append("回").toString(), 64, 56, 17);
            if (this.chapterSlide == 4) {
                this.eventIndex = findTurnEvent((byte) (this.turnCount - 1));
                if (this.eventIndex > -1) {
                    this.animStep2 = 0;
                    this.cursorUnit = 0;
                    GameCanvas.log("回合 " + (this.turnCount - 1) + " 进入 " + (this.eventIndex + 1) + " 号事件");
                    setPhase((byte) 10);
                } else {
                    setPhase((byte) 0);
                }
                this.chapterSlide = 0;
            }
        }
    }

	/**
	 * Level-up screen for a hero: the cursor moves to the hero, levelUpAnim plays while
	 * levelUpFrame is nonzero, then the skill panel lists each skill with its next-level title,
	 * scrolls the selected skill's description and shows growths and level. Up and down choose a
	 * skill and confirm raises it one level below its cap; the last skill needs level 6 to learn
	 * and 12 to raise, else applyItem(2, 2) opens the service confirmation.
	 */
	private void drawLevelUpPanel(Graphics g, byte unitIndex, byte key) {
		if (moveTowardTarget((short) (units[unitIndex].mapCol * 28 + 14), (short) (units[unitIndex].mapRow * 28 + 14))) {
			units[activeIndex].screenX = (short) ((units[activeIndex].mapCol - originCol) * tileWidth + offsetX + 20);
			units[activeIndex].screenY = (short) ((units[activeIndex].mapRow - originRow) * tileHeight + offsetY);
			if (levelUpFrame == 0) {
				// Description window at x 49, y 108, 77 x 48 px, from layoutCoords 42 and 43.
				g.setClip(layoutCoords[42] - 2, layoutCoords[43], 128 - layoutCoords[42], 160 - layoutCoords[43] - 4);
				g.setColor(0x000000);
				g.fillRect(layoutCoords[42] - 2, layoutCoords[43], 128 - layoutCoords[42], 160 - layoutCoords[43] - 4);
				// scrolling description text of the selected skill
				for (byte i = 0; i < descLines.length; i++) {
					short setY = (short) (layoutCoords[43] + descScrollY + i * 15);
					g.setColor(0xffffff);
					g.drawString(descLines[i], layoutCoords[42], setY, 20);
				}
				// The text rises 1 px per frame and restarts 52 px down once all lines have passed
				// the top.
				if (descScrollY > -1 * (descLines.length * 15)) {
					descScrollY--;
				} else descScrollY = (byte) (160 - layoutCoords[43]);
				g.setClip(0, 0, 128, 128);
				g.drawImage(panelImage, 0, 0, 20);
				for (byte i = 0; i < units[unitIndex].parts.length; i++) {
					if (i == sourceSlot) {
						g.setColor(0xff0000);
						g.drawRect(10, 42 + i * 18, 108, 18);
					}
					g.drawImage(levelUpRowIcon, 95, 42 + i * 18, 20);
					g.setColor(0xffffff);
					// A maxed skill shows its last title, others the title of the next level: base
					// 8 at level 1 shows title 9.
					if (units[unitIndex].parts[i][1] == units[unitIndex].parts[i][2])
						g.drawString(skillTitles[units[unitIndex].parts[i][0] + units[unitIndex].parts[i][2] - 1], 15, 42 + i * 18, 20);
					else g.drawString(skillTitles[units[unitIndex].parts[i][0] + units[unitIndex].parts[i][1]], 15, 42 + i * 18, 20);
				}
				drawLargeNumber(g, units[unitIndex].strengthGrowth, 0xff0000, 44, 26);
				drawLargeNumber(g, units[unitIndex].intelligenceGrowth, 0xff0000, 76, 26);
				drawLargeNumber(g, units[unitIndex].agilityGrowth, 0xff0000, 103, 26);
				drawLargeNumber(g, units[unitIndex].unitLevel, 0xff0000, 84, 14);
				switch (key) {
				case 1:
					if (sourceSlot > 0) sourceSlot--;
					else {
						break;
					}
					if (units[activeIndex].parts[sourceSlot][1] < units[activeIndex].parts[sourceSlot][2])
						descLines = GameCanvas.wrapText(skillDescriptions[units[activeIndex].parts[sourceSlot][0] + units[activeIndex].parts[sourceSlot][1]], 66);
					else descLines = GameCanvas.wrapText(skillDescriptions[units[activeIndex].parts[sourceSlot][0] + units[activeIndex].parts[sourceSlot][1] - 1], 66);
					descScrollY = (byte) (160 - layoutCoords[43] >> 1);
					break;
				case 2:
					if (sourceSlot < units[unitIndex].parts.length - 1) sourceSlot++;
					else {
						break;
					}
					if (units[activeIndex].parts[sourceSlot][1] < units[activeIndex].parts[sourceSlot][2])
						descLines = GameCanvas.wrapText(skillDescriptions[units[activeIndex].parts[sourceSlot][0] + units[activeIndex].parts[sourceSlot][1]], 66);
					else descLines = GameCanvas.wrapText(skillDescriptions[units[activeIndex].parts[sourceSlot][0] + units[activeIndex].parts[sourceSlot][1] - 1], 66);
					descScrollY = (byte) (160 - layoutCoords[43] >> 1);
					break;
				case 21:
				case 5:
					descScrollY = (byte) (160 - layoutCoords[43] >> 1);
					// the last skill of the list needs level 6 to learn and level 12 to raise
					if (sourceSlot == units[unitIndex].parts.length - 1) {
						if (units[unitIndex].parts[units[unitIndex].parts.length - 1][1] == 0) {
							if (units[unitIndex].unitLevel >= 6) {
								GameCanvas.showMessage("已学会" + skillTitles[units[unitIndex].parts[units[unitIndex].parts.length - 1][0] + units[unitIndex].parts[units[unitIndex].parts.length - 1][1]]);
								units[unitIndex].parts[units[unitIndex].parts.length - 1][1]++;
								sourceSlot = 0;
								dirty = true;
								break;
							} else {
								applyItem((byte) 2, (byte) 2);
								break;
							}
						} else {
							if (units[unitIndex].unitLevel >= 12) {
								if (units[unitIndex].parts[sourceSlot][1] < units[unitIndex].parts[sourceSlot][2]) {
									GameCanvas.showMessage("已学会" + skillTitles[units[unitIndex].parts[units[unitIndex].parts.length - 1][0] + units[unitIndex].parts[units[unitIndex].parts.length - 1][1]]);
									units[unitIndex].parts[units[unitIndex].parts.length - 1][1]++;
									sourceSlot = 0;
									dirty = true;
								} else {
									GameCanvas.showMessage("该技能已顶级");
									GameCanvas.log("该技能已顶级");
								}
							} else applyItem((byte) 2, (byte) 2);
						}
						break;
					} else {
						// skills whose level also sets a party buff
						boolean grantsBuff = false;
						// Skills with these base ids also set a party buff when raised.
						switch ((byte) (units[unitIndex].parts[sourceSlot][0] + 1)) {
						case 9:
						case 10:
						case 11:
						case 12:
						case 19:
						case 20:
						case 21:
						case 22:
						case 71:
						case 72:
						case 73:
						case 74:
							grantsBuff = true;
						}

						if (grantsBuff) {
							if (units[unitIndex].parts[sourceSlot][1] < units[unitIndex].parts[sourceSlot][2]) {
								GameCanvas.showMessage("已学会" + skillTitles[units[unitIndex].parts[sourceSlot][0] + units[unitIndex].parts[sourceSlot][1]]);
								units[unitIndex].parts[sourceSlot][1]++;
								byte buffId = (byte) (units[unitIndex].parts[sourceSlot][0] + units[unitIndex].parts[sourceSlot][1]);
								System.out.println("buff:" + buffId);
								// Slot 1's skill sets buffs[0], slot 2's buffs[1], slot 17's
								// buffs[2].
								switch (unitIndex) {
								case 1:
									buffs[0] = new PlayerData(buffId);
									buffLevels[0] = buffId;
									break;
								case 2:
									buffs[1] = new PlayerData(buffId);
									buffLevels[1] = buffId;
									break;
								case 17:
									buffs[2] = new PlayerData(buffId);
									buffLevels[2] = buffId;
									break;
								}

								sourceSlot = 0;
								dirty = true;
								break;
							} else {
								GameCanvas.showMessage("该技能已顶级");
								GameCanvas.log("该技能已顶级");
								break;
							}
						} else {
							if (units[unitIndex].parts[sourceSlot][1] < units[unitIndex].parts[sourceSlot][2]) {
								GameCanvas.showMessage("已学会" + skillTitles[units[unitIndex].parts[sourceSlot][0] + units[unitIndex].parts[sourceSlot][1]]);
								units[unitIndex].parts[sourceSlot][1]++;
								sourceSlot = 0;
								dirty = true;
								break;
							} else {
								GameCanvas.showMessage("该技能已顶级");
								GameCanvas.log("该技能已顶级");
								break;
							}
						}
					}
				}
				return;
			} else {
				dirty = false;
				g.setClip(0, 0, 128, 160);
				// The animation returns 0 when it ends, which switches the panel on next frame.
				levelUpFrame = levelUpAnim.drawFrame(g, (byte) 0, levelUpFrame, (short) (units[unitIndex].screenX - 6), (short) (units[unitIndex].screenY + 28));
				return;
			}
		}
	}

	/**
	 * One frame of the computer side's turn for unit unitIndex, a step machine in aiStep that
	 * advances when advance stays true: 1 find targets, 2 pick a destination and plan the path, 3
	 * skip walking if already there, 4 to 18 show highlights, the destination and the path, 19
	 * walk, 20 show attack range, 21 to 23 move the view to the target, 24 attack, 25 pick the
	 * next unit or end the turn.
	 */
	private void runTurnStage(byte unitIndex, Graphics g) {
		boolean advance = true;
		int boxStyle = 0;
		this.activeUnit = unitIndex;
		drawBackground(g);
		switch (this.aiStep) {
		case 1: {
			// pick a target among the enemy units within reach
			this.hasAnyTarget = false;
			this.hasPreferredTarget = false;
			byte nearest = 100;
			this.aiTarget = 0;
			this.targetRow = 0;
			this.targetCol = 0;
			boxStyle = 3;
			this.attackRange = (byte) (units[unitIndex].movement + units[unitIndex].moveBonus + units[unitIndex].attackRange);
			this.targetsInRange = new byte[0];
			if (!units[unitIndex].cannotAttack) {
				// Every slot from 1 to 59 on another side counts as an opponent within the reach
				// checked here.
				for (byte other = 1; other < 60; ++other) {
					if (units[other] != null && units[unitIndex].side != units[other].side
							&& Math.abs(units[other].mapRow - units[unitIndex].mapRow) + Math.abs(units[other].mapCol - units[unitIndex].mapCol) < this.attackRange) {
						// aiMode chooses the preferred target: 2 hero kinds, 3 kinds 7 and 8, 4
						// units under 1000 HP, 5 the nearest; the last match wins for the first
						// three.
						switch (units[unitIndex].aiMode) {
						case 2:
							if (isHeroKind(units[other].kind) && !units[other].invulnerable) {
								this.aiTarget = other;
								this.hasPreferredTarget = true;
							}
							break;
						case 3:
							switch (units[other].kind) {
							case 7:
							case 8:
								if (!units[other].invulnerable) {
									this.aiTarget = other;
									this.hasPreferredTarget = true;
								}
								break;
							default:
							}
							break;
						case 4:
							if (units[other].currentHp < 1000 && !units[other].invulnerable) {
								this.aiTarget = other;
								this.hasPreferredTarget = true;
							}
							break;
						case 5: {
							byte distance;
							if ((distance = (byte) (Math.abs(units[unitIndex].mapRow - units[other].mapRow) + Math.abs(units[unitIndex].mapCol - units[other].mapCol))) < nearest
									&& !units[other].invulnerable) {
								nearest = distance;
								this.aiTarget = other;
								this.hasPreferredTarget = true;
							}
							break;
						}
						}

						if (!units[other].invulnerable) {
							this.targetsInRange = prependByte(this.targetsInRange, other);
							this.hasAnyTarget = true;
						}
					}
				}
			}

			// No target: aiStep 24 plus the increment below lands on 25, the next unit.
			if (!this.hasPreferredTarget && !this.hasAnyTarget) this.aiStep = 24;
			break;
		}
		case 2: {
			boxStyle = 3;
			byte moveRange = (byte) (units[unitIndex].movement + units[unitIndex].moveBonus);
			byte attackRange = units[unitIndex].attackRange;
			if (this.hasPreferredTarget) {
				this.hasPreferredTarget = false;

				// Destination scan: the last reachable cell in row order within attackRange of
				// aiTarget wins.
				for (byte row = 0; row < this.markLayer.length; ++row)
					for (byte col = 0; col < this.markLayer[row].length; ++col) {
						this.markLayer[row][col] = 0;
						if (Math.abs(row - units[unitIndex].mapRow) + Math.abs(col - units[unitIndex].mapCol) < moveRange && this.blockGrid[row][col] != 1
								&& findPath(unitIndex, row, col, moveRange)) {
							this.markLayer[row][col] = 1;
							if (Math.abs(row - units[this.aiTarget].mapRow) + Math.abs(col - units[this.aiTarget].mapCol) <= attackRange) {
								this.targetRow = row;
								this.targetCol = col;
								this.hasPreferredTarget = true;
							}
						}
					}

				if (this.hasPreferredTarget) {
					this.findPath(unitIndex, this.targetRow, this.targetCol, moveRange);
					this.computeConnections();
					this.actionTimers[2] = 0;
					this.hasAnyTarget = false;
				}
			}
			if (this.hasAnyTarget) {
				this.hasAnyTarget = false;

				for (byte row = 0; row < this.markLayer.length; ++row) {
					for (byte col = 0; col < this.markLayer[row].length; ++col) {
						this.markLayer[row][col] = 0;
						if (Math.abs(row - units[unitIndex].mapRow) + Math.abs(col - units[unitIndex].mapCol) < moveRange && this.blockGrid[row][col] != 1
								&& this.findPath(unitIndex, row, col, moveRange)) {
							this.markLayer[row][col] = 1;

							// For general targets, the last target and cell pair in range found in
							// the scan wins.
							for (byte q = 0; q < this.targetsInRange.length; ++q) {
								if (Math.abs(row - units[this.targetsInRange[q]].mapRow) + Math.abs(col - units[this.targetsInRange[q]].mapCol) <= attackRange) {
									this.aiTarget = this.targetsInRange[q];
									this.targetRow = row;
									this.targetCol = col;
									this.hasAnyTarget = true;
								}
							}
						}
					}
				}

				if (this.hasAnyTarget) {
					this.findPath(unitIndex, this.targetRow, this.targetCol, moveRange);
					this.computeConnections();
					this.actionTimers[2] = 0;
				}
			}

			if (!this.hasPreferredTarget && !this.hasAnyTarget) {
				this.aiStep = 24;
				break;
			}
			advance = false;
			// The view first moves to the acting unit; the step repeats until the cursor gets
			// there.
			if (this.moveTowardTarget((short) (units[unitIndex].mapCol * 28 + 14), (short) (units[unitIndex].mapRow * 28 + 14))) {
				advance = true;
			}
			break;
		}
		case 3:
			// Already on the destination: 19 plus the increment gives 20, skipping the walk.
			if (units[unitIndex].mapRow == this.targetRow && units[unitIndex].mapCol == this.targetCol) {
				this.aiStep = 19;
				boxStyle = 4;
			}
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			boxStyle = 3;
			this.drawHighlights(g);
			break;
		case 11:
			boxStyle = 3;
			advance = false;
			if (this.moveTowardTarget((short) (this.targetCol * 28 + 14), (short) (this.targetRow * 28 + 14))) {
				advance = true;
			}
			this.drawHighlights(g);
			break;
		case 12:
		case 13:
		case 14:
			boxStyle = 3;
			this.drawHighlights(g);
			break;
		case 15:
		case 16:
		case 17:
		case 18:
			boxStyle = 3;
			this.drawHighlights(g);
			this.drawPath(g);
			break;
		case 19:
			boxStyle = 3;
			// advancePath returns true on arrival, which lets the machine move on.
			if (advance = this.advancePath()) this.clearPath();
			break;
		case 20:
			boxStyle = 4;
			this.computeRange(units[unitIndex].attackRange, units[unitIndex].mapRow, units[unitIndex].mapCol, (byte) 1);
			this.drawHighlights(g);
			break;
		case 21:
		case 22:
		case 23:
			boxStyle = 4;
			advance = false;
			if (this.moveTowardTarget((short) (units[this.aiTarget].mapCol * 28 + 14), (short) (units[this.aiTarget].mapRow * 28 + 14))) {
				advance = true;
			}
			this.drawHighlights(g);
			break;
		case 24:
			boxStyle = 4;
			if (!units[this.aiTarget].invulnerable) {
				resolveAttack(unitIndex, this.aiTarget);
				boxStyle = 4;
				// actionResult 12 returns to the computer turn after the attack plays; aiStep is
				// already 25 by then.
				actionResult = 12;
				actionType = 2;
				this.setPhase((byte) 9);
			} else {
				GameCanvas.showMessage("无法攻击");
				GameCanvas.log("无法攻击");
			}
			this.drawHighlights(g);
			break;
		case 25:
			// move on to the next unit; after the last one the turn ends
			this.hasAnyTarget = false;
			this.hasPreferredTarget = false;
			this.aiTarget = 0;
			this.targetRow = 0;
			this.targetCol = 0;
			this.aiStep = 0;
			boxStyle = 3;
			// Walks to the next filled slot; reaching the last index ends the computer turn: sides
			// 2 and 3 are refreshed, income paid and phase 11 shows the next turn banner, after
			// which aiUnit restarts from 0 and stops at the first filled slot.
			while (units[++this.aiUnit] == null) {
				if (this.aiUnit == units.length - 1) {
					this.allowPass = true;
					this.chapterSlide = 0;
					this.aiUnit = 0;
					this.runTurnPhase((byte) 2);
					this.runTurnPhase((byte) 3);
					this.setPhase((byte) 11);
				}
			}
			break;
		default:
			break;
		}
		this.drawUnits(g);
		this.drawBox(g, this.cursorPixelY - this.camOffsetX, this.cursorPixelX - this.camOffsetY, (byte) boxStyle);
		this.drawDetailPanel(g, (byte) 0);
		this.drawSummary(g);
		this.centerView(this.cursorPixelY, this.cursorPixelX);
		if (advance) ++this.aiStep;
	}

	/**
	 * Serialises the chapter into GameCanvas.recordData and returns its length. Layout: a flag,
	 * pending-event count and flags, one buff id per party buff (0 none), then for every cell its
	 * unit id and block type plus, if occupied, kind, side, HP, MP, acted and moved flags and buff
	 * table; then heroes 1 to 3, side 1's economy when flagged, and bagCount. loadState must read
	 * the same order.
	 */
	public final int saveState() {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteStream);
		try {
			// flag telling whether the companion slot is filled
			if (armies[1] == null) out.writeByte(0); else out.writeByte(1);
			out.writeByte(eventPending.length);
			for (byte i = 0; i < eventPending.length; i++) {
				out.writeByte(eventPending[i]);
			}
			for (byte i = 0; i < buffs.length; i++) {
				if (buffs[i] == null) out.writeByte(0);
				else out.writeByte(buffLevels[i]);
			}
			// Heroes off the field have no cell record; their stats come from the hero block
			// below.
			for (byte row = 0; row < baseLayer.length; ++row)
				for (byte col = 0; col < this.baseLayer[row].length; ++col) {
					byte unitId = this.occupancy[row][col];
					byte blocked = this.blockGrid[row][col];

					out.writeByte(unitId);
					out.writeByte(blocked);
					if (unitId != 0) {
						out.writeByte(units[unitId].kind);
						out.writeByte(units[unitId].side);
						out.writeShort(units[unitId].currentHp);
						out.writeShort(units[unitId].currentMp);
						out.writeBoolean(units[unitId].hasActed);
						out.writeBoolean(units[unitId].hasMoved);
						for (byte i = 0; i < units[unitId].activeBuffs.length; i++)
							for (byte j = 0; j < units[unitId].activeBuffs[i].length; j++)
								out.writeByte(units[unitId].activeBuffs[i][j]);
					}
				}
			// Each hero block holds level, experience, the three attributes, bag item ids and the
			// skill table.
			for (byte i = 1; i < 4; i++) {
				out.writeByte(units[i].unitLevel);
				out.writeShort(units[i].experience);
				out.writeShort(units[i].strength);
				out.writeShort(units[i].intelligence);
				out.writeShort(units[i].agility);
				for (byte j = 0; j < units[i].weights.length; j++)
					out.writeByte(units[i].weights[j]);
				for (byte j = 0; j < units[i].parts.length; j++)
					for (byte q = 0; q < units[i].parts[j].length; q++)
						out.writeByte(units[i].parts[j][q]);
			}
			if (armies[1] != null) {
				out.writeByte(this.armies[1].baseLevel);
				out.writeByte(this.armies[1].weaponLevel);
				out.writeByte(this.armies[1].armorLevel);
				out.writeShort(this.armies[1].gold);
				out.writeShort(this.armies[1].wood);
				for (byte i = 0; i < this.armies[1].buildStates.length; i++)
					out.writeByte(this.armies[1].buildStates[i]);
				for (byte i = 0; i < this.armies[1].bytesB.length; i++)
					out.writeByte(this.armies[1].bytesB[i]);
				for (byte i = 0; i < this.armies[1].upgradeStates.length; i++)
					out.writeByte(this.armies[1].upgradeStates[i]);
			}
			out.writeByte(this.bagCount);
		} catch (Exception e) {
		}
		GameCanvas.instance.recordData = byteStream.toByteArray();
		return GameCanvas.instance.recordData.length;
	}

	/**
	 * Reads the layout written by saveState; it runs in loading step 5, after the hero slots exist
	 * and before step 8 uses eventPending. A short or damaged record stops reading at the failing
	 * field and is logged.
	 */
	private void loadState(byte[] data) {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteStream);
		try {
			byte hasCompanion = in.readByte();
			this.eventPending = new byte[in.readByte()];
			for (byte i = 0; i < this.eventPending.length; i++)
				this.eventPending[i] = in.readByte();
			for (byte i = 0; i < this.buffs.length; i++) {
				byte buffId;
				if ((buffId = in.readByte()) != 0) {
					this.buffLevels[i] = buffId;
					this.buffs[i] = new PlayerData(buffId);
				}
			}
			for (byte row = 0; row < this.baseLayer.length; ++row)
				for (byte col = 0; col < this.baseLayer[row].length; ++col) {
					byte unitId = in.readByte();
					byte blocked = in.readByte();
					this.occupancy[row][col] = unitId;
					this.blockGrid[row][col] = blocked;
					if (unitId != 0) {
						byte monsterId = in.readByte();
						// Each occupied cell gets a new unit of the saved kind placed at that
						// cell.
						units[unitId] = new MonsterData(monsterId, isHeroKind(monsterId));
						units[unitId].kind = monsterId;
						units[unitId].side = in.readByte();
						units[unitId].currentHp = in.readShort();
						units[unitId].currentMp = in.readShort();
						units[unitId].hasActed = in.readBoolean();
						units[unitId].hasMoved = in.readBoolean();
						units[unitId].mapRow = row;
						units[unitId].mapCol = col;
						for (byte i = 0; i < units[unitId].activeBuffs.length; i++)
							for (byte j = 0; j < units[unitId].activeBuffs[i].length; j++) {
								units[unitId].activeBuffs[i][j] = in.readByte();
							}
						if (isHeroKind(unitId)) units[unitId].onField = true;
					}
				}
			for (byte i = 1; i < 4; i++) {
				units[i].unitLevel = in.readByte();
				units[i].experience = in.readShort();
				units[i].strength = in.readShort();
				units[i].intelligence = in.readShort();
				units[i].agility = in.readShort();
				for (byte j = 0; j < units[i].weights.length; j++) {
					units[i].weights[j] = in.readByte();
					if (units[i].weights[j] != -1) {
						units[i].items[j] = new PetData(units[i].weights[j]);
					}
				}
				for (byte j = 0; j < units[i].parts.length; j++)
					for (byte q = 0; q < units[i].parts[j].length; q++)
						units[i].parts[j][q] = in.readByte();
				// Stats are rebuilt without refill so the saved HP and MP stand.
				recalcStats(i, false, false);
			}

			if (hasCompanion == 1) {
				this.armies[1].baseLevel = in.readByte();
				this.armies[1].weaponLevel = in.readByte();
				this.armies[1].armorLevel = in.readByte();
				this.armies[1].gold = in.readShort();
				this.armies[1].wood = in.readShort();
				for (byte i = 0; i < this.armies[1].buildStates.length; i++)
					this.armies[1].buildStates[i] = in.readByte();
				for (byte i = 0; i < this.armies[1].bytesB.length; i++)
					this.armies[1].bytesB[i] = in.readByte();
				for (byte i = 0; i < this.armies[1].upgradeStates.length; i++)
					this.armies[1].upgradeStates[i] = in.readByte();
				this.armies[1].typeC = this.countPlayerPopulation();
			}
			this.bagCount = in.readByte();
		} catch (Exception e) {
			GameCanvas.log("analyseStage er:" + e.toString());
		}
	}

	/**
	 * Sums the population of slots 1 to 14, heroes only while on the field, and recounts
	 * heroesOnField on the way.
	 */
	private byte countPlayerPopulation() {
		armies[1].heroesOnField = 0;
		byte total = 0;
		for (byte index = 1; index < 15; index++) {
			if (units[index] != null) {
				if (isHeroKind(units[index].kind)) {
					if (units[index].onField) {
						total += units[index].population;
						armies[1].heroesOnField++;
					}
				} else {
					total += units[index].population;
				}
			}
		}
		return total;
	}

	/**
	 * Carries the heroes to the next chapter: saves them through GameCanvas, drops every other
	 * unit and all cached sprites, increments chapter and resets the counters so phase 18 loads it
	 * from step 0.
	 */
	private void startNextChapter() {
		GameCanvas.instance.saveHeroes();
		GameCanvas.newGame = false;
		chapterWon = false;
		for (byte index = 4; index < units.length; index++) {
			if (units[index] != null) {
				units[index] = null;
			}
		}

		for (byte index = 0; index < animations.length; index++) {
			if (animations[index] != null) {
				animations[index] = null;
				unitImages[index] = null;
			}
		}

		chapter++;
		attackFrame = -1;
		goldMineCount = 0;
		lumberMillCount = 0;
		turnCount = 0;
		slideStep = 0;
		chapterSlide = 0;
		phase = 18;
		cursor = 0;
		playerUnitCount = 3;
		enemyUnitCount = 0;
		neutralUnitCount = 0;
		aiStep = 1;
		eventTriggered = false;
	}

	/**
	 * Plays the chapter-end banner across frames and returns true when done: frame 0 loads the
	 * banner for outcome 'g' or 'o' and switches the music, frames 1 to 13 show it, and frame 14
	 * holds while a black curtain grows 4 px per frame until fadeLevel reaches 48, twelve frames
	 * later. 'g' is used for a won chapter and 'o' by the event that leaves the battle.
	 */
	private boolean playEndingScreen(Graphics graphics, char outcome) {
		boolean finished = false;
		switch (chapterSlide) {
		case 0:
			switch (outcome) {
			case 103:
				bannerImage = ImageLoader.loadResourceImage("chenggong.ps");
				if (bgm != null) {
					bgm.close();
					bgm = null;
				}
				if (musicSetting == 0) {
					try {
						bgm = Manager.createPlayer(getClass()
								.getResourceAsStream("/5003"), "audio/midi");
						bgm.setLoopCount(-1);
						bgm.start();
					} catch (Exception ex) {
						GameCanvas.log(new StringBuffer("music:")
								.append(ex.toString()).toString());
					}
				}
				break;
			case 111:
				bannerImage = ImageLoader.loadResourceImage("shibai.ps");
				if (bgm != null) {
					bgm.close();
					bgm = null;
				}
				if (musicSetting == 0) {
					try {
						bgm = Manager.createPlayer(getClass()
								.getResourceAsStream("/5004"), "audio/midi");
						bgm.setLoopCount(-1);
						bgm.start();
					} catch (Exception ex) {
						GameCanvas.log(new StringBuffer("music:")
								.append(ex.toString()).toString());
					}
				}
				break;
			}
			break;
		case 13:
			graphics.setClip(0, 0, 128, 160);
			graphics.drawImage(bannerImage, 64, 80, 3);
			fadeLevel = 0;
			break;
		case 14:
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			// Upper bands are taller than lower ones, so the curtain fills from the top down.
			for (short row = 12; row >= 0; row--) {
				graphics.fillRect(0, row << 4, 128,
						fadeLevel
								- (row << 1));
			}
			break;
		default:
			graphics.setClip(0, 0, 128, 160);
			graphics.drawImage(bannerImage, 64, 80, 3);
			break;
		}
		if (chapterSlide == 14) {
			fadeLevel += 4;
			if (fadeLevel == 48) {
				finished = true;
				bannerImage = null;
			}
		} else {
			chapterSlide++;
		}
		return finished;
	}

	/**
	 * Scrolls the intro text up 1 px per frame in the 45-px window, the line in the middle 15 px
	 * white and the rest grey. Any key ends it except in chapter 10, and it ends by itself once
	 * the last line rises above the window: 10 lines with menuTop 97 end when 135 + scrollOffset <
	 * 97.
	 */
	private boolean drawChapterIntro(Graphics graphics, byte forceEnd) {
		if (chapter == 10) {
			forceEnd = 0;
		}
		boolean finished = false;
		graphics.drawImage(backdrop, 0, 12,
				20);
		graphics.setClip(0, menuTop, 128, 45);
		for (byte i = 0; i < dialogLines.length; i++) {
			short lineY;
			if (((lineY = (short) (i * 15 + scrollOffset)) <= menuTop - 15)
					|| (lineY >= menuTop + 45)) {
				continue;
			}
			// the line in the middle of the window is highlighted
			if ((lineY > menuTop + 15)
					&& (lineY < menuTop + 30)) {
				graphics.setColor(16777215);
				graphics.drawString(dialogLines[i],
						menuX, lineY, 20);
			} else {
				graphics.setColor(125, 125, 125);
				graphics.drawString(dialogLines[i],
						menuX, lineY, 20);
			}
		}
		if (forceEnd != 0) {
			finished = true;
		}
		if (((dialogLines.length - 1) * 15 + scrollOffset) < menuTop) {
			finished = true;
		}
		scrollOffset--;
		return finished;
	}

	/**
	 * Counts a gold mine (type 3) or lumber mill (type 4) under a player unit that has just
	 * stopped, for the round income.
	 */
	private void claimMine(byte tile) {
		switch (mineYield(tile)) {
		case 3:
			goldMineCount++;
			GameCanvas.showMessage("\u91d1\u77ff\u5df2\u5360\u9886");
			return;
		case 4:
			lumberMillCount++;
			GameCanvas.showMessage("\u4f10\u6728\u573a\u5df2\u5360\u9886");
			break;
		}
	}

	/**
	 * Steps the cursor one 28-px tile toward the target on each axis and returns true once both
	 * match; targets must be tile centres (28k + 14) like the cursor or the steps never land on
	 * them. targetY is compared with cursorPixelY, the horizontal coordinate.
	 */
	private boolean moveTowardTarget(short targetY, short targetX) {
		if (targetY < cursorPixelY) {
			cursorPixelY = (short) (cursorPixelY - 28);
		} else if (targetY > cursorPixelY) {
			cursorPixelY = (short) (cursorPixelY + 28);
		}
		if (targetX < cursorPixelX) {
			cursorPixelX = (short) (cursorPixelX - 28);
		} else if (targetX > cursorPixelX) {
			cursorPixelX = (short) (cursorPixelX + 28);
		}
		if ((cursorPixelY == targetY) && (cursorPixelX == targetX)) {
			return true;
		}
		centerView(cursorPixelY, cursorPixelX);
		return false;
	}

	/**
	 * Death animation index by kind: 34 to 36 use sheet 0, 11 to 14 sheet 2, all others sheet 1.
	 */
	private static byte deathAnimIndex(byte kind) {
		switch (kind) {
		case 34:
		case 35:
		case 36:
			return 0;
		case 11:
		case 12:
		case 13:
		case 14:
			return 2;
		}
		return 1;
	}

	/**
	 * Kinds that count as heroes: they keep their slot when removed, show attributes and portrait,
	 * and earn experience.
	 */
	private static boolean isHeroKind(byte type) {
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 15:
		case 16:
		case 17:
			return true;
		}
		return false;
	}

	// 1 or 2 when the cell lies in the 2x2 block of the first or second zone, else 0
	private byte zoneAt(int x, int y) {
		if (((x == baseX) || (x == baseX + 1)) && ((y == baseY) || (y == baseY + 1))) {
			return 1;
		}
		if (((x == altRow) || (x == altRow + 1)) && ((y == altCol) || (y == altCol + 1))) {
			return 2;
		}
		return 0;
	}

	/**
	 * Summoned kinds; performAction removes the caster side's units of these kinds before a new
	 * summon.
	 */
	private static boolean isSummonKind(byte type) {
		switch (type) {
		case 11:
		case 12:
		case 13:
		case 14:
		case 25:
		case 26:
		case 27:
		case 28:
			return true;
		}
		return false;
	}

	/**
	 * Keeps block types 2, 3 and 4 and maps every other type to 0.
	 */
	private static byte mineYield(byte tile) {
		switch (tile) {
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		}
		return 0;
	}

	/**
	 * Opens the service dialog: kind 1 shows the service list (phase 87), kind 2 goes straight to
	 * the confirmation (phase 88) for offer sub 1, 2 or 3. It stores the phase to return to in
	 * textMode, phase 6 returning to 0, and loads the prompt and banner strings.
	 */
	private void applyItem(byte kind, byte sub) {
		smsSender = new SmsSender();
		if (phase == 6) {
			textMode = 0;
		} else {
			textMode = phase;
		}
		promptResult = 1;
		actorIndex = 0;
		actorSlot = 0;
		promptCount = 0;
		prompts = new ResourceReader("2022").readStrings();
		ResourceReader reader = new ResourceReader("2023");
		messages2 = reader.readStrings();
		reader.clear();
		switch (kind) {
		case 1:
			smsState = 1;
			promptCount = 0;
			phase = 87;
			refreshMessageIndex();
			break;
		case 2:
			switch (sub) {
			case 1:
				smsState = 1;
				currentText = prompts[7];
				promptIndex = 6;
				phase = 88;
				GameCanvas.instance.keyAction = 0;
				return;
			case 2:
				smsState = 1;
				currentText = prompts[10];
				promptIndex = 11;
				phase = 88;
				GameCanvas.instance.keyAction = 0;
				return;
			case 3:
				smsState = 1;
				currentText = prompts[9];
				promptIndex = 10;
				phase = 88;
				GameCanvas.instance.keyAction = 0;
				return;
			default:
				GameCanvas.instance.keyAction = 0;
				return;
			}
		}
		GameCanvas.instance.keyAction = 0;
	}

	/**
	 * Returns to the phase in textMode, drops the dialog's strings and sender, and restarts the
	 * banner at x 128.
	 */
	private void closeDialog() {
		smsSender = null;
		phase = textMode;
		scaleValue = 128;
		menuCursor = 0;
		GameCanvas.instance.keyAction = 0;
		messages2 = null;
		prompts = null;
	}

	/**
	 * Scrolls text left 6 px per frame across the top 15 px, restarting at x 128 once its
	 * estimated width of 14 px per character has left: 5 characters restart when x + 70 <= 0.
	 */
	private void drawBanner(Graphics graphics, String text) {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 15);
		graphics.setColor(16777215);
		graphics.drawString(text, scaleValue, 0, 20);
		if (scaleValue + (text.length() * 14) > 0) {
			scaleValue = (short) (scaleValue - 6);
			return;
		}
		scaleValue = 128;
	}

	/**
	 * Chooses what the banner and confirmation refer to: in the service list promptIndex follows
	 * the row, row 1 shifting by expMultiplier and row 3 by the level cap (5 gives 7, 9 gives 8,
	 * otherwise 9); in the item list actorSlot is the row; in the hero list actorIndex is row + 1,
	 * a hero slot.
	 */
	private void refreshMessageIndex() {
		scaleValue = 128;
		switch (smsState) {
		case 1:
			switch (promptCount) {
			case 0:
				promptIndex = 0;
				return;
			case 1:
				promptIndex = (byte) (1 + expMultiplier);
				return;
			case 2:
				promptIndex = 6;
				return;
			case 3:
				if (cursorRow == 5) {
					promptIndex = 7;
					return;
				} else if (cursorRow == 9) {
					promptIndex = 8;
					return;
				}
				promptIndex = 9;
				return;
			case 4:
				promptIndex = 10;
				break;
			default:
				break;
			}
			return;
		case 2:
			actorSlot = promptCount;
			return;
		case 3:
			actorIndex = (byte) (promptCount + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the confirmation's second line: for list rows other than 0 the prompts entry at 5 +
	 * row, with fixed texts for row 3 (level cap 5 or 9) and row 4; for the hero step prompts[5]
	 * followed by the chosen item's name.
	 */
	private void updatePrompt() {
		switch (smsState) {
		case 1:
			if (promptCount != 0) {
				if (promptCount == 3) {
					if (cursorRow == 5) {
						currentText = "\u4f7f\u7b49\u7ea7\u4e0a\u9650\u4ece5\u7ea7\u63d0\u5347\u81f39\u7ea7";
						return;
					} else if (cursorRow == 9) {
						currentText = "\u4f7f\u7b49\u7ea7\u4e0a\u9650\u4ece9\u7ea7\u63d0\u5347\u81f314\u7ea7";
						return;
					}
					break;
				} else if (promptCount == 4) {
					currentText = "\u4f7f\u80cc\u5305\u4ece3\u683c\u63d0\u9ad8\u52306\u683c";
					return;
				}
				currentText = prompts[5 + promptCount];
				return;
			}
			break;
		case 3:
			currentText = new StringBuffer(String.valueOf(prompts[5]))
					.append(itemNames[specialIds[actorSlot]]).toString();
			break;
		}
	}

	/**
	 * Draws a bordered box four tiles wide from x 32 with rows centred on y 80, so 5 rows start at
	 * y 48; the first parameter is unused.
	 */
	private static void drawFrame(Graphics graphics, byte unused, byte rows) {
		short startY = (short) (80 - ((rows >> 1) << 4));
		for (byte row = 0; row < rows; row++) {
			for (byte col = 0; col < 4; col++) {
				GameCanvas.instance.drawTile(graphics, (byte) 4, 32 + (col << 4), startY + (row << 4));
				if (row == 0) {
					GameCanvas.instance.drawTile(graphics, (byte) 3, 32 + (col << 4), startY - 16);
				} else if (row == rows - 1) {
					GameCanvas.instance.drawTile(graphics, (byte) 5, 32 + (col << 4), startY + (rows << 4));
				}
				if (col == 0) {
					GameCanvas.instance.drawTile(graphics, (byte) 1, 16, startY + (row << 4));
				} else if (col == 3) {
					GameCanvas.instance.drawTile(graphics, (byte) 7, 96, startY + (row << 4));
				}
			}
			GameCanvas.instance.drawTile(graphics, (byte) 0, 16, startY - 16);
			GameCanvas.instance.drawTile(graphics, (byte) 2, 16, startY + (rows << 4));
			GameCanvas.instance.drawTile(graphics, (byte) 6, 96, startY - 16);
			GameCanvas.instance.drawTile(graphics, (byte) 8, 96, startY + (rows << 4));
		}
	}

	/**
	 * Service dialog body for smsState 1 (five service rows), 2 (items in specialIds) and 3 (three
	 * hero names), with row promptCount boxed in red under a scrolling banner. Confirm moves one
	 * level deeper or opens the confirmation; key 22 goes back one level or closes the dialog.
	 */
	private void drawDetail(Graphics graphics, byte key) {
		int unusedA = 0;
		int unusedB = 0;
		switch (smsState) {
		case 1:
			drawBanner(graphics, messages2[promptIndex]);
			drawFrame(graphics, (byte) 4, (byte) 5);
			for (byte row = 0; row < 5; row++) {
				graphics.setClip(32, 48 + (row << 4), 64, 16);
				graphics.setColor(16777215);
				graphics.drawString(prompts[row], 64, 48 + (row << 4), 17);
				if (row == promptCount) {
					graphics.setColor(16711680);
					graphics.drawRect(32, 48 + (row << 4), 63, 15);
				}
			}
			break;
		case 2:
			drawBanner(graphics, dialogB[specialIds[actorSlot]]);
			drawFrame(graphics, (byte) 4, (byte) 5);
			for (byte row = 0; row < specialIds.length; row++) {
				graphics.setClip(32, 48 + (row << 4), 64, 16);
				graphics.setColor(16777215);
				graphics.drawString(itemNames[specialIds[row]], 64, 48 + (row << 4), 17);
				if (row == promptCount) {
					graphics.setColor(16711680);
					graphics.drawRect(32, 48 + (row << 4), 63, 15);
				}
			}
			break;
		case 3:
			drawBanner(graphics, new StringBuffer(String.valueOf(itemNames[specialIds[actorSlot]])).append(messages2[12])
					.toString());
			drawFrame(graphics, (byte) 4, (byte) 3);
			for (byte row = 0; row < 3; row++) {
				graphics.setClip(32, 64 + (row << 4), 64, 16);
				graphics.setColor(16777215);
				graphics.drawString(choiceLabels[row], 64, 64 + (row << 4), 17);
				if (row == promptCount) {
					graphics.setColor(16711680);
					graphics.drawRect(32, 64 + (row << 4), 63, 15);
				}
			}
			break;
		}
		switch (key) {
		case 1:
			if (promptCount > 0) {
				promptCount--;
				refreshMessageIndex();
				return;
			}
			break;
		case 2:
			if (smsState == 1) {
				if (promptCount < 4) {
					promptCount++;
					refreshMessageIndex();
					return;
				}
				break;
			} else if (smsState == 2) {
				if (promptCount < specialIds.length - 1) {
					promptCount++;
					refreshMessageIndex();
					return;
				}
				break;
			} else if (promptCount < 2) {
				promptCount++;
				refreshMessageIndex();
				return;
			}
			break;
		case 5:
		case 21:
			// Row 0 opens the item list; rows 1, 3 and 4 are refused with a message once
			// expMultiplier is 4, the level cap 14 or the bag 6.
			if (smsState == 1) {
				if (promptCount == 0) {
					smsState = 2;
					refreshMessageIndex();
					promptCount = 0;
				} else if (promptCount == 1) {
					if (expMultiplier < 4) {
						refreshMessageIndex();
						updatePrompt();
						phase = 88;
					} else {
						GameCanvas.showMessage(messages2[5]);
					}
				} else if (promptCount == 3) {
					if (cursorRow != 14) {
						refreshMessageIndex();
						updatePrompt();
						phase = 88;
					} else {
						GameCanvas.showMessage(messages2[9]);
					}
				} else if (promptCount == 4) {
					if (bagCount != 6) {
						refreshMessageIndex();
						updatePrompt();
						phase = 88;
					} else {
						GameCanvas.showMessage(messages2[13]);
					}
				} else {
					refreshMessageIndex();
					updatePrompt();
					phase = 88;
				}
			} else if (smsState != 2) {
				// The chosen hero needs an empty slot among the first bagCount.
				int found = 0;
				for (byte slot = 0; slot < bagCount; slot++) {
					if (units[actorIndex].weights[slot] == -1) {
						found = 1;
					}
				}
				if (found != 0) {
					refreshMessageIndex();
					updatePrompt();
					phase = 88;
				} else if (bagCount != 6) {
					GameCanvas.showMessage(
						"道具栏已满,无法获得物品!请到＂特殊服务＂选项中购买背包扩充宝物栏使所有英雄可以携带更多的物品");
					GameCanvas.log("道具栏已满");
				} else {
					GameCanvas.showMessage(
						"该英雄物品已满");
				}
			} else {
				smsState = 3;
				promptCount = 0;
				refreshMessageIndex();
			}
			GameCanvas.instance.keyAction = 0;
			return;
		case 22:
			if (smsState > 1) {
				smsState--;
				promptCount = 0;
				refreshMessageIndex();
				return;
			}
			closeDialog();
			break;
		}
	}

	/**
	 * Yes/no confirmation for the chosen service: yes stores a code derived from promptIndex in
	 * the static difficulty field, shows the waiting screen (phase 89) and hands the message texts
	 * and destinations to smsSender.send; no closes the dialog.
	 */
	private void drawConfirmDialog(Graphics graphics, byte key) {
		if (smsState == 1) {
			drawBanner(graphics, messages2[promptIndex]);
		} else {
			drawBanner(graphics, dialogB[specialIds[actorSlot]]);
		}
		for (byte row = 0; row < 3; row++) {
			for (short col = 0; col < 128; col += 16) {
				GameCanvas.instance.drawTile(graphics, (byte) 4, col, 48 + (row << 4));
				if (row == 0) {
					GameCanvas.instance.drawTile(graphics, (byte) 3, col, 32);
				}
				if (row == 2) {
					GameCanvas.instance.drawTile(graphics, (byte) 5, col, 96);
				}
			}
		}
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16777215);
		graphics.drawString("\u662f\u5426\u82b1\u8d392\u5143", 64, 48, 17);
		graphics.drawString(currentText, 64, 64, 17);
		graphics.drawString("\u662f", 14, 80, 17);
		graphics.drawString("\u5426", 114, 80, 17);
		graphics.setColor(16711680);
		if (promptResult == 1) {
			graphics.drawString("\u662f", 14, 80, 17);
		} else {
			graphics.drawString("\u5426", 114, 80, 17);
		}
		switch (key) {
		case 3:
			promptResult = 1;
			return;
		case 4:
			promptResult = 2;
			return;
		case 5:
		case 21:
			if (promptResult == 1) {
				// payment code for the selected purchase
				byte code;
				// promptIndex 0 gives 0, 1 to 4 give 4, 6 gives 3, 7 and 8 give 1, 9 and 10 give
				// 2, 11 gives 5, any other 0.
				switch (promptIndex) {
				case 0:
					code = 0;
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					code = 4;
					break;
				case 6:
					code = 3;
					break;
				case 7:
				case 8:
					code = 1;
					break;
				case 9:
				case 10:
					code = 2;
					break;
				case 11:
					code = 5;
					break;
				default:
					code = 0;
					break;
				}
				difficulty = code;
				scaleTarget = 0;
				extraState = 0;
				phase = 89;
				String[] numbers = {
					"10600000000"
				};
				String[] messages = {
					"BILLING_CODE", "BILLING_CODE", "BILLING_CODE", "BILLING_CODE",
					"BILLING_CODE", "BILLING_CODE"
				};
				smsSender.send(messages, numbers);
				return;
			}
			closeDialog();
			break;
		}
	}

	/**
	 * Waiting screen after a send: the dots cycle 1 to 3 and every 8 frames smsSender is checked;
	 * when it is done and successful the service is granted, settings saved and the dialog closed.
	 * A sender that is not both done and successful counts as still waiting, and after 10 checks
	 * (80 frames) the dialog closes with prompts[12].
	 */
	private void drawWaitDialog(Graphics graphics) {
		scaleTarget++;
		graphics.setColor(16777215);
		graphics.drawString("\u8bf7\u7a0d\u7b49", 36, 80, 20);
		byte dots = (byte) (extraState % 3 + 1);
		for (byte dot = 0; dot < dots; dot++) {
			graphics.drawString(".", 78 + dot * 10, 80, 20);
		}
		if (extraState < 10) {
			if (scaleTarget % 8 == 0) {
				if ((smsSender.done) && (smsSender.success)) {
					BattleScene le = this;
					if (smsState == 1) {
						// From the list rows: 1 raises expMultiplier, 2 adds 1000 gold and 300
						// wood, 3 raises the level cap, 4 sets the bag to 6; row 0 comes only from
						// applyItem kind 2, which leaves promptCount at 0.
						switch (le.promptCount) {
						case 0:
							switch (le.promptIndex) {
							case 6:
								le.armies[1].gold += 1000;
								le.armies[1].wood += 300;
								System.out.println("\u8d44\u6e90");
								break;
							case 10:
								le.bagCount = 6;
								System.out.println("\u9053\u5177");
								break;
							case 11:
								// Raises the last skill of hero activeIndex one level; textMode 0
								// then returns to the field instead of the level-up panel.
								le.units[le.activeIndex].parts[le.units[le.activeIndex].parts.length
										- 1][1] = (byte) (le.units[le.activeIndex].parts[le.units[le.activeIndex].parts.length
										- 1][1] + 1);
								le.textMode = 0;
								System.out.println("\u6280\u80fd");
								break;
							default:
								break;
							}
							break;
						case 1:
							le.expMultiplier++;
							break;
						case 2:
							le.armies[1].gold += 1000;
							le.armies[1].wood += 300;
							break;
						case 3:
							// The level cap goes 5 to 9 to 14.
							if (le.cursorRow == 5) {
								le.cursorRow = 9;
								break;
							} else if (le.cursorRow == 9) {
								le.cursorRow = 14;
							}
							break;
						case 4:
							le.bagCount = 6;
							break;
						default:
							break;
						}
					} else {
						// The item list grants the chosen item to the chosen hero's bag.
						le.addSkill(le.actorIndex, le.specialIds[le.actorSlot]);
					}
					menuCursor = 0;
					GameCanvas.showMessage(prompts[11]);
					GameCanvas.instance.saveSettings();
					closeDialog();
					return;
				}
				extraState++;
				return;
			}
		} else {
			menuCursor = 0;
			GameCanvas.showMessage(prompts[12]);
			closeDialog();
		}
	}
}
