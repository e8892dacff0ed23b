/*
 * Turns text id columns into one ItemList page per link, each holding a title and a description,
 * plus two fixed message pages and the two arrow images drawn beside the pages. All state is
 * static, so each setup replaces the previous pages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The more-games link menu. Link table (resource 131076): a count byte, then four ints a link:
// title text id, description text id, header text id, address text id (an address or "nolink").
public final class LinkMenu {
    static String[] links = new String[0];
    static int[][] linkData;
    static ItemList[] pages;
    static ItemList activePage, failedPage, noLinkPage;
    static Image leftArrow, rightArrow;
    static int selected, shownIndex, returnIndex, pageCount, ticks, selectKey;
    static String currentLink;

    public static String[] getTitles() {
        // Row 0 of linkData holds the title text ids; its length gives the number of titles.
        String[] titles = new String[linkData[0].length];
        for (int i = 0; i < titles.length; i++) titles[i] = Platform.getText(linkData[0][i]);
        return titles;
    }

    // descs, addresses, titleIds and headers are text id columns; titles the title texts
    public static void setup(int[] descs, int[] addresses, int[] titleIds, int[] headers, String[] titles, int selectKey, int backKey) {
        LinkMenu.selectKey = selectKey;
        selected = 0;
        pageCount = titleIds.length;
        links = new String[pageCount];
        pages = new ItemList[pageCount];
        leftArrow = arrow(true);
        rightArrow = arrow(false);
        // With more than one page, each side keeps the arrow's width plus 5 pixels free; a single
        // page uses the full width.
        int margin = pageCount > 1 ? rightArrow.getWidth() + 5 : 0;
        for (int i = 0; i < pageCount; i++) {
            links[i] = Platform.getText(addresses[i]);
            // The "\\n" literal puts a backslash and an n into the text, not a newline character.
            pages[i] = page(headers[i], titles[i] + "\\n" + Platform.getText(descs[i]), selectKey, backKey, margin);
        }
        // These two pages confirm with key 1 and, with back code -1, set no back action.
        failedPage = page(8, Platform.getText(309), 1, -1, 0);
        noLinkPage = page(8, Platform.getText(310), 1, -1, 0);
    }

    private static ItemList page(int header, String text, int key, int backKey, int margin) {
        ItemList p = new ItemList();
        p.initList(1, 1, 0);
        p.setHeader(Platform.getText(header), null, 1);
        p.setItem(0, 1, text, null, -1);
        p.actionCodes[0] = key;
        p.actionCodes[1] = backKey;
        p.layoutAt(margin, 0, Platform.getWidth() - 2 * margin, Platform.getHeight());
        return p;
    }

    private static Image arrow(boolean left) {
        // A 6 by 11 image with one filled triangle whose tip sits at y = 5 on the left or right
        // edge.
        Image img = Image.createImage(6, 11);
        Graphics g = img.getGraphics();
        g.setColor(0);
        if (left) {
            g.fillTriangle(0, 5, 5, 0, 5, 10);
        } else {
            g.fillTriangle(5, 5, 0, 0, 0, 10);
        }
        return img;
    }
}
