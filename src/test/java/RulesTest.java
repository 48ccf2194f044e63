/*
 * Checks the game's rules one at a time on its own classes inside the running emulator, with the
 * game loop held at the title menu so it never touches the objects a test builds. Before each
 * test, level creates a new level 1 map and tank and re-initialises the shared FireEffect and
 * Explosion instances. Static values such as Enemy.enemyCount and the StageRenderer score carry
 * over between tests, so tests set them or compare against the value read beforehand. Positions
 * passed to the game are screen pixels: map pixels plus the map's offsets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run on the game's own classes inside the emulator while the game
 * loop is held at the title menu.
 */
public class RulesTest {
    private Object map;
    private Object tank;
    /**
     * offX and offY hold the map's scroll after centerView and turn map pixels into the screen
     * coordinates that the game's methods take.
     */
    private int offX;
    private int offY;

    @BeforeClass
    public static void startAndHold() throws Exception {
        Phone.startToMenu(Phone.SOFT_RIGHT);
        // The loop stays held for the whole class, so tests call update methods themselves.
        Phone.holdLoop(true);
    }

    /** Level 1 as GameScreen.loadLevel builds it: the map, its view, the tank at its start. */
    @Before
    public void level() throws Exception {
        map = Phone.create("TileMap");
        Phone.call(map, "loadMap", 1);
        Phone.call(map, "centerView", -78, -275);
        offX = (Integer) Phone.call(map, "getOffsetX");
        offY = (Integer) Phone.call(map, "getOffsetY");
        tank = Phone.create("Tank");
        Phone.call(tank, "init", 1);
        Phone.call(tank, "resetPosition", 72, 157);
        Phone.call(tank, "setIdle", 5);
        Phone.call(Phone.instance("FireEffect"), "initialize");
        Phone.call(Phone.instance("Explosion"), "load");
    }

    private int typeAt(int row, int col) throws Exception {
        // Probes 5 pixels inside a 32-pixel tile: row 4, column 0 reads the point offX + 5, offY +
        // 133.
        return (Integer) Phone.call(map, "tileTypeAt", offX + col * 32 + 5, offY + row * 32 + 5);
    }

    private short tile(int row, int col) throws Exception {
        return ((short[][]) Phone.get(map, "tiles"))[row][col];
    }

    private int explosions() throws Exception {
        return Phone.num(Phone.instance("Explosion"), "count");
    }

    private void place(int x, int y, int direction) throws Exception {
        Phone.set(tank, "posX", x);
        Phone.set(tank, "posY", y);
        Phone.set(tank, "direction", direction);
    }

    @Test
    public void overlapsCountsTouchingEdges() throws Exception {
        // Touching counts as overlap: a 10-pixel square at 0, 0 and a box starting at 10, 10 share
        // a corner, while a box starting at 11 misses.
        assertTrue((Boolean) Phone.call("Collision", "overlaps", 0, 0, 10, 10, 10, 10, 5, 5));
        assertTrue((Boolean) Phone.call("Collision", "overlaps", 0, 0, 10, 10, 2, 2, 3, 3));
        assertFalse((Boolean) Phone.call("Collision", "overlaps", 0, 0, 10, 10, 11, 0, 5, 5));
        assertFalse((Boolean) Phone.call("Collision", "overlaps", 0, 0, 10, 10, 0, -6, 5, 5));
    }

    @Test
    public void tileTypesOnAndOffTheMap() throws Exception {
        // Bricks, walls and home all read as solid type 1, a pickup keeps its tile number 16, and
        // open ground is 0.
        assertEquals("brick", 1, typeAt(1, 1));
        assertEquals("wall", 1, typeAt(4, 0));
        assertEquals("home", 1, typeAt(14, 7));
        assertEquals("pickup", 16, typeAt(5, 6));
        assertEquals("open", 0, typeAt(0, 0));
        assertEquals("left of the map", 0, Phone.call(map, "tileTypeAt", offX - 5, offY + 5));
        assertEquals("above the map", 0, Phone.call(map, "tileTypeAt", offX + 40, offY - 5));
    }

