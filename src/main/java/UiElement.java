/*
 * UiElement is one item in a vertical stack of UI items. paint draws the item at the current
 * graphics origin, then translates the Graphics down by the item's height so the next item lands
 * below it. kind chooses how value is drawn: text, a selected array entry, nested elements,
 * images, tiles, a gauge, a three-label row, a line list or a Game. When value is null, ids index
 * into GameCanvas.strings instead. contentHeight gives the height used for that final translation,
 * and measure sets up the horizontal marquee that paint advances on each call for the focused text
 * item.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiElement {
    public int kind;
    public int[] ids;
    public Object value;
    /**
     * Vertical offset of the content inside the element; every draw call and the final translate
     * add it.
     */
    public int top = 1;
    public int font;
    public int textIndex = -1;
    public int headerHeight;
    public String[] lines;
    public Game owner;
    public int textWidth;
    public int index;
    /**
     * Marquee offset added to the text's x; paint changes it by scrollDir on each call while
     * scrolling is active.
     */
    public int scrollPos;
    /**
     * -1 scrolls left, 1 scrolls right, 0 draws the text static; measure sets -1 only when the
     * text is wider than clipWidth.
     */
    public int scrollDir;
    public int clipWidth;
    public int action;

    public UiElement(int kind, int[] ids, Object value) {
        this.kind = kind;
        this.ids = ids;
        this.value = value;
        initKind(kind);
    }

    /**
     * The kind argument is not used: this always builds a kind-9 three-label row. index stores
     * xpos minus one as the x of the right-anchored third label, so xpos 100 gives a right edge at
     * 99.
     */
    public UiElement(int kind, String item1, String item2, String item3, int xpos) {
        this.kind = 9;
        String[] s = {item1, item2, item3};
        this.value = s;
        this.ids = null;
        this.index = xpos;
        this.index -= 1;
    }
    /**
     * A negative id leaves ids null, so the element can only render through value.
     */
    public UiElement(int kind, int id, Object value) {
        this.kind = kind;
        if (id >= 0) {
            ids = new int[1];
            ids[0] = id;
        }
        this.value = value;
        initKind(kind);
    }

    /**
     * kind keeps its default 0 and value stays null, so paint draws string ids[0] through the
     * fallback path in font 0.
     */
    public UiElement(int kind, int id, int gap) {
        if (id >= 0) {
            ids = new int[1];
            ids[0] = id;
        }
        initKind(0);
    }

    private void initKind(int kind) {
        switch (kind) {
            case 0:
            case 8:
                font = 0;
                break;
            // Prepares the Game and sets its translate flag, then falls through to default so kind
            // 6 also uses font 2.
            case 6:
                ((Game) value).prepare();
                ((Game) value).translate = true;
            default:
                font = 2;
                break;
        }
    }



    /** Paint this UI element at the current graphics translation, using the passed alignment anchor. */
    public void paint(Graphics g, int anchor) {
        // h holds the height of the header lines so the final translate can subtract it. The net
        // move is top + contentHeight(). When no header is drawn, the net move is headerHeight less
        // than that.
        int h = headerHeight;
        // Header lines draw only when textIndex names a loaded string, so textIndex must be set
        // before lines are used.
        if ((lines != null) && (GameCanvas.strings != null) && (GameCanvas.strings[textIndex] != null)) {
            h = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    // Each non-null header line is drawn one pixel below top plus the lines before
                    // it; null entries are skipped and add no height.
                    Game.drawString(2, lines[i], 0, top + h + 1, anchor);
                    h += Game.getFontHeight(2);
                }
            }
            g.translate(0, h);
        }

        // draw Object type
        if (value != null) {
            switch (kind) {
                case 0:					// TYPE_TEXT
                    if (value instanceof String) {
                        Game.drawString(font, (String) value, 0, top, anchor);
                    } else if (value instanceof String[]) {
                        // index selects which entry is shown, so the same element can cycle
                        // through options; it must stay within the array.
                        Game.drawString(font, ((String[]) value)[index], 0, top, anchor);
                    } else if (value instanceof UiElement) {
                        ((UiElement) value).paint(g, anchor);
                    } else if (value instanceof Image) {
                        GMIDlet.drawImage((Image) value, 0, top, anchor);
                    } else if (value instanceof UiElement[]) {
                        ((UiElement[]) value)[index].paint(g, anchor);
                    } else if (value instanceof int[]) {
                        // An int array shows its index-th entry as a decimal number.
                        Game.drawString(font, ("" + ((int[]) value)[index]), 0, top, anchor);
                    }
                    break;

                case 1:
                    Game.drawString(font, (String) value, 0, top, anchor);
                    break;

                case 4:					// TYPE_GFX
                    if (value instanceof byte[]) {
                        if (((byte[]) value).length == 2) {
                            // A two-byte value is an image index plus a second byte passed to
                            // drawImageIndex.
                            GMIDlet.drawImageIndex(((byte[]) value)[0], 0, top, ((byte[]) value)[1]);
                        } else {
                            int skip = 0;
                            if (ids != null) skip = ids[0];
                            // Otherwise byte 0 picks an entry of GMIDlet.images and bytes 1 to 4
                            // go to drawTile. ids[0], when present, shifts the tile left by that
                            // many pixels.
                            GMIDlet.drawTile(GMIDlet.images[((byte[]) value)[0]], -skip, top, ((byte[]) value)[1], ((byte[]) value)[2], ((byte[]) value)[3], ((byte[]) value)[4]);
                        }
                    } else if (value instanceof Image) GMIDlet.drawImage((Image) value, 0, top, anchor);
                    break;

                case 5:					// TYPE_GAUGE
                    g.setColor(0xe0e0e0);
                    // Bytes are signed, so the gauge width and height can be at most 127.
                    byte percent = ((byte[]) value)[0];
                    if (((byte[]) value).length == 3) {
                        // determinate gauge: (percent, width, height)
                        g.fillRect(-(((byte[]) value)[1] >> 1), top, ((((byte[]) value)[1] * (Math.min(percent, 100))) / 100), ((byte[]) value)[2]);
                    } else {
                        // indeterminate gauge: (percent, width, height, step)
                        int sx = ((byte[]) value)[1] >> 2;
                        // A block a quarter of the width wide slides across the track. With width
                        // 80 and percent 50, sx is 20 and x is 60*50/100-40 = -10.
                        g.fillRect(((((byte[]) value)[1] - sx) * percent) / 100 - (((byte[]) value)[1] >> 1), top, sx, ((byte[]) value)[2]);
                        // Writing the advanced position back into value animates the gauge on each
                        // paint. The modulo wraps it, so 100 plus step 10 gives 9.
                        int next = percent + ((byte[]) value)[3];
                        ((byte[]) value)[0] = (byte) (next % 101);
                    }

                    // draw the frame
                    g.setColor(0xbbbbff);
                    g.drawRect(-(((byte[]) value)[1] >> 1), top, ((byte[]) value)[1], ((byte[]) value)[2]);
                    break;
                case 6:
                    ((Game) value).setFrameIndex(0, top);
                    break;
                case 9:
                    // three labels: centred, left-anchored after a gap, right-anchored at index
                    String[] info = (String[]) value;
                    Game.drawString(font, info[0], 0, top, Graphics.HCENTER | Graphics.TOP);
                    // The second label starts two spaces (measured in font 2) right of the origin.
                    Game.drawString(font, info[1], 0 + Game.measureString(2, "  "), top, Graphics.TOP | Graphics.LEFT);
                    Game.drawString(font, info[2], 0 + this.index, top, Graphics.RIGHT | Graphics.TOP);
                    break;


                case 8: {
                    int currentY = top;
                    // The per-line step of font height plus 2 must match contentHeight's case 8,
                    // or the next element would overlap or leave a gap.
                    int lineh = Game.getFontHeight(font) + 2;
                    for (int i = 0; i < ((String[]) value).length; i++) {
                        Game.drawString(font, ((String[]) value)[i], 0, currentY, anchor);
                        currentY += lineh;
                    }
                }
                break;
            }

            // A nested element already translated the Graphics in its own paint, so returning here
            // stops the move from happening twice.
            if ((kind == 0) && ((value instanceof UiElement) || (value instanceof UiElement[]))) {
                return;
            }
        }


        // Запасной рендер для элементов с ids
        if (value == null && this.ids != null) {
            // Fallback rendering for elements that carry string ids instead of a value.
            switch (kind) {
                case 0:
                    if (GameCanvas.strings != null) {
                        int tidx = 0;
                        // index is used only when there are several ids and it is in range;
                        // otherwise the first id is shown.
                        if ((ids.length > 1) && (index < ids.length)) tidx = index;
                        String txt = GameCanvas.strings[ids[tidx]];
                        // Marquee: the text is clipped to a clipWidth-wide window centred on the
                        // origin. With clipWidth 100 and textWidth 130, scrollPos runs from 0 down
                        // to -31, turns, climbs to 1, then turns again.
                        if (this == owner.focus && this.scrollDir != 0) {
                            GMIDlet.graphics.setClip(-this.clipWidth / 2, 0, this.clipWidth, ((Displayable) GameCanvas.canvas).getHeight());
                            Game.drawString(font, txt, 0 - this.clipWidth / 2 + this.scrollPos, top, Graphics.TOP | Graphics.LEFT);
                            UiElement f = this;
                            if (f.scrollDir != 0) {
                                if (f.scrollDir == -1) {
                                    if (f.scrollPos < f.clipWidth - f.textWidth) f.scrollDir = 1;
                                } else {
                                    if (f.scrollPos > 0) f.scrollDir = -1;
                                }
                                f.scrollPos += f.scrollDir;
                            }
                        } else {
                            Game.drawString(font, txt, 0, top, anchor);
                        }
                    }
                    break;
                case 1:
                    Game.drawString(font, GameCanvas.strings[ids[0]], 0, top, anchor);
                    break;
                case 8:
                    int offset = 0;
                    int cellh = Game.getFontHeight(font) + 2;
                    for (int i = 0; i < ids.length; i++) {
                        // Each id is one line, spaced by font height plus 2, the same step
                        // contentHeight's case 8 uses.
                        Game.drawString(font, GameCanvas.strings[ids[i]], 0, top + offset, anchor);
                        offset += cellh;
                    }
                    break;
            }

        }

        // Net downward move is top plus contentHeight, less the h already translated for the
        // header.
        g.translate(0, top + contentHeight() - h);
    }

    /**
     * Only kinds 0, 3 and 8 can take focus; every other kind is skipped.
     */
    public boolean isFocusable() {
        if ((this.kind == 3) ||
                (this.kind == 0) ||
                (this.kind == 8)) {
            return true;
        } else {
            return false;
        }
    }

    public int contentHeight() {
        // Mirrors paint's branches so the final translate matches what was drawn. The Image
        // branches return the bare image height without headerHeight.
        int height = headerHeight;
        if (value != null) {
            switch (kind) {
                case 0:
                    if (value instanceof UiElement) {
                        return height + ((UiElement) value).contentHeight();
                    } else if (value instanceof UiElement[]) {
                        return height + ((UiElement[]) value)[index].contentHeight();
                    } else if (value instanceof Image) {
                        return ((Image) value).getHeight();
                    } else height += Game.getFontHeight(font);
                    break;

                case 6:
                    // A Game's height is its vertical offset plus its frame height.
                    return height + ((Game) value).getOffsetY() + ((Game) value).getFrameHeight();
                case 1:
                case 9:
                    if (value instanceof UiElement) {
                        return height + ((UiElement) value).contentHeight();
                    } else if (value instanceof UiElement[]) {
                        return height + ((UiElement[]) value)[index].contentHeight();
                    } else height += Game.getFontHeight(font);
                    break;
                case 4:					// TYPE_GFX
                    if (value instanceof byte[]) {
                        if (((byte[]) value).length == 2) return height + GMIDlet.getImageHeight(((byte[]) value)[0]);
                        // A tile's height is the image height divided by byte 2, so 96 over 4
                        // gives 24; byte 2 must be nonzero.
                        return height + (GMIDlet.getImageHeight(((byte[]) value)[0]) / ((byte[]) value)[2]);
                    } else if (value instanceof Image) return ((Image) value).getHeight();
                    else height += ((byte[]) value)[2];
                    break;
                case 5:
                    return height + ((byte[]) value)[2];
                case 8:
                    return height + (((String[]) value).length * (Game.getFontHeight(font) + 2));
            }
        } else if (ids != null) {
            switch (kind) {
                case 0:
                    height += Game.getFontHeight(font);
                    break;

                case 1:
                    height += Game.getFontHeight(font);
                    break;
                case 8:
                    // Must use the same font height plus 2 step that paint uses when drawing ids
                    // as lines.
                    return height + (ids.length * (Game.getFontHeight(font) + 2));
            }
        }
        return height;
    }

    /**
     * Call with the available width before painting a focused element. It requires ids to be
     * non-null with index inside it, and it reads strings[ids[index]] even for single-id elements.
     */
    public void measure(int width) {
        scrollDir = 0;
        String s = null;
        if (ids != null) {
            s = GameCanvas.strings[ids[index]];
        }
        if (s != null) {
            clipWidth = width;
            textWidth = Game.measureString(font, s);
            if (textWidth > clipWidth) {
                scrollDir = -1;
            }
        }
    }

    public void setIndex(int idx) {
        index = idx;
    }
}
