/*
 * Runs the intro: a sound prompt, then three logo columns that scroll like slot reels over a
 * background, then a hand-off to the next game state. update moves a state counter from 0 to 5,
 * and paint draws according to the same counter. positions, speeds and frameIndices hold the
 * per-column reel state that both methods share. loadImages must run before paint, and unload
 * clears the singleton so the next getInstance starts over.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
	private Image logoImage;
	private Image soundAskImage;
	private Image bgImage;
	private Image[] logoImages;
	private int state;
	private int offsetX;
	private int offsetY;
	private boolean soundOn;
	private int animTimer;
	private int animFrame;
	private int[] columnOffsets;
	private int rowOffset;
	private int[] clipOffsets;
	private int clipWidth;
	private int clipHeight;
	private int[] positions;
	private int[] frameIndices;
	private int[] speeds;
	private static SplashScreen instance;

	public static SplashScreen getInstance() {
		if (instance == null) {
			instance = new SplashScreen();
		}
		return instance;
	}

	private SplashScreen() {
		offsetX = 32;
		offsetY = 50;
		animTimer = 0;
		animFrame = 0;
		columnOffsets = new int[] { 11, 63, 115 };
		rowOffset = 66;
		clipOffsets = new int[] { 16, 16, 12, 16, 16, 0, 0, 0 };
		clipWidth = 50;
		clipHeight = 60;
		positions = new int[3];
		frameIndices = new int[] { 2, 0, 1 };
		speeds = new int[] { 10, 10, 10 };
	}

	public final void loadImages() {
		soundOn = false;
		logoImages = new Image[8];
		try {
			logoImage = Image.createImage("/logo/gameLogo.png");
			soundAskImage = Image.createImage("/logo/soundAsk.png");
			bgImage = Image.createImage("/logo/bg.png");
			for (int i = 0; i < logoImages.length; i++) {
				logoImages[i] = Image.createImage(new StringBuffer(
						"/logo/logo").append(i).append(".png").toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * keys is a bit mask: 1024 turns sound on and starts background music, and 2048 skips sound.
	 * Either one moves on to the reel animation.
	 */
	public final void update(int keys) {
		switch (state) {
		case 0:
			if ((keys & 1024) != 0) {
				soundOn = true;
				state++;
				new BackgroundMusicThread(this).start();
				return;
			}
			if ((keys & 2048) != 0) {
				state++;
				return;
			}
			break;
		case 1:
			// Pauses once before the first step. Each column then rises 10 per call, so
			// positions[0] reaches 60 after six calls.
			if (positions[0] == 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			for (int i = 0; i < 3; i++) {
				positions[i] += speeds[i];
			}
			if (positions[0] >= 60) {
				for (int i = 0; i < 3; i++) {
					frameIndices[i] = 2;
				}
				speeds[0] = -5;
				speeds[1] = 15;
				speeds[2] = 5;
				state++;
				return;
			}
			break;
		case 2:
			for (int i = 0; i < 3; i++) {
				positions[i] -= speeds[i];
				if (positions[i] <= -90) {
					positions[i] = 90;
				}
				speeds[i] += 2;
				// From speed 30 on, the position is overwritten on every call, so the column
				// flickers between frames. For example, speed 30 gives 30/4 = 7 and 7 % 5 = 2, so
				// frame 7 at position 6, while speed 32 falls in case 3 and sets position 60.
				if (speeds[i] >= 30) {
					switch ((speeds[i] / 4) % 5) {
					case 0:
						frameIndices[i] = 6;
						positions[i] = 6;
						break;
					case 1:
						frameIndices[i] = 5;
						positions[i] = 6;
						break;
					case 2:
						frameIndices[i] = 7;
						positions[i] = 6;
						break;
					case 3:
					case 4:
						positions[i] = 60;
						break;
					}
				}
			}
			boolean allThere = true;
			for (int i = 0; i < 3; i++) {
				if (speeds[i] < 60) {
					allThere = false;
					break;
				}
			}
			// The slowest column starts at -5 and gains 2 per call, so it reaches 61 last, which
			// ends this phase.
			if (allThere) {
				for (int i = 0; i < 3; i++) {
					speeds[i] = (i + 1) * 10;
					positions[i] = 60;
				}
				frameIndices[0] = 3;
				frameIndices[1] = 2;
				frameIndices[2] = 4;
				state++;
				return;
			}
			break;
		case 3:
			for (int i = 0; i < 3; i++) {
				positions[i] -= speeds[i];
				if (positions[i] <= -90) {
					positions[i] = 90;
				}
				speeds[i] -= 2;
				// A column that has slowed to the floor of 2 and moved below zero locks at
				// position 0. When all three are locked, the screen holds for 1.5 seconds.
				if (speeds[i] <= 2) {
					speeds[i] = 2;
					if (positions[i] < 0) {
						speeds[i] = 0;
						positions[i] = 0;
						boolean allDone = true;
						for (int j = 0; j < 3; j++) {
							if (speeds[j] != 0 || positions[j] != 0) {
								allDone = false;
								break;
							}
						}
						if (allDone) {
							try {
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							state++;
						}
					}
				}
			}
			return;
		case 4:
			// This runs once. After it, state 5 leaves both update and paint doing nothing.
			GameLoop.getInstance().beginTransition(1, 4, true);
			if (soundOn) {
				MusicPlayer.play("/sound/2.mid", -1);
			}
			state++;
			break;
		}
	}

	public final void paint(Graphics g) {
		switch (state) {
		case 0:
			g.drawImage(logoImage, 0, 0, 0);
			g.drawImage(soundAskImage, 0, GameLoop.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			return;
		case 1:
		case 2:
		case 3:
			g.drawImage(bgImage, offsetX, offsetY, 0);
			for (int i = 0; i < 3; i++) {
				// For example, column 1 with frame 0 gives x = 32 + 63 = 95 and y = 50 + 66 = 116,
				// so the clip starts at 132 with height 44. Frames 5 to 7 have offset 0 and use
				// the full height of 60.
				int x = offsetX + columnOffsets[i];
				int y = offsetY + rowOffset;
				int frameIndex = frameIndices[i];
				int yOffset = positions[i];
				// clip each column so the scrolling frame stays inside its slot
				g.setClip(x, y + clipOffsets[frameIndex], clipWidth,
						clipHeight - clipOffsets[frameIndex]);
				g.drawImage(logoImages[frameIndex], x, y + yOffset
						+ clipOffsets[frameIndex], 0);
			}
			break;
		}
	}

	public final void unload() {
		logoImage = null;
		soundAskImage = null;
		bgImage = null;
		logoImages = null;
		instance = null;
	}
}
