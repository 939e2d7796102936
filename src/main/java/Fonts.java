/*
 * Loads a table of fonts and colours from the "/font" resource once, then draws and measures text
 * by font index. loadFonts must run before the other methods, because they index the arrays that
 * parseFonts fills. Each record pairs a packed RGB colour with the face, style and size bytes
 * passed to Font.getFont. drawText draws through GMIDlet's shared static Graphics.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

public final class Fonts {
    /**
     * Number of records read; fonts and fontColors both have this length.
     */
    private static int fontCount;
    private static Font[] fonts;
    private static int[] fontColors;
    private static String resourcePath = "/font";

    /**
     * Works only while fonts is still null, so a second call does nothing. If reading throws an
     * Exception, the stream is closed and the method returns quietly. Any other throwable also
     * closes the stream but is passed on.
     */
    protected static void loadFonts(Class owner) {
        if ((fonts == null ? 1 : 0) != 0) {
            InputStream resourceAsStream = owner.getResourceAsStream(resourcePath);
            try {
                parseFonts(new DataInputStream(resourceAsStream));
            } catch (Exception e) {
                try {
                    resourceAsStream.close();
                } catch (Exception e1) {}
                return;
            } catch (Throwable e) {
                try {
                    resourceAsStream.close();
                } catch (Exception e1) {}
                throw e;
            }
            try {
                resourceAsStream.close();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Layout is a short record count, then for each font an int colour followed by face, style and
     * size bytes.
     */
    private static void parseFonts(DataInputStream stream) {
        try {
            fonts = new Font[fontCount = stream.readShort()];
            fontColors = new int[fontCount];
            for (int i = 0; i < fontCount; i++) {
                fontColors[i] = stream.readInt();
                fonts[i] = Font.getFont(stream.readByte(), stream.readByte(), stream.readByte());
            }
        } catch (Throwable t) {
            // An IOException leaves through rethrow without being declared, and loadFonts then
            // catches it as an Exception.
            throw rethrow(t);
        }
    }

    public static void drawText(int index, String text, int x, int y, int anchor) {
        int clipX = GMIDlet.graphics.getClipX();
        int clipY = GMIDlet.graphics.getClipY();
        int clipWidth = GMIDlet.graphics.getClipWidth();
        int clipHeight = GMIDlet.graphics.getClipHeight();
        int color = fontColors[index];
        GMIDlet.graphics.setFont(fonts[index]);
        // Fonts 0 and 1 get a drop shadow: each colour channel is halved and the text is drawn one
        // pixel down and right, under the main text. For 0xFF8040 the shadow is 0x7F4020.
        if (index < 2) {
            GMIDlet.graphics.setColor((((color >> 16) & 255) >> 1 << 16) | (((color >> 8) & 255) >> 1 << 8) | ((color & 255) >> 1));
            GMIDlet.graphics.drawString(text, x + 1, y + 1, anchor);
        }
        GMIDlet.graphics.setColor(color);
        GMIDlet.graphics.drawString(text, x, y, anchor);
        // Puts back the clip saved on entry.
        GMIDlet.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static int getTextWidth(int index, String text) {
        return fonts[index].stringWidth(text);
    }

    public static int getFontHeight(int index) {
        return fonts[index].getHeight();
    }

    public static int getCharWidth(int index, char ch) {
        return fonts[index].charWidth(ch);
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
