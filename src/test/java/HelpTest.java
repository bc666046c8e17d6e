/*
 * Opens Help from the main menu, checks its title and first text line, and SELECT returns to state
 * 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends GameHarness {
	@Test
	public void helpShowsItsTextAndReturnsToTheMainMenu() throws Exception {
		start();
		toMainMenu(false);
		choose(2);
		assertEquals(Gfx.getText(15), MenuScreen.title);
		assertEquals(Gfx.getText(40), MenuScreen.textLines[0]);
		press(SELECT);
		assertEquals(5, Gfx.currentState);
	}
}
