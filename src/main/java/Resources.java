/*
 * Reads a whole class-path resource into an array of its exact length; id 0x20005 maps to
 * /res/2/5. The result is null when the resource is missing or a read fails.
 */
import java.io.InputStream;

// Resources by id: (type << 16) | index, shipped as /res/<type>/<index>
public final class Resources {
    public static byte[] get(int id) {
        try {
            InputStream in = Resources.class.getResourceAsStream("/res/" + (id >> 16) + "/" + (id & 0xFFFF));
            byte[] buf = new byte[256];
            int n = 0;
            int r;
            while ((r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
                // A full buffer doubles, from 256 to 512 and on, so the next read has room.
                if (n == buf.length) {
                    byte[] bigger = new byte[n * 2];
                    System.arraycopy(buf, 0, bigger, 0, n);
                    buf = bigger;
                }
            }
            in.close();
            byte[] data = new byte[n];
            System.arraycopy(buf, 0, data, 0, n);
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
