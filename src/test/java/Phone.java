import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the app in the headless emulator as a user would: screens, commands, keys and taps.
 */
final class Phone {
    /** What the stand-ins printed and the URLs that the app asked the phone to open, since the last start. */
    static final StringBuffer output = new StringBuffer();

    static {
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                output.append((char) b);
            }
        }, true));
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                output.append(text).append('\n');
            }
        });
    }

    /** Starts the app with record stores in memory or in files ("memory", "file"). */
    static void start(String rms) {
        output.setLength(0);
        Headless.main(new String[] {"--rms", rms, "-d", "org/microemu/device/default/keypad.xml", "--appclasspath", "target/classes", "MainMidlet"});
    }

    /** Sends the app's HTTP requests, as the emulator's proxy setting does, to that port of this machine. */
    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Starts the app and registers, up to the main menu. */
    static void startRegistered() {
        start("memory");
        register("Ann", "010190");
        command("OK");
        waitFor("Main Menu");
    }

    static void register(String name, String dob) {
        waitFor("Register");
        field(1, name);
        field(2, dob);
        command("Register");
        waitFor("Registration Complete");
    }

    static void stop() {
        if (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet")) {
            MIDletBridge.notifyDestroyed();
        }
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return access().getCurrent();
    }

    /** Waits until the screen with that title is shown. */
    static Displayable waitFor(String title) {
        for (int i = 0; i < 100; i++) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle())) {
                //the app has shown the screen: give it a moment to note its page, as a user's eye would
                sleep(300);
                return d;
            }
            sleep(100);
        }
        throw new AssertionError("no screen \"" + title + "\"; shown: " + (current() == null ? null : current().getTitle()));
    }

    /** Waits until the canvas shows that page. */
    static void waitForPage(int page) {
        for (int i = 0; i < 100; i++) {
            if (current() instanceof Canvas && canvasInt("page") == page) {
                return;
            }
            sleep(100);
        }
        throw new AssertionError("canvas page " + page + " not shown");
    }

    /** Waits until the list shown holds those entries. */
    static void waitForEntries(String entries) {
        for (int i = 0; i < 50 && !(current() instanceof List && entries().toString().equals(entries)); i++) {
            sleep(100);
        }
        if (!entries().toString().equals(entries)) {
            throw new AssertionError("shown: " + entries());
        }
    }

    /** Record stores kept in files are deleted. */
    static void deleteRecordStores() {
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(java.io.File file) {
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Chooses the entry with that text in the list shown. */
    static void select(String entry) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                access().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no \"" + entry + "\" in " + entries());
    }

    static Vector entries() {
        List list = (List) current();
        Vector entries = new Vector();
        for (int i = 0; i < list.size(); i++) {
            entries.addElement(list.getString(i));
        }
        return entries;
    }

    static Vector commands() {
        Vector commands = new Vector();
        Vector ui = access().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) {
            commands.addElement(((CommandUI) ui.elementAt(i)).getCommand().getLabel());
        }
        return commands;
    }

    /** Gives the command with that label to the screen shown. */
    static void command(String label) {
        Displayable d = current();
        Vector ui = access().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) {
            if (((CommandUI) ui.elementAt(i)).getCommand().getLabel().equals(label)) {
                access().commandAction(((CommandUI) ui.elementAt(i)).getCommand(), d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle() + ": " + commands());
    }

    static void field(int index, String text) {
        ((TextField) ((Form) current()).get(index)).setString(text);
    }

    /** The text of the form shown. */
    static String text() {
        Form form = (Form) current();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            text.append(item.getLabel() == null ? "" : item.getLabel());
            text.append(item instanceof StringItem ? ((StringItem) item).getText() : "");
        }
        return text.toString();
    }

    static void key(char key) {
        access().keyPressed(key);
        access().keyReleased(key);
        sleep(200);
    }

    static void tap(int x, int y) {
        access().pointerPressed(x, y);
        access().pointerReleased(x, y);
        sleep(200);
    }

    /** A field of the app's canvas. */
    static Object canvasField(String name) {
        try {
            Object canvas = current();
            Field field = canvas.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (Exception e) {
            throw new AssertionError(e + " on " + current());
        }
    }

    static int canvasInt(String name) {
        return ((Integer) canvasField(name)).intValue();
    }

    /** Waits until the stand-ins printed, or the app asked the phone to open, that text. */
    static void waitForOutput(String text) {
        for (int i = 0; i < 50 && output.toString().indexOf(text) < 0; i++) {
            sleep(100);
        }
        if (output.toString().indexOf(text) < 0) {
            throw new AssertionError("not seen: " + text);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
