import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game's canvas and starts its frame loop on the first start. */
public final class GloftMDPLC extends MIDlet {
    /** The running MIDlet, read by MenuScreen for its application properties. */
    public static Object instance;
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
            canvas.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        Input.reset();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
        Input.reset();
    }

    /** Ends the game, as the main menu's exit does. */
    public static void exit() {
        GloftMDPLC midlet = (GloftMDPLC) instance;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
