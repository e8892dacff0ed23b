import static org.junit.Assert.*;

import org.junit.Test;

// Issue 4: the story, each level's dialogues, the closing dialogue, skipping and confirming.
public class DialogIT extends Harness {
    static Object dialog() {
        return field(field(get("MainCanvas", "instance"), "screen"), "dialog");
    }

    static int row() {
        return ((Integer) field(dialog(), "pageIndex")).intValue();
    }

    @Test
    public void theStoryPlaysOnceThenTheLevelsDialoguesPageByPage() throws Exception {
        startToMenu();
        choose(2);
        waitState(1);
        choose(0);
        waitState(39);
        softkey(SKIP);
        // level 0's dialogue: a picture row, then two text pages that wait for a confirm
        waitState(40);
        waitFor(() -> row() == 1);
        Thread.sleep(500);
        assertEquals(1, row());
        key(NUM0 + 5);
        assertEquals(2, row());
        softkey(OK);
        waitState(30);
        win();
        afterWin();
        waitState(43);
        softkey(OK);
        // level 1 has no dialogue before it
        waitState(30);
        softkey(PAUSE);
        waitState(11);
        choose(5);
        waitState(0);
        choose(2);
        waitState(1);
        choose(0);
        // the story is not told twice
        waitState(5);
    }

    @Test
    public void theLastLevelWonEndsWithTheSummaryAndTheClosingDialogue() throws Exception {
        startToMenu();
        keys(NUM0 + 2, NUM0 + 2, NUM0 + 6, NUM0 + 2, NUM0 + 6, NUM0 + 2, NUM0 + 7, NUM0 + 2, NUM0 + 6, NUM0 + 2);
        ((boolean[]) get("Game", "solved"))[49] = false;
        set("Game", "bonusUnlocked", Boolean.TRUE);
        set("Game", "introSeen", Boolean.TRUE);
        choose(2);
        waitState(1);
        choose(0);
        waitState(5);
        choose(4);
        waitState(7);
        choose(9);
        waitState(40);
        softkey(SKIP);
        waitState(30);
        assertEquals(49, integer("Game", "currentLevel"));
        win();
        afterWin();
        waitState(42);
        softkey(OK);
        waitState(44);
        softkey(OK);
        waitState(32);
    }
}
