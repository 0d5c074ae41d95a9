import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BattleScene {
    static BattleScene instance;
    private byte inputKey;       // 当前按键
    private byte[] stateBytes;
    private int[] counts;
    byte chapter;
    byte turnCount;
    private byte stage;
    public static byte mode;
    private Player bgm;
    private byte eventIndex;
    private String[] skillNames;
    String[] itemNames;
    private String[] infoLines;  // 详情文本（已按宽度换行）
    String[] dialogTexts;
    private short cursorPixelY;  // 光标坐标（列）
    private short cursorPixelX;  // 光标坐标（行）
    byte subPhase;
    private byte menuCursor;
    private byte listCursor;
    private short[] valueTable;
    private SpriteSheet[] animations;
    private SpriteSheet effectAnim;
    private short animFrame;
    private PlayerData[] enemiesY; // 技能数据
    private short[] actionTimers;
    private Image[] images;
    private byte activeUnitIndex;  // 光标所指兵种索引 0无 1-14敌方 15及以上我方
    private byte activeUnit;       // 选中兵种索引
    private byte phase;            // 战斗阶段
    MonsterData[] units;
    private byte[][] attackPath;   // 路径：行、列、方向
    private String[] menuTips;
    private byte[][] passBlockMap;
    private byte[][] rangeMap;     // 1移动范围 2攻击范围
    private byte[][] occupancy;    // 各格所站兵种
    private byte[][] terrainBlockMap;
    private byte tileWidth;
    private byte tileHeight;
    private byte actionType;
    private byte animStep;
    private byte actionState;
    private byte actionResult;
    private byte[] menuOptions;    // 行动菜单选项
    private boolean passThroughUnits;
    private boolean actionPerformed; // 显示确认框
    private String messageText;
    private byte confirmType;
    private byte musicState;
    private byte scrollLine;
    private byte animStep2;
    private byte pathLength;
    private byte[] skillSlots;
    private byte[] itemSlots;
    boolean enabled;
    public byte cursorRow;
    public byte cursorCol;
    public byte expMultiplier;

    // 按键处理
    private void checkVictory() {
        switch (phase) {
            case 0: // 初始界面
                switch (inputKey) {
                    case 5: // 确认键
                        if (activeUnitIndex == 0) { // 指向空地
                            if (zoneAt(cursorPixelY / tileWidth, cursorPixelX / tileHeight) == 1) {
                                GameCanvas.instance.goToState((byte) 3);
                                return;
                            }
                            setPhase((byte) 6); // 进入战场菜单
                            return;
                        }
                        if (activeUnitIndex > 0 && activeUnitIndex < 15) {
                            if (!units[activeUnitIndex].visible) {
                                if (!units[activeUnitIndex].hit) {
                                    actionTimers[2] = 0;
                                    activeUnit = activeUnitIndex;
                                    setPhase((byte) 1); // 进入移动模式
                                    computeRange((byte) (units[activeUnit].dropType + units[activeUnit].posZ),
                                            units[activeUnit].rank, units[activeUnit].flag, (byte) 3);
                                    GameCanvas.instance.keyAction = 0;
                                    return;
                                }
                            } else if (!units[activeUnitIndex].alive) {
                                activeUnit = activeUnitIndex;
                                initCursor(activeUnit);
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
                if (inputKey != 0 && rangeMap[(byte) (cursorPixelX / tileHeight)][(byte) (cursorPixelY / tileWidth)] == 1) {
                    clearTiles();
                    // 重新计算到光标处的路径
                    checkTileOpen(activeUnit, (byte) (cursorPixelX / tileHeight), (byte) (cursorPixelY / tileWidth),
                            (byte) (units[activeUnit].dropType + units[activeUnit].posZ));
                    computeConnections();
                }
                if (rangeMap[(byte) (cursorPixelX / tileHeight)][(byte) (cursorPixelY / tileWidth)] == 0) {
                    clearTiles();
                }
                if (occupancy[(byte) (cursorPixelX / tileHeight)][(byte) (cursorPixelY / tileWidth)] != 0
                        && passBlockMap[(byte) (cursorPixelX / tileHeight)][(byte) (cursorPixelY / tileWidth)] == 1) {
                    clearTiles();
                }
                switch (inputKey) {
                    case 5: // 确认键
                        if (rangeMap[cursorPixelX / tileHeight][cursorPixelY / tileWidth] == 1) {
                            if (occupancy[cursorPixelX / tileHeight][cursorPixelY / tileWidth] == activeUnit) {
                                initCursor(activeUnit);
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
                        if (activeUnitIndex >= 15) {
                            if (rangeMap[units[activeUnitIndex].rank][units[activeUnitIndex].flag] == 2) {
                                if (!units[activeUnitIndex].dying) {
                                    actionResult = 0;
                                    prepareAttack(activeUnit, activeUnitIndex);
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
                        cursorPixelY = (short) (units[activeUnit].flag * 28 + 14);
                        cursorPixelX = (short) (units[activeUnit].rank * 28 + 14);
                        menuCursor = 0;
                        listCursor = 0;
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
                        if (rangeMap[cursorPixelX / tileHeight][cursorPixelY / tileWidth] == 2) {
                            if (activeUnitIndex == 0) {
                                if (enemiesY[(byte) (skillSlots[listCursor] - 1)].defense == 1) {
                                    if (enemiesY[(byte) (skillSlots[listCursor] - 1)].attack > 0) {
                                        markRange(activeUnit, enemiesY[(byte) (skillSlots[listCursor] - 1)].attack);
                                        setPhase((byte) 15);
                                        return;
                                    }
                                    if (performAction(activeUnit, activeUnitIndex, (byte) (skillSlots[listCursor] - 1))) {
                                        actionType = 4;
                                        setPhase((byte) 9);
                                    }
                                    return;
                                }
                                GameCanvas.showMessage("错误目标");
                                GameCanvas.log("错误目标");
                                return;
                            }
                            if (enemiesY[(byte) (skillSlots[listCursor] - 1)].agility == 0) { // 对同阵营使用
                                if (units[activeUnit].element == units[activeUnitIndex].element) {
                                    if (enemiesY[(byte) (skillSlots[listCursor] - 1)].attack > 0) {
                                        markRange(activeUnit, enemiesY[(byte) (skillSlots[listCursor] - 1)].attack);
                                        setPhase((byte) 15);
                                        return;
                                    }
                                    if (performAction(activeUnit, activeUnitIndex, (byte) (skillSlots[listCursor] - 1))) {
                                        actionType = 4;
                                        setPhase((byte) 9);
                                    }
                                    return;
                                }
                                GameCanvas.showMessage("错误目标");
                                GameCanvas.log("错误目标");
                                return;
                            }
                            if (!units[activeUnitIndex].dying) {
                                if (units[activeUnit].element != units[activeUnitIndex].element) { // 只能对非同阵营使用
                                    if (enemiesY[(byte) (skillSlots[listCursor] - 1)].attack > 0) {
                                        markRange(activeUnit, enemiesY[(byte) (skillSlots[listCursor] - 1)].attack);
                                        setPhase((byte) 15);
                                        return;
                                    }
                                    if (performAction(activeUnit, activeUnitIndex, (byte) (skillSlots[listCursor] - 1))) {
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
                        cursorPixelY = (short) (units[activeUnit].flag * 28 + 14);
                        cursorPixelX = (short) (units[activeUnit].rank * 28 + 14);
                        menuCursor = 0;
                        listCursor = 0;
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
                        switch (menuOptions[menuCursor]) {
                            case 1: // 技能
                                if (listCursor > 0 && skillSlots[listCursor - 1] != 0) {
                                    listCursor--;
                                    infoLines = GameCanvas.wrapText(skillNames[units[activeUnit].parts[skillSlots[listCursor] - 1][0]
                                            + units[activeUnit].parts[skillSlots[listCursor] - 1][1] - 1],
                                            images[12].getWidth() - 12);
                                }
                                break;
                            case 2: // 道具
                                if (listCursor > 0 && itemSlots[listCursor - 1] != -1) {
                                    listCursor--;
                                    infoLines = GameCanvas.wrapText(itemNames[units[activeUnit].weapons[itemSlots[listCursor] - 1]],
                                            images[12].getWidth() - 12);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2: // 下一项
                        switch (menuOptions[menuCursor]) {
                            case 1: // 技能
                                if (listCursor < skillSlots.length - 1 && skillSlots[listCursor + 1] != 0) {
                                    listCursor++;
                                    infoLines = GameCanvas.wrapText(skillNames[units[activeUnit].parts[skillSlots[listCursor] - 1][0]
                                            + units[activeUnit].parts[skillSlots[listCursor] - 1][1] - 1],
                                            images[12].getWidth() - 12);
                                }
                                break;
                            case 2: // 道具
                                if (listCursor < itemSlots.length - 1 && itemSlots[listCursor + 1] != -1) {
                                    listCursor++;
                                    infoLines = GameCanvas.wrapText(itemNames[units[activeUnit].weapons[itemSlots[listCursor] - 1]],
                                            images[12].getWidth() - 12);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3: // 上一个选项
                        listCursor = 0;
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else if (menuCursor == 0) {
                            menuCursor = (byte) (menuOptions.length - 1);
                        }
                        switch (menuOptions[menuCursor]) {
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
                                infoLines = GameCanvas.wrapText(skillNames[units[activeUnit].parts[skillSlots[listCursor] - 1][0]
                                        + units[activeUnit].parts[skillSlots[listCursor] - 1][1] - 1], images[12].getWidth() - 12);
                                break;
                            case 2: // 显示当前道具
                                if (animStep == 1) {
                                    actionType = 5;
                                    setPhase((byte) 9);
                                }
                                infoLines = GameCanvas.wrapText(itemNames[units[activeUnit].weapons[itemSlots[listCursor] - 1]], images[12].getWidth() - 12);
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
                        listCursor = 0;
                        if (menuCursor < menuOptions.length - 1) {
                            menuCursor++;
                        } else if (menuCursor == menuOptions.length - 1) {
                            menuCursor = 0;
                        }
                        switch (menuOptions[menuCursor]) {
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
                                infoLines = GameCanvas.wrapText(skillNames[units[activeUnit].parts[skillSlots[listCursor] - 1][0]
                                        + units[activeUnit].parts[skillSlots[listCursor] - 1][1] - 1], images[12].getWidth() - 12);
                                break;
                            case 2: // 显示当前道具
                                if (animStep == 1) {
                                    actionType = 5;
                                    setPhase((byte) 9);
                                }
                                infoLines = GameCanvas.wrapText(itemNames[units[activeUnit].weapons[itemSlots[listCursor] - 1]], images[12].getWidth() - 12);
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
                        switch (menuOptions[menuCursor]) {
                            case 0: // 攻击：计算攻击范围
                                if (units[activeUnit].animCount == 3) { // 远程
                                    computeRange((byte) units[activeUnit].attackCount, units[activeUnit].rank, units[activeUnit].flag, (byte) 2);
                                } else { // 近战
                                    computeRange((byte) units[activeUnit].attackCount, units[activeUnit].rank, units[activeUnit].flag, (byte) 1);
                                }
                                actionResult = 2;
                                actionType = 6;
                                setPhase((byte) 9);
                                break;
                            case 1: // 技能
                                if (units[activeUnit].maxLevel >= enemiesY[skillSlots[listCursor] - 1].mp) { // MP足够
                                    if (units[activeUnit].parts[skillSlots[listCursor] - 1][3] == 0) { // 已冷却
                                        if (enemiesY[skillSlots[listCursor] - 1].level > 0) { // 有射程，先计算范围
                                            computeRange(enemiesY[skillSlots[listCursor] - 1].level, units[activeUnit].rank, units[activeUnit].flag, (byte) 1);
                                            actionResult = 3;
                                            actionType = 6;
                                            actionState = 1;
                                            setPhase((byte) 9);
                                            break;
                                        }
                                        if (performAction(activeUnit, activeUnit, (byte) (skillSlots[listCursor] - 1))) {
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
                                units[activeUnit].alive = true;
                                units[activeUnit].visible = true;
                                if (isFriendlyType(activeUnit)) {
                                    eventIndex = findTriggeredEvent();
                                    if (eventIndex > -1) {
                                        animStep2 = 0;
                                        activeUnitIndex = 0;
                                        GameCanvas.log("回合" + (turnCount - 1) + "进入" + (eventIndex + 1) + "号事件");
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
                        if (!units[activeUnit].visible) {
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
                        if (menuCursor > 0) {
                            menuCursor--;
                            return;
                        }
                        return;
                    case 2: // 下移
                        if (menuCursor < 5) {
                            menuCursor++;
                            return;
                        }
                        return;
                    case 5: // 确定
                        switch (menuCursor) {
                            case 0: // 结束回合
                                messageText = "是否回合结束";
                                confirmType = 0;
                                actionPerformed = true;
                                GameCanvas.instance.keyAction = 0;
                                return;
                            case 1:
                                menuCursor = 0;
                                setPhase((byte) 0);
                                GameCanvas.showMessage(menuTips[0]);
                                GameCanvas.instance.keyAction = 0;
                                return;
                            case 2: // 音乐开关
                                try {
                                    if (musicState == 0) {
                                        GameCanvas.instance.musicOff = 1;
                                        musicState = 1;
                                        bgm.stop();
                                    } else {
                                        GameCanvas.instance.musicOff = 0;
                                        musicState = 0;
                                        bgm.setLoopCount(-1);
                                        bgm.start();
                                    }
                                } catch (Exception e) {
                                    GameCanvas.log("music:" + e.toString());
                                }
                                GameCanvas.instance.keyAction = 0;
                                return;
                            case 3: // 物品
                                applyItem((byte) 1, (byte) 0);
                                return;
                            case 4: // 保存
                                menuCursor = 0;
                                for (byte i = 0; i < 2; i++) {
                                    GameCanvas.instance.loadGame(i, true);
                                }
                                setPhase((byte) 13); // 保存页
                                GameCanvas.instance.keyAction = 0;
                                return;
                            case 5: // 返回主菜单
                                messageText = "是否确认回主菜单";
                                confirmType = 2;
                                actionPerformed = true;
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
                        messageText = "是否覆盖此记录";
                        confirmType = 1;
                        actionPerformed = true;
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
                        if (performAction(activeUnit, activeUnitIndex, (byte) (skillSlots[listCursor] - 1))) {
                            actionType = 4;
                            setPhase((byte) 9);
                        }
                        break;
                    case 22: // 返回技能范围
                        {
                            computeRange(enemiesY[skillSlots[listCursor] - 1].level, units[activeUnit].rank, units[activeUnit].flag, (byte) 1);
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
                        if (scrollLine > 0) {
                            scrollLine--;
                            return;
                        }
                        return;
                    case 2: // 下
                        if (scrollLine + 9 < infoLines.length) {
                            scrollLine++;
                            return;
                        }
                        return;
                    case 21:
                    case 22:
                        scrollLine = 0;
                        infoLines = null;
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
    private boolean checkTileOpen(byte imageData, byte width, byte height, byte rightBuffer) {
        attackPath = new byte[rightBuffer][3];
        pathLength = 0;
        byte rowDistance = (byte) Math.abs((units[imageData].rank - width));
        byte digit = (byte) Math.abs((units[imageData].flag - height));
        // 直线或一次转弯可达
        if (units[imageData].rank == width) { // 同一行
            if (tracePathSegment(width, units[imageData].flag, height, 'x')) {
                return true;
            }
        } else if (units[imageData].flag == height) { // 同一列
            if (tracePathSegment(height, units[imageData].rank, width, 'y')) {
                return true;
            }
        } else {
            if (tracePathSegment(units[imageData].rank, units[imageData].flag, height, 'x')) { // 先横后竖
                if (tracePathSegment(height, units[imageData].rank, width, 'y')) {
                    return true;
                }
            }
            if (tracePathSegment(units[imageData].flag, units[imageData].rank, width, 'y')) { // 先竖后横
                if (tracePathSegment(width, units[imageData].flag, height, 'x')) {
                    return true;
                }
            }
        }
        // 绕行：先偏移 i 格，再横、竖走到目标
        for (byte i = 1; i <= (attackPath.length >> 1); i++) {
            if ((i + digit + Math.abs((width - (units[imageData].rank + i)))) < attackPath.length) { // 总长度小于可移动长度
                if ((units[imageData].rank + i) < rangeMap.length) { // 向下偏移
                    if (tracePathSegment(units[imageData].flag, units[imageData].rank, (short) (units[imageData].rank + i), 'y')) {
                        if (tracePathSegment((short) (units[imageData].rank + i), units[imageData].flag, height, 'x')) {
                            if (tracePathSegment(height, (short) (units[imageData].rank + i), width, 'y')) {
                                return true;
                            }
                        }
                    }
                }
            }
            if ((i + digit + Math.abs((width - (units[imageData].rank - i)))) < attackPath.length) { // 总长度小于可移动长度
                if ((units[imageData].rank - i) > -1) { // 向上偏移
                    if (tracePathSegment(units[imageData].flag, units[imageData].rank, (short) (units[imageData].rank - i), 'y')) {
                        if (tracePathSegment((short) (units[imageData].rank - i), units[imageData].flag, height, 'x')) {
                            if (tracePathSegment(height, (short) (units[imageData].rank - i), width, 'y')) {
                                return true;
                            }
                        }
                    }
                }
            }
            if ((i + rowDistance + Math.abs((height - (units[imageData].flag + i)))) < attackPath.length) { // 总长度小于可移动长度
                if ((units[imageData].flag + i) < rangeMap[0].length) { // 向右偏移
                    if (tracePathSegment(units[imageData].rank, units[imageData].flag, (short) (units[imageData].flag + i), 'x')) {
                        if (tracePathSegment((short) (units[imageData].flag + i), units[imageData].rank, width, 'y')) {
                            if (tracePathSegment(width, (short) (units[imageData].flag + i), height, 'x')) {
                                return true;
                            }
                        }
                    }
                }
            }
            if ((i + rowDistance + Math.abs((height - (units[imageData].flag - i)))) < attackPath.length) { // 总长度小于可移动长度
                if ((units[imageData].flag - i) > -1) { // 向左偏移
                    if (tracePathSegment(units[imageData].rank, units[imageData].flag, (short) (units[imageData].flag - i), 'x')) {
                        if (tracePathSegment((short) (units[imageData].flag - i), units[imageData].rank, width, 'y')) {
                            if (tracePathSegment(width, (short) (units[imageData].flag - i), height, 'x')) {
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
                    byte distance = (byte) Math.abs(start - end);
                    if (start > end) {
                        for (byte step = 1; step <= distance; step++) {
                            attackPath[pathLength + step][0] = (byte) fixedLine;
                            attackPath[pathLength + step][1] = (byte) (start - step);
                            attackPath[pathLength + step][2] = 1;
                            if (terrainBlockMap[fixedLine][start - step] == 1) {
                                pathLength = 0;
                                return false;
                            }
                            if (occupancy[fixedLine][start - step] != 0) {
                                if (!passThroughUnits) {
                                    pathLength = 0;
                                    return false;
                                }
                                if (passBlockMap[fixedLine][start - step] == 1) {
                                    pathLength = 0;
                                    return false;
                                }
                            }
                        }
                        pathLength += distance;
                        break;
                    }
                    for (byte step = 1; step <= distance; step++) {
                        attackPath[pathLength + step][0] = (byte) fixedLine;
                        attackPath[pathLength + step][1] = (byte) (start + step);
                        attackPath[pathLength + step][2] = 1;
                        if (terrainBlockMap[fixedLine][start + step] == 1) {
                            pathLength = 0;
                            return false;
                        }
                        if (occupancy[fixedLine][start + step] != 0) {
                            if (!passThroughUnits) {
                                pathLength = 0;
                                return false;
                            }
                            if (passBlockMap[fixedLine][start + step] == 1) {
                                pathLength = 0;
                                return false;
                            }
                        }
                    }
                    pathLength += distance;
                    break;
                }
            case 'y':
                {
                    byte distance = (byte) Math.abs(start - end);
                    if (start > end) {
                        for (byte step = 1; step <= distance; step++) {
                            attackPath[pathLength + step][0] = (byte) (start - step);
                            attackPath[pathLength + step][1] = (byte) fixedLine;
                            attackPath[pathLength + step][2] = 2;
                            if (terrainBlockMap[start - step][fixedLine] == 1) {
                                pathLength = 0;
                                return false;
                            }
                            if (occupancy[start - step][fixedLine] != 0) {
                                if (!passThroughUnits) {
                                    pathLength = 0;
                                    return false;
                                }
                                if (passBlockMap[start - step][fixedLine] == 1) {
                                    pathLength = 0;
                                    return false;
                                }
                            }
                        }
                        pathLength += distance;
                        break;
                    }
                    for (byte step = 1; step <= distance; step++) {
                        attackPath[pathLength + step][0] = (byte) (start + step);
                        attackPath[pathLength + step][1] = (byte) fixedLine;
                        attackPath[pathLength + step][2] = 2;
                        if (terrainBlockMap[start + step][fixedLine] == 1) {
                            pathLength = 0;
                            return false;
                        }
                        if (occupancy[start + step][fixedLine] != 0) {
                            if (!passThroughUnits) {
                                pathLength = 0;
                                return false;
                            }
                            if (passBlockMap[start + step][fixedLine] == 1) {
                                pathLength = 0;
                                return false;
                            }
                        }
                    }
                    pathLength += distance;
                    break;
                }
            default:
                break;
        }
        return true;
    }
}
