/*
 * Runs one game session as a state machine on the state field: update advances a frame, paint
 * draws, and onKeyPressed routes translated key codes, all switching on that same value. A session
 * starts from the opening text or STATE_INIT. It then goes through loading, where updateLoad calls
 * initStep once per frame for 32 stages, then the roles walk in, the chapter's dialog plays and
 * STATE_PLAY begins. In play, keys are gathered three at a time into keyBuffer, and
 * handleCommandKey turns a matching code into role actions, while the timing between keys builds a
 * streak that earns power. Leaving play for a menu, sub screen or purchase prompt calls
 * unloadImages, and coming back calls loadRoleImages. nextChapter plays the clear animation and
 * reloads for the next chapter, or shows the ending text after chapter 5.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable serves the purchase screens, which start run on a new Thread each time -6 is pressed
 * there.
 */
public class GameScreen extends BaseScreen implements Runnable {
    /**
     * Set true when the story dialog runs out and play starts, and cleared by nextChapter.
     */
    private boolean chapterDone;
    /**
     * While true, showTip shows nothing; updateLoad clears it at the end of every load.
     */
    private boolean inputLocked;
    boolean pendingLoad;
    public boolean flagReady;
    /**
     * Set by updateLoad at the end of each load and cleared the first time a story dialog
     * finishes, which is when the tip image appears.
     */
    public boolean tipPending;
    private boolean hasSaved;
    // 连击按键缓冲
    private StringBuffer keyBuffer;
    /**
     * The array order, not the constant names, decides which combo does what: index j here is case
     * j in handleCommandKey.
     */
    private String[] commandCodes;
    /**
     * Keys pressed in the pause menu, each cast to char. Any key in STATE_PLAY sets it back to
     * null, so the buffer starts empty each time the pause menu opens.
     */
    StringBuffer cheatInput;
    // 换装冷却
    private int cooldown;
    /**
     * Written to cooldown by each role switch in handleCommandKey; update subtracts one from
     * cooldown every frame whatever the state.
     */
    private static final int TIMER_MAX = 20;

    public Image[] frameImages;
    public Image unusedImage;
    public Image unusedImage4;
    public Image unusedImage5;
    /**
     * Zeroed by every combo key press in addDigitKey and handleCommandKey.
     */
    private int pressTick;

    /**
     * Shared by two uses: in the opening and ending text it counts frames up to a clamp of 175,
     * and in drawGame it is the horizontal offset of the map; startChapterOne resets it to 0 in
     * between.
     */
    public int scrollX;  // 当前横向滚动位置
    /**
     * Counted up on the first key of a combo run and zeroed when a combo resolves.
     */
    private int comboCount;
    /**
     * In the text states, the pixel width of the current line revealed so far, growing by 4 a
     * frame; in drawGame, the vertical position of the map image.
     */
    private int scrollY;
    /**
     * Held in 0 to 20: updateLoad fills it to 20, addPower adds one with a cap, and skills in
     * handleCommandKey spend 12, 16 or 20. drawGame draws it as a bar power * 4 pixels wide, so 80
     * pixels when full.
     */
    private int power;
    /**
     * Time of the last on-beat combo key in milliseconds; 0 means the next key starts a new timing
     * run.
     */
    private long lastKeyTime;
    /**
     * Spawn table with one byte per 40-pixel map column: a positive entry spawns something in
     * updateMap and is then zeroed, so it fires once per load. Stage 1 of initStep replaces this
     * initial array with the chapter's file.
     */
    private byte[] mapData;
    private int unusedInt;
    private Image mapImage; // 地图背景图

    // ============ 状态常量 ============
    public static final int STATE_INIT = 0;   // 初始化
    public static final int STATE_LOADING = 1;   // 加载中
    public static final int STATE_PRESS_KEY = 2;   // 按任意键
    public static final int STATE_ROLES_ENTER = 3;   // 角色出场
    public static final int STATE_ROLES_READY = 4;   // 等待角色就位
    public static final int STATE_INTRO_SCREEN = 5;   // 子界面
    public static final int STATE_TUTORIAL = 6;   // 第一章开场对话
    public static final int STATE_STORY_DIALOG = 8;   // 剧情对话
    public static final int STATE_PLAY = 9;   // 游戏主循环
    public static final int STATE_START_TEXT = 10;   // 开场字幕
    public static final int STATE_CLEAR = 11;   // 过关动画
    public static final int STATE_FAIL = 12;   // 失败
    public static final int STATE_TIP = 13;   // 提示图
    public static final int STATE_ENDING = 14;   // 结局字幕
    public static final int STATE_PAUSE = 15;   // 暂停菜单
    public static final int STATE_EVENT = 16;   // 事件对话
    public static final int STATE_SUB_SCREEN = 17;   // 暂停中的子界面
    /**
     * Entered from pause menu entry 3 with a DialogScreen; -7 releases it and returns to
     * STATE_PAUSE.
     */
    public static final int STATE_DIALOG_SCREEN = 18;
    public static final int STATE_SOUND = 19;   // 声音设置
    public static final int STATE_BUY_FAILED = 20; // 购买失败
    public static final int STATE_SENDING = 21; // 正在发送
    public static final int STATE_BUY = 22;   // 购买提示
    public static final int STATE_BUY_OK = 23;   // 购买成功

    // ============ 角色模式常量 ============
    private static final int ROLE_0 = 0;
    /**
     * roleMode values: update keeps blinkIndex cycling in 6 to 8 for ROLE_0, 3 to 5 for ROLE_1 and
     * 0 to 2 for ROLE_2.
     */
    private static final int ROLE_1 = 1;
    private static final int ROLE_2 = 2;
    private static final int NO_ROLE = -1;

    /**
     * The y at which all three roles are created and at which updateMap places the effect for map
     * value 25.
     */
    public static final int GROUND_Y = 160;

    // ============ 连击指令 ============
    public static final String CODE_111 = "111";
    /**
     * Read as keys: addDigitKey appends '1' for key -4 and '2' for key -3, so "211" is typed as
     * -3, -4, -4.
     */
    public static final String CODE_112 = "112";
    public static final String CODE_121 = "121";
    public static final String CODE_122 = "122";
    public static final String CODE_211 = "211";
    public static final String CODE_212 = "212";
    public static final String CODE_221 = "221";
    public static final String CODE_222 = "222";

    // ============ 软键状态 ============
    public static boolean softKeyDown[] = new boolean[3];

    // ========== 运行状态 ==========
    private int stage; // 加载阶段
    /**
     * Holds a STATE_ constant or 101, which code writes while images are swapped. update, paint
     * and onKeyPressed have no case for 101, so a frame that meets it runs none of their state
     * branches.
     */
    int state; // 当前主状态

    /**
     * Static, so it outlives each GameScreen. The constructor shows the opening text only while it
     * is 0, and nextChapter raises it after each clear, reaching 6 after chapter 5.
     */
    public static int chapter;     // 当前章节 (1-5)
    /**
     * Reused by several features: it is the page number of the opening text (1 to 5) and of the
     * ending text (1 to 2). During play it is the streak of on-beat combo keys that
     * handleCommandKey counts, drawGame shows and addPower needs to be at least 3. updateLoad and
     * startChapterOne reset it to 0.
     */
    public int chapterNo;

    /**
     * Picks the blinkIndex band in update; set along with the role switch in handleCommandKey.
     */
    private int roleMode;
    /**
     * MusicScreen used for the chapter 1 intro (STATE_INTRO_SCREEN) and for the screen opened from
     * play or the pause menu (STATE_SUB_SCREEN). It is dropped once -7 arrives with exitRequested
     * set.
     */
    private MusicScreen subScreen;
    private DialogScreen dialog;
    private String[] dialogLines;  // 当前对话行
    /**
     * Index into dialogLines of the entry the active role is showing; the dialog states advance it
     * each time that role stops being busy.
     */
    private int dialogIndex;
    /**
     * Number of text image lines already shown in full, 0 to 8; drawScrollingText draws these and
     * reveals line textIndex.
     */
    private int textIndex;
    /**
     * Counts paint calls in STATE_TIP. In chapter 1, the frame where it equals 20 loads event 102,
     * and since no method here resets it, that happens at most once per GameScreen.
     */
    int loadTick;
    // ========== 计时器 ==========
    long timer;

