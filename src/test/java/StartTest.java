/*
 * 21 ticks reach state 1, and 31 more the welcome title. SELECT asks about sound with texts 8 and
 * 9 on the softkeys; BACK stores 1 in byte 1 and opens the English main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void splashesWelcomeAndSoundQuestionLeadToTheMainMenu() throws Exception {
		start();
		tick(21);
		assertEquals(1, Gfx.currentState);
		tick(31);
		assertEquals(Gfx.getText(54), MenuScreen.title);
		press(SELECT);
		assertEquals(Gfx.getText(42), MenuScreen.title);
		assertArrayEquals(new String[] {Gfx.getText(8), Gfx.getText(9)}, Gfx.softkeyLabels);
		press(BACK);
		assertEquals(5, Gfx.currentState);
		assertEquals(1, Gfx.recordData[1]);
		assertArrayEquals(new String[] {"New game", "Records", "Help", "Settings", "Exit"}, MenuScreen.itemLabels);
	}
}
