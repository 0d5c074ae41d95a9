/*
 * Runs the start-up animation as a state machine that advances one step per paint call. State 0
 * moves to 1. State 1 loads the "legame.ani" sprite sheet and then plays it on black until it
 * finishes. State 99 releases it and switches GameCanvas to state 7. State 2 shows a white logo
 * screen that moves to 99 on touch event 5, 21 or 22.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashScreen {
    static SplashScreen instance;
    private byte state;
    private byte tick;
    private SpriteSheet anim;
    private short animFrame;

    public final void paint(Graphics g, byte touchEvent) {
        switch (state) {
            case 0:
                state = 1;
                break;

            case 1:
                if (anim == null) {
                    // Loading happens on the first paint in state 1, which only clears the screen;
                    // drawing starts on the next call.
                    anim = new SpriteSheet("legame.ani");
                    anim.loadImages("");
                    animFrame = 0;
                    GameCanvas.fillBackground(g, 0x000000);
                    break;
                }
                GameCanvas.fillBackground(g, 0x000000);
                animFrame = anim.drawFrame(g, (byte) 0, animFrame, (short) 64, (short) 80);
                tick++;
                // The returned frame is fed back in on the next call, so a return of 0 means the
                // animation has wrapped round and is done.
                if (animFrame == 0) {
                    anim = null;
                    state = 99;
                }
                break;

            case 99:
                anim = null;
                GameCanvas.instance.goToState((byte) 7);
                break;

            case 2:
                GameCanvas.fillBackground(g, 0xffffff);
                GameCanvas.drawOutlinedText(g, "\u6e38\u620fLOGO", 64, 80, (byte) 17, 0, 0x638bc0);
                if (touchEvent == 5 || touchEvent == 21 || touchEvent == 22)
                    state = 99;
                break;
        }
    }

    public SplashScreen() {
    }
}
