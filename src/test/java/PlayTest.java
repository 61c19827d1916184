/*
 * Drives GameScreen through Phone from the loading stages into play, and checks how the roles,
 * enemies, items, commands and pause menu change its state. Commands are three keys, and the
 * arrays name the ones used. drop puts an item where the right-hand role stands, and
 * enemyAtTheFront marches until an enemy has walked up to the party, so that tests can act on it.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int[] MARCH = {RIGHT, RIGHT, RIGHT}, REFILL = {RIGHT, RIGHT, LEFT}, ATTACK = {RIGHT, LEFT, RIGHT};
    static final int[] LEAD_0 = {LEFT, LEFT, LEFT}, SPECIAL = {LEFT, LEFT, RIGHT}, STRONG_SPECIAL = {RIGHT, LEFT, LEFT};

    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.newPlayer();
    }

    @Test
    public void loadingRunsItsStepsThenWaitsForAKey() {
        GameScreen.chapter = 1;
        GameScreen game = new GameScreen();
        App.screen = game;
        // 34 frames are enough for the loading steps, which load all three roles and enemy picture
        // 20. Key 48 is not a command key, yet any key moves on.
        Phone.frames(34);
        assertEquals(GameScreen.STATE_PRESS_KEY, game.state);
        assertEquals(3, game.roles.length);
        assertNotNull(game.spriteImages[20]);
        Phone.keys(new int[] {48});
        assertEquals(GameScreen.STATE_ROLES_ENTER, game.state);
    }

    @Test
    public void rolesWalkInAndTheStoryIsToldEntryByEntry() {
        GameScreen game = Phone.chapter(2);
        Phone.keys(new int[] {FIRE});
        Phone.frames(1);
        assertEquals(Role.WALK_IN, game.roles[0].getState());
        while (game.state != GameScreen.STATE_STORY_DIALOG) {
            Phone.frames(1);
        }
        // These are the roles' targetX values after walking in at 4 px a frame.
        assertEquals(40, game.roles[0].x);
        assertEquals(10, game.roles[1].x);
        assertEquals(80, game.roles[2].x);
        // event_2 tells its entries on roles 1, 0 and 2; a key cuts each short
        int[] speakers = {1, 0, 2};
        for (int i = 0; i < speakers.length; i++) {
            assertTrue(game.roles[speakers[i]].isBusy());
            Phone.keys(new int[] {FIRE});
            Phone.frames(1);
        }
        assertEquals(GameScreen.STATE_TIP, game.state);
        Phone.keys(new int[] {FIRE});
        assertEquals(GameScreen.STATE_PLAY, game.state);
    }

    @Test
    public void aStoryLineEndsByItself() {
        GameScreen game = Phone.chapter(3);
        Phone.keys(new int[] {FIRE});
        while (game.state != GameScreen.STATE_STORY_DIALOG) {
            Phone.frames(1);
        }
        assertTrue(game.roles[0].isBusy());
        // 60 frames run out role 0's line without a key, and the next line goes to role 2.
        Phone.frames(60);
        assertFalse(game.roles[0].isBusy());
        assertTrue(game.roles[2].isBusy());
    }

    @Test
    public void chapterOneTeachesShowsTheStoneSoulsThenTheStoryTipAndEvent() {
        GameScreen game = Phone.chapter(1);
        Phone.keys(new int[] {FIRE});
        while (game.state != GameScreen.STATE_TUTORIAL) {
            Phone.frames(1);
        }
        assertTrue(game.roles[2].isBusy());
        Phone.keys(new int[] {FIRE});
        Phone.frames(1);
        assertEquals(GameScreen.STATE_INTRO_SCREEN, game.state);
        Phone.keys(new int[] {RIGHT_SOFT});
        assertEquals(GameScreen.STATE_STORY_DIALOG, game.state);
        Phone.frames(1);
        assertTrue(game.roles[0].isBusy());
        while (game.state == GameScreen.STATE_STORY_DIALOG) {
            Phone.keys(new int[] {FIRE});
            Phone.frames(1);
        }
        assertEquals(GameScreen.STATE_TIP, game.state);
        // The tip holds for 19 frames before the event starts.
        Phone.frames(18);
        assertEquals(GameScreen.STATE_TIP, game.state);
        Phone.frames(1);
        assertEquals(GameScreen.STATE_EVENT, game.state);
        assertTrue(game.roles[2].isBusy());
        while (game.state == GameScreen.STATE_EVENT) {
            Phone.keys(new int[] {FIRE});
            Phone.frames(1);
        }
        assertEquals(GameScreen.STATE_PLAY, game.state);
    }

    @Test
    public void chapterOnesEventIsSkippedOnceCardEightIsUnlocked() {
        MusicScreen.unlocked[8] = 1;
        GameScreen game = Phone.chapter(1);
        Phone.keys(new int[] {FIRE});
        while (game.state != GameScreen.STATE_TIP) {
            Phone.keys(new int[] {game.state == GameScreen.STATE_INTRO_SCREEN ? RIGHT_SOFT : FIRE});
            Phone.frames(1);
        }
        // With card 8 unlocked there is no event, so the tip is still showing after 30 frames.
        Phone.frames(30);
        assertEquals(GameScreen.STATE_TIP, game.state);
    }

    @Test
    public void marchRefillAndAttackCommands() {
        GameScreen game = Phone.play(2);
        Phone.keys(MARCH);
        Phone.frames(5);
        // 5 frames of 4 px move each counter by 20, and scrollX has not yet wrapped at 176.
        assertEquals(20, game.mapScrollBase);
        assertEquals(20, game.mapOffset);
        assertEquals(20, game.scrollX);
        game.roles[1].hp = 30;
        Phone.keys(REFILL);
        assertEquals(100, game.roles[1].hp);
        Sprite enemy = enemyAtTheFront(game);
        int hp = enemy.hp;
        Phone.keys(ATTACK);
        // 30 fits three hits of 10, one per role: even the left role's reach, from x 10, runs to
        // 122, past an enemy at 112 or less.
        assertEquals(hp - 30, enemy.hp);
        assertFalse(game.popups.isEmpty());
    }

    // marches until the map's first enemy has walked up to the roles
    static Sprite enemyAtTheFront(GameScreen game) {
        while (game.spriteList.isEmpty()) {
            Phone.keys(MARCH);
            Phone.frames(10);
        }
        Sprite enemy = game.getSprite(0);
        // 112 is the party's front: the roles at 40, 10 and 80 plus WIDTH 32. Once the enemy is
        // there, Sprite.update stops walking it.
        while (enemy.x - game.mapScrollBase > 112) {
            Phone.frames(1);
        }
        return enemy;
    }

    @Test
    public void theMarchStopsAtALivingEnemy() {
        GameScreen game = Phone.play(2);
        enemyAtTheFront(game);
        int base = game.mapScrollBase;
        Phone.keys(MARCH);
        // The enemy is within 8 px of the front, so Role.enemyAhead ends the march before the map
        // moves.
        Phone.frames(10);
        assertEquals(base, game.mapScrollBase);
    }

    @Test
    public void keysInRhythmRaiseTheCombo() throws Exception {
        GameScreen game = Phone.play(2);
        for (int i = 0; i < 3; i++) {
            // The 400 ms gaps make the keys rhythmic. The test expects chapterNo to count them to
            // 3 and two quick keys to reset it.
            Thread.sleep(400);
            Phone.keys(new int[] {RIGHT});
        }
        assertEquals(3, game.chapterNo);
        Phone.keys(new int[] {RIGHT, RIGHT});
        assertEquals(0, game.chapterNo);
    }

    @Test
    public void switchesAndSpecialsNeedTheirCardsAndPower() {
        GameScreen game = Phone.play(2);
        game.roles[2].hp = 70;
        Phone.keys(LEAD_0);
        assertEquals(0, game.currentRole);
        assertEquals(70, game.roles[0].hp);
        Phone.keys(new int[] {LEFT, RIGHT, RIGHT});
        assertEquals(2, game.currentRole);
        // 221 with role 2 leading needs card 8
        Phone.keys(SPECIAL);
        assertTrue(game.bullets.isEmpty());
        MusicScreen.unlocked[8] = 1;
        Phone.keys(SPECIAL);
        assertEquals(1, game.bullets.size());
        // 8 power left: too little for another
        Phone.keys(SPECIAL);
        assertEquals(1, game.bullets.size());
        assertTrue(game.roles[0].isBusy());
        // 24 frames are enough for the cast to run out and leave the bullet list.
        Phone.frames(24);
        assertTrue(game.bullets.isEmpty());
    }

    @Test
    public void theStrongSpecialCastsTwoAndHitsEveryOverlappedEnemyFourTimes() {
        GameScreen game = Phone.play(2);
        MusicScreen.unlocked[9] = 1;
        Sprite enemy = enemyAtTheFront(game);
        int hp = enemy.hp;
        Phone.keys(STRONG_SPECIAL);
        // The stronger skill adds one bullet per cast, two in all. The test expects at least four
        // hits of 10 unless the enemy dies first.
        assertEquals(2, game.bullets.size());
        Phone.frames(24);
        assertEquals(GameScreen.STATE_PLAY, game.state);
        assertTrue(enemy.hp <= hp - 4 * 10 || enemy.state == Sprite.DEAD);
    }

    @Test
    public void enemiesHitTheRolesAndDieDroppingAnItem() {
        GameScreen game = Phone.play(2);
        Sprite enemy = enemyAtTheFront(game);
        // 21 frames pass HIT_INTERVAL, so at least one hit has landed; the total over all roles
        // covers a hit on any of them.
        Phone.frames(21);
        assertTrue(game.roles[game.leadRole].hp < 100 || game.roles[0].hp + game.roles[1].hp + game.roles[2].hp < 300);
        while (enemy.state != Sprite.DEAD) {
            Phone.keys(ATTACK);
        }
        // The dead enemy stays for DYING_FRAMES updates, then update removes it and drops the
        // single item.
        while (!game.spriteList.isEmpty()) {
            Phone.frames(1);
        }
        assertEquals(1, game.effects.size());
    }

    @Test
    public void itemsWalkedOntoAreTakenAndUsed() {
        GameScreen game = Phone.play(2);
        Role front = game.roles[2];
        front.hp = 30;
        drop(game, 5);
        assertTrue(game.effects.isEmpty());
        // The item at mapScrollBase + 90 spans 90 to 110 on the screen and overlaps role 2 at 80
        // to 112, so it is taken at once: 30 + 50 = 80.
        assertEquals(80, front.hp);
        drop(game, 3);
        assertEquals(30, front.attackPower);
        drop(game, 4);
        front.takeDamage(15);
        // Defence 10 turns the 15 damage into 5, so 80 becomes 75. After 200 frames both buffs
        // end, attack falls back to 10, and the next 15 costs the full 15.
        assertEquals(75, front.hp);
        Phone.frames(200);
        assertEquals(10, front.attackPower);
        front.takeDamage(15);
        assertEquals(60, front.hp);
        // an item behind the roles stays where it lies
        game.effects.addElement(new Effect(5, game, game.mapScrollBase - 40, 160, 0));
        Phone.frames(1);
        // That item spans 40 to 20 px left of the screen edge, left of every role, so no role
        // takes it.
        assertEquals(1, game.effects.size());
        drop(game, 6);
        // newPlayer unlocks cards 0 to 5, so card 6 is the first locked card Role.use opens.
        assertEquals(1, MusicScreen.unlocked[6]);
        assertEquals(GameScreen.STATE_SUB_SCREEN, game.state);
        Phone.keys(new int[] {RIGHT_SOFT});
        drop(game, 7);
        // Kind 7 calls nextChapter: chapter 2 becomes 3, and the clear stage starts.
        assertEquals(3, GameScreen.chapter);
        assertEquals(GameScreen.STATE_CLEAR, game.state);
    }

    @Test
    public void powerItemsMakeRoomForASpecial() {
        GameScreen game = Phone.play(2);
        MusicScreen.unlocked[8] = 1;
        Phone.keys(SPECIAL);
        Phone.keys(SPECIAL);
        // The second special fails for lack of power. The test expects one power item to pay for
        // one more special and two kind 2 items to pay for two more.
        assertEquals(1, game.bullets.size());
        drop(game, 1);
        Phone.keys(SPECIAL);
        assertEquals(2, game.bullets.size());
        drop(game, 2);
        drop(game, 2);
        Phone.keys(SPECIAL);
        Phone.keys(SPECIAL);
        assertEquals(3, game.bullets.size());
    }

    static void drop(GameScreen game, int kind) {
        // Placed 90 px right of the screen's left edge on the ground, the item overlaps role 2 and
        // is taken on the next frame.
        game.effects.addElement(new Effect(kind, game, game.mapScrollBase + 90, GameScreen.GROUND_Y, 0));
        Phone.frames(1);
    }

    @Test
    public void aRoleLosingItsLastLifeFailsToTheMenu() {
        GameScreen game = Phone.play(2);
        game.roles[1].lives = 1;
        game.roles[1].hp = 5;
        // Defence 0 lets all 10 through: hp 5 drops to -5, the last life goes, and hp returns to
        // 100.
        game.roles[1].takeDamage(10);
        assertEquals(0, game.roles[1].lives);
        Phone.frames(1);
        assertEquals(GameScreen.STATE_FAIL, game.state);
        // The failed chapter stops the music, and 70 frames later the menu is back.
        assertNotEquals(Player.STARTED, BaseScreen.player.getState());
        Phone.frames(70);
        assertTrue(App.screen instanceof MenuScreen);
    }

    @Test
    public void theClearCodeInThePauseMenuSavesAndLoadsTheNextChapter() {
        GameScreen game = Phone.play(2);
        // 42 and 35 are the MIDP codes of the star and pound keys.
        Phone.keys(new int[] {RIGHT_SOFT, 42, 35, 42, 35, 42, 35});
        assertEquals(GameScreen.STATE_CLEAR, game.state);
        GameScreen.chapter = 0;
        // Resetting chapter and then reading the save back shows that the clear saved chapter 3.
        game.loadSavedData();
        assertEquals(3, GameScreen.chapter);
        while (game.state != GameScreen.STATE_PRESS_KEY) {
            Phone.frames(1);
        }
        assertEquals(3, GameScreen.chapter);
    }

    @Test
    public void afterChapterFiveTheEndingRunsAndTheMenuReturns() {
        GameScreen game = Phone.play(5);
        drop(game, 7);
        assertEquals(GameScreen.STATE_ENDING, game.state);
        while (App.screen == game) {
            Phone.frames(1);
        }
        Phone.menu();
        // After the ending, the test expects the menu to start from chapter 0.
        assertEquals(0, GameScreen.chapter);
    }

    @Test
    public void thePauseMenuResumesSetsSoundShowsHelpAndQuits() {
        GameScreen game = Phone.play(2);
        Phone.keys(new int[] {RIGHT_SOFT});
        assertEquals(GameScreen.STATE_PAUSE, game.state);
        // The test expects ui2 to be cleared while paused and made again on resume.
        assertNull(game.ui2);
        Phone.keys(new int[] {FIRE});
        assertEquals(GameScreen.STATE_PLAY, game.state);
        assertNotNull(game.ui2);
        Phone.keys(new int[] {RIGHT_SOFT, DOWN, DOWN, FIRE});
        assertEquals(GameScreen.STATE_SOUND, game.state);
        Phone.keys(new int[] {RIGHT, FIRE});
        assertEquals(GameScreen.STATE_PAUSE, game.state);
        // Turning the sound off in the pause menu stops the player.
        assertNotEquals(Player.STARTED, BaseScreen.player.getState());
        Phone.keys(new int[] {DOWN, FIRE});
        assertEquals(GameScreen.STATE_DIALOG_SCREEN, game.state);
        Phone.frames(1);
        Phone.keys(new int[] {RIGHT_SOFT});
        assertEquals(GameScreen.STATE_PAUSE, game.state);
        Phone.keys(new int[] {UP, UP, FIRE});
        assertEquals(GameScreen.STATE_SUB_SCREEN, game.state);
        Phone.keys(new int[] {RIGHT_SOFT, RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE});
        assertTrue(App.screen instanceof MenuScreen);
    }

    @Test
    public void theStoneSoulsOpenOverPlayAndReturn() {
        GameScreen game = Phone.play(2);
        Phone.keys(new int[] {LEFT_SOFT});
        assertEquals(GameScreen.STATE_SUB_SCREEN, game.state);
        Phone.frames(1);
        assertEquals(MenuTest.colour("miniCardBk"), Phone.pixel(100, 200));
        Phone.keys(new int[] {RIGHT_SOFT});
        assertEquals(GameScreen.STATE_PLAY, game.state);
        Phone.frames(1);
        assertNotNull(game.ui2);
    }
}
