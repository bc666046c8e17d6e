/*
 * After roundTime ticks the timer is at 0; 30 ticks later the round has failed (state 2), and game
 * over shows text 48 with a score of 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimerTest extends GameHarness {
	@Test
	public void theTimerRunningOutFailsTheRoundAndEndsTheGame() throws Exception {
		start();
		toMainMenu(false);
		choose(0);
		press(SELECT);
		tick(GameScreen.roundTime);
		assertEquals(0, GameScreen.timeLeft);
		tick(30);
		assertEquals(2, GameScreen.state);
		while (Gfx.currentState == 4)
			tick(1);
		assertEquals(Gfx.getText(51), MenuScreen.title);
		assertEquals(Gfx.replace(Gfx.getText(48), "<score>", "0"), String.join(" ", MenuScreen.textLines));
	}
}
