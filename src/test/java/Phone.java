import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

// Test helper: starts the suite's MIDlet once in MicroEmulator's headless phone
// (in-memory record store), stops its loop and lets a test drive GameScreen as
// the loop does: update(), paint(), keyPressed() and keyReleased().
public final class Phone {

    static MIDletBase midlet;

    static GameScreen screen;

    // Starts the MIDlet through the phone (once a JVM) and returns its screen.
    static synchronized GameScreen boot() throws Exception {
        // The screen is static, so every test in the JVM shares one MIDlet and one record store.
        if (screen == null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // The record store is kept in memory, so no file outlives the run.
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MIDletBase"});
                }
            });
            // A daemon thread, so the phone's thread never keeps the JVM alive after the tests.
            t.setDaemon(true);
            t.start();
            // Polls at most 200 times, 50 ms apart, about 10 s.
            for (int i = 0; i < 200 && screen == null; i++) {
                Thread.sleep(50);
                Object m = MIDletBridge.getCurrentMIDlet();
                // Waits until the canvas exists and the loop runs, so the MIDlet has finished
                // starting.
                if (m instanceof MIDletBase && get(m, "canvas") != null && ((Boolean) get(m, "running")).booleanValue()) {
                    midlet = (MIDletBase) m;
                    screen = (GameScreen) get(m, "canvas");
                }
            }
            if (screen == null) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            // Stop the game loop: the test drives the screen itself
            set(midlet, "running", Boolean.FALSE);
            // Gives the loop's thread time to leave its current frame, so it and the test never
            // drive the screen at once.
            Thread.sleep(200);
        }
        return screen;
    }

    static int state() throws Exception {
        return ((Integer) get(screen, "state")).intValue();
    }

    // Runs n frames of the loop: update, then paint.
    static Image step(int n) throws Exception {
        // One image for all n frames. It returns what the last paint drew.
        Image img = Image.createImage(screen.getWidth(), screen.getHeight());
        for (int i = 0; i < n; i++) {
            screen.update();
            call(screen, "paint", new Class[] {Graphics.class}, new Object[] {img.getGraphics()});
        }
        return img;
    }

    // The RGB of one pixel of an image
    static int pixel(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        // Alpha masked off, so callers compare plain 0xRRGGBB.
        return px[0] & 0xFFFFFF;
    }

    static void press(int key) throws Exception {
        call(screen, "keyPressed", new Class[] {int.class}, new Object[] {new Integer(key)});
    }

    static void release(int key) throws Exception {
        call(screen, "keyReleased", new Class[] {int.class}, new Object[] {new Integer(key)});
    }

    // Moves a timer field of an object back, so that a timed wait has passed.
    static void age(Object o, String field, long ms) throws Exception {
        set(o, field, new Long(((Long) get(o, field)).longValue() - ms));
    }

    static Field field(Class c, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the search walks up to the
        // superclasses.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object o, String name) throws Exception {
        // A Class as object means a static field, read with a null receiver.
        return field(o instanceof Class ? (Class) o : o.getClass(), name).get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o instanceof Class ? (Class) o : o.getClass(), name).set(o instanceof Class ? null : o, value);
    }

    static Object call(Object o, String name, Class[] types, Object[] args) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                // Types must match the declaration exactly: int.class, not Integer.class. A throw
                // from the method arrives wrapped in an InvocationTargetException.
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(o instanceof Class ? null : o, args);
            } catch (NoSuchMethodException e) {
            }
        }
        throw new NoSuchMethodException(name);
    }
}
