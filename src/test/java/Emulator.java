import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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
        if (ready) return;
        Common common = new Common(CONTEXT);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        DeviceImpl device;
        try {
            device = DeviceImpl.create(CONTEXT, Emulator.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
        common.setDevice(device);
        DeviceFactory.setDevice(device);
        ready = true;
    }
}
