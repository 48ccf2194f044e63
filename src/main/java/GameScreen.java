import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    private static GameScreen instance;

    private long tickCount;
    private int frameCounter;
    private TileMap player;
    private Tank map;
    private Enemy[] sprites;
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
     * Called once per tick. tickCount drives enemy spawning and never resets between levels.
     */
    public final void update(int keys) {
        tickCount++;
        switch (state) {
            case 1:
                int nextState;
                GameScreen screen;
                if (keys == 1024) {
                    MenuScreen2.getInstance().setScreen(2);
                    nextState = 2;
                    screen = this;
                    state = (byte) nextState;
                    return;
                }
                // Every 80 ticks, 2 or 3 more enemies spawn, since nextInt(2) gives 0 or 1.
                if (tickCount % 80L == 0L) {
                    int spawnCount = Collision.random.nextInt(2) + 2;
                    Enemy.spawnEnemies(sprites, player, spawnCount, map);
                }
                FireEffect.getInstance().update(player, map, sprites);
                if (map.move(keys)) {
                    Collision.resolveTankMovement(player, map);
                    // The camera scrolls only while the tank is outside this box. The trail is
                    // offset only when the camera moves, and otherwise the shift is zeroed.
                    if (TileMap.clampCamera(map, player, 72, 104, 86, 118)) {
                        map.updateTrail(player, true);
                    } else {
                        player.setShiftX(0);
                        player.setShiftY(0);
                    }
                } else {
                    // Clear to the full screen first, because drawArrow and drawDigits leave a
                    // narrow clip behind them from the previous frame.
                    player.setShiftX(0);
                    player.setShiftY(0);
                }
                map.updateTrail(player, false);
                for (int idx = 0; idx < sprites.length; idx++) {
                    // Enemies in state 9 are skipped both here and in the minimap.
                    if (sprites[idx] != null && sprites[idx].getState() != 9) {
                        sprites[idx].update(player);
                        Collision.resolveTankHit(map, sprites[idx], player);
                        // Starting at idx+1 separates each pair exactly once per tick.
                        for (int other = idx + 1; other < sprites.length; other++) {
                            if (sprites[other] != null && sprites[other].getState() != 9) {
                                Collision.separateBodies(sprites[idx], sprites[other]);
                            }
                        }
                    }
                }
                Explosion.getInstance().update();
                // Twenty kills ends the stage with a win, checked before the loss test.
                if (StageRenderer.killedEnemies >= 20) {
                    nextState = 3;
                    screen = this;
                    state = (byte) nextState;
                    return;
                }
                // Direction 9 or reaching the exit ends the stage with a loss, through state 4.
                if (map.getDirection() != 9 && !player.isExitReached()) {
                    MenuScreen2.getInstance().handleKey(keys);
                    return;
                }
                nextState = 4;
                screen = this;
                state = (byte) nextState;
                return;
            case 2:
                MenuScreen2.getInstance().handleKey(keys);
                return;
            case 3:
                if (map.move(keys)) {
                    Collision.resolveTankMovement(player, map);
                    TileMap.clampCamera(map, player, GameLoop.screenWidth / 4, GameLoop.screenWidth - 60, GameLoop.screenHeight / 4, GameLoop.screenHeight - 80);
                } else {
                    player.setShiftX(0);
                    player.setShiftY(0);
                }
                FireEffect.getInstance().update(player, map, sprites);
                Explosion.getInstance().update();
                frameCounter++;
                // The scene keeps running for 21 more ticks before the result screen begins.
                if (frameCounter > 20) {
                    frameCounter = 0;
                    GameLoop.getInstance().beginTransition(5, 9, true);
                    StageRenderer.getInstance().result = 1;
                    // The new map id is saved only when it is beyond the stored progress, so
                    // replaying an earlier map never lowers it.
                    if (LevelMap.getInstance().getPlaced() < player.getMapId()) {
                        LevelMap.getInstance().setPlaced(player.getMapId());
                        Point point;
                        (point = new Point()).value = LevelMap.getInstance().getPlaced();
                        SaveManager.saveData(point);
                    }
                }
                MenuScreen2.getInstance().handleKey(keys);
                return;
            case 4:
                // Unlike state 1, this loop does not skip state-9 enemies.
                for (int idx = 0; idx < sprites.length; idx++) {
                    if (sprites[idx] != null) {
                        sprites[idx].update(player);
                        Collision.resolveTankHit(map, sprites[idx], player);
                        for (int other = idx + 1; other < sprites.length; other++) {
                            if (sprites[other] != null) {
                                Collision.separateBodies(sprites[idx], sprites[other]);
                            }
                        }
                    }
                }
                FireEffect.getInstance().update(player, map, sprites);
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
            case 6:
                GameLoop.getInstance().beginTransition(5, 4, true);
        }
    }

    public final void render(Graphics graphics) {
        switch (state) {
            case 1:
            case 3:
            case 4:
                player.render(graphics, map, sprites);
                FireEffect.getInstance().draw(graphics);
                Explosion.getInstance().render(graphics);
                MenuScreen2.getInstance().paint(graphics);
                map.paintStatus(graphics, 10, 50);
                TileMap tileMap = player;
                Tank tank = map;
                Enemy[] units = sprites;
                // Minimap: a square half the screen wide in the top-right corner, scaled from a
                // 480-px world. On a 240-px screen, the size is 120, so world x=240 maps to 60 px
                // from originX.
                int mapLeft = GameLoop.screenWidth >> 1;
                int mapSize = GameLoop.screenWidth >> 1;
                int worldSize = 480;
                int size = mapSize;
                int unused = 0;
                int originX = mapLeft;
                Enemy[] spriteRef = units;
                Tank tankRef = tank;
                TileMap tileRef = tileMap;
                Graphics gfx = graphics;
                graphics.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                gfx.setColor(0);
                gfx.drawRect(originX - 1, 1, size, size);
                gfx.setColor(16711680);
                for (int idx = 0; idx < spriteRef.length; idx++) {
                    if (spriteRef[idx] != null && spriteRef[idx].getState() != 9) {
                        gfx.drawRect(originX + spriteRef[idx].x * size / 480, 0 + spriteRef[idx].y * size / 480, 4, 4);
                    }
                }
                gfx.setColor(255);
                // The tank is drawn relative to the map offset, so its dot and the enemy dots
                // share one frame.
                gfx.drawRect(originX + (tankRef.posX - tileRef.getOffsetX()) * size / 480, 0 + (tankRef.posY - tileRef.getOffsetY()) * size / 480, 4, 4);
                return;
            // This case falls through on purpose, so the pause menu paints over the frozen scene.
            case 2:
                player.render(graphics, map, sprites);
                FireEffect.getInstance().draw(graphics);
                Explosion.getInstance().render(graphics);

            case 5:
                MenuScreen2.getInstance().paint(graphics);
                return;
        }
    }

    public final void setState(int state) {
        this.state = (byte) state;
    }

    public final void releaseResources() {
        player = null;
        map = null;
        for (int idx = 0; idx < sprites.length; idx++) {
            sprites[idx] = null;
        }
        Enemy.resetStatic();
        FireEffect.getInstance().release();
        Explosion.getInstance().release();
    }

    /**
     * Runs on the loading thread. Each stage updates loading.message and then sleeps 500 ms, so
     * loading takes at least 2.7 s together with startLoading.
     */
    public static void loadLevel(LoadingScreen loading, int mapId) {
        long delay = 500L;
        loading.message = "装载地图中";
        try {
            Thread.sleep(delay);
        } catch (InterruptedException err) {
            err.printStackTrace();
        }
        GameScreen screen = getInstance();
        int id = mapId;
        GameScreen screenAlias = screen;
        screen.player = new TileMap();
        screenAlias.player.loadMap(id);
        screenAlias.player.centerView(-78, -275);
        loading.message = "加载坦克";
        try {
            Thread.sleep(delay);
        } catch (InterruptedException err) {
            err.printStackTrace();
        }
        (screen = getInstance()).map = new Tank();
        screen.map.init(1);
        screen.map.resetPosition(72, 157);
        // Enemy counters and kills are cleared before the first spawn, so the win check starts
        // from zero.
        screen.map.setDead(5);
        int count = 10;
        // The game has at most 10 enemy slots. Spawns beyond them are decided inside
        // Enemy.spawnEnemies.
        Enemy[] sprites = new Enemy[10];
        Enemy.enemyCount = 0;
        Enemy.activeCount = 0;
        screen.sprites = sprites;
        StageRenderer.killedEnemies = 0;
        Enemy.enemyCount = 0;
        Enemy.spawnEnemies(screen.sprites, screen.player, 2, screen.map);
        loading.message = "加载特效";
        try {
            Thread.sleep(delay);
        } catch (InterruptedException err) {
            err.printStackTrace();
        }
        getInstance();
        FireEffect.getInstance().initialize();
        Explosion.getInstance().load();
        loading.message = "初始化游戏";
        try {
            Thread.sleep(delay);
        } catch (InterruptedException err) {
            err.printStackTrace();
        }
        MenuScreen2.getInstance();
        MenuScreen2.startLoading(loading);
    }
}
