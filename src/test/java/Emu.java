import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator inside the test JVM (system class loader, so the game's statics
 * are the test's statics; record stores in memory) and drives it the way the device does: key
 * codes go through DeviceCanvas's key handlers, and waits count the game thread's frames.
 */
final class Emu {
    /**
     * MIDP number key codes equal the digit characters, so '2' is KEY_NUM2.
     */
    static final int UP = '2';
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int FIRE = '5';
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /** The device's arrow keys, which DeviceCanvas maps by game action. */
    static final int ARROW_UP = -1;
    static final int ARROW_DOWN = -2;

    /** Frames to wait after a press that turns the main menu, until it takes keys again. */
    static final int TURN = 7;

    private static final long TIMEOUT = 20000;
    private static Thread game;

    private Emu() {
    }

    /** Starts the MIDlet from the JAD and returns once the game thread runs. */
    static void boot() {
        System.setProperty("java.awt.headless", "true");
        // The system class loader makes the game's statics the ones the tests read and set.
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "src/main/jad/p54.jad", "XMIDlet"});
        waitFor("the game thread", () -> gameThread() != null);
    }

    /** Boots, answers the music prompt with the given soft key and waits for the title's key prompt. */
    static void bootToTitle(int musicAnswer) {
        boot();
        waitFor("the music prompt", () -> inside("MainCanvas", "askMusicOption"));
        press(musicAnswer);
        waitFor("the title", () -> inside("MainCanvas", "onUpdate"));
        frames(12); // the cover fades in over 11 frames, keys are ignored meanwhile
    }

    /** From the title: any key (0 here), then waits until the rotating menu has slid in and takes keys. */
    static void titleToMenu() {
        press('0');
        frames(13); // 8 frames of darkening, 4 of sliding in
    }

    /** Boots to the main menu with music off. */
    static void bootToMenu() {
        bootToTitle(SOFT_RIGHT);
        titleToMenu();
    }

    /** From the main menu: confirms the centre entry (New game at first) and waits for the scene. */
    static Level newGame() {
        press(FIRE);
        waitFor("the first scene", () -> GameLoop.currentScene != null && inside("Level", "play"));
        return GameLoop.currentScene;
    }

    /**
     * Confirms every box the scene's script opens (dialogs, guides, texts) until the scene runs its
     * own frames with none open, so the player takes keys.
     */
    static void untilPlayable() {
        for (int i = 0; i < 100; i++) {
            frames(3);
            if (inside("GameUi", null)) {
                press(FIRE);
            } else if (inside("Level", "runFrame")) {
                return;
            }
        }
        throw new AssertionError("the scene kept a box open" + dump());
    }

    /**
     * Waits until the game thread runs the frame loop of GameUi.method, past the key reset each
     * box makes on entry, so that a press now reaches the box.
     */
    static void inBox(String method) {
        waitFor("GameUi." + method, () -> inside("GameUi", method));
        frames(1);
    }

    /** Presses a key for two game frames, so exactly one frame latches it, then releases it. */
    static void press(int keyCode) {
        Input.getCanvas().keyPressed(keyCode);
        frames(2);
        Input.getCanvas().keyReleased(keyCode);
    }

    /** Presses keys one after another, with the given number of frames after each. */
    static void pressEach(int gap, int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
            frames(gap);
        }
    }

    /** Waits until the game thread has finished n more frames. */
    static void frames(int n) {
        // The target is fixed before waiting, so frames finished during the wait count towards it.
        final int end = GameLoop.getFrameCount() + n;
        waitFor(n + " frames", () -> GameLoop.getFrameCount() >= end);
    }

    /** True while the game thread runs inside cls.method (any method of cls when method is null). */
    static boolean inside(String cls, String method) {
        Thread t = gameThread();
        if (t == null) {
            return false;
        }
        // A snapshot: the game thread may already have moved on when this returns.
        StackTraceElement[] stack = t.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getClassName().equals(cls) && (method == null || stack[i].getMethodName().equals(method))) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the game thread sits out the rest of a frame, so the test may touch the scene. */
    static void idle() {
        waitFor("an idle game thread", () -> inside("GameLoop", "limitFrameRate"));
    }

    /** Polls cond every 10 ms; fails the test when it does not hold within 20 s. */
    static void waitFor(String what, BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + TIMEOUT;
        // Checked before the first sleep, so a condition that already holds returns at once.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + dump());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Writes /s + id into the test class path: background 0, the player at 56,72 facing down, then
     * sprites as {type, x, y, flags, team, visible, attackData...}, the strings, and handlers as
     * {event, type, source, state, script words of the block...}.
     */
    static void writeScene(int id, int[][] sprites, String[] strings, int[]... handlers) throws Exception {
        // The file is written beside Emu.class, inside the test class path.
        File dir = new File(Emu.class.getResource("Emu.class").toURI()).getParentFile();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "s" + id)));
        out.writeInt(0); // background 0, difficulty 0
        out.writeShort(1 + sprites.length);
        // The player: type 15 at 56,72, flags 0x20, team 0, visible, pose 1.
        sprite(out, new int[]{15, 56, 72, 0x20, 0, 1}, 1);
        for (int[] s : sprites)
            sprite(out, s, 0);
        out.writeShort(strings.length);
        for (String s : strings)
            out.writeUTF(s);
        // The first 4 values of a handler are its header; the rest are script words. Handlers of
        // lengths 7 and 5 give 3 + 1 = 4 words.
        int words = 0;
        for (int[] h : handlers)
            words += h.length - 4;
        out.writeShort(words);
        for (int[] h : handlers) {
            for (int i = 4; i < h.length; i++)
                out.writeShort(h[i]);
        }
        out.writeShort(handlers.length);
        int start = 0;
        for (int[] h : handlers) {
            for (int i = 0; i < 4; i++)
                out.writeShort(h[i]);
            // Where the handler's words start in the shared word block: 0, then 3 in that example.
            out.writeShort(start);
            start += h.length - 4;
        }
        out.close();
    }

    private static void sprite(DataOutputStream out, int[] s, int pose) throws Exception {
        out.writeShort(s[0]);
        out.writeShort(s[1]);
        out.writeShort(s[2]);
        out.writeInt(s[3]);
        // Byte order: pose, 0, visible (s[5]), 1, team (s[4]).
        out.write(new byte[]{(byte) pose, 0, (byte) s[5], 1, (byte) s[4]});
        // Two identical boxes {-8, -16, 8, 0}, 16 by 16, reaching up from the sprite's position.
        for (int i = 0; i < 2; i++) {
            out.writeShort(-8);
            out.writeShort(-16);
            out.writeShort(8);
            out.writeShort(0);
        }
        // attackData gets every value after the six fixed fields.
        out.writeShort(s.length - 6);
        for (int i = 6; i < s.length; i++)
            out.writeShort(s[i]);
    }

    private static Thread gameThread() {
        // Once found, the thread is cached. Until it runs GameLoop.run, this returns null and
        // inside reports false.
        if (game == null) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().equals("GameLoop") && e.getMethodName().equals("run")) {
                        game = t;
                    }
                }
            }
        }
        return game;
    }

    private static String dump() {
        Thread t = gameThread();
        StringBuilder b = new StringBuilder("; game thread:");
        if (t != null) {
            for (StackTraceElement e : t.getStackTrace()) {
                b.append("\n  at ").append(e);
            }
        }
        return b.toString();
    }
}
