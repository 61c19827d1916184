/*
 * Entry point: startApp makes the App canvas only once, so a start after a pause shows the same
 * canvas and loop again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it makes the game canvas once and shows it.
 */
public class MMORPGMidlet extends MIDlet {
    static MMORPGMidlet instance;
    static App app;

    protected void startApp() {
        instance = this;
        if (app == null) {
            app = new App();
        }
        Display.getDisplay(this).setCurrent(app);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        app.running = false;
    }

    // MenuScreen's Exit item; it is called on every paint until the MIDlet has ended
    static void exitApp() {
        if (instance != null) {
            app.running = false;
            instance.notifyDestroyed();
            // Clearing instance makes later calls do nothing, so the MIDlet is ended only once.
            instance = null;
        }
    }
}
