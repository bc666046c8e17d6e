/*
 * Drives the game by hand from the test thread. start rewrites game.jad, launches the emulator,
 * then holds App's loop by setting App.paused until it stays set. From then on a tick is one call
 * to App.view.tick, and press wraps one tick between a key press and its release, so the game
 * reads the key during that tick. waitFor polls for work that other threads finish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet App in MicroEmulator's headless emulator, in the test's JVM (one start a JVM:
 * the game keeps its state in statics), and plays it as a player does: keys through the canvas,
 * ticks by hand while App's own loop is held with App.paused.
 */
public abstract class GameHarness {
	/**
	 * FIRE, UP and DOWN are the character codes of the digit keys 5, 2 and 8.
	 */
	static final int SELECT = -6, BACK = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = -3, RIGHT = -4;

	/** Starts the game from game.jad, with each "Name: value" in properties put in its place. */
	static void start(String... properties) throws Exception {
		String jad = new String(Files.readAllBytes(new File("game.jad").toPath()), "UTF-8");
		for (String property : properties)
			jad = jad.replaceAll("(?m)^" + property.substring(0, property.indexOf(':') + 1) + ".*\n", "") + property + "\n";
		File file = File.createTempFile("game", ".jad");
		file.deleteOnExit();
		Files.write(file.toPath(), jad.getBytes("UTF-8"));
		// The system class loader lets the test read the same statics the game runs on.
		Headless.main(new String[] {"--appclassloader", "system", "App", "--propertiesjad", file.getPath()});
		waitFor(() -> App.view != null && App.view.isShown());
		// Showing the canvas can restart App's loop, as InterruptionTest shows, so paused is set
		// again every 200 ms until it is still set.
		do {
			App.paused = true;
			Thread.sleep(200);
		} while (!App.paused);
	}

	/** Splashes, welcome and the sound question, answered yes or no. */
	static void toMainMenu(boolean sound) throws Exception {
		waitFor(() -> {
			tick(1);
			return Gfx.currentState == 1;
		});
		press(SELECT, SELECT, sound ? SELECT : BACK);
		assertEquals(5, Gfx.currentState);
	}

	static void tick(int ticks) {
		for (int i = 0; i < ticks; i++)
			App.view.tick();
	}

	static void press(int... keys) {
		for (int key : keys) {
			App.view.keyPressed(key);
			tick(1);
			App.view.keyReleased(key);
		}
	}

	/** Moves the menu selection to item index and selects it. */
	static void choose(int index) {
		while (MenuScreen.selectedIndex < index)
			press(DOWN);
		while (MenuScreen.selectedIndex > index)
			press(UP);
		press(SELECT);
	}

	/** Throws while the thrower (runner slot 2) holds its pose, until the bar is full. */
	static void fillBar() {
		for (int i = 0; i < 2000 && GameScreen.hits < GameScreen.hitGoal; i++) {
			Runner thrower = GameScreen.runners[2];
			// Fires only when the thrower is in frames 9 to 18 at tick 0 with no cooldown or delay
			// left; any other step is a plain tick.
			if (GameScreen.state == 0 && thrower.frame >= 9 && thrower.frame < 19 && thrower.tick == 0
					&& GameScreen.cooldown <= 0 && GameScreen.delayTicks <= 0)
				press(FIRE);
			else
				tick(1);
		}
		assertTrue(GameScreen.hits >= GameScreen.hitGoal);
	}

	/** Fills the bar, then ticks through the success animation and the tally. */
	static void winRound() {
		fillBar();
		for (int i = 0; i < 500 && !(GameScreen.state == 4 && GameScreen.timeLeft <= 0); i++)
			tick(1);
		assertEquals(4, GameScreen.state);
	}

	/** Wins round 0 of a new game, then quits it from the in-game menu: game over with a score. */
	static void winARoundAndQuit() {
		choose(0);
		press(SELECT);
		winRound();
		press(SELECT, BACK);
		choose(3);
		press(SELECT);
	}

	/** Waits for what another thread (the emulator, the network) brings, ticking meanwhile. */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int wait = 0; !condition.getAsBoolean(); wait++) {
			// 400 checks 25 ms apart give about ten seconds before failing.
			assertTrue("timed out", wait < 400);
			Thread.sleep(25);
		}
	}
}
