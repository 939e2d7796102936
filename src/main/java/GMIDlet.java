/*
 * Serves as the MIDlet entry point and owns the display, the game canvas and a shared static image
 * table. Its static helpers read images and strings from data streams and draw images. The static
 * graphics field is used by every drawing helper here and in Fonts, so it has to be set before
 * they run. The image readers take a short length followed by encoded bytes for Image.createImage,
 * and sleep 50 ms after each decode. quit and destroyApp both set the canvas's runState to -1.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GMIDlet extends MIDlet {
    private static Display display;
    public static GMIDlet instance;
    private static MainCanvas screen;
    static Graphics graphics;
    public static Image[] images;
    static {
        System.currentTimeMillis();
    }

    public GMIDlet() {
        instance = this;
    }


    protected final void startApp() {
        // startApp can run again after pauseApp. This guard makes sure the canvas and its loop are
        // created only once.
        // startLoop alone makes the canvas current. Back from pauseApp, it is shown again.
        if (display == null) {
            display = Display.getDisplay(this);
            screen = new GameScreen(this);
            screen.startLoop();
        } else {
            screen.showNotify();
        }
    }

    /**
     * screen may still be null if a pause arrives before startApp has built it.
     */
    protected final void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        screen.runState = -1;
    }

    public static void quit() {
        screen.runState = -1;
    }

    /**
     * Has to run before the index-based image helpers below, since they all read images.
     */
    public static final void allocateImages(int count) {
        images = new Image[count];
    }

    public static final int getImageWidth(int index) {
        // An empty slot reports a size of 0 instead of throwing.
        if (images[index] == null) return 0;
        return images[index].getWidth();
    }

    public static final int getImageHeight(int index) {
        if (images[index] == null) return 0;
        return images[index].getHeight();
    }

    /**
     * Reads one image record: a flag byte, a short data length and the data. When flag bit 2 is
     * set, a short frame count follows, then frameCount-1 variable-length entries that are
     * skipped. A zero length returns right after the two header fields and leaves both arrays
     * untouched. The image is decoded only into an empty slot, but its bytes are consumed either
     * way.
     */
    public static final void loadImageFrame(DataInputStream stream, Image[] images, byte[] imageRefs, int index, int extra, boolean keep) {
        try {
            Image image = null;
            
            byte flags = stream.readByte();
            
            int dataSize = stream.readShort();
            
            int isSingle = 0;
            if ((flags & 2) == 0) {
                isSingle = 1;
            }
            
            if (dataSize == 0) {
                return;
            }

            byte[] imageData = new byte[dataSize];
            stream.readFully(imageData);

            int frameCount = 1;
            if (isSingle == 0) {
                frameCount = stream.readShort();
            }
            int i = 0;

            if (images[index] == null) {
                image = Image.createImage(imageData, 0, imageData.length);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {}
                images[index] = image;
            }
            
            // Each skipped entry starts with a count byte, and a 0 there means a short count
            // follows. The entry holds count*3 bytes, so a byte 4 skips 12 bytes, and a 0 followed
            // by a short 300 skips 900.
            while (++i < frameCount) {
                int sz = stream.readByte() & 255;
                if (sz == 0) sz = stream.readShort();
                stream.skipBytes(sz * 3);
            }
            
            // The frame count goes in the low bits, and flag bit 4 adds 0x80. Sprite reads the low
            // seven bits as the number of consecutive cached slots tied to this image.
            imageRefs[index] = (byte)frameCount;
            imageRefs[index] |= 0x100;
            
            if ((flags & 4) != 0) {
                imageRefs[index] |= 0x80;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads an optional flag byte, then a short length and the image bytes. With index >= 0 the
     * slot is cleared first and refilled only for a positive length, so a zero-length record
     * leaves it null. A negative index just returns the image. The result is null when the length
     * is not positive.
     */
    public static final Image readImage(DataInputStream stream, int index, boolean hasFlagByte) {
        try {
            Image image = null;
            if (index >= 0) {
                images[index] = null;
            }
            if (hasFlagByte) {
                stream.readByte();
            }
            int size;
            if ((size = stream.readShort()) > 0) {
                byte[] data = new byte[size];
                stream.readFully(data, 0, size);
                image = Image.createImage(data, 0, size);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {}
                if (index >= 0) {
                    images[index] = image;
                }
            }
            return image;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawStoredImage(int index, int x, int y, int anchor) {
        graphics.drawImage(images[index], x, y, anchor);
    }

    /**
     * Draws cell (col,row) of an image split into cols by rows equal cells. The clip is set to one
     * cell at (x,y) and the image is shifted so that cell lands there. A 64x32 image with 4 cols,
     * 2 rows, col 1 and row 1 has 16x16 cells and is drawn from (x-16,y-16). The clip is then
     * reset to the full layout size, not to the earlier clip.
     */
    public static final void drawImageCell(Image image, int x, int y, int cols, int rows, int col, int row) {
        int cellW = image.getWidth() / cols;
        int cellH = image.getHeight() / rows;
        graphics.setClip(x, y, cellW, cellH);
        graphics.drawImage(image, (x - (col * cellW)), (y - (row * cellH)), Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, GameScreen.layoutWidth, GameScreen.layoutHeight);
    }

    /**
     * clipRect intersects with the current clip. Shifting the image left by srcX shows a
     * horizontal window of it; srcY is not used. The earlier clip is restored afterwards.
     */
    public static final void drawStoredImageClipped(int index, int x, int y, int srcX, int srcY, int w, int h) {
        Image image = images[index];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, w, h);
        graphics.drawImage(image, (x - srcX), y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Reads a short count, then that many strings through readUTF. A count of 0 gives an empty
     * array.
     */
    public static final String[] readStringArray(DataInputStream stream) {
        try {
            String[] strings = new String[stream.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = stream.readUTF();
            }
            return strings;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
