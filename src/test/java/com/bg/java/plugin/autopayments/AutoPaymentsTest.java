package com.bg.java.plugin.autopayments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Each test starts the stand-in server with the plug-in, types console lines and reads what it
 * prints, in a fresh plugins/ folder.
 */
class AutoPaymentsTest {
	/**
	 * Ticks in an hour: 20 ticks a second times 3600 seconds gives 72000. So "tick " + 48 * HOUR
	 * passes 3,456,000 ticks.
	 */
	static final long HOUR = 72000;
	/**
	 * Today's day of the year from the pattern "D", 1 to 366, in the same form as the lastOn
	 * values the tests write and compare.
	 */
	static final int TODAY = Integer.parseInt(new SimpleDateFormat("D").format(new Date()));
	/**
	 * Relative to the working directory. It holds config.yml, Payments.db and logs/.
	 */
	static final File FOLDER = new File("plugins/AutoPayments");
	static final String OP = "join alice op";

	@BeforeEach
	void clean() throws Exception {
		if (new File("plugins").exists())
			try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
				// Files.walk yields a directory before its contents. Reverse order puts deeper
				// paths first, so each folder is already empty when File.delete reaches it; a
				// non-empty folder would not be removed.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
	}

	static String run(String... lines) throws Exception {
		// No arguments, so Vault and the in-memory Economy are loaded.
		return start(new String[0], lines);
	}