    @Test
    public void hitTileBreaksBricksInTwoEndsAtHomeAndTakesPickups() throws Exception {
        int before = explosions();
        // The first hit cracks the brick to tile 4 without an explosion; the second turns it into
        // tile 30 and adds one.
        assertTrue((Boolean) Phone.call(map, "hitTile", 1, 1));
        assertEquals(4, tile(1, 1));
        assertEquals(before, explosions());
        Phone.call(map, "hitTile", 1, 1);
        assertEquals(30, tile(1, 1));
        assertEquals(before + 1, explosions());
        Phone.call(map, "hitTile", 4, 0);
        assertEquals("walls stand", 1, tile(4, 0));
        Phone.call(map, "hitTile", 5, 6);
        assertEquals(0, tile(5, 6));
        assertFalse((Boolean) Phone.call(map, "isExitReached"));
        // Hitting home at row 14, column 7 is what sets isExitReached.
        Phone.call(map, "hitTile", 14, 7);
        assertTrue((Boolean) Phone.call(map, "isExitReached"));
        assertFalse((Boolean) Phone.call(map, "hitTile", -1, 0));
        assertFalse((Boolean) Phone.call(map, "hitTile", 0, 15));
    }

    @Test
    public void clampCameraScrollsInsideTheMapAndStopsAtItsEdges() throws Exception {
        // The tank at 68 sits left of the 72-to-86 band, so the map scrolls 4 pixels and the tank
        // is put back at 72.
        place(68, 100, 3);
        assertTrue((Boolean) Phone.call("TileMap", "clampCamera", tank, map, 72, 104, 86, 118));
        assertEquals(offX + 4, Phone.call(map, "getOffsetX"));
        assertEquals(4, Phone.call(map, "getShiftX"));
        assertEquals(72, Phone.get(tank, "posX"));

        // With offsetX at 0 the map cannot scroll further, so clampCamera returns false and only
        // pulls the tank back to posX -1.
        Phone.set(map, "offsetX", 0);
        place(-5, 100, 3);
        assertFalse((Boolean) Phone.call("TileMap", "clampCamera", tank, map, 72, 104, 86, 118));
        assertEquals(-1, Phone.get(tank, "posX"));

        // offsetX -240 is the other end, a 480-pixel map on a 240-pixel screen; a tank at 215 is
        // pulled back to 210.
        Phone.set(map, "offsetX", 240 - 480);
        place(215, 100, 4);
        assertFalse((Boolean) Phone.call("TileMap", "clampCamera", tank, map, 72, 104, 86, 118));
        assertEquals(210, Phone.get(tank, "posX"));

        // Running into an edge, shiftX is the scroll the map really made before it stopped.
        Phone.set(map, "offsetX", -2);
        // Only 2 pixels of scroll remain, so offsetX stops at 0 and shiftX reports 2 rather than
        // the 4 asked for.
        place(68, 100, 3);
        assertTrue((Boolean) Phone.call("TileMap", "clampCamera", tank, map, 72, 104, 86, 118));
        assertEquals(0, Phone.call(map, "getOffsetX"));
        assertEquals(2, Phone.call(map, "getShiftX"));
        // The same holds at the right end: from -238 the map can scroll only to -240, so shiftX is
        // -2.
        Phone.set(map, "offsetX", 240 - 480 + 2);
        place(80, 100, 4);
        assertTrue((Boolean) Phone.call("TileMap", "clampCamera", tank, map, 72, 104, 86, 118));
        assertEquals(240 - 480, Phone.call(map, "getOffsetX"));
        assertEquals(-2, Phone.call(map, "getShiftX"));
    }

    @Test
    public void theTankStopsBelowABrickAndTakesAPickup() throws Exception {
        // The box (posX + 1, posY + 8, 30 x 20) reaching 2 px into the brick at row 8, column 5.
        place(offX + 160, offY + 277, 1);
        // The box top starts at 277 + 8 = 285 in map pixels and is pushed down to 289, while the
        // brick itself stays tile 3.
        Phone.call("Collision", "resolveTankMovement", map, tank);
        assertEquals("one pixel below the brick", 288 + 1, (Integer) Phone.get(tank, "posY") + 8 - offY);
        assertEquals(3, tile(8, 5));

        // Driving over the pickup at row 5, column 6 sets weapon type 2 and clears the tile to 0.
        place(offX + 169, offY + 157, 4);
        Phone.call("Collision", "resolveTankMovement", map, tank);
        assertEquals("the rifle", 2, Phone.get(tank, "weaponType"));
        assertEquals("taken", 0, tile(5, 6));

        // Moving up with only the top-right corner blocked, the pickup under the top-left is taken.
        ((short[][]) Phone.get(map, "tiles"))[5][9] = 1;
        place(offX + 263, offY + 180, 1);
        Phone.call("Collision", "resolveTankMovement", map, tank);
        assertEquals("the cannon", 3, Phone.get(tank, "weaponType"));
        assertEquals("taken", 0, tile(5, 8));
    }

