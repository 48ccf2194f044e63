/*
 * Holds one level's grid of 32-pixel tiles, draws the visible part, and keeps the camera offset
 * that maps map pixels to screen pixels. loadMap reads the grid and images and must run before any
 * other call. After that the game calls hitTile to damage or collect tiles, tileTypeAt and the row
 * and column helpers for collision, clampCamera to scroll the view as the tank nears the edges,
 * and render each frame. Tile values change as play goes on: hits wear tiles down to a timed
 * value, render counts that value down and then turns it into a pickup or empty ground, and
 * collecting the home tile sets exitReached.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Set once the player has been drawn in the current render, so it is painted in only one row
     * band.
     */
    private boolean drawn;
    /**
     * Pixels the map scrolled in the last clampCamera call that scrolled it.
     */
    private int shiftX;
    private int shiftY;
    /**
     * Counts render calls; its parity picks which of two frames each pickup shows.
     */
    private int frameCount = 0;
    private boolean exitReached;
    private int mapId;
    private int rows;
    private int cols;
    /**
     * Indexed [row][col]; a value of 0 draws nothing, and values above 20 count down toward 20.
     */
    private short[][] tiles = null;
    /**
     * Number of rows and columns drawn: the screen's span plus one or two, so partly visible tiles
     * at both edges are covered.
     */
    private int visibleRows;
    private int visibleCols;
    /**
     * First column drawn, kept so that startCol + visibleCols never passes cols.
     */
    private int startCol;
    private int startRow;
    /**
     * Screen position of the map's top-left corner; this is 0 or negative while scrolled.
     */
    private int offsetX;
    private int offsetY;
    private int pixelWidth;
    private int pixelHeight;
    private Image homeImage;
    private Image potionFrameA;
    private Image potionFrameB;
    private Image potionFrameC;
    private Image potionFrameD;
    private Image shieldFrameA;
    private Image shieldFrameB;
    private Image bgImage;
    private Image tileSpriteImage;
    private Image shadowImage;
    private Image treeShadowImage;

    /**
     * Takes screen coordinates. Tiles 1 to 8 and 15 report as 1 (solid), other tiles report their
     * own value, and points outside the grid give 0.
     */
    public final int tileTypeAt(int x, int y) {
        int col = (x - this.offsetX) / 32;
        int row = (y - this.offsetY) / 32;
        // Division truncates toward zero, so x - offsetX = -10 would give column 0; the sign tests
        // keep such points off the grid.
        if (y - this.offsetY >= 0 && x - this.offsetX >= 0 && row < this.rows && col < this.cols) {
            switch (this.tiles[row][col]) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 15: {
                    return 1;
                }
            }
            return this.tiles[row][col];
        }
        return 0;
    }

    /**
     * Tiles 3, 5 and 7 take one hit to become 4, 6 and 8, and a second hit turns them into 30 with
     * an explosion. Pickups 16 to 18 are cleared, and the home tile (15) sets exitReached. The
     * result is true for any cell inside the grid, even when the tile is left unchanged.
     */
    public final boolean hitTile(int row, int col) {
        if (row < 0 || row >= this.rows || col < 0 || col >= this.cols) {
            return false;
        }
        switch (this.tiles[row][col]) {
            case 5: {
                this.tiles[row][col] = 6;
                break;
            }
            case 7: {
                this.tiles[row][col] = 8;
                break;
            }
            case 3: {
                this.tiles[row][col] = 4;
                break;
            }
            case 4:
            case 6:
            case 8: {
                this.tiles[row][col] = 30;
                // The explosion is placed at the tile's centre on screen: its origin plus column
                // times 32, plus 16.
                Explosion.getInstance().spawn(this.offsetX + (col << 5) + 16, this.offsetY + (row << 5) + 16, 3);
                break;
            }
            case 15: {
                this.exitReached = true;
                this.tiles[row][col] = 0;
                break;
            }
            case 16:
            case 17:
            case 18: {
                this.tiles[row][col] = 0;
                break;
            }
        }
        return true;
    }

    /**
     * Converts a screen y to a row clamped into 0..rows-1, so callers always get a valid index.
     */
    public final int rowAt(int y) {
        int row = (y - this.offsetY) / 32;
        if (row < 0) {
            row = 0;
        } else if (row >= this.rows) {
            row = this.rows - 1;
        }
        return row;
    }

    public final int colAt(int x) {
        int col = (x - this.offsetX) / 32;
        if (col < 0) {
            col = 0;
        } else if (col >= this.cols) {
            col = this.cols - 1;
        }
        return col;
    }

    /**
     * Returns the screen y of the top edge of the clamped row; with offsetY -40 and y 100, the row
     * is 4 and the result is 88.
     */
    public final int snapRowY(int y) {
        int row = (y - this.offsetY) / 32;
        if (row < 0) {
            row = 0;
        } else if (row >= this.rows) {
            row = this.rows - 1;
        }
        return this.offsetY + (row << 5);
    }

    public final int snapColX(int x) {
        int col = (x - this.offsetX) / 32;
        if (col < 0) {
            col = 0;
        } else if (col >= this.cols) {
            col = this.cols - 1;
        }
        return this.offsetX + (col << 5);
    }

    public final int getPixelWidth() {
        return this.pixelWidth;
    }

    public final int getPixelHeight() {
        return this.pixelHeight;
    }

    /**
     * With offsetX -100, startCol is 3, because the partly visible column 3 is drawn first.
     */
    private void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        this.startCol = -this.offsetX / 32;
        if (this.startCol + this.visibleCols > this.cols) {
            this.startCol = this.cols - this.visibleCols;
        }
    }

    private void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        this.startRow = -this.offsetY / 32;
        if (this.startRow + this.visibleRows > this.rows) {
            this.startRow = this.rows - this.visibleRows;
        }
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    /**
     * Sets fixed offsets and clamps each one between 0 and the screen size minus the map size, so
     * the view never shows past the map; the starting row and column are then worked out from
     * those offsets.
     */
    public final void centerView(int centerX, int centerY) {
        this.offsetX = -78;
        if (this.offsetX > 0) {
            this.offsetX = 0;
        } else if (this.offsetX < (-this.cols << 5) + GameLoop.screenWidth) {
            this.offsetX = (-this.cols << 5) + GameLoop.screenWidth;
        }
        this.offsetY = -275;
        if (this.offsetY > 0) {
            this.offsetY = 0;
        } else if (this.offsetY < (-this.rows << 5) + GameLoop.screenHeight) {
            this.offsetY = (-this.rows << 5) + GameLoop.screenHeight;
        }
        this.startRow = -this.offsetY / 32;
        if (this.startRow + this.visibleRows > this.rows) {
            this.startRow = this.rows - this.visibleRows;
        }
        this.startCol = -this.offsetX / 32;
        if (this.startCol + this.visibleCols > this.cols) {
            this.startCol = this.cols - this.visibleCols;
        }
    }

    public final void loadMap(int id) {
        this.mapId = id;
        // Map files are read as big-endian shorts: rows, then cols, then rows*cols tile values in
        // row-major order.
        String mapPath = new StringBuffer().append("/map/").append(id).append(".mp").toString();
        InputStream stream = mapPath.getClass().getResourceAsStream(mapPath);
        DataInputStream dataStream = new DataInputStream(stream);
        try {
            this.rows = dataStream.readShort();
            this.cols = dataStream.readShort();
            // If a read fails, the exception is only printed and the grid keeps whatever was read
            // before the failure.
            this.tiles = new short[this.rows][this.cols];
            for (int r = 0; r < this.tiles.length; ++r) {
                for (int c = 0; c < this.tiles[r].length; ++c) {
                    this.tiles[r][c] = dataStream.readShort();
                }
            }
            // fixed position of the home tile
            this.tiles[14][7] = 15;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            dataStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // On a 240 by 320 screen, 240/32 leaves 16 over, so 9 columns; 320/32 is exact, so 11
        // rows.
        if (GameLoop.screenWidth % 32 == 0) {
            this.visibleCols = GameLoop.screenWidth / 32 + 1;
        } else {
            this.visibleCols = GameLoop.screenWidth / 32 + 2;
        }
        if (GameLoop.screenHeight % 32 == 0) {
            this.visibleRows = GameLoop.screenHeight / 32 + 1;
        } else {
            this.visibleRows = GameLoop.screenHeight / 32 + 2;
        }
        try {
            // Maps below 11 use the first background and tile sheet, and the rest use the second.
            if (id < 11) {
                this.bgImage = Image.createImage("/map/bg0.png");
                this.tileSpriteImage = Image.createImage("/map/jingling0.png");
            } else {
                this.bgImage = Image.createImage("/map/bg1.png");
                this.tileSpriteImage = Image.createImage("/map/jingling1.png");
            }
            this.homeImage = Image.createImage("/map/home.png");
            this.treeShadowImage = Image.createImage("/map/shuying.png");
            this.shadowImage = Image.createImage("/map/yingzi.png");
            this.potionFrameA = Image.createImage("/map/danyao1_1.png");
            this.potionFrameB = Image.createImage("/map/danyao1_2.png");
            this.potionFrameC = Image.createImage("/map/danyao2_1.png");
            this.potionFrameD = Image.createImage("/map/danyao2_2.png");
            this.shieldFrameA = Image.createImage("/map/dun1_1.png");
            this.shieldFrameB = Image.createImage("/map/dun1_2.png");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // The map's size in pixels; clampCamera and the scroll limits compare against this same
        // value.
        this.pixelWidth = this.cols << 5;
        this.pixelHeight = this.rows << 5;
        this.exitReached = false;
    }

    public final void render(Graphics g, Tank player, Enemy[] enemies) {
        g.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        // The background image is drawn in a 2 by 2 grid at 240-pixel steps, moving with the map
        // offset.
        for (int bx = 0; bx < 2; ++bx) {
            for (int by = 0; by < 2; ++by) {
                g.drawImage(this.bgImage, this.offsetX + bx * 240, this.offsetY + by * 240, 0);
            }
        }
        int tileX = this.offsetX + (this.startCol << 5);
        int tileY = this.offsetY + (this.startRow << 5);
        this.drawn = false;
        this.frameCount++;
        // Enemies are drawn before the tiles, so trees and walls overlap them.
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] == null) continue;
            enemies[i].render(g, this);
        }
        for (int r = this.startRow; r < this.startRow + this.visibleRows; ++r) {
            for (int c = this.startCol; c < this.startCol + this.visibleCols; ++c) {
                switch (this.tiles[r][c]) {
                    // Tile 20 is where a countdown ends. On map 1 it becomes a random pickup (16
                    // to 18) 7 times in 10 and otherwise waits to roll again next frame; on other
                    // maps it becomes a pickup 3 times in 10 and is otherwise cleared.
                    case 20: {
                        if (this.mapId == 1) {
                            int rand = Collision.random.nextInt(10);
                            if (rand < 7) {
                                this.tiles[r][c] = (short) (Collision.random.nextInt(3) + 16);
                            }
                        } else {
                            int rand = Collision.random.nextInt(10);
                            if (rand < 3) {
                                this.tiles[r][c] = (short) (Collision.random.nextInt(3) + 16);
                            } else {
                                this.tiles[r][c] = 0;
                            }
                        }
                        break;
                    }
                    case 16: 
                    case 17: 
                    case 18: {
                        int renderX = tileX + (c - this.startCol << 5);
                        int renderY = tileY + (r - this.startRow << 5);
                        short tile = this.tiles[r][c];
                        // Pickups switch between two images on alternate render calls. Each image
                        // is centred on its tile by (width - 32) / 2, so a 40-pixel image starts 4
                        // pixels up and to the left.
                        switch (this.frameCount % 2) {
                            case 0: {
                                int offsetX;
                                int offsetY;
                                Image frameImage;
                                switch (tile) {
                                    case 16: {
                                        frameImage = this.potionFrameA;
                                        offsetX = (this.potionFrameA.getWidth() - 32) / 2;
                                        offsetY = (this.potionFrameA.getHeight() - 32) / 2;
                                        g.setClip(renderX - offsetX, renderY - offsetY, this.potionFrameA.getWidth(), this.potionFrameA.getHeight());
                                        g.drawImage(frameImage, renderX - offsetX, renderY - offsetY, 0);
                                        break;
                                    }
                                    case 17: {
                                        frameImage = this.potionFrameC;
                                        offsetX = (this.potionFrameC.getWidth() - 32) / 2;
                                        offsetY = (this.potionFrameC.getHeight() - 32) / 2;
                                        g.setClip(renderX - offsetX, renderY - offsetY, this.potionFrameC.getWidth(), this.potionFrameC.getHeight());
                                        g.drawImage(frameImage, renderX - offsetX, renderY - offsetY, 0);
                                        break;
                                    }
                                    case 18: {
                                        frameImage = this.shieldFrameA;
                                        offsetX = (this.shieldFrameA.getWidth() - 32) / 2;
                                        offsetY = (this.shieldFrameA.getHeight() - 32) / 2;
                                        g.setClip(renderX - offsetX, renderY - offsetY, this.shieldFrameA.getWidth(), this.shieldFrameA.getHeight());
                                        g.drawImage(frameImage, renderX - offsetX, renderY - offsetY, 0);
                                    }
                                }
                                break;
                            }
                            case 1: {
                                int offsetX;
                                int offsetY;
                                Image frameImage;
                                switch (tile) {
                                    case 16: {
                                        frameImage = this.potionFrameB;
                                        offsetX = (this.potionFrameB.getWidth() - 32) / 2;
                                        offsetY = (this.potionFrameB.getHeight() - 32) / 2;
                                        g.setClip(renderX - offsetX, renderY - offsetY, this.potionFrameB.getWidth(), this.potionFrameB.getHeight());
                                        g.drawImage(frameImage, renderX - offsetX, renderY - offsetY, 0);
                                        break;
                                    }
                                    case 17: {
                                        frameImage = this.potionFrameD;
                                        offsetX = (this.potionFrameD.getWidth() - 32) / 2;
                                        offsetY = (this.potionFrameD.getHeight() - 32) / 2;
                                        g.setClip(renderX - offsetX, renderY - offsetY, this.potionFrameD.getWidth(), this.potionFrameD.getHeight());
                                        g.drawImage(frameImage, renderX - offsetX, renderY - offsetY, 0);
                                        break;
                                    }
                                    case 18: {
                                        frameImage = this.shieldFrameB;
                                        offsetX = (this.shieldFrameB.getWidth() - 32) / 2;
                                        offsetY = (this.shieldFrameB.getHeight() - 32) / 2;
                                        g.setClip(renderX - offsetX, renderY - offsetY, this.shieldFrameB.getWidth(), this.shieldFrameB.getHeight());
                                        g.drawImage(frameImage, renderX - offsetX, renderY - offsetY, 0);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 6: 
                    case 7: 
                    case 8: {
                        // The shadow is drawn 16 pixels below the tile top. The sheet cell is 50
                        // by 60 and is drawn 9 pixels left of the tile and 28 pixels above it, so
                        // the sprite rises above its cell.
                        g.setClip(tileX + (c - this.startCol << 5), tileY + (r - this.startRow << 5) + 16, 50, 60);
                        g.drawImage(this.shadowImage, tileX + (c - this.startCol << 5), tileY + (r - this.startRow << 5) + 16, 0);
                        g.setClip(tileX + (c - this.startCol << 5) - 9, tileY + (r - this.startRow << 5) - 28, 50, 60);
                        // Tile v uses sheet column (v-1)%4 and row (v-1)/4; for v=6 that is column
                        // 1 and row 1, so the sheet is moved 50 left and 60 up behind the clip
                        // window.
                        g.drawImage(this.tileSpriteImage, tileX + (c - this.startCol << 5) - (this.tiles[r][c] - 1) % 4 * 50 - 9, tileY + (r - this.startRow << 5) - (this.tiles[r][c] - 1) / 4 * 60 - 28, 0);
                        break;
                    }
                    case 1: {
                        g.setClip(tileX + (c - this.startCol << 5) - 9, tileY + (r - this.startRow << 5) + 16, 50, 60);
                        g.drawImage(this.treeShadowImage, tileX + (c - this.startCol << 5) - 9, tileY + (r - this.startRow << 5) + 16, 0);
                        g.setClip(tileX + (c - this.startCol << 5) - 9, tileY + (r - this.startRow << 5) - 28, 50, 60);
                        g.drawImage(this.tileSpriteImage, tileX + (c - this.startCol << 5) - (this.tiles[r][c] - 1) % 4 * 50 - 9, tileY + (r - this.startRow << 5) - (this.tiles[r][c] - 1) / 4 * 60 - 28, 0);
                        break;
                    }
                    case 15: {
                        // The home image goes at map pixel (224, 448), which is column 7 and row
                        // 14, where loadMap puts tile 15; it is drawn 4 pixels higher.
                        g.setClip(this.offsetX + 224, this.offsetY + 448 - 4, 36, 36);
                        g.drawImage(this.homeImage, this.offsetX + 224, this.offsetY + 448 - 4, 0);
                        break;
                    }
                    case 0: 
                    case 9: 
                    case 10: 
                    case 11: 
                    case 12: 
                    case 13: 
                    case 14: 
                    case 19: {
                        break;
                    }
                    default: {
                        // Values above 20, such as the 30 left by a destroyed tile, lose one each
                        // render call while they are in view; 30 reaches 20 after ten calls and
                        // then becomes a pickup or ground.
                        --this.tiles[r][c];
                    }
                }
            }
            // The player is drawn right after the first row band that holds posY, so rows drawn
            // later overlap the tank and give simple depth ordering.
            if (!this.drawn && player.posY >= tileY + (r - this.startRow << 5) && player.posY <= tileY + (r - this.startRow + 1 << 5)) {
                // The clip is reset because each tile draw leaves its own small clip in place.
                g.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                player.paint(g);
                player.paintTrack(g, -this.offsetX, -this.offsetY);
                this.drawn = true;
            }
        }
    }

    public final boolean isExitReached() {
        return this.exitReached;
    }

    public final int getMapId() {
        return this.mapId;
    }

    /**
     * Keeps the tank between minX and maxX (and minY and maxY) by scrolling the map instead, when
     * the map has room to scroll. It returns true if either axis scrolled.
     */
    public static boolean clampCamera(Tank player, TileMap map, int minX, int maxX, int minY, int maxY) {
        boolean scrolled = false;
        if (player.posX < minX) {
            // The map scrolls by the tank's overshoot and the tank is held at minX. If scrolling
            // would move past offset 0, the extra is taken back from both the tank and shiftX.
            // Example: minX 60, posX 50, offset -5 gives offset 5 and then an excess of 5, so the
            // offset becomes 0, the tank ends at 45 and shiftX is 5.
            if (map.offsetX < 0) {
                map.setOffsetX(map.offsetX + minX - player.posX);
                map.shiftX = minX - player.posX;
                if (map.offsetX > 0) {
                    player.posX -= map.offsetX;
                    map.shiftX -= map.offsetX;
                    map.setOffsetX(0);
                } else {
                    player.posX = minX;
                }
                scrolled = true;
            } else if (player.posX < -player.hitboxX) {
                player.posX = -player.hitboxX;
            }
        } else if (player.posX > maxX - player.getHitboxW()) {
            // The lowest offset allowed is screenWidth minus the map's pixel width; the right-hand
            // case mirrors the left one against that limit.
            if (map.offsetX > GameLoop.screenWidth - (map.cols << 5)) {
                map.setOffsetX(map.offsetX - player.posX + (maxX - player.getHitboxW()));
                map.shiftX = -player.posX + (maxX - player.getHitboxW());
                if (map.offsetX < GameLoop.screenWidth - (map.cols << 5)) {
                    player.posX += GameLoop.screenWidth - (map.cols << 5) - map.offsetX;
                    map.shiftX += GameLoop.screenWidth - (map.cols << 5) - map.offsetX;
                    map.setOffsetX(GameLoop.screenWidth - (map.cols << 5));
                } else {
                    player.posX = maxX - player.getHitboxW();
                }
                scrolled = true;
            } else if (player.posX > GameLoop.screenWidth - player.getHitboxW()) {
                player.posX = GameLoop.screenWidth - player.getHitboxW();
            } else if (player.posX > (map.cols << 5) - player.getHitboxW()) {
                player.posX = (map.cols << 5) - player.getHitboxW();
            }
        }
        // The vertical axis follows the same rules, with 0 as the top limit and screenHeight minus
        // the map height as the bottom one.
        if (player.posY < minY) {
            if (map.offsetY < 0) {
                map.setOffsetY(map.offsetY + minY - player.posY);
                map.shiftY = minY - player.posY;
                if (map.offsetY > 0) {
                    player.posY -= map.offsetY;
                    map.shiftY -= map.offsetY;
                    map.setOffsetY(0);
                } else {
                    player.posY = minY;
                }
                scrolled = true;
            } else if (player.posY < 0) {
                player.posY = 0;
            }
        } else if (player.posY > maxY - player.getHitboxH()) {
            if (map.offsetY > GameLoop.screenHeight - (map.rows << 5)) {
                map.setOffsetY(map.offsetY - player.posY + (maxY - player.getHitboxH()));
                map.shiftY = -player.posY + (maxY - player.getHitboxH());
                if (map.offsetY < GameLoop.screenHeight - (map.rows << 5)) {
                    player.posY += GameLoop.screenHeight - (map.rows << 5) - map.offsetY;
                    map.shiftY += GameLoop.screenHeight - (map.rows << 5) - map.offsetY;
                    map.setOffsetY(GameLoop.screenHeight - (map.rows << 5));
                } else {
                    player.posY = maxY - player.getHitboxH();
                }
                scrolled = true;
            } else if (player.posY > GameLoop.screenHeight - player.getHitboxH()) {
                player.posY = GameLoop.screenHeight - player.getHitboxH();
            } else if (player.posY > (map.rows << 5) - player.getHitboxH()) {
                player.posY = (map.rows << 5) - player.getHitboxH();
            }
        }
        return scrolled;
    }

    public final void setShiftX(int shiftX) {
        this.shiftX = shiftX;
    }

    public final int getShiftX() {
        return this.shiftX;
    }

    public final void setShiftY(int shiftY) {
        this.shiftY = shiftY;
    }

    public final int getShiftY() {
        return this.shiftY;
    }
}
