/*
 * Drives the enemy roles of map 0 one at a time against the hero and checks that each acts, hurts
 * him, dies, pays its reward and then drops money, disappears or comes back. The game is started
 * once for the class, so every test continues the same running game: the hero's hit points and
 * money carry from one test to the next, and the name order a0, a, b … g decides which enemies
 * were already met. defeat and shotHitsTheHero are waits used by more than one test, and they poll
 * the game's fields rather than counting frames.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 9, the enemies and shots of map 0's actor section (roles 37..46): they act, hurt the hero, die and drop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest {
    static short[] hero() {
        return Roles.heroStats();
    }

    @BeforeClass
    public static void play() throws Exception {
        Roles.start();
    }

    /** Ends the enemy's hit points (as the hero's last hit does) and waits for its reward: exp and money. */
    static void defeat(Object enemy, int money) throws Exception {
        // The clone fixes the values from before the kill, so later changes to the array hero()
        // returns cannot move the baseline.
        short[] before = hero().clone();
        Roles.stats(enemy)[0] = 0;
        // A change in either entry 14 or entry 16 is enough.
        Harness.waitUntil("exp is given", () -> hero()[14] != before[14] || hero()[16] != before[16]);
        // Uses >= rather than ==, so money gained elsewhere in the same frames does not fail the
        // wait: with 50 before and a reward of 20 it passes at 70 or more.
        Harness.waitUntil("its money is paid", () -> hero()[6] >= before[6] + money);
    }

    /** Waits for the enemy's shot (a RegionEnterTrigger copy) to fly 8 px at the hero, then for it to hurt him. */
    static void shotHitsTheHero() throws Exception {
        // The shot's displacement times the sign of the hero's side of its start is the distance
        // flown toward him: start 100, hero at 40 (sign -1), shot at 92 gives (92 - 100) * -1 = 8,
        // which is enough; if the hero stands exactly at the start the sign is 0 and the wait can
        // only time out.
        Harness.waitUntil("a shot flies at the hero (state 0)", () -> {
            Object shot = Roles.first("RegionEnterTrigger");
            // startX is read only when a shot exists; otherwise the 0 is discarded by the null
            // check below.
            int x0 = shot == null ? 0 : Roles.px(shot, "startX");
            return shot != null && Roles.state(shot) == 0
                    && (Roles.px(shot, "posX") - x0) * Integer.signum(Roles.px(Roles.hero(), "posX") - x0) >= 8;
        });
        // Read once the shot is in flight, so only damage from then on ends the next wait.
        int hp = hero()[0];
        Harness.waitUntil("it hurts the hero", () -> hero()[0] < hp);
    }

    @Test
    public void e_mainScreenWalksAtTheHeroHurtsItDiesAndComesBack() throws Exception {
        Object e = Roles.meet(42, -32);
        int hp = hero()[0], x0 = Roles.px(e, "posX");
        // The wait needs posX to fall more than 8 below x0, that is, movement to the left.
        Harness.waitUntil("it walks at the hero", () -> Roles.px(e, "posX") < x0 - 8);
        Harness.waitUntil("touching hurts", () -> hero()[0] < hp);
        int money = hero()[6];
        defeat(e, 20);
        // Either a MoneyDrop role remains or the money rose by 70 or more since before defeat,
        // which is 50 beyond the 20 reward.
        assertTrue("a money drop is left", Roles.count("MoneyDrop") > 0 || hero()[6] >= money + 70);
        // x0 is the position where the enemy was first met, so it must return there exactly and
        // with 30 hit points.
        Harness.waitUntil("it starts again at its place, healed", () -> Roles.px(e, "posX") == x0 && Roles.stats(e)[0] == 30);
    }

    @Test
    public void d_chaserEnemyTurnsChasesHurtsTakesHitsAndDies() throws Exception {
        Object e = Roles.meet(43, 80);       // behind it: it turns round
        Roles.call(Roles.hero(), "setDirection", -1);
        int hp = hero()[0], x0 = Roles.px(e, "posX");
        Harness.waitUntil("it faces the hero", () -> (Integer) Harness.get(e, "direction") > 0);
        Harness.waitUntil("it chases", () -> Roles.px(e, "posX") > x0 + 8);
        Harness.waitUntil("it hurts the hero", () -> hero()[0] < hp);
        // The tap sits inside the polled condition, so every poll strikes once more until the hit
        // points fall below 30; tap throws a checked exception, which a BooleanSupplier cannot,
        // hence the wrap.
        Harness.waitUntil("the hero's strikes (5) hurt it", () -> {
            try {
                Harness.tap('5');
            } catch (Exception x) {
                throw new AssertionError(x);
            }
            return Roles.stats(e)[0] < 30;
        });
        // Counted before the kill so the final check needs a new drop, not one left from an
        // earlier test.
        int drops = Roles.count("MoneyDrop");
        defeat(e, 15);
        Harness.waitUntil("it is gone", () -> Roles.role(43) == null);
        assertTrue("a money drop is left", Roles.count("MoneyDrop") > drops);
    }

    @Test
    public void c_eliteEnemyShootsAndDies() throws Exception {
        Object e = Roles.meet(44, -64);
        // Moves the hero 64 px ahead of the enemy along its facing, at y 223: posX 500 with
        // direction -1 puts him at 436.
        Roles.place(Roles.px(e, "posX") + 64 * (Integer) Harness.get(e, "direction"), 223);
        shotHitsTheHero();
        defeat(e, 30);
        Harness.waitUntil("it is gone", () -> Roles.role(44) == null);
    }

    @Test
    public void a_enemyShooterShootsAndRespawnsAfterDeath() throws Exception {
        Object e = Roles.meet(45, 64);         // in front of it
        shotHitsTheHero();
        defeat(e, 10);
        // After the reward it must reach state 4, with status bit 8 clear and its hit points back
        // at 20.
        Harness.waitUntil("it waits hidden before coming back", () -> Roles.state(e) == 4);
        assertEquals(0, (Integer) Harness.get(e, "status") & 8);
        assertEquals(20, Roles.stats(e)[0]);
    }

    @Test
    public void b_bossAiAttacksInRangeAndDies() throws Exception {
        Object e = Roles.meet(46, -40);
        int hp = hero()[0];
        Harness.waitUntil("it attacks in range", () -> Roles.state(e) == 2);
        Harness.waitUntil("it hurts the hero", () -> hero()[0] < hp);
        defeat(e, 100);
        Harness.waitUntil("it is gone", () -> Roles.role(46) == null);
    }

    @Test
    public void f_shooterEnemyTrapStrikesInPeriods() throws Exception {
        Object e = Roles.meet(41, 0);
        int hp = hero()[0];
        Harness.waitUntil("the trap strikes", () -> Roles.state(e) == 2);
        Harness.waitUntil("it hurts the hero standing on it", () -> hero()[0] < hp);
        Harness.waitUntil("it rests again", () -> Roles.state(e) == 0);
        assertEquals("strikes per period, its own record (16401)", 2, ((int[]) Harness.get(e, "params"))[2]);
    }

    @Test
    public void g_enemyShotsBurstOnTheHero() throws Exception {
        // Meets role 39 and then 38, each at offset 6, and waits for each shot to burst and leave.
        for (int id = 39; id >= 38; id--) {
            Object shot = Roles.meet(id, 6);
            Harness.waitUntil("it bursts (animation 1)", () -> Roles.anim(shot) == 1);
            // Gone means the role slot for its actor id no longer holds this object, whether the
            // slot is empty or holds another.
            Harness.waitUntil("then it is gone", () -> Roles.role(Roles.actorId(shot)) != shot);
        }
    }

    @Test
    public void a0_skillShotFliesAndHitsAnEnemy() throws Exception {
        Object shot = Roles.meet(37, -80);
        // Passes either when role 37 has been removed or when the shot is more than 16 px past
        // Roles.record(37, 8).
        Harness.waitUntil("it flies forward", () -> Roles.role(37) == null || Roles.px(shot, "posX") > Roles.record(37, 8) + 16);
        Object e = Roles.meet(42, -100);
        Roles.call(Roles.hero(), "setDirection", 1);
        int hp = Roles.stats(e)[0];
        // Stat 2 is set to 100 before '0' is pressed; the wait then needs the enemy's hit points
        // to drop below the value read just before.
        Roles.heroStats()[2] = 100;
        Harness.tap('0');
        Harness.waitUntil("the hero's skill shot (stats[9]) hits the enemy", () -> Roles.stats(e)[0] < hp);
    }
}
