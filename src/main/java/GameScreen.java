/*
 * Runs one play session as a lazily created singleton: loadLevel builds the tile map, the player
 * tank and a ten-slot enemy array, and after that update and render are called once per frame,
 * both branching on the short state code. State 1 is live play and state 2 hands keys to the menu
 * overlay. States 3 and 4 run a 21-tick wind-down, then ask GameLoop for a transition with result
 * 1 or 2, and state 6 asks for a transition at once. update and render use the map, tank and enemy
 * array directly, so loadLevel must run first, and again after releaseResources.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    private static GameScreen instance;

    /**
     * Counts every update call in any state; live play spawns enemies whenever it is a multiple of
     * 80.
     */
    private long tickCount;
    /**
     * Counts ticks in states 3 and 4; on the 21st tick it returns to 0 and a transition begins.
     */
    private int frameCounter;
    private TileMap tileMap;
    private Tank tank;
    private Enemy[] enemies;
    /**
     * Set from MenuScreen2 through setState as well as from update; values 1 to 6 select the
     * branches of update and render.
     */
    private short state;

    private GameScreen() {
    }

    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    /**
     * Advances one tick; keys goes unchanged to Tank.move and MenuScreen2.handleKey, which test it
     * bit by bit.
     */
    public final void update(int keys) {
        tickCount++;
        switch (state) {
            case 1:
                // This is an equality test, not a bit test: the pause fires only when 1024 is the
                // only key bit set, and it opens the overlay's four-item menu.
                if (keys == 1024) {
                    MenuScreen2.getInstance().setScreen(2);
                    state = 2;
                    return;
                }
                // nextInt(2) yields 0 or 1, so every 80th tick (80, 160, ...) asks for 2 or 3 new
                // enemies.
                if (tickCount % 80L == 0L) {
                    int spawnCount = Collision.random.nextInt(2) + 2;
                    Enemy.spawnEnemies(enemies, tileMap, spawnCount, tank);
                }
                FireEffect.getInstance().update(tileMap, tank, enemies);
                // Collision is resolved before the camera clamp, so the clamp works from the
                // corrected tank position.
                if (tank.move(keys)) {
                    Collision.resolveTankMovement(tileMap, tank);
                    // When clampCamera returns true, the trail is updated with the flag set;
                    // otherwise both map shifts are zeroed for this tick.
                    if (TileMap.clampCamera(tank, tileMap, 72, 104, 86, 118)) {
                        tank.updateTrail(tileMap, true);
                    } else {
                        tileMap.setShiftX(0);
                        tileMap.setShiftY(0);
                    }
                } else {
                    // The tank stood still, so the map did not scroll this tick.
                    tileMap.setShiftX(0);
                    tileMap.setShiftY(0);
                }
                // Runs on every tick after the optional call above, so a scrolling tick updates
                // the trail twice.
                tank.updateTrail(tileMap, false);
                // Enemies in state 9 are skipped both as movers and as partners in the separation
                // pass.
                for (int idx = 0; idx < enemies.length; idx++) {
                    if (enemies[idx] != null && enemies[idx].getState() != 9) {
                        enemies[idx].update(tileMap);
                        Collision.resolveTankHit(tank, enemies[idx], tileMap);
                        // Starting other at idx + 1 separates each pair once per tick; ten slots
                        // give at most 45 pairs.
                        for (int other = idx + 1; other < enemies.length; other++) {
                            if (enemies[other] != null && enemies[other].getState() != 9) {
                                Collision.separateBodies(enemies[idx], enemies[other]);
                            }
                        }
                    }
                }
                Explosion.getInstance().update();
                // Checked after this tick's enemy updates, so a kill made during them already
                // counts toward the 20.
                if (StageRenderer.killedEnemies >= 20) {
                    state = 3;
                    return;
                }
                // Tank direction 9 or a reached exit ends play with state 4; until then keys also
                // go to the overlay.
                if (tank.getDirection() != 9 && !tileMap.isExitReached()) {
                    MenuScreen2.getInstance().handleKey(keys);
                    return;
                }
                state = 4;
                return;
            case 2:
                MenuScreen2.getInstance().handleKey(keys);
                return;
            // Wind-down after the 20th kill: the tank still moves and effects play out, but
            // enemies are no longer updated.
            case 3:
                if (tank.move(keys)) {
                    Collision.resolveTankMovement(tileMap, tank);
                    // The camera bounds scale with the screen: on a 240 by 320 screen they are 60,
                    // 180, 80 and 240.
                    TileMap.clampCamera(tank, tileMap, GameLoop.screenWidth / 4, GameLoop.screenWidth - 60, GameLoop.screenHeight / 4, GameLoop.screenHeight - 80);
                } else {
                    tileMap.setShiftX(0);
                    tileMap.setShiftY(0);
                }
                FireEffect.getInstance().update(tileMap, tank, enemies);
                Explosion.getInstance().update();
                frameCounter++;
                if (frameCounter > 20) {
                    frameCounter = 0;
                    GameLoop.getInstance().beginTransition(5, 9, true);
                    StageRenderer.getInstance().result = 1;
                    // Progress is saved only when this map id is higher than the stored one: with
                    // 3 stored, map 5 stores and saves 5, while replaying map 2 saves nothing.
                    if (LevelMap.getInstance().getPlaced() < tileMap.getMapId()) {
                        LevelMap.getInstance().setPlaced(tileMap.getMapId());
                        Point point;
                        (point = new Point()).value = LevelMap.getInstance().getPlaced();
                        SaveManager.saveData(point);
                    }
                }
                MenuScreen2.getInstance().handleKey(keys);
                return;
            // Unlike state 1, enemies here are updated without the state-9 filter, and the tank is
            // not moved at all.
            case 4:
                for (int idx = 0; idx < enemies.length; idx++) {
                    if (enemies[idx] != null) {
                        enemies[idx].update(tileMap);
                        Collision.resolveTankHit(tank, enemies[idx], tileMap);
                        for (int other = idx + 1; other < enemies.length; other++) {
                            if (enemies[other] != null) {
                                Collision.separateBodies(enemies[idx], enemies[other]);
                            }
                        }
                    }
                }
                FireEffect.getInstance().update(tileMap, tank, enemies);
                Explosion.getInstance().update();
                frameCounter++;
                if (frameCounter > 20) {
                    frameCounter = 0;
                    GameLoop.getInstance().beginTransition(5, 9, true);
                    StageRenderer.getInstance().result = 2;
                }
                MenuScreen2.getInstance().handleKey(keys);
                return;
            case 5:
                MenuScreen2.getInstance().handleKey(keys);
                return;
            // The transition request is issued again on every tick that the state stays at 6.
            case 6:
                GameLoop.getInstance().beginTransition(5, 4, true);
        }
    }

    /**
     * States 1, 3 and 4 draw the full play view with a minimap; state 2 draws the map layers and
     * then falls through to paint the overlay, and state 5 paints only the overlay.
     */
    public final void render(Graphics graphics) {
        switch (state) {
            case 1:
            case 3:
            case 4:
                tileMap.render(graphics, tank, enemies);
                FireEffect.getInstance().draw(graphics);
                Explosion.getInstance().render(graphics);
                MenuScreen2.getInstance().paint(graphics);
                tank.paintStatus(graphics, 10, 50);
                // Minimap: a square half the screen wide in the top-right corner, scaled from a
                // 480-px world. On a 240-px screen, the size is 120, so world x=240 maps to 60 px
                // from mapLeft.
                int mapLeft = GameLoop.screenWidth >> 1;
                int mapSize = GameLoop.screenWidth >> 1;
                int worldSize = 480;
                graphics.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                graphics.setColor(0);
                graphics.drawRect(mapLeft - 1, 1, mapSize, mapSize);
                graphics.setColor(16711680);
                // Enemy markers scale their x and y directly, while the tank marker subtracts the
                // map offset first; both scale by mapSize/480.
                for (int idx = 0; idx < enemies.length; idx++) {
                    if (enemies[idx] != null && enemies[idx].getState() != 9) {
                        graphics.drawRect(mapLeft + enemies[idx].x * mapSize / worldSize, enemies[idx].y * mapSize / worldSize, 4, 4);
                    }
                }
                graphics.setColor(255);
                graphics.drawRect(mapLeft + (tank.posX - tileMap.getOffsetX()) * mapSize / worldSize, (tank.posY - tileMap.getOffsetY()) * mapSize / worldSize, 4, 4);
                return;
            // There is no return after the effects, so control falls into case 5 and the overlay
            // is painted on top.
            case 2:
                tileMap.render(graphics, tank, enemies);
                FireEffect.getInstance().draw(graphics);
                Explosion.getInstance().render(graphics);

            case 5:
                MenuScreen2.getInstance().paint(graphics);
                return;
        }
    }

    public final void setState(int state) {
        this.state = (short) state;
    }

    /**
     * Keeps the enemy array but empties every slot; tileMap and tank become null, so loadLevel
     * must run before the next update or render.
     */
    public final void releaseResources() {
        tileMap = null;
        tank = null;
        for (int idx = 0; idx < enemies.length; idx++) {
            enemies[idx] = null;
        }
        Enemy.resetStatic();
        FireEffect.getInstance().release();
        Explosion.getInstance().release();
    }

    /**
     * Builds the session in four steps, each after a 500 ms pause and a new loading message, then
     * hands off to MenuScreen2.startLoading, which pauses another 700 ms.
     */
    public static void loadLevel(LoadingScreen loading, int mapId) {
        long delay = 500L;
        loading.message = "装载地图中";
        try {
            Thread.sleep(delay);
        } catch (InterruptedException err) {
            err.printStackTrace();
        }
        // Fills the singleton's fields directly, replacing any earlier map, tank and enemies.
        GameScreen screen = getInstance();
        screen.tileMap = new TileMap();
        screen.tileMap.loadMap(mapId);
        screen.tileMap.centerView(-78, -275);
        loading.message = "加载坦克";
        try {
            Thread.sleep(delay);
        } catch (InterruptedException err) {
            err.printStackTrace();
        }
        screen.tank = new Tank();
        screen.tank.init(1);
        screen.tank.resetPosition(72, 157);
        screen.tank.setIdle(5);
        // Enemy counters and kills are cleared before the first spawn, so the win check starts
        // from zero.
        // The game has at most 10 enemy slots. Spawns beyond them are decided inside
        // Enemy.spawnEnemies.
        screen.enemies = new Enemy[10];
        Enemy.enemyCount = 0;
        Enemy.activeCount = 0;
        StageRenderer.killedEnemies = 0;
        Enemy.spawnEnemies(screen.enemies, screen.tileMap, 2, screen.tank);
        loading.message = "加载特效";
        try {
            Thread.sleep(delay);
        } catch (InterruptedException err) {
            err.printStackTrace();
        }
        FireEffect.getInstance().initialize();
        Explosion.getInstance().load();
        loading.message = "初始化游戏";
        try {
            Thread.sleep(delay);
        } catch (InterruptedException err) {
            err.printStackTrace();
        }
        // Switches the overlay to screen 5 and pauses once more before loading ends.
        MenuScreen2.startLoading(loading);
    }
}
