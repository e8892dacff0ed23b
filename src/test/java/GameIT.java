/*
 * Drives the running MIDlet in the emulator through menus, keys and softkeys, then checks the game
 * by reading its fields and calling its methods by name. The tests cover winning and losing a
 * level, practice, pause and options, high scores, level unlocking and the menu backdrop. Each
 * step waits for a state number before the next input, so every input lands on the intended
 * screen. Several checks look at what survives a stop and start, or at what sits in the record
 * store.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

// Issue 3: playing, losing, practising, pausing, scores and the menu backdrop.
public class GameIT extends Harness {
    /**
     * The track the game screen last played, read from its lastTrack field.
     */
    static int music() {
        return ((Integer) field(field(get("MainCanvas", "instance"), "screen"), "lastTrack")).intValue();
    }

    /**
     * Reads the solved flags held in memory, not the saved record.
     */
    static boolean solved(int level) {
        return ((boolean[]) get("Game", "solved"))[level];
    }

    @Test
    public void aWonLevelGivesResultsTheBonusStageAndTheNextLevelAndIsKept() throws Exception {
        startToMenu();
        newGame();
        assertEquals(0, integer("Game", "currentLevel"));
        win();
        // Waits for the winning track before the dialogue and results screens appear.
        waitFor(() -> music() == 65550);
        // level 0 has a dialogue after it
        waitState(41);
        softkey(SKIP);
        waitState(38);
        int score = integer("Game", "score");
        assertTrue(score > 250);
        softkey(OK);
        waitState(33);
        softkey(OK);
        // the score passed thresholds[1]: the bonus stage, once
        waitState(43);
        assertEquals(1, integer("Game", "stage"));
        softkey(OK);
        waitState(30);
        assertEquals(1, integer("Game", "currentLevel"));
        assertTrue(solved(0));
        stop();

        // After the stop and a fresh start, the checks see what the game kept: level 0 solved,
        // level 1 not, the first high score and the bonus flag.
        start(false);
        assertTrue(solved(0));
        assertFalse(solved(1));
        assertEquals(score, ((int[]) get("Game", "highScores"))[0]);
        assertTrue(((Boolean) get("Game", "bonusUnlocked")).booleanValue());
    }

    @Test
    public void aLostLevelPlaysTheLostEndAndItsResults() throws Exception {
        startToMenu();
        newGame();
        lose();
        // A loss plays a different track from a win before its results screen.
        waitFor(() -> music() == 65549);
        waitState(38);
        // one command a softkey on the canvas, and its OK goes on when pressed
        assertEquals("[More games, OK]", labels());
        // Picks the OK Command by its label and fires it through commandAction with the current
        // screen, as a softkey press would.
        Command ok = null;
        for (Object c : commands()) if (((Command) c).getLabel().equals("OK")) ok = (Command) c;
        display().commandAction(ok, display().getCurrent());
        waitState(33);
        softkey(OK);
        // not practice: the same level again
        waitState(40);
        softkey(SKIP);
        waitState(30);
        // Back in play, only Pause is shown, and the level and its solved flag are unchanged.
        assertEquals("[Pause]", labels());
        assertEquals(0, integer("Game", "currentLevel"));
        assertFalse(solved(0));
    }

    // The commands on the canvas, as the phone holds them
    static Vector commands() throws Exception {
        // MIDP's Displayable has no public getter for its commands, so the private getCommands is
        // called by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(display().getCurrent());
    }

    static String labels() throws Exception {
        ArrayList<String> labels = new ArrayList<>();
        for (Object c : commands()) labels.add(((Command) c).getLabel());
        // Sorting makes the result independent of the order in which the commands were added.
        Collections.sort(labels);
        return labels.toString();
    }

    // The phone's screen as the emulator last drew it
    static int[] screen() {
        BufferedImage i = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // Returns ARGB pixels row by row, for comparing whole screens.
        return i.getRGB(0, 0, i.getWidth(), i.getHeight(), null, 0, i.getWidth());
    }

    @Test
    public void aRunningRoundIsRedrawnAsTheTimeRunsAndOnAHit() throws Exception {
        startToMenu();
        newGame();
        int[] before = screen();
        // More than a second of play changes the picture even without input.
        Thread.sleep(1100);
        assertFalse(Arrays.equals(before, screen()));
        before = screen();
        int hits = integer("Game", "hits");
        // Presses the key for the current target: targets 0 to 3 map to keys 2, 4, 6 and 8, so
        // target 1 means key 4.
        key(NUM0 + new int[]{2, 4, 6, 8}[integer("Game", "target")]);
        assertEquals(hits + 1, integer("Game", "hits"));
        assertFalse(Arrays.equals(before, screen()));
    }

    @Test
    public void practiceIsPlayedButNotSaved() throws Exception {
        startToMenu();
        choose(2);
        waitState(1);
        choose(1);
        waitState(5);
        choose(0);
        waitState(7);
        choose(0);
        waitState(40);
        softkey(SKIP);
        waitState(30);
        assertTrue(((Boolean) get("Game", "practiceMode")).booleanValue());
        lose();
        waitState(38);
        softkey(OK);
        waitState(33);
        softkey(OK);
        waitState(32);
        assertFalse(solved(0));
        // The stored game record is still 72 zero bytes, so nothing from the practice round was
        // saved.
        assertArrayEquals(new byte[72], (byte[]) call("Platform", "loadRecord", "game"));
    }

    @Test
    public void pauseResumesRestartsSetsOptionsAndQuits() throws Exception {
        startToMenu();
        newGame();
        key(NUM0 + 2);
        key(NUM0 + 4);
        softkey(PAUSE);
        waitState(11);
        choose(0);
        waitState(30);
        // Resuming keeps the round, so both presses were counted as a hit or a miss.
        assertEquals(2, integer("Game", "hits") + integer("Game", "misses"));
        // the phone hides the game: it pauses
        interrupt();
        waitState(11);
        choose(2);
        waitState(10);
        // Entry 1 of the options leaves the volume at 0, and entry 4 below turns vibration off.
        choose(1);
        assertEquals(0, ((Integer) get("Platform", "volume")).intValue());
        choose(4);
        assertFalse(((Boolean) get("Platform", "vibration")).booleanValue());
        softkey(BACK);
        waitState(11);
        // Entry 1 of the pause menu restarts the round, so the hit and miss counts go back to 0.
        choose(1);
        waitState(30);
        assertEquals(0, integer("Game", "hits") + integer("Game", "misses"));
        softkey(PAUSE);
        waitState(11);
        choose(5);
        waitState(0);
    }

    @Test(timeout = 60000)
    public void highScoresListTheBestAndResetAllClearsThem() throws Exception {
        startToMenu();
        // Six scores go through endRound one at a time; only the best five stay, highest first, so
        // 50 drops out.
        int[] scores = {300, 100, 500, 200, 400, 50};
        for (int i = 0; i < scores.length; i++) {
            set("Game", "score", Integer.valueOf(scores[i]));
            call("Game", "endRound");
        }
        assertArrayEquals(new int[]{500, 400, 300, 200, 100}, (int[]) get("Game", "highScores"));
        choose(8);
        waitState(16);
        choose(0);
        waitState(17);
        // Row 0, column 1 of the table's wrapped text holds the top score.
        assertEquals("500", ((String[][][]) field(list(), "rowStringLines"))[0][1][0]);
        // a second layout keeps the table's text
        list().getClass().getMethod("layoutAt", int.class, int.class, int.class, int.class).invoke(list(), 0, 0, 240, 320);
        assertEquals("500", ((String[][][]) field(list(), "rowStringLines"))[0][1][0]);
        // a cell narrower than a character: one character a line
        Object font = call("Platform", "getBodyFont");
        assertArrayEquals(new String[]{"5", "0", "0"}, (String[]) call("ItemList", "wrapText", "500", font, 1));
        // A negative width behaves like a width of 1.
        assertArrayEquals(new String[]{"5", "0", "0"}, (String[]) call("ItemList", "wrapText", "500", font, -1));
        softkey(BACK);
        waitState(16);
        choose(1);
        waitState(19);
        choose(1);
        waitState(16);
        // Confirming the reset sets every high score back to 0.
        assertArrayEquals(new int[5], (int[]) get("Game", "highScores"));
    }

    @Test
    public void levelsOpenInOrderAndTheCheatOpensThemAll() throws Exception {
        startToMenu();
        // an unsolved row plays the first unsolved level
        assertEquals(0, ((Integer) call("Game", "levelFor", 2, 5)).intValue());
        ((boolean[]) get("Game", "solved"))[0] = true;
        assertEquals(1, ((Integer) call("Game", "levelFor", 0, 7)).intValue());
        assertEquals(0, ((Integer) call("Game", "levelFor", 0, 0)).intValue());
        set("Game", "world", Integer.valueOf(0));
        assertEquals(1, ((Integer) call("Game", "firstUnsolvedLevel")).intValue());
        // After this ten-key sequence at the menu, levelFor(3, 7) gives 37 and firstUnsolvedWorld
        // gives 4.
        keys(NUM0 + 2, NUM0 + 2, NUM0 + 6, NUM0 + 2, NUM0 + 6, NUM0 + 2, NUM0 + 7, NUM0 + 2, NUM0 + 6, NUM0 + 2);
        assertEquals(37, ((Integer) call("Game", "levelFor", 3, 7)).intValue());
        assertEquals(4, ((Integer) call("Game", "firstUnsolvedWorld")).intValue());
    }

    @Test
    public void theBackdropAnimatesUntilTheAnimationIsSwitchedOff() throws Exception {
        startToMenu();
        // playTime advances while the menu backdrop animates.
        int before = integer("Game", "playTime");
        Thread.sleep(300);
        assertTrue(integer("Game", "playTime") > before);
        choose(3);
        waitState(4);
        choose(5);
        waitState(2);
        choose(10);
        // Entry 10 switches animating off, and playTime stays put until entry 0 turns it back on.
        assertFalse(((Boolean) get("Game", "animating")).booleanValue());
        int stopped = integer("Game", "playTime");
        Thread.sleep(300);
        assertEquals(stopped, integer("Game", "playTime"));
        choose(0);
        assertTrue(((Boolean) get("Game", "animating")).booleanValue());
    }
}
