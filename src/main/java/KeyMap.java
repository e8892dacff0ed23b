// Key table constants.
public final class KeyMap {
    public static final byte firstCode = 35;
}
