/*
 * Multi-tap text entry of up to seven letters or digits, kept in static state. init fills the
 * buffer, handleKey edits it as keys arrive, and tick commits a pending letter after a pause and
 * draws the text with a blinking cursor. The slot at cursor holds the letter being cycled, or '.'
 * when it is empty. While nothing is entered, the menu's top item is hidden; the next digit
 * restores it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MultiTapInput {
	/**
	 * Letters for keys 0 to 9 laid end to end; init builds keyOffsets from keyCounts, so key 7
	 * starts at offset 22 with PQRS7.
	 */
	private static String keyChars = "01ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9";
	private static int [] keyCounts = {
		1, 1, 4, 4, 4, 4, 4, 5, 4, 5
	};
	private static int [] keyOffsets;
	private static int centerX;
	private static int centerY;
	private static int cursor;
	private static char [] buffer = new char[7];
	private static int frameCount;
	private static String title;
	public static String result;
	public static int lastKey;
	public static int lastKeyTime;
	public static int repeatCount;
	private static UiItem savedTopItem;

	public static final void init (String titleText, int x, int y, String initialText, Menu menu) {
		if (initialText == null || initialText.length() == 0) {
			initialText = ".";
			savedTopItem = menu.topItem;
			menu.topItem = null;
		}

		title = titleText;
		centerX = x;
		centerY = y;
		int length = Math.min(6, initialText.length());
		char ch;

		for (int i = 0; i < length; ++i) {
			if ((ch = Character.toUpperCase(initialText.charAt(i))) < 65 || ch > 90) {
				if (ch < 48 || ch > 57)
					ch = 46;
			}

			buffer[i] = ch;
		}

		cursor = Math.max(0, length - 1);

		// Leaves cursor on an empty slot after the text; six characters of text put it at index 6,
		// the last of the seven slots.
		if (buffer[cursor] != '.')
			buffer[++cursor] = 46;
		lastKeyTime = (int)System.currentTimeMillis() - 1500;
		repeatCount = 0;
		length = 0;
		keyOffsets = new int[keyCounts.length];

		for (int key = 0; key < keyOffsets.length; ++key) {
			keyOffsets[key] = length;
			length += keyCounts[key];
		}
	}

	public static final boolean handleKey (int keyCode, Menu menu)	{
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			lastKeyTime = (int)System.currentTimeMillis();

			// A different digit commits the letter being cycled and opens a new slot; once cursor
			// reaches 6 the last slot is overwritten instead.
			if (lastKey != keyCode && repeatCount > 0) {
				repeatCount = 0;

				if (cursor < 6) {
					++cursor;
					buffer[cursor] = 46;
				}
			}

			if (menu.topItem == null) {
				menu.topItem = savedTopItem;
				menu.updateIcons();
 			}

			lastKey = keyCode;
			int keyIndex = keyCode - Canvas.KEY_NUM0;
			int offset = keyOffsets[keyIndex];
			// Example: the third press of key 2 gives offset 2 plus repeatCount 2, index 4, 'C';
			// the fifth press wraps back to 'A'.
			keyCode = offset + (repeatCount % keyCounts[keyIndex]);
			buffer[cursor] = keyChars.charAt(keyCode);
			++repeatCount;
			return true;
		}

		if (keyCode == -6) {
			if (buffer[0] == '.')
				return true;

			keyCode = cursor + 1;

			if (buffer[cursor] == '.')
				--keyCode;

			// Returns false to end entry, with result leaving out a trailing empty slot; with
			// nothing entered, entry stays open.
			result = new String(buffer, 0, keyCode);
			return false;
		}

		if (keyCode == -7 || keyCode == -8) {
			if (cursor > 0 && buffer[cursor] == '.')
				--cursor;

			buffer[cursor] = 46;
			repeatCount = 0;
			lastKeyTime = 0;

			if (cursor == 0 && menu.topItem != null) {
				savedTopItem = menu.topItem;
				menu.topItem = null;
				menu.updateIcons();
			}
		}

		return true;
	}

	public static final String getResult () {
		return result;
	}

	public static final void tick () {
		int elapsedMs = (int)System.currentTimeMillis() - lastKeyTime;
		
		// After 1.5 s without a key, the letter being cycled is committed.
		if (repeatCount > 0 && elapsedMs > 1500 && cursor < 6) {
			++cursor;
			repeatCount = 0;
			buffer[cursor] = 46;
		}

		++frameCount;
		int shownLength = cursor;
		// The cursor slot shows on 5 of every 8 frames; the width always counts it, so the text
		// does not shift while it blinks.
		boolean showCursor = (frameCount & 7) > 2;

		if (showCursor)
			++shownLength;
		
		int inputWidth = Fonts.getTextWidth(0, new String(buffer, 0, cursor + 1));

		if (title != null)
			Fonts.drawText(0, title, MainCanvas.screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);

		Fonts.drawText(0, new String(buffer, 0, shownLength), centerX - (inputWidth / 2), centerY, Graphics.BOTTOM | Graphics.LEFT);
	}
}
