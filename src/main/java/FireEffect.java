/*
 * Keeps projectile shots in a ring of 20 slots, moves them each tick, and resolves their hits on
 * enemies, the tank and blocking tiles. addParticle queues a shot and loads that kind's four
 * direction sprites on first use. update sends each active shot through handleCollision and
 * retires at most the oldest slot per call, while draw renders active shots with frames picked
 * from the shared tick counter. A hit marks a slot inactive (direction 4) instead of removing it,
 * so slots are freed only from the head, in order. Impacts spawn effects through the Explosion
 * singleton, and initialize must run before shots are added.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one instance exists; the constructor is private and callers obtain it through getInstance.
 */
public final class FireEffect {
   // Ring buffer of shots: [0]=x, [1]=y, [2]=speed, [3]=direction (4 = inactive), [4]=kind, [5]=target (1 = enemies, 2 = tank)
   private short[][] particles;

   /**
    * Number of slots in the ring; initialize sets it to 20. One slot always stays empty so a full
    * ring can be told apart from an empty one, which leaves room for 19 live shots.
    */
   private short capacity;

   /**
    * Index of the oldest queued slot. update moves it past an inactive or off-screen shot, one
    * slot per call.
    */
   private short head;

   /**
    * Index of the next free slot, where addParticle writes. When head equals tail the ring is
    * empty.
    */
   private short tail;

   /**
    * Tick counter, increased at the start of each update. drawParticle divides it by 2, so
    * animation frames change every second tick.
    */
   private int frame;

   /**
    * Number of queued slots. addParticle raises it and update lowers it when it retires the head.
    */
   private int count;

   /**
    * One sprite per kind (row, 0-based) and direction (column: 0 up, 1 down, 2 left, 3 right).
    * Each image stacks that kind's animation frames vertically.
    */
   private Image[][] frames;

   /**
    * Full image heights, covering all stacked frames. Divide by frameCounts[kind] to get one
    * frame's height, which is also the height of the shot's hit box.
    */
   private int[][] heights;

   /**
    * Image widths per kind and direction, used as the shot's box width and for the edge probes
    * against tiles.
    */
   private int[][] widths;

   /**
    * Animation frames per 0-based kind: 2 for kinds 0, 1, 2 and 4, and 3 for kind 3, as set in
    * initialize.
    */
   private int[] frameCounts;

   private static FireEffect instance;

   /**
    * Scratch values that drawFrame writes for the current shot's clip rectangle.
    */
   private int clipHeight;

   private int clipWidth;

   /**
    * Whether the first and second leading-edge probes of the shot being moved found a tile of type
    * 1. For up and down shots these are the left and right corners; for left and right shots they
    * are the top and bottom corners.
    */
   private boolean leftBlocked = false;

   private boolean rightBlocked = false;

   /**
    * Cell damaged by the first probe, or -1 when that probe hit nothing. handleCollision compares
    * it with nextRow and nextCol so that a tile under both probes is hit only once.
    */
   private int prevRow = -1;

   private int prevCol = -1;

   /**
    * Cell under the second probe. It is reset to -1, along with prevRow and prevCol, at the end of
    * each handleCollision pass.
    */
   private int nextRow = -1;

   private int nextCol = -1;

   private FireEffect() {
   }

   /**
    * Creates the shared instance on the first call and returns that same instance afterwards;
    * initialize must still be called before use.
    */
   public static FireEffect getInstance() {
      if (instance == null) {
         instance = new FireEffect();
      }
      return instance;
   }

   /**
    * Empties the ring and allocates fresh arrays, so any sprites loaded earlier are dropped and
    * reloaded on each kind's next shot. Must run before addParticle, update or draw.
    */
   public final void initialize() {
      this.head = 0;
      this.tail = this.head;
      this.capacity = 20;
      this.widths = new int[5][4];
      this.heights = new int[5][4];
      this.frames = new Image[5][4];
      this.particles = new short[this.capacity][6];
      this.frameCounts = new int[7];
      this.frameCounts[0] = 2;
      this.frameCounts[1] = 2;
      this.frameCounts[2] = 2;
      this.frameCounts[3] = 3;
      this.frameCounts[4] = 2;
   }

