/*
 * In Russian, item 4 of the demo menu opens the promotion (state 39), whose title and softkey come
 * from pub data; SELECT sets pubAction 1 and pubUrl.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PromotionTest extends GameHarness {
	@Test
	public void thePromotionScreenShowsPubDatAndItsNoteOpensTheUrl() throws Exception {
		start("Locale: ru");
		toMainMenu(false);
		choose(0);
		assertEquals(Gfx.getText(53), MenuScreen.itemLabels[4]);
		choose(4);
		assertEquals(39, Gfx.currentState);
		assertEquals("Ещё игры", MenuScreen.title);
		assertEquals("Открыть", Gfx.softkeyLabels[0]);
		press(SELECT);
		assertEquals(1, ScoreSubmitter.pubAction);
		assertEquals("http://localhost:8765/games", ScoreSubmitter.pubUrl);
	}
}
