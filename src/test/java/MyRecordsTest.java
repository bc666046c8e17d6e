/*
 * With a fresh record the local table (state 11) has no names, and SELECT goes back to state 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyRecordsTest extends GameHarness {
	@Test
	public void anEmptyTableAndBackToTheMainMenu() throws Exception {
		start();
		toMainMenu(false);
		choose(1);
		choose(0);
		assertEquals(11, Gfx.currentState);
		assertEquals(Gfx.getText(19), MenuScreen.title);
		assertEquals(0, MenuScreen.recordNames.length);
		press(SELECT);
		assertEquals(5, Gfx.currentState);
	}
}
