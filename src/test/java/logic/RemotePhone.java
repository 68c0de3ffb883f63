/*
 * Gives each phone its own URLClassLoader over the test class path, so the game's and BlueCove's
 * static fields exist once per phone, and reaches its Phone only by reflection. Every reflective
 * call runs with that loader as the thread's context loader. A single device-server process,
 * shared by all phones, is started by the first constructor and awaited on port 8090. until paints
 * a frame on each phone per pass while it polls a check.
 */
package logic;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

/**
 * A phone in a class loader of its own, so that its game and its Bluetooth stack keep their own
 * static state; all phones meet at BlueCove's device server, started once from stubs/.
 */
public class RemotePhone {
    /**
     * One process for the whole JVM, guarded by the synchronized startServer.
     */
    private static Process server;
    private final ClassLoader loader;
    private final Object phone;

    public RemotePhone() throws Exception {
        startServer();
        // Uses the Surefire class path when that property is set, otherwise the JVM's own class
        // path.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        StringTokenizer entries = new StringTokenizer(classPath, File.pathSeparator);
        URL[] urls = new URL[entries.countTokens()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = new File(entries.nextToken()).toURI().toURL();
        }
        // The parent is the system loader's parent, so test and game classes are not found through
        // it and each loader defines its own copies.
        loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        // "<init>" is call's marker for the public no-argument constructor.
        phone = call(loader.loadClass("logic.Phone"), null, "<init>");
    }

    private static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        // JVM-wide system properties, set before any phone's loader reads the BlueCove
        // configuration.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/emuserver.sh");
        String jar = Class.forName("com.intel.bluetooth.emu.EmuServer").getProtectionDomain().getCodeSource().getLocation().getPath();
        // .../net/sf/bluecove/bluecove-emu/2.1.0/bluecove-emu-2.1.0.jar
        builder.environment().put("M2_REPO", new File(jar).getParentFile().getParentFile().getParentFile().getParentFile().getParentFile().getParent());
        // The server's output and errors go to one log file instead of the test's console.
        builder.redirectErrorStream(true).redirectOutput(new File("target/emuserver.log"));
        server = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                // Destroys the server when the JVM exits, so no device server outlives the test
                // run.
                server.destroy();
            }
        });
        // Up to 100 connection attempts 200 ms apart, about 20 seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("localhost", 8090).close();
                return;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("no device server");
    }

    /**
     * Methods are matched by name and argument count only, and the first match in getMethods order
     * is invoked; Integer arguments are unboxed by invoke for int parameters.
     */
    private Object call(Class type, Object target, String name, Object... args) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            if (name.equals("<init>")) {
                return type.getConstructor().newInstance();
            }
            Method[] methods = type.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    return methods[i].invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } finally {
            // Restored in finally, so a failed call does not leave this phone's loader on the
            // thread.
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * Wraps checked reflection failures in RuntimeException so the wrappers below need no throws
     * clause.
     */
    public Object call(String name, Object... args) {
        try {
            return call(phone.getClass(), phone, name, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A static method of a test class, run in this phone's class loader with its Phone. */
    public Object probe(String className, String method) {
        try {
            // The Phone instance is the single argument passed to the probed method.
            return call(loader.loadClass(className), null, method, phone);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void frame() { call("frame"); }
    public void frames(int count) { call("frames", Integer.valueOf(count)); }
    public void press(int key) { call("press", Integer.valueOf(key)); }
    public int screen() { return ((Integer) call("screen")).intValue(); }
    public Object get(String field) { return call("get", field); }
    public int getInt(String field) { return ((Integer) get(field)).intValue(); }
    public int sessionState() { return ((Integer) call("sessionState")).intValue(); }
    public String overlay() { return (String) call("overlay"); }
    public String message() { return (String) call("message"); }
    public void set(String field, Object value) { call("set", field, value); }
    public void close() { call("close"); }
    public void dropLink() { call("dropLink"); }

    public interface Check {
        boolean holds();
    }

    /** Paints frames on every phone, at about the game's pace, until the check holds. */
    public static boolean until(Check check, long millis, RemotePhone... phones) {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            for (int i = 0; i < phones.length; i++) {
                phones[i].frame();
            }
            try {
                // A 30 ms sleep after each round of frames.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
