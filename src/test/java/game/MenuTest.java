/*
 * Walks the game's menus as one story: each test starts from the scene and cursor the previous one
 * left, so the name order a to g is part of the setup. Most steps press a key with menuKey and
 * then read game fields through Harness or sample one pixel of a painted frame. The main menu's
 * items are told apart by the colour at one point of each row, with SELECTED marking the item
 * under the cursor.
 */
package game;

import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Issue 7: start, sound question, main menu, Help, About, More games, New game, Exit (one story). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int SELECTED = 0xffd000;

    /** The main menu frame (animation1.bin set 0) marks item k at y = 62 + 16k. */
    static int rowColour(int item) throws Exception {
        // Samples x 88, 5 px below the top of the item's row: item 2 reads y = 62 + 32 + 5 = 99.
        return Harness.rgb(Harness.paint(), 88, 62 + 16 * item + 5);
    }

    static void menuKey(int code) throws Exception {
        // The extra frame after tap lets the menu act on the key and redraw before the caller
        // reads the cursor or paints.
        Harness.tap(code);
        Harness.frames(1);
    }

    static int cursor() {
        return (Integer) Harness.get("menuCursor");
    }

    @Test
    public void a_logoSoundQuestionThenMenu() throws Exception {
        Harness.start();
        Harness.waitScene(1);
        Image question = Harness.paint();
        assertEquals(0x000000, Harness.rgb(question, 88, 20));
        boolean soft = false;
        // Some pixel in the bottom-left 20x30 corner must be non-black, where the left soft key's
        // label is drawn.
        for (int x = 0; x < 20; x++) {
            for (int y = 190; y < 220; y++) {
                soft |= Harness.rgb(question, x, y) != 0;   // "是" over the left soft key
            }
        }
        assertTrue(soft);
        // The left soft key answers yes: sound turns on and the intro moves to step 1.
        Harness.tap(-6);
        assertEquals(Boolean.TRUE, Harness.get("soundOn"));
        assertEquals(1, Harness.get("introStep"));
        Harness.tap('1');
        Harness.waitScene(2);
        // The intro counts as over once item 0 shows the selected colour; item 2 must then show
        // the unselected 0x405070.
        Harness.waitUntil("the intro ends", () -> rowColour0() == SELECTED);
        assertEquals(0x405070, rowColour(2));

        // the logo scene, entered again through setState, draws on white and moves on to 1 by itself
        Harness.invoke("setState", 0);
        // The logo is checked as white at its corner and not at its centre; this time the right
        // soft key answers the sound question no.
        Image logo = Harness.paint();
        assertEquals(0xffffff, Harness.rgb(logo, 2, 2));
        assertNotEquals(0xffffff, Harness.rgb(logo, 88, 110));
        Harness.waitScene(1);
        Harness.tap(-7);
        assertEquals(Boolean.FALSE, Harness.get("soundOn"));
        Harness.tap(-5);
        Harness.waitScene(2);
    }

    /**
     * rowColour throws a checked exception, which a BooleanSupplier cannot, so it is rethrown as
     * an AssertionError.
     */
    static int rowColour0() {
        try {
            return rowColour(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void b_cursorWrapsAndSkipsContinueWithoutSave() throws Exception {
        // Without save data Continue is skipped both ways: down from 0 lands on 2, up from 0 wraps
        // to the last item 5, and down from 5 wraps to 0.
        assertEquals(Boolean.FALSE, Harness.get("hasSaveData"));
        assertEquals(0, cursor());
        Harness.waitUntil("the intro ends", () -> rowColour0() == SELECTED);
        menuKey(-2);
        assertEquals(2, cursor());                     // Continue (1) skipped
        assertEquals(SELECTED, rowColour(2));
        menuKey(-1);
        assertEquals(0, cursor());
        menuKey(-1);
        assertEquals(5, cursor());                     // wraps to the last item
        menuKey(-2);
        assertEquals(0, cursor());
        // Keys 7 9 7 9 flip secretToggled; a 1 after a 7 restarts the sequence, so the following 7
        // 9 7 is one key short and the flag stays as it was.
        boolean before = (Boolean) Harness.get("secretToggled");
        for (int key : new int[] {'7', '9', '7', '9'}) {
            menuKey(key);
        }
        assertEquals(!before, Harness.get("secretToggled"));
        menuKey('7');
        menuKey('1');                                  // a wrong key restarts the sequence
        for (int key : new int[] {'7', '9', '7'}) {
            menuKey(key);
        }
        assertEquals(!before, Harness.get("secretToggled"));
    }

    @Test
    public void c_helpPagesAndBack() throws Exception {
        // Two steps down from 0 reach Help at 3, going through 2.
        menuKey(-2);
        menuKey(-2);
        assertEquals(3, cursor());
        menuKey(-5);
        Harness.waitScene(9);
        String[] lines = (String[]) Harness.get("textLines");
        assertTrue(lines.length > 5);
        menuKey(-4);
        assertEquals(1, Harness.get("pageIndex"));
        for (int i = 0; i < 3; i++) {
            menuKey(-4);                               // stops on the last page
        }
        // Pages hold five lines, so the last index is (n - 1) / 5: 12 lines give pages 0 to 2, and
        // presses past the last page leave it there.
        assertEquals((lines.length - 1) / 5, Harness.get("pageIndex"));
        for (int i = 0; i < 3; i++) {
            menuKey(-3);                               // stops on the first page
        }
        assertEquals(0, Harness.get("pageIndex"));
        menuKey(-4);
        menuKey(-7);
        Harness.waitScene(2);
        // Leaving Help clears the page lines and resets the page index.
        assertNull(Harness.get("textLines"));
        assertEquals(0, Harness.get("pageIndex"));
    }

    @Test
    public void d_aboutScrollsAndBack() throws Exception {
        menuKey(-2);
        assertEquals(4, cursor());
        menuKey(-6);
        Harness.waitScene(10);
        String[] about = (String[]) Harness.get("textLines");
        // The first shown line must be a prefix of the first about text.
        assertTrue(about.length > 1 && ((String[]) Harness.get("aboutTexts"))[0].startsWith(about[0]));
        int before = (Integer) Harness.get("sceneFrame");
        Harness.frames(5);
        assertTrue((Integer) Harness.get("sceneFrame") > before);  // the scroll offset grows each frame
        menuKey(-7);
        Harness.waitScene(2);
    }

    @Test
    public void e_moreGamesHandsTheUrlToThePlatform() throws Exception {
        Vector<String> shown = new Vector<>();
        // Every emulator message is recorded; the test expects one containing aboutUrl while the
        // menu stays in scene 2.
        Message.addListener((level, title, text, e) -> shown.add(title + text));
        // Up twice from About at 4 reaches More games at 2.
        menuKey(-1);
        menuKey(-1);
        assertEquals(2, cursor());
        menuKey(-5);
        Harness.waitUntil("the URL request", () -> shown.toString().contains((String) Harness.get("aboutUrl")));
        assertEquals(2, Harness.get("curScene"));
    }

    @Test
    public void f_newGameStartsAndAsksBeforeDeletingASave() throws Exception {
        // Up from 2 skips Continue and reaches New game at 0; with no save it goes straight to
        // loading (3) and play (4).
        menuKey(-1);
        assertEquals(0, cursor());
        menuKey(-5);
        Harness.waitScene(3);                          // no save: straight to loading
        Harness.waitScene(4);
        // A save made in play and a return to the menu put the cursor on Continue; from New game
        // the left soft key then opens the delete question (26).
        Harness.invoke("saveGame");
        Harness.invoke("setState", 2);
        assertEquals(Boolean.TRUE, Harness.get("hasSaveData"));
        assertEquals(1, cursor());                     // the cursor starts on Continue
        menuKey(-1);
        menuKey(-6);
        Harness.waitScene(26);
        // The right soft key declines and the save stays; answering the question again with the
        // left soft key deletes it and starts loading.
        menuKey(-7);
        Harness.waitScene(2);
        assertEquals(Boolean.TRUE, Harness.get("hasSaveData"));
        menuKey(-1);
        menuKey(-6);
        Harness.waitScene(26);
        menuKey(-6);
        Harness.waitScene(3);
        assertEquals(Boolean.FALSE, Harness.get("hasSaveData"));
        assertFalse((Boolean) Harness.invoke("hasSavedGame"));
        Harness.waitScene(4);
    }

    @Test
    public void g_exitAsksThenEndsTheMidlet() throws Exception {
        // The menu is entered again with no save, so up from 0 wraps to Exit at 5; fire and the
        // left soft key both open the exit question (12), and the right soft key returns from it.
        Harness.invoke("setState", 2);
        menuKey(-1);
        assertEquals(5, cursor());
        menuKey(-5);
        Harness.waitScene(12);
        menuKey(-7);
        Harness.waitScene(2);
        menuKey(-6);
        Harness.waitScene(12);
        Harness.press(-6);                             // the MIDlet ends before a release could come
        // The MIDlet's destroyed field is read directly, and the game's running flag must then be
        // false.
        Harness.waitUntil("the MIDlet is destroyed", () -> (Boolean) Harness.get(Harness.midlet, "destroyed"));
        assertEquals(Boolean.FALSE, Harness.get("running"));
    }
}
