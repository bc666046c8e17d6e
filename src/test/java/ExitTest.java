/*
 * Exits from the main menu. Item 4 asks first, and BACK keeps the game. Confirming ends the
 * MIDlet, which sets App.quit and writes Gfx.recordData into the "Unisex" record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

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
		// The emulator drops its record stores once the MIDlet has ended, so the save is caught as
		// it happens.
		AtomicReference<byte[]> saved = new AtomicReference<>();
		// With create set to true, the store opens even if it does not exist yet, so the listener
		// is in place before the save; the last add or change wins.
		RecordStore.openRecordStore("Unisex", true).addRecordListener(new RecordListener() {
			public void recordAdded(RecordStore store, int id) {
				recordChanged(store, id);
			}

			public void recordChanged(RecordStore store, int id) {
				try {
					saved.set(store.getRecord(id));
				} catch (Exception e) {
				}
			}

			public void recordDeleted(RecordStore store, int id) {
			}
		});
		// The MIDlet may end before the tick's repaint is served, which then never returns, so the
		// last press runs on a thread of its own.
		Thread exit = new Thread(() -> press(SELECT));
		exit.setDaemon(true);
		exit.start();
		waitFor(() -> saved.get() != null);
		assertTrue(App.quit);
		assertArrayEquals(Gfx.recordData, saved.get());
		// Byte 1 is 1 because toMainMenu(false) answered the sound question with BACK, which
		// StartTest shows stores 1.
		assertEquals(1, saved.get()[1]);
	}
}
