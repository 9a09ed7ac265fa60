import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the built JAD in MicroEmulator's Headless host inside the test JVM and reaches the running game by
// reflection: MicroEmulator loads the MIDlet's classes with its own class loader.
public final class Game {
    /**
     * Keypad key codes are the characters' codes: 50 is '2' and 53 is '5'. UP and NO share key 2.
     */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, YES = 49, NO = 50, STAR = 42, POUND = 35, BACK = -4;

    private static Object canvas;

    // The running game, started once, or again after it quit
    public static synchronized Object canvas() throws Exception {
        // Relaunches when the current MIDlet is no longer the one this canvas belongs to.
        if (canvas == null || MIDletBridge.getCurrentMIDlet() != get(canvas, "midlet")) {
            launch();
        }
        return canvas;
    }

    // A first start: a new MIDlet with an empty record store
    public static synchronized void launch() throws Exception {
        canvas = null;
        // The game is then polled for up to 20 seconds until it has left state 0.
        Headless.main(new String[] { "target/snocross.jad" });
        long until = System.currentTimeMillis() + 20000;
        while (canvas == null || num(canvas, "state") == 0) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            // Compared by name, because the class comes from the emulator's class loader.
            if (midlet != null && midlet.getClass().getName().equals("SnoCrossMidlet")) {
                canvas = get(midlet, "canvas");
            }
            if (System.currentTimeMillis() > until) {
                throw new IllegalStateException("the game did not start");
            }
            Thread.sleep(20);
        }
        resumeIfPaused();
    }

    // MicroEmulator hides the screen when a MIDlet takes the display, and the game pauses: 5 resumes it
    private static void resumeIfPaused() throws Exception {
        frames(2);
        // State 9 is the pause. FIRE (key 5) resumes.
        if (state() == 9) {
            frames(2);
            press(FIRE);
        }
    }

    // The game starts over in the same MIDlet (GameScreen's state 0) and loads what was saved
    public static void restart() throws Exception {
        set(canvas(), "state", 0);
        // The game must leave state 0 within 100 frames.
        int end = num(canvas, "frameCounter") + 100;
        while (state() == 0) {
            if (num(canvas, "frameCounter") > end) {
                throw new AssertionError("the game did not start over");
            }
            Thread.sleep(5);
        }
        resumeIfPaused();
    }

    // The main menu with its first entry selected
    public static void mainMenu() throws Exception {
        // The start-up screens: wait until FIRE is accepted, and press it once more on 51.
        if (state() == 1 || state() == 2 || state() == 51) {
            await(2, 26, 200);
            press(FIRE);
            if (state() == 51) {
                press(FIRE);
            }
            await(3, 14, 20);
        }
        set(canvas(), "state", 3);
        set(canvas, "subState", 14);
        set(canvas, "stateTimer", 4);
        set(canvas, "optionIndex", 0);
        frames(2);
    }

    private static final Object gate = new Object();

    private static boolean frozen;

    // Stops the game's frames, so that a test can call its rules without the game thread moving anything:
    // the display's event thread waits at the gate, and the game waits there for its repaint
    public static void freeze() throws Exception {
        // Frozen is set before the runnable is queued, so the runnable blocks as soon as it runs.
        synchronized (gate) {
            frozen = true;
        }
        // The runnable holds the event thread at the gate until thaw.
        Display.getDisplay((MIDlet) get(canvas(), "midlet")).callSerially(new Runnable() {
            public void run() {
                synchronized (gate) {
                    while (frozen) {
                        try {
                            gate.wait();
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }
                }
            }
        });
        // Waits until 100 ms pass with no new frame, so the frame in progress has finished.
        int frame;
        do {
            frame = num(canvas, "frameCounter");
            Thread.sleep(100);
        } while (num(canvas, "frameCounter") != frame);
    }

    // Lets the game run again, on the main menu, whatever a test left it on
    public static void thaw() throws Exception {
        if (frozen) {
            set(canvas, "state", 3);
            set(canvas, "subState", 14);
        }
        // Wakes the runnable so the event thread, and then the game, go on.
        synchronized (gate) {
            frozen = false;
            gate.notifyAll();
        }
    }

    // From the main menu through Continue, the team menu, the race and track screens to the countdown
    public static void startRace(int race) throws Exception {
        mainMenu();
        set(canvas, "hasSaveSlot", 1);
        set(canvas, "holdToSteer", 1);
        progress()[1] = race;
        press(DOWN, FIRE);
        await(10, 17, 10);
        set(canvas, "menuIndex", 0);
        set(canvas, "optionIndex", 0);
        press(FIRE);
        await(10, 19, 5);
        press(FIRE);
        await(10, 20, 5);
        press(FIRE);
        await(10, 29, 10);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target.getClass(), name);
        // Field.set does not narrow an Integer to byte, so the value is converted first.
        if (f.getType() == byte.class) {
            value = Byte.valueOf(((Number) value).byteValue());
        }
        f.set(target, value);
    }

    private static Field field(Class type, String name) throws Exception {
        // Only fields declared on the class itself are found, not those of superclasses.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // A class of the game, as the MIDlet's class loader has it
    public static Class type(String name) throws Exception {
        // The test's own loader would give a separate class with its own statics.
        return Class.forName(name, true, canvas().getClass().getClassLoader());
    }

    public static Object stat(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    public static void setStat(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    // A text reader of its own with a language file loaded, so the running game's drawing does not move its cursor
    public static Object reader(int language) throws Exception {
        Object reader = type("BitmapFontRenderer").getConstructors()[0].newInstance(null, 130, 130);
        call(reader, "loadData", "uiTitle" + language);
        return reader;
    }

    public static int[] progress() throws Exception {
        return (int[]) stat("LevelRenderer", "progress");
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            // Matches by name and argument count only; the first such method wins. Boxed arguments
            // are unboxed by invoke.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static int state() throws Exception {
        return num(canvas(), "state");
    }

    public static int subState() throws Exception {
        return num(canvas(), "subState");
    }

    public static Object player() throws Exception {
        return get(canvas(), "player");
    }

    public static Object cursor() throws Exception {
        return get(canvas(), "cursor");
    }

    public static void frames(int count) throws Exception {
        int end = num(canvas(), "frameCounter") + count;
        // 20 seconds plus 200 ms a frame, before the game counts as stopped.
        long until = System.currentTimeMillis() + 20000 + count * 200L;
        while (num(canvas, "frameCounter") < end) {
            if (System.currentTimeMillis() > until) {
                throw new IllegalStateException("the game stopped running");
            }
            Thread.sleep(5);
        }
    }

    // Presses and releases keys as a player does, and lets the game take each
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            hold(key);
            release(key);
        }
    }

    public static void hold(int key) throws Exception {
        call(canvas(), "keyPressed", key);
        // Two frames after the press and one after the release let the game take each key.
        frames(2);
    }

    public static void release(int key) throws Exception {
        call(canvas(), "keyReleased", key);
        frames(1);
    }

    // Waits until the game is on the state and sub-state, or fails
    public static void await(int state, int subState, int maxFrames) throws Exception {
        int end = num(canvas(), "frameCounter") + maxFrames;
        while (state() != state || subState() != subState) {
            // The failure names the state and sub-state actually reached.
            if (num(canvas, "frameCounter") > end) {
                throw new AssertionError("not on " + state + "/" + subState + " but on " + state() + "/" + subState());
            }
            frames(1);
        }
    }
}
