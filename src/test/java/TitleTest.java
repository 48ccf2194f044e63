/*
 * Drives the program through its title flow with JUnit, using the Phone helpers to press keys,
 * wait for states and read screen fields by name. The tests run in name order and share one
 * started phone, so each job begins where the one before it stopped. Job 1 starts the phone and
 * reaches the menu, and job 2 leaves the sound page open. Job 3 then returns to the menu, which
 * job 4 starts from.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 4: the start with sound, the title menu, the sound page, help and about. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    /**
     * Fetched anew on each call rather than held in a field.
     */
    private static Object menu() throws Exception {
        return Phone.instance("MenuScreen");
    }

    private static int menuState() throws Exception {
        return (Integer) Phone.get(menu(), "screenState");
    }

    /**
     * True only when the named track is the current one, the player exists and is STARTED, and
     * Phone reports music running; the null check comes before getState, so a missing player gives
     * false instead of an exception.
     */
    private static boolean trackStarted(String track) throws Exception {
        Player player = (Player) Phone.get("MusicPlayer", "player");
        return track.equals(Phone.get("MusicPlayer", "currentTrack")) && player != null
                && player.getState() == Player.STARTED && Phone.musicRunning();
    }

    @Test
    public void job1_soundPromptLogoLoadingAndMenu() throws Exception {
        // Every later job relies on this start having run first.
        Phone.start();
        assertEquals(1, Phone.loopState());
        Object splash = Phone.instance("SplashScreen");
        assertEquals(0, Phone.get(splash, "state"));
        assertNotNull("the prompt's image", Phone.get(splash, "soundAskImage"));

        // The left soft key answers the sound prompt with yes, so soundOn must be set and the
        // title track should begin.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue((Boolean) Phone.get(splash, "soundOn"));
        Phone.await("the title track", () -> trackStarted("/sound/1.mid"));
        Phone.await("the logo animation", () -> (Integer) Phone.get(splash, "state") == 3);
        Phone.awaitLoop(3);
        Phone.awaitMenu();
        assertNotNull(Phone.get(menu(), "menuImage"));
        Phone.await("the menu track", () -> trackStarted("/sound/2.mid"));
        assertTrue((Boolean) Phone.call("MusicPlayer", "isPlaying"));
    }

    @Test
    public void job2_menuStepsWrapAndSkipEntryFour() throws Exception {
        // Seven right presses from entry 0 step to 1, 2 and 3, jump to 5 because entry 4 is
        // skipped, then reach 6 and wrap to 0 and 1.
        int[] right = new int[7];
        for (int i = 0; i < right.length; i++) {
            Phone.press(Phone.RIGHT);
            right[i] = (Integer) Phone.get(menu(), "selected");
        }
        assertArrayEquals(new int[] {1, 2, 3, 5, 6, 0, 1}, right);
        // Left presses from 1 run the same ring backwards: 0, wrap to 6, then 5, skip to 3, then
        // 2, which leaves entry 2 selected for FIRE.
        int[] left = new int[5];
        for (int i = 0; i < left.length; i++) {
            Phone.press(Phone.LEFT);
            left[i] = (Integer) Phone.get(menu(), "selected");
        }
        assertArrayEquals(new int[] {0, 6, 5, 3, 2}, left);
        Phone.press(Phone.FIRE);
        assertEquals("entry 2 opens the sound page", 4, menuState());
    }

    @Test
    public void job3_soundPageTurnsTheMusicOnAndOff() throws Exception {
        // Starts on the sound page that job 2 left open.
        Phone.press(Phone.RIGHT);
        assertFalse("right stops the music", (Boolean) Phone.call("MusicPlayer", "isPlaying"));
        assertTrue(((Player) Phone.get("MusicPlayer", "player")).getState() != Player.STARTED);
        Phone.press(Phone.LEFT);
        assertTrue("left plays it", (Boolean) Phone.call("MusicPlayer", "isPlaying"));
        assertTrue(trackStarted("/sound/2.mid"));
        // The right soft key backs out to the menu, state 1.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, menuState());
    }

    @Test
    public void job4_helpScrollsAndAboutShows() throws Exception {
        // From the menu left by job 3, one right press and FIRE open help, state 5.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(5, menuState());
        Object pager = Phone.instance("TextPager");
        String[] lines = (String[]) Phone.get(pager, "lines");
        assertEquals("游戏说明", lines[0]);
        assertTrue("help runs past one page", lines.length > 9);
        // The pager shows nine lines at a time, from first to last inclusive, so a fresh page has
        // last 8.
        assertEquals(8, Phone.get(pager, "last"));
        // One down press per line is enough to reach the end, where the window stops; with 12
        // lines, first becomes 3 and last becomes 11.
        for (int i = 0; i < lines.length; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(lines.length - 1, Phone.get(pager, "last"));
        assertEquals(lines.length - 9, Phone.get(pager, "first"));
        for (int i = 0; i < lines.length; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(0, Phone.get(pager, "first"));
        assertEquals(8, Phone.get(pager, "last"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, menuState());

        // One more right press and FIRE open the about page, state 3.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(3, menuState());
        String about = String.join("\n", (String[]) Phone.get(Phone.instance("TextPager"), "lines"));
        assertTrue(about, about.contains("Tank") && about.contains("1.0"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, menuState());
    }
}
