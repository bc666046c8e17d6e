/*
 * Runs ScoreServer on a free port named in G4RT-Net. The first score sent ranks 1 and is selected;
 * once the server stops, the next fetch ends on title 38.
 */
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class OnlineRecordsTest extends GameHarness {
	/**
	 * One tick starts the request, waitFor lets the network thread set nextState, and one more
	 * tick moves to that state.
	 */
	static void awaitReply() throws Exception {
		tick(1);
		waitFor(() -> Gfx.nextState >= 0);
		tick(1);
	}

	@Test
	public void aNewFirstPlaceIsSentAndRankedThenCancelAndServerDown() throws Exception {
		int port;
		// Opening a socket on port 0 and closing it yields a port that was free a moment ago.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		HttpServer server = ScoreServer.start(port);
		start("G4RT-Net: http://localhost:" + port + "/");
		toMainMenu(false);
		winARoundAndQuit();
		press(SELECT, SELECT, SELECT);
		assertEquals(Gfx.getText(58), MenuScreen.title);
		press(SELECT);
		awaitReply();
		assertEquals(43, Gfx.currentState);
		assertEquals(Gfx.getText(20), MenuScreen.title);
		assertEquals("Player", MenuScreen.recordNames[0]);
		assertEquals("1", MenuScreen.recordRanks[0]);
		assertEquals(Integer.toString(GameScreen.score), MenuScreen.recordScores[0]);
		assertEquals(0, MenuScreen.selectedRecord);
		press(SELECT);
		assertEquals(5, Gfx.currentState);

		choose(1);
		choose(1);
		assertEquals(Gfx.getText(52), MenuScreen.title);
		press(BACK);
		assertEquals(5, Gfx.currentState);

		server.stop(0);
		choose(1);
		awaitReply();
		assertEquals(Gfx.getText(38), MenuScreen.title);
	}
}
