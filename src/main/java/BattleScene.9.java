import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
	static BattleScene instance;
	private byte drawMode;
	private byte phase3;
	private boolean allowPass;
	private boolean confirmFlag;
	private byte inputKey;
	private byte phase4;
	private byte targetRow;
	private byte targetActive;
	private byte[] actionQueue;
	byte optionIndex;
	byte optionCount;
	public static byte mode;
	private SceneObject[] sceneObjects;
	private byte[] byteData;
	private String[] questDetails;
	String[] textTable;
	private String[] questD;
	String[] questB;
	String[] tipTable;
	private short cursorPixelY;
	private short cursorPixelX;
	byte levelIndex;
	byte chapterIndex;
	private byte menuDepth;
	private Animation[] effects;
	private Animation effect;
	private short effectTimer;
	private PlayerData[] buffs;
	private byte[] buffLevels;
	private short[] actionTimers;
	private int camOffsetX;
	private int camOffsetY;
	private byte activeUnit;
	private byte selectedUnit;
	MonsterData[] armies;
	Companion[] companions;
	private byte[][] mapGrid;
	private byte[][] moveGrid;
	private byte[][] occupancy;
	private byte[][] blockGrid;
	private byte tileWidth;
	private byte tileHeight;
	private short originCol;
	private short originRow;
	private short offsetX;
	private short offsetY;
	private byte actionType;
	private byte actionResult;
	private Image panelImage;
	private Image cursorImage2;
	private boolean dialogFlag;
	private short tickCount;
	private Animation fxPlayer;
	private short levelUpFlag;
	private byte turnStep;
	private byte textScroll;
	private byte skillCursor;
	boolean dirty;
	private byte unitCursor;
	private static short[] layoutCoords;
	public byte bagCount;
	public byte expMultiplier;

	private void drawUnitPanel(Graphics g, byte require, byte parmN) {
		if (moveTowardTarget((short) (armies[require].col * 28 + 14), (short) (armies[require].row * 28 + 14))) {
			armies[selectedUnit].posX = (short) ((armies[selectedUnit].col - originRow) * tileWidth + offsetX + 20);
			armies[selectedUnit].posY = (short) ((armies[selectedUnit].row - originCol) * tileHeight + offsetY);
			if (levelUpFlag == 0) {
				g.setClip(layoutCoords[(byte) 42] - 2, layoutCoords[(byte) 43], 128 - layoutCoords[(byte) 42], 160 - layoutCoords[(byte) 43] - 4);
				g.setColor(0x000000);
				g.fillRect(layoutCoords[(byte) 42] - 2, layoutCoords[(byte) 43], 128 - layoutCoords[(byte) 42], 160 - layoutCoords[(byte) 43] - 4);
				// scrolling description text of the selected skill
				for (byte i = 0; i < questD.length; i++) {
					short setY = (short) (layoutCoords[(byte) 43] + textScroll + i * 15);
					g.setColor(0xffffff);
					g.drawString(questD[i], layoutCoords[(byte) 42], setY, 20);
				}
				if (textScroll > -1 * (questD.length * 15)) {
					textScroll--;
				} else textScroll = (byte) (160 - layoutCoords[(byte) 43]);
				g.setClip(0, 0, 128, 128);
				g.drawImage(panelImage, 0, 0, 20);
				for (byte i = 0; i < armies[require].parts.length; i++) {
					if (i == skillCursor) {
						g.setColor(0xff0000);
						g.drawRect(10, 42 + i * 18, 108, 18);
					}
					g.drawImage(cursorImage2, 95, 42 + i * 18, 20);
					g.setColor(0xffffff);
					if (armies[require].parts[i][1] == armies[require].parts[i][2])
						g.drawString(questB[armies[require].parts[i][0] + armies[require].parts[i][2] - 1], 15, 42 + i * 18, 20);
					else g.drawString(questB[armies[require].parts[i][0] + armies[require].parts[i][1]], 15, 42 + i * 18, 20);
				}
				drawNumber2(g, armies[require].lvlA, 0xff0000, 44, 26);
				drawNumber2(g, armies[require].lvlB, 0xff0000, 76, 26);
				drawNumber2(g, armies[require].lvlC, 0xff0000, 103, 26);
				drawNumber2(g, armies[require].state, 0xff0000, 84, 14);
				switch (parmN) {
				case 1:
					if (skillCursor > 0) skillCursor--;
					else {
						break;
					}
					if (armies[selectedUnit].parts[skillCursor][1] < armies[selectedUnit].parts[skillCursor][2])
						questD = GameCanvas.wrapText(questDetails[armies[selectedUnit].parts[skillCursor][0] + armies[selectedUnit].parts[skillCursor][1]], 66);
					else questD = GameCanvas.wrapText(questDetails[armies[selectedUnit].parts[skillCursor][0] + armies[selectedUnit].parts[skillCursor][1] - 1], 66);
					textScroll = (byte) (160 - layoutCoords[(byte) 43] >> 1);
					break;
				case 2:
					if (skillCursor < armies[require].parts.length - 1) skillCursor++;
					else {
						break;
					}
					if (armies[selectedUnit].parts[skillCursor][1] < armies[selectedUnit].parts[skillCursor][2])
						questD = GameCanvas.wrapText(questDetails[armies[selectedUnit].parts[skillCursor][0] + armies[selectedUnit].parts[skillCursor][1]], 66);
					else questD = GameCanvas.wrapText(questDetails[armies[selectedUnit].parts[skillCursor][0] + armies[selectedUnit].parts[skillCursor][1] - 1], 66);
					textScroll = (byte) (160 - layoutCoords[(byte) 43] >> 1);
					break;
				case 21:
				case 5:
					textScroll = (byte) (160 - layoutCoords[(byte) 43] >> 1);
					// the last skill of the list needs level 6 to learn and level 12 to raise
					if (skillCursor == armies[require].parts.length - 1) {
						if (armies[require].parts[armies[require].parts.length - 1][1] == 0) {
							if (armies[require].state >= 6) {
								GameCanvas.showMessage("已学会" + questB[armies[require].parts[armies[require].parts.length - 1][0] + armies[require].parts[armies[require].parts.length - 1][1]]);
								armies[require].parts[armies[require].parts.length - 1][1]++;
								skillCursor = 0;
								dirty = true;
								break;
							} else {
								applyItem((byte) 2, (byte) 2);
								break;
							}
						} else {
							if (armies[require].state >= 12) {
								if (armies[require].parts[skillCursor][1] < armies[require].parts[skillCursor][2]) {
									GameCanvas.showMessage("已学会" + questB[armies[require].parts[armies[require].parts.length - 1][0] + armies[require].parts[armies[require].parts.length - 1][1]]);
									armies[require].parts[armies[require].parts.length - 1][1]++;
									skillCursor = 0;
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
						boolean show = false;
						switch ((byte) (armies[require].parts[skillCursor][0] + 1)) {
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
							show = true;
						}

						if (show) {
							if (armies[require].parts[skillCursor][1] < armies[require].parts[skillCursor][2]) {
								GameCanvas.showMessage("已学会" + questB[armies[require].parts[skillCursor][0] + armies[require].parts[skillCursor][1]]);
								armies[require].parts[skillCursor][1]++;
								byte op = (byte) (armies[require].parts[skillCursor][0] + armies[require].parts[skillCursor][1]);
								System.out.println("buff:" + op);
								switch (require) {
								case 1:
									buffs[0] = new PlayerData(op);
									buffLevels[0] = op;
									break;
								case 2:
									buffs[1] = new PlayerData(op);
									buffLevels[1] = op;
									break;
								case 17:
									buffs[2] = new PlayerData(op);
									buffLevels[2] = op;
									break;
								}

								skillCursor = 0;
								dirty = true;
								break;
							} else {
								GameCanvas.showMessage("该技能已顶级");
								GameCanvas.log("该技能已顶级");
								break;
							}
						} else {
							if (armies[require].parts[skillCursor][1] < armies[require].parts[skillCursor][2]) {
								GameCanvas.showMessage("已学会" + questB[armies[require].parts[skillCursor][0] + armies[require].parts[skillCursor][1]]);
								armies[require].parts[skillCursor][1]++;
								skillCursor = 0;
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
				levelUpFlag = fxPlayer.drawFrame(g, (byte) 0, levelUpFlag, (short) (armies[require].posX - 6), (short) (armies[require].posY + 28));
				return;
			}
		}
	}

	private void runTurnStage(byte unitType, Graphics g) {
		boolean advance = true;
		int boxStyle = 0;
		this.activeUnit = unitType;
		drawBackground(g);
		switch (this.phase3) {
		case 1: {
			// pick a target among the enemy units within reach
			this.allowPass = false;
			this.confirmFlag = false;
			byte nearest = 100;
			this.phase4 = 0;
			this.targetRow = 0;
			this.targetActive = 0;
			boxStyle = 3;
			this.inputKey = (byte) (armies[unitType].dropType + armies[unitType].posZ + armies[unitType].attackCount);
			this.actionQueue = new byte[0];
			if (!armies[unitType].moved) {
				for (byte other = 1; other < 60; ++other) {
					if (armies[other] != null && armies[unitType].element != armies[other].element
							&& Math.abs(armies[other].row - armies[unitType].row) + Math.abs(armies[other].col - armies[unitType].col) < this.inputKey) {
						switch (armies[unitType].phase) {
						case 2:
							if (isFriendlyType(armies[other].size) && !armies[other].dying) {
								this.phase4 = other;
								this.confirmFlag = true;
							}
							break;
						case 3:
							switch (armies[other].size) {
							case 7:
							case 8:
								if (!armies[other].dying) {
									this.phase4 = other;
									this.confirmFlag = true;
								}
								break;
							default:
							}
							break;
						case 4:
							if (armies[other].minLevel < 1000 && !armies[other].dying) {
								this.phase4 = other;
								this.confirmFlag = true;
							}
							break;
						case 5: {
							byte distance;
							if ((distance = (byte) (Math.abs(armies[unitType].row - armies[other].row) + Math.abs(armies[unitType].col - armies[other].col))) < nearest
									&& !armies[other].dying) {
								nearest = distance;
								this.phase4 = other;
								this.confirmFlag = true;
							}
							break;
						}
						}

						if (!armies[other].dying) {
							this.actionQueue = prependByte(this.actionQueue, other);
							this.allowPass = true;
						}
					}
				}
			}

			if (!this.confirmFlag && !this.allowPass) this.phase3 = 24;
			break;
		}
		case 2: {
			boxStyle = 3;
			byte moveRange = (byte) (armies[unitType].dropType + armies[unitType].posZ);
			byte attackRange = (byte) armies[unitType].attackCount;
			if (this.confirmFlag) {
				this.confirmFlag = false;

				for (byte row = 0; row < this.moveGrid.length; ++row)
					for (byte col = 0; col < this.moveGrid[row].length; ++col) {
						this.moveGrid[row][col] = 0;
						if (Math.abs(row - armies[unitType].row) + Math.abs(col - armies[unitType].col) < moveRange && this.blockGrid[row][col] != 1
								&& checkTileOpen(unitType, row, col, moveRange)) {
							this.moveGrid[row][col] = 1;
							if (Math.abs(row - armies[this.phase4].row) + Math.abs(col - armies[this.phase4].col) <= attackRange) {
								this.targetRow = row;
								this.targetActive = col;
								this.confirmFlag = true;
							}
						}
					}

				if (this.confirmFlag) {
					this.checkTileOpen(unitType, this.targetRow, this.targetActive, moveRange);
					this.computeConnections();
					this.actionTimers[(byte) 2] = 0;
					this.allowPass = false;
				}
			}
			if (this.allowPass) {
				this.allowPass = false;

				for (byte row = 0; row < this.moveGrid.length; ++row) {
					for (byte col = 0; col < this.moveGrid[row].length; ++col) {
						this.moveGrid[row][col] = 0;
						if (Math.abs(row - armies[unitType].row) + Math.abs(col - armies[unitType].col) < moveRange && this.blockGrid[row][col] != 1
								&& this.checkTileOpen(unitType, row, col, moveRange)) {
							this.moveGrid[row][col] = 1;

							for (byte q = 0; q < this.actionQueue.length; ++q) {
								if (Math.abs(row - armies[this.actionQueue[q]].row) + Math.abs(col - armies[this.actionQueue[q]].col) <= attackRange) {
									this.phase4 = this.actionQueue[q];
									this.targetRow = row;
									this.targetActive = col;
									this.allowPass = true;
								}
							}
						}
					}
				}

				if (this.allowPass) {
					this.checkTileOpen(unitType, this.targetRow, this.targetActive, moveRange);
					this.computeConnections();
					this.actionTimers[(byte) 2] = 0;
				}
			}

			if (!this.confirmFlag && !this.allowPass) {
				this.phase3 = 24;
				break;
			}
			advance = false;
			if (this.moveTowardTarget((short) (armies[unitType].col * 28 + 14), (short) (armies[unitType].row * 28 + 14))) {
				advance = true;
			}
			break;
		}
		case 3:
			if (armies[unitType].row == this.targetRow && armies[unitType].col == this.targetActive) {
				this.phase3 = 19;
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
			if (this.moveTowardTarget((short) (this.targetActive * 28 + 14), (short) (this.targetRow * 28 + 14))) {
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
			this.drawCells(g);
			break;
		case 19:
			boxStyle = 3;
			if (advance = this.advancePath()) this.clearTiles();
			break;
		case 20:
			boxStyle = 4;
			this.computeRange((byte) armies[unitType].attackCount, armies[unitType].row, armies[unitType].col, (byte) 1);
			this.drawHighlights(g);
			break;
		case 21:
		case 22:
		case 23:
			boxStyle = 4;
			advance = false;
			if (this.moveTowardTarget((short) (armies[this.phase4].col * 28 + 14), (short) (armies[this.phase4].row * 28 + 14))) {
				advance = true;
			}
			this.drawHighlights(g);
			break;
		case 24:
			boxStyle = 4;
			if (!armies[this.phase4].dying) {
				resolveAttack(unitType, this.phase4);
				boxStyle = 4;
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
			this.allowPass = false;
			this.confirmFlag = false;
			this.phase4 = 0;
			this.targetRow = 0;
			this.targetActive = 0;
			this.phase3 = 0;
			boxStyle = 3;
			while (armies[++this.unitCursor] == null) {
				if (this.unitCursor == armies.length - 1) {
					this.dialogFlag = true;
					this.turnStep = 0;
					this.unitCursor = 0;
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
		if (advance) ++this.phase3;
	}

	public final int saveState() {
		ByteArrayOutputStream y = new ByteArrayOutputStream();
		DataOutputStream x = new DataOutputStream(y);
		try {
			// flag telling whether the companion slot is filled
			if (companions[1] == null) x.writeByte(0); else x.writeByte(1);
			x.writeByte(byteData.length);
			for (byte i = 0; i < byteData.length; i++) {
				x.writeByte(byteData[i]);
			}
			for (byte i = 0; i < buffs.length; i++) {
				if (buffs[i] == null) x.writeByte(0);
				else x.writeByte(buffLevels[i]);
			}
			for (byte row = 0; row < mapGrid.length; ++row)
				for (byte col = 0; col < this.mapGrid[row].length; ++col) {
					byte unitId = this.occupancy[row][col];
					byte blocked = this.blockGrid[row][col];

					x.writeByte(unitId);
					x.writeByte(blocked);
					if (unitId != 0) {
						x.writeByte(armies[unitId].size);
						x.writeByte(armies[unitId].element);
						x.writeShort(armies[unitId].minLevel);
						x.writeShort(armies[unitId].maxLevel);
						x.writeBoolean(armies[unitId].alive);
						x.writeBoolean(armies[unitId].visible);
						for (byte i = 0; i < armies[unitId].partTable.length; i++)
							for (byte j1 = 0; j1 < armies[unitId].partTable[i].length; j1++)
								x.writeByte(armies[unitId].partTable[i][j1]);
					}
				}
			for (byte i = 1; i < 4; i++) {
				x.writeByte(armies[i].state);
				x.writeShort(armies[i].timer);
				x.writeShort(armies[i].hpMax);
				x.writeShort(armies[i].mpMax);
				x.writeShort(armies[i].atkMax);
				for (byte j1 = 0; j1 < armies[i].weights.length; j1++)
					x.writeByte(armies[i].weights[j1]);
				for (byte j1 = 0; j1 < armies[i].parts.length; j1++)
					for (byte q = 0; q < armies[i].parts[j1].length; q++)
						x.writeByte(armies[i].parts[j1][q]);
			}
			if (companions[1] != null) {
				x.writeByte(this.companions[1].version);
				x.writeByte(this.companions[1].col);
				x.writeByte(this.companions[1].row);
				x.writeShort(this.companions[1].posX);
				x.writeShort(this.companions[1].posY);
				for (byte i = 0; i < this.companions[1].bytesA.length; i++)
					x.writeByte(this.companions[1].bytesA[i]);
				for (byte i = 0; i < this.companions[1].bytesB.length; i++)
					x.writeByte(this.companions[1].bytesB[i]);
				for (byte i = 0; i < this.companions[1].bytesC.length; i++)
					x.writeByte(this.companions[1].bytesC[i]);
			}
			x.writeByte(this.bagCount);
		} catch (Exception e) {
		}
		GameCanvas.instance.recordData = y.toByteArray();
		return GameCanvas.instance.recordData.length;
	}

	private void loadState(byte[] x) {
		ByteArrayInputStream y = new ByteArrayInputStream(x);
		DataInputStream p = new DataInputStream(y);
		try {
			byte hasCompanion = p.readByte();
			this.byteData = new byte[p.readByte()];
			for (byte i = 0; i < this.byteData.length; i++)
				this.byteData[i] = p.readByte();
			for (byte i = 0; i < this.buffs.length; i++) {
				byte b;
				if ((b = p.readByte()) != 0) {
					this.buffLevels[i] = b;
					this.buffs[i] = new PlayerData(b);
				}
			}
			for (byte row = 0; row < this.mapGrid.length; ++row)
				for (byte col = 0; col < this.mapGrid[row].length; ++col) {
					byte unitId = p.readByte();
					byte blocked = p.readByte();
					this.occupancy[row][col] = unitId;
					this.blockGrid[row][col] = blocked;
					if (unitId != 0) {
						byte temp = p.readByte();
						armies[unitId] = new MonsterData(temp, isFriendlyType(temp));
						armies[unitId].size = temp;
						armies[unitId].element = p.readByte();
						armies[unitId].minLevel = p.readShort();
						armies[unitId].maxLevel = p.readShort();
						armies[unitId].alive = p.readBoolean();
						armies[unitId].visible = p.readBoolean();
						armies[unitId].row = row;
						armies[unitId].col = col;
						for (byte i = 0; i < armies[unitId].partTable.length; i++)
							for (byte j1 = 0; j1 < armies[unitId].partTable[i].length; j1++) {
								armies[unitId].partTable[i][j1] = p.readByte();
							}
						if (isFriendlyType(unitId)) armies[unitId].dead = true;
					}
				}
			for (byte i = 1; i < 4; i++) {
				armies[i].state = p.readByte();
				armies[i].timer = p.readShort();
				armies[i].hpMax = p.readShort();
				armies[i].mpMax = p.readShort();
				armies[i].atkMax = p.readShort();
				for (byte j1 = 0; j1 < armies[i].weights.length; j1++) {
					armies[i].weights[j1] = p.readByte();
					if (armies[i].weights[j1] != -1) {
						armies[i].petData[j1] = new PetData(j1);
					}
				}
				for (byte j1 = 0; j1 < armies[i].parts.length; j1++)
					for (byte q = 0; q < armies[i].parts[j1].length; q++)
						armies[i].parts[j1][q] = p.readByte();
				recalcStats(i, false, false);
			}

			if (hasCompanion == 1) {
				this.companions[1].version = p.readByte();
				this.companions[1].col = p.readByte();
				this.companions[1].row = p.readByte();
				this.companions[1].posX = p.readShort();
				this.companions[1].posY = p.readShort();
				for (byte i = 0; i < this.companions[1].bytesA.length; i++)
					this.companions[1].bytesA[i] = p.readByte();
				for (byte i = 0; i < this.companions[1].bytesB.length; i++)
					this.companions[1].bytesB[i] = p.readByte();
				for (byte i = 0; i < this.companions[1].bytesC.length; i++)
					this.companions[1].bytesC[i] = p.readByte();
				this.companions[1].typeC = this.countPartyPower();
			}
			this.bagCount = p.readByte();
		} catch (Exception x1) {
			GameCanvas.log("analyseStage er:" + x1.toString());
		}
	}
}
