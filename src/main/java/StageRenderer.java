/*
 * Draws the end-of-stage result screen. It clears the screen to black, draws a background picked
 * by the level phase, writes a win or loss title from result, then shows the score and kill totals
 * through MenuScreen2's digit drawer and soft-key icons. One lazily created instance is shared.
 * loadImages must run before paint, and releaseImages drops the images. score and killedEnemies
 * are public static counters that paint only reads.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageRenderer {
    //底图
    private Image mapImage1;
    private Image mapImage2;

    private static StageRenderer instance;
    // 游戏分数
    public static int score;
    //胜利失败后的返回
    public int result;

    //摧毁的敌人数量
    public static int killedEnemies;

    private StageRenderer(){

    }
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static StageRenderer getInstance(){
        if (instance == null){
            instance = new StageRenderer();
        }
        return instance;
    }

    /**
     * If the first image fails to load, the second is not attempted and keeps its previous value.
     */
    public final void loadImages(){
        try {
            //加载地图背景
            mapImage1 = Image.createImage("/guanka/ditu1.png");
            mapImage2 = Image.createImage("/guanka/ditu2.png");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //设置已加载的图片置空
    public final void releaseImages(){
        // After this, paint must not reach a background drawImage until loadImages runs again,
        // because MIDP drawImage rejects a null image.
        mapImage1 = null;
        mapImage2 = null;
    }

    public final void paint(Graphics g){
        //用黑色清空整个屏幕
        g.setColor(0);
        g.setClip(0,0,GameLoop.screenWidth,GameLoop.screenHeight);
        g.fillRect(0,0,GameLoop.screenWidth,GameLoop.screenHeight);

        // Only phases 1 and 2 draw a background; any other phase leaves just the black fill.
        switch (LevelMap.getInstance().getPhase()){
            case 1:
                //第1关的背景
                g.drawImage(mapImage1,0,0,0);
                break;
            case 2:
                //从第2关开始背景出现不同
                g.drawImage(mapImage2,0,0,0);
                break;
        }

        //游戏胜利/失败的文字位于屏幕上方中央
        switch (result){
            case 1:
                //过关成功显示
                g.setColor(0xdddd00);
                // screenWidth>>1 is half the width, and HCENTER centers the text on it; for
                // example, a width of 240 centers it at x=120.
                g.drawString("胜利！", GameLoop.screenWidth>>1, 20,Graphics.TOP|Graphics.HCENTER);
                break;
            case 2:
                //结束失败显示
                g.setColor(0xdddd00);
                g.drawString("失败！", GameLoop.screenWidth>>1, 20,Graphics.TOP|Graphics.HCENTER);
                break;

        }
        g.setColor(0xdddd00);
        g.drawString("战斗所得总分:", 20, 80,Graphics.LEFT|Graphics.TOP);
        MenuScreen2.drawDigits(g, score,100, 120);

        // Restores the full-screen clip set at the start before the kill-count label is drawn.
        g.setClip(0,0,GameLoop.screenWidth,GameLoop.screenHeight);

        g.setColor(0xdddd00);
        g.drawString("击败敌人数量:", 20, 140,Graphics.LEFT|Graphics.TOP);
        MenuScreen2.drawDigits(g, killedEnemies,100, 180);

        // 绘制软键标志
        MenuScreen2.drawSoftKeys(g, 1, -1);

    }

}
