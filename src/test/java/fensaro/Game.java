package fensaro;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet as MicroEmulator starts it with no window: its game thread runs, and the test plays
 * the part of the display thread, pressing keys through GameCanvas.keyPressed and painting through
 * GameCanvas.paint. MicroEmulator's class loader holds the game's classes, so they are reached by
 * reflection. Record stores are files under user.home, so a second start reads what the first
 * saved.
 */
final class Game {
    /**
     * Negative codes the canvas reads as directions and soft keys; digits and * are passed as
     * their characters.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final ClassLoader loader;
    final Object canvas;
    private final Graphics graphics;

    private Game(ClassLoader loader, Object canvas) {
        this.loader = loader;
        this.canvas = canvas;
        // Off-screen target for paint calls, at the screen size the tests draw to.
        graphics = Image.createImage(176, 220).getGraphics();
    }

    private static final java.util.Vector<Game> started = new java.util.Vector<Game>();

    /** Starts the MIDlet, once the games of earlier starts have ended; fresh drops their saves. */
    static Game start(boolean fresh) throws Exception {
        // Ends earlier games so only one game thread runs at a time.
        for (Game game : started)
            game.exit();
        started.clear();
        if (fresh)
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "fensaro.SouthParkVodafone"});
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Game game = new Game(loader, loader.loadClass("fensaro.SouthParkVodafone").getField("gameCanvas").get(null));
        started.add(game);
        // The first scene appears only after the game thread has started.
        game.until(() -> game.scene() != null, 5000);
        return game;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    /** The game screen the canvas runs. */
    Object scene() {
        return get(canvas, "currentScene");
    }

    int screen() {
        return (Integer) get(scene(), "screenId");
    }

    /** The selected row of the screen's list. */
    int selected() {
        return (Integer) call(get(scene(), "listPanel"), "getSelected");
    }

    void press(int keyCode) {
        try {
            // Keys go only to a settled screen, so the asserts that follow a press read the screen
            // the key led to.
            until(() -> (Integer) get(scene(), "transitionPhase") == 0 && (Integer) get(scene(), "nextSceneId") == 0, 3000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        call(canvas, "keyPressed", keyCode);
        call(canvas, "keyReleased", keyCode);
        // Two short frames let the key be processed and the screen repaint.
        frames(2, 20);
    }

    void press(int... keyCodes) {
        for (int keyCode : keyCodes)
            press(keyCode);
    }

    /** Runs frames of the given length in milliseconds the way GameCanvas.run does, then paints. */
    boolean frames(int count, int millis) {
        boolean running = true;
        for (int i = 0; i < count && running; i++) {
            // The same lock the game thread and paint take, so a test frame never overlaps one of
            // the game's own.
            synchronized (canvas) {
                setStatic("fensaro.mengine.GameCanvas", "frameDelta", millis);
                call(canvas, "processInput");
                call(canvas, "consumeKeyEvents");
                if ((Integer) get(canvas, "stateFlags") == 1)
                    running = (Boolean) call(scene(), "update");
                call(canvas, "paint", graphics);
            }
        }
        return running;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Plays frames in real time until the condition holds; fails after timeout milliseconds. */
    void until(Condition condition, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
            // Before the first scene there is nothing to run.
            if (get(canvas, "currentScene") != null)
                frames(1, 20);
        }
    }

    /** Waits for the splash and title screens and stops at the language list. */
    Game toLanguages() throws Exception {
        until(() -> screen() == 3, 8000);
        return this;
    }

    /** From the language list to the main menu, in English. */
    Game toMenu() throws Exception {
        toLanguages().press(FIRE);
        return this;
    }

    /** Ends the MIDlet as Exit does, so its game thread stops. */
    void exit() throws Exception {
        if (scene() == null)
            return;
        set(scene(), "exitRequested", true);
        call(canvas, "setSuspended", false, true);
        call(canvas, "setSuspended", false, false);
        until(() -> !loopRunning(), 5000);
    }

    /** Whether a thread is still in GameCanvas.run. */
    static boolean loopRunning() {
        // The game thread is not held, so its presence is read from every thread's stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("fensaro.mengine.GameCanvas") && frame.getMethodName().equals("run"))
                    return true;
        return false;
    }

    Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object getStatic(String className, String name) {
        try {
            return field(loader.loadClass(className), name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void setStatic(String className, String name, Object value) {
        try {
            field(loader.loadClass(className), name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Searches up the superclasses; a field declared in a subclass wins over one of the same
        // name above it.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }

    Object call(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    Object callStatic(String className, String name, Object... args) {
        try {
            return invoke(loader.loadClass(className), null, name, args);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object invoke(Class<?> type, Object target, String name, Object... args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwrapped so the test sees the game's own exception.
                        if (e.getCause() instanceof RuntimeException)
                            throw (RuntimeException) e.getCause();
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
        throw new RuntimeException("no method " + name);
    }

    byte[] memory() {
        return (byte[]) getStatic("fensaro.mengine.GameCanvas", "memory");
    }

    /** Where GameScreen.getEntryOffset puts an entry id, in the chosen language. */
    int offset(int id) {
        return (Integer) callStatic("fensaro.GameScreen", "getEntryOffset", id);
    }

    /** The text the menu data holds for an entry id. */
    String text(int id) {
        return string(offset(id));
    }

    /** The zero-terminated text at an offset of the memory. */
    String string(int offset) {
        byte[] memory = memory();
        int end = offset;
        while (memory[end] != 0)
            end++;
        return new String(memory, offset, end - offset);
    }

    /** The three medal counts the high-scores screen writes into text 26. */
    String medalCounts() {
        int offset = offset(26);
        byte[] memory = memory();
        // The three counts sit at every third byte, one character each.
        return "" + (char) memory[offset] + (char) memory[offset + 3] + (char) memory[offset + 6];
    }

    /** The player SoundManager holds for the sound id GameScreen keeps in the named field. */
    javax.microedition.media.Player sound(String idField) {
        Object[] players = (Object[]) getStatic("fensaro.mengine.SoundManager", "players");
        return (javax.microedition.media.Player) players[(Integer) getStatic("fensaro.GameScreen", idField)];
    }

    /** The widget the current screen added last. */
    Object lastWidget() {
        return ((java.util.Vector<?>) get(get(scene(), "panel"), "children")).lastElement();
    }
}
