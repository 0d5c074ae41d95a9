import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BattleScene {
    public byte cursorRow;
    public byte bagCount;
    public static byte difficulty;
    public static byte mode;

    byte chapter;
    byte turnCount;
    String[] dialogB;
    String[] dialogD;
    String[] itemNames;
    BattleData[] armies;
    MonsterData[] units;

    private SpriteSheet[] animations;
    private SpriteSheet[] effectAnims;
    private SpriteSheet[] deadAnims; // 倒地动画
    private SpriteSheet fxPlayer;
    private Image backdrop; // 背景图
    private boolean dirty;
    private String[] dialogLines;
    private String[] skillNames;
    private String[] descLines;
    private String[] messages;
    private Image blockImage;
    private Image[] unitImages; // 人物图片
    private ActionData[] events;
    private byte eventIndex; // 事件指针
    private byte[] byteData; // 记录事件状态
    private int camOffsetX, camOffsetY; // 摄像头位置
    private short menuX, menuTop;
    private short scrollOffset;
    private short chapterSlide;
    private short[] eventValues;
    private int[] counts;
    private byte[][] tileGrid; // 背景图索引
    private byte[][] fogGrid; // 迷雾
    private byte[][] rangeGrid; // 范围
    private byte[][] blockGrid;
    private short mapWidth, mapHeight;
    private short gridCols, gridRows;
    private SpriteSheet2 canvas;
    private byte tileWidth, tileHeight;
    private Image[] icons;
    private Image[] tileImages; // 背景图片
    private short offsetX, offsetY;
    private short originCol, originRow;
    private Image fogImage;
    private Image chestImage;
    private byte[][] occupancy;
    private short cursorPixelY, cursorPixelX; // 光标坐标
    private Image cursorFrameImage; // 光标边框
    private short levelUpFlag;
    private byte phase;
    private byte animStep2;
    private byte actionType;
    private byte actionResult;
    byte phase2;
    private String[] messages2;
    private byte[][] initialStates;
    private byte activeUnit;
    private byte cursor;
    private byte inputKey;
    private byte attackRange;
    private byte[] effectActions;
    private short[] actionTimers;
    private Image cursorImage;
    private byte[][] attackPath; // 行动路径
    private Image bannerImage2;
    private short[] itemIds;
    byte damageShown;
    private byte sideOneCount;
    private byte sideThreeCount;
    private byte archerCount;
    boolean active;
    private byte altRow, altCol;
    static BattleScene instance;
    private byte musicOff;
    private String[] choiceLabels;
    private Player bgm;

    private boolean eventTriggered;

    public final void releaseResources() {
        instance = null;
        this.effectAnims = null;
        this.icons = null;
        this.tileImages = null;
        this.skillNames = null;
        this.dialogB = null;
        this.descLines = null;
        this.messages2 = null;
        this.messages = null;
        this.dialogD = null;
        this.itemNames = null;
        this.choiceLabels = null;
    }

    public final void setPhase(byte phase) {
        this.phase = phase;
        GameCanvas.instance.keyAction = 0;
        if (this.phase != 9) {
            this.actionType = 0;
            this.actionResult = 0;
        }
        if (this.phase==10) {
            this.chapterSlide = 0;
            if (events[eventIndex].pairs != null && events[eventIndex].pairs.length > 0) {
                this.eventTriggered = true;
                this.animStep2 = 0;
                this.advanceDialog(eventIndex);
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
            this.menuTop=(short)((this.backdrop.getHeight()+(160-(this.backdrop.getHeight()+45))/2));
            this.scrollOffset=(short)(this.menuTop+45);
        }
    }

    private void loadStage(boolean resume) {

        switch (this.cursor) {
            case 0: {
                this.canvas = new SpriteSheet2("m/" + this.chapter + ".map");
                this.canvas.loadImages();
                this.fogImage = ImageLoader.loadResourceImage("2001");
                this.cursorImage = ImageLoader.loadResourceImage("2002");
                this.cursorFrameImage = ImageLoader.loadResourceImage("2003");
                GameCanvas.log("地图基础数据处理");
                break;
            }
            case 1: {
                this.canvas.buildLayers();
                this.tileWidth = (byte) this.canvas.tileWidth;
                this.tileHeight = (byte) this.canvas.tileHeight;
                this.mapWidth = (short) this.canvas.screenWidth;
                this.mapHeight = (short) this.canvas.screenHeight;
                this.gridCols = (short) (this.mapWidth / this.tileWidth);
                this.gridRows = (short) (this.mapHeight / this.tileHeight);
                GameCanvas.log("载入地图图片");
                this.occupancy = new byte[this.gridCols][this.gridRows];
                this.fogGrid = new byte[this.gridCols][this.gridRows];
                this.rangeGrid = new byte[this.gridCols][this.gridRows];
                this.blockGrid = new byte[this.gridCols][this.gridRows];
                this.armies = new BattleData[4];
                break;
            }
            case 2: {
                int imageCount = TileLayer.tileImages.length;
                this.tileImages = new Image[++imageCount];
                for (int i = 1; i < imageCount; ++i) {
                    this.tileImages[i] = TileLayer.tileImages[i - 1];
                }
                this.tileGrid = new byte[this.gridCols][this.gridRows];
                short col = 0;
                while (col < this.gridCols) {
                    for (short row = 0; row < this.gridRows; ++row) {
                        this.tileGrid[col][row] = this.findTileType(this.canvas.layers[0].data[row][col] & 0xFF);
                    }
                    ++col;
                }
                this.canvas.layers[0].data = null;
                this.canvas.layers[0].release();
                this.canvas.layers[0] = null;
                GameCanvas.log("地图图片资源整理");
                break;
            }
            case 3: {
                this.effectAnims = new SpriteSheet[4];
                this.actionTimers = new short[4];
                this.effectActions = new byte[4];
                for (int i = 0; i < 4; ++i) {
                    this.effectAnims[i] = new SpriteSheet("ui/" + i + ".ani");
                    this.effectAnims[i].loadImages("ui/");
                }
                this.bannerImage2 = ImageLoader.loadResourceImage("1011");
                break;
            }
            case 4: {
                if (!resume) {
                    int nodeCount = this.canvas.nodes[0].length;
                    for (int i = 0; i < nodeCount; ++i) {
                        this.blockGrid[this.canvas.nodes[0][i].y][this.canvas.nodes[0][i].x] = this.canvas.nodes[0][i].value;
                    }
                }
                this.armies[1] = new BattleData();
                this.armies[2] = new BattleData(BattleScene.mode);
                this.armies[3] = new BattleData(BattleScene.mode);
                break;
            }
            case 5: {
                this.units = new MonsterData[62];
                for (int i = 1; i < 4; ++i) {
                    this.units[i] = new MonsterData((byte) i, BattleScene.isFriendlyType((byte) i));
                    this.units[i].element = 1;
                    this.units[i].size = (byte) i;
                    this.units[i].dead = false;
                    this.units[i].rank = -10;
                    this.units[i].flag = -10;
                }
                if (!resume) {
                    for (int i = 0; i < this.canvas.tiles[0].length; ++i) {
                        byte unitId = (byte) Integer.parseInt(this.canvas.tiles[0][i].getAttribute("id"));
                        if (unitId > 3) {
                            GameCanvas.log("精灵 " + unitId + " 号已初始化");

                            this.occupancy[this.canvas.tiles[0][i].y / this.tileWidth][this.canvas.tiles[0][i].x / this.tileHeight] = unitId;
                            byte side = (byte) this.canvas.tiles[0][i].getInt("zy");
                            byte kind = (byte) this.canvas.tiles[0][i].getInt("sx");
                            this.units[unitId] = new MonsterData(kind, BattleScene.isFriendlyType(kind));
                            this.units[unitId].element = side;
                            this.units[unitId].size = kind;
                            this.units[unitId].rank = (byte) (this.canvas.tiles[0][i].y / this.tileHeight);
                            this.units[unitId].flag = (byte) (this.canvas.tiles[0][i].x / this.tileWidth);
                            this.canvas.tiles[0][i] = null;
                            switch (side) {
                                case 1: {
                                    ++this.sideOneCount;
                                    break;
                                }
                                case 3: {
                                    ++this.sideThreeCount;
                                    break;
                                }
                                case 2: {
                                    ++this.archerCount;
                                }
                            }
                            continue;
                        }
                        this.units[unitId].dead = true;
                        this.units[unitId].alive = false;
                        this.units[unitId].visible = false;
                        this.occupancy[this.canvas.tiles[0][i].y / this.tileWidth][this.canvas.tiles[0][i].x / this.tileHeight] = unitId;
                        this.units[unitId].rank = (byte) (this.canvas.tiles[0][i].y / this.tileHeight);
                        this.units[unitId].flag = (byte) (this.canvas.tiles[0][i].x / this.tileWidth);
                        this.canvas.tiles[0][i] = null;
                        this.setBaseStats(unitId, true, false);
                    }
                }
                if (!GameCanvas.newGame) {
                    GameCanvas.instance.loadHeroes();
                }
                if (resume) {
                    this.loadState(GameCanvas.instance.extraData);
                    GameCanvas.instance.extraData = null;
                    break;
                }
                break;
            }
            case 6: {
                this.skillNames = new ResourceReader("2013").readStrings();
                this.dialogB = new ResourceReader("2014").readStrings();
                this.dialogD = new ResourceReader("2016").readStrings();
                this.itemNames = new ResourceReader("2017").readStrings();
                this.choiceLabels = new ResourceReader("2018").readStrings();
                this.counts=new ResourceReader("2020").readIntTable((byte)0);
                this.eventValues=new ResourceReader("2021").readShortTable((byte)0);
                ResourceReader reader = new ResourceReader("event");
                short[] stats = reader.readShortTable((byte) (this.chapter-1)); // 章节数据
                int statIdx = 0;
                this.phase2 = (byte) stats[statIdx++];
                this.damageShown = (byte) stats[statIdx++];
                this.altRow = (byte) stats[statIdx++];
                this.altCol = (byte) stats[statIdx++];
                this.events = new ActionData[stats[statIdx++]];
                byte rowCount = (byte) stats[statIdx++];
                this.initialStates = new byte[rowCount][2];
                for (int i = 0; i < rowCount; ++i) {
                    byte monsterIdx = (byte) stats[statIdx++];
                    byte monsterCount = (byte) stats[statIdx++];
                    if (resume) continue;
                    this.initialStates[i][0] = monsterIdx;
                    this.initialStates[i][1] = monsterCount;
                    if (this.units[monsterIdx] == null) continue;
                    this.units[monsterIdx].state = monsterCount;
                    this.setBaseStats(monsterIdx, true, false);
                }
                this.cursorPixelY = (short) (stats[statIdx++] * this.tileWidth+14);
                this.cursorPixelX = (short) (stats[statIdx++] * this.tileHeight+14);
                reader.clear();
                break;
            }
            case 7: {
                this.animations = new SpriteSheet[40];
                this.unitImages = new Image[40];
                for (int i = 1; i < this.units.length; ++i) {
                    if (this.units[i] == null) continue;
                    byte size = this.units[i].size;
                    if (this.animations[size] != null) continue;
                    this.animations[size] = new SpriteSheet("c/" + size + ".ani");
                    this.animations[size].loadImages("c/");
                    this.unitImages[size] = ImageLoader.loadResourceImage("c/" + size + ".ps");
                }
                this.deadAnims = new SpriteSheet[3];
                this.itemIds = new short[3];
                for (int i = 0; i < this.deadAnims.length; ++i) {
                    this.deadAnims[i] = new SpriteSheet("c/dead" + (i + 1) + ".ani");
                    this.deadAnims[i].loadImages("c/");
                }
                this.fxPlayer = new SpriteSheet("s/lvup.ani");
                this.fxPlayer.loadImages("s/");
                this.levelUpFlag = 1;
                break;
            }
            case 8: {
                if (resume) {
                    for (int i = 0; i < this.events.length; ++i) {
                        try {
                            if (this.byteData[i] == 1) {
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
                this.byteData = new byte[this.events.length];
                for (int i = 0; i < this.events.length; ++i) {
                    try {
                        this.events[i] = new ActionData((byte) i);
                        this.byteData[i] = 1;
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
                this.icons = new Image[19];
                for (int i = 0; i < 19; ++i) {
                    this.icons[i] = ImageLoader.loadResourceImage("" + (i + 3001));
                }
                break;
            }
            case 10: {
                if (this.bgm != null) {
                    this.bgm.close();
                    this.bgm = null;
                }
                try {
                    this.bgm = Manager.createPlayer(this.getClass().getResourceAsStream("/5002"), "audio/midi");
                    if (this.musicOff == 0) {
                        this.bgm.setLoopCount(-1); // -1 表示无限循环播放
                        this.bgm.start();
                    }
                } catch (Exception exception) {
                    GameCanvas.log("music:"+exception.toString());
                }
                break;
            }
            case 11: {
                this.computeReachable();
                this.armies[1].typeC = this.countPartyPower();
                this.canvas.rects = null;
                this.canvas.items = null;
                this.canvas.tiles = null;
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
        System.gc();
    }

    private byte findTileType(int tileIndex) {
        int idCount = TileLayer.tileIds.length;
        for (short i = 0; i < idCount; ++i) {
            if (tileIndex != TileLayer.tileIds[i]) continue;
            return (byte) (i + 1);
        }
        return 0;
    }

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
                    byte tileImageIndex = this.tileGrid[row][col];
                    if (tileImageIndex > 0) {
                        g.drawImage(this.tileImages[tileImageIndex], x, y, 20);
                    }
                    // 画迷雾
                    byte fogFlag = this.fogGrid[row][col];
                    if (fogFlag == 0) {
                        g.drawImage(this.fogImage, x, y, 20);
                    }
                    byte blockType = this.blockGrid[row][col];
                    if (BattleScene.mineYield(blockType) == 2 && this.fogGrid[row][col] == 1) {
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
                    byte unitType = this.occupancy[row][col];
                    if (unitType > 0&&unitType<15) {
                        if (!this.units[unitType].alive) {
                            this.units[unitType].index = this.animations[this.units[unitType].size].drawFrame(g, this.units[unitType].race, this.units[unitType].index, (short)(x + this.tileWidth / 2), y);
                        }else{
                            if (isFriendlyType(this.units[unitType].size)){
                                g.drawImage(this.unitImages[this.units[unitType].size], x-5, y - this.tileHeight-5, 20);
                            }else{
                                g.drawImage(this.unitImages[this.units[unitType].size], x, y - this.tileHeight, 20);
                            }
                        }
                    }
                    if (unitType >= 15&&unitType<this.units.length) {
                        if (this.units[unitType].partTable[3][0] == 81) {
                            g.drawImage(this.blockImage, x, y - this.tileHeight, 20);
                        } else if (this.fogGrid[row][col] != 0) { // 迷雾为0时隐藏人物
                            if (!this.units[unitType].alive) {
                                this.units[unitType].index = this.animations[this.units[unitType].size].drawFrame(g, this.units[unitType].race, this.units[unitType].index, (short)(x + this.tileWidth / 2), y);
                            }else{
                                if (isFriendlyType(this.units[unitType].size)){
                                    g.drawImage(this.unitImages[this.units[unitType].size], x-5, y - this.tileHeight-5, 20);
                                }else{
                                    g.drawImage(this.unitImages[this.units[unitType].size], x, y - this.tileHeight, 20);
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

    private void moveCursor() {
        switch (this.inputKey) {
            case 1: {
                if (this.cursorPixelX <= this.tileHeight) break;
                this.cursorPixelX -= this.tileHeight;
                break;
            }
            case 2: {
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
        this.offsetY = (short)(this.originRow * this.tileHeight - this.camOffsetY+16);
    }

    private void drawBox(Graphics graphics, int col, int row, byte colorIndex) {
        row+=16;
        switch (colorIndex) {
            case 4: {
                this.actionTimers[1] = this.effectAnims[1].drawFrame(graphics, this.effectActions[1], this.actionTimers[1], (short)col, (short)row);
                return;
            }
            case 3: {
                this.actionTimers[0] = this.effectAnims[0].drawFrame(graphics, this.effectActions[0], this.actionTimers[0], (short)col, (short)row);
                return;
            }
            case 2: {
                this.actionTimers[3] = this.effectAnims[3].drawFrame(graphics, this.effectActions[3], this.actionTimers[3], (short)col, (short)row);
                return;
            }
            case 1: {
                this.actionTimers[2] = this.effectAnims[2].drawFrame(graphics, this.effectActions[2], this.actionTimers[2], (short)col, (short)row);
                return;
            }
            default: {
                return;
            }
        }
    }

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
                    byte status = this.rangeGrid[row][col];
                    if (status == 1) {
                        this.effectAnims[2].drawFrame(g, this.effectActions[2], this.actionTimers[2], (short)(x+14), (short)(y+14));
                    } else if (status == 2) {
                        this.effectAnims[3].drawFrame(g, this.effectActions[3], this.actionTimers[3], (short)(x+14), (short)(y+14));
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




    private boolean advancePath() {
        if (this.animStep2 + 1 == this.attackPath.length) {
            this.units[this.activeUnit].rank = this.attackPath[this.animStep2][0];
            this.units[this.activeUnit].flag = this.attackPath[this.animStep2][1];
            this.animStep2 = 0;
            this.clearTiles();
            this.units[this.activeUnit].visible = true;
            if (this.units[this.activeUnit].element == 1) {
                this.claimMine(this.blockGrid[this.units[this.activeUnit].rank][this.units[this.activeUnit].flag]);
            }
            return true;
        }
        if (this.attackPath[this.animStep2 + 1][2] != 0) {
            if (this.occupancy[this.attackPath[this.animStep2 + 1][0]][this.attackPath[this.animStep2 + 1][1]] == 0) {
                this.occupancy[this.attackPath[this.animStep2][0]][this.attackPath[this.animStep2][1]] = 0;
                this.occupancy[this.attackPath[this.animStep2 + 1][0]][this.attackPath[this.animStep2 + 1][1]] = this.activeUnit;
                ++this.animStep2;
                return false;
            }
            this.units[this.activeUnit].rank = this.attackPath[this.animStep2][0];
            this.units[this.activeUnit].flag = this.attackPath[this.animStep2][1];
            this.animStep2 = 0;
            this.clearTiles();
            this.units[this.activeUnit].visible = true;
            if (this.units[this.activeUnit].element == 1) {
                this.claimMine(this.blockGrid[this.units[this.activeUnit].rank][this.units[this.activeUnit].flag]);
            }
            return true;
        }
        this.units[this.activeUnit].rank = this.attackPath[this.animStep2][0];
        this.units[this.activeUnit].flag = this.attackPath[this.animStep2][1];
        this.animStep2 = 0;
        this.clearTiles();
        this.units[this.activeUnit].visible = true;
        if (this.units[this.activeUnit].element == 1) {
            this.claimMine(this.blockGrid[this.units[this.activeUnit].rank][this.units[this.activeUnit].flag]);
        }
        return true;
    }

    private void computeReachable() {
        for (byte row = 0; row < this.fogGrid.length; ++row) {
            for (byte col = 0; col < this.fogGrid[row].length; ++col) {
                this.fogGrid[row][col] = 0;
                for (byte j = 1; j < 15; ++j) {
                    if (this.units[j] == null || Math.abs(row - this.units[j].rank) + Math.abs(col - this.units[j].flag) >= this.units[j].target) continue;
                    this.fogGrid[row][col] = 1;
                }
                if (this.zoneAt((int) col, (int) row) != 1) continue;
                this.fogGrid[row][col] = 1;
            }
        }
    }

    private boolean computeRange(byte range, byte centerRow, byte centerCol, byte type) {
        boolean hasEnemy = false;
        switch (type) {
            case 1: {
                for (byte row = 0; row < this.rangeGrid.length; ++row) {
                    for (byte col = 0; col < this.rangeGrid[row].length; ++col) {
                        this.rangeGrid[row][col] = 0;
                        if (Math.abs(row - centerRow) + Math.abs(col - centerCol) > range) continue;
                        this.rangeGrid[row][col] = 2;
                        if (this.units[this.occupancy[row][col]] != null && this.units[this.activeUnit].element != this.units[this.occupancy[row][col]].element) {
                            hasEnemy = true;
                        }
                    }
                }
                break;
            }
            case 2: {
                for (byte row = 0; row < this.rangeGrid.length; ++row) {
                    for (byte col = 0; col < this.rangeGrid[row].length; ++col) {
                        this.rangeGrid[row][col] = 0;
                        if (Math.abs(row - centerRow) + Math.abs(col - centerCol) != range || this.blockGrid[row][col] == 1) continue;
                        this.rangeGrid[row][col] = 2;
                        if (this.units[this.occupancy[row][col]] != null && this.units[this.activeUnit].element != this.units[this.occupancy[row][col]].element) {
                            hasEnemy = true;
                        }
                    }
                }
                break;
            }
            case 3: {
                for (byte row = 0; row < this.rangeGrid.length; ++row) {
                    for (byte col = 0; col < this.rangeGrid[row].length; ++col) {
                        this.rangeGrid[row][col] = 0;
                        if (Math.abs(row - centerRow) + Math.abs(col - centerCol) >= range || this.blockGrid[row][col] == 1 || !this.checkTileOpen(this.activeUnit, row, col, range)) continue;
                        this.rangeGrid[row][col] = 1;
                    }
                }
            }
        }
        this.clearTiles();
        return hasEnemy;
    }

}
