/*
 * Acts as the full-screen canvas that loads all artwork on a background thread while animating a
 * logo, restores settings and an unfinished game from the "settings" record store, and then hands
 * control to a Screen. Once loading is done, key presses become calls on the current Screen, and a
 * timer can drive that screen's animate method. setScreen, repaintScreen and the timer methods are
 * synchronized on this view. Screens paint into the GameCanvas off-screen buffer, which is flushed
 * after each paint. Settings are written back as one bit-packed record whose field order must
 * match the reading code in loadAndStart.
 */
package unnamed;

import Calvenex.GameMidlet;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * The view is its own RecordFilter, so enumerating the store yields only records that pass
 * matches.
 */
public final class GameView extends GameCanvas implements Runnable, RecordFilter {
	public GameMidlet midlet;
	public Screen currentScreen = null;
	public Image logoImage, logoBaseImage, backgroundImage = null, clockImage;
	private Image shadeImage;
	public Image[] logoFrames = new Image[4];
	public CalvenexScreen game = null;
	/**
	 * These six flags are persisted as single bits in the settings record, in this order.
	 */
	public boolean hideGameName = false, showKeyTips = true, autoplay = true, dealAtOnce = false, animateMoves = true, deadendMessage = true;
	/**
	 * Command ids passed to the current screen's handleCommand for the soft keys and FIRE; a
	 * negative value means no command is bound to that key.
	 */
	private int leftSoftAction, fireAction, rightSoftAction;
	public int backgroundIndex = 0, backgroundStyle = 0;
	public int wins = 0;
	public int losses = 0;
	/**
	 * Logo animation state used by drawLogoFrame: the next frame index, the time it may be drawn,
	 * and whether the index is counting up or down.
	 */
	public long logoFrameDeadline;
	public int logoFrame;
	public boolean logoAnimating;
	private Thread loaderThread;
	public int difficulty = 3;
	/**
	 * Both are stored as 24-bit fields, so only values in 0..16777215 survive a save and load.
	 */
	public int seed = 2, seedCheck = 2;
	private Timer timer = null;
	private TimerTask timerTask = null;
	
	public GameView(GameMidlet midlet) throws IOException {
		super(false);
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.logoImage = Image.createImage("/image/logo.jpg");
	}
	
	public final void setSeed(int seed, int seedCheck) {
		this.seed = seed;
		this.seedCheck = seedCheck;
		this.saveSettings(false);
	}
	
