package game;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real game.CMIDlet under MicroEmulator without a window, in this JVM (once per JVM:
 * surefire forks one per test class), and drives its canvas: keys, painting, game fields, waiting.
 * MicroEmulator loads the game with its own MIDlet class loader (which makes
 * "".getClass().getResourceAsStream find /bin/...), so the game's classes seen here are other
 * copies: reach the running game through get/set/invoke, never through GameState.x directly.
 * Keys, paints and invoke run on the emulator's event thread, between the game's own frames.
 * Each paint() runs one more game frame.
 */
public final class Harness {
    public static final long TIMEOUT = 20000;
    public static MIDlet midlet;
    public static Canvas canvas;

    private Harness() {
    }

    /** Starts the MIDlet (first call only) and waits until it shows its canvas. */
    public static synchronized Canvas start() throws InterruptedException {
        if (canvas == null) {
            Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "game.CMIDlet"}), "headless");
            emulator.setDaemon(true);
            emulator.start();
            // Display.getDisplay must not be called before the MIDlet's own call has made its
            // Display: MicroEmulator would make a second one, which never shows the canvas.
            waitUntil("the MIDlet shows a canvas", () -> {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                MIDletAccess access = m == null ? null : MIDletBridge.getMIDletAccess(m);
                DisplayAccess display = access == null ? null : access.getDisplayAccess();
                return display != null && display.getCurrent() instanceof Canvas;
            });
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    /** Polls every 10 ms until the condition holds; fails after TIMEOUT. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until GameState.curScene is the given scene. */
    public static void waitScene(int scene) throws InterruptedException {
        waitUntil("scene " + scene + " (now " + get("curScene") + ")", () -> ((Integer) get("curScene")) == scene);
    }

    /**
     * Waits until the game has read every key queued so far, then lets n more of its frames pass:
     * each queues the keys already held (what the game reads anyway when its queue is empty) and
     * waits until a frame has read it. The queue is read on the event thread, which paints the
     * frames, so a frame that read it has been painted to its end; no wait depends on how fast
     * the machine runs the game.
     */
    public static void frames(int n) throws Exception {
        for (int i = 0; i <= n; i++) {
            if (i > 0) {
                invoke("unnamed.KeyInput.enqueue", get("unnamed.KeyInput.currentKeys"));
            }
            waitUntil("the game reads its keys", () -> {
                try {
                    return (Boolean) onEventThread(() -> get("unnamed.KeyInput.queueHead").equals(get("unnamed.KeyInput.queueTail")));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    public static void press(int keyCode) throws Exception {
        canvasCall("keyPressed", int.class, keyCode);
    }

    public static void release(int keyCode) throws Exception {
        canvasCall("keyReleased", int.class, keyCode);
    }

    /** Presses a key, holds it for two frames so the game sees it, and releases it. */
    public static void tap(int keyCode) throws Exception {
        press(keyCode);
        frames(1);
        release(keyCode);
        frames(1);
    }

    /** Paints one frame of the canvas into a new 176x220 image. */
    public static Image paint() throws Exception {
        Image image = Image.createImage(176, 220);
        canvasCall("paint", Graphics.class, image.getGraphics());
        return image;
    }

    /** The 0xRRGGBB colour of pixel (x, y). */
    public static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /** The running game's class: "GameState", "Player", "unnamed.KeyInput" or a full name. */
    public static Class<?> type(String name) {
        try {
            return Class.forName(name.indexOf('.') < 0 ? "game." + name : name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of the running game: "curScene" (of GameState) or "Class.field". */
    public static Object get(String field) {
        return get(null, field);
    }

    /** A field of target, or a static field (see get(String)) when target is null. */
    public static Object get(Object target, String field) {
        try {
            return field(target, field).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(String field, Object value) {
        try {
            field(null, field).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method ("setState" of GameState, or "Class.method") on the event thread. */
    public static Object invoke(String method, Object... args) throws Exception {
        int dot = method.lastIndexOf('.');
        Class<?> owner = type(dot < 0 ? "GameState" : method.substring(0, dot));
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(method.substring(dot + 1)) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return onEventThread(() -> m.invoke(null, args));
            }
        }
        throw new AssertionError("no method " + method + " with " + args.length + " arguments");
    }

    /** Runs task on the emulator's event thread and waits for it; rethrows what it throws. */
    public static Object onEventThread(Callable<Object> task) throws Exception {
        Object[] result = new Object[2];
        boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                result[0] = task.call();
            } catch (InvocationTargetException e) {
                result[1] = e.getCause();
            } catch (Throwable e) {
                result[1] = e;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + TIMEOUT;
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
        if (!done[0]) {
            throw new AssertionError("the event thread did not run the task");
        }
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        if (result[1] != null) {
            throw (Error) result[1];
        }
        return result[0];
    }

    private static Field field(Object target, String name) {
        int dot = name.lastIndexOf('.');
        Class<?> owner = target != null ? target.getClass() : type(dot < 0 ? "GameState" : name.substring(0, dot));
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name.substring(dot + 1));
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + owner.getName());
    }

    private static void canvasCall(String name, Class<?> type, Object arg) throws Exception {
        Method method = Canvas.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        onEventThread(() -> method.invoke(canvas, arg));
    }
}
