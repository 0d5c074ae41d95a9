import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Battle scene: holds the in-battle state and draws the battle view for the
 * current scene state.
 */
public final class BattleScene {
    static BattleScene instance;
    private byte inputKey;
    private byte actionType;
    byte chapter;
    byte chapterStage;
    private byte loadProgress;
    public static byte mode;
    private Player bgm;
    private ActionData[] events;
    private byte[] eventStates;
    private byte eventIndex;
    String[] messages;
    String[] itemNames;
    private short cursorX;
    private short cursorY;
    byte mapWidth;
    byte mapHeight;
    private byte menuCursor;
    private Image[] panelImages;
    private Image frameImage;
    private int camOffsetX;
    private int camOffsetY;
    private byte activeUnit;
    private byte targetUnit;
    private byte viewedUnit;
    private byte state;
    MonsterData[] units;
    BattleData[] armies;
    private boolean popupVisible;
    private byte[][] revealMap;
    private byte[][] unitMap;
    private byte[][] itemMap;
    private byte subState;
    private byte panelStep;
    private byte panelTarget;
    private byte returnState;
    private Image loadingFrame;
    private Image loadingBar;
    private Image storyImage;
    private Image chapterBackground;
    private Image chapterCurtain;
    private boolean playerTurn;
    private boolean scriptPending;
    private boolean confirmVisible;
    private String[] storyLines;
    private short scrollOffset;
    private byte musicSetting;
    private boolean gameOver;
    private byte[][] unitSwaps;
    private byte stepIndex;
    private byte slideOffset;
    private boolean stepReady;
    private SpriteSheet animation;
    private short animationFrame;
    private short introTimer;
    boolean dirty;
    private byte enemyUnit;
    private static short[] layoutCoords;
    public byte bagCount;

