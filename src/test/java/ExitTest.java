/*
 * Drives the title menu's exit prompt, last page and more-games entry and checks that each path
 * ends the MIDlet, opening the portal link or none. Before every test a new game is started, its
 * sound prompt answered with the right soft key, and the captured URL list is emptied. awaitEnd
 * then waits for the MIDlet to stop and compares the exact list of URLs the phone was asked to
 * open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Jobs 5 and 6: the exit prompt and last page, and more games; each ends the MIDlet. */
public class ExitTest {
    private static final String PORTAL = "http://portal.example/more";

    @Before
    public void startSilent() throws Exception {
        // The emulator's message listener adds to this list from another thread, so clearing it
        // takes the same lock.
        synchronized (Phone.urls) {
            Phone.urls.clear();
        }
        Phone.startToMenu(Phone.SOFT_RIGHT);
    }

    private static int menuState() throws Exception {
        return (Integer) Phone.get(Phone.instance("MenuScreen"), "screenState");
    }

    private static void awaitEnd(String... urls) throws Exception {
        Phone.await("the MIDlet to end", () -> !Phone.running());
        if (urls.length > 0) {
            Phone.await("the portal link", () -> !Phone.urls.isEmpty());
        }
        // The pause gives a late or second URL time to arrive, so the exact comparison below also
        // catches extra links; with no URLs given, the list must stay empty.
        Thread.sleep(300);
        synchronized (Phone.urls) {
            assertEquals(Arrays.asList(urls), Phone.urls);
        }
    }

    @Test
    public void job5_exitPromptReturnsThenLastPageEnds() throws Exception {
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals("the exit prompt", 6, menuState());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("back to the menu", 1, menuState());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("the last page", 7, menuState());
        Phone.press(Phone.SOFT_RIGHT);
        awaitEnd();
    }

    @Test
    public void job5_lastPageLeftSoftKeyOpensThePortalThenEnds() throws Exception {
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, menuState());
        // The class is looked up while the MIDlet still runs, because Phone.type resolves names
        // through the current MIDlet's class loader.
        Class<?> midlet = Phone.type("MainMIDlet");
        Phone.press(Phone.SOFT_LEFT);
        awaitEnd(PORTAL);
        assertTrue("pause callbacks are skipped while the browser opens", midlet.getField("paused").getBoolean(null));
    }

    @Test
    public void job6_moreGamesOpensThePortalThenEnds() throws Exception {
        Phone.press(Phone.RIGHT);
        Class<?> midlet = Phone.type("MainMIDlet");
        Phone.press(Phone.FIRE);
        awaitEnd(PORTAL);
        assertTrue(midlet.getField("paused").getBoolean(null));
    }
}
