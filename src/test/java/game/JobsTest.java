/*
 * Plays each of the game's jobs with GameTest's key presses, then reads the canvas's private
 * fields by reflection to check the result. Most tests begin with continueSave, which writes a
 * record and continues it, so they start on the town map with known stats, cash, energy, day and
 * time. Some tests set fields or arrays between presses to reach a case, such as a gift in hand or
 * a high affection, without playing up to it.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test for each of the game's jobs, played with the phone's keys.
 */
public class JobsTest extends GameTest {

	@Test(timeout = 60000)
	public void startLoadsEverythingAndReachesTheMainMenu() throws Exception {
		Sprite[] images = (Sprite[]) get("images");
		// Slots 1 to 35 must each hold a loaded sheet before the first key is pressed.
		for (int i = 1; i < 36; i++) {
			assertNotNull("image " + i, images[i]);
		}
		assertNotNull(get("sound"));
		press(FIRE);
		waitMode(20);
		assertEquals("fr", GameMidlet.language);
		// Every string of the canvas's text was read: the count read equals the array length.
		assertEquals(canvas.text.texts.length, canvas.text.stringCount);
		// The fixture's section holds three lines, one of them empty, and the empty one still
		// counts as a string.
		TextRenderer lines = new TextRenderer(128, 128, 1, 0, "/level/lines.txt");
		assertEquals("an empty line is an empty string", 3, lines.stringCount);
		assertEquals("three", lines.strings[2]);
		// A language with no section in the file gives zero strings rather than failing.
		GameMidlet.language = "ja";
		assertEquals("no section for the language", 0, new TextRenderer(128, 128, 1, 0, "/level/lines.txt").stringCount);
		// Fire answers yes to music, so soundOn is set when the intro starts.
		press(FIRE);
		waitMode(14);
		assertTrue(canvas.soundOn);
		press(FIRE);
		waitMode(2);
	}

	@Test
	public void mainMenuOptionsHelpAndAbout() throws Exception {
		toMainMenu();
		menu(3);
		assertEquals(1, num("menuPage"));
		// Two steps up and one down end at 50.
		press(RIGHT, RIGHT, LEFT);
		assertEquals(50, num("volume"));
		// Once sound is off, RIGHT no longer moves the volume, which stays at 50.
		press(DOWN, FIRE);
		assertFalse(canvas.soundOn);
		press(RIGHT);
		assertEquals(50, num("volume"));
		press(SOFT_RIGHT);
		assertEquals(0, num("menuPage"));
		menu(4);
		assertEquals(2, num("menuPage"));
		press(FIRE);
		assertEquals(1, num("cursor"));
		press(SOFT_RIGHT);
		assertEquals(0, num("menuPage"));
		menu(5);
		assertEquals(3, num("menuPage"));
		press(FIRE);
		assertEquals(0, num("menuPage"));
		// Fire on the options page, with the cursor where menu(3) left it, returns to the first
		// screen, mode 12; fire there reaches mode 20 as at start.
		menu(3);
		press(FIRE);
		waitMode(12);
		press(FIRE);
		waitMode(20);
	}

	@Test
	public void tutorialRunsFromHelpAndEndsInTheMainMenu() throws Exception {
		toMainMenu();
		menu(4);
		press(FIRE, FIRE);
		assertEquals(13, num("mode"));
		assertEquals(0, num("storyPage"));
		set("storyTimer", Integer.valueOf(315));
		frames(8);
		assertEquals(1, num("storyPage"));
		set("storyPage", Short.valueOf((short) 3));
		set("storyTimer", Integer.valueOf(700));
		waitMode(2);
		assertEquals(0, num("menuPage"));
		assertEquals(0, num("cursor"));
		menu(4);
		press(FIRE, FIRE);
		assertEquals(13, num("mode"));
		press(SOFT_RIGHT);
		assertEquals(2, num("mode"));
	}

	@Test
	public void newGameNameAvatarAndAttributes() throws Exception {
		toMainMenu();
		menu(1);
		assertEquals(25, num("mode"));
		press(FIRE, RIGHT, FIRE);
		assertEquals("AB", canvas.playerName);
		// From B, three LEFTs reach an entry whose fire removes the last letter, leaving A.
		press(LEFT, LEFT, LEFT, FIRE);
		assertEquals("A", canvas.playerName);
		press(RIGHT, RIGHT);
		// Ten fires after "A" still give ten letters, so the name stops growing at ten.
		for (int i = 0; i < 10; i++) {
			press(FIRE);
		}
		assertEquals("AAAAAAAAAA", canvas.playerName);
		press(LEFT, FIRE);
		assertEquals(26, num("mode"));
		press(DOWN, POUND, SOFT_LEFT);
		assertEquals(7, num("mode"));
		assertEquals(1, canvas.sex);
		// Eleven RIGHTs stop physique at 10.
		for (int i = 0; i < 11; i++) {
			press(RIGHT);
		}
		assertEquals(10, num("physique"));
		press(DOWN);
		for (int i = 0; i < 10; i++) {
			press(RIGHT);
		}
		press(FIRE);
		assertEquals(7, num("mode"));
		press(SOFT_RIGHT);
		// Once the free points are spent, the three attributes add up to 20.
		assertEquals(0, num("freeAttributePoints"));
		assertEquals(20, num("physique") + num("intelligence") + num("dynamism"));
		press(FIRE);
		assertEquals(3, num("mode"));
		assertEquals(12, ((byte[][]) get("cards")).length);
		assertEquals(50, num("cash"));
		assertEquals(20, num("energy"));
		assertEquals(18, num("time"));
		assertEquals(0, num("day"));
	}

