/*
 * Runs the game on its own thread: key presses, releases and commands are queued by the UI
 * callbacks as {code, type} pairs and handled in tick, which also updates the screen and turns its
 * results and list clicks into exits. go performs every state change in a fixed order: leave
 * event, list release, resource group swap, enter events, menu build, enterState. tick and paint
 * both lock the canvas, so a frame never paints a half-changed state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// The canvas, its loop and the state engine that drives GameScreen through the tables below.
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    static MainCanvas instance;
    /**
     * Static so game code can ask for a frame; the loop clears it before repainting.
     */
    static boolean repaintNeeded;
    boolean closeRequested;

    // Softkey codes: {code, text id, type}
    static final int[][] softkeys = {{1, 1, 0}, {5, 2, 1}, {6, 3, 2}, {7, 5, 1}, {14, 4, 3}};

    // Per state: prepare group (-1 none) and event id for handleEvent (-1 none)
    static final int[] groups = {0, 0, 0, 3, 0, 0, -1, 0, 8, 0, 1, 1, -1, -1, 0, 0, 0, 0, -1, 0, 0, -1,
        4, 4, 0, 1, 0, 0, 1, 0, -1, 0, 0, 6, 6, 6, 6, 6, 6, -1, -1, -1, 6, 6, 6};
    /**
     * handleEvent receives the id with a phase: 0 before enterState, 1 after it, 2 when the state
     * is left.
     */
    static final int[] events = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 25, 25, 26, -1, 24, 29, 30, 25, -1, -1, 25, -1, -1, -1, 38, 39, 40, 41, 42, -1, 44};

    // Exits per state: {trigger, target, condition or -1[, key]}. Trigger -2 is the forward exit, -3
    // the back exit, n >= 0 a transition id from update. The first entry whose condition passes is
    // taken. The key handed to enterState is the given one, else the transition id, else the state left.
    static final int[][][] exits = new int[45][][];
    // Menu rows per state: the first row is {list type, rows, header text id, align}, then
    // {row, text id, content type, command or 0, target, item id[, off text, on text]}. A target of
    // -1 stays, -2 and -3 take the forward and back exits. Row -1 is laid out by configureItems.
    static final int[][][] menus = new int[22][][];
    static {
        // Example: menu 0's header {0, 12, 6, 1} is list type 0 with 12 rows, header text 6, align
        // 1; its row {1, 8, 0, 0, 26, 1} shows text 8, runs no command and goes to state 26 as
        // item 1.
        menus[0] = new int[][]{{0, 12, 6, 1}, {0, 47, 0, 0, 29, 0}, {1, 8, 0, 0, 26, 1}, {2, 9, 0, 0, 1, 2},
            {3, 10, 0, 0, 4, 3}, {4, 11, 0, 0, 14, 4}, {5, 12, 0, 0, 15, 5}, {8, 13, 0, 0, 16, 8},
            {9, 8, 0, 0, 26, 9}, {11, 3, 0, 0, 20, 11}};
        exits[0] = new int[][]{{-3, 20, -1}};
        menus[1] = new int[][]{{0, 3, 9, 1}, {0, 14, 0, 3, -2, 0}, {1, 15, 0, 4, 5, 1}, {2, 8, 0, 0, 31, 2}};
        // The first match decides: the forward exit leads to 39 when condition 53 passes, else to
        // 5.
        exits[1] = new int[][]{{-2, 39, 53}, {-2, 5, -1}, {-3, 0, -1}};
        menus[2] = new int[][]{{0, 11, 16, 1}, {0, 17, 0, 0, 2, 0}, {10, 19, 0, 0, 2, 10}};
        exits[2] = new int[][]{{-3, 4, -1}};
        menus[3] = new int[][]{{0, 3, 21, 1}, {0, 22, 1, 0, -1, 0}, {1, 23, 0, 49, -2, 1}, {2, 24, 0, 50, -2, 2}};
        exits[3] = new int[][]{{-2, 27, 46}, {-2, 8, 45}, {-2, 22, -1}};
        menus[4] = new int[][]{{0, 6, 10, 1}, {0, 25, 5, 43, -1, 0, 26, 27}, {2, 28, 5, 45, -1, 2, 26, 27},
            {3, 42, 5, 30, -1, 3, 26, 27}, {4, 29, 0, 0, 9, 4}, {5, 16, 0, 0, 2, 5}};
        exits[4] = new int[][]{{-3, 0, -1}};
        menus[5] = new int[][]{{0, 5, 30, 1}, {0, 31, 0, 6, 7, 0}, {1, 32, 0, 7, 7, 1}, {2, 33, 0, 8, 7, 2},
            {3, 34, 0, 9, 7, 3}, {4, 35, 0, 10, 7, 4}};
        exits[5] = new int[][]{{-3, 1, -1}};
        menus[7] = new int[][]{{0, 10, 36, 1}, {0, 50, 0, 12, 40, 0}, {1, 51, 0, 13, 40, 1}, {2, 52, 0, 14, 40, 2},
            {3, 53, 0, 15, 40, 3}, {4, 54, 0, 16, 40, 4}, {5, 55, 0, 17, 40, 5}, {6, 56, 0, 18, 40, 6},
            {7, 57, 0, 19, 40, 7}, {8, 58, 0, 20, 40, 8}, {9, 59, 0, 21, 40, 9}};
        exits[7] = new int[][]{{-3, 5, -1}};
        menus[8] = new int[][]{{0, 0, 29, 1}, {-1, -1, 0, 51, -2, 51}};
        exits[8] = new int[][]{{-2, 22, -1}};
        menus[9] = new int[][]{{0, 0, 29, 1}, {-1, -1, 0, 47, -3, 47}};
        exits[9] = new int[][]{{-3, 4, -1}};
        menus[10] = new int[][]{{0, 5, 10, 1}, {1, 25, 5, 28, -1, 1, 26, 27}, {3, 42, 5, 46, -1, 3, 26, 27},
            {4, 28, 5, 29, -1, 4, 26, 27}};
        exits[10] = new int[][]{{-3, 11, -1}};
        menus[11] = new int[][]{{0, 6, 37, 1}, {0, 38, 0, 27, 30, 0}, {1, 39, 0, 33, 30, 55}, {2, 10, 0, 0, 10, 2},
            {3, 8, 0, 0, 25, 3}, {4, 41, 0, 0, 28, 4}, {5, 43, 0, 37, 0, 5}};
        menus[14] = new int[][]{{1, 1, 11, 0}, {0, 44, 1, 0, -1, 0}};
        exits[14] = new int[][]{{-3, 0, -1}};
        menus[15] = new int[][]{{1, 1, 12, 0}, {0, 45, 1, 0, -1, 0}};
        exits[15] = new int[][]{{-3, 0, -1}};
        menus[16] = new int[][]{{0, 3, 13, 1}, {0, 46, 0, 0, 17, 0}, {1, 48, 0, 0, 19, 1}, {2, 8, 0, 0, 24, 2}};
        exits[16] = new int[][]{{-3, 0, -1}};
        menus[17] = new int[][]{{1, 5, 46, 0}, {0, -1, 6, 0, -1, 0}, {1, -1, 6, 0, -1, 1}, {2, -1, 6, 0, -1, 2},
            {3, -1, 6, 0, -1, 3}, {4, -1, 6, 0, -1, 4}};
        exits[17] = new int[][]{{-3, 16, -1}};
        menus[19] = new int[][]{{0, 3, 48, 1}, {0, 49, 1, 0, -1, 0}, {1, 23, 0, 48, -3, 1}, {2, 24, 0, 0, -3, 2}};
        exits[19] = new int[][]{{-3, 16, -1}};
        menus[20] = new int[][]{{0, 3, 3, 1}, {0, 60, 1, 0, -1, 0}, {1, 23, 0, 5, -1, 1}, {2, 24, 0, 0, -3, 2}};
        exits[20] = new int[][]{{-3, 0, -1}};
        exits[22] = new int[][]{{-2, 23, -1}};
        exits[23] = new int[][]{{-2, 0, -1}};
        exits[24] = new int[][]{{-3, 16, -1}};
        exits[25] = new int[][]{{-3, 11, -1}};
        exits[26] = new int[][]{{-3, 0, -1}};
        exits[27] = new int[][]{{-2, 8, 45}, {-2, 22, -1}};
        exits[28] = new int[][]{{-2, 11, -1}, {-3, 11, -1}};
        exits[29] = new int[][]{{-2, 0, -1}, {-3, 0, -1}};
        // Transition 24 leads to 41 when condition 57 passes, else to 38.
        exits[30] = new int[][]{{1, 11, -1}, {22, 11, -1}, {24, 41, 57}, {24, 38, -1}, {25, 38, -1}, {26, 38, -1}};
        exits[31] = new int[][]{{-3, 1, -1}};
        exits[32] = new int[][]{{-2, 0, -1}};
        exits[33] = new int[][]{{-2, 35, -1}};
        exits[34] = new int[][]{{-3, 35, -1}};
        exits[35] = new int[][]{{-2, 43, 58}, {-2, 42, 62}, {-2, 36, 56}, {-2, 37, -1}};
        exits[36] = new int[][]{{52, 40, -1}, {-3, 40, -1}};
        exits[37] = new int[][]{{-3, 32, 46}, {-3, 0, -1}};
        exits[38] = new int[][]{{33, 33, -1}, {35, 35, -1}, {34, 34, -1}};
        exits[39] = new int[][]{{41, 40, -1}};
        exits[40] = new int[][]{{40, 30, -1}};
        exits[41] = new int[][]{{39, 38, -1}};
        exits[42] = new int[][]{{42, 44, -1}};
        exits[43] = new int[][]{{36, 36, -1}};
        exits[44] = new int[][]{{35, 37, -1}};
    }

    private DCApe midlet;
    private GameScreen screen;
    /**
     * Stays -1 until start calls go; paint draws nothing before then.
     */
    private int state = -1;
    private ItemList list;
    /**
     * Filled by the UI callbacks and emptied only by the loop thread in tick.
     */
    private final Vector input = new Vector();

    public MainCanvas(DCApe midlet) {
        instance = this;
        this.midlet = midlet;
        setCommandListener(this);
        for (int i = 0; i < softkeys.length; i++) {
            Platform.addCommand(softkeys[i][0], softkeys[i][1], null, softkeys[i][2]);
        }
        ItemList.upArrowSprite = new Sprite(Resources.get(196608), false);
        ItemList.downArrowSprite = new Sprite(Resources.get(196609), false);
        ItemList.leftArrow = new Sprite(Resources.get(196610), false);
        ItemList.rightArrow = new Sprite(Resources.get(196611), false);
    }

    final void start(GameScreen screen) {
        this.screen = screen;
        // The first state is entered before the thread starts, so the first tick already has a
        // state.
        go(3, -1);
        new Thread(this).start();
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (!closeRequested) {
            long now = System.currentTimeMillis();
            // dt covers the whole previous pass, sleep included.
            int dt = (int) (now - last);
            last = now;
            // The same lock as paint, so a state change and a paint never interleave.
            synchronized (this) {
                tick(dt);
            }
            if (repaintNeeded) {
                // Repainting happens outside the lock: serviceRepaints waits for paint, which
                // would block on the lock held by this thread.
                repaintNeeded = false;
                repaint();
                serviceRepaints();
            }
            // Each pass lasts at least the state's delay or 40 ms: with 40 ms and 12 ms of work
            // the loop sleeps 28 ms; with 50 ms of work the result is -10 and it sleeps 5 ms.
            long wait = Math.max(GameScreen.getStateDelay(state), 40) - (System.currentTimeMillis() - now);
            try { Thread.sleep(Math.max(wait, 5)); } catch (InterruptedException e) {}
        }
        midlet.destroyApp(true);
    }

    private void tick(int dt) {
        while (input.size() > 0) {
            // Events are handled oldest first; each goes to the list before the screen.
            int[] e = (int[]) input.elementAt(0);
            input.removeElementAt(0);
            if (list != null) list.handleKey(e[0], e[1]);
            screen.handleInput(state, e[0], e[1]);
            // With no list, the code-7 command acts as back; list-less states get that softkey in
            // go.
            if (list == null && e[1] == 3 && e[0] == 7) screen.requestBack();
            if (state == 8 && list != null) relabel();
        }
        // -1 means the screen asks for nothing; only then does the list get its update.
        int result = screen.update(state, dt);
        if (result == -1 && list != null) {
            int[] click = list.update(dt);
            if (click != null) {
                // A click with 1 first chooses item click[1]; otherwise a second value of 5 takes
                // the back exit.
                if (click[0] == 1) {
                    choose(click[1]);
                } else if (click[1] == 5) {
                    result = -3;
                }
            }
        }
        if (result != -1) follow(result);
    }

    // Runs the row's command and follows its target
    private void choose(int id) {
        int[][] rows = menus[state];
        for (int i = 1; i < rows.length; i++) {
            // Rows are matched on their item id, column 5, not on their row number; menu 11 has
            // item 55 on row 1.
            if (rows[i][5] == id) {
                int from = state;
                if (rows[i][3] != 0) screen.runCommand(rows[i][3]);
                // A command that already changed state ends here, so the row's target can't cause
                // a second transition.
                if (state != from) return;
                int target = rows[i][4];
                if (target == -2 || target == -3) {
                    follow(target);
                } else if (target >= 0) {
                    go(target, id);
                }
                return;
            }
        }
    }

    // Takes the first exit of the current state for this trigger whose condition passes
    private void follow(int trigger) {
        int[][] table = exits[state];
        // A state with no exit table ignores the trigger.
        for (int i = 0; table != null && i < table.length; i++) {
            int[] e = table[i];
            if (e[0] == trigger && (e[2] == -1 || screen.checkCondition(e[2]))) {
                // Key example: exits[1] entry {-2, 39, 53} has no key and a negative trigger, so
                // leaving state 1 hands 1; exits[30] entry {24, 41, 57} hands 24.
                go(e[1], e.length > 3 ? e[3] : trigger >= 0 ? trigger : state);
                return;
            }
        }
    }

    private void go(int target, int key) {
        int from = state;
        // The old state gets its leave phase before its list and softkeys go.
        if (from >= 0 && events[from] >= 0) screen.handleEvent(events[from], 2);
        if (list != null) {
            list.release();
            list = null;
        }
        Platform.clearSoftkeys();
        int oldGroup = from >= 0 ? groups[from] : -1;
        state = target;
        // Resources are swapped only when the group changes, so states of one group, such as 33 to
        // 38, share them; the old group is released before the new one is prepared in getMenuMode
        // passes.
        if (groups[target] != oldGroup) {
            if (oldGroup >= 0) screen.releaseState(oldGroup);
            if (groups[target] >= 0) {
                int phases = screen.getMenuMode(groups[target]);
                for (int p = 0; p < phases; p++) screen.prepareState(groups[target], p);
            }
        }
        if (events[target] >= 0) screen.handleEvent(events[target], 0);
        // menus covers only states 0 to 21; a state may also hide its menu through
        // isMenuAvailable.
        if (target < menus.length && menus[target] != null && screen.isMenuAvailable(target)) {
            list = build(target);
        }
        GameScreen.setAnimationFlag(key, target);
        screen.enterState(key, target, list);
        if (events[target] >= 0) screen.handleEvent(events[target], 1);
        // A list-less state whose first exit is transition 1, such as 30, gets softkey 7, which
        // tick turns into requestBack.
        if (list == null && exits[target] != null && exits[target][0][0] == 1) Platform.setSoftkey(7, 0);
        // A menu state whose list wasn't built moves on at once through its forward exit,
        // re-entering go.
        if (target < menus.length && menus[target] != null && list == null) follow(-2);
        repaintNeeded = true;
    }

    private ItemList build(int s) {
        int[][] rows = menus[s];
        ItemList l = new ItemList();
        screen.configureItems(s, l, rows[0][0], rows[0][1], rows[0][3]);
        String header = Platform.getText(rows[0][2]);
        if (GameScreen.hasCustomHeader(s, 1)) {
            screen.setLabel(l, header, null, 1);
        } else {
            GameScreen.setLabelImage(l, header, null, 1);
        }
        for (int i = 1; i < rows.length; i++) {
            int[] r = rows[i];
            if (r[0] < 0) continue;
            String text = screen.getItemText(s, r[1], r[0]);
            // Rows without text are dropped, except content type 6, whose rows in menu 17 have
            // text id -1.
            if (text == null && r[2] != 6) continue;
            if (r.length > 6) {
                String[] options = {Platform.getText(r[6]), Platform.getText(r[7])};
                screen.addMenuItemWithOptions(s, l, r[0], text, null, null, options, null, null, r[5]);
            } else {
                screen.addMenuItem(s, l, r[0], r[2], text, null, null, r[5]);
            }
        }
        // List type 0 gets slot 1 set to 0; slot 5 is set whenever the state has a -3 exit.
        if (rows[0][0] == 0) screen.setItemSlot(l, 1, 0);
        if (exits[s] != null) {
            for (int i = 0; i < exits[s].length; i++) {
                if (exits[s][i][0] == -3) screen.setItemSlot(l, 5, 1);
            }
        }
        GameScreen.setLayoutFlag(l, rows[0][0] == 0 ? 3 : 1);
        // updateItem runs with phase 1 before layoutRect and phase 2 after it, then the list is
        // reset.
        screen.updateItem(s, l, 1);
        screen.layoutRect(s, l);
        screen.updateItem(s, l, 2);
        l.reset();
        return l;
    }

    // The first-start language list shows its header and softkeys in the language under focus
    private void relabel() {
        GameScreen.setLabelImage(list, Platform.getText(menus[8][0][2]), null, 1);
        // Layout runs again since the new header text may differ in size.
        screen.layoutRect(8, list);
        list.reset();
    }

    protected void paint(Graphics g) {
        synchronized (this) {
            if (screen == null || state < 0) return;
            // The backdrop goes first; a state with a list paints through the overlay path, one
            // without through paintState.
            screen.paintBackdrop(g, state);
            if (list != null) {
                screen.paintWithOverlay(state, g, list);
            } else {
                screen.paintState(state, g);
            }
        }
    }

    protected void keyPressed(int key) {
        // Type 0 is a press, 1 a release, 3 a command; handling waits for the next tick.
        input.addElement(new int[]{key, 0});
    }

    protected void keyReleased(int key) {
        input.addElement(new int[]{key, 1});
    }

    public void commandAction(Command c, Displayable d) {
        int code = Platform.getCommandCode(c);
        // Commands without a code, -1, are dropped.
        if (code != -1) input.addElement(new int[]{code, 3});
    }

    protected void hideNotify() {
        if (screen == null) return;
        // Losing the screen stops the game and asks the screen to go back.
        screen.setRunning(false);
        screen.requestBack();
    }

    protected void showNotify() {
        if (screen == null) return;
        screen.setRunning(true);
        // On return the state is reset and a resume requested.
        screen.resetState();
        screen.requestResume();
    }

    // Asks for a full repaint on the next tick
    final void refresh() {
        repaintNeeded = true;
    }
}
