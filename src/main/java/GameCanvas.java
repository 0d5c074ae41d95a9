/*
 * Runs the game as a fixed-rate loop on its own thread, drawing each frame into a 128x160
 * off-screen image that paint copies to the display. A phase byte drives the loop: phase 0 builds
 * the resources of the current state, phase 1 draws it and handles input, and phase 2 frees a
 * state that is no longer reachable. Key presses become small action codes in keyAction, which
 * each screen reads and clears. Settings, save slots and hero data go through the shared
 * recordData buffer, encoded with data streams and kept in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in the static instance field, and static helpers such as
 * showMessage reach the canvas through that field.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  /**
   * smallFont is used only to measure text widths in wrapText. keyAction holds the last translated
   * key action until a screen consumes it. cursor is the selection index of the current menu and
   * is reset on every state change. frameDelay is the target frame length in milliseconds, so 125
   * gives about eight frames per second.
   */
  public static GameCanvas instance; private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); protected byte keyAction; Thread thread; private byte cursor; public boolean hidden; private int frameDelay = 125;
	private boolean running;
  /**
   * Absolute time spent on the last frame's work, in milliseconds, excluding the sleep.
   */
  private int frameTime;
	/**
	 * Zero means music plays and any other value means it is off. It is persisted as the first
	 * byte of the settings record.
	 */
	public byte musicOff;
				private Player musicPlayer;
				private Image backBuffer;
  private Graphics backGraphics; private Runtime runtime; private String[] pageLines; private byte pageCount; private byte pageStart; byte[] recordData; private RecordStore recordStore; private Image coverImage; public static boolean loadedGame; public static byte selectedSlot;
  /**
   * clipBounds is the title-menu window: x 17, y 112, width 93, height 38. The overlay image is a
   * vertical strip of 38-pixel entries, and only one entry shows through this window.
   */
  public static boolean showingMessage; private static String[] messageLines; private Image tileSheet; public static boolean newGame; public String[] chapterNames; public Image[] titleImages; public byte[] slotChapter; public byte[] slotTurn; public byte[] slotDifficulty; public byte[] savedState; private SpriteSheet animation; private short animFrame; private Image overlayImage; public byte levelOption; public byte modeOption; public byte speedOption; private byte[] menuOffsets; private static short[] clipBounds = { 17, 112, 93, 38 }; private String[] difficultyNames;
	  /**
	   * 0 means initialise the current state, 1 means run it, and 2 means release releasingState
	   * before initialising.
	   */
	  protected byte phase;
	private byte currentState;
	private byte previousState;
  /**
   * The state currently scheduled to be freed, or 0 for none. stateNames is indexed by state
   * number and is used only in log output.
   */
  private byte releasingState; private static String[] stateNames = { "空", "Logo", 
				"游戏主界面", 
				"建造界面", 
				"帮助界面", 
				"道具界面", 
				"记录界面", 
				"主菜单", 
				"设置界面", 
				"技能界面", 
				"调试界面", 
				"计费点界面", 
				"事件界面", 
				"AI界面", 
				"难度界面" };

  /**
   * Starts in state 1 at phase 0, so the first loop pass builds the splash screen. Settings are
   * loaded last so that musicOff and the options come from storage or from defaults.
   */
  public GameCanvas()
	{
    instance = this;
    this.running = false;
    showingMessage = false;
    loadedGame = false;
    newGame = true;
    instance.chapterNames = new ResourceReader("eTxt").readStrings();
    this.tileSheet = ImageLoader.loadResourceImage("1010");
    this.phase = 0;
    this.currentState = 1;
    this.releasingState = 0;
    this.backBuffer = Image.createImage(128, 160);
    this.backGraphics = this.backBuffer.getGraphics();
    this.runtime = Runtime.getRuntime();
    this.cursor = 0;
    loadSettings();
  }
  public final void stop() {
    this.running = false;
  }
  /**
   * Creates a fresh thread on every call, because a Java Thread cannot be started twice.
   */
  public final void start() {
    this.running = true;
    this.thread = null;
    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * Asks the MIDlet to destroy itself unconditionally. A refusal is only printed.
   */
  private static void exitGame()
	{
    try
	{ 
      GameMIDlet.instance.destroyApp(true);
      return; } catch (MIDletStateChangeException e) {
				((Throwable) e).printStackTrace();
	return; }
  }

  /**
   * Resets the clip to the whole screen first, so a clip left by drawTile or the title menu cannot
   * limit the fill.
   */
  public static void fillBackground(Graphics g, int color) {
    g.setClip(0, 0, 128, 160);
    g.setColor(color);
    g.fillRect(0, 0, 128, 160);
  }
  /**
   * Copies the finished back buffer at the top-left corner (anchor 20 is TOP|LEFT). No game
   * drawing happens here.
   */
  protected final void paint(Graphics gfx) {
	    gfx.setClip(0, 0, 128, 175);
    gfx.drawImage(this.backBuffer, 0, 0, 20);
	}
  /**
   * Frees the objects owned by releasingState, then requests garbage collection. States 8 to 13
   * own nothing, and case 14 falls through into them.
   */
  private void releaseState() {
    switch (this.releasingState)
		{
    case 1:
      SplashScreen.instance = null;
      break;
    case 2:
      BattleScene.instance.releaseResources();
      BattleScene.instance = null;
      break;
    case 3:
      BaseMenu.instance.release();
      break;
    case 4:
      this.pageLines = null;
      break;
    case 6:
      this.recordData = null;
      this.savedState = null;
      break;
    case 7:
      this.menuOffsets = null;
      this.overlayImage = null;
      this.animation = null;
      break;
    case 14:
      this.difficultyNames = null;
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    }System.out.println("游戏状态（" + stateNames[this.releasingState] + "）资源已回收");
    System.gc();
    // Resetting the phase to 0 makes the next frame initialise currentState, which completes the
    // transition begun in goToState.
    this.phase = 0;
    this.releasingState = 0;
  }
  /**
   * Moving to the state just left is treated as going back. Otherwise the state from two steps
   * back is freed. For example, going from 7 to 14 and then from 14 to 2 sets releasingState to 7,
   * which frees the title assets. The state being left stays alive so goBack can return to it.
   */
  public final void goToState(byte state) {
    if (state == this.previousState) {
      goBack();
    } else {
      this.phase = 2;
      this.releasingState = this.previousState;
      this.previousState = this.currentState;
      this.currentState = state;
    }
    this.cursor = 0;
  }
  /**
   * Any pending release is done at once, then current and previous are swapped and the loop jumps
   * straight to phase 1 with no initialisation. This works because the previous state's resources
   * are never freed by goToState.
   */
  public final void goBack() {
    if (this.releasingState != 0) {
      releaseState();
    }
    this.phase = 1;
    byte temp = this.previousState;
    this.previousState = this.currentState;
    this.currentState = temp;
    if (this.currentState == 3)
      BaseMenu.instance.refreshAvailability();
    this.cursor = 0;
  }
  /**
   * Each pass does one phase's work, forces a repaint, then sleeps for whatever remains of
   * frameDelay. While hidden is set, no frame work is done.
   */
  public final void run() {
    while (this.running) {
      if (!this.hidden) {
        long startTime = System.currentTimeMillis();
        switch (this.phase) {
        case 0:
          System.out.println("正在初始化游戏状态（" + stateNames[this.currentState] + "）");
          switch (this.currentState) {
          case 1:
            // The null checks reuse a scene that already exists. Cases 2 and 3 do not set phase
            // here, so phase 0 repeats until phase becomes 1 elsewhere, and the null checks stop a
            // second build.
            if (SplashScreen.instance == null) {
              SplashScreen.instance = new SplashScreen();
              this.keyAction = 0;
              this.phase = 1;
            }
            break;
          case 2:
            if (BattleScene.instance == null) {
              // Reloads stored options before the battle is built.
              loadSettings();
              BattleScene.instance = new BattleScene();
              this.keyAction = 0;
            }
            break;
          case 3:
            if (BaseMenu.instance == null) {
              BaseMenu.instance = new BaseMenu();
              BaseMenu.instance.refreshAvailability();
              this.keyAction = 0;
            }
            break;
          // The save-slot screen needs no loading, because loadTitleAssets already read the
          // headers of both slots.
          case 6: this.phase = 1;
	this.cursor = 0;
            break;
          case 8:
            this.phase = 1;
            break;
          case 4:
            this.phase = 1;
            break;
          case 7:
            loadTitleAssets();
            this.phase = 1;
            break;
          case 14:
            this.cursor = 0;
            // The chosen index is later stored as BattleScene.mode, so the order of these entries
            // matters.
            this.difficultyNames = new String[] { "普通", "恶梦", "地狱" };
            this.phase = 1;
          }

          if (this.phase == 1) {
            System.out.println("初始化游戏状态（" + stateNames[this.currentState] + "）完毕进入运行状态");
            System.out.println("************************************");
          }
          break;
        case 1:
          Graphics g = this.backGraphics;
          byte key = this.keyAction;
          Graphics gfx = g;
          byte input = 0;
          // While a message box is up, the key given to the scene paint methods is zeroed and
          // passed to drawMessage instead, so the scene still draws but receives no key.
          if (showingMessage) {
            input = key;
            key = 0;
          }
          switch (this.currentState) {
          case 1:
            SplashScreen.instance.paint(gfx, key);
            break;
          case 2:
            BattleScene.instance.paint(gfx, key);
            break;
          case 3:
            BaseMenu.instance.render(gfx, key);
            break;
          case 4:
            drawHelpScreen(gfx);
            break;
          case 6:
            drawSaveSlots(gfx, key);
            break;
          case 7:
            Graphics graphics = gfx;
            Graphics titleGraphics = graphics;
            fillBackground(titleGraphics, 0);
            titleGraphics.drawImage(this.coverImage, 0, 0, 20);
            // drawFrame returns the next frame index, which is kept for the following frame.
            this.animFrame = this.animation.drawFrame(titleGraphics, (byte)0, this.animFrame, (short)4, (short)40);
            titleGraphics = graphics;
            titleGraphics.setClip(clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);

            // The music entry picks its strip row from musicOff: 6 when music is on, 5 when off.
            // It then falls through to the shared draw. For example, cursor 3 maps to row 2, so
            // the overlay is drawn at y = 112 - 2 * 38 = 36.
            switch (this.cursor) {
            case 2:
              if (this.musicOff == 0)
                this.menuOffsets[this.cursor] = 6;
              else
                this.menuOffsets[this.cursor] = 5;
            default:
              titleGraphics.drawImage(this.overlayImage, clipBounds[0], clipBounds[1] - this.menuOffsets[this.cursor] * clipBounds[3], 20);
            }
            // Navigation wraps: up from entry 0 goes to entry 5, one less than the six entries in
            // menuOffsets.
            switch (this.keyAction) {
            case 1:
            case 3:
              if (this.cursor > 0) {
                this.cursor -= 1;
              }
              else
                this.cursor = ((byte) ((this.menuOffsets.length)-1));
              break;
            case 2:
            case 4:
              if (this.cursor < this.menuOffsets.length - 1)
                this.cursor = ((byte) (this.cursor + 1));
              else this.cursor = 0;
              break;
            case 5:
            case 21:
              switch (this.cursor) {
              case 0:
                goToState((byte)14);
                break;
              case 1:
                goToState((byte)6);
                break;
              case 2:
                // Toggles playback and persists the new musicOff at once. A player error is only
                // printed.
                try {
                  if (this.musicOff == 0) {
                    this.musicOff = 1;
                    this.musicPlayer.stop();
                  }
                  else {
                    this.musicOff = 0;
                    this.musicPlayer.setLoopCount(-1);
                    this.musicPlayer.start();
                  }
                } catch (Exception e) {
                  System.out.println("music:" + e.toString());
                }
                this.keyAction = 0;
                this.saveSettings();
                break;
              case 3:
                // The help text is loaded before the transition, because the help state's
                // initialisation does nothing but switch to phase 1.
                loadPages("2009");
                goToState((byte)4);
                break;
              case 4:
                loadPages("2010");
                goToState((byte)4);
                break;
              case 5:
                exitGame();
              }
            }
            // Cleared each frame so that one press triggers one menu action.
            this.keyAction = 0;
            break;
          case 14:
            drawDifficultyScreen(gfx);
            break;
          }
          // The box is drawn last so that it appears over the scene.
          if (showingMessage)
            drawMessage(gfx, input);
          break;
        case 2:
          releaseState();
          break;
        }
        setFullScreenMode(true);
        repaint();
        serviceRepaints();
        long endTime = System.currentTimeMillis();
        // For example, if a frame's work took 40 ms, the sleep is 125 + start - end = 85 ms. Work
        // longer than 125 ms clamps the sleep to 0.
        long sleep = this.frameDelay + startTime - endTime;
        this.frameTime = ((int) Math.abs(startTime - endTime));

        if (sleep < 0L) {
          sleep = 0L;
        }
        long sleepTime = sleep;
        try {
          Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
        }
      } } 
				}

  private void loadTitleAssets() {
    this.cursor = 0;
    // Maps each cursor position to a row of the overlay strip. Entry 2 is overwritten every frame
    // from musicOff.
    this.menuOffsets = new byte[] { 0, 1, 5, 2, 3, 4 };
    this.coverImage = ImageLoader.loadResourceImage("l/fengmian001.ps");
    this.overlayImage = ImageLoader.loadResourceImage("l/fengmian002.ps");
    this.animation = new SpriteSheet("l/logo.ani");
    this.animation.loadImages("l/");
    this.animFrame = 0;
    String musicName = "5001";
				
    // Closes any earlier player so that only one music player is held.
    if (this.musicPlayer != null) {
      this.musicPlayer.close();
      this.musicPlayer = null;
    }
    try {
      // Plays the MIDI resource "/5001" with a loop count of -1, which repeats it indefinitely,
      // but only if music is enabled.
      this.musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/").append(musicName).toString()), "audio/midi");
      if (this.musicOff == 0) {
        this.musicPlayer.setLoopCount(-1);
        this.musicPlayer.start();
      }
    } catch (Exception e) {
      System.out.println("music:" + e.toString());
    }
    this.slotChapter = new byte[2];
    this.slotTurn = new byte[2];
    this.slotDifficulty = new byte[2];
			titleImages = new Image[2];
			
	for (byte i = 0; i < this.titleImages.length; i++) {
        // Loads the images named 1021 and 1022.
        this.titleImages[i] = ImageLoader.loadResourceImage(new StringBuffer().append(i + 1021).toString());
				}

    // Reads only the header of each of the two slots, which fills slotChapter, slotTurn and
    // slotDifficulty for the save screen.
    for (byte i = 0; i < 2; i++) {
      loadGame(i, true);
    }
  }

  private void loadPages(String pageRes) {
    ResourceReader reader = new ResourceReader(pageRes);
    this.pageLines = reader.readStrings();
    reader.clear();
    // The line count is narrowed to a byte.
    this.pageCount = ((byte) this.pageLines.length);
    this.pageStart = 0;
  }

  /**
   * Shows nine lines, 15 pixels apart, from pageStart, so the text needs at least nine lines.
   * Scrolling stops when pageStart + 9 reaches pageCount. For example, 12 lines allow starts 0 to
   * 3.
   */
  private void drawHelpScreen(Graphics gfx) {
    fillBackground(gfx, 0);
    if (this.pageLines != null) {
      gfx.setColor(16777215);
      for (byte row = 0; row < 9; row = (byte) (row + 1)) {
        gfx.drawString(this.pageLines[(this.pageStart + row)], 1, 5 + row * 15, 20);
      }
    }
    gfx.drawString("返回", 114, 145, 17);
    switch (this.keyAction) {
    case 1:
      if (this.pageStart > 0) {
        this.pageStart = ((byte) (this.pageStart - 1));
      }
      break;
    case 2:
      if (this.pageStart + 9 < this.pageCount)
        this.pageStart = ((byte) (this.pageStart + 1));
      break;
    // Either soft-key action frees the text and returns to the previous state.
    case 21:
    case 22:
      this.pageLines = null;
      goBack();
    }
    this.keyAction = 0;
  }

  /**
   * The selected difficulty is drawn in red (16711680), the others in white. Unlike the title
   * menu, the cursor does not wrap.
   */
  private void drawDifficultyScreen(Graphics gfx) {
    fillBackground(gfx, 0);
    drawOutlinedText(gfx, "选择游戏难度", 64, 20, (byte)17, 15383808, 16777215);
    for (int i = 0; i < this.difficultyNames.length; i++) {
      if (this.cursor == i)
        drawOutlinedText(gfx, this.difficultyNames[i], 64, 40 + i * 18, (byte)17, 15383808, 16711680);
      else {
        drawOutlinedText(gfx, this.difficultyNames[i], 64, 40 + i * 18, (byte)17, 15383808, 16777215);
      }
    }
    gfx.setColor(16777215);
    gfx.drawString("返回", 88, 130, 20);
    switch (this.keyAction) {
    case 1:
      if (this.cursor > 0)
        this.cursor -= 1;
      break;
    case 2:
      if (this.cursor < this.difficultyNames.length - 1)
        this.cursor += 1;
      break;
    case 5:
    case 21:
      // Music is closed before the battle, and the cursor index becomes the battle mode.
      newGame = true;
      if (this.musicPlayer != null) {
        this.musicPlayer.close();
        this.musicPlayer = null;
      }
      BattleScene.mode = this.cursor;
      goToState((byte)2);
      break;
    case 22:
      goBack();
    }
    this.keyAction = 0;
  }

  /**
   * Draws two slots 40 pixels apart. A slotChapter of 0 marks an empty slot, and chapter n is
   * named by chapterNames[n - 1]. The selected slot also shows its stored turn minus one, so a
   * stored 5 is shown as turn 4.
   */
  private void drawSaveSlots(Graphics gfx, byte key) {
    fillBackground(gfx, 0);
    gfx.drawImage(this.titleImages[0], 0, 0, 20);
    for (byte i = 0; i < 2; i++) {
      short textY = (short)(30 + i * 40);
      if (i == this.cursor) {
        gfx.setColor(16711680);
        if (this.slotTurn[i] != 0) {
          gfx.drawString(new StringBuffer().append("第 ").append(this.slotTurn[i] - 1).append(" 回").toString(), 83, 143, 20);
        }
      } else {
        gfx.setColor(0);
      }

      if (this.slotChapter[i] == 0)
        gfx.drawString("无 记 录", 64, textY + 18, 17);
      else {
        gfx.drawString(new StringBuffer().append("第 ").append(this.slotChapter[i]).append(" 章").toString(), 9, textY + 18, 20);
        gfx.drawString(this.chapterNames[(this.slotChapter[i] - 1)], 69, textY + 18, 20);
      }
    }
    switch (key) {
    case 1:
      this.cursor = 0;
      break;
    case 2:
      this.cursor = 1;
      break;
    case 5:
    case 21:
      // Only a non-empty slot loads. The full read fills savedState before the battle state is
      // entered.
      if (this.slotChapter[this.cursor] != 0) {
        selectedSlot = this.cursor;
        newGame = false;
        loadedGame = true;
        loadGame(selectedSlot, false);
        goToState((byte)2);
        if (this.musicPlayer != null) {
          this.musicPlayer.close();
          this.musicPlayer = null;
        }
      }
      break;
    case 22:
      goBack();
    }
  }

  public static void log(String msg) {
    System.out.println(msg);
  }

  /**
   * Draws the text shifted one pixel left, right, up and down in the outline colour, then draws it
   * again in the text colour. Position is fixed at x 64 with anchor 17 (TOP|HCENTER), which
   * matches what every caller passes.
   */
  public static void drawOutlinedText(Graphics g, String text, int x, int y, byte anchor, int outlineColor, int textColor) {
    g.setColor(outlineColor);
    g.drawString(text, 63, y, 17);
    g.drawString(text, 65, y, 17);
    g.drawString(text, 64, y - 1, 17);
    g.drawString(text, 64, y + 1, 17);
    g.setColor(textColor);
    g.drawString(text, 64, y, 17);
  }
  /**
   * Game actions come first: up, down, left, right and fire become 1 to 5. Otherwise raw codes
   * decide: -21, -6 and 21 give 21, and -22, -7 and 22 give 22. Keys 2, 8, 4, 6 and 5 repeat the
   * directions and fire, star gives 11, pound gives 12 and 0 gives 10. Any other key gives 0.
   */
  protected final void keyPressed(int keyCode) {
    byte action = 0;
    switch (getGameAction(keyCode)) {
    case UP:
      action = 1;
      break;
    case DOWN:
      action = 2;
      break;
    case LEFT:
      action = 3;
      break;
    case RIGHT:
      action = 4;
      break;
    case FIRE:
      action = 5;
      break;
    case 0:
    case 3:
    case 4:
    case 7:
    default:
      switch (keyCode) {
      case -21:
      case -6:
      case 21:
        action = 21;
        break;
      case KEY_NUM2:
        action = 1;
        break;
      case KEY_NUM8:
        action = 2;
        break;
      case KEY_NUM4:
        action = 3;
        break;
      case KEY_NUM6:
        action = 4;
        break;
      case KEY_NUM5:
        action = 5;
        break;
      case -22:
      case -7:
      case 22:
        action = 22;
        break;
      case KEY_STAR:
        action = 11;
        break;
      case KEY_POUND:
        action = 12;
        break;
      case KEY_NUM0:
        action = 10;
      case KEY_NUM1:
      case KEY_NUM3:
      case KEY_NUM7:
      }
break;
    }

    // Only the latest press is kept, and it replaces any action not yet consumed.
    this.keyAction = action;
  }

  /**
   * Releasing any key clears the pending action, even one no screen has read yet.
   */
  protected final void keyReleased(int keyCode) {
    this.keyAction = 0;
  }

  /**
   * Lines are wrapped to 80 pixels. The pending key is cleared so the key that led to the message
   * cannot dismiss it at once.
   */
  public static void showMessage(String text) {
    showingMessage = true;
    instance.keyAction = 0;
    messageLines = wrapText(text, 80);
  }

  /**
   * Centres the box using 14 pixels per character of the first line, while the cells drawn are 16
   * pixels. For example, a first line of 5 characters over 2 lines gives boxX = (128 - 70) / 2 =
   * 29 and boxY = (160 - 30) / 2 = 65. Edge tiles 3, 5, 1 and 7 surround the black cells.
   */
  private void drawMessage(Graphics g, byte keyPressed) {
    short boxX = (short)((128 - messageLines[0].length() * 14) / 2);
    short boxY = (short)((160 - messageLines.length * 15) / 2);

    for (byte row = 0; row < messageLines.length; row = (byte) (row + 1)) {
      for (byte col = 0; col < messageLines[0].length(); col = (byte) (col + 1)) {
        g.setColor(0);
        g.setClip(boxX + (col << 4), boxY + (row << 4), 16, 16);
        g.fillRect(boxX + (col << 4), boxY + (row << 4), 16, 16);
        if (row == 0)
        {
          drawTile(g, (byte)3, boxX + (col << 4), boxY + (row << 4) - 16);
        }

        if (row == messageLines.length - 1)
        {
          drawTile(g, (byte)5, boxX + (col << 4), boxY + (row << 4) + 16);
        }

        if (col == 0)
        {
          drawTile(g, (byte)1, boxX + (col << 4) - 16, boxY + (row << 4));
        }

        if (col == messageLines[0].length() - 1)
        {
          drawTile(g, (byte)7, boxX + (col << 4) + 16, boxY + (row << 4));
        }
      }
    }

    // Corner tiles 0, 2, 6 and 8 complete the frame just outside the cell area.
    drawTile(g, (byte)0, boxX - 16, boxY - 16);
    drawTile(g, (byte)2, boxX - 16, boxY + (messageLines.length << 4));
    drawTile(g, (byte)6, boxX + (messageLines[0].length() << 4), boxY - 16);
    drawTile(g, (byte)8, boxX + (messageLines[0].length() << 4), boxY + (messageLines.length << 4));

    // The clip is reset so the text is not confined to the last tile drawn.
    g.setClip(0, 0, 128, 160);
    g.setColor(16777215);
    for (byte row = 0; row < messageLines.length; row = (byte) (row + 1)) {
      g.drawString(messageLines[row], 64, boxY + (row << 4), 17);
    }

    // Any key dismisses the box. If the battle scene is dirty, its phase is reset to 0 and the
    // flag is cleared. BattleScene.instance must exist when a key arrives.
    if (keyPressed != 0) {
      if (BattleScene.instance.dirty)
        BattleScene.instance.setPhase((byte)0);
      else
        showingMessage = false;
      showingMessage = false;
      BattleScene.instance.dirty = false;
      this.keyAction = 0;
    }
  }

  /**
   * The sheet is laid out three tiles per column with 16-pixel tiles: tileIdx / 3 picks the column
   * and tileIdx % 3 picks the row. For tile 7 that is column 2 and row 1, so the sheet is drawn at
   * (x - 32, y - 16), clipped to one cell.
   */
  public final void drawTile(Graphics g, byte tileIdx, int x, int y) {
    g.setClip(x, y, 16, 16);
    short drawX = (short)(x - ((tileIdx / 3) << 4));
    short drawY = (short)(y - ((tileIdx % 3) << 4));
    g.drawImage(this.tileSheet, drawX, drawY, 20);
  }
  /**
   * getRecord checks whether the ID exists. If it does not, empty records are added until the next
   * ID equals recordID, then the data is added. For example, an empty store saving record 3 gets
   * padding records 1 and 2 first. recordData is consumed and cleared whether or not the save
   * succeeds.
   */
  private boolean saveRecord(String storeName, int recordID) {
    boolean ok = true;
  	try { 
      this.recordStore = RecordStore.openRecordStore(storeName, true);
      try
      {
        this.recordStore.getRecord(recordID);
        this.recordStore.setRecord(recordID, this.recordData, 0, this.recordData.length);
      } catch (InvalidRecordIDException e) {
        while (this.recordStore.getNextRecordID() < recordID)
          this.recordStore.addRecord(null, 0, 0);
        this.recordStore.addRecord(this.recordData, 0, this.recordData.length);
      } finally {
        this.recordStore.closeRecordStore();
      }
    }
    catch (Exception e) {
      ok = false;
    }
    this.recordData = null;
    return ok;
  }

  /**
   * Any failure is swallowed and leaves recordData null, which every caller treats as no stored
   * data.
   */
  private void loadRecord(String storeName, int recordID) {
    if (this.recordData != null)
      this.recordData = null;
    try
    {
      this.recordStore = RecordStore.openRecordStore(storeName, true);
      try {
        this.recordData = this.recordStore.getRecord(recordID);
      } finally {
        this.recordStore.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Layout: chapter, turn and mode as single bytes, then an int count followed by that many state
   * bytes. BattleScene.saveState must leave the state bytes in recordData and return their count.
   * The slot number plus one is the record ID, because record IDs start at 1.
   */
  public final boolean saveGame(byte recordID) {
    boolean ok = true;
    ByteArrayOutputStream outBytes;
    DataOutputStream out = new DataOutputStream(outBytes = new ByteArrayOutputStream());
    try {
      this.recordData = null;
      out.writeByte(BattleScene.instance.chapter);
      out.writeByte(BattleScene.instance.turnCount);
      out.writeByte(BattleScene.mode);
      out.writeInt(BattleScene.instance.saveState());
      out.write(this.recordData);
    } catch (Exception e) {
      ok = false;
      System.out.println("saveField:" + e.toString());
    }
    // Whatever was written before a failure is still stored, but the result reports false.
    this.recordData = outBytes.toByteArray();
    if (!saveRecord("GAME_WR3", recordID + 1))
      ok = false;
    return ok;
  }

  /**
   * Fills the slot arrays from the record header and sizes savedState from the stored count. With
   * metadataOnly set it returns before reading the body. A missing record leaves the slot arrays
   * unchanged.
   */
  public final void loadGame(byte recordID, boolean metadataOnly) {
    loadRecord("GAME_WR3", recordID + 1);
    if (this.recordData != null) {
      ByteArrayInputStream inBytes = new ByteArrayInputStream(this.recordData);
      DataInputStream in = new DataInputStream(inBytes);
      try {
        this.slotChapter[recordID] = in.readByte();
        this.slotTurn[recordID] = in.readByte();
        this.slotDifficulty[recordID] = in.readByte();
        this.savedState = new byte[in.readInt()];
        if (metadataOnly)
          return;
        in.read(this.savedState);
      }
      catch (Exception e) {
        System.out.println("loadField er:" + e.toString());
      }
    }
  }

  /**
   * Writes four bytes to record 1 of the settings store. While a battle exists, its live values
   * are stored in place of the three option fields.
   */
  public final void saveSettings() {
    ByteArrayOutputStream outBytes;
    DataOutputStream out = new DataOutputStream(outBytes = new ByteArrayOutputStream());
    try {
      out.writeByte(this.musicOff);
      out.writeByte(BattleScene.instance == null ? this.levelOption : BattleScene.instance.cursorRow);
      out.writeByte(BattleScene.instance == null ? this.modeOption : BattleScene.instance.expMultiplier);
      out.writeByte(BattleScene.instance == null ? this.speedOption : BattleScene.instance.bagCount);
    } catch (Exception e) {
    }
    this.recordData = outBytes.toByteArray();
    saveRecord("SYS_SET", 1);
  }

  /**
   * Reads four bytes in the order saveSettings writes them. If the record is missing or short, all
   * four fields fall back to the defaults: level 5, mode 0, speed 3 and music on.
   */
  private void loadSettings() {
    loadRecord("SYS_SET", 1);
    if (this.recordData != null) {
      ByteArrayInputStream inBytes = new ByteArrayInputStream(this.recordData);
      DataInputStream in = new DataInputStream(inBytes);
      try {
        this.musicOff = in.readByte();
        this.levelOption = in.readByte();
        this.modeOption = in.readByte();
        this.speedOption = in.readByte();
        this.recordData = null;
        return;
      } catch (Exception e) {
      }
    }
    this.levelOption = 5;
    this.modeOption = 0;
    this.speedOption = 3;
    this.musicOff = 0;
  }

  /**
   * For units 1 to 3 (index 0 is skipped), writes the level byte, four shorts, each weight byte,
   * then the parts grid row by row. Array lengths are not stored, so loadHeroes must read with the
   * same lengths and in the same order.
   */
  public final void saveHeroes()
	{
    ByteArrayOutputStream outBytes;
    DataOutputStream out = new DataOutputStream(outBytes = new ByteArrayOutputStream());
    try {
      for (byte i = 1; i < 4; i++) {
        out.writeByte(BattleScene.instance.units[i].unitLevel);
        out.writeShort(BattleScene.instance.units[i].experience);
        out.writeShort(BattleScene.instance.units[i].strength);
        out.writeShort(BattleScene.instance.units[i].intelligence);
        out.writeShort(BattleScene.instance.units[i].agility);

		for (byte j = 0; j < BattleScene.instance.units[i].weights.length; j++)
                    out.writeByte(BattleScene.instance.units[i].weights[j]);
        for (byte j = 0; j < BattleScene.instance.units[i].parts.length; j++) {
          for (byte k = 0; k < BattleScene.instance.units[i].parts[j].length; k++) {
			out.writeByte(BattleScene.instance.units[i].parts[j][k]);
		  }
		}
	  }
	}
			catch (Exception e)
	{
      System.out.println("临时英雄记录无法打开");
	}
    this.recordData = outBytes.toByteArray();
    saveRecord("GAME_HERO", 1);
	}

  /**
   * A stored weight of -1 marks an empty item; any other value builds a PetData for that item
   * index. Stats are recalculated after each unit is restored.
   */
  public final void loadHeroes() {
    loadRecord("GAME_HERO", 1);
    if (this.recordData != null) {
      ByteArrayInputStream inBytes = new ByteArrayInputStream(this.recordData);
      DataInputStream in = new DataInputStream(inBytes);
      try {
        for (byte i = 1; i < 4; i++) {
          BattleScene.instance.units[i].unitLevel = in.readByte();
          BattleScene.instance.units[i].experience = in.readShort();
          BattleScene.instance.units[i].strength = in.readShort();
          BattleScene.instance.units[i].intelligence = in.readShort();
          BattleScene.instance.units[i].agility = in.readShort();

	for (byte j = 0; j < BattleScene.instance.units[i].weights.length; j++) {
                    BattleScene.instance.units[i].weights[j] = in.readByte();
                    if (BattleScene.instance.units[i].weights[j] != -1)
	BattleScene.instance.units[i].items[j] = new PetData(BattleScene.instance.units[i].weights[j]);
                        }
            for(byte j=0;j<BattleScene.instance.units[i].parts.length;j++)
                   for(byte k=0;k<BattleScene.instance.units[i].parts[j].length;k++)
  		BattleScene.instance.units[i].parts[j][k]=in.readByte();
          BattleScene.instance.recalcStats(i, true, false);
        }
        this.recordData = null;
        return;
      } catch (Exception e) {
        System.out.println("临时英雄数据读取错误"); return;
      }
    }
    System.out.println("无临时英雄数据"); } 
			
			/**
			 * Builds lines greedily, one character at a time. When a character pushes the width
			 * past maxWidth, it is removed, the line is committed, and i is stepped back so the
			 * character starts the next line. For example, with 12-pixel characters and maxWidth
			 * 80, seven characters measure 84, so the first line keeps six. The result array grows
			 * by one per line.
			 */
			public static String[] wrapText(String text, int maxWidth)
  { if (maxWidth <= 0) {
      // A non-positive width yields null, and null or empty text yields one empty line.
      return null;
    }
    if ((text == null) || (text.equals(""))) {
      return new String[] { "" };
    }
    String[] lines = null;
    StringBuffer line = new StringBuffer("");
    for (int i = 0; i < text.length(); i++) {
      line.append(text.charAt(i));
      if (smallFont.stringWidth(line.toString()) > maxWidth) {
        line.deleteCharAt(line.length() - 1);
        String[] newLines;
        if (lines == null) {
          newLines = new String[1];
        } else {
          newLines = new String[lines.length + 1];
          System.arraycopy(lines, 0, newLines, 0, lines.length);
        }
        (lines = newLines)[(lines.length - 1)] = line.toString();
        line.delete(0, line.length());
        i--;
      }
    }
    if (line.length() > 0) {
      String[] newLines;
      if (lines == null) {
        newLines = new String[1];
      } else {
        newLines = new String[lines.length + 1];
        System.arraycopy(lines, 0, newLines, 0, lines.length);
      }
      (lines = newLines)[(lines.length - 1)] = line.toString();
    }
    return lines;
  }

  /**
   * Setting hidden stops frame work in run until showNotify clears it.
   */
  protected final void hideNotify()
	{
    this.hidden = true;
	}

  protected final void showNotify()
	{
    this.hidden = false;
  }
}
