/*
 * Checks single rules with the same key-driven harness: the order in which an action's refusals
 * are tested, the floors and cap applied after a date, how talk answers depend on the score, and
 * two drawing details of TextRenderer and Sprite. Fields such as score, time, energy and cash are
 * set by reflection between presses to reach each branch.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules and branches the jobs rest on.
 */
public class RulesTest extends GameTest {

	@Test
	public void checkActionRefusesClosedShortLateAndTiredInThatOrder() throws Exception {
		// With cash 5 at time 10, the first action is both closed and too dear; popup 2, closed,
		// is shown.
		continueSave(5000, 5, 20, 0, 10);
		choose(1);
		press(FIRE);
		assertEquals("closed outranks short of cash", 2, num("popupType"));
		set("time", Short.valueOf((short) 18));
		press(FIRE, FIRE);
		assertEquals("short of cash", 4, num("popupType"));
		set("time", Short.valueOf((short) 46));
		press(FIRE, FIRE);
		assertEquals("too late outranks closed", 16, num("popupType"));
		set("time", Short.valueOf((short) 18));
		set("energy", Byte.valueOf((byte) 0));
		press(FIRE, FIRE);
		assertEquals("tired", 16, num("popupType"));
		assertEquals(5000, num("strength"));
		set("energy", Byte.valueOf((byte) 20));
		set("cash", Short.valueOf((short) 50));
		press(FIRE, FIRE);
		assertEquals(8, num("popupType"));
		assertEquals(45, num("cash"));
	}

	@Test
	public void clampStatsFloorsCashAndEnergyAndCatchesAffectionOverflow() throws Exception {
		continueSave(7000, 5, 3, 0, 18);
		((byte[][]) get("cards"))[0][7] = 120;
		talkTo(0);
		choose(2);
		// The date costs 15 cash and 15 energy: 5 and 3 would go below zero and are held at 0, and
		// affection 120 plus 10 would pass a byte, so it becomes 110.
		press(FIRE, FIRE);
		assertEquals(3, num("mode"));
		assertEquals(0, num("cash"));
		assertEquals(0, num("energy"));
		assertEquals(110, ((byte[][]) get("cards"))[0][7]);
	}

	@Test
	public void chooseLineAnswersByScoreTier() throws Exception {
		continueSave(5000, 50, 20, 0, 18);
		talkTo(0);
		int[] score = (int[]) get("score");
		byte[] gifts = (byte[]) get("giftCounts");
		// Card 0's score decides the answer: 3500 refuses, 5000 and 7499 put off, and 7500 accepts
		// the declaration.
		score[0] = 3500;
		choose(2);
		assertEquals("invite refused", 138, num("dialogTextId"));
		assertTrue("the one-line refusal is drawn inside the speech bubble", redTextOnlyIn(0, 33, 4, 7, 122, 28));
		score[0] = 5000;
		press(FIRE);
		assertEquals("invite put off", 142, num("dialogTextId"));
		score[0] = 7499;
		choose(3);
		assertEquals("declaration put off", 142, num("dialogTextId"));
		gifts[2] = 1;
		score[0] = 3500;
		choose(1);
		choose(2);
		assertEquals("gift refused", 138, num("dialogTextId"));
		assertEquals(1, gifts[2]);
		// At 6000, a gift that is not the liked one is still taken, for 2 affection.
		score[0] = 6000;
		choose(1);
		choose(2);
		assertEquals("gift not the liked one", 198, num("dialogTextId"));
		assertEquals(2, ((byte[][]) get("cards"))[0][7]);
		assertEquals(0, gifts[2]);
		score[0] = 7500;
		choose(3);
		assertEquals(5, num("mode"));
	}

	@Test
	public void textIsDrawnDownToTheBottomOfTheScreen() throws Exception {
		press(FIRE);
		waitMode(20);
		Image screen = Image.createImage(128, 160);
		// The ending's text is drawn onto a 160-pixel-high image, and rows 128 to 159 are searched
		// for red.
		canvas.text.drawText(screen.getGraphics(), 0, 170, 215);
		int[] rows = new int[128 * 32];
		screen.getRGB(rows, 0, 128, 0, 128, 128, 32);
		boolean drawn = false;
		for (int i = 0; i < rows.length; i++) {
			drawn |= (rows[i] & 0xffffff) == 0xff0000;
		}
		assertTrue("the ending's last line is drawn below row 128", drawn);
	}

	@Test
	public void spriteFramesAreNumberedRowByRowAndLeaveTheClipAsItWas() throws Exception {
		Sprite sheet = new Sprite("/cells.png", 4, 5, true);
		Image screen = Image.createImage(20, 20);
		Graphics g = screen.getGraphics();
		g.setClip(0, 0, 10, 20);
		// Frame 9 of a 4 x 5 sheet with 2 x 2 frames lies at column 1, row 2, so the image is
		// drawn at 9 - 2 = 7, 3 - 4 = -1. The frame's own clip covers x 9 to 10 even though the
		// caller's clip ends at x 9, and the caller's width of 10 is restored afterwards.
		sheet.drawFrame(g, 9, 3, 9);
		int[] pixels = new int[3];
		screen.getRGB(pixels, 0, 3, 9, 3, 3, 1);
		assertArrayEquals("frame 9 is the second of the third row, two pixels wide",
				new int[] { 0xff6c9380, 0xff6c9380, 0xffffffff }, pixels);
		screen.getRGB(pixels, 0, 1, 9, 5, 1, 1);
		assertEquals("two pixels high", 0xffffffff, pixels[0]);
		assertEquals(10, g.getClipWidth());
	}
}
