/*
 * Checks drawing and reply parsing in the game, which @BeforeClass starts once. Drawings are
 * compared pixel for pixel, each rendered by pixels into its own black 60×14 image, so a helper
 * such as drawTimer must match drawText of the expected string exactly. Replies come from a local
 * HttpServer through submit, and the assertions read what ScoreSubmitter left in MenuScreen,
 * ScoreSubmitter and Gfx.nextState.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Rules that need the started game: its font, its images and its connections. */
public class DrawingAndReplyTest extends GameHarness {
	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	/**
	 * Clearing to colour 0 gives both renderings the same background; getRGB with scan length 60
	 * returns the pixels row by row.
	 */
	static int[] pixels(Consumer<Graphics> draw) {
		Image image = Image.createImage(60, 14);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 60, 14);
		draw.accept(g);
		int[] rgb = new int[60 * 14];
		image.getRGB(rgb, 0, 60, 0, 0, 60, 14);
		return rgb;
	}

	@Test
	public void theTimerShowsMinutesAndSecondsCappedAtThreeMinutes() {
		// Each pair is ticks and expected text: 754 shows 01:15 and 1799 still 02:59, while 1810
		// is held at 03:00 and a negative count shows 00:00.
		Object[][] cases = {{-5, "00:00"}, {0, "00:00"}, {5, "00:01"}, {754, "01:15"}, {1799, "02:59"}, {1810, "03:00"}};
		for (Object[] c : cases)
			assertArrayEquals((String) c[1], pixels(g -> Gfx.drawText(g, (String) c[1], 1, 1, 20, 1)),
					pixels(g -> GameScreen.drawTimer(g, (Integer) c[0], 1, 1, 20)));
		// Two different strings must give different pixels, so the equalities above cannot pass on
		// blank images.
		assertFalse(Arrays.equals(pixels(g -> Gfx.drawText(g, "00:00", 1, 1, 20, 1)), pixels(g -> Gfx.drawText(g, "00:01", 1, 1, 20, 1))));
	}

	@Test
	public void aScoreThatFillsTheLineLeavesTheNameAnEllipsis() {
		assertArrayEquals(pixels(g -> Gfx.drawText(g, "...", 58, 1, 20, 0)),
				pixels(g -> Gfx.drawNameLine(g, 1, 60, "1", "name", "9999999", 0, false)));
	}

	@Test
	public void wrapTextBreaksAtNewlinesThenSpacesThenWhereTheWidthRunsOut() {
		// The width includes the trailing space, so "one two" fits on a line but "one two three"
		// does not.
		int width = Gfx.textWidth("one two ", 0);
		assertArrayEquals(new String[] {"one two", "three"}, MenuScreen.wrapText("one two\nthree", width, 0));
		assertArrayEquals(new String[] {"one two", "three"}, MenuScreen.wrapText("one two three", width, 0));
		assertArrayEquals(new String[] {"a", "b"}, MenuScreen.wrapText("a\r\nb", width, 0));
		String[] lines = MenuScreen.wrapText("abcdefghijklmnop", width, 0);
		// A word longer than the width is cut where the width runs out: no characters are lost and
		// no line is wider than width.
		assertEquals("abcdefghijklmnop", String.join("", lines));
		for (String line : lines)
			assertEquals(line, true, Gfx.textWidth(line, 0) <= width);
		assertNull(MenuScreen.wrapText(null, width, 0));
	}

	/** Runs ScoreSubmitter against a server that answers with reply. */
	static void submit(byte[] reply) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream body = exchange.getResponseBody();
			body.write(reply);
			body.close();
		});
		server.start();
		ScoreSubmitter.serverUrl = "http://localhost:" + server.getAddress().getPort() + "/";
		Gfx.nextState = -1;
		ScoreSubmitter.current = new ScoreSubmitter();
		// run is called rather than start, so the reply is handled on this thread before the
		// server stops.
		ScoreSubmitter.current.run();
		server.stop(0);
	}

	static byte[] reply(String message, long id, long splitRank, long rankBase, long rankShift, String... rows) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeUTF(message);
		out.writeLong(id);
		out.writeLong(splitRank);
		out.writeLong(rows.length / 2);
		out.writeLong(rankBase);
		out.writeLong(rankShift);
		for (String s : rows)
			out.writeUTF(s);
		return bytes.toByteArray();
	}

	@Test
	public void theReplysTopRowsThenAGapThenTheWindowAroundThePlayer() throws Exception {
		// Three top rows come first, then a window whose ranks count from rankBase 41. rankShift 4
		// picks "me", the fifth row, at index 5 because the null gap comes before it.
		submit(reply("", 7, 3, 41, 4, "a", "90", "b", "80", "c", "70", "x", "12", "me", "11", "y", "10"));
		assertEquals(43, Gfx.nextState);
		assertEquals(7, ScoreSubmitter.playerId);
		assertArrayEquals(new String[] {"1", "2", "3", null, "41", "42", "43"}, MenuScreen.recordRanks);
		assertArrayEquals(new String[] {"a", "b", "c", null, "x", "me", "y"}, MenuScreen.recordNames);
		assertEquals(5, MenuScreen.selectedRecord);

		// With no window the list still ends in a null entry, and rankShift 1 is used as the index
		// directly because no gap comes before it.
		submit(reply("", 7, 2, 0, 1, "a", "90", "me", "80"));
		assertArrayEquals(new String[] {"1", "2", null}, MenuScreen.recordRanks);
		assertEquals(1, MenuScreen.selectedRecord);
	}

	@Test
	public void aMessageComesFirstAndNoTableIsAnError() throws Exception {
		submit(reply("Hello", 7, 0, 0, -1));
		assertEquals(38, Gfx.nextState);
		assertEquals("Hello", ScoreSubmitter.message);
		submit(reply("", -1, 0, 0, 0));
		assertEquals(37, Gfx.nextState);
	}
}
