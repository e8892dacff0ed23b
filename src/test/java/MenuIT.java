import static org.junit.Assert.*;

import org.junit.Test;

// Issue 2, jobs 3 to 5: the main menu, the cheat code, the options and the rows that lead on.
public class MenuIT extends Harness {
    @Test
    public void cheatCodeShowsItsOverlayAndUnlocksAll() throws Exception {
        startToMenu();
        keys(NUM0 + 2, NUM0 + 2, NUM0 + 6, NUM0 + 2, NUM0 + 6, NUM0 + 2, NUM0 + 7, NUM0 + 2, NUM0 + 6);
        assertNull(overlay());
        key(NUM0 + 2);
        assertNotNull(overlay());
        assertTrue(((Boolean) call("Game", "isComplete")).booleanValue());
        Thread.sleep(2300);
        assertNull(overlay());
    }

    static Object overlay() {
        return field(field(get("MainCanvas", "instance"), "screen"), "overlay");
    }

    @Test
    public void optionsToggleSoundAndVibrationAndKeepTheSettings() throws Exception {
        startToMenu();
        choose(3);
        waitState(4);
        // no sensor on this machine: no tilt row
        assertNull(((Object[]) field(list(), "itemLines"))[3]);
        // sound row: fire steps to the other option and plays the sample at the new volume
        key(NUM0 + 5);
        assertEquals(0, ((Integer) get("Platform", "volume")).intValue());
        key(NUM0 + 6);
        assertEquals(3, ((Integer) get("Platform", "volume")).intValue());
        choose(2);
        assertFalse(((Boolean) get("Platform", "vibration")).booleanValue());
        choose(4);
        waitState(9);
        choose(1);
        waitState(4);
        assertEquals("Ja", text(23));
        softkey(BACK);
        waitState(0);
        stop();

        restartToMenu();
        assertFalse(((Boolean) get("Platform", "vibration")).booleanValue());
        assertEquals("Ja", text(23));
        // back to English, the locale's language, through the options: it shows at once
        choose(3);
        waitState(4);
        choose(4);
        waitState(9);
        choose(0);
        waitState(4);
        assertEquals("Yes", text(23));
    }

    @Test
    public void rowsLeadWhereTheTableSaysAndExitEndsTheMidlet() throws Exception {
        startToMenu();
        int[][] rows = {{2, 1}, {4, 14}, {5, 15}, {8, 16}};
        for (int i = 0; i < rows.length; i++) {
            choose(rows[i][0]);
            waitState(rows[i][1]);
            softkey(BACK);
            waitState(0);
        }
        choose(11);
        waitState(20);
        choose(1);
        waitFor(() -> !running());
    }
}
