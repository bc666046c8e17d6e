/*
 * Hosts the active screen on a full-screen canvas. tick() runs key repeat, the screen's update,
 * any pending screen switch and a synchronous repaint, in that order. Screen changes go through
 * GameBase.nextState, which switchScreen() applies and then resets to -1. States 3 and 4 share one
 * game screen, while other states get a new MenuScreen. Key presses are mapped to game codes
 * stored in GameBase, and visibility changes set the paused flag.
 */
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends BaseCanvas
{
  public final void initCanvas()
  {
    setFullScreenMode(true);
    GameBase.init();
    // Requests screen 0 so the first tick enters it.
    GameBase.nextState = 0;
    GameBase.screenWidth = getWidth();
  }
  public final void switchScreen()
  {
    GameBase.heldKey = GameBase.pressedKey = GameBase.frameCounter = 0;
    // State 13 only flags the app to exit; no screen is entered.
    if (GameBase.nextState == 13)
    {
      App.exitRequested = true;
      return;
    }
    if (currentScreen != null) currentScreen.leave();
    GameBase.currentState = GameBase.nextState;
    GameBase.nextState = -1;
    if ((GameBase.currentState == 4) || (GameBase.currentState == 3))
      currentScreen = GameBase.gameScreen;
    else
      currentScreen = new MenuScreen();
    currentScreen.enter();
  }
  public final void tick()
  {
    GameBase.frameCounter++;
    if (GameBase.heldKey != 0) idleTicks++;
    // key repeat once a key has been held for a few ticks
    if ((GameBase.heldKey != 0) && (GameBase.pressedKey == 0) && (GameBase.heldKey != 8) && (GameBase.heldKey != -7) && (GameBase.heldKey != 12345))
      if (idleTicks > 5) GameBase.pressedKey = GameBase.heldKey;
    if (currentScreen != null) currentScreen.update();
    // Clearing here makes each press act for one update only.
    GameBase.pressedKey = 0;
    if (GameBase.nextState >= 0) switchScreen();
    repaint();
    // serviceRepaints waits until paint has run, so each tick draws once.
    serviceRepaints();
  }
  public final void paint(Graphics g)
  {
    drawAll(g);
  }
  public final void drawAll(Graphics g)
  {
    if (GameBase.viewHeight <= 0)
    {
      GameBase.screenWidth = getWidth();
      GameBase.screenHeight = getHeight();
      GameBase.viewHeight = getHeight() - GameBase.fontHeight(1);
    }
    g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
    // Panel layout is computed once: a 240-wide screen gives a 196-wide panel at x 22.
    if (GameBase.panelHeight == 0)
    {
      GameBase.panelWidth = GameBase.screenWidth - 44;
      GameBase.panelX = (GameBase.screenWidth - GameBase.panelWidth) / 2;
      GameBase.panelHeight = GameBase.viewHeight - 45 - 8;
      GameBase.panelY = (GameBase.viewHeight - GameBase.panelHeight) / 2 + 9;
    }
    g.setColor(0);
    if (currentScreen != null) currentScreen.paintFrame(g);
    g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
    int bottom = GameBase.screenHeight;
    if ((GameBase.softkeyLabels[0] != null) || (GameBase.softkeyLabels[1] != null))
    {
      int h = GameBase.fontHeight(1);
      g.setColor(0);
      g.fillRect(0, bottom - h, GameBase.screenWidth, h);
    }
    // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
    if (GameBase.softkeyLabels[0] != null)
      GameBase.drawText(g, GameBase.softkeyLabels[0], 1, bottom, 36, 1);
    if (GameBase.softkeyLabels[1] != null)
      GameBase.drawText(g, GameBase.softkeyLabels[1], GameBase.screenWidth, bottom, 40, 1);
  }
  public final void keyPressed(int key)
  {
    // Keys are ignored while a screen switch is pending.
    if (GameBase.nextState >= 0) return;
    GameBase.rawKey = key;
    GameBase.pressedKey = GameBase.heldKey = mapKey(key);
    idleTicks = 0;
  }
  public final int mapKey(int key)
  {
    int res = 0;
    try { res = getGameAction(key); } catch (Exception e) { }
    if (((key >= 48) && (key <= 57)) || (key == 35) || (key == 42) || (key == -7) || (key == 12345) || (key == 0)) res = key;

    // Keypad 2, 8, 4 and 6 become Canvas UP, DOWN, LEFT and RIGHT, and 5 or -6 becomes FIRE. Keys
    // that are still unmapped keep their raw code.
    if (key == 50) res = 1;
    if (key == 56) res = 6;
    if (key == 52) res = 2;
    if (key == 54) res = 5;
    if ((key == 53) || (key == -6)) res = 8;
    if (res == 0) res = key;

    return res;
  }
  public final void keyReleased(int key)
  {
    GameBase.heldKey = 0;
  }
  public final void showNotify()
  {
    GameBase.heldKey = GameBase.rawKey = 0;
    App.paused = false;
  }
  public final void hideNotify()
  {
    GameBase.heldKey = GameBase.rawKey = 0;
    App.paused = true;
    // Passing true leaves the current sound playing while play exits.
    if ((GameBase.currentState == 4) || (GameBase.currentState == 3))
      GameScreen.exitLevel(true);
    GameBase.suspend();
  }
  public static GameBase currentScreen;
  public static boolean inputHeld = false;
  public static int idleTicks = 0;
}
