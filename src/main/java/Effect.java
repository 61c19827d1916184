/*
 * An item on the map. paint subtracts the map scroll from x to get the screen position and anchors
 * the picture's bottom on y. kind counts from 1, since itemImages is read at kind - 1.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An item lying on the map (x is a map position, y the ground it lies on). The roles take it by
 * walking onto it.
 */
public class Effect {
    public int kind;
    public int x;
    public int y;
    private GameScreen game;

    public Effect(int kind, GameScreen game, int x, int y, int n) {
        this.kind = kind;
        this.game = game;
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g, boolean flip) {
        g.drawImage(game.itemImages[kind - 1], x - game.mapScrollBase, y, Graphics.BOTTOM | Graphics.LEFT);
    }
}
