/*
 * Drives four scenes reached from map 0's stations on one game that is started once before the
 * tests. The tests run in name order, and each leaves the game in the scene the next one expects.
 * enter talks to a station, confirms its dialog and waits for the target scene. Each test then
 * reads pixels or game fields, leaves with a key tap and checks the scene it returns to. top scans
 * a painted frame for the scrolling ending text.
 */
package game;

import static game.ScriptTest.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 16: the scenes only map data enters (conduct 14 at map 0's stations 19..24). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScenesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        play();
    }

    /** Talks to the station and confirms its one-line dialog; conduct 14 then enters the scene. */
    static void enter(int role, int scene) throws Exception {
        talk(role);
        dialog();
        Harness.tap(-5);
        Harness.waitScene(scene);
        Harness.frames(2);
    }

    /** The topmost row holding magenta text, or -1. */
    static int top(Image image) {
        // Scans row by row from y 0, so the first hit is the highest text row; the loops cover 176
        // columns and 220 rows. For example, a pixel 0xC020D0 passes all three tests (0xC0, 0x20,
        // 0xD0).
        for (int y = 0; y < 220; y++) {
            for (int x = 0; x < 176; x++) {
                int c = Harness.rgb(image, x, y);
                // text pixels are anti-aliased: red and blue high, green low
                if ((c >> 16) > 0x80 && (c >> 8 & 0xFF) < 0x60 && (c & 0xFF) > 0x80) {
                    return y;
                }
            }
        }
        return -1;
    }

    @Test
    public void a_statusScreenDrawsTheHeroAndGoesBack() throws Exception {
        enter(24, 19);
        Image screen = Harness.paint();
        assertEquals("status atlas UI2", 0x4080C0, Harness.rgb(screen, 10, 20));
        assertEquals("level digits (num3)", 0xFFFFFF, Harness.rgb(screen, 56, 27));
        assertEquals(0x000000, Harness.rgb(screen, 100, 200));
        Harness.tap(-7);
        Harness.waitScene(4);
    }

    @Test
    public void b_shopSceneShowsTheBuyMenuOverPlay() throws Exception {
        enter(21, 16);
        assertEquals(106, Harness.get("GameMenu.currentState"));
        assertNotNull(Harness.paint());
        Harness.tap(-7);
        Harness.waitScene(6);
    }

    @Test
    public void c_mapOverviewScrollsAndHasNoExitKey() throws Exception {
        // Forces play (state 4) first, because the shop test before this one returns to scene 6
        // rather than to play.
        Harness.invoke("setState", 4);
        enter(22, 17);
        int x = (Integer) Harness.get("TileMap.scrollX");
        Harness.press(-4);
        Harness.frames(8);
        Harness.release(-4);
        int right = (Integer) Harness.get("TileMap.scrollX");
        // Holding -4 for 8 frames must raise scrollX; on failure the message shows both values.
        assertTrue(x + " -> " + right, right > x);
        Harness.press(-3);
        Harness.frames(4);
        Harness.release(-3);
        assertTrue((Integer) Harness.get("TileMap.scrollX") < right);
        Harness.tap(-7);
        Harness.tap(-6);
        Harness.tap(-5);
        assertEquals("no key leaves the overview", 17, scene());
        Image map = Harness.paint();
        assertNotEquals(0, Harness.rgb(map, 88, 110));
        // No key leaves the overview, so the state is set back to play for the test that runs
        // next.
        Harness.invoke("setState", 4);
    }

    @Test
    public void d_endingScrollsUpAndBackGoesToTheTitle() throws Exception {
        enter(19, 7);
        Harness.waitUntil("the text comes up", () -> (Integer) Harness.get("sceneFrame") > 30);
        int first = top(Harness.paint());
        Harness.frames(10);
        int later = top(Harness.paint());
        // A smaller top row 10 frames later means the text moved up; later >= 0 also rejects a
        // frame with no magenta text at all.
        assertTrue(first + " -> " + later, later >= 0 && later < first);
        Harness.tap(-7);
        Harness.waitScene(2);
    }
}
