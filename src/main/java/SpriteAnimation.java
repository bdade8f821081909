/*
 * Plays frame sequences of a multi-part sprite and draws each part from its image. startSequence
 * picks a (base, frame count) pair in sequenceTable, and updateFrameOffset turns it into
 * frameBase. Each advanceFrame call then moves dataPos through that sequence at the pace set by
 * frameTicks. The offset, size and draw methods read a part's four bytes at dataPos, look up its
 * rectangle in rects and adjust for flipFlags, so they show whichever frame advanceFrame last
 * selected.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each frame holds 4 bytes per part: transform bits and rectangle index in two bytes, then x and y
 * offsets; rects[part] holds rectangles as x, y, width, height.
 */
public final class SpriteAnimation {
    int frameIndex;
    /**
     * Start of the current sequence's frame data in data; -1 before any sequence is set.
     */
    int frameBase = -1;
    /**
     * 1 loops and 2 means stopped on the last frame; any other value plays once and then becomes
     * 2.
     */
    private int playMode;
    /**
     * Index of the sequence's pair in sequenceTable, which is the sequence number times 2.
     */
    int sequenceIndex;
    private byte[] data;
    public byte[][] rects;
    private short[] sequenceTable;
    /**
     * Byte position of the current frame; while it is negative, getPartPosition falls back to the
     * start of data.
     */
    public int dataPos;
    int anchor = Graphics.TOP | Graphics.LEFT;
    /**
     * Bit 2 mirrors x offsets and bit 1 mirrors y offsets; only the exact value 2 also mirrors the
     * drawn transform.
     */
    public int flipFlags;
    /**
     * Ticks since the last frame change; the frame changes once this reaches frameTicks.
     */
    private int tickCounter;
    int frameTicks;
    /**
     * Counts every advanceFrame call since startSequence, whether or not the frame changed.
     */
    int elapsedTicks;
    int partCount;
    Image[] images;

    SpriteAnimation(int partCount, byte[] data, short[] sequenceTable) {
        this.partCount = partCount;
        this.images = new Image[this.partCount];
        this.rects = new byte[this.partCount][];
        this.data = data;
        this.sequenceTable = sequenceTable;
    }

    public final boolean startSequence(int sequence, int mode) {
        // A frame count of zero marks a missing sequence: the current one stays in place and false
        // is returned.
        if ((this.sequenceTable[(sequence << 1) + 1] & 0xFFFF) == 0) {
            return false;
        } else {
            this.sequenceIndex = sequence << 1;
            this.playMode = mode;
            this.frameIndex = 0;
            this.elapsedTicks = 0;
            this.updateFrameOffset(0);
            return true;
        }
    }

    public final void setFrameTicks(int ticks, boolean reset) {
        this.frameTicks = ticks;
        // Keeps the counter within the new limit. For example, lowering frameTicks from 5 to 2
        // with the counter at 4 restarts the wait.
        if (this.tickCounter > this.frameTicks || reset) {
            this.tickCounter = 0;
        }

    }

    public final boolean hasSequence(int sequence) {
        return (this.sequenceTable[(sequence << 1) + 1] & 0xFFFF) != 0;
    }

    public final boolean isFinished() {
        // True once the last frame has stayed up for frameTicks further ticks after a play-once
        // sequence ends.
        return this.playMode == 2 && this.tickCounter >= this.frameTicks;
    }

    public final void updateFrameOffset(int variant) {
        int length;
        int base;
        if (this.sequenceTable != null) {
            base = this.sequenceTable[this.sequenceIndex] & 0xFFFF;
            length = this.sequenceTable[this.sequenceIndex + 1] & 0xFFFF;
            // Each variant is a further block of the same size after the base. Example: base 100,
            // 3 frames and 2 parts give 8 bytes a frame, so variant 1 starts at 100 + 24 = 124.
            base = base + variant * (length * (this.partCount << 2));
        } else {
            base = 0;
        }

        this.frameBase = base;
        this.dataPos = this.frameBase + this.frameIndex * (4 * this.partCount);
    }

    public final void advanceFrame() {
        int lastFrame;
        // With frameTicks 2 the counter goes 0, 1, 2, so the frame changes on every third call. A
        // finished sequence only keeps counting.
        if (this.data != null && this.tickCounter >= this.frameTicks && this.playMode != 2) {
            this.tickCounter = 0;
            ++this.frameIndex;
            lastFrame = (this.sequenceTable[this.sequenceIndex + 1] & 0xFFFF) - 1;
            if (this.playMode == 1) {
                if (this.frameIndex > lastFrame) {
                    this.frameIndex = 0;
                }
            } else if (this.frameIndex >= lastFrame) {
                this.frameIndex = lastFrame;
                this.playMode = 2;
            }

            this.dataPos = this.frameBase + this.frameIndex * (4 * this.partCount);
        } else {
            ++this.tickCounter;
        }

        ++this.elapsedTicks;
    }

