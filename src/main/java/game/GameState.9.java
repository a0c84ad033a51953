/*
 * Keeps the game's shared state in static fields on a full-screen canvas and persists it in two
 * record stores. saveGame writes the settings store first and then a single game record of player
 * numbers, stats, flagged ammoTable entries, equipment, stock and the actorCache. loadGame reads
 * settings first and then the game record, which it must read in exactly the order saveGame writes
 * it. The same class also draws right-aligned digit strips, the purchase and prize dialog, and
 * paged wrapped text onto screenGraphics. It also reads a counted-string resource, starts a timed
 * message, and hands aboutUrl to the platform.
 */
package game;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import unnamed.GameTables;
import unnamed.GameUtil;

public final class GameState extends FullCanvas implements Runnable {

    /**
     * drawWrappedText draws straight onto this, so it must be set before that method runs.
     */
    private static Graphics screenGraphics;
    public static Player player;
    public static short[] actorFlags;
    public static int firstActorIndex;
    public static int coins;
    private static boolean inputLocked;
    private static int menuCursor;
    // number of 12-line pages of the wrapped text
    private static int pageCount;
    // current 12-line page of the wrapped text
    private static int pageIndex;
    private static boolean boxArrived;
    public static int camX;
    public static int camY;
    public static int camZ;
    public static int sceneIndex;

    public static short[] actorStats;
    /**
     * getTimer returns this value unchanged.
     */
    private static int loadReady;
    /**
     * drawDialog reads only index 5, and draws snow while it is above zero.
     */
    private static int[] counters;

    private static short[] ammoTable;
    // entries of ammoTable flagged with 1 are saved and loaded
    private static byte[] flagKinds;
    /**
     * Keys are decimal strings of a packed int and values are short arrays. saveGame writes every
     * entry, and loadGame unpacks each key and passes it to storeCacheEntry.
     */
    private static Hashtable actorCache;
    /**
     * This is the first int of the game record, so it is restored by loadGame rather than by
     * loadSettings.
     */
    private static int brightness;
    /**
     * In the default dialogState branch, true shows the prize-choice list.
     */
    private static boolean autoSave;
    /**
     * Saved as an int length followed by that many bytes, after the four settings flags; it must
     * be non-null when saveSettings runs.
     */
    private static byte[] extraBytes;
    private static byte[] aboutBytes;
    private static boolean altFlag1;
    private static boolean altFlag2;
    private static boolean dirty;
    public static boolean debugMode;
    // 0, 1, 2: already purchased double experience, auto HP recovery, auto MP recovery;
    // other values show the prize choice or the purchase result
    public static int dialogState;
    /**
     * drawDialog uses this as the number of prize entries it lists.
     */
    private static int fontSize;
    /**
     * When this is set and no prize list is showing, drawDialog names this item; when it is null,
     * the plain purchase-success line is drawn instead.
     */
    private static Item pendingItem;
    private static Font defaultFont;
    /**
     * Holds the cached wrapped lines for drawWrappedText; a new text is only wrapped after this is
     * reset to null.
     */
    private static String[] ruleNames;
    /**
     * Each entry is encodedB[j] combined with encodedC[j] by xorString.
     */
    private static String[] encodedA;
    private static String[] encodedB;
    private static String[] encodedC;
    private static String[] contents;
    private static int[] countValues;
    private static String[] achievementNames;
    private static String[] aboutTexts;
    private static boolean aboutFlag;
    private static int messageWidth;
    private static String messageText;
    private static int messageOffset;
    private static int messageSpeed;
    /**
     * showMessage stores duration*1000/70 here.
     */
    private static int messageDuration;
    /**
     * While this is true, showMessage ignores new messages.
     */
    private static boolean messageActive;
    /**
     * Taken from the second about string; openAboutUrl passes it to platformRequest.
     */
    private static String aboutUrl;


