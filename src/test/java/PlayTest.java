/*
 * Wins three rounds in a row. The bar shrinks by 6 each round (30, 24, 18), hits restart at 0, and
 * the score grows with every win; after the third win, the text under title 50 contains the final
 * score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameHarness {
	@Test
	public void threeWonRoundsEndOnGameOverWithTheScore() throws Exception {
		start();
		toMainMenu(true);
		choose(0);
		assertEquals(4, Gfx.currentState);
		assertEquals(1, GameScreen.state);
		press(SELECT);
		assertEquals(0, GameScreen.state);
		int[] bars = {30, 24, 18};
		int score = 0;
		for (int round = 0; round < 3; round++) {
			assertEquals(round, GameScreen.round);
			assertEquals(bars[round], GameScreen.barWidth);
			assertEquals(0, GameScreen.hits);
			winRound();
			assertTrue(GameScreen.score > score);
			score = GameScreen.score;
			assertEquals(Gfx.getText(50), MenuScreen.title);
			press(SELECT);
		}
		assertEquals(Gfx.getText(50), MenuScreen.title);
		assertTrue(String.join(" ", MenuScreen.textLines).contains(Integer.toString(score)));
	}
}
