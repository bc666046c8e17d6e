/*
 * After 50 ticks, BACK opens the in-game menu (state 6). Continue resumes the round, with the
 * timer dropping one per tick. The sound item flips record byte 1, Help returns to state 6, and
 * Quit asks, then ends on title 51.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest extends GameHarness {
	@Test
	public void continueSoundHelpAndQuitFromTheRound() throws Exception {
		start();
		toMainMenu(true);
		choose(0);
		press(SELECT);
		tick(50);
		press(BACK);
		assertEquals(6, Gfx.currentState);
		assertEquals(Gfx.getText(29), MenuScreen.title);
		int timeLeft = GameScreen.timeLeft;
		choose(0);
		assertEquals(3, Gfx.currentState);
		assertEquals(0, GameScreen.state);
		tick(1);
		assertEquals(timeLeft - 1, GameScreen.timeLeft);

		press(BACK);
		choose(1);
		assertEquals(1, Gfx.recordData[1]);
		assertEquals(Gfx.getText(18), MenuScreen.itemLabels[1]);
		choose(2);
		assertEquals(Gfx.getText(15), MenuScreen.title);
		press(SELECT);
		assertEquals(6, Gfx.currentState);
		choose(3);
		assertEquals(Gfx.getText(25), MenuScreen.title);
		press(SELECT);
		assertEquals(Gfx.getText(51), MenuScreen.title);
	}
}
