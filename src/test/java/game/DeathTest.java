package game;

import static org.junit.Assert.*;
import static game.PlayTest.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 10: the hero's death, the revive offer answered unpaid, the continue prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {

    @Test
    public void a_deathOpensReviveOfferWhichBackRefuses() throws Exception {
        newGame();
        Harness.waitScene(4);
        place(261, 223);                            // the spike trap
        ((java.util.Vector<?>) Harness.get("Player.stockList")).removeAllElements();   // no potion to save it
        stats()[0] = 1;
        Harness.waitUntil("the hero dies", () -> state() == 11);
        Harness.waitScene(99);
        assertEquals(2, Harness.get("actionCode"));
        Harness.tap(-6);                            // confirm: unpaid, nothing granted
        Harness.frames(3);
        assertEquals(99, Harness.get("curScene"));
        assertEquals(0, stats()[0]);
        short money = stats()[6];
        Harness.tap(-7);                            // back: money halved, game saved, main menu
        Harness.waitScene(2);
        assertEquals(money / 2, stats()[6]);
        assertTrue("the game is saved", (Boolean) Harness.invoke("loadRecord", "gameek", 1));
    }

    @Test
    public void b_continuePromptReloadsTheSavedGame() throws Exception {
        Harness.frames(3);
        assertEquals("a save exists: the cursor starts on continue", 1, Harness.get("menuCursor"));
        Harness.tap(-5);
        Harness.waitScene(4);
        place(97, 223);
        talk();                                     // station x=99: conduct 14 -> scene 8
        assertEquals(8, Harness.get("curScene"));
        stats()[6] = 7;
        Harness.tap(-6);                            // confirm: the saved game is loaded into play
        Harness.waitScene(4);
        assertNotEquals(7, stats()[6]);
        place(97, 223);
        talk();
        assertEquals(8, Harness.get("curScene"));
        Harness.tap(-7);                            // back: main menu
        Harness.waitScene(2);
        Harness.paint();                            // the menu still has its sprites to draw
    }
}
