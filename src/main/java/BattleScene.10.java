import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BattleScene {

	static BattleScene instance;
	private byte global_resource_attack;
	private byte[] classActiveList;
	byte chapter;
	byte global_rounds;
	private byte cursor;
	public static byte mode;
	private Player bgm;

	String[] dialogB;
	String[] itemNames;
	private String[] choiceLabels;

	private short cursorPixelY;
	private short cursorPixelX;
	byte phase2;
	byte damageShown;
	private byte altRow;
	private byte altCol;
	private byte classFullNaN;
	private short[] swapIDsActiveList;
	private SpriteSheet[] swapSpritesActiveList;
	private short total_movement;
	private byte activeIndex;
	private byte global_after_moving_menu;
	private byte indexActiveList;
	private byte global_moving_cursor_x;
	private byte global_moving_cursor_y;
	MonsterData[] monsterData;
	BattleData[] battleData;
	private boolean enemy_global_before_moving;

	private Image bannerImage;

	private Image spriteSheetFade;
	private byte local43_resource_increment;
	private byte local43_magic_increment;
	private boolean battleFlag;
	private Image[] animationActiveList;
	private String[] dialogLines;
	private short local41_cursor_positionX;
	private short local41_cursor_positionY;
	private short local42_y_offset;
	private byte soundSetting;
	private byte global_battle_initialization_progress;
	private short global_black_curtain_sliding_progress;
	boolean updateScreen;
	private short global_black_curtain_transparent_progress;
	private SmsSender smsSender;
	private byte menuLevel;
	public byte bagCount;
	public byte cursorRow;
	public byte expMultiplier;
	private String[] messages2;
	private byte messageIndex;
	private byte selection;
	private byte confirmChoice;
	private String[] prompts;
	private byte savedMenu;
	private String currentText;
	private byte[] itemList;
	private byte actorIndex;
	private byte actorSlot;
	private short bannerX;
	private short waitTicks;
	private byte waitRetries;
	public static byte difficulty;

	private byte countPartyPower() {
		battleData[1].typeA = 0;
		byte total = 0;
		for (byte index = 1; index < 15; index++) {
			if (monsterData[index] != null) {
				if (isFriendlyType(monsterData[index].size)) {
					if (monsterData[index].dead) {
						total += monsterData[index].skillCount;
						battleData[1].typeA++;
					}
				} else {
					total += monsterData[index].skillCount;
				}
			}
		}
		return total;
	}

	private void resetGame() {
		GameCanvas.instance.saveHeroes();
		GameCanvas.newGame = false;
		battleFlag = false;
		for (byte index = 4; index < monsterData.length; index++) {
			if (monsterData[index] != null) {
				monsterData[index] = null;
			}
		}

		for (byte index = 0; index < swapSpritesActiveList.length; index++) {
			if (swapSpritesActiveList[index] != null) {
				swapSpritesActiveList[index] = null;
				animationActiveList[index] = null;
			}
		}

		chapter++;
		total_movement = -1;
		local43_resource_increment = 0;
		local43_magic_increment = 0;
		global_rounds = 0;
		global_battle_initialization_progress = 0;
		global_black_curtain_sliding_progress = 0;
		global_after_moving_menu = 18;
		cursor = 0;
		indexActiveList = 3;
		global_moving_cursor_x = 0;
		global_moving_cursor_y = 0;
		global_resource_attack = 1;
		enemy_global_before_moving = false;
	}

	private boolean playEndingScreen(Graphics graphics, char key) {
		boolean finished = false;
		switch (global_black_curtain_sliding_progress) {
		case 0:
			switch (key) {
			case 103:
				bannerImage = ImageLoader.loadResourceImage("chenggong.ps");
				if (bgm != null) {
					bgm.close();
					bgm = null;
				}
				if (soundSetting == 0) {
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
				if (soundSetting == 0) {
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
			global_black_curtain_transparent_progress = 0;
			break;
		case 14:
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			for (short row = 12; row >= 0; row--) {
				graphics.fillRect(0, row << 4, 128,
						global_black_curtain_transparent_progress
								- (row << 1));
			}
			break;
		default:
			graphics.setClip(0, 0, 128, 160);
			graphics.drawImage(bannerImage, 64, 80, 3);
			break;
		}
		if (global_black_curtain_sliding_progress == 14) {
			global_black_curtain_transparent_progress += 4;
			if (global_black_curtain_transparent_progress == 48) {
				finished = true;
				bannerImage = null;
			}
		} else {
			global_black_curtain_sliding_progress++;
		}
		return finished;
	}

	private boolean drawPrompt(Graphics graphics, byte forceEnd) {
		if (chapter == 10) {
			forceEnd = 0;
		}
		boolean finished = false;
		graphics.drawImage(spriteSheetFade, 0, 12,
				20);
		graphics.setClip(0, local41_cursor_positionY, 128, 45);
		for (byte i = 0; i < dialogLines.length; i++) {
			short lineY;
			if (((lineY = (short) (i * 15 + local42_y_offset)) <= local41_cursor_positionY - 15)
					|| (lineY >= local41_cursor_positionY + 45)) {
				continue;
			}
			// the line in the middle of the window is highlighted
			if ((lineY > local41_cursor_positionY + 15)
					&& (lineY < local41_cursor_positionY + 30)) {
				graphics.setColor(16777215);
				graphics.drawString(dialogLines[i],
						local41_cursor_positionX, lineY, 20);
			} else {
				graphics.setColor(125, 125, 125);
				graphics.drawString(dialogLines[i],
						local41_cursor_positionX, lineY, 20);
			}
		}
		if (forceEnd != 0) {
			finished = true;
		}
		if (((dialogLines.length - 1) * 15 + local42_y_offset) < local41_cursor_positionY) {
			finished = true;
		}
		local42_y_offset--;
		return finished;
	}

	private void claimMine(byte tile) {
		switch (mineYield(tile)) {
		case 3:
			local43_resource_increment++;
			GameCanvas.showMessage("\u91d1\u77ff\u5df2\u5360\u9886");
			return;
		case 4:
			local43_magic_increment++;
			GameCanvas.showMessage("\u4f10\u6728\u573a\u5df2\u5360\u9886");
			break;
		}
	}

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

	private static byte classifyTerrain(byte terrain) {
		switch (terrain) {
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

	private static boolean isFriendlyType(byte type) {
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
		if (((x == phase2) || (x == phase2 + 1)) && ((y == damageShown) || (y == damageShown + 1))) {
			return 1;
		}
		if (((x == altRow) || (x == altRow + 1)) && ((y == altCol) || (y == altCol + 1))) {
			return 2;
		}
		return 0;
	}

	private static boolean isSpecialTile(byte type) {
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

	private void applyItem(byte kind, byte sub) {
		smsSender = new SmsSender();
		if (global_after_moving_menu == 6) {
			savedMenu = 0;
		} else {
			savedMenu = global_after_moving_menu;
		}
		confirmChoice = 1;
		actorIndex = 0;
		actorSlot = 0;
		selection = 0;
		prompts = new ResourceReader("2022").readStrings();
		ResourceReader reader = new ResourceReader("2023");
		messages2 = reader.readStrings();
		reader.clear();
		switch (kind) {
		case 1:
			menuLevel = 1;
			selection = 0;
			global_after_moving_menu = 87;
			refreshMessageIndex();
			break;
		case 2:
			switch (sub) {
			case 1:
				menuLevel = 1;
				currentText = prompts[7];
				messageIndex = 6;
				global_after_moving_menu = 88;
				GameCanvas.instance.keyAction = 0;
				return;
			case 2:
				menuLevel = 1;
				currentText = prompts[10];
				messageIndex = 11;
				global_after_moving_menu = 88;
				GameCanvas.instance.keyAction = 0;
				return;
			case 3:
				menuLevel = 1;
				currentText = prompts[9];
				messageIndex = 10;
				global_after_moving_menu = 88;
				GameCanvas.instance.keyAction = 0;
				return;
			default:
				GameCanvas.instance.keyAction = 0;
				return;
			}
		}
		GameCanvas.instance.keyAction = 0;
	}

	private void closeDialog() {
		smsSender = null;
		global_after_moving_menu = savedMenu;
		bannerX = 128;
		classFullNaN = 0;
		GameCanvas.instance.keyAction = 0;
		messages2 = null;
		prompts = null;
	}

	private void drawBanner(Graphics graphics, String text) {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 15);
		graphics.setColor(16777215);
		graphics.drawString(text, bannerX, 0, 20);
		if (bannerX + (text.length() * 14) > 0) {
			bannerX = (short) (bannerX - 6);
			return;
		}
		bannerX = 128;
	}

	private void refreshMessageIndex() {
		bannerX = 128;
		switch (menuLevel) {
		case 1:
			switch (selection) {
			case 0:
				messageIndex = 0;
				return;
			case 1:
				messageIndex = (byte) (1 + expMultiplier);
				return;
			case 2:
				messageIndex = 6;
				return;
			case 3:
				if (cursorRow == 5) {
					messageIndex = 7;
					return;
				} else if (cursorRow == 9) {
					messageIndex = 8;
					return;
				}
				messageIndex = 9;
				return;
			case 4:
				messageIndex = 10;
				break;
			default:
				break;
			}
			return;
		case 2:
			actorSlot = selection;
			return;
		case 3:
			actorIndex = (byte) (selection + 1);
			break;
		default:
			break;
		}
	}

	private void updatePrompt() {
		switch (menuLevel) {
		case 1:
			if (selection != 0) {
				if (selection == 3) {
					if (cursorRow == 5) {
						currentText = "\u4f7f\u7b49\u7ea7\u4e0a\u9650\u4ece5\u7ea7\u63d0\u5347\u81f39\u7ea7";
						return;
					} else if (cursorRow == 9) {
						currentText = "\u4f7f\u7b49\u7ea7\u4e0a\u9650\u4ece9\u7ea7\u63d0\u5347\u81f314\u7ea7";
						return;
					}
					break;
				} else if (selection == 4) {
					currentText = "\u4f7f\u80cc\u5305\u4ece3\u683c\u63d0\u9ad8\u52306\u683c";
					return;
				}
				currentText = prompts[5 + selection];
				return;
			}
			break;
		case 3:
			currentText = new StringBuffer(String.valueOf(prompts[5]))
					.append(itemNames[itemList[actorSlot]]).toString();
			break;
		}
	}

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

	private void drawDetail(Graphics graphics, byte key) {
		int unusedA = 0;
		int unusedB = 0;
		switch (menuLevel) {
		case 1:
			drawBanner(graphics, messages2[messageIndex]);
			drawFrame(graphics, (byte) 4, (byte) 5);
			for (byte row = 0; row < 5; row++) {
				graphics.setClip(32, 48 + (row << 4), 64, 16);
				graphics.setColor(16777215);
				graphics.drawString(prompts[row], 64, 48 + (row << 4), 17);
				if (row == selection) {
					graphics.setColor(16711680);
					graphics.drawRect(32, 48 + (row << 4), 63, 15);
				}
			}
			break;
		case 2:
			drawBanner(graphics, dialogB[itemList[actorSlot]]);
			drawFrame(graphics, (byte) 4, (byte) 5);
			for (byte row = 0; row < itemList.length; row++) {
				graphics.setClip(32, 48 + (row << 4), 64, 16);
				graphics.setColor(16777215);
				graphics.drawString(itemNames[itemList[row]], 64, 48 + (row << 4), 17);
				if (row == selection) {
					graphics.setColor(16711680);
					graphics.drawRect(32, 48 + (row << 4), 63, 15);
				}
			}
			break;
		case 3:
			drawBanner(graphics, new StringBuffer(String.valueOf(itemNames[itemList[actorSlot]])).append(messages2[12])
					.toString());
			drawFrame(graphics, (byte) 4, (byte) 3);
			for (byte row = 0; row < 3; row++) {
				graphics.setClip(32, 64 + (row << 4), 64, 16);
				graphics.setColor(16777215);
				graphics.drawString(choiceLabels[row], 64, 64 + (row << 4), 17);
				if (row == selection) {
					graphics.setColor(16711680);
					graphics.drawRect(32, 64 + (row << 4), 63, 15);
				}
			}
			break;
		}
		switch (key) {
		case 1:
			if (selection > 0) {
				selection--;
				refreshMessageIndex();
				return;
			}
			break;
		case 2:
			if (menuLevel == 1) {
				if (selection < 4) {
					selection++;
					refreshMessageIndex();
					return;
				}
				break;
			} else if (menuLevel == 2) {
				if (selection < itemList.length - 1) {
					selection++;
					refreshMessageIndex();
					return;
				}
				break;
			} else if (selection < 2) {
				selection++;
				refreshMessageIndex();
				return;
			}
			break;
		case 5:
		case 21:
			if (menuLevel == 1) {
				if (selection == 0) {
					menuLevel = 2;
					refreshMessageIndex();
					selection = 0;
				} else if (selection == 1) {
					if (expMultiplier < 4) {
						refreshMessageIndex();
						updatePrompt();
						global_after_moving_menu = 88;
					} else {
						GameCanvas.showMessage(messages2[5]);
					}
				} else if (selection == 3) {
					if (cursorRow != 14) {
						refreshMessageIndex();
						updatePrompt();
						global_after_moving_menu = 88;
					} else {
						GameCanvas.showMessage(messages2[9]);
					}
				} else if (selection == 4) {
					if (bagCount != 6) {
						refreshMessageIndex();
						updatePrompt();
						global_after_moving_menu = 88;
					} else {
						GameCanvas.showMessage(messages2[13]);
					}
				} else {
					refreshMessageIndex();
					updatePrompt();
					global_after_moving_menu = 88;
				}
			} else if (menuLevel != 2) {
				int found = 0;
				for (byte slot = 0; slot < bagCount; slot++) {
					if (monsterData[actorIndex].weights[slot] == -1) {
						found = 1;
					}
				}
				if (found != 0) {
					refreshMessageIndex();
					updatePrompt();
					global_after_moving_menu = 88;
				} else if (bagCount != 6) {
					GameCanvas.showMessage(
						"道具栏已满,无法获得物品!请到＂特殊服务＂选项中购买背包扩充宝物栏使所有英雄可以携带更多的物品");
					GameCanvas.log("道具栏已满");
				} else {
					GameCanvas.showMessage(
						"该英雄物品已满");
				}
			} else {
				menuLevel = 3;
				selection = 0;
				refreshMessageIndex();
			}
			GameCanvas.instance.keyAction = 0;
			return;
		case 22:
			if (menuLevel > 1) {
				menuLevel--;
				selection = 0;
				refreshMessageIndex();
				return;
			}
			closeDialog();
			break;
		}
	}

	private void drawConfirmDialog(Graphics graphics, byte key) {
		if (menuLevel == 1) {
			drawBanner(graphics, messages2[messageIndex]);
		} else {
			drawBanner(graphics, dialogB[itemList[actorSlot]]);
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
		if (confirmChoice == 1) {
			graphics.drawString("\u662f", 14, 80, 17);
		} else {
			graphics.drawString("\u5426", 114, 80, 17);
		}
		switch (key) {
		case 3:
			confirmChoice = 1;
			return;
		case 4:
			confirmChoice = 2;
			return;
		case 5:
		case 21:
			if (confirmChoice == 1) {
				// payment code for the selected purchase
				byte code;
				switch (messageIndex) {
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
				waitTicks = 0;
				waitRetries = 0;
				global_after_moving_menu = 89;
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

	private void drawWaitDialog(Graphics graphics) {
		waitTicks++;
		graphics.setColor(16777215);
		graphics.drawString("\u8bf7\u7a0d\u7b49", 36, 80, 20);
		byte dots = (byte) (waitRetries % 3 + 1);
		for (byte dot = 0; dot < dots; dot++) {
			graphics.drawString(".", 78 + dot * 10, 80, 20);
		}
		if (waitRetries < 10) {
			if (waitTicks % 8 == 0) {
				if ((smsSender.done) && (smsSender.success)) {
					BattleScene le = this;
					if (menuLevel == 1) {
						switch (le.selection) {
						case 0:
							switch (le.messageIndex) {
							case 6:
								le.battleData[1].posX += 1000;
								le.battleData[1].posY += 300;
								System.out.println("\u8d44\u6e90");
								break;
							case 10:
								le.bagCount = 6;
								System.out.println("\u9053\u5177");
								break;
							case 11:
								le.monsterData[le.activeIndex].parts[le.monsterData[le.activeIndex].parts.length
										- 1][1] = (byte) (le.monsterData[le.activeIndex].parts[le.monsterData[le.activeIndex].parts.length
										- 1][1] + 1);
								le.savedMenu = 0;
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
							le.battleData[1].posX += 1000;
							le.battleData[1].posY += 300;
							break;
						case 3:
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
						le.centerView(le.actorIndex, le.itemList[le.actorSlot]);
					}
					classFullNaN = 0;
					GameCanvas.showMessage(prompts[11]);
					GameCanvas.instance.saveSettings();
					closeDialog();
					return;
				}
				waitRetries++;
				return;
			}
		} else {
			classFullNaN = 0;
			GameCanvas.showMessage(prompts[12]);
			closeDialog();
		}
	}
}
