package game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 13: the toolbar (scene 6, menu 110), the game menu tabs (scene 24, menu 101), status (102), skills (105). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    static final int HIGHLIGHT = 0xefd043;

    /** From the start of the MIDlet to play on map 0 (sound off, New game). */
    static void toPlay() throws Exception {
        Harness.start();
        Harness.waitScene(1);
        Harness.tap(-7);
        Harness.tap('1');
        Harness.waitScene(2);
        for (int i = 0; i < 100 && (Integer) Harness.get("curScene") == 2; i++) {
            Harness.tap(-5);
        }
        Harness.waitScene(4);
        Harness.waitUntil("the opening sequence ends", () -> (Integer) Harness.get("curGroup") == -1 && ((int[]) Harness.get("counters"))[2] <= 0);
    }

    /** Pixels of the menus' dark blue text (0x081cd7, antialiased). */
    static int text(Image image) {
        int n = 0;
        for (int y = 0; y < 220; y++) {
            for (int x = 0; x < 176; x++) {
                int c = Harness.rgb(image, x, y);
                n += (c >> 16) < 0x40 && (c >> 8 & 255) < 0x50 && (c & 255) > 0xa0 ? 1 : 0;
            }
        }
        return n;
    }

    /** Paints frames (scrolling text moves one pixel a frame) until one shows more than 20 text pixels. */
    static boolean showsText() throws Exception {
        for (int i = 0; i < 120; i++) {
            if (text(Harness.paint()) > 20) {
                return true;
            }
        }
        return false;
    }

    /** Calls an instance method of a running game object on the event thread. */
    static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return Harness.onEventThread(() -> m.invoke(o, args));
                }
            }
        }
        throw new AssertionError(name);
    }

    static short[] stats() {
        return (short[]) Harness.get(Harness.get("player"), "stats");
    }

    static int menu() {
        return (Integer) Harness.get("GameMenu.currentState");
    }

    /** x of the first highlight pixel on row y of a new frame, -1 if none. */
    static int highlightAt(int y) throws Exception {
        Image frame = Harness.paint();
        for (int x = 0; x < 176; x++) {
            if (Harness.rgb(frame, x, y) == HIGHLIGHT) {
                return x;
            }
        }
        return -1;
    }

    static int count(Image image, int colour, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += Harness.rgb(image, x, y) == colour ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void a_toolbarEntriesMusicAndPauseOnHide() throws Exception {
        toPlay();
        Harness.tap(-6);
        Harness.waitScene(6);
        assertEquals(110, menu());
        for (int i = 0; i < 5; i++) {                          // five entries, the highlight walks right
            assertEquals(3 + 34 * i, highlightAt(15));
            Harness.tap(-2);
        }
        assertEquals(3, highlightAt(15));                       // wrapped round to the shop entry
        Harness.tap(-1);
        assertEquals(3 + 34 * 4, highlightAt(15));              // and up wraps to "back to main menu"

        assertEquals(Boolean.FALSE, Harness.get("soundOn"));
        Harness.tap('0');                                       // 0 in the menu: music on
        assertEquals(Boolean.TRUE, Harness.get("soundOn"));
        Harness.tap('0');
        assertEquals(Boolean.FALSE, Harness.get("soundOn"));

        Harness.tap(-1);                                        // "continue" returns to play
        Harness.tap(-6);
        Harness.waitScene(4);
        assertEquals(-1, menu());

        Method hide = Harness.canvas.getClass().getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        Harness.onEventThread(() -> hide.invoke(Harness.canvas));  // the phone hides the game: pause
        assertEquals(6, Harness.get("curScene"));
        assertEquals(110, menu());
        Harness.tap(-7);
        Harness.waitScene(4);
    }

    @Test
    public void b_tabsStatusAndEquipment() throws Exception {
        Harness.tap(-7);
        Harness.waitScene(24);
        assertEquals(101, menu());
        assertEquals(5, highlightAt(15));
        Harness.tap(-2);
        Harness.tap(-2);
        Harness.tap(-2);                                        // three tabs, wrapped back to the first
        assertEquals(5, highlightAt(15));
        Harness.tap(-2);
        assertEquals(62, highlightAt(15));
        Harness.tap(-6);
        assertEquals(102, menu());

        short[] st = stats();
        Image status = Harness.paint();
        // right-aligned 5-pixel digits: HP "hp/max" on row 46, money on row 78, attack on row 94
        assertEquals(5 * (st[0] + "/" + st[1]).length(), count(status, 0xffffff, 100, 46, 170, 47));
        assertEquals(5 * ("" + st[6]).length(), count(status, 0xffffff, 100, 78, 170, 79));
        assertEquals(5 * ("" + st[4]).length(), count(status, 0xffffff, 100, 94, 170, 95));
        assertEquals(0, text(status));

        Harness.tap(-5);                                        // the worn weapon's name and description
        assertEquals(Boolean.TRUE, Harness.get("GameMenu.equipPanelOpen"));
        assertTrue(showsText());
        Harness.tap(-7);
        assertEquals(Boolean.FALSE, Harness.get("GameMenu.equipPanelOpen"));
        Harness.tap(-7);
        assertEquals(101, menu());
        Harness.tap(-7);
        Harness.waitScene(4);
    }

    @Test
    public void c_skillsListTheSkillsInTheHerosSlots() throws Exception {
        Harness.tap(-7);
        Harness.waitScene(24);
        Harness.tap(-1);                                        // up from the first tab wraps to skills
        Harness.tap(-6);
        assertEquals(105, menu());
        assertEquals(0, ((String[][]) Harness.get("GameMenu.skillList")).length);
        assertTrue(showsText());                                // "no skill learned"

        stats()[13] = 0;                                        // the first skill's slot (GameMenu reads stats[13])
        Harness.tap(-7);
        Harness.tap(-1);
        Harness.tap(-5);
        String[][] skills = (String[][]) Harness.get("GameMenu.skillList");
        assertEquals(1, skills.length);
        assertEquals("已掌握", skills[0][1]);                  // learned at level 1
        stats()[13] = -1;
        Harness.tap(-7);
        Harness.tap(-7);
        Harness.waitScene(4);
    }

    @Test
    public void d_toolbarBackToTheMainMenu() throws Exception {
        Harness.tap(-6);
        Harness.waitScene(6);
        Harness.tap(-1);
        Harness.tap(-6);
        Harness.waitScene(2);
        assertEquals(-1, menu());
    }
}
