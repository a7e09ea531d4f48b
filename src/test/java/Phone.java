/*
 * Wraps one run of the game's MIDlet in the emulator for tests. start boots the emulator or
 * restarts the MIDlet, then finds the PuzzleCanvas on the display. The input methods press
 * emulated buttons with real delays, so the game thread sees each press. The read methods fetch
 * canvas fields by name through game. The wait helpers poll a field until it holds a value or the
 * time runs out, which lets tests follow the game thread without guessing sleep lengths.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the puzzle game's MIDlet in MicroEmulator (headless) and drives it as a user does: buttons
 * of the emulated phone in, the game's state out. The game's classes live in the emulator's
 * MIDlet class loader, so the state is read by reflection.
 */
public class Phone {
    /**
     * Set by the first start, so that later starts restart the MIDlet inside the running emulator
     * instead of booting it again.
     */
    private static boolean hostStarted;
    public MIDlet midlet;
    public Object canvas;
    public Class<?> game;

    /** Starts the MIDlet afresh; the phone's record stores are kept unless wipe is set. */
    public static Phone start(boolean wipe) throws Exception {
        if (!hostStarted) {
            hostStarted = true;
            Headless.main(new String[]{"-appclasspath", "target/classes", "HelloKitty"});
        } else {
            MIDlet old = MIDletBridge.getCurrentMIDlet();
            // The running MIDlet is destroyed first, its stores are deleted only when wipe is set,
            // and initMIDlet then starts a fresh instance.
            MIDletBridge.getMIDletAccess(old).destroyApp(true);
            if (wipe) {
                for (String store : MIDletBridge.getRecordStoreManager().listRecordStores()) {
                    MIDletBridge.getRecordStoreManager().deleteRecordStore(store);
                }
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        Phone phone = new Phone();
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 s until the current displayable is a PuzzleCanvas; if
        // none appears, canvas stays null and every later read fails.
        while (phone.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            phone.midlet = MIDletBridge.getCurrentMIDlet();
            Object current = phone.midlet == null ? null : Display.getDisplay(phone.midlet).getCurrent();
            // The class is matched by its name because it comes from the MIDlet's loader, not the
            // test's.
            if (current != null && current.getClass().getName().equals("PuzzleCanvas")) {
                phone.canvas = current;
                phone.game = current.getClass();
            }
        }
        return phone;
    }

    /** Starts afresh and waits for the language menu, then picks English. */
    public static Phone toMainMenu(boolean wipe) throws Exception {
        Phone phone = start(wipe);
        phone.waitMenu(5);
        phone.press("SELECT");
        // Menu 5 opens with its first entry highlighted, so SELECT picks English and leads to main
        // menu 0.
        phone.waitMenu(0);
        return phone;
    }

    /** Waits until the menu is open and takes keys. */
    public void waitMenu(int id) throws Exception {
        waitFor("menuId", id, 20000);
        // The longer timeout is on menuId because the startup screens come before the first menu.
        waitFor("screenState", 2, 5000);
    }

    /** From the main menu without a save: New game, through the startup scene, into the hub. */
    public void newGame() throws Exception {
        press("SELECT");
        // textId 2 with state 66 marks the startup scene's dialog; SOFT2 closes it, and play then
        // begins in level 0.
        waitFor("textId", 2, 20000);
        waitFor("screenState", 66, 5000);
        press("SOFT2");
        waitPlay(0);
    }

    /** Walks into a level as its door does (selectLevel), through its name screen. */
    public void enter(int level) throws Exception {
        call("selectLevel", level);
        waitPlay(level);
    }

    private static J2SEButton button(String name) {
        // Finds the emulated device's button by name; an unknown name throws
        // IllegalArgumentException.
        Enumeration<?> buttons = DeviceFactory.getDevice().getButtons().elements();
        while (buttons.hasMoreElements()) {
            J2SEButton button = (J2SEButton) buttons.nextElement();
            if (button.getName().equals(name)) {
                return button;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Holds a button of the phone (SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, 0-9) for ms. */
    public void hold(String name, long ms) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(button(name), '\0');
        Thread.sleep(ms);
        input.buttonReleased(button(name), '\0');
        // The pause after release keeps this press apart from the next one.
        Thread.sleep(120);
    }

    /**
     * Holds a button while watching a field of the entity (of the game when entity is null); true
     * when it took the value within a second.
     */
    public boolean seen(String name, Object entity, String field, int value) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(button(name), '\0');
        boolean seen = false;
        long start = System.currentTimeMillis();
        boolean held = true;
        while (!seen && System.currentTimeMillis() < start + 1000) {
            // Polls every 5 ms and releases the button after 100 ms, but keeps watching up to 1 s,
            // so a value reached only after the release is still caught.
            seen = (entity == null ? num(field) : of(entity, field)) == value;
            if (held && System.currentTimeMillis() > start + 100) {
                input.buttonReleased(button(name), '\0');
                held = false;
            }
            Thread.sleep(5);
        }
        if (held) {
            input.buttonReleased(button(name), '\0');
        }
        // The final 500 ms lets whatever the press started finish before the caller goes on.
        Thread.sleep(500);
        return seen;
    }

    public void press(String name) throws Exception {
        hold(name, 60);
        // A press takes about 380 ms in all: 60 held, then 120 and 200 of waiting.
        Thread.sleep(200);
    }

    public Object get(String field) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(canvas);
    }

    public int num(String field) throws Exception {
        // Any Number field is read as an int, so waitFor works on byte, short and int fields
        // alike.
        return ((Number) get(field)).intValue();
    }

    public boolean flag(String field) throws Exception {
        return (Boolean) get(field);
    }

    /** The items of the open menu. */
    public Object[] menuItems() throws Exception {
        // items is read from whatever object menu holds, so that object must declare a field named
        // items.
        Field items = get("menu").getClass().getDeclaredField("items");
        items.setAccessible(true);
        return (Object[]) items.get(get("menu"));
    }

    public String text(int index) throws Exception {
        return ((String[]) get("menuText"))[index];
    }

    /** A field of an entity (the player, an entry of a list). */
    public static int of(Object entity, String field) throws Exception {
        // getField reaches only public fields, which is why this works on Entity's public fields.
        return entity.getClass().getField(field).getInt(entity);
    }

    public Object call(String method, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            // Matches on name and argument count alone and invokes with a null receiver, so only
            // static methods can be called, and with two overloads of the same count the first one
            // found is used.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Waits until an int field holds the value; fails after timeout ms. */
    public void waitFor(String field, int value, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (num(field) != value) {
            if (System.currentTimeMillis() > end) {
                // The message also reports screenState, to show where the game stood when the wait
                // ran out.
                throw new AssertionError(field + " is " + num(field) + ", not " + value + " (screenState "
                        + num("screenState") + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for play (state 6) with the level loaded and no script running. */
    public void waitPlay(int level) throws Exception {
        // Waits in order for the level, play state 6, queueTop -1 and scrollTargetX -1, then 300
        // ms more before input resumes.
        waitFor("currentLevel", level, 15000);
        waitFor("screenState", 6, 15000);
        waitFor("queueTop", -1, 15000);
        waitFor("scrollTargetX", -1, 5000);
        Thread.sleep(300);
    }

    /** Walks one tile per press in a direction of the keypad (2 up, 8 down, 4 left, 6 right). */
    public void walk(String key, int tiles) throws Exception {
        for (int i = 0; i < tiles; i++) {
            // Each step holds the key 80 ms and then waits 300 ms, so the one-tile slide ends
            // before the next press.
            hold(key, 80);
            Thread.sleep(300);
        }
    }
}
