// Optional sensor support.
// Disabled when javax.microedition.sensor is unavailable.
public final class SensorSupport {
    private static boolean supported = false;
    private static SensorSupport instance;
    private SensorHandler sensor;

    public SensorSupport() {
        try {
            // Probing the class first turns a missing sensor API into a caught Throwable rather
            // than a failure outside this try.
            Class.forName("javax.microedition.sensor.DataListener");
            sensor = new SensorHandler();
            supported = SensorHandler.isAvailable();
        } catch (Throwable t) {
            supported = false;
        }
        // An unsupported sensor leaves the handler null for all later calls.
        if (!supported) sensor = null;
    }

    // Enables the sensor handler on event 4 and disables it on event 5.
    public final boolean onKey(int key) {
        if (!supported) return false;
        // This always returns false, so the key is never consumed here.
        if (key == 4 || key == 5) {
            try {
                boolean active = key == 4;
                if (sensor != null) sensor.setEnabled(active);
            } catch (Throwable t) { /* ignore */ }
        }
        return false;
    }

    // Queries the sensor handler; false when unsupported or on error.
    public final boolean isActive() {
        try {
            if (!supported) return false;
            return sensor != null ? sensor.isActive() : false;
        } catch (Throwable t) { return false; }
    }

    /**
     * The flag stays false until the constructor has run, through getInstance or directly.
     */
    public static boolean isSupported() { return supported; }

    public static String getSensorName() {
        return supported ? Platform.getText(42) : null;
    }

    public static SensorSupport getInstance() {
        if (instance == null) instance = new SensorSupport();
        return instance;
    }
}
