package game;

import static org.junit.Assert.*;
import static game.PlayTest.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 12: teleports, the loading of another map, actor states kept across maps, the map-unlock gate. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapChangeTest {

    static int tile(int tx, int ty) throws Exception {
        return (Integer) Harness.invoke("TileMap.tileAt", tx, ty);
    }

    @Test
    public void a_teleportWithinMapKeepsTerrainChange() throws Exception {
        newGame();
        Harness.waitScene(4);
        place(34, 223);
        talk();                                     // station x=36 makes tile (38, 13) solid
        assertEquals(10, tile(38, 13));
        place(132, 223);
        talk();                                     // station x=134 teleports to x=178 on this map
        Harness.waitScene(4);
        assertEquals(0, Harness.get("currentMapId"));
        assertEquals(178 * 16 + 8, px(hero(), "posX"));
        assertEquals("terrain change restored after the reload", 10, tile(38, 13));
    }

    @Test
    public void b_teleportToMapOne() throws Exception {
        place(139, 223);
        talk();                                     // station x=141: off to map 1, tile (3, 13)
        Harness.waitScene(4);
        assertEquals(1, Harness.get("currentMapId"));
        assertEquals(0, Harness.get("lastMapId"));
        assertEquals(3 * 16 + 8, px(hero(), "posX"));
        assertEquals(50 * 16, Harness.get("TileMap.mapWidth"));
        Harness.waitUntil("map 1's NPC is active", () -> role(2) != null);
    }

    /** Issue 11: map 1's scene actor starts its group when it comes into view; the left soft key plays it out. */
    @Test
    public void bb_cutSceneInViewPlaysInPlayUntilTheLeftSoftKeySkipsIt() throws Exception {
        Roles.place(45 * 16 + 8, 223);               // no wait for idle: the group holds the hero
        Harness.waitUntil("the group starts in play", () -> (Integer) Harness.get("curGroup") >= 0);
        assertEquals(4, Harness.get("curScene"));
        Harness.waitUntil("the map's wipe is over", () -> ((int[]) Harness.get("effectSwitches"))[2] == 0);
        Harness.tap(-6);                            // left soft key: the rest of the 90 frames at once
        Harness.frames(2);
        assertEquals("the group is over", -1, Harness.get("curGroup"));
        assertEquals("the cast stands at its last key", 47 * 16 + 8 - 176, px(role(6), "posX"));
        Harness.frames(3);
        assertEquals("the skipping key opens no menu", 4, Harness.get("curScene"));
    }

    @Test
    public void c_leavingMapOneMeetsTheGateWhichStaysShut() throws Exception {
        place(13, 223);
        Harness.tap('5');                           // station x=15 teleports back to map 0
        Harness.waitScene(99);
        assertEquals(3, Harness.get("actionCode"));
        assertEquals(0, ((int[]) Harness.get("pendingArgs"))[0]);
        Harness.tap(-6);                            // confirm: the billing stand-in answers unpaid
        Harness.frames(3);
        assertEquals(99, Harness.get("curScene"));
        assertEquals(0, ((byte[]) Harness.get("extraBytes"))[3]);
        assertFalse((Boolean) Harness.get("dirty"));
        assertEquals(1, Harness.get("currentMapId"));
        Harness.tap(-7);                            // back: to the main menu
        Harness.waitScene(2);
    }
}
