/*
 * Represents one menu row whose look is chosen by an integer type code and whose content comes
 * from a data object, from indexes into MainCanvas.strings, or both. paint draws the row at the
 * current Graphics origin and then translates the origin down by the row's advance, so painting
 * items one after another stacks them vertically. getHeight supplies the size used for that
 * advance. For a type 0 row with string ids, initScroll compares the text width with a view width
 * and, when the text is wider, starts a marquee that each later paint call steps while the row is
 * its parent's selected item.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiItem {
	public int yOffset = 1;

	/**
	 * The runtime class of this value, together with type, decides what paint draws: a String,
	 * String[], Image, nested UiItem or UiItem[], byte[] parameters, Sprite or int[].
	 */
	Object data;
	int type;
	/**
	 * Picks the shown element from an array in data or, for type 0, from stringIds; type 9 uses it
	 * as the x position of its right-aligned text.
	 */
	protected int index;
	protected int color = -1;

	/**
	 * Indexes into MainCanvas.strings; stays null when the item was built with a negative id.
	 */
	protected int[] stringIds = null;
	protected int textIndex = -1;
	/**
	 * Drawn above the item in font 2, but only while MainCanvas.strings[textIndex] is also
	 * non-null.
	 */
	protected String[] lines = null;
	public int font;
	protected int topPadding;
	public Menu parent;
	int command;

	/**
	 * Both widths are set by initScroll and bound the marquee in paint.
	 */
	private int viewWidth = 0;
	private int textWidth = 0;

	/**
	 * -1 moves the text left, 1 moves it right, 0 disables the marquee.
	 */
	public int scrollDir = 0;
	public int scrollPos = 0;

	public UiItem(int type, int stringId, Object data) {
		this.type = type;
		if (stringId >= 0) {
			stringIds = new int[] { stringId };
		}
		this.data = data;
		configure(type);
	}

	public UiItem(int type, int[] stringIds, Object data) {
		this.type = type;
		this.stringIds = stringIds;
		this.data = data;
		configure(type);
	}

	/**
	 * Delegates with null data, so the item shows only its string.
	 */
	public UiItem(int type, int stringId, int height) {
		this(type, stringId, null);
	}

	/**
	 * Types 0 and 8 get font 0 and every other type gets font 2; type 6 has no return, so after
	 * starting its Sprite it also falls through to font 2, and its data must be a Sprite or the
	 * cast fails.
	 */
	private void configure(int type) {
		switch(type) {
		case 0:
		case 8:
			font = 0;
			return;
		case 6:
			((Sprite)data).start();
			((Sprite)data).visible = true;
		}
		font = 2;
	}

	public final void paint(Graphics g, int anchor) {
		int translation = topPadding;
		// With lines present, the origin ends up moved by their total height, for example 20
		// pixels for two lines in a font 10 pixels high, and translation records that amount for
		// the final advance.
		if (lines != null && MainCanvas.strings != null && MainCanvas.strings[textIndex] != null) {
			translation = 0;
			for (int i = 0; i < lines.length; ++i) {
				if (lines[i] != null) {
					Fonts.drawText(2, lines[i], 0, yOffset + translation + 1, anchor);
					translation += Fonts.getFontHeight(2);
				}
			}
			g.translate(0, translation);
		}
		if (data != null) {
			switch(type) {
				case 0:
					if (this.data instanceof String) {
						Fonts.drawText(font, (String) data, 0, yOffset, anchor);
					} else if (this.data instanceof String[]) {
						Fonts.drawText(font, ((String[]) this.data)[this.index], 0, yOffset, anchor);
					} else if (this.data instanceof UiItem) {
						((UiItem) this.data).paint(g, anchor);
					} else if (this.data instanceof Image) {
						GMIDlet.drawImage((Image) this.data, 0, yOffset, anchor);
					} else if (this.data instanceof UiItem[]) {
						((UiItem[]) this.data)[this.index].paint(g, anchor);
					} else if (this.data instanceof int[]) {
						Fonts.drawText(font, "" + ((int[])this.data)[this.index], 0, yOffset, anchor);
					}
					break;
				case 1:
					Fonts.drawText(font, (String) data, 0, yOffset, anchor);
					break;
				case 4:
					// A two-byte array passes both bytes to drawStoredImage; a longer one draws a
					// cell of images[data[0]] using data[1] to data[4], shifted left by
					// stringIds[0] when ids are present.
					if (data instanceof byte[]) {
						if (((byte[]) this.data).length == 2) {
							GMIDlet.drawStoredImage(((byte[]) this.data)[0], 0, yOffset, ((byte[]) this.data)[1]);
						} else {
							int offsetX = 0;
							if (stringIds != null) {
								offsetX = stringIds[0];
							}
							GMIDlet.drawImageCell(GMIDlet.images[((byte[]) this.data)[0]], -offsetX, yOffset,
															((byte[]) this.data)[1], ((byte[]) this.data)[2],
															((byte[]) this.data)[3], ((byte[]) this.data)[4]
							);
						}
					} else if (data instanceof Image) {
						GMIDlet.drawImage((Image) data, 0, yOffset, anchor);
					}
					break;
				// data[0] is the value, data[1] the bar width and data[2] its height, all centred
				// on x = 0.
				case 5:
					g.setColor(0xe0e0e0);
					int value = ((byte[]) this.data)[0];
					// Three bytes draw a fill from the left edge; with width 80 and value 50 the
					// fill starts at -40 and is 40 wide.
					if (((byte[]) this.data).length == 3) {
						value = Math.min(value, 100);
						g.fillRect(-(((byte[]) this.data)[1] >> 1), yOffset, ((byte[]) this.data)[1] * value / 100, ((byte[]) this.data)[2]);
					} else {
						// Longer arrays draw a quarter-width marker that slides across; with width
						// 80 and value 100, x = 60 - 40 = 20, so it ends at the frame's right
						// edge, then the value advances by data[3] and wraps modulo 101, e.g. 105
						// becomes 4.
						int width = ((byte[]) this.data)[1] >> 2;
						g.fillRect((((byte[]) this.data)[1] - width) * value / 100 - (((byte[]) this.data)[1] >> 1), yOffset, width, ((byte[]) this.data)[2]);
						value += ((byte[]) this.data)[3];
						((byte[]) this.data)[0] = (byte) (value % 101);
					}
					g.setColor(0xbbbbff);
					g.drawRect(-(((byte[]) this.data)[1] >> 1), yOffset, ((byte[]) this.data)[1], ((byte[]) this.data)[2]);
					break;
				case 6:
					((Sprite)data).draw(0, yOffset);
					break;
				case 8:
					int translate = yOffset;
					int height = Fonts.getFontHeight(font) + 2;
					// Each string advances by the font height plus 2, the same step getHeight
					// uses.
					for (int i = 0; i < ((String[]) this.data).length; ++i) {
						Fonts.drawText(font, ((String[]) this.data)[i], 0, translate, anchor);
						translate += height;
					}
					break;
				case 9:
					String[] texts = (String[]) this.data;
					Fonts.drawText(font, texts[0], 0, yOffset, Graphics.TOP | Graphics.HCENTER);
					// The left text is indented by the width of two spaces in font 2, while the
					// third text is right-aligned at x = index.
					Fonts.drawText(font, texts[1], 0 + Fonts.getTextWidth(2, "  "), yOffset, Graphics.TOP | Graphics.LEFT);
					Fonts.drawText(font, texts[2], 0 + this.index, yOffset, Graphics.TOP | Graphics.RIGHT);
					break;
			}
			// a nested item has already moved the graphics origin itself
			if (type == 0 && (this.data instanceof UiItem || this.data instanceof UiItem[])) {
				return;
			}
		}
		if (stringIds != null) {
			switch(type) {
				case 1:
					Fonts.drawText(font, MainCanvas.strings[stringIds[0]], 0, yOffset, anchor);
					break;
				case 8:
					int translate = 0;
					int height = Fonts.getFontHeight(font) + 2;
					for (int i = 0; i < this.stringIds.length; ++i) {
						Fonts.drawText(font, MainCanvas.strings[this.stringIds[i]], 0, yOffset + translate, anchor);
						translate += height;
					}
					break;
				case 0:
					if (MainCanvas.strings != null) {
						// The index is used only when there are several ids and it is in range;
						// with one id and index 3 the first id is shown.
						int current = stringIds.length > 1 && index < stringIds.length ? index : 0;
						String text = MainCanvas.strings[stringIds[current]];
						// parent must be set here; the clip keeps a viewWidth-wide window centred
						// on x = 0, and the text starts at its left edge plus scrollPos.
						if (this == parent.selectedItem && scrollDir != 0) {
							GMIDlet.graphics.setClip(-viewWidth / 2, 0, viewWidth, MainCanvas.instance.getHeight());
							Fonts.drawText(font, text, 0 - viewWidth / 2 + scrollPos, yOffset, Graphics.TOP | Graphics.LEFT);
							// move the text back and forth between both ends of the clip
							UiItem item = this;
							if (scrollDir != 0) {
								if (item.scrollDir == -1) {
									// With view 100 and text 130, scrollPos falls until -31 passes
									// the -30 limit, then climbs until it passes 0, so it swings
									// between -31 and 1.
									if (item.scrollPos < (item.viewWidth - item.textWidth)) {
										item.scrollDir = 1;
									}
								} else {
									if (item.scrollPos > 0) {
										item.scrollDir = -1;
									}
								}
								item.scrollPos += item.scrollDir;
							}
						} else {
							Fonts.drawText(font, text, 0, yOffset, anchor);
						}
					}
					break;
			}
		}
		// Lines already moved the origin by translation, so subtracting it keeps the total advance
		// at yOffset plus getHeight(). With no lines, translation is topPadding, so the padding
		// is left out of the advance.
		g.translate(0, yOffset + getHeight() - translation);
	}

	public final int getIndex() {
		return index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Only types 0, 3 and 8 can take the selection.
	 */
	public final boolean isSelectable() {
		return (type == 3 || type == 0 || type == 8);
	}

	/**
	 * Adds topPadding to the content height, except that an Image in type 0 or 4 returns just the
	 * image height; unknown types give topPadding alone.
	 */
	public final int getHeight() {
		int height = topPadding;
		if (data == null) {
			if (stringIds != null) {
				switch (type) {
				case 0:
					return height + Fonts.getFontHeight(font);
				case 1:
					return height + Fonts.getFontHeight(font);
				case 8:
					return height + stringIds.length * (Fonts.getFontHeight(font) + 2);
				}
			}
		} else {
			switch(type) {
			case 0:
				if (data instanceof UiItem) {
					return height + ((UiItem) data).getHeight();
				} else if (data instanceof UiItem[]) {
					return height + ((UiItem[]) data)[index].getHeight();
				} else if (data instanceof Image) {
					return ((Image) data).getHeight();
				}
			// Type 0 data that is not a nested item or Image falls through to here and counts as
			// one font line.
			case 1:
			case 9:
				if (data instanceof UiItem) {
					return height + ((UiItem) data).getHeight();
				} else if (data instanceof UiItem[]) {
					return height + ((UiItem[]) data)[index].getHeight();
				}

				return height + Fonts.getFontHeight(font);
			case 4:
				if (data instanceof byte[]) {
					if (((byte[]) this.data).length == 2) {
						return height + GMIDlet.getImageHeight(((byte[]) data)[0]);
					} else {
						// The longer array form divides the stored image height by data[2], so
						// data[2] must not be zero.
						return height + GMIDlet.getImageHeight(((byte[]) this.data)[0]) / ((byte[]) this.data)[2];
					}
				} else if (data instanceof Image) {
					return ((Image) data).getHeight();
				}

				return height + ((byte[]) data)[2];
			case 5:
				return height + ((byte[]) data)[2];
			case 6:
				return height + ((Sprite)data).getOffsetY() + ((Sprite)data).getFrameHeight();
			case 8:
				return height + ((String[]) data).length * (Fonts.getFontHeight(font) + 2);
			}
		}

		return height;
	}

	/**
	 * Unlike paint, this reads stringIds[index] without clamping, so index must be a valid id
	 * position.
	 */
	public final void initScroll(int width) {
		scrollDir = 0;
		String text = null;
		if (stringIds != null) {
			text = MainCanvas.strings[stringIds[index]];
		}
		if (text != null) {
			viewWidth = width;
			textWidth = Fonts.getTextWidth(font, text);
			if (textWidth > viewWidth) {
				scrollDir = -1;
			}
		}
	}
}