   /**
    * Drops the sprites, the slot array and the frame counts; initialize must run again before any
    * shots are added. The sizes in widths and heights, and the head and tail indices, are kept.
    */
   public final void release() {
      for (int row = 0; row < this.frames.length; row++) {
         for (int col = 0; col < this.frames[row].length; col++) {
            this.frames[row][col] = null;
         }
      }
      this.particles = null;
      this.frameCounts = null;
   }

   /**
    * Advances the tick counter, steps each active shot through handleCollision, then retires the
    * head slot if it is spent. Live slots run from head up to tail; when tail has wrapped below
    * head, the pass covers 0..tail-1 and then head..capacity-1. Example with capacity 20, head 18
    * and tail 2: slots 0, 1, 18 and 19 are processed.
    */
   public final void update(TileMap tileMap, Tank tank, Enemy[] enemies) {
      this.frame++;
      int i;
      if (this.tail > this.head) {
         for (i = this.head; i < this.tail; i++) {
            // Direction 4 marks a shot that has already hit something; it stays in its slot until
            // that slot reaches the head.
            if (this.particles[i][3] != 4) {
               this.handleCollision(i, tileMap, tank, enemies);
            }
         }
      } else if (this.tail < this.head) {
         for (i = 0; i < this.tail; i++) {
            if (this.particles[i][3] != 4) {
               this.handleCollision(i, tileMap, tank, enemies);
            }
         }
         for (i = this.head; i < this.capacity; i++) {
            if (this.particles[i][3] != 4) {
               this.handleCollision(i, tileMap, tank, enemies);
            }
         }
      }
      // Only the head slot is tested, so at most one slot is freed per call, and an inactive shot
      // queued behind a live one has to wait. The head is retired when it is inactive or lies
      // beyond the visible map area by a margin: the left or right image width horizontally, and
      // half the up or down image height vertically, all for the shot's kind.
      if (!this.isEmpty() && (this.particles[this.head][3] == 4
         || this.particles[this.head][0] < tileMap.getOffsetX() - this.widths[(this.particles[this.head][4])][2] || this.particles[this.head][0] > tileMap.getOffsetX() + tileMap.getPixelWidth() + this.widths[(this.particles[this.head][4])][3] || this.particles[this.head][1] < tileMap.getOffsetY() - this.heights[(this.particles[this.head][4])][0] / 2 || this.particles[this.head
         ][1] > tileMap.getOffsetY() + tileMap.getPixelHeight() + this.heights[(this.particles[this.head][4])][1] / 2)) {
         if (!this.isEmpty()) {
            this.head = (short) ((this.head + 1) % this.capacity);
            this.count--;
         }
      }
   }

   /**
    * Renders each active shot, walking the live slots exactly as update does. The clip stays set
    * to the last shot's box, so anything drawn afterwards on the same Graphics needs its own
    * setClip.
    */
   public final void draw(Graphics graphics) {
      if (this.tail > this.head) {
         for (int i = this.head; i < this.tail; i++) {
            if (this.particles[i][3] != 4) {
               this.drawParticle(graphics, i);
            }
         }
      } else if (this.tail < this.head) {
         for (int i = 0; i < this.tail; i++) {
            if (this.particles[i][3] != 4) {
               this.drawParticle(graphics, i);
            }
         }
         for (int i = this.head; i < this.capacity; i++) {
            if (this.particles[i][3] != 4) {
               this.drawParticle(graphics, i);
            }
         }
      }
   }

