import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite jar in MicroEmulator without a window, in this JVM, and plays it with keys.
 * The game's classes live in the emulator's MIDlet class loader, so they are reached by
 * reflection through it. Records are kept in files under target/home, so a second start of the
 * game in the same test finds what the first one saved.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final Object midlet;
    private final ClassLoader loader;

    private Emulator(Object midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the game; a fresh start first forgets every saved record. */
    static Emulator start(boolean fresh) {
        java.io.File home = new java.io.File("target/home");
        if (fresh) {
            delete(home);
        }
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
        Object old = MIDletBridge.getCurrentMIDlet();
        Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "file", System.getProperty("suite.jar")}));
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        // The emulator's launcher may be current for a moment before the game's MIDlet is.
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == old
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftMDPLC")) {
            sleep(50);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
        }
        Emulator e = new Emulator(MIDletBridge.getCurrentMIDlet());
        e.waitFor(() -> e.canvasShown(), 10000);
        return e;
    }

    /** Starts the game and goes past the title to the main menu. */
    static Emulator toMainMenu(boolean fresh) {
        Emulator e = start(fresh);
        e.waitForState(74, 20000);
        e.key(FIRE);
        e.waitForState(53, 3000);
        return e;
    }

    /** Ends the game as the phone would. */
    void stop() {
        if (MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null) {
            return; // the game ended itself
        }
        try {
            MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).destroyApp(true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        sleep(200);
    }

    private boolean canvasShown() {
        // Right after the start the MIDlet may be current before its context is registered.
        if (MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null) {
            return false;
        }
        DisplayAccess d = MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
        return d != null && d.getCurrent() != null;
    }

    /** Holds a key down for about two frames, as a finger does, then lets the game run on. */
    void key(int code) {
        DisplayAccess d = MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
        d.keyPressed(code);
        sleep(140);
        d.keyReleased(code);
        sleep(140);
    }

    void keys(int... codes) {
        for (int c : codes) {
            key(c);
        }
    }

    /** The screen on top of the game's state stack. */
    int state() {
        int[] stack = (int[]) get("Game", "stateStack");
        return stack[(Integer) get("Game", "stateDepth")];
    }

    void waitForState(int id, long ms) {
        waitFor(() -> state() == id, ms);
    }

    void waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the game is on screen " + state());
            }
            sleep(30);
        }
    }

    Object get(String cls, String field) {
        try {
            return field(cls, field).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String cls, String field) {
        return ((Number) get(cls, field)).intValue();
    }

    void set(String cls, String field, Object value) {
        try {
            field(cls, field).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The colours that the game painted into its screen buffer in a rectangle, row by row. */
    int[] pixels(int x, int y, int w, int h) {
        try {
            Object canvas = get("MenuScreen", "canvas");
            java.lang.reflect.Field buffer = canvas.getClass().getDeclaredField("buffer");
            buffer.setAccessible(true);
            int[] rgb = new int[w * h];
            call(buffer.get(canvas), "getRGB", rgb, 0, w, x, y, w, h);
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] &= 0xFFFFFF;
            }
            return rgb;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of the game. */
    Object call(String cls, String name, Object... args) {
        try {
            for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return invoke(m, null, args);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + cls + "." + name);
    }

    /** Calls a public method of an object of the game, such as Actor.setPosition. */
    static Object call(Object o, String name, Object... args) {
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return invoke(m, o, args);
            }
        }
        throw new AssertionError("no method " + o.getClass().getName() + "." + name);
    }

    /**
     * Through a method handle: after a few calls Method.invoke generates an accessor class in
     * the MIDlet's class loader, which cannot load it (NoClassDefFoundError MethodAccessorImpl).
     */
    private static Object invoke(Method m, Object o, Object... args) {
        try {
            m.setAccessible(true);
            java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
            if (o != null) {
                h = h.bindTo(o);
            }
            return h.invokeWithArguments(args);
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }

    /** An element of a static array, or of an array inside one: get("MenuScreen","x", 1, 3). */
    Object element(String cls, String field, int... index) {
        Object a = get(cls, field);
        for (int i : index) {
            a = Array.get(a, i);
        }
        return a;
    }

    /** A field of an object of the game. */
    static Object member(Object o, String field) {
        try {
            Field f = o.getClass().getField(field);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(java.io.File f) {
        java.io.File[] list = f.listFiles();
        if (list != null) {
            for (java.io.File c : list) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Phases of a turn at the table (Game.phase). */
    static final int PLACE = 1, AIM = 2, POWER = 4, SHOT = 5, BREAK = 6, END = 8, RESULT = 9;

    /** Closes the messages until a side is to place the cue ball or aim, or the frame is over. */
    int settle() {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            int p = getInt("Game", "phase");
            if (getInt("MenuScreen", "shownMessage") >= 0 || !(Boolean) call("MenuScreen", "isQueueEmpty")) {
                key(FIRE);
            } else if (p == PLACE || p == AIM || p == END || p == RESULT) {
                return p;
            } else {
                sleep(30);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the table came to no rest");
            }
        }
    }

    /**
     * Gets to the aiming phase, then lays the table: ball ids with their x and y in table pixels
     * (y grows down the table), the cue ball first; every other ball is off the table.
     */
    void lay(int... idXY) {
        if (settle() == PLACE) {
            key(FIRE);
        }
        waitFor(() -> getInt("Game", "phase") == AIM, 2000);
        for (int i = 0; i < 16; i++) {
            Object ball = element("MenuScreen", "balls", i);
            put(ball, "pocket", null);
            put(ball, "pocketed", false);
            put(ball, "busy", 0);
            put(ball, "state", 1);
            put(ball, "hidden", true);
            for (int k = 0; k < idXY.length; k += 3) {
                if (idXY[k] == i) {
                    put(ball, "hidden", false);
                    call(ball, "setPosition", idXY[k + 1] << 14, -(idXY[k + 2] << 14));
                }
            }
        }
        set("MenuScreen", "outOfBoundsMask", 0);
    }

    /** Aims along (dx, dy) in table pixels, y down the table, and plays the shot with the keys. */
    void shoot(int dx, int dy, int power) {
        int[] aim = (int[]) get("MenuScreen", "aimDirection");
        aim[0] = dx << 14;
        aim[1] = -(dy << 14);
        key(FIRE);
        waitFor(() -> getInt("Game", "phase") == POWER, 1000); // FIRE starts the power meter
        if (power > 0) {
            waitFor(() -> getInt("MenuScreen", "powerMeter") >= power
                    && (Boolean) get("MenuScreen", "powerRising"), 3000);
        }
        key(FIRE);
        waitFor(() -> {
            int p = getInt("Game", "phase");
            return p != POWER && p != SHOT && p != BREAK;
        }, 20000);
    }

    static void put(Object o, String field, Object value) {
        try {
            o.getClass().getField(field).set(o, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
