import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Gives the tests MicroEmulator's device, with no window: Image, Graphics and Canvas work after setUp(). */
final class Emulator {
    /**
     * A display component with no window, so the tests run headless.
     */
    static final NoUiDisplayComponent SCREEN = new NoUiDisplayComponent();
    static final EmulatorContext CONTEXT = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return SCREEN; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) { return false; }
    };
    private static boolean ready;

    static synchronized void setUp() {
        // Runs once per JVM. ready is set only after the device is made, so a failed setUp can be
        // tried again.
        if (ready) return;
        Common common = new Common(CONTEXT);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        DeviceImpl device;
        try {
            // Loads the default device description through the tests' class loader.
            device = DeviceImpl.create(CONTEXT, Emulator.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
        common.setDevice(device);
        // Both Common and DeviceFactory are given the device, so Image, Graphics and Canvas can
        // find it.
        DeviceFactory.setDevice(device);
        ready = true;
    }

    private static Image screen;

    /**
     * Starts GloftLEGO as the host does, then pauses its loop so that the test runs the frames:
     * the level is loaded and the canvas is current.
     */
    static GameCanvas startGame() {
        setUp();
        // Clears the canvas and state left by an earlier test, so startApp builds a fresh game.
        GloftLEGO.canvas = null;
        GameCanvas.state = 0;
        GloftLEGO midlet = new GloftLEGO();
        try {
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } catch (javax.microedition.midlet.MIDletStateChangeException e) {
            throw new RuntimeException(e.toString());
        }
        // Pausing stops the game's own loop, so only frames() moves the game on.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        return GloftLEGO.canvas;
    }

    /** Runs n frames of 50 ms, each updated and painted. */
    static void frames(int n) {
        if (screen == null) {
            // One off-screen image of the game's size, reused for every frame.
            screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        for (int i = 0; i < n; i++) {
            // Each frame is stepped by frameMs and then painted.
            GameCanvas.step(GameCanvas.frameMs);
            GloftLEGO.canvas.paint(screen.getGraphics());
        }
    }

    /** Holds a key (a MIDP key code) for n frames, then lets it go for one frame. */
    static void hold(int keyCode, int n) {
        GloftLEGO.canvas.keyPressed(keyCode);
        frames(n);
        // One more frame after the release, so the game sees the key go up.
        GloftLEGO.canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Puts the player at (x, y) pixels and lets two frames pass. */
    static void place(int x, int y) {
        // Positions are pixels shifted left by 8: 100 px is 25600.
        GameCanvas.player.posX = x << 8;
        GameCanvas.player.posY = y << 8;
        frames(2);
    }

    /** The colour painted at x, y (screen pixels) on the next frame. */
    static int pixel(int x, int y) {
        // A new image, so the pixel comes from this paint alone. The mask drops the alpha byte.
        Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GloftLEGO.canvas.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