    // ========== 角色 ==========
    public int currentRole;
    public int leadRole;   // hp 最高的角色索引
    public Role[] roles;
    /**
     * Live sprites spawned by updateMap from the templates in sprites; updateMap updates them and
     * drawGame paints them in list order.
     */
    public Vector spriteList;

    /**
     * Effect2 objects updated in updateMap and painted after the roles in drawGame.
     */
    public Vector bullets;

    public final int roleX = 40;
    public final int roleY = 10;
    public final int roleSpacing = 80;

    // ========== 资源 ==========
    private Image clearBg, startBg, startBg2, clearText;
    /**
     * Key icons for keyBuffer: drawGame draws the left half of ui2 for a '1' and of ui3 for
     * anything else.
     */
    public Image ui2, ui3;
    /**
     * ui5 is the overlay drawn last at 0,0, ui6 the power bar, ui7 three side-by-side role
     * portraits and ui8 two halves forming each role's gauge.
     */
    private Image ui5, ui6, ui7, ui8;
    /**
     * Digit strips, each read by drawNumber as ten frames of width getWidth() / 10.
     */
    public Image numberImage2, numberImage5;
    public Image itemImages[];
    /**
     * 25 slots allocated at stage 19 and indexed like sprites; each chapter fills four of them.
     */
    public Image spriteImages[];
    public Image fireImage;
    public Image hitImage;
    public Image dialogBorder, buttonBar;
    private Image unusedImage6;
    public Image act;
    public Image def;
    public Image unusedImage2;
    public Image labelImage, secondNumberImage, thirdNumberImage;
    private Image tipImage;
    private Image textImage;    // 字幕图
    private Image tempImage;
    // ========== 位置/移动 ==========
    private int textOffset;         // 背景偏移
    private int clearTextY;         // 过关文字 Y 坐标
    private int frameCounter;
    public int spareInt;
    int spareCounter;
    int blinkIndex;
    private int activeRole;

    public Vector effects;
    public Vector popups;
    /**
     * Spawn templates: updateMap copies sprites[k] for each spawn, so slot k must be filled for
     * every map value that maps to it.
     */
    private Sprite[] sprites;
    /**
     * Loaded when STATE_PLAY opens the pause menu, and nulled when the menu is left for play, the
     * sub screen or the main menu.
     */
    Image popMenuImage, popMenuImage1, popSound;
    /**
     * Highlighted pause entry, wrapping within 0 to 4.
     */
    private int menuIndex;

    public int mapWidth;
    /**
     * updateMap takes the spawn column from mapOffset / 40; stage 1 of initStep zeroes it.
     */
    public int mapOffset;
    /**
     * Added to screenWidth to give the x of each new spawn.
     */
    public int mapScrollBase;

    /**
     * Code of the last of the first three commands run.
     */
    public String lastCommand;

    private boolean lastPaused;
    private Image unusedImage3;
    private int pendingInt;
    /**
     * Choice shown in STATE_SOUND; it is applied only when -5 or -6 leaves that state.
     */
    private boolean soundOn;
    /**
     * Frames of play counted by updateMap while phase is below 2; at 2500 play stops for the
     * purchase prompt.
     */
    private int loadTimeout;

    /**
     * Runs the default constructor first, so the given state replaces whatever it chose, including
     * the opening text.
     */
    public GameScreen(int state) {
        this();
        this.state = state;
    }

