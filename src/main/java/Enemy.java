/*
 * Runs the enemy tanks of a stage. spawnEnemies fills free slots of a shared array, update moves
 * each tank, picks new headings, fires and records track marks, render draws the body and those
 * marks, and takeHit counts damage down to destruction. State codes 1 to 4 mean moving up, down,
 * left and right, 5 to 8 are the same facings halted, and 9 marks a destroyed tank whose slot can
 * be reused. All tanks of one type share one sprite sheet, counted in frameRefs so that the last
 * destroyed tank frees it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy {
    /**
     * Updates left before fire may spawn another shot; fire sets it to 16 and each update lowers
     * it, so it can go below zero while the tank is idle.
     */
    private int fireCooldown;
    /**
     * Tanks created since resetStatic last cleared it; spawnEnemies creates none once it reaches
     * 20.
     */
    public static int enemyCount;
    /**
     * Tanks currently alive: raised on creation and lowered by takeHit on destruction;
     * spawnEnemies does nothing while it is 7 or more.
     */
    public static int activeCount;
    private int hitPoints;
    private int shotKind;
    private int type;
    private boolean visible;
    private boolean flashing;
    private int flashCounter;
    private int state;
    private int tick;
    private int animFrame;
    /**
     * Slot in frames and frameRefs, equal to type minus 2: type 2 uses slot 0 and type 3 uses slot
     * 1.
     */
    private byte imageIndex;
    private static Image[] frames;
    /**
     * Per-slot count of live tanks using that sheet; takeHit drops the image when the count
     * reaches zero.
     */
    private static byte[] frameRefs;
    private static Image horizontalTrack;
    private static Image verticalTrack;
    private int speed;
    private int frameWidth;
    private int frameHeight;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int x;
    public int y;
    private int savedX;
    private int savedY;
    /**
     * Three track marks, newest first, each holding x, y and the state at the moment it was
     * recorded.
     */
    private int[][] history = new int[3][3];

    /**
     * Copies the track images from Tank the first time any enemy is built, and later constructions
     * keep those references.
     */
    private Enemy() {
        if (horizontalTrack == null) {
            horizontalTrack = Tank.horizontalTrack;
        }
        if (verticalTrack == null) {
            verticalTrack = Tank.verticalTrack;
        }
    }

    /**
     * Only types 2 and 3 build a tank. They differ only in shotKind. Both counters rise even
     * for another type, and then null is returned.
     */
    private static Enemy createEnemy(int type, Enemy enemy) {
        switch (type) {
            case 2:
                Enemy.loadImages(type);
                enemy = new Enemy();
                enemy.type = type;
                enemy.state = 2;
                enemy.offsetX = 3;
                enemy.offsetY = 3;
                enemy.width = 26;
                enemy.height = 26;
                enemy.frameWidth = 32;
                enemy.frameHeight = 32;
                enemy.speed = 4;
                enemy.visible = true;
                enemy.hitPoints = 2;
                enemy.shotKind = 4;
                enemy.imageIndex = (byte)(type - 2);
                break;
            case 3:
                Enemy.loadImages(type);
                enemy = new Enemy();
                enemy.type = type;
                enemy.state = 2;
                enemy.offsetX = 3;
                enemy.offsetY = 3;
                enemy.width = 26;
                enemy.height = 26;
                enemy.frameWidth = 32;
                enemy.frameHeight = 32;
                enemy.speed = 4;
                enemy.visible = true;
                enemy.hitPoints = 2;
                enemy.shotKind = 5;
                enemy.imageIndex = (byte)(type - 2);
                break;
        }
        ++Enemy.enemyCount;
        ++Enemy.activeCount;
        System.out.println(new StringBuffer("enemyCount").append(enemyCount).toString());
        return enemy;
    }

    /**
     * Fills each null or destroyed slot with a new tank at one of three top spawn points picked at
     * random. A slot is skipped for this call when a 30 by 30 area at that point overlaps any
     * tank, and the method returns once 20 tanks have been created.
     */
    public static void spawnEnemies(Enemy[] enemies, TileMap map, int type, Tank tank) {
        if (Enemy.enemyCount >= 20 || Enemy.activeCount >= 7) {
            return;
        }
        for (int index = 0; index < enemies.length; ++index) {
            if (enemies[index] != null && enemies[index].state != 9) continue;
            // nextInt(3) picks the column: 0 places x at 1, 1 at 225 and 2 at 449, and each
            // overlap probe starts one pixel left of its spawn x.
            switch (Collision.random.nextInt(3)) {
                case 0:
                    if (Enemy.enemyCount >= 20) {
                        return;
                    }
                    if (Collision.overlapsAnyTank(1, 1, 30, 30, map, enemies, tank)) continue;
                    enemies[index] = Enemy.createEnemy(type, enemies[index]);
                    enemies[index].setPosition(1, 4);
                    enemies[index].state = 2;
                    break;
                case 1:
                    if (Enemy.enemyCount >= 20) {
                        return;
                    }
                    if (Collision.overlapsAnyTank(224, 1, 30, 30, map, enemies, tank)) continue;
                    enemies[index] = Enemy.createEnemy(type, enemies[index]);
                    enemies[index].setPosition(225, 4);
                    enemies[index].state = 2;
                    break;
                case 2:
                    if (Enemy.enemyCount >= 20) {
                        return;
                    }
                    if (Collision.overlapsAnyTank(448, 1, 30, 30, map, enemies, tank)) continue;
                    enemies[index] = Enemy.createEnemy(type, enemies[index]);
                    enemies[index].setPosition(449, 4);
                    enemies[index].state = 2;
                    break;
            }
        }
    }

    private void setPosition(int x, int n) {
        this.x = x;
        this.y = 4;
    }

    /**
     * Runs one step: save the position, move, set visibility, maybe pick a new action, handle
     * collisions and map bounds, then age the counters and the track marks.
     */
    public final void update(TileMap map) {
        if (this.state == 9) {
            return;
        }
        // Kept so that restorePosition can undo this step's move if the tank leaves the allowed
        // area.
        this.savedX = this.x;
        this.savedY = this.y;
        // Only states 1 to 4 move; a halted tank stays where it is.
        switch (this.state) {
            case 1:
                this.y -= this.speed;
                break;
            case 2:
                this.y += this.speed;
                break;
            case 3:
                this.x -= this.speed;
                break;
            case 4:
                this.x += this.speed;
                break;
        }
        // The tank is visible only while its frame box, shifted into screen space by the map
        // offset, intersects the screen.
        if (Collision.overlaps(map.getOffsetX() + this.x, map.getOffsetY() + this.y, this.frameWidth, this.frameHeight, 0, 0, GameLoop.screenWidth, GameLoop.screenHeight)) {
            this.visible = true;
        } else {
            this.visible = false;
        }
        // Every 20th update, starting with the first because tick begins at 0, rolls 1 to 15: 1
        // heads up, 2 or 3 right, 4 or 5 left, 6 to 9 down, 10 to 14 halt facing up with 14 also
        // firing, and 15 fires without turning. Down is the most likely heading, at 4 in 15.
        if (this.tick % 20 == 0) {
            switch (Collision.random.nextInt(15) + 1) {
                case 1:
                    this.state = 1;
                    break;
                case 2:
                case 3:
                    this.state = 4;
                    break;
                case 4:
                case 5:
                    this.state = 3;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    this.state = 2;
                    break;
                case 10:
                    this.state = 5;
                    break;
                case 11:
                    this.state = 5;
                    break;
                case 12:
                    this.state = 5;
                    break;
                case 13:
                    this.state = 5;
                    break;
                case 14:
                    this.state = 5;
                    this.fire(map);
                    break;
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    this.fire(map);
                    break;
            }
        }
        // When moveBody returns true, the tank fires if the millisecond clock leaves remainder 1
        // modulo 3, and otherwise turns to a new heading.
        if (Collision.moveBody(map, this)) {
            if (System.currentTimeMillis() % 3L == 1L) {
                this.fire(map);
            } else {
                this.randomizeDirection();
            }
        }
        // The allowed area is the map inset by one frame less the body offset. For a 32 pixel
        // frame with offset 3 it starts 29 pixels in and is 64 pixels narrower and shorter than
        // the map. A frame box that does not touch it is moved back and turned.
        if (!Collision.overlaps(map.getOffsetX() + this.x, map.getOffsetY() + this.y, this.frameWidth, this.frameHeight, map.getOffsetX() + this.frameWidth - this.offsetX, map.getOffsetY() + this.frameHeight - this.offsetY, map.getPixelWidth() - 2 * this.frameWidth, map.getPixelHeight() - 2 * this.frameHeight)) {
            this.restorePosition();
            this.randomizeDirection();
        }
        ++this.tick;
        --this.fireCooldown;
        // Shift the track history by one entry before recording the newest position.
        for (int index = this.history.length - 1; index > 0; --index) {
            for (int row = 0; row < this.history[index].length; ++row) {
                this.history[index][row] = this.history[index - 1][row];
            }
        }
        // The mark is placed at the rear of the body: 30 below y when moving up, 2 above y when
        // moving down, 30 right of x when moving left, and at x itself when moving right. Halted
        // states write no position, so the slot keeps the copy shifted in from the previous entry.
        switch (this.state) {
            case 1:
                this.history[0][0] = this.x;
                this.history[0][1] = this.y + 30;
                break;
            case 2:
                this.history[0][0] = this.x;
                this.history[0][1] = this.y - 2;
                break;
            case 3:
                this.history[0][0] = this.x + 30;
                this.history[0][1] = this.y;
                break;
            case 4:
                this.history[0][0] = this.x;
                this.history[0][1] = this.y;
                break;
        }
        // The state is stored even when halted so that render, which draws only marks with states
        // 1 to 4, skips marks made while halted.
        this.history[0][2] = this.state;
    }

    /**
     * Spawns one shot in screen coordinates from the middle of the edge the tank faces, passing
     * the facing 1 to 4 and this tank's shotKind. Halted states 5 to 8 fire the same way as the
     * moving facing they came from.
     */
    public final void fire(TileMap map) {
        if (this.fireCooldown > 0) {
            return;
        }
        // Because update lowers the cooldown after its fire calls, a shot at update k allows the
        // next one at update k+16.
        this.fireCooldown = 16;
        switch (this.state) {
            case 1:
            case 5:
                FireEffect.getInstance().addParticle(map.getOffsetX() + this.x + this.frameWidth / 2, map.getOffsetY() + this.y, 10, 1, this.shotKind, 2);
                break;
            case 2:
            case 6:
                FireEffect.getInstance().addParticle(map.getOffsetX() + this.x + this.frameWidth / 2, map.getOffsetY() + this.y + this.frameHeight, 10, 2, this.shotKind, 2);
                break;
            case 3:
            case 7:
                FireEffect.getInstance().addParticle(map.getOffsetX() + this.x, map.getOffsetY() + this.y + this.frameHeight / 2, 10, 3, this.shotKind, 2);
                break;
            case 4:
            case 8:
                FireEffect.getInstance().addParticle(map.getOffsetX() + this.x + this.frameWidth, map.getOffsetY() + this.y + this.frameHeight / 2, 10, 4, this.shotKind, 2);
                break;
        }
    }

    /**
     * Stops a moving tank but keeps its facing; for example, state 3 (left) becomes 7. States of 5
     * or more, halted or destroyed, are left unchanged.
     */
    public final void halt() {
        if (this.state >= 5) {
            return;
        }
        this.state += 4;
    }

    public final void restorePosition() {
        this.x = this.savedX;
        this.y = this.savedY;
    }

    /**
     * Draws headings 1 to 4 until one differs from the current state, so the result is always a
     * moving state; from a halted state the first draw already differs.
     */
    public final void randomizeDirection() {
        int current = this.state;
        while (this.state == current) {
            this.state = Collision.random.nextInt(4) + 1;
        }
    }

    public final void render(Graphics graphics, TileMap map) {
        if (!this.visible || this.state == 9) {
            return;
        }
        // Blinks after a hit: counts 1, 3 and 5 skip drawing and 2 and 4 draw. At 6 the tank draws
        // and the blink ends, because an odd count returns before the reset check.
        if (this.flashing) {
            ++this.flashCounter;
            if (this.flashCounter % 2 != 0) {
                return;
            }
            if (this.flashCounter >= 5) {
                this.flashCounter = 0;
                this.flashing = false;
            }
        }
        // While moving, the parity of animFrame picks sheet column 0 or 1, which gives a two-frame
        // tread animation.
        ++this.animFrame;
        // The clip limits drawing to one 32 by 32 cell, and the sheet is shifted so the wanted
        // cell lands in it. Rows 0 to 3 hold up, down, left and right and are chosen by
        // subtracting row times frameWidth from y; the column is chosen by subtracting 0 or 32
        // from x.
        graphics.setClip(map.getOffsetX() + this.x, map.getOffsetY() + this.y, this.frameWidth, this.frameHeight);
        switch (this.state) {
            case 1:
                graphics.drawImage(frames[this.imageIndex], map.getOffsetX() + this.x - (this.animFrame % 2 << 5), map.getOffsetY() + this.y, 0);
                break;
            case 2:
                graphics.drawImage(frames[this.imageIndex], map.getOffsetX() + this.x - (this.animFrame % 2 << 5), map.getOffsetY() + this.y - this.frameWidth, 0);
                break;
            case 3:
                graphics.drawImage(frames[this.imageIndex], map.getOffsetX() + this.x - (this.animFrame % 2 << 5), map.getOffsetY() + this.y - (this.frameWidth << 1), 0);
                break;
            case 4:
                graphics.drawImage(frames[this.imageIndex], map.getOffsetX() + this.x - (this.animFrame % 2 << 5), map.getOffsetY() + this.y - this.frameWidth * 3, 0);
                break;
            // Halted facings draw column 0 of the same row.
            case 5:
                graphics.drawImage(frames[this.imageIndex], map.getOffsetX() + this.x, map.getOffsetY() + this.y, 0);
                break;
            case 6:
                graphics.drawImage(frames[this.imageIndex], map.getOffsetX() + this.x, map.getOffsetY() + this.y - this.frameWidth, 0);
                break;
            case 7:
                graphics.drawImage(frames[this.imageIndex], map.getOffsetX() + this.x, map.getOffsetY() + this.y - (this.frameWidth << 1), 0);
                break;
            case 8:
                graphics.drawImage(frames[this.imageIndex], map.getOffsetX() + this.x, map.getOffsetY() + this.y - this.frameWidth * 3, 0);
                break;
        }
        int baseX = map.getOffsetX();
        int baseY = map.getOffsetY();
        // For states 1 and 2 each mark shows a 32 by 2 strip of horizontalTrack, and for states 3
        // and 4 a 2 by 32 strip of verticalTrack. Older marks show other slices: horizontal ones
        // shift up by 2 times the index, so index 2 is 4 pixels up, and vertical ones shift left
        // by 2 times (2 minus index), so index 0 is 4 pixels left.
        for (int index = 0; index < this.history.length; ++index) {
            switch (this.history[index][2]) {
            case 1:
            case 2:
                graphics.setClip(this.history[index][0] + baseX, this.history[index][1] + baseY, 32, 2);
                graphics.drawImage(Enemy.horizontalTrack, this.history[index][0] + baseX, this.history[index][1] + baseY - (index << 1), 0);
                break;
            case 3:
            case 4:
                graphics.setClip(this.history[index][0] + baseX, this.history[index][1] + baseY, 2, 32);
                graphics.drawImage(Enemy.verticalTrack, this.history[index][0] - (this.history.length - 1 - index << 1) + baseX, this.history[index][1] + baseY, 0);
            }
        }
    }

    /**
     * Each hit starts the blink and removes one point; tanks start with 2, so the second hit
     * destroys them.
     */
    public final void takeHit(TileMap map) {
        this.flashing = true;
        --this.hitPoints;
        if (this.hitPoints <= 0) {
            int type = this.type;
            // Releases this tank's hold on the shared sheet. The image is dropped once no live
            // tank of this type remains, and loadImages reads it again for the next spawn.
            Enemy.frameRefs[type - 2]--;
            if (Enemy.frameRefs[type - 2] == 0) {
                Enemy.frames[type - 2] = null;
            }
            this.state = 9;
            ++StageRenderer.killedEnemies;
            switch (this.type) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    StageRenderer.score += 450;
                    break;
            }
            --Enemy.activeCount;
            // The explosion, kind 3, is centred on the frame box in screen coordinates.
            Explosion.getInstance().spawn(map.getOffsetX() + this.x + (this.frameWidth >> 1), map.getOffsetY() + this.y + (this.frameHeight >> 1), 3);
        }
    }

    /**
     * Takes a reference on this type's sheet and reads it from /tank/<type>.png only when the slot
     * is empty; for example, type 3 loads /tank/3.png into slot 1. The count rises even when the
     * read fails, which leaves the slot null.
     */
    private static void loadImages(int type) {
        if (frameRefs == null) {
            frameRefs = new byte[4];
        }
        if (frames == null) {
            frames = new Image[4];
        }
        Enemy.frameRefs[type - 2]++;
        if (frames[type - 2] == null) {
            try {
                frames[type - 2] = Image.createImage(new StringBuffer("/tank/").append(type).append(".png").toString());
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears the spawn total and forgets all sheets and their counts, so the next spawn reloads
     * its image.
     */
    public static void resetStatic() {
        enemyCount = 0;
        frames = null;
        frameRefs = null;
    }

    public final int getState() {
        return this.state;
    }
}
