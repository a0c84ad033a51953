/*
 * Checks the shop and bag menus that station scripts open, continuing the game GameMenuTest leaves
 * and using its helpers. The tests run in name order and depend on each other. The first buys two
 * Iron swords and three potions, keeps the sword's key in sword, and leaves the shop open for the
 * money popup test. The bag test equips, uses and sells from that stock, and the last one drains
 * the potions through low HP. Items sit in the hero's equipMap and stockMap, keyed by strings,
 * with each item's data[2] as its count.
 */
package game;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 13: the shop (menu 106) and the bag (menu 104) opened by scripts (system vars 43/44), buy, sell, use, equip. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * The Iron sword's key, taken from column 4 of its buy row by the first test and reused to
     * find its bag row.
     */
    static String sword;

    static Object player() {
        return Harness.get("player");
    }

    static short[] stats() {
        return GameMenuTest.stats();
    }

    static Hashtable bag(String map) {
        return (Hashtable) Harness.get(player(), map);
    }

    static int count(String map, String key) {
        Object item = bag(map).get(key);
        // An absent key counts as 0; otherwise slot 2 of the item's data array is its count.
        return item == null ? 0 : ((short[]) Harness.get(item, "data"))[2];
    }

    static int stockUnits() {
        // Grows by 3 when 3 potions are bought and shrinks by 2 when 2 are sold, so it holds one
        // entry per potion unit.
        return ((Vector) Harness.get("Player.stockList")).size();
    }

    /** Steps up to the station at tile column x and presses 5 (its script sets system vars 43/44) until menu opens. */
    static void talkAt(int tileX, int menu) throws Exception {
        Object p = player();
        // Stands the hero 30 px left of the tile's centre; tile 78 gives 78 * 16 + 8 - 30 = 1226.
        GameMenuTest.call(p, "setPosition", tileX * 16 + 8 - 30, 223);
        GameMenuTest.call(p, "focusCamera");
        Harness.invoke("moveCamera", false);
        // Retries up to 20 times, 10 frames each, since a tap may come before the hero is near;
        // the assert then reports a menu that never opened.
        for (int i = 0; i < 20 && GameMenuTest.menu() != menu; i++) {
            Harness.frames(5);
            Harness.tap(-5);
            Harness.frames(5);                                 // a talk that opens the menu wipes into it first
        }
        assertEquals(menu, GameMenuTest.menu());
    }

    /** Taps a key and waits until the GameMenu field shows the step was taken. */
    static void key(int code, String field, Object value) throws Exception {
        Harness.tap(code);
        // Waits on the field instead of a frame count, so the next tap does not race a slow step.
        Harness.waitUntil(field + " = " + value, () -> value.equals(Harness.get("GameMenu." + field)));
    }

    /** Moves the bag cursor (right wraps) to the row of the item with this key. */
    static void selectRow(String key) throws Exception {
        for (int i = 0; i < 20; i++) {
            String[][] rows = (String[][]) Harness.get("GameMenu.bagItems");
            // Column 4 of a bag row is the item key; each -4 tap moves one row and wraps, so 20
            // taps pass every row of a short bag.
            if (rows[(Integer) Harness.get("GameMenu.bagIndex")][4].equals(key)) {
                return;
            }
            Harness.tap(-4);
        }
        fail("no row " + key);
    }

    @Test
    public void a_shopFromScriptBuysIntoTheBag() throws Exception {
        GameMenuTest.toPlay();
        talkAt(78, 106);                                       // shop station: 43 = 1, 44 = 0
        assertEquals(6, Harness.get("curScene"));
        String[][] list = (String[][]) Harness.get("GameMenu.buyList");
        assertEquals(6, list.length);
        // Money is set to 1000 so every price can be checked exactly.
        stats()[6] = 1000;
        for (int i = 0; i < 4; i++) {
            // Four steps from the first entry reach index 4, the Iron sword.
            Harness.tap(-4);
        }
        assertEquals("Iron sword", list[(Integer) Harness.get("GameMenu.buyIndex")][0]);
        sword = list[4][4];
        Harness.tap(-5);                                       // quantity popup
        Harness.tap(-4);
        Harness.tap(-4);
        // The quantity starts at 1: two increments and one decrement leave it at 2.
        Harness.tap(-3);                                       // 2
        Harness.tap(-5);
        assertEquals(Boolean.TRUE, Harness.get("GameMenu.buySuccessOpen"));
        // Two swords at 200 each: 1000 - 400 = 600.
        assertEquals(1000 - 2 * 200, stats()[6]);
        assertEquals(2, count("equipMap", sword));
        Harness.tap(-7);

        int units = stockUnits();
        Harness.tap(-3);
        Harness.tap(-3);
        Harness.tap(-3);
        // Four steps back from index 4 return to index 0.
        Harness.tap(-3);                                       // Potion, the first entry
        Harness.tap(-5);
        Harness.tap(-4);
        Harness.tap(-4);                                       // 3 potions
        Harness.tap(-5);
        // Three potions at 20 each: 600 - 60 = 540; a stock count of 6 means three were already
        // held.
        assertEquals(600 - 3 * 20, stats()[6]);
        assertEquals(6, count("stockMap", "4096"));
        assertEquals(units + 3, stockUnits());                 // the HUD's quick-use count
        Harness.tap(-7);
    }

    @Test
    public void b_noMoneyPopupBuysNothing() throws Exception {
        // The shop is still open on the Potion row from the first test; the real money is saved so
        // it can be put back afterwards.
        short money = stats()[6];
        stats()[6] = 5;
        // The first tap opens the quantity popup and the second buys, which a balance of 5 cannot
        // pay for.
        Harness.tap(-5);
        Harness.tap(-5);
        assertEquals(Boolean.TRUE, Harness.get("GameMenu.noMoneyOpen"));
        assertEquals(0x000000, Harness.rgb(Harness.paint(), 4, 4));   // the "no money" popup on black
        // A refused buy changes neither the money nor the potion count.
        assertEquals(5, stats()[6]);
        assertEquals(6, count("stockMap", "4096"));
        Harness.tap(-7);
        assertEquals(Boolean.FALSE, Harness.get("GameMenu.noMoneyOpen"));
        stats()[6] = money;
        Harness.tap(-7);                                       // close the quantity popup
        Harness.tap(-7);                                       // shop -> toolbar
        assertEquals(110, GameMenuTest.menu());
        Harness.tap(-7);
        Harness.waitScene(4);
    }

    @Test
    public void c_bagEquipsUsesAndSells() throws Exception {
        talkAt(85, 104);                                       // bag station: 43 = 1, 44 = 1
        assertEquals(24, Harness.get("curScene"));

        // Attack is stats[4], the worn weapon id is stats[10] and the level is stats[16].
        short attack = stats()[4];
        selectRow(sword);                                      // Iron sword x2, needs level 2
        key(-5, "subPanelOpen", true);
        key(-5, "subPanelOpen", false);                        // equip at level 1: refused
        assertEquals(0, stats()[10]);
        assertEquals(attack, stats()[4]);
        // Raising the level to 2 meets the sword's requirement for the second try.
        stats()[16] = 2;
        selectRow(sword);
        key(-5, "subPanelOpen", true);
        key(-5, "subPanelOpen", false);
        assertEquals(Integer.parseInt(sword), stats()[10]);
        assertEquals(attack - 5 + 10, stats()[4]);             // its bonus replaces the Wood sword's

        short money = stats()[6];
        selectRow(sword);                                      // one of the two is worn: one for sale
        key(-5, "subPanelOpen", true);
        key(-2, "panelOption", 1);
        key(-5, "sellMode", true);                             // sell, quantity popup
        Harness.tap(-4);
        Harness.tap(-4);
        assertEquals(1, Harness.get("GameMenu.sellCount"));
        key(-5, "sellMode", false);
        // Only the unworn copy is sold: the count goes from 2 to 1, and stats[10] still holds the
        // sword's id.
        assertEquals(money + 100, stats()[6]);                 // half of 200
        assertEquals(1, count("equipMap", sword));
        assertEquals(Integer.parseInt(sword), stats()[10]);

        stats()[0] = 10;
        selectRow("4096");
        key(-5, "subPanelOpen", true);
        key(-5, "subPanelOpen", false);                        // use a potion
        // One potion restores 50, so HP goes from 10 to 60.
        assertEquals(60, stats()[0]);
        assertEquals(5, count("stockMap", "4096"));

        int units = stockUnits();
        selectRow("4096");
        key(-5, "subPanelOpen", true);
        key(-2, "panelOption", 1);
        key(-5, "sellMode", true);
        key(-4, "sellCount", 2);                               // sell 2 potions
        key(-5, "sellMode", false);
        // Potions sell for half of 20, so two add 20 on top of the earlier 100.
        assertEquals(money + 100 + 2 * 10, stats()[6]);
        assertEquals(3, count("stockMap", "4096"));
        assertEquals(units - 2, stockUnits());

        Harness.tap(-7);
        // Closing the bag lands in menu 101; a down tap and 5 then open the status menu 102, which
        // is painted once.
        assertEquals(101, GameMenuTest.menu());
        Harness.tap(-2);
        Harness.tap(-5);                                       // status shows the worn sword
        assertEquals(102, GameMenuTest.menu());
        Harness.paint();
        Harness.tap(-7);
        Harness.tap(-7);
        Harness.waitScene(4);
    }

    @Test
    public void d_lowHpUsesUpTheStock() throws Exception {
        // Each pass drops HP to 1 and allows 2 frames for the hero to use a potion; 40 passes are
        // the upper bound.
        for (int i = 0; i < 40 && stockUnits() > 0; i++) {
            stats()[0] = 1;
            Harness.frames(2);
        }
        assertEquals(0, stockUnits());
        for (Enumeration e = bag("stockMap").elements(); e.hasMoreElements();) {
            assertTrue(((short[]) Harness.get(e.nextElement(), "data"))[1] >= 4);
        }
        // The game is still in play (scene 4) once the stock has run out.
        assertEquals(4, Harness.get("curScene"));
    }
}
