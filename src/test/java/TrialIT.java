import static org.junit.Assert.*;

import org.junit.Test;

// Issue 5: the trial counts uses in every start, and past the limit offers only buy and exit.
public class TrialIT extends Harness {
    static String trialText() {
        Object menu = field(get("Platform", "trialMenu"), "currentMenu");
        String[] lines = (String[]) ((Object[]) field(menu, "itemLines"))[1];
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < lines.length; i++) s.append(lines[i]).append(' ');
        return s.toString();
    }

    @Test
    public void usesAreCountedAndThePastLimitStartOnlyOffersBuyAndExit() throws Exception {
        start(true);
        choose(1);
        waitState(27);
        // five uses with this start among them
        assertTrue(trialText(), trialText().contains("Uses left: 5"));
        softkey(OK);
        waitState(8);
        stop();

        start(false);
        choose(1);
        waitState(27);
        assertTrue(trialText(), trialText().contains("Uses left: 4"));
        call("Platform", "saveRecord", "pc", new byte[]{5}, Integer.valueOf(1));
        stop();

        start(false);
        choose(1);
        waitState(27);
        // the start past the limit is recorded too
        assertEquals(6, ((byte[]) call("Platform", "loadRecord", "pc"))[0]);
        assertTrue(trialText(), trialText().contains("The trial has ended."));
        int[] codes = (int[]) field(field(get("Platform", "trialMenu"), "currentMenu"), "actionCodes");
        assertArrayEquals(new int[]{24, 6}, codes);
        // OK is not one of its choices
        softkey(EXIT);
        waitFor(() -> !running());
    }

    @Test
    public void buyFromTheMainMenuOpensTheLinkAndBackReturns() throws Exception {
        startToMenu();
        choose(0);
        waitState(29);
        softkey(BACK);
        waitState(0);
        choose(0);
        waitState(29);
        softkey(24);
        // the link is handed to the phone, and the trial build then ends
        waitFor(() -> !running());
    }
}
