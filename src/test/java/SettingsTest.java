/*
 * Settings item 0 flips record byte 1 between 1 and 0 and its label between texts 18 and 17; About
 * shows the jad's name and version first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest extends GameHarness {
	@Test
	public void theSoundOptionCyclesAndAboutShowsTheJad() throws Exception {
		start();
		toMainMenu(true);
		choose(3);
		assertEquals(Gfx.getText(17), MenuScreen.itemLabels[0]);
		choose(0);
		assertEquals(1, Gfx.recordData[1]);
		assertEquals(Gfx.getText(18), MenuScreen.itemLabels[0]);
		choose(0);
		assertEquals(0, Gfx.recordData[1]);
		assertEquals(Gfx.getText(17), MenuScreen.itemLabels[0]);
		choose(1);
		assertEquals(Gfx.getText(23), MenuScreen.title);
		assertEquals("Game", MenuScreen.textLines[0]);
		assertEquals("Version 1.0.0", MenuScreen.textLines[1]);
	}
}
