/*
 * Builds, lays out, animates and draws a scrollable menu or text panel on a MIDP Canvas: an
 * optional header, then items made of text with icons or sprites, option cyclers, or tables. Call
 * setFonts and set the static arrow sprites once, then per list initList, setHeader and the
 * setItem methods, then layoutItems or layoutAt. Each frame calls update and paint or paintAt, and
 * input goes to handleKey; release frees the sprites at the end. Layout stores each item's box as
 * four ints in itemRects, and keys, focusItem and painting share sel and scrollY. handleKey
 * records a click in clickResult, which the next update returns once; the marquee fields are
 * scratch space for updateWobble.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList {
    /**
     * Template sprites for the vertical scroll arrows. initList copies them into upArrow and
     * downArrow, so they must be non-null before any list is initialised.
     */
    static Sprite upArrowSprite;
    static Sprite downArrowSprite;
    /**
     * Working copies that key presses and update animate. They are static, so each initList
     * replaces the copies used by every ItemList instance.
     */
    private static Sprite upArrow;
    private static Sprite downArrow;
    /**
     * Vertical space reserved above and below the inner box when layoutItems decides to show the
     * up and down arrows; the arrows are centred in these bands.
     */
    static int upArrowMargin;
    static int downArrowMargin;
    /**
     * 0 means no scrolling, 1 moves scrollY down through the content and 2 moves it back up. Key
     * handling sets it and update applies it.
     */
    private int scrollDir;
    /**
     * Pixel offset of the content inside the inner box. update clamps it to
     * 0..contentHeight-innerH, and focusItem sets it in whole rows.
     */
    int scrollY;
    /**
     * Time not yet turned into scroll pixels; update carries the remainder so slow frames still
     * scroll at a steady rate.
     */
    private int scrollTime;
    private int contentHeight;
    private int arrowX;
    private int upArrowY;
    private int downArrowY;
    /**
     * Tracks a scroll key: 0 after the press, 1 once update has scrolled at least one step, 2 when
     * the key was released before that step. A quick tap still scrolls once.
     */
    private int scrollKeyState;
    /**
     * Horizontal arrows drawn beside the single visible item of a type 100 list; they are assigned
     * from outside and must be non-null for that type.
     */
    public static Sprite leftArrow;
    public static Sprite rightArrow;
    static int leftArrowMargin;
    static int rightArrowMargin;
    /**
     * Scratch state for updateWobble, filled from either the header or the selected item's marquee
     * fields before the call and copied back afterwards.
     */
    private int marqueeOffset;
    private int marqueeDir;
    private int marqueeTimer;
    /**
     * Shared fonts set by setFonts; initList passes them to bindFonts, which copies them into the
     * active font fields used by layout and painting.
     */
    private static TextFont headerFont;
    private static TextFont bodyFont;
    private static TextFont itemFont;
    private TextFont activeHeaderFont;
    private int headerLineH;
    private TextFont activeBodyFont;
    private int bodyLineH;
    private TextFont activeItemFont;
    private int itemLineH;
    /**
     * Font that wrapLines measures with. Callers set it just before the call and wrapLines clears
     * it to null when done.
     */
    private static TextFont measureFont;
    /**
     * Look flags filled by applyStyle. flipped puts the header across the full screen width at the
     * screen origin; skinned adds a four-pixel drawn border around the box.
     */
    private boolean drawFrame;
    private boolean skinned;
    private boolean flipped;
    private boolean hasShadow;
    private int frameFg;
    private int frameBg;
    private int shadowFg;
    private int shadowBg;
    private boolean showArrows;
    private int borderL;
    private int borderT;
    private int screenWidth;
    private int screenHeight;
    private int softkeyBarHeight;
    /**
     * List kind: 0 is a row menu with a selection bar, 1 is free-flowing text scrolled by line,
     * 100 shows only the selected item between left and right arrows.
     */
    private int type;
    private int posX;
    private int posY;
    int width;
    private int height;
    int itemCount;
    /**
     * Set by handleKey and cleared by update. While set, handleKey ignores further events, so at
     * most one click waits to be delivered.
     */
    private boolean clickedPending;
    /**
     * Click report returned by update: [0] is 0 for a passed-through key or 1 for a chosen item;
     * [1] is the key code or the item id.
     */
    private final int[] clickResult = new int[2];
    /**
     * Two key codes registered as softkeys by resetFocus. [0] confirms the selected item, [1] is
     * passed through as a plain click; -1 means the slot is unused.
     */
    final int[] actionCodes = new int[2];
    boolean hasHeader;
    private int headerAlign;
    private int headerScrollX;
    private int headerScrollDir;
    private int headerScrollDelay;
    private String headerText;
    /**
     * Header text after layout, as a one-element array. paintItemText and the header marquee read
     * only the first line.
     */
    private String[] headerLines;
    private Image headerImg;
    Sprite headerSprite;
    private int headerX;
    public int headerHeight;
    private int headerTextWidth;
    private int headerIconWidth;
    private int innerX;
    private int innerY;
    private int innerW;
    private int innerH;
    private int align;
    /**
     * Content type per slot: -1 is empty, 0 is a plain selectable item, 5 is an option item and 6
     * is a table; only 0 and 5 can be selected.
     */
    private int[] itemTypes;
    /**
     * Four ints per item at index i*4: x offset in the inner box, y offset in the content, width
     * and height. layoutItems fills it and painting and focusItem read it.
     */
    private int[] itemRects;
    /**
     * For type 1 lists, how many leading text lines of each item are indented to make room for its
     * icon.
     */
    private int[] iconLines;
    private int[] textWidths;
    private int[] iconWidths;
    /**
     * Per-item icon images indexed by the state that paintItemIcon picks, so an item that can
     * reach state 3 needs four entries.
     */
    private Image[][] itemImages;
    Sprite[] itemSprites;
    private String[] itemTexts;
    private String[][] itemLines;
    int sel;
    /**
     * Item state: 0 is normal, 1 blocks confirming the item and hides the confirm softkey, and any
     * non-zero value draws the icon in state 2.
     */
    private int[] itemStates;
    private int[] itemIds;
    private int visibleRows;
    private int rowH;
    private int selScrollX;
    private int selScrollDir;
    private int selScrollDelay;
    private int[] optionTextWidths;
    private int[] optionIconWidths;
    /**
     * Option index and option count per item; both are created on the first setItemWithOptions
     * call with length itemCount.
     */
    int[] optionSelIdx;
    int[] optionCount;
    private String[][] optionText;
    private Image[][] optionImg;
    Sprite[] optionSprite;
    /**
     * Table data per item, set from outside. columnSpecs holds a percentage or -1 per column,
     * cellAligns holds alignment flags per column, and the cell arrays are row-major with one
     * entry per cell.
     */
    int[][] columnSpecs;
    int[][] cellAligns;
    String[][] stringsTable;
    private String[][][] rowStringLines;
    Image[][] imgsTable;
    Sprite[][] spritesTable;
    private int[][] colWidths;
    private int[][] rowHeights;
    /**
     * Per-item blink timing: alternating visible and hidden durations in the same units as
     * deltaTime, read against animTime in paintItem.
     */
    int[][] blinkPatterns;
    /**
     * Running clock for blinking, masked to 28 bits in update so it stays non-negative.
     */
    private int animTime;

    /**
     * Stores the fonts that later initList calls bind. Call it before the first initList, because
     * bindFonts keeps the current font when given null.
     */
    public static void setFonts(TextFont header, TextFont body, TextFont item) {
        headerFont = header;
        bodyFont = body;
        itemFont = item;
    }

    /**
     * Prepares an empty list of nContents slots of the given kind and default look (style 2).
     * Arrow sprites and static fonts must be set before this call; items, header and layout
     * follow.
     */
    public final void initList(int listType, int nContents, int align) {
        type = listType;
        sel = -1;
        scrollY = 0;
        scrollDir = 0;
        this.align = align;
        scrollTime = 0;
        headerAlign = align;
        itemTypes = new int[nContents];
        // -1 marks a slot as empty, so setItem does not try to clear it and isSelectable skips it.
        for (int i = 0; i < nContents; i++) {
            itemTypes[i] = -1;
        }
        itemTexts = new String[nContents];
        itemLines = new String[nContents][];
        itemIds = new int[nContents];
        itemStates = new int[nContents];
        itemImages = new Image[nContents][];
        itemSprites = new Sprite[nContents];
        // Separate copies let this list animate its arrows without altering the template sprites.
        upArrow = upArrowSprite.copy();
        downArrow = downArrowSprite.copy();
        itemCount = nContents;
        headerScrollDir = 1;
        hasHeader = false;
        selScrollDir = 1;
        actionCodes[0] = -1;
        actionCodes[1] = -1;
        bindFonts(headerFont, bodyFont, itemFont);
        applyStyle(2);
        // Screen size and softkey bar height are read once here; layoutItems uses them to keep the
        // inner box above the softkey bar.
        screenWidth = Platform.getScreenWidth();
        screenHeight = Platform.getScreenHeight();
        softkeyBarHeight = Platform.getSoftkeyBarHeight();
    }

    /**
     * Sets the look flags and colours for a style number, then derives the border sizes. Call it
     * before layoutItems, because the borders feed the inner box. Fields a case does not set keep
     * earlier values.
     */
    public final void applyStyle(int style) {
        // Style 1 is a plain frame with no shadow, 2 has no frame and a screen-wide header, 3 adds
        // a gradient frame and shaded header, 4 is 3 flipped and skinned without arrows, 5 is
        // skinned but not flipped.
        switch (style) {
            case 1:
                drawFrame = true;
                frameFg = 16777215;
                frameBg = 16777215;
                flipped = false;
                hasShadow = false;
                skinned = false;
                showArrows = true;
                break;
            case 2:
                drawFrame = false;
                flipped = true;
                skinned = false;
                showArrows = true;
                break;
            case 3:
                drawFrame = true;
                frameFg = 13434828;
                frameBg = 10092441;
                flipped = false;
                hasShadow = true;
                shadowFg = 13421823;
                shadowBg = 10066431;
                skinned = false;
                showArrows = true;
                break;
            case 4:
                drawFrame = true;
                frameFg = 13434828;
                frameBg = 10092441;
                flipped = true;
                hasShadow = true;
                shadowFg = 13421823;
                shadowBg = 10066431;
                skinned = true;
                showArrows = false;
                break;
            case 5:
                drawFrame = true;
                frameFg = 13434828;
                frameBg = 10092441;
                flipped = false;
                // Style 5 does not assign shadow colours, so it keeps whichever ones an earlier
                // style or the default zero left.
                hasShadow = true;
                skinned = true;
                showArrows = false;
                break;
            default:
                break;
        }
        // A skinned box uses one-pixel borders, because layoutItems shrinks it by 8 and paintAt
        // draws the four-pixel skin around it instead.
        if (skinned) {
            borderL = 1;
            borderT = 1;
            return;
        }
        borderL = 9;
        borderT = 11;
    }

    public final void setHeader(String sHeader, Image imgHeader, int align) {
        // Only text or an image enables the header; headerSprite is assigned directly to the field
        // and is laid out and drawn only when one of these is present too.
        hasHeader = sHeader != null || imgHeader != null;
        headerText = sHeader;
        headerImg = imgHeader;
        headerAlign = align;
    }

    /**
     * Fills a slot. An occupied slot is cleared first, which disposes its sprites and may move the
     * selection. Text stays raw until layoutItems wraps it, and the icon array is stored as given.
     */
    public final void setItem(int index, int contentType, String content, Image[] icons, int id) {
        if (itemTypes[index] != -1) {
            clearItem(index);
        }
        itemTypes[index] = contentType;
        itemIds[index] = id;
        itemImages[index] = icons;
        itemTexts[index] = content;
    }

    /**
     * The old slot is cleared by setItem before the new sprite is stored, so the previous sprite
     * is disposed and this one survives.
     */
    public final void setItemWithSprite(int index, int contentType, String content, Sprite sprite, int id) {
        setItem(index, contentType, content, null, id);
        itemSprites[index] = sprite;
    }

    /**
     * Creates a type 5 item whose value cycles through options. The option count is the larger of
     * the text and image counts: 3 strings and 4 images give 4, and keys then cycle modulo 4.
     */
    public final void setItemWithOptions(int index, String content, Image[] icons, String[] options, Image[] optionImages, int id) {
        setItem(index, 5, content, icons, id);
        if (optionSelIdx == null) {
            optionSelIdx = new int[itemCount];
            optionCount = new int[itemCount];
        }
        // A new option item starts on option 0, which also makes paintItemIcon draw it in state 3.
        optionSelIdx[index] = 0;
        optionCount[index] = options != null ? options.length : 0;
        if (optionText == null) {
            optionText = new String[itemCount][];
        }
        optionText[index] = options;
        optionCount[index] = Math.max(optionCount[index], optionImages != null ? optionImages.length : 0);
        if (optionImg == null) {
            optionImg = new Image[itemCount][];
        }
        optionImg[index] = optionImages;
        // The sprite array is created here but not filled; option sprites are assigned to
        // optionSprite directly.
        if (optionSprite == null) {
            optionSprite = new Sprite[itemCount];
        }
    }

    /**
     * Empties a slot and frees its sprites. If the slot held the selection, focus moves to the
     * next selectable item; if that search wrapped to a lower index, the previous selectable item
     * is taken instead.
     */
    private void clearItem(int index) {
        // The type is still set during this search, so if this item is the only selectable one,
        // sel stays on it.
        if (itemTypes[index] != -1 && sel == index) {
            sel = nextSelectable(index);
            if (sel < index) {
                sel = prevSelectable(index);
            }
        }
        if (itemImages != null) {
            itemImages[index] = null;
        }
        if (optionImg != null) {
            optionImg[index] = null;
        }
        if (imgsTable != null) {
            imgsTable[index] = null;
        }
        // Sprites are disposed, while images and strings are only dropped.
        if (itemSprites != null && itemSprites[index] != null) {
            itemSprites[index].dispose();
            itemSprites[index] = null;
        }
        if (optionSprite != null && optionSprite[index] != null) {
            optionSprite[index].dispose();
            optionSprite[index] = null;
        }
        if (spritesTable != null && spritesTable[index] != null) {
            for (int i = 0; i < spritesTable[index].length; i++) {
                if (spritesTable[index][i] != null) {
                    spritesTable[index][i].dispose();
                }
            }
            spritesTable[index] = null;
        }
        itemTexts[index] = null;
        itemLines[index] = null;
        itemTypes[index] = -1;
        if (optionText != null) {
            optionText[index] = null;
        }
        if (columnSpecs != null) {
            columnSpecs[index] = null;
            cellAligns[index] = null;
            stringsTable[index] = null;
        }
        if (colWidths != null) {
            colWidths[index] = null;
            rowHeights[index] = null;
            rowStringLines[index] = null;
        }
    }

    /**
     * Makes the given fonts active and caches their line heights, which drive every row and line
     * step. A null argument keeps the current font. Call it before layoutItems, since layout
     * caches text widths.
     */
    public final void bindFonts(TextFont header, TextFont body, TextFont item) {
        if (header != null) {
            activeHeaderFont = header;
            headerLineH = header.getHeight();
        }
        if (body != null) {
            activeBodyFont = body;
            bodyLineH = body.getHeight();
        }
        if (item != null) {
            activeItemFont = item;
            itemLineH = item.getHeight();
        }
    }

    /**
     * Computes item sizes and positions, the inner box, arrow places and the starting selection.
     * It must run after all items and the header are set, and before update or paint. Text is
     * consumed: it moves into itemLines and its source field becomes null. Table strings stay, and
     * each layout wraps them into rowStringLines.
     */
    public final void layoutItems(int w, int h) {
        // Takes four pixels off each side for the skin border that paintAt draws outside the
        // content.
        if (skinned) {
            w -= 8;
            h -= 8;
        }
        width = w;
        height = h;
        innerX = borderL;
        // The inner box spans the width minus both side borders: an unskinned width of 176 gives
        // 176 - 18 = 158.
        innerW = w - (borderL << 1);
        // Type 100 also reserves side margins for the left and right arrows and moves the box
        // right by the left margin.
        if (type == 100) {
            innerW -= leftArrowMargin + rightArrowMargin;
            innerX += leftArrowMargin;
        }
        if (hasHeader) {
            int iconW = 0;
            int iconH = 0;
            if (headerImg != null) {
                // Each icon gets 8 pixels of padding. A header sprite overrides a header image
                // when both are present.
                iconW = headerImg.getWidth() + 8;
                iconH = headerImg.getHeight();
            }
            if (headerSprite != null) {
                iconW = headerSprite.getWidth() + 8;
                iconH = headerSprite.getHeight();
            }
            headerIconWidth = iconW;
            headerHeight = Math.max(headerLineH, iconH) + 4;
            int used = iconW;
            // A flipped header spans the whole screen, because paintAt draws it at the screen
            // origin.
            int available = flipped ? screenWidth : width;
            if (headerText != null) {
                // The header text becomes a one-line array and is nulled after measuring, so a
                // second layout reuses headerLines until setHeader supplies new text.
                headerLines = new String[]{headerText};
            }
            int textW = 0;
            boolean hasText = false;
            if (headerLines != null) {
                for (int i = 0; i < headerLines.length; i++) {
                    textW = Math.max(textW, activeHeaderFont.stringWidth(headerLines[i]));
                }
                hasText = true;
                headerText = null;
            }
            if (hasText) {
                // Header text width is capped by the space left after the icon, plus 8 padding.
                // Example: available 176, icon 24 and text 200 give min(200, 144) + 8 = 152.
                headerTextWidth = Math.min(textW, available - used - 8) + 8;
                used += headerTextWidth;
            } else {
                headerTextWidth = 0;
            }
            headerX = 0;
            // Bit 1 of the header alignment centres icon and text in the available width;
            // otherwise they start at the left edge.
            if ((headerAlign & 1) != 0) {
                headerX = available - used >> 1;
            }
        } else {
            headerHeight = 0;
        }
        int top;
        if (hasHeader) {
            top = headerHeight;
            if (flipped) {
                top += borderT;
            }
        } else {
            top = borderT;
        }
        innerY = top;
        // The lowest usable row is the top of the softkey bar, so neither inner height reaches
        // into it.
        int screenSpace = 0 + screenHeight - softkeyBarHeight;
        // fullH is the inner height without arrows and arrowH the height left between the two
        // arrow margins; both are capped by the box and by the screen.
        int fullH = Math.min(height - innerY - borderT, screenSpace - innerY);
        int arrowH = Math.min(height - borderT - downArrowMargin, screenSpace) - innerY - upArrowMargin;
        int maxIconW = 0;
        int maxIconH = 0;
        boolean hasOptions = false;
        boolean hasTable = false;
        // Only row lists (types 0 and 100) measure a shared icon column from every item; type 1
        // checks only whether any item is a table.
        if (type != 0 && type != 100) {
            if (type == 1) {
                for (int i = 0; i < itemCount; i++) {
                    hasTable = hasTable || itemTypes[i] == 6;
                }
            }
        } else {
            for (int i = 0; i < itemCount; i++) {
                Image[] images;
                if ((images = itemImages[i]) != null) {
                    for (int n = 0; n < images.length; n++) {
                        if (images[n] != null) {
                            maxIconW = Math.max(maxIconW, images[n].getWidth() + 8);
                            maxIconH = Math.max(maxIconH, images[n].getHeight() + 4);
                        }
                    }
                }
                Sprite sprite;
                if ((sprite = itemSprites[i]) != null) {
                    // Each animation is selected in turn so the largest frame over all animations
                    // counts. The sprite is left on its last animation until painting sets the
                    // state.
                    for (int n = 0; n < sprite.getAnimationCount(); n++) {
                        sprite.setAnimation(n, -2, true);
                        maxIconW = Math.max(maxIconW, sprite.getWidth() + 8);
                        maxIconH = Math.max(maxIconH, sprite.getHeight() + 4);
                    }
                }
                hasOptions = hasOptions || itemTypes[i] == 5;
                if (itemTypes[i] == 5) {
                    Image[] optImages;
                    if ((optImages = optionImg[i]) != null) {
                        for (int n = 0; n < optImages.length; n++) {
                            if (optImages[n] != null) {
                                maxIconH = Math.max(maxIconH, optImages[n].getHeight() + 4);
                            }
                        }
                    }
                    Sprite optSprite;
                    if ((optSprite = optionSprite[i]) != null) {
                        for (int n = 0; n < optSprite.getAnimationCount(); n++) {
                            optSprite.setAnimation(n, -2, true);
                            maxIconH = Math.max(maxIconH, optSprite.getHeight() + 4);
                        }
                    }
                }
            }
        }
        // Every layout reallocates the boxes and width arrays, so the x offsets start at zero.
        itemRects = new int[itemCount << 2];
        iconWidths = new int[itemCount];
        textWidths = new int[itemCount];
        if (type == 1) {
            iconLines = new int[itemCount];
        }
        if (hasOptions) {
            optionIconWidths = new int[itemCount];
            optionTextWidths = new int[itemCount];
        }
        if (hasTable) {
            colWidths = new int[itemCount][];
            rowHeights = new int[itemCount][];
            rowStringLines = new String[itemCount][][];
        }
        if (type == 0 || type == 100) {
            // Rows share one height: the tallest icon or the item font line plus 4. Example:
            // itemLineH 14 and an icon 20 high give max(24, 18) = 24.
            rowH = Math.max(maxIconH, itemLineH + 4);
        }
        for (int i = 0; i < itemCount; i++) {
            if (itemTypes[i] == 6) {
                // table item: column specs are percentages of the free width, -1 means fit to content
                int tableW = innerW - 8;
                int tableH = 0;
                int[] specs = columnSpecs[i];
                int cols = specs.length;
                int cells = 0;
                if (stringsTable[i] != null) {
                    cells = stringsTable[i].length;
                } else if (imgsTable[i] != null) {
                    cells = imgsTable[i].length;
                } else if (spritesTable[i] != null) {
                    cells = spritesTable[i].length;
                }
                // Cells are split into whole rows, so cells beyond the last full row are not laid
                // out: 7 cells in 3 columns give 2 rows.
                int rows = cells / cols;
                int[] widths = new int[cols];
                int[] heights = new int[rows];
                String[][] lines = new String[cells][];
                colWidths[i] = widths;
                rowHeights[i] = heights;
                rowStringLines[i] = lines;
                // Fit-to-content columns are sized first from their widest cell plus 6 padding;
                // percentage columns then share what is left.
                int remaining = tableW;
                for (int col = 0; col < cols; col++) {
                    if (specs[col] == -1) {
                        int colW = 0;
                        for (int cell = col; cell < cells; cell += cols) {
                            if (stringsTable[i] != null && stringsTable[i][cell] != null) {
                                String str = stringsTable[i][cell];
                                colW = Math.max(colW, activeBodyFont.stringWidth(str));
                                // Text in a fit-to-content column stays on one line; only
                                // percentage columns are wrapped below.
                                lines[cell] = new String[]{str};
                            }
                            if (imgsTable[i] != null && imgsTable[i][cell] != null) {
                                colW = Math.max(colW, imgsTable[i][cell].getWidth());
                            }
                            if (spritesTable[i] != null && spritesTable[i][cell] != null) {
                                colW = Math.max(colW, spritesTable[i][cell].getWidth());
                            }
                        }
                        colW += 6;
                        widths[col] = colW;
                        remaining -= colW;
                    }
                }
                for (int col = 0; col < cols; col++) {
                    if (specs[col] != -1) {
                        widths[col] = remaining * specs[col] / 100;
                    }
                }
                // Rounding loss goes to the last column. Example: tableW 150, a fit column 50 wide
                // and three 33% columns take 33 each from 100, leaving 1 pixel for the last
                // column.
                int slack = tableW;
                for (int col = 0; col < cols; col++) {
                    slack -= widths[col];
                }
                widths[cols - 1] += slack;
                int cell = 0;
                for (int row = 0; row < rows; row++) {
                    int rowHgt = 0;
                    int col = 0;
                    while (col < cols) {
                        if (specs[col] != -1) {
                            int textW = widths[col] - 6;
                            if (stringsTable[i] != null && stringsTable[i][cell] != null) {
                                rowStringLines[i][cell] = wrapText(stringsTable[i][cell], activeBodyFont, textW);
                            }
                        }
                        // A row is as tall as its tallest cell, judged sprite first, then image,
                        // then wrapped text, the same order paintItem draws in.
                        if (spritesTable[i] != null && spritesTable[i][cell] != null) {
                            rowHgt = Math.max(rowHgt, spritesTable[i][cell].getHeight());
                        } else if (imgsTable[i] != null && imgsTable[i][cell] != null) {
                            rowHgt = Math.max(rowHgt, imgsTable[i][cell].getHeight());
                        } else if (stringsTable[i] != null && stringsTable[i][cell] != null) {
                            rowHgt = Math.max(rowHgt, rowStringLines[i][cell].length * bodyLineH);
                        }
                        col++;
                        cell++;
                    }
                    rowHgt += 2;
                    // Row heights round up to whole line steps (bodyLineH + 2). Example: with
                    // bodyLineH 10, 25 px becomes 36.
                    int snapped = ((rowHgt - 1) / (bodyLineH + 2) + 1) * (bodyLineH + 2);
                    heights[row] = snapped;
                    tableH += snapped;
                }
                // The table item takes the full inner width, because tableW is innerW minus 8.
                itemRects[(i << 2) + 2] = tableW + 8;
                itemRects[(i << 2) + 3] = tableH;
            } else {
                int iconW = 0;
                int itemH = 0;
                // Type 1 items take their icon size from their own first image or sprite; row
                // lists use the shared column measured above.
                if (type != 0 && type != 100) {
                    if (itemImages[i] != null) {
                        iconW = itemImages[i][0].getWidth() + 8;
                        itemH = itemImages[i][0].getHeight();
                    }
                    if (itemSprites[i] != null) {
                        iconW = itemSprites[i].getWidth() + 8;
                        itemH = itemSprites[i].getHeight();
                    }
                } else {
                    iconW = maxIconW;
                    itemH = maxIconH;
                }
                iconWidths[i] = iconW;
                int itemW = 0;
                // An option item reserves room on its right for the widest option icon plus the
                // widest option text, each with 8 padding.
                if (itemTypes[i] == 5) {
                    int optIconW = 0;
                    Image[] optImages;
                    if ((optImages = optionImg[i]) != null) {
                        for (int n = 0; n < optImages.length; n++) {
                            if (optImages[n] != null) {
                                optIconW = Math.max(optIconW, optImages[n].getWidth() + 8);
                            }
                        }
                    }
                    Sprite optSprite;
                    if ((optSprite = optionSprite[i]) != null) {
                        for (int n = 0; n < optSprite.getAnimationCount(); n++) {
                            optSprite.setAnimation(n, -2, true);
                            optIconW = Math.max(optIconW, optSprite.getWidth() + 8);
                        }
                    }
                    optionIconWidths[i] = optIconW;
                    int optTextW = 0;
                    if (optionText[i] != null) {
                        for (int n = 0; n < optionText[i].length; n++) {
                            String option;
                            if ((option = optionText[i][n]) != null) {
                                optTextW = Math.max(optTextW, activeItemFont.stringWidth(option));
                            }
                        }
                        optTextW += 8;
                    }
                    optionTextWidths[i] = optTextW;
                    itemW = 0 + (optIconW + optTextW);
                }
                // in free-text lists the icon indents the first lines of text
                int indent = 0;
                int indentLines = 0;
                if (type == 1) {
                    if (itemImages[i] != null) {
                        indent = itemImages[i][0].getWidth() + 8;
                        int iconH = itemImages[i][0].getHeight();
                        // This counts the lines the icon spans, rounded up. Example: bodyLineH 10
                        // and a 30 px icon give 29 / 12 + 1 = 3 indented lines.
                        indentLines = (iconH - 1) / (bodyLineH + 2) + 1;
                    }
                    if (itemSprites[i] != null) {
                        indent = itemSprites[i].getWidth() + 8;
                        int iconH = itemSprites[i].getHeight();
                        indentLines = (iconH - 1) / (bodyLineH + 2) + 1;
                    }
                    iconLines[i] = indentLines;
                }
                // In row lists the icon column adds to the item width, while in type 1 lists the
                // icon only indents text lines.
                if (type == 0 || type == 100) {
                    itemW += iconW;
                }
                String[] texts = itemLines[i];
                String text;
                // Raw text is present only on the first layout, because it moves into itemLines.
                // Later layouts reuse the lines already wrapped and do not wrap again at a new
                // width.
                if ((text = itemTexts[i]) != null) {
                    if (type != 0 && type != 100) {
                        // Text in type 1 wraps to the inner width minus padding and any option
                        // block.
                        int avail = innerW - 8 - itemW;
                        measureFont = type == 0 ? activeItemFont : activeBodyFont;
                        texts = wrapLines(text, avail, indent, indentLines);
                    } else {
                        // Row lists keep text on one line; text that is too wide scrolls through
                        // the marquee when selected.
                        texts = new String[]{text};
                    }
                }
                if (texts != null) {
                    int textW = 0;
                    for (int n = 0; n < texts.length; n++) {
                        String line = texts[n];
                        int lineW;
                        if (type != 0 && type != 100) {
                            lineW = activeBodyFont.stringWidth(line);
                        } else {
                            lineW = activeItemFont.stringWidth(line);
                        }
                        if (n < indentLines) {
                            lineW += indent;
                        }
                        textW = Math.max(textW, lineW);
                    }
                    // Text width is capped to the room left in the inner box. Example: innerW 158,
                    // icon 24 and text 200 give 126, so the text slot is 134 and the item 158
                    // wide.
                    int clamped = Math.min(textW, innerW - itemW - 8);
                    textWidths[i] = clamped + 8;
                    itemW += textWidths[i];
                    int textH;
                    if (type != 0 && type != 100) {
                        // Each wrapped line takes bodyLineH + 2 pixels: 3 lines at bodyLineH 10
                        // give 36.
                        textH = bodyLineH * texts.length + 2 * texts.length;
                    } else {
                        textH = itemLineH + 4;
                    }
                    itemH = Math.max(itemH, textH);
                    itemTexts[i] = null;
                    itemLines[i] = texts;
                } else if (itemImages[i] == null && itemSprites[i] == null) {
                    itemH = 0;
                }
                if (type == 1 && texts == null) {
                    itemW += iconW;
                }
                // Option items span the whole inner width so their value can be drawn flush right.
                if (itemTypes[i] == 5) {
                    itemW = innerW;
                }
                // Non-empty rows in row lists all take the shared row height, which keeps
                // scrolling and focusItem in whole rows.
                if ((type == 0 || type == 100) && itemH > 0) {
                    itemH = rowH;
                }
                itemRects[(i << 2) + 2] = itemW;
                itemRects[(i << 2) + 3] = itemH;
            }
        }
        for (int i = 0; i < itemCount; i++) {
            // Alignment bit 1 centres every item in the inner width; otherwise items keep x offset
            // 0.
            if ((align & 1) != 0) {
                itemRects[i << 2] = innerW - itemRects[(i << 2) + 2] >> 1;
            }
        }
        // Type 100 stacks every item at y 0, because only the selected one is drawn.
        if (type == 100) {
            innerH = fullH;
            contentHeight = rowH;
            for (int i = 0; i < itemCount; i++) {
                itemRects[(i << 2) + 1] = 0;
                itemRects[(i << 2) + 3] = rowH;
            }
        } else {
            // lay out once without arrows, and again with arrow space if the content does not fit
            boolean withArrows = false;
            // This runs at most twice: one pass without arrows, and a second with arrow margins if
            // the first one asks for them.
            do {
                if (withArrows) {
                    innerY = top + upArrowMargin;
                    innerH = arrowH;
                    arrowX = width >> 1;
                    // Arrows are centred horizontally and placed in the middle of their margin
                    // bands, relative to the list origin.
                    upArrowY = innerY - upArrowMargin + (upArrowMargin >> 1);
                    downArrowY = innerY + innerH + (downArrowMargin >> 1);
                } else {
                    innerH = fullH;
                }
                // Type 1 pads the box by 2 at top and bottom, then trims it to whole line steps
                // and centres the leftover. Example: innerH 100 and step 12 give 96 with 2 added
                // to innerY.
                if (type == 1) {
                    innerY += 2;
                    innerH -= 4;
                    boolean anyText = false;
                    int n = itemCount;
                    while (--n >= 0) {
                        anyText = anyText || itemLines[n] != null;
                    }
                    if (anyText) {
                        int lineStep = bodyLineH + 2;
                        innerY += innerH % lineStep >> 1;
                        innerH = innerH / lineStep * lineStep;
                    }
                }
                int y = 0;
                for (int i = 0; i < itemCount; i++) {
                    itemRects[(i << 2) + 1] = y;
                    y += itemRects[(i << 2) + 3];
                    // Type 1 items start on line-step boundaries: with a step of 12, an end at 25
                    // moves the next item to 36.
                    if (type == 1 && y != 0) {
                        y = ((y - 1) / (bodyLineH + 2) + 1) * (bodyLineH + 2);
                    }
                }
                if (itemCount > 0) {
                    // Content height is the bottom of the last item, since items are stacked in
                    // order.
                    contentHeight = itemRects[((itemCount - 1) << 2) + 1] + itemRects[((itemCount - 1) << 2) + 3];
                }
                // Arrows are kept when the content overflows, or with showArrows when at least
                // three rows or lines would still fit between the arrows.
                if (withArrows) {
                    withArrows = false;
                } else if (contentHeight > innerH) {
                    withArrows = true;
                } else if (showArrows) {
                    if (type == 0 && arrowH / rowH >= 3) {
                        withArrows = true;
                    } else if (type == 1 && arrowH / (bodyLineH + 2) >= 3) {
                        withArrows = true;
                    }
                }
            } while (withArrows);
        }
        // Row lists compute whole visible rows; when content overflows, the unused part of the box
        // is split above and below. Example: innerH 100 and rowH 24 give 4 rows, and innerY moves
        // down 2.
        if (type == 0) {
            visibleRows = innerH / rowH;
            if (innerH < contentHeight) {
                innerY += innerH - visibleRows * rowH >> 1;
            }
        }
        // The start falls on the nearest selectable item at or before sel, wrapping. Example: sel
        // 0 not selectable, selectable items 2 and 5 of 6 gives 5.
        if (sel == -1) {
            sel = 0;
        }
        sel = nextSelectable(sel);
        if (sel != -1) {
            sel = prevSelectable(sel);
        }
        // Scrolling restarts at the top, and focusItem then scrolls to bring the selection into
        // view.
        scrollY = 0;
        if (sel != -1) {
            focusItem(sel);
        }
    }

    /**
     * Lays out at the given size, then remembers the position that paint uses.
     */
    public final void layoutAt(int x, int y, int w, int h) {
        posX = 0;
        posY = 0;
        layoutItems(w, h);
        posX = x;
        posY = y;
    }

    /**
     * Re-registers softkeys and restarts scrolling, the header marquee delay, the blink clock and
     * the arrow animations; it does not change sel or item data.
     */
    public final void reset() {
        resetFocus();
        scrollDir = 0;
        headerScrollDelay = 0;
        animTime = 0;
        upArrow.setAnimation(0, -1, true);
        downArrow.setAnimation(0, -1, true);
    }

    /**
     * Advances scrolling, marquees, blinking and sprites by deltaTime. It returns clickResult once
     * after a click and null otherwise. The returned array is the list's own buffer, so read it
     * before the next handleKey.
     */
    public final int[] update(int deltaTime) {
        animTime += deltaTime;
        animTime &= 0xfffffff;
        if (scrollDir != 0 && contentHeight > innerH) {
            scrollTime += deltaTime;
            // Scrolls one line step (bodyLineH + 2) per 300 ms and keeps unused time in
            // scrollTime. Example: bodyLineH 12 and 50 ms give 50 * 14 / 300 = 2 px. That uses
            // 2 * 300 / 14 = 42 ms and carries 8 ms.
            int step = scrollTime * (bodyLineH + 2) / 300;
            scrollTime -= step * 300 / (bodyLineH + 2);
            if (scrollDir == 2) {
                scrollY -= step;
            } else if (scrollDir == 1) {
                scrollY += step;
            }
            // A key released before the first step (state 2) stops after this step; otherwise the
            // state records that a step happened, so release can stop it directly.
            if (scrollKeyState == 2) {
                scrollDir = 0;
            } else {
                scrollKeyState = 1;
            }
            // Clamps the scroll to the content; the upper bound is positive because this block
            // runs only when content exceeds the box.
            scrollY = Math.max(scrollY, 0);
            scrollY = Math.min(scrollY, contentHeight - innerH);
        }
        if (hasHeader) {
            if (headerSprite != null) {
                headerSprite.update(deltaTime);
            }
            String[] lines = null;
            if (headerLines != null) {
                lines = headerLines;
            }
            // The header marquee state goes through the shared scratch fields, then is copied
            // back.
            if (lines != null) {
                marqueeTimer = headerScrollDelay;
                marqueeOffset = headerScrollX;
                marqueeDir = headerScrollDir;
                updateWobble(deltaTime, activeHeaderFont.stringWidth(lines[0]), headerTextWidth - 8);
                headerScrollX = marqueeOffset;
                headerScrollDir = marqueeDir;
                headerScrollDelay = marqueeTimer;
            }
        }
        for (int i = 0; i < itemCount; i++) {
            if (itemSprites[i] != null && itemSprites[i] != null) {
                itemSprites[i].update(deltaTime);
            }
            if (optionSprite != null && optionSprite[i] != null) {
                optionSprite[i].update(deltaTime);
            }
            if (spritesTable != null && spritesTable[i] != null) {
                for (int n = 0; n < spritesTable[i].length; n++) {
                    Sprite sprite;
                    if ((sprite = spritesTable[i][n]) != null) {
                        sprite.update(deltaTime);
                    }
                }
            }
            // Only the selected item's first line scrolls, measured with the item font against its
            // text slot minus padding.
            if (i == sel && itemLines[i] != null) {
                marqueeTimer = selScrollDelay;
                String[] lines;
                if ((lines = itemLines[i]) != null) {
                    marqueeOffset = selScrollX;
                    marqueeDir = selScrollDir;
                    updateWobble(deltaTime, activeItemFont.stringWidth(lines[0]), textWidths[i] - 8);
                    selScrollX = marqueeOffset;
                    selScrollDir = marqueeDir;
                }
                selScrollDelay = marqueeTimer;
            }
        }
        upArrow.update(deltaTime);
        downArrow.update(deltaTime);
        // In type 1 each arrow shows animation 2 while scrolling its way and 0 otherwise; in other
        // kinds the one-shot animation a key starts falls back to 0 when it finishes.
        if (type == 1) {
            int upAnim;
            if ((upAnim = scrollDir == 2 ? 2 : 0) != upArrow.getAnimation()) {
                upArrow.setAnimation(upAnim, -1, true);
            }
            int downAnim;
            if ((downAnim = scrollDir == 1 ? 2 : 0) != downArrow.getAnimation()) {
                downArrow.setAnimation(downAnim, -1, true);
            }
        } else {
            if (upArrow.isFinished()) {
                upArrow.setAnimation(0, -1, true);
            }
            if (downArrow.isFinished()) {
                downArrow.setAnimation(0, -1, true);
            }
        }
        if (type == 100 && leftArrow != null) {
            leftArrow.update(deltaTime);
            rightArrow.update(deltaTime);
            if (leftArrow.isFinished()) {
                leftArrow.setAnimation(0, -1, true);
            }
            if (rightArrow.isFinished()) {
                rightArrow.setAnimation(0, -1, true);
            }
        }
        // A pending click is delivered on exactly one update, which also lets handleKey accept
        // input again.
        if (clickedPending) {
            clickedPending = false;
            return clickResult;
        }
        return null;
    }

    /**
     * Draws the list with its top-left at x, y: header band, frame, skin border, the items for the
     * list kind, then the scroll arrows. The caller's clip is restored at the end.
     */
    public final void paintAt(Graphics g, int x, int y) {
        // The four-pixel shift matches the 8 pixels layoutItems removed for the skin.
        if (skinned) {
            x += 4;
            y += 4;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int headerBoxX = 0;
        int headerBoxY = 0;
        int headerBoxW = 0;
        int headerBoxH = 0;
        int boxX = x;
        int boxY = y;
        int boxW = width;
        int boxH = height;
        if (hasHeader) {
            // A flipped header is drawn at the screen origin across the whole screen width,
            // wherever the list itself sits.
            if (flipped) {
                headerBoxX = 0;
                headerBoxY = 0;
                headerBoxW = screenWidth;
            } else {
                headerBoxX = x;
                headerBoxY = y;
                headerBoxW = width;
            }
            headerBoxH = headerHeight;
        }
        // The header band is filled only with a shadow style; the frame fill then starts below it.
        if (hasHeader && hasShadow) {
            g.setClip(headerBoxX, headerBoxY, headerBoxW, headerBoxH);
            fillGradient(g, headerBoxX, headerBoxY, headerBoxW, headerBoxH, shadowFg, shadowBg, 2);
            boxY += headerBoxH;
            boxH -= headerBoxH;
        }
        if (drawFrame) {
            g.setClip(boxX, boxY, boxW, boxH);
            fillGradient(g, boxX, boxY, boxW, boxH, frameFg, frameBg, 1);
        }
        // The skin border grows the box by 4 on each side and, for an unflipped shaded header,
        // takes the header back in. It draws four nested outlines, the third from the outside in
        // frameFg.
        if (skinned) {
            if (!flipped && hasShadow) {
                boxY -= headerBoxH;
                boxH += headerBoxH;
            }
            boxX -= 4;
            boxY -= 4;
            boxW += 8;
            boxH += 8;
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipWidth = g.getClipWidth();
            int savedClipHeight = g.getClipHeight();
            g.setClip(boxX, boxY, boxW, boxH);
            g.setColor(255);
            g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
            g.drawRect(boxX + 1, boxY + 1, boxW - 3, boxH - 3);
            g.drawRect(boxX + 3, boxY + 3, boxW - 7, boxH - 7);
            g.setColor(frameFg);
            g.drawRect(boxX + 2, boxY + 2, boxW - 5, boxH - 5);
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
        int contentTop = y;
        if (hasHeader) {
            int headerLeft = headerBoxX + headerX;
            g.setClip(headerLeft, headerBoxY, headerBoxW, headerHeight);
            // Index -2 tells paintItemIcon and paintItemText to draw the header instead of an
            // item.
            paintItemIcon(g, -2, headerLeft, headerBoxY, headerIconWidth, headerBoxH);
            paintItemText(g, -2, headerLeft + headerIconWidth, headerBoxY, headerTextWidth, headerBoxH);
            contentTop += headerHeight;
        }
        // Items are clipped to the area below the header.
        g.setClip(x, contentTop, width, height - headerHeight);
        // Alignment bit 2 centres short content vertically in the inner box.
        if ((align & 2) != 0 && contentHeight < innerH) {
            y += innerH - contentHeight >> 1;
        }
        // Row lists draw only rows that fit fully in the inner box; a partly visible row is
        // skipped.
        if (type == 0) {
            for (int i = 0; i < itemCount; i++) {
                int itemX = x + innerX + itemRects[i << 2];
                int itemY = itemRects[(i << 2) + 1] - scrollY;
                int itemW = itemRects[(i << 2) + 2];
                int itemH = itemRects[(i << 2) + 3];
                if (itemY >= 0 && itemY + itemH <= innerH) {
                    int screenY = itemY + (y + innerY);
                    g.setClip(x + innerX, y + innerY, innerW, innerH);
                    paintItem(g, i, itemX, screenY, itemW, itemH, x);
                }
            }
        } else if (type == 1) {
            for (int i = 0; i < itemCount; i++) {
                int itemX = innerX + itemRects[i << 2];
                int itemY = innerY + itemRects[(i << 2) + 1] - scrollY;
                int itemW = itemRects[(i << 2) + 2];
                int itemH = itemRects[(i << 2) + 3];
                if (itemY + itemH >= innerY && itemY < innerY + innerH) {
                    g.setClip(x + innerX, y + innerY, innerW, innerH);
                    paintItem(g, i, x + itemX, y + itemY, itemW, itemH, x);
                }
            }
        } else if (type == 100) {
            int current;
            if ((current = sel) != -1) {
                int itemX = x + innerX + itemRects[current << 2];
                int itemOffsetY = itemRects[(current << 2) + 1];
                int itemW = itemRects[(current << 2) + 2];
                int itemH = itemRects[(current << 2) + 3];
                int itemY = itemOffsetY + (y + innerY);
                g.setClip(x + innerX, y + innerY, innerW, innerH);
                paintItem(g, current, itemX, itemY, itemW, itemH, x);
                g.setClip(x + innerX - leftArrowMargin, y + innerY, innerW + leftArrowMargin + rightArrowMargin, innerH);
                int leftX = x + innerX - leftArrowMargin + (leftArrowMargin >> 1);
                int rightX = x + innerX + innerW + rightArrowMargin - leftArrowMargin + (leftArrowMargin >> 1);
                int midY = itemY + (itemH >> 1);
                int leftDrawX = leftX - (leftArrow.getWidth() >> 1);
                int leftDrawY = midY - (leftArrow.getHeight() >> 1);
                leftArrow.paint(g, leftDrawX + leftArrow.getOffsetX(), leftDrawY + leftArrow.getOffsetY());
                int rightDrawX = rightX - (rightArrow.getWidth() >> 1);
                int rightDrawY = midY - (rightArrow.getHeight() >> 1);
                rightArrow.paint(g, rightDrawX + rightArrow.getOffsetX(), rightDrawY + rightArrow.getOffsetY());
            }
        }
        // An arrow is shown while there is more content that way, or while its one-shot animation
        // 1 from a key press is running; arrows use the caller's clip.
        boolean canScrollUp = scrollY > 0;
        boolean canScrollDown = scrollY + innerH < contentHeight;
        boolean showUp = canScrollUp || upArrow.getAnimation() == 1;
        boolean showDown = canScrollDown || downArrow.getAnimation() == 1;
        if (showUp) {
            int centerX = x + arrowX;
            int centerY = y + upArrowY;
            int drawX = centerX - (upArrow.getWidth() >> 1);
            int drawY = centerY - (upArrow.getHeight() >> 1);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            upArrow.paint(g, drawX + upArrow.getOffsetX(), drawY + upArrow.getOffsetY());
        }
        if (showDown) {
            int centerX = x + arrowX;
            int centerY = y + downArrowY;
            int drawX = centerX - (downArrow.getWidth() >> 1);
            int drawY = centerY - (downArrow.getHeight() >> 1);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            downArrow.paint(g, drawX + downArrow.getOffsetX(), drawY + downArrow.getOffsetY());
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws at the position stored by layoutAt.
     */
    public final void paint(Graphics g) {
        paintAt(g, posX, posY);
    }

    /**
     * Handles a key: eventType 0 is a press, 1 a release and 3 compares the raw key with
     * actionCodes. A click is recorded in clickResult for update to return.
     */
    public final void handleKey(int key, int eventType) {
        int clickType = -1;
        if (!clickedPending) {
            switch (eventType) {
                case 0:
                    {
                        int action = Platform.getKeyCode(key);
                        // Keys 4 and 6 cycle an enabled option item's value, wrapping, which needs
                        // a count above zero. Example: count 3, index 0 and key 4 give (-1 + 3) %
                        // 3 = 2.
                        if (type == 0 && sel != -1 && itemTypes[sel] == 5 && itemStates[sel] != 1) {
                            int previous = optionSelIdx[sel];
                            if (action == Canvas.KEY_NUM4) {
                                optionSelIdx[sel]--;
                            } else if (action == Canvas.KEY_NUM6) {
                                optionSelIdx[sel]++;
                            }
                            optionSelIdx[sel] = (optionSelIdx[sel] + optionCount[sel]) % optionCount[sel];
                            if (optionSelIdx[sel] != previous) {
                                clickType = 1;
                            }
                        }
                        // In row lists key 5 chooses the enabled selected item and advances an
                        // option item; other kinds report actionCodes[0] as a plain click.
                        if (action == Canvas.KEY_NUM5) {
                            if (type == 0) {
                                if (sel != -1 && itemStates[sel] != 1) {
                                    if (itemTypes[sel] == 0) {
                                        clickType = 1;
                                    } else if (itemTypes[sel] == 5) {
                                        optionSelIdx[sel] = (optionSelIdx[sel] + 1) % optionCount[sel];
                                        clickType = 1;
                                    }
                                }
                            } else {
                                clickType = 0;
                                key = actionCodes[0];
                            }
                        } else if (action == Canvas.KEY_NUM2) {
                            // Row lists move focus to the previous selectable item; type 1 starts
                            // scrolling up until release.
                            if (type == 0) {
                                int prev;
                                if ((prev = prevSelectable(sel)) != -1) {
                                    focusItem(prev);
                                    if (scrollY > 0) {
                                        // The up arrow flashes only when content remains above
                                        // after the move.
                                        upArrow.setAnimation(1, 1, true);
                                    }
                                    resetFocus();
                                }
                            } else if (type == 1) {
                                scrollDir = 2;
                                scrollKeyState = 0;
                            }
                        } else if (action == Canvas.KEY_NUM8) {
                            if (type == 0) {
                                int next;
                                if ((next = nextSelectable(sel)) != -1) {
                                    focusItem(next);
                                    if (scrollY + innerH < contentHeight) {
                                        downArrow.setAnimation(1, 1, true);
                                    }
                                    resetFocus();
                                }
                            } else if (type == 1) {
                                scrollDir = 1;
                                scrollKeyState = 0;
                            }
                        }
                        // Type 100 steps through items with keys 4 and 6 and flashes that arrow
                        // even when no other item is selectable.
                        if (type == 100) {
                            if (action == Canvas.KEY_NUM4) {
                                int prev;
                                if ((prev = prevSelectable(sel)) != -1) {
                                    focusItem(prev);
                                    resetFocus();
                                }
                                leftArrow.setAnimation(1, 1, true);
                                break;
                            }
                            if (action == Canvas.KEY_NUM6) {
                                int next;
                                if ((next = nextSelectable(sel)) != -1) {
                                    focusItem(next);
                                    resetFocus();
                                }
                                rightArrow.setAnimation(1, 1, true);
                            }
                        }
                        break;
                    }
                // Releasing a scroll key stops at once if a step already happened; otherwise
                // update takes one step and then stops.
                case 1:
                    if (scrollKeyState == 1) {
                        scrollDir = 0;
                        break;
                    }
                    scrollKeyState = 2;
                    break;
                // For row lists the second action key passes through, and the first chooses the
                // enabled selected item, advancing an option item. Other kinds pass every key
                // through.
                case 3:
                    if (type == 0) {
                        if (key == actionCodes[1]) {
                            clickType = 0;
                        }
                        if (sel != -1 && itemStates[sel] != 1 && key == actionCodes[0]) {
                            if (itemTypes[sel] == 5) {
                                optionSelIdx[sel] = (optionSelIdx[sel] + 1) % optionCount[sel];
                            }
                            clickType = 1;
                        }
                        break;
                    }
                    clickType = 0;
                    break;
                default:
                    break;
            }
        }
        // An item choice reports the selected item's id; any other click reports the key.
        if (clickType != -1) {
            clickedPending = true;
            clickResult[0] = clickType;
            if (clickType == 1) {
                clickResult[1] = itemIds[sel];
                return;
            }
            clickResult[1] = key;
        }
    }

    /**
     * Selects the first selectable item at or after index, restarts its marquee and scrolls in
     * whole rows to show it. Example: rowH 20, visibleRows 5, 10 rows, scrollY 0 and item row 7
     * give scrollY 100.
     */
    public final void focusItem(int index) {
        sel = nextSelectable(index - 1);
        if (sel == -1) {
            return;
        }
        selScrollDelay = 0;
        selScrollX = 0;
        selScrollDir = 0;
        if (contentHeight > innerH) {
            int firstRow = scrollY / rowH;
            int totalRows = contentHeight / rowH;
            int itemRow = itemRects[(index << 2) + 1] / rowH;
            scrollY = Math.min(Math.max(Math.min(Math.max(firstRow, itemRow - (visibleRows >> 1)), itemRow - (visibleRows - 1 >> 1)), 0), totalRows - visibleRows) * rowH;
        } else {
            scrollY = 0;
        }
        selScrollDir = 0;
        selScrollX = 0;
    }

    /**
     * Fills a vertical gradient from fg at the top row to bg at the bottom, in bands of step rows.
     * The last band shrinks to fit: h 5 and step 2 give bands at 0, 2 and 4, the last one row
     * high.
     */
    private static void fillGradient(Graphics g, int x, int y, int w, int h, int fg, int bg, int step) {
        if (fg != bg) {
            int red = fg >> 16 & 0xff;
            int green = fg >> 8 & 0xff;
            int blue = fg & 0xff;
            int redDelta = (bg >> 16 & 0xff) - red;
            int greenDelta = (bg >> 8 & 0xff) - green;
            int blueDelta = (bg & 0xff) - blue;
            for (int row = 0; row < h; row += step) {
                if (row + step > h) {
                    step = h - row;
                }
                // Dividing by h - 1 makes the band at the last row reach the bg colour exactly.
                g.setColor(red + row * redDelta / (h - 1), green + row * greenDelta / (h - 1), blue + row * blueDelta / (h - 1));
                g.fillRect(x, y + row, w, step);
            }
        } else {
            g.setColor(fg);
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * Wraps text with the given font and no icon indent, by setting the shared measuring font for
     * wrapLines.
     */
    public static String[] wrapText(String str, TextFont textFont, int maxWidth) {
        measureFont = textFont;
        return wrapLines(str, maxWidth, 0, 0);
    }

    // moves the marquee offset back and forth across text that is wider than its box
    private void updateWobble(int deltaTime, int textWidth, int dispWidth) {
        int range;
        if ((range = textWidth - dispWidth) <= 0) {
            marqueeOffset = 0;
            return;
        }
        // The range runs 25 pixels past the end and down to -25, so the text pauses at each end.
        // Example: text 120 wide in a 100 box moves between -25 and 45, but the drawn shift is
        // capped at 20.
        range += 25;
        // One pixel per 40 time units; the loop catches up after a long frame and carries the
        // remainder.
        marqueeTimer -= deltaTime;
        while (marqueeTimer < 0) {
            if (marqueeDir == 1) {
                marqueeOffset++;
            } else {
                marqueeOffset--;
            }
            if (marqueeOffset > range) {
                marqueeOffset = range;
                marqueeDir = 0;
            } else if (marqueeOffset < -25) {
                marqueeOffset = -25;
                marqueeDir = 1;
            }
            marqueeTimer += 40;
        }
    }

    /**
     * Draws one item: the selection bar for row lists, then, unless blinked out, either a table or
     * icon, text and option value.
     */
    private void paintItem(Graphics g, int index, int x, int y, int w, int h, int baseX) {
        int textW = textWidths[index];
        int iconW = iconWidths[index];
        // In type 1 text starts at the item's left edge, and indentation comes from paintItemText
        // line by line.
        if (type == 1 && textW > 0) {
            iconW = 0;
        } else if (type == 0 && index == sel) {
            // The selection bar is built from a cursor sprite: animation 0 as left cap, 2 as right
            // cap and 1 tiled between. Without that sprite an outline is drawn, filled first when
            // GameScreen.quitRequested is set.
            if (Cursor.selectionSprite != null) {
                int cursorY = y + (Cursor.selectionSprite.getHeight() >> 1);
                int left = baseX + innerX;
                int right = left + innerW - 1;
                Cursor.selectionSprite.setAnimation(0, 0, false);
                Cursor.selectionSprite.paint(g, left, cursorY);
                int cursorX = left + Cursor.selectionSprite.getWidth();
                Cursor.selectionSprite.setAnimation(2, 0, false);
                Cursor.selectionSprite.paint(g, right - Cursor.selectionSprite.getWidth(), cursorY);
                int end = right - Cursor.selectionSprite.getWidth();
                Cursor.selectionSprite.setAnimation(1, 0, false);
                int step = Cursor.selectionSprite.getWidth();
                for (; cursorX < end; cursorX += step) {
                    Cursor.selectionSprite.paint(g, cursorX, cursorY);
                }
            } else {
                if (GameScreen.quitRequested) {
                    g.setColor(16685109);
                    g.fillRect(baseX + innerX, y, innerW - 1, h);
                }
                g.setColor(7354905);
                g.drawRect(baseX + innerX, y, innerW - 1, h);
            }
        }
        // blink patterns alternate visible and hidden durations
        boolean hidden;
        blink: {
            int[] pattern;
            if (blinkPatterns != null && (pattern = blinkPatterns[index]) != null) {
                int total = 0;
                for (int n = 0; n < pattern.length; n++) {
                    total += pattern[n];
                }
                // The pattern needs a positive total. Example: durations 500 and 250 with animTime
                // 600 give phase 600 in the second duration, so the item is hidden.
                int phase = animTime % total;
                int acc = 0;
                for (int n = 0; n < pattern.length; n++) {
                    acc += pattern[n];
                    if (phase < acc) {
                        hidden = (n & 1) == 1;
                        break blink;
                    }
                }
            }
            hidden = false;
        }
        if (hidden) {
            return;
        }
        // Table cells start 4 pixels in from the item and 3 in from their column edge. Flags 1 and
        // 4 align horizontally, 2 and 8 vertically.
        if (itemTypes[index] == 6) {
            int[] widths = colWidths[index];
            int[] heights = rowHeights[index];
            int[] aligns = cellAligns[index];
            int cols = widths.length;
            int rows = heights.length;
            int rowY = y;
            int cell = 0;
            for (int row = 0; row < rows; row++) {
                int cellH = heights[row] - 2;
                int cellX = x + 4;
                int col = 0;
                while (col < cols) {
                    int cellW = widths[col] - 6;
                    int flags = aligns[col];
                    int drawX = cellX + 3;
                    int drawY = rowY;
                    if (spritesTable[index] != null && spritesTable[index][cell] != null) {
                        Sprite sprite = spritesTable[index][cell];
                        if ((flags & 1) != 0) {
                            drawX += cellW - sprite.getWidth() >> 1;
                        } else if ((flags & 4) != 0) {
                            drawX += cellW - sprite.getWidth();
                        }
                        if ((flags & 2) != 0) {
                            drawY += cellH - sprite.getHeight() >> 1;
                        } else if ((flags & 8) != 0) {
                            drawY += cellH - sprite.getHeight();
                        }
                        sprite.paint(g, drawX + sprite.getOffsetX(), drawY + sprite.getOffsetY());
                    } else if (imgsTable[index] != null && imgsTable[index][cell] != null) {
                        Image image = imgsTable[index][cell];
                        if ((flags & 1) != 0) {
                            drawX += cellW - image.getWidth() >> 1;
                        } else if ((flags & 4) != 0) {
                            drawX += cellW - image.getWidth();
                        }
                        if ((flags & 2) != 0) {
                            drawY += cellH - image.getHeight() >> 1;
                        } else if ((flags & 8) != 0) {
                            drawY += cellH - image.getHeight();
                        }
                        g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else if (rowStringLines[index] != null && rowStringLines[index][cell] != null) {
                        String[] lines;
                        int textH = (lines = rowStringLines[index][cell]).length * bodyLineH;
                        if ((flags & 2) != 0) {
                            drawY += cellH - textH >> 1;
                        } else if ((flags & 8) != 0) {
                            drawY += cellH - textH;
                        }
                        for (String line : lines) {
                            int lineX = drawX;
                            // Lines are measured only when flag 1 or 4 asks for horizontal
                            // alignment.
                            if ((flags & 5) != 0) {
                                int lineW = activeBodyFont.stringWidth(line);
                                if ((flags & 1) != 0) {
                                    lineX += cellW - lineW >> 1;
                                } else if ((flags & 4) != 0) {
                                    lineX += cellW - lineW;
                                }
                            }
                            activeBodyFont.drawString(g, line, lineX, drawY, Graphics.TOP | Graphics.LEFT);
                            drawY += bodyLineH;
                        }
                    }
                    cellX += widths[col];
                    col++;
                    cell++;
                }
                rowY += heights[row];
            }
            return;
        }
        // The icon keeps its stored width even when type 1 text starts at the same x, since the
        // text lines are indented past it.
        paintItemIcon(g, index, x, y, iconWidths[index], h);
        paintItemText(g, index, x + iconW, y, textW, h);
        if (itemTypes[index] == 5) {
            int optTextW = optionTextWidths[index];
            int optIconW = optionIconWidths[index];
            // The option icon and text sit flush with the right end of the item.
            int optX = x + w - optTextW - optIconW;
            int option = optionSelIdx[index];
            Image image;
            if (optionImg[index] != null && (image = optionImg[index][option]) != null) {
                g.drawImage(image, optX + (optIconW >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            if (optionSprite[index] != null) {
                Sprite sprite = optionSprite[index];
                // The option sprite shows the animation whose index matches the chosen option.
                if (option != sprite.getAnimation()) {
                    sprite.setAnimation(option, -2, true);
                }
                sprite.paint(g, optX + sprite.getOffsetX() + (optIconW - sprite.getWidth() >> 1), y + sprite.getOffsetY() + (h - sprite.getHeight() >> 1));
            }
            String text;
            if (optionText[index] != null && (text = optionText[index][option]) != null) {
                int textX = optX + optIconW + 4;
                int textY = y + (h - itemLineH >> 1);
                activeItemFont.drawString(g, text, textX, textY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the icon image or sprite for an item or the header in a box of width w, picking a
     * state that selects the image or sprite animation.
     */
    private void paintItemIcon(Graphics g, int index, int x, int y, int w, int h) {
        boolean isHeader = index == -2;
        int state;
        // Only row-list items vary state: 1 when selected, 2 when itemStates is non-zero, 3 for an
        // option item on option 0. Header and type 1 icons use state 0.
        if (!isHeader && type != 1) {
            if (itemStates[index] == 0) {
                state = sel == index ? 1 : 0;
            } else {
                state = 2;
            }
            if (itemTypes[index] == 5 && optionSelIdx[index] == 0) {
                state = 3;
            }
        } else {
            state = 0;
        }
        Image image = null;
        if (isHeader) {
            image = headerImg;
        } else if (itemImages[index] != null) {
            image = itemImages[index][state];
        }
        if (image != null) {
            int drawX = x + (w - image.getWidth() >> 1);
            int drawY = y;
            if (!isHeader && type != 0 && type != 100) {
                // The icon is centred over the lines it indents only when text runs past them;
                // otherwise it stays at the top. Example: bodyLineH 10 and 3 lines give a 34 px
                // block, so a 30 px icon moves down 2.
                if (itemLines[index] != null && itemLines[index].length > iconLines[index]) {
                    int blockH = iconLines[index] * (bodyLineH + 2) - 2;
                    if (image.getHeight() > blockH) {
                        blockH += 2;
                    }
                    drawY += blockH - image.getHeight() >> 1;
                }
            } else {
                // Row lists and the header centre the icon vertically in the item height.
                drawY += h - image.getHeight() >> 1;
            }
            g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        Sprite sprite;
        if (isHeader) {
            sprite = headerSprite;
        } else {
            sprite = itemSprites[index];
        }
        if (sprite != null) {
            if (state != sprite.getAnimation()) {
                sprite.setAnimation(state, -2, true);
            }
            int drawX = x + (w - sprite.getWidth() >> 1);
            int drawY = y;
            if (!isHeader && type != 0 && type != 100) {
                if (itemLines[index] != null && itemLines[index].length > iconLines[index]) {
                    int blockH = iconLines[index] * (bodyLineH + 2) - 2;
                    if (sprite.getHeight() > blockH) {
                        blockH += 2;
                    }
                    drawY += blockH - sprite.getHeight() >> 1;
                }
            } else {
                drawY += h - sprite.getHeight() >> 1;
            }
            sprite.paint(g, drawX + sprite.getOffsetX(), drawY + sprite.getOffsetY());
        }
    }

    /**
     * Draws an item's or the header's lines: type 1 items draw visible wrapped lines, and all
     * others draw the first line centred vertically, clipped and shifted by the marquee.
     */
    private void paintItemText(Graphics g, int index, int x, int y, int w, int h) {
        String[] lines;
        if (index == -2) {
            lines = headerLines;
        } else {
            lines = itemLines[index];
        }
        if (lines != null) {
            x += 4;
            int lineH = bodyLineH;
            TextFont textFont = activeBodyFont;
            if (index == -2) {
                lineH = headerLineH;
                textFont = activeHeaderFont;
            } else if (type == 0 || type == 100) {
                lineH = itemLineH;
                textFont = activeItemFont;
            }
            if (index != -2 && type == 1) {
                // draw only the lines that fall inside the current clip
                int step = lineH + 2;
                int top = y;
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();
                int first = 0;
                // Only lines that cross the clip are drawn. Example: step 12, top 100, clip from
                // 130 for 50 gives first 2 and last min(7, line count).
                if (top < clipY) {
                    first = (clipY - top) / step;
                }
                int rest;
                int last = Math.min(first + ((rest = clipY + clipHeight - (top + first * step)) == 0 ? 0 : (rest - 1) / step + 1),
                        itemLines[index].length);
                int indent = 0;
                int indentLines = 0;
                if (type == 1) {
                    indent = iconWidths[index];
                    indentLines = iconLines[index];
                }
                for (int n = first; n < last; n++) {
                    String line = itemLines[index][n];
                    int lineX = x;
                    int lineY = top + step * n;
                    if (n < indentLines) {
                        lineX += indent;
                    } else if ((align & 1) != 0) {
                        // Centred lines subtract 4 to cancel the padding added to x above.
                        lineX += (w - textFont.stringWidth(line) >> 1) - 4;
                    }
                    textFont.drawString(g, line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // A line wider than the slot minus 8 is clipped to the slot and shifted left by
                // the marquee offset. The shift stops once the text's end reaches the slot edge,
                // and a negative offset is not applied.
                int lineY = y + (h - lineH >> 1);
                int textW;
                boolean fits = (textW = textFont.stringWidth(lines[0])) <= w - 8;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                if (!fits) {
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int left = Math.max(clipX, x);
                    int top = Math.max(clipY, y);
                    g.setClip(left, top, Math.max(left, Math.min(clipRight, x + (w - 8))) - left,
                            Math.max(top, Math.min(clipBottom, y + h)) - top);
                    if (index == -2) {
                        if (headerScrollX >= 0) {
                            x -= Math.min(textW - (headerTextWidth - 8), headerScrollX);
                        }
                    } else if (index == sel && selScrollX >= 0) {
                        x -= Math.min(textW - (textWidths[index] - 8), selScrollX);
                    }
                }
                textFont.drawString(g, lines[0], x, lineY, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Registers the action keys as softkeys for the new focus, leaving out the confirm key when
     * the selected item has state 1. It also resets type 1 scrolling, the marquee delay and the
     * type 100 arrows.
     */
    private void resetFocus() {
        Platform.clearSoftkeys();
        int state = 0;
        if (itemStates != null && sel < itemStates.length && sel != -1) {
            state = itemStates[sel];
        }
        if (actionCodes[0] != -1 && state != 1) {
            Platform.setSoftkey(actionCodes[0], 0);
        }
        if (actionCodes[1] != -1) {
            Platform.setSoftkey(actionCodes[1], 0);
        }
        if (type == 1) {
            scrollY = 0;
        }
        selScrollDelay = 0;
        if (type == 100) {
            leftArrow.setAnimation(0, -1, true);
            rightArrow.setAnimation(0, -1, true);
        }
    }

    /**
     * Searches forward cyclically from the item after index, checking every slot once and ending
     * on index itself; -1 if none is selectable. Example: 4 items with only item 1 selectable,
     * from 3, gives 1; from -1 the search starts at 0.
     */
    private int nextSelectable(int index) {
        if (itemCount == 0) {
            return -1;
        }
        int tries = itemCount;
        do {
            index = (index + 1) % itemCount;
            if (tries-- <= 0) {
                return -1;
            }
        } while (!isSelectable(index));
        return index;
    }

    /**
     * Searches backward cyclically; an index of -1 is treated as 0, so the search starts at the
     * last item. Returns -1 when nothing is selectable.
     */
    private int prevSelectable(int index) {
        if (itemCount == 0) {
            return -1;
        }
        if (index == -1) {
            index = 0;
        }
        int tries = itemCount;
        do {
            index = (index + itemCount - 1) % itemCount;
            if (tries-- <= 0) {
                return -1;
            }
        } while (!isSelectable(index));
        return index;
    }

    /**
     * Selectability depends only on the content type; disabled items (state 1) can still be
     * focused.
     */
    private boolean isSelectable(int index) {
        if (itemTypes[index] != 0 && itemTypes[index] != 5) {
            return false;
        }
        return true;
    }

    // splits text at spaces, then at '.' or '/', and at literal "\n" markers
    private static String[] wrapLines(String text, int maxWidth, int indent, int indentLines) {
        char[] breakChars = {'.', '/'};
        TextFont font;
        // The limit shrinks by 2 for a font with a null bitmap that is outlined.
        int limit = maxWidth - ((font = measureFont).bitmap == null && font.outlined ? 2 : 0);
        int start = 0;
        int end = 0;
        int length = text.length();
        Vector lines = new Vector();
        int lineCount = 0;
        // Empty text yields one empty line.
        if (text.length() == 0) {
            lines.addElement(text);
        }
        while (end < length) {
            // A paragraph ends at the next two-character backslash-n sequence or at the end of the
            // text.
            if ((end = text.indexOf("\\n", start)) == -1) {
                end = length;
            }
            boolean done = false;
            while (!done) {
                int pos = start;
                int lineWidth = 0;
                int lastSpace = -1;
                int lineLimit = limit;
                if (lineCount < indentLines) {
                    lineLimit -= indent;
                }
                // Characters are added until the width passes the limit, and the first one is
                // always taken, so each line has at least one character.
                while ((lineWidth <= lineLimit || pos == start) && pos < end) {
                    char ch = text.charAt(pos);
                    lineWidth += measureFont.charWidth(ch);
                    pos++;
                    if (ch == ' ') {
                        lastSpace = pos;
                    }
                }
                // The rest of the paragraph fits, or is one character or none, so this is its last
                // line.
                if (pos == end && (lineWidth <= lineLimit || pos <= start + 1)) {
                    done = true;
                } else if (lastSpace != -1) {
                    pos = lastSpace - 1;
                } else {
                    // Steps back off the character that overflowed, keeping at least one. A '.' or
                    // '/' found further back stays on this line.
                    pos = Math.max(pos - 1, start + 1);
                    boolean found = false;
                    for (int n = pos; n > start && !found; n--) {
                        char ch = text.charAt(n);
                        int b = breakChars.length;
                        while (--b >= 0 && !found) {
                            if (ch == breakChars[b]) {
                                pos = n + 1;
                                found = true;
                            }
                        }
                    }
                }
                lines.addElement(text.substring(start, pos));
                lineCount++;
                // After a paragraph's last line the two marker characters are skipped.
                if (done && pos < length) {
                    pos += 2;
                } else if (lastSpace != -1) {
                    pos++;
                }
                start = pos;
            }
        }
        String[] result = new String[lines.size()];
        for (int n = 0; n < result.length; n++) {
            result[n] = (String) lines.elementAt(n);
        }
        // The shared font is cleared, so each caller must set measureFont before every call.
        measureFont = null;
        return result;
    }

    /**
     * Clears every slot, disposing item, option and table sprites, then disposes the header
     * sprite.
     */
    public final void release() {
        if (itemTypes != null) {
            for (int i = 0; i < itemCount; i++) {
                clearItem(i);
            }
        }
        if (headerSprite != null) {
            headerSprite.dispose();
        }
    }
}
