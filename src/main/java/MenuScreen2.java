/*
 * Drives the menu overlay as a singleton: setScreen switches the screen code and reloads its
 * images, handleKey reads key bits for the current screen, and paint draws it. Screen 1 is a score
 * panel with a wipe, 2 the four-item menu, 7 the music switch, 8 the help pager and 9 a
 * confirmation; codes 5 and 6 neither draw nor handle keys. Choices on screens 2 and 9 also set
 * GameScreen's state, which is how the overlay resumes play or requests a transition. The static
 * draw helpers load shared images lazily, and releaseImages, run by every setScreen, drops them
 * all, so each screen reloads what it needs.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen2 {

    private static MenuScreen2 instance;

    /**
     * Wipe state: wipeCols and wipeRows give the size of the 20-px grid, and rows wipeStart to
     * wipeLimit form the band being drawn; a wipeCols of 0 means the grid has not been measured
     * yet.
     */
    private boolean transitionActive;
    private int wipeCols;
    private int wipeRows;
    private int wipeStart = 0;
    private int wipeLimit = 0;
    public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Static caches shared by the static helpers; null means not loaded yet, and releaseImages
     * clears them on every screen change.
     */
    private static Image arrowImage;
    private static Image confirmImage;
    private static Image backImage;
    private static Image menuIconImage;
    private static Image digitImage;
    /**
     * Loaded by setScreen for screens 1 and 2 and cleared on every screen change.
     */
    private Image totalImage;
    private Image item1Image;
    private Image item2Image;
    private Image frame1Image;
    private Image frame2Image;
    /**
     * Menu cursor, kept in 0..3 by wrapping and reset to 0 by releaseImages.
     */
    private int selectedIndex;
    private byte screenState;

    private MenuScreen2() {
    }

    public static MenuScreen2 getInstance() {
        if (instance == null) {
            instance = new MenuScreen2();
        }
        return instance;
    }

    /**
     * Bits 1 and 4 move the cursor or the text window, 0x100 selects, 0x400 confirms and 0x800
     * goes back to screen 2; on screen 7, bits 16 and 64 switch the music. Any screen other than
     * 2, 7, 8 and 9 ignores keys.
     */
    public final void handleKey(int keys) {
        switch (screenState) {
            case 1:
                break;
            case 2:
                if ((keys & 1) != 0) {
                    selectedIndex--;
                } else if ((keys & 4) != 0) {
                    selectedIndex++;
                }
                // Wraps at both ends: 0 minus one gives 3, and 3 plus one gives 0.
                if (selectedIndex < 0) {
                    selectedIndex = 3;
                } else if (selectedIndex > 3) {
                    selectedIndex = 0;
                }
                // Selection uses the cursor after this call's move and wrap. Item 0 resumes play,
                // item 1 opens screen 7, item 2 loads the help text for screen 8 and item 3 opens
                // screen 9.
                if ((keys & 0x100) != 0) {
                    switch (selectedIndex) {
                        case 0:
                            setScreen(1);
                            GameScreen.getInstance().setState(1);
                            break;
                        case 1:
                            setScreen(7);
                            break;
                        case 2:
                            TextPager.getInstance().setText("/txt/help.txt");
                            setScreen(8);
                            break;
                        case 3:
                            setScreen(9);
                            break;
                    }
                }
                break;
            case 7:
                // If both bits are set, only the play branch runs.
                if ((keys & 16) != 0) {
                    MusicPlayer.play("/sound/2.mid", -1);
                } else if ((keys & 64) != 0) {
                    MusicPlayer.stop();
                }
                if ((keys & 0x800) != 0) {
                    setScreen(2);
                }
                break;
            case 8:
                if ((keys & 1) != 0) {
                    // first and last move together, so the visible window keeps its length;
                    // scrolling down stops once last is the final line index, for example 29 for
                    // 30 lines.
                    if (TextPager.getInstance().first > 0) {
                        TextPager.getInstance().first--;
                        TextPager.getInstance().last--;
                    }
                } else if ((keys & 4) != 0 && TextPager.getInstance().last < TextPager.getInstance().lines.length - 1) {
                    TextPager.getInstance().first++;
                    TextPager.getInstance().last++;
                }
                if ((keys & 0x800) != 0) {
                    setScreen(2);
                    // The pager's text is released on leaving, so the next help selection loads it
                    // again.
                    TextPager.getInstance().release();
                }
                break;
            case 9:
                // Both checks run, so if 0x400 and 0x800 arrive together the overlay ends on
                // screen 2 while GameScreen stays in state 6.
                if ((keys & 0x400) != 0) {
                    setScreen(6);
                    GameScreen.getInstance().setState(6);
                }
                if ((keys & 0x800) != 0) {
                    setScreen(2);
                }
                break;
        }
    }

    /**
     * Anchors follow the MIDP Graphics constants: 20 is TOP|LEFT, 36 is BOTTOM|LEFT, 40 is
     * BOTTOM|RIGHT, 17 is TOP|HCENTER, and 0 acts as TOP|LEFT.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        switch (screenState) {
            case 1:
                graphics.drawImage(totalImage, 10, 10, 20);
                drawDigits(graphics, StageRenderer.score, 70, 15);
                drawDigits(graphics, StageRenderer.killedEnemies, 70, 32);
                graphics.drawImage(menuIconImage, 10, GameLoop.screenHeight - 10, 36);
                drawTransition(graphics, 0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                return;
            case 2:
                // item1Image stacks four labels vertically. Each row clips a window one quarter of
                // the image's height and shifts the image up by row quarters: with frame height 20
                // and image height 80, row 2 clips at y 113 and draws at 73, which shows the third
                // label.
                for (int row = 0; row < 4; row++) {
                    graphics.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    graphics.drawImage(frame1Image, 50, 60 + row * (frame1Image.getHeight() + 3), 20);
                    graphics.setClip(65, 67 + row * (frame1Image.getHeight() + 3), item1Image.getWidth(), item1Image.getHeight() / 4);
                    graphics.drawImage(item1Image, 65, 67 + row * (frame1Image.getHeight() - item1Image.getHeight() / 4 + 3), 20);
                }

                // Draw selected item highlight
                graphics.drawImage(frame2Image, 50, 60 + selectedIndex * (frame2Image.getHeight() + 3), 20);
                // Uses the same clip and shift as the row loop, with the highlight images at the
                // cursor row.
                graphics.setClip(65, 67 + selectedIndex * (frame2Image.getHeight() + 3), item2Image.getWidth(), item2Image.getHeight() / 4);
                graphics.drawImage(item2Image, 65, 67 + selectedIndex * (frame2Image.getHeight() - item2Image.getHeight() / 4 + 3), 20);
                return;

            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                graphics.setColor(14540032);
                graphics.drawString("音乐开关:", GameLoop.screenWidth >> 1, 40, 17);
                if (MusicPlayer.isPlaying()) {
                    graphics.drawString("开", GameLoop.screenWidth >> 1, 100, 17);
                } else {
                    graphics.drawString("关", GameLoop.screenWidth >> 1, 100, 17);
                }
                // Draws the arrow halves 40 px to either side of the centred value text.
                drawArrow(graphics, GameLoop.screenWidth >> 1, 100, 80);
                drawSoftKeys(graphics, -1, 0);
                return;
            case 8:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                TextPager.getInstance().render(graphics);
                return;
            case 9:
                graphics.setColor(0);
                graphics.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                graphics.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                graphics.setColor(16776960);
                graphics.drawString("确定返回主菜单?", GameLoop.screenWidth >> 1, GameLoop.screenHeight >> 1, 17);
                drawSoftKeys(graphics, 1, 0);
        }
    }

    /**
     * Releases every image and resets the cursor before loading, so screens other than 1 and 2
     * start with nothing loaded and rely on the lazy helpers. A failed load is only logged and
     * leaves that field null.
     */
    public final void setScreen(int screen) {
        screenState = (byte) screen;
        releaseImages();
        switch (screenState) {
            case 1:
                try {
                    menuIconImage = Image.createImage("/UI/caidan.png");
                    totalImage = Image.createImage("/UI/total.png");
                    digitImage = Image.createImage("/UI/suzi.png");
                } catch (IOException err) {
                    err.printStackTrace();
                }
                break;
            case 2:
                try {
                    item1Image = Image.createImage("/UI/menu1.png");
                    item2Image = Image.createImage("/UI/menu2.png");
                    frame1Image = Image.createImage("/UI/kuang1.png");
                    frame2Image = Image.createImage("/UI/kuang2.png");
                } catch (IOException err2) {
                    err2.printStackTrace();
                }

        }
    }

    /**
     * The first call after a release only loads the image and draws nothing. Later calls show the
     * image's left half at x - width/2 and its right half at x + width/2: with x 120, width 80 and
     * a 20-px image, the halves fill 80..90 and 160..170.
     */
    public static void drawArrow(Graphics graphics, int x, int y, int width) {
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/UI/sanjiao1.png");
            } catch (IOException err) {
                err.printStackTrace();
            }
        } else {
            graphics.setClip(x - width / 2, y, arrowImage.getWidth() / 2, arrowImage.getHeight());
            graphics.drawImage(arrowImage, x - width / 2, y, 0);
            graphics.setClip(x + width / 2, y, arrowImage.getWidth() / 2, arrowImage.getHeight());
            graphics.drawImage(arrowImage, x + width / 2 - arrowImage.getWidth() / 2, y, 0);
        }
    }

    /**
     * Draws from a strip of ten glyphs, right to left: the last digit sits at x and each earlier
     * digit one glyph width further left, so 305 puts 5 at x, 0 one glyph left of x and 3 two
     * glyphs left. The source offset is digit * 10 px, so the glyphs line up only when the strip
     * is 100 px wide. Zero is drawn on its own because the loop would not run, and negative values
     * draw nothing.
     */
    public static void drawDigits(Graphics graphics, int value, int x, int y) {
        if (digitImage == null) {
            try {
                digitImage = Image.createImage("/UI/suzi.png");
            } catch (IOException err) {
                err.printStackTrace();
            }
        }
        if (value == 0) {
            graphics.setClip(x, y, digitImage.getWidth() / 10, digitImage.getHeight());
            graphics.drawImage(digitImage, x, y, 0);
        } else {
            int index = 0;
            while (value > 0) {
                int digit = value % 10;
                graphics.setClip(x - index * digitImage.getWidth() / 10, y, digitImage.getWidth() / 10, digitImage.getHeight());
                graphics.drawImage(digitImage, x - index * digitImage.getWidth() / 10 - digit * 10, y, 0);
                value /= 10;
                index++;
            }
        }
    }

    /**
     * Codes 0, 1 and 2 pick the back, confirm or menu image, each loaded on first use; any other
     * code leaves that side empty. The left image is anchored bottom-left 10 px in from the
     * corner, and the right image bottom-right.
     */
    public static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
        graphics.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        switch (leftKey) {
            case 0:
                if (backImage == null) {
                    try {
                        backImage = Image.createImage("/UI/fanhui.png");
                    } catch (IOException err) {
                        err.printStackTrace();
                    }
                }
                graphics.drawImage(backImage, 10, GameLoop.screenHeight - 10, 36);
                break;
            case 1:
                if (confirmImage == null) {
                    try {
                        confirmImage = Image.createImage("/UI/queding.png");
                    } catch (IOException err) {
                        err.printStackTrace();
                    }
                }
                graphics.drawImage(confirmImage, 10, GameLoop.screenHeight - 10, 36);
                break;
            case 2:
                if (menuIconImage == null) {
                    try {
                        menuIconImage = Image.createImage("/UI/caidan.png");
                    } catch (IOException err) {
                        err.printStackTrace();
                    }
                }
                graphics.drawImage(menuIconImage, 10, GameLoop.screenHeight - 10, 36);
        }
        switch (rightKey) {
            case 0:
                if (backImage == null) {
                    try {
                        backImage = Image.createImage("/UI/fanhui.png");
                    } catch (IOException err) {
                        err.printStackTrace();
                    }
                }
                graphics.drawImage(backImage, GameLoop.screenWidth - 10, GameLoop.screenHeight - 10, 40);
                break;
            case 1:
                if (confirmImage == null) {
                    try {
                        confirmImage = Image.createImage("/UI/queding.png");
                    } catch (IOException err) {
                        err.printStackTrace();
                    }
                }
                graphics.drawImage(confirmImage, GameLoop.screenWidth - 10, GameLoop.screenHeight - 10, 40);
                break;
            case 2:
                if (menuIconImage == null) {
                    try {
                        menuIconImage = Image.createImage("/UI/caidan.png");
                    } catch (IOException err) {
                        err.printStackTrace();
                    }
                }
                graphics.drawImage(menuIconImage, GameLoop.screenWidth - 10, GameLoop.screenHeight - 10, 40);
        }
    }

    /**
     * The argument is unused; zeroing wipeCols makes the next drawTransition measure the grid
     * again.
     */
    public final void startTransition(boolean start) {
        transitionActive = true;
        wipeStart = 0;
        wipeLimit = 0;
        wipeCols = 0;
        wipeRows = 0;
    }

    /**
     * On the first frame the grid is measured and wipeStart becomes wipeLimit - 5 = -5, so the
     * band spans six rows. Each frame fills squares that grow from 0 px at wipeStart to 16 px at
     * wipeLimit, blacks out everything below the band and moves the band one row down, so the
     * first frame covers the whole area. A width of 240 gives 12 columns and frames with wipeLimit
     * 0 to 17, 18 frames in all.
     */
    public final void drawTransition(Graphics graphics, int x, int y, int width, int height) {
        if (!transitionActive) {
            return;
        }
        if (wipeCols == 0) {
            wipeCols = width / 20;
            wipeRows = height / 20;
            wipeStart = wipeLimit - 5;
        }
        graphics.setColor(0);
        graphics.setClip(0, y, width, height);
        for (int row = wipeStart; row <= wipeLimit; row++) {
            for (int col = 0; col <= wipeCols; col++) {
                graphics.fillRoundRect(0 + col * 20, y + row * 20, 20 * (row - wipeStart) / 6, 20 * (row - wipeStart) / 6, 0, 5);
            }
        }
        if (height > wipeLimit * 20) {
            graphics.fillRect(0, wipeLimit * 20 + y, width, height - wipeLimit * 20);
        }
        if (wipeLimit < wipeCols + 5) {
            wipeStart++;
            wipeLimit++;
        } else {
            transitionActive = false;
            wipeStart = 0;
            wipeLimit = 0;
            wipeCols = 0;
            wipeRows = 0;
        }
    }

    /**
     * Screen 5 loads no images and paints nothing, and the 700 ms pause runs on the caller's
     * thread.
     */
    public static void startLoading(LoadingScreen loading) {
        loading.message = "加载界面";
        getInstance().setScreen(5);
        try {
            Thread.sleep(700L);
        } catch (InterruptedException err) {
            err.printStackTrace();
        }
    }

    /**
     * Clears the static caches as well as the per-screen images, so drawArrow skips a frame after
     * every screen change while it reloads.
     */
    public final void releaseImages() {
        selectedIndex = 0;
        menuIconImage = null;
        totalImage = null;
        item1Image = null;
        item2Image = null;
        frame1Image = null;
        frame2Image = null;
        digitImage = null;
        confirmImage = null;
        backImage = null;
        arrowImage = null;
    }
}
