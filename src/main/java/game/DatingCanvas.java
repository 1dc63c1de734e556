/*
 * Runs a dating game on a 128 by 160 screen. A thread started in the constructor calls repaint and
 * serviceRepaints in a loop, and paint picks a handler and a draw method by mode, pacing each
 * frame to at least 40 ms. Key events only mark keyArray slots, 1 on press and -1 on release; the
 * handlers read those marks and clear them so each press acts once. Player stats, energy, cash,
 * the half-hour clock and twelve character cards are shared fields that actions, dates, gifts and
 * dialog change, and clampStats keeps their ranges and rebuilds the per-card scores that pick
 * dialog lines. Mode 1 must load the images and sound slots before other modes draw, and saveGame
 * and loadSave keep the state in one 150-byte record.
 */
package game;

import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Mode is the screen state; run repaints until mode becomes 6, then frees resources and destroys
 * the midlet.
 */
class DatingCanvas extends GameCanvas implements Runnable {
	// indices into keyArray
	static final byte KEY_DOWN = 3;
	static final byte KEY_LEFT = 4;
	static final byte KEY_NUM0 = 6;
	static final byte KEY_NUM1 = 7;
	static final byte KEY_NUM2 = 8;
	static final byte KEY_NUM3 = 9;
	static final byte KEY_NUM4 = 10;
	static final byte KEY_NUM5 = 11;
	static final byte KEY_NUM6 = 12;
	static final byte KEY_NUM7 = 13;
	static final byte KEY_NUM8 = 14;
	static final byte KEY_NUM9 = 15;
	static final byte KEY_FIRE = 18;
	static final byte KEY_POUND = 17;
	static final byte KEY_RIGHT = 5;
	static final byte KEY_SOFT_LEFT = 0;
	static final byte KEY_SOFT_RIGHT = 1;
	static final byte KEY_STAR = 16;
	static final byte KEY_UP = 2;
	public static final boolean SOUND_OFF = false;
	public static final boolean SOUND_ON = true;

	// number of entries per location menu, the last entry being "back"
	private static final byte[] groupSizes = { 8, 4, 3, 3, 3, 3, 3, 4, 4 };

	/**
	 * Indices 0..17 name sex-0 cards and 18..35 sex-1 cards: card name indices are rolled as
	 * 0..17, and drawCharacterCard adds 18 for sex 1.
	 */
	private static final String[] NAMES = { " \u5b89\u59ae\u7d22\u83f2\u5a05 ", " \u51ef\u745f\u7433 ",
			" \u666e\u91cc\u897f\u62c9 ", " \u65af\u6c40\u5a1c", " \u5b89\u5409\u8389\u5a1c ", " \u52b3\u62c9 ",
			" \u51ef\u7433\u5a1c", " \u52a0\u5e03\u91cc\u57c3\u5c14 ", " \u739b\u4e3d\u4e9a ", " \u59ae\u5a1c ",
			" \u53f2\u9edb\u62c9 ", " \u5854\u8482\u963f\u5a1c ", " \u6851\u8fea ", " \u57c3\u6d1b\u8482",
			" \u7f57\u6bd4 ", " \u745e\u742a\u513f ", " \u9732\u5a1c ", " \u739b\u8482\u5c14\u8fbe ", " \u9ea6\u53ef ",
			" \u4f5b\u70c8\u5fb7 ", " \u73cd ", " \u67e5\u5a01\u5c14 ", " \u9ea6\u514b\u5c14", " \u5a01\u5ec9 ",
			" \u5b89\u4e1c ", " \u4f50\u5b89\u5c3c", " \u5927\u536b ", " \u6731\u5229\u5b89 ", " \u6d77\u6069",
			" \u7f57\u4f2f\u6258", " \u6258\u7c73 ", " \u4fdd\u7f57 ", " \u53f2\u8482\u82ac", " \u67e5\u5c14\u65af ",
			" \u7ef4\u68ee\u4f50", " \u7231\u4f26 " };

	/**
	 * Counts paint calls; drawActionScreen hides its blinking line on every tenth one.
	 */
	public int paintCount;
	/**
	 * 1, 2 or 3 picks the prompt that mode 27 shows and what handleMessageResponses does on its
	 * keys; 0 means no prompt.
	 */
	public byte smsPromptType;
	/**
	 * Step of +1 or -1 added to cursorOffset each frame to bob the highlighted menu row up and
	 * down.
	 */
	private byte cursorDir;
	/**
	 * Strength and the five stats below stay in 0..10000 after clampStats; bars and the change
	 * popup show them divided by 100.
	 */
	private short strength;
	private short beauty;
	private short culture;
	private short humour;
	private short training;
	private short charm;
	// per card: 0 sex, 1 head, 2 hair, 3 eyes, 4 name, 5 interest bits, 6 liked gift, 7 affection, 8 clothes
	private byte[][] cards;
	/**
	 * One score per card, rebuilt by updateScores; chooseLine compares it with 1500, 3500, 5000
	 * and 7500 to pick a line.
	 */
	private int[] score;
	/**
	 * Bumped by run after each frame; blink timing such as frameCount % 10 / 5 reads it.
	 */
	int frameCount;
	/**
	 * Card 0..11 that dialog, gifts, dates, the profile page and the affection clamp act on.
	 */
	private byte selectedCard;
	/**
	 * Sound slot in play. Loading passes 0..5 as the last argument for main.mid, dialog.mid,
	 * romance.mid, triste.mid, buzzer.wav and fx.wav, and play, stop and setVolume take the same
	 * numbers.
	 */
	private byte musicTrack;
	/**
	 * Text id of the current line. Besides being drawn, 200 sends handleDialog to the date map and
	 * 201 to the ending screen.
	 */
	private short dialogTextId;
	/**
	 * Shared by every screen and reset on most mode changes: a menu row, a location entry, a
	 * letter cell, a loading step or an ending stage, depending on mode.
	 */
	private byte cursor;
	/**
	 * Days since the start; drawClock adds one when time reaches 48, and paint ends the game once
	 * it reaches 31.
	 */
	private byte day;
	/**
	 * 0 shows the text page of the card chooser, 1 the card browser; applyAction sets 0 on action
	 * 50.
	 */
	byte datePage;
	/**
	 * Physique, intelligence and dynamism are 0..10 from the attribute screen; they scale the stat
	 * changes of most actions and of every date.
	 */
	private byte physique;
	private byte intelligence;
	private byte dynamism;
	/**
	 * 0 is the map and 1..8 a building; location * 10 + cursor is the action code.
	 */
	private byte location;
	/**
	 * 36 sprite slots filled during mode 1; a slot stays null until its loading step has run.
	 */
	public Sprite[] images;
	/**
	 * 0 is the pause list, 1 the stats page, 2 the card profiles.
	 */
	private byte pauseMenuPage;
	/**
	 * Row 0..4 of the pause list: stats page, cards page, resume, sound toggle, save and quit.
	 */
	private byte pauseCursor;
	/**
	 * Stock of gift types 0..3; handleShop adds to it and gift mode spends it.
	 */
	private byte[] giftCounts = { 0, 0, 0, 0 };
	/**
	 * Per key slot: 1 pressed, -1 released, 0 consumed by a handler. Most handlers act only on 1,
	 * so a released key does nothing.
	 */
	private byte[] keyArray = new byte[19];
	/**
	 * Set by run just before each repaint; paint sleeps until 40 ms have passed since it.
	 */
	private long frameStart;
	/**
	 * Main menu page 0..3: the list, options, help, and the page also shown after an ending.
	 */
	private byte menuPage;
	/**
	 * Screen state read by paint: 0 and 1 load, 2 main menu, 3 map and buildings, 4 talk, 5
	 * ending, 6 quit, 7 attributes, 8 shop, 9 gifts, 10 date map, 11 card choice, 12 language, 13
	 * tutorial, 14 intro, 20 sound question, 25 name entry, 26 avatar, 27 message prompt.
	 */
	private byte mode;
	/**
	 * 0..16300 after clampStats, so the save's high byte, cash / 128, stays at most 127.
	 */
	private short cash;
	/**
	 * Null until loading step 2 of mode 1 creates it; freeResources closes it.
	 */
	private SoundPlayer sound = null;
	/**
	 * False makes the menu, action and intro handlers restart slot 0 on their next frame when
	 * sound is on.
	 */
	private boolean musicPlaying;
	/**
	 * Capital letters only, at most 10, since saveGame stores each char minus 65 in ten bytes.
	 */
	String playerName;
	/**
	 * Set while paint runs; a paint that starts during another returns at once.
	 */
	private boolean painting;
	private Random random;
	/**
	 * Frames a popup stays; drawResultPopup counts it down only while popupActive is false and
	 * clears popupType at 0. The main menu uses 30 as a notice after a failed load and counts it
	 * down every frame.
	 */
	private byte popupTimer;
	/**
	 * Wall-clock time of the last half-hour tick in handleActionScreen.
	 */
	private long lastTimeTick;
	/**
	 * Popup drawn by drawResultPopup: 1 pause menu, 2 outside opening hours, 3 location info, 4
	 * short of cash, 8 stat changes, 16 too late or no energy.
	 */
	private byte popupType;
	/**
	 * 0 until the greeting is chosen, then counts talk choices; from the eighth choice on the line
	 * is forced to 142.
	 */
	private byte dialogStep;
	/**
	 * Bob offset of the highlighted row, swinging between -3 and 3; the intro reuses it as the
	 * height of its black bars.
	 */
	private int cursorOffset;
	/**
	 * 0..40 after clampStats; with 0 only a few actions may run.
	 */
	private byte energy;
	/**
	 * Half hours since midnight, so 18 is 9:00; drawClock wraps it at 48.
	 */
	private short time;
	/**
	 * Page of the intro or tutorial; storyTimer counts frames within it.
	 */
	private short storyPage;
	/**
	 * Advanced once per frame by handleTimeAdvance; each tutorial step lasts 80 of its frames.
	 */
	private int storyTimer;
	/**
	 * Cleared from the sound question, options page or pause menu; saved as volume byte 0.
	 */
	public boolean soundOn;
	/**
	 * 0..100 in steps of 10 from the options page; saveGame keeps volume / 10.
	 */
	private int volume;
	/**
	 * Avatar frame indices for the player's sprites; clothes, head and eyes are 0..2 and hair 0..4
	 * when rolled by randomInt.
	 */
	int clothesId;
	/**
	 * Points still to spread over physique, intelligence and dynamism; the three attributes plus
	 * this always total 20 on the attribute screen.
	 */
	private byte freeAttributePoints;
	int eyeId;
	/**
	 * 0 draws the girl_ sprite set in slots 2..5 and 1 the boy_ set in slots 6..9; the avatar
	 * screen sets it from its cursor.
	 */
	int sex;
	int hairId;
	int headId;
	GameMidlet midlet;
	/**
	 * Created by setLanguage; every draw method that shows text needs it set.
	 */
	TextRenderer text = null;
	/**
	 * While true, handleActionScreen only drives the popup and no action runs.
	 */
	private boolean popupActive;
	/**
	 * Snapshots taken before an action or date so drawStatChanges can compare old and new values.
	 */
	private short prevAffection;
	private short prevBeauty;
	private short prevCharm;
	private short prevHumour;
	private short prevCulture;
	private short prevCash;
	private short prevTraining;
	private short prevEnergy;
	private short prevStrength;
	/**
	 * Set after a sent message on prompt 3; lets the avatar screen reroll looks instead of opening
	 * the prompt again.
	 */
	private boolean extraAvatars;

	/**
	 * Sets the starting values, turns on full screen and loads any save through initGame, and only
	 * then starts the thread, so the first frame sees a set-up state.
	 */
	public DatingCanvas(GameMidlet midlet) {
		// GameCanvas(false) keeps key events flowing to keyPressed and keyReleased, which feed
		// keyArray.
		super(false);
		playerName = "";
		soundOn = true;
		musicPlaying = false;
		volume = 40;
		musicTrack = 0;
		frameStart = 0L;
		storyPage = 0;
		storyTimer = 0;
		lastTimeTick = 0L;
		painting = false;
		random = null;
		popupActive = false;
		popupType = 0;
		popupTimer = 0;
		pauseMenuPage = 0;
		pauseCursor = 0;
		cursorOffset = 0;
		cursorDir = 1;
		dialogStep = 0;
		dialogTextId = 0;
		selectedCard = 0;
		mode = 0;
		menuPage = 0;
		location = 0;
		cursor = 0;
		physique = 0;
		intelligence = 0;
		dynamism = 0;
		// Twenty points to spread on the attribute screen.
		freeAttributePoints = 20;
		strength = 0;
		beauty = 0;
		culture = 0;
		humour = 0;
		charm = 0;
		training = 0;
		prevStrength = 0;
		prevBeauty = 0;
		prevHumour = 0;
		prevCulture = 0;
		prevTraining = 0;
		prevCharm = 0;
		prevEnergy = 0;
		prevCash = 0;
		prevAffection = 0;
		energy = 0;
		cash = 0;
		cards = null;
		score = null;
		time = 0;
		day = 0;
		extraAvatars = false;

		this.setFullScreenMode(true);
		this.midlet = midlet;
		initGame();
		(new Thread(this)).start();
	}

	/**
	 * Magnitude of i; randomInt folds random ints with it and the menus use it to turn the bobbing
	 * offset around.
	 */
	public int absValue(int i) {
		if (i < 0)
			return -i;
		else
			return i;
	}

	/**
	 * Decides whether the entry at location and cursor may run, sets the popup and sound, and
	 * returns true when the caller should apply the action. Checks run in order, so the last
	 * failing one sets popupType: with too little cash at time 46, action 20 ends with 16, not 4.
	 * On refusal it plays slot 4 and returns false.
	 */
	private boolean checkAction() {
		// Action code: location 2 with cursor 1 gives 21. The largest, 87, fits a byte.
		byte action = (byte) (location * 10 + cursor);
		popupType = 0;
		// Back entry: location 6 has three entries, so cursor 2 (code 62) returns to the map. The
		// caller then rebuilds the code as 0, which applyAction ignores.
		if (action == (byte) (location * 10 + groupSizes[location] - 1)) {
			cursor = 0;
			location = 0;
			return true;
		}

		// Keeps the popup up until a key is pressed.
		popupActive = true;
		if (!hasEnoughCash(action)) {
			popupType = 4;
		}
		if (!isInTimeWindow(action)) {
			popupType = 2;
		}

		// Time 46 is 23:00; from then on only action 10 is allowed.
		if (time >= 46 && action != 10) {
			popupType = 16;
		}
		// With no energy only actions 10, 11, 81 and 40 may run; applyAction gives each of them an
		// energy gain for any attributes in 0..10.
		if (energy <= 0 && action != 10 && action != 11 && action != 81 && action != 40) {
			popupType = 16;
		}

		if (popupType == 0) {
			// 50 and 61 open other screens, so they skip the stat popup and its sound.
			if (action != 50 && action != 61) {
				popupType = 8;
				popupTimer = 1;
				// Success sound: stops the music, plays slot 5 slightly quieter, and clears
				// musicPlaying so the action screen restarts slot 0 once the popup closes.
				sound.stop(musicTrack);
				sound.setVolume(5, volume - 8);
				sound.play(5, true);
				musicPlaying = false;
				return true;
			}
			popupActive = false;
			return true;
		}

		// Refusal: the same steps with slot 4 and no action.
		sound.stop(musicTrack);
		sound.setVolume(4, volume - 4);
		sound.play(4, true);
		musicPlaying = false;
		popupTimer = 1;
		return false;
	}

	/**
	 * Rerolls the first clash found among the six cards starting at firstCard. A clash is the same
	 * head, hair and eyes, or the same name index. It returns false after each reroll; callers loop
	 * until it returns true. A preset card may be the one rerolled.
	 */
	private boolean dedupeRows(int firstCard) {
		byte head, hair, eyes, name;
		for (int i = firstCard; i < firstCard + 6;) {
			head = cards[i][1];
			hair = cards[i][2];
			eyes = cards[i][3];
			name = cards[i][4];
			for (int j = firstCard; j < firstCard + 6;) {
				if (j != i) {
					if (head == cards[j][1] && hair == cards[j][2]
							&& eyes == cards[j][3]) {
						// Only card j changes; returning at once makes the caller start a fresh
						// scan.
						cards[j][1] = (byte) randomInt(3);
						cards[j][2] = (byte) randomInt(5);
						cards[j][3] = (byte) randomInt(3);
						return false;
					}
					// Reached only when the looks differ, so a pair clashing on both is fixed one
					// field per call.
					if (name == cards[j][4]) {
						cards[j][4] = (byte) randomInt(18);
						return false;
					}
				}
				j++;
			}
			i++;
		}
		return true;
	}

	/**
	 * Clamps the six stats to 0..10000, energy to 0..40, cash to 0..16300 and the selected card's
	 * affection, then rebuilds all scores so chooseLine sees the new values.
	 */
	private void clampStats() {
		if (strength < 0)
			strength = 0;
		if (beauty < 0)
			beauty = 0;
		if (culture < 0)
			culture = 0;
		if (humour < 0)
			humour = 0;
		if (charm < 0)
			charm = 0;
		if (training < 0)
			training = 0;
		if (energy < 0)
			energy = 0;
		if (cash < 0)
			cash = 0;

		if (strength > 10000)
			strength = 10000;
		if (beauty > 10000)
			beauty = 10000;
		if (culture > 10000)
			culture = 10000;
		if (humour > 10000)
			humour = 10000;
		if (charm > 10000)
			charm = 10000;
		if (training > 10000)
			training = 10000;
		// 16300 / 128 is 127, so the high byte written by saveGame still fits a signed byte.
		if (cash > 16300)
			cash = 16300;
		if (energy > 40)
			energy = 40;
		// Affection is a byte: 120 plus 10 wraps to -126. Such values become 125, which
		// updateScores then lowers to 110.
		if (cards[selectedCard][7] > 125 || cards[selectedCard][7] < 0) {
			cards[selectedCard][7] = 125;
		}
		updateScores();
	}

