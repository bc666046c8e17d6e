import javax.microedition.lcdui.Graphics;

public final class GameView extends BaseCanvas {
	public static Gfx currentScreen;
	public static boolean paused = false;
	public static int idleTicks = 0;

	public final void initScreen() {
		setFullScreenMode(true);
		Gfx.init();
		Gfx.soundIndex = 0;
	}

	public final void switchScreen() {
		Gfx.cursorX = 0;
		Gfx.cursorY = 0;
		Gfx.frameTick = 0;
		// soundIndex is the next screen id. 13 quits, and -1 means no switch is pending.
		if (Gfx.soundIndex == 13) {
			App.quit = true;
			return;
		}
		if (currentScreen != null)
			currentScreen.resetCacheStamps();
		Gfx.frameCounter = Gfx.soundIndex;
		Gfx.soundIndex = -1;
		// Ids 3 and 4 reuse the shared gameState. Any other id builds a new MenuScreen.
		if (Gfx.frameCounter == 4 || Gfx.frameCounter == 3)
			currentScreen = Gfx.gameState;
		else
			currentScreen = new MenuScreen();
		currentScreen.update();
	}

	public final void tick() {
		Gfx.frameTick++;
		if (Gfx.cursorX != 0)
			idleTicks++;
		// A held key repeats after more than 5 ticks. Fire (8) and the exit keys are excluded.
		if (Gfx.cursorX != 0 && Gfx.cursorY == 0 && Gfx.cursorX != 8
				&& Gfx.cursorX != -7 && Gfx.cursorX != 12345 && idleTicks > 5)
			Gfx.cursorY = Gfx.cursorX;
		currentScreen.onHide();
		Gfx.cursorY = 0;
		if (Gfx.soundIndex >= 0)
			switchScreen();
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 176, 208);
		drawScreen(g);
	}

	public final void drawScreen(Graphics g) {
		g.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
		if (Gfx.pendingFlags == 0) {
			Gfx.pendingTicks = Gfx.screenWidth - 30;
			Gfx.frameIndex = (Gfx.screenWidth - Gfx.pendingTicks) / 2;
			Gfx.pendingFlags = Gfx.baseY - 27 - 8;
			Gfx.contentTop = (Gfx.baseY - Gfx.pendingFlags) / 2 + 5;
		}
		g.setColor(0);
		if (currentScreen != null)
			currentScreen.paint(g);
		g.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
		int height = Gfx.screenHeight;
		// Softkey labels are drawn on a black strip one font line high at the bottom.
		if (Gfx.selectedTexts[0] != null || Gfx.selectedTexts[1] != null) {
			int fh = Gfx.getFontHeight(1);
			g.setColor(0);
			g.fillRect(0, height - fh, Gfx.screenWidth, fh);
		}
		if (Gfx.selectedTexts[0] != null)
			Gfx.drawText(g, Gfx.selectedTexts[0], 1, height, 36, 1);
		if (Gfx.selectedTexts[1] != null)
			Gfx.drawText(g, Gfx.selectedTexts[1], Gfx.screenWidth, height, 40,
					1);
	}

	public final void keyPressed(int key) {
		// Keys are dropped while a screen switch is pending.
		if (Gfx.soundIndex >= 0)
			return;
		Gfx.scrollOffset = key;
		int code;
		Gfx.cursorX = code = mapKey(key);
		Gfx.cursorY = code;
		idleTicks = 0;
	}

	public final int mapKey(int key) {
		int action = 0;
		try {
			action = getGameAction(key);
		} catch (Exception ex) {}
		if ((key >= 48 && key <= 57) || key == 35 || key == 42
				|| key == -7
				|| key == 12345)
			action = key;
		// Digit keys 2, 8, 4 and 6 map to direction codes, and 5 or -6 map to fire (8).
		if (key == 50)
			action = 1;
		if (key == 56)
			action = 6;
		if (key == 52)
			action = 2;
		if (key == 54)
			action = 5;
		if (key == 53 || key == -6)
			action = 8;
		if (key == 0)
			action = key;
		if (action != 0)
			return action;
		return key;
	}

	public final void keyReleased(int key) {
		Gfx.cursorX = 0;
	}

	public final void showNotify() {
		Gfx.cursorX = 0;
		Gfx.scrollOffset = 0;
		App.busy = false;
	}

	public final void hideNotify() {
		Gfx.cursorX = 0;
		Gfx.scrollOffset = 0;
		App.busy = true;
		// Leaving the display ends an active round without stopping its sound twice.
		if (Gfx.frameCounter == 4 || Gfx.frameCounter == 3)
			GameScreen.exitLevel(true);
		Gfx.stopCurrentSound();
	}
}