    /**
     * Prepares key handling and vectors. With chapter still 0 it shows the opening text with music
     * "2"; otherwise it sets STATE_INIT, so the next update stops the music and starts loading.
     */
    public GameScreen() {
        roles = null;
        spriteList = null;

        currentRole = ROLE_2;
        // Initial spawn table, replaced during loading by the chapter's file.
        mapData = new byte[]{0, 0, 0, 0, 0, 0, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        timer = 0;
        blinkIndex = 0;
        loadTick = 0;
        roleMode = ROLE_2;

        keyBuffer = new StringBuffer();
        commandCodes = new String[8];
        commandCodes[0] = CODE_111;
        commandCodes[1] = CODE_112;
        commandCodes[2] = CODE_121;
        commandCodes[3] = CODE_222;
        commandCodes[4] = CODE_212;
        commandCodes[5] = CODE_211;
        commandCodes[6] = CODE_221;
        commandCodes[7] = CODE_122;
        bullets = new Vector();
        spriteList = new Vector();
        if (chapter == 0) {
            initStartScreen();
            playMusic("2");
        } else {
            state = STATE_INIT;
        }
    }

    /**
     * Does one loading step per call and moves stage on by one. Stages with no case (2, 6, 7, 9,
     * 13, 17, 30 and 31) only advance the counter, which still lengthens the loading bar. The
     * order matters: all three roles exist after stage 5, itemImages after stage 8, and sprites is
     * allocated at 19 before stages 20 to 22 fill it.
     */
    public void initStep() {
        switch (stage++) {
            case 0: {
                popups = new Vector();
                effects = new Vector();
                leadRole = currentRole;
                return;
            }
            case 1: {
                // Event file: four bytes read by bytesToInt give the text length, then that many
                // UTF-8 bytes follow, split at '|' into entries in the showDialogLines format. Any
                // exception is printed and skipped. If it comes before the map line, mapData keeps
                // its previous array; if loadByteResource fails, mapData becomes null.
                try {
                    DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(
                            "/event/event_" + chapter + ".txt"));
                    byte lengthBytes[] = new byte[4];
                    dataInputStream.readFully(lengthBytes);
                    byte textBytes[] = new byte[bytesToInt(lengthBytes)];
                    dataInputStream.readFully(textBytes);
                    dialogLines = split(new String(textBytes, "UTF-8"), "|");
                    dataInputStream.close();
                    mapData = loadByteResource(
                            "/mapArray/mapRun_" + chapter);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                mapScrollBase = 0;
                mapOffset = 0;
                return;
            }
            case 3: {
                spriteList = new Vector();
                // Always three roles, all created on GROUND_Y. drawGame, unloadImages and
                // loadRoleImages index 0 to 2 directly.
                roles = new Role[3];
                roles[0] = new Role(0, -60, GROUND_Y, 0, this);
                return;
            }
            case 4: {
                roles[1] = new Role(1, -90, GROUND_Y, 1, this);
                return;
            }
            case 5: {
                roles[2] = new Role(2, -20, GROUND_Y, 2, this);
                return;
            }
            case 8: {
                // Seven item images, item_1 to item_7; unloadImages and loadRoleImages walk the
                // same array, so it must exist before either runs.
                itemImages = new Image[7];
                for (int i = 0; i < itemImages.length; i++) {
                    itemImages[i] = loadImage("item_" + (i + 1));
                }
                buttonBar = loadImage("bottonUI");
                return;
            }
            case 10: {
                buttonBar = loadImage("bottonUI");
                return;
            }
            case 11: {
                ui2 = loadImage("ui2");
                return;
            }
            case 12: {
                // Needs chapter in 1 to 5, since mapImage is read right after and no other chapter
                // value loads one.
                loadMapBackground();
                mapWidth = mapImage.getWidth();
                // Starts each load with an empty combo buffer.
                keyBuffer = new StringBuffer();
                return;
            }
            case 14: {
                hitImage = loadImage("hit");
                return;
            }
            case 15: {
                ui5 = loadImage("ui5");
                return;
            }
            case 16: {
                ui6 = loadImage("ui6");
                return;
            }
            case 18: {
                ui3 = loadImage("ui3");
                numberImage2 = loadImage("num2");
                return;
            }
            case 19: {
                // Each chapter fills one slot in each of stages 19 to 22. A template made with id
                // v sits in slot (v - 1) / 4 + 1, the slot updateMap computes for map value v; for
                // example Sprite(17) goes in slot 16 / 4 + 1 = 5.
                sprites = new Sprite[25];
                spriteImages = new Image[25];
                switch (chapter) {
                    case 1:
                        sprites[2] = new Sprite(5, this);
                        spriteImages[2] = loadFrame("image", 26);
                        break;
                    case 2:
                        sprites[5] = new Sprite(17, this);
                        spriteImages[5] = loadFrame("image", 30);
                        break;
                    case 3:
                        sprites[2] = new Sprite(5, this);
                        spriteImages[2] = loadFrame("image", 26);
                        break;
                    case 4:
                        sprites[15] = new Sprite(57, this);
                        spriteImages[15] = loadFrame("image", 22);
                        break;
                    case 5:
                        sprites[5] = new Sprite(17, this);
                        spriteImages[5] = loadFrame("image", 30);
                        break;
                }
                return;
            }
            case 20: {
                switch (chapter) {
                    case 1:
                        sprites[3] = new Sprite(9, this);
                        spriteImages[3] = loadFrame("image", 28);
                        break;
                    case 2:
                        sprites[6] = new Sprite(22, this);
                        spriteImages[6] = loadFrame("image", 31);
                        break;
                    case 3:
                        sprites[6] = new Sprite(22, this);
                        spriteImages[6] = loadFrame("image", 31);
                        break;
                    case 4:
                        sprites[13] = new Sprite(50, this);
                        spriteImages[13] = loadFrame("image", 21);
                        break;
                    case 5:
                        sprites[13] = new Sprite(50, this);
                        spriteImages[13] = loadFrame("image", 21);
                        break;
                }
                return;
            }
            case 21: {
                switch (chapter) {
                    case 1:
                        sprites[5] = new Sprite(17, this);
                        spriteImages[5] = loadFrame("image", 30);
                        break;
                    case 2:
                        sprites[11] = new Sprite(41, this);
                        spriteImages[11] = loadFrame("image", 19);
                        break;
                    case 3:
                        sprites[8] = new Sprite(29, this);
                        spriteImages[8] = loadFrame("image", 32);
                        break;
                    case 4:
                        sprites[4] = new Sprite(13, this);
                        spriteImages[4] = loadFrame("image", 29);
                        break;
                    case 5:
                        sprites[17] = new Sprite(66, this);
                        spriteImages[17] = loadFrame("image", 24);
                        break;
                }
                return;
            }
            case 22: {
                switch (chapter) {
                    case 1:
                        sprites[20] = new Sprite(77, this);
                        spriteImages[20] = loadFrame("image", 27);
                        break;
                    case 2:
                        sprites[12] = new Sprite(48, this);
                        spriteImages[12] = loadFrame("image", 20);
                        break;
                    case 3:
                        sprites[9] = new Sprite(36, this);
                        spriteImages[9] = loadFrame("image", 33);
                        break;
                    case 4:
                        sprites[16] = new Sprite(61, this);
                        spriteImages[16] = loadFrame("image", 23);
                        break;
                    case 5:
                        sprites[18] = new Sprite(69, this);
                        spriteImages[18] = loadFrame("image", 25);
                        break;
                }
                return;
            }
            case 23: {
                dialogBorder = loadImage("dailogBorder");
                return;
            }
            case 24: {
                fireImage = loadImage("fire");
                return;
            }
            case 25: {
                numberImage5 = loadImage("num5");
                return;
            }
            case 26: {
                ui7 = loadImage("ui7");
                return;
            }
            case 27: {
                ui8 = loadImage("ui8");
                return;
            }
            case 28: {
                act = loadImage("act");
                return;
            }
            case 29: {
                def = loadImage("def");
                return;
            }

        }
    }

    /**
     * Drops everything the game screen holds before control passes to another screen. It calls
     * unloadImages first, which needs roles and itemImages, and walks spriteImages, so it is valid
     * only once loading has passed stage 19. Afterwards popups, bullets and effects are null, so
     * update and paint must not run the game states again.
     */
    public void releaseImages() {
        unloadImages();
        for (int i = 0; i < spriteImages.length; i++) {
            spriteImages[i] = null;
            sprites[i] = null;
        }
        mapImage = null;
        clearBg = null;
        clearText = null;
        fireImage = null;
        unusedImage6 = null;
        numberImage5 = null;
        spriteImages = null;
        hitImage = null;
        dialogBorder = null;
        startBg = null;
        startBg2 = null;
        textImage = null;
        buttonBar = null;
        ui2 = null;
        ui3 = null;
        unusedImage2 = null;
        ui5 = null;
        ui6 = null;
        ui7 = null;
        ui8 = null;
        act = null;
        def = null;
        unusedImage4 = null;
        numberImage2 = null;
        unusedImage5 = null;
        unusedImage = null;
        tipImage = null;
        popups = null;
        bullets = null;
        effects = null;
        if (subScreen != null)
            subScreen = null;
        if (popMenuImage != null)
            popMenuImage = null;
    }

    /**
     * Converts the key with translateKey and acts by state; the key values below are the
     * translated ones.
     */
    public void onKeyPressed(int i) {
        i = translateKey(i);
        switch (state) {

            // Any key starts the roles' walk-in.
            case STATE_PRESS_KEY: {
                state = STATE_ROLES_ENTER;
                return;
            }
            case STATE_INTRO_SCREEN: {
                subScreen.onKeyPressed(i);
                // Leaving the chapter 1 intro brings the images back and continues the story
                // dialog from dialogIndex.
                if (i == -7 && subScreen.exitRequested) {
                    state = 101;
                    subScreen.releaseImages();
                    loadRoleImages();
                    state = STATE_STORY_DIALOG;
                    subScreen = null;
                }
                return;
            }
            case STATE_TUTORIAL:
            case STATE_STORY_DIALOG:
            case STATE_EVENT: {
                // Each key calls update on every role.
                for (int j = 0; j < roles.length; j++)
                    roles[j].update();
                return;
            }
            case STATE_PLAY: {
                // Any key in play clears the pause-menu key sequence.
                cheatInput = null;
                // -7 opens the pause menu and -6 the sub screen; both unload the game images
                // first.
                if (i == -7) {
                    unloadImages();
                    popMenuImage = loadImage("popMenu");
                    popMenuImage1 = loadImage("popMenu1");
                    popSound = loadImage("popSound");
                    state = STATE_PAUSE;
                } else if (i == -6) {
                    state = 101;
                    unloadImages();
                    subScreen = new MusicScreen();
                    state = STATE_SUB_SCREEN;
                }
                // Runs for every key, but it acts only on -3 and -4, so the two keys above do
                // nothing there.
                handleCommandKey(i);
                return;
            }
            case STATE_START_TEXT: {
                // 48 or -7 skips the opening text.
                if (i == 48 || i == -7) {
                    startChapterOne();
                }
                return;
            }
            case STATE_TIP: {
                if (i == -5 || i == -6 || i == -7) {
                    tipImage = null;
                    state = STATE_PLAY;
                }
                return;
            }
            case STATE_ENDING: {
                if (i == -7) {
                    stopMusic();
                    releaseImages();
                    App.screen = new MenuScreen();
                }
                return;
            }
            case STATE_PAUSE: {
                // The menu key is handled first; even if it leaves the pause state, the key is
                // still added to cheatInput.
                handleMenuKey(i);
                if (cheatInput == null) {
                    cheatInput = new StringBuffer();
                }
                cheatInput.append((char) i);
                // The whole buffer must equal this, so the six keys must be the first ones pressed
                // after the pause menu opens; a match ends the chapter as if it were cleared.
                if (cheatInput.toString().equals("*#*#*#")) {
                    nextChapter();
                    cheatInput = null;
                }
                return;
            }
            case STATE_SUB_SCREEN: {
                subScreen.onKeyPressed(i);
                // Return from the sub screen goes to play, not to the pause menu, even when it was
                // opened from there; handleMenuKey already dropped the menu images.
                if (i == -7 && subScreen.exitRequested) {
                    state = 101;
                    subScreen.releaseImages();
                    loadRoleImages();
                    state = STATE_PLAY;
                    subScreen = null;
                }
                return;
            }
            case STATE_DIALOG_SCREEN: {
                dialog.onKeyPressed(i);
                // -7 closes the dialog screen; the pause images were kept when it opened, so
                // STATE_PAUSE can draw at once.
                if (i == -7) {
                    state = 101;
                    dialog.releaseImages();
                    dialog = null;
                    state = STATE_PAUSE;
                }
                return;
            }
            case STATE_SOUND: {
                // -3 and -4 only move the choice. -5 or -6 apply it, turning sound on with music
                // "3" or stopping the music, and then return to the pause menu.
                switch (i) {
                    case -5:
                    case -6: {
                        if (soundOn) {
                            setSound(true);
                            playMusic("3");
                        } else {
                            stopMusic();
                        }
                        state = STATE_PAUSE;
                        break;
                    }
                    case -3: {
                        soundOn = true;
                        break;
                    }
                    case -4: {
                        soundOn = false;
                        break;
                    }
                }
                return;
            }
            case STATE_BUY_FAILED: {
                // Each -6 press starts a new thread running run; -7 gives up and returns to the
                // main menu.
                if (i == -6) {
                    new Thread(this).start();
                }
                if (i == -7) {
                    releaseImages();
                    stopMusic();
                    App.screen = new MenuScreen();
                }
                return;
            }
            case STATE_BUY: {
                if (i == -6) {
                    new Thread(this).start();
                }
                if (i == -7) {
                    releaseImages();
                    stopMusic();
                    App.screen = new MenuScreen();
                    return;
                }
                return;
            }
            case STATE_BUY_OK: {
                if (i == -6) {
                    state = STATE_PLAY;
                }
                return;
            }

        }
    }

    public void onKeyRepeated(int i) {
    }

    /**
     * Draws the current state; the states that call drawGame need the game images and roles
     * loaded.
     */
    public void paint(Graphics g) {
        switch (state) {
            case STATE_LOADING: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawLoading(g);
                return;
            }
            case STATE_PRESS_KEY: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawPressAnyKey(g);
                return;
            }
            case STATE_ROLES_ENTER:
            case STATE_ROLES_READY:
            case STATE_TUTORIAL:
            case STATE_STORY_DIALOG:
            case STATE_PLAY:
            case STATE_EVENT: {
                drawGame(g);
                return;
            }
            case STATE_INTRO_SCREEN: {
                subScreen.paint(g);
                return;
            }
            case STATE_START_TEXT: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawScrollingText(g);
                return;
            }
            case STATE_CLEAR: {
                drawTransition(g);
                return;
            }
            case STATE_FAIL: {
                drawGame(g);
                drawNothing(g);
                return;
            }
            case STATE_TIP: {
                drawGame(g);
                g.drawImage(tipImage, (screenWidth - tipImage.getWidth()) / 2,
                        (screenHeight - tipImage.getHeight()) / 2, 0);
                // Counted here in paint, so the delay below is measured in painted frames.
                loadTick++;
                // In chapter 1, while unlocked[8] is still 0, the tip gives way after 20 frames to
                // event 102. That file is read like the chapter event file and shown from its
                // first entry in STATE_EVENT.
                if (chapter == 1 && loadTick == 20 && MusicScreen.unlocked[8] == 0) {
                    try {
                        DataInputStream dataInputStream = new DataInputStream(
                                getClass().getResourceAsStream("/event/event_102.txt"));
                        byte lengthBytes[] = new byte[4];
                        dataInputStream.readFully(lengthBytes);
                        byte textBytes[] = new byte[bytesToInt(lengthBytes)];
                        dataInputStream.readFully(textBytes);
                        dialogLines = split(new String(textBytes, "UTF-8"), "|");
                        showDialogLines(dialogLines[0], 150);
                        dialogIndex = 0;
                        state = STATE_EVENT;
                        dataInputStream.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                return;
            }
            case STATE_ENDING: {
                drawScrollingText(g);
                return;
            }
            case STATE_PAUSE: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawPopMenu(g);
                return;
            }
            case STATE_SUB_SCREEN: {
                subScreen.paint(g);
                return;
            }
            case STATE_DIALOG_SCREEN: {
                dialog.paint(g);
                return;
            }
            case STATE_SOUND: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // popSound holds two options in halves of its height; soundOn switches the index
                // passed to drawFrame between 1 and 0.
                if (soundOn) {
                    drawFrame(popSound, 0, (screenWidth - popSound.getWidth()) / 2,
                            (screenHeight - popSound.getHeight()) / 2, popSound.getWidth(),
                            popSound.getHeight() / 2, 1, g);
                    return;
                }
                drawFrame(popSound, 0, (screenWidth - popSound.getWidth()) / 2,
                        (screenHeight - popSound.getHeight()) / 2, popSound.getWidth(), popSound.getHeight() / 2,
                        0, g);
                return;
            }
            case STATE_BUY_FAILED: {
                g.setColor(0xffffff);
                drawText(g, "购买失败，是否重试？", 8, 50, 13);
                g.drawString("是", 10, screenHeight - 30, 0);
                g.drawString("否", screenWidth - 25, screenHeight - 30, 0);
                return;
            }
            case STATE_SENDING: {
                drawText(g, "正在发送信息，请稍等。", 8, 50, 13);
                return;
            }
            case STATE_BUY: {
                // Loaded on the first paint of the prompt; run drops it on the final successful
                // purchase.
                if (tempImage == null) {
                    tempImage = loadImage("temp");
                }
                g.drawImage(tempImage, 0, 0, 0);
                return;
            }
            case STATE_BUY_OK: {
                g.setColor(0xffffff);
                drawText(g, "购买成功，祝您游戏愉快！", 8, 50, 13);
                g.drawString("确定", 10, screenHeight - 30, 0);
                return;
            }

        }
    }

    /**
     * Advances the current state by one frame, then, in every state, lowers cooldown and steps
     * blinkIndex.
     */
    public void update() {
        switch (state) {
            case STATE_INIT: {
                stopMusic();
                state = STATE_LOADING;
                break;
            }
            case STATE_LOADING: {
                updateLoad();
                break;
            }
            case STATE_ROLES_ENTER: {
                // Walk-in is started once, and the state moves on in the same frame.
                setRolesWalkIn();
                updateRoleHp();
                break;
            }
            case STATE_ROLES_READY: {
                checkRoleDown();
                // Waits until roles[0] leaves WALK_IN; checkRoleDown then starts the first dialog
                // entry.
                updateRoleHp();
                break;
            }
            case STATE_INTRO_SCREEN: {
                subScreen.update();
                break;
            }
            case STATE_TUTORIAL: {
                updateRoleHp();
                // Chapter 1 opens the intro screen once roles[2] is no longer busy.
                if (!roles[2].isBusy()) {
                    startIntroScreen();
                }
                break;
            }
            case STATE_STORY_DIALOG: {
                updateRoleHp();
                // The next entry shows only after the speaking role is no longer busy; past the
                // last entry, play begins with music "3".
                if (!roles[activeRole].isBusy()) {
                    dialogIndex++;
                    if (dialogIndex >= dialogLines.length) {
                        state = STATE_PLAY;
                        playMusic("3");
                        chapterDone = true;
                        // The tip shows once a chapter, as play begins.
                        if (tipPending) {
                            tipPending = false;
                            tipImage = loadImage("tip");
                            state = STATE_TIP;
                        }
                        break;
                    }
                    showDialogLines(dialogLines[dialogIndex], 100);
                }
                break;
            }
            case STATE_PLAY: {
                updateMap();
                for (int i = 0; i < roles.length; i++)
                    if (roles[i].lives <= 0) {
                        stopMusic();
                        state = STATE_FAIL;
                        return;
                    }
                break;
            }
            case STATE_START_TEXT: {
                // Text animation: scrollY grows 4 pixels a frame, so an image 176 pixels wide
                // takes 44 frames per line and 352 for its 8 lines. After 8 lines the next
                // startText image loads, and after image 5 startChapterOne begins play. textOffset
                // moves the second background left a pixel a frame until scrollX reaches 175; from
                // then the decrement and the increment below cancel. Starting from 179, the first
                // page clamps at once, so its background stays still.
                scrollX++;
                textOffset--;
                scrollY += 4;
                if (scrollY >= textImage.getWidth()) {
                    scrollY = 0;
                    textIndex++;
                    if (textIndex == 8) {
                        textIndex = 0;
                        scrollX = 0;
                        chapterNo++;
                        if (chapterNo == 6) {
                            startChapterOne();
                        } else {
                            scrollX = 0;
                            textImage = loadImage("startText" + chapterNo);
                        }
                    }
                }
                if (scrollX >= 175) {
                    scrollX = 175;
                    textOffset++;
                }
                break;
            }
            case STATE_CLEAR: {
                updateMap();
                // The clear text rises a pixel a frame until y -85, then is held there while
                // frameCounter counts 50 frames. After that, STATE_INIT reloads for the chapter
                // nextChapter already set.
                clearTextY--;
                if (clearTextY == -85) {
                    clearTextY++;
                    frameCounter++;
                    if (frameCounter >= 50) {
                        frameCounter = 0;
                        clearBg = null;
                        clearText = null;
                        System.gc();
                        state = STATE_INIT;
                    }
                }
                break;
            }
            case STATE_FAIL: {
                updateMap();
                frameCounter++;
                // 70 frames after the failure, the session ends at the main menu.
                if (frameCounter >= 70) {
                    state = 101;
                    releaseImages();
                    System.gc();
                    App.screen = new MenuScreen();
                }
                break;
            }
            case STATE_TIP: {
                doNothing();
                for (int j = 0; j < popups.size(); j++) {
                    ((Effect2) popups.elementAt(j)).update();
                }
                break;
            }
            case STATE_ENDING: {
                // Same animation as the opening text, using the endText images; after the second
                // image the screen returns to the main menu.
                scrollX++;
                textOffset--;
                scrollY += 4;
                if (scrollY >= textImage.getWidth()) {
                    scrollY = 0;
                    textIndex++;
                    if (textIndex == 8) {
                        textIndex = 0;
                        scrollX = 0;
                        chapterNo++;
                        if (chapterNo == 3) {
                            scrollX = 0;
                            scrollY = 0;
                            chapterNo = 0;
                            textIndex = 0;
                            startBg = null;
                            startBg2 = null;
                            textImage = null;
                            stopMusic();
                            releaseImages();
                            App.screen = new MenuScreen();
                        } else {
                            scrollX = 0;
                            textImage = loadImage("endText" + chapterNo);
                        }
                    }
                }
                if (scrollX >= 175) {
                    scrollX = 175;
                    textOffset++;
                }
                break;
            }
            case STATE_EVENT: {
                // Events run with the map still updating and spawning, unlike the story dialog.
                if (!roles[activeRole].isBusy()) {
                    dialogIndex++;
                    if (dialogIndex >= dialogLines.length) {
                        state = STATE_PLAY;
                    } else {
                        showDialogLines(dialogLines[dialogIndex], 100);
                    }
                }
                updateMap();
                doNothing();
                break;
            }
            case STATE_SUB_SCREEN: {
                subScreen.update();
                doNothing();
                for (int j = 0; j < popups.size(); j++) {
                    ((Effect2) popups.elementAt(j)).update();
                }
                break;
            }

        }
        // cooldown drops by one every frame; each role switch sets it back to TIMER_MAX.
        cooldown--;
        switch (roleMode) {
            case ROLE_0: {
                // Each band holds three values: from 6, ROLE_0 gives 7, then 8, then (9 % 3) + 6 =
                // 6 again. Switching band lands on the new band's (old + 1) % 3 position.
                blinkIndex = (blinkIndex + 1) % 3 + 6;
                break;
            }
            case ROLE_1: {
                blinkIndex = (blinkIndex + 1) % 3 + 3;
                break;
            }
            case ROLE_2: {
                blinkIndex = (blinkIndex + 1) % 3;
                break;
            }
        }
    }

    /**
     * Adds one combo key: -3 appends '2' and -4 appends '1', each with a popup at the buffer
     * position it fills. When the buffer reaches three keys, two more popups are added for the
     * first two keys at positions 0 and 1.
     */
    final void addDigitKey(int i) {
        if (i == -3) {
            pressTick = 0;
            keyBuffer.append("2");
            popups.addElement(new Effect2(null, 40, 172, 5, 2, popups, keyBuffer.length() - 1, this));
        } else if (i == -4) {
            pressTick = 0;
            keyBuffer.append("1");
            popups.addElement(new Effect2(null, 40, 172, 5, 1, popups, keyBuffer.length() - 1, this));
        }
        if (keyBuffer.length() == 3) {
            popups.addElement(new Effect2(null, 40, 172, 5,
                    Integer.parseInt(String.valueOf(keyBuffer.charAt(0))),
                    popups, 0, this));
            popups.addElement(new Effect2(null, 40, 172, 5,
                    Integer.parseInt(String.valueOf(keyBuffer.charAt(1))),
                    popups, 1, this));
        }
    }

    /**
     * Reverse of unloadImages: restores role, HUD and item images. roles and itemImages must
     * already exist, so it can run only after loading stage 8.
     */
    final void loadRoleImages() {
        roles[0].setImage(loadImage("role0"));
        roles[1].setImage(loadImage("role1"));
        roles[2].setImage(loadImage("role2"));
        fireImage = loadImage("fire");
        dialogBorder = loadImage("dailogBorder");
        buttonBar = loadImage("bottonUI");
        ui2 = loadImage("ui2");
        hitImage = loadImage("hit");
        ui5 = loadImage("ui5");
        ui6 = loadImage("ui6");
        ui3 = loadImage("ui3");
        numberImage2 = loadImage("num2");
        numberImage5 = loadImage("num5");
        ui7 = loadImage("ui7");
        ui8 = loadImage("ui8");
        act = loadImage("act");
        def = loadImage("def");
        for (int i = 0; i < itemImages.length; i++)
            itemImages[i] = loadImage("item_" + (i + 1));
    }

    /**
     * Adds one power only while the on-beat streak in chapterNo is at least 3, capped at 20.
     * Example: three keys in a row, the second and third each 350 to 500 ms after the one before,
     * give chapterNo 3 and so earn power.
     */
    final void addPower() {
        if (chapterNo >= 3) {
            power++;
            if (power > 20)
                power = 20;
        }
    }

    /**
     * Same cap as addPower, with no streak condition.
     */
    final void addPowerCapped() {
        power++;
        if (power > 20)
            power = 20;
    }

    /**
     * Makes role i current and moves hp values with setHp: the new role first takes the current
     * role's hp, then the others take hp values read after that call. From role 2 to role 1, for
     * example, roles[1] gets roles[2].hp, roles[2] gets roles[0].hp and roles[0] gets roles[1].hp.
     * Choosing the role already current does nothing.
     */
    final void switchRole(int i) {
        switch (i) {
            case 0:
                if (currentRole == 0)
                    break;
                roles[0].setHp(roles[currentRole].hp);
                if (currentRole == 1)
                    roles[1].setHp(roles[0].hp);
                else if (currentRole == 2)
                    roles[2].setHp(roles[0].hp);
                currentRole = i;
                break;
            case 1:
                if (currentRole == 1)
                    break;
                roles[1].setHp(roles[currentRole].hp);
                if (currentRole == 0)
                    roles[0].setHp(roles[1].hp);
                else if (currentRole == 2) {
                    roles[2].setHp(roles[0].hp);
                    roles[0].setHp(roles[1].hp);
                }
                currentRole = i;
                break;
            case 2:
                if (currentRole == 2)
                    break;
                roles[2].setHp(roles[currentRole].hp);
                if (currentRole == 0)
                    roles[0].setHp(roles[2].hp);
                else if (currentRole == 1) {
                    roles[1].setHp(roles[0].hp);
                    roles[0].setHp(roles[2].hp);
                }
                currentRole = i;
                break;
        }
    }

    /**
     * Once roles[0] leaves WALK_IN, shows the first dialog entry for 60 frames; chapter 1 goes to
     * STATE_TUTORIAL and the others to STATE_STORY_DIALOG.
     */
    final void checkRoleDown() {
        if (roles[0].getState() != Role.WALK_IN) {
            if (chapter == 1) {
                state = STATE_TUTORIAL;
            } else {
                state = STATE_STORY_DIALOG;
            }
            showDialogLines(dialogLines[0], 60);
            dialogIndex = 0;
        }
    }

    /**
     * Drops the HUD, item and role images and requests garbage collection before a screen that
     * needs the memory. It needs roles and itemImages to exist. loadRoleImages brings the same set
     * back, and drawGame must not run in between.
     */
    final void unloadImages() {
        dialogBorder = null;
        fireImage = null;
        buttonBar = null;
        ui2 = null;
        hitImage = null;
        ui5 = null;
        ui6 = null;
        ui3 = null;
        numberImage2 = null;
        numberImage5 = null;
        ui7 = null;
        ui8 = null;
        act = null;
        def = null;
        for (int i = 0; i < itemImages.length; i++)
            itemImages[i] = null;
        roles[0].setImage(null);
        roles[1].setImage(null);
        roles[2].setImage(null);
        System.gc();
    }

    /**
     * Draws the clear background centred, then clips to it, so the clear text drawn at clearTextY
     * shows only inside the background as it rises. The clip stays set after the call.
     */
    final void drawTransition(Graphics g) {
        g.drawImage(clearBg, (screenWidth - clearBg.getWidth()) / 2, (screenHeight - clearBg.getHeight()) / 2, 0);
        g.setClip((screenWidth - clearBg.getWidth()) / 2, (screenHeight - clearBg.getHeight()) / 2, clearBg.getWidth(),
                clearBg.getHeight());
        g.drawImage(clearText, (screenWidth - clearBg.getWidth()) / 2, clearTextY, 0);
    }

    final void drawNothing(Graphics g) {
    }

    /**
     * Only the last setColor takes effect, so the text and bar are white. The bar is stage * 4
     * pixels wide, up to 128 when stage reaches 32.
     */
    final void drawLoading(Graphics g) {
        g.setColor(0xff0000);
        g.setColor(0xa4abb9);
        g.setColor(0xffffff);
        g.drawString("读取中...", 30, screenHeight - 50, 0);
        g.fillRect(24, screenHeight - 22, stage * 4, 5);
    }

    /**
     * Draws play from back to front: map, sprites, effects, button bar, key icons, role status,
     * roles, bullets, popups, streak number, overlay and power bar.
     */
    final void drawGame(Graphics g) {
        // 绘制地图背景
        g.drawImage(mapImage, 0 - scrollX, scrollY, 0);
        // A second copy of the map sits 176 pixels to the right, so for scrollX from 0 to 176 the
        // two copies cover a 176-pixel-wide view.
        g.drawImage(mapImage, 176 - scrollX, scrollY, 0);
        // 绘制精灵
        for (int spriteCount = 0; spriteCount < spriteList.size(); spriteCount++) {
            ((Sprite) spriteList.elementAt(spriteCount)).paint(g, false);
        }
        for (int effectCount = 0; effectCount < effects.size(); effectCount++) {
            ((Effect) effects.elementAt(effectCount)).paint(g, false);
        }
        // The button bar starts right under the map image.
        g.drawImage(buttonBar, 0, mapImage.getHeight(), 0);
        // 绘制已输入的连击按键
        for (int i = 0; i < keyBuffer.length(); i++) {
            if (keyBuffer.charAt(i) == '1') {
                // Icons are 35 pixels apart, from x 40 at y 172, the same position addDigitKey
                // gives its popups.
                drawFrame(ui2, 0, 40 + i * 35, 172, ui2.getWidth() / 2, ui2.getHeight(), 0, g);
            } else {
                drawFrame(ui3, 0, 40 + i * 35, 172, ui3.getWidth() / 2, ui3.getHeight(), 0, g);
            }
        }
        for (int i = 0; i < 3; i++) {
            drawFrame(ui7, i, 5, 30 + i * 28, ui7.getWidth() / 3, ui7.getHeight(), 0, g);
            drawFrame(ui8, 1, 28, 45 + i * 28, ui8.getWidth() / 2, ui8.getHeight(), 0, g);
            // The gauge's visible width is 37 minus getGauge, capped at 37: a gauge of 10 leaves
            // 27 pixels, and a gauge of 0 or less shows all 37.
            if (37 - roles[i].getGauge() >= 37) {
                drawFrame(ui8, 0, 28, 45 + i * 28, 37, ui8.getHeight(), 0, g);
            } else {
                drawFrame(ui8, 0, 28, 45 + i * 28, 37 - roles[i].getGauge(), ui8.getHeight(), 0, g);
            }
            // Each role's lives are drawn beside its portrait, 28 pixels lower for each role
            // index.
            drawNumber(g, roles[i].lives, 35, 35 + i * 28, numberImage5.getWidth() / 10, numberImage5.getHeight(), numberImage5);
        }

        for (int i = 0; i < roles.length; i++) {
            roles[i].paint(g, false);
        }
        for (int bulletCount = 0; bulletCount < bullets.size(); bulletCount++) {
            ((Effect2) bullets.elementAt(bulletCount)).paint(g);
        }
        for (int popupCount = 0; popupCount < popups.size(); popupCount++) {
            ((Effect2) popups.elementAt(popupCount)).paint(g);
        }
        // The streak is shown once it is above 0; from 10 up it starts 8 pixels further left to
        // fit two digits.
        if (chapterNo > 0) {
            if (chapterNo < 10) {
                drawNumber(g, chapterNo, 130, 52, numberImage2.getWidth() / 10, numberImage2.getHeight(), numberImage2);
            } else {
                drawNumber(g, chapterNo, 122, 52, numberImage2.getWidth() / 10, numberImage2.getHeight(), numberImage2);
            }
        }
        g.drawImage(ui5, 0, 0, 0);
        drawFrame(ui6, 0, 8, 11, power * 4, 5, 0, g);
    }

    /**
     * Draws the menu centred and, over it, row menuIndex of popMenuImage1, which is split into
     * five rows of equal height.
     */
    final void drawPopMenu(Graphics g) {
        drawFrame(popMenuImage, 0, (screenWidth - popMenuImage.getWidth()) / 2,
                (screenHeight - popMenuImage.getHeight()) / 2, popMenuImage.getWidth(), popMenuImage.getHeight(), 0, g);
        drawFrame(popMenuImage1, 0, (screenWidth - popMenuImage.getWidth()) / 2,
                (screenHeight - popMenuImage.getHeight()) / 2 + menuIndex * popMenuImage1.getHeight() / 5, popMenuImage1.getWidth(), popMenuImage1.getHeight() / 5, menuIndex, g);
    }

    final void drawPressAnyKey(Graphics g) {
        g.setColor(0xffffff);
        // Centres the text by assuming 8 characters of width charWidth.
        g.drawString("按任意键进入游戏", (screenWidth - charWidth * 8) / 2, screenHeight - 30, 0);
    }

    /**
     * Draws both backgrounds, then the textIndex finished lines as 18-pixel rows of textImage at y
     * 95 + 18 * row. The line being revealed is clipped to scrollY pixels wide at its row, and the
     * whole image is drawn at y 95 so that row lands inside the clip.
     */
    final void drawScrollingText(Graphics g) {
        g.drawImage(startBg, 0, 0, 0);
        g.drawImage(startBg2, textOffset, 0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < textIndex; i++) {
            drawFrame(textImage, 0, -3, 95 + 18 * i, textImage.getWidth(), 18, i, g);
        }
        g.setClip(-3, 95 + 18 * textIndex, scrollY, 18);
        g.drawImage(textImage, -3, 95, 0);
    }

    /**
     * Handles only -3 and -4. The first key of a run stamps lastKeyTime and adds to the streak.
     * Each later key counts as on the beat when it comes 350 to 500 ms after lastKeyTime, adding
     * to the streak and restamping; otherwise it zeroes the streak without restamping. At three
     * keys the buffer is matched and then cleared.
     */
    final void handleCommandKey(int i) {
        if (i == -3 || i == -4) {
            addDigitKey(i);
            if (lastKeyTime == 0) {
                lastKeyTime = System.currentTimeMillis();
                if (keyBuffer.length() == 3) {
                    comboCount = 0;
                    keyBuffer = new StringBuffer();
                }
                pressTick = 0;
                chapterNo++;
                comboCount++;
            } else {
                long keyInterval = System.currentTimeMillis() - lastKeyTime;
                // Example: keys at 0, 400 and 800 ms give two on-beat steps. If the second comes
                // at 200 ms, the streak is zeroed, and a third at 420 ms is still measured from 0,
                // so it counts.
                if (keyInterval <= 500 && keyInterval >= 350) {
                    pressTick = 0;
                    chapterNo++;
                    lastKeyTime = System.currentTimeMillis();
                } else {
                    chapterNo = 0;
                }
                if (keyBuffer.length() >= 3) {
                    // Zeroing lastKeyTime makes the next key start a new run, while the streak in
                    // chapterNo carries over.
                    lastKeyTime = 0;
                    for (int j = 0; j < commandCodes.length; j++) {
                        if (keyBuffer.toString().equals(commandCodes[j])) {
                            // Case j refers to commandCodes[j], in the order set in the constructor.
                            switch (j) {
                                case 0: {
                                    // "111" sets every role to MARCH, "112" refills every role and
                                    // "121" sets every role to ATTACK; each records lastCommand
                                    // and may add power.
                                    for (int k = 0; k < roles.length; k++) {
                                        roles[k].setAction(Role.MARCH);
                                        lastCommand = commandCodes[j];
                                    }
                                    addPower();
                                    break;
                                }
                                case 1: {
                                    for (int k = 0; k < roles.length; k++) {
                                        roles[k].refill();
                                    }
                                    lastCommand = commandCodes[j];
                                    addPower();
                                    break;
                                }
                                case 2: {
                                    for (int k = 0; k < roles.length; k++) {
                                        roles[k].setAction(Role.ATTACK);
                                    }
                                    lastCommand = commandCodes[j];
                                    addPower();
                                    break;
                                }
                                // "222", "212" and "211" switch to role 0, 1 and 2 when
                                // MusicScreen.unlocked slot 5, 4 or 3 is set.
                                case 3: {
                                    if (MusicScreen.unlocked[5] == 1) {
                                        switchRole(0);
                                        roleMode = ROLE_0;
                                        cooldown = TIMER_MAX;
                                        addPower();
                                    }
                                    break;
                                }
                                case 4: {
                                    if (MusicScreen.unlocked[4] == 1) {
                                        switchRole(1);
                                        roleMode = ROLE_1;
                                        cooldown = TIMER_MAX;
                                        addPower();
                                    }
                                    break;
                                }
                                case 5: {
                                    if (MusicScreen.unlocked[3] == 1) {
                                        switchRole(2);
                                        roleMode = ROLE_2;
                                        cooldown = TIMER_MAX;
                                        addPower();
                                    }
                                    break;
                                }
                                case 6: {
                                    // "221" uses the current role's skill: roles 0 and 2 spend 12
                                    // power, while role 1 spends 16 and triggers roles 0 and 2.
                                    // Too little power shows a tip through showTip; a locked slot
                                    // does nothing.
                                    switch (currentRole) {
                                        case 0: {
                                            if (MusicScreen.unlocked[6] == 1) {
                                                if (power >= 12) {
                                                    roles[0].setAction(Role.SKILL);
                                                    power -= 12;
                                                } else {
                                                    showTip("气力不够！");
                                                }
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (MusicScreen.unlocked[10] == 1) {
                                                if (power >= 16) {
                                                    roles[0].setAction(Role.BIG_SKILL);
                                                    roles[2].setAction(Role.BIG_SKILL);
                                                    power -= 16;
                                                } else {
                                                    showTip("气力不够！");
                                                }
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (MusicScreen.unlocked[8] == 1) {
                                                if (power >= 12) {
                                                    roles[2].setAction(Role.SKILL);
                                                    power -= 12;
                                                } else {
                                                    showTip("气力不够！");
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 7: {
                                    // "122" uses the big skill: 16 power for roles 0 and 2, and 20
                                    // for role 1.
                                    switch (currentRole) {
                                        case 0: {
                                            if (MusicScreen.unlocked[7] == 1) {
                                                if (power >= 16) {
                                                    roles[0].setAction(Role.BIG_SKILL);
                                                    power -= 16;
                                                } else {
                                                    showTip("气力不够！");
                                                }
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (MusicScreen.unlocked[11] == 1) {
                                                if (power >= 20) {
                                                    roles[1].setAction(Role.BIG_SKILL);
                                                    power -= 20;
                                                } else {
                                                    showTip("气力不够！");
                                                }
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (MusicScreen.unlocked[9] == 1) {
                                                if (power >= 16) {
                                                    roles[2].setAction(Role.BIG_SKILL);
                                                    power -= 16;
                                                } else {
                                                    showTip("气力不够！");
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // Cleared whether or not a code matched.
                    comboCount = 0;
                    keyBuffer = new StringBuffer();
                }
            }
        }
    }

    /**
     * Reads a byte-counted resource: the first byte gives the count, and that many bytes follow.
     * readByte is signed, so a first byte of 128 or more gives a negative size, which throws and
     * returns null like any other failure.
     */
    final byte[] loadByteResource(String name) {
        try {
            DataInputStream dataInputStream = new DataInputStream(
                    getClass().getResourceAsStream(name + ".txt"));
            byte data[] = new byte[dataInputStream.readByte()];
            for (int i = 0; i < data.length; i++) {
                data[i] = dataInputStream.readByte();
            }
            dataInputStream.close();
            return data;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Throws if i is outside spriteList.
     */
    final Sprite getSprite(int i) {
        return (Sprite) spriteList.elementAt(i);
    }

    public MusicScreen getSubScreen() {
        return subScreen;
    }

    /**
     * Sets MusicScreen.unlocked[i] to 1 and opens the sub screen from play; leaving it with -7
     * reloads the images and returns to play.
     */
    final void startSubScreen(int i) {
        state = 101;
        unloadImages();
        subScreen = new MusicScreen();
        MusicScreen.unlocked[i] = 1;
        state = STATE_SUB_SCREEN;
    }

    /**
     * Starts the opening text from page 1; scrollX starts at 179, so update clamps it at once and
     * the first page's background stays still.
     */
    final void initStartScreen() {
        chapterNo = 1;
        textIndex = 0;
        startBg = loadImage("startBg");
        startBg2 = loadImage("startBg2");
        textImage = loadImage("startText" + chapterNo);
        scrollX = 179;
        comboCount = 0;
        textOffset = 0;
        state = STATE_START_TEXT;
    }

    /**
     * Same setup for the ending text, with endBg2 and the endText images.
     */
    final void initEndScreen() {
        chapterNo = 1;
        textIndex = 0;
        startBg = loadImage("startBg");
        startBg2 = loadImage("endBg2");
        textImage = loadImage("endText" + chapterNo);
        scrollX = 179;
        textOffset = 0;
        state = STATE_ENDING;
    }

    final void updateLoad() {
        // After the last loading step, resets the play values, with power full and the streak at
        // 0, and zeroes stage so a later load starts over.
        if (stage == 32) {
            power = 20;
            lastPaused = false;
            hasSaved = false;
            lastKeyTime = 0;
            currentRole = ROLE_2;
            chapterNo = 0;
            inputLocked = false;
            tipPending = true;
            flagReady = true;
            state = STATE_PRESS_KEY;
            stage = 0;
        } else {
            initStep();
        }
    }

    final boolean isReady() {
        return true;
    }

    /**
     * Chapters 1 to 5 each use a fixed frame; any other chapter leaves mapImage as it was.
     */
    final void loadMapBackground() {
        switch (chapter) {
            case 1: {
                mapImage = loadFrame("image", 37);
                break;
            }
            case 2: {
                mapImage = loadFrame("image", 38);
                break;
            }
            case 3: {
                mapImage = loadFrame("image", 39);
                break;
            }
            case 4: {
                mapImage = loadFrame("image", 40);
                break;
            }
            case 5: {
                mapImage = loadFrame("image", 41);
                break;
            }
        }
    }

    /**
     * Reads an event file in the same format as the chapter file, but shows the whole text as one
     * showDialogLines entry for 70 frames.
     */
    final void loadEventMessage(int i) {
        try {
            DataInputStream dataInputStream = new DataInputStream(
                    getClass().getResourceAsStream(
                            "/event/event_" + i + ".txt"));
            byte lengthBytes[] = new byte[4];
            dataInputStream.readFully(lengthBytes);
            byte textBytes[] = new byte[bytesToInt(lengthBytes)];
            dataInputStream.readFully(textBytes);
            dataInputStream.close();
            showDialogLines(new String(textBytes, "UTF-8"), 70);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Handles pause menu keys. -7 and entry 0 both resume play after a one-second sleep on the
     * calling thread; -1 and -2 move the highlight, wrapping between 0 and 4.
     */
    final void handleMenuKey(int i) {
        switch (i) {
            case -7: {
                popMenuImage = null;
                popMenuImage1 = null;
                popSound = null;
                try {
                    Thread.sleep(1000L);
                } catch (Exception exception) {
                }
                loadRoleImages();
                state = STATE_PLAY;
                break;
            }
            case -6:
            case -5:
                switch (menuIndex) {
                    case 0:
                        state = 101;
                        popMenuImage = null;
                        popMenuImage1 = null;
                        popSound = null;
                        System.gc();
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception exception) {
                        }
                        loadRoleImages();
                        state = STATE_PLAY;
                        break;
                    case 1:
                        state = 101;
                        popMenuImage = null;
                        popMenuImage1 = null;
                        popSound = null;
                        unloadImages();
                        subScreen = new MusicScreen();
                        state = STATE_SUB_SCREEN;
                        break;
                    case 2:
                        // Sound and dialog keep the menu images, since STATE_SOUND draws popSound
                        // and returning to STATE_PAUSE draws the menu again.
                        state = STATE_SOUND;
                        break;
                    case 3:
                        dialog = new DialogScreen(true);
                        state = STATE_DIALOG_SCREEN;
                        break;
                    case 4:
                        stopMusic();
                        state = 101;
                        releaseImages();
                        System.gc();
                        App.screen = new MenuScreen();
                        break;
                }
                break;
            case -1:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 4;
                }
                break;
            case -2:
                menuIndex++;
                if (menuIndex > 4) {
                    menuIndex = 0;
                }
                break;
        }
    }

    // 格式: 行数@角色索引@行1@行2...
    final void showDialogLines(String entry, int frames) {
        // Example: "2@1@Hi@Go" makes roles[1] show the lines Hi and Go for the given frames. A
        // count larger than the lines present throws. activeRole is what the dialog states wait
        // on.
        String fields[] = split(entry, "@");
        String lines[] = new String[Integer.parseInt(fields[0])];
        activeRole = Integer.parseInt(fields[1]);
        for (int j = 0; j < lines.length; j++) {
            lines[j] = fields[j + 2];
        }
        roles[activeRole].showMessage(lines, frames);
    }

    final void doNothing() {
    }

    /**
     * Puts every role into WALK_IN and moves straight to waiting for roles[0] to finish it.
     */
    final void setRolesWalkIn() {
        for (int i = 0; i < roles.length; i++) {
            roles[i].setAction(Role.WALK_IN);
        }
        state = STATE_ROLES_READY;
    }

    /**
     * Runs on its own thread, started from the purchase screens, and shows STATE_SENDING while the
     * message goes out. When verify returns true, phase goes up and the prompt shows again until
     * phase reaches 2; then the images reload, with the 101 marker set, and STATE_BUY_OK leads
     * back to play. When it returns false, STATE_BUY_FAILED offers a retry.
     */
    public void run() {
        state = STATE_SENDING;
        if (verify("SMS_NUMBER", "BILLING_CODE")) {
            phase++;
            saveGame();
            // Example: with phase at 0, the first success raises it to 1 and shows the prompt
            // again; a second success reaches 2 and leads back to play. saveGame runs after each
            // success.
            if (BaseScreen.phase == 2) {
                state = 101;
                tempImage = null;
                loadRoleImages();
                state = STATE_BUY_OK;
            } else {
                state = STATE_BUY;
            }
        } else {
            state = STATE_BUY_FAILED;
        }
    }

    final void updateMap() {
        // Restarts music "3" once the player's media time passes the fixed limit.
        if (player.getMediaTime() > 84095400L) {
            playMusic("3");
        }
        // Until phase reaches 2, play runs for 2500 updateMap calls and then switches to
        // STATE_BUY. loadTimeout is never reset, so each later call while phase is below 2 goes
        // straight back to the prompt; only run reaching phase 2 returns to play.
        if (phase < 2) {
            loadTimeout++;
            if (loadTimeout >= 2500) {
                state = 101;
                unloadImages();
                state = STATE_BUY;
                return;
            }
        }
        updateRoleHp();
        for (int i = 0; i < spriteList.size(); i++) {
            ((Sprite) spriteList.elementAt(i)).update();
        }
        // Column just past the right edge: with screenWidth 176 and mapOffset 120, j = 3 + 4 = 7.
        int j = mapOffset / 40 + screenWidth / 40;
        if (j < mapData.length && mapData[j] > 0) {
            // Value 25 adds an Effect; any other value v copies a sprite template from slot k. For
            // v above 4, k = (v - 1) / 4 + 1, the slot initStep gave the template made with id v,
            // so 17 gives slot 5; values 1 to 4 give slot 1.
            if (mapData[j] == 25) {
                effects.addElement(new Effect(7, this, screenWidth + mapScrollBase, GROUND_Y, 0));
            } else {
                int k;
                if (mapData[j] <= 4) {
                    k = mapData[j] / 5 + 1;
                } else {
                    k = (mapData[j] - 1) / 4 + 1;
                }
                Sprite sprite = new Sprite(sprites[k], mapData[j]);
                sprite.setX(screenWidth + mapScrollBase);
                spriteList.addElement(sprite);
            }
            // Zeroed so this spawn happens once per load.
            mapData[j] = 0;
        }
        for (int l = 0; l < popups.size(); l++) {
            ((Effect2) popups.elementAt(l)).update();
        }
        for (int i1 = 0; i1 < bullets.size(); i1++) {
            ((Effect2) bullets.elementAt(i1)).update();
        }
    }

    /**
     * Updates each role's hp and moves leadRole to any role with strictly more hp, so on a tie the
     * current lead stays.
     */
    final void updateRoleHp() {
        for (int i = 0; i < roles.length; i++) {
            roles[i].updateHp();
            if (roles[i].hp > roles[leadRole].hp) {
                leadRole = i;
            }
        }
    }

    /**
     * Ends the current chapter: raises chapter, saves, and drops the sprite templates and game
     * images. After chapter 5 it plays the ending text with music "2". Otherwise the clear
     * animation with music "6" shows clearText for the chapter just finished; finishing chapter 2,
     * for example, loads clearText2.
     */
    final void nextChapter() {
        chapter++;
        saveGame();
        chapterDone = false;
        if (chapter >= 6) {
            state = 101;
            for (int i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = null;
                sprites[i] = null;
            }

            unloadImages();
            stopMusic();
            playMusic("2");
            initEndScreen();
            return;
        }
        state = 101;
        for (int i = 0; i < spriteImages.length; i++) {
            spriteImages[i] = null;
            sprites[i] = null;
        }
        unloadImages();
        clearBg = loadImage("clearBg");
        clearText = loadImage("clearText" + (chapter - 1));
        stopMusic();
        playMusic("6");
        // Starts the text 20 pixels below the clear background: for a screen 208 high and a
        // background 100 high, 100 + 54 + 20 = 174, against a background bottom at 154.
        clearTextY = clearBg.getHeight() + (screenHeight - clearBg.getHeight()) / 2 + 20;
        state = STATE_CLEAR;
    }

    /**
     * Shows text for 40 frames on the first role that is not busy; if every role is busy, or
     * inputLocked is set, nothing shows.
     */
    final void showTip(String text) {
        if (inputLocked)
            return;
        for (int i = 0; i < roles.length; i++) {
            if (roles[i].isBusy())
                continue;
            roles[i].showMessage(new String[] {text}, 40);
            break;
        }
    }

    /**
     * Opens the chapter 1 intro screen; leaving it reloads the images and continues the story
     * dialog.
     */
    final void startIntroScreen() {
        unloadImages();
        subScreen = new MusicScreen();
        state = STATE_INTRO_SCREEN;
    }

    /**
     * Clears the text animation, including scrollY, which drawGame uses as the map's y. It then
     * sets chapter 1 and returns to STATE_INIT, so the next update starts loading.
     */
    final void startChapterOne() {
        scrollX = 0;
        scrollY = 0;
        chapterNo = 0;
        textIndex = 0;
        startBg = null;
        startBg2 = null;
        textImage = null;
        chapter = 1;
        state = STATE_INIT;
    }
}