	static String start(String[] args, String... lines) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes()));
		// Server's out field copies System.out when it is constructed, so it must be swapped
		// before main creates the server. Autoflush keeps every println in the buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			Server.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	static String config() throws Exception {
		return Files.readString(new File(FOLDER, "config.yml").toPath());
	}

	/**
	 * Opens a new connection for each call and binds values to the ? marks in order, starting at
	 * index 1.
	 */
	static String sql(String query, Object... values) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + FOLDER + "/Payments.db");
				PreparedStatement statement = connection.prepareStatement(query)) {
			for (int i = 0; i < values.length; i++)
				statement.setObject(i + 1, values[i]);
			// execute returns false for an UPDATE, which yields null. A SELECT yields its first
			// column of the first row as text, for example "100.0", or null when no row matches.
			if (!statement.execute())
				return null;
			ResultSet rs = statement.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so a match at the very end still counts. For
		// "xAyA" split on "A" the result is [x, y, ""], which gives 3 - 1 = 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void firstStartWritesDefaultsAndStopKeepsTheCountdown() throws Exception {
		// One hour of ticks moves the 24-hour countdown to 23 before stop.
		String out = run("tick " + HOUR, "stop");
		assertTrue(out.contains("Payment Period Set to 24 hours"), out);
		assertEquals("1.0", sql("SELECT payment FROM payments WHERE playerName=?", "index"));
		// Skips .lck files, so only the log file itself is counted.
		File[] logs = new File(FOLDER, "logs").listFiles((dir, name) -> !name.endsWith(".lck"));
		assertEquals(1, logs.length);
		assertTrue(Files.readString(logs[0].toPath()).contains("Payment Period Set to 24 hours"));
		assertTrue(config().contains("hoursToNextPayment: 23"), config());

		out = run();
		assertTrue(out.contains("Next Payment in 23 hours."), out);
		assertTrue(config().contains("lastDayPaid: '" + TODAY + "'"), config());
		assertTrue(config().contains("timeToNoPaymentDays: 30"), config());
	}

	@Test
	void olderConfigKeepsTheUsersValuesAndGetsTheNewKeys() throws Exception {
		FOLDER.mkdirs();
		// An older configVersion with a user's own values is written before the first start.
		Files.writeString(new File(FOLDER, "config.yml").toPath(),
				"configVersion: 2.1\npayPeriodHours: 12\nopUpdateNotify: false\n");
		String out = run();
		assertTrue(out.contains("Loading New Config") && out.contains("Payment Period Set to 12 hours"), out);
		for (String line : new String[] { "configVersion: 2.2", "payPeriodHours: 12", "opUpdateNotify: false",
				"updateCheck: true", "timeToNoPaymentDays: 30" })
			assertTrue(config().contains(line), config());
	}

	@Test
	void withoutVaultThePluginDisablesItself() throws Exception {
		// The noVault argument leaves out both Vault and the Economy. The 25 hours of ticks check
		// that no payment run happens.
		String out = start(new String[] { "noVault" }, OP, "alice /payment", "tick " + 25 * HOUR);
		assertTrue(out.contains("Disabled due to no Vault dependency found!"), out);
		assertTrue(out.contains("Plugin disabled") && out.contains("Unknown command"), out);
		assertFalse(out.contains("Making Payments"), out);
	}

	@Test
	void addStoresAPlayerOnce() throws Exception {
		// The second add, with a different amount, must not overwrite the first. bob stays at 100
		// and the index row goes from 1.0 to 2.0.
		String out = run(OP, "alice /payment add bob 100", "alice /payment add bob 50");
		assertTrue(out.contains("[alice] bob will be paid 100.0 automaticly."), out);
		assertTrue(out.contains("[alice] bob is already in the database."), out);
		assertEquals("100.0", sql("SELECT payment FROM payments WHERE playerName=?", "bob"));
		assertEquals("2.0", sql("SELECT payment FROM payments WHERE playerName=?", "index"));
	}

	@Test
	void updateChangesAListedPlayersAmount() throws Exception {
		String out = run(OP, "alice /payment add bob 100", "alice /payment update bob 250",
				"alice /payment update carol 5", "alice /payment lookup bob");
		assertTrue(out.contains("[alice] Updated bob to get paid 250"), out);
		assertTrue(out.contains("[alice] carol is not in tha database"), out);
		assertTrue(out.contains("[alice] bob, payed 250.0,"), out);
	}

	@Test
	void purgeNeedsConfirmingInTime() throws Exception {
		// carol's purge is left 200 ticks and times out. bob's is confirmed after 100 ticks and
		// succeeds. The later listing still numbers carol 2.), so rows are not renumbered after a
		// purge.
		String out = run(OP, "alice /payment add bob 100", "alice /payment add carol 7",
				"alice /payment purge carol", "tick 200", "alice /payment purge bob", "tick 100",
				"alice /payment purge confirm", "tick 100", "alice /payments", "alice /payment purge carol", "tick 200");
		assertTrue(out.contains("[alice] Are you sure you wish to remove bob from the database?"), out);
		assertEquals(2, count(out, "[alice] Purge timed out!"), out);
		assertTrue(out.contains("[alice] Purged User!"), out);
		assertTrue(out.contains("2.) carol") && !out.contains("1.) bob"), out);
	}

	@Test
	void payPaysEachListedPlayer() throws Exception {
		String out = run(OP, "alice /payment add bob 100", "alice /payment add carol 7", "alice /payment pay");
		assertTrue(out.contains("Deposit to bob: 100.0, balance 100.0"), out);
		assertTrue(out.contains("Deposit to carol: 7.0, balance 7.0"), out);
	}

	@Test
	void theHourlyTaskPaysEveryPayPeriod() throws Exception {
		// 48 hours is two 24-hour pay periods. bob is paid twice: 100, then a balance of 200.
		String out = run(OP, "alice /payment add bob 100", "tick " + 48 * HOUR);
		assertTrue(out.contains("Deposit to bob: 100.0, balance 200.0"), out);
	}

	@Test
	void lookupShowsANamedRowOrOnesOwn() throws Exception {
		// The first lookup comes before alice is added, so she gets the not-in-database reply.
		// After her add, the bare lookup shows her own row.
		String out = run(OP, "alice /payment add bob 100", "alice /payment lookup", "alice /payment add alice 5",
				"alice /payment lookup bob", "alice /payment lookup", "alice /payment lookup carol");
		assertTrue(out.contains("[alice] You are not in the database!"), out);
		assertTrue(out.contains("[alice] bob, payed 100.0, Suspended-false, Online- 0 days ago"), out);
		assertTrue(out.contains("[alice] You are payed 5.0, Suspended-false, Online- 0 days ago"), out);
		assertTrue(out.contains("[alice] Player doesn't exist in database!"), out);
	}

	@Test
	void paymentsListsEachRow() throws Exception {
		String out = run(OP, "alice /payments", "alice /payment add bob 100", "alice /payment add carol 7",
				"alice /payments");
		assertTrue(out.contains("[alice] Database is Empty!"), out);
		assertTrue(out.contains("[alice] 1.) bob $100.0 Suspended: false Online: 0 days ago"), out);
		assertTrue(out.contains("[alice] 2.) carol $7.0 Suspended: false Online: 0 days ago"), out);
	}

	@Test
	void helpAndUsageLines() throws Exception {
		// Both a bare /payment and /payment help print the command list, hence the count of 2.
		String out = run(OP, "alice /payment", "alice /payment help", "alice /payment add", "alice /payment nonsense",
				"alice /payment help 2");
		assertEquals(2, count(out, "[alice] --Auto Payment commands--"), out);
		assertTrue(out.contains("[alice] --AutoPayments Add--\n[alice] /payment add [playername] [amount]"), out);
		assertTrue(out.contains("[alice] Invalid command please refer to /payment help"), out);
		assertTrue(out.contains("[alice] --AutoPayments--\n[alice] /payment purge [playername]"), out);
	}

	@Test
	void aSuspendedPlayerIsNotPaidUntilResumed() throws Exception {
		// Between suspend and resume the pay finds bob suspended, so only the second pay deposits
		// to him.
		String out = run(OP, "alice /payment add bob 100", "alice /payment suspend bob", "alice /payment pay",
				"alice /payment resume bob", "alice /payment pay");
		assertTrue(out.contains("[alice] Account for bob has been suspended"), out);
		assertTrue(out.contains("[alice] Account for bob has been resumed"), out);
		assertEquals(1, count(out, "Deposit to bob"), out);
	}

	@Test
	void aPlayerNotSeenForTimeToNoPaymentDaysIsNotPaid() throws Exception {
		run(OP, "alice /payment add bob 100", "alice /payment add carol 7", "alice /payment add dave 5");
		// 40 days since carol's last login exceeds the default timeToNoPaymentDays of 30.
		sql("UPDATE payments SET lastOn=? WHERE playerName=?", String.valueOf(TODAY - 40), "carol");
		// a day number above today's is a login late last year, here 364 days ago
		sql("UPDATE payments SET lastOn=? WHERE playerName=?", String.valueOf(TODAY + 1), "dave");
		String out = run(OP, "alice /payment pay");
		assertTrue(out.contains("Deposit to bob") && !out.contains("Deposit to carol"), out);
		assertFalse(out.contains("Deposit to dave"), out);
	}

	@Test
	void abortConfirmedStopsTheHourlyPayments() throws Exception {
		// abort alone only asks for confirmation. Once confirmed, 50 hours of ticks must bring no
		// deposit.
		String out = run(OP, "alice /payment add bob 100", "alice /payment abort", "alice /payment abort confirm",
				"tick " + 50 * HOUR);
		assertTrue(out.contains("[alice] Are you sure you wish to disable payments?"), out);
		assertTrue(out.contains("[alice] Auto Payments Disabled!"), out);
		assertFalse(out.contains("Deposit"), out);
	}

	@Test
	void reloadRereadsTheConfig() throws Exception {
		// After an hour the countdown would read 23. The test expects it back at 24 after the
		// reload.
		String out = run(OP, "tick " + HOUR, "alice /payment reload");
		assertTrue(out.contains("[alice] [AutoPayments] Reloading...") && out.contains("AutoPayments reloaded"), out);
		assertTrue(config().contains("hoursToNextPayment: 24"), config());
	}

	@Test
	void aListedPlayersJoinRecordsTheDay() throws Exception {
		run(OP, "alice /payment add bob 100");
		// bob's last login is backdated three days between runs, so the first lookup reports 3
		// days and the one after his join reports 0.
		sql("UPDATE payments SET lastOn=? WHERE playerName=?", String.valueOf(TODAY - 3), "bob");
		String out = run(OP, "alice /payment lookup bob", "join bob", "alice /payment lookup bob");
		assertTrue(out.indexOf("Online- 3 days ago") < out.indexOf("Online- 0 days ago"), out);
		assertEquals(String.valueOf(TODAY), sql("SELECT lastOn FROM payments WHERE playerName=?", "bob"));
	}

	@Test
	void anOperatorIsToldOfANewerVersion() throws Exception {
		// The update check's requests go through a proxy on this machine that answers version 2.
		HttpServer versions = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path is answered with the two bytes "2\n", matching the declared length of 2. Port
		// 0 above lets the system pick a free port.
		versions.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("2\n".getBytes());
			exchange.close();
		});
		versions.start();
		// These properties route plain http URL connections through the local server. They do not
		// apply to https.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(versions.getAddress().getPort()));
		try {
			// bob joins first without op. Only alice, the operator, should get the notice.
			String out = run("join bob", OP);
			assertTrue(out.contains("[alice] A new version of Auto Payments is available."), out);
			assertFalse(out.contains("[bob] A new version"), out);
		} finally {
			// Cleared in finally, so later tests' http requests are not sent to a stopped local
			// server.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			versions.stop(0);
		}
	}

	@Test
	void aPlayerWithoutThePermissionNodesIsRefused() throws Exception {
		// bob holds no nodes and is refused both commands. dave holds only autopayments.list, so
		// his /payments works, while his add produces neither a payment message nor a refusal.
		String out = run("join bob", "bob /payment add carol 5", "bob /payments", "join dave autopayments.list",
				"dave /payments", "dave /payment add carol 5");
		assertEquals(2, count(out, "[bob] You do not have permission to use this command"), out);
		assertTrue(out.contains("[dave] Database is Empty!"), out);
		assertFalse(out.contains("will be paid") || out.contains("[dave] You do not have permission"), out);
	}
}
