/*
 * Starts the emulator once, then stops App's loop thread so that each test advances frames itself.
 * frames calls update and paints into an offscreen image of the screen's size, keys calls
 * keyPressed, and pixel reads that image back. menu, chapter and play build a screen and run
 * frames until it reaches a given state.
 */
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the phone once, headless, with the game's MIDlet, then stops the game loop so that a
 * test drives App frame by frame: update and paint of the current screen, and key presses.
 */
public class Phone {
    static App app;
    static Image screen;

    static synchronized void start() throws Exception {
        if (app != null) {
            return;
        }
        // The record store is kept in memory, so saves last only for this run.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MMORPGMidlet"});
        while (MMORPGMidlet.app == null) {
            Thread.sleep(10);
        }
        app = MMORPGMidlet.app;
        // The 300 ms wait outlasts the loop's 100 ms sleep, so the thread sees running false and
        // ends before the tests paint.
        app.running = false;
        Thread.sleep(300);
        screen = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight);
    }

    // the save of a new player: chapter 0, no purchase, the first six cards
    static void newPlayer() {
        GameScreen.chapter = 0;
        BaseScreen.phase = 0;
        for (int i = 0; i < MusicScreen.cardCount; i++) {
            MusicScreen.unlocked[i] = (byte) (i < 6 ? 1 : 0);
        }
        App.screen.saveGame();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            App.screen.update();
            app.paint(screen.getGraphics());
        }
    }

    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            app.keyPressed(codes[i]);
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so that results compare with plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    // a new menu, run until it takes keys
    static MenuScreen menu() {
        MenuScreen menu = new MenuScreen();
        App.screen = menu;
        while (MenuScreen.gameState != MenuScreen.menuReadyState || menu.introTimer < 55) {
            frames(1);
        }
        return menu;
    }

    // a chapter loaded up to "press any key"
    static GameScreen chapter(int chapter) {
        GameScreen.chapter = chapter;
        GameScreen game = new GameScreen();
        App.screen = game;
        while (game.state != GameScreen.STATE_PRESS_KEY) {
            frames(1);
        }
        return game;
    }

    // a chapter past its story, tip and event, in play
    static GameScreen play(int chapter) {
        GameScreen game = chapter(chapter);
        app.keyPressed(-5);
        while (game.state != GameScreen.STATE_PLAY) {
            // The intro screen is left with -7, the tests' RIGHT_SOFT, and the other stages with
            // FIRE. While the roles walk in and get ready, they are only given frames.
            if (game.state == GameScreen.STATE_INTRO_SCREEN) {
                app.keyPressed(-7);
            } else if (game.state != GameScreen.STATE_ROLES_ENTER && game.state != GameScreen.STATE_ROLES_READY) {
                app.keyPressed(-5);
            }
            frames(1);
        }
        return game;
    }
}
