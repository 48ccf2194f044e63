/*
 * Level-select screen: a singleton showing two pages of ten levels, each page a map image with one
 * marker image for reached levels and another for the rest. It also draws a growing trail of dots
 * along the path from the previous level to the one under the cursor. handleInput moves the
 * cursor, where phase is the page and row the level on it, and either starts a level or raises a
 * short-lived warning; render then draws the current page. loadLevel must run before render, since
 * release drops every image and path table that drawMap dereferences.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap  {
	private static LevelMap instance = null;
	
	/**
	 * Compared with the zero-based level index in handleInput: indices up to and including placed
	 * are selectable, and markers below it use flagOnImage.
	 */
	private int placed; //还没有打通的关卡
	private int phase; //分为两页展示关卡
	private int selected; //选中的关卡
	private int frame; //时间
	/**
	 * Cursor index on the current page, clamped to 0..9 and reset to 0 when the page changes.
	 */
	private int row = 0; //当前点的位置
	private boolean warning; //提示是否打通前面的关卡
	/**
	 * Set to 10 when a locked level is picked and decremented on each handleInput call; the
	 * warning clears on the eleventh call after, when timer reaches -1.
	 */
	private int timer;
	private Image pointerImage; //当前点的位置
	private Image flagOnImage;
	private Image flagOffImage;
	private Image moveImage;
	private Image mapTwoImage;
	private Image mapOneImage;
	private Image backgroundImage;
	private int[][] pathsOne;
	private int[][] pathsTwo;

	private LevelMap() {
		phase = 1;
	}

	public static LevelMap getInstance() {
		if (instance == null) {
			instance = new LevelMap();
		}

		return instance;
	}

	public final void handleInput(int keyStates) {
		timer--;
		if (timer < 0) warning = false;
		// Only one navigation bit acts per call, in this priority order, while the action bits
		// below are checked separately in the same call.
		if ((keyStates & 1) != 0) {
			phase = 1;
			row = 0;
		} else if ((keyStates & 4) != 0) {
			phase = 2;
			row = 0;
		} else if ((keyStates & 0x10) != 0) {
			--row;
			if (row < 0) {
				row = 0;
			}
		} else if ((keyStates & 0x40) != 0) {
			++row;
			if (row > 9) {
				row = 9;
			}
		}

		if ((keyStates & 0x800) != 0) {
			GameLoop.getInstance().beginTransition(8, 4, true);
			// Images and paths are dropped on leaving, so loadLevel is needed before this screen
			// renders again.
			release();
		} else if ((keyStates & 0x100) != 0
				|| (keyStates & 0x400) != 0) {
			// Example: with placed = 12 on page 2, row 2 gives index 12 <= 12, so selected = 13
			// (one-based); row 3 gives 13 and shows the warning instead.
			if (row+(phase - 1) * 10 <= placed) {
				selected = row + 1 + (phase - 1) * 10;
				GameLoop.getInstance().beginTransition(8, 5, true);
				MenuScreen2.getInstance().startTransition(true);
				warning = false;
			} else {
				warning = true;
				timer = 10;
			}
		}
	}

	public final void render(Graphics g) {

		switch (phase) {
		case 1:
			drawMap(g, pathsOne, mapOneImage);
			break;
		case 2:
			drawMap(g, pathsTwo, mapTwoImage);
		default:
		}

	}
	
	private void drawMap(Graphics g,  int[][] paths, Image im) {
		frame++;
		// Path coordinates use a 240 x 320 layout scaled to the screen, with a 60-pixel band on
		// top for backgroundImage; on a 480-wide screen, x = 57 maps to 114.
		g.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
		g.drawImage(im,0, 60, 0);
		g.setClip(0, 0, GameLoop.screenWidth, 60);
		g.drawImage(backgroundImage,0, 0, 0);
		if(row-1 >= 0){
			// Pairs are drawn up to index frame % length, so the trail from the previous level
			// fills in over successive frames and then restarts. Each dot is clipped to the top
			// half of moveImage.
			for(int i = 0; i <= frame % paths[row-1].length; i+=2){
				g.setClip((paths[row-1][i]-2) * GameLoop.screenWidth / 240, paths[row-1][i+1] * GameLoop.screenHeight / 320 + 60, moveImage.getWidth(), moveImage.getHeight()/2);
				g.drawImage(moveImage, (paths[row-1][i]-2) * GameLoop.screenWidth / 240, paths[row-1][i+1] * GameLoop.screenHeight / 320+ 60, 0);
			}
			// The pointer sits at the first point of both the previous path and the current one,
			// shifted left by half its width and clipped to the top half of pointerImage.
			g.setClip((paths[row-1][0] - pointerImage.getWidth()/2) * GameLoop.screenWidth / 240, (paths[row-1][1] - pointerImage.getHeight()/4) * GameLoop.screenHeight / 320 + 60, pointerImage.getWidth(), pointerImage.getHeight()/2);
			g.drawImage(pointerImage, (paths[row-1][0] - pointerImage.getWidth()/2) * GameLoop.screenWidth / 240, (paths[row-1][1] - pointerImage.getHeight()/4) * GameLoop.screenHeight / 320 + 60, 0);

			g.setClip((paths[row][0] - pointerImage.getWidth()/2) * GameLoop.screenWidth / 240, (paths[row][1] - pointerImage.getHeight()/4) * GameLoop.screenHeight / 320 + 60, pointerImage.getWidth(), pointerImage.getHeight()/2);
			g.drawImage(pointerImage, (paths[row][0] - pointerImage.getWidth()/2) * GameLoop.screenWidth / 240, (paths[row][1] - pointerImage.getHeight()/4) * GameLoop.screenHeight / 320 + 60, 0);
		}else{
			g.setClip((paths[0][0] - pointerImage.getWidth()/2) * GameLoop.screenWidth / 240, (paths[0][1] - pointerImage.getHeight()/4) * GameLoop.screenHeight / 320 + 60, pointerImage.getWidth(), pointerImage.getHeight()/2);
			g.drawImage(pointerImage, (paths[0][0] - pointerImage.getWidth()/2) * GameLoop.screenWidth / 240, (paths[0][1] - pointerImage.getHeight()/4) * GameLoop.screenHeight / 320 + 60, 0);
		}
		g.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
		// On page 2 the reached test subtracts 10, so placed is compared with the page-local
		// index.
		for (int i = 0; i < paths.length; i++) {
			switch (phase) {
			case 1:
				if(i<placed){
					g.drawImage(flagOnImage, paths[i][0]* GameLoop.screenWidth / 240, (paths[i][1]-flagOnImage.getHeight())* GameLoop.screenHeight / 320 + 60, 0);
				} else {
					g.drawImage(flagOffImage,  paths[i][0]* GameLoop.screenWidth / 240, (paths[i][1]-flagOffImage.getHeight())* GameLoop.screenHeight / 320 + 60, 0);
				}
				break;
			case 2:
				if(i<placed-10){
					g.drawImage(flagOnImage, paths[i][0]* GameLoop.screenWidth / 240, (paths[i][1]-flagOnImage.getHeight())* GameLoop.screenHeight / 320 + 60, 0);
				} else {
					g.drawImage(flagOffImage,  paths[i][0]* GameLoop.screenWidth / 240, (paths[i][1]-flagOffImage.getHeight())* GameLoop.screenHeight / 320 + 60, 0);
				}
				break;
			default:
			}

		}
		if(warning){
			g.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
			g.setColor(0xdddd00);
			// Anchor 33 is HCENTER | BOTTOM, so the text is centred and ends at the screen's
			// middle row.
			g.drawString("请打通前面的关卡", GameLoop.screenWidth >>1, GameLoop.screenHeight >> 1, 33);
		}
		MenuScreen2.drawSoftKeys(g, 1, 0);
		MenuScreen2.getInstance().drawTransition(g, 0, 60, GameLoop.screenWidth, GameLoop.screenHeight);

	}

	public final void release() {
		pointerImage = null;
		flagOnImage = null;
		flagOffImage = null;
		moveImage = null;
		mapTwoImage = null;
		mapOneImage = null;
		backgroundImage = null;
		pathsOne = null;
		pathsTwo = null;
	}

	public final void loadLevel(LoadingScreen ls) {
		ls.message = "加载关卡数据";
		try {
			// If any image fails to load, the IOException skips the remaining images and both path
			// tables, leaving them as they were.
			pointerImage = Image.createImage("/guanka/zuobiao.png");
			flagOnImage = Image.createImage("/guanka/qizhi1.png");
			flagOffImage = Image.createImage("/guanka/qizhi2.png");
			moveImage = Image.createImage("/guanka/yidong.png");
			mapTwoImage = Image.createImage("/guanka/ditu2.png");
			mapOneImage = Image.createImage("/guanka/ditu1.png");
			backgroundImage = Image.createImage("/guanka/gk_BG.png");
			// Each row lists x,y pairs; drawMap reads row - 1 for the dots and the first pair of a
			// row for the pointer, so every row needs an even length of at least two.
			pathsOne = new int[][] {
					{ 57, 225, 58, 218, 57, 209, 57, 198, 57, 189, 57, 180, 57, 171 },
					{ 57, 165, 57, 157, 57, 148, 57, 139, 56, 128, 54, 117 },
					{ 54,109,54,102,54,93,54,82,54,70,54,59,54,50 }, 
					{54, 43,55,37,62,30,74,30,82,37,92,46,99,57,104,68,109,77,120,81},
					{129,81,137,81,144,72,149,61,154,50,156,39,159,28,162,19},
					{161,13,170,13,182,13,194,18,204,26,209,37,209,46,209,57},
					{209,62,210,68,205,77,199,86,189,93,179,100,174,111,172,123},
					{171,129,172,135,179,142,190,145,202,148,214,153,224,161},
					{224,167,223,173,215,182,205,189,192,189,179,186,167,189,156,194},
					{156,200}

			};
			pathsTwo = new int[][] { 
					{13,144,12,152,14,162,18,172,23,182,29,190,35,199,42,206}, 
					{51,206,58,206,69,209,80,212,92,214,104,216,115,217,126,218},
					{134,218,141,218,154,217,165,214,179,210,192,206,204,202},
					{214,201,214,194,211,185,205,176,200,167},
					{199,160,200,154,197,145,195,134,192,123,189,112,186,101},
					{187,94,187,87,192,77,198,68,204,60,210,51,215,42,219,33},
					{219,26,211,26,199,28,189,37,181,46,173,55,161,60,150,66,141,73,133,82,125,90,120,99},
					{120,106,120,112,117,121,106,126,95,125,84,122,75,117,68,109,63,100},
					{63,94,63,87,61,78,56,69,53,60,51,51,50,42},
					{50,37}
			};

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final int getPlaced() {
		return placed;
	}

	public final void setPlaced(int placed) {
		this.placed = placed;
	}

	public final int getPhase() {
		return phase;
	}

	public final int getSelected() {
		return selected;
	}
}
