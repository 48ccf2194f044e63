/**
 * Sleeps half a second, then starts /sound/1.mid through MusicPlayer; the constructor keeps
 * nothing from its splash argument.
 */
final class BackgroundMusicThread extends Thread {

    BackgroundMusicThread(SplashScreen splash) {
    }

    public final void run() {
        try {
            Thread.sleep(500L);
        } catch (InterruptedException err) {
            err.printStackTrace();
        }
        MusicPlayer.play("/sound/1.mid", 1);
    }
}
