/*
 * Runs a MIDP game's lifecycle on a Canvas. The phase-driven loop in run moves from display setup
 * through preparation into a menu loop (phase 3) and an in-game loop (phase 5), each paced at
 * about 70 ms per tick. The static painted flag lets only repaintScreen trigger a paint, and the
 * static state value chooses what paint draws: splash, message, blank or the current screen. Key
 * events go either to Game's action queue or to pendingKey, which the loop consumes once per tick.
 * Settings, language index, a saved blob and a five-entry score table are stored as one record and
 * read back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas
extends Canvas
implements Runnable
{
	/**
	 * When the clock passes this in phase 3 with no running game and not busy, sound 0 plays once
	 * and the value goes back to Long.MAX_VALUE, so at its start value it never fires.
	 */
	public long timeout = Long.MAX_VALUE;
	public static GMIDlet midlet;
	public static Graphics graphics;
	public static Game runningGame;
	public Display display;
	public Image splash;
	public int backgroundColor = 0xFFFFFF;
	public byte splashIndex;
	public static int width;
	public static int height;
	
	/**
	 * Read by paint: -3 draws the splash, -1 the message, and 1 a blank view during play (keys
	 * then go to Game.queueAction). Other values paint currentScreen. The start value means the
	 * first paint is the splash.
	 */
	public static int state = -3;
	/**
	 * Loop phase for run: 1 sets the display and starts the worker thread, 2 prepares, 3 is the
	 * menu loop, 4 tears down, 5 runs game frames, and -1 leaves the loop and destroys the MIDlet.
	 */
	public int phase = 1;

	/**
	 * After the pound key, collects the next three key codes as chars.
	 */
	public StringBuffer cheatBuffer = new StringBuffer(3);

	public boolean cheatMode;
	public static GameCanvas instance;
	public static Thread thread;
	/**
	 * Written by the key callbacks, and read and cleared by the run loop once per tick. Zero means
	 * no key, and a newer press overwrites an unread one.
	 */
	public int pendingKey;
	
	
	/**
	 * Both flags are set from system callbacks and polled by the worker thread in handlePause,
	 * hence volatile.
	 */
	public volatile boolean visible;
	public volatile boolean hidden;
	/**
	 * Held while painting screens whose flags include 0x2000.
	 */
	public final Object paintLock;
	/**
	 * The loop waits on this with a timeout to fill out the rest of each 70 ms frame.
	 */
	public final Object tickLock;

	public static int scratch;
	public static boolean busy;
	public Game currentScreen;
	public Game menuScreen;
	public static byte[] settings;		// index 1: sound on/off
	public static String[] strings;
	public static String[] textTable;
	public static byte languageCount;
	public static byte languageIndex;
	public static String[] languages;	// languages list
	public static String fontSuffix;		// font suffix
	
	
	public static int[] scores;
	public static String[] names;
	public static final String[] defaultNames;
	public static final int[] defaultScores;
	/**
	 * Persisted between the language index and the scores. savedData has a single slot.
	 */
	public int savedByte;
	public byte[][] savedData = new byte[1][];
	/**
	 * True once a paint has run since the last repaintScreen. While true, paint returns at once.
	 */
	public static boolean painted;
	
	/**
	 * Publishes this through instance and Game.canvas. A languageIndex of -1 makes loadLanguage
	 * fall back to 0 unless loadSettings restores a stored index.
	 */
	public GameCanvas(GMIDlet app)
	{
		paintLock = new Object();
		tickLock = new Object();
		midlet = app;
		
		display = Display.getDisplay(midlet);
		instance = this;
		Game.canvas = this;
	
		languageIndex = -1;
	}
	
	/**
	 * Runs phase 1 on the caller's thread. That phase starts a new thread on this and returns, so
	 * the main loop runs on the worker thread.
	 */
	public void begin() {
		run();
	}

	public void paint(Graphics g) {

		// only paint when requested through repaintScreen
		if(painted)
			return;

		// Set before drawing, so system repaint requests are skipped until repaintScreen clears
		// the flag again.
		painted = true;
		
		graphics = g;
		// Shared through GMIDlet so other drawing code uses this frame's Graphics.
		GMIDlet.graphics = g;

		if (state == 1) {
			drawBlank();
		} else if (state == -3) {
			drawSplash();
		} else if (state == -1) {
			drawMessage();
		} else if (currentScreen != null) {
			updateGame();
			if ((currentScreen.flags & 0x2000) != 0) {
				synchronized (paintLock) {
					currentScreen.paint(GMIDlet.graphics);
				}
			} else {
				currentScreen.paint(graphics);
			}
		}		
	}

	public void drawBlank() {
	}

	/**
	 * Fills the whole canvas with backgroundColor, then halves the size to find the centre. For
	 * example, 240x320 centres the splash at 120,160.
	 */
	public void drawSplash() {
		int midX;
		int midY;
		midX = this.getWidth();
		midY = this.getHeight();
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, midX, midY);
		midX /= 2;
		midY /= 2;
		
		if (splash != null) {
			// The image is centred on the canvas.
			graphics.drawImage(splash, midX, midY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public void updateGame() {
	}

	public void drawMessage() {
	}

	public void loadSplash() {
		try {
			// Builds the path from splashIndex in decimal, so index 0 reads "/br0". Any exception
			// is swallowed, leaving splash unchanged.
			final String s = new StringBuffer().append("/br").append( splashIndex).toString();
			
			final DataInputStream dataInputStream = new DataInputStream(this.getClass()
					.getResourceAsStream(s));
			this.splash = GMIDlet.readImage(dataInputStream, -1, true);
			dataInputStream.close();
		}
		catch (Exception ex) {}
	}

	/**
	 * Returns true only while the message state (-1) is waiting for menuScreen. Splash time is
	 * (splashIndex + 1) * 1500 ms since startTime, so index 0 lasts 1500 ms.
	 */
	public boolean checkLoadTimeout(long startTime) {
		long elapsed;
		long splashTime;
		elapsed = System.currentTimeMillis() - startTime;
		splashTime = (splashIndex + 1) * 1500;
		// From 0, the first timeout moves splashIndex to 1 and ends the splash. The branch that
		// loads a further splash is taken only when the index is still below 1 after the
		// increment.
		if (state == -3 && elapsed > splashTime) { // splash show duration control
			this.splashIndex++;
			if (this.splashIndex >= 1) {
				if (menuScreen != null) {
					state = 2;
				} else {
					state = -1;
				}
				this.splash = null;
			} else {
				this.backgroundColor = 0xFFFFFF;
				this.loadSplash();
			}
			this.repaintScreen();
			return false;
		}
		// In the message state, a built menuScreen moves to state 2. Otherwise it repaints and
		// sleeps 70 ms, so a caller looping on this polls at that rate.
		if (state == -1) {
			if (menuScreen != null) {
				state = 2;
			} else {
				this.repaintScreen();
				try {
					Thread.sleep(70);
				}
				catch (Exception ex) {}
			}
			return true;
		}
		return false;
	}

	public void prepareGame() {
	}

	public void showNotify() {
		visible = true;
	}

	public void hideNotify() {
		// handlePause turns this into a blocking wait until showNotify sets visible.
		hidden = true;
		visible = false;
		Game.stopAudio();
		if( runningGame != null )
			Game.pauseGame();
	}

	public void run() {
		long n;
		int key;
		
		// Cached once in static fields for code that reads them without the canvas.
		width = this.getWidth();
		height = this.getHeight();
		
		
		while (phase != -1) {
			switch (phase) {
				case 1: {
					// Phase 1 returns after starting the worker, which enters run again with phase
					// 2.
					if (display.getCurrent() != this) {
						display.setCurrent(this);
					}
					phase = 2;
					(thread = new Thread(this)).start();
					return;
				}
				case 2: {
					// Clears the sound setting, which stops audio, before preparing the game.
					setSetting(1, 0);
					prepareGame();
					phase = 3;
					break;
				}
				case 3: {
					while (phase == 3) {
						handlePause();
						
						// n holds this tick's start time here and is reused below as the elapsed
						// time.
						if ((n = System.currentTimeMillis()) > timeout && runningGame == null && !busy) {
							timeout = Long.MAX_VALUE;
							Game.playSound(0);
						}
						key = pendingKey;
						pendingKey = 0;
						if (key != 0) {
							sendKey(key);
						}
						this.repaintScreen();
						// Frame pacing: if the work took 30 ms, the loop waits 40 ms on tickLock.
						// At 70 ms or more it does not wait.
						n = System.currentTimeMillis() - n;
						Thread.yield();
						if (n < 70L) {
							synchronized (this.tickLock) {
								try {
									this.tickLock.wait(70L - n);
								}
								catch (InterruptedException ex) {}
							}
						}
						
						Game.tick();
					}
					break;
				}
				case 4: {
					// Teardown with progress: loadingDots steps through 1, 2, 10 and 11, with a
					// repaint between stages so the loading display advances while resources are
					// released.
					LoadingScreen.loadingDots = 1;
					this.repaintScreen();
					this.releaseResources();
					LoadingScreen.loadingDots = 2;
					this.repaintScreen();
					runningGame.dispose();
					LoadingScreen.loadingDots = 10;
					this.repaintScreen();
					Game.pause();
					LoadingScreen.loadingDots = 11;
					phase = 5;
					break;
				}
				case 5: {
					while (phase == 5) {
						boolean res;
						// A resume after a pause, or the -6 key, leaves the game loop for phase 3
						// and shows screen 6. Audio is stopped only when the exit came from the
						// key.
						if ((res = handlePause()) || pendingKey == -6) {
							pendingKey = 0;
							phase = 3;
							Game.pauseGame();

							System.currentTimeMillis();
							setScreen(createScreen(6, null));
							if (!res) {
								Game.stopAudio();
							}
							break;
						}
						Game.tick();
						// A true result ends the game: the exit hook runs, settings and scores are
						// saved, the game is cleared, and control returns to the menu loop.
						if (runningGame.runFrame()) {
							
							onExit();
							this.saveSettings();
							Game.clearGame();
							runningGame = null;
							phase = 3;
							break;
						}
					}
					break;
				}
			}
		}
		Game.stopAudio();
		midlet.notifyDestroyed();
	}

	public void sendKey(final int keyCode) {
		if (currentScreen != null) {
			currentScreen.handleKey(keyCode);
		}
	}

	public void onCheat(final String s) {
	}

	public void keyPressed(final int keyCode) {
		
		// The pound key itself is not stored because cheatMode is still false when it arrives. The
		// three keys that follow are collected, then "57*" calls LoadingScreen.close and any other
		// string goes to onCheat. Every key, cheat keys included, is still routed below.
		if (cheatMode) {
			this.cheatBuffer.append((char) keyCode);
			if (cheatBuffer.length() == 3) {
				
				final String string = cheatBuffer.toString();
				if (string.equals("57*")) {
					LoadingScreen.close();
				} else {
					onCheat(string);
				}
				this.cheatBuffer.setLength(0);
				this.cheatMode = false;
			}
		}
		else
		{
			if( keyCode == Canvas.KEY_POUND )
				this.cheatMode = true;
		}
		
		
		// During play (state 1), every key except -6 is queued to Game. The -6 key, and all keys
		// in other states, go to pendingKey for the loop.
		if (state == 1 && keyCode != -6) {
			Game.queueAction(keyCode);
		} else {
			this.pendingKey = keyCode;
		}
	}

	public void keyRepeated(final int keyCode) {
		// During a running game, repeats go to Game's repeat queue. Otherwise they act as new
		// presses, including cheat handling.
		if (runningGame != null) {
			Game.queueRepeatedKey(keyCode);
		} else {
			this.keyPressed(keyCode);
		}
	}

	public void keyReleased(final int keyCode) {
		if (state == 1) {
			Game.resetBetStep();
		}		
	}

	public static byte getSetting(final int index) {
		return settings[index];
	}

	/**
	 * Side effects occur only for index 1. Turning sound off stops audio, and switching it from
	 * off to on plays sound 0 when no game is running and not busy.
	 */
	private static void setSetting(final int index, final int value) {
		final byte oldValue = settings[index];
		settings[index] = (byte) value;
		if (index != 1) {
			return;
		}
		if (value == 0) {
			Game.stopAudio();
		} else if (oldValue == 0 && runningGame == null && !busy) {
			Game.playSound(0);
		}
	}
	
	/**
	 * menuScreen must already be built by createScreen(4), since it is the parent of screen 10 and
	 * is refreshed here.
	 */
	public void enterMenu(boolean doFadeOut) {
		Game.loadFont(this.getClass());
		setSetting(1, 0);
		setScreen(createScreen(10, menuScreen));
		menuScreen.refresh();
	}

	/**
	 * Builds screens by id, passing parent to back or close items. Ids without a case return null.
	 */
	public Game createScreen(final int id, final Game parent) {
		Game screen = null;
		switch (id) {
			case 1: {
				screen = new Game(this.getWidth() - 14, this.getHeight(), 0, -1);
				screen.kind = 5;
				screen.originX = screen.screenWidth / 2;
				screen.addItem(2, 30, null);
				screen.cursorItem = new UiElement(0, 23, -1);
				screen.closeItem = new UiElement(3, 24, parent);
				screen.listener = this;
				screen.refresh();
				break;
			}
			case 3: {
				
				(screen = new Game(this.getWidth() - 14, this.getHeight(), 0, -1)).currentDirection = 6;
				screen.originX = (screen.screenWidth >> 1) + 7;
				final UiElement soundItem;
				(soundItem = new UiElement(0, new int[] { 22, 21 }, null)).textIndex = 18;
				soundItem.action = 8;
				soundItem.setIndex( settings[1]);
				screen.addElement(soundItem, soundItem.action);
				final UiElement speedItem;
				(speedItem = new UiElement(0, new int[] { 62, 61 }, null)).textIndex = 60;
				speedItem.action = 81;
				speedItem.setIndex( settings[2]);
				screen.addElement(speedItem, speedItem.action);
				final UiElement hideOpponentItem;
				(hideOpponentItem = new UiElement(0, new int[] { 70, 71 }, null)).textIndex = 69;
				hideOpponentItem.action = 82;
				hideOpponentItem.setIndex( settings[3]);
				screen.addElement(hideOpponentItem, hideOpponentItem.action);
				final UiElement backItem;
				(backItem = new UiElement(3, 14, parent)).action = 11;
				screen.closeItem = backItem;
				screen.listener = this;
				screen.refresh();
				break;
			}
			case 4: {
				// Also stored in menuScreen, which setScreen and other cases compare against or
				// read.
				menuScreen = new Game(this.getWidth() - 14, this.getHeight(), 0, -1);
				menuScreen.flags |= 0x100001;
				menuScreen.kind = 17;
				menuScreen.originX = (menuScreen.screenWidth >> 1) + 7;
				menuScreen.addElement(new UiElement(0, 4, -1), 80);
				menuScreen.addElement(new UiElement(0, 28, -1), 3);
				menuScreen.addElement(new UiElement(0, 3, -1), 7);
				menuScreen.addElement(new UiElement(0, 7, -1), 13);
				menuScreen.addElement(new UiElement(0, 8, -1), 14);
				menuScreen.addElement(new UiElement(0, 1, -1), 79);
				menuScreen.refresh();
				menuScreen.listener = this;
				screen = menuScreen;
				break;
			}
			case 7: {
				screen = new Game(this.getWidth() - 14, this.getHeight(), 0, -1);
				screen.kind = 17;
				// Reads menuScreen's width, so the main menu has to exist first.
				screen.originX = (menuScreen.screenWidth >> 1) + 7;
				screen.flags |= 65536;
				screen.footerY = screen.screenHeight - screen.currentDirection - GMIDlet.getImageHeight(4);
				// One image per language from "/lp__" plus the code, with a short length before
				// the bytes. Its action is 25 plus the index, and languages that fail to load are
				// skipped.
				for (int i = 0; i < languageCount; ++i) {
					try {
						final DataInputStream dataInputStream;
						final short length = (dataInputStream = new DataInputStream(this
								.getClass().getResourceAsStream("/lp__".concat(languages[i]))))
								.readShort();
						final byte[] array = new byte[length];
						dataInputStream.readFully(array);
						dataInputStream.close();
						screen.addImage(0, Image.createImage(array, 0, length), 2).action = i + 25;
					} catch (Exception ex) {
					}
					
				}
				screen.cursorItem = new UiElement(0, 0, null);
				screen.refresh();
				screen.listener = this;
				break;
			}
			case 9: {
				((screen = new Game(this.getWidth() - 14, this.getHeight(), 0, 28)))
						.closeItem = new UiElement(3, 14, menuScreen);
				// A zero top score means the table is empty, so a single text item is shown
				// instead.
				if (scores[0] == 0) {
					screen.originX = screen.screenWidth >> 1;
					screen.kind = 17;
					screen.addItem(2, 33, null);
				} else {
					screen.originX = 8;
					screen.currentDirection += 12;
					screen.kind = 20;
					String string;
					// Stops at the first zero score. A null name shows as blank, and each row is
					// width minus 16 wide.
					for (int i = 0; i < 5 && scores[i] != 0; ++i) {
						if ((string = names[i]) == null) {
							string = "";
						}
						final UiElement entry;
						(entry = new UiElement(9, (i + 1) + ". ", string, ("" + scores[i]), width - 8 - 8)).kind = 2;
						screen.addEntry(entry);
					}
				}
				
				screen.footerY = screen.screenHeight - screen.currentDirection - Game.getFontHeight(2);
				screen.refresh();
				screen.listener = this;
				break;
			}
			case 10: {
				
				// The cursor item's action 21 turns sound on and opens the menu, while the close
				// item's action 20 turns sound off.
				screen = new Game(this.getWidth(), this.getHeight(), 0, -1);
				screen.kind = 17;
				screen.originX = screen.screenWidth / 2;
				screen.currentDirection = screen.screenHeight / 5;
				screen.addItem(2, 46, null);
				final UiElement soundOnItem;
				(soundOnItem = new UiElement(3, 23, parent)).action = 21;
				screen.cursorItem = soundOnItem;
				screen.closeItem = new UiElement(3, 24, parent);
				screen.closeItem.action = 20;
				screen.listener = this;
				screen.refresh();
				break;
			}
			case 13: {
				(screen = new Game(this.getWidth() - 28, this.getHeight() - 15, 0, -1))
						.flags = 1280;
				screen.kind = 20;
				screen.originX = 7;
				screen.closeItem = new UiElement(3, 14, parent);
				break;
			}
		}
		return screen;
	}

	public void handleAction(UiElement element, Game screen) {
		if (element == null) {
			return;
		}
		switch (element.action) {
			case 3: {
				setScreen(createScreen(9, screen));
				return;
			}
			case 4: {
				GMIDlet.resetState();
				return;
			}
			case 5: {
				setScreen(createScreen(2, screen));
				return;
			}
			case 6: {
				setScreen(menuScreen);
				Game.clearGame();
				runningGame = null;
				return;
			}
			case 7: {
				setScreen(createScreen(3, screen));
				return;
			}
			case 8: {
				setSetting(1, element.index);
				return;
			}
			case 9: {
				setSetting(0, element.index);
				return;
			}
			case 11: {
				saveSettings();
				// Integer division: settings[2] of 0 gives 1000/90 = 11, and any other value gives
				// 500/90 = 5.
				Game.lineWidth = (settings[2] == 0 ? 1000 : 500) / 90;
				break;
			}
			case 14: {
				loadAbout(11, screen);
				return;
			}
			case 16: {
				// A null screen enters state 1, and phase 5 makes the loop run game frames.
				setScreen(null);
				phase = 5;
				Game.playSound(0);
				return;
			}
			case 20: {
				setSetting(1, 0);
				return;
			}
			case 21: {
				setSetting(1, 1);
				setScreen(menuScreen);
				menuScreen.refresh();
				return;
			}
			case 79: {
				setScreen(createScreen(19, screen));
				return;
			}
			case 81: {
				setSetting(2, element.index);
				return;
			}
			case 82: {
				setSetting(3, element.index);
				return;
			}
		}

	}

	public void setScreen(Game screen) {
		if (screen != null) {
			currentScreen = screen;
			// Leaving the message or blank state for a real screen moves to state 2.
			if (state == -1 && screen == menuScreen || state == 1) {
				state = 2;
			}

			currentScreen.start();
			if (screen == menuScreen) {
				Game.playSound(0);
			}
		} else {
			// With no screen, the canvas enters the blank game state and pauses any running game.
			Game.activeScreen = null;
			state = 1;
			this.getWidth();
			if (runningGame != null) {
				Game.pause();
			}
		}

	}

	public void addScore(int score) {
		String string;
		// Only a positive score that beats the fifth entry, or lands while that slot is empty, is
		// recorded. The name is always strings[9].
		if (score > 0 && (score > scores[4] || scores[4] == 0)) {
			string = strings[9];

			for (int i = 0; i < 5; ++i) {
				// If the name is already listed, its score is raised only when higher and then
				// bubbled up past lower entries, for example [800,500,300,200,350] with 600
				// becomes [800,600,500,300,200]. Entries must be non-null here, which resetScores
				// and loadSettings provide.
				if (names[i].equals(string)) {
					if (score > scores[i]) {
						scores[i] = score;
						names[i] = string;

						for (int j = i - 1; j >= 0; --j) {
							if (score > scores[j]) {
								scores[j + 1] = scores[j];
								names[j + 1] = names[j];
								scores[j] = score;
								names[j] = string;
							}
						}
					}
					return;
				}
			}

			// insert the new entry, shifting the lower ones down
			for (int i = 0; i < 5; ++i) {
				// The new score is carried down by swapping. [800,500,300,200,100] with 400 gives
				// [800,500,400,300,200], and the last carried value drops off.
				if (score > scores[i]) {
					int oldScore = scores[i];
					scores[i] = score;
					score = oldScore;
					String oldName = names[i];
					names[i] = string;
					string = oldName;
				}
			}
		}

	}

	/**
	 * Blocks the worker, polling every 100 ms until visible. The outer loop repeats if hidden was
	 * set again during the wait.
	 */
	private boolean handlePause() {
		
		if (hidden) {
			while (hidden) {
				hidden = false;
				do {
					try {
						Thread.sleep(100);
					} catch (Exception ex) {
					}
				} while (!visible);
			}
			return true; //paused
		}
		return false; //pause wasn't active
	}

	public synchronized void loadLanguage(final boolean b) {
		
		// An out-of-range index falls back to the first language.
		if (languageIndex < 0 || languageIndex >= languageCount) {
			languageIndex = 0;
		}
		final String s;
		final String s2 = s = languages[languageIndex];
		final String s3 = s;
		int n=0;
		// ru and el get fixed font suffixes, and other codes get "__" plus the code. The font is
		// reloaded except when the current suffix is three characters or shorter.
		if (s2.equals("ru"))
		{
			fontSuffix = "__ru";
			n = 0;
		}
		else if (s3.equals("el")) {
			fontSuffix = "__el";
			n = 0;
		}
		else if (fontSuffix != null && fontSuffix.length() <= 3)
		{
			n = 1;
		}
		else
		{
			fontSuffix = new StringBuffer().append("__").append(s3).toString();
		}
		if (n == 0) {
			try {
				Game.readFontData(new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/font").append(fontSuffix).toString())));
			} catch (Exception ex) {
			}
		}
		
		try {
			final DataInputStream dataInputStream = new DataInputStream(this
					.getClass().getResourceAsStream(
							new StringBuffer().append("/text__").append(s)
									.append(".txt").toString()));
			// The text file holds two string arrays: strings, then textTable.
			strings = null;
			strings = GMIDlet.readStringArray(dataInputStream);
			
			// Entries 43 to 45 are fixed, and 79 is built from entries 19 and 78.
			strings[43] = "II";
			strings[44] = "IIII";
			strings[45] = "IIIIII";
			strings[79] = new StringBuffer().append(strings[19]).append(" + ").append(
					strings[78]).toString();
			textTable = null;
			textTable = GMIDlet.readStringArray(dataInputStream);
			dataInputStream.close();
			System.gc();
		} catch (Exception ex3) {
		}
		
		// The title and st images go into image slots 0 and 3.
		loadImage("/title__" + s3, 0, false);
		try {
				loadImage(new StringBuffer().append("/st__").append(s3).toString(), 3,
						false);
		} catch (Exception ex) {}
	}

	/**
	 * Reads language codes from "/lang" and compacts those whose text resource opens to the front,
	 * counting them in languageCount. A missing resource makes close throw, which drops that code.
	 */
	public boolean readLanguages() {
		
		DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
		try {
			languages = GMIDlet.readStringArray(dataInputStream);
			languageCount = 0;
			for (int i = 0; i < languages.length; ++i) {
				// keep only languages whose text resource exists
				try {
					new DataInputStream(this.getClass().getResourceAsStream("/text__" + languages[i] + ".txt")).close();
					System.gc();
				} catch (Exception ex) {
					languages[i] = null;
					continue;
				}
				languages[languageCount++] = languages[i];
			}
			// read through the rest of the stream
			while (true) {
				dataInputStream.readUTF();
			}
		} catch (Exception ex2) {
			try {
				dataInputStream.close();
			} catch (Exception ex3) {
			}
			languageIndex = 0;
			return false;
		}
	}

	public void loadAbout(final int block, final Game parent) {
		// Shows screen 5 and paints it before the slower file read begins.
		this.setScreen(this.createScreen(5, parent));
		this.repaintScreen();
		try {
			final DataInputStream dataInputStream = new DataInputStream(this.getClass()
					.getResourceAsStream(new StringBuffer().append("/text__").append(languages[languageIndex])
							.append(".txt").toString()));
			final Game screen = this
					.createScreen(13, parent);
			// The text file is a series of blocks, each a short count followed by that many UTF
			// strings (short length plus bytes). Blocks before the requested one are skipped.
			for (int i = 0; i < block; ++i) {
				final short lineCount = dataInputStream.readShort();
				for (int j = 0; j < lineCount; ++j) {
					// Skips each string by its short length, matching the writeUTF layout.
					dataInputStream.skipBytes(dataInputStream.readShort());
				}
			}
			final short lineCount = dataInputStream.readShort();
			for (int k = 0; k < lineCount; ++k) {
				screen.addText(2, dataInputStream.readUTF(), 2);
			}
			if (block == 11) {
				// Block 11 gets an extra version line from the app property.
				screen.addText(1, strings[25] + ": " + midlet.getAppProperty("MIDlet-Version"), 2);
			}
			dataInputStream.close();
			screen.refresh();
			setScreen(screen);
		} catch (Exception ex) {
		}
	}

	/**
	 * Copies the defaults into fresh arrays, so later score edits leave the defaults unchanged.
	 */
	private static void resetScores() {
		scores = new int[5];
		names = new String[5];
		System.arraycopy(defaultNames, 0, names, 0, 5);
		System.arraycopy(defaultScores, 0, scores, 0, 5);
	}

	/**
	 * Completes the record: appends five score and name pairs, then stores the bytes as record 1
	 * of store "op", adding the record on the first save.
	 */
	private static void writeScores(
			final DataOutputStream dataOutputStream,
			final ByteArrayOutputStream byteArrayOutputStream, final boolean b) throws IOException {
		for (int i = 0; i < 5; ++i) {
			dataOutputStream.writeInt(scores[i]);
			if (names[i] != null) {
				dataOutputStream.writeUTF(names[i]);
			} else {
				dataOutputStream.writeUTF("");
			}
		}
		byteArrayOutputStream.close();
		dataOutputStream.close();
		final byte[] byteArray = byteArrayOutputStream.toByteArray();
		RecordStore openRecordStore = null;
		try {
			openRecordStore = RecordStore.openRecordStore("op", true);
			if (openRecordStore.getNumRecords() == 0) {
				openRecordStore.addRecord(byteArray, 0, byteArray.length);
			} else {
				openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (openRecordStore != null) {
					openRecordStore.closeRecordStore();
				}
			} catch (RecordStoreException ex2) {
			}
		}
	}

	/**
	 * Returns true when no readable record existed, and a store that fails to read is deleted. The
	 * read order must match saveSettings: four settings bytes, language index, saved data, then
	 * five score and name pairs. A failure partway resets only the scores.
	 */
	public boolean loadSettings() {
		boolean b = true;
		DataInputStream dataInputStream = null;
		RecordStore openRecordStore = null;
		try {
			openRecordStore = RecordStore.openRecordStore("op", false);
			dataInputStream = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(1)));
			b = false;
		} catch (Exception ex) {
			if (openRecordStore != null) {
				try {
					openRecordStore.closeRecordStore();
				} catch (RecordStoreException ex2) {
				}
				try {
					RecordStore.deleteRecordStore("op");
				} catch (RecordStoreException ex3) {
				}
				openRecordStore = null;
			}
		} finally {
			try {
				if (openRecordStore != null) {
					openRecordStore.closeRecordStore();
				}
			} catch (RecordStoreException ex4) {
			}
		}
		resetScores();
		try {
			if (dataInputStream != null) {
				dataInputStream.readFully(settings);
				languageIndex = dataInputStream.readByte();
				this.readSaveData(dataInputStream);
				for (int j = 0; j < 5; ++j) {
					scores[j] = dataInputStream.readInt();
					names[j] = dataInputStream.readUTF();
				}
			}
		} catch (Exception ex5) {
			resetScores();
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (IOException ex6) {
			}
		}
		return b;
	}

	public void saveSettings() {
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(150);
			final DataOutputStream dataOutputStream;
			(dataOutputStream = new DataOutputStream(
					byteArrayOutputStream)).write(settings);
			dataOutputStream.writeByte(languageIndex);
			writeSaveData(dataOutputStream);
			writeScores(dataOutputStream, byteArrayOutputStream,
					true);
		} catch (Exception ex) {
		}
	}

	/**
	 * A short length comes first, then the bytes, and a zero length yields an empty array.
	 */
	private void readSaveData(final DataInputStream dataInputStream) throws IOException {
		savedByte = dataInputStream.readByte();
		for (int i = 0; i < 1; ++i) {
			final byte[] savedData = new byte[dataInputStream.readShort()];
			if (savedData.length > 0) {
				dataInputStream.readFully(savedData);
			}
			this.savedData[0] = savedData;
		}
	}

	private void writeSaveData(
			final DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeByte(savedByte);
		for (int i = 0; i < 1; ++i) {
			byte[] savedData2;
			// A null slot is written as a single byte of -1, so it reads back as a one-element
			// array.
			if ((savedData2 = savedData[0]) == null) {
				savedData2 = new byte[1];
				savedData2[0] = -1;
			}
			dataOutputStream.writeShort(savedData2.length);
			dataOutputStream.write(savedData2);
		}
	}

	public void releaseResources() {
	}

	public void onExit() {
	}

	public void loadImage(final String path, final int slot, final boolean flag) {
		DataInputStream dataInputStream = null;
		try {
			// Clearing the slot first means a failed load leaves it null.
			GMIDlet.images[slot] = null;
			GMIDlet.readImage(
					(dataInputStream = new DataInputStream(this.getClass()
							.getResourceAsStream(path))), slot, flag);
			Thread.yield();
		} catch (Exception ex4) {
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
					System.gc();
				}
			} catch (Exception ex2) {
			}
		}
	}

	public static String getAppTitle() {
		return strings[9];
	}
	
	public void repaintScreen()
	{
		// Clearing painted lets exactly one paint through, and serviceRepaints makes it happen
		// before this returns. Repaints requested by the system find painted set and are ignored.
		painted = false;
		repaint();
		serviceRepaints();
	}
	
	static
	{
		byte[] textLengths = { 25, 50, 80 };
		GameCanvas.settings = new byte[4];
		defaultNames = new String[] { "Davy Jones", "Tia Dalma", "Jack Sparrow", "Sao Feng", "Barbossa" };
		defaultScores = new int[] { 8000, 5000, 3000, 2000, 1000 };
		// Starts as painted, so nothing paints until the first repaintScreen.
		painted = true;
	}
}
