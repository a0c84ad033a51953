/*
 * Runs the game's menu screens as a stack of numeric states: update() reads KeyInput for the top
 * state and moves between states with pushState and popState. draw() paints every state on the
 * stack from bottom to top, so dialogs appear over their parent panels. Layout comes from a binary
 * resource read into sub-image and frame tables, and buildFrameCache turns each frame's rectangle
 * entries into screen rectangles that panels look up by a packed frame key. Bag, item, skill and
 * shop lists are rebuilt from the Player into string tables, and small byte arrays hold cursor and
 * paging positions shared by update and draw.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameTables;
import unnamed.GameUtil;
import unnamed.KeyInput;

/**
 * Every member is static, so all callers share one menu. The first use of the class runs the
 * static initializer, which loads layout and pictures before any update or draw.
 */
public final class GameMenu {
    /**
     * One row per sub image. [0] is an index into images, or a negative value for a layout
     * rectangle. Picture rows keep the source position in [1],[2], the size in [3],[4] and an
     * optional transform in [5]. Rectangle rows keep their width and height in [4] and [5].
     */
    private static short[][] subImages;
    /**
     * Indexed by id, state and frame. Each frame is a run of (sub image id, x offset, y offset)
     * triples, with offsets measured from the screen centre.
     */
    private static short[][][][] frameTable;
    /**
     * Maps the decimal string of a packed frame key to that frame's rectangles, each laid out as
     * [type, x, y, width, height]. Frames without rectangle entries have no key, so lookups for
     * them return null.
     */
    private static Hashtable frameCache;
    /**
     * Uses the same [type, x, y, width, height] layout as the cached rectangles; drawFrame takes
     * its centre from here, which is (88, 110) for this 176 by 220 area.
     */
    private static final int[] screenRect = new int[]{0, 0, 0, 176, 220};
    /**
     * Pictures decoded by loadPics, indexed by the id stored in the resource; with 15 slots,
     * resource ids must stay below 15.
     */
    private static Image[] images = new Image[15];
    /**
     * The state update() dispatches on: the entry at stackTop, or -1 when the stack is empty.
     */
    private static int currentState;
    /**
     * Open states from bottom to top; draw() paints entries 0..stackTop in that order, and slots
     * above stackTop are ignored.
     */
    private static int[] stateStack;
    private static int stackTop;
    /**
     * Set through setPlayer. The list builders, sales and purchases read and change this instance,
     * while several panels read GameState.player instead.
     */
    private static Player player;
    private static final String[] subMenuKeys;
    private static byte[] subMenuKeyCursor;
    private static final String[] mainMenuItems;
    private static byte[] mainMenuCursor;
    /**
     * While set, the main menu only answers the exit question: key 20480 leaves the game and key
     * 8192 clears the flag.
     */
    private static boolean exitConfirm;
    /**
     * Text rectangle for the help and about pages in [type, x, y, width, height] form; its height
     * of 180 is where their scrolling restarts.
     */
    private static int[] textArea;
    /**
     * Vertical offset shared by every scrolling text. Draw code lowers it each frame and resets it
     * once the text has scrolled past; list moves reset it to defaultScroll.
     */
    private static int scrollY;
    /**
     * Selected entry in state 110, wrapped against GameState.shopLabels.length; it picks which of
     * frames 132352 to 132356 is drawn.
     */
    private static int toolbarIndex;
    private static byte[] tabCursor;
    private static String[] tabTitles;
    /**
     * Selected tab in state 101: 0 opens the bag (104), 1 the equipment panel (102) and 2 the
     * skill list (105).
     */
    private static int tabIndex;
    /**
     * Keys of the four equipped items, copied from player stats 10 to 13 on entering state 102; a
     * negative value marks an empty slot.
     */
    private static int[] equipSlots;
    private static String[] equipDescriptions;
    private static int[] equipIcons;
    /**
     * Slot 0..3 in a 2 by 2 grid, with 0 and 1 on the top row and 2 and 3 on the bottom row.
     */
    private static int equipSelected;
    /**
     * Description overlay over state 102; while it is open, keys 8192 and 20480 only close it.
     */
    private static boolean equipPanelOpen;
    /**
     * Bag layers stack as grid, then this use-or-sell panel (option in panelOption), then the sell
     * quantity dialog (sellMode). update checks the topmost layer first, so only that layer takes
     * keys.
     */
    private static boolean subPanelOpen;
    private static boolean sellMode;
    private static int panelOption;
    /**
     * Sell quantity, kept between 1 and the stack count in bag column 6, and reset to 1 after each
     * sale or cancel.
     */
    private static int sellCount;
    /**
     * Rows from refreshBagList: [0] name with count, [1] half price, [2] description, [3] icon,
     * [4] item key, [5] the item's data[0], [6] count.
     */
    private static String[][] bagItems;
    private static int bagIndex;
    /**
     * Paging arrays (layout at initPaging) for the two item categories of state 103, one per entry
     * of categoryNames.
     */
    private static byte[][] categoryPaging;
    private static byte[] categoryCursor;
    /**
     * When key 20480 picks an item, useConfirm is raised for category 0 and dialogOpen for
     * category 1. Both dialogs share dialogCursor.
     */
    private static boolean useConfirm;
    private static boolean dialogOpen;
    private static byte activeCategory;
    private static byte[] dialogCursor;
    private static final String[] categoryNames;
    /**
     * Per category, rows from refreshItemLists: [0] map key, a space and the name, [1] the count
     * label, [2] the description.
     */
    private static String[][][] itemLists;
    private static byte[] skillPaging;
    /**
     * Rows from refreshSkillList: [0] name, [1] learned-state text, [2] description.
     */
    private static String[][] skillList;
    private static byte[] learnCursor;
    /**
     * First skill shown in the three-row list. draw highlights the row where skillSelect equals
     * skillScroll plus the row number.
     */
    private static int skillScroll;
    private static int skillSelect;
    private static int buyIndex;
    private static int buyCount;
    /**
     * Counts update calls while the purchase success box is open; once it passes 50 the box closes
     * by itself.
     */
    private static int buyTimer;
    private static byte[] buyPaging;
    /**
     * Shop dialogs from top to bottom are the no-money message, purchase success and the quantity
     * confirm. update handles only the first one open, then returns.
     */
    private static boolean noMoneyOpen;
    private static boolean buySuccessOpen;
    private static boolean buyConfirmOpen;
    /**
     * Items from Item.loadAll(GameData.shopItems). buyList rows are built from them in the same
     * order, so one buyIndex selects in both.
     */
    private static Item[] buyables;
    /**
     * [0] name, [1] full price, [2] description, [3] icon, [4] item code, whose bits 12 to 15 give
     * the item kind.
     */
    private static String[][] buyList;
    private static byte[] shopCursor;
    /**
     * Start offset for scrolling descriptions, taken from a layout rectangle's height on entering
     * states 104, 105 and 106.
     */
    private static int defaultScroll;
    /**
     * State of the animated selection border. prev holds the last drawn corner so a move can be
     * seen, and trail is the running edge that advances one pixel per call.
     */
    private static int cursorX;
    private static int prevX;
    private static int trailX;
    private static int cursorY;
    private static int prevY;
    private static int trailY;

