/*
 * Runs the card game's screen on a MIDP canvas. At start it loads packed images, price tables,
 * sounds, text and sprites. Each frame it draws the table, the hands, the betting panel and
 * overlay lists, and it turns key presses and menu commands into game actions. Static fields carry
 * state between these parts: screenMode picks what updateMenu draws and how handleKey reacts,
 * scrollY and menuItems serve the scrolling list screens, and the layout fields set by
 * resetProgress and initImages position everything. onGameInit sizes levelUnlocked from
 * levelCount, so it runs only after onStart has read that count, and it reads the progress bytes
 * in the same order onGameExit writes them.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most members are static, so the drawing helpers and handleKey can be called without an instance.
 * Fields such as state, tickCount, strings, helpStrings and extraData are not declared in this
 * class.
 */
public final class GameScreen extends MainCanvas {

	/**
	 * Selected row of the betting panel: 0 fold, 1 check or call, 2 raise, matching the cases of
	 * the confirm key in handleKey, which sets it back to 1 after each confirmed action.
	 */
	public static int optionIndex = 1;

	/**
	 * Raise amount on top of the call. handleKey steps it by CardGame.multiplier and clamps it,
	 * and the panel shows it plus the amount still owed to call.
	 */
	public static int scrollDistance = 0;

	/**
	 * Size of the drawing area, copied from the screen size by resetProgress.
	 */
	static int layoutWidth;

	static int layoutHeight;

	/**
	 * Midpoint of the layout, also set by resetProgress.
	 */
	static int centerX;

	static int centerY;

	/**
	 * Selects the drawing branch in updateMenu and the key table in handleKey. It starts at -1,
	 * which matches no case in either switch, so only the backdrop and the soft-key strip are
	 * drawn.
	 */
	static int screenMode = -1;

	/**
	 * Screen mode saved when a list screen (8 or 24) opens. Keys 10 and 11 on that list restore
	 * it.
	 */
	private static int previousScreenMode = -1;

	/**
	 * Read from the resource stream in onStart. It sets the length of levelUnlocked and bounds
	 * tickCount.
	 */
	static int levelCount;

	static int unlockCount;

	/**
	 * One byte per level, 1 when unlocked. It is saved and loaded as a raw block of levelCount
	 * bytes, so its length must equal levelCount whenever onGameExit writes it.
	 */
	static byte[] levelUnlocked;

	/**
	 * Furthest level reached. It is stored as a single byte in the progress record and compared
	 * with levelCount when play is chosen.
	 */
	static byte currentLevel = 0;

	/**
	 * Saved as an int. Command 89 compares it with levelCosts before a level can start.
	 */
	static int coins;

	/**
	 * Written last in the progress record and passed to addHighScore.
	 */
	static int difficulty;

	/**
	 * Table of shorts read in onStart. The results screen shows the entry at tickCount, so
	 * tickCount must stay below its length there.
	 */
	static int[] unitCosts;

	/**
	 * Coin price for each level, indexed by tickCount when command 89 checks whether the player
	 * can afford a level.
	 */
	static int[] levelCosts;

	/**
	 * Byte table read in onStart. Its length comes from the short read just before it.
	 */
	private static byte[] unitTypes;

	/**
	 * Index into messages of the text that updateScreen appends once the sliding box is in place.
	 */
	static int messageIndex;

	/**
	 * Sprite drawn beside dialogs. A sprite with spriteIndex 0 is not drawn; the player's name and
	 * a colon are printed instead.
	 */
	static Sprite popup;

	/**
	 * Current left edge of the sliding message box. It counts down by 5 until it reaches
	 * currentMenu.marginX - 4, and resetPopup moves it back to its starting value.
	 */
	static int popupScroll = 0;

	static int autoDealFrames;

	/**
	 * When true, mapLevel swaps levels 6 and 7 with 8 and 9. It is saved in the progress record,
	 * so the swap persists between sessions.
	 */
	static boolean reverseOrder = false;

	/**
	 * Hand-rank row from 0 to 8 that is tinted in the level menu. openCardPicker sets it from the
	 * player's current hand.
	 */
	private static int highlightedRow;

	/**
	 * Vertical offset of the lists on screens 8 and 24. It starts at the height of the header text
	 * and falls as the list scrolls up.
	 */
	private static int scrollY;

	/**
	 * Six flags saved in the progress record. The record layout depends on this length being 6.
	 */
	public static byte[] ownedCards = new byte[6];

	/**
	 * Table image chosen by initImages. When it is null, the mirrored backdrop image is not drawn.
	 */
	static Image backgroundImage = null;

	static int tableLayout;

	/**
	 * Placement of the table image. imageY is its vertical centre and imageCenterX is where the
	 * two mirrored halves meet.
	 */
	static int imageCenterX;

	static int imageY;

	/**
	 * Width covered by the two image copies: twice the image width, less a tenth for variant 1.
	 */
	static int backdropWidth;

	static int imageHeight;

	static final int[] cardOrder = new int[]{3, 2, 1, 4, 5, 6, 7, 0};

	static int rowCount = 0;

	/**
	 * Toggled by a typed code. When on, every shared card is drawn, screen 6 shows extra card
	 * states, and key 10 on screen 6 opens the results list.
	 */
	static boolean cheatMode = false;

	/**
	 * Toggled by key 12 on screens 0, 1, 2, 6 and 16.
	 */
	static boolean showDetails = false;

	/**
	 * Countdown for the card lift. Each frame updateMenu lowers it by one and then uses
	 * animFrames[length - animTick] as the lift. For example, at 3 the frame first drops it to 2,
	 * which gives index 12 and a lift of 1. It must be at most 15 so the index is never negative.
	 */
	static int animTick;

	/**
	 * Downward offsets in pixels added to the player's cards: they start 40 lower, rise to 0, dip
	 * again by up to 10 and settle at 0.
	 */
	static final byte[] animFrames = new byte[]{40, 29, 18, 6, 0, 1, 7, 9, 10, 7, 4, 2, 1, 0};

	/**
	 * Message texts selected by messageIndex. Each may begin with a prefix ending in '#' and may
	 * contain '<name>'; stripMarkup handles both.
	 */
	public static String[] messages;

	/**
	 * Header or footer lines for the current screen. The list screens use its line count to place
	 * their rows, so it must be non-null while screen 8 or 24 is shown.
	 */
	public static String[] menuItems;

	static int[] recordValues = new int[6];

	/**
	 * Number of dots that updateScreen draws after the loading text. Creating menu 5 resets it to
	 * 0.
	 */
	public static int dotCount;

	/**
	 * Set to 0 to 3 by menu commands 83 to 86. Values 4 and 5 hide parts of the table in
	 * updateMenu.
	 */
	public static int gameMode;

	public GameScreen(GMIDlet midlet) {
		super(midlet);
	}