    public final void paint(Graphics graphics, byte inputKey) {
        this.inputKey = inputKey;
        GameCanvas.clear(graphics, 0);
        byte overlayKey = 0;
        if (state == 7 || state == 88 || state == 87) {
            overlayKey = this.inputKey;
        }
        // While an overlay is open it takes the key instead of the scene below it
        if (popupVisible || confirmVisible || scriptPending) {
            overlayKey = this.inputKey;
            this.inputKey = 0;
        }
        switch (state) {
            case 0:
                drawMap(graphics);
                drawUnits(graphics);
                drawCursor(graphics, cursorX - camOffsetX, cursorY - camOffsetY, (byte) 3);
                updateEffects();
                drawUnitInfo(graphics, activeUnit);
                drawHud(graphics);
                updateCamera();
                tick();
                followCursor(cursorX, cursorY);
                break;
            case 1:
                drawMap(graphics);
                drawMoveRange(graphics);
                drawAttackRange(graphics);
                drawUnits(graphics);
                drawCursor(graphics, cursorX - camOffsetX, cursorY - camOffsetY, (byte) 3);
                drawUnitInfo(graphics, activeUnit);
                drawHud(graphics);
                updateCamera();
                tick();
                followCursor(cursorX, cursorY);
                break;
            case 2:
                drawMap(graphics);
                drawMoveRange(graphics);
                drawUnits(graphics);
                drawCursor(graphics, cursorX - camOffsetX, cursorY - camOffsetY, (byte) 4);
                updateEffects();
                drawUnitInfo(graphics, activeUnit);
                drawHud(graphics);
                updateCamera();
                tick();
                followCursor(cursorX, cursorY);
                break;
            case 3:
                drawMap(graphics);
                drawMoveRange(graphics);
                drawUnits(graphics);
                drawCursor(graphics, cursorX - camOffsetX, cursorY - camOffsetY, (byte) 4);
                updateEffects();
                drawUnitInfo(graphics, activeUnit);
                drawHud(graphics);
                updateCamera();
                tick();
                followCursor(cursorX, cursorY);
                break;
            case 5:
                drawMap(graphics);
                drawUnits(graphics);
                tick();
                updateEffects();
                drawUnitInfo(graphics, targetUnit);
                drawPanel(graphics, this.panelStep);
                drawHud(graphics);
                break;
            case 6:
                {
                    drawMap(graphics);
                    drawUnits(graphics);
                    drawCursor(graphics, cursorX - camOffsetX, cursorY - camOffsetY, (byte) 3);
                    drawUnitInfo(graphics, activeUnit);
                    drawHud(graphics);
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
                                graphics.drawImage(frameImage, x, y, 20);
                            } else if (row == rows - 1) {
                                graphics.drawImage(frameImage, x, y - 32, 20);
                            } else {
                                graphics.drawImage(frameImage, x, y - 16, 20);
                            }
                        }
                    }
                    // Right edge column of the frame
                    for (byte row = 0; row < rows; row++) {
                        short x = (short) (left + (columns - 1 << 4));
                        short y = (short) (top + (row << 4));
                        graphics.setClip(x, y, 16, 16);
                        if (row == 0) {
                            graphics.drawImage(frameImage, x - 16, y, 20);
                        } else if (row == rows - 1) {
                            graphics.drawImage(frameImage, x - 16, y - 32, 20);
                        } else {
                            graphics.drawImage(frameImage, x - 16, y - 16, 20);
                        }
                    }
                    graphics.setClip(0, 0, 128, 160);
                    String[] labels = {"\u56de\u5408\u7ed3\u675f", "\u4efb\u52a1\u65e5\u5fd7", "\u97f3\u4e50\u3000\u5f00",
                            "\u7279\u6b8a\u670d\u52a1", "\u4fdd\u5b58\u6e38\u620f", "\u56de\u4e3b\u83dc\u5355",
                            "\u97f3\u4e50\u3000\u5173"};
                    // The last label is the "music off" text shown in place of item 2
                    for (byte item = 0; item < labels.length - 1; item++) {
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
                    tick();
                    followCursor(cursorX, cursorY);
                    break;
                }
            case 7:
                drawMap(graphics);
                drawUnits(graphics);
                drawUnitInfo(graphics, viewedUnit);
                drawHud(graphics);
                drawUnitDetail(graphics, viewedUnit, overlayKey);
                break;
            case 9:
                {
                    switch (this.subState) {
                        case 1:
                            if (isActionDone()) {
                                selectUnit(targetUnit);
                                subState = 5;
                                setState((byte) 9);
                                resetSelection();
                            }
                            drawMap(graphics);
                            drawUnits(graphics);
                            drawUnitInfo(graphics, activeUnit);
                            drawHud(graphics);
                            followCursor(cursorX, cursorY);
                            break;
                        case 2:
                            drawMap(graphics);
                            drawUnits(graphics);
                            drawCommandList(graphics);
                            drawUnitInfo(graphics, activeUnit);
                            drawHud(graphics);
                            break;
                        case 4:
                            drawMap(graphics);
                            drawUnits(graphics);
                            drawCommandList(graphics);
                            drawUnitInfo(graphics, activeUnit);
                            drawHud(graphics);
                            break;
                        case 5:
                            {
                                drawMap(graphics);
                                drawUnits(graphics);
                                drawUnitInfo(graphics, activeUnit);
                                byte step = panelStep;
                                graphics.setClip(0, 0, 128, 160);
                                // Panels bounce into place one frame offset at a time
                                switch (step) {
                                    case 0:
                                        {
                                            byte[] bounce = {-2, -1};
                                            graphics.drawImage(panelImages[9], layoutCoords[44],
                                                    layoutCoords[45] + bounce[stepIndex], 20);
                                            stepIndex++;
                                            drawPanel(graphics, step);
                                            if (stepIndex == bounce.length) {
                                                stepIndex = 0;
                                                setState((byte) 5);
                                                panelStep = 1;
                                            }
                                            break;
                                        }
                                    case 1:
                                        {
                                            byte[] bounce = {-2, -1};
                                            graphics.drawImage(panelImages[10], layoutCoords[48],
                                                    layoutCoords[49] + bounce[stepIndex], 20);
                                            stepIndex++;
                                            drawPanel(graphics, step);
                                            if (stepIndex == bounce.length) {
                                                stepIndex = 0;
                                                panelStep = 2;
                                            }
                                            break;
                                        }
                                    case 2:
                                        {
                                            byte[] bounce = {-2, -1};
                                            byte[] bounceUp = {2, 1};
                                            graphics.drawImage(panelImages[11], layoutCoords[50],
                                                    layoutCoords[51] + bounce[stepIndex], 20);
                                            graphics.drawImage(panelImages[12], layoutCoords[52],
                                                    layoutCoords[53] + bounceUp[stepIndex], 20);
                                            stepIndex++;
                                            drawPanel(graphics, step);
                                            if (stepIndex == bounce.length) {
                                                stepIndex = 0;
                                                setState((byte) 5);
                                                panelStep = 3;
                                            }
                                            break;
                                        }
                                    case 3:
                                        stepIndex = 0;
                                        drawPanel(graphics, step);
                                        break;
                                    default:
                                        break;
                                }
                                drawHud(graphics);
                                break;
                            }
                        case 6:
                            {
                                drawMap(graphics);
                                drawUnits(graphics);
                                drawUnitInfo(graphics, activeUnit);
                                byte step = panelStep;
                                byte target = panelTarget;
                                graphics.setClip(0, 0, 128, 160);
                                // Panels slide out until they leave their own height
                                slideOffset -= 45;
                                switch (step) {
                                    case 1:
                                        graphics.drawImage(panelImages[9], layoutCoords[44],
                                                layoutCoords[45] + slideOffset, 20);
                                        drawPanel(graphics, (byte) (step - 1));
                                        if (Math.abs(slideOffset) > panelImages[9].getHeight()) {
                                            slideOffset = 0;
                                            panelStep = 0;
                                            menuCursor = 0;
                                            setState(returnState);
                                        }
                                        break;
                                    case 2:
                                        graphics.drawImage(panelImages[10], layoutCoords[48],
                                                layoutCoords[49] + slideOffset, 20);
                                        drawPanel(graphics, (byte) (step - 1));
                                        if (Math.abs(slideOffset) > panelImages[10].getHeight()) {
                                            slideOffset = 0;
                                            panelStep = 1;
                                            if (target == 2) {
                                                setState((byte) 5);
                                            }
                                        }
                                        break;
                                    case 3:
                                        graphics.drawImage(panelImages[12], layoutCoords[52],
                                                layoutCoords[53] - slideOffset, 20);
                                        graphics.drawImage(panelImages[11], layoutCoords[50],
                                                layoutCoords[51] + slideOffset, 20);
                                        drawPanel(graphics, (byte) (step - 1));
                                        if (Math.abs(slideOffset) > panelImages[11].getHeight()
                                                && Math.abs(slideOffset) > panelImages[12].getHeight()) {
                                            slideOffset = 0;
                                            panelStep = 2;
                                            if (target == 3) {
                                                setState((byte) 5);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                drawHud(graphics);
                                break;
                            }
                        case 7:
                            drawMap(graphics);
                            drawUnits(graphics);
                            drawOptionList(graphics);
                            drawUnitInfo(graphics, activeUnit);
                            drawHud(graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 10:
                drawMap(graphics);
                drawUnits(graphics);
                drawUnitInfo(graphics, activeUnit);
                drawHud(graphics);
                tick();
                try {
                    byte current = eventIndex;
                    switch (events[current].type) {
                        case 1:
                            finishEvent(current);
                            if (playerTurn) {
                                setState((byte) 0);
                            } else {
                                setState((byte) 12);
                            }
                            GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(eventIndex + 1)
                                    .append(" \u53f7\u4e8b\u4ef6").toString());
                            break;
                        case 2:
                            // Runs the event's steps one after another: {x, y, unit, kind}
                            if (stepIndex < events[current].steps.length) {
                                if (stepReady) {
                                    if (animation == null) {
                                        animation = new SpriteSheet("s/105.ani");
                                        animation.loadImages("s/");
                                    }
                                    animationFrame = 0;
                                    stepReady = false;
                                    if (unitMap[events[current].steps[stepIndex][0]][events[current].steps[stepIndex][1]] == 0) {
                                        spawnUnit(events[current].steps[stepIndex][2], events[current].steps[stepIndex][3],
                                                events[current].steps[stepIndex][0], events[current].steps[stepIndex][1],
                                                false);
                                        break;
                                    }
                                    stepReady = true;
                                    stepIndex++;
                                    break;
                                }
                                if (events[current].steps[stepIndex][3] == 1) {
                                    if (playAnimation(graphics, events[current].steps[stepIndex][0],
                                            events[current].steps[stepIndex][1], animation)) {
                                        stepReady = true;
                                        stepIndex++;
                                    }
                                    break;
                                }
                                if (revealMap[events[current].steps[stepIndex][0]][events[current].steps[stepIndex][1]] == 1) {
                                    if (playAnimation(graphics, events[current].steps[stepIndex][0],
                                            events[current].steps[stepIndex][1], animation)) {
                                        for (byte swap = 0; swap < unitSwaps.length; swap++) {
                                            if (unitSwaps[swap][0] == events[current].steps[stepIndex][2]) {
                                                units[events[current].steps[stepIndex][2]].type = unitSwaps[swap][1];
                                                refreshUnit(events[current].steps[stepIndex][2], true, false);
                                            }
                                        }
                                        stepReady = true;
                                        stepIndex++;
                                    }
                                    break;
                                }
                                stepReady = true;
                                stepIndex++;
                                break;
                            }
                            stepReady = true;
                            finishEvent(current);
                            stepIndex = 0;
                            if (playerTurn) {
                                setState((byte) 0);
                            } else {
                                setState((byte) 12);
                            }
                            GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(eventIndex + 1)
                                    .append(" \u53f7\u4e8b\u4ef6").toString());
                            break;
                        case 3:
                            if (runDialog(graphics, 'g')) {
                                finishEvent(current);
                                endDialog();
                                GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(eventIndex + 1)
                                        .append(" \u53f7\u4e8b\u4ef6").toString());
                            }
                            break;
                        case 4:
                            if (runDialog(graphics, 'o')) {
                                finishEvent(current);
                                GameCanvas.instance.setState((byte) 7);
                                GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(eventIndex + 1)
                                        .append(" \u53f7\u4e8b\u4ef6").toString());
                            }
                            break;
                        case 5:
                            if (giveItem(unitMap[events[current].x][events[current].y], events[current].itemId)) {
                                itemMap[events[current].x][events[current].y] = 0;
                                GameCanvas.showMessage(new StringBuffer("\u83b7\u5f97")
                                        .append(itemNames[events[current].itemId]).toString());
                                GameCanvas.log(new StringBuffer("\u83b7\u5f97")
                                        .append(itemNames[events[current].itemId]).toString());
                                finishEvent(current);
                                setState((byte) 0);
                                GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(eventIndex + 1)
                                        .append(" \u53f7\u4e8b\u4ef6").toString());
                                break;
                            }
                            if (bagCount != 6) {
                                GameCanvas.showMessage("\u9053\u5177\u680f\u5df2\u6ee1,\u65e0\u6cd5\u83b7\u5f97\u7269\u54c1!\u8bf7\u5230\uff02\u7279\u6b8a\u670d\u52a1\uff02\u9009\u9879\u4e2d\u8d2d\u4e70\u80cc\u5305\u6269\u5145\u5b9d\u7269\u680f\u4f7f\u6240\u6709\u82f1\u96c4\u53ef\u4ee5\u643a\u5e26\u66f4\u591a\u7684\u7269\u54c1");
                                GameCanvas.log("\u9053\u5177\u680f\u5df2\u6ee1");
                            } else {
                                GameCanvas.showMessage("\u9053\u5177\u680f\u5df2\u6ee1");
                                GameCanvas.log("\u9053\u5177\u680f\u5df2\u6ee1");
                            }
                            setState((byte) 0);
                            break;
                        case 6:
                            resetUnit(events[current].unitIndex, units[events[current].unitIndex].id,
                                    units[events[current].unitIndex].x, units[events[current].unitIndex].y);
                            finishEvent(current);
                            if (playerTurn) {
                                setState((byte) 0);
                            } else {
                                setState((byte) 12);
                            }
                            GameCanvas.log(new StringBuffer("\u5b8c\u6210 ").append(eventIndex + 1)
                                    .append(" \u53f7\u4e8b\u4ef6").toString());
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    System.out.println(new StringBuffer("event").append(eventIndex).toString());
                }
                followCursor(cursorX, cursorY);
                break;
            case 11:
                if (chapterStage == 0) {
                    // Chapter title transition: curtain slides across, then the battle starts
                    switch (introTimer) {
                        case 0:
                            chapterBackground = ImageLoader.load("guochang2.ps");
                            chapterCurtain = ImageLoader.load("guochang1.ps");
                            break;
                        case 22:
                            chapterStage++;
                            introTimer = 35;
                            chapterBackground = null;
                            chapterCurtain = null;
                            break;
                        default:
                            graphics.setClip(0, 0, introTimer << 3, 160);
                            graphics.drawImage(chapterBackground, 0, 12, 20);
                            graphics.setColor(0);
                            GameCanvas.drawOutlinedString(graphics,
                                    new StringBuffer("\u7b2c").append(chapter).append("\u7ae0").toString(), 64, 25,
                                    (byte) 17, 0, 15383808);
                            GameCanvas.drawOutlinedString(graphics, GameCanvas.instance.chapterTitles[chapter - 1], 64,
                                    40, (byte) 17, 0, 15383808);
                            graphics.setClip(0, 0, 128, 160);
                            graphics.drawImage(chapterCurtain, introTimer << 3, 8, 20);
                            break;
                    }
                    introTimer++;
                    break;
                }
                drawMap(graphics);
                drawUnits(graphics);
                updateEffects();
                drawUnitInfo(graphics, activeUnit);
                drawHud(graphics);
                drawDialog(graphics, 0, 'u');
                followCursor(cursorX, cursorY);
                break;
            case 12:
                try {
                    if (units[enemyUnit] != null) {
                        runEnemyUnit(enemyUnit, graphics);
                    }
                } catch (Exception ex) {
                    System.out.println(new StringBuffer("Sp:").append(enemyUnit).toString());
                    System.out.println(new StringBuffer("type:").append(actionType).toString());
                }
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16777215);
                graphics.drawString("\u654c\u519b\u884c\u52a8\u4e2d...", 128, 16, 24);
                break;
            case 13:
                drawStatusScreen(graphics);
                tick();
                break;
            case 14:
                if (playStory(graphics, this.inputKey)) {
                    storyLines = null;
                    storyImage = null;
                    if (chapter == 10) {
                        gameOver = true;
                        setState((byte) 99);
                        break;
                    }
                    setState((byte) 11);
                }
                break;
            case 15:
                drawMap(graphics);
                drawMoveRange(graphics);
                drawUnits(graphics);
                drawCursor(graphics, cursorX - camOffsetX, cursorY - camOffsetY, (byte) 4);
                updateEffects();
                drawUnitInfo(graphics, activeUnit);
                drawHud(graphics);
                tick();
                followCursor(cursorX, cursorY);
                break;
            case 16:
                drawLogScreen(graphics);
                tick();
                break;
            case 17:
                drawMap(graphics);
                drawUnits(graphics);
                drawUnitInfo(graphics, targetUnit);
                drawHud(graphics);
                drawTradeMenu(graphics, this.inputKey);
                break;
            case 18:
                try {
                    loadNextPart(GameCanvas.resumeSave);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    GameCanvas.log(new StringBuffer("\u8bfb\u53d6 ").append(loadProgress)
                            .append(" \u9636\u6bb5\u51fa\u9519").toString());
                }
                loadProgress++;
                graphics.drawImage(loadingFrame, 64, 72, 17);
                graphics.setColor(16777215);
                graphics.setClip(8, 80, loadProgress * 11, 7);
                graphics.drawImage(loadingBar, 64, 80, 17);
                graphics.setClip(0, 0, 128, 160);
                graphics.drawString("\u8bfb\u53d6\u4e2d", 64, 75, 17);
                break;
            case 87:
                drawMap(graphics);
                drawUnits(graphics);
                drawUnitInfo(graphics, activeUnit);
                drawHud(graphics);
                drawExtraMenu(graphics, overlayKey);
                break;
            case 88:
                drawMap(graphics);
                drawUnits(graphics);
                drawUnitInfo(graphics, activeUnit);
                drawHud(graphics);
                drawServiceMenu(graphics, overlayKey);
                break;
            case 89:
                drawHelp(graphics);
                break;
            case 99:
                if (gameOver) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u6e38\u620f\u7ed3\u675f", 64, 80, 17);
                    if (this.inputKey != 0) {
                        gameOver = false;
                        try {
                            if (bgm != null) {
                                bgm.stop();
                            }
                        } catch (MediaException e1) {
                            e1.printStackTrace();
                        }
                        GameCanvas.instance.setState((byte) 7);
                    }
                }
                break;
            default:
                break;
        }
        if (popupVisible) {
            drawPopup(graphics, overlayKey);
        }
        if (scriptPending && !popupVisible && state != 7 && state != 88 && runDialog(graphics, 'g')) {
            endDialog();
        }
        if (confirmVisible) {
            drawConfirm(graphics, overlayKey);
        }
    }
}
