/*
 * A party member. GameScreen sets its actions, and updateHp runs every frame to count the timers
 * down, move the role and pick up items. state holds the current action and actionTimer its
 * remaining frames; when the timer runs out the role returns to state 0 and stands. The role reads
 * and writes GameScreen's fields directly: the map scroll and the lists of enemies, bullets and
 * items.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One of the three roles. It walks in, then marches, attacks and casts skills on the commands,
 * takes the items it walks onto and shows speech bubbles. x is a screen position: the map moves
 * under the roles.
 */
public class Role {
    static final int WALK_IN = 10;
    static final int MARCH = 2;
    static final int ATTACK = 6;
    static final int SKILL = 9;
    static final int BIG_SKILL = 12;
    // each role picture is two frames of this size, drawn standing on y
    public static final int WIDTH = 32;
    public static final int HEIGHT = 48;
    private static final int STEP = 4;
    private static final int ACTION_FRAMES = 10;
    // how far in front of a role its attack reaches
    private static final int REACH = 80;
    // 20 seconds of 100 ms frames
    private static final int BUFF_FRAMES = 200;
    private static final int ITEM_WIDTH = 20;

    private int index;
    public int x;
    public int y;
    private int targetX;
    private Image image;
    private GameScreen game;
    private int state;
    private int actionTimer;
    private int frame;
    public int maxHp = 100;
    public int hp = maxHp;
    public int lives = 3;
    public int attackPower = 10;
    private int defence;
    private int attackTimer;
    private int defenceTimer;
    private String[] messageLines;
    private int messageTimer;

    public Role(int index, int x, int y, int image, GameScreen game) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.game = game;
        // the place on the screen is 100 px right of the start
        targetX = x + 100;
        this.image = BaseScreen.loadImage("role" + image);
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public int getState() {
        return state;
    }

    // 10 walk in, 2 march, 6 attack, 9 skill, 12 the stronger skill
    public void setAction(int action) {
        state = action;
        // Every action lasts ACTION_FRAMES updates. Attack damage and skill casts happen here at
        // once, not over those frames.
        actionTimer = ACTION_FRAMES;
        if (action == ATTACK) {
            attack();
        } else if (action == SKILL) {
            castSkill(1);
        } else if (action == BIG_SKILL) {
            castSkill(2);
        }
    }

    public void refill() {
        hp = maxHp;
    }

    public void setHp(int hp) {
        this.hp = hp;
    }

    // the share of hp lost, 0..37 (the width of the gauge)
    public int getGauge() {
        return (maxHp - hp) * 37 / maxHp;
    }

    public void showMessage(String[] lines, int frames) {
        messageLines = lines;
        messageTimer = frames;
    }

    public boolean isBusy() {
        return messageTimer > 0;
    }

    // a key cuts the message short
    public void update() {
        messageTimer = 0;
    }

    // hit by an enemy: a role at 0 hp loses a life and starts again at full hp
    public void takeDamage(int power) {
        // Defence only lowers a hit: power 15 against defence 10 costs 5 hp, and a hit at or below
        // the defence costs nothing.
        if (power > defence) {
            hp -= power - defence;
        }
        if (hp <= 0) {
            lives--;
            hp = maxHp;
        }
    }

    // called every frame: moves the role, counts its message and buffs down and takes items
    public void updateHp() {
        if (messageTimer > 0) {
            messageTimer--;
        }
        // A buff adds its bonus once and takes it back on the frame its timer reaches 0, so attack
        // 30 falls back to 10 after 200 frames.
        if (attackTimer > 0 && --attackTimer == 0) {
            attackPower -= 20;
        }
        if (defenceTimer > 0 && --defenceTimer == 0) {
            defence -= 10;
        }
        if (state != 0) {
            // The two picture frames alternate only while an action runs, so a standing role keeps
            // its frame.
            frame = (frame + 1) % 2;
        }
        switch (state) {
            case WALK_IN:
                x += STEP;
                // Walking in at 4 px a frame, the role stops exactly on targetX even when a step
                // would pass it.
                if (x >= targetX) {
                    x = targetX;
                    state = 0;
                }
                break;
            case MARCH:
                if (enemyAhead()) {
                    state = 0;
                    break;
                }
                // the first role moves the map for all three
                if (index == 0) {
                    // scrollX wraps at 176, while mapOffset and mapScrollBase keep growing; 5
                    // march frames move all three by 20.
                    game.scrollX = (game.scrollX + STEP) % 176;
                    game.mapOffset += STEP;
                    game.mapScrollBase += STEP;
                }
                // The march lasts 10 frames of 4 px, so one command moves the map up to 40 px
                // unless an enemy stops it first.
                if (--actionTimer <= 0) {
                    state = 0;
                }
                break;
            case ATTACK:
            case SKILL:
            case BIG_SKILL:
                if (--actionTimer <= 0) {
                    state = 0;
                }
                break;
        }
        if (game.state == GameScreen.STATE_PLAY) {
            takeItems();
        }
    }

