/*
 * Runs the game as a MIDlet: the first start builds and initializes one shared GameCanvas, later
 * starts only resume it, pause forwards to it, and destroy sets its state to -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftLEGO extends MIDlet {
    public static GameCanvas canvas;
    public static GloftLEGO instance;

    public GloftLEGO() { instance = this; }

    public final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            canvas.init();
        }
        canvas.resume();
    }

    public final void pauseApp() { canvas.pause(); }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) GameCanvas.state = -1;
    }
}