	/**
	 * Builds a fresh set of 12 cards: rows 0..5 are sex 0 and rows 6..11 are sex 1. It must run
	 * after the attributes are chosen, because chooseInterests reads them for the last card of
	 * each row.
	 */
	private void initNewGame() {
		// 0 fixes the look and name of card 0, and 1..3 one of three looks for card 6.
		byte presetMode = (byte) randomInt(4);
		cards = new byte[12][9];

		for (byte r = 0; r < 12;) {
			cards[r][0] = (byte) (r / 6);
			cards[r][1] = (byte) randomInt(3); // visage
			cards[r][2] = (byte) randomInt(5); // cheveux
			cards[r][3] = (byte) randomInt(3); // yeux
			cards[r][4] = (byte) randomInt(18); // nom
			// Clothes frame 0..2, drawn from images[2] or images[6].
			cards[r][8] = (byte) randomInt(3);
			// Must follow the attribute choice; chooseInterests reads the attributes for cards 5
			// and 11.
			cards[r][5] = chooseInterests(r); // intérêt
			cards[r][6] = (byte) randomInt(4); // playerLikes
			cards[r][7] = 0; // amorous score
			r++;
		}

		if (presetMode == 0) {
			cards[0][1] = 2;
			cards[0][2] = 2;
			cards[0][3] = 0;
			cards[0][4] = 0;
			cards[0][8] = 0;
		}

		if (presetMode == 1) {
			cards[6][1] = 0;
			cards[6][2] = 2;
			cards[6][3] = 1;
			cards[6][4] = 2;
			cards[6][8] = 0;
		}

		if (presetMode == 2) {
			cards[6][1] = 2;
			cards[6][2] = 4;
			cards[6][3] = 0;
			cards[6][4] = 1;
			cards[6][8] = 2;
		}

		// Hair 5 is outside randomInt(5), so only a preset sets it; drawCharacterCard draws no
		// hair sprite for it on sex-1 cards.
		if (presetMode == 3) {
			cards[6][1] = 2;
			cards[6][2] = 5;
			cards[6][3] = 1;
			cards[6][4] = 0;
			cards[6][8] = 1;
		}

		// Each call fixes at most one clash, so loop until a pass finds none; each sex is checked
		// on its own six rows.
		while (!dedupeRows(0))
			;
		while (!dedupeRows(6))
			;

		// Scores stay 0 until clampStats or loadSave runs updateScores. New games start with 50
		// cash and 20 energy.
		score = new int[12];
		cash = 50;
		energy = 20;
	}

	/**
	 * Score per card: each stat pair is weighted by 10 plus one interest bit (4, 2 or 1) and
	 * divided by 70, and affection adds 20 per point. Example: bits 5, pair sums 2000, 1400 and
	 * 700 and affection 30 give 400 + 200 + 110 + 600 = 1310.
	 */
	private void updateScores() {
		for (byte r = 0; r < 12;) {
			score[r] = (10 + (cards[r][5] & 4)) * (strength + beauty) / 70;
			score[r] += (10 + (cards[r][5] & 2)) * (culture + humour) / 70;
			score[r] += (10 + (cards[r][5] & 1)) * (charm + training) / 70;
			// Caps every card's affection at 110, so it adds at most 2200.
			if (cards[r][7] > 110) {
				cards[r][7] = 110;
			}

			score[r] += cards[r][7] * 20;

			r++;
		}
	}

	// interest bits of a card; the last card of each row follows the player's attributes
	private byte chooseInterests(byte cardIndex) {
		byte interest;
		// Only cards 5 and 11 follow the attributes; the rest get any value 0..7.
		if (cardIndex % 6 != 5)
			interest = (byte) randomInt(8);
		else {
			// The result is always two of the three bits: 3, 5 or 6. The dropped bit follows the
			// lowest attribute, checked in the order physique, intelligence, then dynamism. Example:
			// 8, 6, 6 gives 5.
			byte first = physique > intelligence ? (byte) 0 : (byte) (physique > dynamism ? 0 : 3);
			byte second = first != 0 ? first
					: intelligence > physique ? (byte) 0 : (byte) (intelligence > dynamism ? 0 : 5);
			interest = second != 0 ? second : 6;
		}
		return interest;
	}

