import javax.microedition.lcdui.Graphics;

// Plays dialogue rows {sprite id, text id or -1[, second sprite id]} in order. A row with a text
// loops its sprites under a text page until a confirm; a row without one plays its sprites once.
// States: 0 not started, 1 text page waiting for a confirm, 2 sprites playing, 4 done.
public final class Dialog {
    int state;
    ItemList[] pages;
    int pageIndex = -1;
    boolean confirmed;
    boolean skipRequested;
    private int[][] rows;
    private Sprite sprite;
    private Sprite extra;

    public Dialog(int[][] rows) {
        this.rows = rows;
        if (rows != null) pages = new ItemList[rows.length];
    }

    // Leaves the current row and shows the next, or ends after the last
    private void next() {
        dispose();
        confirmed = false;
        if (rows == null || pageIndex + 1 >= rows.length) {
            state = 4;
            return;
        }
        int[] row = rows[++pageIndex];
        int loops = row[1] < 0 ? 1 : -1;
        sprite = load(row[0], loops);
        if (row.length > 2) extra = load(row[2], loops);
        state = 2;
        if (row[1] >= 0) {
            int w = Platform.getWidth();
            int h = Platform.getHeight();
            ItemList page = pages[pageIndex] = new ItemList();
            page.initList(1, 1, 0);
            page.setItem(0, 1, Platform.getText(row[1]), null, -1);
            page.applyStyle(4);
            page.layoutAt(4, h - h / 3 - 4, w - 8, h / 3);
            page.reset();
            state = 1;
        }
        Platform.clearSoftkeys();
        Platform.setSoftkey(1, 0);
        Platform.setSoftkey(14, 0);
    }

    private static Sprite load(int id, int loops) {
        Sprite s = new Sprite(Resources.get(id), false);
        s.setAnimation(0, loops, true);
        return s;
    }

    public final void update(int dt) {
        if (state == 0 || state == 4) return;
        if (skipRequested) {
            dispose();
            state = 4;
            return;
        }
        sprite.update(dt);
        if (extra != null) extra.update(dt);
        if (state == 1) {
            pages[pageIndex].update(dt);
            if (confirmed) next();
        } else if (sprite.isFinished() && (extra == null || extra.isFinished())) {
            next();
        }
    }

    public final boolean isDone() {
        return state == 4;
    }

    public final void paint(Graphics g) {
        int x = Platform.getWidth() >> 1;
        int y = Platform.getHeight() >> 1;
        if (sprite != null) sprite.paint(g, x, y);
        if (extra != null) extra.paint(g, x, y);
        if (state == 1) pages[pageIndex].paint(g);
    }

    // Frees the current row's sprites and page
    public final void dispose() {
        if (sprite != null) sprite.dispose();
        if (extra != null) extra.dispose();
        sprite = null;
        extra = null;
        if (pageIndex >= 0 && pages[pageIndex] != null) {
            pages[pageIndex].release();
            pages[pageIndex] = null;
        }
    }

    // Event 0 (entering the state) starts the first row
    public final void onEvent(int event) {
        if (event == 0) next();
    }
}
