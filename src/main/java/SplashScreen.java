/*
 * Shows up to two logo images centred on a white screen, then a music prompt with yes and no
 * labels in the bottom corners. loadResources must run before update or paint, since it loads the
 * images, sets the starting state from the logo count and measures the prompt text. update
 * advances the state byte from the static tick counter and from key presses; paint draws whatever
 * that state selects. In state 2, choosing yes or no sets the music flag and sets pendingScene to
 * 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Scene {

	private static SplashScreen instance = null;
	private GameCanvas canvas = null;
	private Image[] frames = null;
	private Image icon = null;
	private byte state = -1;
	private int charWidth;
	private String prompt;
	private int promptWidth;
	private static int tick = 0;

	public SplashScreen() {
	}

	public final void loadResources() {
		// The layout below assumes this fixed 176x208 size.
		this.canvas.screenHeight = 208;
		this.canvas.screenWidth = 176;

		if (GameCanvas.logos != null && GameCanvas.logos.length != 0) {
			this.frames = new Image[GameCanvas.logos.length];

			for (int i = 0; i < GameCanvas.logos.length; ++i) {
				this.frames[i] = RenderHelper
						.loadImage(this.frames[i], "/" + GameCanvas.logos[i]);
			}

			// Two logos start at state 0, one logo at state 1, so a single logo only gets the
			// second slot.
			this.state = (byte) (2 - this.frames.length);
			if (this.frames.length == 1) {
				// A single logo starts halfway through the timeline, so it stays about 50 updates
				// instead of 100.
				tick = 50;
			}
		} else {
			this.state = (byte) 2;
		}

		this.icon = RenderHelper.loadImage(this.icon, "/music.png");
	
		
		this.prompt = "是否开启音乐？";
		this.promptWidth = GameCanvas.font.stringWidth(this.prompt);
		GameCanvas.font.getHeight();
		this.charWidth = GameCanvas.font.stringWidth("一");
	}

	public static SplashScreen getInstance(GameCanvas canvas) {
		if (instance == null) {
			instance = new SplashScreen(canvas);
		}

		return instance;
	}

	private SplashScreen(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void resetState() {
		for (int i = 0; i < GameCanvas.logos.length; ++i) {
			this.frames[i] = null;
		}

		this.icon = null;
	}

	public final void update() {
		// Steps through the splash frames over time, then shows the music prompt
		++tick;
		// The thresholds only move the state forward, so a key press that skipped ahead is never
		// undone by the timer.
		if (tick > 0 && this.state < 0) {
			this.state = 0;
		} else if (tick > 50 && this.state <= 0) {
			this.state = 1;
		} else if (tick > 100 && this.state < 2) {
			this.state = 2;
		}

		if (GameCanvas.heldKeys != 0) {
			if (this.state != 2) {
				switch (GameCanvas.heldKeys) {
				case 16:
				case 32:
				case 4096:
					// These keys skip the current logo early.
					++this.state;
					break;
				default:
					break;
				}
			} else {
				switch (GameCanvas.heldKeys) {
				case 32:
					SoundPlayer.setVolume(20);
					GameScreen.musicPlayer.play((byte) 3, -1);
					GameCanvas.pendingScene = 1;
					GameScreen.musicEnabled = true;
					break;
				case 64:
					GameScreen.musicPlayer.play((byte) -1, 0);
					GameCanvas.pendingScene = 1;
					GameScreen.musicEnabled = false;
					break;
				default:
					break;
				}
			}

			// Runs after any press, recognised or not.
			this.canvas.resetKeys();
		}

	}

	public final void paint(Graphics g) {
		switch (this.state) {
		case 0:
		case 1:
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
			// With one logo the state is 1, so index 0 is forced; with a 176-wide screen and a
			// 100-wide image the x position is 38.
			g.drawImage(
					this.frames[this.frames.length == 1 ? (byte) 0
							: this.state],
					(this.canvas.screenWidth - this.frames[this.frames.length == 1 ? (byte) 0
							: this.state].getWidth()) / 2, (this.canvas.screenHeight - this.frames[this.frames.length == 1 ? (byte) 0
							: this.state].getHeight())
							/ 2, 0);
			break;
		case 2:
			g.setColor(16777215);
			g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);

			g.drawImage(icon, this.canvas.screenWidth / 2 - 15, this.canvas.screenHeight / 2 - 30, 0);
			

			g.setColor(0);
			g.drawString(this.prompt, (this.canvas.screenWidth - this.promptWidth) / 2,
					this.canvas.screenHeight / 2, 0);
			g.drawString("是", 0, this.canvas.screenHeight - 20, 0);
			// Right-aligned using the width of one character measured in loadResources.
			g.drawString("否", this.canvas.screenWidth - this.charWidth,
					this.canvas.screenHeight - 20, 0);
			break;
		default:
			break;
		}

	}

	public final void onPointer(int x, int y) {
	}
}
