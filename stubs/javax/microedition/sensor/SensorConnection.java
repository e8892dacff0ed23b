// Stand-in of the device API (JSR-256) for the emulator: own code written from its callers,
// not recalled from any vendor implementation. Only the members SensorHandler calls.
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
    void setDataListener(DataListener listener, int bufferSize);
}
