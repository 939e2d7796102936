/*
 * Animates sprites built from frames, where each frame lists parts that point into a shared table
 * of source rectangles on cached images. Static tables hold the image cache, per-image usage
 * counts and the prototype sprites. Instances share a prototype's frames and animation arrays by
 * reference. loadFrameData needs allocateTables first, and copyFrom needs allocateSprites. retain
 * and release count how often images are used, unloadUnused drops unused images and loads needed
 * ones from "/sx", update advances animation and motion each tick, and draw renders the current
 * frame's parts.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;

public class Sprite {
    /**
     * Indexed by image id plus palette offset and filled by GMIDlet.loadImageFrame.
     */
    private static Image[] cachedImages;
    /**
     * Per image id; the low seven bits hold the count stored by loadImageFrame. draw uses it as
     * the palette limit and unloadUnused as the number of slots to clear.
     */
    private static byte[] imageRefs;
    /**
     * Set for each image id that loadFrameData finds in frameData.
     */
    private static boolean[] imageLoaded;
    /**
     * Per image id, the number of frame parts in retained prototypes that use that image.
     */
    private static int[] imageUsage;
    /**
     * For each sequence, [0] is the repeat count (0 or less loops forever), [1] the step mode, [2]
     * the end flags and [3] Short.MAX_VALUE, with steps starting at index 6.
     */
    protected short[][] animations;
    private short[] currentAnimation;
    /**
     * Index of the next step in currentAnimation. 6 is the first step and anim.length marks one
     * finished pass. update skips the animation unless this is positive.
     */
    private int animPosition;
    /**
     * Ticks left in the current step; update reads the next step once it falls to -1.
     */
    private int frameTimer;
    private int animStep;
    private int frameIndex;
    /**
     * A value from 0 to 3: 1 or 3 come from positive or negative x velocity, 2 or 0 from positive
     * or negative y velocity.
     */
    private int direction;
    /**
     * At -1, resolveDirection picks the direction; any other value is used as the direction.
     */
    protected int forcedDirection = -1;
    public int x;
    public int y;
    private int velocityX;
    private int velocityY;
    private int accelX;
    private int accelY;
    private int maxSpeed = 200;
    private int gravity = 5;
    private int lifetime = -1;
    private int age = 0;
    public boolean visible = true;
    protected short anchorX;
    protected short anchorY;
    private int frameRate = 100;
    /**
     * Screen y at which draw crops the bottom of parts.
     */
    private int clipBottom = 512;
    private boolean active = false;
    public int spriteIndex;
    /**
     * Each frame: byte 0 holds the frame type in its low two bits, bytes 1 to 4 hold the box read
     * by the offset and size getters, then each 4-byte part is dx, dy and a two-byte frameData
     * index.
     */
    private byte[][] frames;
    public int paletteIndex;
    private boolean flipped = false;
    public int currentSequence = -1;
    private int refCount = 0;
    private long partMask = -1;
    private boolean reverseBits = true;
    /**
     * Five bytes per entry: source x, source y, width, height and image id.
     */
    private static byte[] frameData;
    public static Sprite[] sprites;
    /**
     * Per prototype, 0 or 1, recording whether retain has counted its images.
     */
    private static int[] spriteRefs;
    /**
     * Contents of "/sx", read once by unloadUnused.
     */
    private static byte[] packedData;

    /**
     * Reads a short total entry count, then groups. Each group has a short entry count and one
     * image id byte that all its entries share, and each entry is 4 bytes. The id is appended as
     * the fifth byte, so a group of 2 entries with id 7 writes 10 bytes and marks image 7 as
     * loaded.
     */
    public static void loadFrameData(DataInputStream stream) throws IOException {
        frameData = new byte[stream.readShort() * 5];
        int offset = 0;
        int groupCount = stream.readShort();
        for (int i = groupCount; i > 0; --i) {
            int entries = stream.readShort();
            byte header = stream.readByte();
            for (int j = entries; j > 0; --j) {
                stream.readFully(frameData, offset, 4);
                offset += 4;
                frameData[offset++] = header;
                imageLoaded[header & 255] = true;
            }
        }
    }

    public static void allocateTables(int count) {
        cachedImages = new Image[count];
        imageLoaded = new boolean[count];
        imageUsage = new int[count];
        imageRefs = new byte[count];
    }

    public Sprite() {
    }

    public Sprite(Sprite other) {
        copyFrom(other);
    }

    /**
     * Reads a prototype index and copies that prototype. It then applies overrides: a short count,
     * then for each one an id byte and its value. Id 12 reads an int and discards it, and
     * frameRate is kept in hundreds, so a byte 3 gives 300.
     */
    public void readProperties(DataInputStream stream) throws IOException {
        spriteIndex = stream.readByte() & 255;
        copyFrom(sprites[spriteIndex]);
        paletteIndex = 0;
        short propCount = stream.readShort();
        while (--propCount >= 0) {
            byte propId = stream.readByte();
            switch (propId) {
                case 0:
                    lifetime = stream.readShort();
                    break;
                case 1:
                    anchorX = stream.readShort();
                    break;
                case 2:
                    anchorY = stream.readShort();
                    break;
                case 3:
                    accelX = stream.readByte();
                    break;
                case 4:
                    accelY = stream.readByte();
                    break;
                case 5:
                    visible = stream.readBoolean();
                    break;
                case 6:
                    x = stream.readShort();
                    break;
                case 7:
                    y = stream.readShort();
                    break;
                case 8:
                    maxSpeed = stream.readByte();
                    break;
                case 9:
                    frameRate = stream.readByte() * 100;
                    break;
                case 10:
                    gravity = stream.readByte();
                    break;
                case 11:
                    paletteIndex = stream.readByte();
                    break;
                case 12:
                    stream.readInt();
                    break;
                case 13:
                    currentSequence = stream.readByte();
                    break;
                case 14:
                    // Any nonzero byte forces direction 3, and zero forces 1.
                    forcedDirection = (stream.readByte() != 0) ? 3 : 1;
                    break;
            }
        }
    }

    /**
     * Skips two shorts and a long, then reads the frames: a part count n gives a frame of 5 + 4n
     * bytes. Each animation header is a short step count, then mode, repeat and flag bytes. Steps
     * take 2 shorts each in mode 4 and 4 shorts otherwise, so 3 steps in mode 0 give 6 + 12 = 18
     * shorts.
     */
    public final void readFrames(DataInputStream stream) throws IOException {
        stream.readShort();
        stream.readShort();
        stream.readLong();
        short totalFrames = stream.readShort();
        frames = new byte[totalFrames][];
        for (int i = 0; i < totalFrames; i++) {
            byte[] frame = new byte[5 + (stream.readShort() << 2)];
            stream.readFully(frame);
            frames[i] = frame;
        }
        animations = new short[stream.readShort()][];
        for (int i = 0; i < animations.length; i++) {
            short numSteps = stream.readShort();
            byte animFlags = stream.readByte();
            short[] anim = new short[6 + ((animFlags == 4) ? 2 : 4) * numSteps];
            anim[1] = animFlags;
            anim[0] = stream.readByte();
            anim[2] = stream.readByte();
            for (int j = 6; j < anim.length; j++) {
                anim[j] = stream.readShort();
            }
            anim[3] = Short.MAX_VALUE;
            animations[i] = anim;
        }
    }

    /**
     * update and draw do nothing until this sets active, and age starts again for the lifetime
     * check.
     */
    public final void start() {
        active = true;
        age = 0;
    }

    /**
     * Draws the current frame's parts relative to (cx+x, cy+y) and always returns false. The
     * resolved direction and the frame type choose a DirectGraphics manipulation. Mirrored cases
     * also mirror each part's offset and source rectangle, so the part is cut from the flipped
     * image.
     */
    public final boolean draw(int cx, int cy) {
        if (!active || !visible) return false;
        int ax = cx + x;
        int ay = cy + y;
        direction = resolveDirection();
        int manipulation = 0;
        byte[] currentFrame;
        final int transform = (currentFrame = frames[frameIndex])[0] & 3;
        switch (direction) {
            case 1: {
                if (transform == 4) {
                    manipulation = 270;
                }
                break;
            }
            case 3: {
                if (transform == 2) {
                    manipulation = DirectGraphics.FLIP_HORIZONTAL;
                    break;
                }
                if (transform == 4) {
                    manipulation = 90;
                    break;
                }
                break;
            }
            case 2: {
                if (transform == 3) {
                    manipulation = DirectGraphics.FLIP_VERTICAL;
                    break;
                }
                if (transform == 4) {
                    manipulation = 180;
                    break;
                }
                break;
            }
        }
        // A partMask of -1 draws every part. Otherwise each part has one bit; with
        // reverseBits the first part takes the highest bit, so 3 parts use bits 2, 1 and 0.
        long bit = reverseBits ? (1L << ((currentFrame.length - 5 >> 2) - 1)) : 1L;
        int offset = 5;
        while (offset < currentFrame.length) {
            if (partMask != -1L && (partMask & bit) == 0L) {
                offset += 4;
                if (reverseBits) {
                    bit >>= 1;
                } else {
                    bit <<= 1;
                }
            } else {
                if (reverseBits) {
                    bit >>= 1;
                } else {
                    bit <<= 1;
                }
                int dx = currentFrame[offset++];
                int dy = currentFrame[offset++];
                // Part bytes 2 and 3 form a big-endian index into frameData; the five bytes there
                // give the source rectangle and the image id.
                int frameRef = (short)((currentFrame[offset++] & 255) << 8) | (currentFrame[offset++] & 255);
                int p = frameRef * 5;
                int srcX = frameData[p++] & 255;
                int srcY = frameData[p++] & 255;
                int srcW = frameData[p++];
                int srcH = frameData[p++];
                int imageId = frameData[p] & 255;
                short imageData = imageRefs[imageId];
                // The palette index picks one of the consecutive cached slots after imageId, and
                // values at or past the stored count fall back to the base slot. With a stored
                // count of 3 and paletteIndex 2, it draws cachedImages[imageId+2].
                int palIdx = this.paletteIndex < (imageData & 127) ? this.paletteIndex : 0;
                Image img = cachedImages[imageId + palIdx];
                if (transform == 2 || transform == 4 || transform == 8) {
                    switch (direction) {
                        case 3:
                            // Mirrors the offset across the anchor, so a part at dx 4 with width
                            // 10 lands at -14.
                            dx = -dx - srcW;
                            break;
                        case 2:
                            dy = -dy - srcH;
                            break;
                    }
                }
                int drawX = ax + dx;
                int drawY = ay + dy;
                // A part that reaches below clipBottom loses the overflow from its height, and one
                // that is wholly below ends with srcH <= 0 and is skipped. With drawY 500, srcH 20
                // and clipBottom 512, the overflow is 8 and 12 rows are drawn.
                int overflow = drawY + srcH - clipBottom;
                if (overflow > 0) {
                    srcH -= overflow;
                }
                if (srcH > 0) {
                    if (manipulation == DirectGraphics.FLIP_HORIZONTAL) {
                        // The flip mirrors the whole image, so the source x is mirrored too: in a
                        // 100-wide image, srcX 10 with width 20 becomes 70.
                        srcX = img.getWidth() - srcX - srcW;
                    } else if (manipulation == DirectGraphics.FLIP_VERTICAL) {
                        // mirrored with the part's full height, before the crop above
                        srcY = img.getHeight() - srcY - srcH - Math.max(overflow, 0);
                    }
                    // Clips to the part's rectangle and shifts the image so (srcX, srcY) lands at
                    // (drawX, drawY). The clip stays set to the last part drawn.
                    MainCanvas.graphics.setClip(drawX, drawY, srcW, srcH);
                    MainCanvas.directGraphics.drawImage(img, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT, manipulation);
                }
            }
        }
        flipped = false;
        return false;
    }

    /**
     * A forced direction wins and is stored. Otherwise frame type 2 follows the sign of velocityX
     * and type 3 the sign of velocityY. When that velocity is 0, the previous direction is kept if
     * it lies on the same axis; if not, it becomes 3 or 0. Type 4 follows the axis of the larger
     * speed, with ties going to y; if both are zero the previous direction stays.
     */
    private int resolveDirection() {
        if (forcedDirection >= 0) {
            return direction = forcedDirection;
        }
        int dir = this.direction;
        switch (frames[frameIndex][0] & 3) {
            case 2: {
                if (velocityX != 0) {
                    return velocityX >= 0 ? 1 : 3;
                }
                if (dir != 1 && dir != 3) {
                    dir = 3;
                }
                break;
            }
            case 3: {
                if (velocityY != 0) {
                    return velocityY >= 0 ? 2 : 0;
                }
                if (dir != 2 && dir != 0) {
                    dir = 0;
                }
                break;
            }
            case 4: {
                if (Math.abs(velocityY) < Math.abs(velocityX)) {
                    if (velocityX != 0) {
                        return velocityX >= 0 ? 1 : 3;
                    }
                    break;
                }
                if (velocityY != 0) {
                    return velocityY >= 0 ? 2 : 0;
                }
                break;
            }
        }
        return dir;
    }

    /**
     * Each call is one tick. While the step timer runs out, it reads the next step (duration,
     * optional dx and dy, frame) or, at the end of the sequence, counts one repeat. Mode 0 sets
     * velocity from the step, mode 1 adds to it, and other modes leave it alone. Position then
     * moves by velocity, and once age passes a positive lifetime the sprite is hidden and made
     * inactive.
     */
    public final void update() {
        if (!active) return;
        Sprite self = this;
        short[] anim = self.currentAnimation;
        if (anim != null && self.animPosition > 0) {
            // A timer of 0 falls to -1 at once, so zero-duration steps chain within one tick. A
            // step of duration 2 stays current for three ticks.
            while (--self.frameTimer == -1) {
                if (self.animPosition == anim.length) {
                    // Once anim[0] passes are done (when it is positive), the sequence ends. End
                    // flag 2 hides the sprite, 4 makes it inactive and 8 passes it to
                    // CardGame.hideCard.
                    if (++self.animStep >= anim[0] && anim[0] > 0) {
                        self.animPosition = 0;
                        self.currentAnimation = null;
                        self.currentSequence = -1;
                        if ((anim[2] & 2) > 0) {
                            self.visible = false;
                        }
                        if ((anim[2] & 4) > 0) {
                            self.active = false;
                        }
                        if ((anim[2] & 8) > 0) {
                            CardGame.hideCard(self);
                        }
                        break;
                    }
                    // Rewinds to the first step. Modes other than 2 and 3 reset the timer to 0, so
                    // the loop reads the first step again in this same tick.
                    self.animPosition = 6;
                    if (anim[1] != 2 && anim[1] != 3) {
                        self.frameTimer = 0;
                    }
                } else {
                    self.frameTimer = anim[self.animPosition++];
                    int dx = 0;
                    short dy = 0;
                    // Mode 4 steps hold only a duration and a frame.
                    if (anim[1] != 4) {
                        dx = anim[self.animPosition++];
                        dy = anim[self.animPosition++];
                    }
                    // Only mode flag 0x10 or mode 4 changes the frame.
                    if ((anim[1] & 0x10) > 0 || anim[1] == 4) {
                        self.frameIndex = anim[self.animPosition++];
                    } else {
                        // the step's frame short is there but not used
                        ++self.animPosition;
                    }
                    // For side-facing type 2 frames that face 3, the step's x movement is
                    // mirrored.
                    if ((self.frames[self.frameIndex][0] & 3) == 2 && self.resolveDirection() == 3) {
                        dx = -dx;
                    }
                    switch (anim[1] & 0xF) {
                        case 0:
                            self.velocityX = dx;
                            self.velocityY = dy;
                            break;
                        case 1:
                            self.velocityX += dx;
                            self.velocityY += dy;
                            break;
                    }
                }
            }
        }
        x += velocityX;
        y += velocityY;
        ++age;
        if (lifetime > 0 && age > lifetime) {
            this.visible = false;
            this.active = false;
        }
    }

    /**
     * Indices at or above the sequence count are ignored. Position 6 with a timer of 0 makes the
     * next update read the first step at once.
     */
    public final void setSequence(int sequence) {
        if (sequence >= animations.length) return;
        currentAnimation = animations[sequence];
        animPosition = 6;
        animStep = 0;
        frameTimer = 0;
        currentSequence = sequence;
    }

    /**
     * Setting the position to -1 makes update skip the animation block, while frameIndex and
     * velocity keep their values.
     */
    public final void stopSequence() {
        if (currentAnimation != null) {
            animPosition = -1;
            currentAnimation = null;
            currentSequence = -1;
        }
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Facing 3 mirrors the box, so this returns minus byte 3 and getFrameWidth returns minus byte
     * 1.
     */
    public final int getOffsetX() {
        if (frameIndex >= 0 && frameIndex < frames.length) {
            int dir = forcedDirection != -1 ? forcedDirection : direction;
            return (dir == 3) ? -frames[frameIndex][3] : frames[frameIndex][1];
        }
        return 0;
    }

    public final int getOffsetY() {
        if (frameIndex >= 0 && frameIndex < frames.length) {
            return frames[frameIndex][2];
        }
        return 0;
    }

    public final int getFrameWidth() {
        if (frameIndex >= 0 && frameIndex < frames.length) {
            int dir = forcedDirection != -1 ? forcedDirection : direction;
            return (dir == 3) ? -frames[frameIndex][1] : frames[frameIndex][3];
        }
        return 0;
    }

    public final int getFrameHeight() {
        if (frameIndex >= 0 && frameIndex < frames.length) {
            return frames[frameIndex][4];
        }
        return 0;
    }

    public static void allocateSprites(int count) {
        sprites = new Sprite[count];
        spriteRefs = new int[count];
    }

    /**
     * Shares the frames and animations arrays by reference and copies the motion and display
     * fields. Nothing beyond spriteIndex is copied when it is out of range. Each copy increments
     * the prototype's refCount and stores the new value here.
     */
    public final void copyFrom(Sprite other) {
        spriteIndex = other.spriteIndex;
        if (spriteIndex >= 0 && spriteIndex < sprites.length) {
            paletteIndex = other.paletteIndex;
            frames = other.frames;
            visible = other.visible;
            x = other.x;
            y = other.y;
            velocityX = other.velocityX;
            velocityY = other.velocityY;
            anchorX = other.anchorX;
            anchorY = other.anchorY;
            accelX = other.accelX;
            accelY = other.accelY;
            maxSpeed = other.maxSpeed;
            gravity = other.gravity;
            frameRate = other.frameRate;
            lifetime = other.lifetime;
            refCount = ++sprites[spriteIndex].refCount;
            animations = other.animations;
        }
    }

    /**
     * spriteRefs only moves between 0 and 1, so repeated retains count a prototype's parts once,
     * and release undoes that count.
     */
    public static void retain(int i) {
        if (spriteRefs[i] == 0) {
            spriteRefs[i]++;
            sprites[i].adjustUsage(1);
        }
    }

    public static void release(int i) {
        if (spriteRefs[i] > 0) {
            spriteRefs[i]--;
            sprites[i].adjustUsage(-1);
        }
    }

    /**
     * Walks every part of every frame, skips dx and dy, and adds delta to the usage of the image
     * that the part's frameData entry names. Each part counts on its own, so an image used by
     * three parts changes by 3*delta.
     */
    private void adjustUsage(int delta) {
        for (int f = 0; f < frames.length; f++) {
            byte[] frame;
            int j = 5;
            while (j < (frame = frames[f]).length) {
                j += 2;
                int packed = (short)((frame[j++] & 255) << 8) | (frame[j++] & 255);
                int imageRef = frameData[packed * 5 + 4] & 255;
                imageUsage[imageRef] += delta;
            }
        }
    }

    /**
     * First drops each loaded image that has no users, clearing its slot and the palette slots
     * after it. It then reads "/sx" once, and finally loads each referenced image that is in use
     * but missing. Read errors are swallowed, and the affected slot stays null.
     */
    public static void unloadUnused() {
        int count = imageUsage.length;
        for (int i = 0; i < count; i++) {
            if (imageLoaded[i] && imageUsage[i] == 0 && cachedImages[i] != null) {
                cachedImages[i] = null;
                // Clears slots i through i+refs-1, then zeroes the count so draw finds no palette
                // variants.
                int refs = imageRefs[i] & 127;
                imageRefs[i] = 0;
                for (int j = 0; j < refs; j++) {
                    cachedImages[i + j] = null;
                }
            }
        }
        Class cls = GMIDlet.instance.getClass();
        if (packedData == null) {
            try {
                DataInputStream idx = new DataInputStream(cls.getResourceAsStream("/sx"));
                packedData = new byte[idx.readInt()];
                if (packedData.length > 0) {
                    idx.readFully(packedData);
                }
                idx.close();
            } catch (Exception ex) {}
        }
        for (int i = 0; i < count; i++) {
            if (imageLoaded[i] && imageUsage[i] > 0 && cachedImages[i] == null) {
                try {
                    DataInputStream frame = openFrameStream(i);
                    GMIDlet.loadImageFrame(frame, cachedImages, imageRefs, i, 0, true);
                    frame.close();
                } catch (IOException ex) {}
            }
        }
    }

    /**
     * packedData starts with a short entry count and that many int lengths, and the images follow
     * that table. Image index starts at the table size plus the sum of the lengths before it. With
     * count 3 and lengths 100 and 40, index 2 starts at 2+12+140 = 154.
     */
    private static DataInputStream openFrameStream(int index) throws IOException {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(packedData));
        int startOffset = 2 + (stream.readShort() << 2);
        int skipped = 2;
        for (int i = 0; i < index; i++) {
            skipped += 4;
            startOffset += stream.readInt();
        }
        int toSkip = startOffset - skipped;
        while (toSkip > 0) {
            // skipBytes may skip fewer bytes than asked, so the loop repeats until the start
            // offset is reached.
            toSkip -= stream.skipBytes(toSkip);
        }
        return stream;
    }
}
