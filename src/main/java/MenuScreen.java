/*
 * Runs the title sequence and main menu through two static state fields. gameState goes from the
 * logo splash (100) to splashEndState, scrollInState and menuReadyState, while screenState picks
 * the main menu or a help, music, about or exit sub-screen. Both update and paint are needed:
 * update times the splash and the background scroll, but paint makes the switch from
 * splashEndState to scrollInState and loads the menu images. Keys move a wrapping selection over
 * seven items; choosing one either builds a sub-screen, which then gets the forwarded paint,
 * update and key calls, or releases the menu and installs a new GameScreen in App.screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MenuScreen extends BaseScreen {
    int introTimer;
    int menuStep;
    Image backgroundImage;
    Image logoImage;
    Image menuBackgroundImage;
    private Image menuImage;
    private int backgroundY;
    private boolean slideLeft;
    public static final String menuImageName = "menu";
    private static final String backgroundImageName = "bk";
    private static final String menuBackgroundImageName = "menuBk";
    private int menuIndex = 0;
    /**
     * These are compile-time constants, so the forward reference to newGameItemIndex resolves to 0
     * and the chain gives continue 1, help 2, settings 3, music album 4, about 5, exit 6 and
     * musicItemIndex 7.
     */
    public static final int continueItemIndex = MenuScreen.newGameItemIndex + 1;
    public static final int helpItemIndex = MenuScreen.continueItemIndex + 1;
    public static final int settingsItemIndex = MenuScreen.helpItemIndex + 1;
    public static final int musicAlbumItemIndex = MenuScreen.settingsItemIndex + 1;
    public static final int aboutItemIndex = MenuScreen.musicAlbumItemIndex + 1;
    public static final int exitItemIndex = MenuScreen.aboutItemIndex + 1;
    private static final int musicItemIndex = MenuScreen.exitItemIndex + 1;
    public static final int newGameItemIndex = 0;
    /**
     * gameState uses 0, 2, 11 (splashEndState) and 100 (logo splash); screenState uses 7 to 12.
     * The two sets overlap on 11, so each value only has meaning in its own field.
     */
    public static final int scrollInState = 0;
    public static final int menuReadyState = 2;
    // menuImage is split into this many rows
    public static final int menuFrameRows = 9;
    public static final int mainScreenState = 7;
    public static final int helpScreenState = 8;
    private static final int musicScreenState = 9;
    private static final int aboutScreenState = 10;
    private static final int splashEndState = 11;
    private static final int exitScreenState = 12;
    static final int reservedScreenState = 13;
    private MusicScreen musicScreen;
    private AboutScreen aboutScreen;
    private DialogScreen helpScreen;
    private int menuTopY = 67;
    private int bottomBaseY = 246;
    /**
     * The selector's rest position, menuTopY + 29 = 96. A left or right key starts it 80 px away
     * and update slides it back 10 px per tick.
     */
    private int selectorSlideX = this.menuTopY + 29;
    private int menuRightX;
    private int selectorX;
    private int soundOption;
    private boolean settingsOpen = false;
    private int settingsCounter;
    private int menuBottomY = this.bottomBaseY + 20;
    private boolean slideRight;
    private int frameCounter;
    private int unusedLeftShift;
    private int unusedRightShift;
    int bounceIndex;
    private static final int slideOffset = 80;
    private int bounceOffset;
    private int footerY;
    private int stripBottomY;
    private int titleY;
    private int titleX;
    int transitionTimer = 250;
    private int fadeCounter;
    int bounceOffsets[] = {0, 1, 2, 2, 1, 0};
    Player bgmPlayer;

    /**
     * These are static so that sub-screens such as AboutScreen can send control back by writing
     * screenState.
     */
    public static int screenState;
    public static int gameState;

    public MenuScreen(int state, int slot, Image bg) {
        this(state, slot);
    }

    /**
     * The no-argument constructor runs first, so its splash state and its default selection based
     * on the chapter are then overwritten by state and slot.
     */
    public MenuScreen(int state, int slot) {
        this();
        gameState = state;
        this.menuIndex = slot;
    }

    public MenuScreen() {
        this.titleX = 65;
        this.titleY = -20 + BaseScreen.screenHeight;
        this.menuRightX = 104;
        this.stripBottomY = -30 + BaseScreen.screenHeight;
        this.selectorX = 142;
        this.footerY = -15 + BaseScreen.screenHeight;
        this.backgroundY = 0;
        this.transitionTimer = 250;
        this.fadeCounter = 0;
        this.introTimer = 0;
        gameState = 100;
        screenState = mainScreenState;
        this.logoImage = loadImage("logo0");
        // The rest of construction, including the background image, the sound setting and the
        // saved data, runs only when the logo is 128 px wide or 37 px high.
        if (this.logoImage.getWidth() != 128 && this.logoImage.getHeight() != 37) {
            return;
        }
        this.backgroundImage = BaseScreen.loadImage(backgroundImageName);
        this.soundOption = 0;
        setSound(true);
        loadSavedData();
        // Only saved chapters 2 to 5 preselect Continue; chapter 0, 1 or 6 and above resets the
        // chapter to 0 and selects New Game.
        if (GameScreen.chapter != 0 && GameScreen.chapter < 6 && GameScreen.chapter != 1) {
            this.menuIndex = continueItemIndex;
            return;
        }
        GameScreen.chapter = 0;
        this.menuIndex = newGameItemIndex;
    }

    /**
     * Called from paint on entering scrollInState; drawMenu needs both images, so they must be
     * loaded before menuReadyState.
     */
    public void loadImages() {
        this.menuBackgroundImage = BaseScreen.loadImage(menuBackgroundImageName);
        this.menuImage = BaseScreen.loadImage(menuImageName);
    }

    /**
     * Drops the menu's image references so they can be collected and closes the menu tune. The New
     * Game and Continue paths call this and System.gc() before constructing the GameScreen.
     */
    public void release() {
        this.backgroundImage = null;
        this.menuBackgroundImage = null;
        this.menuImage = null;
        if (this.bgmPlayer != null) {
            this.bgmPlayer.close();
            this.bgmPlayer = null;
        }
        if (this.helpScreen != null) {
            this.helpScreen.release();
        } else {
            this.helpScreen = null;
        }
        if (this.musicScreen != null) {
            this.musicScreen.release();
        } else {
            this.musicScreen = null;
        }
    }

    public void onKey(int pressedKeys) {
        // Sub-screens also get their keys only through this menuReadyState branch, so their input
        // depends on gameState staying at menuReadyState.
        int key = translateKey(pressedKeys);
        switch (gameState) {
            case menuReadyState:
                // keys are ignored until the menu has finished appearing
                if (this.introTimer < 55) {
                    return;
                }
                handleMenuKey(key);
                // update keeps incrementing introTimer; setting it to 55 here, as drawMenu also
                // does, keeps it at the point where keys are accepted.
                this.introTimer = 55;
                return;
        }
    }

    public void onHide(int state) {
    }

    public void paint(Graphics g) {
        // During the splash the logo is centred on white; on a 240x320 screen a 128x37 logo is
        // drawn at (56, 141).
        if (gameState == 100) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            g.drawImage(this.logoImage, (BaseScreen.screenWidth - this.logoImage.getWidth()) / 2, (BaseScreen.screenHeight - this.logoImage.getHeight()) / 2, 0);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        switch (screenState) {
            case mainScreenState:
                switch (gameState) {
                    case scrollInState:
                        drawBackground(g, this.backgroundImage);
                        drawMenuLayer(g, this.menuIndex, this.menuTopY, this.bottomBaseY);
                        break;
                    case menuReadyState:
                        drawMenu(g, this.menuIndex, this.menuTopY, this.bottomBaseY);
                        break;
                    // The switch out of the splash happens here in paint; update does nothing in
                    // splashEndState, so the scroll-in starts only after a paint has run.
                    case splashEndState:
                        gameState = scrollInState;
                        loadImages();
                        break;
                }
                return;
            case helpScreenState:
                helpScreen.paint(g);
                return;
            case musicScreenState:
                musicScreen.paint(g);
                return;
            case aboutScreenState:
                aboutScreen.paint(g);
                return;
            case exitScreenState:
                // Exiting is triggered from paint on the first frame after Exit is chosen.
                MMORPGMidlet.exitApp();
                break;
        }
    }

    private void drawPlaceholder(Graphics g) {
    }

    public void update() {
        if (gameState == 100) {
            // Keeps the logo on screen for 35 update calls and then drops its reference.
            if (tickCounter(35)) {
                this.logoImage = null;
                gameState = splashEndState;
            }
            return;
        }
        // bounceIndex is advanced before the value is read and reset after index 5, so every 8
        // ticks the offset steps through 1, 2, 2, 1, 0 and repeats. The splash timer above and
        // this timer share frameCounter.
        if (tickCounter(8)) {
            this.bounceIndex++;
            this.bounceOffset = this.bounceOffsets[this.bounceIndex];
            if (this.bounceIndex >= this.bounceOffsets.length - 1) {
                this.bounceIndex = 0;
            }
        }
        switch (screenState) {
            case mainScreenState:
                switch (gameState) {
                    case scrollInState:
                        // The background moves up 3 px per tick until its bottom meets the screen
                        // bottom. On a 320 px screen with a 640 px image it stops at -320 after
                        // about 107 ticks, and the title, strip and footer positions move up with
                        // it. The menu music then starts once and the menu becomes ready.
                        this.backgroundY -= 3;
                        if (this.backgroundY > BaseScreen.screenHeight - this.backgroundImage.getHeight()) {
                            this.titleY -= 3;
                            this.stripBottomY -= 3;
                            this.footerY -= 3;
                            return;
                        }
                        this.backgroundY = BaseScreen.screenHeight - this.backgroundImage.getHeight();
                        playMidi("4");
                        gameState = menuReadyState;
                        return;
                    case menuReadyState:
                        this.introTimer++;
                        // fadeCounter rises on every second tick and is held at 10. On any tick
                        // where it would pass 10, update returns before the selector slide.
                        if (this.introTimer % 2 == 0) {
                            this.fadeCounter++;
                        }
                        if (this.fadeCounter > 10) {
                            this.fadeCounter = 10;
                            return;
                        }
                        // Moving from +80 px at 10 px per tick, the selector reaches rest in 8
                        // ticks and is clamped there.
                        if (this.slideLeft) {
                            this.selectorSlideX -= 10;
                            if (this.selectorSlideX <= this.menuTopY + 29) {
                                this.slideLeft = false;
                                this.selectorSlideX = this.menuTopY + 29;
                                return;
                            }
                            return;
                        }
                        if (this.slideRight) {
                            this.selectorSlideX += 10;
                            if (this.selectorSlideX >= this.menuTopY + 29) {
                                this.slideRight = false;
                                this.selectorSlideX = this.menuTopY + 29;
                                return;
                            }
                        }
                        break;
                }
                return;
            case helpScreenState:
                helpScreen.update();
                return;
            case musicScreenState:
                musicScreen.update();
                return;
            case aboutScreenState:
                aboutScreen.update();
                return;
        }
    }

    private void drawBackground(Graphics g, Image scrollImage) {
        g.drawImage(scrollImage, 0, this.backgroundY, 0);
    }

    private void drawHelpPanel(Graphics g, Image panelImage, int panelX, int panelY) {
    }

    private void drawMenuLayer(Graphics g, int selectedIndex, int overlayY, int panelY) {
        drawPlaceholder(g);
    }

    /**
     * Until introTimer reaches 55, only the background is drawn. After that, the panel is centred
     * and the menu strip starts 30 px to the right of the panel's left edge; a 240 px screen with
     * a 200 px panel puts it at x 50. With settings open, the argument after the size is 7 for the
     * settings strip and 8 for the sound choice, whose quarter-width frame goes 29 or 44 px
     * further right; otherwise it is menuIndex.
     */
    private void drawMenu(Graphics g, int menuIndex, int titleY, int menuBottomY) {
        drawBackground(g, this.backgroundImage);
        if (this.introTimer < 55) {
            return;
        }
        this.introTimer = 55;
        drawCenteredBottom(g, this.menuBackgroundImage);
        if (this.settingsOpen) {
            BaseScreen.drawFrame(this.menuImage, 0, ((BaseScreen.screenWidth - this.menuBackgroundImage.getWidth()) / 2) + 30, -20 + BaseScreen.screenHeight, this.menuImage.getWidth(), this.menuImage.getHeight() / menuFrameRows, 7, g);
            if (this.soundOption == 0) {
                BaseScreen.drawFrame(this.menuImage, this.soundOption, (((BaseScreen.screenWidth - this.menuBackgroundImage.getWidth()) / 2) + 30) + 29, -20 + BaseScreen.screenHeight, this.menuImage.getWidth() / 4, this.menuImage.getHeight() / menuFrameRows, 8, g);
            } else {
                BaseScreen.drawFrame(this.menuImage, this.soundOption, (((BaseScreen.screenWidth - this.menuBackgroundImage.getWidth()) / 2) + 30) + 44, -20 + BaseScreen.screenHeight, this.menuImage.getWidth() / 4, this.menuImage.getHeight() / menuFrameRows, 8, g);
            }
        } else {
            drawSpriteFrame(g, this.menuImage, ((BaseScreen.screenWidth - this.menuBackgroundImage.getWidth()) / 2) + 30, -20 + BaseScreen.screenHeight, menuIndex);
        }
    }

    private void drawCenteredBottom(Graphics g, Image menuInfoImage) {
        // The panel is centred horizontally with its top edge 30 px above the screen bottom.
        g.drawImage(menuInfoImage, (BaseScreen.screenWidth - menuInfoImage.getWidth()) / 2, -30 + BaseScreen.screenHeight, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSpriteFrame(Graphics g, Image menuInfoImage, int x, int y, int frameIndex) {
        // Each menu frame is the full image width and a ninth of its height.
        BaseScreen.drawFrame(menuInfoImage, 0, x, y, menuInfoImage.getWidth(), menuInfoImage.getHeight() / menuFrameRows, frameIndex, g);
    }

    private void handleMenuKey(int key) {
        switch (screenState) {
            case mainScreenState: {
                switch (key) {
                    // -7 closes settings and zeroes settingsCounter, so the next Settings
                    // selection counts as odd and opens it again.
                    case -7: {
                        this.settingsOpen = false;
                        this.settingsCounter = 0;
                        return;
                    }
                    case -4: {
                        // Right (-4) and left (-3) wrap the selection over 0 to 6: right from Exit
                        // goes to New Game, and left from New Game goes to Exit. While settings is
                        // open, either key only switches soundOption between 0 and 1.
                        if (!this.settingsOpen) {
                            this.slideLeft = true;
                            this.slideRight = false;
                            this.selectorSlideX = this.menuTopY + 29 + slideOffset;
                            ++this.menuIndex;
                            if (this.menuIndex > exitItemIndex) {
                                this.menuIndex = newGameItemIndex;
                            }
                        }
                        if (this.settingsOpen) {
                            this.soundOption = (this.soundOption + 1) % 2;
                            return;
                        }
                        return;
                    }
                    case -3: {
                        if (!this.settingsOpen) {
                            this.slideRight = true;
                            this.slideLeft = false;
                            this.selectorSlideX = this.menuTopY + 29 - slideOffset;
                            --this.menuIndex;
                            if (this.menuIndex < 0) {
                                this.menuIndex = exitItemIndex;
                            }
                        }
                        if (this.settingsOpen) {
                            this.soundOption = (this.soundOption + 1) % 2;
                            return;
                        }
                        return;
                    }
                    case -6:
                    case -5: {
                        switch (this.menuIndex) {
                            // The menu's images and player are dropped and a collection is
                            // requested before the game screen loads. New Game resets the chapter
                            // to 0, while Continue keeps the chapter read by loadSavedData.
                            case newGameItemIndex: {
                                this.release();
                                System.gc();
                                GameScreen.chapter = 0;
                                App.screen = new GameScreen();
                                return;
                            }
                            case continueItemIndex: {
                                this.release();
                                System.gc();
                                App.screen = new GameScreen();
                                System.out.println("继续游戏=========");
                                System.out.println("=====================================");
                                break;
                            }
                            case helpItemIndex: {
                                this.helpScreen = new DialogScreen(this.menuIndex);
                                this.transitionTimer = 0;
                                MenuScreen.screenState = helpScreenState;
                                System.out.println("游戏帮助==========");
                                break;
                            }
                            case settingsItemIndex: {
                                System.out.println("游戏设置========");
                                // An odd count opens the settings strip and an even count closes
                                // it. Each selection applies soundOption, with 0 turning sound off
                                // and 1 turning it on, so a choice made with left or right takes
                                // effect when Settings is selected again.
                                ++this.settingsCounter;
                                if (this.settingsCounter % 2 != 0) {
                                    this.settingsOpen = true;
                                    if (this.soundOption == 0) {
                                        setSound(false);
                                        System.out.println("Sound = " + getSound());
                                        break;
                                    }
                                    if (this.soundOption != 1) {
                                        break;
                                    }
                                    setSound(true);
                                    System.out.println("Sound = " + getSound());
                                    break;
                                }
                                this.settingsOpen = false;
                                if (this.soundOption == 0) {
                                    setSound(false);
                                    System.out.println("Sound = " + getSound());
                                    break;
                                }
                                if (this.soundOption != 1) {
                                    break;
                                }
                                setSound(true);
                                System.out.println("Sound = " + getSound());
                                break;
                            }
                            case musicAlbumItemIndex: {
                                System.out.println("乐谱图鉴========");
                                this.musicScreen = new MusicScreen();
                                this.transitionTimer = 0;
                                MenuScreen.screenState = musicScreenState;
                                break;
                            }
                            case aboutItemIndex: {
                                System.out.println("about.....");
                                // The about screen is built once and kept, while the help and
                                // music screens are rebuilt on each visit and dropped when left.
                                if (this.aboutScreen == null) {
                                    this.aboutScreen = new AboutScreen(this.menuIndex);
                                }
                                this.transitionTimer = 0;
                                MenuScreen.screenState = aboutScreenState;
                                break;
                            }
                            case exitItemIndex: {
                                System.out.println("退出游戏========");
                                this.transitionTimer = 0;
                                MenuScreen.screenState = exitScreenState;
                                break;
                            }
                        }
                        break;
                    }
                }
                return;
            }
            case helpScreenState: {
                // The key reaches the help screen before the -7 check, so it still sees the key
                // that closes it.
                this.helpScreen.onKey(key);
                if (key == -7) {
                    MenuScreen.screenState = 101;
                    this.helpScreen.release();
                    this.helpScreen = null;
                    MenuScreen.screenState = mainScreenState;
                    return;
                }
                return;
            }
            case musicScreenState: {
                this.musicScreen.onKey(key);
                // The music screen can be left with -7 only after it sets exitRequested.
                if (this.musicScreen.exitRequested && key == -7) {
                    this.musicScreen.release();
                    this.musicScreen = null;
                    MenuScreen.screenState = mainScreenState;
                    return;
                }
                return;
            }
            case aboutScreenState: {
                // Every key is forwarded; AboutScreen itself sets screenState back to
                // mainScreenState on -7.
                this.aboutScreen.onKey(key);
                return;
            }
        }
    }

    /**
     * Any earlier player is stopped and closed before a new one is created from /SFX/<name>.mid. A
     * loop count of 1 plays the tune once. Any exception, such as a missing resource, is printed
     * and swallowed, so the menu carries on without music.
     */
    private void playMidi(String musicName) {
        try {
            if (this.bgmPlayer != null) {
                this.bgmPlayer.stop();
                this.bgmPlayer.close();
            }
            this.bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/SFX/" + musicName + ".mid"), "audio/midi");
            this.bgmPlayer.setLoopCount(1);
            this.bgmPlayer.prefetch();
            this.bgmPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // alpha runs from 0 to 10; every pixel's alpha is masked to that share of 255
    public static final Image tintImage(Image src, int alpha) {
        int w = src.getWidth();
        int h = src.getHeight();
        int data[] = new int[w * h];
        src.getRGB(data, 0, w, 0, 0, w, h);
        // The top byte is 255 * alpha / 10 and the low 24 bits are all ones, so the AND keeps the
        // colour and masks the alpha bits. For alpha 5 the byte is 0x7F: an opaque 0xFF alpha
        // becomes 0x7F, but an alpha of 0x80 becomes 0, because this is a bit mask and not a
        // scale.
        int mask = 255 * alpha / 10 << 24 | 0xFFFFFF;
        for (int i = 0; i < data.length; ++i) {
            data[i] = data[i] & mask;
        }
        return Image.createRGBImage(data, w, h, true);
    }

    /**
     * One counter is shared by every caller; it returns true on every interval-th call and then
     * restarts, so an interval of 8 fires on the 8th, 16th and later calls.
     */
    protected boolean tickCounter(int interval) {
        ++this.frameCounter;
        if (this.frameCounter >= interval) {
            this.frameCounter = 0;
            return true;
        }
        return false;
    }
}
