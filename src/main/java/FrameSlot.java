// A frame's slot: a box of the frame with its element type.
public final class FrameSlot extends Bounds {
    int type;

    public FrameSlot(short x, short y, int w, int h, int type) {
        offsetX = x;
        offsetY = y;
        width = w;
        height = h;
        this.type = type;
    }
}
