/*
 * Creates the canvas on the first startApp, picks the default language slot and starts the canvas
 * loop with three fonts; later startApp calls only show the canvas again. destroyApp stops the
 * loop through closeRequested.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the canvas and its loop, loads the chosen language, opens links.
public final class DCApe extends MIDlet {
    static DCApe instance;
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new MainCanvas(this);
            selectSlot(Platform.getDefaultSlot());
            canvas.start(new GameScreen(this, Platform.newFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                    Platform.newFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM), Platform.newFont(Font.STYLE_BOLD, Font.SIZE_SMALL)));
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing instance makes a second call, such as the one the canvas loop makes on exit,
        // return at once.
        if (instance == null) return;
        instance = null;
        canvas.closeRequested = true;
        Platform.stopSound();
        notifyDestroyed();
    }

    // Loads the texts of a language slot; -1 keeps the current ones
    public final void selectSlot(int slot) {
        if (slot >= 0 && slot < Platform.getSlots().length) {
            Platform.selectEntry(Platform.getSlots()[slot][1]);
            Platform.slotInUse = slot;
        }
    }

    /**
     * Any exception, including a NullPointerException once instance is cleared, gives false.
     */
    public static boolean openLink(String url) {
        try {
            instance.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
