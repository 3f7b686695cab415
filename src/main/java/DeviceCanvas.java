import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The one full-screen canvas the game draws on; it turns key codes into Input's key bits.
 */
public class DeviceCanvas extends GameCanvas {
    /**
     * Digit, star and pound keys in key-bit order: index i is bit 1 << i.
     */
    private static final String KEYS = "2369874150*#";

    public DeviceCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased for game keys too.
        super(false);
        setFullScreenMode(true);
    }

    /**
     * The raw graphics of the off-screen buffer (a new Graphics on each call).
     */
    public Graphics getGraphics() {
        return super.getGraphics();
    }

    /**
     * The billing layer's view of the screen: this canvas.
     */
    public DeviceCanvas getScreen() {
        return this;
    }

    /**
     * The key bits pressed in this frame.
     */
    public int getSlotCount() {
        return Input.pressedKeys;
    }

    /**
     * Input's key bit for a key code, or 0: digits, * and # by character, -6 and -7 the soft
     * keys, the rest by game action.
     */
    int toKeyBit(int keyCode) {
        // indexOf treats the key code as a character, so '2' gives bit 1 and '5' bit 256, the same
        // bits as UP and FIRE. Negative codes find nothing here.
        int index = KEYS.indexOf(keyCode);
        if (index >= 0) {
            return 1 << index;
        }
        if (keyCode == -6) {
            return 4096;
        }
        if (keyCode == -7) {
            return 8192;
        }
        int action;
        try {
            // getGameAction throws IllegalArgumentException for a code that is no valid key; such
            // a code maps to no bit.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case RIGHT:
                return 4;
            case DOWN:
                return 16;
            case LEFT:
                return 64;
            case FIRE:
                return 256;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        // Unmapped keys still reach Input, as bit 0.
        Input.keyDown(toKeyBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        Input.keyUp(toKeyBit(keyCode));
    }

    protected void pointerPressed(int x, int y) {
        Input.pointerDown();
    }

    /**
     * Pauses while another screen covers the canvas. Making the canvas current again while it is
     * current calls this after showNotify in MicroEmulator, so a canvas still shown stays running.
     */
    protected void hideNotify() {
        if (!isShown()) {
            Input.paused = true;
        }
    }

    protected void showNotify() {
        Input.paused = false;
    }
}
