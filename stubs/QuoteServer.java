// Stand-in for the Yahoo quotes CSV feed (http://finance.yahoo.com/d/quotes.csv), which is gone.
// Run: java stubs/QuoteServer.java [port] [quotes file]   (defaults: 8089 and stubs/quotes.csv)
// CSVParser reaches it unchanged through the JVM's proxy settings:
//   -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>
// It answers GET /d/quotes.csv?s=GOOG+AAPL&f=sl1v&e=.csv with one line "SYMBOL",last price,volume
// for each requested symbol found in the quotes file. The quotes file holds SYMBOL,price,volume lines
// and is read anew on every request, so prices can be changed while the broker runs.
// A symbol that is not in the file is left out of the answer.

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class QuoteServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path quotesFile = Path.of(args.length > 1 ? args[1] : "stubs/quotes.csv");

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/d/quotes.csv", exchange -> {
			//read the quotes file: SYMBOL,price,volume
			Map<String, String[]> quotes = new HashMap<>();
			for (String line : Files.readAllLines(quotesFile)) {
				String[] fields = line.trim().split(",");
				if (fields.length == 3) quotes.put(fields[0].toUpperCase(), fields);
			}

			//answer "SYMBOL",price,volume for each requested symbol (s=SYM1+SYM2...)
			StringBuilder answer = new StringBuilder();
			for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
				if (!parameter.startsWith("s=")) continue;
				for (String symbol : parameter.substring(2).split("\\+")) {
					String[] fields = quotes.get(symbol.toUpperCase());
					if (fields == null) continue;
					answer.append('"').append(fields[0]).append("\",").append(fields[1]).append(',').append(fields[2]).append("\r\n");
				}
			}

			byte[] body = answer.toString().getBytes(StandardCharsets.US_ASCII);
			exchange.getResponseHeaders().set("Content-Type", "text/csv");
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Quote server (stand-in for the Yahoo quotes feed) on localhost:" + port + ", quotes from " + quotesFile);
	}
}
