/*
 * Gathers the MIDlet's device services behind static methods that share static state: the loaded
 * text table, one Player, the volume and vibration settings, lazily made fonts and trial menu, and
 * the softkey registry. Texts load per language from a UTF-8 resource into a fresh table, which
 * replaces the old one only after a complete read, so getText and the labels built by setSoftkey
 * see the last full load. A softkey code must be registered with addCommand before setSoftkey can
 * show it. shown lists the codes on the canvas, and beginOverlay and endOverlay save and restore
 * that list around a temporary screen.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Platform helpers: texts, settings, records, sound, vibration, keys and softkeys.
public final class Platform {
    // Languages: {name, entry}; the entry names the text file /lang/<entry>.txt
    private static final String[][] slots = {{"English", "en"}, {"Deutsch", "de"}};

    /**
     * Maps an Integer id to its String text; selectEntry replaces the whole table and never edits
     * it in place.
     */
    private static Hashtable texts = new Hashtable();
    /**
     * The sound in play, or null; playSound closes it through stopSound before it makes a new one.
     */
    private static Player player;
    /**
     * playSound multiplies this by 33 to get VolumeControl's 0..100 level, so the default 3 gives
     * 99; 0 mutes.
     */
    private static int volume = 3;
    private static boolean vibration = true;
    private static TextFont headerFont;
    private static TextFont bodyFont;
    private static TrialMenu trialMenu;
    // The slot whose texts DCApe.selectSlot last loaded, -1 before the first
    static int slotInUse = -1;

    // Softkey commands: code -> {text id, type}, and the commands on the canvas
    private static Hashtable commands = new Hashtable();
    /**
     * Codes in the order they were put on the canvas; setSoftkey keeps each code in it at most
     * once.
     */
    private static Vector shown = new Vector();
    /**
     * A copy of shown taken by beginOverlay; null outside an overlay.
     */
    private static Vector saved;

    public static String getText(int id) {
        String s = (String) texts.get(new Integer(id));
        // An unknown id gives an empty string instead of null, so callers can draw or measure the
        // result directly.
        return s != null ? s : "";
    }

    // Replaces {0}, {1}, ... with the arguments
    public static String format(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            int at;
            // Every occurrence of the mark is replaced, so "{0} of {1}" with {"3", "5"} becomes "3
            // of 5".
            while ((at = text.indexOf(mark)) != -1) {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    public static String[][] getSlots() {
        return slots;
    }

    // The slot in use; before the first one loads, the slot named by option 7, else the one of
    // the device locale, else 0
    public static int getDefaultSlot() {
        if (slotInUse >= 0) return slotInUse;
        String entry = getOption(7);
        // A locale such as "de-DE" matches the "de" entry by prefix, which picks slot 1.
        if (entry == null) entry = System.getProperty("microedition.locale");
        for (int i = 0; entry != null && i < slots.length; i++) {
            if (entry.startsWith(slots[i][1])) return i;
        }
        return 0;
    }

    // Loads the texts of a language: one "id<TAB>text" line each
    public static void selectEntry(String entry) {
        Hashtable table = new Hashtable();
        try {
            InputStream in = DCApe.class.getResourceAsStream("/lang/" + entry + ".txt");
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = r.read();
                // End of input also flushes the buffer, so a last line without a newline is still
                // kept.
                if (c == '\n' || c == -1) {
                    String s = line.toString();
                    int tab = s.indexOf('\t');
                    // Lines with no tab, or with a tab in first place, are skipped; a non-numeric
                    // id throws and abandons the whole load.
                    if (tab > 0) table.put(Integer.valueOf(s.substring(0, tab)), s.substring(tab + 1));
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            r.close();
        } catch (Exception e) {
            // A missing resource or a bad line leaves the previous texts in place.
            return;
        }
        texts = table;
    }

    public static String getOption(int id) {
        // Reads a JAD or manifest attribute such as Option-7; it is null when the attribute is
        // absent.
        return DCApe.instance.getAppProperty("Option-" + id);
    }

    public static String getProperty(int id) {
        return DCApe.instance.getAppProperty("Property-" + id);
    }

    public static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // Only record 1 is read; a missing store makes openRecordStore throw, so the result is
            // null.
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(String name, byte[] data, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // With too few records, addRecord appends one under the store's next id, which equals
            // id only when id is one past the count, e.g. id 1 on an empty store.
            if (rs.getNumRecords() < id) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Plays a sound resource; loops -1 repeats it until stopped
    public static void playSound(int id, int loops) {
        stopSound();
        // When muted, the previous sound is already stopped and nothing new plays.
        if (volume == 0) return;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(Resources.get(id)), "audio/x-wav");
            player.realize();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            // Not every player offers VolumeControl; without it the player keeps its own level.
            if (vc != null) vc.setLevel(volume * 33);
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // Any failure, including a null resource, leaves no player for stopSound to close.
            player = null;
        }
    }

    public static void stopSound() {
        if (player != null) {
            try { player.close(); } catch (Exception e) {}
            player = null;
        }
    }

    public static void setVolume(int level) {
        volume = level;
        // Muting also silences a sound already playing; raising the volume again does not restart
        // it.
        if (level == 0) stopSound();
    }

    public static int getVolume() {
        return volume;
    }

    public static void vibrate(int millis) {
        if (vibration) Display.getDisplay(DCApe.instance).vibrate(millis);
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibration = enabled;
    }

    public static boolean isVibrationEnabled() {
        return vibration;
    }

    public static int getWidth() {
        return MainCanvas.instance.getWidth();
    }

    public static int getHeight() {
        return MainCanvas.instance.getHeight();
    }

    // The canvas is not full screen: the phone draws its own bars outside it
    public static int getScreenWidth() {
        return getWidth();
    }

    public static int getScreenHeight() {
        return getHeight();
    }

    public static int getBarHeight() {
        return 0;
    }

    public static int getSoftkeyBarHeight() {
        return 0;
    }

    // Number keys stay; game actions fold onto them (50 up, 52 left, 53 fire, 54 right, 56 down)
    public static int getKeyCode(int key) {
        // Digit keys pass through unchanged, so they win over any game action the device maps to
        // them.
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) return key;
        int action = 0;
        // getGameAction throws for codes the canvas does not know; such codes keep action 0 and
        // come back unchanged.
        try { action = MainCanvas.instance.getGameAction(key); } catch (Exception e) {}
        switch (action) {
            case Canvas.UP: return Canvas.KEY_NUM2;
            case Canvas.LEFT: return Canvas.KEY_NUM4;
            case Canvas.FIRE: return Canvas.KEY_NUM5;
            case Canvas.RIGHT: return Canvas.KEY_NUM6;
            case Canvas.DOWN: return Canvas.KEY_NUM8;
        }
        return key;
    }

    public static int getCommandType(int code) {
        Object[] c = (Object[]) commands.get(new Integer(code));
        // -1 marks a code that was never registered.
        return c != null ? ((Integer) c[1]).intValue() : -1;
    }

    // Registers a softkey command: its code, label text and type (0 select, 1 back, 2 exit)
    public static void addCommand(int code, int textId, Object image, int type) {
        // The image is ignored; slot 2 holds the Command that setSoftkey builds, and stays null
        // until then.
        commands.put(new Integer(code), new Object[]{new Integer(textId), new Integer(type), null});
    }

    public static void setSoftkey(int code, int position) {
        Object[] c = (Object[]) commands.get(new Integer(code));
        if (c == null) return;
        int type = ((Integer) c[1]).intValue();
        // Removing the old Command and code first keeps one Command and one shown entry per code.
        if (c[2] != null) MainCanvas.instance.removeCommand((Command) c[2]);
        shown.removeElement(new Integer(code));
        // The Command is built anew on each call so its label follows the current texts; types
        // other than 0-2 become SCREEN, and position serves as the priority.
        c[2] = new Command(getText(((Integer) c[0]).intValue()), type == 0 ? Command.OK : type == 1 ? Command.BACK : type == 2 ? Command.EXIT : Command.SCREEN, position);
        shown.addElement(new Integer(code));
        MainCanvas.instance.addCommand((Command) c[2]);
    }

    public static void clearSoftkeys() {
        for (int i = 0; i < shown.size(); i++) {
            Object[] c = (Object[]) commands.get(shown.elementAt(i));
            // Registrations stay in commands; only the canvas and shown are emptied.
            if (c[2] != null) MainCanvas.instance.removeCommand((Command) c[2]);
        }
        shown.removeAllElements();
    }

    // The code of a softkey command on the canvas, or -1
    static int getCommandCode(Command command) {
        for (int i = 0; i < shown.size(); i++) {
            // Commands are compared by identity, so a Command replaced by a later setSoftkey gives
            // -1.
            if (((Object[]) commands.get(shown.elementAt(i)))[2] == command) return ((Integer) shown.elementAt(i)).intValue();
        }
        return -1;
    }

    // An overlay keeps the softkeys of the screen under it until it ends
    public static void beginOverlay() {
        saved = new Vector();
        for (int i = 0; i < shown.size(); i++) saved.addElement(shown.elementAt(i));
        clearSoftkeys();
    }

    public static void endOverlay() {
        clearSoftkeys();
        if (saved != null) {
            // Saved codes return in their saved order, all with priority 0.
            for (int i = 0; i < saved.size(); i++) setSoftkey(((Integer) saved.elementAt(i)).intValue(), 0);
        }
        saved = null;
    }

    public static void cleanup() {
        clearSoftkeys();
        System.gc();
    }

    public static TextFont getHeaderFont() {
        // The font is created on first use; if newFont returns null, the next call tries again.
        if (headerFont == null) headerFont = newFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        return headerFont;
    }

    public static TextFont getBodyFont() {
        if (bodyFont == null) bodyFont = newFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        return bodyFont;
    }

    static TextFont newFont(int style, int size) {
        try {
            // Colour 0 is black and outline -1 turns the outline off; the try is needed because
            // the constructor declares IOException.
            return new TextFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, style, size), 0, -1);
        } catch (Exception e) {
            return null;
        }
    }

    public static TrialMenu getTrialMenu() {
        if (trialMenu == null) trialMenu = new TrialMenu();
        return trialMenu;
    }

    public static SensorSupport getSensorSupport() {
        return SensorSupport.getInstance();
    }
}
