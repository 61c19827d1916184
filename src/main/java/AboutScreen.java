/*
 * Shows a fixed "about" page: each paint clears the screen to black and draws white text lines and
 * a back label at set pixel positions. Key codes -1 and -2 move the scroll state (firstLine,
 * contentY) up or down. Key -7 either calls release() when the screen was built as standalone, or
 * writes MenuScreen.screenState back to mainScreenState so the menu takes over its own painting
 * and key handling again.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AboutScreen extends BaseScreen{
	private String []aboutLines;
	private Font textFont;
	private int lineSpacing;
	private int visibleLines; //一屏中可以显示的行数
	private int contentHeight; //显示的内容的高度
	
	private int firstLine;//需要显示内容的第一行
	
	private int lineCount; //内容的行数  
	private int scrollThumbHeight;
	
	
	private Image scrollThumb;
	
	private String title;
	
	private int contentY; //内容区第一行所在的 y坐标
	
	
	
	/**
	 * A tenth of the screen width from BaseScreen, set when the object is built; for example a 240
	 * px wide screen gives 24.
	 */
	private int scrollStep=screenWidth/10;
	
	private Image []frames=new Image[6];
	private Image arrowUpImage;
	private Image arrowDownImage;
	
	 private int lineHeight;
	 private int scrollSpeed;
	 private boolean standalone;
	 private int marginX = 15;
	 private int marginY = 15;
	 
	 private int helpCode;
	private Image panelImage;
	 /**
	  * MenuScreen builds the about page through this constructor, passing its current menu index,
	  * which is aboutItemIndex (5) at that point.
	  */
	 public AboutScreen(int helpCode){
		this();
		this.helpCode=helpCode;
	}
	 
	public AboutScreen(boolean standalone){
	        this();
	        this.standalone = standalone;
	    }
	
	 
	 public AboutScreen(){
	       
	    }
	 
	 
	public void loadImages(){
		
	}
	 
	public void onKey(int keyCode){
	        switch(keyCode){
	            default:
	                return;

	            case -1: 
	                scrollUp();
	                return;

	            case -2: 
	                scrollDown();
	                return;

	            // Without standalone, leaving only switches MenuScreen's static state; MenuScreen
	            // keeps this object and reuses it the next time About is chosen.
	            case -7:
	                if(standalone)
	                {
	                    release();
	                    return;
	                } else
	                {
	                    MenuScreen.screenState = MenuScreen.mainScreenState;
	                    return;
	                }
	        }
	    }
	 
	public void onHide(int state){
		
	}
	 
	 public void update(){
		 
	 }
	 public void paint(Graphics g){
	        g.setColor(0);
	        g.fillRect(0, 0, screenWidth, screenHeight);
	        g.setColor(0xffffff);
	        g.drawString("游戏关于", 40,20,0);
	        g.drawString("游戏名称：阿库亚", 20,50,0);
	        g.drawString("提供商：  示例工作室", 20,80,0);
	        g.drawString("版本号：  1.0", 20,110,0);
	        g.drawString("返回", screenWidth- 50,screenHeight- 30,0);
	    }
	 
	    /**
	     * contentY only shrinks while it is positive, so it can end below zero by less than one
	     * step; with contentY 3 and scrollSpeed 5 it becomes -2.
	     */
	    private void scrollUp()
	    {
	        if(firstLine > 0)
	            firstLine--;
	        if(contentY > 0)
	            contentY -= scrollSpeed;
	    }
	    public void release(){
	    	
	    }
	    /**
	     * contentY grows until the content's bottom reaches screenHeight - marginY and is then
	     * clamped to that line. With height 320 and marginY 15 the limit is 305; contentHeight
	     * 200, contentY 100 and speed 10 give 110, whose bottom of 310 is clamped back to contentY
	     * 105.
	     */
	    private void scrollDown()
	    {
	        if(firstLine < lineCount - visibleLines + 1)
	            firstLine++;
	        if(contentY + contentHeight < screenHeight - marginY)
	        {
	            contentY += scrollSpeed;
	            if(contentY + contentHeight > screenHeight - marginY)
	                contentY = (screenHeight - marginY) - contentHeight;
	        }
	    }
	
}
