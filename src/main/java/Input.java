import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The device layer, all static: the canvas, the shared graphics, screen size, keys and pause.
 * Key bits: 1 up/2, 2 key 3, 4 right/6, 8 key 9, 16 down/8, 32 key 7, 64 left/4, 128 key 1,
 * 256 fire/5, 512 key 0, 1024 *, 2048 #, 4096 left soft key, 8192 right soft key.
 * A press is latched by beginPaint and reads as pressed for that one frame.
 */
public class Input {
    /** When set, every GameLoop.beginFrame counts up frameCounter. */
    public static boolean countFrames;
    public static int frameCounter;

    /** Key sequence (set up by scene script command 56): the key bit each step wants. */
    public static int[] sequenceKeys;
    /** The prompt shown for each step while the sequence runs. */
    public static String[] sequenceLabels;
    public static int sequenceId = -1;
    public static int sequenceIndex;
    /** Frames spent on the current step. */
    public static int sequenceTimer;
    public static boolean sequenceActive;

    static boolean paused;
    /** Key bits pressed in this frame. */
    static int pressedKeys;
    private static int pendingKeys;
    private static int heldKeys;
    private static boolean pointerPending;
    private static boolean pointerPressed;
    private static DeviceCanvas canvas;
    private static Graphics2 graphics;

    /**
     * Builds the canvas and its graphics on the first call; every call makes the canvas current
     * and clears the keys.
     */
    public static void init() {
        if (canvas == null) {
            canvas = new DeviceCanvas();
            graphics = new Graphics2(canvas.getGraphics());
        }
        // The canvas is made current on every call, so init also brings the game back after
        // another screen was shown.
        Display.getDisplay(XMIDlet.getInstance()).setCurrent(canvas);
        clearKeys();
    }

    public static DeviceCanvas getCanvas() {
        return canvas;
    }

    /**
     * The one Graphics2 over the canvas buffer; clip and translation persist across frames.
     */
    public static Graphics2 getGraphics() {
        return graphics;
    }

    public static int getWidth() {
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    static synchronized void keyDown(int bit) {
        pendingKeys |= bit;
        // keyUp clears only heldKeys, so a press released before the next frame still reaches
        // beginPaint through pendingKeys.
        heldKeys |= bit;
    }

    static synchronized void keyUp(int bit) {
        heldKeys &= ~bit;
    }

    static synchronized void pointerDown() {
        pointerPending = true;
    }

    /**
     * Starts a frame: the presses since the last frame become this frame's presses, and they
     * advance the key sequence (a wrong key starts it over; a step of 0 takes any key).
     */
    public static synchronized void beginPaint() {
        // Taken under the same lock as keyDown, so no press is lost between reading and clearing.
        // Each press counts in exactly one frame.
        pressedKeys = pendingKeys;
        pendingKeys = 0;
        pointerPressed = pointerPending;
        pointerPending = false;
        // Once sequenceIndex reaches the end, no more presses are counted until isSequenceDone
        // ends the sequence.
        if (sequenceActive && sequenceKeys != null && sequenceIndex < sequenceKeys.length) {
            sequenceTimer++;
            if (pressedKeys != 0) {
                int wanted = sequenceKeys[sequenceIndex];
                // A wrong press resets the sequence to 0 and does not count as step 0, even when
                // it is that step's key. For the keys 16, 16, 64, three presses of 16 leave the
                // index at 0.
                sequenceIndex = wanted == 0 || (pressedKeys & wanted) != 0 ? sequenceIndex + 1 : 0;
                // Any press, right or wrong, restarts the timer for the step.
                sequenceTimer = 0;
            }
        }
    }

    /**
     * Ends a frame: draws the current key-sequence prompt over it.
     */
    public static void endPaint() {
        if (sequenceActive && sequenceLabels != null && sequenceIndex < sequenceLabels.length) {
            // The prompt is centred at three quarters of the screen height, in white with a black
            // outline.
            graphics.drawBorderedString(sequenceLabels[sequenceIndex], getWidth() >> 1, getHeight() * 3 / 4,
                    Graphics.HCENTER | Graphics.VCENTER, 0xffffff, 0);
        }
    }

    public static void flushGraphics() {
        canvas.flushGraphics();
    }

    /**
     * True between pauseApp (or the canvas being hidden) and startApp (or it being shown).
     */
    public static boolean isPaused() {
        return paused;
    }

    /**
     * Whether GameLoop.processFrame waits while paused; always.
     */
    public static boolean pauseEnabled() {
        return true;
    }

    /** Newly pressed in this frame. */
    public static boolean isPressed(int bit) {
        return (pressedKeys & bit) != 0;
    }

    /** Down now, or pressed in this frame (a tap shorter than a frame is down during it). */
    public static boolean isHeld(int bit) {
        // pressedKeys is included so that a tap shorter than a frame still reads as held for that
        // frame.
        return ((heldKeys | pressedKeys) & bit) != 0;
    }

    /** Left soft key or fire pressed. */
    public static boolean isConfirmPressed() {
        return isPressed(4096 | 256);
    }

    /** Right soft key pressed. */
    public static boolean isCancelPressed() {
        return isPressed(8192);
    }

    public static boolean isAnyKeyPressed() {
        return pressedKeys != 0;
    }

    /** The screen was tapped in this frame. */
    public static boolean isPointerPressed() {
        return pointerPressed;
    }

    /**
     * Sets this frame's presses to mask and drops pending and held keys; 0 clears them.
     */
    public static synchronized void resetKeys(int mask) {
        // A nonzero mask fakes presses for the current frame.
        pressedKeys = mask;
        pendingKeys = 0;
        heldKeys = 0;
    }

    /**
     * Clears every key, the pointer and the key sequence.
     */
    public static synchronized void clearKeys() {
        resetKeys(0);
        pointerPending = false;
        pointerPressed = false;
        sequenceActive = false;
    }

    /**
     * True once, when the whole key sequence has been entered; it then ends the sequence.
     */
    public static boolean isSequenceDone() {
        if (sequenceActive && sequenceKeys != null && sequenceIndex >= sequenceKeys.length) {
            sequenceActive = false;
            return true;
        }
        return false;
    }

    /**
     * Device feedback for a hit: vibrates for strength * 50 ms.
     */
    public static void sendCommand(int strength) {
        // strength 4 vibrates for 200 ms and 0 stops vibration. A negative strength gives a
        // negative duration, which vibrate rejects.
        Display.getDisplay(XMIDlet.getInstance()).vibrate(strength * 50);
    }

    // Key tests for the billing dialog (through GameSettings and DisplayFacade).

    /** Left soft key pressed (the billing isLoaded). */
    public static boolean isLoggedIn() {
        return isPressed(4096);
    }

    /** Right soft key pressed (the billing isReady). */
    public static boolean isReady() {
        return isPressed(8192);
    }

    /** Fire pressed (the billing isEnabled). */
    public static boolean isEnabled() {
        return isPressed(256);
    }

    /** Full-screen mode on or off (the billing setFullScreen). */
    public static void setActive(boolean fullScreen) {
        canvas.setFullScreenMode(fullScreen);
    }
}
