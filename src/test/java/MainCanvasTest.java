/*
 * Checks that MainCanvas maps device key codes to single-bit flags, that each press is consumed
 * once by its consume method, and that a held key stays held through consumes until it is
 * released.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainCanvasTest {
    @Test
    public void mapsTheDeviceKeys() throws Exception {
        MainCanvas canvas = Emulator.canvas();
        assertEquals(32, canvas.mapKeyCode(-21));
        assertEquals(64, canvas.mapKeyCode(-22));
        assertEquals(524288, canvas.mapKeyCode(-8));
        assertEquals(16384, canvas.mapKeyCode(53));
        assertEquals("fire by its game action", 16, canvas.mapKeyCode(-5));
        assertEquals(1, canvas.mapKeyCode(-1));
        assertEquals(2, canvas.mapKeyCode(-2));
        assertEquals(4, canvas.mapKeyCode(-3));
        assertEquals(8, canvas.mapKeyCode(-4));
        // A code with no mapping yields 0.
        assertEquals(0, canvas.mapKeyCode(99));
    }

    @Test
    public void aPressIsConsumedOnceAndAHoldLastsUntilRelease() throws Exception {
        MainCanvas canvas = Emulator.canvas();
        canvas.keyPressed(-5);
        assertTrue(canvas.consumeFire());
        assertFalse(canvas.consumeFire());
        canvas.keyPressed(-21);
        assertTrue(canvas.consumeAction());
        // Consuming the action also cleared the -21 press, so consumeLeftSoft finds nothing left.
        assertFalse("the action took the left soft key", canvas.consumeLeftSoft());
        canvas.keyPressed(52);
        assertFalse(canvas.consumeRight());
        assertTrue(canvas.isLeftHeld());
        // Consuming clears the press but not the hold, which only keyReleased ends.
        assertTrue(canvas.consumeLeft());
        assertTrue(canvas.isLeftHeld());
        canvas.keyReleased(52);
        assertFalse(canvas.isLeftHeld());
    }
}
