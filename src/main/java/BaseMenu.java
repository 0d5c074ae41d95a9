/*
 * Draws and runs a four-tab base screen for army 1 of BattleScene.instance: constructing
 * buildings, placing units, buying items for a nearby unit, and raising weapon and armor tiers.
 * render is called once per frame with the current key. It draws the background, the tabs, the
 * active tab's two-row list and a scrolling description, and only then applies the key, so any
 * move or purchase shows on the next call. Each purchase reads and writes the army's gold, wood
 * and state arrays directly, then calls refreshAvailability. That method recomputes the canBuild
 * and canTrain flags and the refusal messages the build tab shows. All positions and sizes come
 * from the static layout table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps only cursor, text and image state; all game data it lists or changes lives in
 * BattleScene.instance.armies[1] and BattleScene.instance.units.
 */
public final class BaseMenu
{
    public static BaseMenu instance;
    /**
     * Nine images loaded by the constructor. By use in this class: 1 is the tab sheet, 5 the
     * background tile, 6 the build icon sheet, 0 the train icon sheet and 8 the cost icon sheet. 7
     * and 2 are drawn whole at y layout[1] and layout[0].
     */
    private Image[] images;
    /**
     * One refusal message per build slot, indexed like canBuild. refreshAvailability writes slots
     * 0 to 7, and render shows the selected one only when a build is confirmed on a slot whose
     * canBuild flag is false.
     */
    private String[] reasons;
    /**
     * Build descriptions, indexed by list entry, so entry scrollOffset + rowIndex.
     */
    private String[] buildDescriptions;
    /**
     * Train descriptions, indexed by list entry like the build texts.
     */
    private String[] trainDescriptions;
    /**
     * Upgrade descriptions, indexed by entry minus 7 because the upgrade list starts at entry 7.
     */
    private String[] upgradeDescriptions;
    /**
     * The current description wrapped to 118 pixel lines. It is replaced on every cursor or tab
     * move and drawn each frame by drawDescription.
     */
    private String[] descLines;
    /**
     * Key given to the latest render call; the key switches in render read it after drawing.
     */
    private byte keyCode;
    /**
     * Active tab, 0 to 3: build, train, shop, upgrade, going by what each confirm branch changes.
     * Keys 3 and 4 step it and clamp it to that range.
     */
    private byte category;
    /**
     * Cursor row on the visible page, 0 or 1; the selected list entry is always scrollOffset +
     * rowIndex.
     */
    private byte rowIndex;
    /**
     * Index of the first visible entry. It starts at 0 on the build, train and shop tabs and at 7
     * on the upgrade tab, whose entries run from 7 to 12.
     */
    private byte scrollOffset;
    /**
     * Pixel offset of the description text inside its box. It is reset to half the box height (32
     * >> 1 = 16) for each new text, then drawDescription lowers it by one per frame.
     */
    private short scrollY;
    // Screen coordinates and sizes of the menu elements
    private static short[] layout;

    /**
     * Loads images and text tables, opens on the build tab at entry 0 with its description, and
     * fills the availability flags. reasons must be allocated before refreshAvailability runs,
     * because that method writes into it.
     */
    public BaseMenu()
    {
        this.images = new Image[9];
        int imageIndex = 0;
        while (imageIndex < this.images.length)
        {
            // Resource names are decimal numbers, so images[i] comes from the name i + 4001,
            // giving 4001 to 4009.
            this.images[imageIndex] = ImageLoader.loadResourceImage(new StringBuffer().append(imageIndex + 4001).toString());
            ++imageIndex;
        }
        this.category = 0;
        this.rowIndex = 0;
        this.scrollOffset = 0;
        // layout[43] is 32, so the description starts 16 pixels down its box.
        this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
        this.reasons = new String[8];
        // Three text tables are read from resources 2030, 2031 and 2032 into build, upgrade and
        // train descriptions.
        this.buildDescriptions = new ResourceReader("2030").readStrings();
        this.upgradeDescriptions = new ResourceReader("2031").readStrings();
        final ResourceReader resourceReader = new ResourceReader("2032");
        this.trainDescriptions = resourceReader.readStrings();
        resourceReader.clear();
        // The first description matches the opening cursor: tab 0, rowIndex 0, scrollOffset 0.
        this.descLines = GameCanvas.wrapText(this.buildDescriptions[0], 118);
        GameCanvas.instance.phase = 1;
        this.refreshAvailability();
    }

    /**
     * Drops the images and text tables. render dereferences images and descLines straight away, so
     * render must not be called on this instance after release.
     */
    public final void release()
    {
        this.images = null;
        this.reasons = null;
        this.descLines = null;
        this.buildDescriptions = null;
        this.trainDescriptions = null;
        this.upgradeDescriptions = null;
    }

