/*
 * Calls the rule methods directly on statics set by hand, with no emulator: markup, replacement,
 * fixed-point trigonometry, particle hits, the record table in Gfx.recordData, multi-tap entry and
 * menu keys. Each test first sets every field its method reads, because statics carry over between
 * tests in one JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, called as the screens call them, without the emulator. */
public class RulesTest {
	@Test
	public void decodeMarkupTurnsHexEscapesIntoCharacters() {
		// ## gives one #, and # followed by four hex digits gives that character, as #0041 gives
		// A.
		assertEquals("a#bAc", Gfx.decodeMarkup("a##b#0041c#04"));
		assertEquals("@", Gfx.decodeMarkup("#004a"));
		assertEquals("10 руб", Gfx.decodeMarkup("10 #0440#0443#0431"));
	}

	@Test
	public void replaceSwapsEveryOccurrence() {
		assertEquals("abxab", Gfx.replace("<n>x<n>", "<n>", "ab"));
		assertEquals("score 42!", Gfx.replaceWithInt("score <score>!", "<score>", 42));
		assertEquals("none", Gfx.replace("none", "<n>", "x"));
	}

	@Test
	public void sinAndCosFollowTheCircleIn1608Units() {
		assertEquals(0, GameScreen.sin(0));
		// 402 units make a quarter turn and 256 stands for 1, so a full circle is 1608 units and
		// an eighth turn gives 181 (256 divided by √2).
		assertEquals(256, GameScreen.sin(402));
		assertEquals(-256, GameScreen.sin(-402));
		assertEquals(-256, GameScreen.sin(1206));
		assertEquals(256, GameScreen.cos(0));
		assertEquals(181, GameScreen.sin(201), 1);
		assertEquals(GameScreen.sin(100), GameScreen.sin(100 + 1608));
		assertEquals(0, GameScreen.sin(804), 1);
	}

	@Test
	public void aParticleCrossingTheBarsTopBetweenItsEdgesIsAHit() {
		GameScreen.barX = 60;
		GameScreen.barY = 100;
		GameScreen.barWidth = 20;
		GameScreen.barFrameHeight = 42;
		GameScreen.particles = new int[120];
		GameScreen.sinFactor = GameScreen.cosFactor = 0;
		int[] xs = {50, 70, 38, 62};
		// Each particle has six ints: slot 0 is 0 for the four in use and -100 for the rest.
		// Positions are shifted left by 8, and slots 1 and 3 (x) and 2 and 4 (y) start equal, just
		// above barY 100.
		for (int i = 0; i < 20; i++) {
			GameScreen.particles[i * 6] = i < xs.length ? 0 : -100;
			GameScreen.particles[i * 6 + 1] = GameScreen.particles[i * 6 + 3] = (i < xs.length ? xs[i] : 0) << 8;
			GameScreen.particles[i * 6 + 2] = GameScreen.particles[i * 6 + 4] = (100 << 8) - 10;
		}
		GameScreen.pathStep = 0;
		GameScreen.hitMark = 0;
		GameScreen.hits = 16;
		GameScreen.roundEnded = false;
		// The first update counts nothing; the second scores three of the four, taking hits from
		// 16 to 19, and ends the round.
		GameScreen.updateParticles();
		assertEquals(16, GameScreen.hits);
		GameScreen.updateParticles();
		assertEquals(19, GameScreen.hits);
		assertTrue(GameScreen.roundEnded);
		// Particle 1's slot 0 grows past 0 and returns to -100 within twenty updates without
		// another hit, so each particle scores once.
		assertEquals(-100, GameScreen.particles[0]);
		assertTrue(GameScreen.particles[6] > 0);
		for (int i = 0; i < 20; i++)
			GameScreen.updateParticles();
		assertEquals(19, GameScreen.hits);
		assertEquals(-100, GameScreen.particles[6]);

		// A slanted path is judged where it crosses the top: from x 50 to 70, it crosses at 60.
		GameScreen.particles[0] = 0;
		GameScreen.particles[1] = 70 << 8;
		GameScreen.particles[2] = 101 << 8;
		GameScreen.particles[3] = 50 << 8;
		GameScreen.particles[4] = 99 << 8;
		GameScreen.updateParticles();
		assertEquals(20, GameScreen.hits);
	}

	/**
	 * A name takes 26 bytes from offset 62 and a score 4 bytes from 270, so eight slots end at 270
	 * and 302.
	 */
	static void record(int slot, String name, int score) {
		Gfx.writeStringAt(name, 62 + slot * 26);
		Gfx.writeIntAt(score, 270 + slot * 4);
	}