    private final int getPartPosition(int part) {
        // A negative dataPos reads the part from the very start of data.
        return this.dataPos < 0 ? part << 2 : this.dataPos + (part << 2);
    }

    private int getFramePosition(int frame) {
        int position = this.frameBase + frame * (4 * this.partCount);
        // Clamped so that a negative frameBase does not index before data.
        return position < 0 ? 0 : position;
    }

    // 13-bit index into the part's rectangle table, 4 bytes per rectangle
    private final int decodeOffset(int position) {
        // Example: bytes 0x21 and 0x05 keep 1 and 5, which gives index 261 and byte offset 1044.
        return ((this.data[position] & 31) << 8 | this.data[position + 1] & 255) << 2;
    }

    public final int getXOffset(int part) {
        int position = this.getPartPosition(part);
        byte offset = this.data[position + 2];
        if ((this.flipFlags & 2) == 0) {
            return offset;
        } else {
            int rect = this.decodeOffset(position);
            int size;
            // Transform bit 4 marks a quarter turn, so the displayed width is the rectangle's
            // height.
            if ((this.getFlipMode(position, true) & 4) != 0) {
                size = this.rects[part][rect + 3] & 255;
            } else {
                size = this.rects[part][rect + 2] & 255;
            }

            // Mirrors the part about x: offset 3 and width 10 give -12, so the part spans -12 to
            // -3 instead of 3 to 12.
            return 1 - size - offset;
        }
    }

    public final int getYOffset(int part) {
        int position = this.getPartPosition(part);
        byte offset = this.data[position + 3];
        if ((this.flipFlags & 1) == 0) {
            return offset;
        } else {
            int rect = this.decodeOffset(position);
            int size;
            if ((this.getFlipMode(position, true) & 4) != 0) {
                size = this.rects[part][rect + 2] & 255;
            } else {
                size = this.rects[part][rect + 3] & 255;
            }

            // The same mirroring about y, using the displayed height.
            return 1 - size - offset;
        }
    }

    public final short getWidth(int part) {
        int position = this.getPartPosition(part);
        int rect = this.decodeOffset(position);
        if ((this.getFlipMode(position, true) & 4) != 0) {
            return (short)(this.rects[part][rect + 3] & 255);
        } else {
            return (short)(this.rects[part][rect + 2] & 255);
        }
    }

    /**
     * Reads the first part of the given frame in the current sequence, using rects[0].
     */
    public final short getWidthAt(int unused, int frame) {
        int position = this.getFramePosition(frame);
        int rect = this.decodeOffset(position);
        int width;
        if ((this.getFlipMode(position, true) & 4) != 0) {
            width = this.rects[0][rect + 3] & 255;
        } else {
            width = this.rects[0][rect + 2] & 255;
        }

        return (short)width;
    }

    public final short getHeight(int part) {
        int position = this.getPartPosition(part);
        int rect = this.decodeOffset(position);
        if ((this.getFlipMode(position, true) & 4) != 0) {
            return (short)(this.rects[part][rect + 2] & 255);
        } else {
            return (short)(this.rects[part][rect + 3] & 255);
        }
    }

    public final short getHeightAt(int unused, int frame) {
        int position = this.getFramePosition(frame);
        int rect = this.decodeOffset(position);
        int height;
        if ((this.getFlipMode(position, true) & 4) != 0) {
            height = this.rects[0][rect + 2] & 255;
        } else {
            height = this.rects[0][rect + 3] & 255;
        }

        return (short)height;
    }

    // top three bits hold the transform; horizontal flipping mirrors it
    private final int getFlipMode(int position, boolean applyFlip) {
        int flags;
        if (!applyFlip) {
            flags = 0;
        } else {
            flags = this.flipFlags;
        }

        int transform = (this.data[position] & 224) >> 5;
        if (flags != 2) {
            return transform;
        } else {
            // Mirroring leaves bit 4 as it was, so the width and height swaps in the other methods
            // still match the drawn part.
            return (transform & 4) != 0 ? transform ^ 1 : transform ^ 2;
        }
    }

    public final void drawFrame(int x, int y, int part, boolean applyFlip) {
        int position = this.getPartPosition(part);
        int rect = this.decodeOffset(position);
        int width = this.rects[part][rect + 2] & 255;
        // A zero source width marks an empty part, which is skipped.
        if (width != 0) {
            int srcX = this.rects[part][rect] & 255;
            int srcY = this.rects[part][rect + 1] & 255;
            int height = this.rects[part][rect + 3] & 255;
            int drawX = x + this.getXOffset(part);
            int drawY = y + this.getYOffset(part);
            // The source rectangle is taken unrotated and drawRegion applies the transform, while
            // the position offsets follow flipFlags even when applyFlip is false.
            GameCanvas.graphics.drawRegion(this.images[part], srcX, srcY, width, height, this.getFlipMode(position, applyFlip), drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
