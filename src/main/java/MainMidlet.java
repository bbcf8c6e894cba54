import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one MainCanvas and hands every screen's commands to it.
 */
public final class MainMidlet extends MIDlet implements CommandListener {
    Display display;
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            //a screen is current before the canvas' first showNotify repaints it
            display.setCurrent(new Form(""));
            canvas = new MainCanvas(this);
            canvas.gotoPage(0);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        canvas.handleCommand(c);
    }
}
