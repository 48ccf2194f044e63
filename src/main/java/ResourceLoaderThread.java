/**
 * Swaps screens off the UI thread in timed phases. After marking the loader running it waits,
 * releases the previous screen's resources, waits, loads the target screen's, waits again, and
 * finally marks the loader done. The message set before each phase is what the loading screen can
 * show in the meantime.
 */
final class ResourceLoaderThread extends Thread {
    private long delayMillis;
    private LoadingScreen loader;

    ResourceLoaderThread(LoadingScreen loader) {
        this.loader = loader;
        // Each of the three pauses lasts 700 ms, so a swap takes at least 2.1 s.
        this.delayMillis = 700L;
    }

    public final void run() {
        LoadingScreen.setRunning(this.loader, true);
        this.loader.message = "释放资源中";
        try {
            Thread.sleep(this.delayMillis);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // getPreviousState names the screen to unload. Codes with no case unload nothing.
        switch (LoadingScreen.getPreviousState(this.loader)) {
            case 1:
                SplashScreen.getInstance().unload();
                break;
            case 4:
                MenuScreen.getInstance().releaseImages();
                break;
            case 8:
                LevelMap.getInstance().release();
                break;
            case 5:
                GameScreen.getInstance().releaseResources();
                break;
            case 9:
                StageRenderer.getInstance().releaseImages();
                break;
        }
        this.loader.message = "加载资源中";
        try {
            Thread.sleep(this.delayMillis);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // getTargetState names the screen to load. Code 5 builds the level chosen on the level map
        // and then resets game and menu state.
        switch (LoadingScreen.getTargetState(this.loader)) {
            case 4:
                MenuScreen.getInstance().loadImages(LoadingScreen.getInstance());
                break;
            case 8:
                LevelMap.getInstance().loadLevel(LoadingScreen.getInstance());
                break;
            case 5:
                GameScreen.loadLevel(LoadingScreen.getInstance(), LevelMap.getInstance().getSelected());
                GameScreen.getInstance().setState(1);
                MenuScreen2.getInstance().setScreen(1);
                break;
            case 9:
                StageRenderer.getInstance().loadImages();
                break;
        }
        try {
            Thread.sleep(this.delayMillis);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // Set only after every release and load phase above has returned.
        LoadingScreen.setDone(this.loader, true);
    }
}