	@Test
	public void aRankingScoreIsInsertedAndTheLowerRecordsShiftDown() {
		Gfx.recordData = new byte[328];
		record(0, "A", 300);
		record(1, "B", 200);
		record(2, "C", 100);
		GameScreen.score = 200;
		// A score equal to one already in the table ranks below it: 200 ties B and gets slot 2.
		assertEquals(2, MenuScreen.findRankSlot());
		GameScreen.score = 250;
		MenuScreen.insertRecord("D");
		String[] names = {"A", "D", "B", "C", ""};
		int[] scores = {300, 250, 200, 100, 0};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], Gfx.readStringAt(62 + i * 26));
			assertEquals(scores[i], Gfx.readIntAt(270 + i * 4));
		}

		for (int i = 0; i < 8; i++)
			record(i, "N" + i, 800 - i * 100);
		GameScreen.score = 100;
		assertEquals(-1, MenuScreen.findRankSlot());
		GameScreen.score = 750;
		MenuScreen.insertRecord("X");
		assertEquals("X", Gfx.readStringAt(62 + 26));
		// Inserting 750 at slot 1 shifts the rest down and drops N7; N6 ends in slot 7, and byte
		// 302, just past the scores, stays 0.
		assertEquals("N6", Gfx.readStringAt(62 + 7 * 26));
		assertEquals(200, Gfx.readIntAt(270 + 7 * 4));
		assertEquals(0, Gfx.recordData[302]);
	}

	static void key(MenuScreen screen, int code, int action) {
		Gfx.rawKey = code;
		Gfx.pressedKey = action;
		screen.handleTextInput();
		Gfx.frameTick++;
	}

	@Test
	public void multiTapCyclesTheKeysLettersAndDigitFieldsTakeDigitsOnly() {
		Gfx.recordData = new byte[328];
		MenuScreen screen = new MenuScreen();
		MenuScreen.fieldSpec = new int[] {22, 11, -1, 37, 36, 8, 0};
		MenuScreen.fieldIndex = MenuScreen.scrollOffset2 = MenuScreen.lastKeyTick = Gfx.frameTick = 0;
		// Each press comes one frameTick after the last, so the 2 key cycles A B C 2 a b c 2 and
		// back to A in place.
		String[] cycle = {"A", "B", "C", "2", "a", "b", "c", "2", "A"};
		for (String expected : cycle) {
			key(screen, '2', 1);
			assertEquals(expected, Gfx.readStringAt(36));
		}
		// Ten idle ticks end the cycle, so the next 2 starts a new letter, lower case after the
		// first; 1 gives a 1 on each press.
		Gfx.frameTick += 10;
		key(screen, '2', 1);
		key(screen, '1', 0);
		key(screen, '1', 0);
		assertEquals("Aa11", Gfx.readStringAt(36));
		// Six presses of 0 add only four spaces, since the text stops at eight characters.
		for (int i = 0; i < 6; i++) {
			key(screen, '0', 0);
			Gfx.frameTick += 10;
		}
		assertEquals("Aa11    ", Gfx.readStringAt(36));
		assertEquals(8, MenuScreen.scrollOffset2);

		MenuScreen.fieldSpec = new int[] {72, 45, 6, 74, 302, 10, 1};
		MenuScreen.scrollOffset2 = 0;
		key(screen, '2', 1);
		key(screen, '2', 1);
		// In the digit field, repeated 2s give 22 rather than cycling, # adds nothing, 5 adds its
		// digit, and -3 deletes the last character.
		key(screen, '#', '#');
		key(screen, '5', 8);
		assertEquals("225", Gfx.readStringAt(302));
		key(screen, -3, 2);
		assertEquals("22", Gfx.readStringAt(302));
	}

	/**
	 * pressedKey takes MIDP game actions here: 1 is UP, 6 is DOWN and 8 is FIRE.
	 */
	static void menuKey(int menu, int selected, int action) {
		MenuScreen.menuId = menu;
		MenuScreen.selectedIndex = selected;
		Gfx.nextState = -1;
		Gfx.pressedKey = action;
		new MenuScreen().handleMenuKey();
	}

	@Test
	public void backReturnsToTheItemThatOpenedTheMenu() {
		Gfx.recordData = new byte[328];
		MenuScreen.initialized = true;
		// BACK returns to the parent menu with the item that opened it selected: menu 4 goes to
		// item 1, and menu 1 to item 3.
		menuKey(4, 1, -7);
		assertEquals(0, MenuScreen.menuId);
		assertEquals(1, MenuScreen.selectedIndex);
		menuKey(1, 0, -7);
		assertEquals(0, MenuScreen.menuId);
		assertEquals(3, MenuScreen.selectedIndex);
		menuKey(0, 2, -7);
		assertEquals(49, Gfx.nextState);
		menuKey(6, 0, -7);
		assertEquals(3, Gfx.nextState);
		menuKey(0, 3, 8);
		assertEquals(1, MenuScreen.menuId);
		assertEquals(-1, Gfx.nextState);
		menuKey(1, 1, 8);
		assertEquals(9, Gfx.nextState);
		// The selection never wraps: DOWN on the last item (4) and UP on item 0 stay put.
		menuKey(0, 4, 6);
		assertEquals(4, MenuScreen.selectedIndex);
		menuKey(0, 0, 1);
		assertEquals(0, MenuScreen.selectedIndex);
	}
}
