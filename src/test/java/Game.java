import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the built MIDlet (target/game.jar) in MicroEmulator's headless mode inside
 * this JVM, presses its keys and reads its static state through the emulator's class loader.
 */
final class Game {

    /**
     * Key codes as the canvas gets them. The navigation and soft keys are negative.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static MIDlet midlet;
    private static String jadUrl;

    /** Starts the MIDlet; each property pair is added to the JAD. */
    static MIDlet start(String... properties) throws Exception {
        File jar = new File("target/game.jar").getAbsoluteFile();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Football\nMIDlet-Vendor: Football Project\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Football, , FIFA2008\nMIDlet-Jar-URL: " + jar.toURI() + "\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        // Properties come in name and value pairs. An odd count throws on the missing value.
        for (int i = 0; i < properties.length; i += 2) {
            out.write(properties[i] + ": " + properties[i + 1] + "\n");
        }
        out.close();
        // The record store is kept in files under a new home folder, so a restart finds it.
        File home = File.createTempFile("home", "");
        // The temp file is swapped for a folder of the same unique name, so every start() begins
        // with an empty record store.
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        // Kept so that restart() can load the same JAD.
        jadUrl = jad.toURI().toString();
        return restart();
    }

    /** Starts the MIDlet again in a new emulator that keeps the record store. */
    static MIDlet restart() throws Exception {
        // The wait below ends only on a new MIDlet instance, not the one already running.
        final MIDlet old = midlet;
        // "--rms file" keeps the record store on disk under user.home. The screen is 128 by 160,
        // the size HelpTest draws into.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "128", "160", jadUrl});
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                MIDlet current = MIDletBridge.getCurrentMIDlet();
                // The class name is the one the JAD's MIDlet-1 line gives.
                return current != null && current != old && current.getClass().getName().equals("FIFA2008");
            }
        }, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static Class<?> type(String name) throws Exception {
        // The game's classes come from the emulator's class loader. The same name on the test's
        // loader would be another class with other static fields.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(String type, String name) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String type, String name) throws Exception {
        return field(type, name).get(null);
    }

    static int getInt(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** Calls a static method of the game by name, or a method of the canvas when it isn't static. */
    static Object call(String type, String name, Object... args) throws Exception {
        for (Method m : type(type).getDeclaredMethods()) {
            // The first method that matches by name and argument count is used. Boxed arguments
            // are unboxed by invoke.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Instance methods run on the canvas held in FIFA2008.game, whatever type was
                // named.
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas(), args);
            }
        }
        throw new NoSuchMethodException(type + "." + name);
    }

    static Object canvas() throws Exception {
        return get("FIFA2008", "game");
    }

    /** Presses a key, waits until the next frame has taken it, then releases it. */
    static void press(int code) throws Exception {
        key(true, code);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // keyState back at 0 means a frame has taken the press.
                return getInt("AppMidlet", "keyState") == 0;
            }
        }, 3000);
        key(false, code);
        // Gives the game time between two presses.
        Thread.sleep(120);
    }

    /**
     * Hands a key event to the emulator's event queue, as its keypad does, so that it reaches the
     * canvas between two paints, and waits until the canvas has had it.
     */
    static void key(boolean down, int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        if (down) {
            display.keyPressed(code);
        } else {
            display.keyReleased(code);
        }
        final CountDownLatch delivered = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch shows that the key was
        // handled.
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                delivered.countDown();
            }
        });
        if (!delivered.await(3, TimeUnit.SECONDS)) {
            throw new AssertionError("key event not delivered");
        }
    }

    static void press(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** Holds a key down for the given time (match play reads held keys every frame). */
    static void hold(int code, long millis) throws Exception {
        key(true, code);
        Thread.sleep(millis);
        key(false, code);
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // The condition is checked before the clock, so one that holds at once never times
            // out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            Thread.sleep(20);
        }
    }

    static void waitForInt(final String type, final String name, final int value, long millis) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt(type, name) == value;
            }
        }, millis);
    }

    private Game() {
    }
}
