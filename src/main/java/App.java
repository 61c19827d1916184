/*
 * Runs the game loop on its own thread and passes paint and key events to whichever BaseScreen
 * App.screen holds, so replacing that field switches screens. update, paint and keyPressed all
 * lock the App, so none of them overlaps another.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and the game loop: the current screen is updated and repainted every 100 ms, and
 * every key press goes to it.
 */
public class App extends Canvas implements Runnable {
    public static BaseScreen screen;
    boolean running;

    public App() {
        // Full screen is set first so that getWidth and getHeight below report the whole display.
        setFullScreenMode(true);
        BaseScreen.screenWidth = BaseScreen.SCREEN_WIDTH = getWidth();
        BaseScreen.screenHeight = BaseScreen.SCREEN_HEIGHT = getHeight();
        screen = new MenuScreen();
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                screen.update();
            }
            repaint();
            serviceRepaints();
            // A frame that took 30 ms sleeps 70; one that took over 100 ms starts the next frame
            // at once.
            long wait = 100 - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        screen.paint(g);
    }

    protected synchronized void keyPressed(int keyCode) {
        screen.onKeyPressed(keyCode);
    }
}