   /**
    * All four directions pass the same values: the frame count of the shot's kind and a frame
    * index of frame/2 modulo that count. Example: frame 7 with 3 frames gives 7/2 = 3 and 3 % 3 =
    * 0, the first frame. An inactive direction matches no case and draws nothing.
    */
   private void drawParticle(Graphics graphics, int index) {
      switch (this.particles[index][3]) {
         case 0:
            drawFrame(graphics, index, this.particles[index][3], (this.frameCounts[(this.particles[index][4])]), this.frame / 2 % (this.frameCounts[(this.particles[index][4])]), (this.particles[index][4]));
            break;
         case 1:
            drawFrame(graphics, index, this.particles[index][3], (this.frameCounts[(this.particles[index][4])]), this.frame / 2 % (this.frameCounts[(this.particles[index][4])]), (this.particles[index][4]));
            break;
         case 2:
            drawFrame(graphics, index, this.particles[index][3], (this.frameCounts[(this.particles[index][4])]), this.frame / 2 % (this.frameCounts[(this.particles[index][4])]), (this.particles[index][4]));
            break;
         case 3:
            drawFrame(graphics, index, this.particles[index][3], this.frameCounts[(this.particles[index][4])], this.frame / 2 % (this.frameCounts[this.particles[index][4]]), this.particles[index][4]);
            break;
      }
   }

   /**
    * Clips to one frame's box at the shot's position, then draws the whole strip shifted up so the
    * chosen frame lands inside the clip. Example: an image 24 high with 2 frames gives a clip 12
    * high; frame index 1 draws the image 12 pixels above the shot, showing its lower half. Anchor
    * 0 places the image by its top-left corner.
    */
   private void drawFrame(Graphics graphics, int index, int direction, int frameCount, int frameIndex, int kind) {
      this.clipHeight = this.heights[kind][direction] / frameCount;
      this.clipWidth = this.widths[kind][direction];
      graphics.setClip(this.particles[index][0], this.particles[index][1], this.clipWidth, this.clipHeight);
      graphics.drawImage(this.frames[kind][direction], this.particles[index][0], this.particles[index][1] - frameIndex * this.clipHeight, 0);
   }

