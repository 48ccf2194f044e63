/*
 * Shows a loading screen while a ResourceLoaderThread runs, keeping the state being left and the
 * state to enter so the static accessors can hand them back. The game polls start: the first call
 * launches the loader, and once the done flag is set, a later call clears the flags, drops the
 * images and returns true. paint alternates two images each frame beside a status message.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen {
	private static LoadingScreen instance;
	private ResourceLoaderThread loader;
	private boolean running;
	private boolean done;
	public String message;
	private int previousState;
	private int targetState;
	private int frame;
	private static Image loadingImage1;
	private static Image loadingImage2;

	public static LoadingScreen getInstance() {
		if (instance == null) {
			instance = new LoadingScreen();
		}
		return instance;
	}

	private LoadingScreen() {
		loader = null;
		message = "";
	}

	
	/**
	 * Returns false while loading is in progress. It returns true only after done is set, and then
	 * it also resets, so callers poll it every frame.
	 */
	public final boolean start(int previousState, int targetState) {
		if (!running) {
			this.previousState = previousState;
			this.targetState = targetState;
			loader = new ResourceLoaderThread(this);
			loader.start();
		}
		if (done) {
			unload();
			return true;
		}
		return false;
	}

public static void loadImages() {
	    try {
	        if (loadingImage1 == null) {
	            loadingImage1 = Image.createImage("/loading/1.png");
	        }
	        if (loadingImage2 == null) {
	            loadingImage2 = Image.createImage("/loading/2.png");
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	}

	/**
	 * Clearing both flags lets the next start call launch a new loader. Clearing the static images
	 * means loadImages must run again before the next paint.
	 */
	private void unload() {
		loadingImage1 = null;
		loadingImage2 = null;
		running = false;
		done = false;
	}

	public final void paint(Graphics g) {
		// When frame overflows it becomes negative, but frame % 2 is then -1, which is still
		// nonzero, so the images keep alternating.
		frame++;

		g.setColor(0xDD55);
		g.setFont(MenuScreen2.font);
		g.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);

		// alternate between the two loading images every frame
		if ((frame % 2) != 0) {
			g.drawImage(loadingImage1, GameLoop.screenWidth - 60,
					GameLoop.screenHeight - 40, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			g.drawImage(loadingImage2, GameLoop.screenWidth - 60,
					GameLoop.screenHeight - 40, Graphics.BOTTOM | Graphics.HCENTER);
		}

		g.setColor(0x0);
		g.drawString(message, (GameLoop.screenWidth >> 1) - 40,
				GameLoop.screenHeight - 60, Graphics.BOTTOM | Graphics.HCENTER);
	}
	
	
	/**
	 * Once running is set, later start calls no longer create another loader thread.
	 */
	static void setRunning(LoadingScreen loadingScreen, boolean b) {
        loadingScreen.running = true;
    }

    static int getPreviousState(LoadingScreen loadingScreen) {
        return loadingScreen.previousState;
    }

    static int getTargetState(LoadingScreen loadingScreen) {
        return loadingScreen.targetState;
    }

    
    static void setDone(LoadingScreen loadingScreen, boolean b) {
        loadingScreen.done = true;
    }
}
