package game;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

/**
 * Issue 9 tests: meets the roles of map 0's actor section (data.md: x = 181..303) in a running game.
 * Methods are called through method handles: Method.invoke, after 15 calls, makes an accessor class
 * that MicroEmulator's MIDlet class loader cannot load.
 */
final class Roles {
    private Roles() {
    }

    /** A new game from the title (sound prompt, first menu item), in play on map 0. */
    static void start() throws Exception {
        PlayTest.newGame();
        Harness.waitScene(4);
    }

    static Object hero() {
        return Harness.get("player");
    }

    static short[] heroStats() {
        return stats(hero());
    }

    /** The running actor of role id on this map, or null when it is not active. */
    static Object role(int id) {
        short slot = ((short[]) Harness.get("actorSlots"))[id];
        return slot < 0 ? null : ((Object[]) Harness.get("actors"))[slot];
    }

    /** Sets an instance field of the running game on its event thread. */
    static void put(Object target, String name, Object value) throws Exception {
        Harness.onEventThread(() -> {
            for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    f.set(target, value);
                    return null;
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
        });
    }

    /** Calls a method of the running game: of target, or a static one of GameState when target is null. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target == null ? Harness.type("GameState") : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    MethodHandle bound = target == null ? h : h.bindTo(target);
                    return Harness.onEventThread(() -> {
                        try {
                            return bound.invokeWithArguments(args);
                        } catch (Throwable t) {
                            throw new RuntimeException(t);
                        }
                    });
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Entry k of role id's scene record. */
    static short record(int id, int k) {
        return ((short[]) Harness.get("actorRecords"))[((short[]) Harness.get("actorRecordStarts"))[id] + k];
    }

    /** Puts the hero's feet at pixel x, y, as a same-map teleport does, and snaps the camera. */
    static void place(int x, int y) throws Exception {
        Object hero = hero();
        call(hero, "setPosition", x, y);
        call(hero, "halt");
        call(hero, "focusCamera");
        call(null, "moveCamera", false);
    }

    /** Puts the hero on the ground dx px from role id (where it is now, once active) and returns the role. */
    static Object meet(int id, int dx) throws Exception {
        place(record(id, 8) + dx, 223);
        Harness.waitUntil("role " + id + " is active", () -> role(id) != null);
        place(px(role(id), "posX") + dx, 223);
        return role(id);
    }

    static int px(Object actor, String field) {
        return ((Integer) Harness.get(actor, field)) >> 8;
    }

    static int actorId(Object actor) {
        return (Integer) Harness.get(actor, "actorId");
    }

    static int state(Object actor) {
        return (Integer) Harness.get(actor, "state");
    }

    static int anim(Object actor) {
        return (Integer) Harness.get(actor, "animId");
    }

    static short[] stats(Object actor) {
        return (short[]) Harness.get(actor, "stats");
    }

    /** The first live role of class name (simple name), or null. */
    static Object first(String name) {
        int[] next = (int[]) Harness.get("slotNext");
        Object[] actors = (Object[]) Harness.get("actors");
        for (int i = (Integer) Harness.get("firstActorIndex"); i >= 0; i = next[i]) {
            if (actors[i].getClass().getSimpleName().equals(name)) {
                return actors[i];
            }
        }
        return null;
    }

    /** Live roles of class name (simple name), spawned copies included. */
    static int count(String name) {
        int n = 0;
        int[] next = (int[]) Harness.get("slotNext");
        Object[] actors = (Object[]) Harness.get("actors");
        for (int i = (Integer) Harness.get("firstActorIndex"); i >= 0; i = next[i]) {
            n += actors[i].getClass().getSimpleName().equals(name) ? 1 : 0;
        }
        return n;
    }
}
