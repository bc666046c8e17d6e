/*
 * Stand-in for the game's score server, which can't be had here: a small HTTP server on this
 * machine that keeps the scores it is sent in memory and answers with the table ranked for real.
 * Start it with `java -cp target/classes ScoreServer [port]` (8765, as in game.jad, by default).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {
	static final int TOP = 10; // rows sent when the submitter is among them
	static final int HEAD = 5; // top rows sent before the window around a lower submitter
	static final int AROUND = 2; // rows on each side of the submitter in that window

	final Map<Long, String> names = new HashMap<Long, String>();
	final Map<Long, Long> scores = new HashMap<Long, Long>();
	long lastId;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new ScoreServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> request = new HashMap<String, String>();
		for (String line : new DataInputStream(exchange.getRequestBody()).readUTF().split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0)
				request.put(line.substring(0, eq), line.substring(eq + 1));
		}
		long id = Long.parseLong(request.get("ID"));
		if (id <= 0)
			id = ++lastId;
		String nick = request.get("nick");
		long score = Long.parseLong(request.get("score"));
		if (nick != null && !nick.equals("null") && score > 0) {
			names.put(id, nick);
			if (!scores.containsKey(id) || scores.get(id) < score)
				scores.put(id, score);
		}

		List<Long> ranked = new ArrayList<Long>(scores.keySet());
		ranked.sort((a, b) -> Long.compare(scores.get(b), scores.get(a)));
		int place = ranked.indexOf(id);
		List<Long> rows;
		long splitRank, rankBase = place, rankShift;
		if (place < TOP) {
			rows = ranked.subList(0, Math.min(TOP, ranked.size()));
			splitRank = rows.size();
			rankShift = place;
		} else {
			rows = new ArrayList<Long>(ranked.subList(0, HEAD));
			rows.addAll(ranked.subList(place - AROUND, Math.min(place + AROUND + 1, ranked.size())));
			splitRank = HEAD;
			rankShift = HEAD + AROUND;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0); // no promotion
		out.writeUTF(""); // no message
		out.writeLong(id);
		out.writeLong(splitRank);
		out.writeLong(rows.size());
		out.writeLong(rankBase);
		out.writeLong(rankShift);
		for (Long row : rows) {
			out.writeUTF(names.get(row));
			out.writeUTF(Long.toString(scores.get(row)));
		}
		exchange.sendResponseHeaders(200, bytes.size());
		OutputStream body = exchange.getResponseBody();
		body.write(bytes.toByteArray());
		body.close();
	}
}
