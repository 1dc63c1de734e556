package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one game screen, whose own thread runs the game and
 * ends the MIDlet when the main menu's exit is chosen.
 */
public class GameMidlet extends MIDlet {
	/**
	 * The section of the strings file that TextRenderer reads, set on the language screen.
	 */
	public static String language;

	private DatingCanvas canvas;

	protected void startApp() {
		// A resumed MIDlet keeps the screen it has.
		if (canvas == null) {
			canvas = new DatingCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
