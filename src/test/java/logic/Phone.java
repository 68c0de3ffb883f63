package logic;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.Okey;

/**
 * One headless phone: MicroEmulator's classes without a window, the game's MIDlet and canvas,
 * and its frames painted on an off-screen image. The frame loop (startThread) is not run, so the
 * descriptor check is never reached.
 */
public class Phone {
    /**
     * Soft, fire and arrow keys are negative key codes; ZERO, STAR and POUND are Canvas's own
     * codes.
     */
    public static final int SOFT_A = -6, SOFT_B = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int ZERO = Canvas.KEY_NUM0, STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    /**
     * Static, so the emulator is set up once per class loader; each RemotePhone has its own.
     */
    private static boolean emulatorReady;
    public final Okey midlet;
    public final OkeyCanvas canvas;
    private final Graphics graphics;

    public Phone() {
        startEmulator();
        graphics = Image.createImage(176, 220).getGraphics();
        midlet = new Okey();
        canvas = new OkeyCanvas(midlet);
    }

    /**
     * Synchronized with the flag so two phones in one loader cannot both set up MicroEmulator.
     */
    static synchronized void startEmulator() {
        if (emulatorReady) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            private final NoUiDisplayComponent component = new NoUiDisplayComponent();

            public org.microemu.DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resource names are looked up from the class path root, with a leading slash added.
            public java.io.InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream("/" + name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        MIDletBridge.setMicroEmulator(common);
        emulatorReady = true;
    }

    /**
     * The game moves on only when a frame is painted here, since its own frame loop is not run.
     */
    public void frame() {
        canvas.paint(graphics);
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** A key pressed and released within one frame. */
    public void press(int keyCode) {
        // The key is down for exactly one paint, then released.
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
    }

    /** Keys pressed one after another, a frame each. */
    public void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
        }
    }

    public int screen() {
        // screenState is static, so every canvas in one class loader reports the same screen.
        return OkeyCanvas.screenState;
    }

    /** Paints frames, at about the game's pace, until the check holds or the time is up. */
    public boolean until(Check check, long millis) {
        // The check runs before each frame and once more after the time is up, so a state reached
        // in the last frame still counts.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.holds()) {
                return true;
            }
            frame();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return check.holds();
    }

    public interface Check {
        boolean holds();
    }

    /** From the first frame to the main menu. */
    public void toMainMenu() {
        // The result is ignored, so a phone that never reaches the menu is not an error here.
        until(new Check() { public boolean holds() { return screen() == 300; } }, 5000);
    }

    /**
     * Only fields declared on OkeyCanvas itself; a missing field or a wrong type becomes a
     * RuntimeException.
     */
    public Object get(String name) {
        try {
            Field field = field(name);
            return field.get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int getInt(String name) {
        return ((Integer) get(name)).intValue();
    }

    public int[][] racks() {
        return (int[][]) get("racks");
    }

    /** A field of any object, private ones too; a static one with target null and a Class. */
    public static Object read(Object target, String name) {
        try {
            // Walks up the superclasses, since a private field is found only on the class
            // declaring it.
            for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException e) {
                }
            }
            throw new NoSuchFieldException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Ends this phone's Bluetooth session and its stack. */
    public void close() {
        // The overlay is reset only if a session screen is present; BlueCove is shut down either
        // way.
        Object screen = get("activeScreen");
        if (screen != null) {
            ((bluetooth.Overlay) screen).reset();
        }
        com.intel.bluetooth.BlueCoveImpl.shutdown();
    }

    /** Breaks the link under a joined phone's session, as a radio going out of range would. */
    public void dropLink() throws java.io.IOException {
        // activeScreen, listener, channel and connection are all reached through private fields.
        Object channel = read(read(get("activeScreen"), "listener"), "channel");
        ((javax.microedition.io.Connection) read(channel, "connection")).close();
    }

    /** True while a Bluetooth session is on. */
    public boolean sessionVisible() {
        return ((bluetooth.Overlay) get("activeScreen")).isVisible();
    }

    /** This phone's id in the Bluetooth game. */
    public byte playerId() {
        return ((bluetooth.Overlay) get("activeScreen")).getPlayerId();
    }

    /** False while the Bluetooth menu is shown. */
    public boolean bluetoothGameRunning() throws Exception {
        // Class.forName uses Phone's own loader, so this reads this phone's flag.
        Field field = Class.forName("bluetooth.BluetoothGameSession").getDeclaredField("gameRunning");
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    /** The state of the Bluetooth session on screen. */
    public int sessionState() {
        return ((Integer) read(get("activeScreen"), "state")).intValue();
    }

    /** The overlay's panel text and, while one shows, its popup message, in one line. */
    public String overlay() {
        Object overlay = overlayInstance();
        StringBuffer sb = new StringBuffer();
        join(sb, (String[]) read(overlay, "messageLines"));
        // Popup lines are added only while the popup shows.
        if (((Boolean) read(overlay, "showing")).booleanValue()) {
            join(sb, (String[]) read(overlay, "currentLines"));
        }
        return sb.toString().trim();
    }

    /** The canvas's own message box, while it shows. */
    public String message() {
        StringBuffer sb = new StringBuffer();
        // messageVisible is static, shared like screenState.
        if (OkeyCanvas.messageVisible) {
            join(sb, (String[]) get("messageLines"));
        }
        return sb.toString().trim();
    }

    private static Object overlayInstance() {
        try {
            Field field = Class.forName("bluetooth.GameOverlay").getDeclaredField("instance");
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void join(StringBuffer sb, String[] lines) {
        // A null array adds nothing; the trailing space is trimmed by the callers.
        for (int i = 0; lines != null && i < lines.length; i++) {
            sb.append(lines[i]).append(' ');
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = OkeyCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
