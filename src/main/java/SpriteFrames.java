import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Layout of graphic elements (images, sprites, filled rectangles) loaded from binary data.
public final class SpriteFrames {
    FrameSlot[] frames;     // slots read ahead of the element records
    int[][] frameData;      // element records: [0] type, then its parameters
    static RenderBuffer renderBuffer;

    // Creates frames with empty arrays
    public SpriteFrames(boolean alloc) {
        // When alloc is false both arrays stay null, so draw fails until load has run.
        if (alloc) {
            frames = new FrameSlot[0];
            frameData = new int[0][];
        }
    }

    // Reads slots and element records starting at pos; returns the position after them
    public final int load(byte[] data, int pos, boolean compact, boolean usePixelCopy) {
        // The compact layout has a 2-byte header and one byte per coordinate or size. Otherwise
        // there is a 4-byte header and 16-bit big-endian fields.
        pos += compact ? 2 : 4;
        // Both counts are one unsigned byte, so there are at most 255 slots and 255 element
        // records.
        int count = data[pos++] & 0xFF;
        frames = new FrameSlot[count];
        for (int i = 0; i < count; i++) {
            int elemType = data[pos++] & 0xFF;
            short srcX, srcY;
            int w, h;
            if (compact) {
                // In compact mode srcX and srcY are signed bytes (-128..127), while w and h are
                // unsigned (0..255).
                srcX = data[pos++]; srcY = data[pos++];
                w = data[pos++] & 0xFF;
                h = data[pos++] & 0xFF;
            } else {
                // Operands are evaluated left to right, so the first byte read is the high byte.
                // For example, 0x01 0x2C gives 300 and 0xFF 0xFE gives -2.
                srcX = (short)((data[pos++] << 8 | data[pos++] & 0xFF));
                srcY = (short)((data[pos++] << 8 | data[pos++] & 0xFF));
                // The short cast makes any size above 32767 come out negative.
                w = (short)((data[pos++] << 8 | data[pos++] & 0xFF));
                h = (short)((data[pos++] << 8 | data[pos++] & 0xFF));
            }
            frames[i] = new FrameSlot(srcX, srcY, w, h, elemType);
        }
        // Element records
        int elemCount = data[pos++] & 0xFF;
        frameData = new int[elemCount][];
        // One array is reused for every image record; its two values are copied into ed before the
        // next call overwrites them.
        int[] drawParams = new int[2];
        for (int i = 0; i < elemCount; i++) {
            byte typeFlag = data[pos++];
            int[] ed;
            int countFlags;
            if (typeFlag == 1) {
                ed = new int[5];
                if (compact) {
                    ed[1] = data[pos++]; ed[2] = data[pos++];
                } else {
                    ed[1] = (short)((data[pos++] << 8 | data[pos++] & 0xFF));
                    ed[2] = (short)((data[pos++] << 8 | data[pos++] & 0xFF));
                }
                // Flags: bits 4-7 = frame count - 1, bits 0-3 = draw flags
                countFlags = data[pos++] & 0xFF;
                // For example, countFlags 0x23 gives frameCount 3 and drawFlags 3.
                int frameCount = (countFlags >> 4) + 1;
                int drawFlags = countFlags & 0x0F;
                int descIndex = (data[pos++] << 24) | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                int skipPixLen = data[pos++] & 0xFF;
                // Resolve the image; drawParams[0] = image index, [1] = transform flags
                Assets.prepareImage(descIndex, skipPixLen, drawFlags, frameCount, usePixelCopy, drawParams);
                ed[3] = drawParams[0];
                ed[4] = drawParams[1];
            } else if (typeFlag == 9) {
                ed = new int[5];
                if (compact) {
                    ed[1] = data[pos++]; ed[2] = data[pos++];
                } else {
                    ed[1] = (short)((data[pos++] << 8 | data[pos++] & 0xFF));
                    ed[2] = (short)((data[pos++] << 8 | data[pos++] & 0xFF));
                }
                ed[3] = data[pos++];
                int sprId = (data[pos++] << 24) | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                ed[4] = Assets.spriteIndex(sprId);
            } else {
                // Alpha is forced to 0xFF, so fills are always opaque. For example, bytes 12 34 56
                // give 0xFF123456.
                int color = (0xFF << 24) | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                ed = new int[6];
                // 1 byte per param (compact mode) or 2 bytes (full mode)
                if (compact) {
                    ed[2] = data[pos++]; // signed byte
                    ed[3] = data[pos++];
                    ed[4] = data[pos++] & 0xFF;
                    ed[5] = data[pos++] & 0xFF;
                } else {
                    for (int j = 0; j < 4; j++) {
                        ed[j + 2] = (short)((data[pos++] << 8 | data[pos++] & 0xFF));
                    }
                }
                ed[1] = color; // ARGB fill color
            }
            // Any type other than 1 or 9 gets the colour-plus-four-parameters layout, but draw
            // fills only type 2.
            ed[0] = typeFlag;
            frameData[i] = ed;
        }
        return pos;
    }

    // Draws all elements: images, sprites, colored rects
    public final void draw(Graphics g, int ox, int oy, int frame) {
        // Records are drawn in load order, so later elements paint over earlier ones.
        int n = frameData.length;
        for (int i = 0; i < n; i++) {
            int[] ed = frameData[i];
            int type = ed[0];
            if (type == 1) {
                // Image: position, image index and transform flags
                int dx = ox + ed[1];
                int dy = oy + ed[2];
                int imgIndex = ed[3];
                int flags = ed[4];
                Image img = Assets.getImage(imgIndex);
                if (flags == 0) {
                    g.drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Map flag bits to Graphics.drawRegion transform
                    int tx = 0;
                    // Bit 0 gives TRANS_MIRROR (2) and bit 1 gives TRANS_MIRROR_ROT180 (1). With
                    // both bits set the result is 3, TRANS_ROT180, a horizontal plus vertical
                    // flip.
                    if ((flags & 1) != 0) tx = 2; // flip H
                    if ((flags & 2) != 0) tx |= 1; // flip V
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), tx, dx, dy, Graphics.TOP | Graphics.LEFT);
                }
            } else if (type == 9) {
                // Embedded sprite: draw at position with offset
                int sx = ox + ed[1];
                int sy = oy + ed[2];
                int sprId = ed[4];
                Sprite spr = Assets.getSprite(sprId);
                Bounds fb = spr.getBounds();
                // Draw only if the sprite bounds intersect the clip
                boolean visible = sx - fb.offsetX + fb.width > g.getClipX() &&
                                  sy - fb.offsetY + fb.height > g.getClipY() &&
                                  sx - fb.offsetX < g.getClipX() + g.getClipWidth() &&
                                  sy - fb.offsetY < g.getClipY() + g.getClipHeight();
                if (visible) {
                    spr.setAnimation(0, -2, false);
                    spr.setFrame(frame);
                    spr.draw(g, sx, sy);
                }
            } else {
                // Colored rectangle: set color then fill
                g.setColor(ed[1]);
                if (type == 2) {
                    g.fillRect(ox + ed[2], oy + ed[3], ed[4], ed[5]);
                }
            }
        }
    }
}
