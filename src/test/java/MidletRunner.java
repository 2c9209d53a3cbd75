import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Runs each test inside a new MIDlet, started headless by MicroEmulator as the phone starts it. The
 * test class is loaded again by the MIDlet's class loader, so its methods reach the game's own
 * classes; the game loop is stopped, and the test drives GameScreen's key and update methods.
 */
public final class MidletRunner extends BlockJUnit4ClassRunner {

    public MidletRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                // The test class is loaded through the MIDlet's class loader so its static fields
                // are the same ones the running game uses. The instance JUnit built is never used.
                Class<?> inMidlet = start().getClassLoader().loadClass(getTestClass().getName());
                try {
                    inMidlet.getMethod(method.getName()).invoke(inMidlet.newInstance());
                } catch (InvocationTargetException e) {
                    // The wrapper is dropped so that JUnit reports the assertion or exception the
                    // test actually threw.
                    throw e.getCause();
                }
            }
        };
    }

    /** Starts the MIDlet, stops its loop after the frame it is in, and returns its class. */
    static Class<?> start() throws Exception {
        File jad = File.createTempFile("cannonfodder", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // The MIDlet-1 entry names CannonFodder as the class to start. The same name is passed to
        // Headless as the MIDlet to run.
        out.write("MIDlet-1: CannonFodder,,CannonFodder\nMIDlet-Name: CannonFodder\nMIDlet-Vendor: CannonFodder\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        out.close();
        Logger.removeAllAppenders();
        Headless.main(new String[] {"--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
                "--propertiesjad", jad.getPath(), "CannonFodder"});
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Thread loop = null;
        // This spins without sleeping until some thread has CannonFodder.run on its stack. It
        // never ends if the loop never starts.
        while (loop == null) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().equals("CannonFodder") && e.getMethodName().equals("run")) {
                        loop = t;
                    }
                }
            }
        }
        java.lang.reflect.Field stopped = midlet.getClass().getDeclaredField("stopped");
        stopped.setAccessible(true);
        // The flag is set again after every 200 ms wait until the loop thread has exited. From
        // then on a frame runs only when a test calls step.
        while (loop.isAlive()) {
            stopped.setBoolean(midlet, true);
            loop.join(200);
        }
        return midlet.getClass();
    }
}
