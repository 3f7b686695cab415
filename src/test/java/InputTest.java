/*
 * Checks how Input turns key events into per-frame state: keyDown and keyUp only record, and each
 * beginPaint starts a frame where a recorded press reads as pressed once and as held until
 * released. The test calls beginPaint itself, and each test starts from the empty frame noKeys
 * builds, since Input's state is static and shared.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Key latching per frame, driven by the calls DeviceCanvas's key handlers make (no game thread in
 * this JVM, so the test is the one that starts frames).
 */
public class InputTest {
    static final int FIRE = 256;
    static final int UP = 1;

    @Before
    public void noKeys() {
        // resetKeys(0) drops pending and held keys, and beginPaint closes that frame, so nothing
        // from an earlier test carries over.
        Input.resetKeys(0);
        Input.beginPaint();
    }

    @Test
    public void aPressIsSeenInExactlyOneFrameWhileHeldLasts() {
        Input.keyDown(FIRE);
        assertFalse("not before the frame starts", Input.isPressed(FIRE));
        Input.beginPaint();
        assertTrue(Input.isPressed(FIRE));
        assertTrue(Input.isHeld(FIRE));
        Input.beginPaint();
        // A second frame stops reporting the press, though the key is still held.
        assertFalse(Input.isPressed(FIRE));
        assertTrue(Input.isHeld(FIRE));
        Input.keyUp(FIRE);
        assertFalse(Input.isHeld(FIRE));
    }

    @Test
    public void aPressReleasedBeforeTheFrameStillCountsOnceAndIsDownDuringIt() {
        Input.keyDown(FIRE);
        Input.keyUp(FIRE);
        // The press latched before the release still shows as pressed and held in this frame.
        Input.beginPaint();
        assertTrue(Input.isPressed(FIRE));
        assertTrue(Input.isHeld(FIRE));
        Input.beginPaint();
        assertFalse(Input.isHeld(FIRE));
    }

    @Test
    public void resetKeysSetsThisFramesPressesAndDropsPendingAndHeldKeys() {
        Input.keyDown(FIRE);
        // resetKeys takes effect at once, so UP reads as pressed before any frame starts.
        Input.resetKeys(UP);
        assertTrue(Input.isPressed(UP));
        assertFalse(Input.isHeld(FIRE));
        Input.beginPaint();
        assertFalse("the pending press is gone", Input.isPressed(FIRE));
        assertFalse(Input.isPressed(UP));
    }

    @Test
    public void clearKeysAlsoDropsThePointerAndEndsTheKeySequence() {
        // Sets the sequence fields directly so clearKeys has an active sequence to end.
        Input.sequenceKeys = new int[]{UP};
        Input.sequenceIndex = 0;
        Input.sequenceActive = true;
        Input.pointerDown();
        Input.keyDown(FIRE);
        Input.clearKeys();
        Input.beginPaint();
        assertFalse(Input.isPointerPressed());
        assertFalse(Input.isAnyKeyPressed());
        assertFalse(Input.sequenceActive);
    }
}
