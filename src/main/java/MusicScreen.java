/*
 * Shows a gallery of twelve card thumbnails in which only unlocked cards are drawn, with a
 * selection border and animated buttons; opening an unlocked card frees the gallery images and
 * shows a large preview instead. The unloaded flag switches paint between the gallery and the
 * preview. Key -7 either returns from the preview, reloading the gallery images, or sets
 * exitRequested. The static unlocked array is shared with CardPreview, and the constructor marks
 * the first six cards as unlocked. update advances the button animation on every tenth call
 * through isTickDue.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MusicScreen extends BaseScreen {

  public static final int cardCount = 12;
  private static final String buttonsKey = "buttons";
  private static final String miniCardKey = "miniCard";
  private static final String xiaoguoKey = "xiaoguo";
  private static final String selectBorderKey = "selectBorder";
  private static final String miniCardBkKey = "miniCardBk";
  private static final int defaultIndex = 0;
  private int buttonFrame;
  private int cardHeight;

  /**
   * Per card x, y, width and height; drawCards reads only x and y.
   */
  public int[][] slotPositions =
  {
    { 3, 29, 46, 54 }, { 40, -3, 46, 54 }, { 81, -3, 46, 54 },
    { 116, 20, 46, 54 }, { 38, 52, 46, 54 }, { 81, 60, 46, 54 },
    { 115, 75, 46, 54 }, { 18, 107, 46, 54 }, { 55, 108, 46, 54 },
    { 15, 158, 46, 54 }, { 72, 148, 46, 54 }, { 120, 138, 46, 54 }
  };
  /**
   * Visiting sequence for the up and down keys. For example, moving down from the first entry
   * (card 0) selects card 4.
   */
  int [] order ;
    /**
     * Top-left corners where the selection border is drawn, a few pixels off the thumbnail slots.
     */
    public int[][] cardPositions =
    {
        { 0, 24, 46, 54 },{ 35, -6, 46, 54 },
        { 77, -5, 46, 54 },{ 111, 16, 46, 54 },
        { 34, 52, 46, 54 },{ 76, 57, 46, 54 },
        { 111, 75, 46, 54 },{ 12, 103, 46, 54 },
        { 50, 103, 46, 54 },{ 11, 156, 46, 54 },
        { 67, 148, 46, 54 },{ 117, 136, 46, 54 }
    };
  int orderIndex;
  CardPreview preview;
  private Image miniCardBkImage;
  private Image selectBorderImage;
  private int currentIndex;

  private int cardWidth;
  /**
   * Value 1 marks a card as drawn and openable; the array is static, so every instance and the
   * preview see the same values.
   */
  public static byte [] unlocked = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  private Image miniCardImage;
  private int margin ;
  private Image buttonsImage;


  public MusicScreen()
  {
    margin = SCREEN_WIDTH/10;

    order = new int []{0, 4, 6, 9, 1, 5, 7, 10, 2, 3, 8, 11};
    orderIndex = 0;
    unlocked[0]=1;
    unlocked[1]=1;
    unlocked[2]=1;
    unlocked[3]=1;
    unlocked[4]=1;
    unlocked[5]=1;
    exitRequested = false;
    
    preview = new CardPreview(currentIndex, unlocked);
    lastIndex = -1;
    loadImages();
   
    // The thumbnail sheet holds twelve equal frames side by side; a 552 px sheet gives 46 px per
    // card.
    cardWidth = miniCardImage.getWidth() / cardCount;
    cardHeight = miniCardImage.getHeight();
  }

  public void loadImages()
  {
    miniCardImage = loadImage(miniCardKey);
    selectBorderImage = loadImage(selectBorderKey);
    miniCardBkImage = loadImage(miniCardBkKey);
    buttonsImage = loadImage(buttonsKey);
  }

  public void releaseImages()
  {
    miniCardImage = null;
    selectBorderImage = null;
    miniCardBkImage = null;
    buttonsImage = null;
	preview.setCard(null);
	preview = null;
  }

  public void onKey(int keyCode)
  {
    switch (keyCode)
    {
      case -7 :
    	if (unloaded) {
    		// leave the preview: free it and bring the gallery images back
    		preview.setCard(null);
    	    // Requests collection and pauses one second so that the preview's memory can be
    	    // reclaimed before the gallery images are reloaded.
    	    System.gc();
    	    try {
    	      Thread.sleep(1000);
    	    } catch (Exception ex) {}
    		miniCardImage = loadImage(miniCardKey);
    		selectBorderImage = loadImage(selectBorderKey);
    	    miniCardBkImage = loadImage(miniCardBkKey);
    	    buttonsImage = loadImage(buttonsKey);
    	    unloaded = false;
    		exitRequested = false;
    		
    	}
    	else {
    		exitRequested = true;
    	}
        break;
      // Keys -3 and -4 step through card indices 0 to 11 with wraparound; left from 0 gives 11.
      // They leave orderIndex unchanged.
      case -3 : // "上一个"
        currentIndex--;
        if (currentIndex < defaultIndex)
        {
          currentIndex = cardCount - 1;
        }
        break;
      case -4: // "下一个"
        currentIndex++;
        if (currentIndex > cardCount - 1)
        {
          currentIndex = defaultIndex;
        }
        break;
      // Keys -1 and -2 walk the order array with wraparound and take the card from it; up from
      // orderIndex 0 lands on order[11], which is card 11.
      case -1:
          orderIndex--;
          if (orderIndex<0)
          {
              orderIndex = order.length-1;
          }
          currentIndex = order[orderIndex];
          
          break;
      case -2 :
          orderIndex++;
          if (orderIndex>order.length-1)
          {
              orderIndex =0;
          }
          currentIndex = order[orderIndex];
        break;
      case -6 : {
		 // free the gallery images before loading the large card preview
		 if (unloaded == false && unlocked[currentIndex] == 1) {
				miniCardImage = null;
				selectBorderImage = null;
				miniCardBkImage = null;
				buttonsImage = null;
				
				System.gc();
			    try {
			      Thread.sleep(1000);
			    } catch (Exception ex) {}
			    
				// The preview loads only after the gallery images are dropped, so the two sets are
				// not held together.
				preview.setCard(currentIndex);

				unloaded = true;
		 }
	  }
    }
  }

  public void onEvent(int eventType)
  {
  }

  public void paint(Graphics g)
  {
	if (unloaded) {
		drawPreview(g);
	}
	else{
		drawBackground(g);
		drawCards(g);
		drawButtons(g);
	}
  }

  public void update()
  {
    // buttonFrame alternates between 0 and 1, and frameIndex cycles 0 to 3, once every ten calls.
    if (isTickDue(10))
    {
      buttonFrame = (buttonFrame + 1) % 2;
      frameIndex = (frameIndex + 1) % 4;
      tickCount++;
    }
  }

  private void drawBackground(Graphics g)
  {
    g.drawImage(miniCardBkImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  private void drawCards(Graphics g)
  {
    for (int i = 0; i < cardCount; i++)
    {
    	if (unlocked[i] == 1) {
    		drawFrame(miniCardImage, i, slotPositions[i][0], slotPositions[i][1],
    				cardWidth, cardHeight, 0, g);
    	}
    }
  }

  private void drawButtons(Graphics g)
  {
	// The border sheet is split into twelve frames, and the frame index is the selected card.
	drawFrame(selectBorderImage, currentIndex, cardPositions[currentIndex][0],
		    cardPositions[currentIndex][1], selectBorderImage.getWidth()/cardCount,
		    selectBorderImage.getHeight(), 0, g);
    // The button sheet holds three frames: the left button alternates between frames 0 and 1, and
    // the right button always shows frame 2.
    drawFrame(buttonsImage, buttonFrame, 10, SCREEN_HEIGHT - 20,
             buttonsImage.getWidth() / 3, buttonsImage.getHeight(), 0, g);
    drawFrame(buttonsImage, 2, SCREEN_WIDTH - 35, SCREEN_HEIGHT - 20,
             buttonsImage.getWidth() / 3, buttonsImage.getHeight(), 0, g);
  }
  private int lastIndex;
  private int frameCounter;
private boolean active;
private int frameIndex;
private int tickCount;
public boolean exitRequested;
public int selected;
final int getSelected()
{
return selected;
}
final boolean isUnloaded()
{
return unloaded;
}

public boolean unloaded;
/**
 * Returns true on every interval-th call and resets the counter; with 10 it fires on calls 10, 20,
 * and so on.
 */
protected boolean isTickDue(int interval)
{
frameCounter++;
if(frameCounter >= interval)
{
frameCounter = 0;
return true;
}
return false;
}
public boolean finished;
private int spareCounter;
public boolean isFinished()
{
return finished;
}

private void drawPreview(Graphics g) {
	// Draws nothing until CardPreview has an image.
	if (preview.getImage() != null) {
		g.drawImage(preview.getImage(), 15, 5, Graphics.TOP | Graphics.LEFT);
	}
}
}
