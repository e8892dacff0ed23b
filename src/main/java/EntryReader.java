// Reads a table of entries: a 4-byte key, a flag byte and a value
// whose encoding depends on format.
public final class EntryReader {
    int format;     // value encoding selector
    int[] values;   // per-entry value (-1 when the format carries none)
    int[] keys;     // per-entry ID
    byte[] flags;   // per-entry flag byte
    int scale;

    public EntryReader(int fmt, int scale) {
        format = fmt;
        this.scale = scale;
    }

    public final int read(byte[] data, int pos, boolean compact) {
        // The count is one unsigned byte, so there are at most 255 entries; a count of 0 yields
        // empty arrays.
        int total = data[pos++] & 0xFF;

        values = new int[total];
        keys = new int[total];
        flags = new byte[total];

        for (int i = 0; i < total; i++) {
            int key = ((data[pos++] & 0xFF) << 24)
                    | ((data[pos++] & 0xFF) << 16)
                    | ((data[pos++] & 0xFF) << 8)
                    | (data[pos++] & 0xFF);
            keys[i] = key;

            flags[i] = data[pos++];

            int v = -1;

            // Formats 0, 3 and 4 read 4 bytes and formats 1 and 2 read 1 or 2. Format 5 reads 2
            // bytes; any other format reads none, keeping -1 and advancing 5 bytes per entry.
            if (format != 0 && format != 3 && format != 4) {
                // format 1-2: signed byte (compact) or signed short
                if (format == 1 || format == 2) {
                    if (compact) {
                        v = data[pos++];
                    } else {
                        // The unmasked high byte sign-extends, so 0xFF 0xFE gives -2.
                        v = (data[pos++] << 8) | (data[pos++] & 0xFF);
                    }
                } else if (format == 5) {
                    // signed short shifted up by 8 bits
                    v = ((data[pos++] << 8) | (data[pos++] & 0xFF)) << 8;
                }
                // other formats: nothing read, leave as -1
            } else {
                // read as 4-byte int
                v = ((data[pos++] & 0xFF) << 24)
                  | ((data[pos++] & 0xFF) << 16)
                  | ((data[pos++] & 0xFF) << 8)
                  | (data[pos++] & 0xFF);
            }

            values[i] = v;
        }

        return pos;
    }
}
