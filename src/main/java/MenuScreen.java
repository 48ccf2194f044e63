/*
 * Runs the title menu and its sub-screens as one state machine: handleKey reads the key mask and
 * moves between states, and render draws what the current state shows. screenState 1 is the main
 * menu, 4 the music switch, 3 and 5 the about and help text pages, and 6 and 7 the exit screens,
 * while 0 means the menu has handed over to the level map. The loader thread fills the images
 * through loadImages and releases them through releaseImages.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    private static MenuScreen instance;
    /**
     * Main menu item from 0 to 6; left and right navigation skip item 4.
     */
    private int selected;
    private int screenState;
    private Image backgroundImage;
    private Image menuImage;
    private Image exitImage;
    private Image lastImage;

    private MenuScreen() {
    }

    public static MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
        }
        return instance;
    }

    /**
     * Key bits read here: 0x10 left press, 0x40 right press, 0x100 fire press, 0x400 left soft key
     * and 0x800 right soft key.
     */
    public final void handleKey(int keyState) {
        Point point;
        switch (this.screenState) {
            case 1:
                // Stepping skips item 4, so left from 5 lands on 3 and right from 3 lands on 5;
                // going past 6 or below 0 wraps around.
                if ((keyState & 0x10) != 0) {
                    --this.selected;
                    if (this.selected == 4) {
                        this.selected = 3;
                    }
                } else if ((keyState & 0x40) != 0) {
                    ++this.selected;
                    if (this.selected == 4) {
                        this.selected = 5;
                    }
                }
                if (this.selected > 6) {
                    this.selected = 0;
                } else if (this.selected < 0) {
                    this.selected = 6;
                }
                if ((keyState & 0x100) != 0) {
                    switch (this.selected) {
                        case 0:
                            // A saved value, when present, is passed to the level map before the
                            // switch; 4 and 8 are the loader thread's codes for this menu and the
                            // level map.
                            if ((point = SaveManager.loadData()) != null) {
                                LevelMap.getInstance().setPlaced(point.value);
                            }
                            GameLoop.getInstance().beginTransition(4, 8, true);
                            MenuScreen2.getInstance().startTransition(true);
                            this.screenState = 0;
                            return;
                        case 1:
                            // Set before leaving so that hideNotify and pauseApp do not request a
                            // game pause; the 300 ms sleeps surround the platform request before
                            // the MIDlet ends itself.
                            MainMIDlet.paused = true;
                            try {
                                Thread.sleep(300L);
                                MainMIDlet.instance.platformRequest("http://portal.example/more");
                                Thread.sleep(300L);
                            }
                            catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            MainMIDlet.instance.notifyDestroyed();
                            return;
                        case 2:
                            this.screenState = 4;
                            return;
                        case 3:
                            this.screenState = 5;
                            TextPager.getInstance().setText("/txt/help.txt");
                            return;
                        case 4:
                            return;
                        case 5:
                            TextPager.getInstance().setText("/txt/about.txt");
                            this.screenState = 3;
                            return;
                        case 6:
                            this.screenState = 6;
                            break;
                    }
                    return;
                }
                break;
            case 4:
                if ((keyState & 0x10) != 0) {
                    // Left turns the music on and right turns it off.
                    MusicPlayer.play("/sound/2.mid", -1);
                } else if ((keyState & 0x40) != 0) {
                    MusicPlayer.stop();
                }
                if ((keyState & 0x800) != 0) {
                    this.screenState = 1;
                    return;
                }
                break;
            case 6:
                if ((keyState & 0x400) != 0) {
                    this.screenState = 7;
                }
                if ((keyState & 0x800) != 0) {
                    this.screenState = 1;
                    return;
                }
                break;
            case 7:
                // The left soft key makes the same platform request as item 1 and then ends; the
                // right soft key ends at once.
                if ((keyState & 0x400) != 0) {
                    MainMIDlet.paused = true;
                    try {
                        Thread.sleep(300L);
                        MainMIDlet.instance.platformRequest("http://portal.example/more");
                        Thread.sleep(300L);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    MainMIDlet.instance.notifyDestroyed();
                }
                if ((keyState & 0x800) != 0) {
                    MainMIDlet.instance.notifyDestroyed();
                    break;
                }
                break;
            case 5:
                TextPager.getInstance().handleInput(keyState);
                break;
            case 3:
                TextPager.getInstance().handleInput(keyState);
                if ((keyState & 0x800) != 0) {
                    this.screenState = 1;
                    return;
                }
                break;
        }
    }

    public final void render(Graphics graphics) {
        switch (this.screenState) {
            case 1:
                graphics.drawImage(this.backgroundImage, 0, 0, 0);
                graphics.setClip(0, GameLoop.screenHeight - 40, GameLoop.screenWidth, 27);
                // The clip shows one 27 pixel band 40 pixels above the bottom. The menu image is a
                // vertical strip of labels shifted up by selected times 27 so that item's label
                // fills the band, and anchor 17 is HCENTER with TOP.
                graphics.drawImage(this.menuImage, GameLoop.screenWidth >> 1, GameLoop.screenHeight - 40 - this.selected * 27, 17);
                MenuScreen2.drawArrow(graphics, (GameLoop.screenWidth >> 1) - 5, 286, 140);
                break;
            case 4:
                graphics.setColor(14540032);
                graphics.drawString("音乐开关:", GameLoop.screenWidth >> 1, 10, 17);
                if (MusicPlayer.isPlaying()) {
                    graphics.drawString("开", GameLoop.screenWidth >> 1, 40, 17);
                } else {
                    graphics.drawString("关", GameLoop.screenWidth >> 1, 40, 17);
                }
                MenuScreen2.drawArrow(graphics, (GameLoop.screenWidth >> 1) - 5, 40, 80);
                MenuScreen2.drawSoftKeys(graphics, -1, 0);
                break;
            case 6:
                graphics.drawImage(this.exitImage, 0, 0, 0);
                break;
            case 7:
                graphics.drawImage(this.lastImage, 0, 0, 0);
                break;
            case 5:
            case 3:
                TextPager.getInstance().render(graphics);
                MenuScreen2.drawSoftKeys(graphics, -1, 0);
                break;
        }
    }

    public final void loadImages(LoadingScreen loadingScreen) {
        loadingScreen.message = "加载图片";
        try {
            this.backgroundImage = Image.createImage("/start/start.png");
            this.menuImage = Image.createImage("/start/menu.png");
            this.exitImage = Image.createImage("/start/exit.png");
            this.lastImage = Image.createImage("/start/last.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // The menu opens even if some images failed to load.
        this.screenState = 1;
    }

    public final void resetToMenu(int n) {
        this.screenState = 1;
    }

    public final void releaseImages() {
        this.backgroundImage = null;
        this.menuImage = null;
        // Clearing the singleton means the next getInstance builds a menu with item 0 selected and
        // state 0, until loadImages sets state 1.
        instance = null;
        this.exitImage = null;
        this.lastImage = null;
    }
}
