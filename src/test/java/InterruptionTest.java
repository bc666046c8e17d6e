/*
 * hideNotify during a round pauses App's loop; showNotify restarts it, and the loop itself opens
 * the in-game menu and advances frameTick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptionTest extends GameHarness {
	@Test
	public void hidingTheGameInPlayOpensTheInGameMenuAndShowingItTicksAgain() throws Exception {
		start();
		toMainMenu(true);
		choose(0);
		press(SELECT);
		App.view.hideNotify();
		assertTrue(App.paused);
		App.view.showNotify();
		waitFor(() -> Gfx.currentState == 6);
		int ticks = Gfx.frameTick;
		waitFor(() -> Gfx.frameTick > ticks);
		App.paused = true;
	}
}