    @Test
    public void weaponStepsFreezeAndDamageToDeath() throws Exception {
        int[] delays = new int[4];
        for (int i = 0; i < delays.length; i++) {
            // Repeated pickups of type 16 give fire delays of 8, 6, 4 and 4, stepping down by 2 to
            // a floor of 4.
            assertTrue((Boolean) Phone.call(tank, "applyPickup", 16));
            delays[i] = (Integer) Phone.get(tank, "fireDelay");
        }
        assertEquals("[8, 6, 4, 4]", java.util.Arrays.toString(delays));
        assertEquals(20, Phone.get(tank, "shellSpeed"));
        Phone.call(tank, "applyPickup", 17);
        assertEquals(3, Phone.get(tank, "weaponType"));
        assertEquals("a new weapon starts slow again", 8, Phone.get(tank, "fireDelay"));
        assertFalse((Boolean) Phone.call(tank, "applyPickup", 0));

        // Pickup 18 freezes the tank; hp falls from 2 to 1 only after frozen is cleared.
        Phone.call(tank, "applyPickup", 18);
        assertTrue((Boolean) Phone.get(tank, "frozen"));
        Phone.call(tank, "takeDamage");
        assertEquals("frozen takes no damage", 2, Phone.get(tank, "hp"));
        Phone.set(tank, "frozen", false);
        Phone.call(tank, "takeDamage");
        assertEquals(1, Phone.get(tank, "hp"));
        assertEquals(5, Phone.call(tank, "getDirection"));
        int before = explosions();
        // Losing the last hit point sets direction 9, the dead value, and spawns one explosion.
        Phone.call(tank, "takeDamage");
        assertEquals("dead", 9, Phone.call(tank, "getDirection"));
        assertEquals(before + 1, explosions());
    }

    @Test
    public void shotsHitEnemiesAndTheTankAndEnemiesFireEverySixteenTicks() throws Exception {
        Object shots = Phone.instance("FireEffect");
        Object enemies = Array.newInstance(Phone.type("Enemy"), 1);
        // enemyCount is static and shared, so it is zeroed first to let spawnEnemies place one
        // type-2 enemy in the single slot.
        Phone.set("Enemy", "enemyCount", 0);
        Phone.call("Enemy", "spawnEnemies", enemies, map, 2, tank);
        Object enemy = Array.get(enemies, 0);
        assertNotNull(enemy);
        int score = (Integer) Phone.get("StageRenderer", "score");
        int kills = (Integer) Phone.get("StageRenderer", "killedEnemies");
        // The shots aim at the enemy's centre, its map x and y plus 16, moved into screen pixels
        // by the offsets.
        int cx = offX + (Integer) Phone.get(enemy, "x") + 16;
        int cy = offY + (Integer) Phone.get(enemy, "y") + 16;
        for (int shot = 1; shot <= 2; shot++) {
            Phone.call(shots, "addParticle", cx, cy, 12, 1, 1, 1);
            Phone.call(shots, "update", map, tank, enemies);
        }
        assertEquals("two hits destroy it", 9, Phone.call(enemy, "getState"));
        assertEquals(kills + 1, Phone.get("StageRenderer", "killedEnemies"));
        assertEquals(score + 450, Phone.get("StageRenderer", "score"));

        // The point posX + 16, posY + 18 lies inside the tank's box, which starts at posX + 1,
        // posY + 8 and measures 30 by 20.
        int x = (Integer) Phone.get(tank, "posX") + 16;
        int y = (Integer) Phone.get(tank, "posY") + 18;
        Phone.call(shots, "addParticle", x, y, 10, 2, 4, 2);
        Phone.call(shots, "update", map, tank, enemies);
        // The tank from level starts with 2 hit points, so one enemy shell leaves 1.
        assertEquals("an enemy shell hurts the tank", 1, Phone.get(tank, "hp"));

        Phone.call("Enemy", "spawnEnemies", enemies, map, 3, tank);
        Object gunner = Array.get(enemies, 0);
        int count = Phone.num(shots, "count");
        Phone.call(gunner, "fire", map);
        Phone.call(gunner, "fire", map);
        assertEquals("the cooldown holds the second shot", count + 1, Phone.num(shots, "count"));
        // The newest shell is read from the slot just before tail.
        short[] shell = ((short[][]) Phone.get(shots, "particles"))[Phone.num(shots, "tail") - 1];
        assertEquals("type 3 fires kind 5", 4, shell[4]);
        assertEquals("at the tank", 2, shell[5]);
    }

