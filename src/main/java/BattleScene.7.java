import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BattleScene {

	static BattleScene instance;
	private GameScreen screen;
	private byte subState;
	private boolean paused;
	private boolean locked;
	private byte selection;
	private byte[] settings;
	private short[] damageTable;
	private int[] counts;
	byte state;
	byte turnCount;
	private byte cursor;
	public static byte stage;
	private Player bgm;
	private BattleEvent[] events;
	private byte[] eventFlags;
	private byte eventIndex;
	private String[] skillNames;
	String[] messages;
	private String[] descLines;
	String[] dialogLines;
	byte phase2;
	byte damageShown;
	private byte page;
	private short[] itemIds;
	private SpriteSheet[] animations;
	private SpriteSheet[] effectAnimations;
	private SpriteSheet effectAnim;
	private SpriteSheet activeEffect;
	private short animFrame;
	private short attackFrame;
	private PlayerData[] skillData;
	private PlayerData[] buffs;
	private byte[] targets;
	private byte[] attackerIds;
	private short[] attackFrames;
	private byte activeUnitIndex;
	private byte activeIndex;
	private byte activeUnit2;
	UnitData[] units;
	BattleData[] armies;
	private byte[][] occupancy;
	private byte tileWidth;
	private byte tileHeight;
	private short originRow;
	private short originCol;
	private short offsetX;
	private short offsetY;
	private byte actionType;
	private byte actionResult;
	private Image levelUpImage;
	private Image cursorImage2;
	private byte bonusA;
	private byte bonusB;
	private boolean allowPass;
	private short scrollOffset;
	private short levelUpFlag;
	private static Random random;
	private byte animStep2;
	private boolean pendingTile;
	private byte[] pendingTileData;
	private byte panelX;
	boolean logVisible;
	private static short[] layoutCoords;
	public byte bagCount;
	public byte cursorRow;
	public byte expMultiplier;
	public static byte mode;

	static {
		BattleScene.random = new Random(System.currentTimeMillis());
	}

	private void useSkill(byte caster, byte target, byte skill, byte kind)
    {
        switch(kind)
        {
        case 1:
            if(!units[target].dying)
              units[target].baseAtk += skillData[skill].hp;
            if(units[target].minLevel + skillData[skill].cooldown <= units[target].exp)
                units[target].baseAtk -= skillData[skill].cooldown;
            else
                units[target].baseAtk -= units[target].exp - units[target].minLevel;
            units[target].baseHp = (short)(offsetX + (units[target].flag - originCol) * tileWidth + 20);
            units[target].baseMp = (short)(offsetY + (units[target].rank - originRow) * tileHeight);
            return;

        case 2:
            if(!units[target].dying)
            {
                // remove the buff currently held in the slot that is about to be replaced
                if(units[caster].element == units[target].element)
                {
                  if(units[target].partTable[2][0] != 0)
                    applyBuff(target, new PlayerData(units[target].partTable[2][0]), false);
                }
                else
                  if(units[target].partTable[3][0] != 0)
                    applyBuff(target, new PlayerData(units[target].partTable[3][0]), false);
            }
            if(units[caster].element == units[target].element)
            {
              if(!units[target].dying)
                {
                  units[target].baseAtk += skillData[skill].hp;
                  applyBuff(target, skillData[skill], true);
                  units[target].partTable[2][0] = (byte)(units[caster].parts[skill][0] + units[caster].parts[skill][1]);
                  units[target].partTable[2][1] = skillData[skill].values[1];
                }
            }
            else
                if(!units[target].dying)
                  {
                    units[target].baseAtk += skillData[skill].hp;
                    applyBuff(target, skillData[skill], true);
                    units[target].partTable[3][0] = (byte)(units[caster].parts[skill][0] + units[caster].parts[skill][1]);
                    units[target].partTable[3][1] = skillData[skill].values[1];
                  }
            units[target].baseHp = (short)(offsetX + (units[target].flag - originCol) * tileWidth + 20);
            units[target].baseMp = (short)(offsetY + (units[target].rank - originRow) * tileHeight);
            return;
        default:
            return;
        }
    }

	private void applyBuff(final byte n, final PlayerData playerData, final boolean b) {
		if (b) {
			System.out.println("产生buff");
			units[n].attackBonus += playerData.range;
			units[n].attackBonus -= playerData.rank;
			units[n].posY += playerData.slots;
			units[n].posY -= playerData.tier;
			switch (playerData.values[0]) {
			case 1:
				units[n].hit = true;
				units[n].moved = true;
				break;
			case 2:
				units[n].posZ -= 2;
				break;
			case 3:
				break;
			case 4:
				units[n].dying = true;
				break;
			case 5:
				break;
			case 6:
				units[n].posZ++;
				break;
			case 7:
				units[n].moved = true;
				break;
			case 8:
				units[n].hit = true;
				break;
			}
			return;
		}
		System.out.println("取消buff");
		units[n].attackBonus -= playerData.range;
		units[n].attackBonus += playerData.rank;
		units[n].posY -= playerData.slots;
		units[n].posY += playerData.tier;
		switch (playerData.values[0]) {
		case 1:
			units[n].hit = false;
			units[n].moved = false;
			break;
		case 2:
			units[n].posZ += 2;
			break;
		case 3:
			break;
		case 4:
			units[n].dying = false;
			break;
		case 5:
			break;
		case 6:
			units[n].posZ--;
			break;
		case 7:
			units[n].moved = false;
			break;
		case 8:
			units[n].hit = false;
			break;
		}
	}

	private void runTurnPhase(byte side)
    {
        switch(side)
        {
        case 1:
            for(byte unit = 1; unit < 15; unit++)
              if(units[unit] != null)
                showUnitInfo(unit);

            break;

        case 2:
            for(byte unit = 15; unit < 35; unit++)
              if(units[unit] != null)
                showUnitInfo(unit);

            break;

        case 3:
            for(byte unit = 35; unit <= 60; unit++)
              if(units[unit] != null)
                showUnitInfo(unit);

            if(phase2 != 100 && damageShown != 100)
            {
                if(armies[1].flags[3] == 1)
                  armies[1].posY += 10;
                armies[1].posX += armies[1].matrix[armies[1].version - 1][0];
                armies[1].posY += armies[1].matrix[armies[1].version - 1][1];
                armies[1].posX += bonusA * 100;
                armies[1].posY += bonusB * 20;
            }
            turnCount++;
            break;

        default:
            return;
        }
    }

	private void showUnitInfo(final byte n) {
		final int n2 = 0;
		final int n3 = 0;
		units[n].alive = false;
		units[n].visible = false;
		if (units[n].partTable[2][0] != 0) {
			if (units[n].partTable[2][1] > 0) {
				units[n].partTable[2][1]--;
			}
			else {
				applyBuff(n, new PlayerData(units[n].partTable[2][0]), false);
				units[n].partTable[2][0] = 0;
				units[n].partTable[2][1] = 0;
			}
		}
		if (units[n].partTable[3][0] != 0) {
			if (units[n].partTable[3][1] > 0) {
				if (isFriendlyType(n)) {
					units[n].partTable[3][1] -= 2;
				}
				else {
					units[n].partTable[3][1]--;
				}
			}
			else {
				applyBuff(n, new PlayerData(units[n].partTable[3][0]), false);
				units[n].partTable[3][0] = 0;
				units[n].partTable[3][1] = 0;
			}
		}
		for (byte b = 0; b < units[n].parts.length; ++b) {
			if (units[n].parts[b][3] > 0) {
				units[n].parts[b][3]--;
			}
		}
		short mpRegen;
		short hpRegen;
		if (n > 0 && n < 15) {
			if (buffs[0] != null) {
				mpRegen = (short)(units[n].height + buffs[0].bonus);
			}
			else {
				mpRegen = units[n].height;
			}
			hpRegen = units[n].width;
		}
		else if (n >= 15 && n < 35) {
			if (buffs[2] != null) {
				hpRegen = (short)(units[n].width + buffs[2].chance);
			}
			else {
				hpRegen = units[n].width;
			}
			mpRegen = units[n].height;
		}
		else {
			hpRegen = units[n].width;
			mpRegen = units[n].height;
		}
		if (units[n].minLevel + hpRegen <= units[n].exp) {
			units[n].minLevel += hpRegen;
		}
		else {
			units[n].minLevel = units[n].exp;
		}
		if (units[n].maxLevel + mpRegen <= units[n].gold) {
			units[n].maxLevel += mpRegen;
			return;
		}
		units[n].maxLevel = units[n].gold;
	}

	private void resolveAttack(byte attacker, byte target) {
		int n = 0;
		short defenseBonus;
		if (target < 15) {
			if (buffs[1] != null) {
				defenseBonus = (short)(units[target].posY + buffs[1].slots);
			}
			else {
				defenseBonus = units[target].posY;
			}
		}
		else {
			defenseBonus = units[target].posY;
		}
		short damage;
		if (Math.abs(BattleScene.random.nextInt() % 100) < units[target].speed) {
			damage = 0;
		}
		else {
			byte attackType = units[attacker].skillType;
			byte defenseType = units[target].aiType;
			// base damage from the attack/defense type table, scaled by attack, reduced by defense, +/- up to 9 %
			short base = damageTable[(attackType - 1) * 6 + (defenseType - 1)];
			short raw = (short)(base * (units[attacker].stats[armies[units[attacker].element].index] + units[attacker].attackBonus) / 100);
			short reduced = (short)(raw - (short)((raw * units[target].statFlags[armies[units[target].element].defenseIndex] + defenseBonus) / 100));
			damage = (short)(reduced + (short)(reduced * (BattleScene.random.nextInt() % 10) / 100));
		}
		targets = new byte[1];
		targets[0] = target;
		units[target].baseAtk = damage;
		units[target].baseHp = (short)(offsetX + (units[target].flag - originCol) * tileWidth + 20);
		units[target].baseMp = (short)(offsetY + (units[target].rank - originRow) * tileHeight);
		units[attacker].visible = true;
		this.activeUnit2 = attacker;
		if (units[attacker].rank > units[target].rank) {
			units[attacker].race = 2;
		}
		else if (units[attacker].rank < units[target].rank) {
			units[attacker].race = 3;
		}
		if (units[attacker].flag > units[target].flag) {
			units[attacker].race = 4;
		}
		else if (units[attacker].flag < units[target].flag) {
			units[attacker].race = 1;
		}
		units[attacker].index = 0;
		GameCanvas.log(new StringBuffer("受伤动画 ").append(units[attacker].ext).append(" 号已初始化").toString());
		activeEffect = new SpriteSheet(new StringBuffer("s/").append(units[attacker].ext).append(".ani").toString());
		activeEffect.loadImages("s/");
		attackFrame = 0;
	}

	private void drawHud(final Graphics graphics) {
		// vertical offsets of the floating damage number, one per animation step
		final byte[] offsets = { 5, -8, -8, -8, -8, -7, -6, -5 };
		if (units[activeUnit2].race != 0) {
			if (units[activeUnit2].index == 0) {
				units[activeUnit2].race = 0;
			}
			return;
		}

		if (attackFrame == -1) {
			if (actionType != 4) {
				for (byte b = 0; b < targets.length; ++b) {
					if (units[targets[b]].baseAtk >= 0) {
						drawNumber2(graphics, units[targets[b]].baseAtk, 16711680, units[targets[b]].baseHp, units[targets[b]].baseMp + offsets[animStep2]);
					}
					else {
						drawNumber2(graphics, -1 * units[targets[b]].baseAtk, 5302934, units[targets[b]].baseHp, units[targets[b]].baseMp + offsets[animStep2]);
					}
				}
				++animStep2;
				if (animStep2 == offsets.length) {
					units[activeUnit2].alive = true;
					attackerIds = new byte[0];
					for (byte b2 = 0; b2 < targets.length; ++b2) {
						units[targets[b2]].minLevel -= units[targets[b2]].baseAtk;
						units[targets[b2]].baseAtk = 0;
						if (units[targets[b2]].minLevel <= 0) {
							attackerIds = prependByte(attackerIds, targets[b2]);
							itemIds[classifyTerrain(units[targets[b2]].size)] = 0;
							actionType = 7;
							actionResult = 9;
						}
					}
					attackFrames = new short[attackerIds.length];
					eventIndex = findTriggeredEvent();
					if (eventIndex > -1) {
						animStep2 = 0;
						activeUnitIndex = 0;
						if (attackerIds.length == 0) {
							GameCanvas.log(new StringBuffer("回合 ").append(turnCount - 1).append(" 进入 ").append(eventIndex + 1).append(" 号事件").toString());
							setPhase((byte)10);
						}
						else {
							setPhase(actionResult);
						}
					}
					else {
						animStep2 = 0;
						activeUnitIndex = 0;
						setPhase(actionResult);
					}
				}
			}
			else {
				for (byte b3 = 0; b3 < targets.length; ++b3) {
					animFrame = effectAnim.drawFrame(graphics, (byte)0, animFrame, (short)(units[targets[b3]].baseHp - 6), (short)(units[targets[b3]].baseMp + 28));
				}
				if (animFrame == 0) {
					if (units[targets[0]].baseAtk != 0) {
						actionType = 2;
					}
					else {
						if (pendingTile) {
							occupancy[pendingTileData[0]][pendingTileData[1]] = pendingTileData[2];
							pendingTile = false;
						}
						setPhase(actionResult);
					}
				}
			}
		}
		else {
			attackFrame = activeEffect.drawFrame(graphics, (byte)0, attackFrame, (short)(units[targets[0]].baseHp - 6), (short)(units[targets[0]].baseMp + 28));
			if (attackFrame == 0) {
				attackFrame = -1;
			}
		}
	}

	private void drawEvents(final Graphics graphics) {
		boolean b = true;
		for (byte b2 = 0; b2 < attackerIds.length; ++b2) {
			if (attackerIds[b2] != 0) {
				b = false;
				final byte animIndex = classifyTerrain(units[attackerIds[b2]].size);
				attackFrames[b2] = animations[animIndex].drawFrame(graphics, (byte)0, attackFrames[b2], (short)(units[attackerIds[b2]].baseHp - 6), (short)(units[attackerIds[b2]].baseMp + 28));
				if (attackFrames[b2] == 0) {
					if (units[attackerIds[b2]].size >= 15) {
						final byte b3 = attackerIds[b2];
						final BattleScene battleScene = this;
						int n2 = 0;
						int bonus;
						if (isFriendlyType(b3)) {
							bonus = battleScene.units[b3].bonus;
							int n = 0;
							for (byte b4 = 1; b4 < battleScene.units[b3].state; ++b4) {
								n += (short)(b4 * 10 + 40);
							}
							bonus += n;
						}
						else {
							bonus = battleScene.units[b3].bonus;
						}
						for (byte b5 = 1; b5 < 4; ++b5) {
							if (battleScene.units[b5].dead && battleScene.allowPass && battleScene.units[b5].state < battleScene.cursorRow) {
								if (battleScene.expMultiplier == 0) {
									battleScene.units[b5].timer += bonus;
								}
								else {
									battleScene.units[b5].timer += (bonus * battleScene.expMultiplier << 1);
								}
							}
							final int n3 = battleScene.counts[battleScene.units[b5].state] - battleScene.counts[battleScene.units[b5].state - 1];
							final int n4 = battleScene.units[b5].timer - battleScene.counts[battleScene.units[b5].state - 1];
							if (battleScene.units[b5].state < 14 && n4 >= n3) {
								battleScene.levelUpImage = ImageLoader.loadResourceImage("lvup");
								battleScene.cursorImage2 = ImageLoader.loadResourceImage("lvup2");
								battleScene.activeIndex = b5;
								battleScene.levelUpFlag = 1;
								battleScene.levelUpUnit(b5);
								if (battleScene.units[battleScene.activeIndex].parts[0][1] < battleScene.units[battleScene.activeIndex].parts[0][2]) {
									battleScene.descLines = GameCanvas.wrapText(battleScene.skillNames[battleScene.units[battleScene.activeIndex].parts[0][0] + battleScene.units[battleScene.activeIndex].parts[0][1]], 66);
								}
								else {
									battleScene.descLines = GameCanvas.wrapText(battleScene.skillNames[battleScene.units[battleScene.activeIndex].parts[0][0] + battleScene.units[battleScene.activeIndex].parts[0][1] - 1], 66);
								}
								battleScene.panelX = (byte)(160 - layoutCoords[43] >> 1);
								battleScene.setPhase((byte)7);
								break;
							}
						}
					}
					applyAttackResult(attackerIds[b2], units[attackerIds[b2]].element, units[attackerIds[b2]].rank, units[attackerIds[b2]].flag);
					attackerIds[b2] = 0;
				}
			}
		}
		if (b) {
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

	public final boolean addSkill(final byte b, final byte b2) {
		for (byte b3 = 0; b3 < this.bagCount; ++b3) {
			if (units[b].weights[b3] == -1) {
				units[b].weights[b3] = b2;
				units[b].petData[b3] = new PetData(b2);
				this.recalcStats(b, false, false);
				return true;
			}
		}
		return false;
	}

	private void attackUnit(final byte b, final byte b2) {
		if (units[b].weights[b2] != -1) {
			units[b].weights[b2] = -1;
			units[b].petData[b2] = null;
			this.recalcStats(b, false, false);
			System.gc();
		}
	}

	public final void recalcStats(final byte b, final boolean b2, final boolean b3) {
		units[b].cursor = 0;
		units[b].turn = 0;
		units[b].frame = 0;
		units[b].attackBonus = 0;
		units[b].posY = 0;
		units[b].posZ = 0;
		units[b].mode = 0;
		for (byte b4 = 0; b4 < units[b].weights.length; ++b4) {
			if (units[b].weights[b4] != -1 && units[b].petData[b4].kind == 0) {
				units[b].cursor += units[b].petData[b4].fire;
				units[b].turn += units[b].petData[b4].water;
				units[b].frame += units[b].petData[b4].earth;
			}
		}
		this.setBaseStats(b, false, b3);
		for (byte b5 = 0; b5 < units[b].weights.length; ++b5) {
			if (units[b].weights[b5] != -1 && units[b].petData[b5].kind == 0) {
				units[b].exp += units[b].petData[b5].defense;
				units[b].gold += units[b].petData[b5].speed;
				units[b].attackBonus += units[b].petData[b5].attack;
				units[b].posY += units[b].petData[b5].wind;
				units[b].posZ += units[b].petData[b5].light;
				units[b].attackCount += units[b].petData[b5].dark;
				units[b].width += units[b].petData[b5].rank;
				units[b].height += units[b].petData[b5].hp;
			}
		}
		if (b2) {
			units[b].minLevel = units[b].exp;
			units[b].maxLevel = units[b].gold;
		}
	}

	private void levelUpUnit(final byte n) {
		units[n].state++;
		units[n].hpMax += units[n].lvlA;
		units[n].mpMax += units[n].lvlB;
		units[n].atkMax += units[n].lvlC;
		this.recalcStats(n, false, true);
	}

	private void setBaseStats(final byte n, final boolean b, final boolean b2) {
		switch (units[n].element) {
		case 1: {
			final short n2 = (short)((units[n].hpMax + units[n].cursor) * 15 / 10 + 15);
			final byte b3 = (byte)((units[n].atkMax + units[n].frame) / 3);
			for (byte b4 = 0; b4 < 4; ++b4) {
				units[n].stats[b4] = n2;
				units[n].statFlags[b4] = b3;
			}
			units[n].exp = (short)(100 + (units[n].atkMax + units[n].frame) * 6);
			units[n].gold = (short)(50 + (units[n].mpMax + units[n].turn) * 5);
			units[n].width = (short)((units[n].hpMax + units[n].cursor) / 10);
			units[n].height = (short)((units[n].mpMax + units[n].turn) / 5);
			if (b2) {
				units[n].minLevel += units[n].lvlC * 6;
				units[n].maxLevel += units[n].lvlB * 5;
			}
			break;
		}
		case 2: {
			final short n5 = (short)(units[n].hpMax + units[n].cursor + units[n].lvlA * units[n].state + 10);
			final byte b6 = (byte)((units[n].atkMax + units[n].frame + units[n].lvlC * units[n].state) / 2);
			for (byte b7 = 0; b7 < 4; ++b7) {
				units[n].stats[b7] = n5;
				units[n].statFlags[b7] = b6;
			}
			units[n].exp = (short)(50 + (units[n].atkMax + units[n].frame + units[n].lvlC * units[n].state) * 12);
			units[n].gold = (short)(100 + (units[n].mpMax + units[n].turn + units[n].lvlB * units[n].state) * 6);
			units[n].width = (short)((units[n].hpMax + units[n].cursor + units[n].lvlA * units[n].state) / 10);
			units[n].height = (short)((units[n].mpMax + units[n].turn + units[n].lvlB * units[n].state) / 5);
			if (b2) {
				units[n].minLevel += units[n].lvlC * 12;
				units[n].maxLevel += units[n].lvlB * 6;
			}
			break;
		}
		default:
			break;
		}
		if (b) {
			units[n].minLevel = units[n].exp;
			units[n].maxLevel = units[n].gold;
		}
	}

	private byte findFreeSlot(final byte b) {
		GameCanvas.log(new StringBuffer("＊＊＊监测回合 ").append(turnCount - 1).append(" 的所有回合事件＊＊＊").toString());
		for (byte b2 = 0; b2 < events.length; ++b2)
		{
			if (events[b2] != null) {
				switch (events[b2].type) {
				case 1: {
					if (b == events[b2].param) {
						return b2;
					}
					break;
				}
				case 2: {
					if (events[b2].param == 0) {
						for (byte b3 = 1; b3 < 4; ++b3) {
							if (units[b3] != null && Math.abs(units[b3].rank - events[b2].x) + Math.abs(units[b3].flag - events[b2].y) <= events[b2].depth) {
								return b2;
							}
						}
						break;
					}
					if (b <= events[b2].param) {
						for (byte b4 = 1; b4 < 4; ++b4) {
							if (units[b4] != null && Math.abs(units[b4].rank - events[b2].x) + Math.abs(units[b4].flag - events[b2].y) <= events[b2].depth) {
								return b2;
							}
						}
						break;
					}
					this.clearEvent(b2);
					break;
				}
				case 4: {
					if (events[b2].param == 0) {
						for (byte b5 = 15; b5 < 35; ++b5) {
							if (units[b5] != null && Math.abs(units[b5].flag - events[b2].y) + Math.abs(units[b5].rank - events[b2].x) <= events[b2].depth) {
								return b2;
							}
						}
						break;
					}
					if (b <= events[b2].param) {
						for (byte b6 = 15; b6 < 35; ++b6) {
							if (units[b6] != null && Math.abs(units[b6].flag - events[b2].y) + Math.abs(units[b6].rank - events[b2].x) <= events[b2].depth) {
								return b2;
							}
						}
						break;
					}
					this.clearEvent(b2);
					break;
				}
				default:
					break;
				}
			}
		}
		return -1;
	}

}