    private static boolean loadGame() {

        // Settings load first and on their own, so the flags come back even when no game record
        // exists.
        loadSettings();
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("gameek", true);
            // A missing or empty store means there is no save, and false is returned before any
            // field is touched. Exceptions while opening are printed, and the read block below
            // still runs.
            if (recordStore == null || recordStore.getNumRecords() == 0) {
                return false;
            }
        } catch (RecordStoreFullException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreNotFoundException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreException _ex) {
            _ex.printStackTrace();
        }
        try {
            // The whole game lives in record 1. The reads below must follow saveGame's write order
            // exactly, or every later field is misread.
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            brightness = dataStream.readInt();
            player.hp = dataStream.readInt();
            player.experience = dataStream.readInt();
            for (int i = 0; i < player.stats.length; i++) {
                player.stats[i] = dataStream.readShort();
            }
            // An out-of-range stats[6] is forced to 30000; for example, a stored -5 and a stored
            // 31000 both load as 30000.
            if (player.stats[6] > 30000 || player.stats[6] < 0) {
                player.stats[6] = 30000;
            }
            for (int i = 0; i < ammoTable.length; i++) {
                if (flagKinds[i] == 1) {
                    ammoTable[i] = dataStream.readShort();
                }
            }
            int listSize = dataStream.readInt();
            for (int i = 0; i < listSize; i++) {
                // the stored key is rebuilt from the item itself
                dataStream.readUTF();
                Item item = new Item();
                item.fields = readShortArray(dataStream);
                // Equipment is keyed by fields[3] as a decimal string, so if two items share a
                // fields[3], only the later one is kept.
                player.equipMap.put(String.valueOf(item.fields[3]), item);
            }
            int itemCount = dataStream.readInt();
            if (Player.stockList == null) {
                Player.stockList = new Vector<Item>();
            }
            // stockList is rebuilt from scratch on every load, after being created if it is
            // absent.
            Player.stockList.removeAllElements();
            for (int i = 0; i < itemCount; i++) {
                // The key is skipped as for equipment, and stockMap keys again come from
                // fields[3].
                dataStream.readUTF();
                Item item = new Item();
                item.fields = readShortArray(dataStream);
                player.stockMap.put(String.valueOf(item.fields[3]), item);
                Item current = item;
                // Items whose fields[1] is below 4 are added to stockList once per unit of
                // fields[2]. A fields[2] of 3 adds the same Item three times, and 0 or less adds
                // none.
                if (current.fields[1] < 4) {
                    for (int j = 0; j < current.fields[2]; j++) {
                        Player.stockList.addElement(current);
                    }
                }
            }

            int numRecords = dataStream.readInt();
            for (int i = 0; i < numRecords; i++) {
                String key = dataStream.readUTF();
                int keyInt = Integer.parseInt(key);
                // The key packs three values into one int: bits 24–29 hold the group, bits 30–31
                // the type, and the low 24 bits the index. For example, "16777221" is 0x01000005,
                // which gives group 1, type 0 and index 5.
                int group = keyInt >> 24 & 63;
                int groupType = keyInt >> 30 & 3;
                int index = keyInt & 16777215;
                int len = dataStream.readInt();
                short[] data2 = new short[len];
                for (int j = 0; j < len; j++) {
                    data2[j] = dataStream.readShort();
                }
                storeCacheEntry(group, groupType, index, data2);
            }
            // A stored stats[0] of zero or less is replaced by stats[1], and stats[2] by stats[3]
            // in the same way, so these two never load at zero or below.
            if (player.stats[0] <= 0) {
                player.stats[0] = player.stats[1];
            }
            if (player.stats[2] <= 0) {
                player.stats[2] = player.stats[3];
            }

            dataStream.close();
            recordStore.closeRecordStore();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
        // true is returned whenever the store had records, whether or not every read succeeded.
        return true;
    }

