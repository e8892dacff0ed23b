import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the built jar in MicroEmulator's headless runner, in this JVM, and drives it like a player.
public class Harness {
    static final int NUM0 = Canvas.KEY_NUM0;
    static final int OK = 1, BACK = 5, EXIT = 6, PAUSE = 7, SKIP = 14;
    static ClassLoader loader;

    // Starts the MIDlet; fresh drops the records of earlier runs
    static void start(boolean fresh) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", new File("target/home").getAbsolutePath());
        if (fresh) delete(new File("target/home/.microemulator"));
        Headless.main(new String[]{"--rms", "file", "file:" + new File("target/dcape.jar").getAbsolutePath()});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor(() -> state() >= 0);
    }

    // A first start through sound, trial notice, language, title and help to the main menu
    static void startToMenu() throws Exception {
        start(true);
        choose(1);
        waitState(27);
        softkey(OK);
        waitState(8);
        key(NUM0 + 5);
        waitState(22);
        key(NUM0 + 5);
        waitState(23);
        key(NUM0 + 5);
        waitState(0);
    }

    static int integer(String cls, String name) {
        return ((Integer) get(cls, name)).intValue();
    }

    // Hits every lit box until the round ends
    static void win() throws Exception {
        int[] keys = {NUM0 + 2, NUM0 + 4, NUM0 + 6, NUM0 + 8};
        while (integer("Game", "mode") == 0) {
            int hits = integer("Game", "hits");
            display().keyPressed(keys[integer("Game", "target")]);
            display().keyReleased(keys[integer("Game", "target")]);
            waitFor(() -> integer("Game", "hits") != hits || integer("Game", "mode") != 0);
        }
    }

    // Lets the round's time run out
    static void lose() throws Exception {
        set("Game", "timeLeft", Integer.valueOf(50));
        waitFor(() -> integer("Game", "mode") == 2);
    }

    // From the main menu: a new game, its story and first dialogue skipped, into the first level
    static void newGame() throws Exception {
        choose(2);
        waitState(1);
        choose(0);
        waitState(39);
        softkey(SKIP);
        waitState(40);
        softkey(SKIP);
        waitState(30);
    }

    @After
    public void end() throws Exception {
        stop();
    }

    // A second start, on the records of the first, to the main menu
    static void restartToMenu() throws Exception {
        start(false);
        choose(1);
        waitState(27);
        softkey(OK);
        waitState(22);
        key(NUM0 + 5);
        key(NUM0 + 5);
        waitState(0);
    }

    // From a won level through the dialogue after it, the results and the trial nag
    static void afterWin() throws Exception {
        waitState(41);
        softkey(SKIP);
        waitState(38);
        softkey(OK);
        waitState(33);
        softkey(OK);
    }

    static void stop() throws Exception {
        if (running()) MIDletBridge.getMIDletAccess().destroyApp(true);
        Thread.sleep(300);
    }

    static boolean running() {
        return get("DCApe", "instance") != null;
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        f.delete();
    }

    interface Check { boolean ok() throws Exception; }

    static void waitFor(Check c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out in state " + state());
            Thread.sleep(20);
        }
    }

    static void waitState(int s) throws Exception {
        waitFor(() -> state() == s);
        Thread.sleep(150);
    }

    static int state() {
        Object canvas = get("MainCanvas", "instance");
        return canvas == null ? -1 : ((Integer) field(canvas, "state")).intValue();
    }

    static Object list() {
        return field(get("MainCanvas", "instance"), "list");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // A key press and release, then two ticks
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(250);
    }

    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) key(codes[i]);
    }

    // Presses the softkey with this code
    static void softkey(int code) throws Exception {
        Hashtable commands = (Hashtable) get("Platform", "commands");
        Object[] c = (Object[]) commands.get(Integer.valueOf(code));
        display().commandAction((Command) c[2], display().getCurrent());
        Thread.sleep(250);
    }

    // Moves the menu focus to a row and selects it
    static void choose(int row) throws Exception {
        Object list = list();
        while (((Integer) field(list, "sel")).intValue() != row) key(NUM0 + 8);
        key(NUM0 + 5);
    }

    // Hides the canvas behind another screen and shows it again
    static void interrupt() throws Exception {
        Object canvas = display().getCurrent();
        display().setCurrent(new Form("call"));
        Thread.sleep(300);
        display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Thread.sleep(300);
    }

    static Object get(String cls, String name) {
        try {
            Field f = loader.loadClass(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String cls, String name, Object value) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object field(Object o, String name) {
        try {
            for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                }
            }
            throw new NoSuchFieldException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        Method[] ms = loader.loadClass(cls).getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                ms[i].setAccessible(true);
                return ms[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String text(int id) throws Exception {
        return (String) call("Platform", "getText", Integer.valueOf(id));
    }
}
