import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, as the phone would, and reaches its
 * classes through the MIDlet's own class loader.
 */
final class Phone {

    /**
     * Device key codes handed unchanged to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final ClassLoader loader;
    private final Object midlet;

    private Phone(Object midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /**
     * Starts the MIDlet with a record store that lives as long as this JVM's emulator ("memory")
     * or in files under user.home ("file").
     */
    static Phone start(String rms) throws Exception {
        // A MIDlet left over from an earlier start in this JVM must not be mistaken for the new
        // one.
        final Object before = MIDletBridge.getCurrentMIDlet();
        // A 240x320 screen. target/test-classes is on the app classpath so that inside() can load
        // test classes through the MIDlet's loader.
        final String[] args = {"--rms", rms, "--resizableDevice", "240", "320", "--appclasspath",
            new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath(), "Main"};
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        // A daemon thread, so the headless host never keeps the JVM alive once the tests end.
        host.setDaemon(true);
        host.start();
        // 200 tries 50 ms apart give the MIDlet about 10 s to set Main.canvas.
        for (int i = 0; i < 200; i++) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            // Main is loaded through the MIDlet's loader. The test's own Main would be a separate
            // class with its own statics.
            if (midlet != null && midlet != before && midlet.getClass().getClassLoader().loadClass("Main").getField("canvas").get(null) != null) {
                Phone phone = new Phone(midlet);
                // Returns only after the loop has run at least three frames.
                phone.waitFor("Game", "frameCount", 3L);
                return phone;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /**
     * Ends the game loop, which exits the MIDlet.
     */
    void stop() throws Exception {
        set("Config", "stopped", true);
        // Gives the loop time to see stopped and exit.
        Thread.sleep(200);
    }

    Object get(String cls, String name) throws Exception {
        Field field = field(cls, name);
        return field.get(null);
    }

    /**
     * Searches superclasses up the chain. A name that no class declares ends in a
     * NullPointerException once the search passes Object.
     */
    Object get(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        while (true) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /**
     * Fields come from the MIDlet's copy of the class, the one the running game uses.
     */
    private Field field(String cls, String name) throws Exception {
        Field field = loader.loadClass(cls).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    String string(int index) throws Exception {
        return ((String[]) get("Game", "strings"))[index];
    }

    /**
     * Presses and releases a device key, then lets the loop run a few frames.
     */
    void press(int... codes) throws Exception {
        Object canvas = get("Main", "canvas");
        for (int code : codes) {
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
            Thread.sleep(150);
            canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
            Thread.sleep(150);
        }
    }

    /**
     * Polls every 50 ms for up to 15 s. A Long value is met once the field reaches it or more. Any
     * other value must be equal, boxed type included.
     */
    void waitFor(String cls, String name, Object value) throws Exception {
        for (int i = 0; i < 300; i++) {
            Object now = get(cls, name);
            if (value.equals(now) || value instanceof Long && ((Long) value) <= ((Number) now).longValue()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(cls + "." + name + " never became " + value + ", it is " + get(cls, name));
    }

    /**
     * Runs a static method of a test class inside the MIDlet, where it sees the game's own classes
     * and statics.
     */
    Object inside(Class<?> test, String method) throws Exception {
        // Loads the test class again through the MIDlet's loader, so its references to
        // Application, Game and the rest are the running game's classes.
        Method m = loader.loadClass(test.getName()).getDeclaredMethod(method);
        m.setAccessible(true);
        try {
            return m.invoke(null);
        } catch (InvocationTargetException e) {
            // Throws the method's own Error or Exception, so assertion failures inside show as
            // themselves.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /**
     * From the first start to the main menu: English, then the sound question.
     */
    void toMainMenu(int soundAnswer) throws Exception {
        // Screens in order: 5 is the language list, 0 the sound question, 1 the title, 2 the main
        // menu.
        waitFor("Game", "screen", 5);
        press(FIRE);
        waitFor("Game", "screen", 0);
        press(soundAnswer);
        waitFor("Game", "screen", 1);
        press(FIRE);
        waitFor("Game", "screen", 2);
    }

    Object menu(String name) throws Exception {
        return get("Application", name);
    }

    String selected(Object menuList) throws Exception {
        return (String) menuList.getClass().getMethod("getSelectedText").invoke(menuList);
    }
}
