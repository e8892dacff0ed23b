/*
 * Writes one tilt reading, "50 -25 0", to a file and names it in sensor.file before start-up, so
 * the game finds an accelerometer. The test then toggles the tilt row in the main options and in
 * the pause menu's options, and watches tiltX and tiltY.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

// Issue 6: the tilt row and tilt readings moving the menu backdrop.
public class SensorIT extends Harness {
    @Test
    public void theTiltRowTogglesTheSensorWhoseReadingsMoveTheBackdrop() throws Exception {
        File readings = new File("target/tilt.txt");
        FileWriter w = new FileWriter(readings);
        w.write("50 -25 0\n");
        w.close();
        System.setProperty("sensor.file", readings.getAbsolutePath());
        startToMenu();
        choose(3);
        waitState(4);
        // With a sensor present, row 3 of the options list holds the tilt text.
        assertEquals(text(42), ((String[][]) field(list(), "itemLines"))[3][0]);
        int x = integer("Game", "tiltX");
        // Readings come every 100 ms, so an unchanged tiltX after 300 ms shows the sensor is off.
        Thread.sleep(300);
        assertEquals(x, integer("Game", "tiltX"));
        choose(3);
        waitFor(() -> integer("Game", "tiltX") > x + 20 && integer("Game", "tiltY") > 0);
        softkey(BACK);
        waitState(0);
        choose(3);
        waitState(4);
        // Selecting the row a second time turns the sensor off again.
        choose(3);
        int y = integer("Game", "tiltX");
        Thread.sleep(300);
        assertEquals(y, integer("Game", "tiltX"));
        // the pause menu's options have the row too
        softkey(BACK);
        waitState(0);
        newGame();
        softkey(PAUSE);
        waitState(11);
        choose(2);
        waitState(10);
        assertEquals(text(42), ((String[][]) field(list(), "itemLines"))[3][0]);
        choose(3);
        waitFor(() -> integer("Game", "tiltX") > y + 20);
    }
}
