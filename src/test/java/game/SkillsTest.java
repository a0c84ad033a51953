/*
 * Starts a new game and checks the teacher's skills against the hero, using PlayTest's helpers to
 * place the hero, talk and read stats. The first test talks to the teacher and opens the bag
 * (scene 24) on the skills tab, then reads its list and a painted panel. Later tests press single
 * keys and watch the hero's state and animation ids. The last one raises the level until the third
 * skill counts as learnt. The tests run in name order on the same game, each starting from play.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 27: the skill teacher next to the start fills the slots stats[17..19]; the skills tab and the moves they unlock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsTest {
    static int anim() {
        return (Integer) Harness.get(PlayTest.hero(), "animId");
    }

    static int feet() {
        return PlayTest.px(PlayTest.hero(), "posY");
    }

    @Test
    public void a_teacherFillsTheSlotsAndTheTabShowsLearntAndNotLearnt() throws Exception {
        PlayTest.newGame();
        Harness.waitScene(4);
        PlayTest.place(3, 223);
        assertEquals(-1, PlayTest.stats()[19]);
        PlayTest.talk();                                    // the teacher at tile 2
        // Waits for counters[2] to run down before the -7 tap, so that the tap is taken.
        Harness.waitUntil("the menu key is read", () -> ((int[]) Harness.get("counters"))[2] <= 0);
        Harness.tap(-7);
        Harness.waitScene(24);
        Harness.tap(-1);                                    // the skills tab
        Harness.tap(-6);
        String[][] skills = (String[][]) Harness.get("GameMenu.skillList");
        Image panel = Harness.paint();                      // the selected skill's state, dark red, under its text
        // The panel is painted while the menu is open, and its pixels are counted after the menus
        // close.
        Harness.tap(-7);
        Harness.tap(-7);
        Harness.waitScene(4);
        int red = 0;
        for (int y = 160; y < 200; y++) {
            for (int x = 10; x < 166; x++) {
                int c = Harness.rgb(panel, x, y);
                // Counts dark red pixels in rows 160..199, where red beats blue by more than 0x30
                // yet stays under 0xA0. For example, 0x801020 counts (0x80 > 0x20 + 0x30) but
                // 0xFF2020 does not.
                red += (c >> 16) > (c & 255) + 0x30 && (c >> 16) < 0xa0 ? 1 : 0;
            }
        }
        assertEquals(3, skills.length);
        assertEquals("已掌握", skills[0][1]);               // Air step, level 1
        assertEquals("未学会", skills[2][1]);               // Flight, level 3
        assertTrue("state drawn: " + red, red > 20);
    }

    @Test
    public void b_airMovesUpForwardBack() throws Exception {
        // Pairs each key pressed in mid-air with the animation it must start; every round starts
        // from the same spot.
        int[] keys = {-1, '3', '1'};
        int[] moves = {17, 18, 18};
        for (int i = 0; i < 3; i++) {
            PlayTest.place(5, 223);
            Harness.tap(-1);
            // feet under 210 means the hero has risen above the ground line at 223 before the
            // second key.
            Harness.waitUntil("rising", () -> feet() < 210);
            Harness.tap(keys[i]);
            assertEquals(moves[i], anim());
            // velY below 0 shows that the air move lifts the hero again.
            assertTrue("leaps again", (Integer) Harness.get(PlayTest.hero(), "velY") < 0);
            // Either state 7 or state 0 counts as landed.
            Harness.waitUntil("landed", () -> PlayTest.state() == 7 || PlayTest.state() == 0);
        }
    }

    @Test
    public void c_secondAttackFromACrouch() throws Exception {
        PlayTest.place(271, 223);
        Harness.tap(-4);                                    // face right, the chaser (role 43) in front
        Harness.waitUntil("idle", () -> PlayTest.state() == 0);
        Object chaser = PlayTest.role(43);
        short hp = ((short[]) Harness.get(chaser, "stats"))[0];
        Harness.tap(-2);
        // Checked on each poll: while the crouch (20) shows, forward is tapped again until the
        // second attack (25) starts.
        Harness.waitUntil("the second attack", () -> {      // crouched (20), forward: 25 (not while the chaser's hit stuns)
            try {
                if (anim() == 20) {
                    Harness.tap(-4);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return anim() == 25;
        });
        // The hit must lower the chaser's stats[0] below the value read before the attack.
        Harness.waitUntil("the chaser is hit", () -> ((short[]) Harness.get(chaser, "stats"))[0] < hp);
        Harness.waitUntil("crouched again", () -> anim() == 20);
        Harness.tap(-1);                                    // stand up
    }

    @Test
    public void d_flightDrainsMpUntilItEnds() throws Exception {
        PlayTest.place(5, 223);
        short[] st = PlayTest.stats();
        // MP is stats[2] and its maximum is stats[3].
        st[2] = 0;
        Harness.tap('9');                                   // no MP: no flight, and no MP below 0
        assertEquals(0, PlayTest.state());
        assertEquals(223, feet());
        assertEquals(0, st[2]);
        st[2] = st[3];
        Harness.tap('9');
        // Full MP lets flight start (state 49); holding up keeps the hero rising until the MP is
        // spent.
        assertEquals(49, PlayTest.state());
        Harness.press(-1);
        Harness.waitUntil("the MP is spent", () -> PlayTest.state() != 49);
        Harness.release(-1);
        // Feet above 160 show that the flight lifted the hero, and the MP must end at exactly 0.
        assertTrue("flew up: " + feet(), feet() < 160);
        assertEquals(0, st[2]);
        Harness.waitUntil("back on the ground", () -> feet() == 223 && PlayTest.state() == 0);
    }

    @Test
    public void e_defend() throws Exception {
        PlayTest.place(5, 223);
        Harness.tap('7');
        assertEquals(48, PlayTest.state());
        assertEquals(32, anim());
        Harness.waitUntil("done", () -> PlayTest.state() == 0);
    }

    @Test
    public void f_levelUpUnlocksASkill() throws Exception {
        short[] st = PlayTest.stats();
        // Each pass sets stats[14] to stats[7] and calls addExp(0), repeating until the level,
        // stats[16], reaches 3.
        while (st[16] < 3) {                                // Flight, level 3
            st[14] = st[7];
            Roles.call(PlayTest.hero(), "addExp", 0);
        }
        // The list is rebuilt explicitly, because the level changed outside the menu.
        Harness.invoke("GameMenu.refreshSkillList");
        assertEquals("已掌握", ((String[][]) Harness.get("GameMenu.skillList"))[2][1]);
    }
}