    static {
        // The state stack has fifteen levels and starts empty, with every slot set to -1.
        stateStack = new int[15];
        stackTop = -1;
        currentState = -1;
        for (int i = stateStack.length - 1; i >= 0; i--) {
            stateStack[i] = -1;
        }

        try {
            // Resource layout: a short count of sub images, each with a short length and that many
            // shorts. Frame data follows below.
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/uidata_n73.bin"));
            subImages = new short[stream.readShort()][];

            for (int i = 0; i < subImages.length; ++i) {
                subImages[i] = new short[stream.readShort()];

                for (int j = 0; j < subImages[i].length; ++j) {
                    subImages[i][j] = stream.readShort();
                }
            }

            // Frame table: per id a short state count, per state a short frame count, per frame a
            // short length and then its shorts.
            frameTable = new short[stream.readShort()][][][];

            for (int id = 0; id < frameTable.length; ++id) {
                frameTable[id] = new short[stream.readShort()][][];

                for (int state = 0; state < frameTable[id].length; ++state) {
                    frameTable[id][state] = new short[stream.readShort()][];

                    for (int frame = 0; frame < frameTable[id][state].length; ++frame) {
                        frameTable[id][state][frame] = new short[stream.readShort()];

                        for (int k = 0; k < frameTable[id][state][frame].length; ++k) {
                            frameTable[id][state][frame][k] = stream.readShort();
                        }
                    }
                }
            }

            stream.close();
        } catch (Exception e) {
            System.out.println("readDataInfo()");
        }

        loadPics();
        // Must run after the tables above are read, because it walks both subImages and
        // frameTable.
        buildFrameCache();
        String[][] columnHeaders = new String[][]{{"名称", "价格", "数量"}, {"名称", "熟练度", "消耗MP"}};
        subMenuKeys = new String[]{"xx", "yy"};
        subMenuKeyCursor = new byte[3];
        // Every cursor is a byte[3] from setCursor: horizontal (0) cursors move with keys 4 and 8,
        // vertical (1) ones with keys 1 and 2.
        setCursor(subMenuKeyCursor, subMenuKeys.length, 0);
        mainMenuItems = new String[]{"新游戏", "继续", "帮助", "关于", "退出"};
        mainMenuCursor = new byte[3];
        setCursor(mainMenuCursor, mainMenuItems.length, 0);
        textArea = new int[]{-1, 20, 20, 136, 180};
        toolbarIndex = 0;
        tabTitles = new String[]{"装备道具", "人物属性", "技能菜单"};
        tabIndex = 0;
        tabCursor = new byte[3];
        // State 101 moves tabIndex directly and does not read this cursor.
        setCursor(tabCursor, tabTitles.length, 1);
        equipSlots = new int[4];
        equipDescriptions = new String[4];
        equipIcons = new int[4];
        equipSelected = 0;
        sellCount = 1;
        String[] itemActions = new String[]{"使用", "出售"};
        categoryNames = new String[]{"普通物品", "任务道具"};
        String[] useOptions = new String[]{"使用", "取消"};
        String[] useConfirmOptions = new String[]{"确定", "取消"};
        categoryPaging = new byte[2][7];
        itemLists = new String[categoryNames.length][][];

        for (int i = 0; i < categoryNames.length; ++i) {
            // Both categories start with a count of 0 and a page size of 3. Page count and
            // last-page count stay 0 until refreshItemLists calls updatePaging.
            initPaging(categoryPaging[i], 0, 3, (byte) -1, (byte) 2);
        }

        categoryCursor = new byte[3];
        setCursor(categoryCursor, categoryNames.length, 0);
        dialogCursor = new byte[3];
        setCursor(dialogCursor, 2, 0);
        String[] skillConfirmOptions = new String[]{"确定", "取消"};
        String[] skillLevelMessages = new String[]{"技能达到最高等级", "技能等级增加一点", "技能未习得", "技能等级减少一点", "技能达到最低等级"};
        skillScroll = 0;
        skillSelect = 0;
        skillPaging = new byte[7];
        // Skill paging uses six entries per page and starts empty.
        initPaging(skillPaging, 0, 6, (byte) -1, (byte) 2);
        learnCursor = new byte[3];
        setCursor(learnCursor, 2, 0);
        buyIndex = 0;
        buyCount = 1;
        buyTimer = 0;
        String[] buyOptions = new String[]{"购买", "返回"};
        String[] buyConfirmOptions = new String[]{"确定", "取消"};
        buyPaging = new byte[7];
        // Shop paging uses four entries per page and starts empty.
        initPaging(buyPaging, 0, 4, (byte) -1, (byte) 2);
        shopCursor = new byte[3];
        setCursor(shopCursor, 2, 0);
        defaultScroll = 0;
        cursorX = 0;
        prevX = 0;
        trailX = 0;
        cursorY = 0;
        prevY = 0;
        trailY = 0;
    }

    /**
     * Paging layout: [0] index on page, [1] page, [2] page count, [3] page size,
     * [4] entries on the last page, [5] and [6] caller supplied values.
     */
    private static void initPaging(byte[] paging, int count, int pageSize, byte tag, byte mode) {
        paging[0] = 0;
        paging[1] = 0;
        // Page count is a ceiling division: 7 entries with page size 3 give 2 pages plus 1, so 3.
        byte pages = (byte) (count / pageSize);
        if (count % pageSize != 0) {
            ++pages;
        }

        paging[2] = pages;
        paging[3] = (byte) pageSize;
        // The last page holds the remainder, or a full page when the count divides evenly. 7 by 3
        // leaves 1, 6 by 3 gives 3, and a count of 0 gives 0 with no pages.
        byte lastPageCount = (byte) (count % pageSize);
        if (count != 0 && count % pageSize == 0) {
            lastPageCount = paging[3];
        }

        paging[4] = lastPageCount;
        paging[5] = tag;
        paging[6] = mode;
    }

    /**
     * Adjusts a paging array to a new entry count after a list is rebuilt, keeping the cursor on
     * or near its previous entry.
     */
    private static void updatePaging(byte[] paging, int count) {
        // An empty list zeroes cursor, page, page count and last-page count, but keeps the page
        // size and the caller values.
        if (count == 0) {
            paging[0] = 0;
            paging[1] = 0;
            paging[2] = 0;
            paging[4] = 0;
            return;
        }

        byte oldPages = paging[2];
        // When the cursor sits on the final entry and the list shrank, it steps back one entry,
        // wrapping to the end of the previous page. With page size 3 and a count going from 4 to
        // 3, a cursor at page 1 index 0 moves to index 2; the page is fixed below.
        if (paging[1] == paging[2] - 1
            && count < (paging[2] - 1) * paging[3] + paging[4]
            && paging[0] == paging[4] - 1) {
            paging[0] = --paging[0] < 0 ? (byte) (paging[3] - 1) : paging[0];
        }

        byte pages = (byte) (count / paging[3]);
        if (count % paging[3] != 0) {
            ++pages;
        }

        paging[2] = pages;
        // If pages were lost, the page steps back one but not below 0. In the example only 1 page
        // remains, so the page becomes 0 and the cursor lands on page 0 index 2, the new last
        // entry.
        if (pages < oldPages && count < (oldPages - 1) * paging[3] + paging[4]) {
            paging[1] = --paging[1] < 0 ? 0 : paging[1];
        }

        byte lastPageCount = (byte) (count % paging[3]);
        if (count % paging[3] == 0) {
            lastPageCount = paging[3];
        }

        paging[4] = lastPageCount;
        // As a last resort, a cursor past the new total is sent to the start by reinitialising
        // with the same page size and caller values.
        if (getCursorIndex(paging) > (paging[2] - 1) * paging[3] + paging[4]) {
            initPaging(paging, count, paging[3], paging[5], paging[6]);
        }
    }

    private static byte getCursorIndex(byte[] paging) {
        // Absolute entry index is page times page size plus the index on the page: page 2, size 3,
        // index 1 gives 7. The result is kept as a byte.
        return (byte) (paging[1] * paging[3] + paging[0]);
    }

    /** Cursor layout: [0] selected index, [1] entry count, [2] 0 = horizontal, 1 = vertical. */
    private static void setCursor(byte[] cursor, int count, int orientation) {
        // The cursor always restarts on entry 0.
        cursor[0] = 0;
        cursor[1] = (byte) count;
        cursor[2] = (byte) orientation;
    }

    /**
     * Moves a setCursor cursor with wrap-around and reports the action key in the same call: -1
     * for key 20480, -2 for key 8192 (checked in that order), otherwise 0.
     */
    private static int handleNavigation(byte[] cursor) {
        int keyAction = 0;
        if (cursor[2] == 0 && KeyInput.isPressed(4) || cursor[2] == 1 && KeyInput.isPressed(1)) {
            // Stepping back from 0 wraps to the last entry: with 5 entries, index 0 becomes 4, and
            // stepping forward from 4 returns to 0.
            cursor[0] = --cursor[0] < 0 ? (byte) (cursor[1] - 1) : cursor[0];
        }

        if (cursor[2] == 0 && KeyInput.isPressed(8) || cursor[2] == 1 && KeyInput.isPressed(2)) {
            cursor[0] = ++cursor[0] > cursor[1] - 1 ? 0 : cursor[0];
        }

        if (KeyInput.isPressed(20480)) {
            keyAction = -1;
        } else if (KeyInput.isPressed(8192)) {
            keyAction = -2;
        }

        return keyAction;
    }

    private static int[][] getFrameRects(int frameKey) {
        // Frames that had no rectangle entries were never stored, so this returns null for them,
        // and callers index the result directly.
        return (int[][]) frameCache.get(String.valueOf(frameKey));
    }

    /**
     * Converts the layout rectangles referenced by each frame into absolute screen rectangles
     * once, so panels can place text and numbers by rectangle index.
     */
    private static void buildFrameCache() {
        frameCache = new Hashtable();
        Hashtable rectImages = new Hashtable();

        // Sub images with a negative image index describe layout rectangles instead of pictures.
        for (int i = 0; i < subImages.length; ++i) {
            // Only rows whose image index is negative are collected as rectangle definitions.
            if (subImages[i][0] < 0) {
                rectImages.put(String.valueOf(i), subImages[i]);
            }
        }

        // With no rectangle sub images the cache stays empty, and every lookup returns null.
        if (rectImages.size() == 0) {
            return;
        }

        for (int id = 0; id < frameTable.length; ++id) {
            for (int state = 0; state < frameTable[id].length; ++state) {
                for (int frame = 0; frame < frameTable[id][state].length; ++frame) {
                    Vector rects = new Vector();
                    int entryCount = frameTable[id][state][frame].length / 3;
                    if (entryCount == 0) {
                        entryCount = 1;
                    }

                    for (int entry = 0; entry < entryCount; ++entry) {
                        String subImageKey = String.valueOf(frameTable[id][state][frame][entry * 3]);
                        // Picture entries are skipped here. A rectangle's index in the result
                        // therefore counts only rectangle entries, in frame order, and panels rely
                        // on that order when they pick rects[n].
                        if (rectImages.containsKey(subImageKey)) {
                            short[] subImage = (short[]) rectImages.get(subImageKey);
                            short rectType = subImage[0];
                            short width = subImage[4];
                            short height = subImage[5];
                            short offsetX = frameTable[id][state][frame][entry * 3 + 1];
                            short offsetY = frameTable[id][state][frame][entry * 3 + 2];
                            // Offsets give the rectangle centre relative to the screen centre, so
                            // half the size is subtracted and (88, 110) added. Width 40 and height
                            // 20 at offset (-10, 5) give x 58 and y 105.
                            rects.addElement(new int[]{rectType, offsetX - (width >> 1) + 88, offsetY - (height >> 1) + 110, width, height});
                        }
                    }

                    if (rects.size() != 0) {
                        // Copies the collected rectangles into an array, in the same order.
                        int[][] rectArray = new int[rects.size()][5];
                        int source = 0;

                        for (int target = 0; target < rectArray.length; ++target) {
                            rectArray[target] = (int[]) rects.elementAt(source++);
                        }

                        // Key packs id, state and frame index into one number.
                        frameCache.put(String.valueOf((id << 16) | (state << 8) | frame), rectArray);
                    }
                }
            }
        }
    }

