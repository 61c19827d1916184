/*
 * Models one short-lived visual effect that sits in a Vector owned by the game. paint draws it in
 * a style picked by kind, and update advances its frame or position and, once it ends, nulls its
 * image and removes it from effectList, or from game.bullets for kind 4. Kind 4 also damages every
 * live sprite it overlaps on each full pass of its frames. Depending on kind, cycles is a repeat
 * counter, a horizontal slot spaced 35 px apart, a number to draw, or an index into
 * GameScreen.softKeyDown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect2 {
	private int x;
	private int y;
	private int kind;
	private int tick;
	private int cycles;
	private int frameWidth;
	private int imageHeight;
	private int frameIndex;
	private int frameCount;
	private byte[] frameSequence;
	private GameScreen game;
	private Image image;
	private Vector effectList;
	
	/**
	 * image is read as a horizontal strip of frameCount equal frames, so a 120 px wide image with
	 * 4 frames gives frameWidth 30. When an image is given, frameCount must be nonzero, or the
	 * division throws ArithmeticException.
	 */
	public Effect2(Image image, int x, int y, int kind, int frameCount, Vector effectList, int cycles, GameScreen game){
		this.game = game;
		this.image = image;
		this.effectList = effectList;
		this.x = x;
		this.y = y;
		this.kind = kind;
		tick = 0;
		this.cycles = cycles;
		frameIndex = 0;
		this.frameCount = frameCount;
		if (image != null){
			frameWidth = image.getWidth() / this.frameCount;
			imageHeight =image.getHeight();
		}
		
		// Kinds 5, 6 and 8 step one sequence entry per update, so the lengths set their lifetimes:
		// 8, 5 and 6 updates. Every other kind leaves frameSequence null.
		if (kind == 5)
			frameSequence = new byte[] {
			0, 1, 2, 3, 3, 2, 1, 0
		};
		else if (kind == 6)
			frameSequence = new byte[] {
			0, 1, 2, 1, 0
		};
		else if (kind == 8)
			frameSequence = new byte[] {
			0, 0, 1, 1, 2, 2
		};
	}

	public void paint(Graphics g){
		// Kinds 1 to 4 subtract game.mapScrollBase, so their x is a map position that moves as the
		// map scrolls; kinds 5 to 8 draw at fixed screen positions.
		switch (kind){
		case 1:
			// y is the image's bottom edge.
			g.drawImage(image, x - game.mapScrollBase, y, Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 5:
			// frameCount 1 selects ui2 and any other value selects ui3; each is cut into two
			// frames. Sequence values 0 to 2 show frame 0 and value 3 shows frame 1, so frame 1
			// appears at sequence positions 3 and 4. A cycles of 2 moves the effect 70 px to the
			// right.
			if (frameCount == 1){
				switch (frameSequence[frameIndex]){
				case 0:
					BaseScreen.drawFrame(game.ui2, 0, x + cycles * 35, y, game.ui2.getWidth() / 2, game.ui2.getHeight(), 0, g);
					break;
				case 1:
					BaseScreen.drawFrame(game.ui2, 0, x + cycles * 35, y, game.ui2.getWidth() / 2, game.ui2.getHeight(), 0, g);
					break;
				case 2:
					BaseScreen.drawFrame(game.ui2, 0, x + cycles * 35, y, game.ui2.getWidth() / 2, game.ui2.getHeight(), 0, g);
					break;
				case 3:
					BaseScreen.drawFrame(game.ui2, 1, x + cycles * 35, y, game.ui2.getWidth() / 2, game.ui2.getHeight(), 0, g);
					break;
				}
				
			}else{
				switch (frameSequence[frameIndex]){
				case 0:
					BaseScreen.drawFrame(game.ui3, 0, x + cycles * 35, y, game.ui3.getWidth() / 2, game.ui3.getHeight(), 0, g);
					break;
				case 1:
					BaseScreen.drawFrame(game.ui3, 0, x + cycles * 35, y, game.ui3.getWidth() / 2, game.ui3.getHeight(), 0, g);
					break;
				case 2:
					BaseScreen.drawFrame(game.ui3, 0, x + cycles * 35, y, game.ui3.getWidth() / 2, game.ui3.getHeight(), 0, g);
					break;
				case 3:
					BaseScreen.drawFrame(game.ui3, 1, x + cycles * 35, y, game.ui3.getWidth() / 2, game.ui3.getHeight(), 0, g);
					break;
				}
			}
			break;
		case 8:
			// The image is cut into thirds and sequence values 0, 1 and 2 show frames 2, 1 and 0,
			// so the frames play in reverse, each held for two updates.
			switch (frameSequence[frameIndex]){
			case 0:
				BaseScreen.drawFrame(game.unusedImage2, 2, x - 10 + cycles * 35, y, game.unusedImage2.getWidth() / 3, game.unusedImage2.getHeight(), 0, g);
				break;
			case 1:
				BaseScreen.drawFrame(game.unusedImage2, 1, x - 10 + cycles * 35, y, game.unusedImage2.getWidth() / 3, game.unusedImage2.getHeight(), 0, g);
				break;
			case 2:
				BaseScreen.drawFrame(game.unusedImage2, 0, x - 10 + cycles * 35, y, game.unusedImage2.getWidth() / 3, game.unusedImage2.getHeight(), 0, g);
				break;
			}
			break;
		case 6:
			// Each of the first three frame indexes uses its own label frame and digit image. A
			// cycles value of 10 or more starts the digits 8 px further left.
			if (frameIndex == 0){
				BaseScreen.drawFrame(game.labelImage, 0, x - 32, y - 25, game.labelImage.getWidth() / 3, game.labelImage.getHeight(), 0, g);
				
				if (cycles >= 10){
					BaseScreen.drawNumber(g, cycles, x - 8, y + 2, game.numberImage2.getWidth() / 10, game.numberImage2.getHeight(), game.numberImage2);
				}else{
					BaseScreen.drawNumber(g, cycles, x, y + 2, game.numberImage2.getWidth() / 10, game.numberImage2.getHeight(), game.numberImage2);
				}
				
			}else if (frameIndex == 1){
				BaseScreen.drawFrame(game.labelImage, 1, x - 30, y - 20, game.labelImage.getWidth() / 3, game.labelImage.getHeight(), 0, g);
				
				if (cycles >= 10){
					BaseScreen.drawNumber(g, cycles, x - 8, y + 2, game.secondNumberImage.getWidth() / 10, game.secondNumberImage.getHeight(), game.secondNumberImage);	
				}else{
					BaseScreen.drawNumber(g, cycles, x, y + 2, game.secondNumberImage.getWidth() / 10, game.secondNumberImage.getHeight(), game.secondNumberImage);	
				}
				
			}else if (frameIndex == 2){
				BaseScreen.drawFrame(game.labelImage, 2, x - 30, y - 20, game.labelImage.getWidth() / 3, game.labelImage.getHeight(), 0, g);
				
				if (cycles >= 10){
					BaseScreen.drawNumber(g, cycles, x - 8, y + 2, game.thirdNumberImage.getWidth() / 10, game.thirdNumberImage.getHeight(), game.thirdNumberImage);	
					
				}else{
					BaseScreen.drawNumber(g, cycles, x, y + 2, game.thirdNumberImage.getWidth() / 10, game.thirdNumberImage.getHeight(), game.thirdNumberImage);	
					
				}
				
			}
			break;
		case 7:
			BaseScreen.drawFrame(image, frameIndex, x, y, frameWidth, imageHeight, 0, g);
			break;
		case 4:
		case 2:
			BaseScreen.drawFrame(image, frameIndex, x - game.mapScrollBase, y, frameWidth, imageHeight, 0, g);
			break;
		case 3:
			// Draws cycles as digits, using frameWidth as the width of one digit in the image
			// strip.
			BaseScreen.drawNumber(g, cycles, x - game.mapScrollBase, y, frameWidth, imageHeight, image);
			break;
		}
	}
	
	final void update(){
		int i;
		switch (kind){
		case 1:
			// The effect is removed once its right edge, x - mapScrollBase + width, has moved past
			// the left edge of the screen.
			if (x - game.mapScrollBase + image.getWidth() < 0){
				image = null;
				effectList.removeElement(this);
			}
			break;
		case 6:
		case 8:
		case 5:
			frameIndex++;
			// frameIndex is set back to the last valid index so that a paint after removal still
			// reads inside frameSequence. Kind 8 uses cycles as the softKeyDown slot it clears.
			if (frameIndex >= frameSequence.length){
				frameIndex = frameSequence.length - 1;
				image =null;
				effectList.removeElement(this);
				if (kind == 8)
					GameScreen.softKeyDown[cycles] = false;
			}
			break;
		case 7:
			// tick is never reset here, so the first frame step comes on the third call and a step
			// follows on every call after it. With 4 frames the effect is removed on the sixth
			// call.
			tick++;
			if (tick > 2){
				frameIndex++;
				if (frameIndex == frameCount){
					image = null;
					effectList.removeElement(this);
				}
			}
			break;
		case 2:
			// Advances one frame every second call, so 5 frames last 10 calls before removal.
			tick++;
			if (tick == 2){
				frameIndex++;
				tick = 0;
				if (frameIndex >= frameCount){
					frameIndex = 0;
					image = null;
					effectList.removeElement(this);
				}
			}
			break;
		case 4:
			tick++;
			if (tick != 2)
				break;
			tick = 0;
			frameIndex++;
			// Each full pass hits every overlapping sprite that isn't dead, using hero 0's
			// attack power. After 4 passes the effect leaves game.bullets, so kind 4 must
			// live in that list. Example: 3 frames give a hit every 6 updates and end after 24.
			if (frameIndex >= frameCount){
				cycles++;
				frameIndex = 0;
				//与特效重叠的目标受到伤害
				for (i = 0; i < game.spriteList.size(); i++){
					if (game.getSprite(i).state != Sprite.DEAD && 
							BaseScreen.intersects(x, y, frameWidth, imageHeight,
							game.getSprite(i).x, game.getSprite(i).y, game.getSprite(i).width, game.getSprite(i).height)){
						game.getSprite(i).takeDamage(game.roles[0].attackPower, 1);
					}		
				}
				
				if (cycles == 4){
					image = null;
					game.bullets.removeElement(this);
				}
			}
			break;
		case 3:
			// Rises 2 px per call and is removed after 14 calls, having moved 28 px.
			y -= 2;
			tick++;
			if (tick >= 14){
				tick = 0;
				image =null;
				effectList.removeElement(this);
			}
			break;
		}
	}
}
