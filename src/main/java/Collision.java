/*
 * Rectangle overlap tests and tile-based movement correction for a top-down tank game. overlaps is
 * the shared primitive: the enemy-versus-enemy check uses it directly, and the tank-versus-enemy
 * checks use it after adding the map offset to the enemy or probe box. resolveTankMovement and
 * moveBody probe the two leading corners of a moving box with TileMap.tileTypeAt. When tile type 1
 * is found, they snap the box back beside the tile and nudge it 2 pixels sideways so it can slide
 * past a single blocking corner. The four-slot hits array is static scratch shared by those corner
 * probes.
 */
import java.util.Random;

/**
 * Utility class for handling tile and body collisions.
 */
public final class Collision {
	
    /**
     * One generator, created once by the static initializer below and reachable through this
     * public field.
     */
    public static Random random = null;
    /**
     * Corner slots: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. Each direction branch
     * writes only the two slots it then reads, so values left from an earlier call are never read.
     */
    private static int[] hits = new int[4]; //四个点
    
    static{
    	random = new Random(); //播种随机种子
    }

    /**
     * Only static members exist, so no instance is created.
     */
    private Collision() {
    }

    /**
     * 判断两个矩形是否相交.
     */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2,
            int y2, int w2, int h2) {
        // Edges are compared with >=, so boxes that only touch still count: x1 = 0, w1 = 10 and x2
        // = 10 gives 10 >= 10 on that axis. Both axes must pass.
        return (x1 + w1) >= x2 && (x2 + w2) >= x1 && (y1 + h1) >= y2
                && (y2 + h2) >= y1;
    }

    /**
     * 判断是否和敌人碰撞
     */
    public static boolean overlapsAnyTank(int x, int y, int w, int h,
            TileMap tileMap, Enemy[] enemies, Tank tank) {
    	// Enemies in state 9 are skipped; the probe box is w x h at x and y.
    	for(int i = 0; i < enemies.length; i++){
    		// Null slots are skipped, and the loop returns at the first hit. Enemy boxes are
    		// compared with the raw probe box, while the tank test below shifts the probe by the
    		// map offset, so x and y are taken in the enemies' frame.
    		if (enemies[i] != null
    				&& enemies[i].getState() != 9
    			 	&& overlaps(enemies[i].x + enemies[i].offsetX, enemies[i].y + enemies[i].offsetY, enemies[i].width, enemies[i].height,
                        x, y, w, h))
    			return true;
    	}

        // The tank box is offset by hitboxX and hitboxY, and compared with the probe box shifted by
        // the map offset.
        if (overlaps(tank.posX + tank.hitboxX,
        		tank.posY + tank.hitboxY, tank.hitboxW, tank.hitboxH,
        		tileMap.getOffsetX() + x, tileMap.getOffsetY() + y, w, h)) {
            return true;
        }

        return false;
    }

    /**
     * 判断两个敌人是否互相碰撞.
     */
    public static void separateBodies(Enemy e1, Enemy e2) {
        // Both boxes are built the same way from x/y plus offsetX/offsetY, so no map offset is
        // needed. Both positions are restored before either body gets a new random heading.
        if (overlaps(e1.x + e1.offsetX, e1.y + e1.offsetY, e1.width, e1.height,
                e2.x + e2.offsetX, e2.y + e2.offsetY, e2.width, e2.height)) {
            // Reset their movement
        	e1.restorePosition();
            e2.restorePosition();
            e1.randomizeDirection();
            e2.randomizeDirection();
        }
    }


    /**
     * On contact both sides step back; the enemy fires only when the current millis modulo 3
     * equals 2, about a third of the time, then halts.
     */
    public static void resolveTankHit(Tank tank, Enemy e,
            TileMap tileMap) {
        // The enemy box is shifted by the map offset into the tank's frame, the same shift
        // overlapsAnyTank applies to its probe box.
        if (overlaps(tank.posX + tank.hitboxX,
        		tank.posY + tank.hitboxY, tank.hitboxW, tank.hitboxH,
        		tileMap.getOffsetX() + e.x + e.offsetX, tileMap.getOffsetY() + e.y + e.offsetY,
        		e.width, e.height)) {
        	e.restorePosition();
        	tank.restorePosition();
        	if(System.currentTimeMillis() % 3 > 1){
        		e.fire(tileMap);
        	}
        	// halt runs on every contact, whether or not fire was called.
        	e.halt();
        }
    }

    /**
     * 移动坦克前判断是否会碰到方块,让四个相点分别和方块碰撞
     */
    public static void resolveTankMovement(TileMap tileMap, Tank tank) {
        // Only the two corners on the leading edge are probed. If both are on type 1, the box
        // snaps flush against the tile. If one is blocked, the box snaps and shifts 2 pixels
        // toward the free corner. Whenever a corner is free, its tile type goes to applyPickup,
        // and a true result makes hitTile act on that corner's row and column. Any other direction
        // value leaves the tank unchanged.
        switch (tank.getDirection()) {
        case Tank.UP: // 向上运动
            hits[0] = tileMap.tileTypeAt(tank.posX + tank.hitboxX,
            		tank.posY + tank.hitboxY);
            hits[1] = tileMap.tileTypeAt(tank.posX + tank.hitboxX + tank.hitboxW,
            		tank.posY + tank.hitboxY);
            // With both top corners blocked, the hitbox top lands one pixel below the snapped row
            // plus 32: snapRowY 64 and hitboxY 4 give posY = 64 + 32 - 4 + 1 = 93, so the hitbox
            // top is at 97.
            if ( hits[0] == 1 && hits[1] == 1) {    //同时有两个点碰撞，调整坦克的位置
                // 获取第一个点的碰撞的方块的y坐标 + 方块的大小 - 坦克大小 + 1
            	tank.posY = tileMap.snapRowY(tank.posY + tank.hitboxY) + 32
            			- tank.hitboxY + 1;
            } else {
                // hitTile's row and column are computed before posY is snapped, so they still name
                // the tile under the free corner that was probed.
                if (hits[0] == 1) {
                	// applyPickup is tested on the corner tile types and may trigger hitTile on that
                	// tile; which corner tile is hit depends on the branch.
                	if(tank.applyPickup(hits[1])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY),
                                tileMap.colAt(tank.posX + tank.hitboxX + tank.hitboxW));
                	}
                    tank.posY = tileMap.snapRowY(tank.posY + tank.hitboxY) + 32
                	            - tank.hitboxY + 1;
                    // The shift goes toward the free top-right corner, so a tank only partly under
                    // a block works its way past it over successive moves.
                    tank.posX = tank.posX + 2; // right
                } else if (hits[1] == 1) {
                	if(tank.applyPickup(hits[0])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY),
                                tileMap.colAt(tank.posX + tank.hitboxX));
                	}
                    tank.posY = tileMap.snapRowY(tank.posY + tank.hitboxY) + 32
                				- tank.hitboxY + 1;
                    tank.posX = tank.posX - 2; // left
                } else {    //没有碰撞
                	// With neither corner blocked, the position is left as moved; the right
                	// corner's type is tested first, then the left.
                	if(tank.applyPickup(hits[1])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY),
                                tileMap.colAt(tank.posX + tank.hitboxX + tank.hitboxW));
                	}
                    if(tank.applyPickup(hits[0])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY),
                                tileMap.colAt(tank.posX + tank.hitboxX));
                	}
                }
            }
            break;
        case Tank.DOWN: // 向下运动
            hits[2] = tileMap.tileTypeAt(tank.posX + tank.hitboxX,
            		tank.posY + tank.hitboxY + tank.hitboxH);
            hits[3] = tileMap.tileTypeAt(tank.posX + tank.hitboxX + tank.hitboxW,
            		tank.posY + tank.hitboxY + tank.hitboxH);
            if ( hits[2] == 1 && hits[3] == 1) {
            	// The bottom edge is placed one pixel above the snapped row: snapRowY 128, hitboxY
            	// 4 and hitboxH 24 give posY = 99 and a bottom edge at 127.
            	tank.posY = tileMap.snapRowY(tank.posY + tank.hitboxY + tank.hitboxH)
            			- tank.hitboxY - tank.hitboxH - 1;
            } else {
                if (hits[2] == 1) {
                	if(tank.applyPickup(hits[3])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY + tank.hitboxH),
                                tileMap.colAt(tank.posX + tank.hitboxX + tank.hitboxW));
                	}
                    tank.posY = tileMap.snapRowY(tank.posY + tank.hitboxY + tank.hitboxH)
                    			- tank.hitboxY - tank.hitboxH - 1;
                    tank.posX = tank.posX + 2; // right
                } else if (hits[3] == 1) {
                	if(tank.applyPickup(hits[2])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY + tank.hitboxH),
                                tileMap.colAt(tank.posX + tank.hitboxX));
                	}
                    tank.posY = tileMap.snapRowY(tank.posY + tank.hitboxY + tank.hitboxH)
                    			- tank.hitboxY - tank.hitboxH - 1;
                    tank.posX = tank.posX - 2; // left
                } else { //没有碰撞
                	// These calls are repeated below; if applyPickup has side effects they run more than
                	// once per move.
                	tank.applyPickup(hits[2]);
                	tank.applyPickup(hits[3]);
                	if(tank.applyPickup(hits[3])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY + tank.hitboxH),
                                tileMap.colAt(tank.posX + tank.hitboxX + tank.hitboxW));
                		
                	}
                    if(tank.applyPickup(hits[2])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY + tank.hitboxH),
                                tileMap.colAt(tank.posX + tank.hitboxX));
                	}
                }
            }
            break;
        case Tank.LEFT: // 向左运动
            hits[0] = tileMap.tileTypeAt(tank.posX + tank.hitboxX,
            		tank.posY + tank.hitboxY);
            hits[2] = tileMap.tileTypeAt(tank.posX + tank.hitboxX,
            		tank.posY + tank.hitboxY + tank.hitboxH);
            if (hits[0] == 1 && hits[2] == 1) {
            	// The hitbox left edge goes one pixel past the snapped column plus 32: snapColX 32
            	// and hitboxX 3 give posX = 32 + 32 - 3 + 1 = 62, so the left edge is at 65.
            	tank.posX = tileMap.snapColX(tank.posX + tank.hitboxX)
            			    + 32 - tank.hitboxX + 1;
            } else {
                if (hits[0] == 1) {
                	if(tank.applyPickup(hits[2])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY + tank.hitboxH),
                                tileMap.colAt(tank.posX + tank.hitboxX));
                	}
                    tank.posX = tileMap.snapColX(tank.posX + tank.hitboxX)
                    			+ 32 - tank.hitboxX + 1;
                    // A blocked top-left corner pushes the tank down toward the free bottom-left
                    // corner; the mirrored case below pushes it up.
                    tank.posY = tank.posY + 2; // down
                } else if (hits[2] == 1) {
                	if(tank.applyPickup(hits[0])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY),
                                tileMap.colAt(tank.posX + tank.hitboxX));
                	}
                    tank.posX = tileMap.snapColX(tank.posX + tank.hitboxX) 
                    			+ 32 - tank.hitboxX + 1;
                    tank.posY = tank.posY - 2; // up
                } else {
                	if(tank.applyPickup(hits[0])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY),
                                tileMap.colAt(tank.posX + tank.hitboxX));
                	}
                    if(tank.applyPickup(hits[2])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY + tank.hitboxH),
                                tileMap.colAt(tank.posX + tank.hitboxX));
                	}
                }
            }
            break;
        case Tank.RIGHT: // 向右运动
            hits[1] = tileMap.tileTypeAt(tank.posX + tank.hitboxX + tank.hitboxW,
            		tank.posY + tank.hitboxY);
            hits[3] = tileMap.tileTypeAt(tank.posX + tank.hitboxX + tank.hitboxW,
            		tank.posY + tank.hitboxY + tank.hitboxH);
            if ( hits[1] == 1 && hits[3] == 1) {
            	// The right edge ends one pixel before the snapped column: snapColX 96, hitboxX 3
            	// and hitboxW 26 give posX = 66 and a right edge at 95.
            	tank.posX = tileMap.snapColX(tank.posX + tank.hitboxX + tank.hitboxW)
            			    - tank.hitboxX - tank.hitboxW - 1;
            } else {
                if (hits[1] == 1) {
                	if(tank.applyPickup(hits[3])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY + tank.hitboxH),
                                tileMap.colAt(tank.posX + tank.hitboxX + tank.hitboxW));
                	}
                    tank.posX = tileMap.snapColX(tank.posX + tank.hitboxX + tank.hitboxW)
                    			- tank.hitboxX - tank.hitboxW - 1;
                    tank.posY = tank.posY + 2; // down
                } else if (hits[3] == 1) {
                	if(tank.applyPickup(hits[1])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY),
                                tileMap.colAt(tank.posX + tank.hitboxX + tank.hitboxW));
                	}
                    tank.posX = tileMap.snapColX(tank.posX + tank.hitboxX + tank.hitboxW) 
                    			- tank.hitboxX - tank.hitboxW - 1;
                    tank.posY = tank.posY - 2; // up
                } else {
                	tank.applyPickup(hits[1]);
                	tank.applyPickup(hits[3]);
                	if(tank.applyPickup(hits[1])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY),
                                tileMap.colAt(tank.posX + tank.hitboxX + tank.hitboxW));
                	}
                    if(tank.applyPickup(hits[3])){
                        tileMap.hitTile(tileMap.rowAt(tank.posY + tank.hitboxY + tank.hitboxH),
                                tileMap.colAt(tank.posX + tank.hitboxX + tank.hitboxW));
                	}
                }
            }
            break;
        }
    }

    /**
     * 根据敌人的运动方向移动他们
     */
    public static boolean moveBody(TileMap tileMap, Enemy e) {
        // True only when a blocked corner moved the enemy; free moves and states other than 1 to 4
        // return false.
        boolean changed = false;
        // Enemy positions are kept relative to the map offset. Adding it here puts them in
        // tileTypeAt's frame, and the subtraction at the end undoes it, so the two must stay
        // paired with no return between them.
        e.x += tileMap.getOffsetX();
        e.y += tileMap.getOffsetY();
        switch (e.getState()) {
        // The per-state probes and snaps mirror resolveTankMovement, using offsetX/offsetY and
        // width/height in place of the tank's hitbox fields, with no applyPickup or hitTile calls.
        case 1: // 向上走,判断有没有碰撞
            hits[0] = tileMap.tileTypeAt(e.x + e.offsetX,
            		e.y + e.offsetY);
            hits[1] = tileMap.tileTypeAt(e.x + e.offsetX + e.width,
            		e.y + e.offsetY);
            if (hits[0] == 1 && hits[1] == 1) {
            	e.y = tileMap.snapRowY(e.y + e.offsetY) + 32 - e.offsetY + 1;
            	changed = true;
            } else {
                if (hits[0] == 1) {
                	e.y = tileMap.snapRowY(e.y + e.offsetY) 
                			+ 32 - e.offsetY + 1;
                    e.x = e.x + 2; // right
                    changed = true;
                } else if (hits[1] == 1) {
                	e.y = tileMap.snapRowY(e.y + e.offsetY) + 32 - e.offsetY + 1;
                    e.x = e.x - 2; // left
                    changed = true;
                }
            }
            break;
        case 2: // 向下走
            hits[2] = tileMap.tileTypeAt(e.x + e.offsetX,
            		e.y + e.offsetY + e.height);
            hits[3] = tileMap.tileTypeAt(e.x + e.offsetX + e.width,
            		e.y + e.offsetY + e.height);
            if (hits[2] == 1 && hits[3] == 1) {
            	e.y = tileMap.snapRowY(e.y + e.offsetY + e.height) 
            			- e.offsetY - e.height - 1;
            	changed = true;
            } else {
                if (hits[2] == 1) {
                	e.y = tileMap.snapRowY(e.y + e.offsetY + e.height) 
                			- e.offsetY - e.height - 1;
                    e.x = e.x + 2; // right
                    changed = true;
                } else if (hits[3] == 1) {
                	e.y = tileMap.snapRowY(e.y + e.offsetY + e.height) 
                			- e.offsetY - e.height - 1;
                	e.x = e.x - 2; // left
                    changed = true;
                }
            }
            break;
        case 3: // 向左走
            hits[0] = tileMap.tileTypeAt(e.x + e.offsetX,
            		e.y + e.offsetY);
            hits[2] = tileMap.tileTypeAt(e.x + e.offsetX,
            		e.y + e.offsetY + e.height);
            if ( hits[0] == 1 && hits[2] == 1) {
            	e.x = tileMap.snapColX(e.x + e.offsetX) + 32 - e.offsetX + 1;
            	changed = true;
            } else {
                if (hits[0] == 1) {
                	e.x = tileMap.snapColX(e.x + e.offsetX) + 32 - e.offsetX + 1;
                	e.y = e.y + 2; // down
                    changed = true;
                } else if (hits[2] == 1) {
                	e.x = tileMap.snapColX(e.x + e.offsetX) + 32 - e.offsetX + 1;
                	e.y = e.y - 2; // up
                    changed = true;
                }
            }
            break;
        case 4: // 向右走
            hits[1] = tileMap.tileTypeAt(e.x + e.offsetX + e.width,
            		e.y + e.offsetY);
            hits[3] = tileMap.tileTypeAt(e.x + e.offsetX + e.width,
            		e.y + e.offsetY + e.height);
            if (hits[1] == 1 && hits[3] == 1) {
            	e.x = tileMap.snapColX(e.x + e.offsetX + e.width)
            			- e.offsetX - e.width - 1;
            	changed = true;
            } else {
                if (hits[1]== 1) {
                	e.x = tileMap.snapColX(e.x + e.offsetX + e.width)
                			- e.offsetX - e.width - 1;
                	e.y = e.y + 2; // down
                    changed = true;
                } else if (hits[3] == 1) {
                	e.x = tileMap.snapColX(e.x + e.offsetX + e.width)
                			- e.offsetX - e.width - 1;
                	e.y = e.y - 2; // up
                    changed = true;
                }
            }
            break;
        }
        e.x -= tileMap.getOffsetX();
        e.y -= tileMap.getOffsetY();
        return changed;
    }

}
