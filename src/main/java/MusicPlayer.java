/*
 * Keeps one static MIDI player for the whole program, together with the resource name it was built
 * from. play builds a new Player from a classpath resource when the name changes or no player
 * exists, and otherwise restarts the existing one. stop halts the player without closing it. pause
 * and resume add a pending flag so that only a track interrupted while playing is started again.
 * The playing flag is set by play and cleared by stop.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
    private MusicPlayer() {
        // 不允许实例化
    }

    /**
     * The single player shared by every static method; it is null before the first play and while
     * play swaps tracks.
     */
    private static Player player = null;
    /**
     * Resource name the current player was built from; play compares it to decide whether to reuse
     * the player.
     */
    private static String currentTrack = "";
    private static boolean playing = false;
    /**
     * Set only by pause and cleared by a successful resume, so resume acts after a pause but not
     * after a plain stop.
     */
    private static boolean pendingResume = false;

    /**
     * Stops a playing track and marks it for resume.
     */
    public static void pause() {
        // Pausing while nothing plays queues no resume.
        if (playing) {
            // 挂起音乐播放
            pendingResume = true;
            stop();
        }
    }

    public static void resume() {
        if (pendingResume && !playing && player != null) {
            try {
                // 恢复音乐播放
                player.start();
                playing = true;
                // If start throws, both flags keep their values, so a later resume call tries
                // again.
                pendingResume = false;
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * repeat reaches Player.setLoopCount only when a new player is built; the reuse branch keeps
     * the loop count the player already has.
     */
    public static void play(String name, int repeat) {
        InputStream is = null;

        // A different name, or no player after a failed start, stops and closes the old player and
        // builds a new one; the same name restarts the existing player from where it stopped.
        if (!currentTrack.equals(name) || player == null) {
            if (player != null) {
                // 关闭上一首音乐
                try {
                    // 停止播放
                    player.stop();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
                player.close();
                player = null;
            }

            is = (name).getClass().getResourceAsStream(name);
            try {
                player = Manager.createPlayer(is, "audio/midi");
                player.setLoopCount(repeat);
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (MediaException e) {
                e.printStackTrace();
            }

            // 记录正在播放的音乐
            currentTrack = name;
        } else {
            try {
                // 启动播放
                player.start();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
        // Set after either branch, so isPlaying reports true once play returns.
        playing = true;
    }

    public static boolean isPlaying(){
        return playing;
    }

    /**
     * The player is neither closed nor nulled here, so play with the same name, or resume, can
     * start it again from where it stopped.
     */
    public static void stop(){
        try {
            if (player != null){
                // 停止播放器
                player.stop();
            }
        }catch (IllegalStateException ex){
            ex.printStackTrace();
        }catch (MediaException ex){
            ex.printStackTrace();
        }
        playing = false;
    }
}
