/*
 * Static helpers share one switch, enabled, which gates every log line and decides whether a
 * failed check throws a RuntimeException or only prints its message.
 */
package game;

/**
 * Debug checks and counters; with enabled false a failed check is only printed.
 */
final class Diagnostics
{
    static boolean enabled = false;
    static int mode;
    static int activeActorCount;

    static void actorActivated()
    {
        activeActorCount++;
        if (enabled) {
            log(" ++ _active_actors_count " + activeActorCount);
        }
    }

    static void check(boolean cond, String msg)
    {
        // The message prints even with enabled false, so a failed check is never silent.
        if (!cond) {
            System.out.println(msg);
            if (enabled) {
                throw new RuntimeException(msg);
            }
        }
    }

    static void log(String s)
    {
        if (enabled) {
            System.out.println(s);
        }
    }
}
