/*
 * After quitting with a score, naming starts from "Player". Six LEFTs erase it, and SELECT with
 * nothing typed stays in state 15.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NewRecordTest extends GameHarness {
	@Test
	public void aRankingScoreIsNamedAndShownInMyRecords() throws Exception {
		start();
		toMainMenu(false);
		winARoundAndQuit();
		press(SELECT);
		assertEquals(15, Gfx.currentState);
		assertEquals("Player", Gfx.readStringAt(36));
		press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
		assertEquals("", Gfx.readStringAt(36));
		assertNull(Gfx.softkeyLabels[0]);
		press(SELECT);
		assertEquals(15, Gfx.currentState);
		press('2', '2');
		// 11 idle ticks end the multi-tap on the 2 key, so 6 starts a new letter; the first letter
		// is a capital and the next is lower case, giving "Bo".
		tick(11);
		press('6', '6', '6');
		assertEquals("Bo", Gfx.readStringAt(36));
		press(SELECT);
		assertEquals(11, Gfx.currentState);
		assertEquals("Bo", MenuScreen.recordNames[0]);
		assertEquals(Integer.toString(GameScreen.score), MenuScreen.recordScores[0]);
		assertEquals(0, MenuScreen.selectedRecord);
	}
}
