/*
 * With G4RT-Friend set, Demo's item 4 asks for a number, and an empty number shows no left
 * softkey. Typing 9 1 # 2 gives +7912 with # ignored; the jad's text goes out over SMS, and the
 * result shows 912.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TellFriendTest extends GameHarness {
	@Test
	public void theFriendsNumberGetsTheSms() throws Exception {
		start("Locale: ru", "G4RT-Friend: Try this game");
		toMainMenu(false);
		choose(0);
		choose(4);
		assertEquals(Gfx.getText(61), MenuScreen.title);
		press(SELECT);
		assertEquals(47, Gfx.currentState);
		assertNull(Gfx.softkeyLabels[0]);
		press(BACK);
		assertEquals(Gfx.getText(61), MenuScreen.title);
		press(SELECT, '9', '1', '#', '2', SELECT);
		assertEquals("+7912", MenuScreen.smsNumber);
		assertEquals("Try this game", MenuScreen.smsText);
		tick(1);
		waitFor(() -> LoginThread.result != 0);
		tick(1);
		assertEquals(Gfx.getText(72), MenuScreen.title);
		assertEquals("Отправлено на 912", MenuScreen.textLines[0]);
	}
}
