/*
 * Runs a trial-limit screen shown as an overlay. The constructor reads the link, timeout and
 * launch-limit properties and counts launches in the "pc" record. handleKey then picks a state,
 * and navigate drives the menu for it. buildMenus lazily creates three lists indexed by state (0
 * shows remaining uses, 1 is used once the count exceeds maxUses, 2 is chosen by key 4). When an
 * action dismisses the screen, navigate ends the overlay and drops the menus, so the next call
 * rebuilds them with current counts; quitting or opening the link destroys the app.
 */
import javax.microedition.lcdui.Image;

public final class TrialMenu implements Runnable {
    ItemList currentMenu;
    private ItemList[] menus;
    private String linkText;
    int state = 0;
    int reserved;
    int timeoutMillis;
    boolean dismissed;
    private int usageCount;
    private int maxUses;
    private boolean linkEnabled;
    boolean linkPresent;
    boolean finished;

    public TrialMenu() {
        this.linkText = Platform.getProperty(10);
        this.linkPresent = linkText != null;
        linkEnabled = !"nolink".equals(linkText);
        String to = Platform.getProperty(11);
        // Property 11 is given in seconds and stored in milliseconds.
        if (to != null) timeoutMillis = Integer.parseInt(to) * 1000;
        String ml = Platform.getProperty(12);
        if (ml != null) {
            maxUses = Integer.parseInt(ml);
            // A limit of 0 turns counting off, so the record is neither read nor written.
            if (maxUses != 0) {
                byte[] buf = Platform.loadRecord("pc");
                if (buf != null) {
                    // The count is kept in one signed byte, so stored values above 127 read back
                    // negative.
                    usageCount = buf[0];
                } else {
                    buf = new byte[1];
                }
                // Each construction counts one launch and saves it at once; e.g. with maxUses 3,
                // the fourth launch reads 3, stores 4 and starts in state 1.
                usageCount++;
                buf[0] = (byte) usageCount;
                Platform.saveRecord("pc", buf, 1);
                if (usageCount > maxUses) state = 1;
            }
        }
    }

    public final boolean handleKey(int key) {
        if (!linkPresent) return false;
        if (key == 2) {
            Platform.beginOverlay();
            // Recomputes the state, because navigate resets it to 0 after a dismissal even when
            // the limit is exceeded.
            if (usageCount > maxUses) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        } else if (key == 4) {
            dismissed = false;
            state = 2;
            return true;
        }
        return false;
    }

    public final int navigate(int code) {
        // Without a link property the screen is skipped and 2 is returned.
        if (!linkPresent) return 2;
        if (finished) return 0;
        int result = 0;
        if (menus == null) buildMenus();
        // After a state change, menus[state] differs from currentMenu; that call only lays out and
        // resets the new list, and the code is consumed without acting on it.
        if (currentMenu != null && currentMenu == menus[state]) {
            int[] action = currentMenu.update(code);
            if (action != null) {
                if (action[1] == 1) {
                    dismissed = true;
                    result = 4;
                } else if (action[1] == 24) { // open the link
                    DCApe.openLink(linkText);
                    finished = true;
                } else if (action[1] == 5) {
                    dismissed = true;
                    result = 4;
                } else if (action[1] == 6) {
                    finished = true;
                }
            }
        } else {
            currentMenu = menus[state];
            currentMenu.layoutAt(0, 0, Platform.getWidth(), Platform.getHeight());
            currentMenu.reset();
        }
        // Result 4 means the screen was dismissed; clearing menus forces buildMenus to run again
        // with fresh counts next time.
        if (result != 0) {
            state = 0;
            Platform.endOverlay();
            currentMenu = null;
            menus = null;
        }
        if (finished) {
            try { DCApe.instance.destroyApp(false); } catch (Exception e) {}
        }
        return result;
    }

    public final void run() {
    }

    public final void buildMenus() {
        String titleA = Platform.getText(287);
        String titleB;
        if (maxUses > 0) {
            // The remaining count includes the current launch: maxUses 5 with usageCount 2 shows
            // 4.
            String remaining = Platform.format(Platform.getText(288), new String[]{"" + ((maxUses - usageCount) + 1)});
            titleA = titleA + "\\n" + remaining;
            if (usageCount > maxUses) {
                titleB = Platform.getText(289);
            } else {
                titleB = Platform.getText(290);
            }
        } else {
            titleB = Platform.getText(290);
        }
        String fullLinkBtn;
        String fullLinkTitle;
        if (linkEnabled) {
            // Command 24 matches the link action code set on menus 1 and 2 below.
            Platform.addCommand(24, 291, null, 0);
            fullLinkBtn = titleB + "\\n" + Platform.getText(292);
            fullLinkTitle = Platform.getText(293);
        } else {
            fullLinkTitle = Platform.getText(294);
            fullLinkBtn = titleB + "\\n" + fullLinkTitle;
        }

        menus = new ItemList[3];
        String btnText = Platform.getText(295);

        menus[0] = new ItemList();
        menus[0].initList(1, 2, 0);
        menus[0].setHeader(btnText, null, 1);
        menus[0].setItem(1, 1, titleA, null, 0);
        menus[0].actionCodes[0] = 1;
        menus[0].bindFonts(Platform.getHeaderFont(), Platform.getBodyFont(), null);

        menus[1] = new ItemList();
        menus[1].initList(1, 2, 0);
        menus[1].setHeader(btnText, null, 1);
        menus[1].setItem(1, 1, fullLinkBtn, null, 0);
        if (linkEnabled) menus[1].actionCodes[0] = 24;
        menus[1].actionCodes[1] = 6;
        menus[1].bindFonts(Platform.getHeaderFont(), Platform.getBodyFont(), null);

        menus[2] = new ItemList();
        menus[2].initList(1, 2, 0);
        menus[2].setHeader(btnText, null, 1);
        menus[2].setItem(1, 1, fullLinkTitle, null, 0);
        if (linkEnabled) menus[2].actionCodes[0] = 24;
        // Past the limit the second action quits (6) instead of dismissing (5), so the screen can
        // only be left by quitting or following the link.
        if (usageCount > maxUses) {
            menus[2].actionCodes[1] = 6;
        } else {
            menus[2].actionCodes[1] = 5;
        }
        menus[2].bindFonts(Platform.getHeaderFont(), Platform.getBodyFont(), null);
    }

    public final String getLinkText() {
        if (!linkPresent) return null;
        return Platform.getText(47);
    }
}
