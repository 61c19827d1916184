/*
 * Builds a fixed block of help text in the constructor, splits it into display lines at line
 * breaks and at a measured pixel width, and draws a scrollable window of those lines. The
 * constructor loads images first, then records each line's start offset and length in two vectors
 * and copies them into the lines array. Key input changes firstLine through scrollUp and
 * scrollDown, and paint reads firstLine, lineCount and lines. A trailing marker character on a
 * line picks the image paint draws with it, and paint strips that marker from the drawn text.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogScreen extends BaseScreen {
  private int leftMargin;
  private int bottomMargin;
  private String[] lines;
  private String text;  
  private Font font;
  private int startLine;
  /**
   * Number of text rows that fit above the bottom margin, computed once in the constructor.
   */
  private int visibleLines;
  private int lineCount;
  /**
   * Index into lines of the top row shown; only the scroll methods change it.
   */
  private int firstLine;  
  private int lineHeight;
  private boolean autoScroll;
  private Image arrowImage;
  private Image buttonImage;  
  /**
   * Item icons item_1 to item_6, used by paint for the line markers '3' to '8' in that order.
   */
  private Image[] itemImages = new Image[6];
  private int screenWidth;
  private int scrollStep;
  private int spareCounter;


  /**
   * Delegates to the no-argument constructor, so the text and lines are built before the flag is
   * stored.
   */
  public DialogScreen(boolean autoScroll)
  {
    this();
    this.autoScroll = autoScroll;
  }

  public DialogScreen(int startLine)
  {
    this();
    this.startLine = startLine;
   
  }

  public DialogScreen()
  {
    leftMargin = 15;
    bottomMargin = 15;
    try
    {     
      loadImages();      
    
      // a trailing marker character ('1', 'k', '3'..'9') selects the image drawn with the line
      StringBuffer b = new StringBuffer();
                  b.append("                 游戏帮助");
      b.append(" \n游戏讲述的是三位勇敢的少年为父报仇，最终成为领袖的传奇故事。  ");
      b.append(" \n【按键】  ");
      b.append(" \n左软键显示石魂、右软键显示游戏菜单。利用4键/右键 和 6键/左键连续输入三个将会形成一条指令。例如连续按三次6键人物将会向前移动。   \n");
      b.append('1');
      b.append(" \n【技巧】");
      b.append(" \n 根据音乐节奏输入指令后，将能获得连击数，连击数越高攻击力越强。因此要想顺利通关，除了要熟悉指令外还要在适合的时机输入指令。 \n");
      b.append('k');
      b.append(" \n【道具】");
      b.append(" \n游戏中怪物死亡后会掉落一些宝物，人物移动到宝物面前会自动拾取并使用。");
      b.append('3');
      b.append(" \n增加5点精神力");
      b.append('4');
      b.append(" \n增加10点精神力 ");
      b.append('5');
      b.append(" \n    增加20点攻击持续时间20秒  ");
      b.append('6');
      b.append(" \n    增加10点防御力持续时间20秒  ");
      b.append('7');
      b.append(" \n增加50点生命力  ");
      b.append('8');
      b.append(" \n增加一个石魂技能");
      b.append('9');    
      text = b.toString();     
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      
      screenWidth = SCREEN_WIDTH;
      // Row height is the width of one full-width glyph plus a 5 px gap; a 12 px glyph gives 17.
      lineHeight = font.charWidth('国') + 5;
      // With a 208 px screen and a 17 px row this gives (208 - 15) / 17 = 11 rows.
      visibleLines = (SCREEN_HEIGHT - bottomMargin) / lineHeight;
      int strLen = text.length();
      System.out.println("strLen = " + strLen);
      int[] lineStart ;
      int[] lineLen;
      int i = 0;
      int n = 0;
      int width = 0;
      // v1 collects line start offsets and v2 line lengths; entries pair up by position.
      Vector v1 = new Vector();
      Vector v2 = new Vector();
      // split the text into lines at line breaks or when the screen width is reached
      while (i < strLen)
      {
        // Each outer pass opens a new line at offset n.
        v1.addElement(new Integer(n));
        while (true)
        {
          // A line break ends the current line: a CR/LF pair is skipped as two characters, a lone
          // break as one, and a new start is recorded after it.
          if (text.charAt(i) == '\n' || text.charAt(i) == '\r')
          {
            if (text.charAt(i + 1) == '\n' || text.charAt(i + 1) == '\r')
            {
              i = i + 2;
            }
            else
            {
              i = i + 1;
            }
            v2.addElement(new Integer(i - n - 2));
            n = i;
            width = 0;
            v1.addElement(new Integer(n));
          }
          width += font.charWidth(text.charAt(i));
          i++;
          // Wraps once the width reaches the screen width minus one row height, which leaves about
          // one glyph of right margin, or when the text runs out.
          if (width >= screenWidth - lineHeight || i >= strLen)
          {
            break;
          }
        }
        width = 0;
        // Length of the segment measured since n.
        v2.addElement(new Integer(i - n));
        n = i;
      }

      lineStart = new int[v1.size()];
      lineLen = new int[v2.size()];
      lines = new String[lineStart.length];
      System.out.println("arrStr = " +lines.length);
      System.out.println("lineLen = " +lineLen.length);
      System.out.println("lineStart = " +lineStart);
      lineCount = v1.size();
      Enumeration enu1 = v1.elements();
      Enumeration enu2 = v2.elements();
      int number = 0;
      // Pairs starts with lengths, stopping when either enumeration is exhausted.
      while (true)
      {
        if (!enu1.hasMoreElements())
        {
          break;
        }
        if (!enu2.hasMoreElements())
        {
          break;
        }
        Integer tmp = (Integer) enu1.nextElement();
        Integer tmp1 = (Integer) enu2.nextElement();

        lineStart[number] = tmp.intValue();
        lineLen[number] = tmp1.intValue();
        lines[number] = text.substring(lineStart[number], lineStart[number]
                + lineLen[number]);
        number++;
      }
     
      // Splits the height above the 20 px bottom bar among all lines, with a minimum of 1. For
      // example, 188 px over 40 lines gives 4.
      scrollStep = (BaseScreen.SCREEN_HEIGHT - 20) / lines.length;
      if (scrollStep <= 0)
      {
        scrollStep = 1;
      }
      visibleHeight = scrollStep * visibleLines;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  private int sizeUnit = SCREEN_WIDTH / 10;
  /**
   * Fills itemImages slots 0 to 5 from the resources item_1 to item_6.
   */
  public void loadImages()
  {
  buttonImage= loadImage("bottonUI");
  arrowImage = loadImage("ui2");
  for (int i=0;i< itemImages.length;i++)
  {
    itemImages[i] = loadImage("item_"+(i+1));
  }
  }

  public void releaseImages()
  {
    text = null;
    buttonImage = null;
    arrowImage = null;
    for (int i=0;i< itemImages.length;i++)
    {
      itemImages[i] = null;
    }
    itemImages = null;
  }

  /**
   * Key code -1 scrolls up and -2 scrolls down; other codes are ignored.
   */
  public void onKey(int keyCode)
  {
    switch (keyCode)
    {
      case -1:
        scrollUp();
        break;
      case -2:
        scrollDown();
        break;
    }
  }

  public void onEvent(int eventType)
  {
  }

  /**
   * Rows advance by their image height or by lineHeight, so image rows push later lines down,
   * possibly into the bottom bar area.
   */
  public void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    int y = 1;
    g.setColor(0xffffff);
    g.setFont(font);
    for (int i = 0; i < visibleLines && i + firstLine < lineCount; i++)
    {
    	
      // A '1' line draws the button strip and arrow graphics in place of its text.
      if (lines[i + firstLine].endsWith("1"))
      {
    	  g.drawImage(buttonImage, 0, y, Graphics.TOP | Graphics.LEFT);
    	  drawFrame(arrowImage, 0, 30, y, arrowImage.getWidth()/2, arrowImage.getHeight() ,0, g);
    	  g.drawImage(arrowImage, 30+arrowImage.getWidth()/2, y, Graphics.TOP | Graphics.LEFT);
    	  y += buttonImage.getHeight();
      }
      else if (lines[i + firstLine].endsWith("k"))
      {
    	  g.drawImage(buttonImage, 0, y, Graphics.TOP | Graphics.LEFT);
    	  y += buttonImage.getHeight();
      }
      else if (lines[i + firstLine].endsWith("3"))
      {
         // Markers '3' to '8' draw the matching icon 20 px below the row top, with the text
         // indented 30 px.
         g.drawImage(itemImages[0], 0, y + 20, Graphics.TOP|Graphics.LEFT);
         g.drawString(lines[i+firstLine].substring(0, lines[i+firstLine].length()-1), 30, y, Graphics.TOP|Graphics.LEFT);
         y += itemImages[0].getHeight();
      }
      else if (lines[i + firstLine].endsWith("4"))
      {
         g.drawImage(itemImages[1], 0, y + 20, Graphics.TOP|Graphics.LEFT);
         g.drawString(lines[i+firstLine].substring(0, lines[i+firstLine].length()-1), 30, y, Graphics.TOP|Graphics.LEFT);
         y += itemImages[1].getHeight();
      }
      else if (lines[i + firstLine].endsWith("5"))
      {
         g.drawImage(itemImages[2], 0, y + 20, Graphics.TOP|Graphics.LEFT);
         g.drawString(lines[i+firstLine].substring(0, lines[i+firstLine].length()-1), 30, y, Graphics.TOP|Graphics.LEFT);
         y += itemImages[2].getHeight();
      }
      else if (lines[i + firstLine].endsWith("6"))
      {
         g.drawImage(itemImages[3], 0, y + 20, Graphics.TOP|Graphics.LEFT);
         g.drawString(lines[i+firstLine].substring(0, lines[i+firstLine].length()-1), 30, y, Graphics.TOP|Graphics.LEFT);
         y += itemImages[3].getHeight();
      }
      else if (lines[i + firstLine].endsWith("7"))
      {
         g.drawImage(itemImages[4], 0, y + 20, Graphics.TOP|Graphics.LEFT);
         g.drawString(lines[i+firstLine].substring(0, lines[i+firstLine].length()-1), 30, y, Graphics.TOP|Graphics.LEFT);
         y += itemImages[4].getHeight();
      }
      else if (lines[i + firstLine].endsWith("8"))
      {
         g.drawImage(itemImages[5], 0, y + 20, Graphics.TOP|Graphics.LEFT);
         g.drawString(lines[i+firstLine].substring(0, lines[i+firstLine].length()-1), 30, y, Graphics.TOP|Graphics.LEFT);
         y += itemImages[5].getHeight();
      }
      else if (lines[i + firstLine].endsWith("9"))
      {
        
         // A '9' line is drawn as indented text without an icon.
         g.drawString(lines[i+firstLine].substring(0, lines[i+firstLine].length()-1), 30, y, Graphics.TOP|Graphics.LEFT);
         y += lineHeight;
      }
      else
      {
        // Unmarked lines are drawn at x 10 with no stripping.
        g.drawString(lines[i + firstLine], 10, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
     
      }
    }
    // Painted after the text so that the bar covers any rows that reached the bottom 20 px.
    g.setColor(0);
           g.fillRect(0, BaseScreen.SCREEN_HEIGHT - 20, BaseScreen.SCREEN_WIDTH, 20);
        g.setColor(0xffffff);
        g.drawString(" 返 回 ", 
                BaseScreen.SCREEN_WIDTH - 50, BaseScreen.SCREEN_HEIGHT - 16,
                0);
  }

  public void update()
  {
  }

  /**
   * Draws the title at x 50 and the opening sentence through drawText at y 25.
   */
  final void drawIntro(Graphics g) {
    g.drawString
        ("游戏帮助", 50, 0, 0);
    drawText
        (g,
         "游戏讲述的是三位勇敢的少年为父报仇，最终成为领袖的传奇故事。",
         0, 25, 11);
  }
  private int scrollOffset, visibleHeight;
  private void scrollDown() {
      if (firstLine < lineCount - visibleLines+1)
      {
        firstLine++;
      }
      // Moves scrollOffset by scrollStep, clamped so that scrollOffset + visibleHeight stays
      // within the height above the bottom margin.
      if (scrollOffset + visibleHeight < BaseScreen.SCREEN_HEIGHT - bottomMargin)
      {
        scrollOffset += scrollStep;
        if (scrollOffset + visibleHeight > BaseScreen.SCREEN_HEIGHT - bottomMargin)
        {
          scrollOffset = BaseScreen.SCREEN_HEIGHT - bottomMargin - visibleHeight;
        }
      }
  }

  private void scrollUp() {
      // firstLine stops at 0; scrollOffset drops by a whole scrollStep while it is positive.
      if (firstLine > 0)
      {
        firstLine--;
      }
      if (scrollOffset > 0)
      {
        scrollOffset -= scrollStep;
      }
  }
}
