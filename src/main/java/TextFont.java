/*
 * Wraps a MIDP Font with a text colour and an optional one-pixel outline; measuring goes straight
 * to the font, and the bitmap and widths arguments play no part in drawing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text drawn with a MIDP system font; a bitmap font would set bitmap, none is shipped.
public final class TextFont {
    Image bitmap;
    boolean outlined;
    private Font font;
    private int color;
    private int outlineColor;

    public TextFont(Image bitmap, byte[] widths, Font font, int color, int outlineColor) throws IOException {
        this.bitmap = bitmap;
        this.font = font;
        this.color = color;
        this.outlineColor = outlineColor;
        // An outline colour of -1 means no outline.
        outlined = outlineColor != -1;
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public final int charWidth(char c) {
        return font.charWidth(c);
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        // Four copies shifted one pixel left, right, up and down are drawn first in the outline
        // colour, which leaves a rim around the final copy.
        if (outlined) {
            g.setColor(outlineColor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
