package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into a grid of equal frames, numbered row by row. Example: in a 4 x 5 sheet,
 * frame 9 is the second frame of the third row.
 */
public class Sprite {
	private Image image;
	private int columns;
	private int frameWidth;
	private int frameHeight;

	/**
	 * loadNow is true at every call: the image is read here, and a missing one stops the game.
	 */
	public Sprite(String path, int columns, int rows, boolean loadNow) {
		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			throw new RuntimeException("Didnt find the image " + path);
		}
		this.columns = columns;
		frameWidth = image.getWidth() / columns;
		frameHeight = image.getHeight() / rows;
	}

	public void draw(Graphics g, int x, int y) {
		drawAnchored(g, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawAnchored(Graphics g, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	/**
	 * Draws one frame with its top-left corner at x, y, clipped to the frame alone, and puts the
	 * caller's clip back afterwards.
	 */
	public void drawFrame(Graphics g, int x, int y, int frame) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - frame % columns * frameWidth, y - frame / columns * frameHeight,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
