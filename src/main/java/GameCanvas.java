/*
 * A single full-screen canvas that clears the screen and hands painting to the game loop, turns
 * visibility changes into pause requests, and builds a key bit mask that the game reads each frame
 * through takeKeyMask.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    /**
     * Soft keys have no game action, so their raw key codes are compared before getGameAction.
     */
    private int leftSoftKey = -6;
    private int rightSoftKey = -7;
    private int keyMask;
    private static GameCanvas instance = null;
    private int heldKeys;

    private GameCanvas() {
        this.setFullScreenMode(true);
    }

    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        graphics.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        GameLoop.getInstance().paint(graphics);
    }

    protected final void hideNotify() {
        // The menu sets paused before it hands off to the platform and exits, so that hiding then
        // does not queue a game pause.
        if (MainMIDlet.paused) {
            return;
        }
        GameLoop.getInstance().requestPause();
    }

    protected final void showNotify() {
        GameLoop.getInstance().applyPause();
    }

    protected final void pointerPressed(int x, int y) {
    }

    // Returns the pressed keys and clears the one-shot press bits, keeping the held bits.
    public final int takeKeyMask() {
        this.heldKeys = this.keyMask;
        // 682 is the sum of the held bits 2, 8, 0x20, 0x80 and 0x200. Pressing UP gives 3; the
        // first take returns 3 and leaves 2 until the key is released.
        this.keyMask &= 682;
        return this.heldKeys;
    }

    /**
     * Each direction and fire sets a pair of bits: the lower one is a one-shot press and the upper
     * one a held flag, so UP sets 1 and 2. Soft keys set only one-shot bits 1024 and 2048.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == this.leftSoftKey) {
            this.keyMask |= 1024;
            return;
        }
        if (keyCode == this.rightSoftKey) {
            this.keyMask |= 2048;
            return;
        }
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                this.keyMask |= 1;
                this.keyMask |= 2;
                return;
            case Canvas.LEFT:
                this.keyMask |= 0x10;
                this.keyMask |= 0x20;
                return;
            case Canvas.RIGHT:
                this.keyMask |= 0x40;
                this.keyMask |= 0x80;
                return;
            case Canvas.DOWN:
                this.keyMask |= 4;
                this.keyMask |= 8;
                return;
            case Canvas.FIRE:
                this.keyMask |= 0x100;
                this.keyMask |= 0x200;
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        this.keyMask &= ~682;
    }
}
