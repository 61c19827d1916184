/*
 * Holds the picture of the chosen album card, which is loaded only when the shared unlocked array
 * marks that card with 1. The array is kept by reference, so a card unlocked later shows at the
 * next setCard.
 */
import javax.microedition.lcdui.Image;

/**
 * The large picture of one card of the album, loaded only while that card is open.
 */
public class CardPreview {
    private int index;
    private byte[] unlocked;
    private Image image;

    public CardPreview(int index, byte[] unlocked) {
        this.index = index;
        this.unlocked = unlocked;
    }

    // an index loads that card's picture if it is unlocked; null drops the picture
    public void setCard(Integer card) {
        image = null;
        if (card != null) {
            index = card.intValue();
            if (unlocked[index] == 1) {
                image = BaseScreen.loadImage("card" + index);
            }
        }
    }

    public Image getImage() {
        return image;
    }
}