    // the right edge of the party on the screen
    static int front(GameScreen game) {
        // Starting from 0, the largest x + WIDTH wins: roles at 40, 10 and 80 give 112.
        int front = 0;
        for (int i = 0; i < game.roles.length; i++) {
            front = Math.max(front, game.roles[i].x + WIDTH);
        }
        return front;
    }

    private boolean enemyAhead() {
        int front = front(game);
        for (int i = 0; i < game.spriteList.size(); i++) {
            Sprite sprite = game.getSprite(i);
            // An enemy's screen x is its map x minus mapScrollBase. The march halts when a living
            // enemy is within 8 px of the party's front, that is below 120 for a front of 112.
            if (sprite.state != Sprite.DEAD && sprite.x - game.mapScrollBase < front + STEP * 2) {
                return true;
            }
        }
        return false;
    }

    private void attack() {
        for (int i = 0; i < game.spriteList.size(); i++) {
            Sprite sprite = game.getSprite(i);
            int spriteX = sprite.x - game.mapScrollBase;
            // The attack hits every enemy whose span overlaps the stretch from the role's x to 80
            // px past its right edge; for the role at x 10 that is up to 122.
            if (sprite.state != Sprite.DEAD && spriteX < x + WIDTH + REACH && spriteX + sprite.width > x) {
                sprite.takeDamage(attackPower, 0);
            }
        }
    }

    private void castSkill(int count) {
        // The fire picture is taken as three frames side by side. The second cast of the stronger
        // skill starts one frame width further right, in map coordinates.
        int frameWidth = game.fireImage.getWidth() / 3;
        for (int i = 0; i < count; i++) {
            game.bullets.addElement(new Effect2(game.fireImage, x + WIDTH + game.mapScrollBase + i * frameWidth,
                    GameScreen.GROUND_Y - game.fireImage.getHeight(), 4, 3, game.bullets, 0, game));
        }
    }

    private void takeItems() {
        int mapX = x + game.mapScrollBase;
        // Walking backwards keeps the indexes of the items not yet checked valid while taken items
        // are removed. An item spans 20 px, so with the role at screen x 80, an item at map x
        // mapScrollBase + 90 overlaps the role and is taken.
        for (int i = game.effects.size() - 1; i >= 0; i--) {
            Effect item = (Effect) game.effects.elementAt(i);
            if (item.x < mapX + WIDTH && item.x + ITEM_WIDTH > mapX) {
                game.effects.removeElement(item);
                use(item.kind);
            }
        }
    }

    private void use(int kind) {
        switch (kind) {
            case 1:
                for (int i = 0; i < 5; i++) {
                    game.addPowerCapped();
                }
                break;
            case 2:
                for (int i = 0; i < 10; i++) {
                    game.addPowerCapped();
                }
                break;
            case 3:
                // The bonus is added only when no buff of that kind is running. Taking another
                // only restarts the 200 frames, so buffs never stack.
                if (attackTimer == 0) {
                    attackPower += 20;
                }
                attackTimer = BUFF_FRAMES;
                break;
            case 4:
                if (defenceTimer == 0) {
                    defence += 10;
                }
                defenceTimer = BUFF_FRAMES;
                break;
            case 5:
                // Healing is capped: 30 hp becomes 80, and 70 becomes 100.
                hp = Math.min(maxHp, hp + 50);
                break;
            case 6:
                for (int i = 0; i < MusicScreen.unlocked.length; i++) {
                    // Opens the first card still locked; with every card unlocked, nothing
                    // happens.
                    if (MusicScreen.unlocked[i] == 0) {
                        game.startSubScreen(i);
                        break;
                    }
                }
                break;
            case 7:
                game.nextChapter();
                break;
        }
    }

    public void paint(Graphics g, boolean flip) {
        BaseScreen.drawFrame(image, frame, x, y - HEIGHT, WIDTH, HEIGHT, 0, g);
        if (attackTimer > 0) {
            // The buff icons sit above the role's head, act at its left edge and def at its right
            // edge.
            g.drawImage(game.act, x, y - HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (defenceTimer > 0) {
            g.drawImage(game.def, x + WIDTH, y - HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (messageTimer > 0) {
            Image border = game.dialogBorder;
            // The bubble is pushed left so its right edge stays on the screen, and it sits just
            // above the role's picture.
            int bx = Math.min(x, BaseScreen.screenWidth - border.getWidth());
            int by = y - HEIGHT - border.getHeight();
            g.drawImage(border, bx, by, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            for (int i = 0; i < messageLines.length; i++) {
                g.drawString(messageLines[i], bx + 4, by + 2 + i * (g.getFont().getHeight()), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
