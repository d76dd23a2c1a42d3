// Test helper: starts MicroEmulator headless (no X display) on the game's device descriptor, so
// Image, Graphics, RMS and a Canvas work in-process, and drives the game's canvas frame by frame.

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class Emulator {
    private static boolean started;

    public static synchronized void start() {
        // Starts once per JVM; every test class shares one emulator.
        if (started) {
            return;
        }
        started = true;
        Common common = new Common(new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            private final InputMethod inputMethod = new J2SEInputMethod();
            // Nothing to show: repaint requests of a current Displayable are dropped
            private final DisplayComponent component = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public MutableImage getDisplayImage() {
                    return null;
                }

                public void repaintRequest(int x, int y, int width, int height) {
                }
            };

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources come from the test classpath.
            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        // An in-memory record store, so runs neither read nor leave stores on disk.
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Phone", null, "device/device.xml", true, false),
                J2SEDevice.class);
    }

    // A canvas of a GameMidlet whose own loop has ended: its world is made and has not run a frame.
    public static MainCanvas canvas() throws Exception {
        start();
        MainCanvas canvas = new MainCanvas(new GameMidlet(), null);
        // Ends the canvas's own loop so only the test runs frames. The sleep gives that loop time
        // to see the flag and leave before the test calls update.
        canvas.running = false;
        Thread.sleep(500);
        return canvas;
    }

    // Runs frames until the world shows the screen, for ten seconds at most.
    public static void runTo(MainCanvas canvas, int state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Returns after ten seconds even when the state isn't reached, so callers still assert it.
        while (canvas.gameWorld.state != state && System.currentTimeMillis() < end) {
            canvas.update();
            // Real time has to pass for steps that wait on the clock.
            Thread.sleep(2);
        }
    }

    // One key press and the frame that reads it.
    public static void key(MainCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        // The frame runs while the key is held, then it is released.
        canvas.update();
        canvas.keyReleased(keyCode);
    }
}
