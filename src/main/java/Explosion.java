/*
 * Plays short explosion animations from a fixed pool held by one lazily created instance. load
 * reads three sprite strips and sizes the pool, spawn queues an explosion centred on a point,
 * update steps each queued one by a frame and retires finished ones from the head, and render
 * draws each unfinished one. The pool is a ring buffer running from head up to tail, so load must
 * run before the other calls and again after release.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Explosion {
    private static Explosion instance;
    private int frameTick = 0;
    private Image[] frames;
    private int[] frameCounts;
    private int[] frameWidths;
    private int[] frameHeights;
    // Ring buffer of explosions: x, y, image index, current frame (-1 when finished).
    private short[][] particles;
    /**
     * 20 slots, one of which stays empty to tell a full ring from an empty one, so at most 19
     * explosions can be queued.
     */
    private int capacity;
    private int count;
    private int head;
    private int tail;

    private Explosion() {
    }

    public static Explosion getInstance() {
        if (instance == null) {
            instance = new Explosion();
        }
        return instance;
    }

    public final void load() {
        this.frames = new Image[3];
        this.frameCounts = new int[3];
        this.frameWidths = new int[3];
        this.frameHeights = new int[3];
        this.frameCounts[0] = 3;
        this.frameCounts[1] = 3;
        this.frameCounts[2] = 3;
        for (int i = 0; i < this.frames.length; ++i) {
            try {
                this.frames[i] = Image.createImage(new StringBuffer("/boom/").append(i + 1).append(".png").toString());
                this.frameWidths[i] = this.frames[i].getWidth();
                // Each image is a vertical strip of 3 equal frames, so a frame's height is the
                // image height divided by 3.
                this.frameHeights[i] = this.frames[i].getHeight() / this.frameCounts[i];
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.capacity = 20;
        this.particles = new short[this.capacity][4];
    }

    public final void release() {
        for (int i = 0; i < 3; ++i) {
            this.frames[i] = null;
        }
        this.frames = null;
        this.frameCounts = null;
        this.frameWidths = null;
        this.frameHeights = null;
        this.particles = null;
        this.count = this.head = this.tail = 0;
    }

    /**
     * kind is 1 to 3 and selects image kind minus 1, and the stored corner is the point less half
     * a frame so the animation is centred on it. When the ring is full, the explosion is dropped.
     */
    public final void spawn(int x, int y, int kind) {
        boolean full = (this.tail + 1) % this.capacity == this.head;
        if (!full) {
            this.particles[this.tail][0] = (short)(x - (this.frameWidths[kind - 1] >> 1));
            this.particles[this.tail][1] = (short)(y - (this.frameHeights[kind - 1] >> 1));
            this.particles[this.tail][2] = (short)(kind - 1);
            this.particles[this.tail][3] = 0;
            this.tail = (this.tail + 1) % this.capacity;
            ++this.count;
        }
    }

    /**
     * When tail has wrapped below head, the live slots are 0 up to tail and head up to the end, so
     * both ranges are advanced; equal indices mean the queue is empty.
     */
    public final void update() {
        if (this.tail > this.head) {
            for (int i = this.head; i < this.tail; ++i) {
                this.advance(i);
            }
        } else if (this.tail < this.head) {
            for (int i = 0; i < this.tail; ++i) {
                this.advance(i);
            }
            for (int i = this.head; i < this.capacity; ++i) {
                this.advance(i);
            }
        }
        // At most one finished entry leaves per call, and only from the head, so a finished entry
        // behind an unfinished one waits; render skips it in the meantime.
        if (this.particles[this.head][3] == -1) {
            if (this.head != this.tail) {
                this.head = (this.head + 1) % this.capacity;
                --this.count;
            }
        }
    }

    public final void render(Graphics graphics) {
        if (this.tail > this.head) {
            for (int i = this.head; i < this.tail; ++i) {
                if (this.particles[i][3] == -1) continue;
                this.drawFrame(graphics, this.particles[i][2], this.particles[i][0], this.particles[i][1], this.particles[i][3]);
            }
        } else if (this.tail < this.head) {
            for (int i = 0; i < this.tail; ++i) {
                if (this.particles[i][3] == -1) continue;
                this.drawFrame(graphics, this.particles[i][2], this.particles[i][0], this.particles[i][1], this.particles[i][3]);
            }
            for (int i = this.head; i < this.capacity; ++i) {
                if (this.particles[i][3] == -1) continue;
                this.drawFrame(graphics, this.particles[i][2], this.particles[i][0], this.particles[i][1], this.particles[i][3]);
            }
        }
    }

    private void drawFrame(Graphics graphics, int kind, int x, int y, int frame) {
        graphics.setClip(x, y, this.frameWidths[kind], this.frameHeights[kind]);
        // Clipping to one frame and shifting the strip up by frame times frame height shows that
        // frame; for example, frame 2 of a 40 pixel cell draws the image 80 pixels above y.
        graphics.drawImage(this.frames[kind], x, y - frame * this.frameHeights[kind], 0);
    }

    private void advance(int index) {
        if (this.particles[index][3] == -1) {
            return;
        }
        ++this.frameTick;
        if (this.frameTick > 1) {
            this.frameTick = 0;
        }
        // With 3 frames per strip, an entry shows frames 0, 1 and 2 and is marked -1 on its third
        // advance.
        this.particles[index][3]++;
        if (this.particles[index][3] >= this.frameCounts[this.particles[index][2]]) {
            this.particles[index][3] = -1;
        }
    }
}