	@Test
	public void townMapActionsPopupsAndClock() throws Exception {
		continueSave(5000, 50, 20, 0, 18);
		press(DOWN);
		assertEquals(3, num("cursor"));
		press(UP, FIRE);
		assertEquals(1, num("location"));
		// The chosen action moves humour from 5000 to 5500, energy from 20 to 15 and time from 18
		// to 21, and keeps the old humour in prevHumour for popup 8.
		press(RIGHT, RIGHT, FIRE);
		assertEquals(8, num("popupType"));
		assertEquals(5000, num("prevHumour"));
		assertEquals(5500, num("humour"));
		assertEquals(15, num("energy"));
		assertEquals(21, num("time"));
		press(FIRE, DOWN, FIRE);
		assertEquals(0, num("location"));
		choose(1);
		press(DOWN, SOFT_RIGHT);
		assertEquals(3, num("popupType"));
		// The back entry's description is drawn in red, and only within rows 12 to 38.
		assertTrue("the back entry's description is drawn", redTextOnlyIn(12, 38, 0, 12, 127, 38));
		press(FIRE, DOWN, FIRE);
		set("time", Short.valueOf((short) 44));
		choose(6);
		press(FIRE);
		assertEquals(40, num("cash"));
		assertEquals(1, num("time"));
		assertEquals(1, num("day"));
	}

