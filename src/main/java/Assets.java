import javax.microedition.lcdui.Image;

// SKELETON: to be written
public final class Assets {
    public static void prepareImage(int desc, int skipPixLen, int drawFlags, int frameCount, boolean usePixelCopy, int[] out) {}
    public static Image getImage(int index) { return null; }
    public static int spriteIndex(int id) { return 0; }
    public static Sprite getSprite(int index) { return null; }
}
