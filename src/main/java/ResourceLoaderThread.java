/**
 * Background swap between screens: unload the old screen, load the new one, then flag done. Each
 * phase waits 700 ms so the loading message stays visible.
 */
final class ResourceLoaderThread extends Thread {
    private long delayMillis;
    private LoadingScreen loader;

    private ResourceLoaderThread(LoadingScreen loader, byte marker) {
        this.loader = loader;
        this.delayMillis = 700L;
    }

    public final void run() {
        LoadingScreen.setRunning(this.loader, true);
        this.loader.message = "释放资源中";
        try {
            Thread.sleep(this.delayMillis);
        }
        catch (InterruptedException ex) {
            InterruptedException exception = ex;
            ex.printStackTrace();
        }
        // getTotal names the screen to unload. Codes with no case unload nothing.
        switch (LoadingScreen.getTotal(this.loader)) {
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
            InterruptedException exception = ex;
            ex.printStackTrace();
        }
        // getStep names the screen to load. Code 5 builds the level chosen on the level map and
        // then resets game and menu state.
        switch (LoadingScreen.getStep(this.loader)) {
            case 4:
                MenuScreen.getInstance().loadImages(LoadingScreen.getInstance());
                break;
            case 8:
                LevelMap.getInstance().loadLevel(LoadingScreen.getInstance());
                break;
            case 5:
                GameScreen gameScreen = GameScreen.getInstance();
                LoadingScreen loadingScreen = LoadingScreen.getInstance();
                int level = LevelMap.getInstance().getSelected();
                GameScreen gameScreen2 = gameScreen;
                GameScreen.loadLevel(loadingScreen, level);
                gameScreen2.setState(1);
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
            InterruptedException exception = ex;
            ex.printStackTrace();
        }
        // Set last, so the loading screen only moves on after every load above has returned.
        LoadingScreen.setDone(this.loader, true);
    }

    ResourceLoaderThread(LoadingScreen loadingScreen) {
        this(loadingScreen, (byte) 0);
    }
}
