import javax.microedition.lcdui.Graphics;

// SKELETON: to be written
public final class Dialog {
    int state;
    ItemList[] pages;
    int pageIndex;
    boolean confirmed;
    boolean skipRequested;
    public Dialog(int[][] rows) {}
    public final void update(int dt) {}
    public final boolean isDone() { return true; }
    public final void paint(Graphics g) {}
    public final void dispose() {}
    public final void onEvent(int event) {}
}
