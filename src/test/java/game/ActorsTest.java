/*
 * Drives a running game through the Roles and Harness helpers; one game started before all cases
 * is shared, so each case sees the state earlier ones left, such as soundOn set in case e.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 9, the props, prompt and door of map 0's actor section (roles 28..30, 40, 47, 48). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorsTest {
    /**
     * Starts the game once for the class; with NAME_ASCENDING the a_ to f_ prefixes fix the run
     * order.
     */
    @BeforeClass
    public static void play() throws Exception {
        Roles.start();
    }

    @Test
    public void a_introScenePlaysAnimationOneOnceThenTwo() throws Exception {
        Object a = Roles.meet(28, -60);
        Harness.waitUntil("animation 2 follows 1", () -> Roles.anim(a) == 2);
    }

    @Test
    public void b_timedTriggerShowsOnlyWhileTheHeroTouchesIt() throws Exception {
        Object a = Roles.meet(29, -60);
        Harness.frames(3);
        // A clear bit 8 of status is what this case counts as hidden; touching the role sets it,
        // and stepping 40 px left clears it again.
        assertEquals("hidden", 0, (Integer) Harness.get(a, "status") & 8);
        Roles.place(Roles.px(a, "posX"), 223);
        Harness.waitUntil("shown while touched", () -> ((Integer) Harness.get(a, "status") & 8) != 0);
        Roles.place(Roles.px(a, "posX") - 40, 223);
        Harness.waitUntil("hidden again", () -> ((Integer) Harness.get(a, "status") & 8) == 0);
    }

    @Test
    public void c_itemPickupPausesTheHeroUntilItsKey() throws Exception {
        Object a = Roles.meet(30, -60);
        Roles.place(Roles.px(a, "posX"), 223);
        Harness.waitUntil("the prompt pauses the hero", () -> (Boolean) Harness.get("Player.paused") && Roles.state(a) == 1);
        // Ten frames without a key show that the pause lasts until '5' is tapped.
        Harness.frames(10);
        assertTrue("still waiting for 5", (Boolean) Harness.get("Player.paused"));
        Harness.tap('5');
        Harness.waitUntil("5 goes on", () -> !(Boolean) Harness.get("Player.paused"));
        Harness.waitUntil("the prompt closes", () -> Roles.role(30) == null);
    }

    @Test
    public void d_genericActorRunsItsScript() throws Exception {
        Roles.meet(40, -24);
        Roles.call(Roles.hero(), "setDirection", 1);
        Harness.tap('5');
        Harness.waitScene(5);
        assertTrue(String.valueOf(Harness.get("dialogString")).contains("generic actor"));
        // Each poll taps '5' to advance the dialog and passes once curScene is back to 4; a failed
        // tap is rethrown as an AssertionError.
        Harness.waitUntil("the dialog ends", () -> {
            try {
                Harness.tap('5');
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return (Integer) Harness.get("curScene") == 4;
        });
    }

    @Test
    public void e_timedTriggerPlaysItsSoundWhenSoundIsOn() throws Exception {
        Harness.set("soundOn", true);
        Roles.place(Roles.record(48, 8) - 60, 223);
        Harness.waitUntil("it has played and gone", () -> (Roles.record(48, 2) & 2) != 0);
        // With soundOn set, track 7 must have been prepared into players and made the current
        // player.
        Object[] tracks = (Object[]) Harness.get("AudioPlayer.players");
        assertNotNull("sound 7 was made", tracks[7]);
        assertSame(tracks[7], Harness.get("AudioPlayer.current"));
    }

    @Test
    public void f_idleEnemyDoorLeadsIntoTheNextScene() throws Exception {
        Roles.meet(47, -60);
        Roles.place(Roles.record(47, 8), 223);
        // nextMode is read when this line runs and taken as the scene the door leads into.
        Harness.waitScene((Integer) Harness.get("nextMode"));
        assertEquals(1, Roles.anim(Roles.role(47)));
    }
}
