/*
 * Models the player's tank. init loads its images and base stats. Then each tick, move turns a key
 * bitmask into a direction, may fire a shell through FireEffect and steps the position, and
 * restorePosition can undo that step after a collision. updateTrail keeps three track marks in map
 * coordinates, which paintTrack draws shifted onto the screen. takeDamage and applyPickup change
 * hp, weapon, fire delay and the freeze state. Directions 1 to 4 move, adding 4 gives the matching
 * idle facing, and 9 is dead; the hit-flash and freeze timers advance in paint, so they count
 * drawn frames.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tank {
    //图片
    private Image sprite;

    /**
     * Speed handed to FireEffect for each shell: 12 after init, 20 after a rifle pickup, 16 after
     * a big pickup.
     */
    private int shellSpeed;
    /**
     * animFrame grows on each paint that draws, and its parity picks one of two sprite columns; hp
     * starts at 2 and takeDamage removes one per hit.
     */
    private int animFrame, hp;
    /**
     * Saved at the start of move so restorePosition can undo that move's step.
     */
    private int prevX;
    private int prevY;
    private int weaponType;
    /**
     * While frozen, takeDamage ignores hits and paint blinks the tank; set by pickup 18.
     */
    private boolean frozen;
    private int freezeTimer;
    private boolean hitFlash;
    private int hitFlashTimer;
    private Image statusImage;
    private Image hpBarImage;

    /**
     * Loaded once when the class initializes; a failed load is only printed and leaves the image
     * null.
     */
    public static Image horizontalTrack;
    public static Image verticalTrack;
    static {
        try {
            horizontalTrack = Image.createImage("/tank/lunying1.png");
            verticalTrack = Image.createImage("/tank/lunying2.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 每个数组的元素的定义如下：
    // [0]->轮痕线的起始X坐标偏移量
    // [1]->轮痕线的起始Y坐标偏移量
    // [2]->轮痕线的朝向
    private int[][] segments = new int[3][3];


    /**
     * The sprite sheet holds one row per facing (up, down, left, right), each height tall, with
     * two columns each width wide. The clip is set to the tank's rectangle, and the sheet is
     * shifted so the wanted cell lands on posX,posY. For example, LEFT with an odd animFrame draws
     * at (posX-32, posY-64), showing column 1 of row 2.
     */
    public final void paint(Graphics g){
        if (hitFlash){
            // 以2的间隔闪烁
            hitFlashTimer++;
            // Starting from 0, the counter runs 1 to 6: odd counts skip drawing and even ones
            // draw. The >=5 test is first reached at 6, which ends the flash.
            if (hitFlashTimer % 2 != 0){
                return;
            }
            if (hitFlashTimer >= 5){
                // 恢复正常显示，并准备下一次闪烁
                hitFlashTimer = 0;
                hitFlash = false;
            }
        }

        // From 100 the timer runs down to -2. Odd values skip drawing, including -1, because -1 %
        // 2 is -1 in Java. At -2 the timer resets and the freeze ends, so a freeze lasts 102
        // paints.
        if (frozen){
            // 以2的间隔闪烁
            freezeTimer--;
            if (freezeTimer % 2 != 0){
                return;
            }
            if (freezeTimer < 0){
                // 恢复正常显示
                freezeTimer = 0;
                frozen = false;
            }
        }

        // Counts only paints that actually draw, since the blinking branches return earlier.
        animFrame++;
        switch (direction){
            case UP:
                g.setClip(posX, posY, width, height);
                g.drawImage(sprite, posX - width*(animFrame % 2), posY, 0);
                break;
            case DOWN:
                g.setClip(posX,posY,width,height);
                g.drawImage(sprite,posX - width*(animFrame % 2),posY - height,0);
                break;
            case LEFT:
                g.setClip(posX,posY,width,height);
                g.drawImage(sprite,posX - width*(animFrame % 2),posY - height*2,0);
                break;
            case RIGHT:
                g.setClip(posX,posY,width,height);
                g.drawImage(sprite,posX - width*(animFrame % 2),posY - height*3,0);
                break;
            // Idle facings always show column 0, so a stopped tank does not animate.
            case UPIDLE:
                g.setClip(posX,posY,width,height);
                g.drawImage(sprite,posX,posY,0);
                break;
            case DOWNIDLE:
                g.setClip(posX,posY,width,height);
                g.drawImage(sprite,posX,posY - height,0);
                break;
            case LEFTIDLE:
                g.setClip(posX,posY,width,height);
                g.drawImage(sprite,posX,posY - height*2,0);
                break;
            case RIGHTIDLE:
                g.setClip(posX,posY,width,height);
                g.drawImage(sprite,posX,posY - height*3,0);
                break;
            // DEAD, and any value outside 1 to 8, draws nothing.
            default:
                //此时坦克被摧毁了
                break;
        }

    }
    /**
     * Segments hold positions with the map offset included, and translateX and translateY move
     * them onto the screen. Each mark is clipped to a 32x2 or 2x32 strip, and the track image is
     * shifted by 0, 2 or 4 pixels, so the three segments show different strips of the same image.
     * For example, segment 1 moving up draws from y-2 and exposes the image's second pixel row.
     */
    public final void paintTrack(Graphics g,int translateX,int translateY){
        //遍历轮痕数组循环绘制轮痕
        for (int i = 0 ; i < segments.length; i++){
            // A direction of 0 (the array default before any updateTrail), an idle facing or DEAD
            // matches no case, so that mark is not drawn.
            switch (segments[i][2]){
                case UP:
                case DOWN:
                    switch (i){
                        case 0:
                            g.setClip(segments[0][0] + translateX, segments[0][1]+translateY, 32, 2);
                            g.drawImage(horizontalTrack, segments[0][0] + translateX, segments[0][1]+translateY, 0);
                            break;
                        case 1:
                            g.setClip(segments[1][0] + translateX, segments[1][1]+translateY, 32, 2);
                            g.drawImage(horizontalTrack, segments[1][0] + translateX, segments[1][1]-2+translateY, 0);
                            break;
                        case 2:
                            g.setClip(segments[2][0] + translateX, segments[2][1]+translateY, 32, 2);
                            g.drawImage(horizontalTrack, segments[2][0] + translateX, segments[2][1]-4+translateY, 0);
                            break;
                    }
                    break;
                case LEFT:
                case RIGHT:
                    switch (i){
                        case 0:
                            g.setClip(segments[0][0] + translateX, segments[0][1]+translateY, 2, 32);
                            // Left and right use shifts of -4, -2 and 0 for segments 0 to 2, the
                            // reverse of the up and down order.
                            g.drawImage(verticalTrack, segments[0][0]-4 + translateX, segments[0][1]+translateY, 0);
                            break;
                        case 1:
                            g.setClip(segments[1][0] + translateX, segments[1][1]+translateY, 2, 32);
                            g.drawImage(verticalTrack, segments[1][0]-2 + translateX, segments[1][1]+translateY, 0);
                            break;
                        case 2:
                            g.setClip(segments[2][0] + translateX, segments[2][1]+translateY, 2, 32);
                            g.drawImage(verticalTrack, segments[2][0] + translateX, segments[2][1]+translateY, 0);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Bits 0x1|0x2 mean up, 0x4|0x8 down, 0x10|0x20 left, 0x40|0x80 right and 0x100|0x200 fire.
     * The method returns true only when the position stepped this call.
     */
    public final boolean move(int keysPressed) {
        boolean moved;
        // 记录移动前的位置，以便碰撞后恢复
        prevX = posX;
        prevY = posY;
        moved = false;

        //方向键松开了
        if((keysPressed & 0xaa) == 0
                && direction < UPIDLE){
            //待机状态+4
            direction = direction + 4;
        }else {
            // Later tests overwrite earlier ones, so when several are held, right beats left, left
            // beats down and down beats up. An idle tank with no direction bits reaches this
            // branch, matches nothing and stays idle.
            if((keysPressed & 0x1) != 0||(keysPressed & 0x2) != 0){
                //转换向上行走状态
                direction = UP;
            }

            if((keysPressed & 0x4) != 0||(keysPressed & 0x8) != 0){
                //转换向下行走状态
                direction = DOWN;
            }

            if((keysPressed & 0x10) != 0||(keysPressed & 0x20) != 0){
                //转换向左行走状态
                direction = LEFT;
            }

            if((keysPressed & 0x40) != 0||(keysPressed & 0x80) != 0){
                //转换向右行走状态
                direction = RIGHT;
            }
        }

        // 坦克在移动的同时也可以进行攻击
        fireCooldown--;
        // fireCooldown drops on every move call, and a shot sets it back to fireDelay. With a
        // delay of 8, after a shot it counts 7 down to 0 and the eighth call can fire again.
        if (((keysPressed & 0x100) != 0
                || (keysPressed & 0x200) != 0)
                && fireCooldown <= 0) {
            // The shell starts at the middle of the facing edge; idle facings share the moving
            // cases, so a stopped tank fires the way it faces.
            switch (direction) {
                case UP:
                case UPIDLE:
                    // 一枚炮弹
                    FireEffect.getInstance().addParticle(posX + width / 2, posY,
                            shellSpeed, UP, weaponType,1);
                    break;
                case DOWN:
                case DOWNIDLE:
                    // 一枚炮弹
                    FireEffect.getInstance().addParticle(posX + width / 2, posY
                            + height, shellSpeed, DOWN, weaponType,1);
                    break;
                case LEFT:
                case LEFTIDLE:
                    // 一枚炮弹
                    FireEffect.getInstance().addParticle(posX, posY + height
                            / 2, shellSpeed, LEFT, weaponType,1);
                    break;
                case RIGHT:
                case RIGHTIDLE:
                    // 一枚炮弹
                    FireEffect.getInstance().addParticle(posX + width, posY
                            + height / 2, shellSpeed, RIGHT, weaponType,1);
                    break;
            }

            fireCooldown = fireDelay;
        }
        // 开向哪个方向，就向哪个方向移动
        switch (direction) {
            case UP:// 上
                moved = true;
                posY -= speed; // 向上移动
                break;
            case DOWN: // 下
                moved = true;
                posY += speed; // 向下移动
                break;
            case LEFT: // 左
                moved = true;
                posX -= speed; // 向左移动
                break;
            case RIGHT: // 右
                moved = true;
                posX += speed; // 向右移动
                break;
        }
        return moved;
    }

    /**
     * With fillTrail, all three marks are laid in a line behind the tank, spaced by speed. For
     * example, moving up at speed 4 puts them at posY+height plus 2, 6 and 10. Without it, marks
     * shift back one slot, the oldest is dropped and slot 0 gets the new mark. An idle facing
     * leaves positions as they are but stores the idle value, so paintTrack skips those marks.
     */
    public final void updateTrail(TileMap map, boolean fillTrail) {
        int[] trailSegment;
        if (fillTrail){
            //填充整个轮痕数组
            for (int i = 0; i < segments.length; i++){
                switch (direction){
                    case UP:
                        segments[i][0] = posX + map.getOffsetX();
                        segments[i][1] = posY + height + map.getOffsetY() + i * speed + 2;
                        break;
                    case DOWN:
                        segments[i][0] = posX + map.getOffsetX();
                        segments[i][1] = posY  +map.getOffsetY() - i * speed - 4;
                        break;
                    case LEFT:
                        segments[i][0] = posX + width + map.getOffsetX()+ i * speed + 2;
                        segments[i][1] =  posY + map.getOffsetY();
                        break;
                    case RIGHT:
                        segments[i][0] = posX +map.getOffsetX() - i * speed - 4;
                        segments[i][1] =  posY + map.getOffsetY();
                        break;
                }
                segments[i][2] = direction;
            }
        }else {
            //将轮痕数组倒数第二个元素复制给最后一个元素...以此类推
            for (int i = segments.length - 1; i > 0 ; i--){
                // Values are copied into each existing row instead of assigning row references, so
                // the three rows never become the same array.
                trailSegment = segments[i];
                for (int f = 0; f < trailSegment.length;f++){
                    trailSegment[f] = segments[i-1][f];
                }
            }
            //设置第一个轮痕的起始坐标
            switch (direction){
                case UP:
                    segments[0][0] = posX + map.getOffsetX();
                    segments[0][1] = posY + height - 2 + map.getOffsetY();
                    break;
                case DOWN:
                    segments[0][0] = posX + map.getOffsetX();
                    segments[0][1] = posY - 2 + map.getOffsetY();

                    break;
                case LEFT:
                    segments[0][0] = posX + width - 2 + map.getOffsetX();
                    segments[0][1] = posY + map.getOffsetY();
                    break;
                case RIGHT:
                    segments[0][0] = posX + map.getOffsetX();
                    segments[0][1] = posY + map.getOffsetY();
                    break;
            }
            segments[0][2] = direction;
        }
    }

    /**
     * Undoes the step of the latest move, using the position saved at its start.
     */
    public final void restorePosition() {
        posX = prevX;
        posY = prevY;
    }

    /**
     * With hp 2 from init, the second hit kills. DEAD then stops paint from drawing and move from
     * stepping, and the explosion is centered on the tank (width>>1 is 16).
     */
    public final void takeDamage() {
        // 如果处于无敌状态，则不受敌弹的伤害
        if (frozen) {
            return;
        }

        // 受击闪烁
        hitFlash = true;
        hp--;
        if (hp <= 0){
            // 死亡状态
            direction = DEAD;
            Explosion.getInstance().spawn(posX+ (width>>1), posY + (height>>1),2);
        }
    }

    /**
     * The state argument is ignored; this only sets the direction to UPIDLE.
     */
    public final void setIdle(int state) {
        direction = UPIDLE;
    }

    /**
     * Both arguments are ignored; the tank is always placed at (72, 157), which is 3 and 6 cells
     * of 24 pixels plus 13.
     */
    public final void resetPosition(int offsetX, int offsetY) {
        posX = 3 * 24;
        posY = 6 * 24 + 13;
    }

    public final int getHitboxW() {
        return hitboxW;
    }

    public final int getHitboxH() {
        return hitboxH;
    }

    public static final int UP = 1;
    public static final int DOWN =2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;
    public static final int UPIDLE = 5;
    public static final int DOWNIDLE = 6;
    public static final int LEFTIDLE = 7;
    public static final int RIGHTIDLE = 8;
    public static final int DEAD = 9;

    /**
     * Weapon types: init sets NORMAL, and pickups 16 and 17 set RIFLE and BIG.
     */
    public static final int NORMAL = 1;
    public static final int RIFLE = 2;
    public static final int BIG = 3;

    public final int getDirection() {
        return direction;
    }

    //图片宽高
    private int width,height;
    //速度
    private int speed;
    //碰撞体积的横向偏移
    public int hitboxX;
    //连续发弹之间的间隔
    private int fireDelay, fireCooldown;
    //位置
    public int posX,posY;
    //碰撞体积的纵向偏移
    public int hitboxY;

    //碰撞体积
    public int hitboxW, hitboxH;

    //朝向
    private int direction;


    /**
     * Pickups 16 and 17 switch weapon with delay 8, and repeating the same pickup lowers the delay
     * 8, 6, 4, never below 4. Tile 18 freezes for 100 paint ticks. Returns true when the tile
     * was a pickup.
     */
    public final boolean applyPickup(int tile){
        boolean used = false;
        switch (tile){
            case 16:
                //单调步枪
                if (weaponType != RIFLE){
                    weaponType = RIFLE;
                    fireDelay = 8;
                }else if (fireDelay == 8){
                    fireDelay = 6;
                }else if (fireDelay == 6){
                    fireDelay = 4;
                }
                // Set on every rifle pickup, also when the delay is already at 4 and nothing else
                // changes.
                shellSpeed = 20;
                used = true;
                break;
            case 17:
                //普通穿透
                if (weaponType != BIG){
                    weaponType = BIG;
                    fireDelay = 8;
                }else if (fireDelay == 8){
                    fireDelay = 6;
                }else if (fireDelay == 6){
                    fireDelay = 4;
                }
                shellSpeed = 16;
                used = true;
                break;
            case 18:
                //速冻
                frozen = true;
                // A second freeze pickup restarts the count at 100 instead of adding to it.
                freezeTimer = 100;
                used = true;
                break;
        }
        return used;
    }

    /**
     * x and y are ignored. statusImage is a strip of three icons, each a third of its width: big,
     * rifle, then freeze. Each clip picks one icon, and the image is drawn offset so that icon
     * appears there. With a 60-pixel strip, the icons land at x=10, 40 and 70, each 20 wide.
     */
    public final void paintStatus(Graphics g,int x,int y){
        if (weaponType == BIG){
            // 绘制有普通穿透图标
            g.setClip(10,50,statusImage.getWidth()/3,statusImage.getHeight());
            g.drawImage(statusImage,10,50,0);
        }else if (weaponType == RIFLE){
            g.setClip(20 + statusImage.getWidth()/3,50,statusImage.getWidth()/3,statusImage.getHeight());
            g.drawImage(statusImage,20,50,0);
        }

        // One HP image per remaining point, side by side from x=30 at y=70; the full-screen clip
        // is restored before each so earlier clipping cannot hide it.
        for (int i = 0;i < hp;i++){
            g.setClip(0,0,GameLoop.screenWidth,GameLoop.screenHeight);
            g.drawImage(hpBarImage,30+i*hpBarImage.getWidth(),70,0);
        }

        if (frozen){
            // 绘制速冻图标
            g.setClip(30 + 2*statusImage.getWidth()/3,50,statusImage.getWidth()/3,statusImage.getHeight());
            g.drawImage(statusImage,30,50,0);
        }
    }


    /**
     * The level argument is ignored: the sprite is always "/tank/1.png".
     */
    public final void init(int level){
        try {
            sprite = Image.createImage("/tank/" + 1 + ".png");
            statusImage = Image.createImage("/tank/zhuangtai.png");
            hpBarImage = Image.createImage("/tank/HP.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        direction = UP;
        //给定坦克宽高
        speed = 4;
        width = 32;
        height = 32;
        hitboxW = 30;
        hitboxH = 20;

        hitboxX = 1;
        hitboxY = 8;
        weaponType = NORMAL;
        hitFlash = false;

        // Two hits destroy the tank, since takeDamage removes one point each.
        hp = 2;

        //最初始时没有发射炮弹
        fireCooldown = 0;
        //发射延迟
        fireDelay = 8;

        //炮弹飞行速度
        shellSpeed = 12;
    }

}
