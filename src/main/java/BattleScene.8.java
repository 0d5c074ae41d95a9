import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class BattleScene {

    static BattleScene instance;

    private byte subState;
    private byte[] zoneBytes;

    private int[] counts;

    byte chapter;
    byte turnCount;

    public static byte mode;

    private Player bgm;

    private ActionData[] events;
    private byte[] byteData;
    private byte eventIndex;

    private String[] skillNames;
    String[] dialogB;
    private String[] descLines;
    String[] itemNames;
    private String[] choiceLabels;

    byte phase2;
    byte damageShown;

    private byte menuCursor;
    private byte animPhase;

    private short[] itemIds;
    private Image[] icons;
    private byte activeUnitIndex;

    private byte activeUnit;
    private byte activeIndex;

    MonsterData[] units;
    BattleData[] armies;

    private boolean eventTriggered;
    private byte speakerIndex;

    private String[] messages;
    private String[] pageLines;
    private byte tileWidth;
    private byte tileHeight;
    private short originRow;
    private short originCol;
    private short offsetX;
    private short offsetY;
    private byte actionType;
    private byte actionState;
    private byte actionResult;

    private Image levelUpImage;
    private Image cursorImage2;
    private boolean allowPass;
    private boolean enemiesCleared;

    private boolean confirmOpen;
    private String confirmText;
    private byte choiceCursor;
    private byte confirmAction;
    private short levelUpFlag;

    private byte animStep2;
    private byte[] itemSlots;

    private short animFrame2;
    private byte dialogLine;
    private short chapterSlide;

    private byte panelY;
    boolean dirty;
    private byte firstEnemySlot;

    private static short[] layoutCoords;

    public byte resultCode;
    public byte resultValue;

    // Returns the index of the first event whose trigger condition holds, or -1.
    private byte findTriggeredEvent() {
        byte i;
        GameCanvas.log("＊＊＊监测回合 " + (this.turnCount - 1) + " 的所有攻击事件＊＊＊");
        for (i = 0; i < this.events.length; i++) {
            try {
                if (this.events[i] != null) {
                    switch (this.events[i].type) {
                        case 2:
                            // proximity trigger: a party unit (slots 1..3) within range of the event point
                            if (this.events[i].param != 0) {
                                if (this.turnCount <= this.events[i].param) {
                                    for (int slot = 1; slot < 4; slot++) {
                                        if (this.units[slot] != null) {
                                            if (Math.abs(this.units[slot].rank - this.events[i].x) + Math.abs(this.units[slot].flag - this.events[i].y) <= this.events[i].depth) {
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
                                    if (Math.abs(this.units[slot].rank - this.events[i].x) + Math.abs(this.units[slot].flag - this.events[i].y) <= this.events[i].depth) {
                                        return i;
                                    }
                                }
                            }
                            break;
                        case 3:
                            if (this.events[i].flagB != 0) {
                                if (this.units[this.events[i].flagA].minLevel == this.units[this.events[i].flagA].exp) {
                                    break;
                                }
                                return i;
                            } else if (this.events[i].flagA < 4 && !this.units[this.events[i].flagA].dead) {
                                return i;
                            } else if (this.units[this.events[i].flagA] == null) {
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

    private void clearEvent(byte index) {
        if (this.events[index] != null) {
            this.events[index] = null;
            this.byteData[index] = 0;
        }
    }

    private boolean drawCellEffect(Graphics graphics, byte row, byte col, SpriteSheet sprite) {
        boolean done = false;
        if (moveTowardTarget((short) ((col * 28) + 14), (short) ((row * 28) + 14))) {
            short px = (short) (((col - this.originCol) * this.tileWidth) + this.offsetX + 20);
            short py = (short) (((row - this.originRow) * this.tileHeight) + this.offsetY);
            graphics.setClip(0, 0, 128, 160);
            this.animFrame2 = sprite.drawFrame(graphics, (byte) 0, this.animFrame2, (short) (px - 6), (short) (py + 28));
            if (this.animFrame2 == 0) {
                done = true;
            }
        }
        return done;
    }

    private void advanceDialog(byte idx) {
        this.dialogLine = (byte) 0;
        if (this.animStep2 < this.events[idx].pairs.length) {
            this.speakerIndex = (byte) (this.events[idx].pairs[this.animStep2][0] - 1);
            // narration (no speaker) gets the wider text column
            if (this.speakerIndex == (byte) -1) {
                this.pageLines = GameCanvas.wrapText(this.messages[this.events[idx].pairs[this.animStep2][1]], 96);
            } else {
                this.pageLines = GameCanvas.wrapText(this.messages[this.events[idx].pairs[this.animStep2][1]], 64);
            }
            this.messages[this.events[idx].pairs[this.animStep2][1]] = null;
            return;
        }
        this.events[this.eventIndex].pairs = null;
        this.pageLines = null;
        this.animStep2 = (byte) 0;
        this.eventTriggered = false;
        GameCanvas.log("回合 " + (this.turnCount - 1) + " 进入 " + (this.eventIndex + 1) + " 号事件");
        setPhase((byte) 10);
        System.gc();
    }

    private void drawDialogList(Graphics graphics, byte key) {
        int row = 0;
        while (row < 3) {
            short x = (short) 0;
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
        short row2;
        int i;
        if (this.speakerIndex == (byte) -1) {
            row2 = this.dialogLine;
            while (true) {
                int row3 = row2;
                if (row3 >= this.dialogLine + 3) {
                    break;
                }
                if (row3 < this.pageLines.length) {
                    graphics.drawString(this.pageLines[row3], 8, layoutCoords[61] + ((row3 - this.dialogLine) << 4), 20);
                }
                row2 = (short) (row3 + 1);
            }
        } else {
            row2 = this.dialogLine;
            while (true) {
                i = row2;
                if (i >= this.dialogLine + 3) {
                    break;
                }
                if (i < this.pageLines.length) {
                    graphics.drawString(this.pageLines[i], layoutCoords[60], layoutCoords[61] + ((i - this.dialogLine) << 4), 20);
                }
                row2 = (short) (i + 1);
            }
            graphics.setColor(15383808);
            graphics.drawString(this.choiceLabels[this.speakerIndex], 32, layoutCoords[61] + 32, 17);
            // portrait cell in the 3-column face sheet
            short sx;
            short sal;
            if (this.speakerIndex > (byte) 4) {
                sx = (short) ((byte) (((byte) ((this.speakerIndex - 10) - 1)) % 3) << 5);
                sal = (short) ((byte) (((byte) ((this.speakerIndex - 10) - 1)) / 3) << 5);
            } else {
                sx = (short) ((byte) (this.speakerIndex % 3) << 5);
                sal = (short) ((byte) (this.speakerIndex / 3) << 5);
            }
            graphics.setClip(16, layoutCoords[61], 32, 32);
            graphics.drawImage(this.icons[14], (16 - sx), (short) (layoutCoords[61] - sal), 20);
        }
        switch (key) {
            case 2:
            case 5:
                this.dialogLine = (byte) (this.dialogLine + 3);
                GameCanvas.instance.keyAction = (byte) 0;
                if (this.dialogLine >= this.pageLines.length) {
                    this.animStep2 = (byte) (this.animStep2 + 1);
                    advanceDialog(this.eventIndex);
                    return;
                }
                return;
            default:
        }
    }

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
        if (this.choiceCursor == (byte) 0) {
            graphics.drawString("是", 24, 80, 17);
        } else {
            graphics.drawString("否", 104, 80, 17);
        }
        switch (key) {
            case 5:
            case 21:
                switch (this.choiceCursor) {
                    case 0:
                        switch (this.confirmAction) {
                            case 0:
                                runTurnPhase((byte) 1);
                                this.subState = (byte) 0;
                                this.chapterSlide = (short) 0;
                                this.firstEnemySlot = (byte) 0;
                                for (int slot = 15; slot < 35; slot++) {
                                    if (this.units[slot] != null) {
                                        this.firstEnemySlot = (byte) slot;
                                        this.menuCursor = (byte) 0;
                                        this.allowPass = false;
                                        setPhase((byte) 12);
                                        break;
                                    } else if (slot == 34) {
                                        this.enemiesCleared = true;
                                        this.chapterSlide = (short) 0;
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
                                    }
                                } catch (MediaException e) {
                                    e.printStackTrace();
                                }
                                GameCanvas.instance.goToState((byte) 7);
                                break;
                        }
                        this.confirmAction = (byte) 0;
                        this.menuCursor = 0;
                    case 1:
                        this.confirmOpen = false;
                        break;
                }
                this.choiceCursor = (byte) 0;
                GameCanvas.instance.keyAction = (byte) 0;
                return;
            case 3:
                this.choiceCursor = (byte) 0;
                return;
            case 4:
                this.choiceCursor = (byte) 1;
                return;
            default:
        }
    }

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
        if (this.choiceCursor == (byte) 0) {
            graphics.drawString("使用", 24, 64, 17);
        } else {
            graphics.drawString("丢弃", 104, 64, 17);
        }
        switch (key) {
            case 3:
                this.choiceCursor = (byte) 0;
                return;
            case 4:
                this.choiceCursor = (byte) 1;
                return;
            case 5:
            case 21:
                switch (this.choiceCursor) {
                    case 0:
                        boolean success = false;
                        byte unit = this.activeUnit;
                        byte slot = (byte) (this.itemSlots[this.animPhase] - 1);
                        byte who = unit;
                        byte idx = slot;
                        switch (this.units[who].weights[idx]) {
                            case 70:
                                // level-up item
                                if (this.units[who].state < 14) {
                                    this.units[who].timer = this.counts[this.units[who].state] - this.counts[this.units[who].state - 1];
                                    this.levelUpImage = ImageLoader.loadResourceImage("lvup");
                                    this.cursorImage2 = ImageLoader.loadResourceImage("lvup2");
                                    this.activeIndex = who;
                                    this.levelUpFlag = (short) 1;
                                    levelUpUnit(who);
                                    if (this.units[this.activeIndex].parts[0][1] < this.units[this.activeIndex].parts[0][2]) {
                                        this.descLines = GameCanvas.wrapText(this.skillNames[this.units[this.activeIndex].parts[0][0] + this.units[this.activeIndex].parts[0][1]], 128 - layoutCoords[42]);
                                    } else {
                                        this.descLines = GameCanvas.wrapText(this.skillNames[(this.units[this.activeIndex].parts[0][0] + this.units[this.activeIndex].parts[0][1]) - 1], 128 - layoutCoords[42]);
                                    }
                                    this.panelY = (byte) ((160 - layoutCoords[43]) >> 1);
                                    attackUnit(who, idx);
                                    this.actionResult = (byte) 7;
                                    success = true;
                                    break;
                                } else {
                                    success = false;
                                    break;
                                }
                            default:
                                if (this.units[who].weights[idx] != -1 && this.units[who].petData[idx].kind == 1) {
                                    this.units[who].hpMax += this.units[who].petData[idx].fire;
                                    this.units[who].atkMax += this.units[who].petData[idx].light;
                                    this.units[who].mpMax += this.units[who].petData[idx].water;
                                    if (this.units[who].minLevel + this.units[who].petData[idx].defense <= this.units[who].exp) {
                                        this.units[who].minLevel += this.units[who].petData[idx].defense;
                                    } else {
                                        this.units[who].minLevel = this.units[who].exp;
                                    }
                                    if (this.units[who].maxLevel + this.units[who].petData[idx].speed <= this.units[who].gold) {
                                        this.units[who].maxLevel += this.units[who].petData[idx].speed;
                                    } else {
                                        this.units[who].maxLevel = this.units[who].gold;
                                    }
                                    attackUnit(who, idx);
                                    this.actionResult = (byte) 0;
                                    success = true;
                                    break;
                                }
                                success = false;
                                break;
                        }
                        if (success) {
                            this.actionState = (byte) 1;
                            this.actionType = (byte) 6;
                            setPhase((byte) 9);
                        } else {
                            GameCanvas.showMessage("无法使用");
                            GameCanvas.log("无法使用");
                        }
                        this.choiceCursor = (byte) 0;
                        return;
                    case 1:
                        attackUnit(this.activeUnit, (byte) (this.itemSlots[this.animPhase] - 1));
                        this.actionState = (byte) 1;
                        this.actionResult = (byte) 0;
                        this.actionType = (byte) 6;
                        setPhase((byte) 9);
                        this.choiceCursor = (byte) 0;
                        return;
                    default:
                        return;
                }
            case 22:
                this.choiceCursor = (byte) 0;
                setPhase((byte) 5);
                return;
            default:
        }
    }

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
                this.eventIndex = findFreeSlot((byte) (this.turnCount - 1));
                if (this.eventIndex > -1) {
                    this.animStep2 = (byte) 0;
                    this.activeUnitIndex = (byte) 0;
                    GameCanvas.log("回合 " + (this.turnCount - 1) + " 进入 " + (this.eventIndex + 1) + " 号事件");
                    setPhase((byte) 10);
                } else {
                    setPhase((byte) 0);
                }
                this.chapterSlide = (short) 0;
            }
        }
    }
}