    /**
     * Paints the picture entries of one frame around the centre of screenRect, at the offsets
     * stored in frameTable. Rectangle entries draw nothing and only serve as layout through the
     * cache.
     */
    private static void drawFrame(Graphics graphics, int frameKey) {
        // Unpacks the key built in buildFrameCache: 132609 is (2 << 16) | (6 << 8) | 1, which
        // gives id 2, state 6, frame 1. Each field gets 8 bits.
        int id = (frameKey >> 16) & 255;
        int state = (frameKey >> 8) & 255;
        int frame = frameKey & 255;
        int centerX = screenRect[1] + (screenRect[3] >> 1);
        int centerY = screenRect[2] + (screenRect[4] >> 1);
        short[] frameData = frameTable[id][state][frame];
        int length = frameData.length;
        int pos = 0;

        while (pos < length) {
            short subImageId = frameData[pos++];
            short[] subImage = subImages[subImageId];
            // A rectangle entry still owns two offset shorts, which are skipped so the read stays
            // aligned on the next triple.
            if (subImage[0] < 0) {
                pos += 2;
            } else {
                short transform;
                // Only picture rows with a sixth value carry a transform; shorter rows draw
                // untransformed.
                if (subImage.length > 5) {
                    transform = subImage[5];
                } else {
                    transform = 0;
                }

                short offsetX = frameData[pos++];
                short offsetY = frameData[pos++];
                // A missing picture only prints its sub image and frame to the console; the draw
                // call below is still made.
                if (images[subImage[0]] == null) {
                    System.out.println(new StringBuffer("UI image=null! subImgID=").append(subImageId).toString());
                    System.out.println(new StringBuffer("\tid=").append(id).append("  state=").append(state).append("  frameID=").append(frame).toString());
                }

                // The top-left corner is the centre plus the offset minus half the sub image size;
                // [1],[2] choose the source area within the picture.
                GameState.drawRotatedImage(graphics, images[subImage[0]], subImage[1], subImage[2], subImage[3], subImage[4], centerX + offsetX - (subImage[3] >> 1), centerY + offsetY - (subImage[4] >> 1), Graphics.TOP | Graphics.LEFT, transform);
            }
        }

    }

