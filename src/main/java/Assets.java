/*
 * Caches decoded images and sprites so each resource is loaded once: a hashtable maps a resource
 * key to a position in an append-only vector, and callers keep that int and fetch the object with
 * getImage or getSprite. prepareImage can also bake horizontal and vertical flips into a new
 * image, borrowing two pixel rows of the shared render buffer as scratch space.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

// Image and sprite caches, by index.
public final class Assets {
    private static Vector images = new Vector();
    private static Hashtable imageIndex = new Hashtable();
    private static Vector sprites = new Vector();
    private static Hashtable spriteIndex = new Hashtable();

    // Loads the PNG of resource desc (its data starts after skipPixLen bytes) once and puts
    // {image index, transform flags} in out. With usePixelCopy the flips are done on a pixel
    // copy and the flags come out 0.
    public static void prepareImage(int desc, int skipPixLen, int drawFlags, int frameCount, boolean usePixelCopy, int[] out) {
        int flags = usePixelCopy ? drawFlags : 0;
        // The low four bits hold the flags, so with a pixel copy each flip combination of one
        // resource gets its own cache entry; without one flags is 0 and a resource has a single
        // entry.
        Long key = new Long(((long) desc << 4) | flags);
        Integer index = (Integer) imageIndex.get(key);
        if (index == null) {
            byte[] data = Resources.get(desc);
            Image img = Image.createImage(data, skipPixLen, data.length - skipPixLen);
            if (flags != 0) {
                RenderBuffer rb = SpriteFrames.renderBuffer;
                if (rb == null) {
                    rb = SpriteFrames.renderBuffer = new RenderBuffer();
                }
                int w = img.getWidth();
                int h = img.getHeight();
                // Rows 0 and 1 are sized for w*h pixels: row 0 receives the decoded pixels, row 1
                // the flipped ones.
                rb.ensureRowCapacity(0, w * h, false);
                rb.ensureRowCapacity(1, w * h, false);
                int[] src = rb.pixelRows[0];
                int[] dst = rb.pixelRows[1];
                img.getRGB(src, 0, w, 0, 0, w, h);
                // Example: w = 4, i = 5 gives x = 1, y = 1; with bit 1 set x becomes 2, so dst[6]
                // = src[5].
                for (int i = 0; i < w * h; i++) {
                    int x = i % w;
                    int y = i / w;
                    if ((flags & 1) != 0) x = w - 1 - x;
                    if ((flags & 2) != 0) y = h - 1 - y;
                    dst[y * w + x] = src[i];
                }
                img = Image.createRGBImage(dst, w, h, true);
            }
            // The index is the new element's position, and nothing in this class removes elements,
            // so it stays valid.
            index = new Integer(images.size());
            images.addElement(img);
            imageIndex.put(key, index);
        }
        out[0] = index.intValue();
        out[1] = usePixelCopy ? 0 : drawFlags;
    }

    public static Image getImage(int index) {
        return (Image) images.elementAt(index);
    }

    // Loads sprite id once; returns its index
    public static int spriteIndex(int id) {
        Integer index = (Integer) spriteIndex.get(new Integer(id));
        if (index == null) {
            index = new Integer(sprites.size());
            sprites.addElement(new Sprite(Resources.get(id), false));
            spriteIndex.put(new Integer(id), index);
        }
        return index.intValue();
    }

    public static Sprite getSprite(int index) {
        return (Sprite) sprites.elementAt(index);
    }
}
