import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas. MenuScreen draws into a 128x160 offscreen image (MenuScreen.graphics) during
 * its logic, and that image keeps its pixels between frames. Each frame the loop runs the game,
 * then composes the screen: that image with the visible widgets painted over it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private final Image buffer = Image.createImage(128, 160);
    private final Image screen = Image.createImage(128, 160);
    private volatile boolean running;

    public GameCanvas() {
        setFullScreenMode(true);
        MenuScreen.canvas = this;
        MenuScreen.graphics = buffer.getGraphics();
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        Game.start();
        while (running) {
            long now = System.currentTimeMillis();
            Input.beginFrame(now);
            Game.update();
            Graphics g = screen.getGraphics();
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            Widget.paintAll(g);
            repaint();
            serviceRepaints();
            long rest = Game.FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        Input.keyDown(Input.bitFor(this, keyCode));
    }

    protected void keyReleased(int keyCode) {
        Input.keyUp(Input.bitFor(this, keyCode));
    }

    protected void showNotify() {
        MenuScreen.redrawRequested = true;
    }
}
