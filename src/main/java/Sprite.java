/*
 * An enemy. The copy constructor takes only the game from the prototype, so every copy's stats
 * come again from its id. update runs every frame: it walks the enemy left until it reaches the
 * party's front and then hits the lead role every 20 frames. Once the enemy is dead, update counts
 * the dying frames down, removes it and drops an item. timer serves both the hit interval and the
 * dying count.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy. The loading stages make one prototype for each kind of the chapter; the map makes the
 * live copies, which walk in from the right, hit the roles and drop an item when they die. x is a
 * map position.
 */
public class Sprite {
    static final int DEAD = 3;
    private static final int DYING_FRAMES = 6;
    private static final int HIT_INTERVAL = 20;
    private static final Random random = new Random();

    public int id;
    public int state;
    public int x;
    public int y;
    public int width;
    public int height;
    public int hp;
    private int attack;
    private int speed;
    private int timer;
    private int frame;
    private Image image;
    private GameScreen game;

    public Sprite(int id, GameScreen game) {
        this.id = id;
        this.game = game;
        // the higher the id, the stronger the enemy
        hp = 20 + id;
        // Id 5 gives 25 hp, attack 3 and speed 3; id 12 gives 32 hp, attack 4 and speed 1.
        attack = 3 + id / 10;
        speed = 1 + id % 3;
    }

    public Sprite(Sprite prototype, int id) {
        this(id, prototype.game);
        // Ids 1 to 4 use picture 1, ids 5 to 8 picture 2, and so on. x stays 0 until setX is
        // called.
        image = game.spriteImages[(id - 1) / 4 + 1];
        // the picture is two frames side by side
        width = image.getWidth() / 2;
        height = image.getHeight();
        y = GameScreen.GROUND_Y - height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void update() {
        if (state == DEAD) {
            if (--timer <= 0) {
                game.spriteList.removeElement(this);
                // The dropped kind is 1 to 6, never 7.
                game.effects.addElement(new Effect(random.nextInt(6) + 1, game, x, GameScreen.GROUND_Y, 0));
            }
            return;
        }
        frame = (frame + 1) % 2;
        if (x - game.mapScrollBase > Role.front(game)) {
            x -= speed;
            return;
        }
        // touching the party: hit the role with the most hp at intervals
        if (++timer >= HIT_INTERVAL) {
            timer = 0;
            game.roles[game.leadRole].takeDamage(attack);
        }
    }

    public void takeDamage(int power, int kind) {
        if (state == DEAD) {
            return;
        }
        hp -= power;
        game.popups.addElement(new Effect2(game.hitImage, x, y, 2, 3, game.popups, 0, game));
        game.popups.addElement(new Effect2(game.numberImage2, x, y - 10, 3, 10, game.popups, power, game));
        // Each hit adds two popups. At 0 hp or below, the enemy stays for 6 updates before update
        // removes it.
        if (hp <= 0) {
            state = DEAD;
            timer = DYING_FRAMES;
        }
    }

    public void paint(Graphics g, boolean flip) {
        // a dying enemy blinks
        if (state != DEAD || timer % 2 == 0) {
            BaseScreen.drawFrame(image, frame, x - game.mapScrollBase, y, width, height, 0, g);
        }
    }
}
