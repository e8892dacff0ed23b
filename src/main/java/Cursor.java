import javax.microedition.lcdui.Graphics;

// The menus' backdrop and cursor sprite, the world scene and the stage screen's panels.
public final class Cursor {
    static Sprite selectionSprite;
    static int world;
    // The stage screen's panels: 0 stage clear, 1 bonus stage
    static ItemList[] panels = new ItemList[2];
    private static final int[] worldColors = {0xA0D0FF, 0xB0F0B0, 0xFFE0A0, 0xE0C0FF, 0xFFB0B0};

    public static void init() {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        for (int i = 0; i < 2; i++) {
            ItemList p = new ItemList();
            p.initList(1, 1, 3);
            p.setHeader(Platform.getText(71 + i), null, 1);
            p.setItem(0, 1, Platform.format(Platform.getText(73 + i), new String[]{"" + CommandTables.thresholds[1]}), null, -1);
            p.actionCodes[0] = 1;
            p.applyStyle(4);
            p.layoutAt(w / 8, h / 6, w - w / 4, h - h / 3);
            p.reset();
            panels[i] = p;
        }
    }

    // Below the menu header: a light fill with discs that drift with playTime and the tilt
    public static void paintBackground(Graphics g, int state, int offset) {
        int w = Platform.getWidth();
        int h = Platform.getHeight() - offset;
        g.setColor(0xC0D4F0);
        g.fillRect(0, offset, w, h);
        g.setColor(0xE4ECFA);
        for (int i = 0; i < 6; i++) {
            int r = 8 + i * 3;
            int x = wrap(i * w / 6 + Game.playTime * (i + 1) / 80 + Game.tiltX, w + 2 * r) - r;
            int y = offset + wrap(i * h / 6 + Game.tiltY, h);
            g.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
        }
    }

    private static int wrap(int v, int m) {
        return (v % m + m) % m;
    }

    // The world's sky and ground
    public static void paintScene(Graphics g) {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        g.setColor(worldColors[world]);
        g.fillRect(0, 0, w, h);
        g.setColor(0x608040);
        g.fillRect(0, h - h / 6, w, h / 6);
    }

    // The stage panel and a bobbing pointer under it
    public static void paintPointer(Graphics g) {
        panels[Game.stage].paint(g);
        int x = Platform.getWidth() / 2;
        int y = Platform.getHeight() - 8 - Game.phaseTime / 150 % 4;
        g.setColor(0xFFFFFF);
        g.fillTriangle(x - 6, y - 6, x + 6, y - 6, x, y);
    }

    // The whole screen's fill, bright until the main menu has shown
    public static void paintFrame(Graphics g, int state, boolean lit) {
        g.setColor(lit ? 0xFFFFFF : 0x102040);
        g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
    }
}
