// SKELETON: to be written
public final class SensorHandler {
    public static boolean isAvailable() { return false; }
    public final void setEnabled(boolean on) {}
    public final boolean isActive() { return false; }
}
