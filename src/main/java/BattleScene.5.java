import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
	static BattleScene instance;
	private GameController controller;
	private boolean paused;
	private boolean gameOver;
	private byte[] levelUnitCounts;
	private int[] counters;
	byte chapter;
	byte turnCount;
	public static byte difficulty;
	private byte[] itemCounts;
	private byte gameState;
	private String[] elements;
	String[] terrainTypes;
	private String[] descLines;
	String[] dialogD;
	String[] itemNames;
	private String[] unitClasses;
	private short cursorPixelX;
	private short cursorPixelY;
	byte frameCounter;
	byte state;
	private byte menuCursor;
	private byte animPhase;
	private short[] itemIds;
	private SpriteSheet[] animations;
	private SpriteSheet[] effectAnims;
	private SpriteSheet[] unitSprites;
	private short attackFrame;
	private PlayerData[] enemiesY;
	private PlayerData[] equipment;
	private Image[] icons;
	private byte activeUnitIndex;
	private byte activeUnit;
	private byte terrainType;
	MonsterData[] units;
	BattleData[] armies;
	private byte[][] attackPath;
	private byte[][] terrainMap;
	private byte[][] unitFlags;
	private byte[][] occupancy;
	private Image[] terrainImages;
	private byte nodeW;
	private byte nodeH;
	private short originRow;
	private short originCol;
	private short offsetX;
	private short offsetY;
	private byte actionType;
	private byte animStep;
	private byte[] menuOptions;
	private Image cursorImage;
	private byte scrollOffset;
	private byte animStep2;
	private byte lastUnitIndex;
	private byte[] skillSlots;
	private byte[] itemSlots;
	boolean dirty;
	private static short[] layoutCoords;
	public byte cursorRow;
	public byte cursorCol;
	public static byte mode;

	private void computeConnections() {
		// The path starts at the active unit's position.
		this.attackPath[0][0] = this.units[activeUnit].rank;
		this.attackPath[0][1] = this.units[activeUnit].flag;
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
	private static byte pickCorner(byte a, byte b, byte c, byte d, byte e, byte f) {
		if (a == c) {
			if (b < d) {
				if (c > e)
					return 5;
				else
					return 4;
			} else {
				if (c > e)
					return 6;
				else
					return 3;
			}
		} else if (a < c) {
			if (d > f)
				return 5;
			else
				return 6;
		} else if (d > f)
			return 4;
		else
			return 3;
	}

	private static byte pickEdge(byte a, byte b, byte c, byte d) {
		return (byte) (a == c ? (b > d ? 10 : 9) : (a > c ? 7 : 8));
	}

	private void clearTiles() {
		for (byte i = 0; i < this.attackPath.length; ++i) {
			this.attackPath[i][0] = 0;
			this.attackPath[i][1] = 0;
			this.attackPath[i][2] = 0;
		}
	}

	private void drawCells(Graphics g) {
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

	private void resetSelection() {
		this.terrainType = this.terrainMap[this.cursorPixelY / this.nodeH][this.cursorPixelX / this.nodeW];
		if (this.unitFlags[this.cursorPixelY / this.nodeH][this.cursorPixelX / this.nodeW] == 1) {
			this.activeUnitIndex = this.occupancy[this.cursorPixelY / this.nodeH][this.cursorPixelX / this.nodeW];
			if (this.activeUnitIndex != this.lastUnitIndex)
				this.lastUnitIndex = this.activeUnitIndex;
		} else
			this.activeUnitIndex = 0;
	}

	private void drawDetailPanel(Graphics g, byte type) {
		switch (type) {
		case 0:
			g.setClip(0, 0, 128, 160);
			g.drawImage(this.icons[15], 0, layoutCoords[37], 20);
			g.drawImage(this.terrainImages[this.terrainType], layoutCoords[20], layoutCoords[21], 20);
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
			drawNumber(g, this.units[type].hp, 16711680, layoutCoords[0], layoutCoords[2]);
			drawNumber(g, this.units[type].hpLimit, 16711680, layoutCoords[1], layoutCoords[2]);
			drawNumber(g, this.units[type].mp, 6523840, layoutCoords[3], layoutCoords[5]);
			drawNumber(g, this.units[type].mpLimit, 6523840, layoutCoords[4], layoutCoords[5]);
			g.setClip(layoutCoords[40], layoutCoords[41], this.nodeW, this.nodeH);
			if (!isFriendlyType(this.units[type].size)) {
				this.unitSprites[this.units[type].size].draw(g, this.units[type].animFrame, (short) 5,
						(short) (layoutCoords[40] + 14), (short) (layoutCoords[41] + this.nodeH));
			}
			g.setClip(layoutCoords[42], layoutCoords[43], 80, 20);
			g.setColor(0x00FFFFFF);
			g.drawString(this.unitClasses[this.units[type].size - 1], layoutCoords[42], layoutCoords[43], 20);
			// Attack value
			g.setClip(layoutCoords[8], layoutCoords[9], 11, 11);
			short attackIconX = (short) ((this.units[type].attackIcon - 1) * 11);
			g.drawImage(this.icons[1], layoutCoords[8] - attackIconX, layoutCoords[9], 20);
			drawNumber(g, this.units[type].attackTable[this.armies[this.units[type].armyIndex].attackLevel]
					+ this.units[type].attackBonus, 0, layoutCoords[10], layoutCoords[11]);
			// Defense value
			g.setClip(layoutCoords[12], layoutCoords[13], 11, 11);
			short defenseIconX = (short) ((4 + this.units[type].defenseIcon) * 11);
			if (type < 15) {
				if (this.equipment[1] != null) {
					g.drawImage(this.icons[1], layoutCoords[12] - defenseIconX, layoutCoords[13], 20);
					drawNumber(g, this.units[type].defenseTable[this.armies[this.units[type].armyIndex].defenseLevel]
							+ this.units[type].defenseBonus + this.equipment[1].bonus, 0, layoutCoords[14],
							layoutCoords[15]);
				} else {
					g.drawImage(this.icons[1], layoutCoords[12] - defenseIconX, layoutCoords[13], 20);
					drawNumber(g, this.units[type].defenseTable[this.armies[this.units[type].armyIndex].defenseLevel]
							+ this.units[type].defenseBonus, 0, layoutCoords[14], layoutCoords[15]);
				}
			} else if (this.units[type].defenseTable[this.armies[this.units[type].armyIndex].defenseLevel]
					+ this.units[type].defenseBonus < 0) {
				g.drawImage(this.icons[1], layoutCoords[12] - defenseIconX, layoutCoords[13], 20);
				drawNumber(g, 0, 0, layoutCoords[14], layoutCoords[15]);
			} else {
				g.drawImage(this.icons[1], layoutCoords[12] - defenseIconX, layoutCoords[13], 20);
				drawNumber(g, this.units[type].defenseTable[this.armies[this.units[type].armyIndex].defenseLevel]
						+ this.units[type].defenseBonus, 0, layoutCoords[14], layoutCoords[15]);
			}
			if (isFriendlyType(this.units[type].size)) {
				g.setClip(0, 0, 128, 160);
				g.drawImage(this.icons[3], layoutCoords[16], layoutCoords[17], 20);
				// Experience bar: full at the top level, else progress towards the next level
				byte barWidth;
				if (this.units[type].timer == 14) {
					barWidth = 100;
				} else {
					int span = this.counters[this.units[type].timer] - this.counters[this.units[type].timer - 1];
					barWidth = (byte) ((this.units[type].alive - this.counters[this.units[type].timer - 1]) * 100
							/ span >> 1);
				}
				g.setClip(layoutCoords[16] + 1, layoutCoords[17] + 1, barWidth, 5);
				g.drawImage(this.icons[4], layoutCoords[16] + 1, layoutCoords[17] + 1, 20);
				drawNumber(g, this.units[type].timer, 0, layoutCoords[18], layoutCoords[19]);
				g.setClip(layoutCoords[29], layoutCoords[32], 11, 11);
				g.drawImage(this.icons[2], layoutCoords[29] - 11, layoutCoords[32], 20);
				drawNumber(g, this.units[type].hpMax + this.units[type].cursor, 0, layoutCoords[33], layoutCoords[36]);
				g.setClip(layoutCoords[30], layoutCoords[32], 11, 11);
				g.drawImage(this.icons[2], layoutCoords[30] - 22, layoutCoords[32], 20);
				drawNumber(g, this.units[type].mpMax + this.units[type].turn, 0, layoutCoords[34], layoutCoords[36]);
				g.setClip(layoutCoords[31], layoutCoords[32], 11, 11);
				g.drawImage(this.icons[2], layoutCoords[31], layoutCoords[32], 20);
				drawNumber(g, this.units[type].atkMax + this.units[type].frame, 0, layoutCoords[35], layoutCoords[36]);
				byte imageId;
				if (type >= 15)
					imageId = (byte) (type - 12);
				else
					imageId = (byte) (type - 1);
				g.setClip(layoutCoords[40] - 2, layoutCoords[41], 32, 32);
				g.drawImage(this.icons[14], layoutCoords[40] - 2 - (short) (imageId % 3 << 5),
						layoutCoords[41] - (short) (imageId / 3 << 5), 20);
			}
			g.setClip(0, 0, 128, 160);
			g.drawImage(this.icons[0], 0, layoutCoords[37], 20);
		}
	}

	public final void drawSummary(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.drawImage(this.icons[7], 0, 0, 20);
		drawNumber(g, this.armies[1].posX, 0, layoutCoords[24], layoutCoords[28]);
		drawNumber(g, this.armies[1].posY, 0, layoutCoords[25], layoutCoords[28]);
		drawNumber(g, this.armies[1].typeC, 0, layoutCoords[26], layoutCoords[28]);
		drawNumber(g, this.armies[1].typeB, 0, layoutCoords[27], layoutCoords[28]);
	}

	private void drawOptions(Graphics g, byte n) {
		g.setClip(0, 0, 128, 160);
		switch (n) {
		default:
			break;
		case 3:
			g.drawImage(this.icons[12], layoutCoords[52], layoutCoords[53], 20);
			g.drawImage(this.icons[11], layoutCoords[50], layoutCoords[51], 20);
		case 2:
			g.drawImage(this.icons[10], layoutCoords[48], layoutCoords[49], 20);
		case 1:
			g.drawImage(this.icons[9], layoutCoords[44], layoutCoords[45], 20);
			for (byte i = 0; i < this.menuOptions.length; ++i) {
				g.setClip(layoutCoords[46] + i * 13, layoutCoords[47], 11, 11);
				if (this.menuCursor == i) {
					g.drawImage(this.icons[8],
							layoutCoords[46] + i * 13 - this.menuOptions[i] * 11, layoutCoords[47], 20);
					g.setClip(layoutCoords[66], layoutCoords[67], layoutCoords[68], layoutCoords[69]);
					g.drawImage(this.icons[16], layoutCoords[66], layoutCoords[67] - this.menuOptions[i] * layoutCoords[69],
							20);
				} else
					g.drawImage(this.icons[8],
							layoutCoords[46] + i * 13 - this.menuOptions[i] * 11, layoutCoords[47] - 11, 20);
			}
		}
		byte action = this.menuOptions[this.menuCursor];
		g.setClip(0, 0, 128, 160);
		g.setColor(0x00FFFFFF);
		switch (this.actionType) {
		case 0:
			switch (action) {
			case 2:
				if (this.units[this.activeUnit].itemIds[this.itemSlots[this.animPhase] - 1] != -1) {
					for (byte i = 0; i < descLines.length; ++i) {
						g.setColor(0x00FFFFFF);
						g.drawString(descLines[i], layoutCoords[58], layoutCoords[59] + i * 15, 20);
					}
					g.setColor(0x00FFFFFF);
					g.drawString(this.itemNames[this.units[this.activeUnit].itemIds[this.itemSlots[this.animPhase] - 1]],
							layoutCoords[54], layoutCoords[55], 17);
					g.setClip(layoutCoords[56] - 21, layoutCoords[57] - 4, 23, 11);
					boolean flag = this.units[this.activeUnit].itemIds[this.itemSlots[this.animPhase] - 1] >= 38;
					if (flag)
						g.drawImage(this.icons[18], layoutCoords[56] - 21, layoutCoords[57] - 4, 20);
					else
						g.drawImage(this.icons[18], layoutCoords[56] - 21, layoutCoords[57] - 4 - 11, 20);
					if (this.animPhase != 0) {
						g.setClip(layoutCoords[70], layoutCoords[71], layoutCoords[72], layoutCoords[73]);
						g.drawImage(this.icons[17], layoutCoords[70], layoutCoords[71], 20);
					}
					if (this.animPhase != this.itemSlots.length - 1 && this.itemSlots[this.animPhase + 1] != -1) {
						g.setClip(layoutCoords[70], layoutCoords[71] + 20, layoutCoords[72], layoutCoords[73]);
						g.drawImage(this.icons[17], layoutCoords[70], layoutCoords[71] + 20 - layoutCoords[73], 20);
					}
				}
				break;
			case 1:
				if (this.units[this.activeUnit].parts[this.skillSlots[this.animPhase] - 1][1] != 0) {
					for (byte i = 0; i < descLines.length; ++i)
						g.drawString(descLines[i], layoutCoords[58], layoutCoords[59] + i * 15, 20);
					g.drawString(
							this.dialogD[this.units[this.activeUnit].parts[this.skillSlots[this.animPhase] - 1][0]
									+ this.units[this.activeUnit].parts[this.skillSlots[this.animPhase] - 1][1] - 1],
							layoutCoords[54], layoutCoords[55], 17);
					g.setClip(layoutCoords[56] - 22, layoutCoords[57], 10, 5);
					g.drawImage(this.icons[5], layoutCoords[56] - 22, layoutCoords[57] - 5, 20);
					drawNumber(g, this.enemiesY[this.skillSlots[this.animPhase] - 1].mp, 6523840, layoutCoords[56],
							layoutCoords[57]);
					if (this.animPhase != 0) {
						g.setClip(layoutCoords[70], layoutCoords[71], layoutCoords[72], layoutCoords[73]);
						g.drawImage(this.icons[17], layoutCoords[70], layoutCoords[71], 20);
					}
					if (this.animPhase != this.skillSlots.length - 1 && this.skillSlots[this.animPhase + 1] != 0) {
						g.setClip(layoutCoords[70], layoutCoords[71] + 20, layoutCoords[72], layoutCoords[73]);
						g.drawImage(this.icons[17], layoutCoords[70], layoutCoords[71] + 20 - layoutCoords[73], 20);
					}
				}
				break;
			}
		}
	}

	private void initCursor(byte unit) {
		this.menuCursor = 0;
		this.animStep2 = 0;
		boolean flagAttack = false;
		boolean flagItems = false;
		this.skillSlots = new byte[this.units[unit].parts.length];
		for (int i = 0; i < this.units[unit].parts.length; ++i) {
			this.skillSlots[i] = 0;
			if (this.units[unit].parts[i][0] == -1)
				continue;
			if (!isFriendlyType(unit)) {
				this.enemiesY[i] = new PlayerData((byte) (this.units[unit].parts[i][0] + this.units[unit].parts[i][1]));
				switch (this.enemiesY[i].kind) {
				case 1:
				case 2:
				case 5:
					flagAttack = true;
					this.skillSlots[this.animStep2++] = (byte) (i + 1);
					break;
				}
				continue;
			}
			if (this.units[unit].parts[i][1] == 0)
				continue;
			this.enemiesY[i] = new PlayerData((byte) (this.units[unit].parts[i][0] + this.units[unit].parts[i][1]));
			switch (this.enemiesY[i].kind) {
			case 1:
			case 2:
			case 5:
				flagAttack = true;
				this.skillSlots[this.animStep2++] = (byte) (i + 1);
				break;
			}
		}
		if (isFriendlyType(unit)) {
			this.animStep2 = 0;
			for (byte i = 0; i < this.units[unit].itemIds.length; ++i) {
				this.itemSlots[i] = -1;
				if (this.units[unit].itemIds[i] != -1) {
					flagItems = true;
					this.itemSlots[this.animStep2++] = (byte) (i + 1);
				}
			}
		}
		this.menuOptions = new byte[0];
		if (flagAttack && !this.units[unit].moved) {
			this.menuOptions = prependByte(this.menuOptions, (byte) 1);
		}
		if (flagItems && isFriendlyType(unit) && !this.units[unit].moved) {
			this.menuOptions = prependByte(this.menuOptions, (byte) 2);
		}
		this.menuOptions = prependByte(this.menuOptions, (byte) 3);
		if (!this.units[unit].moved) {
			if (this.units[unit].animCount == 3) {
				if (computeRange((byte) this.units[unit].attackCount, this.units[unit].rank, this.units[unit].flag,
						(byte) 2)) {
					this.menuOptions = prependByte(this.menuOptions, (byte) 0);
				}
			} else if (computeRange((byte) this.units[unit].attackCount, this.units[unit].rank, this.units[unit].flag,
					(byte) 1)) {
				this.menuOptions = prependByte(this.menuOptions, (byte) 0);
			}
		}
		switch (this.menuOptions[0]) {
		case 0:
		case 3:
			this.animStep = 0;
			break;
		case 1:
		case 2:
			this.animStep = 2;
			break;
		}
		this.animStep2 = 0;
		this.menuCursor = 0;
		this.animPhase = 0;
	}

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

	private void drawResultPanel(Graphics g) {
		if (this.descLines != null) {
			g.setColor(0x00FFFFFF);
			for (byte i = 0; i < 9; ++i)
				g.drawString(this.descLines[this.scrollOffset + i], 1, 5 + i * 15, 20);
		}
		g.drawString("返回", 114, 145, 17);
	}

	// Draws the number right-aligned from x, digit by digit, in the digit strip for the given colour
	public final void drawNumber(Graphics g, int value, int col, int x, int y) {
		int height = 0;
		switch (col) {
		case 0:
			height = 20;
			break;
		case 5302934:
			height = 5;
			break;
		case 6523840:
			height = 10;
			break;
		case 16711680:
			height = 0;
			break;
		case 16776960:
			height = 15;
			break;
		case 16777215:
			height = 25;
			break;
		}
		x += 2;
		do {
			x -= 4;
			int remainder = value % 10;
			value /= 10;
			g.setClip(x, y, 3, 5);
			g.drawImage(this.cursorImage, x - remainder * 3, y - height, 20);
		} while (value > 0);
	}

}
