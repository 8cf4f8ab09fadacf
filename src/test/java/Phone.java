import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the real Xonix in MicroEmulator's headless phone, with the app properties of Xonix.jad,
 * and drives it through its own commands and keys, as a user would.
 */
final class Phone {
    static Xonix xonix;

    /** Starts Xonix on a new phone with empty record stores; the given lines replace or add to the JAD's. */
    static Xonix start(String... jadLines) throws Exception {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("Xonix.jad"))) {
            boolean replaced = false;
            for (String replacement : jadLines) {
                replaced |= replacement.startsWith(line.substring(0, line.indexOf(':') + 1));
            }
            jad.append(replaced ? "" : line + "\n");
        }
        for (String line : jadLines) {
            jad.append(line).append('\n');
        }
        File file = File.createTempFile("xonix", ".jad");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(jad.toString());
        }
        Xonix old = xonix;
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Xonix", "--propertiesjad", file.getPath() });
        return startedAfter(old);
    }

    /** Starts Xonix again on the same phone, which keeps its record stores. */
    static Xonix restart() throws Exception {
        Xonix old = xonix;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return startedAfter(old);
    }

    private static Xonix startedAfter(Xonix old) {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Xonix && MIDletBridge.getCurrentMIDlet() != old);
        xonix = (Xonix) MIDletBridge.getCurrentMIDlet();
        return xonix;
    }

    /** Dismisses the splash screens with a key press, and waits for the menu to be ready. */
    static void skipSplash() {
        while (!(current() == xonix.menu || current() instanceof javax.microedition.lcdui.Alert)) {
            if (current() instanceof SplashCanvas) {
                ((SplashCanvas) current()).keyPressed(Canvas.KEY_NUM5);
            }
            pause(50);
        }
    }

    /** Chooses New game, and returns the playing field once it shows. */
    static GameCanvas newGame() {
        choose("New game");
        waitFor(() -> current() instanceof GameCanvas);
        return (GameCanvas) current();
    }

    static Displayable current() {
        return Display.getDisplay(xonix).getCurrent();
    }

    /** Selects the menu entry with this label, and presses Select. */
    static void choose(String label) {
        for (int i = 0; i < xonix.menu.size(); i++) {
            if (xonix.menu.getString(i).equals(label)) {
                xonix.menu.setSelectedIndex(i, true);
                xonix.commandAction(xonix.selectCommand, xonix.menu);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    static void command(Command c) {
        xonix.commandAction(c, current());
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
