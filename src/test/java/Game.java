import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet jar in MicroEmulator's headless mode with the project's device
 * descriptor, presses its keys and reads the running game by reflection (its classes live in
 * MicroEmulator's MIDlet class loader).
 */
public class Game {

    public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    static {
        // Record stores go to user.home/.microemulator; keep them inside target.
        System.setProperty("user.home", new File("target/home").getAbsolutePath());
    }

    public MIDlet midlet;
    public Object view, engine, screen;

    /** Starts the game; fresh removes the record stores of earlier launches. */
    public static Game launch(boolean fresh) throws Exception {
        if (fresh) {
            delete(new File("target/home/.microemulator"));
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--rms", "file", "--device", "org/microemu/device/default/keys.xml", System.getProperty("midlet.jar", "target/candles-1.0.0.jar")});
        Game game = new Game();
        long end = System.currentTimeMillis() + 20000;
        while (game.screen == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass().getName().equals("TheMain")) {
                game.midlet = m;
                game.view = get(m, "canvas");
                game.engine = game.view == null ? null : get(game.view, "engine");
                game.screen = game.engine == null ? null : get(game.engine, "screen");
            }
        }
        if (game.screen == null) {
            throw new AssertionError("the MIDlet did not start");
        }
        game.waitState(4);
        return game;
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Ends the frame loop the way the game does, by reaching state 0. */
    public void stop() throws Exception {
        set(screen, "state", 0);
        until(() -> get(midlet, "gameThread") == null);
    }

    public MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** Presses and releases a key, then waits until the game has received it and a frame has handled it. */
    public void key(int code) throws Exception {
        access().getDisplayAccess().keyPressed(code);
        access().getDisplayAccess().keyReleased(code);
        received();
        until(() -> !latched());
    }

    /** Waits until the display has run the events queued so far (keys go through its queue). */
    public void received() throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        Display.getDisplay(midlet).callSerially(() -> ran.set(true));
        until(ran::get);
    }

    /** Whether a key waits for the next frame. */
    public boolean latched() throws Exception {
        for (boolean b : (boolean[]) get(engine, "keyPressed")) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, at most 15 s; returns whether it does. */
    public static boolean until(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return condition.holds();
    }

    public void keys(int... codes) throws Exception {
        for (int c : codes) {
            key(c);
        }
    }

    public int state() throws Exception {
        return (Integer) get(screen, "state");
    }

    /** Waits until the screen has landed in the state (transitions included). */
    public void waitState(int state) throws Exception {
        until(() -> state() == state && (Integer) get(screen, "pendingState") == state && (Integer) get(screen, "pendingTransition") == 0);
        if (state() != state) {
            throw new AssertionError("expected state " + state + " but is " + state());
        }
        Thread.sleep(150);
    }

    /** From the sound question through the logos, the typed line and the splash to the menu. */
    public void toMenu() throws Exception {
        key(FIRE);
        keys(FIRE, FIRE, FIRE);
        waitState(5);
        key(FIRE);
        waitState(6);
        key(FIRE);
        waitState(7);
    }

    /** From the main menu: a new game without progress, through the story, onto board 1. */
    public void toFirstBoard() throws Exception {
        key(FIRE);
        waitState(20);
        keys(FIRE, FIRE);
        waitState(16);
        closeBox();
    }

    /** Pages through the hint box that is shown, until it closes. */
    public void closeBox() throws Exception {
        for (int i = 0; i < 30 && (Integer) get(screen, "activePath") != -1; i++) {
            key(FIRE);
        }
    }

    public Object panel() throws Exception {
        return get(screen, "panel");
    }

    /** The running game's class of that name, from the MIDlet's class loader. */
    public Class<?> cls(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    public Object callStatic(String cls, String method, Object... args) throws Exception {
        return call(cls(cls), null, method, args);
    }

    public static Object call(Object target, String method, Object... args) throws Exception {
        return call(target.getClass(), target, method, args);
    }

    private static Object call(Class<?> c, Object target, String method, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target instanceof Class ? (Class<?>) target : target.getClass(), name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target instanceof Class ? (Class<?>) target : target.getClass(), name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
