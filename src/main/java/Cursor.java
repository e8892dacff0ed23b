import javax.microedition.lcdui.Graphics;

// SKELETON: to be written
public final class Cursor {
    static Sprite selectionSprite;
    static int world;
    static ItemList[] panels = new ItemList[2];
    public static void init() {}
    public static void paintBackground(Graphics g, int state, int offset) {}
    public static void paintScene(Graphics g) {}
    public static void paintPointer(Graphics g) {}
    public static void paintFrame(Graphics g, int state, boolean lit) {}
}
