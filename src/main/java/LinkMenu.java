import javax.microedition.lcdui.Image;

// SKELETON: to be written
public final class LinkMenu {
    static String[] links = new String[0];
    static int[][] linkData;
    static ItemList[] pages;
    static ItemList activePage, failedPage, noLinkPage;
    static Image leftArrow, rightArrow;
    static int selected, shownIndex, returnIndex, pageCount, ticks, selectKey;
    static String currentLink;
    public static String[] getTitles() { return new String[0]; }
    public static void setup(int[] a, int[] b, int[] c, int[] d, String[] texts, int selectKey, int backKey) {}
}
