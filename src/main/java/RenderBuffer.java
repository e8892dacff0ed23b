import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Off-screen rendering state.
public final class RenderBuffer {
    Image image;
    Graphics graphics;
    boolean ready;
    int[][] pixelRows = new int[9][]; // row buffers 0-8
    int currentIndex;
    int bufferSize;
    int cursor;
    int limit;
    int[] colors = new int[6];
    int[] scratch;
    int offsetX;
    int offsetY;
    int[] rowA;
    int[] rowB;
    int width;
    int height;
    int depth;
    Image backImage;

    static int[] sharedPixels;

    // Allocates a row buffer when it is missing or smaller than capacity; when bigger is set,
    // allocates 20% extra. Returns true if a new buffer was allocated.
    final boolean ensureRowCapacity(int row, int capacity, boolean bigger) {
        if (pixelRows[row] == null || capacity > pixelRows[row].length) {
            // With bigger set, capacity 100 gives 120. Buffers only grow, and the old contents are
            // discarded when they do.
            int cap = bigger ? (capacity * 120 / 100) : capacity;
            pixelRows[row] = new int[cap];
            return true;
        }
        return false;
    }

    // Returns row 0, or row 8 when colors[0] is -8355712.
    final int[] getActivePixels() {
        // Any other value in colors[0], including the initial 0, selects row 0.
        return colors[0] != -8355712 ? pixelRows[0] : pixelRows[8];
    }
}