    /**
     * Returns the point of a [type, x, y, width, height] rectangle that matches a Graphics anchor,
     * so text drawn with that same anchor lines up with the rectangle. Anchors not listed leave
     * the point at (0, 0).
     */
    private static int[] getAnchorPoint(int[] rect, int anchor) {
        int[] point = new int[2];
        switch (anchor) {
            case Graphics.HCENTER | Graphics.VCENTER:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2] + (rect[4] >> 1);
                break;
            case Graphics.VCENTER | Graphics.LEFT:
                point[0] = rect[1];
                point[1] = rect[2] + (rect[4] >> 1);
                break;
            case Graphics.VCENTER | Graphics.RIGHT:
                point[0] = rect[1] + rect[3];
                point[1] = rect[2] + (rect[4] >> 1);
                break;
            case Graphics.TOP | Graphics.HCENTER:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2];
                break;
            case Graphics.TOP | Graphics.LEFT:
                point[0] = rect[1];
                point[1] = rect[2];
                break;
            case Graphics.TOP | Graphics.RIGHT:
                point[0] = rect[1] + rect[3];
                point[1] = rect[2];
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2] + rect[4];
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                point[0] = rect[1];
                point[1] = rect[2] + rect[4];
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                point[0] = rect[1] + rect[3];
                point[1] = rect[2] + rect[4];
                break;
            case Graphics.BASELINE | Graphics.HCENTER:
                point[0] = rect[1] + (rect[3] >> 1);
                // For the baseline anchor the point is the vertical centre, moved by
                // GameTables.baselineOffset.
                point[1] = rect[2] + (rect[4] >> 1) + GameTables.baselineOffset;
                break;
            default:
                break;
        }

        return point;
    }

    /** Draws text wrapped into the area; '&' forces a line break. Returns the height used. */
    private static int drawWrappedText(Graphics graphics, String text, int scroll, int[] area, int anchor) {
        String line = null;
        int lineWidth = 0;
        int x = area[1];
        int y = area[2];
        int width = area[3];
        int totalHeight = 0;
        int areaHeight = area[4];
        int lineStart = 0;
        // Rough fit test: the estimated text area (wide character width times length times line
        // height) is compared against the area's own size. Text judged to fit is drawn without the
        // scroll offset; longer text is shifted by scroll and gets two extra pixels per line.
        boolean overflows = GameTables.wideCharWidth * text.length() * GameTables.boldFontHeight > areaHeight * width;

        for (int i = 0; i < text.length(); ++i) {
            // Width is added before the break checks, so the overflowing character is already
            // counted in the test.
            lineWidth += graphics.getFont().charWidth(text.charAt(i));
            if (text.charAt(i) == '&') {
                // The substring ends before the '&', so the marker itself is never drawn.
                line = text.substring(lineStart, i - 1 + 1);
                lineStart = i + 1;
                lineWidth = 0;
            } else if (lineWidth > width) {
                // Stepping back one moves the overflowing character to the start of the next line;
                // the loop's increment revisits it with the width reset to 0.
                i--;
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            } else if (i == text.length() - 1) {
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }

            if (line != null) {
                if (!overflows) {
                    // Each line is clipped to the area, and the clip returns to the full 176 by
                    // 220 screen afterwards, so callers get an unclipped Graphics back.
                    graphics.setClip(area[1], area[2], area[3], area[4]);
                    // Anchors a line box one line height plus 2 tall: TOP|LEFT draws at the
                    // running x and y, and BASELINE|HCENTER centres the line in the area width.
                    int[] point = getAnchorPoint(new int[]{-1, x, y, area[3], GameTables.boldFontHeight + 2}, anchor);
                    graphics.drawString(line, point[0], point[1], anchor);
                    y += GameTables.boldFontHeight;
                    totalHeight += GameTables.boldFontHeight;
                    line = null;
                    graphics.setClip(0, 0, 176, 220);
                } else {
                    graphics.setClip(area[1], area[2], area[3], area[4]);
                    int[] point = getAnchorPoint(new int[]{-1, x, y, area[3], GameTables.boldFontHeight + 2}, anchor);
                    graphics.drawString(line, point[0], point[1] + scroll, anchor);
                    y += GameTables.boldFontHeight + 2;
                    totalHeight += GameTables.boldFontHeight + 2;
                    line = null;
                    graphics.setClip(0, 0, 176, 220);
                }
            }
        }

        // The returned height is the number of lines times the line step. Callers compare -scroll
        // with it to see when the text has scrolled off, then restart it.
        return totalHeight;
    }

    public static void setPlayer(Player newPlayer) {
        player = newPlayer;
    }

    /**
     * Handles keys for the state at the top of the stack only; states below it get no input until
     * the ones above are popped.
     */
    public static void update() {
        switch (currentState) {
            case 0:
                if (exitConfirm) {
                    if (KeyInput.isPressed(20480)) {
                        popState();
                        GameState.exitGame();
                    } else if (KeyInput.isPressed(8192)) {
                        exitConfirm = false;
                    }
                } else {
                    // Only key 20480 acts; other results of handleNavigation, including -2, are
                    // ignored in the main menu.
                    switch (handleNavigation(mainMenuCursor)) {
                        case -1:
                            switch (mainMenuCursor[0]) {
                                // Entries 0 and 1 both just close the menu. Entry 2 swaps it for
                                // the help page (state 1), entry 3 for the about page (state 3),
                                // and entry 4 raises the exit question.
                                case 0:
                                case 1:
                                    popState();
                                    break;
                                case 2:
                                    popState();
                                    pushState(1);
                                    break;
                                case 3:
                                    popState();
                                    pushState(3);
                                    break;
                                case 4:
                                    exitConfirm = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                // Key 8192 returns from help to the main menu by replacing the state rather than
                // stacking another one.
                if (KeyInput.isPressed(8192)) {
                    popState();
                    pushState(0);
                }
                break;
            case 3:
                if (KeyInput.isPressed(8192)) {
                    popState();
                    pushState(0);
                }
                break;
            case 101:
                // Keys 2 and 1 cycle forward and back through the three tabs with wrap-around, so
                // key 2 on tab 2 goes to tab 0.
                if (KeyInput.isPressed(2)) {
                    ++tabIndex;
                    if (tabIndex >= tabTitles.length) {
                        tabIndex = 0;
                    }
                }

                if (KeyInput.isPressed(1)) {
                    --tabIndex;
                    if (tabIndex < 0) {
                        tabIndex = tabTitles.length - 1;
                    }
                }

                if (KeyInput.isPressed(20480)) {
                    // Each choice replaces state 101 with the chosen panel, and those panels push
                    // 101 back when left with key 8192.
                    switch (tabIndex) {
                        case 0:
                            popState();
                            pushState(104);
                            break;
                        case 1:
                            popState();
                            pushState(102);
                            break;
                        case 2:
                            popState();
                            pushState(105);
                            break;
                        case 3:
                            popState();
                            pushState(131840);
                            break;
                        default:
                            break;
                    }
                }

                // Leaving the tab menu pops it and hands control to GameState with state 4.
                if (KeyInput.isPressed(8192)) {
                    popState();
                    GameState.setState(4);
                }
                break;
            case 102:
                if (equipPanelOpen) {
                    if (KeyInput.isPressed(8192) || KeyInput.isPressed(20480)) {
                        equipPanelOpen = false;
                    }
                } else {
                    if (KeyInput.isPressed(8192)) {
                        popState();
                        pushState(101);
                    }

                    if (KeyInput.isPressed(20480)) {
                        equipPanelOpen = true;
                    }

                    // Keys 4 and 8 step through slots 0 to 3 without wrapping. Keys 1 and 2 jump a
                    // row by 2, only from the bottom row up or the top row down: slot 1 with key 2
                    // goes to 3, and slot 3 with key 1 goes to 1.
                    if (KeyInput.isPressed(4) && equipSelected > 0) {
                        --equipSelected;
                    }

                    if (KeyInput.isPressed(8) && equipSelected < equipSlots.length - 1) {
                        ++equipSelected;
                    }

                    if (KeyInput.isPressed(1) && equipSelected >= 2) {
                        equipSelected -= 2;
                    }

                    if (KeyInput.isPressed(2) && equipSelected < 2) {
                        equipSelected += 2;
                    }
                }
                break;
            case 103:
                // The use dialog comes before the plain list. Choice 0 uses the item under the
                // paging cursor and rebuilds both lists; choice 1 or key 8192 just closes. Each
                // way of closing resets the dialog cursor to 0.
                if (useConfirm) {
                    switch (handleNavigation(dialogCursor)) {
                        case -2:
                            useConfirm = false;
                            dialogCursor[0] = 0;
                            break;
                        case -1:
                            switch (dialogCursor[0]) {
                                case 0: {
                                    // useConfirm is only raised for category 0, so the row comes
                                    // from itemLists[0]. parseLeadingInt recovers the item key
                                    // from the text before the first space of column 0.
                                    int itemId = parseLeadingInt(itemLists[0][getCursorIndex(categoryPaging[activeCategory])][0]);
                                    player.useConsumable(itemId);
                                    refreshItemLists();
                                    useConfirm = false;
                                    dialogCursor[0] = 0;
                                    break;
                                }
                                case 1:
                                    useConfirm = false;
                                    dialogCursor[0] = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (dialogOpen) {
                    // The category 1 dialog has two choices, and both only close it.
                    switch (handleNavigation(dialogCursor)) {
                        case -2:
                            dialogCursor[0] = 0;
                            dialogOpen = false;
                            break;
                        case -1:
                            switch (dialogCursor[0]) {
                                case 0:
                                    dialogOpen = false;
                                    dialogCursor[0] = 0;
                                    break;
                                case 1:
                                    dialogOpen = false;
                                    dialogCursor[0] = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // The category cursor is horizontal, so keys 4 and 8 switch category. Its
                    // return value is ignored because the keys are read again below.
                    handleNavigation(categoryCursor);
                    activeCategory = categoryCursor[0];
                    byte[] paging = categoryPaging[activeCategory];
                    int keyAction;
                    // Key 2 moves to the next entry. At the end of a page it wraps to the next
                    // page, where the last page ends after paging[4] entries, and from the last
                    // page it wraps to the first. With 7 entries and page size 3, page 2 index 0
                    // goes to page 0 index 0.
                    if (KeyInput.isPressed(2)) {
                        if (paging[2] > 0) {
                            paging[0]++;
                            if (paging[0] > (paging[1] == paging[2] - 1 ? paging[4] : paging[3]) - 1) {
                                paging[0] = 0;
                                paging[1]++;
                                if (paging[1] > paging[2] - 1) {
                                    paging[1] = 0;
                                }
                            }
                        }
                        keyAction = 0;
                    } else if (KeyInput.isPressed(1)) {
                        if (paging[2] > 0) {
                            paging[0]--;
                            if (paging[0] < 0) {
                                paging[1]--;
                                if (paging[1] < 0) {
                                    paging[1] = (byte) (paging[2] - 1);
                                    paging[0] = (byte) (paging[4] - 1);
                                } else {
                                    paging[0] = (byte) (paging[3] - 1);
                                }
                            }
                        }
                        keyAction = 0;
                    } else if (KeyInput.isPressed(20480)) {
                        keyAction = -1;
                    } else if (KeyInput.isPressed(8192)) {
                        keyAction = -2;
                    } else {
                        keyAction = 0;
                    }

                    switch (keyAction) {
                        case -2:
                            // Leaving resets GameState's effects before returning to the tab menu.
                            popState();
                            GameState.resetEffects();
                            pushState(101);
                            break;
                        case -1:
                            // An empty category opens no dialog.
                            if (itemLists[activeCategory].length > 0) {
                                if (activeCategory == 0) {
                                    useConfirm = true;
                                } else {
                                    dialogOpen = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 104:
                if (sellMode) {
                    if (KeyInput.isPressed(4) && sellCount > 1) {
                        --sellCount;
                    }

                    // The upper limit is the stack count stored in column 6 of the row.
                    if (KeyInput.isPressed(8) && sellCount < Integer.parseInt(bagItems[bagIndex][6])) {
                        ++sellCount;
                    }

                    if (KeyInput.isPressed(20480)) {
                        sellMode = false;
                        // The sale adds column 1, which already holds half the item price, times
                        // the quantity to stats[6], the same stat purchases spend from. A column 1
                        // value of 30 with quantity 4 adds 120.
                        player.stats[6] += Integer.parseInt(bagItems[bagIndex][1]) * sellCount;
                        // Column 5 (the item's data[0]) chooses the removal: 0 uses discardItem
                        // and 1 uses consumeStack, and the bag list is rebuilt after either.
                        if (Integer.parseInt(bagItems[bagIndex][5]) == 0) {
                            player.discardItem(Integer.parseInt(bagItems[bagIndex][4]), sellCount);
                            refreshBagList();
                        } else if (Integer.parseInt(bagItems[bagIndex][5]) == 1) {
                            player.consumeStack(Integer.parseInt(bagItems[bagIndex][4]), sellCount);
                            refreshBagList();
                        }

                        sellCount = 1;
                    }

                    if (KeyInput.isPressed(8192)) {
                        sellMode = false;
                        sellCount = 1;
                    }
                } else if (subPanelOpen) {
                    if (KeyInput.isPressed(2) || KeyInput.isPressed(1)) {
                        // Keys 1 and 2 toggle between option 0 and option 1.
                        panelOption = panelOption == 1 ? 0 : 1;
                    }

                    if (KeyInput.isPressed(20480)) {
                        subPanelOpen = false;
                        // Option 0 equips an item whose column 5 is 0, or uses one whose column 5
                        // is 1, rebuilding the bag either way. Option 1 opens the sell quantity
                        // dialog for the same item.
                        switch (panelOption) {
                            case 0:
                                if (Integer.parseInt(bagItems[bagIndex][5]) == 0) {
                                    player.equipItem(Integer.parseInt(bagItems[bagIndex][4]));
                                    refreshBagList();
                                    subPanelOpen = false;
                                } else if (Integer.parseInt(bagItems[bagIndex][5]) == 1) {
                                    player.useConsumable(Integer.parseInt(bagItems[bagIndex][4]));
                                    refreshBagList();
                                    useConfirm = false;
                                }
                                break;
                            case 1:
                                sellMode = true;
                                break;
                            default:
                                break;
                        }
                    }

                    if (KeyInput.isPressed(8192)) {
                        subPanelOpen = false;
                    }
                } else {
                    // Movement and opening the sub panel need a non-empty bag; key 8192 works
                    // either way.
                    if (bagItems.length != 0) {
                        if (KeyInput.isPressed(1)) {
                            // Keys 1 and 2 jump by 8, but only when the target stays inside the
                            // list; keys 4 and 8 step by one and wrap between the first and last
                            // item. Every move restarts the description scroll from defaultScroll.
                            if (bagIndex - 8 >= 0) {
                                bagIndex -= 8;
                            }

                            scrollY = defaultScroll;
                        }

                        if (KeyInput.isPressed(2)) {
                            if (bagIndex + 8 < bagItems.length) {
                                bagIndex += 8;
                            }

                            scrollY = defaultScroll;
                        }

                        if (KeyInput.isPressed(4)) {
                            if (bagIndex == 0) {
                                bagIndex = bagItems.length - 1;
                            } else {
                                --bagIndex;
                            }

                            scrollY = defaultScroll;
                        }

                        if (KeyInput.isPressed(8)) {
                            if (bagIndex == bagItems.length - 1) {
                                bagIndex = 0;
                            } else {
                                ++bagIndex;
                            }

                            scrollY = defaultScroll;
                        }

                        if (KeyInput.isPressed(20480)) {
                            subPanelOpen = true;
                            panelOption = 0;
                        }
                    }

                    if (KeyInput.isPressed(8192)) {
                        popState();
                        pushState(101);
                    }
                }
                break;
            case 105:
                // Skill movement needs at least one skill; key 8192 leaves either way.
                if (skillList.length != 0) {
                    if (KeyInput.isPressed(2)) {
                        // Moving down past the third visible row scrolls the window by one, and
                        // stepping past the last skill returns to the first with no scroll. With 5
                        // skills, moving from 2 to 3 makes skillScroll 1.
                        if (++skillSelect >= skillScroll + 3) {
                            skillScroll++;
                        }

                        if (skillSelect == skillList.length) {
                            skillSelect = 0;
                            skillScroll = 0;
                        }

                        scrollY = defaultScroll;
                    }

                    if (KeyInput.isPressed(1)) {
                        skillSelect--;
                        if (skillScroll > 0 && skillSelect < skillList.length - 3) {
                            skillScroll--;
                        }

                        // Moving up from the first skill jumps to the last and shows the final
                        // three: with 5 skills, the selection becomes 4 and skillScroll becomes 2.
                        if (skillSelect < 0) {
                            skillSelect = skillList.length - 1;
                            skillScroll = Math.max(0, skillList.length - 3);
                        }

                        scrollY = defaultScroll;
                    }
                }

                if (KeyInput.isPressed(8192)) {
                    popState();
                    pushState(101);
                }
                break;
            case 106:
                // Dialogs are handled from the top down and each returns early, so the list below
                // gets no keys while any dialog is open.
                if (noMoneyOpen) {
                    if (KeyInput.isPressed(20480)) {
                        noMoneyOpen = false;
                    }

                    if (KeyInput.isPressed(8192)) {
                        noMoneyOpen = false;
                    }

                    return;
                }

                if (buySuccessOpen) {
                    // The success box closes after more than 50 update calls or on either key, and
                    // it also closes the quantity dialog beneath it.
                    if (++buyTimer > 50 || KeyInput.isPressed(20480) || KeyInput.isPressed(8192)) {
                        buySuccessOpen = false;
                        buyConfirmOpen = false;
                        buyCount = 1;
                        buyTimer = 0;
                    }

                    return;
                }

                if (buyConfirmOpen) {
                    // The quantity only has a lower bound of 1.
                    if (KeyInput.isPressed(4) && buyCount > 1) {
                        --buyCount;
                    }

                    if (KeyInput.isPressed(8)) {
                        ++buyCount;
                    }

                    if (KeyInput.isPressed(20480)) {
                        buyConfirmOpen = true;
                        // Cost is the column 1 price times the quantity. A negative remainder
                        // opens the no-money message and changes nothing; otherwise the rest is
                        // stored back as a short. With 100 in stats[6], price 30 and quantity 3,
                        // 10 remains.
                        int remaining = player.stats[6] - Integer.parseInt(buyList[buyIndex][1]) * buyCount;
                        if (remaining < 0) {
                            noMoneyOpen = true;
                        } else {
                            player.stats[6] = (short) remaining;
                            int itemCode = Integer.parseInt(buyList[buyIndex][4]);
                            // Bits 12 to 15 of the item code give the kind: code 4101 (0x1005)
                            // gives 1, so the item goes through addConsumable, while kind 0 goes
                            // through addEquipment. The item is added once per unit bought.
                            int itemKind = itemCode >> 12 & 15;
                            if (itemKind == 0) {
                                for (int i = 0; i < buyCount; ++i) {
                                    player.addEquipment(buyables[buyIndex]);
                                }
                            } else if (itemKind == 1) {
                                for (int i = 0; i < buyCount; ++i) {
                                    player.addConsumable(buyables[buyIndex]);
                                }
                            }

                            // After a purchase the quantity resets, the success box opens and
                            // GameState rebuilds its stock list.
                            buySuccessOpen = true;
                            buyCount = 1;
                            GameState.rebuildStockList();
                        }
                    }

                    if (KeyInput.isPressed(8192)) {
                        buyConfirmOpen = false;
                        buyCount = 1;
                    }

                    return;
                }

                // Grid movement works as in the bag: keys 1 and 2 jump by 8 when in range, and
                // keys 4 and 8 step by one with wrap-around. Each move restarts the description
                // scroll.
                if (KeyInput.isPressed(1)) {
                    if (buyIndex - 8 >= 0) {
                        buyIndex -= 8;
                    }

                    scrollY = defaultScroll;
                }

                if (KeyInput.isPressed(2)) {
                    if (buyIndex + 8 < buyList.length) {
                        buyIndex += 8;
                    }

                    scrollY = defaultScroll;
                }

                if (KeyInput.isPressed(4)) {
                    if (buyIndex == 0) {
                        buyIndex = buyList.length - 1;
                    } else {
                        --buyIndex;
                    }

                    scrollY = defaultScroll;
                }

                if (KeyInput.isPressed(8)) {
                    if (buyIndex == buyList.length - 1) {
                        buyIndex = 0;
                    } else {
                        ++buyIndex;
                    }

                    scrollY = defaultScroll;
                }

                if (KeyInput.isPressed(20480)) {
                    buyConfirmOpen = true;
                    buyCount = 1;
                }

                // Leaving the shop pops it and hands control to GameState with state 6.
                if (KeyInput.isPressed(8192)) {
                    popState();
                    GameState.setState(6);
                }
                break;
            case 110:
                // Keys 2 and 1 cycle the toolbar with wrap-around over GameState.shopLabels.
                if (KeyInput.isPressed(2)) {
                    ++toolbarIndex;
                    if (toolbarIndex >= GameState.shopLabels.length) {
                        toolbarIndex = 0;
                    }
                }

                if (KeyInput.isPressed(1)) {
                    --toolbarIndex;
                    if (toolbarIndex < 0) {
                        toolbarIndex = GameState.shopLabels.length - 1;
                    }
                }

                if (KeyInput.isPressed(20480)) {
                    // Entry 0 swaps in the shop (106). Entries 1 and 2 set an action code and
                    // switch GameState to 99 without popping, except that with debugMode entry 2
                    // switches to 100. Entry 3 closes like key 8192, and entry 4 also releases
                    // resources and switches to state 2.
                    switch (toolbarIndex) {
                        case 0:
                            popState();
                            pushState(106);
                            break;
                        case 1:
                            GameState.actionCode = 4;
                            GameState.setState(99);
                            break;
                        case 2:
                            if (GameState.debugMode) {
                                GameState.dialogState = 0;
                                GameState.setState(100);
                            } else {
                                GameState.actionCode = 5;
                                GameState.setState(99);
                            }
                            break;
                        case 3:
                            popState();
                            GameState.setState(4);
                            break;
                        case 4:
                            popState();
                            GameState.releaseResources(true);
                            GameState.setState(2);
                            break;
                        default:
                            break;
                    }
                }

                if (KeyInput.isPressed(8192)) {
                    popState();
                    GameState.setState(4);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Paints every state on the stack from the bottom up, so a panel pushed over another is drawn
     * over it. The panels read the shared cursors and lists set by update and pushState.
     */
    public static void draw(Graphics graphics) {
        for (int level = 0; level <= stackTop; ++level) {
            switch (stateStack[level]) {
                case 0:
                    graphics.drawImage(images[9], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.setColor(531671);
                    // Only the selected main menu entry is drawn, at the bottom centre; the exit
                    // question is drawn over the middle when open.
                    graphics.drawString(mainMenuItems[mainMenuCursor[0]], 88, 207, Graphics.BOTTOM | Graphics.HCENTER);
                    if (exitConfirm) {
                        graphics.setColor(531671);
                        graphics.drawString("退出游戏吗？", 88, 110, Graphics.BASELINE | Graphics.HCENTER);
                    }
                    break;
                case 1: {
                    graphics.setColor(531671);
                    // Help and about text move up 3 pixels per frame. Once -scrollY passes the
                    // drawn height, the offset restarts at the text area height of 180, and the
                    // text scrolls in again from below.
                    scrollY -= 3;
                    int textHeight = drawWrappedText(graphics, "　　　主菜单操作&方向键：移动选项&左软键：确定&右软键：返回&　　　战斗菜单操作&方向键：移动选项&左软键：确定&右软键：返回&0键查看怪物血和名称&#键关闭打开快捷面板与小地图&　　　游戏操作&2,4,6,8键及方向键：&四方向移动&5键及中间键：攻击和对话&1、3、7、9、*键快捷补药及施放技能&左软键：游戏菜单&右软键：游戏帮助&", scrollY, textArea, Graphics.TOP | Graphics.LEFT);
                    if (-scrollY > textHeight) {
                        scrollY = textArea[4];
                    }
                    break;
                }
                case 3: {
                    graphics.setColor(531671);
                    scrollY -= 3;
                    int textHeight = drawWrappedText(graphics, "示例科技有限公司&www.studio.example&000-00000000&help@studio.example&制作人员&策划：张三&程序：李四　王五　赵六&美术：孙七&测试：周八", scrollY, textArea, Graphics.BASELINE | Graphics.HCENTER);
                    if (-scrollY > textHeight) {
                        scrollY = textArea[4];
                    }
                    break;
                }
                case 101: {
                    // The background fill uses the first rectangle of frame 132608 (id 2, state 6,
                    // frame 0) for all tabs. Each tab then draws frame 0, 1 or 2 of that state.
                    int[] background = getFrameRects(132608)[0];
                    graphics.setColor(14012341);
                    graphics.fillRect(background[1], background[2], background[3], background[4]);
                    switch (tabIndex) {
                        case 0:
                            drawFrame(graphics, 132608);
                            break;
                        case 1:
                            drawFrame(graphics, 132609);
                            break;
                        case 2:
                            drawFrame(graphics, 132610);
                            break;
                        default:
                            break;
                    }

                    drawMusicHint();
                    break;
                }
                case 102: {
                    // Rectangles of frame 131328 (id 2, state 1) place each value: 1 takes
                    // stats[16], 5 the amount in stats[6], 2 to 4 pairs written as a/b, 6 and 7
                    // single stats, 8 to 11 the four equipment slots and 12 a fixed public frame.
                    int[][] rects = getFrameRects(131328);
                    int[] background = rects[0];
                    graphics.setColor(14012341);
                    graphics.fillRect(background[1], background[2], background[3], background[4]);
                    drawFrame(graphics, 131328);
                    int[] rect = rects[1];
                    GameState.drawNumbers(graphics, (new StringBuffer()).append(GameState.player.stats[16]).toString(), GameState.digitsImage, rect[1] + rect[3] / 2, rect[2], 5, 8);
                    rect = rects[5];
                    GameState.drawNumbers(graphics, (new StringBuffer()).append(GameState.player.stats[6]).toString(), GameState.digitsImage, rect[1] + rect[3], rect[2], 5, 8);
                    rect = rects[2];
                    GameState.drawNumbers(graphics, (new StringBuffer()).append(GameState.player.stats[14]).append("/").append(GameState.player.stats[7]).toString(), GameState.digitsImage, rect[1] + rect[3], rect[2], 5, 8);
                    rect = rects[3];
                    GameState.drawNumbers(graphics, (new StringBuffer()).append(GameState.player.stats[0]).append("/").append(GameState.player.stats[1]).toString(), GameState.digitsImage, rect[1] + rect[3], rect[2], 5, 8);
                    rect = rects[4];
                    GameState.drawNumbers(graphics, (new StringBuffer()).append(GameState.player.stats[2]).append("/").append(GameState.player.stats[3]).toString(), GameState.digitsImage, rect[1] + rect[3], rect[2], 5, 8);
                    rect = rects[6];
                    GameState.drawNumbers(graphics, (new StringBuffer()).append(GameState.player.stats[4]).toString(), GameState.digitsImage, rect[1] + rect[3], rect[2], 5, 8);
                    rect = rects[7];
                    GameState.drawNumbers(graphics, (new StringBuffer()).append(GameState.player.stats[5]).toString(), GameState.digitsImage, rect[1] + rect[3], rect[2], 5, 8);

                    for (int slot = 0; slot < equipSlots.length; ++slot) {
                        // Empty slots (negative key) get no icon. Icon numbers are passed to
                        // drawPublicFrame minus 1.
                        if (equipSlots[slot] >= 0) {
                            rect = rects[slot + 8];
                            GameState.drawPublicFrame(graphics, equipIcons[slot] - 1, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2);
                        }
                    }

                    // The animated border marks the selected slot.
                    rect = rects[8 + equipSelected];
                    drawBorderImage(graphics, rect[1], rect[2], rect[3], GameState.borderImage);
                    rect = rects[12];
                    GameState.drawPublicFrame(graphics, 0, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2);
                    if (equipPanelOpen) {
                        graphics.setClip(0, 0, 176, 220);
                        int[] panel = getFrameRects(132864)[0];
                        graphics.setColor(14012341);
                        graphics.fillRect(panel[1], panel[2], panel[3], panel[4]);
                        drawFrame(graphics, 132864);
                        graphics.setColor(531671);
                        // An empty selected slot shows a fixed no-equipment line; a filled one
                        // shows the name and description built on entry. Both scroll up one pixel
                        // per frame and restart at the panel height.
                        if (equipSlots[equipSelected] < 0) {
                            --scrollY;
                            int textHeight = drawWrappedText(graphics, "装备无", scrollY, panel, Graphics.TOP | Graphics.LEFT);
                            if (-scrollY > textHeight) {
                                scrollY = panel[4];
                            }
                        } else {
                            --scrollY;
                            int textHeight = drawWrappedText(graphics, equipDescriptions[equipSelected], scrollY, panel, Graphics.TOP | Graphics.LEFT);
                            if (-scrollY > textHeight) {
                                scrollY = panel[4];
                            }
                        }
                    }
                    break;
                }
                case 103:
                    // The item category screen only draws the category names, placed by the
                    // GameState.activeEffect slot.
                    drawOptionList(graphics, categoryCursor, categoryNames, GameState.activeEffect, true);
                    break;
                case 104:
                    drawBagPanel(graphics);
                    break;
                case 105:
                    drawSkillPanel(graphics);
                    break;
                case 106:
                    drawBuyPanel(graphics);
                    break;
                case 110: {
                    // Frame 132352 is id 2, state 5; toolbarIndex picks frame 0 to 4 of that state
                    // for the current highlight.
                    int[] background = getFrameRects(132352)[0];
                    graphics.setColor(14012341);
                    graphics.fillRect(background[1], background[2], background[3], background[4]);
                    switch (toolbarIndex) {
                        case 0:
                            drawFrame(graphics, 132352);
                            break;
                        case 1:
                            drawFrame(graphics, 132353);
                            break;
                        case 2:
                            drawFrame(graphics, 132354);
                            break;
                        case 3:
                            drawFrame(graphics, 132355);
                            break;
                        case 4:
                            drawFrame(graphics, 132356);
                            break;
                        default:
                            break;
                    }

                    drawMusicHint();
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Makes a state current and runs its entry setup. If the state is already on the stack,
     * everything above it is dropped instead of pushing a copy: with [101, 104], pushing 101
     * leaves [101]. Setup runs in both cases, so lists and cursors are rebuilt each time a state
     * is shown.
     */
    public static void pushState(int state) {
        boolean found = false;

        for (int i = 0; i <= stackTop; ++i) {
            if (stateStack[i] == state) {
                found = true;
                stackTop = i;
                currentState = stateStack[stackTop];
                break;
            }
        }

        if (!found) {
            currentState = state;
            // New states go on top; the stack has 15 slots.
            stackTop++;
            stateStack[stackTop] = currentState;
        }

        switch (currentState) {
            case 0:
                break;
            case 1:
                // Help and about text start below the text area, at its height of 180.
                scrollY = textArea[4];
                break;
            case 3:
                scrollY = textArea[4];
                break;
            case 101:
                tabIndex = 0;
                break;
            case 102:
                equipSelected = 0;
                // Equipped keys come from stats 10 to 13. For each filled slot, the item's icon
                // and a combined name and description line are stored for drawing.
                equipSlots[0] = GameState.player.stats[10];
                equipSlots[1] = GameState.player.stats[11];
                equipSlots[2] = GameState.player.stats[12];
                equipSlots[3] = GameState.player.stats[13];

                for (int slot = 0; slot < equipSlots.length; ++slot) {
                    if (equipSlots[slot] >= 0) {
                        Item item = GameState.player.findEquipment(equipSlots[slot]);
                        equipIcons[slot] = item.getIcon();
                        equipDescriptions[slot] = (new StringBuffer()).append(item.getName()).append("：").append(item.getDesc()).toString();
                    }
                }
                break;
            case 103:
                refreshItemLists();
                break;
            case 104:
                bagIndex = 0;
                // The height of rectangle 20 of frame 65536 (id 1, state 0) is both the starting
                // scroll and defaultScroll for list moves. bagIndex is zeroed before the rebuild,
                // so the bag opens on its first item.
                defaultScroll = scrollY = getFrameRects(65536)[20][4];
                refreshBagList();
                break;
            case 105:
                // Shop items are loaded here as well. The scroll start is the height of rectangle
                // 5 of the skill frame 131584 (id 2, state 2).
                buyables = Item.loadAll(GameData.shopItems);
                defaultScroll = scrollY = getFrameRects(131584)[5][4];
                refreshSkillList();
                break;
            case 106:
                // Shop entry reloads the stock, resets selection and quantity, rebuilds buyList
                // and takes its scroll start from the same rectangle as the bag.
                buyables = Item.loadAll(GameData.shopItems);
                buyIndex = 0;
                buyCount = 1;
                refreshBuyList();
                defaultScroll = scrollY = getFrameRects(65536)[20][4];
                break;
            case 110:
                toolbarIndex = 0;
                break;
            default:
                break;
        }

    }

    /**
     * Drops the top state and makes the one below current, or -1 when the stack empties. Popping
     * an empty stack keeps stackTop at -1. Unlike pushState, no setup runs for the revealed state.
     */
    public static void popState() {
        if (--stackTop >= 0) {
            currentState = stateStack[stackTop];
        } else {
            currentState = -1;
            if (stackTop < -1) {
                stackTop = -1;
            }
        }

    }

    /**
     * Draws a gradient over the frame's first rectangle, then the frame's pictures.
     */
    public static final void drawScreen(Graphics graphics, int frameKey) {
        GameUtil.drawGradientBands(graphics, getFrameRects(frameKey)[0], 2338, 1589858, true);
        drawFrame(graphics, frameKey);
    }

    /**
     * Exposes cached rectangles to other classes; like getFrameRects, it returns null for frames
     * without rectangle entries.
     */
    public static final int[][] getFrames(int frameKey) {
        return getFrameRects(frameKey);
    }

    private static void drawMusicHint() {
        // Shows whether GameState.soundOn is set, at the bottom centre of the screen.
        GameState.drawOutlinedText(GameState.soundOn ? "0键:音乐开" : "0键:音乐关", 88, 195, 0, 16777215, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Reads the picture resource: a short size for the data table, a short entry count, then per
     * entry a short image id, an int byte length and the encoded bytes. Each entry is decoded with
     * Image.createImage into images[id]. A picture that fails to decode is reported and its slot
     * stays null; a failed read prints a message and leaves later pictures unloaded.
     */
    private static void loadPics() {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/uires.bin"));
            byte[][] imageData = new byte[stream.readShort()][];
            short entryCount = stream.readShort();

            for (int i = 0; i < entryCount; ++i) {
                short imageId = stream.readShort();
                int size = stream.readInt();
                byte[] data = new byte[size];
                stream.readFully(data);
                imageData[imageId] = data;

                try {
                    images[imageId] = Image.createImage(imageData[imageId], 0, imageData[imageId].length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            stream.close();
        } catch (Exception e) {
            System.out.println("readPicInfo()");
        }

    }

    /**
     * Draws option labels at the rectangle GameState.effectSlots[rectIndex], giving the option
     * under cursor[0] a different colour. Vertical cursors stack labels one line apart, centred in
     * the slot width. Horizontal cursors place label i at x plus i times that label's estimated
     * width plus 2.
     */
    private static void drawOptionList(Graphics graphics, byte[] cursor, String[] options, int rectIndex, boolean highlight) {
        for (int i = 0; i < options.length; ++i) {
            if (i == cursor[0]) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(8713868);
            }

            int x = GameState.effectSlots[rectIndex][1];
            int y = GameState.effectSlots[rectIndex][2];
            int width = GameState.effectSlots[rectIndex][3];
            int textWidth = GameTables.wideCharWidth * options[i].length();
            if (cursor[2] == 1) {
                graphics.drawString(options[i], x + width / 2, y + i * GameTables.boldFontHeight, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(options[i], x + textWidth * i + 2, y, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Frame 131072 (id 2, state 0) places the bag. Rectangles from 1 onward hold item icons in
     * list order, 25 the name, 26 the scrolling description, 27 the sale value for the current
     * quantity and 28 the stats[6] amount. The sub panel and the sell dialog are drawn on top, in
     * that order.
     */
    private static void drawBagPanel(Graphics graphics) {
        int[][] rects = getFrameRects(131072);
        int[] rect = rects[0];
        graphics.setColor(14012341);
        graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
        drawFrame(graphics, 131072);
        graphics.setColor(531671);
        if (bagItems.length != 0) {
            rect = rects[25];
            graphics.drawString(bagItems[bagIndex][0], rect[1] + rect[3] / 2, rect[2] + rect[4], Graphics.BOTTOM | Graphics.HCENTER);
            rect = rects[26];
            graphics.setColor(531671);
            --scrollY;
            int textHeight = drawWrappedText(graphics, bagItems[bagIndex][2], scrollY, rect, Graphics.TOP | Graphics.LEFT);
            if (-scrollY > textHeight) {
                scrollY = rect[4];
            }

            rect = rects[27];
            // Shows column 1 times sellCount, the amount a sale would add.
            GameState.drawNumbers(graphics, (new StringBuffer()).append(Integer.parseInt(bagItems[bagIndex][1]) * sellCount).toString(), GameState.digitsImage, rect[1] + rect[3], rect[2], 5, 8);

            for (int i = 0; i < bagItems.length; ++i) {
                rect = rects[i + 1];
                GameState.drawPublicFrame(graphics, Integer.parseInt(bagItems[i][3]) - 1, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2);
            }

            rect = rects[bagIndex + 1];
            drawBorderImage(graphics, rect[1], rect[2], rect[3], GameState.borderImage);
        }

        rect = rects[28];
        GameState.drawNumbers(graphics, (new StringBuffer()).append(GameState.player.stats[6]).toString(), GameState.digitsImage, rect[1] + rect[3], rect[2], 5, 8);
        if (subPanelOpen) {
            graphics.setClip(0, 0, 176, 220);
            rects = getFrameRects(132096);
            rect = rects[0];
            graphics.setColor(14012341);
            graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
            // The sub panel uses frame 132096 (id 2, state 4), with frame 0 or 1 matching
            // panelOption.
            switch (panelOption) {
                case 0:
                    drawFrame(graphics, 132096);
                    break;
                case 1:
                    drawFrame(graphics, 132097);
                    break;
                default:
                    break;
            }
        }

        if (sellMode) {
            graphics.setClip(0, 0, 176, 220);
            // The quantity dialog frame 66048 (id 1, state 2) is shared with the shop's quantity
            // dialog.
            rects = getFrameRects(66048);
            rect = rects[0];
            graphics.setColor(14012341);
            graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
            drawFrame(graphics, 66048);
            graphics.setColor(531671);
            rect = rects[1];
            graphics.drawString("出售数量", rect[1] + rect[3] / 2, rect[2] + rect[4], Graphics.BOTTOM | Graphics.HCENTER);
            rect = rects[2];
            GameState.drawNumbers(graphics, (new StringBuffer()).append(sellCount).toString(), GameState.digitsImage, rect[1] + rect[3] / 2, rect[2], 5, 8);
        }

    }

    /**
     * Builds bagItems from player.equipMap, then player.stockMap, using the columns listed at the
     * field. Prices are halved with integer division, so price 15 shows 7.
     */
    private static final void refreshBagList() {
        Vector rows = new Vector();
        Enumeration keys = player.equipMap.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item item = (Item) player.equipMap.get(key);
            int count = item.data[2];
            // An equipped item keeps one piece out of the sale list.
            if (Integer.parseInt(key) != player.stats[10] && Integer.parseInt(key) != player.stats[11] && Integer.parseInt(key) != player.stats[25] && Integer.parseInt(key) != player.stats[13] && Integer.parseInt(key) != player.stats[12] || --count != 0) {
                Vector row = new Vector();
                row.addElement((new StringBuffer()).append(item.getName()).append("X").append(String.valueOf(count)).toString());
                row.addElement(String.valueOf(item.getPrice() / 2));
                row.addElement(item.getDesc());
                row.addElement(String.valueOf(item.getIcon()));
                row.addElement(key);
                row.addElement(String.valueOf(item.data[0]));
                row.addElement(String.valueOf(count));
                rows.addElement(row);
            }
        }

        keys = player.stockMap.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item item = (Item) player.stockMap.get(key);
            Vector row = new Vector();
            row.addElement((new StringBuffer()).append(item.getName()).append("X").append(String.valueOf(item.data[2])).toString());
            row.addElement(String.valueOf(item.getPrice() / 2));
            row.addElement(item.getDesc());
            row.addElement(String.valueOf(item.getIcon()));
            row.addElement(key);
            row.addElement(String.valueOf(item.data[0]));
            row.addElement(String.valueOf(item.data[2]));
            rows.addElement(row);
        }

        bagItems = toStringTable(rows);
        // A shrunken list pulls bagIndex back to the last row. With an empty list it becomes -1,
        // and the key and draw code check the length before using it.
        if (bagIndex >= bagItems.length) {
            bagIndex = bagItems.length - 1;
        }

        GameState.rebuildStockList();
    }

    /**
     * Splits player.stockMap into category 0 (type 0) and category 1 (type 1); items of any other
     * type appear in neither. Column 0 starts with the map key and a space so parseLeadingInt can
     * recover the key. Paging is then adjusted to the new counts.
     */
    private static final void refreshItemLists() {
        Vector normalItems = new Vector();
        Vector questItems = new Vector();
        Enumeration keys = player.stockMap.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item item = (Item) player.stockMap.get(key);
            Vector row = new Vector();
            row.addElement((new StringBuffer()).append(String.valueOf(key)).append(" ").append(item.getName()).toString());
            row.addElement((new StringBuffer()).append(" X ").append(String.valueOf(item.data[2])).toString());
            row.addElement(item.getDesc());
            short type = item.getType();
            if (type == 0) {
                normalItems.addElement(row);
            } else if (type == 1) {
                questItems.addElement(row);
            }
        }

        itemLists[0] = toStringTable(normalItems);
        itemLists[1] = toStringTable(questItems);
        updatePaging(categoryPaging[0], itemLists[0].length);
        updatePaging(categoryPaging[1], itemLists[1].length);
    }

    /**
     * Lists skills 0 to 3 whose matching stat (13, 17, 18 or 19) is not negative; a skill at index
     * 4 or higher gets -1 and is never listed. Column 1 reads not learned when the skill's data[2]
     * is 0, and mastered otherwise.
     */
    private static void refreshSkillList() {
        Vector rows = new Vector();
        Item[] skills = GameState.player.skills;

        for (int i = 0; i < skills.length; ++i) {
            short skillSlot;
            switch (i) {
                case 0:
                    skillSlot = GameState.player.stats[13];
                    break;
                case 1:
                    skillSlot = GameState.player.stats[17];
                    break;
                case 2:
                    skillSlot = GameState.player.stats[18];
                    break;
                case 3:
                    skillSlot = GameState.player.stats[19];
                    break;
                default:
                    skillSlot = -1;
                    break;
            }

            if (skillSlot >= 0) {
                Vector row = new Vector();
                row.addElement((new StringBuffer()).append(" ").append(skills[i].getName()).toString());
                if (skills[i].data[2] == 0) {
                    row.addElement("未学会");
                } else {
                    row.addElement("已掌握");
                }

                row.addElement(skills[i].getDesc());
                rows.addElement(row);
            }
        }

        skillList = toStringTable(rows);
    }

    private static final void drawSkillPanel(Graphics graphics) {
        // Frame 131584 (id 2, state 2) places the panel: rectangles 1 to 3 are the visible rows, 4
        // the scrolling description and 5 the learned status.
        int[][] rects = getFrameRects(131584);
        int[] rect = rects[0];
        graphics.setColor(14012341);
        graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
        drawFrame(graphics, 131584);
        if (skillList.length != 0) {
            // The selected row is shaded first, so the names drawn next sit on top of the shading.
            for (int row = 0; row < 3; ++row) {
                rect = rects[row + 1];
                if (skillSelect == row + skillScroll) {
                    graphics.setColor(148, 120, 120);
                    graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
                }
            }

            for (int row = 0; row < 3; ++row) {
                if (row < skillList.length) {
                    rect = rects[row + 1];
                    graphics.setColor(531671);
                    graphics.drawString(skillList[row + skillScroll][0], rect[1] + rect[3] / 2, rect[2] + rect[4], Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            rect = rects[4];
            graphics.setColor(531671);
            --scrollY;
            int textHeight = drawWrappedText(graphics, skillList[skillSelect][2], scrollY, rect, Graphics.TOP | Graphics.LEFT);
            if (-scrollY > textHeight) {
                scrollY = rect[4];
            }

            graphics.setColor(104, 44, 44);
            graphics.drawString(skillList[skillSelect][1], rects[5][1] + rects[5][3] / 2, rects[5][2] + rects[5][4], Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            rect = rects[4];
            graphics.setColor(531671);
            --scrollY;
            int textHeight = drawWrappedText(graphics, "没有学会任何技能!", scrollY, rect, Graphics.TOP | Graphics.LEFT);
            if (-scrollY > textHeight) {
                scrollY = rect[4];
            }
        }

    }

    /**
     * Rows follow the order of buyables. Column 1 is the full price, unlike the bag's half price,
     * and column 4 is the item code from data[3].
     */
    private static void refreshBuyList() {
        Vector rows = new Vector();

        for (int i = 0; i < buyables.length; ++i) {
            String itemCode = String.valueOf(buyables[i].data[3]);
            Vector row = new Vector();
            row.addElement(buyables[i].getName());
            row.addElement(String.valueOf(buyables[i].getPrice()));
            row.addElement(buyables[i].getDesc());
            row.addElement(String.valueOf(buyables[i].getIcon()));
            row.addElement(itemCode);
            rows.addElement(row);
        }

        buyList = toStringTable(rows);
    }

    /**
     * Uses the same rectangle layout as the bag panel on frame 65536 (id 1, state 0), with column
     * 1 times buyCount as the cost. Overlays follow in the order quantity dialog, no-money
     * message, success box, so each later one covers the earlier.
     */
    private static final void drawBuyPanel(Graphics graphics) {
        int[][] rects = getFrameRects(65536);
        int[] rect = rects[0];
        graphics.setColor(14012341);
        graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
        drawFrame(graphics, 65536);
        graphics.setColor(531671);
        rect = rects[25];
        graphics.drawString(buyList[buyIndex][0], rect[1] + rect[3] / 2, rect[2] + rect[4], Graphics.BOTTOM | Graphics.HCENTER);
        rect = rects[26];
        graphics.setColor(531671);
        --scrollY;
        int textHeight = drawWrappedText(graphics, buyList[buyIndex][2], scrollY, rect, Graphics.TOP | Graphics.LEFT);
        if (-scrollY > textHeight) {
            scrollY = rect[4];
        }

        rect = rects[27];
        GameState.drawNumbers(graphics, (new StringBuffer()).append(Integer.parseInt(buyList[buyIndex][1]) * buyCount).toString(), GameState.digitsImage, rect[1] + rect[3], rect[2], 5, 8);
        rect = rects[28];
        GameState.drawNumbers(graphics, (new StringBuffer()).append(GameState.player.stats[6]).toString(), GameState.digitsImage, rect[1] + rect[3], rect[2], 5, 8);

        for (int i = 0; i < buyList.length; ++i) {
            rect = rects[i + 1];
            GameState.drawPublicFrame(graphics, Integer.parseInt(buyList[i][3]) - 1, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2);
        }

        rect = rects[buyIndex + 1];
        drawBorderImage(graphics, rect[1], rect[2], rect[3], GameState.borderImage);
        if (buyConfirmOpen) {
            graphics.setClip(0, 0, 176, 220);
            rects = getFrameRects(66048);
            rect = rects[0];
            graphics.setColor(14012341);
            graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
            drawFrame(graphics, 66048);
            graphics.setColor(531671);
            rect = rects[1];
            graphics.drawString("购买数量", rect[1] + rect[3] / 2, rect[2] + rect[4], Graphics.BOTTOM | Graphics.HCENTER);
            rect = rects[2];
            GameState.drawNumbers(graphics, (new StringBuffer()).append(buyCount).toString(), GameState.digitsImage, rect[1] + rect[3] / 2, rect[2], 5, 8);
        }

        if (noMoneyOpen) {
            // The no-money message clears the whole screen first and draws its own captions.
            GameState.fillScreen(graphics, 0);
            GameState.drawFrame(graphics, 25);
            GameState.drawTextLines(new String[]{"金币不足"}, 88, 110, 8421504, 0, 33);
            GameState.drawOutlinedText("您可在左键菜单中购买", 88, 110 + GameTables.boldFontHeight, 16776960, 0, 17);
            GameState.drawOutlinedText("金钱，同时获得抽奖机", 88, 110 + (GameTables.boldFontHeight << 1), 16776960, 0, 17);
            GameState.drawOutlinedText("会，100%中大奖！", 88, 110 + GameTables.boldFontHeight * 3, 16776960, 0, 17);
            GameState.drawCaption("确定", "取消");
        }

        if (buySuccessOpen) {
            int[][] successRects = getFrameRects(65792);
            graphics.setClip(0, 0, 176, 220);
            int[] successRect = successRects[0];
            graphics.setColor(14012341);
            graphics.fillRect(successRect[1], successRect[2], successRect[3], successRect[4]);
            successRect = successRects[1];
            drawFrame(graphics, 65792);
            graphics.setColor(531671);
            graphics.drawString("购买成功", successRect[1] + successRect[3] / 2, successRect[2] + successRect[4], Graphics.BOTTOM | Graphics.HCENTER);
        }

    }

    /**
     * Copies a Vector of row Vectors into a String table of the same shape, then empties the input
     * Vector. An empty Vector gives a zero-length table.
     */
    private static String[][] toStringTable(Vector rows) {
        String[][] table = new String[rows.size()][];

        for (int i = 0; i < table.length; ++i) {
            Vector row = (Vector) rows.elementAt(i);
            String[] cells = new String[row.size()];

            for (int j = 0; j < cells.length; ++j) {
                cells[j] = (String) row.elementAt(j);
            }

            table[i] = cells;
        }

        rows.removeAllElements();
        return table;
    }

    private static int parseLeadingInt(String text) {
        try {
            // Parses the decimal text before the first space, so "12 name" gives 12. A non-numeric
            // prefix prints the stack trace and yields 0.
            return Integer.parseInt(text.substring(0, text.indexOf(" ")), 10);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Draws the selection frame with its animated running border. */
    private static void drawBorderImage(Graphics graphics, int x, int y, int size, Image image) {
        // Draws the border image along all four sides of a size by size square, rotated per side
        // with DirectGraphics and each clipped to a one-pixel strip. trailX and trailY advance one
        // pixel per call and wrap after passing the far corner, which shifts or shortens the
        // visible part of each side. The clip ends reset to the full screen.
        cursorX = x;
        cursorY = y;
        // Only a change of corner restarts the trail, so redrawing in place continues the
        // animation.
        if (prevX != cursorX || prevY != cursorY) {
            trailX = prevX = cursorX;
            trailY = prevY = cursorY;
        }

        graphics.setClip(cursorX, trailY, 1, size);
        graphics.drawImage(image, cursorX, cursorY, 0);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setClip(cursorX, cursorY, cursorX + size - trailX, 1);
        directGraphics.drawImage(image, cursorX, cursorY, 0, DirectGraphics.ROTATE_270);
        graphics.setClip(trailX, cursorY + size, size, 1);
        directGraphics.drawImage(image, cursorX, cursorY + size, 0, DirectGraphics.ROTATE_90);
        graphics.setClip(cursorX + size, cursorY, 1, cursorY + size - trailY);
        directGraphics.drawImage(image, cursorX + size, cursorY, 0, DirectGraphics.ROTATE_180);
        if (++trailX > cursorX + size) {
            trailX = cursorX;
        }

        if (++trailY > cursorY + size) {
            trailY = cursorY;
        }

        graphics.setClip(0, 0, 176, 220);
    }
}
