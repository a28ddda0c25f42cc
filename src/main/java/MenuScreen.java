/*
 * Runs the title menu scene through one shared instance. loadResources loads the images and
 * animations; after that, update reacts to GameCanvas.heldKeys and advances timers on each frame,
 * and paint draws whichever mode is active. Both methods check the modes in the same order: the
 * scrolling tip panel first, then the start intro panel, then either the main menu (the state
 * byte, where 99 means the player can navigate) or the submenu chosen by selectedIndex. The
 * state-0 opening slide moves forward inside paint, not update. loadResources must run before
 * update or paint, because sparkles and introFrames are only allocated there.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Scene {
	// ===== 主菜单项序号 =====
	private static final int MENU_START = 0;
	private static final int MENU_LOAD  = 1;
	private static final int MENU_SOUND = 2;
	private static final int MENU_HELP  = 3;
	private static final int MENU_ABOUT = 4;
	private static final int MENU_EXIT  = 5;

	// ===== 单例 =====
	private static MenuScreen instance = null;

	// ===== 状态字段 =====
	private GameCanvas game = null;
	private String url = "";
	private byte state = -1;
	private int selectedIndex, subIndex;
	private int itemCount = 7;     // 菜单文字图中的项数
	private int maxIndex;          // 有效菜单项最大序号（0-based）

	// ===== 画面资源 =====
	private Image menuText = null;
	private Animation menuAnim = null;
	private Image menuBg = null;
	private Image musicIcon = null;
	private Image musicFrame = null;
	private Image musicBar = null;
	private Image arrowImage = null;
	private Image switchImage = null;
	private Image musicTitle = null;
	private Image uiBackground = null;
	private Image emImage = null;
	private Image cgHead = null;
	private Animation baidaoAnim = null;
	private Animation posuAnim = null;
	private int frameIndex = 0;
	private Animation pageAnim = null;
	/**
	 * Each row holds an x position, a y position and an animation frame from 0 to 3 for one of
	 * eight sparkles.
	 */
	private int[][] sparkles = null;
	private Image tgImage = null;
	private int menuItemHeight;
	private int menuTextWidth;

	// ===== 子菜单状态 =====
	private boolean inSubMenu = false;
	private String[] lines = null;

	private static int tickCount = 0;

	// ===== BGM 状态 =====
	private boolean musicOn;
	/**
	 * Runs from 0 to 100 in steps of 20. update clamps it only while the sound submenu is open,
	 * and paint draws volume / 20 bars.
	 */
	private int volume = 20;

	// ===== 开场介绍面板状态 =====
	private boolean introShowing = false;
	private Image[] introFrames = null;
	private int introFrame = 0;

	// ===== 开场/加载动画 =====
	private int flashColor = 0;
	/**
	 * Shared counter for the timed states 1, 3, 4 and 5, and for the intro panel's switch to its
	 * second image.
	 */
	private int frameCounter = 2;
	/**
	 * slideY, slideX and introTicks drive the state-0 opening. Every confirm key press resets all
	 * three.
	 */
	private int slideY = 0;
	private int slideX = 0;
	private int introTicks = 0;
	private int cgWidth = 0;
	private int cgHeight = 0;

	// ===== 滚动提示面板 =====
	private int scrollY;
	private Image tipImage = null;

	// ===== 广告数据 =====
	static String[] tipUrls;
	static String[] tipTexts;
	static String[] tipImages;

	private String[] tipLines;
	private boolean tipShowing = false;
	/**
	 * While this is true, the load submenu ignores navigation and back. Pressing confirm again on
	 * the same empty slot clears it.
	 */
	private boolean showEmptyMsg = false;
	/**
	 * When true, the back key in the tip panel quits the app. It is false when the panel was
	 * opened from the main menu's back key, so back only closes the panel.
	 */
	private boolean showExit = true;

	// =========================================================================
	// Singleton & Constructor
	// =========================================================================
	public MenuScreen() {
	}

	/**
	 * Creates the instance on the first call; later calls ignore their argument.
	 */
	public static MenuScreen getInstance(GameCanvas game) {
		if (instance == null)
			instance = new MenuScreen(game);
		return instance;
	}

	private MenuScreen(GameCanvas g) {
		this.game = g;
	}

	/**
	 * Returns to state -1 and drops the image and animation references. loadResources has to run
	 * again before painting, because paint reads menuBg and the other images.
	 */
	public final void resetState() {
		this.subIndex = 0;
		this.selectedIndex = 0;
		this.state = -1;
		this.lines = null;
		this.tgImage = null;
		this.menuText = null;
		this.menuAnim = null;
		this.inSubMenu = false;
		this.menuBg = null;
		this.pageAnim = null;
		this.introFrames = null;
		this.musicTitle = null;
		this.switchImage = null;
		this.musicFrame = null;
		this.musicBar = null;
		this.arrowImage = null;
		this.uiBackground = null;
		this.emImage = null;
		this.cgHead = null;
		this.baidaoAnim = null;
		this.posuAnim = null;
		this.musicIcon = null;
		this.sparkles = null;
	}

	public final void loadResources() {
		introFrames = new Image[2];

		tipShowing = false;
		state = 0;
		selectedIndex = 0;

		pageAnim = new Animation("/menu/page.ani");
		sparkles = new int[8][3];
		for (int i = 0; i < 8; i++) {
			sparkles[i][0] = RenderHelper.randomInt(game.screenWidth);
			sparkles[i][1] = game.screenHeight - RenderHelper.randomInt(50);
			sparkles[i][2] = RenderHelper.randomInt(4);
		}
		uiBackground = RenderHelper.loadImage(uiBackground, "/UIbg.png");
		emImage = RenderHelper.loadImage(emImage, "/menu/em.png");
		cgHead = RenderHelper.loadImage(cgHead, "/menu/cgtou.png");
		cgWidth = cgHead.getWidth();
		cgHeight = cgHead.getHeight();
		baidaoAnim = new Animation("/menu/baidao.ani");
		posuAnim = new Animation("/menu/posuei.ani");
		musicTitle = RenderHelper.loadImage(musicTitle, "/music.png");
		arrowImage = RenderHelper.loadImage(arrowImage, "/menu/jiantou.png");
		musicIcon = RenderHelper.loadImage(musicIcon, "/menu/music.png");
		switchImage = RenderHelper.loadImage(switchImage, "/menu/kaiguan.png");
		musicFrame = RenderHelper.loadImage(musicFrame, "/menu/musickuang.png");
		musicBar = RenderHelper.loadImage(musicBar, "/menu/musictiao.png");

		// maxIndex is the last selectable item. With itemCount 7 it is 6 when hasUrl is set, which
		// makes item 6 (the URL entry) reachable, and 5 otherwise.
		if (GameCanvas.hasUrl) maxIndex = itemCount;
		else                   maxIndex = itemCount - 1;
		maxIndex--;

		menuText = RenderHelper.loadImage(menuText, "/menu/menutext.png");
		menuAnim = new Animation("/menu/menudi.ani");

		// menutext.png stacks itemCount rows of equal height; a 140-pixel-tall image gives
		// 20-pixel rows.
		menuItemHeight = menuText.getHeight() / itemCount;
		menuTextWidth = menuText.getWidth();

		if (GameCanvas.hasExitLinks) {
			tgImage = RenderHelper.loadImage(tgImage, "/tg.png");
		}

		menuBg = RenderHelper.loadImage(menuBg, "/menu/menubg.png");
		game.screenWidth = game.getWidth();
		game.screenHeight = game.getHeight();

		frameCounter = 0;
	}

	// =========================================================================
	// Update
	// =========================================================================
	public final void update() {
		tickCount++;

		if (GameCanvas.heldKeys != 0) {
			// The tip panel uses handleMenuAction for its keys; update then continues to the
			// scroll step and returns there.
			if (tipShowing) {
				handleMenuAction();
				// fall through to update scroll etc.
			} else if (introShowing) {
				// ── 开场介绍面板：返回键退出 ──
				switch (GameCanvas.heldKeys) {
					// Back in the intro panel sets pendingScene to 0 and calls resetState, which
					// leaves the menu unloaded.
					case 64:
						GameCanvas.pendingScene = 0;
						introShowing = false;
						resetState();
						break;
					default:
						break;
				}
			} else if (!inSubMenu) {
				// While the opening still plays, only the confirm codes 16, 32 and 4096 act: they
				// jump straight to the navigable menu.
				if (state != 99) {
					// 加载动画中，确认键跳过
					switch (GameCanvas.heldKeys) {
						case 16:
						case 32:
						case 4096:
							state = 99;
							slideY = 0; slideX = 0; introTicks = 0;
							frameCounter = 0;
							break;
						default:
							break;
					}
				} else {
					// ── 主菜单导航 ──
					switch (GameCanvas.heldKeys) {
						case 1:
						case 4:
						case 512:
						case 2048:
							// Moving up wraps around: with maxIndex 5, going up from 0 selects 5.
							selectedIndex--;
							if (selectedIndex < 0)
								selectedIndex = maxIndex;
							break;
						case 2:
						case 8:
						case 8192:
						case 32768:
							selectedIndex++;
							if (selectedIndex > maxIndex)
								selectedIndex = 0;
							break;
						case 16:
						case 32:
						case 4096:
							slideY = 0; slideX = 0; introTicks = 0;
							// inSubMenu is set before enterSubState, which may instead open the
							// intro panel, the tip panel, an external request or an exit.
							inSubMenu = true;
							enterSubState();
							break;
						case 64:
							// 显示广告（仅 hasExitLinks 时）
							if (GameCanvas.hasExitLinks) {
								showRandomTip();
								showExit = false;
							}
							break;
						default:
							break;
					}
				}
				game.resetKeys();
			} else {
				// ── 子菜单交互 ──
				if (selectedIndex == MENU_LOAD || selectedIndex == MENU_HELP || selectedIndex == MENU_ABOUT) {
					switch (GameCanvas.heldKeys) {
						case 1:
						case 4:
						case 512:
						case 2048:
							if (!showEmptyMsg) {
								subIndex--;
								if (selectedIndex == MENU_LOAD && subIndex < 0)
									subIndex = 2;
								game.resetKeys();
							}
							break;
						case 2:
						case 8:
						case 8192:
						case 32768:
							if (!showEmptyMsg) {
								subIndex++;
								if (selectedIndex == MENU_LOAD && subIndex > 2)
									subIndex = 0;
								game.resetKeys();
							}
							break;
						case 16:
						case 32:
						case 4096:
							slideY = 0; slideX = 0; introTicks = 0;
							if (selectedIndex == MENU_LOAD) {
								// A slot whose label ends with 空 only toggles the empty-slot
								// message. Any other slot sets pendingScene to 0 and pendingSlot
								// to the slot number.
								if (lines[subIndex].endsWith("空")) {
									showEmptyMsg = !showEmptyMsg;
									game.resetKeys();
									break;
								}
								GameCanvas.pendingScene = 0;
								GameCanvas.pendingSlot = subIndex;
							}
							game.resetKeys();
							break;
						case 64:
							if (!showEmptyMsg) {
								inSubMenu = false;
								lines = null;
								subIndex = 0;
								game.resetKeys();
							}
							break;
						default:
							game.resetKeys();
							break;
					}
				} else {
					// Row 0 is the music switch and row 1 is the volume; either horizontal
					// direction on row 0 toggles musicOn.
					if (selectedIndex == MENU_SOUND) {
						switch (GameCanvas.heldKeys) {
							case 1:
							case 512:
								subIndex--;
								break;
							case 2:
							case 32768:
								subIndex++;
								break;
							case 4:
							case 2048:
								if (subIndex == 0) {
									if (musicOn) musicOn = false;
									else         musicOn = true;
								} else {
									volume -= 20;
								}
								// Each change is applied at once: the volume is set and music
								// plays again, or stops, to match musicOn.
								SoundPlayer.setVolume(volume);
								if (musicOn) {
									GameScreen.musicPlayer.play((byte)3, -1);
								} else {
									GameScreen.musicPlayer.play((byte)-1, -1);
								}
								break;
							case 8:
							case 8192:
								if (subIndex == 0) {
									if (musicOn) musicOn = false;
									else         musicOn = true;
								} else {
									volume += 20;
								}
								SoundPlayer.setVolume(volume);
								if (musicOn) {
									GameScreen.musicPlayer.play((byte)3, -1);
								} else {
									GameScreen.musicPlayer.play((byte)-1, -1);
								}
								break;
							case 16:
							case 32:
							case 4096:
								slideY = 0; slideX = 0; introTicks = 0;
								SoundPlayer.setVolume(volume);
								if (musicOn) {
									GameScreen.musicPlayer.play((byte)3, -1);
								} else {
									GameScreen.musicPlayer.play((byte)-1, -1);
								}
								inSubMenu = false;
								lines = null;
								break;
							// Back leaves the panel without reapplying anything, since every
							// change has already taken effect.
							case 64:
								inSubMenu = false;
								lines = null;
								break;
							default:
								break;
						}
					}
					game.resetKeys();
				}
			}
		}

		// ── 面板滚动动画 ──
		if (tipShowing) {
			scrollTip();
			return;
		} else if (introShowing) {
			scrollTip();
			if (introFrame == 1) return;
			frameCounter++;
			// After frameCounter passes 100, the header shows the second intro image and counting
			// stops.
			if (frameCounter > 100) introFrame = 1;
			return;
		}

		// State 1 flashes white when the counter reaches 4 and moves to state 2 at 6. State 3
		// waits 30 updates before state 4. State 5 lasts 8 updates before the menu becomes
		// navigable.
		switch (state) {
			case 1:
				if (++frameCounter == 4) {
					// 白闪帧
					flashColor = 0xFFFFFF;
				} else if (frameCounter == 6) {
					state = 2;
					frameCounter = 0;
				}
				break;

			case 3:
				if (++frameCounter == 30) {
					frameCounter = 0;
					state = 4;
				}
				break;

			case 4: {
				// The counter advances on every second tick. With a 10-frame sequence, state 5
				// starts when frameCounter reaches 9, about 18 ticks later.
				if (game.tick % 2 == 0) frameCounter++;
				if (frameCounter == Animation.getSequenceLength(menuAnim, 0) - 1) {
					frameCounter = 0;
					state = 5;
				}
				break;
			}

			case 5:
				if (++frameCounter == 8) {
					frameCounter = 0;
					state = 99;
				}
				break;
		}

		if (state == 3 || state == 4 || state == 99) {
			for (int i = 0; i < 8; i++) {
				// Each sparkle's x shifts by 4 minus a random value and its y rises by a random
				// amount. A sparkle that leaves the left edge or falls below the screen respawns
				// near the bottom.
				sparkles[i][0] -= -4 + RenderHelper.randomInt(10);
				sparkles[i][1] -= RenderHelper.randomInt(5);
				if (sparkles[i][0] < 0 || sparkles[i][1] > game.screenHeight) {
					sparkles[i][0] = RenderHelper.randomInt(game.screenWidth);
					sparkles[i][1] = game.screenHeight - RenderHelper.randomInt(10);
				}
				// The frame advances on every third tick and wraps from 4 back to 0.
				if (game.tick % 3 == 1) sparkles[i][2]++;
				if (sparkles[i][2] == 4) sparkles[i][2] = 0;
			}
		}

		if (inSubMenu && selectedIndex == MENU_SOUND) {
			// Runs after key handling, so a row step to -1 wraps to 1 and a volume of 120 is held
			// at 100.
			if (subIndex < 0)       subIndex = 1;
			else if (subIndex > 1)  subIndex = 0;
			if (volume < 0) {
				volume = 0;
			} else if (volume > 100) {
				volume = 100;
			}
		}
	}

	// =========================================================================
	// Paint
	// =========================================================================
	public final void paint(Graphics g) {
		if (tipShowing) {
			int prevColor = g.getColor();
			g.setColor(0x000000);
			g.fillRect(0, 0, game.getWidth(), game.getHeight());
			g.setColor(0xFFFFFF);
			int lineH = GameCanvas.font.getHeight();
			// The text is drawn before the black header and footer bars, so the scrolling lines
			// disappear under the tip image and the labels.
			for (int i = 0; i < tipLines.length; i++) {
				g.drawString(tipLines[i], 5, scrollY + i * (lineH + 3), 0);
			}

			g.setColor(0x000000);
			g.fillRect(0, 0, game.screenWidth, 60);
			if (tipImage != null) {
				g.drawImage(tipImage, (game.screenWidth - tipImage.getWidth()) / 2, 0, 0);
			}
			g.fillRect(0, game.screenHeight - lineH, game.getWidth(), lineH);
			g.setColor(0xFFFFFF);
			g.drawString("去看看", 0, game.screenHeight - lineH, 0);
			String exitLabel = "返回";
			if (showExit) exitLabel = "退出";
			// The right label is right-aligned using the font width; which label shows depends on
			// showExit.
			g.drawString(exitLabel, game.screenWidth - GameCanvas.font.stringWidth(exitLabel), game.screenHeight - lineH, 0);
			g.setColor(prevColor);
			return;

		} else if (introShowing) {
			int prevColor = g.getColor();
			g.setColor(0x000000);
			g.fillRect(0, 0, game.getWidth(), game.getHeight());
			g.setColor(0xFFFFFF);
			int lineH = GameCanvas.font.getHeight();
			for (int i = 0; i < tipLines.length; i++) {
				g.drawString(tipLines[i], 5, scrollY + i * (lineH + 3), 0);
			}

			g.setColor(0x000000);
			// The header bar is as tall as the current intro image.
			g.fillRect(0, 0, game.getWidth(), introFrames[introFrame].getHeight());
			if (introFrames[introFrame] != null) {
				g.drawImage(introFrames[introFrame],
					(game.screenWidth - introFrames[introFrame].getWidth()) / 2, 0,
					0);
			}
			g.fillRect(0, game.screenHeight - lineH, game.getWidth(), lineH);
			g.setColor(0xFFFFFF);
			String skipLabel = "跳过";
			g.drawString(skipLabel, game.screenWidth - GameCanvas.font.stringWidth(skipLabel), game.screenHeight - lineH, 0);
			g.setColor(prevColor);
			return;
		}

		if (!inSubMenu) {
			switch (state) {
				case 0: {
					g.setColor(0x000000);
					g.fillRect(0, 0, game.screenWidth, game.screenHeight);

					if (emImage != null) g.drawImage(emImage, 0, game.screenHeight - slideY, 0);
					if (cgHead != null)  g.drawImage(cgHead, 0 - cgWidth + slideX, game.screenHeight - cgHeight, 0);

					// The slide target (w - cgWidth) / 2 + cgWidth centres cgHead, which is drawn
					// at slideX - cgWidth: with w 240 and cgWidth 100 the target is 170 and the
					// image sits at x 70. For introTicks 0 to 5 the screen alternates white and
					// black on each paint, and ticks 6 to 9 show only baidaoAnim.
					if (slideX == (game.screenWidth - cgWidth) / 2 + cgWidth && introTicks < 10) {
						if (introTicks < 6) {
							if (introTicks % 2 == 0) {
								g.setColor(0xFFFFFF);
								g.fillRect(0, 0, game.screenWidth, game.screenHeight);
							} else {
								g.setColor(0x000000);
								g.fillRect(0, 0, game.screenWidth, game.screenHeight);
							}
						}
						Animation.draw(baidaoAnim, g, game.screenWidth / 2 - 1, game.screenHeight - 5, 0, 0, false);
					}

					// The opening moves forward once per paint. emImage rises 8 pixels at a time
					// until slideY reaches h + 20. cgHead then moves in 60 pixels at a time, held
					// at the target. introTicks counts to 10. Finally menuBg appears with a 4 by 4
					// grid of posuAnim that advances on every fifth tick until its last frame,
					// which sets state 99.
					if (slideY < game.screenHeight + 20) {
						slideY += 8;
					} else {
						slideY = game.screenHeight + 20;
						if (slideX < (game.screenWidth - cgWidth) / 2 + cgWidth) {
							slideX += 60;
							if (slideX > (game.screenWidth - cgWidth) / 2 + cgWidth) {
								slideX = (game.screenWidth - cgWidth) / 2 + cgWidth;
							}
						} else {
							slideX = (game.screenWidth - cgWidth) / 2 + cgWidth;
							if (introTicks < 10) {
								introTicks++;
							} else {
								g.drawImage(menuBg, 0, 0, 0);
								for (int col = 0; col < 4; col++) {
									for (int row = 0; row < 4; row++) {
										Animation.draw(posuAnim, g, 30 + col * 60, 80 + row * 80, 0, frameIndex, false);
									}
								}
								if (frameIndex < Animation.getSequenceLength(posuAnim, 0) - 1) {
									if (game.tick % 5 == 0) frameIndex++;
								} else {
									state = 99;
								}
							}
						}
					}
					break;
				}

				case 1:
					// flashColor keeps its earlier value until update sets white at count 4.
					g.setColor(flashColor);
					g.fillRect(0, 0, game.screenWidth, game.screenHeight);
					break;

				case 2:
					break;

				case 3:
					break;

				case 4:
					break;

				case 5:
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, game.screenWidth, game.screenHeight);
					break;

				case 99:
					// ── 主菜单主画面 ──
					g.drawImage(menuBg, 0, 0, 0);

					// Sequence 1 of menuAnim loops over frames 0 to 3, changing every third tick.
					Animation.draw(menuAnim, g, game.screenWidth / 2, game.screenHeight - 20, 1, (game.tick / 3) % 4, false);

					RenderHelper.drawFrameGrid(g, menuText,
						(game.screenWidth - menuTextWidth) / 2, game.screenHeight - 30,
						menuTextWidth, menuItemHeight, selectedIndex);

					if (GameCanvas.hasExitLinks) {
						// tgImage is loaded only when hasExitLinks is set, and it is drawn under
						// the same condition.
						g.drawImage(tgImage, game.screenWidth - tgImage.getWidth(), game.screenHeight - tgImage.getHeight(), 0);
					}
					for (int i = 0; i < 8; i++) {
						Animation.draw(pageAnim, g, sparkles[i][0], sparkles[i][1], 0, sparkles[i][2], false);
					}
					break;
			}
		} else {
			// ── 子菜单 ──
			Graphics panelG = g;
			MenuScreen menu = this;

			panelG.drawImage(menu.uiBackground, 0, 0, 0);
			panelG.setClip(0, 0, menu.game.screenWidth, menu.game.screenHeight);

			switch (selectedIndex) {
				case MENU_LOAD: {
					g.setClip(0, 0, game.screenWidth, game.screenHeight);
					g.setColor(0x000000);
					// The load panel scales a 180 by 240 box from a 240 by 320 layout. On a 176 by
					// 208 screen it becomes 132 by 156 at (22, 26).
					g.fillRoundRect((game.screenWidth - 180 * game.screenWidth / 240) / 2,
						(game.screenHeight - 240 * game.screenHeight / 320) / 2,
						180 * game.screenWidth / 240, 240 * game.screenHeight / 320, 20, 20);
					g.setColor(0xFFFF00);
					g.drawRoundRect((game.screenWidth - 180 * game.screenWidth / 240) / 2,
						(game.screenHeight - 240 * game.screenHeight / 320) / 2,
						180 * game.screenWidth / 240, 240 * game.screenHeight / 320, 20, 20);
					g.setColor(0xFFFFFF);
					g.fillRect((game.screenWidth - 170 * game.screenWidth / 240) / 2,
						(game.screenHeight - 230 * game.screenHeight / 320) / 2,
						170 * game.screenWidth / 240, 230 * game.screenHeight / 320);
					RenderHelper.drawChoiceButtons(game, lines, g, subIndex, 10, 10, game.screenWidth - 20, game.screenHeight - 20, true);
					GameScreen.drawButtons(g, 2);

					// The empty-slot message is drawn last, so it covers the slot list.
					if (showEmptyMsg) {
						g.setClip(0, 0, game.screenWidth, game.screenHeight);
						g.setColor(0x000000);
						g.fillRoundRect(0, (game.screenHeight - (GameCanvas.fontHeight + 10)) / 2,
							game.screenWidth, GameCanvas.fontHeight + 10, 20, 20);
						g.setColor(0xFFFF00);
						g.drawRoundRect(0, (game.screenHeight - (GameCanvas.fontHeight + 10)) / 2,
							game.screenWidth, GameCanvas.fontHeight + 10, 20, 20);
						g.setColor(0xFFFFFF);
						g.drawString("存档无", (game.screenWidth - GameCanvas.font.stringWidth("存档无")) / 2,
							(game.screenHeight - GameCanvas.fontHeight) / 2, 0);
					}
					break;
				}

				case MENU_SOUND: {
					g.setClip(0, 0, game.screenWidth, game.screenHeight);
					g.setColor(0x000000);
					g.fillRoundRect((game.screenWidth - 120) / 2,
						(game.screenHeight - 80) / 2, 120, 80, 20, 20);
					g.setColor(0xFFFF00);
					g.drawRoundRect((game.screenWidth - 120) / 2,
						(game.screenHeight - 80) / 2, 120, 80, 20, 20);
					g.setColor(0x000000);
					g.fillRect((game.screenWidth - 110) / 2,
						(game.screenHeight - 70) / 2, 110, 70);

					if (subIndex == 1) {
						// The pointer shifts one pixel every 5 ticks. It sits beside the switch
						// row at +10 or the volume row at +55.
						RenderHelper.drawTransformed(g, GameScreen.pointerImage, 0, 0,
							GameScreen.pointerImage.getWidth(), GameScreen.pointerImage.getHeight(),
							2,
							(game.screenWidth - 120) / 2 + 5 - game.tick / 5 % 2,
							(game.screenHeight - 80) / 2 + 55, 0);
					} else {
						RenderHelper.drawTransformed(g, GameScreen.pointerImage, 0, 0,
							GameScreen.pointerImage.getWidth(), GameScreen.pointerImage.getHeight(),
							2,
							(game.screenWidth - 120) / 2 + 5 - game.tick / 5 % 2,
							(game.screenHeight - 80) / 2 + 10, 0);
					}

					g.setColor(0x000000);
					RenderHelper.drawFrameGrid(g, musicIcon,
						(game.screenWidth - 120) / 2 + 30, (game.screenHeight - 80) / 2 + 10,
						26, 13, 0);
					RenderHelper.drawTransformed(g, arrowImage, 0, 0, 9, 13,
						2,
						(game.screenWidth - 120) / 2 + 60, (game.screenHeight - 80) / 2 + 10,
						0);
					g.drawImage(arrowImage,
						(game.screenWidth - 120) / 2 + 105, (game.screenHeight - 80) / 2 + 10,
						0);
					RenderHelper.drawFrameGrid(g, switchImage,
						(game.screenWidth - 120) / 2 + 80, (game.screenHeight - 80) / 2 + 10,
						13, 13, musicOn ? 0 : 1);

					if (musicFrame != null) {
						for (int i = 0; i < 5; i++) {
							RenderHelper.drawFrameGrid(g, musicFrame,
								(game.screenWidth - 120) / 2 + 60 + i * 11,
								(game.screenHeight - 80) / 2 + 35, 9, 32, i);
						}
					}

					// A volume of 60 gives 3 filled bars, each drawn 11 pixels apart inside the
					// five frame slots.
					int filled = volume / 20;
					if (musicBar != null) {
						for (int i = 0; i < filled; i++) {
							RenderHelper.drawFrameGrid(g, musicBar,
								(game.screenWidth - 120) / 2 + 62 + i * 11,
								(game.screenHeight - 80) / 2 + 37, 5, 28, i);
						}
					}

					RenderHelper.drawFrameGrid(g, musicIcon,
						(game.screenWidth - 120) / 2 + 30, (game.screenHeight - 80) / 2 + 55,
						26, 13, 1);

					GameScreen.drawButtons(g, 0);
					break;
				}

				case MENU_HELP:
				case MENU_ABOUT:
					g.setColor(0xFFFFFF);
					// Storing the returned value keeps the scroll position within whatever range
					// drawScrollList enforces.
					subIndex = RenderHelper.drawScrollList(game, g, lines, subIndex,
						10, 10, game.screenWidth - 40, game.screenHeight - 40, false);
					GameScreen.drawButtons(g, 1);
					break;
			}
		}
	}

	// =========================================================================
	// 触摸事件
	// =========================================================================
	public final void onPointer(int data, int kind) {
	}

	// =========================================================================
	// 广告面板
	// =========================================================================
	private void showRandomTip() {
		// The random index picks the image, the URL and the text together. scrollY starts at the
		// screen height so the text scrolls in from the bottom.
		int idx = RenderHelper.randomInt(tipImages.length);
		scrollY = game.getHeight();
		tipImage = RenderHelper.loadImage(tipImage, tipImages[idx]);
		url = tipUrls[idx];
		tipLines = RenderHelper.wrapText(tipTexts[idx], game.getWidth() - 20);
		tipShowing = true;
	}

	private void scrollTip() {
		// The scroll restarts once the last line has moved above the 60-pixel header. With 10
		// lines of height 16 the limit is 60 - 190 = -130, so the last line is then at y 41.
		if (--scrollY < 60 - tipLines.length * (GameCanvas.font.getHeight() + 3)) {
			scrollY = game.getHeight();
		}
	}

	// =========================================================================
	// 平台动作
	// =========================================================================
	private void handleMenuAction() {
		switch (GameCanvas.heldKeys) {
			case 16:
			case 32:
			case 4096:
				try {
					// stopLoop runs only when platformRequest returns without
					// ConnectionNotFoundException; that exception leaves the panel open.
					game.midlet.platformRequest(url);
					// 请求被接受后才停止游戏循环
					try {
						game.stopLoop();
					} catch (Exception ex) {}
				} catch (ConnectionNotFoundException cnfex) {}
				break;
			case 64:
				// showExit decides between quitting the app and just closing the panel and
				// restoring the default.
				if (showExit) {
					game.stopLoop();
					game.exitApp();
				} else {
					tipImage = null;
					tipShowing = false;
					showExit = true;
					game.resetKeys();
				}
				break;
		}
	}

	// =========================================================================
	// 进入子菜单
	// =========================================================================
	private void enterSubState() {
		switch (selectedIndex) {
			case MENU_START:
				scrollY = game.getHeight();
				introFrames[0] = RenderHelper.loadImage(introFrames[0], "/menu/start1.png");
				introFrames[1] = RenderHelper.loadImage(introFrames[1], "/menu/start2.png");
				String introText = game.readResourceText("/intro");
				// The first character of the intro resource is dropped before wrapping; the help
				// text below gets the same treatment.
				tipLines = RenderHelper.wrapText(introText.substring(1, introText.length()), game.getWidth() - 10);
				introShowing = true;
				break;
			case MENU_LOAD:
				lines = null;
				// Copies the three save-slot labels; the load submenu always shows exactly three
				// rows.
				lines = new String[3];
				lines[0] = game.slotLabels[0];
				lines[1] = game.slotLabels[1];
				lines[2] = game.slotLabels[2];
				break;
			case MENU_SOUND:
				// Starts the sound switch from the current GameScreen.musicEnabled value.
				musicOn = GameScreen.musicEnabled;
				break;
			case MENU_HELP:
				String helpText = game.readResourceText("/help");
				lines = RenderHelper.wrapText(helpText.substring(1, helpText.length()), game.screenWidth - 40);
				break;
			case MENU_ABOUT:
				lines = RenderHelper.wrapText(game.aboutText, game.screenWidth - 40);
				break;
			case MENU_EXIT:
				// Without exit links the app stops right away; with them, the tip panel opens with
				// showExit still true, so back in that panel quits.
				if (! GameCanvas.hasExitLinks) {
					try {
						game.stopLoop();
					} catch (Exception ex) {}
					game.exitApp();
				} else {
					// 显示退出广告面板
					showRandomTip();
				}
				break;
			// Item 6 is reachable only when maxIndex is 6, that is, when hasUrl is set. If the
			// request fails, the menu returns to navigation.
			case 6:
				try {
					game.midlet.platformRequest(GameCanvas.url);
					// 请求被接受后才停止游戏循环
					try {
						game.stopLoop();
					} catch (Exception ex) {}
				} catch (ConnectionNotFoundException cnfex) {
					inSubMenu = false;
				}
				break;
		}
	}
}
