package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Hero, skill, prize, shop and item-definition tables, read from /bin/gamedata.bin. A table is a
 * short row count, then per row a short length and that many shorts.
 */
public final class GameData
{
    /* per hero: start stats[28], start level, stats[26] */
    public static short[][] baseStats;
    /* per hero, per stat 0..7: a, b, c, d of (a*L^3 + b*L^2 + c*L + d) / 100 */
    public static short[][][] growth;
    /* per skill: definition id at each level, [0] also the skill id */
    public static short[][] skillTable;
    /* per hero: pairs of skill id, required level */
    public static short[][] skillUnlocks;
    /* per hero: equipment ids of the five slots, -1 none */
    public static short[][] startEquips;
    /* per hero: pairs of consumable id, count */
    public static short[][] startItems;
    /* prize pools by tier */
    public static short[][] equipment;
    public static short[][] consumables;
    /* shop list, item codes kind << 12 | id */
    public static short[] shopItems;
    /* item definitions [kind][id] */
    static String[][] itemNames;
    static String[][] itemDescs;
    /* icon, price, type */
    static short[][][] itemInfo;
    static short[][][] itemAttrs;
    static short[][][] itemBonus;

    public static void init()
    {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/gamedata.bin"));
            baseStats = readTable(in);
            growth = new short[in.readShort()][][];
            for (int i = 0; i < growth.length; i++) {
                growth[i] = readTable(in);
            }
            skillTable = readTable(in);
            skillUnlocks = readTable(in);
            startEquips = readTable(in);
            startItems = readTable(in);
            equipment = readTable(in);
            consumables = readTable(in);
            shopItems = readShorts(in);
            itemNames = new String[3][];
            itemDescs = new String[3][];
            itemInfo = new short[3][][];
            itemAttrs = new short[3][][];
            itemBonus = new short[3][][];
            for (int kind = 0; kind < 3; kind++) {
                int count = in.readShort();
                itemNames[kind] = new String[count];
                itemDescs[kind] = new String[count];
                itemInfo[kind] = new short[count][3];
                itemAttrs[kind] = new short[count][];
                itemBonus[kind] = new short[count][];
                for (int i = 0; i < count; i++) {
                    itemNames[kind][i] = in.readUTF();
                    itemDescs[kind][i] = in.readUTF();
                    for (int j = 0; j < 3; j++) {
                        itemInfo[kind][i][j] = in.readShort();
                    }
                    itemAttrs[kind][i] = readShorts(in);
                    itemBonus[kind][i] = readShorts(in);
                }
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static short[][] readTable(DataInputStream in) throws IOException
    {
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = readShorts(in);
        }
        return table;
    }

    private static short[] readShorts(DataInputStream in) throws IOException
    {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }
}
