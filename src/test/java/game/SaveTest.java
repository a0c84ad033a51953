/*
 * Covers saving at the save point, Continue from the main menu through loadGame, and the settings
 * that come back on the next start. Tests run in name order on one game started in a_, each
 * leaving a save or state the next relies on. b1_ sorts before b_ since '1' comes before '_'.
 * State is set through Harness, saved with saveGame, then changed again, and continueFromMenu must
 * bring back exactly the saved values.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 14: the save point, Continue through loadGame, and settings in RMS_CONFIG and "fee". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static Object player() {
        return Harness.get("player");
    }

    static short[] stats() {
        return (short[]) Harness.get(player(), "stats");
    }

    static HashSet<Object> keys(Object table) {
        return new HashSet<Object>(((Hashtable<?, ?>) table).keySet());
    }

    /** The first ints of the saved game record: the map, then the hero's x and y. */
    static int savedInt(int index) throws Exception {
        // Reads record 1 of the "gameek" store; each value is a 4-byte big-endian int, so index n
        // starts at byte 4*n.
        byte[] record = (byte[]) Harness.invoke("readRecordStore", "gameek", 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        in.skipBytes(4 * index);
        return in.readInt();
    }

    static void continueFromMenu() throws Exception {
        // Main menu: with a save present the cursor must start on item 1, Continue, so one select
        // loads it.
        Harness.invoke("setState", 2);
        assertEquals(Boolean.TRUE, Harness.get("hasSaveData"));
        assertEquals(1, Harness.get("menuCursor"));
        Harness.tap(-5);
        // Loading passes through scene 3 before play resumes in scene 4.
        Harness.waitScene(3);
        Harness.waitScene(4);
    }

    @Test
    public void a_savePointSavesOnlyOnConfirm() throws Exception {
        Harness.start();
        Harness.waitScene(1);
        Harness.tap(-6);
        Harness.tap(-5);
        Harness.waitScene(2);
        Harness.tap(-5);
        Harness.waitScene(4);
        assertEquals(Boolean.FALSE, Harness.invoke("hasSavedGame"));
        Harness.invoke("setState", 18);                // what the map's save point (conduct 14) does
        // -7 declines the save prompt and must leave no save; -6 on the same prompt confirms.
        Harness.tap(-7);
        Harness.waitScene(4);
        assertEquals(Boolean.FALSE, Harness.invoke("hasSavedGame"));
        Harness.invoke("setState", 18);
        Harness.tap(-6);
        Harness.waitScene(4);
        assertEquals(Boolean.TRUE, Harness.invoke("hasSavedGame"));
        // The record must hold the current map first and the hero's raw posX second.
        assertEquals(Harness.get("currentMapId"), savedInt(0));
        assertEquals(Harness.get(player(), "posX"), savedInt(1));
    }

    @Test
    public void b1_continueActivatesTheRolesAroundTheLoadedHeroOnly() throws Exception {
        // 120*16+8 = 1928 px, the centre of tile column 120.
        Roles.place(120 * 16 + 8, 223);                // by the save point (role 23)
        Harness.invoke("saveGame");
        Roles.place(12 * 16 + 8, 223);                 // the choice NPC (role 5, tile 15) comes into view
        Harness.waitUntil("role 5 is active", () -> Roles.role(5) != null);
        // Loading must activate only roles near the loaded hero, so role 5, active before loading,
        // must be gone after it.
        continueFromMenu();
        Harness.frames(2);
        assertNotNull(Roles.role(23));
        assertNull("role 5 (tile 15), far from the loaded hero, is left active", Roles.role(5));
    }

    @Test
    public void b_continueRestoresHeroItemsFlagsAndActorStates() throws Exception {
        stats()[6] = 1234;
        Harness.set("altFlag1", true);
        // a tile change cached as conduct 12 does: one tile at (5, 3) becomes solid (10)
        Harness.invoke("storeCacheEntry", 1, 0, 5 << 12 | 3, new short[] {1, 10});
        Harness.invoke("saveGame");
        int x = (Integer) Harness.get(player(), "posX");
        HashSet<Object> stock = keys(Harness.get(player(), "stockMap"));
        HashSet<Object> cache = keys(Harness.get("actorCache"));
        assertFalse(cache.isEmpty());

        // after the save: money spent, an Elixir bought, another actor state cached, a fresh start's flags
        stats()[6] = 5;
        Object elixir = Harness.invoke("Item.create", 1, 3);
        Method add = player().getClass().getMethod("addConsumable", elixir.getClass());
        // The Elixir is added on the event thread, as other writes to the game are.
        Harness.onEventThread(() -> add.invoke(player(), elixir));
        assertNotEquals(stock, keys(Harness.get(player(), "stockMap")));
        // Cache key 999 is made after the save and must be gone once loaded.
        Harness.invoke("storeCacheEntry", 0, 0, 999, new short[] {1});
        Harness.set("altFlag1", false);

        continueFromMenu();
        assertEquals(1234, stats()[6]);
        assertEquals(Boolean.TRUE, Harness.get("altFlag1"));
        // Only whole pixels are compared.
        assertEquals(x >> 8, (Integer) Harness.get(player(), "posX") >> 8);
        assertEquals(stock, keys(Harness.get(player(), "stockMap")));
        assertEquals(cache, keys(Harness.get("actorCache")));
    }

    @Test
    public void c_continueEntersTheSavedMap() throws Exception {
        Harness.set("savedMapId", 1);                  // as saved on map 1
        Harness.invoke("saveGame");
        Harness.set("savedMapId", 0);                  // as on a fresh start
        continueFromMenu();
        assertEquals(1, Harness.get("currentMapId"));
    }

    @Test
    public void d_loadClampsMoneyAndRefillsEmptyHpMp() throws Exception {
        Harness.invoke("setState", 2);                 // no play frames change the hero meanwhile
        stats()[6] = -5;
        stats()[0] = 0;
        stats()[2] = -1;
        Harness.invoke("saveGame");
        assertEquals(Boolean.TRUE, Harness.invoke("loadGame"));
        // Money saved as -5 comes back as 30000; HP 0 refills to max HP stats[1] and MP -1 to max
        // MP stats[3].
        assertEquals(30000, stats()[6]);
        assertEquals(stats()[1], stats()[0]);
        assertEquals(stats()[3], stats()[2]);
        Harness.invoke("clearRecords");
        stats()[6] = 77;
        // With the records cleared, loadGame must report false and leave the money at 77.
        assertEquals(Boolean.FALSE, Harness.invoke("loadGame"));
        assertEquals(77, stats()[6]);
    }

    @Test
    public void e_configComesBackOnTheNextStart() throws Exception {
        Harness.invoke("setState", 0);
        Harness.waitScene(1);
        // configLevel 7 and no sound are set before the start scene ends and are saved.
        Harness.set("configLevel", 7);
        Harness.tap(-7);                               // no sound
        Harness.tap(-5);
        Harness.waitScene(2);
        // The in-memory values are overwritten before restarting, so only values read back from
        // RMS_CONFIG can pass.
        Harness.set("soundOn", true);
        Harness.set("configLevel", 0);
        Harness.invoke("setState", 0);                 // the start scene reads RMS_CONFIG
        assertEquals(Boolean.FALSE, Harness.get("soundOn"));
        assertEquals(7, Harness.get("configLevel"));
    }

    @Test
    public void f_newGameAfterContinueStartsWithOnlyTheStartingItems() throws Exception {
        Harness.invoke("saveGame");
        continueFromMenu();
        Harness.invoke("setState", 2);
        Harness.tap(-1);                               // New game
        Harness.tap(-5);
        // Scene 26 asks about the existing save, and -6 deletes it before play starts.
        Harness.waitScene(26);
        Harness.tap(-6);                               // delete the save
        Harness.waitScene(4);
        assertEquals(5, ((java.util.Vector<?>) Harness.get("Player.stockList")).size());   // 3 Potions, 2 Ethers
    }
}
