/*
 * Checks the paid-offer scene 99, its notices in scene 100, and the notice drawn while the pirated
 * flag is set, by pressing keys and counting pixel colours. The tests run in name order on one
 * game that a_ brings into play through GameMenuTest.toPlay. b_ turns on the SMS connection's paid
 * switch and c_ the flag, each turning it off again in finally. Paid units are read from
 * extraBytes, one byte per offer index. The connection's sent list shows whether a message went
 * out.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/** Issue 15: the offer scene 99 and its SMS payment step, the notices of scene 100, the cracked-copy notice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    /**
     * A value of 0 means nothing of that offer is paid.
     */
    static byte paid(int offer) {
        return ((byte[]) Harness.get("extraBytes"))[offer];
    }

    /** Light (white, antialiased) pixels between rows y0 and y1. */
    static int white(Image image, int y0, int y1) {
        // A pixel counts when red, green and blue all exceed 0xa0, which takes in the light edges
        // of antialiased text. The scan covers all 176 columns of rows y0 to y1 - 1.
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < 176; x++) {
                int c = Harness.rgb(image, x, y);
                n += (c >> 16) > 0xa0 && (c >> 8 & 255) > 0xa0 && (c & 255) > 0xa0 ? 1 : 0;
            }
        }
        return n;
    }

    /** The offer opens, its text and the paid / still-to-pay lines are drawn, confirm sends nothing paid, back leaves. */
    static void offerUnpaid(int offer, int back) throws Exception {
        Harness.waitScene(99);
        assertEquals(offer, Harness.get("actionCode"));
        Image frame = Harness.paint();
        // More than 50 light pixels in each band show that text is drawn there.
        assertTrue(white(frame, 0, 140) > 50);                  // the offer's description
        assertTrue(white(frame, 150, 220) > 50);                // paid / still to pay, captions
        short money = GameMenuTest.stats()[6];
        Harness.tap(-6);                                        // confirm: the payment step
        assertEquals(99, Harness.get("curScene"));
        // Confirm must keep the scene at 99, set no paid byte and take no money.
        assertEquals(0, paid(offer));
        assertEquals(money, GameMenuTest.stats()[6]);
        Harness.tap(-7);
        Harness.waitScene(back);
    }

    @Test
    public void a_everyOfferAnswersUnpaid() throws Exception {
        GameMenuTest.toPlay();
        // '*' opens offer 0 and '#' offer 1.
        Harness.tap('*');
        offerUnpaid(0, 4);
        Harness.tap('#');
        offerUnpaid(1, 4);
        short mp = GameMenuTest.stats()[2];
        // MP 5 is below the 10 a skill costs (see PlayTest.g_), so '0' opens offer 1 instead of
        // casting.
        GameMenuTest.stats()[2] = 5;
        Harness.tap('0');                                       // 0 with MP below 10
        offerUnpaid(1, 4);
        // MP is restored before the menu part of the test.
        GameMenuTest.stats()[2] = mp;
        Harness.tap(-6);
        Harness.waitScene(6);
        Harness.tap(-2);
        Harness.tap(-5);                                        // toolbar: buy money
        offerUnpaid(4, 6);
        Harness.tap(-2);
        Harness.tap(-2);
        Harness.tap(-5);                                        // toolbar: double experience
        offerUnpaid(5, 6);
        Harness.tap(-7);
        Harness.waitScene(4);
        // After every unpaid offer the bought flags stay off and no message was sent.
        assertEquals(Boolean.FALSE, Harness.get("altFlag1"));
        assertEquals(Boolean.FALSE, Harness.get("altFlag2"));
        assertEquals(Boolean.FALSE, Harness.get("debugMode"));
        assertTrue(Connection.sent.isEmpty());
    }

    @Test
    public void b_paidInTestOnlyThenAlreadyBought() throws Exception {
        Connection.paid = true;                                 // the test-only stand-in answers paid
        try {
            Harness.tap('*');
            Harness.waitScene(99);
            Harness.tap(-6);
            assertEquals(1, paid(0));                           // one unit of two
            assertEquals(1, Connection.sent.size());
            // The second confirm pays the second unit, so notice scene 100 opens and altFlag1 is
            // set.
            Harness.tap(-6);
            Harness.waitScene(100);
            assertEquals(Boolean.TRUE, Harness.get("altFlag1"));
            Harness.tap(-6);
            Harness.waitScene(4);

            // Clearing the flag in memory, then reloading settings, proves it was stored.
            Harness.set("altFlag1", false);
            Harness.invoke("loadSettings");                     // the flag comes back from the "fee" store
            assertEquals(Boolean.TRUE, Harness.get("altFlag1"));
            Harness.tap('*');
            // With altFlag1 set, '*' goes straight to the already-bought notice, dialogState 1. It
            // must show far fewer light pixels than the 176*220 = 38720 of a full screen.
            Harness.waitScene(100);                             // already bought
            assertEquals(1, Harness.get("dialogState"));
            assertTrue(white(Harness.paint(), 0, 220) < 20000);
            Harness.tap(-6);
            Harness.waitScene(4);
            // Closing the notice resets dialogState to -1.
            assertEquals(-1, Harness.get("dialogState"));

            short money = GameMenuTest.stats()[6];
            Harness.tap(-6);
            Harness.waitScene(6);
            Harness.tap(-2);
            Harness.tap(-5);                                    // buy money: 800 and a prize draw
            Harness.waitScene(99);
            // Two confirms pay both units of the money offer.
            Harness.tap(-6);
            Harness.tap(-6);
            Harness.waitScene(100);
            // Money rises by 800 and autoSave is switched on.
            assertEquals(money + 800, GameMenuTest.stats()[6]);
            assertEquals(Boolean.TRUE, Harness.get("autoSave"));
            Harness.tap(-2);
            Harness.tap(-6);                                    // draw a prize into the bag
            Object prize = Harness.get("pendingItem");
            assertNotNull(prize);
            Harness.tap(-6);
            Harness.waitScene(6);
            Harness.tap(-7);
            Harness.waitScene(4);
        } finally {
            // Reset so later tests see unpaid answers again.
            Connection.paid = false;
        }
    }

    @Test
    public void c_crackedCopyNotice() throws Exception {
        Harness.set("unnamed.XConnection.pirated", true);
        try {
            int tick = (Integer) Harness.get("sceneFrame");
            Image notice = Harness.paint();
            // The top-left pixel must be white.
            assertEquals(0xffffff, Harness.rgb(notice, 4, 4));
            int red = 0;
            for (int y = 60; y < 160; y++) {
                for (int x = 0; x < 176; x++) {
                    int c = Harness.rgb(notice, x, y);
                    // A pixel is red when red exceeds 0xc0 and green and blue stay below 0x60.
                    // More than 100 of them in rows 60 to 159 mark the notice.
                    red += (c >> 16) > 0xc0 && (c >> 8 & 255) < 0x60 && (c & 255) < 0x60 ? 1 : 0;
                }
            }
            assertTrue(red > 100);
            assertEquals(tick, Harness.get("sceneFrame"));           // the game does not run behind it
        } finally {
            Harness.set("unnamed.XConnection.pirated", false);
        }
    }
}