	/**
	 * Removes the whole store; errors such as a missing store are ignored. Runs when the ending
	 * screens close.
	 */
	private void deleteSaveRecord() {
		try {
			RecordStore.deleteRecordStore("DatingValRecord");
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the arrow on the highlighted entry of the current location. arrows row location - 1
	 * holds x, y and frame per cursor. Rows with fewer entries are padded with zeros. An open
	 * entry alternates frame and frame + 8 every five frames.
	 */
	private void drawSelection(Graphics g) {
		short arrows[][][] = {

		{ { 63, 44, 6 }, { 22, 95, 0 }, { 40, 125, 7 }, { 98, 133, 6 } },
				{ { 96, 88, 2 }, { 50, 126, 4 }, { 64, 29, 3 }, { 0, 0, 0 } },
				{ { 96, 15, 7 }, { 38, 85, 7 }, { 63, 130, 2 }, { 0, 0, 0 } },
				{ { 33, 85, 7 }, { 104, 54, 2 }, { 70, 138, 6 }, { 0, 0, 0 } },
				{ { 79, 101, 0 }, { 6, 78, 3 }, { 76, 134, 6 }, { 0, 0, 0 } },
				{ { 89, 65, 2 }, { 39, 15, 5 }, { 96, 138, 6 }, { 0, 0, 0 } },
				{ { 104, 26, 1 }, { 33, 26, 1 }, { 68, 26, 1 }, { 72, 136, 7 } },
				{ { 28, 115, 0 }, { 15, 85, 4 }, { 37, 51, 3 }, { 62, 135, 6 } }, };
		// The map has no arrow; drawActionScreen highlights the building instead.
		if (location > 0) {
			// Blinks only when the action is open now. Example: frameCount 7 gives 7 % 10 / 5 = 1,
			// the frame plus 8.
			if (isInTimeWindow((byte) (location * 10 + cursor))) {
				images[19].drawFrame(g, arrows[location - 1][cursor][0],
						arrows[location - 1][cursor][1],
						arrows[location - 1][cursor][2] + 8 * (frameCount % 10 / 5));
			} else {
				images[19].drawFrame(g, arrows[location - 1][cursor][0],
						arrows[location - 1][cursor][1], arrows[location - 1][cursor][2]);
			}
		}
	}

	/**
	 * Boxed text panel whose box starts 70 left of x and 12 below y. The three variants differ
	 * only in box width and text offset.
	 */
	private void drawPanel(Graphics g, int x, int y, int width, int height,
			int textId) {

		// Clip first so the box and text stay inside the panel.
		g.setClip(x - 70, y + 12, width + 30, height);
		g.setColor(0xffffff);
		g.fillRect(x - 70, y + 12, width + 30, height);
		g.setColor(0);
		g.drawRect(x - 70, y + 12, width + 30, height);

		text.drawText(g, x - 70, y + 12, textId);
	}

	private void drawPanelWide(Graphics g, int x, int y, int width, int height,
			int textId) {

		g.setClip(x - 70, y + 12, width + 35, height);
		g.setColor(0xffffff);
		g.fillRect(x - 70, y + 12, width + 35, height);
		g.setColor(0);
		g.drawRect(x - 70, y + 12, width + 35, height);

		// Text sits 5 right and 28 lower than in drawPanel.
		text.drawText(g, x - 65, y + 40, textId);
	}

	private void drawPanelLeft(Graphics g, int x, int y, int width, int height,
			int textId) {

		g.setClip(x - 70, y + 12, width + 30, height);
		g.setColor(0xffffff);
		g.fillRect(x - 70, y + 12, width + 30, height);
		g.setColor(0);
		g.drawRect(x - 70, y + 12, width + 30, height);

		// Text starts 40 left of drawPanel's, at x - 110.
		text.drawText(g, x - 110, y + 40, textId);
	}

	/**
	 * Shop screen: the highlighted gift uses frame k and the others k + 8; the numbers are prices
	 * and the player's cash.
	 */
	private void drawShopScreen(Graphics g) {
		images[16].draw(g, 0, 0);

		drawBar(g, 20, 49, 92, 45, 0xffffff, 100);

		for (byte k = 0; k < 4;) {
			if (cursor == k) {
				images[22].drawFrame(g, 23 + k * 16, 55, k);
			} else {
				images[22].drawFrame(g, 23 + k * 16, 55, 8 + k);
			}
			k++;
		}
		// Prices must match the costs in handleShop: 10, 15, 25 and 5.
		text.drawString(g, -40, 103, "10");
		text.drawString(g, -24, 103, "15");
		text.drawString(g, -8, 103, "25");
		text.drawString(g, 8, 103, "5");
		text.drawText(g, 28, 85, 207);
		text.drawString(g, 30, 103, "" + cash);
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(text.texts[5], 110, 157, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * Pause page 2: the selected card with its hearts; handleActionScreen moves selectedCard.
	 */
	void drawProfileScreen(Graphics g) {
		g.setClip(0, 0, 128, 160);
		images[35].drawAnchored(g, 7, 21, Graphics.TOP | Graphics.LEFT);

		drawCharacterCard(g, 40, 34, selectedCard);

		images[19].drawFrame(g, 7, 73, 0);
		images[19].drawFrame(g, 102, 73, 3);

		// One heart per 20 affection, at most five: 110 shows five, 45 shows two.
		int hearts = cards[selectedCard][7] / 20;
		if (hearts > 5) {
			hearts = 5;
		}
		for (byte k = 0; k < 5;) {
			if (k < hearts) {
				images[25].drawFrame(g, 35 + k * 21, 35, 0);
			} else {
				images[25].drawFrame(g, 35 + k * 21, 35, 1);
			}
			k++;
		}

	}

	/**
	 * Turns the day count into a date shown from day 15 of month text 204: day 0 is 15, day 16 is
	 * 31, and day 17 becomes 1 of month text 205.
	 */
	private void drawDate(Graphics g, int x, int y) {
		int firstDay = 15;
		int dateMonth = 1;
		byte date;
		if (day <= 31 - firstDay) {
			date = (byte) (firstDay + day);
		} else {
			date = (byte) (day - 31 + firstDay);
			dateMonth = 2;

		}
		g.setClip(0, 0, 128, 20);
		g.setColor(0xffffff);
		g.fillRect(x + 61, y, 36, 9);
		g.setColor(0);
		g.drawRect(x + 61, y, 36, 9);
		text.drawString(g, x + 18, y + 27, "" + date + "\u65e5");
		if (dateMonth == 1) {
			text.drawText(g, x + 1, y + 27, 204);
			// On the 20th, 25th and 30th of the first month it switches to the message prompt with
			// type 2. This runs while drawing, so the prompt shows on the next paint.
			if (date > 15 && date % 5 == 0) {
				popupActive = false;
				mode = 27;
				smsPromptType = 2;
			}
		}
		if (dateMonth == 2) {
			text.drawText(g, x + 1, y + 27, 205);
			if ((dateMonth + 1) % 5 == 0) {
				popupActive = false;
				mode = 27;
				smsPromptType = 2;
			}
		}
	}

	private void drawDateMapScreen(Graphics g) {
		int textBase = 38;
		byte buildings[][] = { { -4, -9 }, { 33, -8 }, { 74, 8 }, { -5, 22 },
				{ 39, 32 }, { 5, 61 }, { 37, 92 }, { 76, 63 } };
		// handleDialog sets 200 when entering this mode and the first confirm in handleDateMap
		// clears it, so the bubble shows before the map.
		if (dialogTextId == 200) {
			images[21].draw(g, 0, 0);
			g.setColor(0xffffff);
			g.fillRect(5, 10, 166, 37);
			g.setColor(0);
			g.drawLine(5, 10, 171, 10);
			g.drawLine(5, 10, 5, 47);
			g.drawLine(171, 10, 171, 47);
			g.drawLine(5, 47, 123, 47);
			g.drawLine(171, 47, 128, 47);
			g.setColor(16777215);
			g.drawLine(123, 47, 100, 70);
			g.drawLine(124, 47, 100, 70);
			g.drawLine(125, 47, 100, 70);
			g.drawLine(126, 47, 100, 70);
			g.drawLine(127, 47, 100, 70);
			g.drawLine(128, 47, 100, 70);
			g.setColor(0);
			g.drawLine(123, 47, 100, 70);
			g.drawLine(128, 47, 100, 70);
			g.setClip(0, 0, 128, 160);
			g.setColor(0);
			g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);

			drawCharacterCard(g, 7, 34, selectedCard);

			text.drawText(g, 10, 43, dialogTextId);

			return;
		}

		images[10].draw(g, 0, 0);
		// Building frame equals the cursor, 1..7 without 4 as handleDateMap allows.
		images[20].drawFrame(g, buildings[cursor][0], buildings[cursor][1], cursor);

		int labelWidth = text.texts[textBase + cursor].length() * 5 + 2;
		if (cursor == 1 || cursor == 7) {
			labelWidth -= 2;
		}
		g.setClip(0, 0, 128, 160);

		g.setColor(0);
		g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(text.texts[3], 113, 157, Graphics.HCENTER | Graphics.BOTTOM);
		drawDate(g, 30, 0);
		drawClock(g, 1, 0);

	}

	/**
	 * Talk and gift screen: the reply bubble, four icons, and either gift stock or the label of
	 * the highlighted choice.
	 */
	private void drawDialogScreen(Graphics g, boolean giftMode) {
		images[21].draw(g, 0, 0);

		g.setColor(0xffffff);
		g.fillRect(3, 6, 120, 23);
		g.setColor(0);
		g.drawLine(3, 6, 123, 6);
		g.drawLine(3, 6, 3, 29);
		g.drawLine(123, 6, 123, 29);
		g.drawLine(4, 29, 89, 29);
		g.drawLine(123, 29, 92, 29);
		g.setColor(0xffffff);
		g.drawLine(89, 29, 72, 43);
		g.drawLine(90, 29, 72, 43);
		g.drawLine(91, 29, 72, 43);
		g.drawLine(92, 29, 72, 43);
		g.drawLine(93, 29, 72, 43);
		g.drawLine(94, 29, 72, 43);
		g.setColor(0);
		g.drawLine(89, 29, 72, 43);
		g.drawLine(94, 29, 72, 43);

		g.setClip(0, 0, 128, 160);

		g.setColor(0);
		g.drawString(text.texts[2], 20, 157, Graphics.HCENTER | Graphics.BOTTOM);

		g.drawString(text.texts[5], 108, 157, Graphics.HCENTER | Graphics.BOTTOM);

		// Gift icons use frames 0..3 when lit and 8..11 otherwise; their counts come from
		// giftCounts.
		if (giftMode) {
			drawBar(g, 42, 45, 80, 11, 0xffffff, 100);
			for (byte k = 0; k < 4;) {
				text.drawString(g, -5 + k * 16, 71, "" + giftCounts[k]);
				k++;
			}
			for (byte k = 0; k < 4;) {
				if (cursor == k) {
					images[22].drawFrame(g, 57 + k * 16, 61, k);
				} else {
					images[22].drawFrame(g, 57 + k * 16, 61, 8 + k);
				}
				k++;
			}
		} else {
			// Choice icons use frames 4..7 when lit and 12..15 otherwise.
			for (byte k = 0; k < 4;) {
				if (cursor == k) {
					images[22].drawFrame(g, 57 + k * 16, 61, 4 + k);
				} else {
					images[22].drawFrame(g, 57 + k * 16, 61, 12 + k);
				}
				drawPanelLeft(g, 129, 66,
						text.texts[118 + cursor].length() * 5
								+ 4, 12,
						118 + cursor);
				k++;
			}
		}

		drawCharacterCard(g, 7, 34, selectedCard);

		text.drawText(g, -7, 33, dialogTextId);

		// Lines are two rows, id and id + 1, except 200 and 201, which have one.
		if (dialogTextId != 200 && dialogTextId != 201)

			text.drawText(g, -7, 44, dialogTextId + 1);
	}

	/**
	 * cursor is the stage: 0 the last reply, 1 the closing screen with slot 2 music, 10 the screen
	 * for running out of days with slot 3. handleResultScreen leaves at 2 or 11.
	 */
	private void drawEndingScreen(Graphics g) {
		if (cursor == 0) {
			images[21].draw(g, 0, 0);
			g.setColor(0xffffff);
			g.fillRect(5, 10, 166, 37);
			g.setColor(0);
			g.drawLine(5, 10, 171, 10);
			g.drawLine(5, 10, 5, 47);
			g.drawLine(171, 10, 171, 47);
			g.drawLine(5, 47, 123, 47);
			g.drawLine(171, 47, 128, 47);
			g.setColor(16777215);
			g.drawLine(123, 47, 100, 70);
			g.drawLine(124, 47, 100, 70);
			g.drawLine(125, 47, 100, 70);
			g.drawLine(126, 47, 100, 70);
			g.drawLine(127, 47, 100, 70);
			g.drawLine(128, 47, 100, 70);
			g.setColor(0);
			g.drawLine(123, 47, 100, 70);
			g.drawLine(128, 47, 100, 70);

			drawCharacterCard(g, 7, 34, selectedCard);

			text.drawText(g, 10, 43, dialogTextId);
		}

		if (cursor == 1) {
			images[24].draw(g, 0, 0);
			drawBar(g, 20, 20, 140, 160, 0xffffff, 100);
			text.drawTextAligned(g, 0, 25, 202, 2);
			text.drawTextAligned(g, 0, 37, 203, 2);
			text.drawTextAligned(g, 0, 170, 215, 2);

			drawCharacterCard(g, 22, 31, selectedCard);
			// musicPlaying keeps this from restarting the track every frame.
			if (soundOn && !musicPlaying) {
				musicPlaying = true;
				sound.stop(musicTrack);
				sound.setVolume(2, volume);
				sound.play(2, true);
			}
		}

		if (cursor == 10) {
			images[24].draw(g, 0, 0);
			drawBar(g, 20, 20, 140, 150, 0xffffff, 100);
			text.drawTextAligned(g, 0, 69, 211, 2);
			text.drawTextAligned(g, 0, 84, 212, 2);
			text.drawTextAligned(g, 0, 99, 213, 2);
			text.drawTextAligned(g, 0, 114, 214, 2);
			text.drawTextAligned(g, 0, 150, 215, 2);

			if (soundOn && !musicPlaying) {
				musicPlaying = true;
				sound.stop(musicTrack);
				sound.setVolume(3, volume);
				sound.play(3, true);
			}
		}

	}

	/**
	 * fullness is a percentage of width. Example: width 70 and fullness 50 fill 35 pixels. Stats /
	 * 100 and energy / 4 * 10 both give 0..100.
	 */
	private void drawBar(Graphics g, int x, int y, int width, int height, int color,
			int fullness) {
		// Clip is two pixels larger than the box so the outline is not cut off.
		g.setClip(x, 0 + y, width + 2, height + 2);
		g.setColor(color);
		g.fillRect(x, 0 + y, width * fullness / 100, height - 3);
		g.setColor(0);
		g.drawRect(x, 0 + y, width, height - 3);

	}

	/**
	 * Location 0 is the map; other locations draw images[10 + location] with their own overlay.
	 * labels holds the label text id per location and entry.
	 */
	private void drawActionScreen(Graphics g) {

		// Top-left offsets of each building's lit frame on the map.
		byte buildings[][] = { { -3, -10 }, { 33, -8 }, { 74, 8 }, { -5, 21 },
				{ 37, 31 }, { 5, 60 }, { 37, 91 }, { 76, 63 } };

		short labels[][] = { { 38 + 8, 39 + 8, 0 }, { 40 + 8, 41 + 8, 0 },
				{ 42 + 8, 43 + 8, 0 }, { 39 + 8, 46 + 8, 0 },
				{ 44 + 8, 45 + 8, 0 }, { 46 + 8, 47 + 8, 0 },
				{ 48 + 8, 49 + 8, 50 + 8 }, { 46 + 8, 39 + 8, 51 + 8 } };
		if (location == 0) {
			images[10].draw(g, 0, 0);
			images[20].drawFrame(g, buildings[cursor][0], buildings[cursor][1], cursor);
			drawPanel(g, 64, 160,
					text.texts[38 + cursor].length() * 5 + 4,
					12,
					38 + cursor);
		} else {
			// Building screens use background slots 11..18, with an overlay sprite at some
			// locations.
			images[10 + location].draw(g, 0, 0);
			if (location == 2) {
				images[29].draw(g, 19, 28);
			} else if (location == 3) {
				images[30].draw(g, 0, 0);
			} else if (location == 4) {
				images[31].draw(g, 16, 21);
			} else if (location == 6) {
				images[32].draw(g, 0, 0);
			} else if (location == 7) {
				images[33].draw(g, 83, 44);
			} else if (location == 8) {
				images[34].draw(g, 79, 37);
			}

			drawSelection(g);

			int labelWidth = 0;
			if (cursor == groupSizes[location] - 1) {
				labelWidth = text.texts[5].length() * 5 + 3;
			} else {
				if (location == 1 && cursor == 2) {
					labelWidth = text.texts[266].length() * 5
							+ 2;
				} else {
					labelWidth = text.texts[labels[location - 1][cursor]].length() * 5
							+ 2;
				}
			}

		}

		g.setClip(0, 0, 128, 160);
		g.setColor(0xff0000);
		g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
		// At location 1 the right soft key opens the pause menu, so it gets another label.
		if (location == 1) {
			g.drawString(text.texts[4], 113, 157, Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			g.drawString(text.texts[3], 113, 157, Graphics.HCENTER | Graphics.BOTTOM);
		}
		drawDate(g, 30, 0);
		drawClock(g, 1, 0);
		// Popups draw last so they cover the screen.
		drawResultPopup(g);

		// The line hides on every tenth paint, so it flickers.
		if (paintCount % 10 != 0) {

			g.setClip(0, 0, 128, 160);

			g.setColor(0xff0000);

			g.drawString("\u6309#\u952e\u8ba9\u4f60\u53d8\u6210\u5927\u6b3e\uff01", 64, 145,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * Pause popup; page 0 shows the avatar and five rows whose arrow sits at 96 + 9 * pauseCursor.
	 */
	private void drawPauseMenu(Graphics g) {

		g.setClip(0, 0, 128, 160);

		images[35].drawAnchored(g, 7, 21, Graphics.TOP | Graphics.LEFT);

		if (pauseMenuPage == 0) {
			// Centres the name at 5 pixels per letter.
			text.drawString(g, 10 - playerName.length() * 5 / 2, 26, playerName);
			if (sex == 0) {
				images[2].drawFrame(g, 41, 56, clothesId);
				images[3].drawFrame(g, 45, 32, headId);
				images[4].drawFrame(g, 47, 38, eyeId);
				images[5].drawFrame(g, 40, 21, hairId);
			} else {
				images[6].drawFrame(g, 37, 54, clothesId);
				images[7].drawFrame(g, 45, 31, headId);
				images[8].drawFrame(g, 48, 43, eyeId);
				// Hair frame 5 means no hair sprite on the boy set.
				if (hairId != 5) {
					images[9].drawFrame(g, 40, 27, hairId);
				}
			}

			g.setClip(0, 0, 128, 160);
			g.setColor(0);

			g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);

			text.drawText(g, -5, 108, 263);
			text.drawText(g, -5, 117, 264);
			text.drawText(g, -5, 126, 5);
			text.drawText(g, -5, 135, 217);
			text.drawText(g, -5, 144, 11);
			if (soundOn) {
				// The on or off word (text 0 or 1) goes right after label 217, 5 pixels per
				// letter.
				text.drawText(g, -20 + text.textLength(217) * 5, 135, 0);
			} else {
				text.drawText(g, -20 + text.textLength(217) * 5, 135, 1);
			}
			images[19].drawFrame(g, 30, 96 + 9 * pauseCursor, 3);

		} else if (pauseMenuPage == 1) {

			g.setColor(16777215);

			g.fillRect(2, 25, 122, 91);
			g.setColor(13119286);
			g.drawRect(2, 25, 122, 91);
			g.drawRect(3, 26, 120, 89);
			g.setColor(16697594);
			g.drawRect(3, 26, 121, 91);
			images[26].draw(g, 80, 105);

			for (byte k = 0; k < 7;) {
				text.drawText(g, -50, 9 * k + 55, 32 + k);
				k++;
			}

			text.drawText(g, -60, 108, 206);

			drawBar(g, 31, 31, 70, 5, 15009038, strength
					/ 100);
			drawBar(g, 31, 40, 70, 5, 15009038, beauty
					/ 100);
			drawBar(g, 31, 49, 70, 5, 15009038, culture
					/ 100);
			drawBar(g, 31, 58, 70, 5, 15009038, humour
					/ 100);
			drawBar(g, 31, 67, 70, 5, 15009038, training
					/ 100);
			drawBar(g, 31, 76, 70, 5, 15009038, charm
					/ 100);
			// Energy 0..40 maps to 0..100 by / 4 * 10; division comes first, so 37 shows 90.
			drawBar(g, 31, 85, 70, 5, 15009038, energy / 4 * 10);
			text.drawText(g, 22, 120, 207);

			text.drawString(g, 43, 129, "" + cash);

			for (byte k = 0; k < 4; k++) {
				images[22].drawFrame(g, 11 + k * 16, 95, k);
			}
			text.drawString(g, -52, 134, "" + giftCounts[0]);
			text.drawString(g, -36, 134, "" + giftCounts[1]);
			text.drawString(g, -20, 134, "" + giftCounts[2]);
			text.drawString(g, -4, 134, "" + giftCounts[3]);

		} else if (pauseMenuPage == 2) {

			drawProfileScreen(g);

		}
	}

	/**
	 * Info popup for the map's building or the entry under the cursor. Descriptions whose first
	 * two ids differ by 2 take two rows, id and id + 1; others are one id drawn with alignment 3.
	 * Example: location 2 at cursor 0 draws 94 and 95.
	 */
	private void drawLocationInfo(Graphics g) {

		int textBase = 60;
		short descriptions[][] = { { 92, 93, 77 }, { 94, 96, 77 },
				{ 98, 100, 77 }, { 93, 67, 77 }, { 102, 104, 77 },
				{ 106, 107, 77 }, { 108, 110, 112 }, { 114, 115, 116 } };
		if (location == 0) {
			drawBar(g, 10, 39, 108, 40, 0xffffff, 100);
			text.drawTextAligned(g, 0, 74, textBase + cursor * 2, 2);
			text.drawTextAligned(g, 0, 84, textBase + cursor * 2 + 1, 2);
		} else {
			int idGap = descriptions[location - 1][1] - descriptions[location - 1][0];
			drawBar(g, 10, 39, 108, 65, 0xffffff, 100);
			if (idGap == 2) {
				if (cursor == groupSizes[location] - 1) {
					text.drawTextAligned(g, 0, -18, 77, 3);
				} else {
					text.drawTextAligned(g, 0, 74, descriptions[location - 1][cursor], 2);
					text.drawTextAligned(g, 0, 84, descriptions[location - 1][cursor] + 1, 2);
				}
			} else {
				if (cursor == groupSizes[location] - 1) {
					text.drawTextAligned(g, 0, -18, 77, 3);
				} else {
					text.drawTextAligned(g, 0, -18, descriptions[location - 1][cursor], 3);
				}
			}

			// Location 1 and back entries show no hours.
			if (location == 1 || cursor == groupSizes[location] - 1) {
				return;
			}
			text.drawTextAligned(g, 0, 99, 76, 2);
			// Hours text is separate from isInTimeWindow, so changing a window means editing both.
			switch (location) {
				case 2:
					text.drawString(g, 0, 99 + 10, "9h  22h");
					break;
				case 3:
					text.drawString(g, 0, 99 + 10, "9h  20h30");
					break;
				case 4:
					text.drawString(g, -20, 99 + 10, "12h  16h30");
					text.drawString(g, 18, 99 + 10, "#");
					text.drawString(g, 30, 99 + 10, "19h30  23h");
					break;
				case 5:
					text.drawString(g, -20, 99 + 10, "9h  12h");
					text.drawString(g, 18, 99 + 10, "#");
					text.drawString(g, 30, 99 + 10, "14h  19h30");
					break;
				case 6:
					if (cursor == 0) {
						text.drawString(g, 0, 99 + 10, "9h  21h");
					} else {
						text.drawString(g, 0, 99 + 10, "9h  22h");
					}
					break;
				case 7:
					text.drawString(g, 0, 99 + 10, "15h  0h");
					break;
				case 8:
					if (cursor == 1) {
						text.drawString(g, 30, 99 + 10, "13h  22h");
					} else {
						text.drawString(g, 30, 99 + 10, "10h30  22h");
					}
					break;
			}

		}
	}

	/**
	 * Language screen; only cursor 0 draws a figure, and setLanguage reads the same cursor.
	 */
	private void drawLanguageScreen(Graphics g) {
		int x = 60, y = 80;
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);

		switch (cursor) {
			case 0:
				images[2].drawFrame(g, x + 18, y - 30, 2);
				images[3].drawFrame(g, x + 24, y - 53, 2);
				images[4].drawFrame(g, x + 26, y - 44, 0);
				images[5].drawFrame(g, x + 16, y - 66, 3);
				break;
		}
	}

	/**
	 * Page 0 lights row i when cursor is i + 1, so cursor 0 lights none. The bubble with text 216
	 * shows while popupTimer counts down after a failed load.
	 */
	private void drawMainMenu(Graphics g) {
		int textBase = 6;
		images[1].draw(g, 0, 0);
		g.setClip(0, 0, 128, 160);

		g.setColor(0);
		g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
		switch (menuPage) {
			case 0:
				g.setClip(0, 0, 128, 160);
				for (byte i = 0; i < 6;) {
					if (cursor == i + 1) {
						text.drawTextAligned(g, 0, 73 + 13 * i + cursorOffset, textBase + i, 2);
						cursorOffset += cursorDir;
						// Reverses past 2 either way, so the offset swings between -3 and 3.
						if (absValue(cursorOffset) > 2) {
							cursorDir = (byte) (-cursorDir);
						}

					} else {
						text.drawTextAligned(g, 0, 73 + 13 * i, textBase + i, 2);
					}
					i++;
				}

				if (popupTimer > 0) {
					drawPanelWide(g, (128 - text.textLength(216) * 5) / 2 + 60, 45,
							(text.textLength(216) + 1) * 5,
							15, 216);
				}
				break;
			case 1:
				g.setClip(0, 0, 128, 160);

				text.drawTextAligned(g, 0, 65, 218, 2);
				text.drawText(g, 0, 85, 217);
				if (soundOn) {
					text.drawText(g, -13 + text.textLength(217) * 5, 85, 0);
				} else {
					text.drawText(g, -13 + text.textLength(217) * 5, 85, 1);
				}
				// Ten bars, lit up to volume / 10.
				drawVolumeBars(g, volume, soundOn);

				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.drawString(text.texts[5], 118, 157, Graphics.HCENTER | Graphics.BOTTOM);
				// Arrow at row 0 or 1 of the options page.
				images[19].drawFrame(g, 30, 34 + 20 * cursor, 3);
				break;
			case 2:
				// Help page 0 has five lines and page 1 six.
				if (cursor == 0) {
					for (byte i = 0; i < 5; i++) {
						text.drawTextAligned(g, 0, 50 + 15 * i, 18 + i, 2);
					}
				} else {
					for (byte i = 0; i < 6; i++) {
						text.drawTextAligned(g, 0, 50 + 15 * i, 23 + i, 2);
					}
				}
				break;
			case 3:
				for (byte i = 0; i < 3; i++) {
					text.drawTextAligned(g, 0, 40 + 60 * i, 12 + i * 2, 2);
					text.drawTextAligned(g, 0, 60 + 60 * i, 13 + i * 2, 2);
				}
				break;
		}

	}

	private void drawCardChoice(Graphics g) {
		images[21].draw(g, 0, 0);

		drawCharacterCard(g, 36, 37, selectedCard);

		images[19].drawFrame(g, 2, 30, 0);
		images[19].drawFrame(g, 105, 30, 3);

		// Same heart rule as drawProfileScreen, on the date chooser.
		int hearts = cards[selectedCard][7] / 20;
		if (hearts > 5) {
			hearts = 5;
		}
		for (int k = 0; k < 5;) {
			if (k < hearts) {
				images[25].drawFrame(g, 26 + k * 16, 24, 0);
			} else {
				images[25].drawFrame(g, 26 + k * 16, 24, 1);
			}
			k++;
		}

		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);

		g.drawString(text.texts[5], 110, 157, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * Draws a card's sprites and name at x, y, with the set chosen by the card's sex byte; the
	 * clip limits it to an 85 by 120 box.
	 */
	private void drawCharacterCard(Graphics g, int x, int y, byte card) {

		g.setClip(x, y, 85, 120);

		if (cards[card][0] == 0) {
			images[2].drawFrame(g, x + 3, y + 34, cards[card][8]);
			images[3].drawFrame(g, x + 8, y + 12, cards[card][1]);

			images[4].drawFrame(g, x + 10, y + 18, cards[card][3]);
			images[5].drawFrame(g, x + 3, y + 0, cards[card][2]);
			text.drawString(g, x + 31 - 75, y + 87, NAMES[cards[card][4]]);
		} else {
			images[6].drawFrame(g, x + 0 - 1, y + 34, cards[card][8]);
			images[7].drawFrame(g, x + 8, y + 11, cards[card][1]);
			images[8].drawFrame(g, x + 11, y + 24, cards[card][3]);
			if (cards[card][2] != 5) {
				images[9].drawFrame(g, x + 3, y + 7, cards[card][2]);
			}
			text.drawString(g, x + 31 - 75, y + 87, NAMES[18 + cards[card][4]]);
		}
	}

	/**
	 * Intro: for frames 10..89 two black bars, cursorOffset tall from the top and from 240 -
	 * cursorOffset, shrink by 2 per frame from 120 to reveal the picture; at 90 it moves to page
	 * 1, where the soft key label blinks.
	 */
	private void drawIntroScreen(Graphics g) {
		g.setClip(0, 0, 128, 160);
		switch (storyPage) {
			case 0:
				if (storyTimer > 0 && storyTimer < 10) {
					System.out.println("222222222222222222222");
					g.setColor(0);
					g.fillRect(0, 0, 128, 160);
					cursorOffset++;
				} else {
					if (storyTimer < 90) {
						System.out.println("333333333333333333333");
						g.setColor(0);
						if (storyTimer == 10) {
							// 120-pixel bars cover the screen; after 60 frames they are gone.
							cursorOffset = 120;
						}
						images[28].draw(g, 0, 0);
						g.fillRect(0, 0, 128, 0 + cursorOffset);
						g.fillRect(0, 240 - cursorOffset, 128, cursorOffset);
						cursorOffset -= 2;
					} else {
						storyTimer = 0;
						storyPage++;
					}
				}
				break;
			case 1:
				images[28].draw(g, 0, 0);
				break;
		}

		if (storyPage == 0 || (storyPage == 1 && storyTimer % 20 < 10)) {
			g.setClip(0, 0, 128, 160);
			g.setColor(0);
			g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
		}
		// Keeps storyTimer bounded on the waiting page.
		if (storyTimer > 4 * 750) {
			storyTimer = 0;
		}
	}

	/**
	 * Attribute screen: free points fill their bar by 5 per point and each attribute by 10 per
	 * point, so 20 and 10 are full.
	 */
	private void drawAttributeScreen(Graphics g) {
		images[1].draw(g, 0, 0);
		text.drawTextAligned(g, 0, 45, 128, 18);
		text.drawText(g, 0, 60, 29);
		text.drawText(g, 0, 85, 30);
		text.drawText(g, 0, 110, 31);
		drawBar(g, 32, 20, 90, 10, 52000, freeAttributePoints * 5);
		drawBar(g, 32, 43, 90, 10, 203, physique * 10);
		drawBar(g, 32, 68, 90, 10, 203, intelligence * 10);
		drawBar(g, 32, 93, 90, 10, 203, dynamism * 10);
		images[19].drawFrame(g, 4, cursor * 25 + 53, 5);
		// Same test as the confirm in handleAttributeScreen, so the confirm label appears only
		// when confirming works; with all points spent but one attribute at 0, texts 209 and 210
		// show instead.
		if (freeAttributePoints == 0 && dynamism > 0 && physique > 0 && intelligence > 0) {
			g.setClip(0, 0, 128, 160);
			g.setColor(0);
			g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
		} else if (freeAttributePoints == 0) {
			g.setClip(0, 0, 128, 160);
			g.setColor(0);
			g.drawString(text.texts[209], 64, 110, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString(text.texts[210], 64, 135, Graphics.HCENTER | Graphics.BOTTOM);
		}
		drawBar(g, 149, 189, 26, 14, 0xffffff, 100);
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.drawString("\u968f \u673a", 108, 157, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * Draws the popup for popupType, then counts popupTimer down. With timer 1, the popup vanishes
	 * on the first frame after a key clears popupActive.
	 */
	private void drawResultPopup(Graphics g) {
		switch (popupType) {
			case 0:
				return;
			case 1:
				drawPauseMenu(g);
				break;
			case 2:
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.drawString(text.texts[89], 64, 116, Graphics.HCENTER | Graphics.BOTTOM);
				break;
			case 3:
				drawLocationInfo(g);
				break;
			case 4:
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.drawString(text.texts[91], 64, 116, Graphics.HCENTER | Graphics.BOTTOM);
				break;
			// Stat changes draw only on their last frame, timer 1.
			case 8:
				if (popupTimer == 1) {
					drawStatChanges(g, prevStrength, prevBeauty, prevHumour, prevCulture, prevTraining,
							prevCharm, prevEnergy, prevCash, prevAffection);
				}
				break;
			case 16:
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.drawString(text.texts[90], 64, 116, Graphics.HCENTER | Graphics.BOTTOM);
				break;
			default:
				break;
		}
		if (popupTimer > 0) {
			if (!popupActive) {
				popupTimer--;
			}
			if (popupTimer == 0) {
				popupType = 0;
			}
		}
	}

	/**
	 * Box height grows by 15 per changed row, plus one row for energy, which always shows last.
	 * Each row shows old and new values, stats divided by 100, with arrow frame 16 when not lower
	 * and 6 when lower. Example: strength 1400 to 2150 shows :14 and 21.
	 */
	private void drawStatChanges(Graphics g, short oldStrength, short oldBeauty, short oldHumour,
			short oldCulture, short oldTraining, short oldCharm, short oldEnergy, short oldCash,
			short oldAffection) {
		int x = 18;
		int y = 38;
		byte lines = 1;
		if (oldStrength != strength) {
			lines++;
		}
		if (oldBeauty != beauty) {
			lines++;
		}
		if (oldHumour != humour) {
			lines++;
		}
		if (oldCulture != culture) {
			lines++;
		}
		if (oldTraining != training) {
			lines++;
		}
		if (oldCharm != charm) {
			lines++;
		}
		if (oldCash != cash) {
			lines++;
		}
		if (oldAffection != cards[selectedCard][7]) {
			lines++;
		}
		drawBar(g, x - 10, 30, 110, 15 * lines + 10, 0xffffff, 100);
		if (oldStrength != strength) {
			text.drawText(g, x - 62, y + 26, 32);
			text.drawString(g, x - 30, y + 26, ":" + oldStrength / 100);
			text.drawString(g, x + 17, y + 26, "" + strength / 100);
			if (strength >= oldStrength) {
				images[19].drawFrame(g, x + 60, y - 8, 16);
			} else {
				images[19].drawFrame(g, x + 60, y - 8, 6);
			}
			y += 13;
		}
		if (oldBeauty != beauty) {
			text.drawText(g, x - 62, y + 26, 33);
			text.drawString(g, x - 30, y + 26, ":" + oldBeauty / 100);
			text.drawString(g, x + 17, y + 26, "" + beauty / 100);
			if (beauty >= oldBeauty) {
				images[19].drawFrame(g, x + 60, y - 8, 16);
			} else {
				images[19].drawFrame(g, x + 60, y - 8, 6);
			}
			y += 13;
		}
		if (oldHumour != humour) {
			text.drawText(g, x - 62, y + 26, 35);
			text.drawString(g, x - 30, y + 26, ":" + oldHumour / 100);
			text.drawString(g, x + 17, y + 26, "" + humour / 100);
			if (humour >= oldHumour) {
				images[19].drawFrame(g, x + 60, y - 8, 16);
			} else {
				images[19].drawFrame(g, x + 60, y - 8, 6);
			}
			y += 13;
		}
		if (oldCulture != culture) {
			text.drawText(g, x - 62, y + 26, 34);
			text.drawString(g, x - 30, y + 26, ":" + oldCulture / 100);
			text.drawString(g, x + 17, y + 26, "" + culture / 100);
			if (culture >= oldCulture) {
				images[19].drawFrame(g, x + 60, y - 8, 16);
			} else {
				images[19].drawFrame(g, x + 60, y - 8, 6);
			}
			y += 13;
		}
		if (oldTraining != training) {
			text.drawText(g, x - 62, y + 26, 36);
			text.drawString(g, x - 30, y + 26, ":" + oldTraining / 100);
			text.drawString(g, x + 17, y + 26, "" + training / 100);
			if (training >= oldTraining) {
				images[19].drawFrame(g, x + 60, y - 8, 16);
			} else {
				images[19].drawFrame(g, x + 60, y - 8, 6);
			}
			y += 13;
		}
		if (oldCharm != charm) {
			text.drawText(g, x - 62, y + 26, 37);
			text.drawString(g, x - 30, y + 26, ":" + oldCharm / 100);
			text.drawString(g, x + 17, y + 26, "" + charm / 100);
			if (charm >= oldCharm) {
				images[19].drawFrame(g, x + 60, y - 8, 16);
			} else {
				images[19].drawFrame(g, x + 60, y - 8, 6);
			}
			y += 13;
		}
		if (oldCash != cash) {
			text.drawText(g, x - 62, y + 26, 207);
			text.drawString(g, x - 30, y + 26, ":" + oldCash);
			text.drawString(g, x + 17, y + 26, "" + cash);
			if (cash >= oldCash) {
				images[19].drawFrame(g, x + 60, y - 8, 16);
			} else {
				images[19].drawFrame(g, x + 60, y - 8, 6);
			}
			y += 13;
		}
		// Affection rows use the heart sprite and raw values.
		if (oldAffection != cards[selectedCard][7]) {
			images[25].drawFrame(g, x + 14, y - 3, 0);
			text.drawString(g, x - 30, y + 26, ":" + oldAffection);
			text.drawString(g, x + 17, y + 26, "" + cards[selectedCard][7]);
			if (cards[selectedCard][7] >= oldAffection) {
				images[19].drawFrame(g, x + 60, y - 8, 16);
			} else {
				images[19].drawFrame(g, x + 60, y - 8, 6);
			}
			y += 9;
		}
		text.drawText(g, x - 62, y + 26, 206);
		text.drawString(g, x - 30, y + 26, ":" + oldEnergy);
		text.drawString(g, x + 17, y + 26, "" + energy);
		if (energy >= oldEnergy) {
			images[19].drawFrame(g, x + 60, y - 8, 16);
		} else {
			images[19].drawFrame(g, x + 60, y - 8, 6);
		}
	}

	// time counts half hours; 48 of them make a day
	private void drawClock(Graphics g, int x, int y) {
		// The day rolls over only here, so it depends on the clock being drawn; one pass subtracts
		// 48 once.
		if (time >= 48) {
			time -= 48;
			day++;
		}
		// Example: time 19 is 09:30.
		int hour = time / 2;
		byte minutes = (byte) (time % 2 != 0 ? 30 : 0);
		g.setColor(0xffffff);
		g.setClip(0, 0, 128, 160);
		g.fillRect(x, y, 20, 8);
		if (hour < 10) {
			text.drawString(g, x - 69, y + 26, "0");
			text.drawNumber(g, x - 64, y + 26, hour);
		} else {
			text.drawNumber(g, x - 69, y + 26, hour);
		}
		text.drawString(g, x - 61, y + 25, ":");
		if (minutes == 0) {
			text.drawString(g, x - 57, y + 26, "0");
			text.drawString(g, x - 53, y + 26, "0");
		} else if (minutes == 30) {
			text.drawString(g, x - 56, y + 26, "3");
			text.drawString(g, x - 52, y + 26, "0");
		}
	}

	/**
	 * Tutorial: storyPage 0..3 each run timed steps of 80 frames with text ids from 221, using
	 * fixed sprites, a fixed name and fixed sample numbers. After the last step of page 3 it goes
	 * to the main menu.
	 */
	private void drawStoryScreen(Graphics g) {
		int textBase = 221;
		System.out.println("------------storyPage=" + storyPage);
		System.out.println("------------storyTimer=" + storyTimer);
		switch (storyPage) {
			case 0:
				if (storyTimer < 80) {
					images[10].draw(g, 0, 0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawBar(g, 5, 54, 118, 40, 0xffffff, 100);
					text.drawTextAligned(g, 0, 85, textBase + 0, 2);
					text.drawTextAligned(g, 0, 100, textBase + 1, 2);
				} else if (storyTimer < 160) {
					images[10].draw(g, 0, 0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawBar(g, 5, 54, 118, 40, 0xffffff, 100);
					text.drawTextAligned(g, 0, 85, textBase + 2, 2);
					text.drawTextAligned(g, 0, 100, textBase + 3, 2);
				} else if (storyTimer < 240) {
					images[10].draw(g, 0, 0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawBar(g, 5, 54, 118, 40, 0xffffff, 100);
					text.drawTextAligned(g, 0, 82, textBase + 4, 2);
					text.drawTextAligned(g, 0, 95, textBase + 5, 2);
					text.drawTextAligned(g, 0, 108, textBase + 6, 2);
				} else if (storyTimer < 320) {
					images[10].draw(g, 0, 0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawBar(g, 5, 54, 118, 53, 0xffffff, 100);
					text.drawTextAligned(g, 0, 82, textBase + 7, 2);
					text.drawTextAligned(g, 0, 95, textBase + 8, 2);
					text.drawTextAligned(g, 0, 108, textBase + 9, 2);
					text.drawTextAligned(g, 0, 121, textBase + 10, 2);
				} else {
					storyPage++;
					storyTimer = 0;
				}
				break;
			case 1:
				if (storyTimer < 80) {
					images[10].draw(g, 0, 0);
					if (storyTimer % 10 < 5) {
						images[20].drawFrame(g, 37, 31, 4);
					}
				} else if (storyTimer < 160) {
					images[15].draw(g, 0, 0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(text.texts[3], 113, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawDate(g, 30, 0);
					drawClock(g, 1, 0);
					if (storyTimer % 10 < 5) {
						images[19].drawFrame(g, 81, 103, 4);
					}
				} else if (storyTimer < 240) {
					images[21].draw(g, 0, 0);
					g.setColor(0xffffff);
					g.fillRect(3, 6, 120, 37);
					g.setColor(0);
					g.drawLine(3, 6, 122, 6);
					g.drawLine(3, 6, 3, 29);
					g.drawLine(123, 6, 123, 29);
					g.drawLine(3, 29, 89, 29);
					g.drawLine(123, 29, 92, 29);
					g.setColor(0xffffff);
					g.drawLine(89, 29, 72, 43);
					g.drawLine(90, 29, 72, 43);
					g.drawLine(91, 29, 72, 43);
					g.drawLine(92, 29, 72, 43);
					g.drawLine(93, 29, 72, 43);
					g.drawLine(94, 29, 72, 43);
					g.setColor(0);
					g.drawLine(89, 29, 72, 43);
					g.drawLine(94, 29, 72, 43);
					for (byte k = 0; k < 4; k++) {
						images[22].drawFrame(g, 57 + 16 * k, 61, 4 + k);
					}
					images[2].drawFrame(g, 9, 68, 0);
					images[3].drawFrame(g, 13, 44, 2);
					images[4].drawFrame(g, 14, 51, 0);
					images[5].drawFrame(g, 7, 34, 1);
					text.drawString(g, -38, 115, NAMES[1]);
					text.drawText(g, 6, 35, 122);
				} else if (storyTimer < 320) {
					images[21].draw(g, 0, 0);
					for (byte k = 0; k < 4; k++) {
						images[22].drawFrame(g, 52 + 16 * k, 61, 4 + k);
					}
					images[2].drawFrame(g, 9, 68, 0);
					images[3].drawFrame(g, 13, 44, 2);
					images[4].drawFrame(g, 14, 51, 0);
					images[5].drawFrame(g, 7, 34, 1);
					drawBar(g, 5, 54, 118, 40, 0xffffff, 100);
					text.drawString(g, -53, 153, NAMES[1]);
					text.drawTextAligned(g, 0, 82, textBase + 11, 2);
					text.drawTextAligned(g, 0, 95, textBase + 12, 2);
					text.drawTextAligned(g, 0, 108, textBase + 13, 2);
				} else if (storyTimer < 400) {
					images[21].draw(g, 0, 0);
					for (byte k = 0; k < 4; k++) {
						images[22].drawFrame(g, 52 + 16 * k, 61, 4 + k);
					}
					images[2].drawFrame(g, 9, 68, 0);
					images[3].drawFrame(g, 13, 44, 2);
					images[4].drawFrame(g, 14, 51, 0);
					images[5].drawFrame(g, 7, 34, 1);
					drawBar(g, 5, 54, 118, 30, 0xffffff, 100);
					text.drawString(g, -53, 153, NAMES[1]);
					text.drawTextAligned(g, 0, 85, textBase + 14, 2);
					text.drawTextAligned(g, 0, 98, textBase + 15, 2);
				} else {
					storyPage++;
					storyTimer = 0;
				}
				break;
			case 2:
				if (storyTimer < 80) {
					images[10].draw(g, 0, 0);
					if (storyTimer % 10 < 5) {
						images[20].drawFrame(g, -3, 3, 0);
					}
				} else if (storyTimer < 160) {
					images[11].draw(g, 0, 0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(text.texts[4], 113, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawDate(g, 30, 0);
					drawClock(g, 1, 0);
					if (storyTimer % 10 < 5) {
						images[19].drawFrame(g, 110, 130, 6);
					}
				} else if (storyTimer < 400) {
					// Shows the stats page as the pause menu draws it, with the player's real
					// values.
					g.setClip(0, 0, 128, 160);
					images[1].draw(g, 0, 0);
					g.setColor(16777215);
					g.fillRect(2, 25, 122, 91);
					g.setColor(13119286);
					g.drawRect(2, 25, 122, 91);
					g.drawRect(3, 26, 120, 89);
					g.setColor(16697594);
					g.drawRect(3, 26, 121, 91);
					images[26].draw(g, 80, 105);
					for (byte k = 0; k < 7; k++) {
						text.drawText(g, -50, 9 * k + 55, 32 + k);
					}
					text.drawText(g, -60, 108, 206);
					drawBar(g, 31, 31, 70, 5, 15009038, strength / 100);
					drawBar(g, 31, 40, 70, 5, 15009038, beauty / 100);
					drawBar(g, 31, 49, 70, 5, 15009038, culture / 100);
					drawBar(g, 31, 58, 70, 5, 15009038, humour / 100);
					drawBar(g, 31, 67, 70, 5, 15009038, training / 100);
					drawBar(g, 31, 76, 70, 5, 15009038, charm / 100);
					drawBar(g, 31, 85, 70, 5, 15009038, energy / 4 * 10);
					text.drawText(g, 22, 120, 207);
					text.drawString(g, 43, 129, "" + cash);
					for (byte k = 0; k < 4; k++) {
						images[22].drawFrame(g, 11 + 16 * k, 95, k);
					}
					text.drawString(g, -52, 134, "" + giftCounts[0]);
					text.drawString(g, -36, 134, "" + giftCounts[1]);
					text.drawString(g, -20, 134, "" + giftCounts[2]);
					text.drawString(g, -4, 134, "" + giftCounts[3]);
					text.drawText(g, 60, 170, 5);
					text.drawText(g, 60, 180, 217);
					text.drawText(g, 60, 190, 11);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawBar(g, 5, 54, 118, 40, 0xffffff, 100);
					if (storyTimer < 240) {
						text.drawTextAligned(g, 0, 82, textBase + 16, 2);
						text.drawTextAligned(g, 0, 95, textBase + 17, 2);
						text.drawTextAligned(g, 0, 108, textBase + 18, 2);
					} else if (storyTimer < 320) {
						text.drawTextAligned(g, 0, 82, textBase + 19, 2);
						text.drawTextAligned(g, 0, 95, textBase + 20, 2);
						text.drawTextAligned(g, 0, 108, textBase + 21, 2);
					} else if (storyTimer < 400) {
						text.drawTextAligned(g, 0, 85, textBase + 22, 2);
						text.drawTextAligned(g, 0, 100, textBase + 23, 2);
					}
				} else {
					storyPage++;
					storyTimer = 0;
				}
				break;
			case 3:
				if (storyTimer < 80) {
					images[10].draw(g, 0, 0);
					if (storyTimer % 10 < 5) {
						images[20].drawFrame(g, 32, 2, 1);
					}
				} else if (storyTimer < 160) {
					images[12].draw(g, 0, 0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(text.texts[3], 113, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawDate(g, 30, 0);
					drawClock(g, 1, 0);
					if (storyTimer % 10 < 5) {
						images[19].drawFrame(g, 80, 115, 2);
					}
				} else if (storyTimer < 240) {
					images[12].draw(g, 0, 0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(text.texts[3], 113, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawDate(g, 30, 0);
					drawClock(g, 1, 0);
					drawBar(g, 5, 54, 118, 40, 0xffffff, 100);
					text.drawTextAligned(g, 0, 95, textBase + 24, 2);
				} else if (storyTimer < 320) {
					images[12].draw(g, 0, 0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(text.texts[3], 113, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawDate(g, 30, 0);
					drawClock(g, 1, 0);
					drawBar(g, 5, 49, 118, 57, 0xffffff, 100);
					text.drawTextAligned(g, 0, 78, textBase + 25, 2);
					text.drawTextAligned(g, 0, 90, textBase + 26, 2);
					text.drawTextAligned(g, 0, 102, textBase + 27, 2);
					text.drawTextAligned(g, 0, 114, textBase + 28, 2);
					if (storyTimer % 10 < 5) {
						images[19].drawFrame(g, 114, 130, 4);
					}
				} else if (storyTimer < 400) {
					images[12].draw(g, 0, 0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(text.texts[3], 113, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawDate(g, 30, 0);
					drawClock(g, 1, 0);
					drawBar(g, 5, 49, 118, 40, 0xffffff, 100);
					text.drawTextAligned(g, 0, 78, textBase + 29, 2);
					text.drawTextAligned(g, 0, 90, textBase + 30, 2);
				} else if (storyTimer < 480) {
					images[12].draw(g, 0, 0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(text.texts[3], 113, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawDate(g, 30, 0);
					drawClock(g, 1, 0);
					drawBar(g, 10, 24, 108, 65, 0xffffff, 100);
					// Fixed sample values for the change popup.
					text.drawText(g, -39, 57, 32);
					text.drawString(g, -10, 57, ":60");
					text.drawString(g, 22, 57, "57");
					images[19].drawFrame(g, 65, 34, 6);
					text.drawText(g, -39, 72, 33);
					text.drawString(g, -10, 72, ":41");
					text.drawString(g, 22, 72, "49");
					images[19].drawFrame(g, 65, 49, 16);
					text.drawText(g, -39, 84, 35);
					text.drawString(g, -10, 84, ":27");
					text.drawString(g, 22, 84, "29");
					images[19].drawFrame(g, 65, 64, 16);
				} else if (storyTimer < 560) {
					images[12].draw(g, 0, 0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 18, 157, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(text.texts[3], 110, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawDate(g, 30, 0);
					drawClock(g, 1, 0);
					drawBar(g, 5, 49, 118, 40, 0xffffff, 100);
					text.drawTextAligned(g, 0, 78, textBase + 31, 2);
					text.drawTextAligned(g, 0, 90, textBase + 32, 2);
				} else if (storyTimer < 640) {
					images[12].draw(g, 0, 0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0);
					g.drawString(text.texts[2], 20, 157, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString(text.texts[3], 108, 157, Graphics.HCENTER | Graphics.BOTTOM);
					drawDate(g, 30, 0);
					drawClock(g, 1, 0);
					drawBar(g, 5, 49, 118, 57, 0xffffff, 100);
					text.drawTextAligned(g, 0, 78, textBase + 33, 2);
					text.drawTextAligned(g, 0, 90, textBase + 34, 2);
					text.drawTextAligned(g, 0, 102, textBase + 35, 2);
					text.drawTextAligned(g, 0, 114, textBase + 36, 2);
				} else if (storyTimer < 720) {
					images[10].draw(g, 0, 0);
					drawBar(g, 5, 54, 118, 25, 0xffffff, 100);
					text.drawTextAligned(g, 0, 87, textBase + 37, 2);
				} else {
					// After the last step the main menu opens at page 0.
					cursor = 0;
					mode = 2;
					menuPage = 0;
					storyTimer = 0;
					storyPage = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Ten rising bars; when enabled, volume 40 lights four, and arrows mark left and right.
	 */
	private void drawVolumeBars(Graphics g, int level, boolean enabled) {
		int color = 13500427;
		g.setClip(0, 0, 128, 160);
		if (!enabled) {
			for (int i = 0; i < 10; i++) {
				g.setColor(9342606);
				g.fillRect(30 + 7 * i, 101 - 3 * i, 5, 5 + 3 * i);
				g.setColor(0);
				g.drawRect(30 + 7 * i, 101 - 3 * i, 5, 5 + 3 * i);
			}
		} else {
			int i;
			for (i = 0; i < level / 10; i++) {
				g.setColor(color);
				g.fillRect(30 + 7 * i, 101 - 3 * i, 5, 5 + 3 * i);
				g.setColor(0);
				g.drawRect(30 + 7 * i, 101 - 3 * i, 5, 5 + 3 * i);
			}
			g.setColor(0);
			for (int k = i; k < 10; k++) {
				g.drawRect(30 + 7 * k, 101 - 3 * k, 5, 5 + 3 * k);
			}
			images[19].drawFrame(g, 7, 95, 0);
			images[19].drawFrame(g, 104, 95, 3);
		}
	}

	/**
	 * Drops all 36 sprite references, stops and closes sound, drops text and random, then asks for
	 * garbage collection. run calls it once mode is 6.
	 */
	private boolean freeResources() {
		for (byte i = 0; i < 36;) {
			if (images[i] != null) {

				images[i] = null;

			}
			i++;
		}
		if (sound != null) {
			sound.stop(musicTrack);
			sound.close();
			sound = null;

		}
		text = null;

		random = null;
		System.gc();
		return true;
	}

	/**
	 * Returns a dialog text id. choice 4 is the greeting, 0 is the talk choice, 1 is a gift of the
	 * given item, and 2 and 3 are the other two choices. Lines are two text rows each, so ids step by
	 * 2. Example: {122, 6} yields 122, 124 ... 132.
	 */
	private short chooseLine(byte card, byte choice, byte item) {

		// Fixed reply ids: 196 liked gift, 198 other gift, 142 put off, 138 refusal; handleDialog
		// tests these numbers.
		int replyBase = 122;
		short likedGiftReply = (short) (replyBase + 74);
		short giftReply = (short) (replyBase + 76);
		short putOffReply = (short) (replyBase + 20);
		short refusalReply = (short) (replyBase + 16);

		int lineStep = 2;
		// Each pair is a first id and a count of two-row lines.
		short[] rudeLines = { 122, 6 };
		short[] brushOffLines = { 134, 6 };
		short[] greetingLines = { 146, 5 };
		short[] friendlyLines = { 156, 5 };
		short[] chatLines = { 166, 8 };
		// Drawn on every call, used only by the hint branch.
		byte likedItem = (byte) randomInt(4);

		// Talk: up to 1500 rude, up to 3500 a brush-off, above that a chat line with 5 chances in
		// 6 and a hint otherwise.
		if (choice == 0) {
			if (score[card] <= 1500) {
				return (short) (rudeLines[0] + randomInt(rudeLines[1]) * lineStep);
			} else if (score[card] <= 3500) {
				return (short) (brushOffLines[0] + randomInt(brushOffLines[1]) * lineStep);
			} else {
				if (randomInt(6) != 3) {
					return (short) (chatLines[0] + randomInt(chatLines[1]) * lineStep);
				} else {
					// a card without interest bits has nothing to talk about
					if (randomInt(2) == 0 || (cards[card][5] & 7) == 0) {
						// The hint names a random gift and stores it as the liked one, replacing
						// the old choice; ids 188..194.
						cards[card][6] = likedItem;
						return (short) (188 + 2 * likedItem);
					} else {
						byte interest = (byte) randomInt(3);
						byte interestBit = (byte) (1 << interest);
						// Ends because the test above ensures at least one of bits 0..2 is set;
						// ids 182, 184 or 186.
						while ((interestBit & cards[card][5]) == 0) {
							interest = (byte) randomInt(3);
							interestBit = (byte) (1 << interest);
						}
						return (short) (182 + 2 * interest);
					}
				}
			}
		}

		// Greeting: rude, brush-off, greeting or friendly lines by score tiers 1500, 3500 and
		// 5000.
		if (choice == 4) {
			if (score[card] <= 1500) {
				return (short) (rudeLines[0] + randomInt(rudeLines[1]) * lineStep);
			} else if (score[card] <= 3500) {
				return (short) (brushOffLines[0] + randomInt(brushOffLines[1]) * lineStep);
			} else if (score[card] <= 5000) {
				return (short) (greetingLines[0] + randomInt(greetingLines[1]) * lineStep);
			} else {
				return (short) (friendlyLines[0] + randomInt(friendlyLines[1]) * lineStep);
			}
		}

		if (choice == 1) {
			if (score[card] <= 3500) {
				// Id 138 (replyBase + 16) leaves the gift in stock; see handleDialog.
				return refusalReply;
			}
			// A liked gift sets the slot to 7, which no gift index 0..3 matches, so the bonus pays
			// once until a hint sets a new liked gift.
			if (item == cards[card][6]) {
				cards[card][6] = 7;
				return likedGiftReply;
			} else {
				return giftReply;
			}

		}

		// Up to 3500 a refusal, up to 5000 put off, above that 200, which handleDialog turns into
		// the date map.
		if (choice == 2) {
			if (score[card] <= 3500) {
				return refusalReply;
			}
			if (score[card] <= 5000) {
				return putOffReply;
			}
			return (short) (replyBase + 78);
		}

		// Score of 7500 or more gives 201, which ends the game through the ending screen.
		if (choice == 3) {
			if (score[card] < 7500) {
				return putOffReply;
			}

			return (short) (replyBase + 79);

		}

		// Any other choice returns 1.
		return 1;

	}

	/**
	 * Creates the sprite table and a time-seeded Random before loadSave so a stored game is ready
	 * for the menu; attributes are reset when nothing loads.
	 */
	private void initGame() {
		mode = 0;
		location = 0;
		menuPage = 0;
		images = new Sprite[36];
		random = new Random(System.currentTimeMillis());
		if (!loadSave()) {
			dynamism = 0;
			intelligence = 0;
			physique = 0;
		}
		System.gc();
	}

	/**
	 * Cash needed, separate from what applyAction takes; the test is strict, so action 20 with
	 * exactly 5 cash is refused. Codes not listed need none.
	 */
	private boolean hasEnoughCash(byte action) {
		switch (action) {
			case 20:
			case 31:
			case 81:
				return cash > 5;
			case 21:
			case 30:
			case 70:
			case 82:
				return cash > 7;
			case 40:
			case 71:
			case 72:
				return cash > 10;
			default:
				return true;
		}
	}

	/**
	 * Opening windows in half hours; 18 is 9:00. Example: action 40 is open at 25 (12:30) and
	 * closed at 35 (17:30). Unlisted codes, back entries included, are always open.
	 */
	private boolean isInTimeWindow(byte action) {
		switch (action) {
			case 10:
			case 11:
			case 12:
				return true;
			case 20:
				return time >= 18 && time < 44;
			case 21:
				return time >= 18 && time < 44;
			case 30:
			case 31:
				return time >= 18 && time < 41;
			case 40:
			case 41:
				return time >= 24 && time < 32 || time >= 39 && time < 46;
			case 50:
			case 51:
				return time >= 18 && time < 24 || time >= 28 && time < 39;
			case 60:
				return time >= 18 && time < 44;
			case 61:
				return time >= 18 && time < 42;
			case 70:
			case 71:
			case 72:
				return time >= 30 && time < 48;
			case 80:
			case 82:
				return time >= 23 && time < 41;
			case 81:
				return time >= 26 && time < 41;
			default:
				return true;
		}
	}

	/**
	 * The negative codes are the device codes for the soft keys, fire and arrows. Canvas.KEY_NUM0
	 * and the like are the phone's key codes; KEY_NUM0 alone is this class's slot in keyArray.
	 */
	protected void keyPressed(int keyCode) {
		// Only marks the slot; handlers read and clear it during paint.
		switch (keyCode) {
			case -7:
				keyArray[KEY_SOFT_RIGHT] = 1;
				break;
			case -6:
				keyArray[KEY_SOFT_LEFT] = 1;
				break;
			case -5:
				keyArray[KEY_FIRE] = 1;
				break;
			case -4:
				keyArray[KEY_RIGHT] = 1;
				break;
			case -3:
				keyArray[KEY_LEFT] = 1;
				break;
			case -2:
				keyArray[KEY_DOWN] = 1;
				break;
			case -1:
				keyArray[KEY_UP] = 1;
				break;
			case Canvas.KEY_POUND:
				keyArray[KEY_POUND] = 1;
				break;
			case Canvas.KEY_STAR:
				keyArray[KEY_STAR] = 1;
				break;
			case Canvas.KEY_NUM0:
				keyArray[KEY_NUM0] = 1;
				break;
			case Canvas.KEY_NUM1:
				keyArray[KEY_NUM1] = 1;
				break;
			case Canvas.KEY_NUM2:
				keyArray[KEY_NUM2] = 1;
				break;
			case Canvas.KEY_NUM3:
				keyArray[KEY_NUM3] = 1;
				break;
			case Canvas.KEY_NUM4:
				keyArray[KEY_NUM4] = 1;
				break;
			case Canvas.KEY_NUM5:
				keyArray[KEY_NUM5] = 1;
				break;
			case Canvas.KEY_NUM6:
				keyArray[KEY_NUM6] = 1;
				break;
			case Canvas.KEY_NUM7:
				keyArray[KEY_NUM7] = 1;
				break;
			case Canvas.KEY_NUM8:
				keyArray[KEY_NUM8] = 1;
				break;
			case Canvas.KEY_NUM9:
				keyArray[KEY_NUM9] = 1;
				break;
			default:
		}

	}

	/**
	 * -1 means released; handlers testing for 1 or above 0 ignore it.
	 */
	protected void keyReleased(int keyCode) {
		switch (keyCode) {
			case -7:
				keyArray[KEY_SOFT_RIGHT] = -1;
				break;
			case -6:
				keyArray[KEY_SOFT_LEFT] = -1;
				break;
			case -5:
				keyArray[KEY_FIRE] = -1;
				break;
			case -4:
				keyArray[KEY_RIGHT] = -1;
				break;
			case -3:
				keyArray[KEY_LEFT] = -1;
				break;
			case -2:
				keyArray[KEY_DOWN] = -1;
				break;
			case -1:
				keyArray[KEY_UP] = -1;
				break;
			case Canvas.KEY_POUND:
				keyArray[KEY_POUND] = -1;
				break;
			case Canvas.KEY_STAR:
				keyArray[KEY_STAR] = -1;
				break;
			case Canvas.KEY_NUM0:
				keyArray[KEY_NUM0] = -1;
				break;
			case Canvas.KEY_NUM1:
				keyArray[KEY_NUM1] = -1;
				break;
			case Canvas.KEY_NUM2:
				keyArray[KEY_NUM2] = -1;
				break;
			case Canvas.KEY_NUM3:
				keyArray[KEY_NUM3] = -1;
				break;
			case Canvas.KEY_NUM4:
				keyArray[KEY_NUM4] = -1;
				break;
			case Canvas.KEY_NUM5:
				keyArray[KEY_NUM5] = -1;
				break;
			case Canvas.KEY_NUM6:
				keyArray[KEY_NUM6] = -1;
				break;
			case Canvas.KEY_NUM7:
				keyArray[KEY_NUM7] = -1;
				break;
			case Canvas.KEY_NUM8:
				keyArray[KEY_NUM8] = -1;
				break;
			case Canvas.KEY_NUM9:
				keyArray[KEY_NUM9] = -1;
				break;

			default:
		}

	}

	/**
	 * Reads record 1 into the fields in the layout saveGame writes and rebuilds scores; returns
	 * true only when a record was read. A missing store throws and yields false.
	 */
	private boolean loadSave() {
		boolean success = false;
		byte buf[] = new byte[150];

		try {
			// false opens only an existing store.
			RecordStore rs = RecordStore.openRecordStore("DatingValRecord", false);

			if (rs.getNumRecords() > 0) {

				rs.getRecord(1, buf, 0);
				physique = buf[0];
				intelligence = buf[1];
				dynamism = buf[2];
				// Two-byte values are high * 128 + low: 10 and 120 give 1400.
				strength = (short) (buf[3] * 128);
				strength += buf[4];
				beauty = (short) (buf[5] * 128);
				beauty += buf[6];
				culture = (short) (buf[7] * 128);
				culture += buf[8];
				humour = (short) (buf[9] * 128);
				humour += buf[10];
				charm = (short) (buf[11] * 128);
				charm += buf[12];
				training = (short) (buf[13] * 128);
				training += buf[14];
				energy = buf[15];
				cash = (short) (buf[16] * 128);
				cash += buf[17];
				time = buf[18];
				// Byte 19 is skipped; saveGame writes 0 there.
				day = buf[20];
				for (int k = 0; k < 4;) {
					giftCounts[k] = buf[21 + k];
					k++;
				}
				cards = new byte[12][9];
				for (int k = 0; k < 12;) {
					cards[k][0] = buf[25 + k * 9];
					cards[k][1] = buf[26 + k * 9];
					cards[k][2] = buf[27 + k * 9];
					cards[k][3] = buf[28 + k * 9];
					cards[k][4] = buf[29 + k * 9];
					cards[k][5] = buf[30 + k * 9];
					cards[k][6] = buf[31 + k * 9];
					cards[k][7] = buf[32 + k * 9];
					cards[k][8] = buf[33 + k * 9];
					k++;
				}
				this.selectedCard = buf[133];
				// 0 means sound off; otherwise volume is the byte times 10, so 4 gives 40.
				soundOn = buf[134] != 0;
				if (soundOn) {
					volume = buf[134] * 10;
				}
				sex = buf[135];
				clothesId = buf[136];
				headId = buf[137];
				eyeId = buf[138];
				hairId = buf[139];
				// Each byte is a letter minus 65, so 7 gives H; -1 marks an empty slot.
				if (playerName == "") {
					for (int k = 0; k < 10; k++) {
						if (buf[140 + k] != -1) {
							playerName += "" + ((char) (buf[140 + k] + 65));
						}
					}
				}
				// Scores are not saved, so they are rebuilt from the loaded stats.
				score = new int[12];
				updateScores();
				success = true;
			}
			rs.closeRecordStore();

		} catch (Exception e) {
			return false;
		}
		System.gc();

		return success;
	}

	/**
	 * Runs one frame: ends the game at day 31, lets the mode's handler read keys, draws, then
	 * sleeps so the frame lasts 40 ms from frameStart.
	 */
	public void paint(Graphics g) {
		System.out.println("mode =" + mode);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		// Guard against a second paint while one is in progress; it draws nothing.
		if (painting) {
			return;
		}
		painting = true;
		// Day 31 ends the game on the out-of-days stage, cursor 10.
		if (day >= 31) {
			cursor = 10;
			mode = 5;
			musicPlaying = false;
			sound.stop(musicTrack);
			day = 0;
		}
		paintCount++;
		switch (mode) {
			case 0:
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				// Starts at -1: the first loading frame matches no step and its increment brings
				// cursor to 0.
				cursor = -1;
				mode = 1;
				break;
			case 1:
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				g.setColor(0xff0000);
				g.drawString("\u8bfb\u53d6\u4e2d\uff0c\u8bf7\u7a0d\u5019...", 68, 84,
						Graphics.HCENTER | Graphics.BOTTOM);
				// Progress is 10 percent per step, so step 5 shows half.
				drawBar(g, -30, 125, 165, 10, 12848925,
						10 * cursor);
				// One step per frame so the bar redraws between loads. Later steps rely on earlier
				// ones, such as sound created in step 2 before step 3 loads into it.
				switch (cursor) {
					case 0:
						images[20] = new Sprite("/gfx/buildings.png", 4, 2, true);
						break;
					case 1:
						images[27] = new Sprite("/gfx/logo_dv.png", 1, 1, true);
						images[28] = new Sprite("/gfx/introscreen.png", 1, 1, true);
						images[10] = new Sprite("/gfx/map.png", 1, 1, true);
						images[19] = new Sprite("/gfx/arrows.png", 4, 5, true);
						images[35] = new Sprite("/gfx/encard-menu16.png", 1, 1, true);
						break;
					case 2:

						images[13] = new Sprite("/gfx/BG_C.png", 1, 1, true);
						images[18] = new Sprite("/gfx/BG_D.png", 1, 1, true);

						images[30] = new Sprite("/gfx/Sprite_C.png", 1, 1, true);
						images[34] = new Sprite("/gfx/Sprite_D.png", 1, 1, true);
						// SoundPlayer gets this canvas; its slots are loaded in the steps that
						// follow.
						sound = new SoundPlayer(this);
						break;
					case 3:
						images[16] = new Sprite("/gfx/BG_E.png", 1, 1, true);
						images[14] = new Sprite("/gfx/BG_F.png", 1, 1, true);
						images[31] = new Sprite("/gfx/Sprite_F.png", 1, 1, true);
						images[32] = new Sprite("/gfx/Sprite_E.png", 1, 1, true);

						sound.load("/sound/main.mid", true, true, 0);
						break;
					case 4:

						images[11] = new Sprite("/gfx/BG_G.png", 1, 1, true);
						images[15] = new Sprite("/gfx/BG_H.png", 1, 1, true);

						sound.load("/sound/dialog.mid", true, true, 1);
						break;
					case 5:
						images[1] = new Sprite("/gfx/menuscreen.png", 1, 1, true);
						images[2] = new Sprite("/gfx/girl_clothes.png", 3, 1, true);
						images[3] = new Sprite("/gfx/girl_heads.png", 3, 1, true);

						sound.load("/sound/romance.mid", true, false, 2);
						break;
					case 6:
						images[4] = new Sprite("/gfx/girl_eyes.png", 3, 1, true);
						images[5] = new Sprite("/gfx/girl_hairs.png", 5, 1, true);
						images[6] = new Sprite("/gfx/boy_clothes.png", 3, 1, true);

						sound.load("/sound/triste.mid", true, false, 3);
						break;
					case 7:
						images[7] = new Sprite("/gfx/boy_heads.png", 3, 1, true);
						images[8] = new Sprite("/gfx/boy_eyes.png", 3, 1, true);
						images[9] = new Sprite("/gfx/boy_hairs.png", 5, 1, true);

						sound.load("/sound/buzzer.wav", false, false, 4);
						break;
					case 8:
						images[22] = new Sprite("/gfx/actionicons.png", 8, 2, true);
						images[21] = new Sprite("/gfx/dialogBG.png", 1, 1, true);
						images[23] = new Sprite("/gfx/flags.png", 2, 6, true);
						sound.load("/sound/fx.wav", false, false, 5);
						break;
					case 9:
						images[24] = new Sprite("/gfx/dialogBG.png", 1, 1, true);
						images[25] = new Sprite("/gfx/heart.png", 2, 1, true);
						images[26] = new Sprite("/gfx/billet.png", 1, 1, true);
						break;
					case 10:
						images[12] = new Sprite("/gfx/BG_A.png", 1, 1, true);
						images[17] = new Sprite("/gfx/BG_B.png", 1, 1, true);
						images[33] = new Sprite("/gfx/Sprite_B.png", 1, 1, true);
						images[29] = new Sprite("/gfx/Sprite_A.png", 1, 1, true);
						// Last step hands over to the language screen; the increment below leaves
						// cursor at 0.
						cursor = -1;
						mode = 12;
						break;
				}
				cursor++;
				break;
			case 2:
				handleMainMenu();
				drawMainMenu(g);
				break;
			case 3:
				handleActionScreen();
				// The pound key opens message prompt 1 from the action screen.
				if (keyArray[KEY_POUND] > 0) {
					popupActive = false;
					mode = 27;
					smsPromptType = 1;
					keyArray[KEY_POUND] = 0;
				}

				drawActionScreen(g);

				break;
			case 4:
				handleDialog(g, false);
				drawDialogScreen(g, false);
				break;
			case 5:
				handleResultScreen();
				drawEndingScreen(g);
				break;
			case 7:
				handleAttributeScreen();
				drawAttributeScreen(g);
				break;
			case 8:
				handleShop();
				drawShopScreen(g);
				break;
			case 9:
				handleDialog(g, true);
				drawDialogScreen(g, true);
				break;
			case 10:
				handleDateMap();
				drawDateMapScreen(g);
				break;
			case 11:
				handleCardChoice();
				// Page 0 is nine lines of text 268..276 before the card browser.
				if (datePage == 1) {
					drawCardChoice(g);
				}

				else if (datePage == 0) {
					g.setClip(0, 0, 128, 160);
					g.setColor(0xffffff);
					g.fillRect(10, 13, 108, 95);
					for (byte i = 0; i < 9;) {
						text.drawTextAligned(g, 0, 41 + 9 * i, 268 + i, 2);
						i++;
					}
				}
				break;
			case 12:
				setLanguage();
				drawLanguageScreen(g);
				break;
			case 13:
				handleTimeAdvance();
				drawStoryScreen(g);
				break;
			case 14:
				handleTimeAdvance();
				drawIntroScreen(g);
				break;
			// Sound question: cursor 0 turns sound on, 1 off, then the intro starts.
			case 20:
				g.setClip(0, 0, 128, 160);
				g.setColor(0xffffff);
				g.fillRect(28, 75, 85, 50);
				text.drawTextAligned(g, 0, 106, 259, 2);

				for (byte i = 0; i < 2;) {
					if (cursor == i) {
						text.drawTextAligned(g, 0, 120 + 15 * i + cursorOffset, 0 + i, 2);
						cursorOffset += cursorDir;
						if (absValue(cursorOffset) > 2) {
							cursorDir = (byte) (-cursorDir);
						}
					} else {
						text.drawTextAligned(g, 0, 120 + 15 * i, 0 + i, 2);
					}

					i++;
				}

				if (keyArray[KEY_UP] > 0 || keyArray[KEY_NUM2] > 0
						|| keyArray[KEY_DOWN] > 0 || keyArray[KEY_NUM8] > 0) {
					clearKeys();
					// 1 - cursor toggles between 0 and 1.
					cursor = (byte) (1 - cursor);
				}
				if (keyArray[KEY_FIRE] > 0 || keyArray[KEY_NUM5] > 0
						|| keyArray[KEY_SOFT_LEFT] > 0) {

					keyArray[KEY_SOFT_LEFT] = 0;
					keyArray[KEY_NUM5] = 0;
					keyArray[KEY_FIRE] = 0;
					if (cursor == 0) {
						soundOn = true;
						musicTrack = 0;
					} else {
						soundOn = false;
					}
					mode = 14;
					cursor = 0;
				}
				break;

			// Name entry: 26 letters in rows of 7, then cell 26 erases and cell 27 finishes.
			case 25: {
				images[1].draw(g, 0, 0);
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.drawString(text.texts[5], 110, 157, Graphics.HCENTER | Graphics.BOTTOM);
				text.drawTextAligned(g, 0, 60, 265, 2);
				int gridX = 30;
				int gridY = 75;
				int letter = 65;
				for (byte i = 0; i < 26;) {
					int x = i % 7;
					int y = i / 7;
					text.drawChar(g, gridX + 14 * x - 80, gridY + 14 * y, (char) letter);
					letter++;
					i++;
				}

				text.drawString(g, 20, 117, "=");
				text.drawString(g, 38, 116, "End");
				if (keyArray[KEY_UP] > 0 || keyArray[KEY_NUM2] > 0) {
					clearKeys();
					cursor -= 7;
				} else if (keyArray[KEY_DOWN] > 0 || keyArray[KEY_NUM8] > 0) {
					clearKeys();
					cursor += 7;
				} else if (keyArray[KEY_LEFT] > 0 || keyArray[KEY_NUM4] > 0) {
					clearKeys();
					cursor--;

				} else if (keyArray[KEY_RIGHT] > 0 || keyArray[KEY_NUM6] > 0) {
					clearKeys();
					cursor++;
				}
				// Java's % keeps the sign, so any negative cursor, such as 3 - 7 = -4, becomes 27.
				cursor %= 28;
				if (cursor < 0) {
					cursor = 27;
				}

				int column = cursor % 7;
				int row = cursor / 7;
				if (frameCount % 6 < 3) {
					g.setClip(0, 0, 128, 160);
					g.setColor(0xff0000);
					// Cells 0..26 get a grid box, 27 the box around the finish label.
					if (cursor < 27) {
						g.drawRect(14 + 14 * column, 46 + 14 * row, 12, 12);
					} else {
						g.drawRect(97, 88, 24, 12);
					}
				}

				if (playerName != null) {
					text.drawString(g, 0, 132, playerName);
				}

				// Fire, 5 or the left soft key act on the cell; the right soft key goes back to
				// the menu.
				if (keyArray[KEY_NUM5] > 0 || keyArray[KEY_FIRE] > 0 || keyArray[KEY_SOFT_LEFT] > 0) {
					keyArray[KEY_SOFT_LEFT] = 0;
					keyArray[KEY_FIRE] = 0;
					keyArray[KEY_NUM5] = 0;
					// Finishing rolls a random avatar and opens the avatar screen.
					if (cursor == 27) {
						cursor = 0;
						mode = 26;
						headId = (byte) randomInt(3);
						hairId = (byte) randomInt(5);
						eyeId = (byte) randomInt(3);
						clothesId = (byte) randomInt(3);
					} else if (cursor == 26) {
						if (playerName.length() > 0) {
							playerName = playerName.substring(0,
									playerName.length() - 1);
						}
					} else {
						if (playerName.length() < 10) {
							// Letter is column + row * 7 + 65, so cursor 7 appends H.
							playerName += "" + ((char) (column + row * 7 + 65));
						}
					}
				} else if (keyArray[KEY_SOFT_RIGHT] > 0) {
					keyArray[KEY_SOFT_RIGHT] = 0;
					cursor = 0;
					mode = 2;
				}
				break;
			}
			// Avatar screen: cursor 0 shows the girl set and 1 the boy set.
			case 26: {
				images[1].draw(g, 0, 0);
				for (byte i = 0; i < 2;) {
					if (cursor == i) {
						text.drawTextAligned(g, 0, 40 + 20 * i + cursorOffset, 260 + i, 2);
						cursorOffset += cursorDir;
						if (absValue(cursorOffset) > 2) {
							cursorDir = (byte) (-cursorDir);
						}
					} else {
						text.drawTextAligned(g, 0, 40 + 20 * i, 260 + i, 2);
					}

					i++;
				}

				if (keyArray[KEY_UP] > 0 || keyArray[KEY_NUM2] > 0
						|| keyArray[KEY_DOWN] > 0 || keyArray[KEY_NUM8] > 0) {
					clearKeys();
					cursor = (byte) (1 - cursor);

					// Without extraAvatars the toggle and fire open message prompt 3; with it they
					// reroll the look. The toggle happens first, so the other set shows on return.
					if (!extraAvatars) {
						popupActive = false;
						mode = 27;
						smsPromptType = 3;
					} else {
						headId = (byte) randomInt(3);
						hairId = (byte) randomInt(5);
						eyeId = (byte) randomInt(3);
						clothesId = (byte) randomInt(3);
					}
				} else {
					if (keyArray[KEY_NUM5] > 0 || keyArray[KEY_FIRE] > 0) {

						keyArray[KEY_FIRE] = 0;
						keyArray[KEY_NUM5] = 0;
						if (!extraAvatars) {
							popupActive = false;
							mode = 27;
							smsPromptType = 3;
						} else {
							headId = (byte) randomInt(3);
							hairId = (byte) randomInt(5);
							eyeId = (byte) randomInt(3);
							clothesId = (byte) randomInt(3);
						}
					}
				}
				int dx = 60;
				int dy = 80;
				if (cursor == 0) {
					images[2].drawFrame(g, dx - 15, dy - 5, clothesId);
					images[3].drawFrame(g, dx - 9, dy - 28, headId);
					images[4].drawFrame(g, dx - 7, dy - 17, eyeId);

					images[5].drawFrame(g, dx - 13, dy - 37, hairId);
				} else {
					images[6].drawFrame(g, dx - 15, dy - 5, clothesId);
					images[7].drawFrame(g, dx - 9, dy - 28, headId);
					images[8].drawFrame(g, dx - 7, dy - 17, eyeId);
					if (hairId != 5) {
						images[9].drawFrame(g, dx - 13, dy - 34, hairId);
					}
				}
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.drawString(text.texts[2], 20, 157, Graphics.HCENTER | Graphics.BOTTOM);

				g.drawString(text.texts[5], 108, 157, Graphics.HCENTER | Graphics.BOTTOM);

				g.drawString(text.texts[262], 63, 157, Graphics.HCENTER | Graphics.BOTTOM);
				// Left soft key takes sex from the cursor and resets the attribute points; right
				// soft key goes back to name entry with an empty name.
				if (keyArray[KEY_SOFT_LEFT] > 0) {
					keyArray[KEY_SOFT_LEFT] = 0;
					mode = 7;
					sex = cursor;
					cursor = 0;
					dynamism = 0;
					intelligence = 0;
					physique = 0;
					freeAttributePoints = 20;
				} else if (keyArray[KEY_SOFT_RIGHT] > 0) {
					keyArray[KEY_SOFT_RIGHT] = 0;
					cursor = 0;
					playerName = "";
					mode = 25;
				}
				break;
			}

			// Message prompt: text chosen by smsPromptType, keys handled by
			// handleMessageResponses.
			case 27:
				handleMessageResponses();
				g.setColor(0x78b9d8);
				g.fillRect(0, 0, 128, 160);
				g.setColor(0xff0000);
				if (smsPromptType == 1) {
					g.drawString("\u6309*\u952e\u53ef\u53d1\u9001\u77ed\u4fe1", 64, 15, 33);
					g.drawString("\u6765\u589e\u52a0\u60a8\u7684\u91d1\u94b1\u65705\u5143.", 64, 35, 33);
					g.drawString("\u77ed\u4fe1\u8d44\u8d39: 1\u5143/\u6761.", 64, 55, 33);
					g.drawString("\u6309#\u952e\u53d6\u6d88\u5e76\u8fd4\u56de\u6e38\u620f", 64, 75, 33);
				} else if (smsPromptType == 2) {
					g.drawString("\u6309*\u952e\u53ef\u53d1\u9001\u77ed\u4fe1", 64, 15, 33);
					g.drawString("\u6765\u7ee7\u7eed\u540e\u4e94\u5929\u7684\u6210\u957f.", 64, 35, 33);
					g.drawString("\u77ed\u4fe1\u8d44\u8d39: 1\u5143/\u6761.", 64, 55, 33);
					g.drawString("\u6309#\u952e\u53d6\u6d88\u5e76\u9000\u51fa\u6e38\u620f", 64, 75, 33);

				} else if (smsPromptType == 3) {
					g.drawString("\u6309*\u952e\u53ef\u53d1\u9001\u77ed\u4fe1", 64, 15, 33);
					g.drawString("\u6765\u4f7f\u7528\u66f4\u591a\u7684\u5934\u50cf.", 64, 35, 33);
					g.drawString("\u77ed\u4fe1\u8d44\u8d39: 1\u5143/\u6761.", 64, 55, 33);
					g.drawString("\u6309#\u952e\u53d6\u6d88\u5e76\u8fd4\u56de\u6e38\u620f", 64, 75, 33);
				}
				g.drawString("\u52a0\u5165qq\u7fa487654321", 64, 105, 33);
				g.drawString("\u6709\u673a\u4f1a\u83b7\u53d6\u66f4\u591a\u6e38\u620f!", 64, 123, 33);
				break;
			default:
				break;
		}

		// Example: a paint that took 15 ms since frameStart sleeps 25.
		if (System.currentTimeMillis() - frameStart < 40L) {
			try {

				Thread.sleep(40L - (System.currentTimeMillis() - frameStart));
			} catch (Exception e) {
			}
		}
		painting = false;
	}

	/**
	 * Star sends the message for the current prompt and pound declines. Prompt 1 adds 5 cash on
	 * success and prompt 3 unlocks extraAvatars; prompt 2 returns to play only when sent,
	 * otherwise it saves and goes to the main menu. Returns to mode 3 set popupActive, so the
	 * action screen starts in popup handling.
	 */
	private void handleMessageResponses() {
		if (keyArray[KEY_STAR] > 0) {
			keyArray[KEY_STAR] = 0;

			if (smsPromptType == 1) {
				if (sendSms("12345678",
						"SERVICE_CODE_A,GoodLuck!\u52a0qq\u7fa487654321\u83b7\u53d6\u66f4\u591a\u6e38\u620f!")) {
					cash += 5;
					popupActive = true;
					mode = 3;
					smsPromptType = 0;
				} else {
					popupActive = true;
					mode = 3;
					smsPromptType = 0;
				}
			} else if (smsPromptType == 2) {
				if (sendSms("12345678",
						"SERVICE_CODE_B,GoodLuck!\u52a0qq\u7fa487654321\u83b7\u53d6\u66f4\u591a\u6e38\u620f!")) {
					popupActive = true;
					mode = 3;
					smsPromptType = 0;
				} else {
					popupActive = true;
					saveGame();
					mode = 2;
					menuPage = 0;
					cursor = 0;
					selectedCard = 0;
					popupType = 0;
					popupTimer = 0;
					smsPromptType = 0;
				}
			} else if (smsPromptType == 3) {
				if (sendSms("12345678",
						"SERVICE_CODE_A,GoodLuck!\u52a0qq\u7fa487654321\u83b7\u53d6\u66f4\u591a\u6e38\u620f!")) {
					extraAvatars = true;
					popupActive = true;
					mode = 26;
					smsPromptType = 0;
				} else {
					popupActive = true;
					mode = 26;
					smsPromptType = 0;
				}
			}
		}
		if (keyArray[KEY_POUND] > 0) {
			keyArray[KEY_POUND] = 0;
			if (smsPromptType == 1) {
				popupActive = true;
				mode = 3;
				smsPromptType = 0;
			} else if (smsPromptType == 2) {
				popupActive = true;
				saveGame();
				mode = 2;
				menuPage = 0;
				cursor = 0;
				selectedCard = 0;
				popupType = 0;
				popupTimer = 0;
				smsPromptType = 0;
			} else if (smsPromptType == 3) {
				popupActive = true;
				mode = 26;
				smsPromptType = 0;
			}
		}
	}

	public boolean sendSms(String phone, String body) {

		MessageConnection conn = null;
		boolean result = true;

		try {
			String connection = "sms://" + phone;
			conn = (MessageConnection) Connector.open(connection);
			TextMessage msg = (TextMessage) conn.newMessage("text");
			msg.setAddress(connection);
			msg.setPayloadText(body);
			conn.send(msg);
		} catch (Throwable t) {
			result = false;
		}

		if (conn != null) {
			try {
				conn.close();
				return result;
			} catch (Exception ignore) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Snapshots the values first so the stat popup can compare old and new. Actions 50 and 61
	 * switch screens and return before clampStats. Example for action 20 with attributes 8, 6, 6:
	 * strength +750, culture -250, energy (-130 + 16) / 10 = -11, since division truncates toward
	 * zero.
	 */
	private void applyAction(byte action) {
		prevStrength = strength;
		prevBeauty = beauty;
		prevHumour = humour;
		prevCulture = culture;
		prevTraining = training;
		prevCharm = charm;
		prevEnergy = energy;
		prevCash = cash;
		prevAffection = cards[selectedCard][7];

		switch (action) {
			case 10:
				// Action 10 between 7:30 and 18:00 rests 1.5 hours for 5 energy; otherwise it
				// skips to 9:00 next day for 20.
				if (time >= 15 && time < 36) {
					time += 3;
					energy += 5;
				} else {
					day++;
					energy += 20;
					time = 18;
				}
				break;
			case 11:
				// Example with dynamism 6 and physique 8: (120 + 80) * 3 / 2 = 300, so training
				// gains 0.
				training += -300 + (20 * dynamism + 10 * physique) * 3 / 2;
				energy += 15;
				time += 2;
				break;
			case 12:
				humour += 500;
				energy -= 5;
				time += 3;
				break;
			case 20:
				strength += (40 * physique + 30 * dynamism) * 3 / 2;
				culture += -550 + (30 * intelligence + 20 * dynamism) * 2 / 2;
				energy += (-130 + 2 * physique) / 10;
				cash -= 5;
				time += 5;
				break;
			case 21:
				beauty += (40 * physique + 20 * intelligence) * 3 / 2;
				charm += (30 * dynamism + 20 * intelligence) * 3 / 2;
				humour += -300 + (20 * physique + 10 * dynamism) * 3 / 2;
				energy -= 8;
				cash -= 7;
				time += 4;
				break;
			case 30:
				humour += (50 * dynamism + 20 * intelligence) * 3 / 2;
				culture += (30 * intelligence + 10 * dynamism) * 3 / 2;
				training += -300 + (20 * dynamism + 10 * physique) * 3 / 2;
				charm += -250 + (10 * physique + 10 * intelligence) * 3 / 2;
				energy -= 7;
				time += 5;
				break;
			case 31:
				culture += (80 * intelligence + 20 * dynamism) * 3 / 2;
				charm += (40 * intelligence + 20 * physique) * 3 / 2;
				beauty += -300 + (20 * physique + 10 * intelligence) * 3 / 2;
				humour += -400 + (20 * dynamism + 20 * intelligence) * 3 / 2;
				energy += (-80 + 3 * intelligence) / 10;
				cash -= 5;
				time += 6;
				break;
			case 40:
				strength += -500 + (30 * physique + 20 * dynamism) * 3 / 2;
				// Energy gain: physique 8 and dynamism 6 give (220 + 24 + 12) / 10 = 25.
				energy += (220 + 3 * physique + 2 * dynamism) / 10;
				cash -= 10;
				time += 2;
				break;
			case 41:
				strength += -700 + (40 * physique + 30 * dynamism) * 3 / 2;
				training += (30 * dynamism + 10 * physique) * 3 / 2;
				energy += (-120 + 4 * dynamism) / 10;
				// Action 41 pays 10 cash; 60 and 80 also pay.
				cash += 10;
				time += 8;
				break;
			// Opens the card chooser and returns before clampStats; the snapshot above is still
			// taken.
			case 50:
				mode = 11;
				cursor = 0;
				time++;
				datePage = 0;
				return;
			case 51:
				culture += (40 * intelligence + 30 * dynamism) * 3 / 2;
				training += (40 * dynamism + 20 * physique) * 3 / 2;
				strength += -300 + (20 * physique + 10 * dynamism) * 3 / 2;
				energy -= 9;
				time += 4;
				break;
			case 60:
				cash += 12;
				energy -= 9;
				// Charm here has no 3 / 2 factor.
				charm += -400 + 20 * physique + 20 * intelligence;
				culture += (20 * intelligence + 10 * dynamism) * 3 / 2;
				training += (30 * dynamism + 10 * physique) * 3 / 2;
				time += 8;
				break;
			// Opens the shop; time goes up by 4 twice, 8 in all.
			case 61:
				mode = 8;
				time += 4;
				cursor = 0;
				time += 4;
				return;

			case 70:
				humour += (60 * dynamism + 20 * intelligence) * 3 / 2;
				beauty += (30 * physique + 20 * intelligence) * 3 / 2;
				training += (10 * dynamism + 10 * physique) * 3 / 2;
				strength += -300 + (20 * physique + 10 * dynamism) * 3 / 2;
				charm += -200 + (15 * intelligence + 10 * physique) * 3 / 2;
				energy -= 7;
				cash -= 10;
				time += 5;
				break;
			case 71:
				strength += (30 * physique + 20 * dynamism) * 3 / 2;
				humour += (40 * dynamism + 20 * intelligence) * 3 / 2;
				culture += -300 + (20 * intelligence + 10 * dynamism) * 3 / 2;
				energy -= 8;
				cash -= 10;
				time += 5;
				break;
			case 72:
				charm += (40 * intelligence + 30 * physique) * 3 / 2;
				beauty += (30 * physique + 20 * intelligence) * 3 / 2;
				culture += (30 * intelligence + 10 * dynamism) * 3 / 2;
				training += -300 + (20 * dynamism + 10 * physique) * 3 / 2;
				energy += (-90 + 2 * intelligence) / 10;
				cash -= 10;
				time += 5;
				break;
			case 80:
				humour += (30 * dynamism + 20 * intelligence) * 3 / 2;
				training += (20 * dynamism + 10 * physique) * 3 / 2;
				beauty += -200 + (10 * physique + 10 * intelligence) * 3 / 2;
				charm += -400 + (30 * intelligence + 10 * physique) * 3 / 2;
				energy += (-130 + 4 * physique) / 10;
				cash += 10;
				time += 8;
				break;
			case 81:
				// Physique 8 gives (260 - 160) / 10 = 10 energy.
				energy += (260 - 20 * physique) / 10;
				humour += (50 * dynamism + 20 * intelligence) * 3 / 2;
				charm += -300 + (15 * intelligence + 10 * physique) * 3 / 2;
				beauty += -200 + (10 * physique + 10 * intelligence) * 3 / 2;
				cash -= 5;
				time += 2;
				break;
			case 82:
				training += (50 * dynamism + 20 * physique) * 3 / 2;
				humour += (30 * dynamism + 20 * intelligence) * 3 / 2;
				beauty += -400 + (20 * physique + 20 * intelligence) * 3 / 2;
				charm += -200 + (10 * intelligence + 10 * physique) * 3 / 2;
				energy += (-70 + 2 * physique + 1 * dynamism) / 10;
				cash -= 7;
				time += 8;
				break;
			// Back entries, code 0 after checkAction resets, and unknown codes change nothing.
			default:
				return;
		}
		clampStats();
	}

	/**
	 * absValue of the next int modulo max; callers use it as 0..max-1, so randomInt(4) picks a
	 * gift index.
	 */
	public int randomInt(int max) {
		return absValue(random.nextInt()) % max;
	}

	/**
	 * Marks only the direction and 2, 4, 6, 8 keys released, so a held key acts once; handlers
	 * clear fire and soft keys to 0 themselves.
	 */
	private void clearKeys() {
		keyArray[KEY_UP] = -1;
		keyArray[KEY_DOWN] = -1;
		keyArray[KEY_LEFT] = -1;
		keyArray[KEY_RIGHT] = -1;

		keyArray[KEY_NUM2] = -1;
		keyArray[KEY_NUM8] = -1;
		keyArray[KEY_NUM4] = -1;
		keyArray[KEY_NUM6] = -1;
	}

	public void run() {
		while (mode != 6) {

			frameStart = System.currentTimeMillis();
			// serviceRepaints waits for paint to finish, so paint's sleep sets the loop's pace.
			repaint();
			serviceRepaints();
			frameCount++;
		}
		// After mode 6 from the main menu, releases resources and ends the midlet.
		freeResources();
		System.gc();
		mode = 6;
		midlet.notifyDestroyed();
		midlet.destroyApp(false);

	}

	// record layout: attributes, stats as (value / 128, value % 128), energy, cash, time, day,
	// gifts, 12 cards of 9 bytes, selected card, volume, avatar and player name
	private boolean saveGame() {
		byte buf[] = new byte[150];
		// Saves only once a game exists; otherwise nothing is written.
		if (cards != null && score != null) {
			try {
				// true creates the store on the first save.
				RecordStore rs = RecordStore.openRecordStore("DatingValRecord", true);

				buf[0] = physique; // attributes
				buf[1] = intelligence;
				buf[2] = dynamism;
				// Example: strength 1400 stores 10 and 120; clampStats keeps every value small
				// enough for a high byte under 128.
				buf[3] = (byte) (strength / 128);
				buf[4] = (byte) (strength % 128);
				buf[5] = (byte) (beauty / 128);
				buf[6] = (byte) (beauty % 128);
				buf[7] = (byte) (culture / 128);
				buf[8] = (byte) (culture % 128);
				buf[9] = (byte) (humour / 128);
				buf[10] = (byte) (humour % 128);
				buf[11] = (byte) (charm / 128);
				buf[12] = (byte) (charm % 128);
				buf[13] = (byte) (training / 128);
				buf[14] = (byte) (training % 128);
				buf[15] = energy;
				buf[16] = (byte) (cash / 128);
				buf[17] = (byte) (cash % 128);
				buf[18] = (byte) (time);
				buf[19] = 0;
				buf[20] = day;
				for (int k = 0; k < 4;) {
					buf[21 + k] = giftCounts[k];
					k++;
				}

				for (int r = 0; r < 12;) {
					buf[25 + r * 9] = cards[r][0];
					buf[26 + r * 9] = cards[r][1];
					buf[27 + r * 9] = cards[r][2];
					buf[28 + r * 9] = cards[r][3];
					buf[29 + r * 9] = cards[r][4];
					buf[30 + r * 9] = cards[r][5];
					buf[31 + r * 9] = cards[r][6];
					buf[32 + r * 9] = cards[r][7];
					buf[33 + r * 9] = cards[r][8];

					r++;
				}

				buf[133] = selectedCard;
				// Stores 0 for sound off, else volume / 10.
				buf[134] = soundOn ? (byte) (volume / 10) : (byte) 0;
				buf[135] = (byte) sex;
				buf[136] = (byte) clothesId;
				buf[137] = (byte) headId;
				buf[138] = (byte) eyeId;
				buf[139] = (byte) hairId;

				for (int i = 0; i < 10; i++) {
					if (playerName.length() > i) {
						buf[140 + i] = (byte) (playerName.charAt(i) - 65);
					} else {
						buf[140 + i] = -1;
					}
				}

				// Overwrites record 1 when the store holds one record, else adds one.
				if (rs.getNumRecords() == 1) {
					rs.setRecord(1, buf, 0, 150);
				} else {
					rs.addRecord(buf, 0, 150);
				}

				rs.closeRecordStore();
			} catch (Exception e) {
				System.err.println("Exception caught while saving record");
				e.printStackTrace();
			}
			System.gc();
			// Returns true even when writing threw.
			return true;
		}
		return true;
	}

	/**
	 * Left and right wrap over the four gifts; confirm buys one if cash reaches the price and
	 * returns to location 6. With too little cash it returns at once, leaving mode and keys as
	 * they are.
	 */
	private void handleShop() {
		boolean confirm = keyArray[KEY_FIRE] == 1 || keyArray[KEY_SOFT_LEFT] == 1 || keyArray[KEY_NUM5] == 1;
		boolean back = keyArray[KEY_SOFT_RIGHT] == 1;
		boolean left = keyArray[KEY_LEFT] == 1 || keyArray[KEY_NUM4] == 1;
		boolean right = keyArray[KEY_RIGHT] == 1 || keyArray[KEY_NUM6] == 1;
		if (left && --cursor < 0) {
			cursor = 3;
		}
		if (right && ++cursor > 3) {
			cursor = 0;
		}
		if (confirm) {
			switch (cursor) {
				case 0:
					if (cash < 10) {
						return;
					}
					cash -= 10;
					giftCounts[0]++;
					break;
				case 1:
					if (cash < 15) {
						return;
					}
					cash -= 15;
					giftCounts[1]++;
					break;
				case 2:
					if (cash < 25) {
						return;
					}
					cash -= 25;
					giftCounts[2]++;
					break;
				case 3:
					if (cash < 5) {
						return;
					}
					cash -= 5;
					giftCounts[3]++;
					break;
				default:
					break;
			}
			back = true;
		}
		if (back) {
			mode = 3;
			location = 6;
			cursor = 0;
		}
		keyArray[KEY_SOFT_LEFT] = 0;
		keyArray[KEY_NUM5] = 0;
		keyArray[KEY_FIRE] = 0;
		keyArray[KEY_SOFT_RIGHT] = 0;
		clearKeys();
	}

	private void handleDateMap() {
		boolean confirm = keyArray[KEY_FIRE] == 1 || keyArray[KEY_SOFT_LEFT] == 1 || keyArray[KEY_NUM5] == 1;
		boolean back = keyArray[KEY_SOFT_RIGHT] == 1;
		boolean left = keyArray[KEY_LEFT] == 1 || keyArray[KEY_NUM4] == 1;
		boolean right = keyArray[KEY_RIGHT] == 1 || keyArray[KEY_NUM6] == 1;
		// Left and right cycle buildings 1..7, skipping 4: right from 3 goes to 5, left from 1 to
		// 7.
		if (left) {
			if (--cursor < 1) {
				cursor = 7;
			}
			if (cursor == 4) {
				cursor = 3;
			}
		}
		if (right) {
			if (++cursor > 7) {
				cursor = 1;
			}
			if (cursor == 4) {
				cursor = 5;
			}
		}
		if (confirm) {
			// The first confirm only dismisses the reply bubble, for half an hour.
			if (dialogTextId == 200) {
				dialogTextId = 0;
				time++;
				keyArray[KEY_SOFT_LEFT] = 0;
				keyArray[KEY_NUM5] = 0;
				keyArray[KEY_FIRE] = 0;
				keyArray[KEY_SOFT_RIGHT] = 0;
				clearKeys();
				return;
			}
			prevStrength = strength;
			prevBeauty = beauty;
			prevHumour = humour;
			prevCulture = culture;
			prevTraining = training;
			prevCharm = charm;
			prevEnergy = energy;
			prevCash = cash;
			prevAffection = cards[selectedCard][7];
			switch (cursor) {
				case 1:
					// Affection rises by 10 on every date, while two stats fall with the
					// attributes. Example: physique 8 and dynamism 6 take 280 from strength at
					// place 1.
					cards[selectedCard][7] += 10;
					strength -= 20 * physique + 20 * dynamism;
					beauty -= 20 * physique + 20 * intelligence;
					break;
				case 2:
					cards[selectedCard][7] += 10;
					culture -= 20 * intelligence + 20 * dynamism;
					humour -= 20 * dynamism + 20 * intelligence;
					break;
				case 3:
					cards[selectedCard][7] += 10;
					beauty -= 20 * physique + 20 * intelligence;
					charm -= 20 * intelligence + 20 * physique;
					break;
				case 5:
					cards[selectedCard][7] += 10;
					training -= 20 * dynamism + 20 * physique;
					charm -= 20 * intelligence + 20 * physique;
					break;
				case 6:
					cards[selectedCard][7] += 10;
					humour -= 20 * dynamism + 20 * intelligence;
					strength -= 20 * physique + 20 * dynamism;
					break;
				case 7:
					cards[selectedCard][7] += 10;
					training -= 20 * dynamism + 20 * physique;
					culture -= 20 * intelligence + 20 * dynamism;
					break;
				default:
					break;
			}
			// Every date costs 15 energy and 15 cash with no check beforehand; clampStats floors
			// both at 0.
			energy -= 15;
			cash -= 15;
			clampStats();
			// Back to the action screen with the change popup, waiting for a key.
			mode = 3;
			cursor = 0;
			popupActive = true;
			popupTimer = 1;
			popupType = 8;
			if (soundOn) {
				sound.stop(musicTrack);
				musicPlaying = false;
				musicTrack = 0;
			}
		}
		// Back returns to talking.
		if (back) {
			mode = 4;
			cursor = 0;
		}
		keyArray[KEY_SOFT_LEFT] = 0;
		keyArray[KEY_NUM5] = 0;
		keyArray[KEY_FIRE] = 0;
		keyArray[KEY_SOFT_RIGHT] = 0;
		clearKeys();
	}

	/**
	 * Talk mode (giftMode false, mode 4) or gift mode (mode 9). Cursor 0..3 picks talk, open
	 * gifts, and choices 2 and 3, which go to chooseLine with choice = cursor.
	 */
	private void handleDialog(Graphics g, boolean giftMode) {
		// Talk and gift screens share these key tests; left and up step back, right and down
		// forward.
		boolean confirm = keyArray[KEY_FIRE] == 1 || keyArray[KEY_SOFT_LEFT] == 1 || keyArray[KEY_NUM5] == 1;
		boolean back = keyArray[KEY_SOFT_RIGHT] == 1;
		boolean left = keyArray[KEY_LEFT] == 1 || keyArray[KEY_NUM4] == 1;
		boolean right = keyArray[KEY_RIGHT] == 1 || keyArray[KEY_NUM6] == 1;
		boolean down = keyArray[KEY_NUM8] == 1 || keyArray[KEY_DOWN] == 1;
		boolean up = keyArray[KEY_NUM2] == 1 || keyArray[KEY_UP] == 1;
		// Switches to slot 1 once on entry; the test keeps it from restarting.
		if (soundOn && musicTrack != 1) {
			sound.stop(musicTrack);
			musicTrack = 1;
			sound.setVolume(musicTrack, volume);
			sound.play(musicTrack, false);
			musicPlaying = true;
		}
		// First frame: greet and spend half an hour.
		if (dialogStep == 0) {
			dialogStep++;
			dialogTextId = chooseLine(selectedCard, (byte) 4, (byte) 0);
			time++;
		}
		if ((left || up) && --cursor < 0) {
			cursor = 3;
		}
		if ((right || down) && ++cursor > 3) {
			cursor = 0;
		}
		if (confirm) {
			if (giftMode) {
				// Gives the gift under the cursor only when in stock; cursor is the gift index.
				if (giftCounts[cursor] > 0) {
					mode = 4;
					dialogTextId = chooseLine(selectedCard, (byte) 1, cursor);
					// Refusal (138) keeps the gift; a liked gift (196) adds 6 affection, another
					// (198) adds 2.
					if (dialogTextId != 138) {
						giftCounts[cursor]--;
					}
					cursor = 0;
					if (dialogTextId == 196) {
						cards[selectedCard][7] += 6;
					}
					if (dialogTextId == 198) {
						cards[selectedCard][7] += 2;
					}
					clampStats();
				}
			} else if (cursor == 1) {
				// Cursor 1 opens gift mode.
				mode = 9;
				cursor = 0;
			} else {
				// dialogStep is 1 after the greeting, so the eighth choice makes it 9 and gets
				// 142.
				if (++dialogStep > 8) {
					dialogTextId = 142;
				} else {
					dialogTextId = chooseLine(selectedCard, cursor, (byte) 0);
				}
				if (dialogTextId == 201) {
					mode = 5;
					musicPlaying = false;
					sound.stop(musicTrack);
					cursor = 0;
					dialogStep = 0;
				}
				// Opens the date map at building 1.
				if (dialogTextId == 200) {
					mode = 10;
					cursor = 1;
					dialogStep = 0;
				}
			}
		}
		if (back) {
			if (!giftMode) {
				// Back from talking returns to location 5, whose entry 0 opened the chooser, and
				// restarts slot 0.
				location = 5;
				mode = 3;
				dialogStep = 0;
				dialogTextId = 0;
				if (soundOn) {
					sound.stop(musicTrack);
					musicTrack = 0;
					sound.setVolume(musicTrack, volume);
					sound.play(musicTrack, false);
				}
			} else {
				mode = 4;
			}
			cursor = 0;
		}
		keyArray[KEY_SOFT_LEFT] = 0;
		keyArray[KEY_NUM5] = 0;
		keyArray[KEY_FIRE] = 0;
		keyArray[KEY_SOFT_RIGHT] = 0;
		clearKeys();
	}

	/**
	 * Each confirm advances the stage; stage 2 after the closing screen, or 11 after the
	 * out-of-days screen, deletes the save and opens menu page 3.
	 */
	private void handleResultScreen() {
		if (keyArray[KEY_FIRE] == 1 || keyArray[KEY_SOFT_LEFT] == 1 || keyArray[KEY_NUM5] == 1) {
			cursor++;
			if (cursor == 2 || cursor == 11) {
				deleteSaveRecord();
				mode = 2;
				cursor = 0;
				location = 0;
				musicPlaying = false;
				menuPage = 3;
			}
		}
		keyArray[KEY_SOFT_LEFT] = 0;
		keyArray[KEY_NUM5] = 0;
		keyArray[KEY_FIRE] = 0;
		keyArray[KEY_SOFT_RIGHT] = 0;
		clearKeys();
	}

	/**
	 * One frame of the map and buildings: advances the clock, runs the open popup, else moves the
	 * cursor, applies actions, or opens pause and info popups.
	 */
	private void handleActionScreen() {
		boolean confirm = keyArray[KEY_FIRE] == 1 || keyArray[KEY_SOFT_LEFT] == 1 || keyArray[KEY_NUM5] == 1;
		boolean back = keyArray[KEY_SOFT_RIGHT] == 1;
		boolean left = keyArray[KEY_LEFT] == 1 || keyArray[KEY_NUM4] == 1;
		boolean right = keyArray[KEY_RIGHT] == 1 || keyArray[KEY_NUM6] == 1;
		boolean up = keyArray[KEY_UP] == 1 || keyArray[KEY_NUM2] == 1;
		boolean down = keyArray[KEY_DOWN] == 1 || keyArray[KEY_NUM8] == 1;
		// half an hour passes every three minutes of play
		if (System.currentTimeMillis() > lastTimeTick + 180000L) {
			time++;
			lastTimeTick = System.currentTimeMillis();
		}
		// A popup takes all input; nothing else runs this frame.
		if (popupActive) {
			if (popupType == 1) {
				if (pauseMenuPage == 0) {
					if (confirm) {
						// Row 4 saves and quits to the menu, 2 resumes, 3 toggles sound, 0 and 1
						// open pages 1 and 2.
						if (pauseCursor == 4) {
							saveGame();
							mode = 2;
							menuPage = 0;
							cursor = 0;
							selectedCard = 0;
							popupType = 0;
							popupTimer = 0;
						} else if (pauseCursor == 2) {
							popupActive = false;
							cursor = 0;
						} else if (pauseCursor == 3) {
							soundOn = !soundOn;
						} else if (pauseCursor <= 1) {
							pauseMenuPage = (byte) (pauseCursor + 1);
							selectedCard = 0;
						}
					} else if (back) {
						popupActive = false;
						cursor = 0;
					}
					// Stops music at once when sound is off.
					if (!soundOn) {
						sound.stop(musicTrack);
						musicPlaying = false;
					}
					if (up && --pauseCursor < 0) {
						pauseCursor = 4;
					}
					if (down && ++pauseCursor > 4) {
						pauseCursor = 0;
					}
				} else if (pauseMenuPage == 1) {
					if (confirm || back) {
						pauseMenuPage = 0;
					}
				} else if (pauseMenuPage == 2) {
					// Left or up steps back one card, otherwise right or down forward, wrapping
					// over 0..11.
					if (keyArray[KEY_LEFT] <= 0 && keyArray[KEY_UP] <= 0 && keyArray[KEY_NUM4] <= 0
							&& keyArray[KEY_NUM2] <= 0) {
						if (keyArray[KEY_RIGHT] > 0 || keyArray[KEY_DOWN] > 0 || keyArray[KEY_NUM8] > 0
								|| keyArray[KEY_NUM6] > 0) {
							selectedCard++;
							if (selectedCard > 11) {
								selectedCard = 0;
							}
						}
					} else {
						selectedCard--;
						if (selectedCard < 0) {
							selectedCard = 11;
						}
					}
					if (confirm || back) {
						pauseMenuPage = 0;
					}
				}
			} else if (back || confirm || left || up || right || down) {
				// Other popups close on any key.
				popupActive = false;
			}
			keyArray[KEY_SOFT_LEFT] = 0;
			keyArray[KEY_NUM5] = 0;
			keyArray[KEY_FIRE] = 0;
			keyArray[KEY_SOFT_RIGHT] = 0;
			clearKeys();
			return;
		}
		// Restarts slot 0 after a popup or screen cleared musicPlaying.
		if (soundOn && !musicPlaying) {
			sound.stop(musicTrack);
			musicTrack = 0;
			sound.setVolume(musicTrack, volume);
			sound.play(musicTrack, false);
			musicPlaying = true;
		}
		if (location == 0) {
			// the map places its eight buildings in a grid
			if (down) {
				// Down: 0, 1 go to 3, 4; 2 to 7; 3, 4 to 5, 6; 5, 6, 7 back to 0, 1, 2. Up is the
				// reverse.
				if (cursor == 0 || cursor == 1) {
					cursor += 3;
				} else if (cursor == 2) {
					cursor = 7;
				} else if (cursor == 3 || cursor == 4) {
					cursor += 2;
				} else if (cursor == 5 || cursor == 6 || cursor == 7) {
					cursor -= 5;
				}
			}
			if (up) {
				if (cursor == 3 || cursor == 4) {
					cursor -= 3;
				} else if (cursor == 7) {
					cursor = 2;
				} else if (cursor == 5 || cursor == 6) {
					cursor -= 2;
				} else if (cursor == 0 || cursor == 1 || cursor == 2) {
					cursor += 5;
				}
			}
		} else if (down) {
			// In a building, down jumps to the back entry.
			cursor = (byte) (groupSizes[location] - 1);
		}
		// Left and right also run on the map, stepping 0..7 in order with wrap.
		if (left && --cursor < 0) {
			cursor = (byte) (groupSizes[location] - 1);
		}
		if (right && ++cursor > groupSizes[location] - 1) {
			cursor = 0;
		}
		if (confirm) {
			switch (location) {
				case 0:
					// Building n is location n + 1.
					if (cursor >= 0 && cursor <= 7) {
						location = (byte) (cursor + 1);
					}
					cursor = 0;
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					// The code is rebuilt after checkAction, which sets it to 0 for back.
					if (checkAction()) {
						applyAction((byte) (location * 10 + cursor));
					}
					break;
				default:
					System.err.println("where are you ?");
					break;
			}
		}
		// Right soft key: pause menu at location 1, info popup elsewhere, the map included.
		if (back) {
			popupActive = true;
			if (location == 1) {
				cursor = 0;
				popupType = 1;
				popupTimer = 1;
				pauseMenuPage = 0;
				pauseCursor = 0;
			} else {
				popupType = 3;
				popupTimer = 1;
			}
		}
		keyArray[KEY_SOFT_LEFT] = 0;
		keyArray[KEY_NUM5] = 0;
		keyArray[KEY_FIRE] = 0;
		keyArray[KEY_SOFT_RIGHT] = 0;
		clearKeys();
	}

	/**
	 * Confirm stores the language code for cursor, builds the text renderer from /level/trad.txt
	 * and opens the sound question.
	 */
	private void setLanguage() {
		boolean confirm = keyArray[KEY_FIRE] == 1 || keyArray[KEY_SOFT_LEFT] == 1 || keyArray[KEY_NUM5] == 1;
		String[] languages = { "fr", "de", "en", "es", "it", "pt" };
		if (confirm) {
			GameMidlet.language = languages[cursor];
			text = new TextRenderer(128, 128, 1, 0, "/level/trad.txt");
			System.gc();
			mode = 20;
			cursor = 0;
		}
		keyArray[KEY_SOFT_LEFT] = 0;
		keyArray[KEY_NUM5] = 0;
		keyArray[KEY_FIRE] = 0;
		clearKeys();
	}

	/**
	 * Main menu frame: starts music, counts popupTimer down to 0, moves the cursor, changes volume
	 * on the options page and runs the chosen entry.
	 */
	private void handleMainMenu() {
		boolean confirm = keyArray[KEY_FIRE] == 1 || keyArray[KEY_SOFT_LEFT] == 1 || keyArray[KEY_NUM5] == 1;
		boolean back = keyArray[KEY_SOFT_RIGHT] == 1;
		boolean up = keyArray[KEY_NUM2] == 1 || keyArray[KEY_UP] == 1;
		boolean left = keyArray[KEY_LEFT] == 1 || keyArray[KEY_NUM4] == 1;
		boolean right = keyArray[KEY_RIGHT] == 1 || keyArray[KEY_NUM6] == 1;
		boolean down = keyArray[KEY_NUM8] == 1 || keyArray[KEY_DOWN] == 1;
		if (soundOn && !musicPlaying) {
			sound.stop(musicTrack);
			musicTrack = 0;
			sound.setVolume(musicTrack, volume);
			sound.play(musicTrack, false);
			musicPlaying = true;
		}
		if (--popupTimer < 0) {
			popupTimer = 0;
		}
		// Up on page 0 can reach 0, where no row lights; from 0 it wraps to 6, and down wraps 6 to
		// 1. Page 1 stays within 0..1.
		if (up) {
			if (menuPage == 0 && --cursor < 0) {
				cursor = 6;
			}
			if (menuPage == 1 && --cursor < 0) {
				cursor = 0;
			}
		}
		if (down) {
			if (menuPage == 0 && ++cursor > 6) {
				cursor = 1;
			}
			if (menuPage == 1 && ++cursor > 1) {
				cursor = 1;
			}
		}
		// Volume moves by 10 within 0..100 only while sound is on.
		if (menuPage == 1 && soundOn) {
			if (left && (volume -= 10) < 0) {
				volume = 0;
			}
			if (right && (volume += 10) > 100) {
				volume = 100;
			}
			if (left || right) {
				sound.setVolume(musicTrack, volume);
			}
		}
		if (confirm) {
			switch (menuPage) {
				case 0:
					switch (cursor) {
						case 1:
							mode = 25;
							playerName = "";
							cursor = 0;
							menuPage = 0;
							break;
						case 2: {
							// loadSave overwrites soundOn, so the current choice is kept.
							boolean wasSoundOn = soundOn;
							if (!loadSave()) {
								// Failed load: show the notice for 30 frames.
								popupTimer = 30;
								break;
							}
							soundOn = wasSoundOn;
							mode = 3;
							location = 0;
							cursor = 0;
							popupActive = false;
							// Starts the half-hour timer fresh.
							lastTimeTick = System.currentTimeMillis();
							break;
						}
						case 3:
							menuPage = 1;
							cursor = 0;
							break;
						case 4:
							menuPage = 2;
							cursor = 0;
							break;
						case 5:
							menuPage = 3;
							break;
						case 6:
							// Mode 6 ends run's loop.
							mode = 6;
							break;
						default:
							break;
					}
					break;
				case 1:
					// Options row 0 opens the language screen, row 1 toggles sound.
					if (cursor == 0) {
						mode = 12;
						cursor = 0;
					} else {
						soundOn = !soundOn;
					}
					if (!soundOn) {
						sound.stop(musicTrack);
						musicPlaying = false;
					}
					break;
				case 2:
					// Help: the first confirm turns the page.
					if (cursor == 0) {
						cursor++;
						break;
					}
					// The second help page leads into the tutorial, which ends in the main menu.
					mode = 13;
					storyPage = 0;
					storyTimer = 0;
					break;
				case 3:
					menuPage = 0;
					cursor = 0;
					break;
				default:
					break;
			}
		}
		if (back) {
			menuPage = 0;
		}
		keyArray[KEY_SOFT_LEFT] = 0;
		keyArray[KEY_NUM5] = 0;
		keyArray[KEY_FIRE] = 0;
		keyArray[KEY_SOFT_RIGHT] = 0;
		clearKeys();
	}

	/**
	 * Any confirm or back leaves the text page; then left and right browse all twelve cards,
	 * confirm talks to the shown one and back returns to the action screen.
	 */
	private void handleCardChoice() {
		boolean confirm = keyArray[KEY_FIRE] == 1 || keyArray[KEY_SOFT_LEFT] == 1 || keyArray[KEY_NUM5] == 1;
		boolean back = keyArray[KEY_SOFT_RIGHT] == 1;
		boolean left = keyArray[KEY_LEFT] == 1 || keyArray[KEY_NUM4] == 1;
		boolean right = keyArray[KEY_RIGHT] == 1 || keyArray[KEY_NUM6] == 1;
		if (datePage == 1) {
			if (left && --selectedCard < 0) {
				selectedCard = 11;
			}
			if (right && ++selectedCard > 11) {
				selectedCard = 0;
			}
			if (confirm) {
				mode = 4;
				cursor = 0;
			}
			if (back) {
				mode = 3;
				cursor = 0;
			}
		} else if (confirm || back) {
			datePage = 1;
		}
		keyArray[KEY_SOFT_LEFT] = 0;
		keyArray[KEY_NUM5] = 0;
		keyArray[KEY_FIRE] = 0;
		keyArray[KEY_SOFT_RIGHT] = 0;
		clearKeys();
	}

	/**
	 * Attribute screen: up and down pick a row, left takes a point back and right spends one, each
	 * attribute staying in 0..10.
	 */
	private void handleAttributeScreen() {
		boolean confirm = keyArray[KEY_FIRE] == 1 || keyArray[KEY_SOFT_LEFT] == 1 || keyArray[KEY_NUM5] == 1;
		boolean randomize = keyArray[KEY_SOFT_RIGHT] == 1;
		boolean left = keyArray[KEY_LEFT] == 1 || keyArray[KEY_NUM4] == 1;
		boolean right = keyArray[KEY_RIGHT] == 1 || keyArray[KEY_NUM6] == 1;
		boolean up = keyArray[KEY_UP] == 1 || keyArray[KEY_NUM2] == 1;
		boolean down = keyArray[KEY_DOWN] == 1 || keyArray[KEY_NUM8] == 1;
		if (up && --cursor < 0) {
			cursor = 2;
		}
		if (down && ++cursor > 2) {
			cursor = 0;
		}
		if (left) {
			switch (cursor) {
				case 0:
					// At 0 nothing is refunded.
					if (--physique < 0) {
						physique = 0;
						break;
					}
					freeAttributePoints++;
					break;
				case 1:
					if (--intelligence < 0) {
						intelligence = 0;
						break;
					}
					freeAttributePoints++;
					break;
				case 2:
					if (--dynamism < 0) {
						dynamism = 0;
						break;
					}
					freeAttributePoints++;
					break;
				default:
					break;
			}
		}
		if (right && freeAttributePoints > 0) {
			switch (cursor) {
				case 0:
					// At 10 the point is kept: 10 goes to 11, back to 10, and freeAttributePoints
					// is unchanged.
					if (++physique > 10) {
						physique = 10;
						break;
					}
					freeAttributePoints--;
					break;
				case 1:
					if (++intelligence > 10) {
						intelligence = 10;
						break;
					}
					freeAttributePoints--;
					break;
				case 2:
					if (++dynamism > 10) {
						dynamism = 10;
						break;
					}
					freeAttributePoints--;
					break;
				default:
					break;
			}
		}
		// Needs all 20 points placed and each attribute at least 1. Starting stats are (attr - 1)
		// * 200 or (attr - 3) * 200, floored at 0. Example: physique 8 gives strength 1400 and
		// beauty 1000.
		if (confirm && freeAttributePoints == 0 && dynamism > 0 && physique > 0 && intelligence > 0) {
			strength = (short) ((physique - 1) * 200);
			beauty = (short) ((physique - 3) * 200);
			culture = (short) ((intelligence - 1) * 200);
			humour = (short) ((dynamism - 3) * 200);
			charm = (short) ((intelligence - 3) * 200);
			training = (short) ((dynamism - 1) * 200);
			if (strength < 0) {
				strength = 0;
			}
			if (beauty < 0) {
				beauty = 0;
			}
			if (culture < 0) {
				culture = 0;
			}
			if (humour < 0) {
				humour = 0;
			}
			if (charm < 0) {
				charm = 0;
			}
			if (training < 0) {
				training = 0;
			}
			// initNewGame runs after the stats because card interests read the attributes.
			initNewGame();
			mode = 3;
			popupActive = false;
			location = 0;
			cursor = 0;
			lastTimeTick = System.currentTimeMillis();
			// Start at 9:00.
			time = 18;
		}
		if (randomize) {
			// physique and intelligence are 1..9 and sum to at least 10. That keeps dynamism in
			// 2..10.
			// Example: 4 + 7 leaves 9.
			do {
				physique = (byte) (randomInt(9) + 1);
				intelligence = (byte) (randomInt(9) + 1);
			} while (physique + intelligence < 10);
			dynamism = (byte) (20 - physique - intelligence);
			freeAttributePoints = 0;
		}
		keyArray[KEY_SOFT_LEFT] = 0;
		keyArray[KEY_NUM5] = 0;
		keyArray[KEY_FIRE] = 0;
		keyArray[KEY_SOFT_RIGHT] = 0;
		clearKeys();
	}

	/**
	 * Shared by intro and tutorial: starts music, lets fire, 5 or a soft key skip to the main
	 * menu, and advances storyTimer one per frame.
	 */
	private void handleTimeAdvance() {
		boolean skip = keyArray[KEY_FIRE] == 1 || keyArray[KEY_SOFT_LEFT] == 1 || keyArray[KEY_NUM5] == 1
				|| keyArray[KEY_SOFT_RIGHT] == 1;
		if (soundOn && !musicPlaying) {
			sound.stop(musicTrack);
			musicTrack = 0;
			sound.setVolume(musicTrack, volume);
			sound.play(musicTrack, false);
			musicPlaying = true;
		}
		if (skip) {
			mode = 2;
			menuPage = 0;
			cursor = 0;
			storyTimer = 0;
			storyPage = 0;
			cursorOffset = 0;
		}
		storyTimer++;
		keyArray[KEY_SOFT_LEFT] = 0;
		keyArray[KEY_NUM5] = 0;
		keyArray[KEY_FIRE] = 0;
		keyArray[KEY_SOFT_RIGHT] = 0;
		clearKeys();
	}
}
