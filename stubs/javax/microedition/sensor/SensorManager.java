// Stand-in of the device API (JSR-256) for the emulator: own code written from its callers,
// not recalled from any vendor implementation. Only the members SensorHandler calls.
// One accelerometer exists when the system property "sensor.file" names a text file of
// "x y z" lines (integers); while a listener is set, one line is handed over every 100 ms,
// and the file is read again from the top at its end. Unset: no sensor is found.
package javax.microedition.sensor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import javax.microedition.io.Connection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SensorManager {
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        final String file = System.getProperty("sensor.file");
        if (file == null || !"acceleration".equals(quantity)) return new SensorInfo[0];
        // Lets MicroEmulator's Connector.open serve the "sensor:" scheme
        ImplFactory.registerGCF("sensor", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return new FileSensor(file);
            }
        });
        return new SensorInfo[] { new SensorInfo() {
            public String getUrl() { return "sensor:acceleration"; }
        } };
    }

    static final class FileSensor implements SensorConnection, Runnable {
        private final String file;
        private volatile DataListener listener;

        FileSensor(String file) { this.file = file; }

        public void setDataListener(DataListener l, int bufferSize) {
            listener = l;
            new Thread(this).start();
        }

        public void close() { listener = null; }

        public void run() {
            try {
                BufferedReader in = null;
                while (listener != null) {
                    Thread.sleep(100);
                    if (in == null) in = new BufferedReader(new FileReader(file));
                    String line = in.readLine();
                    if (line == null) { in.close(); in = null; continue; }
                    String[] v = line.trim().split("\\s+");
                    Data[] data = new Data[3];
                    for (int i = 0; i < 3; i++) {
                        final int[] value = { Integer.parseInt(v[i]) };
                        data[i] = new Data() { public int[] getIntValues() { return value; } };
                    }
                    DataListener l = listener;
                    if (l != null) l.dataReceived(this, data, false);
                }
            } catch (IOException e) {
            } catch (InterruptedException e) {
            }
        }
    }
}
