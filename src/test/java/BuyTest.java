/*
 * Buys from the Russian start menu with no SMS settings: after LoginThread answers, the title is
 * text 68 and record byte 3 stays 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuyTest extends GameHarness {
	@Test
	public void withoutSmsSettingsThePurchaseFailsAndStaysUnpaid() throws Exception {
		start("Locale: ru");
		toMainMenu(false);
		choose(1);
		assertEquals(Gfx.getText(61), MenuScreen.title);
		press(SELECT);
		assertEquals(40, Gfx.currentState);
		tick(1);
		waitFor(() -> LoginThread.result != 0);
		tick(1);
		assertEquals(Gfx.getText(68), MenuScreen.title);
		assertEquals(0, Gfx.recordData[3]);
	}
}
