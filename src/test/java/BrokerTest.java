/*
 * Drives the broker end to end against a local MySQL database, a child-process HTTP quote server
 * and an in-process GreenMail SMTP server, all started once in start() and shared through static
 * fields. Each test writes quote lines to the file the quote server reads, inserts accounts,
 * holdings and orders through sql(), and runs exactly one broker pass with round(). It then checks
 * the orders, accounts, portfolio and history rows with value(), or the messages GreenMail caught.
 * Because emptyTables() runs before every test, rows and mails from one test never reach another
 * test's counts.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/** Runs broker.main one round at a time against the database thestockhop (setup-db.sh),
 *  the quote feed stand-in stubs/QuoteServer.java and GreenMail. Each test empties the tables first. */
public class BrokerTest {

	/**
	 * Temp CSV file that quotes() overwrites and the quote server reads for every request.
	 */
	static Path quotes;
	static Process quoteServer;
	static GreenMail mail;
	/**
	 * One connection shared by every helper; order() depends on this, because LAST_INSERT_ID() is
	 * tracked per connection.
	 */
	static Connection db;

	@BeforeClass
	public static void start() throws Exception {
		quotes = Files.createTempFile("quotes", ".csv");
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed so the child process
		// can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Starts QuoteServer as a single-file source program with this JVM's own java launcher,
		// passing the port and the temp quote file; inheritIO puts its output in the test log.
		quoteServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/QuoteServer.java", "" + port, quotes.toString()).inheritIO().start();
		// These proxy properties send the broker's plain HTTP quote requests to the local server,
		// whatever host the request names.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + port);

		mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		// Points JavaMail in the broker at GreenMail's test SMTP port.
		System.setProperty("mail.smtp.port", "" + ServerSetupTest.SMTP.getPort());

		db = DriverManager.getConnection("jdbc:mysql://localhost/thestockhop", "root", "");
		// Polls until the quote server accepts connections; after 301 failed attempts 100 ms
		// apart, about 30 seconds, the last IOException is rethrown.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				break;
			} catch (IOException e) {
				if (i == 300) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stop() {
		quoteServer.destroy();
		mail.stop();
	}

	@Before
	public void emptyTables() throws Exception {
		// Deleting every row keeps counts such as COUNT(*) FROM history and SUM(quantity) FROM
		// portfolio limited to the current test's inserts.
		for (String table : new String[] {"orders", "accounts", "carriers", "portfolio", "history"}) sql("DELETE FROM " + table);
		mail.purgeEmailFromAllMailboxes();
	}

	@Test
	public void marketBuyAddsToPortfolioTakesCashAndWritesHistory() throws Exception {
		quotes("AAPL,100.50,1000000", "AAP,40.00,1000000");
		account(1, "10000.00", null);
		int first = order(1, "AAPL", "Buy", 10, "Market", null, null, null, 0, 61);
		account(2, "10000.00", null);
		holding(2, "AAP", 10, "30.00");
		int second = order(2, "AAP", "Buy", 30, "Market", null, null, null);
		round();

		// Expected cash: 10 × 100.50 = 1005.00, plus a 20.00 buy commission, gives 10000 − 1025 =
		// 8975.00.
		assertExecuted(first, 1, "8975.00");
		assertEquals("10 100.50", value("SELECT CONCAT(quantity,' ',price) FROM portfolio WHERE account_id=1 AND symbol='AAPL'"));
		assertEquals("Buy 10 100.50 20.00 1005.00 8975.00", value("SELECT CONCAT_WS(' ',action,quantity,price,commission,order_value,account_value) FROM history WHERE account_id=1"));
		assertExecuted(second, 2, "8780.00");
		// Buying into an existing holding averages the price: (10 × 30.00 + 30 × 40.00) / 40 =
		// 37.50; cash is 10000 − 1200 − 20 = 8780.00.
		assertEquals("40 37.50", value("SELECT CONCAT(quantity,' ',price) FROM portfolio WHERE account_id=2 AND symbol='AAP'"));
	}

	@Test
	public void marketSellReducesPortfolioAddsCashAndWritesHistory() throws Exception {
		quotes("AAPL,100.50,1000000", "MSFT,40.00,1000000");
		account(1, "1000.00", null);
		holding(1, "AAPL", 10, "90.00");
		int some = order(1, "AAPL", "Sell", 4, "Market", null, null, null);
		account(2, "1000.00", null);
		holding(2, "MSFT", 5, "30.00");
		int all = order(2, "MSFT", "Sell", 5, "Market", null, null, null);
		round();

		// A sell costs a 10.00 commission here: 1000 + 4 × 100.50 − 10 = 1392.00, leaving 10 − 4 =
		// 6 shares.
		assertExecuted(some, 1, "1392.00");
		assertEquals("6", value("SELECT quantity FROM portfolio WHERE account_id=1"));
		assertEquals("Sell 4 100.50 10.00 402.00 1392.00", value("SELECT CONCAT_WS(' ',action,quantity,price,commission,order_value,account_value) FROM history WHERE account_id=1"));
		assertExecuted(all, 2, "1190.00");
		// Selling the whole holding of 5 removes the row, so value() finds no row and returns
		// null; cash is 1000 + 200 − 10 = 1190.00.
		assertEquals(null, value("SELECT quantity FROM portfolio WHERE account_id=2"));
	}

	@Test
	public void limitOrdersBuyAtOrBelowAndSellAtOrAboveTheLimit() throws Exception {
		quotes("AAPL,100.00,1000000");
		int buyAt = order(account(1, "10000.00", null), "AAPL", "Buy", 10, "Limit", null, "100.00", null);
		int buyBelow = order(account(2, "10000.00", null), "AAPL", "Buy", 10, "Limit", null, "99.99", null);
		int sellAt = order(account(3, "10000.00", 10), "AAPL", "Sell", 10, "Limit", null, "100.00", null);
		int sellAbove = order(account(4, "10000.00", 10), "AAPL", "Sell", 10, "Limit", null, "100.01", null);
		round();

		assertExecuted(buyAt, 1, "8980.00");
		assertKept(buyBelow, 2, "10000.00");
		assertExecuted(sellAt, 3, "10990.00");
		assertKept(sellAbove, 4, "10000.00");
	}

	@Test
	public void stopOrdersSellAtOrBelowAndBuyAtOrAboveTheStop() throws Exception {
		quotes("AAPL,100.00,1000000");
		int sellAt = order(account(1, "10000.00", 10), "AAPL", "Sell", 10, "Stop", "100.00", null, null);
		int sellBelow = order(account(2, "10000.00", 10), "AAPL", "Sell", 10, "Stop", "99.99", null, null);
		int buyAt = order(account(3, "10000.00", null), "AAPL", "Buy", 10, "Stop", "100.00", null, null);
		int buyAbove = order(account(4, "10000.00", null), "AAPL", "Buy", 10, "Stop", "100.01", null, null);
		round();

		// At a quote of 100.00, a sell stop fires when the price is at or below the stop (100.00
		// yes, 99.99 no), and a buy stop fires when it is at or above (100.00 yes, 100.01 no).
		assertExecuted(sellAt, 1, "10990.00");
		assertKept(sellBelow, 2, "10000.00");
		assertExecuted(buyAt, 3, "8980.00");
		assertKept(buyAbove, 4, "10000.00");
	}

	@Test
	public void stopLimitOrdersNeedBothTheStopAndTheLimit() throws Exception {
		quotes("AAPL,100.00,1000000");
		int sell = order(account(1, "10000.00", 10), "AAPL", "Sell", 10, "Stop-Limit", "101.00", "99.00", null);
		int sellStopMissed = order(account(2, "10000.00", 10), "AAPL", "Sell", 10, "Stop-Limit", "99.99", "99.00", null);
		int sellLimitMissed = order(account(3, "10000.00", 10), "AAPL", "Sell", 10, "Stop-Limit", "101.00", "100.01", null);
		int buy = order(account(4, "10000.00", null), "AAPL", "Buy", 10, "Stop-Limit", "99.00", "101.00", null);
		int buyStopMissed = order(account(5, "10000.00", null), "AAPL", "Buy", 10, "Stop-Limit", "100.01", "101.00", null);
		int buyLimitMissed = order(account(6, "10000.00", null), "AAPL", "Buy", 10, "Stop-Limit", "99.00", "99.99", null);
		round();

		// With price 100.00, the sell stop 101.00 is reached and the price is at or above the
		// limit 99.00. A stop of 99.99 is not reached, and a limit of 100.01 is above the price;
		// the buy cases mirror this.
		assertExecuted(sell, 1, "10990.00");
		assertKept(sellStopMissed, 2, "10000.00");
		assertKept(sellLimitMissed, 3, "10000.00");
		assertExecuted(buy, 4, "8980.00");
		assertKept(buyStopMissed, 5, "10000.00");
		assertKept(buyLimitMissed, 6, "10000.00");
	}

	@Test
	public void trailingStopsExecuteAtTheStopOrTrailThePriceOneWay() throws Exception {
		quotes("AAPL,100.00,1000000");
		int sell = order(account(1, "10000.00", 10), "AAPL", "Sell", 10, "Trailing Stop", "100.00", null, "0.0500");
		int sellRaised = order(account(2, "10000.00", 10), "AAPL", "Sell", 10, "Trailing Stop", "90.00", null, "0.0500");
		int sellHeld = order(account(3, "10000.00", 10), "AAPL", "Sell", 10, "Trailing Stop", "96.00", null, "0.0500");
		int buy = order(account(4, "10000.00", null), "AAPL", "Buy", 10, "Trailing Stop", "100.00", null, "0.0500");
		int buyLowered = order(account(5, "10000.00", null), "AAPL", "Buy", 10, "Trailing Stop", "110.00", null, "0.0500");
		int buyHeld = order(account(6, "10000.00", null), "AAPL", "Buy", 10, "Trailing Stop", "104.00", null, "0.0500");
		round();

		// The trail is 5% of the price: a sell stop is raised to 100 × 0.95 = 95.00 only when it
		// lies lower (90 → 95, 96 stays). A buy stop is lowered to 100 × 1.05 = 105.00 only when
		// higher (110 → 105, 104 stays).
		assertExecuted(sell, 1, "10990.00");
		assertKept(sellRaised, 2, "10000.00");
		assertEquals("95.00", value("SELECT stop_price FROM orders WHERE id=?", sellRaised));
		assertEquals("96.00", value("SELECT stop_price FROM orders WHERE id=?", sellHeld));
		assertExecuted(buy, 4, "8980.00");
		assertKept(buyLowered, 5, "10000.00");
		assertEquals("105.00", value("SELECT stop_price FROM orders WHERE id=?", buyLowered));
		assertEquals("104.00", value("SELECT stop_price FROM orders WHERE id=?", buyHeld));
	}

	@Test
	public void ordersAreKeptWhenTooRecentOverTheVolumeUnquotedOrNotCovered() throws Exception {
		quotes("AAPL,100.00,50");
		// Placed 0 seconds ago, whereas the other orders default to 60 seconds ago, so only its
		// age separates it from an executable order.
		int tooRecent = order(account(1, "10000.00", null), "AAPL", "Buy", 10, "Market", null, null, null, 0, 0);
		int overVolume = order(account(2, "10000.00", null), "AAPL", "Buy", 51, "Market", null, null, null);
		int unquoted = order(account(3, "10000.00", null), "XYZ", "Buy", 1, "Market", null, null, null);
		int noCash = order(account(4, "999.99", null), "AAPL", "Buy", 10, "Market", null, null, null);
		int noShares = order(account(5, "10000.00", 9), "AAPL", "Sell", 10, "Market", null, null, null);
		round();

		// Expected reasons in order: too recent; 51 shares over the volume of 50; XYZ is absent
		// from the quote file, so the server leaves it out; 999.99 cash is below 10 × 100; 9
		// shares are fewer than the 10 to sell.
		assertKept(tooRecent, 1, "10000.00");
		assertKept(overVolume, 2, "10000.00");
		assertKept(unquoted, 3, "10000.00");
		assertKept(noCash, 4, "999.99");
		assertKept(noShares, 5, "10000.00");
		assertEquals("9", value("SELECT SUM(quantity) FROM portfolio"));
		assertEquals("0", value("SELECT COUNT(*) FROM history"));
	}

	@Test
	public void notifyMailsTheUserAndTextsThePhoneThroughItsCarrierGateway() throws Exception {
		quotes("AAPL,100.50,1000000", "MSFT,40.00,1000000");
		sql("INSERT INTO carriers (carrier,gateway) VALUES('Example','@sms.example.net')");
		sql("INSERT INTO accounts (id,email,phone,carrier,cash) VALUES(1,'one@example.com','5551234567','Example',10000)");
		// Account 1 has a phone and a carrier with notify set, account 2 has notify but no phone,
		// and account 3 has no notify. The test therefore expects mail to the email address, to
		// the phone number plus the carrier gateway, to account 2's email only, and nothing for
		// account 3: three messages in total.
		order(1, "AAPL", "Buy", 10, "Market", null, null, null, 1, 60);
		account(2, "0.00", 5);
		order(2, "AAPL", "Sell", 5, "Market", null, null, null, 1, 60);
		sql("INSERT INTO accounts (id,email,phone,carrier,cash) VALUES(3,'three@example.com','5550000000','Example',10000)");
		order(3, "MSFT", "Buy", 1, "Market", null, null, null, 0, 60);
		round();

		String bought = "You have purchased 10 shares of AAPL at $100.5";
		assertEquals(Arrays.asList(bought), bodies("one@example.com"));
		assertEquals(Arrays.asList(bought), bodies("5551234567@sms.example.net"));
		assertEquals(Arrays.asList("You have sold 5 shares of AAPL at $100.5"), bodies("account2@example.com"));
		assertEquals(3, mail.getReceivedMessages().length);
	}

	@Test
	public void parserKeepsTheNotFoundPriceForAPlaceholderAndCanParseAgain() throws Exception {
		quotes("AAPL,100.50,1000000", "ZZZ,N/A,N/A");
		CSVParser parser = new CSVParser("AAPL+ZZZ");
		// Parsing twice on one parser must still give the same prices.
		parser.Parse();
		parser.Parse();

		assertEquals(100.50, parser.getPrice("AAPL"), 0);
		// A symbol quoted with N/A is expected to read back as -5.
		assertEquals(-5, parser.getPrice("ZZZ"), 0);
	}

	@Test(expected = RuntimeException.class)
	public void connectFailsWhenTheDatabaseCannotBeReached() {
		// Only the exception type is checked, not its message.
		new Database().connect("nosuchdatabase", "root", "");
	}

	/** Runs broker.main as the service runs it, until it has finished one round, and stops it at its next sleep. */
	static void round() throws Exception {
		// System.out is swapped because the test detects the end of the round from the broker's
		// console text; finally restores it and echoes what was captured.
		PrintStream console = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true));
		Thread service = new Thread(() -> {
			try {
				// The broker loops on its own; the interrupt at its next sleep surfaces as
				// InterruptedException, which ends the thread.
				broker.main(new String[0]);
			} catch (InterruptedException e) {
				//stopped
			}
		});
		service.start();
		try {
			// Waits at most 300 × 100 ms for the end-of-round marker; if the marker never appears,
			// the thread is interrupted anyway and the assertions then report what the round left
			// undone.
			for (int i = 0; i < 300 && !output.toString().contains("FINISHED THIS ROUND!!!"); i++) Thread.sleep(100);
			service.interrupt();
			// Joining before the assertions read the tables keeps them from racing a round that is
			// still writing.
			service.join(10000);
		} finally {
			System.setOut(console);
			console.print(output);
		}
	}

	static void quotes(String... lines) throws IOException {
		// Overwrites the whole file, so each test sees only the quotes it lists.
		Files.write(quotes, Arrays.asList(lines));
	}

	/** Adds account id with this cash, and with shares of AAPL unless shares is null. */
	static int account(int id, String cash, Integer shares) throws SQLException {
		// Returns the id so a call can be nested as the first argument of order(); optional
		// holdings are always AAPL at 90.00.
		sql("INSERT INTO accounts (id,email,cash) VALUES(?,?,?)", id, "account" + id + "@example.com", cash);
		if (shares != null) holding(id, "AAPL", shares, "90.00");
		return id;
	}

	static void holding(int account, String symbol, long quantity, String price) throws SQLException {
		sql("INSERT INTO portfolio (account_id,symbol,quantity,price) VALUES(?,?,?,?)", account, symbol, quantity, price);
	}

	static int order(int account, String symbol, String action, long quantity, String type, String stop, String limit, String trail) throws SQLException {
		// Defaults: no notification, placed 60 seconds ago.
		return order(account, symbol, action, quantity, type, stop, limit, trail, 0, 60);
	}

	static int order(int account, String symbol, String action, long quantity, String type, String stop, String limit, String trail, int notify, int secondsAgo) throws SQLException {
		// time_placed is set on the database clock as NOW() minus secondsAgo, so order age does
		// not depend on the test JVM's clock; duration is always 'Day'.
		sql("INSERT INTO orders (account_id,time_placed,symbol,action,quantity,type,stop_price,limit_price,trail,duration,notify) VALUES(?,NOW() - INTERVAL ? SECOND,?,?,?,?,?,?,?,'Day',?)",
				account, secondsAgo, symbol, action, quantity, type, stop, limit, trail, notify);
		return Integer.parseInt(value("SELECT LAST_INSERT_ID()"));
	}

	static void assertExecuted(int order, int account, String cash) throws SQLException {
		// Executed means the order row is gone, cash matches and exactly one history row exists
		// for the account.
		assertEquals("order " + order + " executed", "0", value("SELECT COUNT(*) FROM orders WHERE id=?", order));
		assertEquals(cash, value("SELECT cash FROM accounts WHERE id=?", account));
		assertEquals("1", value("SELECT COUNT(*) FROM history WHERE account_id=?", account));
	}

	static void assertKept(int order, int account, String cash) throws SQLException {
		// Kept means the row is still present, cash is unchanged and no history row was written.
		assertEquals("order " + order + " kept", "1", value("SELECT COUNT(*) FROM orders WHERE id=?", order));
		assertEquals(cash, value("SELECT cash FROM accounts WHERE id=?", account));
		assertEquals("0", value("SELECT COUNT(*) FROM history WHERE account_id=?", account));
	}

	static List<String> bodies(String recipient) throws Exception {
		List<String> bodies = new ArrayList<>();
		// Messages are matched by the full recipient string given, and bodies are trimmed so
		// trailing line breaks do not affect comparisons.
		for (MimeMessage message : mail.getReceivedMessagesForDomain(recipient)) bodies.add(GreenMailUtil.getBody(message).trim());
		return bodies;
	}

	static PreparedStatement prepare(String statement, Object... values) throws SQLException {
		PreparedStatement ps = db.prepareStatement(statement);
		// JDBC parameters are 1-based, so values[0] binds to index 1.
		for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
		return ps;
	}

	static void sql(String statement, Object... values) throws SQLException {
		try (PreparedStatement ps = prepare(statement, values)) {
			ps.executeUpdate();
		}
	}

	static String value(String query, Object... values) throws SQLException {
		try (PreparedStatement ps = prepare(query, values)) {
			ResultSet rs = ps.executeQuery();
			// Returns the first column of the first row, or null when there are no rows.
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
