import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Runs its own game loop thread from the constructor; state 1 drives gameWorld, state 2 drives
 * uiScreen, and other values update and draw nothing.
 */
public final class MainCanvas extends Canvas implements Runnable {
    public static boolean enabled = true;

    public boolean running = true;
    public boolean hidden = false;

    // Bit masks produced by mapKeyCode: pressed keys are consumed once, held keys last until release
    public static int pressedKeys = 0;
    public static int heldKeys = 0;

    public static short screenWidth = 176;
    public static short screenHeight = 208;
    public static int state;

    private boolean repaintPending = false;

    public PopupScreen uiScreen;
    public GameWorld gameWorld;

    private String firstString = "";
    private String secondString = "";

    public static MIDlet midlet;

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
        if (null != gameWorld) {
            gameWorld.lateUpdate();
        }
    }

    public final void paint(Graphics g) {
        // Draws only after requestRepaint, so the repaint at startup, or any the system triggers,
        // leaves the screen unpainted.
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
        // Clears held keys before the state check, so a held key is dropped even when the state
        // does not change.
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
                // Runs one uiScreen update on entry so it is prepared before its first frame;
                // uiScreen must be set before switching to 2.
                uiScreen.update();
                break;
            }
        }
    }

    public final void run() {
        // Services one repaint that draws nothing, then waits 100 ms before reading the size,
        // since full screen mode may change getWidth and getHeight.
        repaintPending = false;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        hidden = false;
        gameWorld = new GameWorld(this);
        // gameWorld is created before state becomes 1, because update and render in state 1 use it
        // without a null check.
        state = 1;
        while (true) {
            // Clearing running ends the loop at the start of the next frame and destroys the
            // MIDlet.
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

    public final void requestRepaint() {
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    // Maps a device key code to the game's key bit mask
    public final int mapKeyCode(int keyCode) {
        // Turns -21 and -22 into 21 and 22 so both signs of these codes reach the same soft key
        // masks.
        if (keyCode < 0 && (keyCode == -21 || keyCode == -22)) {
            keyCode = -keyCode;
        }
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
        switch (keyCode) {
            case 35: {
                return 256;
            }
            case 42: {
                return 128;
            }
            case 48: {
                return 512;
            }
            case 49: {
                return 1024;
            }
            case 50: {
                return 2048;
            }
            case 51: {
                return 4096;
            }
            case 52: {
                return 8192;
            }
            case 53: {
                return 16384;
            }
            case 54: {
                return 32768;
            }
            case 55: {
                return 65536;
            }
            case 56: {
                return 131072;
            }
            case 57: {
                return 262144;
            }
            default: {
                // Anything not matched above falls back to the game action; if getGameAction
                // throws, the action stays 0 and the key maps to mask 0.
                int gameAction = 0;
                try {
                    gameAction = getGameAction(keyCode);
                } catch (Exception e) {
                }
                switch (gameAction) {
                    case 6: {
                        return 2;
                    }
                    case 1: {
                        return 1;
                    }
                    case 2: {
                        return 4;
                    }
                    case 5: {
                        return 8;
                    }
                    case 8: {
                        return 16;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Only one key is tracked at a time: a new press replaces both masks instead of adding a
        // bit.
        synchronized (MainCanvas.class) {
            heldKeys = mapKeyCode(keyCode);
            pressedKeys = heldKeys;
        }
    }

    public final void keyReleased(int keyCode) {
        heldKeys = 0;
    }

    public final void showNotify() {
        // While gameWorld reports it ignores visibility changes, the hidden flag and onHide are
        // both left as they are.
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
                // Hiding while the popup is open closes it with code 4.
                uiScreen.close(4);
                return;
            }
        }
    }

    public static final synchronized boolean consumePressed(int key) {
        // A match clears every pressed bit, not just the one asked for, so only the first consume
        // call per press returns true.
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

    public final boolean consumeAction() {
        // Short-circuit order matters: once one mask matches, pressedKeys is 0, so the later masks
        // are never tested against it.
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

    private void setString(int key, String value) {
        if (null == value) {
            value = "";
        }
        // Only keys 21 and 22 store a value; null is saved as an empty string, and any other key
        // is ignored.
        if (key == 21) {
            this.firstString = value;
        } else if (key == 22) {
            secondString = value;
        }
    }

    public final void setStrings(String first, String second) {
        setString(21, first);
        setString(22, second);
    }

    public final String getString(int key) {
        if (key == 21) {
            return this.firstString;
        }
        if (key == 22) {
            return this.secondString;
        }
        // Keys other than 21 and 22 return null, not an empty string.
        return null;
    }
}
