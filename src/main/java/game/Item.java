package game;

/**
 * An item held by the hero: equipment (kind 0), consumable (kind 1) or skill (kind 2). data holds
 * {kind, definition id, count or learned level, code kind << 12 | id}; the definition tables
 * are in GameData.
 */
public final class Item
{
    public short[] data;

    /**
     * Returns null for a negative id or one with no definition.
     */
    public static Item create(int kind, int id)
    {
        if (id < 0 || id >= GameData.itemNames[kind].length) {
            return null;
        }
        Item item = new Item();
        item.data = new short[] { (short) kind, (short) id, 0, (short) (kind << 12 | id) };
        return item;
    }

    /**
     * One item for each code kind << 12 | id.
     */
    public static Item[] loadAll(short[] codes)
    {
        Item[] items = new Item[codes.length];
        for (int i = 0; i < codes.length; i++) {
            items[i] = create(codes[i] >> 12 & 15, codes[i] & 0xfff);
        }
        return items;
    }

    public static boolean sameKind(Item a, Item b)
    {
        return a.data[0] == b.data[0] && a.data[3] == b.data[3];
    }

    /**
     * Same kind: Player.stockList holds one entry per unit, whichever Item brought the unit in, and
     * removes a used unit by this test.
     */
    public boolean equals(Object o)
    {
        return o instanceof Item && sameKind(this, (Item) o);
    }

    public String getName()
    {
        return GameData.itemNames[data[0]][data[1]];
    }

    public String getDesc()
    {
        return GameData.itemDescs[data[0]][data[1]];
    }

    public int getIcon()
    {
        return GameData.itemInfo[data[0]][data[1]][0];
    }

    public int getPrice()
    {
        return GameData.itemInfo[data[0]][data[1]][1];
    }

    public short getType()
    {
        return GameData.itemInfo[data[0]][data[1]][2];
    }

    public int getAttr(int i)
    {
        return GameData.itemAttrs[data[0]][data[1]][i];
    }

    /**
     * Stat deltas indexed like Actor.stats.
     */
    public short[] getBonus()
    {
        return GameData.itemBonus[data[0]][data[1]];
    }
}
