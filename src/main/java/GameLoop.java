/*
 * Runs the game as one background thread that steps the current screen about every 80 ms. Each
 * pass reads the canvas key mask, hands it to the screen chosen by the integer state, then
 * repaints and waits; paint() uses the same state to pick which screen draws. Moves between
 * screens go through the loading state (3): beginTransition records where it came from and where
 * it is going, and run switches to the target once the loader reports it is done. Pausing takes
 * two calls: requestPause raises a flag that idles the loop, and applyPause then enters the paused
 * state (6).
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameLoop extends Thread {
    /**
     * Screen size in pixels; TileMap reads these for its visible tile counts and scroll limits.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Selects the active screen: 1 splash, 3 loading, 4 menu, 5 game, 6 paused, 8 level map, 9
     * stage view.
     */
    private int state;
    private int previousState;
    private int pausedState;
    /**
     * State that run switches to once the loading screen finishes.
     */
    private int targetState;
    private long lastFrameTime;
    private long frameEndTime;
    private static GameLoop instance;
    private boolean pausePending;

    private GameLoop() {
    }

    public static GameLoop getInstance() {
        if (instance == null) {
            instance = new GameLoop();
        }
        return instance;
    }

    public final void showTitle() {
        // The canvas is made current before the splash images load, and the state changes only
        // after they are loaded.
        Display.getDisplay(MainMIDlet.instance).setCurrent(GameCanvas.getInstance());
        SplashScreen.getInstance().loadImages();
        this.state = 1;
    }

    public final boolean requestPause() {
        // State 7 refuses a pause and leaves the music playing.
        if (this.state == 7) {
            return false;
        }
        // While this flag is set, run does no updates and no repaints until applyPause clears it.
        this.pausePending = true;
        MusicPlayer.pause();
        return true;
    }

    public final synchronized boolean applyPause() {
        if (this.pausePending) {
            this.pausePending = false;
            try {
                Thread.sleep(10L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Pausing while already paused must not overwrite pausedState, or resuming would land
            // back in the pause. previousState stays the loader's, for a pause during loading.
            if (this.state != 6) {
                this.pausedState = this.state;
            }
            this.state = 6;
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        switch (this.state) {
            case 1: {
                SplashScreen.getInstance().paint(g);
                return;
            }
            case 3: {
                LoadingScreen.getInstance().paint(g);
                return;
            }
            case 4: {
                MenuScreen.getInstance().render(g);
                return;
            }
            case 5: {
                GameScreen.getInstance().render(g);
                return;
            }
            case 6: {
                g.setColor(43690);
                // Anchor 17 is HCENTER | TOP, so the text is centred on the screen's mid point
                // horizontally and hangs below it.
                g.drawString("\u6309\u4e2d\u952e\u7ee7\u7eed", screenWidth >> 1, screenHeight >> 1, 17);
                return;
            }
            case 8: {
                LevelMap.getInstance().render(g);
                return;
            }
            case 9: {
                StageRenderer.getInstance().paint(g);
                break;
            }
        }
    }

    public final void run() {
        while (true) {
            int keys;
            // Idle in 80 ms steps, reading no keys, so no input is consumed while a pause is
            // pending.
            if (this.pausePending) {
                try {
                    Thread.sleep(80L);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            this.lastFrameTime = System.currentTimeMillis();
            // The key mask is taken once per frame and passed to whichever screen is active.
            keys = GameCanvas.getInstance().takeKeyMask();
            switch (this.state) {
                case 1: {
                    SplashScreen.getInstance().update(keys);
                    break;
                }
                case 3: {
                    // Stays in state 3 on every frame until the loader returns true.
                    if (!LoadingScreen.getInstance().start(this.previousState, this.targetState)) break;
                    this.state = this.targetState;
                    break;
                }
                case 4: {
                    MenuScreen.getInstance().handleKey(keys);
                    break;
                }
                case 5: {
                    GameScreen.getInstance().update(keys);
                    break;
                }
                case 6: {
                    // Only bit 0x100 resumes; the music restarts together with the stored state.
                    if ((keys & 0x100) == 0) break;
                    this.state = this.pausedState;
                    MusicPlayer.resume();
                    break;
                }
                case 8: {
                    LevelMap.getInstance().handleInput(keys);
                    break;
                }
                case 9: {
                    // Bit 0x400 leaves the stage view for the level map through the loading state.
                    if ((keys & 0x400) == 0) break;
                    GameLoop.getInstance().beginTransition(9, 8, true);
                    MenuScreen2.getInstance().releaseImages();
                }
            }
            GameCanvas.getInstance().repaint();
            // serviceRepaints waits for the paint to finish, so the measured frame time includes
            // drawing.
            GameCanvas.getInstance().serviceRepaints();
            this.frameEndTime = System.currentTimeMillis();
            try {
                // Pads each frame to 80 ms: a 30 ms frame sleeps 50 ms, and a frame of 80 ms or
                // more sleeps 0.
                Thread.sleep(this.frameEndTime - this.lastFrameTime < 80L ? 80L - (this.frameEndTime - this.lastFrameTime) : 0L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void beginTransition(int currentState, int nextState, boolean triggerResource) {
        // Both ends are stored for the loader's start call; the loader's images are loaded before
        // run reaches state 3.
        this.previousState = currentState;
        this.state = 3;
        this.targetState = nextState;
        LoadingScreen.loadImages();
    }
}
