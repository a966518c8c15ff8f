/*
 * Starts the emulator once and drives the MIDlet on behalf of the tests. waitUntil and waitFor
 * poll for a screen or condition, command and choose fire soft-key and menu selections through the
 * emulator's display access, and key sends raw key events. get, set, call and type reach the
 * MIDlet's members by reflection. Every method but start goes through the static midlet field, so
 * start must have run first.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the MIDlet once per test JVM on MicroEmulator's headless phone, as the phone
 * would, and works its screens through the display the way a user's keys do. The MIDlet's classes
 * come from the emulator's class loader, so their members are reached by reflection.
 */
public final class Phone {
    /**
     * Null until start runs, then the same MIDlet for the rest of the JVM.
     */
    private static MIDlet midlet;

    private Phone() {
    }

    /**
     * Synchronized so that concurrent first calls cannot launch the emulator twice; later calls
     * return the stored MIDlet without starting anything.
     */
    public static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            // test-classes gives the MIDlet the tests' own resources as well
            Headless.main(new String[] {"--appclasspath", "target/test-classes", "--propertiesjad", "SpyRescue.jad", "unnamed.SpyRescue"});
            midlet = MIDletBridge.getCurrentMIDlet();
            // Waiting for the first List means the menu is up before any test acts.
            waitFor(List.class);
        }
        return midlet;
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public interface Check {
        boolean test() throws Exception;
    }

    /** Polls a condition every 50 ms, up to the given number of tries. */
    public static void waitUntil(Check check, int tries, String failure) throws Exception {
        // At 50 ms per try, 300 tries give about 15 s and 200 about 10 s. A check that is already
        // true returns without sleeping.
        for (int i = 0; i < tries; i++) {
            if (check.test()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(failure);
    }

    /** Waits up to 10 s for a screen of the given type and returns it. */
    public static Displayable waitFor(Class<?> type) throws Exception {
        waitUntil(() -> type.isInstance(current()), 200, "no " + type.getSimpleName() + " shown");
        return current();
    }

    /** Invokes the current screen's command with this label, as its soft key would. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        // getCommands is not part of the MIDP Displayable API, so it is called by reflection on
        // the emulator's screen class. The first command whose label matches is fired.
        for (Object c : (Vector<?>) call(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Selects the menu entry with this label and presses Select. */
    public static void choose(String label) throws Exception {
        List menu = (List) waitFor(List.class);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
                menu.setSelectedIndex(i, true);
                // An implicit list reports a Select press as SELECT_COMMAND with the chosen index
                // set, so that is what is sent here.
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    public static void key(int keyCode, boolean press) {
        if (press) {
            // Sent through the display access, so the key reaches the current Canvas as a hardware
            // key would.
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        } else {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        }
    }

    public static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field, and any other target reads an instance field found
        // on its class or a superclass.
        Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        return f.get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        f.set(target instanceof Class ? null : target, value);
    }

    /** Calls the method of this name and argument count on an object, or a static one on a class. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // Matching is by name and argument count only. The first match found walking up from the
        // target's class is used. invoke unboxes arguments for primitive parameters and wraps
        // anything the method throws in InvocationTargetException, as RulesTest relies on.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Loads one of the MIDlet's own classes. */
    public static Class<?> type(String name) throws Exception {
        // The MIDlet's class loader yields the same Class objects the MIDlet uses, so instanceof
        // checks and static fields refer to the emulator's copies.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // setAccessible lets get and set reach private fields.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
