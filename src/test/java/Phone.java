import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the game in the emulator, headless, the way the phone starts it, and reaches its state
 * through the MIDlet's own class loader (the game's classes only work as that loader rewrites them).
 */
final class Phone {
    /**
     * These are the key codes the emulator's device sends: negative values for the arrows, fire
     * and the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Every URL the game asked the phone to open. */
    static final List<String> urls = new ArrayList<String>();
    /**
     * Every test calls start, so this keeps the listener to one per JVM. A second listener would
     * record each link twice.
     */
    private static boolean listening;

    private Phone() {
    }

    /** Starts MainMIDlet on the large device; extra arguments (such as --rms file) go first. */
    static void start(String... extra) throws Exception {
        if (!listening) {
            listening = true;
            Message.addListener((level, title, text, error) -> {
                // The link runs from the first "http" to the end of the message, trimmed. Messages
                // with no text or no link are skipped.
                int at = text == null ? -1 : text.indexOf("http");
                if (at >= 0) {
                    synchronized (urls) {
                        urls.add(text.substring(at).trim());
                    }
                }
            });
        }
        // Remembered so the wait below is for a new MIDlet, not one left over from an earlier test
        // in this JVM.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        List<String> args = new ArrayList<String>();
        for (String e : extra) {
            args.add(e);
        }
        // The MIDlet class name has to end the argument list, which is why the extras go first.
        String[] device = {"--device", "org/microemu/device/large/device.xml", "--appclasspath", "target/classes", "MainMIDlet"};
        for (String d : device) {
            args.add(d);
        }
        Headless.main(args.toArray(new String[0]));
        await("MainMIDlet to start", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != before && m.getClass().getName().equals("MainMIDlet");
        });
        // Reading the field throws until the game's class exists, and await counts that as not
        // ready yet.
        await("the game loop", () -> get("GameLoop", "instance") != null);
    }

    /** Starts the game and answers the sound prompt (left soft key: sound on) up to the title menu. */
    static void startToMenu(int soundKey, String... extra) throws Exception {
        start(extra);
        // Loop state 1 is the sound prompt.
        await("the sound prompt", () -> loopState() == 1);
        press(soundKey);
        awaitMenu();
    }

    /** Waits for the loop to reach the title menu and the menu to show its list. */
    static void awaitMenu() throws Exception {
        awaitLoop(4);
        await("the title menu", () -> num(instance("MenuScreen"), "screenState") == 1);
    }

    /** The music is started by the game and the emulator's sequencer is really playing it. */
    static boolean musicRunning() throws Exception {
        Object player = get("MusicPlayer", "player");
        // Both must hold: the game's flag alone can be true while the sequencer is stopped.
        return (Boolean) call("MusicPlayer", "isPlaying")
                && ((javax.sound.midi.Sequencer) get(player, "sequencer")).isRunning();
    }

    /**
     * Draws a screen through its own paint method (the named one) onto a 240x320 image, with the
     * loop held, and returns the colour of each given x, y pair.
     */
    static int[] draw(Object screen, String paint, int... points) throws Exception {
        // The loop is held so it does not paint or update the same objects during this draw.
        holdLoop(true);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        call(screen, paint, image.getGraphics());
        holdLoop(false);
        // An odd trailing coordinate is ignored.
        int[] colours = new int[points.length / 2];
        for (int i = 0; i < colours.length; i++) {
            image.getRGB(colours, i, 1, points[2 * i], points[2 * i + 1], 1, 1);
            // This drops the alpha byte, so 0xffe61e1e compares as 0xe61e1e.
            colours[i] &= 0xffffff;
        }
        return colours;
    }

    static boolean running() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals("MainMIDlet");
    }

    static ClassLoader loader() {
        // Only valid while a MIDlet is current.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Class<?> type(String name) throws Exception {
        // Loaded and initialised through the MIDlet's loader, so statics are the game's own
        // copies.
        return Class.forName(name, true, loader());
    }

    /** Presses and releases a key as the phone sends it, then lets two frames run. */
    static void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // Two frames let the game see both the press and the release.
        frames(2);
    }

    /** Holds a key down for the given number of frames, then releases it. */
    static void hold(int code, int count) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        frames(count);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frames(1);
    }

    /** Waits until the game loop has begun the given number of new frames (or two seconds a frame). */
    static void frames(int count) throws Exception {
        Thread.sleep(30);
        Object loop = get("GameLoop", "instance");
        for (int i = 0; i < count; i++) {
            long last = (Long) get(loop, "lastFrameTime");
            long end = System.currentTimeMillis() + 2000;
            // A frame counts once lastFrameTime changes. After two seconds the wait moves on
            // without failing, and a stalled loop shows up in the next assertion.
            while ((Long) get(loop, "lastFrameTime") == last && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
    }

    static int loopState() throws Exception {
        return (Integer) get(get("GameLoop", "instance"), "state");
    }

    static void awaitLoop(int state) throws Exception {
        await("game loop state " + state, () -> loopState() == state);
    }

    /** Polls the condition for up to 30 seconds and fails with the description if it never holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException | ReflectiveOperationException notYet) {
                // the state is not built yet
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Holds the game loop as a pending pause does (it then neither updates nor repaints), so a test
     * can call the game's code on the live objects without the loop running beside it.
     */
    static void holdLoop(boolean held) throws Exception {
        set(get("GameLoop", "instance"), "pausePending", held);
        // A fixed wait that lets a frame already under way finish before the test touches the
        // objects.
        Thread.sleep(200);
    }

    static Object instance(String type) throws Exception {
        return call(type, "getInstance");
    }

    static Object create(String type) throws Exception {
        java.lang.reflect.Constructor<?> c = type(type).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // Finds only fields declared on that exact class, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field when target is a class name, else an instance field. */
    static Object get(Object target, String name) throws Exception {
        if (target instanceof String) {
            return field(type((String) target), name).get(null);
        }
        return field(target.getClass(), name).get(target);
    }

    /** A numeric field (int, short or byte) as an int. */
    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        if (target instanceof String) {
            field(type((String) target), name).set(null, value);
        } else {
            field(target.getClass(), name).set(target, value);
        }
    }

    /** Calls a static method when target is a class name, else an instance method, by name and arity. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        // Declared methods only. The first match by name and argument count wins, so two overloads
        // with the same count are ambiguous.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target instanceof String ? null : target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The game's own exception is rethrown, not the reflective wrapper.
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw (Error) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }
}