   /**
    * Spawns an impact effect at the middle of the shot's top edge; handleCollision uses it when an
    * upward shot hits a target. The switch maps the 1-based kind to an effect type: kinds 1 and 2
    * give type 1, kind 3 gives type 2, and kinds 4 and 5 give type 3.
    */
   private void emitTop(int index) {
      switch ((this.particles[index][4]) + 1) {
         case 0:
         case 1:
         case 2:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]] / 2, this.particles[index][1], 1);
            break;
         case 3:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]] / 2, this.particles[index][1], 2);
            break;
         case 4:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]] / 2, this.particles[index][1], 3);
            break;
         case 5:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]] / 2, this.particles[index][1], 3);
            break;
         case 6:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]] / 2, this.particles[index][1], 1);
            break;
      }
   }

   /**
    * Uses the same kind-to-effect mapping as emitTop, placed at the middle of one frame's bottom
    * edge, that is, y plus the image height divided by the frame count.
    */
   private void emitBottom(int index) {
      switch ((this.particles[index][4]) + 1) {
         case 0:
         case 1:
         case 2:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]] / 2, this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / this.frameCounts[(this.particles[index][4])], 1);
            break;
         case 3:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]] / 2, this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / this.frameCounts[(this.particles[index][4])], 2);
            break;
         case 4:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]] / 2, this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / this.frameCounts[(this.particles[index][4])], 3);
            break;
         case 5:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]] / 2, this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / this.frameCounts[(this.particles[index][4])], 3);
            break;
         case 6:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]] / 2, this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / this.frameCounts[(this.particles[index][4])], 1);
            break;
      }
   }

   /**
    * Uses the same mapping, placed on the shot's left edge at half a frame's height. frameCount <<
    * 1 doubles the frame count, so height / (2 * frames) is the middle of one frame. Example:
    * height 24 with 2 frames gives y + 6.
    */
   private void emitLeft(int index) {
      switch ((this.particles[index][4]) + 1) {
         case 0:
         case 1:
         case 2:
            Explosion.getInstance().spawn(this.particles[index][0], this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / (this.frameCounts[(this.particles[index][4])] << 1), 1);
            break;
         case 3:
            Explosion.getInstance().spawn(this.particles[index][0], this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / (this.frameCounts[(this.particles[index][4])] << 1), 2);
            break;
         case 4:
            Explosion.getInstance().spawn(this.particles[index][0], this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / (this.frameCounts[(this.particles[index][4])] << 1), 3);
            break;
         case 5:
            Explosion.getInstance().spawn(this.particles[index][0], this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / (this.frameCounts[(this.particles[index][4])] << 1), 3);
            break;
         case 6:
            Explosion.getInstance().spawn(this.particles[index][0], this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / (this.frameCounts[(this.particles[index][4])] << 1), 1);
            break;
      }
   }

   /**
    * Uses the same mapping, placed at the middle of the right edge, at x plus the image width.
    */
   private void emitRight(int index) {
      switch ((this.particles[index][4]) + 1) {
         case 0:
         case 1:
         case 2:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]], this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / (this.frameCounts[(this.particles[index][4])] << 1), 1);
            break;
         case 3:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]], this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / (this.frameCounts[(this.particles[index][4])] << 1), 2);
            break;
         case 4:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]], this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / (this.frameCounts[(this.particles[index][4])] << 1), 3);
            break;
         case 5:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]], this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / (this.frameCounts[(this.particles[index][4])] << 1), 3);
            break;
         case 6:
            Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][this.particles[index][3]], this.particles[index][1] + this.heights[(this.particles[index][4])][this.particles[index][3]] / (this.frameCounts[(this.particles[index][4])] << 1), 1);
            break;
      }
   }

   /**
    * Resolves one shot for this tick: first against its target, then against tiles, then it moves
    * the shot. A target hit spawns an effect on the side facing the direction of travel, damages
    * the target, marks the shot inactive and returns at once, so the shot neither moves nor tests
    * tiles on that tick.
    */
   private void handleCollision(int index, TileMap tileMap, Tank tank, Enemy[] enemies) {
      // Target 1 means the enemies and target 2 the tank; any other value goes straight to the
      // tile test.
      switch (this.particles[index][5]) {
         case 1:
            // Only the first overlapping enemy is hit; null enemies and enemies in state 9 are
            // skipped. The shot box is its position, its image width and one frame's height. Enemy
            // coordinates get the map offset added, while the tank box below does not.
            for (int i = 0; i < enemies.length; i++) {
               if (enemies[i] != null && this.particles[index][3] != 4 && enemies[i].getState() != 9 && Collision.overlaps(this.particles[index][0], this.particles[index][1], this.widths[(this.particles[index][4])][this.particles[index][3]], this.heights[(this.particles[index][4])][this.particles[index][3]] / this.frameCounts[this.particles[index][4]],
                  enemies[i].x + enemies[i].offsetX + tileMap.getOffsetX(), enemies[i].y + enemies[i].offsetY + tileMap.getOffsetY(), enemies[i].width, enemies[i].height)) {
                  switch (this.particles[index][3]) {
                     case 0:
                        this.emitTop(index);
                        break;
                     case 1:
                        this.emitBottom(index);
                        break;
                     case 2:
                        this.emitLeft(index);
                        break;
                     case 3:
                        this.emitRight(index);
                        break;
                  }
                  enemies[i].takeHit(tileMap);
                  // Setting direction 4 stops movement, drawing and further hits; update frees the
                  // slot once it reaches the head.
                  this.particles[index][3] = 4;
                  return;
               }
            }
            break;
         case 2:
            // The tank box is its x and y plus hitboxX and hitboxY, with the tank's hitbox size.
            if (Collision.overlaps(this.particles[index][0], this.particles[index][1], this.widths[(this.particles[index][4])][this.particles[index][3]], this.heights[(this.particles[index][4])][this.particles[index][3]] / this.frameCounts[this.particles[index][4]], tank.posX + tank.hitboxX, tank.posY + tank.hitboxY, tank.hitboxW, tank.hitboxH)) {
               switch (this.particles[index][3]) {
                  case 0:
                     this.emitTop(index);
                     break;
                  case 1:
                     this.emitBottom(index);
                     break;
                  case 2:
                     this.emitLeft(index);
                     break;
                  case 3:
                     this.emitRight(index);
                     break;
               }
               tank.takeDamage();
               this.particles[index][3] = 4;
               return;
            }
            break;
      }
      // Tile test on the leading edge: two corners are probed, and a tile of type 1 at either one
      // stops the shot and is damaged through hitTile.
      switch (this.particles[index][3]) {
         case 0:
            // Upward shot: probe the top-left and top-right corners.
            this.leftBlocked = tileMap.tileTypeAt(this.particles[index][0], this.particles[index][1]) == 1;
            this.rightBlocked = tileMap.tileTypeAt(this.particles[index][0] + this.widths[(this.particles[index][4])][0], this.particles[index][1]) == 1;
            if (this.leftBlocked) {
               this.prevRow = tileMap.rowAt(this.particles[index][1]);
               this.prevCol = tileMap.colAt(this.particles[index][0]);
               tileMap.hitTile(this.prevRow, this.prevCol);
               // The effect is centred on the shot's width, 32 below the y that snapRowY returns
               // for the top edge.
               Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][0] / 2, tileMap.snapRowY(this.particles[index][1]) + 32, 3);
            }
            if (this.rightBlocked) {
               this.nextRow = tileMap.rowAt(this.particles[index][1]);
               this.nextCol = tileMap.colAt(this.particles[index][0] + this.widths[(this.particles[index][4])][0]);
               // When both corners fall in the same cell, that cell is hit only once. If the first
               // probe found nothing, prevRow is still -1, so this test always passes.
               if (this.prevRow != this.nextRow || this.prevCol != this.nextCol) {
                  tileMap.hitTile(this.nextRow, this.nextCol);
                  Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][0] / 2, tileMap.snapRowY(this.particles[index][1]) + 32, 3);
               }
            }
            // The path is clear: move up by the speed and follow the map scroll by adding the
            // shift. Example: y 100, speed 6 and shift 0 give 94.
            if (!this.leftBlocked && !this.rightBlocked) {
               this.particles[index][0] += tileMap.getShiftX();
               this.particles[index][1] = (short) (this.particles[index][1] - this.particles[index][2] + tileMap.getShiftY());
            } else {
               // A blocked shot stops where it is and becomes inactive.
               this.particles[index][3] = 4;
            }
            break;
         case 1:
            // Downward shot: the probes sit on one frame's bottom edge, at y plus the height
            // divided by the frame count.
            this.leftBlocked = tileMap.tileTypeAt(this.particles[index][0], this.particles[index][1] + this.heights[(this.particles[index][4])][1] / this.frameCounts[this.particles[index][4]]) == 1;
            this.rightBlocked = tileMap.tileTypeAt(this.particles[index][0] + this.widths[(this.particles[index][4])][1], this.particles[index][1] + this.heights[(this.particles[index][4])][1] / this.frameCounts[this.particles[index][4]]) == 1;
            if (this.leftBlocked) {
               this.prevRow = tileMap.rowAt(this.particles[index][1] + this.heights[(this.particles[index][4])][1] / this.frameCounts[this.particles[index][4]]);
               this.prevCol = tileMap.colAt(this.particles[index][0]);
               tileMap.hitTile(this.prevRow, this.prevCol);
               // Unlike the upward case, the effect sits at the snapped row y with no added
               // offset.
               Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][1] / 2, tileMap.snapRowY(this.particles[index][1] + this.heights[(this.particles[index][4])][1] / this.frameCounts[this.particles[index][4]]), 3);
            }
            if (this.rightBlocked) {
               this.nextRow = tileMap.rowAt(this.particles[index][1] + this.heights[(this.particles[index][4])][1] / this.frameCounts[this.particles[index][4]]);
               this.nextCol = tileMap.colAt(this.particles[index][0] + this.widths[(this.particles[index][4])][1]);
               if (this.prevRow != this.nextRow || this.prevCol != this.nextCol) {
                  tileMap.hitTile(this.nextRow, this.nextCol);
                  Explosion.getInstance().spawn(this.particles[index][0] + this.widths[(this.particles[index][4])][1] / 2, tileMap.snapRowY(this.particles[index][1] + this.heights[(this.particles[index][4])][1] / this.frameCounts[this.particles[index][4]]), 3);
               }
            }
            // Move down by the speed plus the scroll shift.
            if (!this.leftBlocked && !this.rightBlocked) {
               this.particles[index][0] += tileMap.getShiftX();
               this.particles[index][1] =
                  (short) (this.particles[index][1] + this.particles[index][2] + tileMap.getShiftY());
            } else {
               this.particles[index][3] = 4;
            }
            break;
         case 2:
            // Leftward shot: probe the top-left and bottom-left corners of one frame.
            this.leftBlocked = tileMap.tileTypeAt(this.particles[index][0], this.particles[index][1]) == 1;
            this.rightBlocked = tileMap.tileTypeAt(this.particles[index][0], this.particles[index][1] + this.heights[(this.particles[index][4])][2] / this.frameCounts[this.particles[index][4]]) == 1;
            if (this.leftBlocked) {
               this.prevRow = tileMap.rowAt(this.particles[index][1]);
               this.prevCol = tileMap.colAt(this.particles[index][0]);
               tileMap.hitTile(this.prevRow, this.prevCol);
               // The effect is 32 to the right of the snapped column x, at half a frame's height.
               Explosion.getInstance().spawn(tileMap.snapColX(this.particles[index][0]) + 32, this.particles[index][1] + this.heights[(this.particles[index][4])][2] / (2 * this.frameCounts[this.particles[index][4]]), 3);
            }
            if (this.rightBlocked) {
               this.nextRow = tileMap.rowAt(this.particles[index][1] + this.heights[(this.particles[index][4])][2] / this.frameCounts[this.particles[index][4]]);
               this.nextCol = tileMap.colAt(this.particles[index][0]);
               if (this.prevRow != this.nextRow || this.prevCol != this.nextCol) {
                  tileMap.hitTile(this.nextRow, this.nextCol);
                  Explosion.getInstance().spawn(tileMap.snapColX(this.particles[index][0]) + 32, this.particles[index][1] + this.heights[(this.particles[index][4])][2] / (2 * this.frameCounts[this.particles[index][4]]), 3);
               }
            }
            if (!this.leftBlocked && !this.rightBlocked) {
               // Move left by the speed plus the shift; the result is narrowed back to short, so
               // positions must stay within the short range.
               this.particles[index][0] = (short) (this.particles[index][0] - this.particles[index][2] + tileMap.getShiftX());
               this.particles[index][1] += tileMap.getShiftY();
            } else {
               this.particles[index][3] = 4;
            }
            break;
         case 3:
            // Rightward shot: probe the top-right and bottom-right corners, at x plus the image
            // width.
            this.leftBlocked = tileMap.tileTypeAt(this.particles[index][0] + this.widths[(this.particles[index][4])][3], this.particles[index][1]) == 1;
            this.rightBlocked = tileMap.tileTypeAt(this.particles[index][0] + this.widths[(this.particles[index][4])][3], this.particles[index][1] + this.heights[(this.particles[index][4])][3] / this.frameCounts[this.particles[index][4]]) == 1;
            if (this.leftBlocked) {
               this.prevRow = tileMap.rowAt(this.particles[index][1]);
               this.prevCol = tileMap.colAt(this.particles[index][0] + this.widths[(this.particles[index][4])][3]);
               tileMap.hitTile(this.prevRow, this.prevCol);
               // The effect sits at the snapped column x of the right edge, with no added offset,
               // at half a frame's height.
               Explosion.getInstance().spawn(tileMap.snapColX(this.particles[index][0] + this.widths[(this.particles[index][4])][3]), this.particles[index][1] + this.heights[(this.particles[index][4])][3] / (2 * this.frameCounts[this.particles[index][4]]), 3);
            }
            if (this.rightBlocked) {
               this.nextRow = tileMap.rowAt(this.particles[index][1] + this.heights[(this.particles[index][4])][3] / this.frameCounts[this.particles[index][4]]);
               this.nextCol = tileMap.colAt(this.particles[index][0] + this.widths[(this.particles[index][4])][3]);
               if (this.prevRow != this.nextRow || this.prevCol != this.nextCol) {
                  tileMap.hitTile(this.nextRow, this.nextCol);
                  Explosion.getInstance().spawn(tileMap.snapColX(this.particles[index][0] + this.widths[(this.particles[index][4])][3]), this.particles[index][1] + this.heights[(this.particles[index][4])][3] / (2 * this.frameCounts[this.particles[index][4]]), 3);
               }
            }
            if (!this.leftBlocked && !this.rightBlocked) {
               this.particles[index][0] = (short) (this.particles[index][0] + this.particles[index][2] + tileMap.getShiftX());
               this.particles[index][1] += tileMap.getShiftY();
            } else {
               this.particles[index][3] = 4;
            }
            break;
      }
      // Clear the cell scratch so the next shot's duplicate test cannot match a cell from this
      // one. The early returns above run before any of these are set, so those values are still
      // -1.
      this.prevRow = -1;
      this.prevCol = -1;
      this.nextRow = -1;
      this.nextCol = -1;
   }

   /**
    * Queues a shot and returns true, or returns false without any change when the ring already
    * holds 19 slots. x and y give the shot's centre. direction (1 up, 2 down, 3 left, 4 right) and
    * kind are 1-based and stored 0-based. target 1 aims at enemies and 2 at the tank.
    */
   public final boolean addParticle(int x, int y, int speed, int direction, int kind, int target) {
      if ((this.tail + 1) % this.capacity == this.head) {
         return false;
      }
      try {
         // Images of a kind are loaded lazily on its first shot
         if (this.frames[kind - 1][0] == null) {
            for (int frameNo = 0; frameNo < this.frames[kind - 1].length; frameNo++) {
               this.frames[kind - 1][frameNo] = Image.createImage(new StringBuffer("/fire/").append(kind).append("-")
                  .append(frameNo + 1).append(".png").toString());
               this.widths[kind - 1][frameNo] =
                  this.frames[kind - 1][frameNo].getWidth();
               this.heights[kind - 1][frameNo] =
                  this.frames[kind - 1][frameNo].getHeight();
            }
         }
      } catch (Exception ex) {
         // A load failure is printed and the shot is still queued, using whatever sizes were
         // stored for that kind, which is zero for images never read.
         ex.printStackTrace();
      }
      // Convert the centre to the top-left corner of one frame. Example: width 16, height 24 with
      // 2 frames, x 100 and y 50 give x 92 and y 50 - (12 >> 1) = 44.
      this.particles[this.tail][0] = (short) (x - (this.widths[(kind - 1)][(direction - 1)] >> 1));
      this.particles[this.tail][1] = (short) (y - (this.heights[(kind - 1)][(direction - 1)] / this.frameCounts[(kind - 1)] >> 1));
      this.particles[this.tail][2] = (short) speed;
      this.particles[this.tail][3] = (short) (direction - 1);
      this.particles[this.tail][4] = (short) (kind - 1);
      this.particles[this.tail][5] = (short) target;
      // Advance tail with wrap-around; with capacity 20, slot 19 wraps to 0.
      this.tail = (short) ((this.tail + 1) % this.capacity);
      this.count++;
      return true;
   }

   /**
    * The ring is empty when head meets tail; the full test in addParticle keeps a full ring from
    * ever reaching this state.
    */
   private boolean isEmpty() {
      if (this.head == this.tail) {
         return true;
      }
      return false;
   }
}
