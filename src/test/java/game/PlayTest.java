/*
 * Drives a full game in the emulator through Harness and checks play on map 0 by reading and
 * writing the game's fields reflectively. The tests run in name order against one running game. a_
 * starts it, and every later test builds on what the earlier ones left, so renaming or reordering
 * them can break the chain. Positions hold pixels shifted left by 8, so helpers shift right by 8.
 * Tiles are 16 px, so tile column tx has its centre at tx*16+8.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 8: a new game from the title, the hero's controls on map 0, HUD, camera and actors in view. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /** Starts the MIDlet, answers the sound prompt and picks the main menu's first item (new game). */
    static void newGame() throws Exception {
        Harness.start();
        Harness.waitScene(1);
        Harness.tap(-5);
        Harness.frames(2);
        Harness.tap(-5);
        Harness.waitScene(2);
        Harness.frames(3);
        Harness.tap(-5);
    }

    static Object hero() {
        return Harness.get("player");
    }

    /**
     * Drops the 8 low bits of the stored position, e.g. 14336 >> 8 = 56 px.
     */
    static int px(Object actor, String field) {
        return ((Integer) Harness.get(actor, field)) >> 8;
    }

    static int state() {
        return (Integer) Harness.get(hero(), "state");
    }

    static short[] stats() {
        return (short[]) Harness.get(hero(), "stats");
    }

    /**
     * Walks from the target's class up through its superclasses until one declares the field, so
     * inherited fields can be set too. The write runs on the game's event thread through
     * Harness.onEventThread.
     */
    static void put(Object target, String name, Object value) throws Exception {
        Harness.onEventThread(() -> {
            for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    f.set(target, value);
                    return null;
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
        });
    }

    /** Sets the hero down at tile column tx (centre) with its feet at y, snaps the camera, waits until idle. */
    static void place(int tx, int feet) throws Exception {
        // Tile column 3 gives 3*16+8 = 56 px, stored as 56 << 8.
        put(hero(), "posX", (tx * 16 + 8) << 8);
        put(hero(), "posY", feet << 8);
        Harness.frames(2);
        // The camera is snapped only after two frames, once the new position has been taken up.
        Harness.invoke("moveCamera", false);
        Harness.frames(2);
        // Both the state and the animation must be back to 0, so the next input starts from a
        // plain standing pose.
        Harness.waitUntil("the hero stands idle", () -> state() == 0 && (Integer) Harness.get(hero(), "animId") == 0);
    }

    /** The running actor of role id on this map, or null when it is not active. */
    static Object role(int id) {
        // actorSlots maps a role id to its index in actors; a negative slot marks a role that is
        // not running.
        short slot = ((short[]) Harness.get("actorSlots"))[id];
        return slot < 0 ? null : ((Object[]) Harness.get("actors"))[slot];
    }

    /** Talks to the NPC next to the hero (5) and pages its dialog until the scene leaves 5 and 13. */
    static void talk() throws Exception {
        Harness.tap('5');
        // Each poll while the scene is 5 pages the dialog once more. Scene 13 also counts as still
        // inside the script, so polling ends only when the scene is neither. The tap's checked
        // exception is wrapped because the predicate cannot throw it.
        Harness.waitUntil("the script ends", () -> {
            int s = (Integer) Harness.get("curScene");
            if (s == 5) {
                try {
                    Harness.tap('5');
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return s != 5 && s != 13;
        });
    }

    @Test
    public void a_newGameLoadsMapZero() throws Exception {
        newGame();
        Harness.waitScene(3);
        Image loading = Harness.paint();
        // Pixel (38, 110) must be coloured by the bar while the top-left corner stays black.
        assertNotEquals("the loading bar is drawn", 0, Harness.rgb(loading, 38, 110));
        assertEquals(0, Harness.rgb(loading, 0, 0));
        Harness.waitScene(4);
        assertEquals(0, Harness.get("currentMapId"));
        // 56 px is the centre of tile column 3.
        assertEquals(56, px(hero(), "posX"));
        // 223 = 14*16 - 1, one pixel above tile row 14, as 191 lies above row 12 in h_.
        Harness.waitUntil("the hero stands on the ground", () -> px(hero(), "posY") == 223);
        // stats()[6] holds the money, 300 at the start.
        assertEquals(300, stats()[6]);
        assertTrue("start items given", ((java.util.Vector<?>) Harness.get("Player.stockList")).size() > 0);
    }

    @Test
    public void b_hudDrawsBarsLevelAndMoney() throws Exception {
        Image frame = Harness.paint();
        assertEquals(0x52FF40, Harness.rgb(frame, 56, 16));    // full HP bar
        assertEquals(0x0E36FF, Harness.rgb(frame, 56, 25));    // full MP bar
        assertEquals(0x000000, Harness.rgb(frame, 56, 32));    // no experience yet
        // stats() returns the hero's live array, so this write changes the game directly. Half of
        // max HP plus one leaves the bar just over half full, so its far end at x = 55 + 63 = 118
        // must turn black.
        stats()[0] = (short) (stats()[1] / 2 + 1);
        frame = Harness.paint();
        assertEquals(0x000000, Harness.rgb(frame, 55 + 63, 16));
    }

    @Test
    public void c_walkRightAndStop() throws Exception {
        place(3, 223);
        Harness.press(-4);
        Harness.frames(8);
        // After 8 frames with right held, the hero must be in the walking state 1.
        assertEquals(1, state());
        Harness.release(-4);
        Harness.waitUntil("the hero stops", () -> state() == 0);
        // The start was 56 px, so more than 66 means the hero travelled over 10 px.
        assertTrue(px(hero(), "posX") > 66);
    }

    @Test
    public void d_jumpUpAndLand() throws Exception {
        place(5, 223);
        Harness.tap(-1);
        // Feet above y 200 means the hero rose more than 23 px from 223.
        Harness.waitUntil("the hero rises", () -> px(hero(), "posY") < 200);
        assertEquals(5, state());
        // The landing may show as state 7 or already as idle 0.
        Harness.waitUntil("the hero lands", () -> state() == 7 || state() == 0);
        assertEquals(223, px(hero(), "posY"));
        // Tile 5's centre is 88 px; a straight-up jump must come down where it left.
        assertEquals(88, px(hero(), "posX"));
    }

    @Test
    public void e_crossJumpForwardAndBack() throws Exception {
        place(5, 223);
        Harness.tap('3');
        Harness.waitUntil("the hero lands", () -> state() == 7);
        // The hero must land more than one tile (16 px) right of 88.
        assertTrue("forward jump moves right", px(hero(), "posX") > 88 + 16);
        place(5, 223);
        Harness.tap('1');
        Harness.waitUntil("the hero lands", () -> state() == 7);
        assertTrue("backward jump turns and moves left", px(hero(), "posX") < 88 - 16);
    }

    @Test
    public void f_attackHitsTheEnemyInFront() throws Exception {
        // Tile 271 puts the hero at 271*16+8 = 4344 px, just left of the chaser.
        place(271, 223);
        Harness.tap(-4);                            // face right
        Harness.waitUntil("idle", () -> state() == 0);
        Object chaser = role(43);                   // ChaserEnemy, x=273
        assertNotNull(chaser);
        // The kill counter slotCounts[3] is read before the fight and must rise by exactly one.
        int kills = ((int[]) Harness.get("slotCounts"))[3];
        // Each poll taps 5 again, so attacks repeat until the chaser's HP, stats[0], reaches 0.
        Harness.waitUntil("the chaser falls", () -> {
            try {
                Harness.tap('5');                   // attack (again) until it falls
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return ((short[]) Harness.get(chaser, "stats"))[0] == 0;
        });
        assertEquals(kills + 1, ((int[]) Harness.get("slotCounts"))[3]);
    }

    @Test
    public void g_skillCostsManaAndShoots() throws Exception {
        place(5, 223);
        short mp = stats()[2];
        int before = liveActors();
        Harness.tap('0');
        // The skill state 41 must start at once after the tap, and MP must drop by 10 in the same
        // step.
        assertEquals(41, state());
        assertEquals(mp - 10, stats()[2]);
        Harness.waitUntil("a skill shot flies", () -> liveActors() > before);
    }

    /**
     * Counts the live list: starts at firstActorIndex and follows slotNext until an index below 0.
     */
    static int liveActors() {
        int n = 0;
        int[] next = (int[]) Harness.get("slotNext");
        for (int i = (Integer) Harness.get("firstActorIndex"); i >= 0; i = next[i]) {
            n++;
        }
        return n;
    }

    @Test
    public void h_dropThroughOneWayPlatform() throws Exception {
        place(165, 223);
        Harness.press(-1);                 // a held jump up onto the low one-way platform of the course, row 12
        Harness.frames(6);
        Harness.release(-1);
        // 191 = 12*16 - 1, one pixel above row 12, with state and animation back to idle.
        Harness.waitUntil("standing on it", () -> px(hero(), "posY") == 191 && state() == 0 && (Integer) Harness.get(hero(), "animId") == 0);
        // The first down tap crouches (state 4, animation 20); the second, once crouched, drops
        // through the platform.
        Harness.tap(-2);
        assertEquals(4, state());          // crouch
        Harness.waitUntil("crouched", () -> (Integer) Harness.get(hero(), "animId") == 20);
        Harness.tap(-2);
        // The hero must reach 223 and be out of state 6.
        Harness.waitUntil("the hero lands below", () -> px(hero(), "posY") == 223 && state() != 6);
    }

    @Test
    public void i_rideMovingPlatform() throws Exception {
        place(198, 223);
        Object mover = role(31);
        // The hero is put at the platform's x and 12 px above its y so it comes down onto it;
        // contactRole must then be that very object.
        put(hero(), "posX", Harness.get(mover, "posX"));
        put(hero(), "posY", (px(mover, "posY") - 12) << 8);
        Harness.waitUntil("standing on the platform", () -> Harness.get(hero(), "contactRole") == mover && state() == 0);
        int heroX = px(hero(), "posX");
        int moverX = px(mover, "posX");
        Harness.frames(10);
        assertTrue("the platform moves", Math.abs(px(mover, "posX") - moverX) >= 5);
        // The hero's x change must match the platform's within 1 px, e.g. platform +6 with hero +5
        // or +7 passes.
        assertTrue("the hero moves with it", Math.abs(px(hero(), "posX") - heroX - (px(mover, "posX") - moverX)) <= 1);
        // Still above y 200, so the hero rides on top rather than falling to the ground at 223.
        assertTrue(px(hero(), "posY") < 200);
    }

    @Test
    public void j_hurtBySpikes() throws Exception {
        place(261, 223);
        short hp = stats()[0];
        // Standing at tile 261 with no input must bring the hurt state 10 and lower HP.
        Harness.waitUntil("the spikes hit", () -> state() == 10);
        assertTrue(stats()[0] < hp);
        Harness.waitUntil("the hero recovers", () -> state() == 0);
    }

    @Test
    public void k_cameraFollowsAndActorsComeAndGo() throws Exception {
        place(99, 223);
        int viewX = (Integer) Harness.get("viewX");
        // viewX + 88 is the centre of the 176 px view; with the hero at 99*16+8 = 1592 px the
        // centre must be within 32 px of it.
        assertTrue("hero near the middle of the view", Math.abs(viewX + 88 - (99 * 16 + 8)) <= 32);
        assertNotNull("NPC in view is active", role(20));
        assertNull("NPC far behind is released", role(4));
        place(308, 223);
        // At tile 308 the view would reach past the map, so viewX stops at 310*16 - 177 = 4783.
        assertEquals(310 * 16 - 177, Harness.get("viewX"));   // clamped at the map's right end
        assertNull(role(20));
    }

    @Test
    public void l_softKeysOpenMenus() throws Exception {
        place(5, 223);
        // -6 opens scene 6 and -7 opens scene 24; setState 4 returns to play each time without
        // using the menus' keys.
        Harness.tap(-6);
        Harness.waitScene(6);
        Harness.invoke("setState", 4);
        Harness.tap(-7);
        Harness.waitScene(24);
        Harness.invoke("setState", 4);
    }

    @Test
    public void m_tickerHints() throws Exception {
        place(5, 223);
        String[] hints = (String[]) Harness.get("unnamed.GameTables.shopDescriptions");
        // HP is set to full first, so the low-HP hint cannot come before the timed one.
        stats()[0] = stats()[1];
        Harness.set("messageActive", false);                 // drop the advert shown since loading
        Harness.waitUntil("the ticker is empty", () -> Harness.get("messageText") == null);
        // Moving sceneTimer to 2999 brings a timed hint within a few frames. The texts are
        // compared by reference, so the ticker must show the table's own String objects.
        Harness.set("sceneTimer", 2999);
        Harness.waitUntil("a timed hint", () -> Harness.get("messageText") == hints[0] || Harness.get("messageText") == hints[1]);
        Harness.waitUntil("it scrolls in", () -> (Integer) Harness.get("messageX") < 100);
        Harness.set("messageActive", false);
        // Half of max HP minus one is below half, the case that must bring hints[2].
        stats()[0] = (short) (stats()[1] / 2 - 1);
        Harness.waitUntil("the low-HP hint", () -> Harness.get("messageText") == hints[2]);
    }
}
