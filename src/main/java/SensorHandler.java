/*
 * Streams accelerometer samples into the game while it is switched on. setEnabled opens a
 * connection to the first acceleration sensor found and registers this object as its listener, and
 * dataReceived forwards each callback's first x, y and z readings.
 */
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorManager;

// Tilt input (JSR-256): the first accelerometer's x, y, z go to GameScreen.storePointer(4, ...)
// while enabled. SensorSupport catches what setEnabled throws.
public final class SensorHandler implements DataListener {
    private SensorConnection connection;

    public static boolean isAvailable() {
        return SensorManager.findSensors("acceleration", null).length > 0;
    }

    public final void setEnabled(boolean on) throws IOException {
        // Calls that repeat the current state do nothing; when no sensor exists, the [0] index
        // throws.
        if (on && connection == null) {
            String url = SensorManager.findSensors("acceleration", null)[0].getUrl();
            connection = (SensorConnection) Connector.open(url);
            // With a buffer size of 1, each callback carries one sample per channel.
            connection.setDataListener(this, 1);
        } else if (!on && connection != null) {
            connection.close();
            connection = null;
        }
    }

    public final boolean isActive() {
        return connection != null;
    }

    public final void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost) {
        GameScreen.storePointer(4, data[0].getIntValues()[0], data[1].getIntValues()[0],
                data[2].getIntValues()[0]);
    }
}
