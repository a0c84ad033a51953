/*
 * Runs the scripts, dialogs and cut-scenes of map 0's stations on one game, started once by play()
 * before the name-ordered tests. Other test classes share the static helpers. goTo teleports the
 * hero beside a role using its x from the actor records, and talk then presses the 5 key and waits
 * for play (scene 4) to be left. dialog and finish step through the dialog scene (5) until play
 * returns, and call reaches instance methods of game objects. Each test ends back in play so the
 * next one can start its own talk.
 */
package game;

import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 11: scripts, dialogs and cut-scenes run from map 0's stations (data.md). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /** Calls an instance method of the running game (MethodHandle: Method.invoke breaks after 15 calls). */
    static Object call(Object o, String name, Object... args) throws Exception {
        // Searches the runtime class first and then each superclass, taking the first declared
        // method with this name and parameter count. Overloads of equal arity are not told apart,
        // and which one comes first follows getDeclaredMethods, whose order Java does not specify.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    // setAccessible lets private and protected game methods be reached; the handle
                    // is bound to o, so only args are passed.
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m).bindTo(o);
                    // The call runs on the event thread and its result is returned; any Throwable
                    // from the target, errors included, is wrapped in a checked Exception.
                    return Harness.onEventThread(() -> {
                        try {
                            return h.invokeWithArguments(args);
                        } catch (Throwable t) {
                            throw new Exception(t);
                        }
                    });
                }
            }
        }
        // When no method matches, the test fails with the method name as the message.
        throw new AssertionError(name);
    }

    static int scene() {
        return (Integer) Harness.get("curScene");
    }

    /** Starts a new game (title: fire through the sound question and the menu). */
    static void play() throws Exception {
        Harness.start();
        // Taps the 5 key every 3 frames until the menu (scene 2) shows, stepping past whatever
        // screens come first; one more tap starts the game, and play (scene 4) must follow.
        while (scene() != 2) {
            Harness.tap(-5);
            Harness.frames(3);
        }
        Harness.tap(-5);
        Harness.waitScene(4);
    }

    /** The role's x in pixels from the map data. */
    static int roleX(int role) {
        short[] data = (short[]) Harness.get("actorRecords");
        // actorRecordStarts holds each role's offset into the flat actorRecords array and the x
        // sits 8 shorts in, so a role starting at 40 reads actorRecords[48].
        return data[((short[]) Harness.get("actorRecordStarts"))[role] + 8];
    }

    /** Puts the hero dx px from the role (as the same-map teleport does) and waits a few frames. */
    static void goTo(int role, int dx) throws Exception {
        // The teleport is only done once play (scene 4) is back, so it does not happen during a
        // running script.
        Harness.waitScene(4);
        Object p = Harness.get("player");
        // y 223 is the height the hero stands at on the ground in these tests; the camera is then
        // refocused and moved so the view goes with the hero.
        call(p, "setPosition", roleX(role) + dx, 223);
        call(p, "focusCamera");
        Harness.invoke("moveCamera", false);
        Harness.frames(3);
    }

    /** Talks to the role (5 key while near) and waits until its script has started. */
    static void talk(int role) throws Exception {
        // Standing 24 px to the left puts the hero near enough for the talk key.
        goTo(role, -24);
        Harness.tap(-5);
        // Any scene other than play counts as the script having started, whether that is a dialog,
        // a pan or a fade.
        Harness.waitUntil("a script runs", () -> scene() != 4);
    }

    /** Waits for the next dialog box (scene 5). */
    static void dialog() throws Exception {
        Harness.waitScene(5);
        // One frame past the switch into scene 5 comes before any dialog field or pixel is read.
        Harness.frames(1);
    }

    /** Confirms dialog boxes until play (scene 4) is back. */
    static void finish() throws Exception {
        Harness.waitUntil("back in play", () -> {
            try {
                // Taps only while a dialog is up, so scripts that pan or fade between boxes are
                // waited through, not tapped past.
                if (scene() == 5) {
                    Harness.tap(-5);
                }
                return scene() == 4;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    static short[] stats(Object actor) {
        return (short[]) Harness.get(actor, "stats");
    }

    @BeforeClass
    public static void startGame() throws Exception {
        play();
    }

    @Test
    public void a_talkShowsPortraitTextAndPages() throws Exception {
        // Station 4's first box must be dialog 0; its portrait is checked at r[1] + r[3] / 2, r[2]
        // + r[4] / 2 of rect 1.
        talk(4);
        dialog();
        assertEquals(0, ((Short) Harness.get("dialogId")).intValue());
        Image box = Harness.paint();
        int[] r = ((int[][]) Harness.get("dialogBoxes"))[1];
        // NPC portrait (PUBLIC animation 1, green) centred in box rect 1
        assertEquals(0x30C030, Harness.rgb(box, r[1] + r[3] / 2, r[2] + r[4] / 2));
        Harness.tap(-5);
        // box 1 with the hero portrait pages on by itself
        Harness.waitUntil("box 1", () -> ((Short) Harness.get("dialogId")) == 1 && scene() == 5);
        Harness.waitScene(4);
    }

    @Test
    public void b_choiceDrivesCondition3() throws Exception {
        talk(5);
        dialog();
        assertEquals(2, ((Short) Harness.get("dialogId")).intValue());
        // Dialog 2 offers three options; the taps that follow move the cursor, and dialogChoice is
        // read after each one.
        assertEquals(3, Harness.get("dialogOptionCount"));
        Harness.tap(-2);
        assertEquals(2, Harness.get("dialogChoice"));
        Harness.tap(-2);
        assertEquals("down wraps to option 1", 1, Harness.get("dialogChoice"));
        Harness.tap(-1);
        // The choice confirmed here is the one whose automatic answer reads "You picked two." and
        // sets task 2.
        Harness.tap(-5);
        // the automatic entry with condition 3 on text "2" answers and sets task 2 = 2
        dialog();
        assertEquals("You picked two.", Harness.get("dialogString"));
        finish();
        assertEquals(2, ((short[]) Harness.get("taskValues"))[2]);
        assertEquals("the choice is consumed", -1, Harness.get("dialogChoice"));
    }

    @Test
    public void c_nearAndLeftTriggersSetVariables() throws Exception {
        // goTo alone is enough here, because the NEAR entry fires without a key, unlike talk.
        goTo(6, -24);
        // NEAR runs without a key: narration box 3, task 1 = 1, system 10 = 5, system 11 += 1
        dialog();
        assertEquals(3, ((Short) Harness.get("dialogId")).intValue());
        assertEquals(0x75F2DC, Harness.get("textColor"));
        finish();
        assertEquals(1, ((short[]) Harness.get("taskValues"))[1]);
        short[] sys = (short[]) Harness.get("systemVars");
        assertEquals(5, sys[10]);
        assertEquals(1, sys[11]);
        // Still being in play 10 frames later shows that staying near does not start the entry
        // again.
        Harness.frames(10);
        assertEquals("the NEAR entry runs once", 4, scene());
        // Moving to 100 px left of role 6 takes the hero away from it, which runs its LEFT entry.
        goTo(6, -100);
        dialog();
        assertEquals("You left the post.", Harness.get("dialogString"));
        finish();
    }

    @Test
    public void d_conditionsOnPropertiesStateKeyAndSystem() throws Exception {
        talk(16);
        dialog();
        // The whole text is used as the failure message, so a mismatch shows what the script
        // displayed instead.
        assertTrue((String) Harness.get("dialogString"), ((String) Harness.get("dialogString")).startsWith("All conditions hold"));
        finish();
    }

    @Test
    public void e_roleConductsMoveActGivePropertyAndMark() throws Exception {
        Object hero = Harness.get("player");
        // Money is stats slot 6; it is read before the talk so the +100 gift can be checked.
        int money = stats(hero)[6];
        talk(7);
        // actorSlots maps the role id to its index in actors, which gives the live object for role
        // 7.
        Object role = ((Object[]) Harness.get("actors"))[((short[]) Harness.get("actorSlots"))[7]];
        // posX is fixed point with 8 fraction bits, so >> 8 gives pixels; for example, posX 0x1A80
        // is 26 px.
        int x0 = (Integer) Harness.get(role, "posX") >> 8;
        Harness.frames(12);
        assertTrue("the role walks right", ((Integer) Harness.get(role, "posX") >> 8) > x0);
        Harness.waitUntil("action 1 is queued", () -> ((java.util.Vector) Harness.get("roleActionQueue")).size() > 0);
        Harness.waitUntil("and played after its delay of a frame", () -> (Integer) Harness.get(role, "animId") == 1);
        dialog();
        assertEquals("property 6 (money) +100", money + 100, stats(hero)[6]);
        assertEquals("walked back", x0, (Integer) Harness.get(role, "posX") >> 8);
        finish();
    }

    @Test
    public void f_tilesCreatedAndDeleted() throws Exception {
        // This is two tiles right of role 8's tile; with a role x of 130 it is 130 / 16 + 2 = 10,
        // and row 13 is where the script puts the tile.
        int tx = roleX(8) / 16 + 2;
        talk(8);
        dialog();
        assertEquals(10, Harness.invoke("TileMap.tileAt", tx, 13));
        finish();
        // Talking to the same station a second time clears the tile back to 0.
        talk(8);
        dialog();
        assertEquals(0, Harness.invoke("TileMap.tileAt", tx, 13));
        finish();
    }

    @Test
    public void g_cameraPansAndFollows() throws Exception {
        // viewX before the talk is the baseline: the pan must carry it more than 100 px to the
        // right.
        int view = (Integer) Harness.get("viewX");
        talk(9);
        Harness.waitScene(15);
        Harness.waitUntil("the camera pans right", () -> (Integer) Harness.get("viewX") > view + 100);
        dialog();
        assertNull("follows the hero again", Harness.get("activeActor"));
        finish();
    }

    @Test
    public void h_screenControls() throws Exception {
        talk(10);
        // The fade is scene 13 with scriptPause above 0; reading it as a Number accepts whatever
        // integer type the field has.
        Harness.waitUntil("a fade", () -> scene() == 13 && ((Number) Harness.get("scriptPause")).intValue() > 0);
        dialog();
        Harness.waitUntil("the letterbox opens again", () -> (Integer) Harness.get("curtainMode") == 3);
        finish();
    }

    @Test
    public void i_addAndRemoveRole() throws Exception {
        talk(14);
        // actorSlots[15] is 0 or more while role 15 is on the map, and it must be -1 again once
        // the dialog shows.
        Harness.waitUntil("role 15 shown", () -> ((short[]) Harness.get("actorSlots"))[15] >= 0);
        dialog();
        assertEquals(-1, ((short[]) Harness.get("actorSlots"))[15]);
        finish();
    }

    @Test
    public void j_cutSceneGroupPlaysWithTheCameraOnItsLeader() throws Exception {
        talk(11);
        dialog();
        Harness.tap(-5);
        Harness.waitScene(14);
        Harness.frames(5);
        Object leader = Harness.get("groupActor");
        // The group leader is role 12, and camX must equal its pixel x, using the same >> 8 as
        // posX.
        assertEquals(12, Harness.get(leader, "actorId"));
        assertEquals((Integer) Harness.get(leader, "posX") >> 8, Harness.get("camX"));
        // the group ends after its 60 frames and the script goes on with its next dialog
        dialog();
        assertEquals("That was cut-scene group 0.", Harness.get("dialogString"));
        assertEquals(-1, Harness.get("curGroup"));
        finish();
    }
}
