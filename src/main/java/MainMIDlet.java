/*
 * Entry point that publishes itself for code that needs the MIDlet, shows the title, starts the
 * game loop, and forwards platform pause and resume to the loop.
 */
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
    public static MainMIDlet instance;
    public static boolean paused;

    public MainMIDlet() {
        instance = this;
        GameLoop.getInstance().showTitle();
        GameLoop.getInstance().start();
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
        if (paused) {
            return;
        }
        GameLoop.getInstance().requestPause();
    }

    protected void startApp() {
        GameLoop.getInstance().applyPause();
    }
}