    @Test
    public void shotAndExplosionRingsHoldNineteen() throws Exception {
        Object shots = Phone.instance("FireEffect");
        Object booms = Phone.instance("Explosion");
        // Nineteen shots and nineteen explosions fill both rings; the twentieth shot is refused,
        // and the twentieth explosion still leaves the count at 19.
        for (int i = 0; i < 19; i++) {
            assertTrue((Boolean) Phone.call(shots, "addParticle", 100, 100, 1, 1, 1, 1));
            Phone.call(booms, "spawn", 100, 100, 1);
        }
        assertFalse((Boolean) Phone.call(shots, "addParticle", 100, 100, 1, 1, 1, 1));
        Phone.call(booms, "spawn", 100, 100, 1);
        assertEquals(19, Phone.num(booms, "count"));
        // Twenty-two updates are enough for all 19 explosions to finish and empty the ring, after
        // which one spawn counts 1 again.
        for (int i = 0; i < 3 + 19; i++) {
            Phone.call(booms, "update");
        }
        assertEquals("all played and retired", 0, Phone.num(booms, "count"));
        Phone.call(booms, "spawn", 100, 100, 1);
        assertEquals(1, Phone.num(booms, "count"));
    }

    @Test
    public void levelMapLockRuleAcrossBothPages() throws Exception {
        Object levels = Phone.instance("LevelMap");
        Object loop = Phone.get("GameLoop", "instance");
        // setPlaced 10 opens levels up to 11, so row 9 of the first page picks level 10 and row 0
        // of the second picks level 11.
        Phone.call(levels, "setPlaced", 10);
        int[][] picks = {{1, 9, 10}, {2, 0, 11}};
        for (int[] pick : picks) {
            // The page is chosen with input 1 or 4 before the row is set; state 8 is restored on
            // each pass because a pick moves the loop to loading (3) with target 5.
            Phone.call(levels, "handleInput", pick[0] == 1 ? 1 : 4);
            Phone.set(levels, "row", pick[1]);
            Phone.set(loop, "state", 8);
            Phone.call(levels, "handleInput", 0x100);
            assertEquals(pick[2], Phone.call(levels, "getSelected"));
            assertEquals("loading", 3, Phone.loopState());
            assertEquals(5, Phone.get(loop, "targetState"));
        }
        Phone.set(loop, "state", 8);
        // One more move makes the pick level 12, which stays locked while placed is 10, so the
        // loop stays in state 8.
        Phone.call(levels, "handleInput", 0x40);
        Phone.call(levels, "handleInput", 0x100);
        assertTrue("level 12 is locked", (Boolean) Phone.get(levels, "warning"));
        assertEquals(8, Phone.loopState());
    }

    @Test
    public void textPagerWrapsAt150PixelsAndKeepsEveryCharacter() throws Exception {
        Object pager = Phone.instance("TextPager");
        Phone.call(pager, "setText", "/txt/help.txt");
        String[] lines = (String[]) Phone.get(pager, "lines");
        Font font = (Font) Phone.get("MenuScreen2", "font");
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= 150);
        }
        String file = new String(Files.readAllBytes(Paths.get("target/classes/txt/help.txt")), StandardCharsets.UTF_8);
        // Joining both sides with spaces and tabs removed shows that wrapping drops only
        // whitespace; the file's lines end in CR LF.
        String[] fileLines = file.split("\r\n");
        assertTrue("a long line wraps", lines.length > fileLines.length);
        assertEquals(String.join("", fileLines).replace(" ", "").replace("\t", ""), String.join("", lines));
    }

    @Test
    public void saveManagerEmptyStoreAndRoundTrip() throws Exception {
        // With nothing saved yet, loadData returns null; a saved Point then reads back with value
        // 7.
        assertNull("an empty record reads as nothing saved", Phone.call("SaveManager", "loadData"));
        Object point = Phone.create("Point");
        Phone.set(point, "value", 7);
        Phone.call("SaveManager", "saveData", point);
        assertEquals(7, Phone.get(Phone.call("SaveManager", "loadData"), "value"));
    }

    @Test
    public void loadingScreenReportsDoneOnce() throws Exception {
        Object loading = Phone.instance("LoadingScreen");
        // start reports true once the load is done, so it is polled until then; the call after
        // that starts over and returns false.
        Phone.await("the load to finish", () -> (Boolean) Phone.call(loading, "start", 0, 0));
        assertFalse("the next call starts a new load", (Boolean) Phone.call(loading, "start", 0, 0));
    }
}
