/*
 * Checks that music and effects follow the sound setting, and that hiding or exiting the app stops
 * them. playing reads AudioPlayer's current track and asserts that it is started, and track reads
 * a fixed player by index. notify calls the Canvas's protected hideNotify or showNotify on the
 * event thread. The tests run in name order from a fresh start through the title and share that
 * game.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 17: music follows the sound setting, stops on hide and exit; play pauses when hidden. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    /** The track AudioPlayer plays now, or null. */
    static Player playing() {
        Player player = (Player) Harness.get("AudioPlayer.current");
        if (player != null) {
            // A current track that is not STARTED fails here, so every playing() check also checks
            // the player's state.
            assertEquals(Player.STARTED, player.getState());
        }
        return player;
    }

    static Player track(int n) {
        return ((Player[]) Harness.get("AudioPlayer.players"))[n];
    }

    static void notify(String name) throws Exception {
        // Looks the method up on Canvas itself with no parameter types; setAccessible opens the
        // protected method.
        Method method = Canvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        Harness.onEventThread(() -> method.invoke(Harness.canvas));
    }

    @Test
    public void a_musicPlaysInMenuAndPlayWithSoundOn() throws Exception {
        Harness.start();
        Harness.waitScene(1);
        // The sound question (scene 1) plays nothing before it is answered.
        assertNull(playing());
        Harness.tap(-6);                               // sound: yes
        Harness.tap(-5);
        Harness.waitScene(2);
        Player music = playing();
        assertSame(track(0), music);
        Harness.tap(-2);
        Harness.tap(-2);
        // Two downs and 5 open Help (scene 9), and leaving it must keep the same Player running.
        Harness.tap(-5);                               // Help and back leave the music running
        Harness.waitScene(9);
        Harness.tap(-7);
        Harness.waitScene(2);
        assertSame(music, playing());
        Harness.tap(-1);
        Harness.tap(-1);
        Harness.tap(-5);
        Harness.waitScene(3);
        assertNull(playing());                         // loading is silent
        Harness.waitScene(4);
        assertSame(music, playing());
    }

    @Test
    public void b_zeroKeyTogglesMusicInTheMenus() throws Exception {
        // Thirty frames let the opening wipe end, so the -6 tap opens the toolbar (scene 6).
        Harness.frames(30);                            // the map's opening wipe ends
        Harness.tap(-6);
        Harness.waitScene(6);
        Harness.tap('0');
        assertEquals(Boolean.FALSE, Harness.get("soundOn"));
        assertNull(playing());
        // Turning sound off in the toolbar must still hold when play resumes.
        Harness.tap(-7);                               // back to play: stays silent
        Harness.waitScene(4);
        assertNull(playing());
        Harness.tap(-7);
        Harness.waitScene(24);
        // In the bag menu (scene 24) each 0 tap flips soundOn, stopping or restarting track 0.
        Harness.tap('0');
        assertEquals(Boolean.TRUE, Harness.get("soundOn"));
        assertSame(track(0), playing());
        Harness.tap('0');
        assertNull(playing());
        Harness.tap('0');
        assertSame(track(0), playing());
    }

    @Test
    public void c_effectsFollowTheSetting() throws Exception {
        Harness.set("soundOn", false);
        Harness.invoke("playSound", 7);
        // With sound off, playSound must not make track 7 the current track.
        assertNotSame(track(7), Harness.get("AudioPlayer.current"));
        Harness.set("soundOn", true);
        Harness.invoke("playSound", 7);
        assertSame(track(7), playing());
    }

    @Test
    public void d_hidingStopsTheMusicAndPausesPlay() throws Exception {
        Harness.invoke("setState", 4);
        Harness.waitScene(4);
        assertSame(track(0), playing());
        // Hiding during play must stop the current track.
        notify("hideNotify");
        assertNull(playing());
        assertEquals(6, Harness.get("curScene"));      // play pauses into the toolbar menu
        notify("showNotify");
        assertNull(playing());                         // the music comes back with play
        Harness.tap(-7);
        Harness.waitScene(4);
        assertSame(track(0), playing());

        // Back in the menu (state 2), hiding must still stop the music.
        Harness.invoke("setState", 2);
        notify("hideNotify");
        assertNull(playing());
        notify("showNotify");
        assertSame(track(0), playing());               // the menu restarts it on show
    }

    @Test
    public void e_exitStopsTheMusic() throws Exception {
        // State 12 is entered with music running; pressing -6 there destroys the MIDlet, which
        // must leave no current track.
        Harness.invoke("setState", 12);
        assertNotNull(playing());
        Harness.press(-6);
        Harness.waitUntil("the MIDlet is destroyed", () -> (Boolean) Harness.get(Harness.midlet, "destroyed"));
        assertNull(Harness.get("AudioPlayer.current"));
    }
}
