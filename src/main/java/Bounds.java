// A box relative to a sprite's anchor.
public class Bounds {
    int offsetX;
    int offsetY;
    int width;
    int height;
}
