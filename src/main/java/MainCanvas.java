/*
 * Runs a fixed-rate game loop on its own thread and routes input and drawing to the active screen.
 * The constructor starts the thread, and run builds the GameWorld, sets state 1, then repeatedly
 * calls update and requestRepaint. The static state picks the target: 1 sends update and render to
 * gameWorld, and 2 sends them to uiScreen. Key events are turned into bit masks in the static
 * pressedKeys and heldKeys fields, which the consume and isHeld helpers read. paint draws only
 * after requestRepaint has set repaintPending.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {
    public static boolean enabled = true;

    /**
     * When the loop finds this false, it calls notifyDestroyed on the MIDlet and the thread ends.
     */
    public boolean running = true;
    public boolean hidden = false;

    // Bit masks produced by mapKeyCode: pressed keys are consumed once, held keys last until release
    public static int pressedKeys = 0;
    public static int heldKeys = 0;

    /**
     * These defaults apply only until run reads the real canvas size.
     */
    public static short screenWidth = 176;
    public static short screenHeight = 208;
    /**
     * 1 routes to gameWorld and 2 to uiScreen; other values make update and render skip the
     * state-specific work.
     */
    public static int state;

    /**
     * Set only by requestRepaint and cleared by paint, so repaints the system starts on its own
     * draw nothing.
     */
    private boolean repaintPending = false;

    public PopupScreen uiScreen;
    public GameWorld gameWorld;

    private String leftSoftLabel = "";
    private String rightSoftLabel = "";

    public static MIDlet midlet;

    /**
     * The loop thread starts here, so gameWorld is still null when the constructor returns.
     */
    public MainCanvas(MIDlet owner, Display display) {
        midlet = owner;
        this.setFullScreenMode(true);
        Thread t = new Thread(this);
        t.start();
    }

    public final void update() {
        switch (state) {
            case 1: {
                gameWorld.update();
                break;
            }
            case 2: {
                uiScreen.update();
                break;
            }
        }
        // lateUpdate runs in every state, after the state-specific update.
        if (null != gameWorld) {
            gameWorld.lateUpdate();
        }
    }

    /**
     * Draws only when the loop has asked for this frame, then clears the flag so a later system
     * repaint skips drawing.
     */
    public final void paint(Graphics g) {
        if (!repaintPending) {
            return;
        }
        repaintPending = false;
        render(g);
    }

    private void render(Graphics g) {
        switch (state) {
            case 1: {
                gameWorld.render(g);
                return;
            }
            case 2: {
                uiScreen.render(g);
                return;
            }
        }
    }

    public final void setState(int state) {
        // Clears held keys before the early return, so they are cleared even when the state does
        // not change.
        keyReleased(0);
        if (MainCanvas.state == state) {
            return;
        }
        MainCanvas.state = state;
        switch (state) {
            case 1: {
                break;
            }
            case 2: {
                uiScreen.update();
                break;
            }
        }
    }

    public final void run() {
        // With the flag false, this first repaint paints nothing.
        repaintPending = false;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
        // The size is read only after full-screen mode and the pause, so it reflects the
        // full-screen canvas.
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        hidden = false;
        gameWorld = new GameWorld(this);
        state = 1;
        // A frame that takes 20 ms to update and repaint sleeps the remaining 30 ms.
        while (true) {
            if (!this.running) {
                midlet.notifyDestroyed();
                return;
            }
            long startTime = System.currentTimeMillis();
            update();
            requestRepaint();
            // Keep a frame time of at least 50 ms
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 50L) {
                try {
                    Thread.sleep(50L - elapsed);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so each loop frame finishes drawing before
     * timing ends.
     */
    public final void requestRepaint() {
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    // Maps a device key code to the game's key bit mask
    public final int mapKeyCode(int keyCode) {
        // Negative soft key codes -21 and -22 are flipped to 21 and 22, so they give the masks 32
        // and 64 below.
        if (keyCode < 0 && (keyCode == -21 || keyCode == -22)) {
            keyCode = -keyCode;
        }
        // Key codes -8 and 8 both end up as 524288.
        if (keyCode < 0 && (keyCode == 8 || keyCode == -8)) {
            return 524288;
        }
        if (keyCode == 21) {
            return 32;
        }
        if (keyCode == 22) {
            return 64;
        }
        if (keyCode == 8) {
            return 524288;
        }
        // Number keys, star and pound each get their own bit, from 128 up to 262144.
        switch (keyCode) {
            case Canvas.KEY_POUND: {
                return 256;
            }
            case Canvas.KEY_STAR: {
                return 128;
            }
            case Canvas.KEY_NUM0: {
                return 512;
            }
            case Canvas.KEY_NUM1: {
                return 1024;
            }
            case Canvas.KEY_NUM2: {
                return 2048;
            }
            case Canvas.KEY_NUM3: {
                return 4096;
            }
            case Canvas.KEY_NUM4: {
                return 8192;
            }
            case Canvas.KEY_NUM5: {
                return 16384;
            }
            case Canvas.KEY_NUM6: {
                return 32768;
            }
            case Canvas.KEY_NUM7: {
                return 65536;
            }
            case Canvas.KEY_NUM8: {
                return 131072;
            }
            case Canvas.KEY_NUM9: {
                return 262144;
            }
            default: {
                // Other keys fall back to the device game action, and a failing lookup counts as
                // no action, giving mask 0.
                int gameAction = 0;
                try {
                    gameAction = getGameAction(keyCode);
                } catch (Exception e) {
                }
                switch (gameAction) {
                    case Canvas.DOWN: {
                        return 2;
                    }
                    case Canvas.UP: {
                        return 1;
                    }
                    case Canvas.LEFT: {
                        return 4;
                    }
                    case Canvas.RIGHT: {
                        return 8;
                    }
                    case Canvas.FIRE: {
                        return 16;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
    }

    /**
     * Only the most recent key is kept, because both masks are overwritten and never OR'd. An
     * unmapped key clears them to 0.
     */
    public final void keyPressed(int keyCode) {
        synchronized (MainCanvas.class) {
            heldKeys = mapKeyCode(keyCode);
            pressedKeys = heldKeys;
        }
    }

    /**
     * Clears every held bit, whatever key was released.
     */
    public final void keyReleased(int keyCode) {
        heldKeys = 0;
    }

    public final void showNotify() {
        // When gameWorld asks for it, visibility changes are ignored entirely.
        if (null != gameWorld && gameWorld.ignoresVisibilityChange()) {
            return;
        }
        switch (state) {
            case 1: {
                hidden = false;
                return;
            }
        }
    }

    /**
     * Sets hidden in every state, but only showNotify in state 1 clears it again.
     */
    public final void hideNotify() {
        if (null != gameWorld && gameWorld.ignoresVisibilityChange()) {
            return;
        }
        hidden = true;
        if (null != gameWorld) {
            gameWorld.onHide();
        }
        switch (state) {
            case 1: {
                break;
            }
            case 2: {
                // In the UI state, losing visibility closes the screen with code 4.
                uiScreen.close(4);
                return;
            }
        }
    }

    /**
     * Clears all pressed bits, not just the tested one, so a press can satisfy at most one consume
     * call. For example, consumeAction testing 32 and finding it clears 16 as well.
     */
    public static final synchronized boolean consumePressed(int key) {
        if (0 == (pressedKeys & key)) {
            return false;
        }
        pressedKeys = 0;
        return true;
    }

    public static final boolean isHeld(int key) {
        return 0 != (heldKeys & key);
    }

    public final void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
    }

    public final boolean consumeLeftSoft() {
        return consumePressed(32);
    }

    public final boolean consumeRightSoft() {
        return consumePressed(64);
    }

    /**
     * The left soft key (32), fire (16) or number 5 (16384) each count as an action. The
     * directional helpers likewise accept either the game action or the matching number key.
     */
    public final boolean consumeAction() {
        return consumePressed(32) || consumePressed(16) || consumePressed(16384);
    }

    public final boolean consumeFire() {
        return consumePressed(16) || consumePressed(16384);
    }

    public final boolean consumeLeft() {
        return consumePressed(4) || consumePressed(8192);
    }

    public final boolean consumeRight() {
        return consumePressed(8) || consumePressed(32768);
    }

    public final boolean consumeUp() {
        return consumePressed(1) || consumePressed(2048);
    }

    public final boolean consumeDown() {
        return consumePressed(2) || consumePressed(131072);
    }

    public final boolean isLeftHeld() {
        return isHeld(4) || isHeld(8192);
    }

    public final boolean isRightHeld() {
        return isHeld(8) || isHeld(32768);
    }

    public final boolean isUpHeld() {
        return isHeld(1) || isHeld(2048);
    }

    public final boolean isDownHeld() {
        return isHeld(2) || isHeld(131072);
    }

    /**
     * Keys 21 and 22 select the left and right labels. Other keys are ignored, and a null value is
     * stored as an empty string.
     */
    private void setSoftLabel(int key, String value) {
        if (null == value) {
            value = "";
        }
        if (key == 21) {
            this.leftSoftLabel = value;
        } else if (key == 22) {
            rightSoftLabel = value;
        }
    }

    public final void setSoftLabels(String left, String right) {
        setSoftLabel(21, left);
        setSoftLabel(22, right);
    }

    /**
     * Returns null for any key other than 21 or 22.
     */
    public final String getSoftLabel(int key) {
        if (key == 21) {
            return this.leftSoftLabel;
        }
        if (key == 22) {
            return this.rightSoftLabel;
        }
        return null;
    }
}
