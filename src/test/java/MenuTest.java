/*
 * Drives MenuScreen through Phone. Each test starts from a new player's save, builds or waits for
 * a menu, sends key codes, and checks the menu's static state fields, the painted pixels or the
 * save read back. The first five key constants are the codes BaseScreen.translateKey makes of keys
 * 2, 8, 4, 6 and 5.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.newPlayer();
    }

    @Test
    public void startShowsLogoThenScrollsToTheMenuWithItsMusic() {
        // The headless phone's screen is 176 by 220, the size App copied into BaseScreen.
        assertEquals(176, BaseScreen.screenWidth);
        assertEquals(220, BaseScreen.screenHeight);
        MenuScreen menu = new MenuScreen();
        App.screen = menu;
        assertEquals(100, MenuScreen.gameState);
        Phone.frames(1);
        // After one frame the top-left pixel is white, and 40 frames later the menu is scrolling
        // in; the music player exists once the menu is ready.
        assertEquals(0xffffff, Phone.pixel(0, 0));
        Phone.frames(40);
        assertEquals(MenuScreen.scrollInState, MenuScreen.gameState);
        Phone.menu();
        assertNotNull(((MenuScreen) App.screen).bgmPlayer);
    }

    @Test
    public void keysWaitForTheMenuAndTheItemsWrap() {
        MenuScreen menu = new MenuScreen();
        App.screen = menu;
        Phone.frames(60);
        // After only 60 frames, the test expects these keys to leave the screen on the main menu.
        Phone.keys(new int[] {RIGHT, RIGHT, FIRE});
        assertEquals(MenuScreen.mainScreenState, MenuScreen.screenState);
        Phone.menu();
        // left from New Game wraps to Exit; Exit acts on the next paint, so none is made here
        Phone.keys(new int[] {LEFT, FIRE});
        assertEquals(12, MenuScreen.screenState);
        Phone.menu();
        // From New Game, LEFT wraps to Exit, and three RIGHTs then reach Help, the same item that
        // two RIGHTs reach from the start.
        Phone.keys(new int[] {LEFT, RIGHT, RIGHT, RIGHT, FIRE});
        assertEquals(MenuScreen.helpScreenState, MenuScreen.screenState);
    }

    @Test
    public void newGamePlaysTheOpeningThenLoadsChapterOne() {
        GameScreen.chapter = 3;
        App.screen.saveGame();
        Phone.menu();
        // Even with chapter 3 saved, this starts a new game at chapter 0. The opening waits
        // through 100 frames for a key, and key 48 is enough to move it to chapter 1.
        Phone.keys(new int[] {LEFT, LEFT_SOFT});
        GameScreen game = (GameScreen) App.screen;
        assertEquals(0, GameScreen.chapter);
        assertEquals(GameScreen.STATE_START_TEXT, game.state);
        Phone.frames(100);
        assertEquals(GameScreen.STATE_START_TEXT, game.state);
        Phone.keys(new int[] {48});
        Phone.frames(1);
        assertEquals(1, GameScreen.chapter);
        assertEquals(GameScreen.STATE_LOADING, game.state);
    }

    @Test
    public void theOpeningEndsByItselfAfterFiveTexts() {
        GameScreen game = new GameScreen();
        App.screen = game;
        while (game.state == GameScreen.STATE_START_TEXT) {
            Phone.frames(1);
        }
        assertEquals(1, GameScreen.chapter);
    }

    @Test
    public void continueStartsTheSavedChapterWithItsCards() {
        GameScreen.chapter = 3;
        // Both values are cleared after saving, so finding them again shows that Phone.menu read
        // the save back.
        MusicScreen.unlocked[9] = 1;
        App.screen.saveGame();
        GameScreen.chapter = 0;
        MusicScreen.unlocked[9] = 0;
        Phone.menu();
        assertEquals(3, GameScreen.chapter);
        assertEquals(1, MusicScreen.unlocked[9]);
        Phone.keys(new int[] {FIRE});
        GameScreen game = (GameScreen) App.screen;
        Phone.frames(1);
        assertEquals(GameScreen.STATE_LOADING, game.state);
        assertEquals(3, GameScreen.chapter);
    }

    @Test
    public void aSaveOutsideChaptersTwoToFiveStartsANewGame() {
        // The test expects a saved chapter of 6 to be reset to 0, so FIRE opens the opening text.
        GameScreen.chapter = 6;
        App.screen.saveGame();
        Phone.menu();
        assertEquals(0, GameScreen.chapter);
        Phone.keys(new int[] {FIRE});
        assertEquals(GameScreen.STATE_START_TEXT, ((GameScreen) App.screen).state);
    }

    @Test
    public void helpScrollsAndReturns() {
        Phone.menu();
        Phone.keys(new int[] {RIGHT, RIGHT, FIRE});
        assertEquals(MenuScreen.helpScreenState, MenuScreen.screenState);
        Phone.frames(1);
        // Only the top 200 of the 220 rows are compared: two DOWNs change them, and two UPs
        // restore them exactly.
        int[] before = rows();
        Phone.keys(new int[] {DOWN, DOWN});
        Phone.frames(1);
        assertFalse(java.util.Arrays.equals(before, rows()));
        Phone.keys(new int[] {UP, UP});
        Phone.frames(1);
        assertArrayEquals(before, rows());
        Phone.keys(new int[] {RIGHT_SOFT});
        assertEquals(MenuScreen.mainScreenState, MenuScreen.screenState);
    }

    private int[] rows() {
        int[] rgb = new int[176 * 200];
        Phone.screen.getRGB(rgb, 0, 176, 0, 0, 176, 200);
        return rgb;
    }

    @Test
    public void settingsTurnSoundOffAndOn() {
        Phone.menu();
        Phone.keys(new int[] {RIGHT, RIGHT, RIGHT, FIRE});
        assertFalse(BaseScreen.getSound());
        Phone.keys(new int[] {RIGHT, FIRE});
        assertTrue(BaseScreen.getSound());
    }

    @Test
    public void theAlbumOpensOnlyUnlockedCardsAndReturns() {
        Phone.menu();
        Phone.keys(new int[] {LEFT, LEFT, LEFT, FIRE});
        assertEquals(9, MenuScreen.screenState);
        // colour is the top-left pixel of the card's picture, which the large preview shows at
        // (20, 10).
        int card = colour("card1");
        // card 1 is unlocked from the start
        Phone.keys(new int[] {RIGHT, LEFT_SOFT});
        Phone.frames(1);
        assertEquals(card, Phone.pixel(20, 10));
        Phone.keys(new int[] {RIGHT_SOFT});
        assertEquals(9, MenuScreen.screenState);
        // card 7 is locked: the gallery stays
        Phone.keys(new int[] {DOWN, DOWN, DOWN, LEFT_SOFT});
        Phone.frames(1);
        assertFalse(colour("card7") == Phone.pixel(20, 10));
        Phone.keys(new int[] {RIGHT_SOFT});
        assertEquals(MenuScreen.mainScreenState, MenuScreen.screenState);
    }

    static int colour(String image) {
        int[] rgb = new int[1];
        Image.createImage(1, 1);
        BaseScreen.loadImage(image).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // The alpha byte is masked off so that the value compares with Phone.pixel.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void aboutShowsAndReturns() {
        Phone.menu();
        Phone.keys(new int[] {LEFT, LEFT, FIRE});
        assertEquals(10, MenuScreen.screenState);
        Phone.frames(1);
        assertEquals(0, Phone.pixel(0, 0));
        Phone.keys(new int[] {RIGHT_SOFT});
        assertEquals(MenuScreen.mainScreenState, MenuScreen.screenState);
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.menu();
        Phone.keys(new int[] {LEFT, FIRE});
        // One frame is needed because Exit acts on the paint; after it, exitApp has cleared
        // instance and microemulator no longer reports this MIDlet.
        Phone.frames(1);
        assertNull(MMORPGMidlet.instance);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MMORPGMidlet);
    }
}
