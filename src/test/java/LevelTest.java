/*
 * Plays through the level map, one level, an interruption and the pause menu as one continuous
 * session, started with sound on so the music checks can pass. The tests run in name order, and
 * each picks up the screen and level the previous one left, so renaming a test or running one
 * alone breaks the chain. Game objects are reached by reflection through Phone; where a test edits
 * live state, it holds the loop first so the game thread does not update the same objects at the
 * same time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Jobs 7, 8, 12 and 9, in that order: the level map, a level, an interruption, the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    /**
     * The left soft key answers the sound prompt with sound on, which t3 and t4 need for
     * musicRunning to be true.
     */
    @BeforeClass
    public static void startWithSound() throws Exception {
        Phone.startToMenu(Phone.SOFT_LEFT);
    }

    private static Object game() throws Exception {
        return Phone.instance("GameScreen");
    }

    private static Object tank() throws Exception {
        return Phone.get(game(), "tank");
    }

    private static Object tiles() throws Exception {
        return Phone.get(game(), "tileMap");
    }

    private static short tile(int row, int col) throws Exception {
        return ((short[][]) Phone.get(tiles(), "tiles"))[row][col];
    }

    /** The left edge of the tank's box in map pixels. */
    private static int tankMapX() throws Exception {
        // Map pixels are the screen position plus the hitbox inset minus the scroll: posX 100,
        // hitboxX 1 and offsetX -40 give 141.
        return (Integer) Phone.get(tank(), "posX") + (Integer) Phone.get(tank(), "hitboxX")
                - (Integer) Phone.get(tiles(), "offsetX");
    }

    @Test
    public void t1_job7_levelMapPointerPagesLockAndLoad() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.awaitLoop(8);
        Object map = Phone.instance("LevelMap");
        assertEquals("a fresh store opens level 1 only", 0, Phone.get(map, "placed"));
        // Eleven presses leave the pointer on row 9, so it stops at the last row rather than
        // wrapping to 0.
        for (int i = 0; i < 11; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(9, Phone.get(map, "row"));
        // Down from the last row turns to the second page (phase 2) at row 0, which the assertion
        // below calls level 11.
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.get(map, "phase"));
        assertEquals(0, Phone.get(map, "row"));
        Phone.press(Phone.FIRE);
        assertTrue("level 11 is locked", (Boolean) Phone.get(map, "warning"));
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue("level 2 is locked", (Boolean) Phone.get(map, "warning"));
        // Picking a locked level only raises the warning; the loop stays in state 8 instead of
        // loading.
        assertEquals(8, Phone.loopState());

        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu();
        Phone.press(Phone.FIRE);
        Phone.awaitLoop(8);
        // Left then fire must load level 1, as getMapId confirms; loop state 5 is where the level
        // runs.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.awaitLoop(5);
        assertEquals(1, Phone.num(game(), "state"));
        assertEquals(1, Phone.call(tiles(), "getMapId"));
    }

    @Test
    public void t2_job8_playALevel() throws Exception {
        Object enemies = Phone.get(game(), "enemies");
        Object first = Array.get(enemies, 0);
        int y = (Integer) Phone.get(first, "y");
        Phone.await("an enemy to move", () -> (Integer) Phone.get(first, "y") != y);

        // The rest runs without enemies in the way: empty the slots and stop the spawns.
        Phone.holdLoop(true);
        for (int i = 0; i < Array.getLength(enemies); i++) {
            Array.set(enemies, i, null);
        }
        Phone.set("Enemy", "enemyCount", 20);
        Phone.call(Phone.instance("FireEffect"), "initialize");
        Phone.holdLoop(false);

        // Tile 3 is the intact brick and 4 the cracked one; the six frames give the shot time to
        // reach row 8, column 5.
        assertEquals("the brick above the tank", 3, tile(8, 5));
        Phone.press(Phone.FIRE);
        Phone.frames(6);
        assertEquals("one hit cracks it", 4, tile(8, 5));
        Phone.frames(4);
        Phone.press(Phone.FIRE);
        Phone.frames(6);
        assertTrue("the second breaks it", tile(8, 5) > 4);
        // Type 1 is solid, as RulesTest shows for bricks and walls; map point 170, 270 lies in row
        // 8, column 5 of 32-pixel tiles.
        assertNotEquals("and the way is open", 1, Phone.call(tiles(), "tileTypeAt",
                (Integer) Phone.get(tiles(), "offsetX") + 170, (Integer) Phone.get(tiles(), "offsetY") + 270));

        // An enemy halted just above the tank: two shots destroy it.
        Phone.holdLoop(true);
        // With enemyCount at 0, spawnEnemies places one enemy in slot 0; setting the count back to
        // 20 keeps further spawns off.
        Phone.set("Enemy", "enemyCount", 0);
        Phone.call("Enemy", "spawnEnemies", enemies, tiles(), 2, tank());
        Phone.set("Enemy", "enemyCount", 20);
        Object enemy = Array.get(enemies, 0);
        Phone.set(enemy, "x", 150);
        Phone.set(enemy, "y", 277);
        Phone.set(enemy, "state", 5);
        Phone.set(enemy, "tick", 1);
        Phone.set(enemy, "fireCooldown", 100);
        // The score is read while the loop is held, so the 450 points asserted below come from
        // this kill alone.
        int score = (Integer) Phone.get("StageRenderer", "score");
        Phone.holdLoop(false);
        Phone.press(Phone.FIRE);
        Phone.frames(9);
        Phone.press(Phone.FIRE);
        Phone.frames(4);
        assertEquals(9, Phone.call(enemy, "getState"));
        assertEquals(score + 450, Phone.get("StageRenderer", "score"));
        assertEquals(1, Phone.get("StageRenderer", "killedEnemies"));

        int offsetX = (Integer) Phone.get(tiles(), "offsetX");
        int x = tankMapX();
        Phone.hold(Phone.RIGHT, 5);
        assertTrue("the tank moves right", tankMapX() > x);
        assertTrue("the camera scrolls", (Integer) Phone.get(tiles(), "offsetX") < offsetX);

        // The arrow let go and fire pressed within one frame: the tank stops while fire is held.
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The keys go straight to DisplayAccess because Phone.press releases each key and then
        // waits two frames, which this timing cannot allow.
        keys.keyPressed(Phone.RIGHT);
        Phone.frames(2);
        // Holding the loop makes the release of right and the press of fire land before the same
        // frame.
        Phone.holdLoop(true);
        keys.keyReleased(Phone.RIGHT);
        keys.keyPressed(Phone.FIRE);
        Phone.holdLoop(false);
        Phone.frames(1);
        // The position is taken one frame after the switch, so the next three frames show whether
        // the tank still moves while fire is down.
        x = tankMapX();
        Phone.frames(3);
        keys.keyReleased(Phone.FIRE);
        assertEquals("stopped", x, tankMapX());

        // Forty-five frames of left drive the tank to the map's left edge, where the camera rests
        // at offsetX 0.
        Phone.hold(Phone.LEFT, 45);
        assertEquals("stopped by the solid tile in column 1", 65, tankMapX());
        assertEquals(0, Phone.get(tiles(), "offsetX"));

        // The minimap draws map pixels at 120/480, a quarter, starting at screen x 120: a tank 200
        // pixels into the map lands at x 170.
        int dotX = 120 + ((Integer) Phone.get(tank(), "posX") - (Integer) Phone.get(tiles(), "offsetX")) * 120 / 480;
        int dotY = ((Integer) Phone.get(tank(), "posY") - (Integer) Phone.get(tiles(), "offsetY")) * 120 / 480;
        // Point 31, 71 is the status bar's hit-point colour; draw masks off alpha, so the colours
        // compare as plain RGB.
        int[] colours = Phone.draw(game(), "render", 31, 71, dotX, dotY);
        assertEquals("the status bar's hit points", 0xe61e1e, colours[0]);
        assertEquals("the tank on the minimap", 0x0000ff, colours[1]);
    }

    @Test
    public void t3_job12_interruptionPausesAndResumes() throws Exception {
        assertTrue(Phone.musicRunning());
        int x = (Integer) Phone.get(tank(), "posX");
        // pauseApp and startApp are the calls the phone makes around an interruption.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse("the music stops", Phone.musicRunning());
        MIDletBridge.getMIDletAccess().startApp();
        // Coming back shows the pause screen (loop state 6) rather than returning straight to the
        // level, and fire resumes play.
        assertEquals("the pause screen", 6, Phone.loopState());
        Phone.hold(Phone.RIGHT, 3);
        assertEquals("nothing moves while paused", x, Phone.get(tank(), "posX"));
        Phone.press(Phone.FIRE);
        assertEquals("back in the level", 5, Phone.loopState());
        Phone.await("the music again", Phone::musicRunning);

        // Covering and showing the canvas through hideNotify and showNotify must act like pauseApp
        // and startApp.
        Object canvas = Phone.instance("GameCanvas");
        Phone.call(canvas, "hideNotify");
        assertFalse(Phone.musicRunning());
        Phone.call(canvas, "showNotify");
        assertEquals(6, Phone.loopState());
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.loopState());
        Phone.await("the music again", Phone::musicRunning);
    }

    @Test
    public void t4_job9_pauseMenu() throws Exception {
        Object menu = Phone.instance("MenuScreen2");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("paused", 2, Phone.num(game(), "state"));
        assertEquals(2, Phone.num(menu, "screenState"));
        Phone.press(Phone.FIRE);
        assertEquals("continue", 1, Phone.num(game(), "state"));

        Phone.press(Phone.SOFT_LEFT);
        // The second entry opens the sound page; right turns the music off and left turns it on
        // again.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("the sound page", 7, Phone.num(menu, "screenState"));
        Phone.press(Phone.RIGHT);
        assertFalse(Phone.musicRunning());
        Phone.press(Phone.LEFT);
        Phone.await("the music", Phone::musicRunning);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.num(menu, "screenState"));

        // Two more steps down reach help; down there scrolls the pager so that its first shown
        // line becomes 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("help", 8, Phone.num(menu, "screenState"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(Phone.instance("TextPager"), "first"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.num(menu, "screenState"));

        // The entry above help asks for confirmation; the right soft key cancels it and must not
        // leave for the title menu, loop state 4.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("the confirm", 9, Phone.num(menu, "screenState"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.num(menu, "screenState"));
        assertNotEquals(4, Phone.loopState());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Confirming with the left soft key quits the level to the title menu, where t5 starts.
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu();
    }

    @Test
    public void t5_job12_interruptionWhileLoadingStillReleasesTheOldScreen() throws Exception {
        Object menu = Phone.instance("MenuScreen");
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(200);
        // The menu's choice begins the load in the frame that the pause arrives in.
        Phone.call(menu, "handleKey", 0x100);
        MIDletBridge.getMIDletAccess().startApp();
        // Even though the load began during the pause, resuming shows the pause screen first; fire
        // then lets the load finish on the level map.
        assertEquals("the pause screen", 6, Phone.loopState());
        Phone.press(Phone.FIRE);
        Phone.awaitLoop(8);
        assertNull("the menu's images are released", Phone.get(menu, "menuImage"));
    }
}
