/*
 * Checks the props of map 0's actor section in one running game, started once before all tests by
 * Roles.start. Each test calls Roles.meet to put the hero on the ground a set distance from a
 * role. It then waits for the role to act and reads positions, tiles or stats back through
 * Harness.
 */
package game;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 9, the platforms, the crate and the pickups of map 0's actor section (roles 31..36). */
public class PropsTest {
    @BeforeClass
    public static void play() throws Exception {
        Roles.start();
    }

    /**
     * Pixels shift right by 4 to tiles, since tiles are 16 px: x = 100 gives column 6.
     */
    static int tile(int x, int y) throws Exception {
        return (Integer) Harness.invoke("TileMap.tileAt", x >> 4, y >> 4);
    }

    /**
     * Sums entry 2 of each item's data over stockMap, giving units held rather than kinds of item.
     */
    static int stock() {
        int n = 0;
        Hashtable<?, ?> items = (Hashtable<?, ?>) Harness.get(Roles.hero(), "stockMap");
        for (Enumeration<?> e = items.elements(); e.hasMoreElements();) {
            n += ((short[]) Harness.get(e.nextElement(), "data"))[2];
        }
        return n;
    }

    @Test
    public void patrolMoverCarriesTheHero() throws Exception {
        Object p = Roles.meet(31, -144);                       // short of the ItemPickup's area, which would hold the hero
        // The hero starts 9 px above the platform's y and must settle with its feet at y - 8.
        Roles.place(Roles.px(p, "posX"), Roles.px(p, "posY") - 9);
        Harness.waitUntil("the hero rides it", () -> Harness.get(Roles.hero(), "contactRole") == p);
        int x0 = Roles.px(Roles.hero(), "posX"), px0 = Roles.px(p, "posX");
        Harness.waitUntil("both move by 24 px", () -> Math.abs(Roles.px(p, "posX") - px0) >= 24);
        // The hero's travel must match the platform's within 6 px.
        assertEquals(Roles.px(p, "posX") - px0, Roles.px(Roles.hero(), "posX") - x0, 6);
        assertEquals("standing on it", Roles.px(p, "posY") - 8, Roles.px(Roles.hero(), "posY"));
    }

    @Test
    public void phaseTimerHoldsTheHeroThenCrumblesAndComesBack() throws Exception {
        Object p = Roles.meet(32, -100);
        // top is 16 px above the platform's posY; tile value 10 there marks it solid.
        int x = Roles.px(p, "posX"), top = Roles.px(p, "posY") - 16;
        assertEquals("its tiles are solid", 10, tile(x, top));
        // Feet at top - 1 stand on the platform.
        Roles.place(x, top - 1);
        Harness.frames(10);
        assertEquals("the hero stands on it", top - 1, Roles.px(Roles.hero(), "posY"));
        Harness.waitUntil("it crumbles and the hero falls", () -> Roles.px(Roles.hero(), "posY") == 223);
        assertNotEquals(10, tile(x, top));
        // State 0 means the platform is back, and its tile must be solid again.
        Harness.waitUntil("it comes back", () -> Roles.state(p) == 0);
        assertEquals(10, tile(x, top));
    }

    @Test
    public void launcherBreaksWhenStruckAndThrowsItsMoney() throws Exception {
        int drops = Roles.count("MoneyDrop");
        Roles.meet(33, -20);
        // Direction 1 turns the hero toward the crate before the '5' attack.
        Roles.call(Roles.hero(), "setDirection", 1);
        Harness.tap('5');
        Harness.waitUntil("the crate is gone", () -> Roles.role(33) == null);
        // The drops may already be picked up, so money of at least 300 + 50 also passes.
        Harness.waitUntil("two money drops fly out", () -> Roles.count("MoneyDrop") >= drops + 2
                || Roles.heroStats()[6] >= 300 + 50);
    }

    @Test
    public void moneyDropPaysItsMoneyOnTouch() throws Exception {
        int money = Roles.heroStats()[6];
        Roles.meet(35, 0);
        Harness.waitUntil("picked up", () -> Roles.role(35) == null);
        // Touching the drop must pay exactly 50.
        assertEquals(money + 50, Roles.heroStats()[6]);
    }

    @Test
    public void rewardGiverGivesAPotionOnTouchThatLowHpUsesUpWithTheRest() throws Exception {
        int items = stock();
        Roles.meet(34, 0);
        Harness.waitUntil("picked up", () -> Roles.role(34) == null);
        assertEquals(items + 1, stock());
        // Up to 40 rounds of HP 1 plus two frames let the low-HP use spend quick-use units one by
        // one. The loop stops early once none are left.
        for (int i = 0; i < 40 && ShopTest.stockUnits() > 0; i++) {
            Roles.heroStats()[0] = 1;
            Harness.frames(2);
        }
        assertEquals("the quick-use list empties with the bag", 0, ShopTest.stockUnits() + stock());
        // HP goes back to max so later tests do not run at HP 1.
        Roles.heroStats()[0] = Roles.heroStats()[1];
    }

    @Test
    public void wanderChaseOrbFliesToTheHero() throws Exception {
        Object orb = Roles.meet(36, -60);
        Harness.waitUntil("it homes in on the hero and vanishes", () -> Roles.role(36) == null);
        // The orb's last x must be within 16 px of the hero's.
        assertEquals("it ended on the hero", Roles.px(Roles.hero(), "posX"), Roles.px(orb, "posX"), 16);
    }
}