	@Test
	public void pauseMenuAtHome() throws Exception {
		continueSave(5000, 50, 20, 0, 18);
		press(FIRE, SOFT_RIGHT);
		assertEquals(1, num("popupType"));
		press(FIRE);
		assertEquals(1, num("pauseMenuPage"));
		press(FIRE, DOWN, FIRE);
		assertEquals(2, num("pauseMenuPage"));
		press(RIGHT);
		assertEquals(1, num("selectedCard"));
		// selectedCard wraps: from 1, two LEFTs give 0 and then 11, the last of the 12 cards.
		press(LEFT, LEFT);
		assertEquals(11, num("selectedCard"));
		press(FIRE, DOWN, DOWN, FIRE);
		assertFalse(canvas.soundOn);
		press(FIRE, UP, FIRE);
		assertFalse(num("popupActive") == 1);
		// Quitting to the main menu still leaves one record, so it does not add a second.
		press(SOFT_RIGHT, UP, FIRE);
		assertEquals(2, num("mode"));
		RecordStore store = RecordStore.openRecordStore("DatingValRecord", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void shopSellsFourGiftsForCash() throws Exception {
		continueSave(5000, 30, 20, 0, 18);
		choose(5);
		choose(1);
		assertEquals(8, num("mode"));
		// 30 cash less 25 leaves 5; the second purchase, 5 less 5, leaves 0, with one each of the
		// third and fourth gifts.
		choose(2);
		assertEquals(5, num("cash"));
		assertEquals(3, num("mode"));
		choose(1);
		press(FIRE);
		assertEquals(8, num("mode"));
		assertEquals(5, num("cash"));
		press(LEFT, FIRE);
		assertEquals(0, num("cash"));
		assertArrayEquals(new byte[] { 0, 0, 1, 1 }, (byte[]) get("giftCounts"));
	}

	@Test
	public void datingTalksAndTakesGifts() throws Exception {
		continueSave(5000, 50, 20, 0, 18);
		talkTo(1);
		assertTrue(num("dialogTextId") >= 146 && num("dialogTextId") <= 155);
		press(FIRE);
		assertEquals(2, num("dialogStep"));
		((byte[]) get("giftCounts"))[0] = 1;
		((byte[][]) get("cards"))[1][6] = 0;
		choose(1);
		assertEquals(9, num("mode"));
		press(FIRE);
		assertEquals(196, num("dialogTextId"));
		// The matching gift adds 6 affection and is used up.
		assertEquals(6, ((byte[][]) get("cards"))[1][7]);
		assertEquals(0, ((byte[]) get("giftCounts"))[0]);
		choose(1);
		press(FIRE);
		assertEquals("no gift, no affection", 6, ((byte[][]) get("cards"))[1][7]);
		((byte[]) get("giftCounts"))[0] = 9;
		((byte[][]) get("cards"))[1][7] = 110;
		for (int i = 0; i < 9; i++) {
			press(FIRE);
			choose(1);
		}
		assertEquals("affection stays within a byte", 110, ((byte[][]) get("cards"))[1][7]);
	}

	@Test
	public void dateMapSpendsAndRaisesAffection() throws Exception {
		// Each stat 7000 gives a score of 6 * 7000 / 7 = 6000, enough for the invitation to be
		// taken.
		continueSave(7000, 50, 20, 0, 18);
		talkTo(0);
		choose(2);
		assertEquals(10, num("mode"));
		press(FIRE, FIRE);
		assertEquals(3, num("mode"));
		assertEquals(10, ((byte[][]) get("cards"))[0][7]);
		// The date costs 280 of strength and beauty, 15 energy (20 to 5) and 15 cash (50 to 35),
		// and adds 10 affection.
		assertEquals(7000 - 280, num("strength"));
		assertEquals(7000 - 280, num("beauty"));
		assertEquals(5, num("energy"));
		assertEquals(35, num("cash"));
		assertEquals(8, num("popupType"));
	}

	@Test
	public void endingsDeleteTheSave() throws Exception {
		// Stats of 10000 give a score of 8571, so the declaration reaches an ending, mode 5.
		continueSave(10000, 50, 20, 0, 18);
		talkTo(0);
		choose(3);
		assertEquals(5, num("mode"));
		press(FIRE);
		assertEquals(1, num("cursor"));
		press(FIRE);
		assertEquals(3, num("menuPage"));
		assertNull(RecordStore.listRecordStores());
		press(FIRE);
		// A save continued on day 31 goes straight to an ending with cursor 10, and that ending
		// also deletes the store.
		continueSave(5000, 50, 20, 31, 18);
		assertEquals(5, num("mode"));
		assertEquals(10, num("cursor"));
		press(FIRE);
		assertEquals(3, num("menuPage"));
		assertNull(RecordStore.listRecordStores());
	}

	@Test
	public void saveSurvivesARestart() throws Exception {
		toMainMenu();
		menu(2);
		assertEquals(2, num("mode"));
		// With no save, continuing stays in the main menu and starts a popup timer.
		assertTrue(num("popupTimer") > 0);
		// Cash 16300 is stored as 127 and 44, since 127 * 128 + 44 = 16300.
		continueSave(10000, 16300, 20, 2, 18);
		// The home action before quitting moves time from 18 to 21 and energy from 20 to 25, so
		// the values after the restart are the saved ones, not those continueSave wrote.
		press(FIRE, FIRE, FIRE, SOFT_RIGHT, UP, FIRE);
		menu(6);
		waitGone();
		restart();
		toMainMenu();
		menu(2);
		assertEquals(3, num("mode"));
		assertEquals(21, num("time"));
		assertEquals(25, num("energy"));
		assertEquals(16300, num("cash"));
		assertEquals(10000, num("charm"));
		assertEquals(2, num("day"));
	}

	@Test
	public void messagePromptsAnswerUnpaid() throws Exception {
		continueSave(5000, 50, 20, 4, 40);
		press(POUND);
		assertEquals(27, num("mode"));
		press(STAR);
		assertEquals(3, num("mode"));
		// The prompt answered from the map costs nothing: cash stays 50.
		assertEquals(50, num("cash"));
		press(FIRE, POUND, POUND);
		assertEquals(3, num("mode"));
		press(FIRE, FIRE, FIRE);
		assertEquals(27, num("mode"));
		assertEquals(2, num("smsPromptType"));
		press(STAR);
		assertEquals(2, num("mode"));
		RecordStore store = RecordStore.openRecordStore("DatingValRecord", false);
		// After the type 2 prompt, the record is saved with day 5.
		assertEquals(5, store.getRecord(1)[20]);
		store.closeRecordStore();
		menu(1);
		press(LEFT, FIRE, DOWN);
		assertEquals(3, num("smsPromptType"));
		press(STAR);
		assertEquals(26, num("mode"));
		// The prompt on the avatar screen does not unlock the extra avatars.
		assertFalse(num("extraAvatars") == 1);
		press(DOWN, POUND);
		assertEquals(26, num("mode"));
	}

	@Test
	public void soundFollowsTheSoundSetting() throws Exception {
		toMainMenu();
		Player[] players = (Player[]) field(SoundPlayer.class, "players").get(get("sound"));
		assertEquals(Player.STARTED, players[0].getState());
		menu(3);
		press(DOWN, FIRE);
		// Turning sound off stops the music, leaving the player prefetched.
		assertEquals(Player.PREFETCHED, players[0].getState());
		((SoundPlayer) get("sound")).play(0, false);
		assertEquals(Player.PREFETCHED, players[0].getState());
	}

	@Test
	public void exitEndsTheGameAndFreesItsResources() throws Exception {
		toMainMenu();
		menu(6);
		waitGone();
		// After exit, the text, the sound and the images are released.
		assertNull(canvas.text);
		assertNull(get("sound"));
		assertNull(((Sprite[]) get("images"))[10]);
	}
}
