/*
 * Full-screen canvas that runs the screen loop through static state it shares with Gfx and App.
 * Each tick advances the frame counter, turns a long-held key into a repeated press, and updates
 * the current screen. It then clears the press, switches screens when a next state is pending, and
 * repaints. Key events are mapped to game actions and stored in Gfx fields, which screens read
 * during their update.
 */
import javax.microedition.lcdui.Graphics;

public final class GameView extends BaseCanvas {
	public static Gfx currentScreen;
	public static boolean active = false;
	public static int idleTicks = 0;

	/**
	 * Setting nextState to 0 makes the first pending switch load screen id 0.
	 */
	public final void initScreen() {
		setFullScreenMode(true);
		Gfx.init();
		Gfx.nextState = 0;
	}

	public final void switchScreen() {
		Gfx.heldKey = 0;
		Gfx.pressedKey = 0;
		Gfx.frameTick = 0;
		// nextState is the next screen id. 13 quits, and -1 means no switch is pending.
		if (Gfx.nextState == 13) {
			App.quit = true;
			return;
		}
		if (currentScreen != null)
			currentScreen.resetCacheStamps();
		Gfx.currentState = Gfx.nextState;
		Gfx.nextState = -1;
		// Ids 3 and 4 reuse the shared gameScreen. Any other id builds a new MenuScreen.
		if (Gfx.currentState == 4 || Gfx.currentState == 3)
			currentScreen = Gfx.gameScreen;
		else
			currentScreen = new MenuScreen();
		currentScreen.enter();
	}

	public final void tick() {
		Gfx.frameTick++;
		if (Gfx.heldKey != 0)
			idleTicks++;
		// A held key repeats once idleTicks, reset by keyPressed, passes 5. With no unread press,
		// it then refires on every tick from the sixth after the press. FIRE, -7 and 12345 never
		// repeat.
		if (Gfx.heldKey != 0 && Gfx.pressedKey == 0 && Gfx.heldKey != FIRE
				&& Gfx.heldKey != -7 && Gfx.heldKey != 12345 && idleTicks > 5)
			Gfx.pressedKey = Gfx.heldKey;
		currentScreen.update();
		// Clearing here lets each press reach exactly one update call.
		Gfx.pressedKey = 0;
		if (Gfx.nextState >= 0)
			switchScreen();
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
		drawScreen(g);
	}

	public final void drawScreen(Graphics g) {
		g.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
		// Panel geometry is computed only on the first paint, while panelHeight is still 0. For
		// example, screenWidth 240 gives panelWidth 210 and panelX 15.
		if (Gfx.panelHeight == 0) {
			Gfx.panelWidth = Gfx.screenWidth - 30;
			Gfx.panelX = (Gfx.screenWidth - Gfx.panelWidth) / 2;
			Gfx.panelHeight = Gfx.baseY - 27 - 8;
			Gfx.panelY = (Gfx.baseY - Gfx.panelHeight) / 2 + 5;
		}
		g.setColor(0);
		if (currentScreen != null)
			currentScreen.paint(g);
		g.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
		int height = Gfx.screenHeight;
		// A black strip one font-1 line high sits behind the softkey labels at the bottom edge.
		if (Gfx.softkeyLabels[0] != null || Gfx.softkeyLabels[1] != null) {
			int fh = Gfx.getFontHeight(1);
			g.setColor(0);
			g.fillRect(0, height - fh, Gfx.screenWidth, fh);
		}
		if (Gfx.softkeyLabels[0] != null)
			Gfx.drawText(g, Gfx.softkeyLabels[0], 1, height, Graphics.BOTTOM | Graphics.LEFT, 1);
		if (Gfx.softkeyLabels[1] != null)
			Gfx.drawText(g, Gfx.softkeyLabels[1], Gfx.screenWidth, height, Graphics.BOTTOM | Graphics.RIGHT,
					1);
	}

	public final void keyPressed(int key) {
		// Keys are dropped while a screen switch is pending, so a press cannot leak into the next
		// screen.
		if (Gfx.nextState >= 0)
			return;
		Gfx.rawKey = key;
		Gfx.heldKey = Gfx.pressedKey = mapKey(key);
		idleTicks = 0;
	}

	public final int mapKey(int key) {
		int action = 0;
		try {
			action = getGameAction(key);
		} catch (Exception ex) {}
		// Later checks override earlier ones. Digits, pound, star, -7 and 12345 keep their own
		// code, then 2/8/4/6 become directions and 5 or -6 become FIRE. For example, KEY_NUM5
		// returns FIRE, while an unmapped key with no game action returns its raw code.
		if ((key >= KEY_NUM0 && key <= KEY_NUM9) || key == KEY_POUND || key == KEY_STAR
				|| key == -7
				|| key == 12345)
			action = key;
		if (key == KEY_NUM2)
			action = UP;
		if (key == KEY_NUM8)
			action = DOWN;
		if (key == KEY_NUM4)
			action = LEFT;
		if (key == KEY_NUM6)
			action = RIGHT;
		if (key == KEY_NUM5 || key == -6)
			action = FIRE;
		if (key == 0)
			action = key;
		if (action != 0)
			return action;
		return key;
	}

	public final void keyReleased(int key) {
		Gfx.heldKey = 0;
	}

	public final void showNotify() {
		Gfx.heldKey = 0;
		Gfx.rawKey = 0;
		App.paused = false;
	}

	public final void hideNotify() {
		Gfx.heldKey = 0;
		Gfx.rawKey = 0;
		App.paused = true;
		// Hiding the canvas during screen id 3 or 4 exits the level before sound is stopped.
		if (Gfx.currentState == 4 || Gfx.currentState == 3)
			GameScreen.exitLevel(true);
		Gfx.stopCurrentSound();
	}
}