    public static void saveGame() {

        // Settings go to their own store before the game record is built.
        saveSettings();
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("gameek", true);
        } catch (RecordStoreFullException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreNotFoundException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreException _ex) {
            _ex.printStackTrace();
        }
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            // The inner catch keeps whatever was written before a failure, and that partial buffer
            // is still stored below.
            try {
                // This write order is the format loadGame reads: brightness, hp, experience, all
                // stats, the flagged ammoTable shorts, and then three counted sections.
                dataStream.writeInt(brightness);
                dataStream.writeInt(player.hp);
                dataStream.writeInt(player.experience);
                for (int i = 0; i < player.stats.length; i++) {
                    dataStream.writeShort(player.stats[i]);
                }
                for (int i = 0; i < ammoTable.length; i++) {
                    if (flagKinds[i] == 1) {
                        dataStream.writeShort(ammoTable[i]);
                    }
                }
                // Map keys are written, but loadGame discards them and rebuilds keys from
                // fields[3]. Each item's fields go out through GameUtil.writeShortArray and are
                // read back by readShortArray.
                dataStream.writeInt(player.equipMap.size());
                Enumeration equipKeys = player.equipMap.keys();
                while (equipKeys.hasMoreElements()) {
                    String key = (String) equipKeys.nextElement();
                    dataStream.writeUTF(key);
                    System.out.println("curHero.hsEquipList->key=" + key);
                    Item item = (Item) player.equipMap.get(key);
                    GameUtil.writeShortArray(item.fields, dataStream);
                }
                dataStream.writeInt(player.stockMap.size());
                Enumeration stockKeys = player.stockMap.keys();
                while (stockKeys.hasMoreElements()) {
                    String key = (String) stockKeys.nextElement();
                    dataStream.writeUTF(key);
                    System.out.println("curHero.hsItemList->key = " + key);
                    Item item = (Item) player.stockMap.get(key);
                    GameUtil.writeShortArray(item.fields, dataStream);
                }

                // Each cache entry is written as its key string, an int length and that many
                // shorts, matching the loop in loadGame.
                dataStream.writeInt(actorCache.size());
                Enumeration cacheKeys = actorCache.keys();
                while (cacheKeys.hasMoreElements()) {
                    String key = (String) cacheKeys.nextElement();
                    dataStream.writeUTF(key);
                    short[] data2 = (short[]) actorCache.get(key);
                    dataStream.writeInt(data2.length);
                    for (int j = 0; j < data2.length; j++) {
                        dataStream.writeShort(data2[j]);
                    }
                    System.out.println("hsSaveInfo=" + key);
                }
            } catch (Exception _ex) {
                _ex.printStackTrace();
            }
            dataStream.close();
            byte[] data = byteStream.toByteArray();
            // The store holds one record: it is added when the store is empty, and otherwise
            // record 1 is overwritten.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            byteStream.close();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    private static void loadSettings() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fee", true);
            // With no settings record, all flags and extraBytes keep their current values.
            if (recordStore == null || recordStore.getNumRecords() == 0) {
                return;
            }
        } catch (RecordStoreFullException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreNotFoundException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreException _ex) {
            _ex.printStackTrace();
        }
        try {
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // The record holds four booleans, then an int length and that many bytes, in the order
            // saveSettings writes them.
            altFlag1 = dataStream.readBoolean();
            altFlag2 = dataStream.readBoolean();
            dirty = dataStream.readBoolean();
            debugMode = dataStream.readBoolean();
            extraBytes = new byte[dataStream.readInt()];
            for (int i = 0; i < extraBytes.length; i++) {
                extraBytes[i] = dataStream.readByte();
            }

            dataStream.close();
            recordStore.closeRecordStore();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    private static void saveSettings() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fee", true);
        } catch (RecordStoreFullException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreNotFoundException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreException _ex) {
            _ex.printStackTrace();
        }
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            try {
                dataStream.writeBoolean(altFlag1);
                dataStream.writeBoolean(altFlag2);
                dataStream.writeBoolean(dirty);
                dataStream.writeBoolean(debugMode);
                // The length goes first so loadSettings can size extraBytes before reading it.
                dataStream.writeInt(extraBytes.length);
                for (int i = 0; i < extraBytes.length; i++) {
                    dataStream.writeByte(extraBytes[i]);
                }
            } catch (Exception _ex) {
                _ex.printStackTrace();
            }
            dataStream.close();
            byte[] data = byteStream.toByteArray();
            // The same single-record rule as saveGame applies: add when empty, otherwise overwrite
            // record 1.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            byteStream.close();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    private static void clearRecords() {
        // One try wraps all three deletions, so a failure silently stops the remaining ones;
        // inputLocked is cleared in every case.
        try {
            deleteRecord("RMS_CONFIG");
            deleteRecord("RMS_PASS_GAME");
            deleteRecord("gameek");
        } catch (Exception _ex) {
        }
        inputLocked = false;
    }

    private static short[] readShortArray(DataInputStream dataStream) throws IOException {
        // The format is a short count followed by that many shorts. A negative count throws
        // NegativeArraySizeException, which reaches loadGame's catch.
        short len = dataStream.readShort();
        short[] array = new short[len];
        for (int i = 0; i < len; i++) {
            array[i] = dataStream.readShort();
        }
        return array;
    }

    public static void drawNumbers(Graphics g, String nums, Image numsImage, int x, int y, int unused1, int unused2) {

        for (int i = 0; i < nums.length(); i++) {
            int val;
            // Each character maps to a glyph index in the strip: digits map to 0–9, and + - * % /
            // map to 10–14. Spaces draw nothing but still take up a cell, because the position
            // depends on i.
            switch (nums.charAt(i)) {

                case '+':
                    val = 10;
                    break;
                case '-':
                    val = 11;
                    break;
                case '*':
                    val = 12;
                    break;
                case '%':
                    val = 13;
                    break;
                case '/':
                    val = 14;
                    break;
                case ' ':
                    continue;
                default:
                    val = nums.charAt(i) - 48;
                    break;
            }
            // glyphs are 5x8 cells in one strip, drawn right-aligned at x
            int startX = x - 5 * (nums.length() - i) + 1;
            // For example, "12" at x 100 puts '1' at 91 and '2' at 96, so the last glyph ends at
            // column 100. The clip shows a single 5-pixel cell, and the strip is shifted left by
            // val*5 so that glyph val lands inside it; anchor 20 is TOP|LEFT.
            g.setClip(startX, y, 5, 8);
            g.drawImage(numsImage, startX - val * 5, y, 20);
            // The clip is reset to the full 176x220 screen after each glyph.
            g.setClip(0, 0, 176, 220);
        }
    }

    private static void drawDialog(Graphics g) {
        clearBand(g, 0, 0, 220);
        fillScreen(g, 0);
        // Snow is drawn only while counters[5] is positive, and it is drawn before the text so it
        // sits beneath it.
        if (counters[5] > 0) {
            drawSnow(g);
        }
        switch (dialogState) {
            case 0:
                // Text is centred at x 88, half of the 176 width, with anchor 17 (HCENTER|TOP).
                // The three lines stack upward from y 110 in steps of boldFontHeight. 16776960 is
                // 0xFFFF00 and 16711935 is 0xFF00FF.
                drawOutlinedText("亲爱的玩家，", 88, 110 - (GameTables.boldFontHeight << 1), 16776960, 0, 17);
                drawOutlinedText("感谢您支持正版游戏！", 88, 110 - GameTables.boldFontHeight, 16776960, 0, 17);
                drawOutlinedText("您已购买过双倍经验。", 88, 110, 16711935, 0, 17);
                break;
            case 1:
                drawOutlinedText("亲爱的玩家，", 88, 110 - (GameTables.boldFontHeight << 1), 16776960, 0, 17);
                drawOutlinedText("感谢您支持正版游戏！", 88, 110 - GameTables.boldFontHeight, 16776960, 0, 17);
                drawOutlinedText("您已购买自动回血功能。", 88, 110, 16711935, 0, 17);
                break;
            case 2:
                drawOutlinedText("亲爱的玩家，", 88, 110 - (GameTables.boldFontHeight << 1), 16776960, 0, 17);
                drawOutlinedText("感谢您支持正版游戏！", 88, 110 - GameTables.boldFontHeight, 16776960, 0, 17);
                drawOutlinedText("您已购买自动回蓝功能。", 88, 110, 16711935, 0, 17);
                break;
            default:
                // When autoSave is set, fontSize entries are listed from y 50, one per
                // boldFontHeight. The entry at menuCursor gets the highlight text and colour, and
                // the others get the plain label in white. The three instruction lines at the top
                // are redrawn on every pass.
                if (autoSave) {
                    for (int i = 0; i < fontSize; i++) {
                        String text;
                        int color;
                        if (menuCursor == i) {
                            text = "?????";
                            color = 16711935;
                        } else {
                            text = "奖品";
                            color = 16777215;
                        }
                        drawOutlinedText("上下键选择奖品后按确", 88, 0, 16776960, 0, 17);
                        drawOutlinedText("定，奖品从中高级装备", 88, GameTables.boldFontHeight, 16776960,
                                0, 17);
                        drawOutlinedText("中随机抽取。祝您好运！", 88, GameTables.boldFontHeight << 1, 16776960,
                                0, 17);

                        drawOutlinedText(text, 88, 50 + GameTables.boldFontHeight * i, color, 0, 17);
                    }
                } else if (pendingItem != null) {
                    drawOutlinedText("恭喜您获得:", 88, 110, 16711935, 0, 17);
                    drawOutlinedText(pendingItem.getText(), 88, 110 + GameTables.boldFontHeight + 2, 16776960, 0, 17);
                } else {
                    drawOutlinedText("购买成功！", 88, 110, 16711935, 0, 17);
                }
                break;
        }
        // In every state, the caption uses buttonLabels[0] with an empty second label.
        drawCaption(GameTables.buttonLabels[0], "");
    }

    private static void drawWrappedText(String text, int color, int unused1, int unused2, int unused3) {
        // Wrapping to 140 pixels happens once; later calls reuse ruleNames and ignore text until
        // it is set back to null.
        if (ruleNames == null) {
            ruleNames = wrapText(text, defaultFont, 140);
        }
        // This is ceiling division into 12-line pages: 25 lines give 24/12+1 = 3 pages, and 12
        // lines give 1.
        pageCount = (ruleNames.length - 1) / 12 + 1;
        // An out-of-range pageIndex wraps by one page count: -1 with 3 pages becomes 2, and 3
        // becomes 0, so stepping past either end cycles round.
        if (pageIndex >= pageCount || pageIndex < 0) {
            pageIndex = (pageIndex + pageCount) % pageCount;
        }
        int start = pageIndex * 12;
        // Each line is centred across the 176-pixel width and placed 17 pixels below the last,
        // starting at y 11; the final page stops at the last line.
        for (int j = 0; j < 12 && start + j < ruleNames.length; j++) {
            String name = ruleNames[start + j];
            int x = (176 - defaultFont.stringWidth(ruleNames[start + j])) / 2;
            int adjustedY = 10 + j * 17 + 1;
            int finalX = x == -1 ? (176 - defaultFont.stringWidth(name)) / 2 : x;
            screenGraphics.setFont(defaultFont);
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(color);
            screenGraphics.drawString(name, finalX, adjustedY, Graphics.TOP | Graphics.LEFT);
        }
        // The colour is left at 0xFF0000 after drawing.
        screenGraphics.setColor(0xff0000);
    }

    private void loadStrings() {
        // The resource holds six counted sections in a fixed order, followed by a boolean; each
        // count comes before its items.
        DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/bin/l1.bin"));
        try {
            int i = dataStream.readInt();
            System.out.println("number len =" + i);
            this.encodedB = new String[i];
            for (int j = 0; j < i; j++) {
                this.encodedB[j] = dataStream.readUTF();
                System.out.println("number=" + this.encodedB[j]);
            }
            i = dataStream.readInt();
            System.out.println("PASSWORD len =" + i);
            // The second count sizes both encodedC and encodedA, and encodedB is indexed with the
            // same j, so the first count must be at least as large.
            this.encodedC = new String[i];
            this.encodedA = new String[i];
            for (int j = 0; j < i; j++) {
                this.encodedC[j] = dataStream.readUTF();
                this.encodedA[j] = xorString(this.encodedB[j], this.encodedC[j]);
            }
            i = dataStream.readInt();
            this.contents = new String[i];
            System.out.println("contents len =" + i);
            for (int j = 0; j < i; j++) {
                this.contents[j] = dataStream.readUTF();
                System.out.println("contents[" + j + "]=" + this.contents[j]);
            }
            i = dataStream.readInt();
            this.countValues = new int[i];
            System.out.println("count len =" + i);
            for (int j = 0; j < i; j++) {
                this.countValues[j] = dataStream.readInt();
                System.out.println("count[" + j + "]=" + this.countValues[j]);
            }
            i = dataStream.readInt();
            this.achievementNames = new String[i];
            System.out.println("texts len =" + i);
            for (int j = 0; j < i; j++) {
                this.achievementNames[j] = dataStream.readUTF();
                System.out.println("texts[" + j + "]=" + this.achievementNames[j]);
            }
            i = dataStream.readInt();
            this.aboutTexts = new String[i];
            System.out.println("strAbout len =" + i);
            for (int j = 0; j < i; j++) {
                this.aboutTexts[j] = dataStream.readUTF();
                System.out.println("strAbout[" + j + "]=" + this.aboutTexts[j]);
            }
            // Entry 1 of the about strings becomes aboutUrl, and entries from 2 on are parsed as
            // decimal bytes, so this section needs at least two entries; for example, 5 entries
            // give 3 bytes.
            aboutUrl = this.aboutTexts[1];
            this.aboutBytes = new byte[i - 2];
            for (int j = 0; j < i - 2; j++) {
                this.aboutBytes[j] = Byte.parseByte(this.aboutTexts[j + 2]);
            }
            this.aboutFlag = dataStream.readBoolean();
            System.out.println("flag=" + this.aboutFlag);
            dataStream.close();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    // XORs every byte of a with every byte of b in turn
    private static final String xorString(String a, String b) {
        byte[] a2 = a.getBytes();
        byte[] b2 = b.getBytes();
        // Because every byte of b is applied, each byte of a ends up XORed with the XOR of all of
        // b. For example, b bytes 3 and 5 act as a single XOR with 6, and a byte that appears an
        // even number of times cancels out.
        for (int i = 0; i < a2.length; i++) {
            for (int j = 0; j < b2.length; j++) {
                a2[i] = (byte) (b2[j] ^ a2[i]);
            }
        }
        // The bytes use the platform default encoding in both directions.
        return new String(a2);
    }

    // Returns the text unchanged.
    private static String formatText(String text, String unused1, int unused2) {
        return text;
    }

    private static void showMessage(String text, int unused, int duration) {
        // Calls made while a message is showing are dropped, not queued.
        if (!messageActive) {
            messageWidth = 176;
            messageText = text;
            messageOffset = 0;
            messageSpeed = 3;
            // duration is scaled by 1000/70 with integer division, so 3 gives 3000/70 = 42.
            messageDuration = duration * 1000 / 70;
            messageActive = true;
        }
    }

    private static void openAboutUrl() {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // handled, so only then is notifyDestroyed called; otherwise the game carries on.
            // Exceptions are swallowed.
            if (!((MIDlet) CMIDlet.instance).platformRequest(aboutUrl)) {
                return;
            }
            ((MIDlet) CMIDlet.instance).notifyDestroyed();
        } catch (Exception _ex) {
        }
    }

    /**
     * Returns loadReady unchanged.
     */
    static int getTimer() {
        return loadReady;
    }

    /**
     * Calls runLoadStep each time and returns whatever it returns.
     */
    static int getElapsed() {
        return runLoadStep();
    }

}
