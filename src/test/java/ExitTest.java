import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends GameHarness {
	@Test
	public void exitAsksThenEndsTheMidletAndSavesItsRecord() throws Exception {
		start();
		toMainMenu(false);
		choose(4);
		assertEquals(Gfx.getText(1), MenuScreen.title);
		press(BACK);
		assertEquals(5, Gfx.currentState);
		choose(4);
		press(SELECT);
		assertTrue(App.quit);
		waitFor(() -> ScoreSubmitter.readRecord("Unisex") != null);
		byte[] saved = Gfx.recordData.clone();
		Gfx.recordData = new byte[saved.length];
		Gfx.loadRecord();
		assertArrayEquals(saved, Gfx.recordData);
		assertEquals(1, Gfx.recordData[1]);
	}
}
