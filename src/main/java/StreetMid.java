/*
 * Entry point of the game: the first startApp builds the StreetCanvas, shows it and starts it. The
 * null check makes a startApp after a pause do nothing, and destroyApp only reports the MIDlet
 * destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class StreetMid extends MIDlet {

    public Display display;
    private StreetCanvas canvas;

    protected final void startApp() {
        if (canvas == null) {
            canvas = new StreetCanvas(this);
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            canvas.start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }
}
