/*
 * Drives the game into the trial's purchase prompt and checks both soft-key outcomes: a refused
 * message leaves the game in STATE_BUY_FAILED with BaseScreen.phase at 0, while after
 * setPaid(true) two purchases raise phase to 1 and then 2 and play resumes. The paid flag is
 * static, so unpaid() clears it after every test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PurchaseTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.newPlayer();
    }

    @After
    public void unpaid() {
        org.microemu.cldc.sms.Connection.setPaid(false);
    }

    static GameScreen prompt() {
        GameScreen game = Phone.play(2);
        // Steps up to 2500 frames for the trial to end; the assert after it fails the test if it
        // never does.
        for (int i = 0; i < 2500 && game.state != GameScreen.STATE_BUY; i++) {
            Phone.frames(1);
        }
        assertEquals(GameScreen.STATE_BUY, game.state);
        // One more frame so that the prompt is drawn before its pixel is read.
        Phone.frames(1);
        assertEquals(MenuTest.colour("temp"), Phone.pixel(100, 100));
        return game;
    }

    static void awaitState(GameScreen game, int state) throws InterruptedException {
        // Sleeps rather than stepping frames, so that state changes made outside the frame loop
        // can land; 500 × 10 ms allows about 5 seconds.
        for (int i = 0; i < 500 && game.state != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, game.state);
    }

    @Test
    public void theTrialEndsInThePromptAndTheStandInRefusesThePurchase() throws Exception {
        GameScreen game = prompt();
        Phone.keys(new int[] {LEFT_SOFT});
        awaitState(game, GameScreen.STATE_BUY_FAILED);
        assertEquals(0, BaseScreen.phase);
        // A second press while refused must still leave STATE_BUY_FAILED after 200 ms.
        Phone.keys(new int[] {LEFT_SOFT});
        Thread.sleep(200);
        awaitState(game, GameScreen.STATE_BUY_FAILED);
        Phone.keys(new int[] {RIGHT_SOFT});
        assertTrue(App.screen instanceof MenuScreen);
    }

    @Test
    public void twoPurchasesGoBackToPlayAndAreSaved() throws Exception {
        GameScreen game = prompt();
        org.microemu.cldc.sms.Connection.setPaid(true);
        Phone.keys(new int[] {LEFT_SOFT});
        // phase rising above 0 marks the end of the first purchase.
        for (int i = 0; i < 500 && BaseScreen.phase == 0; i++) {
            Thread.sleep(10);
        }
        awaitState(game, GameScreen.STATE_BUY);
        assertEquals(1, BaseScreen.phase);
        Phone.keys(new int[] {LEFT_SOFT});
        awaitState(game, GameScreen.STATE_BUY_OK);
        assertEquals(2, BaseScreen.phase);
        Phone.keys(new int[] {LEFT_SOFT});
        assertEquals(GameScreen.STATE_PLAY, game.state);
        Phone.frames(10);
        assertEquals(GameScreen.STATE_PLAY, game.state);
        // Clearing phase and then building a MenuScreen shows that the count of 2 comes back from
        // storage.
        BaseScreen.phase = 0;
        new MenuScreen();
        assertEquals(2, BaseScreen.phase);
    }
}
