/*
 * Checks the more-games link menu and its blinking main-menu row through the Harness, reading
 * LinkMenu's statics by reflection. One test pages through the three links and opens a real one,
 * which stops the blinking across a restart; the other forces a failed open.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Issue 5: the more-games link menu and its blinking main-menu row.
public class LinkIT extends Harness {
    static int selected() {
        return ((Integer) get("LinkMenu", "selected")).intValue();
    }

    static boolean blinking() {
        Object list = list();
        int[][] patterns = (int[][]) field(list, "blinkPatterns");
        // True only when a pattern list exists and row 1 has both a pattern and text lines.
        return patterns != null && patterns[1] != null && ((Object[]) field(list, "itemLines"))[1] != null;
    }

    @Test
    public void pagesWrapNolinkReturnsAndOpeningALinkStopsTheBlinking() throws Exception {
        startToMenu();
        assertTrue(blinking());
        choose(1);
        waitState(26);
        assertEquals(3, ((Object[]) get("LinkMenu", "pages")).length);
        // From the first of three links, left wraps to index 2.
        key(NUM0 + 4);
        assertEquals(2, selected());
        // Right from the last wraps back to 0.
        key(NUM0 + 6);
        assertEquals(0, selected());
        key(NUM0 + 4);
        // the third link is "nolink": its page, then back to that link
        key(NUM0 + 5);
        assertEquals(-2, ((Integer) get("LinkMenu", "shownIndex")).intValue());
        key(NUM0 + 5);
        assertEquals(2, selected());
        key(NUM0 + 6);
        key(NUM0 + 5);
        waitState(0);
        assertEquals("http://localhost:8080/games/1", get("LinkMenu", "currentLink"));
        assertFalse(blinking());
        stop();

        // The records of the first run are kept, so the opened link still ends the blinking.
        restartToMenu();
        assertFalse(blinking());
        choose(9);
        waitState(26);
        softkey(BACK);
        waitState(0);
    }

    @Test
    public void aFailedOpenShowsTheFailedPageThenCloses() throws Exception {
        startToMenu();
        choose(1);
        waitState(26);
        set("LinkMenu", "selected", Integer.valueOf(-1));
        Thread.sleep(200);
        assertSame(get("LinkMenu", "failedPage"), get("LinkMenu", "activePage"));
        key(NUM0 + 5);
        waitState(0);
    }
}
