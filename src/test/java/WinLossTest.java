/*
 * Plays levels through the Phone helpers against a record store kept in files. It checks that a
 * win saves progress and opens the next level, that both kinds of loss save nothing, and that
 * saved progress is still there after a restart. A class-level setup clears the home directory and
 * starts at the menu once. The tests then run in name order on that shared phone, each beginning
 * where the previous one stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 10, 11 and 13: a win saved to the record store, the two losses, and a new start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WinLossTest {
    /**
     * Start arguments given to Phone.startToMenu both at setup and in job 13, so the restart uses
     * the same file store.
     */
    private static final String[] FILE_STORE = {"--rms", "file"};

    @BeforeClass
    public static void startWithAFileStore() throws Exception {
        File home = new File("target/phone-home").getAbsoluteFile();
        if (home.exists()) {
            // Paths are deleted in reverse sorted order, so each file goes before the directory
            // that holds it.
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        // Pointing user.home at the emptied directory lets each run begin without the saves of
        // earlier runs.
        System.setProperty("user.home", home.getPath());
        Phone.startToMenu(Phone.SOFT_RIGHT, FILE_STORE);
    }

    private static Object game() throws Exception {
        return Phone.instance("GameScreen");
    }

    private static Object levelMap() throws Exception {
        return Phone.instance("LevelMap");
    }

    /** From the level map (pointer on the wanted level), into the level. */
    private static void play() throws Exception {
        // FIRE enters the level under the pointer; the wait ends when the game screen's state
        // reaches 1.
        Phone.press(Phone.FIRE);
        Phone.awaitLoop(5);
        Phone.await("the level", () -> Phone.num(game(), "state") == 1);
    }

    /** Puts a shell of the enemies' kind at (x, y) on screen, flying down. */
    private static void enemyShell(int x, int y) throws Exception {
        // The loop is held while the shell is added and is released straight after.
        Phone.holdLoop(true);
        Phone.call(Phone.instance("FireEffect"), "addParticle", x, y, 10, 2, 4, 2);
        Phone.holdLoop(false);
    }

    /**
     * Waits for the result page and checks that it shows a loss, result 2; the left soft key then
     * returns to the level map at loop state 8 for the next attempt.
     */
    private static void awaitLoss() throws Exception {
        Phone.awaitLoop(9);
        assertEquals("the loss", 2, Phone.get(Phone.instance("StageRenderer"), "result"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitLoop(8);
    }

    @Test
    public void job10_twentyKillsWinAndSaveAndOpenTheNextLevel() throws Exception {
        // From the menu, FIRE opens the level map at loop state 8.
        Phone.press(Phone.FIRE);
        Phone.awaitLoop(8);
        play();
        // Setting killedEnemies to 20 reaches the win count directly, and the game state moves to
        // 3.
        Phone.set("StageRenderer", "killedEnemies", 20);
        Phone.await("the win", () -> Phone.num(game(), "state") == 3);
        Phone.awaitLoop(9);
        Object result = Phone.instance("StageRenderer");
        assertEquals(1, Phone.get(result, "result"));
        assertEquals(20, Phone.get("StageRenderer", "killedEnemies"));

        int[] colours = Phone.draw(result, "paint", 1, 200, 95, 185);
        assertEquals("the first page's map behind the result", 0x466e32, colours[0]);
        assertEquals("the kills' digits", 0xfafafa, colours[1]);

        // Both placed and the loaded value equal 1, showing that the win was recorded on the map
        // and in the store.
        assertEquals(1, Phone.get(levelMap(), "placed"));
        assertEquals("saved", 1, Phone.get(Phone.call("SaveManager", "loadData"), "value"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitLoop(8);
        // Right moves the pointer to the newly opened level, whose map id must be 2.
        Phone.press(Phone.RIGHT);
        play();
        assertEquals("level 2 is open", 2, Phone.call(Phone.get(game(), "tileMap"), "getMapId"));
    }

    @Test
    public void job11_theTankDestroyedOrTheHomeHitLoses() throws Exception {
        Object tank = Phone.get(game(), "tank");
        // Aiming 15 and 10 pixels in from the tank's position puts the shell on the tank; the
        // first hit leaves hp at 1 and the second ends the game.
        int x = (Integer) Phone.get(tank, "posX") + 15;
        int y = (Integer) Phone.get(tank, "posY") + 10;
        enemyShell(x, y);
        Phone.await("one hit", () -> (Integer) Phone.get(tank, "hp") == 1);
        Phone.frames(6);
        enemyShell(x, y);
        awaitLoss();
        assertEquals("a loss saves nothing", 1, Phone.get(levelMap(), "placed"));

        play();
        Object tiles = Phone.get(game(), "tileMap");
        // A shell at the tile map's offset plus 240 and 440 hits the home, which isExitReached
        // reports after the loss.
        enemyShell((Integer) Phone.get(tiles, "offsetX") + 240, (Integer) Phone.get(tiles, "offsetY") + 440);
        awaitLoss();
        assertTrue("the home was hit", (Boolean) Phone.call(tiles, "isExitReached"));
    }

    @Test
    public void job13_theSavedProgressIsThereOnANewStart() throws Exception {
        // Restarting with the same arguments, without clearing the directory, keeps the saved
        // file; the map reopens with one level placed, and one right press reaches level 2.
        Phone.startToMenu(Phone.SOFT_RIGHT, FILE_STORE);
        Phone.press(Phone.FIRE);
        Phone.awaitLoop(8);
        assertEquals(1, Phone.get(levelMap(), "placed"));
        Phone.press(Phone.RIGHT);
        play();
        assertEquals(2, Phone.call(Phone.get(game(), "tileMap"), "getMapId"));
    }
}