	/**
	 * Accepts a record only if its first byte is the 0x10 marker that saveSettings writes first.
	 */
	public final boolean matches(byte[] data) {
		if (data[0] == 0x10) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Runs on the loader thread. Each resource is loaded, drawn into the off-screen buffer, and
	 * followed by a drawLogoFrame call, so the logo keeps animating while loading goes on. The
	 * logo stays up for at least two seconds from the start.
	 */
	private void loadAndStart() throws IOException {
		long startDeadline = System.currentTimeMillis();
		Graphics g = this.getGraphics();
		this.logoFrameDeadline = startDeadline + 200;
		this.logoFrame = 1;
		this.logoAnimating = true;
		startDeadline += 2000;
		g.drawImage(this.logoImage, 0, 0, 0);
		this.flushGraphics();
		// Frames logo0 to logo3 must exist before the first drawLogoFrame call, which indexes
		// logoFrames.
		for (int i = 0; i < 4; ++i) {
			this.logoFrames[i] = Image.createImage("/image/logo" + Integer.toString(i) + ".jpg");
		}
		this.drawLogoFrame(g);
		this.shadeImage = Image.createImage("/image/shade.png");
		g.drawImage(this.shadeImage, 0, 0, 0);
		this.drawLogoFrame(g);
		this.clockImage = Image.createImage("/image/clock.png");
		g.drawImage(this.clockImage, 0, 0, 0);
		this.drawLogoFrame(g);
		Card.emptySlotImage = Image.createImage("/image/empty.png");
		g.drawImage(Card.emptySlotImage, 0, 0, 0);
		this.drawLogoFrame(g);
		Card.jokerImage = Image.createImage("/image/joker.png");
		g.drawImage(Card.jokerImage, 0, 0, 0);
		this.drawLogoFrame(g);
		Card.jokerMarkImage = Image.createImage("/image/joker_text.png");
		g.drawImage(Card.jokerMarkImage, 0, 0, 0);
		this.drawLogoFrame(g);
		Card.faceImage = Image.createImage("/image/base.png");
		g.drawImage(Card.faceImage, 0, 0, 0);
		this.drawLogoFrame(g);
		Card.selectedFaceImage = Image.createImage("/image/mark.png");
		g.drawImage(Card.selectedFaceImage, 0, 0, 0);
		this.drawLogoFrame(g);
		for (int i = 0; i < 13; ++i) {
			Card.cardFaces[0][i] = Image.createImage("/image/b" + Integer.toString(i + 1) + ".png");
			g.drawImage(Card.cardFaces[0][i], 0, 0, 0);
			Card.cardFaces[1][i] = Image.createImage("/image/r" + Integer.toString(i + 1) + ".png");
			g.drawImage(Card.cardFaces[0][i], 0, 0, 0);
			this.drawLogoFrame(g);
		}
		for (int i = 0; i < 4; ++i) {
			Card.suitIcons[i] = Image.createImage("/image/suit" + Integer.toString(i) + ".png");
			g.drawImage(Card.suitIcons[i], 0, 0, 0);
			this.drawLogoFrame(g);
		}
		Card.suitSheet = Image.createImage("/image/pictures.png");
		g.drawImage(Card.suitSheet, 0, 0, 0);
		this.drawLogoFrame(g);
		CalvenexScreen.keyLabelImage = Image.createImage("/image/label.png");
		g.drawImage(CalvenexScreen.keyLabelImage, 0, 0, 0);
		this.drawLogoFrame(g);
		CalvenexScreen.keyImages[0] = Image.createImage("/image/1.png");
		g.drawImage(CalvenexScreen.keyImages[0], 0, 0, 0);
		this.drawLogoFrame(g);
		// Key images 1 to 8 reuse black card faces 1 to 8, which were loaded from b2.png to
		// b9.png.
		for (int loadIndex = 1; loadIndex < 9; ++loadIndex) CalvenexScreen.keyImages[loadIndex] = Card.cardFaces[0][loadIndex];
		CalvenexScreen.keyImages[9] = Image.createImage("/image/0.png");
		g.drawImage(CalvenexScreen.keyImages[9], 0, 0, 0);
		this.drawLogoFrame(g);
		CalvenexScreen.keyImages[10] = Image.createImage("/image/star.png");
		g.drawImage(CalvenexScreen.keyImages[10], 0, 0, 0);
		this.drawLogoFrame(g);
		CalvenexScreen.keyImages[11] = Image.createImage("/image/pound.png");
		g.drawImage(CalvenexScreen.keyImages[11], 0, 0, 0);
		this.drawLogoFrame(g);
		Solitaire.cursorImage = Image.createImage("/image/cursor.png");
		g.drawImage(Solitaire.cursorImage, 0, 0, 0);
		this.drawLogoFrame(g);
		this.logoBaseImage = Image.createImage("/image/logo_base.jpg");
		g.drawImage(this.logoBaseImage, 0, 0, 0);
		this.drawLogoFrame(g);
		Font defaultFont = Font.getDefaultFont();
		// Both areas span the full width. belowTitleArea starts one pixel below a line of default
		// font. For example, with a 14-pixel font on a 320-pixel-high screen, top is 15, and
		// bottom is 305 in both areas.
		Solitaire.screenArea.left = Solitaire.belowTitleArea.left = 0;
		Solitaire.screenArea.top = 0;
		Solitaire.belowTitleArea.top = defaultFont.getHeight() + 1;
		Solitaire.screenArea.right = Solitaire.belowTitleArea.right = getWidth();
		Solitaire.screenArea.bottom = Solitaire.belowTitleArea.bottom = getHeight() - Solitaire.belowTitleArea.top;
		Solitaire.playArea = hideGameName ? Solitaire.screenArea : Solitaire.belowTitleArea;
		RecordStore store;
		try {
			store = RecordStore.openRecordStore("settings", false);
		} catch (Exception e) {
			store = null;
		}
		if (store != null) {
			try {
				RecordEnumeration enumeration;
				// Uses the first record that passes matches. Fields are read in exactly the order
				// saveSettings writes them: 8-bit marker, two 24-bit seeds, 4-bit difficulty, six
				// flags, 4 padding bits, 3-bit background index, 4-bit style, then wins, losses
				// and an optional game.
				if ((enumeration = store.enumerateRecords(this, null, false)).numRecords() > 0) {
					BitStream s = new BitStream(store.getRecord(enumeration.nextRecordId()));
					// record format marker
					s.readBits(8);
					this.seed = s.readBits(24);
					this.seedCheck = s.readBits(24);
					this.difficulty = s.readBits(4);
					this.hideGameName = s.readBool();
					this.showKeyTips = s.readBool();
					this.autoplay = s.readBool();
					this.dealAtOnce = s.readBool();
					this.animateMoves = s.readBool();
					this.deadendMessage = s.readBool();
					s.readBits(4);
					this.backgroundIndex = s.readBits(3);
					this.backgroundStyle = s.readBits(4);
					// Recomputed because hideGameName may differ from the value used above.
					Solitaire.playArea = this.hideGameName ? Solitaire.screenArea : Solitaire.belowTitleArea;
					this.wins = s.readTree(8, 24);
					this.losses = s.readTree(8, 24);
					// A saved game that fails to load is dropped, and a fresh game is created
					// further down.
					if (s.readBool()) {
						try {
							this.game = new CursorController(this, new GameDataLoader());
							this.game.loadState(s);
						} catch (Exception e) {
							this.game = null;
						}
					}
				}
			} catch (Exception e) { }
			try {
				store.closeRecordStore();
			} catch (Exception e) { }
		}
		this.drawLogoFrame(g);
		this.setBackground(this.backgroundStyle);
		this.drawLogoFrame(g);
		// Any exception here, for example a missing back image, ends loading and is reported
		// through an ErrorForm by run.
		Card.backImage = Image.createImage("/image/back" + Integer.toString(this.backgroundIndex) + ".png");
		g.drawImage(Card.backImage, 0, 0, 0);
		// Keeps animating until two seconds have passed since loading began.
		while (startDeadline > System.currentTimeMillis()) {
			this.drawLogoFrame(g);
		}
		// With no restored game, a new controller is created. If seedCheck is zero or does not
		// equal powMod(seed), a difficulty of 0 or less opens help page 4 and a difficulty of 3 or
		// more opens help page 3, without dealing. Otherwise the game screen is shown and a new
		// game is dealt.
		if (this.game == null) {
			this.game = new CursorController(this, new GameDataLoader());
			if (this.seedCheck == 0 || powMod(this.seed) != this.seedCheck) {
				if (this.difficulty <= 0) {
					this.setScreen(new HelpScreen(this, this.game, 4));
					return;
				}
				if (this.difficulty >= 3) {
					this.setScreen(new HelpScreen(this, this.game, 3));
					return;
				}
			}
			this.setScreen(this.game);
			this.game.newGame(true);
		} else {
			this.setScreen(this.game);
		}
	}
	
	/**
	 * Draws a frame only once its deadline has passed, and flushes only that frame's rectangle.
	 * The index ping-pongs 1,2,3,2,1,0,1,… Odd frames stay for 200 ms and even frames for 100 ms,
	 * from 100 * (frame % 2 + 1).
	 */
	private final void drawLogoFrame(Graphics g) {
		if (this.logoFrameDeadline <= System.currentTimeMillis()) {
			g.drawImage(this.logoFrames[this.logoFrame], 0, 0, 0);
			this.flushGraphics(0, 0, this.logoFrames[this.logoFrame].getWidth(), this.logoFrames[this.logoFrame].getHeight());
			this.logoFrameDeadline = System.currentTimeMillis() + 100 * (this.logoFrame % 2 + 1);
			if (this.logoAnimating) {
				if (this.logoFrame == 3) {
					--this.logoFrame;
					this.logoAnimating = false;
				} else {
					++this.logoFrame;
				}
			} else {
				if (this.logoFrame == 0) {
					++this.logoFrame;
					this.logoAnimating = true;
				} else {
					--this.logoFrame;
				}
			}
		}
	}
	
	/**
	 * Recomputes the play area first, because hideGameName may have changed, and only then builds
	 * the new controller. The old controller's state is saved into a stream, and after reset the
	 * new controller, which shares the same gameState, loads it back.
	 */
	public final void restartGame() {
		Solitaire.playArea = this.hideGameName ? Solitaire.screenArea : Solitaire.belowTitleArea;
		BitStream s = new BitStream();
		this.game.saveState(s);
		CursorController newGame = new CursorController(this, this.game.gameState);
		s.reset();
		this.game = newGame;
		this.game.loadState(s);
	}
	
	public final void setKeyActions(int left, int center, int right) {
		this.fireAction = center;
		this.leftSoftAction = left;
		this.rightSoftAction = right;
	}
	
	/**
	 * The old screen is cancelled before the swap. The new screen is painted and flushed before it
	 * is activated, so its first frame is on screen when activation runs.
	 */
	public final synchronized void setScreen(Screen newScreen) {
		if (this.currentScreen != null) {
			this.currentScreen.cancel();
		}
		this.currentScreen = newScreen;
		if (this.currentScreen != null) {
			this.currentScreen.paint(this.getGraphics());
			this.flushGraphics();
			this.currentScreen.activate();
		}
	}
	
	public final synchronized void repaintScreen() {
		if (this.currentScreen != null) {
			this.currentScreen.paint(this.getGraphics());
			this.flushGraphics();
		}
	}
	
	/**
	 * Screens render into the off-screen buffer of getGraphics() and flush it, so when a screen
	 * exists this only draws that buffer.
	 */
	public final void paint(Graphics g) {
		if (this.currentScreen != null) {
			super.paint(g);
		} else {
			g.drawImage(this.logoImage, 0, 0, 0);
		}
	}
	
	/**
	 * When the display supports more than two alpha levels, tiles shadeImage over the rectangle
	 * and clips partial tiles from the image's top-left corner. For example, a width of 50 with a
	 * 16-pixel tile gives three full tiles plus a 2-pixel strip. If alpha is not available, or
	 * tiling throws, the area is filled solid black instead.
	 */
	public final void fillShaded(Graphics dc, int x, int y, int width, int height) {
		if (this.midlet.getDisplay().numAlphaLevels() > 2) {
			try {
				int xSegment = this.shadeImage.getWidth();
				int xSegmentCount = width / xSegment;
				int xTail = width % xSegment;
				int ySegment = this.shadeImage.getHeight();
				int ySegmentCount = height / ySegment;
				int yTail = height % ySegment;
				int drawX, drawY = y;
				for (int yIndex = 0; yIndex < ySegmentCount; ++yIndex, drawY += ySegment) {
					drawX = x;
					for (int xIndex = 0; xIndex < xSegmentCount; ++xIndex, drawX += xSegment) {
						dc.drawImage(this.shadeImage, drawX, drawY, 0);
					}
					if (xTail > 0) {
						dc.drawRegion(this.shadeImage, 0, 0, xTail, ySegment, Sprite.TRANS_NONE, drawX, drawY, 0);
					}
				}
				// drawY now points just below the last full row, so this partial row covers the
				// remaining yTail pixels.
				if (yTail > 0) {
					drawX = x;
					for (int xIndex = 0; xIndex < xSegmentCount; ++xIndex, drawX += xSegment) {
						dc.drawRegion(this.shadeImage, 0, 0, xSegment, yTail, Sprite.TRANS_NONE, drawX, drawY, 0);
					}
					if (xTail > 0) {
						dc.drawRegion(this.shadeImage, 0, 0, xTail, yTail, Sprite.TRANS_NONE, drawX, drawY, 0);
					}
				}
				return;
			} catch (Exception e) {
			}
		}
		dc.setColor(0);
		dc.fillRect(x, y, width, height);
	}
	
	/**
	 * On the game screen repeats are ignored; other screens treat each repeat as a new press.
	 */
	public final void keyRepeated(int keyCode) {
		if (this.currentScreen != this.game) {
			this.keyPressed(keyCode);
		}
	}
	
	/**
	 * Ignored unless a screen is current and enabled. Digit, star and pound keys go to
	 * onKeyAction, and the other keys are mapped through game actions. Keys with no game action
	 * are matched by key name and then by raw codes -6 and -7 for the soft keys. Any exception
	 * replaces the display with an ErrorForm.
	 */
	public final void keyPressed(final int keyCode) {
		try {
			if (this.currentScreen != null && this.currentScreen.isEnabled()) {
				String keyName;
				int gameAction;
				switch (keyCode) {
					case KEY_NUM1:
					case KEY_NUM2:
					case KEY_NUM3:
					case KEY_NUM4:
					case KEY_NUM5:
					case KEY_NUM6:
					case KEY_NUM7:
					case KEY_NUM8:
					case KEY_NUM9:
					case KEY_NUM0:
					case KEY_POUND:
					case KEY_STAR:
						this.currentScreen.onKeyAction(keyCode);
						break;
					default:
						switch (gameAction = this.getGameAction(keyCode)) {
							case LEFT:
								this.currentScreen.moveLeft();
								break;
							case RIGHT:
								this.currentScreen.moveRight();
								break;
							case UP:
								this.currentScreen.moveUp();
								break;
							case DOWN:
								this.currentScreen.moveDown();
								break;
							case FIRE:
								// FIRE runs the bound centre command if there is one, and
								// otherwise falls back to onEnter.
								if (this.fireAction >= 0) {
									this.currentScreen.handleCommand(this.fireAction);
								} else {
									this.currentScreen.onEnter();
								}
								break;
							default:
								keyName = null;
								// getKeyName throws for unknown codes, which is treated here as no
								// name.
								try {
									keyName = this.getKeyName(keyCode);
								} catch (IllegalArgumentException e) {
								}
								if (keyName != null && (keyName.equals("SOFT1") || keyName.equals("Left selection key"))) {
									if (this.leftSoftAction >= 0) {
										this.currentScreen.handleCommand(this.leftSoftAction);
									}
								} else if (keyName != null && (keyName.equals("SOFT2") || keyName.equals("Right selection key"))) {
									if (this.rightSoftAction >= 0) {
										this.currentScreen.handleCommand(this.rightSoftAction);
									}
								} else if (keyName != null && (keyName.equals("CLEAR") || keyName.equals("C"))) {
									this.currentScreen.onChange();
								} else {
									// raw soft key codes for devices that report no key name
									switch (keyCode) {
										case -6:
											if (this.leftSoftAction >= 0) {
												this.currentScreen.handleCommand(this.leftSoftAction);
											}
											break;
										case -7:
											if (this.rightSoftAction >= 0) {
												this.currentScreen.handleCommand(this.rightSoftAction);
											}
											break;
									}
								}
								break;
						}
						break;
				}
				// After every key handled on the game screen, the game gets a chance to update its
				// state.
				if (this.currentScreen == this.game) {
					this.game.updateState();
				}
			}
		} catch (Exception e) {
			this.midlet.getDisplay().setCurrent(new ErrorForm(this.midlet, e.toString()));
		}
	}
	
	/**
	 * Silently does nothing if the store cannot be opened. The game is appended only when
	 * requested, present and not won, and a single flag bit records whether it is there.
	 */
	public final void saveSettings(boolean includeGame) {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore("settings", true);
		} catch (Exception e) {
			return;
		}
		BitStream s = new BitStream();
		s.writeBits(0x10, 8);
		s.writeBits(this.seed, 24);
		s.writeBits(this.seedCheck, 24);
		// A negative difficulty is clamped to 0 before writing; the 4-bit field holds 0..15.
		if (this.difficulty < 0) this.difficulty = 0;
		s.writeBits(this.difficulty, 4);
		s.writeBit(this.hideGameName);
		s.writeBit(this.showKeyTips);
		s.writeBit(this.autoplay);
		s.writeBit(this.dealAtOnce);
		s.writeBit(this.animateMoves);
		s.writeBit(this.deadendMessage);
		s.writeBits(0, 4);
		s.writeBits(this.backgroundIndex, 3);
		s.writeBits(this.backgroundStyle, 4);
		s.writeBounded(this.wins, 8, 24);
		s.writeBounded(this.losses, 8, 24);
		if (includeGame && this.game != null && !this.game.isWon()) {
			s.writeBit(true);
			this.game.saveState(s);
		} else {
			s.writeBit(false);
		}
		try {
			RecordEnumeration enumeration = store.enumerateRecords(this, null, false);
			// A partly filled last byte still counts. For example, byteIndex 12 with bitIndex 3
			// writes 13 bytes.
			int len = s.bitIndex == 0 ? s.byteIndex : s.byteIndex + 1;
			// Overwrites the first marked record when one exists, so the store keeps one settings
			// record.
			if (enumeration.numRecords() > 0) {
				store.setRecord(enumeration.nextRecordId(), s.data, 0, len);
			} else {
				store.addRecord(s.data, 0, len);
			}
		} catch (Exception e) {
		}
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	public final void showDialog(Screen parentScreen, String message) {
		this.setScreen(new HelpScreen(this, parentScreen, message));
	}
	
	public final void showDialogWithOptions(Screen parentScreen, String message, int minValue, int maxValue) {
		this.setScreen(new HelpScreen(this, parentScreen, message, minValue, maxValue));
	}
	
	public final Graphics getCanvasGraphics() {
		return this.getGraphics();
	}
	
	/**
	 * Starts loading only on the first show; while loading or once a screen exists, showing again
	 * starts nothing.
	 */
	public final void showNotify() {
		if (this.currentScreen == null && this.loaderThread == null) {
			this.loaderThread = new Thread(this);
			this.loaderThread.start();
		}
	}
	
	/**
	 * Polls every 250 ms until the canvas is shown. On success the thread reference is cleared. On
	 * failure the midlet's view is cleared and the error is shown in an ErrorForm.
	 */
	public final void run() {
		while (!this.isShown()) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) { }
		}
		try {
			this.loadAndStart();
			this.loaderThread = null;
		} catch (Exception e) {
			this.midlet.view = null;
			this.midlet.getDisplay().setCurrent(new ErrorForm(this.midlet, e.toString()));
		}
	}
	
	/**
	 * Computes x raised to 49909 modulo 62749. Each outer pass squares from x up to the highest
	 * set bit of y, multiplies that power into result and keeps the lower bits for the next pass.
	 * For example, with y = 5 the first pass multiplies in x^4 and the second pass multiplies in
	 * x^1.
	 */
	public static int powMod(int x) {
		int result = 1;
		x %= 62749;
		for (int y = 49909; y > 0; ) {
			int x2 = x;
			int y2 = 0;
			int b = 1;
			while (y > 1) {
				if ((y & 1) != 0) {
					y2 += b;
				}
				x2 = square(x2);
				y /= 2;
				b <<= 1;
			}
			result = times(result, x2);
			y = y2;
		}
		return result;
	}
	
	/**
	 * Keeps intermediate values inside int range. An argument above 32767 is split as hb + 32767,
	 * so a² = hb² + 2·hb·32767 + 32767², and 0x9FC3 (40899) is 32767² mod 62749. With hb below
	 * 29982, each product stays under 2^31.
	 */
	static int square(int a) {
		if (a > 0x7FFF) {
			int hb = a - 0x7FFF;
			return (hb * hb % 62749 + hb * 0x7FFF % 62749 * 2 + 0x9FC3) % 62749;
		} else {
			return (a * a) % 62749;
		}
	}
	
	/**
	 * Splits b the same way as square, so both products stay below 2^31 for a and b under 62749.
	 * For example, 62748 · 32767 is about 2.06e9.
	 */
	static int times(int a, int b) {
		if (b > 0x7FFF) {
			return (a * (b - 0x7FFF) % 62749 + a * 0x7FFF % 62749) % 62749;
		} else {
			return (a * b) % 62749;
		}
	}
	
	/**
	 * Draws one horizontal line per row, with green falling from 192 at the top toward 0 at the
	 * bottom. For example, with height 100, row 50 gets a green value of 96.
	 */
	public static void fillGradient(Image image) {
		Graphics dc = image.getGraphics();
		int width = image.getWidth();
		int height = image.getHeight();
		for (int y = 0; y < height; y++) {
			dc.setColor(0, 192 - 192 * y / height, 0);
			dc.drawLine(0, y, width, y);
		}
	}
	
	/**
	 * Rebuilds only when no image exists yet or the style changes. Style 0 builds a 16-pixel-wide
	 * gradient as tall as the canvas, and other styles load background<index>.jpg. If that load
	 * fails, the previous image is kept even though backgroundStyle has already changed.
	 */
	public final void setBackground(int index) {
		if (this.backgroundImage == null || this.backgroundStyle != index) {
			this.backgroundStyle = index;
			if (index == 0) {
				this.backgroundImage = Image.createImage(0x10, this.getHeight());
				GameView.fillGradient(this.backgroundImage);
			} else {
				try {
					this.backgroundImage = Image.createImage("/image/background" + Integer.toString(index) + ".jpg");
				} catch (IOException ex) {
				}
			}
		}
	}
	
	/**
	 * Only one timer runs at a time. A second call while it runs does nothing and ignores the new
	 * period. Each tick animates whatever screen is current at that moment.
	 */
	public final synchronized void startTimer(int period) {
		if (this.timer == null) {
			this.timer = new Timer();
			this.timerTask = new TimerTask() {
				public GameView view = GameView.this;
				
				public final void run() {
					try {
						GameView.getScreen(this.view).animate();
					} catch (Exception e) {
						this.view.midlet.getDisplay().setCurrent(new ErrorForm(this.view.midlet, e.toString()));
					}
				}
			};
			this.timer.schedule(this.timerTask, period, period);
		}
	}
	
	/**
	 * After this, startTimer can create a fresh timer with a new period.
	 */
	public final synchronized void stopTimer() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
			this.timerTask = null;
		}
	}
	
	public static Screen getScreen(GameView gv) {
		return gv.currentScreen;
	}
}
