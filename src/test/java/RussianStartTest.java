/*
 * In Russian, state 5 shows start menu 7 with Демо, Купить and Выход. Демо opens menu 0, DOWN
 * stops at its last item, and BACK returns to menu 7.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RussianStartTest extends GameHarness {
	@Test
	public void russianTextsAndTheStartMenu() throws Exception {
		start("Locale: ru");
		toMainMenu(false);
		assertEquals("Нет", Gfx.getText(9));
		assertEquals(7, MenuScreen.menuId);
		assertArrayEquals(new String[] {"Демо", "Купить", "Выход"}, MenuScreen.itemLabels);
		choose(0);
		assertEquals(0, MenuScreen.menuId);
		assertEquals(Gfx.getText(41), MenuScreen.title);
		for (int i = 0; i < MenuScreen.itemLabels.length; i++)
			press(DOWN);
		assertEquals(MenuScreen.itemLabels.length - 1, MenuScreen.selectedIndex);
		press(BACK);
		assertEquals(7, MenuScreen.menuId);
	}
}
