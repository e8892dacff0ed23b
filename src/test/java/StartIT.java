import static org.junit.Assert.*;

import org.junit.Test;

// Issue 2, jobs 1 and 2: the start-up steps, the first-start language list, the title and help panels.
public class StartIT extends Harness {
    @Test
    public void firstStartAsksSoundAndLanguageThenShowsTitleAndHelp() throws Exception {
        start(true);
        assertEquals(3, state());
        choose(1);
        // the trial build shows its uses first
        waitState(27);
        softkey(OK);
        waitState(8);
        key(NUM0 + 8);
        assertEquals("Ja", text(23));
        key(NUM0 + 5);
        waitState(22);
        key(NUM0 + 5);
        waitState(23);
        key(NUM0 + 5);
        waitState(0);
        stop();

        start(false);
        choose(1);
        waitState(27);
        softkey(OK);
        waitState(22);
        assertEquals("Ja", text(23));
        // the panels also end by themselves
        waitFor(() -> state() == 0);
    }
}