    /**
     * Draws one frame and then acts on keyCode. Keys 3 and 4 change tab and 22 leaves the menu.
     * Keys 1, 2 and 5 move up, move down or confirm inside the active tab. Because drawing comes
     * first, it uses the state from before this key.
     */
    public final void render(final Graphics graphics, final byte keyCode)
    {
        this.keyCode = keyCode;
        GameCanvas.fillBackground(graphics, 0);
        // The background tile size is read from the image on each call instead of being stored.
        final short tileWidth = (short)this.images[5].getWidth();
        final short tileHeight = (short)this.images[5].getHeight();
        // The tiles cover a 128x160 area by integer division, so a remainder strip is left as the
        // fill colour. For example, a 30-pixel tile gives 128 / 30 = 4 columns covering 120
        // pixels.
        for (int column = 0; column < 128 / tileWidth; ++column)
        {
            for (int row = 0; row < 160 / tileHeight; ++row)
            {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4). Every drawImage and
                // drawString here positions by the top-left corner.
                graphics.drawImage(this.images[5], column * tileWidth, row * tileHeight, 20);
            }
        }
        graphics.drawImage(this.images[7], 0, BaseMenu.layout[1], 20);
        graphics.drawImage(this.images[2], 0, BaseMenu.layout[0], 20);
        BattleScene.instance.drawSummary(graphics);
        // Draw the four tabs, farthest from the selected one first, so the selected tab is drawn last
        final byte[] tabOrder = {0, 1, 2, 3};
        // Each pass scans only the undrawn front of tabOrder for the tab farthest from category.
        // Because the test is >=, a tie goes to the later slot.
        byte farthestSlot = 0;
        byte maxDistance = 0;
        String label = null;
        String subLabel = null;
        int tabsDrawn = 0;
        // Example with category 1: the passes pick tab 3 (distance 2), then tab 2 (distance 1,
        // winning the tie with tab 0), then tab 0, and last tab 1. The selected tab is therefore
        // painted over its neighbours.
        while (tabsDrawn < 4)
        {
            for (int slot = 0; slot < 4 - tabsDrawn; ++slot)
            {
                // The distance is the gap between tab numbers, so it ranges from 0 to 3.
                final byte distance = (byte)Math.abs(this.category - tabOrder[slot]);
                if (distance >= maxDistance)
                {
                    maxDistance = distance;
                    farthestSlot = (byte)slot;
                }
            }
            // Only the selected tab prints its two-line caption, in white at layout[38],
            // layout[39] and clipped to 50x30, and shows the top row of its sprite.
            if (this.category == tabOrder[farthestSlot])
            {
                // Each tab has a fixed caption pair; the switch covers all four values category
                // can hold.
                switch (this.category)
                {
                    case 0:
                    {
                        label = "\u5efa\u9020";
                        subLabel = "\u5efa\u7b51";
                        break;
                    }
                    case 1:
                    {
                        label = "\u8bad\u7ec3";
                        subLabel = "\u5175\u79cd";
                        break;
                    }
                    case 2:
                    {
                        label = "\u8d2d\u4e70";
                        subLabel = "\u9053\u5177";
                        break;
                    }
                    case 3:
                    {
                        label = "\u5347\u7ea7";
                        subLabel = "\u653b\u9632";
                        break;
                    }
                }
                graphics.setClip(BaseMenu.layout[38], BaseMenu.layout[39], 50, 30);
                graphics.setColor(16777215);
                // The second caption line is drawn 15 pixels below the first.
                graphics.drawString(label, BaseMenu.layout[38], BaseMenu.layout[39], 20);
                graphics.drawString(subLabel, BaseMenu.layout[38], BaseMenu.layout[39] + 15, 20);
                // Tab t is clipped at layout[4+3t], layout[5+3t] and uses layout[6+3t] as its
                // column in images[1]. For tab 1 the 31x31 clip sits at (17,17) and the sheet is
                // drawn at x = 17 - 62 = -45, which exposes sheet columns 62 to 92.
                graphics.setClip(BaseMenu.layout[4 + tabOrder[farthestSlot] * 3], BaseMenu.layout[5 + tabOrder[farthestSlot] * 3], BaseMenu.layout[2], BaseMenu.layout[3]);
                graphics.drawImage(this.images[1], BaseMenu.layout[4 + tabOrder[farthestSlot] * 3] - BaseMenu.layout[6 + tabOrder[farthestSlot] * 3], BaseMenu.layout[5 + tabOrder[farthestSlot] * 3], 20);
            }
            else
            {
                // Unselected tabs draw the sheet layout[3] pixels higher, so the same clip shows
                // the sheet's second row.
                graphics.setClip(BaseMenu.layout[4 + tabOrder[farthestSlot] * 3], BaseMenu.layout[5 + tabOrder[farthestSlot] * 3], BaseMenu.layout[2], BaseMenu.layout[3]);
                graphics.drawImage(this.images[1], BaseMenu.layout[4 + tabOrder[farthestSlot] * 3] - BaseMenu.layout[6 + tabOrder[farthestSlot] * 3], BaseMenu.layout[5 + tabOrder[farthestSlot] * 3] - BaseMenu.layout[3], 20);
            }
            // maxDistance is reset so the next pass can pick even a distance-0 tab. The drawn tab
            // is then swapped to position 3 - tabsDrawn, and that slot falls outside the next
            // scan.
            maxDistance = 0;
            final byte swap = tabOrder[3 - tabsDrawn];
            tabOrder[3 - tabsDrawn] = tabOrder[farthestSlot];
            tabOrder[farthestSlot] = swap;
            ++tabsDrawn;
        }
        // Only the active tab's list and the shared description box are drawn.
        switch (this.category)
        {
            case 0:
            {
                int row = 0;
                // The build list shows layout[18] = 2 rows from scrollOffset on. Row r sits at y =
                // layout[20] + r * layout[21], which gives 58 and 90.
                while (row < BaseMenu.layout[18])
                {
                    // rowIndex is already below layout[18], so the modulo just matches the cursor
                    // row. The red (0xFF0000) frame is 123 wide and starts one pixel above the
                    // row.
                    if (this.rowIndex % BaseMenu.layout[18] == row)
                    {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.setColor(16711680);
                        graphics.drawRect(2, BaseMenu.layout[20] + row * BaseMenu.layout[21] - 1, 123, BaseMenu.layout[17] + 1);
                    }
                    // images[6] has one layout[16]-wide column per build entry. An entry marked
                    // available shows the sheet's top row; otherwise the sheet is drawn layout[17]
                    // pixels higher so the second row shows.
                    if (BattleScene.instance.armies[1].canBuild[this.scrollOffset + row])
                    {
                        graphics.setClip(BaseMenu.layout[19], BaseMenu.layout[20] + row * BaseMenu.layout[21], BaseMenu.layout[16], BaseMenu.layout[17]);
                        graphics.drawImage(this.images[6], BaseMenu.layout[19] - (this.scrollOffset + row) * BaseMenu.layout[16], BaseMenu.layout[20] + row * BaseMenu.layout[21], 20);
                    }
                    else
                    {
                        graphics.setClip(BaseMenu.layout[19], BaseMenu.layout[20] + row * BaseMenu.layout[21], BaseMenu.layout[16], BaseMenu.layout[17]);
                        graphics.drawImage(this.images[6], BaseMenu.layout[19] - (this.scrollOffset + row) * BaseMenu.layout[16], BaseMenu.layout[20] + row * BaseMenu.layout[21] - BaseMenu.layout[17], 20);
                    }
                    // Entry 7 is the base itself and prints a fixed prefix followed by baseLevel.
                    // Other entries print a fixed marker only while buildStates is 1.
                    if (this.scrollOffset + row == 7)
                    {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.setColor(16777215);
                        graphics.drawString(new StringBuffer("\u7b49\u7ea7").append(BattleScene.instance.armies[1].baseLevel).toString(), BaseMenu.layout[19] + BaseMenu.layout[16], BaseMenu.layout[20] + row * BaseMenu.layout[21], 20);
                    }
                    else if (BattleScene.instance.armies[1].buildStates[this.scrollOffset + row] == 1)
                    {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.setColor(16777215);
                        graphics.drawString("\u5df2\u5efa\u9020", BaseMenu.layout[19] + BaseMenu.layout[16], BaseMenu.layout[20] + row * BaseMenu.layout[21], 20);
                    }
                    // Two cost icons from images[8] follow. The first shows sheet column 0 at the
                    // row's y. The second shows column 1, reached by shifting the sheet layout[28]
                    // left, and sits layout[37] pixels lower.
                    graphics.setClip(BaseMenu.layout[35], BaseMenu.layout[36] + row * BaseMenu.layout[21], BaseMenu.layout[28], BaseMenu.layout[29]);
                    graphics.drawImage(this.images[8], BaseMenu.layout[35], BaseMenu.layout[36] + row * BaseMenu.layout[21], 20);
                    graphics.setClip(BaseMenu.layout[35], BaseMenu.layout[36] + BaseMenu.layout[37] + row * BaseMenu.layout[21], BaseMenu.layout[28], BaseMenu.layout[29]);
                    graphics.drawImage(this.images[8], BaseMenu.layout[35] - BaseMenu.layout[28], BaseMenu.layout[36] + BaseMenu.layout[37] + row * BaseMenu.layout[21], 20);
                    // The base's costs come from baseUpgradeCosts at index baseLevel - 1, so
                    // baseLevel must be at least 1. They are omitted once baseLevel reaches 3.
                    if (this.scrollOffset + row == 7)
                    {
                        if (BattleScene.instance.armies[1].baseLevel < 3)
                        {
                            BattleScene.instance.drawNumber(graphics, BattleScene.instance.armies[1].baseUpgradeCosts[BattleScene.instance.armies[1].baseLevel - 1][0], 0, BaseMenu.layout[35] + BaseMenu.layout[30], BaseMenu.layout[36] + row * BaseMenu.layout[21] + BaseMenu.layout[31]);
                            BattleScene.instance.drawNumber(graphics, BattleScene.instance.armies[1].baseUpgradeCosts[BattleScene.instance.armies[1].baseLevel - 1][1], 0, BaseMenu.layout[35] + BaseMenu.layout[30], BaseMenu.layout[36] + row * BaseMenu.layout[21] + BaseMenu.layout[37] + BaseMenu.layout[31]);
                        }
                    }
                    else
                    {
                        // Ordinary buildings show buildCosts columns 2 and 3. These are the same
                        // gold and wood amounts the confirm branch deducts.
                        BattleScene.instance.drawNumber(graphics, BattleScene.instance.armies[1].buildCosts[this.scrollOffset + row][2], 0, BaseMenu.layout[35] + BaseMenu.layout[30], BaseMenu.layout[36] + row * BaseMenu.layout[21] + BaseMenu.layout[31]);
                        BattleScene.instance.drawNumber(graphics, BattleScene.instance.armies[1].buildCosts[this.scrollOffset + row][3], 0, BaseMenu.layout[35] + BaseMenu.layout[30], BaseMenu.layout[36] + row * BaseMenu.layout[21] + BaseMenu.layout[37] + BaseMenu.layout[31]);
                    }
                    ++row;
                }
                this.drawDescription(graphics);
                break;
            }
            case 1:
            {
                this.drawTrainList(graphics);
                this.drawDescription(graphics);
                break;
            }
            case 2:
            {
                this.drawShopList(graphics);
                this.drawDescription(graphics);
                break;
            }
            case 3:
            {
                this.drawUpgradeList(graphics);
                this.drawDescription(graphics);
                break;
            }
        }
        // Tab changes and exit run before the per-tab switch, which then sees the new category
        // with the same key. No per-tab branch handles keys 3, 4 or 22, so no second action
        // follows.
        switch (this.keyCode)
        {
            case 3:
            {
                // Moving left stops at tab 0. Every tab change puts the cursor on the first entry
                // and reloads that entry's description from the top.
                if (this.category > 0)
                {
                    --this.category;
                    this.rowIndex = 0;
                    this.scrollOffset = 0;
                    switch (this.category)
                    {
                        case 0:
                        {
                            this.descLines = GameCanvas.wrapText(this.buildDescriptions[0], 118);
                            this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                            break;
                        }
                        case 1:
                        {
                            this.descLines = GameCanvas.wrapText(this.trainDescriptions[0], 118);
                            this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                            break;
                        }
                        case 2:
                        {
                            // Shop descriptions come from BattleScene's dialogB, indexed by the
                            // item id in column 0 of shopItems.
                            this.descLines = GameCanvas.wrapText(BattleScene.instance.dialogB[BattleScene.instance.armies[1].shopItems[0][0]], 118);
                            this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                            break;
                        }
                        case 3:
                        {
                            // The upgrade tab lists entries 7 to 12, so its scroll starts at 7 and
                            // its description index is scrollOffset + rowIndex - 7, which is 0
                            // here.
                            this.scrollOffset = 7;
                            this.descLines = GameCanvas.wrapText(this.upgradeDescriptions[0], 118);
                            this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                            break;
                        }
                    }
                }
                break;
            }
            case 4:
            {
                // Moving right stops at tab 3; the per-tab setup below mirrors the one for moving
                // left.
                if (this.category < 3)
                {
                    ++this.category;
                    this.rowIndex = 0;
                    this.scrollOffset = 0;
                    switch (this.category)
                    {
                        case 0:
                        {
                            this.descLines = GameCanvas.wrapText(this.buildDescriptions[0], 118);
                            this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                            break;
                        }
                        case 1:
                        {
                            this.descLines = GameCanvas.wrapText(this.trainDescriptions[0], 118);
                            this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                            break;
                        }
                        case 2:
                        {
                            this.descLines = GameCanvas.wrapText(BattleScene.instance.dialogB[BattleScene.instance.armies[1].shopItems[0][0]], 118);
                            this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                            break;
                        }
                        case 3:
                        {
                            this.scrollOffset = 7;
                            this.descLines = GameCanvas.wrapText(this.upgradeDescriptions[0], 118);
                            this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                            break;
                        }
                    }
                }
                break;
            }
            case 22:
            {
                // Leaving resets to tab 0, entry 0 before goBack. descLines and scrollY keep the
                // last text until the next tab or cursor move.
                this.category = (this.rowIndex = (this.scrollOffset = 0));
                GameCanvas.instance.goBack();
                break;
            }
        }
        // Per-tab cursor and confirm handling, using the category value already updated above.
        switch (this.category)
        {
            case 0:
            {
                switch (this.keyCode)
                {
                    case 1:
                    {
                        // Up moves the cursor within the page first and scrolls only from row 0.
                        // At the top of the list nothing moves, but the description is still
                        // reloaded and restarts from its start position.
                        if (this.rowIndex != 0)
                        {
                            --this.rowIndex;
                        }
                        else if (this.scrollOffset > 0)
                        {
                            --this.scrollOffset;
                        }
                        this.descLines = GameCanvas.wrapText(this.buildDescriptions[this.scrollOffset + this.rowIndex], 118);
                        this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                        break;
                    }
                    case 2:
                    {
                        // Down moves to row 1, then scrolls until scrollOffset equals
                        // canBuild.length - layout[18], which keeps the last page full. With 8
                        // entries, for example, scrollOffset stops at 6 and entries 0 to 7 are
                        // reachable.
                        if (this.rowIndex != 1)
                        {
                            ++this.rowIndex;
                        }
                        else if (this.scrollOffset < BattleScene.instance.armies[1].canBuild.length - BaseMenu.layout[18])
                        {
                            ++this.scrollOffset;
                        }
                        this.descLines = GameCanvas.wrapText(this.buildDescriptions[this.scrollOffset + this.rowIndex], 118);
                        this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                        break;
                    }
                    case 5:
                    {
                        // canBuild is true when the entry is unlocked and affordable, and also
                        // when it is already built. refreshAvailability sets it for built slots,
                        // so this branch still checks buildStates before charging.
                        if (BattleScene.instance.armies[1].canBuild[this.scrollOffset + this.rowIndex])
                        {
                            final byte slot = (byte)(this.scrollOffset + this.rowIndex);
                            // Entry 7 raises the base. The cost is taken for the current level,
                            // buildStates[7] gets the level from before the post-increment, and
                            // baseLevel rises by one.
                            if (slot == 7)
                            {
                                if (BattleScene.instance.armies[1].baseLevel < 3)
                                {
                                    BattleScene.instance.armies[1].gold -= BattleScene.instance.armies[1].baseUpgradeCosts[BattleScene.instance.armies[1].baseLevel - 1][0];
                                    BattleScene.instance.armies[1].wood -= BattleScene.instance.armies[1].baseUpgradeCosts[BattleScene.instance.armies[1].baseLevel - 1][1];
                                    BattleScene.instance.armies[1].buildStates[slot] = BattleScene.instance.armies[1].baseLevel++;
                                    GameCanvas.showMessage("\u57fa\u5730\u5347\u7ea7\u5b8c\u6210");
                                    GameCanvas.log("\u57fa\u5730\u5347\u7ea7\u5b8c\u6210");
                                }
                            }
                            else if (BattleScene.instance.armies[1].buildStates[this.scrollOffset + this.rowIndex] == 0)
                            {
                                // The building is marked built, then buildCosts columns 2 and 3
                                // are deducted. refreshAvailability set canBuild only after
                                // checking that both fit.
                                BattleScene.instance.armies[1].buildStates[slot] = 1;
                                BattleScene.instance.armies[1].gold -= BattleScene.instance.armies[1].buildCosts[slot][2];
                                BattleScene.instance.armies[1].wood -= BattleScene.instance.armies[1].buildCosts[slot][3];
                                GameCanvas.showMessage("\u5efa\u9020\u5b8c\u6210");
                                GameCanvas.log("\u5efa\u9020\u5b8c\u6210");
                            }
                            else
                            {
                                GameCanvas.showMessage("\u6b64\u5efa\u7b51\u5df2\u5efa\u9020");
                                GameCanvas.log("\u6b64\u5efa\u7b51\u5df2\u5efa\u9020");
                            }
                            // All flags are recomputed, because gold, wood, buildings or the base
                            // level may have changed.
                            this.refreshAvailability();
                            break;
                        }
                        // A refused base upgrade at level 3 has no stored reason, since
                        // refreshAvailability writes reasons[7] only below level 3. That case gets
                        // its own fixed message.
                        if (this.scrollOffset + this.rowIndex == 7 && BattleScene.instance.armies[1].baseLevel == 3)
                        {
                            GameCanvas.showMessage("\u57fa\u5730\u5df2\u6700\u9ad8\u7ea7");
                            GameCanvas.log("\u57fa\u5730\u5df2\u6700\u9ad8\u7ea7");
                            break;
                        }
                        // Any other refusal shows the message refreshAvailability stored for this
                        // entry.
                        GameCanvas.showMessage(this.reasons[this.scrollOffset + this.rowIndex]);
                        GameCanvas.log(this.reasons[this.scrollOffset + this.rowIndex]);
                        break;
                    }
                }
                break;
            }
            case 1:
            {
                switch (this.keyCode)
                {
                    case 1:
                    {
                        if (this.rowIndex != 0)
                        {
                            --this.rowIndex;
                        }
                        else if (this.scrollOffset > 0)
                        {
                            --this.scrollOffset;
                        }
                        // The train tab pages exactly like the build tab but reads
                        // trainDescriptions.
                        this.descLines = GameCanvas.wrapText(this.trainDescriptions[this.scrollOffset + this.rowIndex], 118);
                        this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                        break;
                    }
                    case 2:
                    {
                        if (this.rowIndex != 1)
                        {
                            ++this.rowIndex;
                        }
                        else if (this.scrollOffset < BattleScene.instance.armies[1].canTrain.length - BaseMenu.layout[24])
                        {
                            ++this.scrollOffset;
                        }
                        this.descLines = GameCanvas.wrapText(this.trainDescriptions[this.scrollOffset + this.rowIndex], 118);
                        this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                        break;
                    }
                    case 5:
                    {
                        // canTrain covers base level and prerequisite building, and for entries 7
                        // to 9 whether that unit is already out. Cost is not part of it and is
                        // checked further down.
                        if (!BattleScene.instance.armies[1].canTrain[this.scrollOffset + this.rowIndex])
                        {
                            GameCanvas.showMessage("\u65e0\u6cd5\u5efa\u9020");
                            GameCanvas.log("\u65e0\u6cd5\u5efa\u9020");
                            break;
                        }
                        // Population test: entries 0 to 6 cost trainCosts column 4, and entries 7
                        // and up cost the population of units[entry - 6]. For example, typeC 8
                        // plus a cost of 3 against a cap of 10 is refused, since 11 > 10.
                        if (BattleScene.instance.armies[1].typeC + ((this.scrollOffset + this.rowIndex >= 7) ? BattleScene.instance.units[this.scrollOffset + this.rowIndex - 6].population : ((byte)BattleScene.instance.armies[1].trainCosts[this.scrollOffset + this.rowIndex][4])) > BattleScene.instance.armies[1].populationCap)
                        {
                            GameCanvas.showMessage("\u4eba\u53e3\u8d85\u8fc7\u4e0a\u9650");
                            GameCanvas.log("\u4eba\u53e3\u8d85\u8fc7\u4e0a\u9650");
                            break;
                        }
                        // Entries 0 to 6 map to unit types 4, 5, 8, 7, 9, 10 and 6 at trainCosts
                        // columns 2 and 3. Entries 7 to 9 bring back units 1 to 3 at their revive
                        // gold and wood.
                        final byte slot = (byte)(this.scrollOffset + this.rowIndex);
                        byte unitType = 0;
                        short goldCost;
                        short woodCost;
                        if (slot >= 7)
                        {
                            unitType = (byte)(slot - 6);
                            goldCost = BattleScene.instance.units[unitType].reviveGold;
                            woodCost = BattleScene.instance.units[unitType].reviveWood;
                        }
                        else
                        {
                            switch (slot)
                            {
                                case 0:
                                {
                                    unitType = 4;
                                    break;
                                }
                                case 1:
                                {
                                    unitType = 5;
                                    break;
                                }
                                case 2:
                                {
                                    unitType = 8;
                                    break;
                                }
                                case 3:
                                {
                                    unitType = 7;
                                    break;
                                }
                                case 4:
                                {
                                    unitType = 9;
                                    break;
                                }
                                case 5:
                                {
                                    unitType = 10;
                                    break;
                                }
                                case 6:
                                {
                                    unitType = 6;
                                    break;
                                }
                            }
                            goldCost = BattleScene.instance.armies[1].trainCosts[slot][2];
                            woodCost = BattleScene.instance.armies[1].trainCosts[slot][3];
                        }
                        // goldLeft is kept so that a failure can be reported by cause below.
                        final int goldLeft = BattleScene.instance.armies[1].gold - goldCost;
                        // trained carries each step's result. Money is spent only after placeUnit
                        // succeeds at baseX, baseY for side 1, so a failed placement costs
                        // nothing.
                        boolean trained = goldLeft >= 0;
                        if (trained)
                        {
                            trained = (BattleScene.instance.armies[1].wood - woodCost >= 0);
                            if (trained)
                            {
                                trained = BattleScene.instance.placeUnit(unitType, (byte)1, BattleScene.instance.baseX, BattleScene.instance.baseY, true);
                                if (trained)
                                {
                                    BattleScene.instance.armies[1].gold -= goldCost;
                                    BattleScene.instance.armies[1].wood -= woodCost;
                                }
                            }
                        }
                        // Success refreshes the flags so that, for example, a unit now on the
                        // field becomes unavailable.
                        if (trained)
                        {
                            GameCanvas.showMessage("\u5efa\u9020\u5b8c\u6210");
                            GameCanvas.log("\u5efa\u9020\u5b8c\u6210");
                            this.refreshAvailability();
                            break;
                        }
                        // Failures are reported in check order: gold first, then wood. If both
                        // were enough, the placement itself failed.
                        if (goldLeft < 0)
                        {
                            GameCanvas.showMessage("\u91d1\u94b1\u4e0d\u8db3");
                            GameCanvas.log("\u91d1\u94b1\u4e0d\u8db3");
                            break;
                        }
                        if (BattleScene.instance.armies[1].wood - woodCost < 0)
                        {
                            GameCanvas.showMessage("\u6728\u6750\u4e0d\u8db3");
                            GameCanvas.log("\u6728\u6750\u4e0d\u8db3");
                            break;
                        }
                        GameCanvas.showMessage("\u5468\u56f4\u65e0\u7a7a\u95f4");
                        GameCanvas.log("\u5468\u56f4\u65e0\u7a7a\u95f4");
                        break;
                    }
                }
                break;
            }
            case 2:
            {
                switch (this.keyCode)
                {
                    case 1:
                    {
                        if (this.rowIndex != 0)
                        {
                            --this.rowIndex;
                        }
                        else if (this.scrollOffset > 0)
                        {
                            --this.scrollOffset;
                        }
                        // Shop descriptions follow the item id of the selected entry.
                        this.descLines = GameCanvas.wrapText(BattleScene.instance.dialogB[BattleScene.instance.armies[1].shopItems[this.scrollOffset + this.rowIndex][0]], 118);
                        this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                        break;
                    }
                    case 2:
                    {
                        if (this.rowIndex != 1)
                        {
                            ++this.rowIndex;
                        }
                        else if (this.scrollOffset < 13 - BaseMenu.layout[18])
                        {
                            ++this.scrollOffset;
                        }
                        this.descLines = GameCanvas.wrapText(BattleScene.instance.dialogB[BattleScene.instance.armies[1].shopItems[this.scrollOffset + this.rowIndex][0]], 118);
                        this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                        break;
                    }
                    case 5:
                    {
                        // A purchase needs build slot 2 to be built; otherwise a fixed message is
                        // shown and nothing is charged.
                        if (BattleScene.instance.armies[1].buildStates[2] == 1)
                        {
                            this.buyItem((byte)(this.scrollOffset + this.rowIndex));
                            break;
                        }
                        GameCanvas.showMessage("\u5546\u5e97\u672a\u5efa\u9020");
                        GameCanvas.log("\u5546\u5e97\u672a\u5efa\u9020");
                        break;
                    }
                }
                break;
            }
            case 3:
            {
                switch (this.keyCode)
                {
                    case 1:
                    {
                        if (this.rowIndex != 0)
                        {
                            --this.rowIndex;
                        }
                        else if (this.scrollOffset > 7)
                        {
                            // Scrolling up stops at 7, the first upgrade entry.
                            --this.scrollOffset;
                        }
                        this.descLines = GameCanvas.wrapText(this.upgradeDescriptions[this.scrollOffset + this.rowIndex - 7], 118);
                        this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                        break;
                    }
                    case 2:
                    {
                        if (this.rowIndex != 1)
                        {
                            ++this.rowIndex;
                        }
                        else if (this.scrollOffset < 13 - BaseMenu.layout[18])
                        {
                            // This uses the same 13-entry bound as the shop: scrollOffset 11 with
                            // row 1 reaches entry 12, the last upgrade.
                            ++this.scrollOffset;
                        }
                        this.descLines = GameCanvas.wrapText(this.upgradeDescriptions[this.scrollOffset + this.rowIndex - 7], 118);
                        this.scrollY = (byte)(BaseMenu.layout[43] >> 1);
                        break;
                    }
                    case 5:
                    {
                        // The checks run in this order: gold against upgradeCosts column 1, wood
                        // against column 2, entry not already done, and build slot 4 built.
                        // upgraded becomes 1 only when a tier is actually applied, and only then
                        // is the cost charged.
                        final byte slot = (byte)(this.scrollOffset + this.rowIndex);
                        int upgraded = 0;
                        if (BattleScene.instance.armies[1].gold >= BattleScene.instance.armies[1].upgradeCosts[slot][1])
                        {
                            if (BattleScene.instance.armies[1].wood >= BattleScene.instance.armies[1].upgradeCosts[slot][2])
                            {
                                if (BattleScene.instance.armies[1].upgradeStates[slot] != 1)
                                {
                                    if (BattleScene.instance.armies[1].buildStates[4] == 1)
                                    {
                                        switch (slot)
                                        {
                                            default:
                                            {
                                                // Any entry without its own case is allowed when its
                                                // canTrain flag is set, and is then marked done.
                                                if (!BattleScene.instance.armies[1].canTrain[slot])
                                                {
                                                    GameCanvas.showMessage("\u4e0d\u53ef\u5347\u7ea7");
                                                    GameCanvas.log("\u4e0d\u53ef\u5347\u7ea7");
                                                    break;
                                                }
                                                upgraded = 1;
                                                BattleScene.instance.armies[1].upgradeStates[slot] = 1;
                                                break;
                                            }
                                            case 9:
                                            {
                                                // Weapon tiers chain through entries 7, 9 and 11
                                                // (weaponLevel 0 to 1 to 2 to 3), and armor tiers
                                                // through 8, 10 and 12. Tier 2 needs baseLevel above
                                                // 1. A level below the tier's start shows one
                                                // message and a level already past it shows another.
                                                if (BattleScene.instance.armies[1].weaponLevel == 1)
                                                {
                                                    if (BattleScene.instance.armies[1].baseLevel > 1)
                                                    {
                                                        BattleScene.instance.armies[1].weaponLevel = 2;
                                                        upgraded = 1;
                                                        BattleScene.instance.armies[1].upgradeStates[slot] = 1;
                                                    }
                                                    else
                                                    {
                                                        GameCanvas.showMessage("\u57fa\u5730\u7b49\u7ea7\u592a\u4f4e");
                                                        GameCanvas.log("\u57fa\u5730\u7b49\u7ea7\u592a\u4f4e");
                                                    }
                                                    break;
                                                }
                                                if (BattleScene.instance.armies[1].weaponLevel < 1)
                                                {
                                                    GameCanvas.showMessage("\u4e0d\u53ef\u5347\u7ea7");
                                                    GameCanvas.log("\u4e0d\u53ef\u5347\u7ea7");
                                                    break;
                                                }
                                                GameCanvas.showMessage("\u5df2\u5347\u7ea7");
                                                GameCanvas.log("\u5df2\u5347\u7ea7");
                                                break;
                                            }
                                            case 10:
                                            {
                                                if (BattleScene.instance.armies[1].armorLevel == 1)
                                                {
                                                    if (BattleScene.instance.armies[1].baseLevel > 1)
                                                    {
                                                        BattleScene.instance.armies[1].armorLevel = 2;
                                                        upgraded = 1;
                                                        BattleScene.instance.armies[1].upgradeStates[slot] = 1;
                                                    }
                                                    else
                                                    {
                                                        GameCanvas.showMessage("\u57fa\u5730\u7b49\u7ea7\u592a\u4f4e");
                                                        GameCanvas.log("\u57fa\u5730\u7b49\u7ea7\u592a\u4f4e");
                                                    }
                                                    break;
                                                }
                                                if (BattleScene.instance.armies[1].armorLevel < 1)
                                                {
                                                    GameCanvas.showMessage("\u4e0d\u53ef\u5347\u7ea7");
                                                    GameCanvas.log("\u4e0d\u53ef\u5347\u7ea7");
                                                    break;
                                                }
                                                GameCanvas.showMessage("\u5df2\u5347\u7ea7");
                                                GameCanvas.log("\u5df2\u5347\u7ea7");
                                                break;
                                            }
                                            case 11:
                                            {
                                                if (BattleScene.instance.armies[1].weaponLevel == 2)
                                                {
                                                    // Tier 3 needs baseLevel above 2, so it becomes
                                                    // possible only after the base has been raised
                                                    // twice.
                                                    if (BattleScene.instance.armies[1].baseLevel > 2)
                                                    {
                                                        BattleScene.instance.armies[1].weaponLevel = 3;
                                                        upgraded = 1;
                                                        BattleScene.instance.armies[1].upgradeStates[slot] = 1;
                                                    }
                                                    else
                                                    {
                                                        GameCanvas.showMessage("\u57fa\u5730\u7b49\u7ea7\u592a\u4f4e");
                                                        GameCanvas.log("\u57fa\u5730\u7b49\u7ea7\u592a\u4f4e");
                                                    }
                                                    break;
                                                }
                                                // For this tier, levels 0 and 1 are too low and 3 is
                                                // already done.
                                                if (BattleScene.instance.armies[1].weaponLevel < 3)
                                                {
                                                    GameCanvas.showMessage("\u4e0d\u53ef\u5347\u7ea7");
                                                    GameCanvas.log("\u4e0d\u53ef\u5347\u7ea7");
                                                    break;
                                                }
                                                GameCanvas.showMessage("\u5df2\u5347\u7ea7");
                                                GameCanvas.log("\u5df2\u5347\u7ea7");
                                                break;
                                            }
                                            case 12:
                                            {
                                                if (BattleScene.instance.armies[1].armorLevel == 2)
                                                {
                                                    if (BattleScene.instance.armies[1].baseLevel > 2)
                                                    {
                                                        BattleScene.instance.armies[1].armorLevel = 3;
                                                        upgraded = 1;
                                                        BattleScene.instance.armies[1].upgradeStates[slot] = 1;
                                                    }
                                                    else
                                                    {
                                                        GameCanvas.showMessage("\u57fa\u5730\u7b49\u7ea7\u592a\u4f4e");
                                                        GameCanvas.log("\u57fa\u5730\u7b49\u7ea7\u592a\u4f4e");
                                                    }
                                                    break;
                                                }
                                                if (BattleScene.instance.armies[1].armorLevel < 3)
                                                {
                                                    GameCanvas.showMessage("\u4e0d\u53ef\u5347\u7ea7");
                                                    GameCanvas.log("\u4e0d\u53ef\u5347\u7ea7");
                                                    break;
                                                }
                                                GameCanvas.showMessage("\u5df2\u5347\u7ea7");
                                                GameCanvas.log("\u5df2\u5347\u7ea7");
                                                break;
                                            }
                                            case 7:
                                            {
                                                // The first tiers have no base level requirement and
                                                // only need the level to still be 0.
                                                if (BattleScene.instance.armies[1].weaponLevel == 0)
                                                {
                                                    BattleScene.instance.armies[1].weaponLevel = 1;
                                                    upgraded = 1;
                                                    BattleScene.instance.armies[1].upgradeStates[slot] = 1;
                                                    break;
                                                }
                                                GameCanvas.showMessage("\u5df2\u5347\u7ea7");
                                                GameCanvas.log("\u5df2\u5347\u7ea7");
                                                break;
                                            }
                                            case 8:
                                            {
                                                if (BattleScene.instance.armies[1].armorLevel == 0)
                                                {
                                                    BattleScene.instance.armies[1].armorLevel = 1;
                                                    upgraded = 1;
                                                    BattleScene.instance.armies[1].upgradeStates[slot] = 1;
                                                    break;
                                                }
                                                GameCanvas.showMessage("\u5df2\u5347\u7ea7");
                                                GameCanvas.log("\u5df2\u5347\u7ea7");
                                                break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        GameCanvas.showMessage("\u94c1\u5320\u94fa\u672a\u5efa\u9020");
                                        GameCanvas.log("\u94c1\u5320\u94fa\u672a\u5efa\u9020");
                                    }
                                    // The cost is deducted only when a tier was applied; every
                                    // refused path leaves gold and wood unchanged.
                                    if (upgraded != 0)
                                    {
                                        BattleScene.instance.armies[1].gold -= BattleScene.instance.armies[1].upgradeCosts[slot][1];
                                        BattleScene.instance.armies[1].wood -= BattleScene.instance.armies[1].upgradeCosts[slot][2];
                                        GameCanvas.showMessage("\u5347\u7ea7\u6210\u529f");
                                        GameCanvas.log("\u5347\u7ea7\u6210\u529f");
                                    }
                                }
                                else
                                {
                                    GameCanvas.showMessage("\u5df2\u5347\u7ea7");
                                    GameCanvas.log("\u5df2\u5347\u7ea7");
                                }
                            }
                            else
                            {
                                GameCanvas.showMessage("\u6728\u6750\u4e0d\u8db3");
                                GameCanvas.log("\u6728\u6750\u4e0d\u8db3");
                            }
                        }
                        else
                        {
                            GameCanvas.showMessage("\u91d1\u94b1\u4e0d\u8db3");
                            GameCanvas.log("\u91d1\u94b1\u4e0d\u8db3");
                        }
                        // Flags are recomputed only after a successful upgrade.
                        if (upgraded != 0)
                        {
                            this.refreshAvailability();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Clears the canvas's keyAction once this frame's key has been handled.
        GameCanvas.instance.keyAction = 0;
    }

    /**
     * Draws layout[24] train rows. Each row has an icon column from images[0], chosen by entry and
     * row-shifted by availability, and three cost icons with numbers. The row geometry uses
     * layout[25] to [27], and the cost geometry uses layout[32] to [34].
     */
    private void drawTrainList(final Graphics graphics)
    {
        int row = 0;
        while (row < BaseMenu.layout[24])
        {
            if (this.rowIndex % BaseMenu.layout[24] == row)
            {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16711680);
                graphics.drawRect(2, BaseMenu.layout[20] + row * BaseMenu.layout[21] - 1, 123, BaseMenu.layout[17] + 1);
            }
            if (BattleScene.instance.armies[1].canTrain[this.scrollOffset + row])
            {
                graphics.setClip(BaseMenu.layout[25], BaseMenu.layout[26] + row * BaseMenu.layout[27], BaseMenu.layout[22], BaseMenu.layout[23]);
                graphics.drawImage(this.images[0], BaseMenu.layout[25] - (this.scrollOffset + row) * BaseMenu.layout[22], BaseMenu.layout[26] + row * BaseMenu.layout[27], 20);
            }
            else
            {
                graphics.setClip(BaseMenu.layout[25], BaseMenu.layout[26] + row * BaseMenu.layout[27], BaseMenu.layout[22], BaseMenu.layout[23]);
                graphics.drawImage(this.images[0], BaseMenu.layout[25] - (this.scrollOffset + row) * BaseMenu.layout[22], BaseMenu.layout[26] + row * BaseMenu.layout[27] - BaseMenu.layout[23], 20);
            }
            graphics.setClip(BaseMenu.layout[32], BaseMenu.layout[33] + row * BaseMenu.layout[27], BaseMenu.layout[28], BaseMenu.layout[29]);
            graphics.drawImage(this.images[8], BaseMenu.layout[32], BaseMenu.layout[33] + row * BaseMenu.layout[27], 20);
            graphics.setClip(BaseMenu.layout[32], BaseMenu.layout[33] + BaseMenu.layout[34] + row * BaseMenu.layout[27], BaseMenu.layout[28], BaseMenu.layout[29]);
            graphics.drawImage(this.images[8], BaseMenu.layout[32] - BaseMenu.layout[28], BaseMenu.layout[33] + BaseMenu.layout[34] + row * BaseMenu.layout[27], 20);
            // The third icon shows images[8] column 2 and sits 2 * layout[34] pixels below the
            // first.
            graphics.setClip(BaseMenu.layout[32], BaseMenu.layout[33] + 2 * BaseMenu.layout[34] + row * BaseMenu.layout[27], BaseMenu.layout[28], BaseMenu.layout[29]);
            graphics.drawImage(this.images[8], BaseMenu.layout[32] - 2 * BaseMenu.layout[28], BaseMenu.layout[33] + 2 * BaseMenu.layout[34] + row * BaseMenu.layout[27], 20);
            // Entries below 7 show trainCosts columns 2 to 4. Entries 7 and up show the revive
            // gold, revive wood and population of units[entry - 6]. These are the same values the
            // confirm branch checks and charges.
            if (this.scrollOffset + row < 7)
            {
                BattleScene.instance.drawNumber(graphics, BattleScene.instance.armies[1].trainCosts[this.scrollOffset + row][2], 0, BaseMenu.layout[32] + BaseMenu.layout[30], BaseMenu.layout[33] + row * BaseMenu.layout[27] + BaseMenu.layout[31]);
                BattleScene.instance.drawNumber(graphics, BattleScene.instance.armies[1].trainCosts[this.scrollOffset + row][3], 0, BaseMenu.layout[32] + BaseMenu.layout[30], BaseMenu.layout[33] + row * BaseMenu.layout[27] + BaseMenu.layout[34] + BaseMenu.layout[31]);
                BattleScene.instance.drawNumber(graphics, BattleScene.instance.armies[1].trainCosts[this.scrollOffset + row][4], 0, BaseMenu.layout[32] + BaseMenu.layout[30], BaseMenu.layout[33] + row * BaseMenu.layout[27] + 2 * BaseMenu.layout[34] + BaseMenu.layout[31]);
            }
            else
            {
                BattleScene.instance.drawNumber(graphics, BattleScene.instance.units[this.scrollOffset + row - 6].reviveGold, 0, BaseMenu.layout[32] + BaseMenu.layout[30], BaseMenu.layout[33] + row * BaseMenu.layout[27] + BaseMenu.layout[31]);
                BattleScene.instance.drawNumber(graphics, BattleScene.instance.units[this.scrollOffset + row - 6].reviveWood, 0, BaseMenu.layout[32] + BaseMenu.layout[30], BaseMenu.layout[33] + row * BaseMenu.layout[27] + BaseMenu.layout[34] + BaseMenu.layout[31]);
                BattleScene.instance.drawNumber(graphics, BattleScene.instance.units[this.scrollOffset + row - 6].population, 0, BaseMenu.layout[32] + BaseMenu.layout[30], BaseMenu.layout[33] + row * BaseMenu.layout[27] + 2 * BaseMenu.layout[34] + BaseMenu.layout[31]);
            }
            ++row;
        }
    }

    /**
     * Draws layout[18] upgrade rows. Each row has a name, a done marker and two cost icons with
     * upgradeCosts columns 1 and 2.
     */
    private void drawUpgradeList(final Graphics graphics)
    {
        int row = 0;
        while (row < BaseMenu.layout[18])
        {
            if (this.rowIndex % BaseMenu.layout[18] == row)
            {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16711680);
                graphics.drawRect(2, BaseMenu.layout[20] + row * BaseMenu.layout[21] - 1, 123, BaseMenu.layout[17] + 1);
            }
            String name = null;
            // Entries 7 to 12 have fixed names. Any other entry looks up choiceLabels at
            // upgradeCosts column 0 minus 1, so that column counts from 1.
            switch (this.scrollOffset + row)
            {
                default:
                {
                    name = BattleScene.instance.choiceLabels[BattleScene.instance.armies[1].upgradeCosts[this.scrollOffset + row][0] - 1];
                    break;
                }
                case 7:
                {
                    name = "\u94dc\u5251\u672f";
                    break;
                }
                case 8:
                {
                    name = "\u94dc\u7532\u672f";
                    break;
                }
                case 9:
                {
                    name = "\u94c1\u5251\u672f";
                    break;
                }
                case 10:
                {
                    name = "\u94c1\u7532\u672f";
                    break;
                }
                case 11:
                {
                    name = "\u94a2\u5251\u672f";
                    break;
                }
                case 12:
                {
                    name = "\u94a2\u7532\u672f";
                    break;
                }
            }
            // The done marker is printed 60 pixels right of the name once upgradeStates is 1.
            if (BattleScene.instance.armies[1].upgradeStates[this.scrollOffset + row] == 1)
            {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16777215);
                graphics.drawString("\u5b8c\u6bd5", BaseMenu.layout[19] + 60, BaseMenu.layout[20] + row * BaseMenu.layout[21], 20);
            }
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.drawString(name, BaseMenu.layout[19], BaseMenu.layout[20] + row * BaseMenu.layout[21], 20);
            graphics.setClip(BaseMenu.layout[35], BaseMenu.layout[36] + row * BaseMenu.layout[21], BaseMenu.layout[28], BaseMenu.layout[29]);
            graphics.drawImage(this.images[8], BaseMenu.layout[35], BaseMenu.layout[36] + row * BaseMenu.layout[21], 20);
            // The numbers are the gold and wood the confirm branch compares and deducts.
            BattleScene.instance.drawNumber(graphics, BattleScene.instance.armies[1].upgradeCosts[this.scrollOffset + row][1], 0, BaseMenu.layout[35] + BaseMenu.layout[30], BaseMenu.layout[36] + row * BaseMenu.layout[21] + BaseMenu.layout[31]);
            graphics.setClip(BaseMenu.layout[35], BaseMenu.layout[36] + BaseMenu.layout[37] + row * BaseMenu.layout[21], BaseMenu.layout[28], BaseMenu.layout[29]);
            graphics.drawImage(this.images[8], BaseMenu.layout[35] - BaseMenu.layout[28], BaseMenu.layout[36] + BaseMenu.layout[37] + row * BaseMenu.layout[21], 20);
            BattleScene.instance.drawNumber(graphics, BattleScene.instance.armies[1].upgradeCosts[this.scrollOffset + row][2], 0, BaseMenu.layout[35] + BaseMenu.layout[30], BaseMenu.layout[36] + row * BaseMenu.layout[21] + BaseMenu.layout[37] + BaseMenu.layout[31]);
            ++row;
        }
    }

    /**
     * Each shop row shows the name from itemNames at the item id in shopItems column 0, with its
     * gold and wood costs from columns 1 and 2.
     */
    private void drawShopList(final Graphics graphics)
    {
        int row = 0;
        while (row < BaseMenu.layout[18])
        {
            if (this.rowIndex % BaseMenu.layout[18] == row)
            {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16711680);
                graphics.drawRect(2, BaseMenu.layout[20] + row * BaseMenu.layout[21] - 1, 123, BaseMenu.layout[17] + 1);
            }
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.drawString(BattleScene.instance.itemNames[BattleScene.instance.armies[1].shopItems[this.scrollOffset + row][0]], BaseMenu.layout[19], BaseMenu.layout[20] + row * BaseMenu.layout[21], 20);
            graphics.setClip(BaseMenu.layout[35], BaseMenu.layout[36] + row * BaseMenu.layout[21], BaseMenu.layout[28], BaseMenu.layout[29]);
            graphics.drawImage(this.images[8], BaseMenu.layout[35], BaseMenu.layout[36] + row * BaseMenu.layout[21], 20);
            BattleScene.instance.drawNumber(graphics, BattleScene.instance.armies[1].shopItems[this.scrollOffset + row][1], 0, BaseMenu.layout[35] + BaseMenu.layout[30], BaseMenu.layout[36] + row * BaseMenu.layout[21] + BaseMenu.layout[31]);
            graphics.setClip(BaseMenu.layout[35], BaseMenu.layout[36] + BaseMenu.layout[37] + row * BaseMenu.layout[21], BaseMenu.layout[28], BaseMenu.layout[29]);
            graphics.drawImage(this.images[8], BaseMenu.layout[35] - BaseMenu.layout[28], BaseMenu.layout[36] + BaseMenu.layout[37] + row * BaseMenu.layout[21], 20);
            BattleScene.instance.drawNumber(graphics, BattleScene.instance.armies[1].shopItems[this.scrollOffset + row][2], 0, BaseMenu.layout[35] + BaseMenu.layout[30], BaseMenu.layout[36] + row * BaseMenu.layout[21] + BaseMenu.layout[37] + BaseMenu.layout[31]);
            ++row;
        }
    }

    /**
     * Draws descLines 15 pixels apart inside the clip box at layout[40] to [43], which is (5, 130)
     * sized 112x32. Each call then moves the text up one pixel.
     */
    private void drawDescription(final Graphics graphics)
    {
        graphics.setClip(BaseMenu.layout[40], BaseMenu.layout[41], BaseMenu.layout[42], BaseMenu.layout[43]);
        int line = 0;
        while (line < this.descLines.length)
        {
            final short lineY = (short)(BaseMenu.layout[41] + this.scrollY + line * 15);
            graphics.setColor(16777215);
            graphics.drawString(this.descLines[line], BaseMenu.layout[40], lineY, 20);
            ++line;
        }
        // Scroll the text upwards and restart from the bottom once it has scrolled out
        if (this.scrollY > -1 * (this.descLines.length * 15))
        {
            --this.scrollY;
        }
        else
        {
            // Example: with 3 lines the text scrolls until scrollY is -45 and then restarts at
            // layout[43] = 32, just below the top of the text area, so it scrolls back in from the
            // bottom.
            this.scrollY = (byte)BaseMenu.layout[43];
        }
    }

    /**
     * Buys shop entry slot for whichever of units 1 to 3 is nearest baseX, baseY. Gold and wood
     * are charged only when addSkill accepts the item. Each refusal shows and logs a message
     * matching its cause.
     */
    private void buyItem(final byte slot)
    {
        // Starting at 10 lets any unit within distance 9 win. nearestUnit stays -1 when no unit is
        // present.
        byte nearestDistance = 10;
        byte nearestUnit = -1;
        if (BattleScene.instance.armies[1].gold >= BattleScene.instance.armies[1].shopItems[slot][1])
        {
            if (BattleScene.instance.armies[1].wood >= BattleScene.instance.armies[1].shopItems[slot][2])
            {
                // Find the hero closest to the cursor
                for (byte unitIndex = 1; unitIndex < 4; ++unitIndex)
                {
                    if (BattleScene.instance.units[unitIndex] != null)
                    {
                        // Manhattan distance compares baseX with mapRow and baseY with mapCol. The
                        // strict < keeps the lower index on ties; for example, units at distances
                        // 5 and 3 select the second.
                        final byte distance = (byte)(Math.abs(BattleScene.instance.baseX - BattleScene.instance.units[unitIndex].mapRow) + Math.abs(BattleScene.instance.baseY - BattleScene.instance.units[unitIndex].mapCol));
                        if (distance < nearestDistance)
                        {
                            nearestDistance = distance;
                            nearestUnit = unitIndex;
                        }
                    }
                }
                // Only a unit within 4 steps can receive the item. When no unit is present,
                // nearestDistance is still 10, so this branch is skipped and -1 is never passed to
                // addSkill.
                if (nearestDistance <= 4)
                {
                    if (BattleScene.instance.addSkill(nearestUnit, (byte)BattleScene.instance.armies[1].shopItems[slot][0]))
                    {
                        BattleScene.instance.armies[1].gold -= BattleScene.instance.armies[1].shopItems[slot][1];
                        BattleScene.instance.armies[1].wood -= BattleScene.instance.armies[1].shopItems[slot][2];
                        GameCanvas.showMessage("\u8d2d\u4e70\u6210\u529f");
                        GameCanvas.log("\u8d2d\u4e70\u6210\u529f");
                        // The flags are refreshed because the purchase lowered gold and wood.
                        this.refreshAvailability();
                    }
                    else if (BattleScene.instance.bagCount != 6)
                    {
                        // When addSkill refuses, the long message is shown while bagCount is not 6
                        // and the short one when it is 6.
                        GameCanvas.showMessage("\u9053\u5177\u680f\u5df2\u6ee1,\u65e0\u6cd5\u83b7\u5f97\u7269\u54c1!\u8bf7\u5230\uff02\u7279\u6b8a\u670d\u52a1\uff02\u9009\u9879\u4e2d\u8d2d\u4e70\u80cc\u5305\u6269\u5145\u5b9d\u7269\u680f\u4f7f\u6240\u6709\u82f1\u96c4\u53ef\u4ee5\u643a\u5e26\u66f4\u591a\u7684\u7269\u54c1");
                        GameCanvas.log("\u9053\u5177\u5df2\u6ee1");
                    }
                    else
                    {
                        GameCanvas.showMessage("\u9053\u5177\u5df2\u6ee1");
                        GameCanvas.log("\u9053\u5177\u5df2\u6ee1");
                    }
                }
                else
                {
                    GameCanvas.showMessage("\u627e\u4e0d\u5230\u76ee\u6807");
                    GameCanvas.log("\u627e\u4e0d\u5230\u76ee\u6807");
                }
            }
            else
            {
                GameCanvas.showMessage("\u6728\u6750\u4e0d\u8db3");
                GameCanvas.log("\u6728\u6750\u4e0d\u8db3");
            }
        }
        else
        {
            GameCanvas.showMessage("\u91d1\u94b1\u4e0d\u8db3");
            GameCanvas.log("\u91d1\u94b1\u4e0d\u8db3");
        }
    }

    /**
     * Recomputes canBuild and canTrain for army 1 from base level, prerequisite buildings, gold
     * and wood. It also stores a refusal message per build slot in reasons. It runs at
     * construction and after each successful action, and needs reasons already allocated.
     */
    public final void refreshAvailability()
    {
        // Writes a fixed trace line to standard output on each call.
        System.out.println("isbuild");
        // Entry 7, the base upgrade, is open only below level 3 and only when
        // baseUpgradeCosts[baseLevel - 1] fits the army's gold and wood. At level 3, reasons[7]
        // keeps its old value; render handles that case with its own message.
        BattleScene.instance.armies[1].canBuild[7] = false;
        if (BattleScene.instance.armies[1].baseLevel < 3)
        {
            if (BattleScene.instance.armies[1].baseUpgradeCosts[BattleScene.instance.armies[1].baseLevel - 1][0] <= BattleScene.instance.armies[1].gold)
            {
                if (BattleScene.instance.armies[1].baseUpgradeCosts[BattleScene.instance.armies[1].baseLevel - 1][1] <= BattleScene.instance.armies[1].wood)
                {
                    BattleScene.instance.armies[1].canBuild[7] = true;
                }
                else
                {
                    this.reasons[7] = "\u6728\u6750\u4e0d\u8db3";
                }
            }
            else
            {
                this.reasons[7] = "\u91d1\u94b1\u4e0d\u8db3";
            }
        }
        int slot = 0;
        while (slot < 7)
        {
            // Both flags start false on each pass, so an entry that was open before but is now
            // unaffordable or locked is closed again.
            BattleScene.instance.armies[1].canBuild[slot] = false;
            BattleScene.instance.armies[1].canTrain[slot] = false;
            // trainCosts column 0 is the minimum base level and column 1 a prerequisite build
            // slot; the value trainCosts.length means there is no prerequisite. Gold, wood and
            // population are not tested here; the confirm branch tests them.
            if (BattleScene.instance.armies[1].trainCosts[slot][0] <= BattleScene.instance.armies[1].baseLevel)
            {
                if (BattleScene.instance.armies[1].trainCosts[slot][1] != BattleScene.instance.armies[1].trainCosts.length && BattleScene.instance.armies[1].buildStates[BattleScene.instance.armies[1].trainCosts[slot][1]] == 0)
                {
                    this.reasons[slot] = "\u5efa\u9020\u6761\u4ef6\u4e0d\u6ee1\u8db3";
                }
                else
                {
                    BattleScene.instance.armies[1].canTrain[slot] = true;
                }
            }
            else
            {
                this.reasons[slot] = "\u57fa\u5730\u7b49\u7ea7\u592a\u4f4e";
            }
            // buildCosts uses the same layout: level, prerequisite (buildCosts.length meaning
            // none), gold, wood. This check runs after the train check and writes the same reasons
            // entry, so its failure message replaces any training one. When it succeeds, the
            // training message stays.
            if (BattleScene.instance.armies[1].buildCosts[slot][0] <= BattleScene.instance.armies[1].baseLevel)
            {
                if (BattleScene.instance.armies[1].buildCosts[slot][1] != BattleScene.instance.armies[1].buildCosts.length && BattleScene.instance.armies[1].buildStates[BattleScene.instance.armies[1].buildCosts[slot][1]] == 0)
                {
                    this.reasons[slot] = "\u5efa\u9020\u6761\u4ef6\u4e0d\u6ee1\u8db3";
                }
                else if (BattleScene.instance.armies[1].buildCosts[slot][2] <= BattleScene.instance.armies[1].gold)
                {
                    if (BattleScene.instance.armies[1].buildCosts[slot][3] <= BattleScene.instance.armies[1].wood)
                    {
                        BattleScene.instance.armies[1].canBuild[slot] = true;
                    }
                    else
                    {
                        this.reasons[slot] = "\u6728\u6750\u4e0d\u8db3";
                    }
                }
                else
                {
                    this.reasons[slot] = "\u91d1\u94b1\u4e0d\u8db3";
                }
            }
            else
            {
                this.reasons[slot] = "\u57fa\u5730\u7b49\u7ea7\u592a\u4f4e";
            }
            // Built slots are forced selectable so that confirming one reaches the already-built
            // branch in render instead of a refusal reason.
            if (BattleScene.instance.armies[1].buildStates[slot] == 1 && slot != 7)
            {
                BattleScene.instance.armies[1].canBuild[slot] = true;
                this.reasons[slot] = "\u5efa\u7b51\u5df2\u5efa\u9020";
            }
            ++slot;
        }
        // The base level caps how many of units 1 to 3 can be out. Below the cap, each of entries
        // 7 to 9 opens if its unit is not on the field; at or above it, all three close. For
        // example, baseLevel 2 with one unit out leaves the other two open.
        if (BattleScene.instance.armies[1].heroesOnField < BattleScene.instance.armies[1].baseLevel)
        {
            if (BattleScene.instance.units[1].onField)
            {
                BattleScene.instance.armies[1].canTrain[7] = false;
            }
            else
            {
                BattleScene.instance.armies[1].canTrain[7] = true;
            }
            if (BattleScene.instance.units[2].onField)
            {
                BattleScene.instance.armies[1].canTrain[8] = false;
            }
            else
            {
                BattleScene.instance.armies[1].canTrain[8] = true;
            }
            if (BattleScene.instance.units[3].onField)
            {
                BattleScene.instance.armies[1].canTrain[9] = false;
            }
            else
            {
                BattleScene.instance.armies[1].canTrain[9] = true;
            }
        }
        else
        {
            BattleScene.instance.armies[1].canTrain[7] = false;
            BattleScene.instance.armies[1].canTrain[8] = false;
            BattleScene.instance.armies[1].canTrain[9] = false;
        }
    }

    static {
        // Fills the 44-entry layout table. Entries left unset, such as index 6 (tab 0's sheet
        // column), stay 0.
        final short[] values = new short[44];
        // Indices 0 and 1 are the y positions of the images[2] and images[7] overlays.
        values[0] = 121;
        values[1] = 16;
        // Indices 2 and 3 are the tab clip width and height; indices 4 to 15 hold x, y and sheet
        // column for tabs 0 to 3 in turn.
        values[2] = 31;
        values[3] = 31;
        values[4] = 1;
        values[5] = 17;
        values[7] = 17;
        values[8] = 17;
        values[9] = 62;
        values[10] = 31;
        values[11] = 17;
        values[12] = 31;
        values[13] = 46;
        values[14] = 17;
        values[15] = 93;
        values[16] = 31;
        // Indices 16 to 21 set the build, shop and upgrade lists: icon width and height 31, 2
        // rows, icon x 5, first row y 58 and row step 32.
        values[17] = 31;
        values[18] = 2;
        values[19] = 5;
        values[20] = 58;
        values[21] = 32;
        values[22] = 31;
        // Indices 22 to 27 hold the same set for the train list.
        values[23] = 31;
        values[24] = 2;
        values[25] = 5;
        values[26] = 58;
        values[27] = 32;
        // Indices 28 to 31 are the cost icon width and height and the number offset of 30 and 2
        // from each icon.
        values[28] = 15;
        values[29] = 10;
        values[30] = 30;
        values[31] = 2;
        // Indices 32 to 34 give the train list's cost column x, y and spacing; indices 35 to 37 do
        // the same for the other lists.
        values[32] = 92;
        values[33] = 58;
        values[34] = 10;
        values[35] = 92;
        values[36] = 60;
        values[37] = 15;
        // Indices 38 and 39 place the selected tab's caption.
        values[38] = 92;
        values[39] = 17;
        // Indices 40 to 43 are the description box x, y, width and height; its height also sets
        // where scrolling restarts.
        values[40] = 5;
        values[41] = 130;
        values[42] = 112;
        values[43] = 32;
        layout = values;
    }
}