	/**
	 * Loads every resource in a fixed order, then waits for the splash to finish before startGame.
	 * An exception in the outer block ends the method before startGame runs, while a failure
	 * inside the sprite block is caught and loading continues.
	 */
	protected final void onStart() {
		long startTime = System.currentTimeMillis();
		// The state is set before the first repaint. The wait loop below ends only once state has
		// become 2.
		state = -3;
		loadLogo();
		repaintScreen();
		try {
			DataInputStream dataInputStream = new DataInputStream(this.getClass()
					.getResourceAsStream(("/l")));
			// The header gives the image count. The byte after it is read and discarded.
			byte imageCount = dataInputStream.readByte();
			dataInputStream.readByte();
			// The image table is sized before any image is read into it.
			GMIDlet.allocateImages(imageCount);
			// Images 0 and 1 are read first, then the rest up to imageCount. They are read in
			// order, so after the loop the stream points at the level data.
			int imageIndex = 0;
			imageIndex++;
			GMIDlet.readImage(dataInputStream, 0, true);
			imageIndex++;
			GMIDlet.readImage(dataInputStream, 1, true);
			while (imageIndex < imageCount) {
				GMIDlet.readImage(dataInputStream, imageIndex++, true);
			}
			// The level count comes first, then three tables, each with a short length: shorts for
			// unitCosts and levelCosts, then bytes for unitTypes. The reads must follow the
			// resource layout exactly, or every later field is shifted.
			levelCount = dataInputStream.readByte();
			unitCosts = new int[dataInputStream.readShort()];
			for (int index = 0; index < unitCosts.length; index++) {
				unitCosts[index] = dataInputStream.readShort();
			}
			levelCosts = new int[dataInputStream.readShort()];
			for (int index = 0; index < levelCosts.length; index++) {
				levelCosts[index] = dataInputStream.readShort();
			}
			unitTypes = new byte[dataInputStream.readShort()];
			for (int index = 0; index < unitTypes.length; index++) {
				unitTypes[index] = dataInputStream.readByte();
			}
			// Two bytes are skipped before the sound data.
			dataInputStream.readByte();
			dataInputStream.readByte();
			EffectPlayer.loadSounds(dataInputStream);
			dataInputStream.close();
			System.gc();

			// loadData runs after the resource stream is closed. Its boolean result is kept and
			// passed to startGame at the end.
			boolean noSavedData = loadData();

			// The language list and the current language are loaded before the sprites, so text
			// exists when createMenu builds menu 4 below.
			loadLanguages();
			loadLanguage();
			InputStream stream = getClass().getResourceAsStream("/spr");

			try {
				DataInputStream spriteStream = new DataInputStream(stream);
				// The table count is masked to an unsigned byte, so it ranges from 0 to 255.
				int tableCount = spriteStream.readByte() & 0xff;
				Sprite.allocateTables(tableCount);
				Sprite.loadFrameData(spriteStream);
				int spriteCount = spriteStream.readShort();
				Sprite.allocateSprites(spriteCount);
				// Each sprite gets its index before its frames are read. The splash is updated
				// after every sprite so it keeps being drawn during a long load.
				for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
					Sprite sprite = new Sprite();
					sprite.spriteIndex = spriteIndex;
					sprite.readFrames(spriteStream);
					Sprite.sprites[spriteIndex] = sprite;
					updateSplash(startTime);
				}
				spriteStream.close();
				System.gc();
			} catch (Exception exception) {
			} finally {
				// The underlying stream is closed even when reading the sprites fails.
				try {
					stream.close();
				} catch (Exception exception) {
				}
			}
			// tickCount is cleared before onGameInit reads saved progress and the first menu is
			// built.
			tickCount = 0;
			onGameInit();
			createMenu(4, null);
			// Polls every 20 ms and keeps the splash drawn until state reaches 2. startGame runs
			// only after that.
			while (state != 2) {
				updateSplash(startTime);
				try {
					Thread.sleep(20L);
				} catch (Exception exception) {
				}
			}
			startGame(noSavedData);
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Draws one frame of the table in this order: backdrop, the branch for screenMode, the
	 * soft-key icons, then any dialog from CardGame.menuItems on top. Nothing is drawn while
	 * CardGame.paused is set.
	 */
	protected final void updateMenu() {
		if (CardGame.paused) {
			return;
		}
		drawBackdrop();
		switch (screenMode) {
			case 0:
			case 1:
			case 6:
			case 7:
			case 16:
			case 17:
			case 18:
			case 19:
			case 23: {
				// Shared cards are centred 23 pixels apart, so with 5 cards the first sits at
				// (layoutWidth - 115) / 2. Screens 18 and 23 hide them.
				if (CardGame.handCards != null && screenMode != 18 && screenMode != 23) {
					for (int card = 0; card < CardGame.handCards.length; card++) {
						int style = 0;
						int yOffset = 0;
						// On screen 6 with cheatMode, each shared card is checked with
						// openFrameStream, using an index offset past the player's own cards. True
						// lowers the card by 8; false draws it with style 6.
						if (CardGame.player.actionState != 0 && screenMode == 6 && cheatMode && gameMode != 4 && gameMode != 5) {
							if (CardGame.player.openFrameStream(card
									+ CardGame.player.slotCodes.length)) {
								yOffset += 8;
							} else {
								style = 6;
							}
						}
						// Outside screen 6 only cards below round + 2 are drawn, so round 1 shows
						// three; on screen 6 none are drawn. cheatMode draws all of them.
						if (screenMode != 6 && CardGame.round > 0
								&& card < CardGame.round + 2 || cheatMode) {
							drawCard(CardGame.handCards[card],
									(layoutWidth - (CardGame.handCards.length * 23)) / 2 + card * 23, yOffset, style);
						}
					}
				}
				// In mode 5 the leader seat's cards are drawn along the top. Off screen 6, every
				// card but the last gets style 5, which drawCard paints nothing for, and the last
				// is drawn only once round is above 0.
				if (CardGame.mode == 5 && CardGame.seats[CardGame.leaderIdx] != null && CardGame.seats[CardGame.leaderIdx].slotCodes != null) {
					for (int card = 0; card < CardGame.seats[CardGame.leaderIdx].slotCodes.length; card++) {
						int cardId;
						int x;
						int y;
						int style;
						if (screenMode == 6) {
							cardId = CardGame.seats[CardGame.leaderIdx].slotCodes[card];
							x = (layoutWidth - (CardGame.seats[CardGame.leaderIdx].slotCodes.length * 23)) / 2 + card * 23;
							y = 0;
							style = 0;
						} else {
							cardId = CardGame.seats[CardGame.leaderIdx].slotCodes[card];
							x = (layoutWidth - (CardGame.seats[CardGame.leaderIdx].slotCodes.length * 23)) / 2 + card * 23;
							y = 0;
							style = card == CardGame.seats[CardGame.leaderIdx].slotCodes.length - 1 && CardGame.round > 0 ? 0 : 5;
						}
						drawCard(cardId, x, y, style);
					}
				}
				// layer takes 1, 2, then 4. Each unit is drawn once per layer, so later layers
				// paint over earlier ones. The potTotal tag belongs to layer 2.
				for (int layer = 1; layer <= 7; layer <<= 1) {
					if ((layer & 0x2) == 2 && CardGame.potTotal > 0) {
						// The tag sits a quarter of the image height above the image centre. It is
						// moved 5 pixels down when image 12 is the backdrop, and 5 pixels up
						// otherwise.
						drawValueTag(CardGame.potTotal, imageCenterX, imageY - imageHeight / 4
										- (backgroundImage == GMIDlet.images[12] ? -5 : 5),
								2);
					}
					for (int unit = 0; unit < CardGame.displayed.length; unit++) {
						if (CardGame.displayed[unit] != null) {
							if (layer == 0) {
								CardGame.displayed[unit].update();
							}
							CardGame.displayed[unit].drawUnit(0, 0, layer);
						}
					}
				}
				// The player's own cards are drawn unless gameMode 4 or 5 or screen 23 hides them.
				// On screens 0 and 6 they are drawn in every game mode.
				if ((gameMode != 5 && gameMode != 4 && screenMode != 23) || screenMode == 0 || screenMode == 6) {
					// Cards are 26 pixels apart for up to two cards and 11 apart for more, so
					// larger hands overlap.
					int spacing = 23;
					if (CardGame.player.slotCodes.length > 2) {
						spacing = 8;
					}
					spacing += 3;
					if (animTick > 0) {
						animTick--;
					}
					for (int card = 0; card < CardGame.player.slotCodes.length; card++) {
						int style = 0;
						// The player's cards are drawn only while the player's actionState is
						// non-zero.
						if (CardGame.player.actionState != 0) {
							int lift = 0;
							if (animTick > 0) {
								int frame = animFrames.length - animTick;
								lift = animFrames[frame];
							}
							if (screenMode == 6 && CardGame.mode != 5
									&& cheatMode && gameMode != 4
									&& !CardGame.player.openFrameStream(card)) {
								lift = 8;
								style = 6;
							}
							// In mode 5 the cards are lowered by 8, except on screen 6 during the
							// player's own turn.
							if (CardGame.mode == 5
									&& (screenMode != 6 || screenMode == 6
									&& CardGame.player != CardGame.seats[CardGame.currentIdx])) {
								lift = 8;
							}
							// While a joker swap is being chosen (screen 7), every card except the
							// selected one is lowered by 17, so the choice stands out.
							if (screenMode == 7 && card != CardGame.jokerSwapIndex) {
								lift = 17;
							}
							// x is based on centerX, not layoutWidth, so the hand sits in the left
							// half. On a 176 pixel layout with two cards, (88 - 52) / 2 gives x of
							// 18 and 44. With more than two cards, the whole row is shifted left
							// by one spacing.
							drawCard(CardGame.player.slotCodes[card], ((centerX - (CardGame.player.slotCodes.length * spacing)) / 2
											+ card * spacing
											- (CardGame.player.slotCodes.length > 2 ? spacing : 0)),
									(layoutHeight
											- GMIDlet.getImageHeight(13)) + lift, style);
						}
					}
				}
				// When flag bit 0x2 is set, the joker card is drawn small near the right edge,
				// above room for four text lines. In the same case, key 5 starts a swap.
				if (screenMode == 0 && (CardGame.flags & 0x2) == 2) {
					drawCard(CardGame.jokerCard, layoutWidth - 11, layoutHeight - 15 - 4 * Fonts.getFontHeight(2) - 16 - 5, 2);
				}
				// The screen's lines are stacked upward so the last one ends just above the
				// soft-key strip.
				if ((screenMode == 6 || screenMode == 16 || screenMode == 17 || screenMode == 18 || screenMode == 19)
						&& ((screenMode == 18 || screenMode == 19
						|| screenMode == 17 || screenMode == 16 || screenMode == 6))) {
					drawStringList(menuItems, centerX, layoutHeight - 15 - 2, 0);
				}
				// The betting panel appears on screen 0 when no dialog is open. Its width is the
				// player's barWidth plus 4, rounded down to a multiple of 10 to fit the 10 pixel
				// slider cells: barWidth 57 gives 61, then 60.
				if (CardGame.menuItems == null && screenMode == 0) {
					int fontHeight = Fonts.getFontHeight(2);
					int panelWidth = CardGame.player.barWidth + 4;
					int panelHeight = 40;
					int panelY = layoutHeight - 40 - GMIDlet.getImageHeight(18);
					// Mode 5 has one row fewer. On the raise row, when raise plus call equals the
					// player's chips, 5 pixels are added for the extra line.
					if (CardGame.mode == 5) {
						panelHeight = 40 - fontHeight;
					} else if (optionIndex == 2
							&& (scrollDistance + CardGame.currentBet
							- CardGame.player.roundBet) == CardGame.player.chips) {
						panelHeight += 5;
					}
					panelWidth = panelWidth / 10 * 10;
					int textX = layoutWidth - panelWidth - 4;
					int sliderWidth = panelWidth - 3 - 10 + 2;
					drawPanel(textX - 4, panelY - 1, panelWidth + 10, panelHeight);
					// The highlight bar sits behind the selected row. In mode 6 on round 0 it
					// stays on row 1.
					drawSlider(textX - 2, panelY + (CardGame.mode == 6
											&& CardGame.round == 0 ? fontHeight
											: optionIndex * fontHeight),
							panelWidth - 10, false);
					if (CardGame.mode == 5) {
						if (CardGame.round > 0) {
							Fonts.drawText(2,
									helpStrings[77], textX,
									panelY, Graphics.TOP | Graphics.LEFT);
						}
						Fonts.drawText(2, CardGame.round > 0 ? helpStrings[81] : helpStrings[82], textX, panelY + fontHeight, Graphics.TOP | Graphics.LEFT);
					} else {
						Fonts.drawText(2,
								helpStrings[77], textX,
								panelY, Graphics.TOP | Graphics.LEFT);
						// If the chips cover more than the call, the rows show check, or call with
						// the amount owed, and raise with the total. Otherwise helpStrings[87]
						// alone replaces them.
						if (CardGame.player.chips > CardGame.currentBet - CardGame.player.roundBet) {
							if (CardGame.currentBet == 0 || CardGame.currentBet == CardGame.player.roundBet) {
								Fonts.drawText(2, helpStrings[78], textX, panelY + fontHeight, Graphics.TOP | Graphics.LEFT);
							} else {
								Fonts.drawText(2, helpStrings[79] + " " + (CardGame.currentBet - CardGame.player.roundBet), textX, panelY + fontHeight, Graphics.TOP | Graphics.LEFT);
							}
							Fonts.drawText(2,
									helpStrings[80] + " " + (scrollDistance + CardGame.currentBet - CardGame.player.roundBet), textX, panelY + fontHeight * 2, Graphics.TOP | Graphics.LEFT);
							int markerX = 0;
							// The marker scales scrollDistance to the track width. A raise of 50
							// out of 200 available on a 50 pixel track gives 50*50*100/200/100 =
							// 12. At the minimum raise, or with nothing left to raise, the marker
							// stays at 0.
							if (scrollDistance > 2 * CardGame.level
									&& (CardGame.player.chips + CardGame.player.roundBet - CardGame.currentBet > 0)) {
								markerX = scrollDistance * sliderWidth * 100 / (CardGame.player.chips - CardGame.currentBet + CardGame.player.roundBet) / 100;
							}
							if (optionIndex == 2) {
								// The track is a 2 pixel rectangle and the marker is 2 wide and 4
								// tall, starting one pixel above the track. Both use fixed RGB
								// colours.
								GMIDlet.graphics.setColor(10291726);
								GMIDlet.graphics.fillRect(textX - 2, panelY - 1 + fontHeight * 3, sliderWidth + 2, 2);
								GMIDlet.graphics.setColor(16776960);
								GMIDlet.graphics.fillRect(textX - 2 + markerX, panelY - 1 - 1 + fontHeight * 3, 2, 4);
								if ((scrollDistance + CardGame.currentBet
										- CardGame.player.roundBet) == CardGame.player.chips) {
									Fonts.drawText(2,
											helpStrings[87],
											textX, panelY + fontHeight * 3, Graphics.TOP | Graphics.LEFT);
								}
							}
						} else {
							Fonts.drawText(2, helpStrings[87],
									textX, panelY + fontHeight, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				break;
			}
			// Screen 2 draws every unit with all layer bits at once (7). Its lines blink, visible
			// for 5 frames out of every 10.
			case 2:
				for (int unit = 0; unit < CardGame.displayed.length; unit++) {
					if (CardGame.displayed[unit] != null) {
						CardGame.displayed[unit].drawUnit(0, 0, 7);
					}
				}
				if (CardGame.frameCount % 10 < 5) {
					drawStringList(menuItems, centerX, layoutHeight - 15 - 2, 0);
				}
				break;
			case 8:
				drawLevelMenu();
				break;
			// Results screen. Header lines start above a fifth of the height, then come the mode
			// title, the hands dealt, and the unitCosts entry for the level in tickCount.
			case 9: {
				drawPanel(0, 0, screenWidth, screenHeight);
				int textY = layoutHeight / 5;
				if (menuItems != null) {
					textY -= menuItems.length * Fonts.getFontHeight(0) + 4;
					for (int line = 0; line < menuItems.length; line++) {
						Fonts.drawText(0,
								menuItems[line], centerX,
								textY, Graphics.TOP | Graphics.HCENTER);
						textY += Fonts.getFontHeight(0);
					}
				}
				String string = "";
				switch (CardGame.mode) {
					case 0:
						string = helpStrings[66];
						break;
					case 1:
						string = helpStrings[67];
						break;
					case 2:
						string = helpStrings[68];
						break;
					case 3:
						string = helpStrings[69];
						break;
					case 4:
						string = helpStrings[70];
						break;
					case 5:
						string = helpStrings[71];
						break;
				}
				// The result block starts at layoutHeight / 5 + 24, whatever the header's length.
				textY = layoutHeight / 5 + 45 + 1;
				textY -= 22;
				Fonts.drawText(0, string,
						centerX, textY, Graphics.TOP | Graphics.HCENTER);
				textY += Fonts.getFontHeight(0) + 3;
				Fonts.drawText(2, strings[66],
						centerX, textY, Graphics.TOP | Graphics.HCENTER);
				textY += Fonts.getFontHeight(2) - 2;
				Fonts.drawText(0, "" + CardGame.handsDealt,
						centerX, textY, Graphics.TOP | Graphics.HCENTER);
				textY += Fonts.getFontHeight(0) + 3;
				Fonts.drawText(2, strings[67],
						centerX, textY, Graphics.TOP | Graphics.HCENTER);
				textY += Fonts.getFontHeight(2) - 2;
				Fonts.drawText(0, "" + unitCosts[tickCount],
						centerX, textY, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 24:
				drawCardMenu();
				break;
			default:
				break;
		}
		// The soft-key strip image has 9 cells, and cell 7 is drawn at the left. The right cell
		// depends on the screen: cell 4 with a dialog open or, off screen 6, while actionState is
		// 0; cell 5, 2 pixels lower, when actions are offered; cell 1 on the list screens.
		int buttonWidth = GMIDlet.getImageWidth(18) / 9;
		GMIDlet.drawImageCell(GMIDlet.images[18], -4, layoutHeight - GMIDlet.getImageHeight(18), 9, 1, 7, 0);
		if (screenMode == 1 || screenMode == 0 || screenMode == 6 || screenMode == 23 || CardGame.menuItems != null) {
			if (CardGame.menuItems != null) {
				GMIDlet.drawImageCell(GMIDlet.images[18],
						layoutWidth - buttonWidth,
						layoutHeight - GMIDlet.getImageHeight(18), 9, 1, 4, 0);
			} else if (screenMode != 6 && CardGame.player.actionState == 0) {
				GMIDlet.drawImageCell(GMIDlet.images[18],
						layoutWidth - buttonWidth,
						layoutHeight - GMIDlet.getImageHeight(18), 9, 1, 4, 0);
			} else if (CardGame.mode != 3 && CardGame.mode != 5
					&& CardGame.mode != 6 && CardGame.menuItems == null
					&& (screenMode != 6 || (cheatMode && (CardGame.frameCount % 10 > 5)))) {
				GMIDlet.drawImageCell(GMIDlet.images[18],
						layoutWidth - buttonWidth,
						(layoutHeight - GMIDlet.getImageHeight(18)) + 2, 9, 1, 5, 0);
			}
		} else if (screenMode == 8 || screenMode == 24) {
			GMIDlet.drawImageCell(GMIDlet.images[18],
					layoutWidth - buttonWidth,
					layoutHeight - GMIDlet.getImageHeight(18), 9, 1, 1, 0);
		}
		// The dialog is drawn last so it covers the table.
		if (CardGame.menuItems != null) {
			drawDialog(CardGame.menuItems, popup, 0,
					CardGame.textBoxY, CardGame.scrollOffset,
					CardGame.textBoxHeight, CardGame.textBoxLines);
		}
	}

	/**
	 * Fills the layout with the base colour. Except on screen 9, it then adds a darker band, the
	 * card views and the mirrored table image.
	 */
	private static void drawBackdrop() {
		graphics.setClip(0, 0, layoutWidth, layoutHeight);
		graphics.setColor(6306067);
		graphics.fillRect(0, 0, layoutWidth, layoutHeight);
		if (screenMode == 9) {
			return;
		}
		graphics.setColor(3551021);
		// The band starts at the top edge of the table image, imageY - imageHeight / 2, and runs
		// to the bottom of the layout.
		graphics.fillRect(0, imageY - imageHeight / 2, layoutWidth, layoutHeight - imageY + imageHeight / 2);
		int i;
		// Each frame, every card view copies palette and facing from the matching displayed unit
		// and is drawn at that unit's position. Views with a single animation are skipped, and the
		// whole step is skipped when image 12 is the backdrop.
		if (backgroundImage != GMIDlet.images[12]) {
			for (i = 0; i < CardGame.cardViews.length; i++) {
				if (CardGame.cardViews[i] != null
						&& CardGame.displayed[i] != null
						&& (CardGame.cardViews[i].animations.length
						> 1)) {
					CardGame.cardViews[i].paletteIndex = CardGame.displayed[i].paletteIndex;
					CardGame.cardViews[i].forcedDirection = CardGame.displayed[i].forcedDirection;
					CardGame.cardViews[i].update();
					CardGame.cardViews[i].draw(CardGame.displayed[i].x,
							CardGame.displayed[i].y);
				}
			}
		}
		// The image is drawn twice: once plainly, with its left edge at imageCenterX -
		// backdropWidth/2, and once mirrored (DirectGraphics FLIP_HORIZONTAL, 8192) starting at
		// imageCenterX. With an unmodified 60 pixel image the copies cover centre-60..centre and
		// centre..centre+60. The card views drawn above lie under this image.
		if (backgroundImage != null) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(backgroundImage,
					imageCenterX - backdropWidth / 2, imageY - imageHeight / 2,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			directGraphics.drawImage(backgroundImage, imageCenterX,
					imageY - imageHeight / 2, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		}
	}

	/**
	 * Paints the menu background selected by currentMenu's flag bits: 0x10000000 gives a loading
	 * panel with dotCount dots, 0x8000000 gives the table backdrop, and otherwise a plain fill is
	 * used. Bit 0x1000000 adds the sliding message box on top.
	 */
	protected final void updateScreen() {
		GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
		if ((currentMenu.flags & 0x10000000) != 0) {
			GMIDlet.graphics.setColor(0);
			GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawPanel(0, 0, screenWidth, screenHeight);
			Fonts.drawText(2, strings[31], screenWidth / 2,
					screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
			// Dots sit 10 pixels apart starting 50 left of centre, so ten dots end at the centre.
			for (int i = 0; i < dotCount; i++) {
				Fonts.drawText(0, ".",
						screenWidth / 2 - 50 + i * 10,
						screenHeight / 2, Graphics.TOP | Graphics.LEFT);
			}
		} else if ((currentMenu.flags & 0x8000000) != 0) {
			GMIDlet.graphics.setColor(0);
			GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawBackdrop();
		} else {
			GMIDlet.graphics.setColor(3440560);
			GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		if ((currentMenu.flags & 0x1000000) != 0) {
			GMIDlet.graphics.setColor(9200185);
			GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (popup != null
					&& popupScroll == currentMenu.marginX - 4) {
				// The speaker is drawn only once the box has reached its final place.
				if (popup.spriteIndex == 0) {
					Fonts.drawText(1, getPlayerName() + ":",
							currentMenu.marginX, (currentMenu.marginY - 2
									- ((currentMenu.flags & 0x20000000) != 0
									? 2 : 0)),
							Graphics.BOTTOM | Graphics.LEFT);
				} else {
					popup.update();
					popup.draw(0, -2);
				}
			}
			// the message box slides in and shows its text once in place
			if (popupScroll > currentMenu.marginX - 4) {
				popupScroll -= 5;
				if (popupScroll <= currentMenu.marginX - 4) {
					String text = stripMarkup(messages[messageIndex]);
					currentMenu.appendItem(2, text, 2);
					currentMenu.refresh();
					popupScroll = currentMenu.marginX - 4;
				}
				// Any position still short of the target is reset to one step away, so the next
				// frame lands exactly. With target 10 and a start of 120, the box moves to 115, is
				// reset to 15, and reaches 10 on the next frame, where the text is appended.
				if (popupScroll != currentMenu.marginX - 4) {
					popupScroll = currentMenu.marginX - 4 + 5;
				}
			}
			drawPanel(currentMenu.marginX - 4, (currentMenu.marginY - 2
							- ((currentMenu.flags & 0x20000000) != 0 ? 2 : 0)),
					screenWidth - 8, (5 * Fonts.getFontHeight(2) + 2));
			// With flag 0x20000000 the box is raised 2 pixels, and the top item's index is drawn
			// beside a third of the width, with a plus sign when it is positive.
			if ((currentMenu.flags & 0x20000000) != 0
					&& popupScroll == currentMenu.marginX - 4) {
				drawValueTag(1000, screenWidth / 3,
						currentMenu.marginY - 10, -1);
				Fonts.drawText(0, (currentMenu.topItem.index > 0 ? "+" : "")
								+ currentMenu.topItem.index,
						screenWidth / 3 + 10, currentMenu.marginY - 10, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws a bar from a four-cell strip: cell 0 at x, cell 1 repeated every 10 pixels across
	 * width, and an end cell at x + 10 + width. The end cell is 3 when tagEnd is set and 2
	 * otherwise. For example, width 25 places middle cells at x+10, x+20 and x+30 and the end cell
	 * at x+35.
	 */
	private static void drawSlider(int x, int y, int width, boolean tagEnd) {
		GMIDlet.drawImageCell(GMIDlet.images[40], x, y, 4, 1, 0, 0);
		x += 10;
		for (int i = x; i < x + width; i += 10) {
			GMIDlet.drawImageCell(GMIDlet.images[40], i, y, 4, 1, 1, 0);
		}
		GMIDlet.drawImageCell(GMIDlet.images[40], x + width, y, 4, 1, tagEnd ? 3 : 2, 0);
	}

	/**
	 * Draws a filled light box with a black outline. The clip is reset to the whole screen first
	 * so earlier clips do not cut it. drawRect covers one pixel more than the fill in each
	 * direction.
	 */
	private static void drawPanel(int x, int y, int width, int height) {
		GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
		GMIDlet.graphics.setColor(16442041);
		GMIDlet.graphics.fillRect(x, y, width, height);
		GMIDlet.graphics.setColor(0);
		GMIDlet.graphics.drawRect(x, y, width, height);
	}

	/**
	 * Lists the nine hand ranks with sample cards, row 8 at the top and row 0 at the bottom. Each
	 * row is the small font height plus 16 tall, shifted by scrollY and clipped below the header.
	 */
	private void drawLevelMenu() {
		drawPanel(0, 0, screenWidth, screenHeight);
		int fontHeight = Fonts.getFontHeight(0);
		for (int line = 0; line < menuItems.length; line++) {
			Fonts.drawText(0, menuItems[line], centerX,
					line * fontHeight, Graphics.TOP | Graphics.HCENTER);
		}
		// The clip keeps the rows between the header text and the soft-key strip.
		graphics.setClip(0, menuItems.length * fontHeight + 2, layoutWidth, layoutHeight - menuItems.length * fontHeight - 14 + 1 + 1);
		for (int row = 8; row >= 0; row--) {
			String string;
			int[] sampleCards;
			switch (row) {
				case 8:
					string = helpStrings[108];
					// Sample card ids use rank id % 13 and suit id / 13, the same way drawCard
					// reads them.
					sampleCards = new int[]{12, 11, 10, 9, 8};
					break;
				case 1:
					string = helpStrings[101];
					sampleCards = new int[]{10, 23, 39, 32, 20};
					break;
				case 2:
					string = helpStrings[102];
					sampleCards = new int[]{51, 25, 14, 40, 9};
					break;
				case 3:
					string = helpStrings[103];
					sampleCards = new int[]{16, 29, 42, 12, 32};
					break;
				case 4:
					string = helpStrings[104];
					sampleCards = new int[]{31, 19, 7, 21, 9};
					break;
				case 5:
					string = helpStrings[105];
					sampleCards = new int[]{21, 13, 15, 23, 18};
					break;
				case 6:
					string = helpStrings[106];
					sampleCards = new int[]{8, 47, 21, 38, 25};
					break;
				case 7:
					string = helpStrings[107];
					sampleCards = new int[]{11, 24, 37, 50, 1};
					break;
				default:
					string = helpStrings[100];
					sampleCards = new int[]{1, 22, 34, 46, 3};
			}
			// setColor uses only the low 24 bits of this value, so the row is filled with a plain
			// colour.
			if (row == highlightedRow) {
				graphics.setColor(-2138813151);
				graphics.fillRect(0, (scrollY + 2 + 1
								+ (8 - row) * (Fonts.getFontHeight(2) + 16)),
						layoutWidth, Fonts.getFontHeight(2) + 16);
			}
			Fonts.drawText(2, string, centerX,
					(scrollY + 2 + (8 - row)
							* (Fonts.getFontHeight(2) + 16)), Graphics.TOP | Graphics.HCENTER);
			for (int card = 0; card < sampleCards.length; card++) {
				drawCard(sampleCards[card], centerX - 37 + card * 15,
						scrollY + Fonts.getFontHeight(2) + 2
								+ (8 - row) * (Fonts.getFontHeight(2) + 16),
						2);
			}
			// The clip is set again after each row, so every row is cut to the same list area.
			graphics.setClip(0, menuItems.length * fontHeight + 2,
					layoutWidth, layoutHeight - menuItems.length * fontHeight - 14 + 1 + 1);
		}
		graphics.setClip(0, 0, layoutWidth, layoutHeight);
		// The up arrow shows once the list has scrolled, that is when scrollY is below the header
		// height. The down arrow shows while the nine rows still reach past layoutHeight - 7.
		if (scrollY < menuItems.length * fontHeight) {
			GMIDlet.drawImageCell(GMIDlet.images[4], centerX - GMIDlet.getImageWidth(4), layoutHeight - 7, 1, 2, 0, 0);
		}
		if (scrollY + 9 * (Fonts.getFontHeight(2) + 16) > layoutHeight - 7) {
			GMIDlet.drawImageCell(GMIDlet.images[4], centerX, layoutHeight - 7, 1, 2, 0, 1);
		}
	}

	/**
	 * Results list in up to three sections, each followed by a rule line. Each listed seat gets a
	 * name line, its five chosen cards and its hand name. The number of seats listed is stored in
	 * CardGame.activeCount, which handleKey uses to limit scrolling.
	 */
	private void drawCardMenu() {
		drawPanel(0, 0, screenWidth, screenHeight);
		int fontHeight = Fonts.getFontHeight(0);
		for (int line = 0; line < menuItems.length; line++) {
			Fonts.drawText(0, menuItems[line], centerX,
					line * fontHeight, Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setClip(0, fontHeight + 2, layoutWidth, layoutHeight - fontHeight - 2 - 14 + 1);
		int shown = 0;
		int rowY = scrollY;
		for (int section = 0; section < 3; section++) {
			// Outside mode 2 the middle section is skipped by jumping the index straight to 2.
			if (CardGame.mode != 2 && section == 1) {
				section = 2;
			}
			// Text is drawn only when its y lies inside the visible band. rowY still advances, so
			// hidden rows keep their space.
			if (rowY >= fontHeight && rowY < layoutHeight - fontHeight - 14) {
				if (section == 0) {
					Fonts.drawText(0, helpStrings[98], centerX, rowY, Graphics.TOP | Graphics.HCENTER);
				} else if (section == 1) {
					if (CardGame.lastState >= 0) {
						Fonts.drawText(0, helpStrings[76], centerX, rowY, Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					Fonts.drawText(0, helpStrings[134], centerX, rowY, Graphics.TOP | Graphics.HCENTER);
				}
			}
			rowY += fontHeight + 2 + 2;
			for (int seat = 0; seat < CardGame.seats.length; seat++) {
				// Section 0 takes active seats with a positive side score whose handRank[0] equals
				// winningScore. Section 1 takes every active seat when lastState is 0, and section
				// 2 takes the remaining active seats. In mode 2, sections 0 and 2 list nothing
				// while lastState is 0.
				if (CardGame.seats[seat] != null
						&& CardGame.seats[seat].actionState != 0
						&& ((section == 0
						&& (CardGame.scores[CardGame.seats[seat].sideIndex]
						> 0)
						&& (CardGame.seats[seat].handRank[0]
						== CardGame.winningScore)
						&& (CardGame.lastState != 0
						|| (CardGame.mode != 2)))
						|| ((section == 1
						&& (CardGame.lastState == 0))
						|| (section == 2
						&& ((CardGame.scores[CardGame.seats[seat].sideIndex]
						<= 0)
						|| (CardGame.seats[seat].handRank[0]
						!= CardGame.winningScore))
						&& ((CardGame.lastState != 0)
						|| (CardGame.mode != 2)))))) {
					String string = CombatUnit
							.describe(CardGame.seats[seat]);
					// Seats on the player's side are tinted across the whole entry height.
					if (CardGame.seats[seat].sideIndex
							== CardGame.player.sideIndex) {
						graphics.setColor(-2138813151);
						graphics.fillRect(0, rowY + 2, layoutWidth, (2 * Fonts.getFontHeight(2) + 16 + 2));
					}
					if (CardGame.scores[CardGame.seats[seat].sideIndex] > 0) {
						string += (" +"
								+ CardGame.scores[CardGame.seats[seat].sideIndex]);
					}
					if (rowY >= fontHeight && rowY < layoutHeight - fontHeight - 14) {
						Fonts.drawText(2, string, centerX, rowY, Graphics.TOP | Graphics.HCENTER);
					}
					rowY += Fonts.getFontHeight(2) + 2;
					for (int slot = 4; slot <= 8; slot++) {
						int cardId;
						// Slot levels index the seat's own cards first and then continue into the
						// shared cards. With 2 own cards, level 3 means handCards[1].
						if (CardGame.seats[seat].handRank[slot] < CardGame.seats[seat].slotCodes.length) {
							cardId = CardGame.seats[seat].slotCodes[CardGame.seats[seat].handRank[slot]];
						} else {
							cardId = CardGame.handCards[CardGame.seats[seat].handRank[slot] - CardGame.seats[seat].slotCodes.length];
						}
						drawCard(cardId, centerX - 37 + (slot - 4) * 15,
								rowY, 2);
					}
					rowY += 18;
					if (rowY >= fontHeight && rowY < layoutHeight - fontHeight - 14) {
						// handRank[1] picks the same hand-name strings, 100 to 108, that the
						// level menu lists for rows 0 to 8, so it must stay within 0 to 8.
						Fonts.drawText(2,
								helpStrings[(100
										+ CardGame.seats[seat].handRank[1])],
								centerX, rowY, Graphics.TOP | Graphics.HCENTER);
					}
					rowY += Fonts.getFontHeight(2) + 4;
					shown++;
				}
			}
			graphics.setColor(0);
			graphics.drawLine(4, rowY + 1, layoutWidth - 4, rowY + 1);
		}
		graphics.setClip(0, 0, layoutWidth, layoutHeight);
		// These heights match the ones handleKey uses for screen 24, so the down arrow and the
		// scroll limit agree.
		int entryHeight = 2 * Fonts.getFontHeight(2) + 16 + 10;
		int headerHeight = 2 * (fontHeight + 2);
		if (CardGame.mode == 2) {
			headerHeight += fontHeight + 2;
		}
		if (scrollY < fontHeight) {
			GMIDlet.drawImageCell(GMIDlet.images[4], centerX - GMIDlet.getImageWidth(4), layoutHeight - 7, 1, 2, 0, 0);
		}
		CardGame.activeCount = shown;
		if (scrollY + shown * entryHeight + headerHeight > layoutHeight - 15) {
			GMIDlet.drawImageCell(GMIDlet.images[4], centerX, layoutHeight - 7, 1, 2, 0, 1);
		}
	}

	/**
	 * The inherited splash is skipped while logoIndex is 2.
	 */
	protected final void drawSplash() {
		if (logoIndex != 2) {
			super.drawSplash();
		}
	}

	/**
	 * Draws a black screen with image 0 at the top centre and image 3 at the bottom centre. Either
	 * image is skipped when it is not loaded.
	 */
	protected final void onIntro() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (GMIDlet.images[0] != null) {
			graphics.drawImage(GMIDlet.images[0],
					screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (GMIDlet.images[3] != null) {
			graphics.drawImage(GMIDlet.images[3],
					screenWidth / 2, (screenHeight
							- GMIDlet.getImageHeight(3)),
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * The parent builds the menu first. Only ids for which it returns null are built here, and
	 * every result except id 20 is refreshed before it is returned.
	 */
	public final Menu createMenu(int menuId, Menu menu) {
		Menu created = super.createMenu(menuId, menu);
		if (created != null) {
			return created;
		}
		switch (menuId) {
			case 5:
				// Loading menu. Its 0x10000000 flag makes updateScreen draw the loading panel, and
				// dotCount starts again from 0.
				created = new Menu(getWidth() - 14, getHeight(), -1, -1);
				created.flags |= 0x10000001;
				created.anchor = Graphics.TOP | Graphics.HCENTER;
				dotCount = 0;
				break;
			// Pause menu. The entry using text 5 is left out in gameMode 4. The built menu is also
			// kept in pauseMenu, and sound stops when it opens.
			case 6: {
				created = new Menu(getWidth() - 14, getHeight(), 0, -1);
				created.flags |= 1;
				EffectPlayer.stopSound();
				created.anchor = Graphics.TOP | Graphics.HCENTER;
				created.marginX = (mainMenu.width >> 1) + 7;
				UiItem uiitem = new UiItem(0, 17, -1);
				created.addItem(uiitem, 16);
				if (gameMode != 4) {
					created.addItem(new UiItem(0, 5, -1), 17);
				}
				created.addItem(new UiItem(0, 3, -1), 7);
				created.addItem(new UiItem(0, 7, -1), 13);
				created.addItem(new UiItem(0, 13, -1), 5);
				created.bottomItem = uiitem;
				created.listener = this;
				pauseMenu = created;
				break;
			}
			// Confirmation menus. Menu 19 shows strings[54] and its top item sends command 4; menu
			// 2 shows strings[40] and sends 6. The back item returns to mainMenu for 19 and to the
			// calling menu for 2.
			case 2:
			case 19: {
				created = new Menu(getWidth() - 14, getHeight(), 0, -1);
				created.anchor = Graphics.TOP | Graphics.HCENTER;
				created.marginX = screenWidth / 2;
				created.marginY = created.height / 5;
				UiItem confirmItem = new UiItem(0, 23, mainMenu);
				if (menuId == 19) {
					created.appendEntry(2, strings[54]);
					confirmItem.command = 4;
					created.bottomItem = new UiItem(3, 24, mainMenu);
				} else {
					created.appendEntry(2, strings[40]);
					confirmItem.command = 6;
					created.bottomItem = new UiItem(3, 24, menu);
				}
				created.topItem = confirmItem;
				created.listener = this;
				created.refresh();
				break;
			}
			// Two-choice menu. The top item sends 17, which starts a new game in handleCommand's
			// second switch; the bottom item sends 80, which opens menu 21.
			case 26:
				created = new Menu(getWidth() - 14, getHeight(), -1, -1);
				created.flags = 256;
				created.marginX = screenWidth / 2;
				created.marginY = created.height / 5;
				created.appendItem(2, helpStrings[75], 2);
				created.topItem = new UiItem(0, 23, -1);
				created.topItem.command = 17;
				created.bottomItem = new UiItem(0, 24, -1);
				created.bottomItem.command = 80;
				created.listener = this;
				break;
			case 36:
				created = new Menu(getWidth() - 14, getHeight(), 0, -1);
				created.flags = 1;
				created.anchor = Graphics.TOP | Graphics.HCENTER;
				created.marginX = (mainMenu.width >> 1) + 7;
				created.addItem(new UiItem(0, -1, helpStrings[132]), 110);
				created.addItem(new UiItem(0, -1, helpStrings[133]), 111);
				created.bottomItem = new UiItem(3, 14, menu);
				created.listener = this;
				break;
			// Opened when currentLevel has reached levelCount. Command 120 resets progress and
			// saves it; command 90 unlocks the last level, saves, and opens menu 21.
			case 38:
				created = new Menu(getWidth() - 14, getHeight(), -1, -1);
				created.flags = 256;
				created.marginX = (created.width >> 1) + 7;
				created.marginY = created.height / 5;
				created.appendItem(2, helpStrings[129], 2);
				created.topItem = new UiItem(0, 23, -1);
				created.topItem.command = 120;
				created.bottomItem = new UiItem(0, 24, -1);
				created.bottomItem.command = 90;
				created.listener = this;
				break;
			default:
				break;
		}
		if (menuId != 20 && created != null) {
			created.refresh();
		}
		return created;
	}

	/**
	 * Lets the parent handle the command first. Commands that save call onGameExit, which packs
	 * progress into extraData[0], before saveSettings.
	 */
	public final void handleCommand(UiItem uiitem, Menu menu) {
		super.handleCommand(uiitem, menu);
		if (uiitem == null) {
			return;
		}
		switch (uiitem.command) {
			case 13:
				setCurrentMenu(createMenu(36, currentMenu));
				break;
			case 90:
				// The level is set to levelCount, so index currentLevel - 1 is the last slot of
				// levelUnlocked.
				currentLevel = (byte) levelCount;
				levelUnlocked[currentLevel - 1] = 1;
				onGameExit();
				saveSettings();
				setCurrentMenu(createMenu(21, mainMenu));
				break;
			case 120:
				tickCount = 0;
				resetProgress();
				onGameExit();
				saveSettings();
				setCurrentMenu(createMenu(20, mainMenu));
				break;
			case 80:
				setCurrentMenu(createMenu(21, mainMenu));
				break;
			case 106:
				EffectPlayer.stopSound();
				musicMuted = true;
				setCurrentMenu(createMenu(34, menu));
				break;
			case 107:
				EffectPlayer.playSound(0);
				musicMuted = false;
				setCurrentMenu(mainMenu);
				break;
			case 105:
				GMIDlet.images[37] = null;
				setCurrentMenu(createMenu(20, null));
				break;
			case 83:
				musicMuted = false;
				EffectPlayer.playSound(0);
				// tickCount is kept below levelCount so it stays a valid level index.
				if (tickCount >= levelCount) {
					tickCount = 0;
				}
				if (currentLevel >= levelCount) {
					setCurrentMenu(createMenu(38, menu));
				} else {
					gameMode = 0;
					setCurrentMenu(createMenu(20, menu));
				}
				break;
			case 84:
				EffectPlayer.playSound(0);
				musicMuted = false;
				gameMode = 1;
				tickCount = 0;
				setCurrentMenu(createMenu(20, menu));
				break;
			case 85:
				tickCount = 0;
				gameMode = 2;
				break;
			case 86:
				tickCount = 0;
				gameMode = 3;
				setCurrentMenu(createMenu(25, menu));
				break;
			case 89:
				// The selected item's index picks the level. Without a selection, level 0 is used.
				if (currentMenu.selectedItem != null) {
					tickCount = currentMenu.selectedItem.index;
				} else {
					tickCount = 0;
				}
				// Outside gameMode 0, any choice starts a game at once through command 12.
				if (gameMode != 0) {
					uiitem.command = 12;
				} else {
					// While currentLevel is 5, only level 5 can be chosen; any other choice opens
					// menu 33.
					if (currentLevel == 5
							&& tickCount != 5) {
						setCurrentMenu(createMenu(33, currentMenu));
						break;
					}
					// Levels 0 and 1 are always open; higher ones need their unlock byte set to 1.
					// Choosing a locked level does nothing.
					if (tickCount <= 1
							|| levelUnlocked[tickCount] == 1) {
						boolean affordable = true;
						// The coin price is waived when skipBonus is non-zero and for level 0.
						if (CardGame.skipBonus == 0 && (coins < levelCosts[tickCount]
								)
								&& tickCount != 0) {
							affordable = false;
						}
						if (affordable) {
							// Choosing level 8 or 6 while levels 7 and 9 are both still locked
							// fixes reverseOrder (true for 8, false for 6) and saves it, so
							// mapLevel keeps that mapping from then on.
							if ((tickCount == 8 || tickCount == 6)
									&& (levelUnlocked[7] == 0)
									&& (levelUnlocked[9]
									== 0)) {
								if (tickCount == 8) {
									reverseOrder = true;
								} else {
									reverseOrder = false;
								}
								onGameExit();
								saveSettings();
								Thread.yield();
							}
							int level = mapLevel(tickCount);
							if (currentLevel <= level
									&& (tickCount == 2
									|| currentLevel != 2)) {
								uiitem.command = 12;
							} else {
								uiitem.command = 12;
							}
						} else {
							// Without enough coins, menu 32 opens instead of a game.
							setCurrentMenu(createMenu(32, currentMenu));
						}
					}
				}
				break;
			case 109:
				// Commands 109 to 118 each open a text section; 110 and 112 show the same section.
				showText(2, currentMenu);
				break;
			case 110:
				showText(3, currentMenu);
				break;
			case 111:
				showText(10, currentMenu);
				break;
			case 112:
				showText(3, currentMenu);
				break;
			case 113:
				showText(4, currentMenu);
				break;
			case 114:
				showText(5, currentMenu);
				break;
			case 115:
				showText(6, currentMenu);
				break;
			case 116:
				showText(7, currentMenu);
				break;
			case 117:
				showText(8, currentMenu);
				break;
			case 118:
				showText(9, currentMenu);
				break;
			default:
				break;
		}
		// Runs after the first switch, which may have rewritten command to 12 (level chosen) so that
		// a game starts here.
		switch (uiitem.command) {
			case 12:
			case 17:
			case 85:
				// The previous game's resources are released before it is replaced. The loading
				// menu (5) is then shown and runState is set to 4.
				if (MainCanvas.game != null) {
					CardGame.releaseResources();
				}
				MainCanvas.game = new CardGame(this);
				setCurrentMenu(createMenu(5, null));
				runState = 4;
				break;
			default:
				break;
		}
	}

	// debug codes typed by the player
	protected final void onTextEntered(String string) {
		if (string.equals("56*")) {
			if (CardGame.player != null) {
				CardGame.player.isComputer = !CardGame.player.isComputer;
			}
		} else if (string.equals("66*")) {
			if (CardGame.framesPerTurn == 1) {
				// Switches between 1 frame per turn and a slower rate based on setting 2: 1000/90
				// = 11 frames when the setting is 0, and 500/90 = 5 otherwise.
				CardGame.framesPerTurn = ((getSetting(2) == 0
						? 1000 : 500) / 90);
			} else {
				CardGame.framesPerTurn = 1;
			}
		} else if (string.equals("61*")) {
			if (CardGame.player != null) {
				CardGame.player.chips += 100;
			}
		} else if (string.equals("62*")) {
			coins -= 1000;
		} else if (string.equals("63*")) {
			coins += 1000;
		} else if (string.equals("64*")) {
			if (CardGame.menuItems == null && MainCanvas.game != null && CardGame.seats != null) {
				for (int i = 0; i < CardGame.seats.length; i++) {
					if (CardGame.seats[i] != null
							&& CardGame.seats[i] != CardGame.player) {
						// Halves every other seat's chips and moveBudget, with the odd unit
						// staying: 7 chips leave 4.
						CardGame.seats[i].chips -= (CardGame.seats[i].chips / 2);
						CardGame.seats[i].moveBudget -= (CardGame.seats[i].moveBudget / 2);
					}
				}
			}
		} else if (string.equals("46*")) {
			// Moves to the last level and unlocks every level.
			currentLevel = (byte) (levelCount - 1);
			for (int i = 0; i < levelUnlocked.length; i++) {
				levelUnlocked[i] = 1;
			}
		} else if (string.equals("99*")) {
			cheatMode = !cheatMode;
		} else if (string.equals("33*")) {
			UiItem uiitem = new UiItem(0, null, null);
			uiitem.command = 10;
			// Steps to the next language, wrapping to 0, by passing command 10 back through
			// handleCommand.
			uiitem.index = langIndex + 1;
			if (uiitem.index >= langCount) {
				uiitem.index = 0;
			}
			handleCommand(uiitem, currentMenu);
		} else if (string.equals("11*")) {
			if (CardGame.menuItems == null && MainCanvas.game != null && CardGame.seats != null) {
				for (int i = 0; i < CardGame.seats.length; i++) {
					if (CardGame.seats[i] != null
							&& CardGame.seats[i] != CardGame.player) {
						// Moves every other seat's chips to the player, empties their chips and
						// budgets, and then deals a new hand.
						CardGame.player.chips += CardGame.seats[i].chips;
						CardGame.seats[i].chips = 0;
						CardGame.seats[i].moveBudget = 0;
						if (CardGame.seats[i].carriedLoot > 0) {
							// The player's carriedLoot is replaced, not added to, so only the last
							// seat holding loot decides it.
							CardGame.player.carriedLoot = (CardGame.seats[i].carriedLoot);
							CardGame.seats[i].carriedLoot = 0;
						}
					}
				}
				CardGame.dealHand(false);
			}
		} else if (string.equals("22*")) {
			if (CardGame.menuItems == null && MainCanvas.game != null && CardGame.player != null) {
				CardGame.player.chips = 0;
				CardGame.dealHand(false);
			}
		} else if (string.equals("47*")) {
			for (int i = 0; i < ownedCards.length; i++) {
				ownedCards[i] = 1;
			}
		} else if (!string.equals("51*") && string.equals("52*")) {
			for (int i = 0; i < CardGame.seats.length; i++) {
				if (CardGame.seats[i] != null
						&& CardGame.seats[i] != CardGame.player) {
					// Advances each other seat to its next animation sequence, wrapping to 0 after
					// the last.
					int sequence = CardGame.seats[i].currentSequence;
					if (++sequence >= CardGame.seats[i].animations.length) {
						sequence = 0;
					}
					CardGame.seats[i].setSequence(sequence);
				}
			}
		}
	}

	/**
	 * Clears sceneChanging when no game exists, and sets musicDeadline to the current time before
	 * the parent handles the event.
	 */
	protected final void onMenuEvent(int event) {
		if (sceneChanging && MainCanvas.game == null) {
			sceneChanging = false;
		}
		super.musicDeadline = System.currentTimeMillis();
		super.onMenuEvent(event);
	}

	/**
	 * Routes a key code by screenMode. While a dialog is open, CardGame.processInput takes every
	 * key instead. On screen 0, keys 0 and 1 move optionIndex, 2 and 3 change the raise, and 4
	 * confirms the action.
	 */
	public static final void handleKey(int key) {
		if (CardGame.menuItems != null) {
			CardGame.processInput();
			return;
		}
		// Key 12 toggles showDetails on screens 0, 1, 2, 6 and 16 before the per-screen switch
		// runs.
		if (key == 12 && (screenMode == 1
				|| (screenMode == 0 || screenMode == 16 || screenMode == 6)
				|| (screenMode == 2))) {
			showDetails = !showDetails;
		}
		switch (screenMode) {
			case 0:
				switch (key) {
					case 0: {
						// Moving up stops at fold (0), or at row 1 in mode 5 before round 1.
						optionIndex--;
						int minOption = 0;
						if (CardGame.mode == 5
								&& CardGame.round <= 0) {
							minOption = 1;
						}
						if (optionIndex < minOption) {
							optionIndex = minOption;
						}
						break;
					}
					case 1: {
						// Moving down stops at raise (2), or at 1 in mode 5 or when the chips
						// cannot cover more than the call. Entering the raise row caps
						// scrollDistance at the chips left after calling.
						int maxOption = 2;
						if (CardGame.mode == 5) {
							maxOption--;
						} else if (CardGame.player.chips
								<= CardGame.currentBet - CardGame.player.roundBet) {
							maxOption = 1;
						}
						optionIndex++;
						if (optionIndex > maxOption) {
							optionIndex = maxOption;
						} else if (optionIndex == 2
								&& (scrollDistance > CardGame.player.chips - CardGame.currentBet + CardGame.player.roundBet)) {
							scrollDistance = CardGame.player.chips - CardGame.currentBet + CardGame.player.roundBet;
						}
						break;
					}
					case 2:
						if (optionIndex == 2) {
							scrollDistance -= CardGame.multiplier;
							// scrollDistance is kept between 2 * level and the chips the player has
							// left after the call, and the upper bound wins when that is smaller.
							// Example: level 5, step 10, 80 left: 15 - 10 = 5 is raised to 10.
							if (scrollDistance < 2 * CardGame.level) {
								scrollDistance = (2 * CardGame.level);
							}
							if (scrollDistance > CardGame.player.chips - CardGame.currentBet + CardGame.player.roundBet) {
								scrollDistance = CardGame.player.chips - CardGame.currentBet + CardGame.player.roundBet;
							}
						}
						break;
					case 3:
						if (optionIndex == 2) {
							scrollDistance += CardGame.multiplier;
							if (scrollDistance > CardGame.player.chips - CardGame.currentBet + CardGame.player.roundBet) {
								scrollDistance = CardGame.player.chips - CardGame.currentBet + CardGame.player.roundBet;
							}
						}
						break;
					case 4:
						switch (optionIndex) {
							case 0:
								CardGame.player.fold();
								// Folding advances phase, while calling and raising reset it to 0.
								CardGame.phase++;
								break;
							case 1:
								CardGame.player.checkOrCall();
								CardGame.phase = 0;
								break;
							case 2:
								CardGame.player.raiseAmount = scrollDistance;
								CardGame.player.raise();
								CardGame.phase = 0;
								break;
						}
						// The selection returns to check or call and the turn passes on.
						optionIndex = 1;
						CardGame.advanceTurn();
						break;
					case 5:
						// Key 5 opens the joker swap screen at the first card, but only when flag
						// bit 0x2 is set.
						if ((CardGame.flags & 0x2) == 2) {
							CardGame.jokerSwapIndex = 0;
							screenMode = 7;
						}
						break;
					case 10:
						if (CardGame.mode != 3 && CardGame.mode != 5
								&& CardGame.mode != 6) {
							// Key 10 opens the hand-rank list except in modes 3, 5 and 6.
							openCardPicker();
						}
						break;
					case 11:
						CardGame.framesPerTurn = 1;
						break;
				}
				break;
			case 1:
				switch (key) {
					case 10:
						if (CardGame.mode != 3 && CardGame.mode != 5
								&& CardGame.mode != 6) {
							openCardPicker();
						}
						break;
					case 11:
						CardGame.framesPerTurn = 1;
						break;
				}
				break;
			case 2:
				switch (key) {
					case 4:
						EffectPlayer.playSound(7);
						// Deals the next hand, passing true when handsDealt is -1.
						CardGame.dealHand(CardGame.handsDealt == -1);
						break;
				}
				break;
			case 6:
				switch (key) {
					case 4:
						if (CardGame.waiting) {
							EffectPlayer.playSound(7);
							CardGame.dealHand(CardGame.handsDealt == -1);
						}
						break;
					// On screen 6 with cheatMode, key 10 opens the results list (24). In mode 2
					// with lastState 0, each active seat's handRank is computed first, so the list
					// has ranks to show.
					case 10:
						if (CardGame.mode != 3 && CardGame.mode != 5 && CardGame.mode != 6
								&& cheatMode && CardGame.player.actionState != 11) {
							previousScreenMode = screenMode;
							screenMode = 24;
							menuItems = Menu.wrapText(strings[75], layoutWidth - 8, 0);
							scrollY = menuItems.length * Fonts.getFontHeight(0);
							if (CardGame.mode == 2) {
								for (int seat = 0; seat < CardGame.seats.length; seat++) {
									if (CardGame.seats[seat] != null && CardGame.seats[seat].actionState != 0
											&& CardGame.lastState == 0) {
										CardGame.seats[seat].handRank
												= CardGame.bestCombo(CardGame.seats[seat].slotCodes, CardGame.handCards, true);
									}
								}
							}
						}
						break;
				}
				break;
			case 7:
				switch (key) {
					case 2:
					case 0:
						// Keys 0 and 2 move the swap choice left, and keys 1 and 3 move it right,
						// kept within the hand.
						CardGame.jokerSwapIndex--;
						if (CardGame.jokerSwapIndex < 0) {
							CardGame.jokerSwapIndex = 0;
						}
						break;
					case 1:
					case 3:
						CardGame.jokerSwapIndex++;
						if (CardGame.jokerSwapIndex >= CardGame.player.slotCodes.length) {
							CardGame.jokerSwapIndex = (CardGame.player.slotCodes.length - 1);
						}
						break;
					case 5:
						screenMode = 0;
						break;
					case 4: {
						// Confirming swaps the joker with the chosen card and recomputes handRank,
						// using bestHand outside modes 1 and 2 and bestCombo in them, then returns
						// to screen 0.
						int previousJoker = CardGame.jokerCard;
						CardGame.jokerCard = CardGame.player.slotCodes[CardGame.jokerSwapIndex];
						CardGame.player.slotCodes[CardGame.jokerSwapIndex] = previousJoker;
						if (CardGame.mode != 2 && CardGame.mode != 1) {
							CardGame.player.handRank
									= CardGame.bestHand(CardGame.player.slotCodes, CardGame.handCards);
						} else {
							CardGame.player.handRank
									= CardGame.bestCombo(CardGame.player.slotCodes, CardGame.handCards, false);
						}
						screenMode = 0;
						break;
					}
				}
				break;
			case 8:
			case 24:
				switch (key) {
					case 0:
						// Scrolling up adds one row height, capped at the header height where the
						// list started.
						scrollY += Fonts.getFontHeight(2) + 16;
						if (scrollY > menuItems.length * Fonts.getFontHeight(0)) {
							scrollY = menuItems.length * Fonts.getFontHeight(0);
						}
						break;
					case 1: {
						int step = Fonts.getFontHeight(2) + 16;
						// On screen 8 the content is ten row heights less the header; on screen 24
						// it is the entry height times activeCount plus the header rows. Scrolling
						// down works only while the content reaches below layoutHeight - 15. With
						// rows of 28, a 24 pixel header and a 208 pixel layout, scrollY goes 24,
						// -4, -32, -60, -88 and then stops.
						int contentHeight = step * 10 - menuItems.length * Fonts.getFontHeight(0);
						if (screenMode == 24) {
							step = (2 * Fonts.getFontHeight(2) + 16 + 10);
							contentHeight = (step * CardGame.activeCount + 2 * (Fonts.getFontHeight(0) + 2));
							if (CardGame.mode == 2) {
								contentHeight += Fonts.getFontHeight(0) + 2;
							}
						}
						if (scrollY + contentHeight > layoutHeight - 15) {
							scrollY -= step;
						}
						break;
					}
					case 11:
					case 10:
						// Keys 10 and 11 close the list and return to the saved screen mode.
						menuItems = null;
						screenMode = previousScreenMode;
						break;
				}
				break;
			case 9:
				switch (key) {
					case 4: {
						if (CardGame.mode == 6) {
							// In mode 6 the raise amount starts at a tenth of the player's chips.
							scrollDistance = CardGame.player.chips / 10;
						}
						GMIDlet.images[36] = null;
						// Sound 5 plays for level 7 and sound 4 for every other level.
						EffectPlayer.playSound(tickCount == 7 ? 5 : 4);
						menuItems = null;
						popup = null;
						String string = helpStrings[(CardGame.mode == 4 ? 94
								: 93)];
						// In gameMode 0, mode 4 on a level above 2 appends helpStrings[146],
						// except on level 8 once unlockCount is 2 or more.
						if (gameMode == 0
								&& CardGame.mode == 4
								&& (tickCount > 2)
								&& ((tickCount != 8)
								|| (unlockCount < 2))) {
							string = (string + " "
									+ helpStrings[146]);
						}
						CardGame.showText(string, -1, 0);
						CardGame.pendingAction = 0;
						// The next screen is 14 in mode 4 and 2 otherwise.
						screenMode = CardGame.mode == 4 ? 14 : 2;
						break;
					}
				}
				break;
			case 16:
				switch (key) {
					case 4:
						// Key 4 starts the next round only when activeCount equals allInCount and
						// round is below maxRounds.
						if (CardGame.activeCount == CardGame.allInCount
								&& CardGame.round < CardGame.maxRounds) {
							CardGame.beginRound(false);
						}
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the value on a slider-style tag 10 pixels above y, sized to the text width plus 8. A
	 * font of -1 draws nothing.
	 */
	public static void drawValueTag(int value, int x, int y, int font) {
		if (font != -1) {
			drawSlider(x - 8, y - 10, Fonts.getTextWidth(font, "" + value) + 8, true);
			Fonts.drawText(font, "" + value,
					x, y - 10, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawStringList(String[] lines, int x, int bottomY, int style) {
		if (CardGame.menuItems != null || lines == null) {
			return;
		}
		for (int line = 0; line < lines.length; line++) {
			Fonts.drawText(0, lines[line], x,
					bottomY - ((lines.length - line) * Fonts.getFontHeight(0)), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Draws the speaker above a panel (the player's name for spriteIndex 0, otherwise the sprite),
	 * then up to lineCount lines starting at firstLine, clipped to viewHeight, with scroll arrows
	 * at the right edge.
	 */
	private void drawDialog(String[] lines, Sprite sprite,
			int x, int y, int firstLine, int viewHeight, int lineCount) {
		if (sprite != null) {
			if (sprite.spriteIndex == 0) {
				Fonts.drawText(1,
						getPlayerName() + ":", x, y, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				sprite.update();
				sprite.draw(0, -2);
			}
		}
		if (lines != null) {
			drawPanel(x, y, (screenWidth - 2 * x), ((lineCount + 1) * Fonts.getFontHeight(2) + 2));
			int visibleLines = Math.min(lines.length - firstLine, lineCount);
			if (viewHeight < 0) {
				// A negative viewHeight falls back to six line heights.
				viewHeight = (Fonts.getFontHeight(2) + 2) * 6;
			}
			int textY;
			int top = textY = y + 2;
			int textX = x + 4;
			GMIDlet.graphics.setClip(0, top - 1, layoutWidth, viewHeight + 1);
			for (int line = firstLine; line < firstLine + visibleLines; line++) {
				Fonts.drawText(2, lines[line],
						textX, textY, Graphics.TOP | Graphics.LEFT);
				textY += Fonts.getFontHeight(2) + 2;
			}
			int arrowHalfHeight = GMIDlet.getImageHeight(4) / 2;
			int arrowX = screenWidth - GMIDlet.getImageWidth(4);
			// The up arrow appears only after scrolling; the down arrow is drawn every time.
			if (firstLine > 0) {
				GMIDlet.drawImageCell(GMIDlet.images[4], arrowX, top + 5, 1, 2, 0, 0);
			}
			GMIDlet.drawImageCell(GMIDlet.images[4], arrowX, top + viewHeight - arrowHalfHeight - 3, 1, 2, 0, 1);
		}
	}

	/**
	 * Splits card ids into rank id % 13 and suit id / 13, and odd suits use the second colour
	 * strip: id 27 gives rank 1, suit 2 and strip 8. Negative ids draw nothing. Styles 0 and 6
	 * draw a full card with large rank and suit, and style 2 draws a small card. Styles 3 and 5
	 * draw nothing, and any other style draws only the large rank and suit.
	 */
	public static void drawCard(int cardId, int x, int y, int style) {
		if (cardId < 0) {
			return;
		}
		int rankX = x;
		int rankY = y;
		int suitX = x;
		int suitY = y;
		int rank = cardId % 13;
		String language;
		// some languages use their own letters for the face cards
		if ((language = languages[langIndex].toLowerCase()).equals("ru")) {
			// Ranks 13 to 16 select extra glyph cells after the 13 usual ones, so each rank strip
			// must hold at least 17 cells.
			if (rank == 9) {
				rank = 15;
			} else if (rank == 10) {
				rank = 16;
			} else if (rank == 12) {
				rank = 14;
			}
		} else if (language.equals("de")) {
			if (rank == 9) {
				rank = 15;
			} else if (rank == 10) {
				rank = 13;
			}
		}
		switch (style) {
			case 0:
			case 6:
				GMIDlet.drawImageCell(GMIDlet.images[13], x, y, 2, 1, style == 6 ? 1 : 0, 0);
				rankX += 3;
				rankY += 2;
				suitX++;
				suitY += 9;
				break;
			case 2:
				GMIDlet.drawStoredImageClipped(17, suitX, suitY, cardId / 13 * 11, 0, 11, 16);
				GMIDlet.drawStoredImageClipped((cardId / 13 & 1) == 1 ? 15 : 16, rankX + 1, rankY + 1, rank * 7, 0, 7, 6);
				break;
			default:
				break;
		}
		if (style != 2 && style != 3 && style != 5) {
			// The large rank comes from strip 7 or 8 at 10 pixels per cell, and the suit from
			// image 6 at 20 pixels per suit.
			GMIDlet.drawStoredImageClipped((cardId / 13 & 1) == 1 ? 7 : 8, rankX, rankY, rank * 10, 0, 10, 8);
			GMIDlet.drawStoredImageClipped(6, suitX, suitY, cardId / 13 * 20, 0, 20, 24);
		}
	}

	/**
	 * Sets the table image and its geometry from image 10, then lets every seat resolve its facing
	 * against the new layout.
	 */
	public static void initImages(int variant, boolean flag) {
		backgroundImage = GMIDlet.images[10];
		if (backgroundImage != null) {
			// backdropWidth holds twice the image width. Variant 1 trims a tenth: a 60 pixel
			// image gives 120, then 108.
			backdropWidth = backgroundImage.getWidth() << 1;
			imageHeight = backgroundImage.getHeight();
			if (variant == 1) {
				backdropWidth -= backdropWidth / 10;
			}
		} else {
			backdropWidth = 0;
			imageHeight = 0;
		}
		// The table is centred horizontally on the layout.
		imageCenterX = centerX;
		// Example: layoutHeight 208 (taller than 130, so +19) and a 60 pixel image give 208 - 98
		// + 19 + 30 = 159. The backdrop band then starts at 159 - 30 = 129.
		imageY = (layoutHeight - 98
				+ (screenHeight <= 130 ? 28 : 19)
				+ imageHeight / 2);
		for (int seat = 0; seat < CardGame.seats.length; seat++) {
			if (CardGame.seats[seat] != null) {
				CardGame.seats[seat].resolveDirection();
			}
		}
	}

	/**
	 * Opens screen 8 with the player's current hand rank highlighted, and saves the current screen
	 * so the list can return to it.
	 */
	private static void openCardPicker() {
		highlightedRow = 0;
		previousScreenMode = screenMode;
		screenMode = 8;
		// Outside modes 1 and 2, before any shared card is out, a pair in the two own cards
		// highlights row 1. After that, element 1 of bestHand's result over the shared cards is
		// used.
		if (CardGame.mode != 1 && CardGame.mode != 2) {
			if (CardGame.round == 0) {
				if ((CardGame.player.slotCodes[0] % 13)
						== (CardGame.player.slotCodes[1] % 13)) {
					highlightedRow = 1;
				}
			} else {
				// Round 1 uses 3 shared cards, and round 3 or later uses 5.
				int count = 2 + CardGame.round;
				if (count >= 5) {
					count = 5;
				}
				int[] sharedCards = new int[count];
				for (int card = 0; card < count; card++) {
					sharedCards[card] = CardGame.handCards[card];
				}
				highlightedRow = CardGame.bestHand(CardGame.player.slotCodes, sharedCards)[1];
			}
		} else if (CardGame.round == 0) {
			// In modes 1 and 2 on round 0, all six pairs among the four own cards are checked.
			for (int first = 0; first < 3; first++) {
				for (int second = first + 1; second < 4; second++) {
					if (((CardGame.player.slotCodes[first] % 13)
							== (CardGame.player.slotCodes[second] % 13))) {
						highlightedRow = 1;
					}
				}
			}
		} else {
			int[] sharedCards = new int[2 + CardGame.round];
			for (int card = 0; card < 2 + CardGame.round && card < CardGame.handCards.length; card++) {
				sharedCards[card] = CardGame.handCards[card];
			}
			highlightedRow = CardGame.bestCombo(CardGame.player.slotCodes,
					sharedCards, false)[1];
		}
		menuItems = Menu.wrapText(helpStrings[99],
				layoutWidth - 8, 0);
		scrollY = menuItems.length * Fonts.getFontHeight(0);
		int rowHeight = Fonts.getFontHeight(2) + 16;
		// Scrolls so the highlighted row fits above the soft-key strip. Rows are listed from 8 at
		// the top down to 0. Example: row height 28, scrollY 24, layoutHeight 208 gives
		// (208-15-24)/28 = 6 rows that fit. Row 0 then needs 8 - 0 - 6 + 1 = 3 rows of scroll, so
		// scrollY becomes 24 - 84 = -60.
		int overflow = 8 - highlightedRow - (layoutHeight - 15 - scrollY) / rowHeight + 1;
		if (overflow > 0) {
			scrollY -= overflow * rowHeight;
		}
	}

	/**
	 * Without reverseOrder every level maps to itself. With it, 6 and 8 swap, as do 7 and 9, and
	 * every other level is unchanged.
	 */
	public static int mapLevel(int level) {
		if (reverseOrder) {
			switch (level) {
				case 6:
					return 8;
				case 7:
					return 9;
				case 8:
					return 6;
				case 9:
					return 7;
			}
		}
		return level;
	}

	/**
	 * Deletes the record store named "op". A failure to delete is ignored.
	 */
	public static final void applyCheat() {
		try {
			RecordStore.deleteRecordStore("op");
		} catch (RecordStoreException recordstoreexception) {
		}
	}

	/**
	 * Resets progress, then reads the record in extraData[0] in the order onGameExit writes it:
	 * level byte, levelCount unlock bytes, coins, six card flags, reverseOrder, difficulty. A null
	 * record, or one too short for the int or boolean reads, resets everything again.
	 */
	public final void onGameInit() {
		resetProgress();
		// levelUnlocked is resized to levelCount so the block read matches the saved length.
		levelUnlocked = new byte[levelCount];
		currentLevel = 0;
		try {
			DataInputStream datainputstream
					= new DataInputStream(new ByteArrayInputStream(extraData[0]));
			currentLevel = datainputstream.readByte();
			datainputstream.read(levelUnlocked);
			coins = datainputstream.readInt();
			datainputstream.read(ownedCards);
			reverseOrder = datainputstream.readBoolean();
			difficulty = datainputstream.readInt();
			datainputstream.close();
			System.gc();
		} catch (Exception exception) {
			resetProgress();
		}
	}

	/**
	 * Packs progress in the same field order onGameInit reads, records difficulty with
	 * addHighScore, and stores the bytes in extraData[0]. If a write fails, whatever was written
	 * so far is stored.
	 */
	public final void onGameExit() {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try {
			dataoutputstream.writeByte(currentLevel);
			dataoutputstream.write(levelUnlocked);
			dataoutputstream.writeInt(coins);
			dataoutputstream.write(ownedCards);
			dataoutputstream.writeBoolean(reverseOrder);
			dataoutputstream.writeInt(difficulty);
			dataoutputstream.flush();
			dataoutputstream.close();
			addHighScore(difficulty);
		} catch (Exception exception) {
		}
		extraData[0] = bytearrayoutputstream.toByteArray();
		System.gc();
		Thread.yield();
	}

	private static void resetProgress() {
		currentLevel = 0;
		// Besides clearing progress this sets the layout sizes and centres from the screen size,
		// so every start gets a layout, with or without save data.
		levelUnlocked = new byte[levelCount];
		coins = 0;
		ownedCards = new byte[6];
		reverseOrder = false;
		difficulty = 0;
		layoutWidth = screenWidth;
		layoutHeight = screenHeight;
		centerX = layoutWidth / 2;
		centerY = layoutHeight / 2;
	}

	/**
	 * Drops everything up to and including the first '#'; without a '#', the whole string is kept.
	 * When '<name>' occurs, the text before it is dropped too and the tag is replaced by the
	 * player's name, so "a#Hi <name>!" gives the name followed by "!".
	 */
	public static String stripMarkup(String string) {
		String text = string.substring(string.indexOf("#") + 1,
				string.length());
		int markerIndex = text.indexOf("<name>");
		if (markerIndex >= 0) {
			String rest = text.substring(markerIndex + 6,
					text.length());
			text = getPlayerName() + rest;
		}
		return text;
	}

	/**
	 * Opens the text file for the current language and skips the earlier sections, each a short
	 * count of entries with short length prefixes. It then reads one string array and returns it,
	 * or returns null if the file is missing or any read fails.
	 */
	public static String[] loadText(int section, Class resourceClass) {
		try {
			DataInputStream datainputstream
					= new DataInputStream(resourceClass.getResourceAsStream(("/text__"
					+ languages[langIndex] + ".txt")));
			for (int skipped = 0; skipped < section; skipped++) {
				int count = datainputstream.readShort();
				for (int entry = 0; entry < count; entry++) {
					datainputstream.skipBytes(datainputstream.readShort());
				}
			}
			String[] strings = GMIDlet.readStringArray(datainputstream);
			datainputstream.close();
			System.gc();
			return strings;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Clears the speaker sprite and moves the message box start back to the right, so updateScreen
	 * slides it in again. A 176 pixel wide screen gives 86 - 15 = 71.
	 */
	public static void resetPopup() {
		popup = null;
		popupScroll = (screenWidth - 4) / 2 - 15;
	}
}
