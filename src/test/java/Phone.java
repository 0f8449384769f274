import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

/**
 * Starts GameMIDlet in MicroEmulator, headless on a 240x320 device, and works the game through
 * the classes MicroEmulator loaded: keys go through the emulated display, and every change the
 * tests make runs on the display's event thread, between two paints. Each test class extends it.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            KEY_0 = 48, KEY_5 = 53, KEY_7 = 55;
    static final int PROMPT = 27, SPLASH = -3, TITLE = -1, BANNER = 0, COUNTDOWN = 1, MAIN_MENU = 2,
            GAME_MENU = 3, HELP = 5, INFO = 6, PLAY = 7, FAILED = 8, PAUSED = 9, DIALOGUE = 10, WORLD_MAP = 12,
            WEAPONS = 13, REVEAL = 14, STAGE_END = 15, STORY_CARD = 16, CLOSING = 18;
    static ClassLoader loader;
    static DisplayAccess display;
    static Thread eventThread;

    /** Starts the game for each test class, at five times the phone's frame rate. */
    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[]{"--resizableDevice", "240", "320", "GameMIDlet"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        set("GameMIDlet", "frameDelay", 20);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Class type(String name) throws Exception {
        return loader.loadClass(name);
    }

    static Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    static Object get(Object obj, String name) throws Exception {
        return field(obj.getClass(), name).get(obj);
    }

    static int num(String cls, String name) throws Exception {
        return toInt(get(cls, name));
    }

    static int num(Object obj, String name) throws Exception {
        return toInt(get(obj, name));
    }

    private static int toInt(Object v) {
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        setField(field(type(cls), name), null, value);
    }

    static void set(Object obj, String name, Object value) throws Exception {
        setField(field(obj.getClass(), name), obj, value);
    }

    private static void setField(final Field f, final Object obj, final Object value) throws Exception {
        run(new Callable() {
            public Object call() throws Exception {
                Class t = f.getType();
                if (t == byte.class) {
                    f.setByte(obj, ((Number) value).byteValue());
                } else if (t == short.class) {
                    f.setShort(obj, ((Number) value).shortValue());
                } else if (t == int.class) {
                    f.setInt(obj, ((Number) value).intValue());
                } else {
                    f.set(obj, value);
                }
                return null;
            }
        });
    }

    /** Calls a static (target a class name) or instance method by name and argument count. */
    static Object call(final Object target, final String name, final Object... args) throws Exception {
        return run(new Callable() {
            public Object call() throws Exception {
                Class c = target instanceof String ? type((String) target) : target.getClass();
                for (Class k = c; k != null; k = k.getSuperclass()) {
                    for (Method m : k.getDeclaredMethods()) {
                        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                            m.setAccessible(true);
                            Class[] p = m.getParameterTypes();
                            Object[] a = new Object[args.length];
                            for (int i = 0; i < a.length; i++) {
                                a[i] = p[i] == byte.class ? (Object) ((Number) args[i]).byteValue() : args[i];
                            }
                            return m.invoke(target instanceof String ? null : target, a);
                        }
                    }
                }
                throw new NoSuchMethodException(name);
            }
        });
    }

    /** Runs the work on the display's event thread and returns its result. */
    static Object run(final Callable work) throws Exception {
        if (Thread.currentThread() == eventThread) {
            return work.call();
        }
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                eventThread = Thread.currentThread();
                try {
                    result[0] = work.call();
                } catch (Throwable e) {
                    result[1] = e;
                }
                done.countDown();
            }
        });
        assertTrue("the event thread ran the work", done.await(10, TimeUnit.SECONDS));
        if (result[1] instanceof java.lang.reflect.InvocationTargetException) {
            result[1] = ((java.lang.reflect.InvocationTargetException) result[1]).getCause();
        }
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        if (result[1] != null) {
            throw new RuntimeException((Throwable) result[1]);
        }
        return result[0];
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static int state() throws Exception {
        return num("GameScreen", "currentState");
    }

    static void waitState(final int state) throws Exception {
        waitFor("state " + state, new Check() {
            public boolean holds() throws Exception {
                return state() == state;
            }
        });
    }

    static void toState(int state) throws Exception {
        call("GameScreen", "setState", state);
    }

    static void hold(int key) {
        display.keyPressed(key);
    }

    static void release(int key) {
        display.keyReleased(key);
    }

    static void press(int key) throws Exception {
        display.keyPressed(key);
        display.keyReleased(key);
        drain();
    }

    /** Waits until the event thread has handled every event queued before this call. */
    static void drain() throws Exception {
        run(new Callable() {
            public Object call() {
                return null;
            }
        });
    }

    /**
     * Waits until the game has painted n more frames. The frame count rises just after each
     * repaint is asked for, so the event queue is drained to let the last paint run.
     */
    static void frames(int n) throws Exception {
        final int end = num("GameMIDlet", "frameCount") + n;
        waitFor(n + " frames", new Check() {
            public boolean holds() throws Exception {
                return num("GameMIDlet", "frameCount") >= end;
            }
        });
        drain();
    }

    static Object actor(int i) throws Exception {
        return Array.get(get("GameScreen2", "actors"), i);
    }

    static Object game() throws Exception {
        return get(get("GameScreen", "instance"), "game");
    }

    /** Enters a stage through the loading countdown, reads its dialogue and waits until hits count. */
    static void play(int world, int stage) throws Exception {
        set("GameScreen2", "world", world);
        set("GameScreen2", "stage", stage);
        toState(COUNTDOWN);
        waitFor("play", new Check() {
            public boolean holds() throws Exception {
                if (state() == DIALOGUE) {
                    press(FIRE);
                }
                return state() == PLAY && !((Boolean) get("GameScreen2", "dragging")).booleanValue()
                        && num(actor(0), "hitDelay") == 0;
            }
        });
    }

    /** Puts an actor at a point of the map, facing east, and takes its hp to the value given. */
    static void place(Object actor, int x, int y, int hp) throws Exception {
        set(actor, "posX", x);
        set(actor, "posY", y);
        set(actor, "hp", hp);
        set(actor, "direction", 0);
        set(actor, "nextDirection", 0);
    }

    /** Paints one frame into the image, as the phone would, and hands back what paint threw. */
    static Throwable paint(final Image into) throws Exception {
        return (Throwable) run(new Callable() {
            public Object call() throws Exception {
                try {
                    Phone.call(get("GameScreen", "instance"), "paint", into.getGraphics());
                } catch (Throwable e) {
                    return e;
                }
                return null;
            }
        });
    }
}
