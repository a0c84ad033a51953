package game;

import java.io.InputStream;

import javax.microedition.media.Manager;

/**
 * Music and sound effects through MMAPI, one track at a time: track N is /bin/soundN.mid. Nothing
 * plays while GameState.soundOn is false.
 */
public final class AudioPlayer
{
    private static javax.microedition.media.Player[] players = new javax.microedition.media.Player[8];
    private static javax.microedition.media.Player current;

    /**
     * Made on the sound prompt; prepares the music so that it starts without delay.
     */
    public AudioPlayer()
    {
        prepare(0);
    }

    private static javax.microedition.media.Player prepare(int track)
    {
        if (players[track] == null) {
            try {
                InputStream in = "".getClass().getResourceAsStream("/bin/sound" + track + ".mid");
                if (in != null) {
                    players[track] = Manager.createPlayer(in, "audio/midi");
                    players[track].prefetch();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                players[track] = null;
            }
        }
        return players[track];
    }

    /**
     * Track 0 is the music and loops; other tracks play once.
     */
    public static void play(int track)
    {
        play(track, track == 0 ? -1 : 1);
    }

    /**
     * Stops what plays and plays track loops times, -1 for ever.
     */
    public static void play(int track, int loops)
    {
        if (!GameState.soundOn) {
            return;
        }
        // Looping music that already plays goes on, so re-entering a scene does not restart it.
        if (loops < 0 && current != null && current == players[track]) {
            return;
        }
        stop();
        javax.microedition.media.Player player;
        if ((player = prepare(track)) == null) {
            return;
        }
        try {
            player.setLoopCount(loops);
            player.setMediaTime(0);
            player.start();
            current = player;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void stop()
    {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            current = null;
        }
    }
}
