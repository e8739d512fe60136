/*
 * Runs a Bukkit plugin that loads its settings from config, sets up an SQLite payments database
 * and a log file for each start, and runs an hourly timer that counts down hoursToNextPayment and
 * calls MakePayment.pay. onEnable runs checkConfig before it registers the commands, the listener
 * and the timer, and then looks up a Vault economy provider; with none it cancels the timer and
 * disables itself. The public fields hold the loaded settings and two short-lived states, a purge
 * window and a command confirmation, which setActive and verifacation set and their timers clear.
 * onDisable writes the countdown and the last paid day back to config so the schedule resumes
 * after a restart.
 */
package com.bg.java.plugin.autopayments;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import lib.bg.SQLibrary.SQLite;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class AutoPayments extends JavaPlugin {

	/**
	 * checkConfig compares this with the stored configVersion, and any difference runs
	 * updateConfig, which writes this value back.
	 */
	public double configVersion = 2.2;
	public final ReadSQL ReadSQL = new ReadSQL(this);
	public final WriteSQL WriteSQL = new WriteSQL(this);
	public SQLite paymentDB;
	public final MakePayment MakePayment = new MakePayment(this);
	public File logFolder = new File("plugins/AutoPayments/logs");
	public File pFolder = new File("plugins/AutoPayments");
	public FileHandler fh;
	/**
	 * checkConfig attaches a file handler to this logger, so each info line is also written to
	 * that start's log file.
	 */
	public final Logger logger = Logger
			.getLogger("AutoPayments");
	public boolean notifyOp = true;
	public boolean updateCheck = true;
	public boolean dated = false;
	public boolean active = false;
	public Economy econ = null;
	public Player last = null;
	public String toPurge = "";
	public Calendar cal = Calendar.getInstance();
	/**
	 * Pattern "D" formats the day of the year (1 to 366), the unit used for lastDayPaid and for
	 * the lastOn timeout comparison.
	 */
	public SimpleDateFormat sdf = new SimpleDateFormat("D");
	public boolean purged = false;
	public BukkitTask task, updateTask, shortTask;
	public Player commander = null;
	public boolean commandInProgress = false;
	public boolean startUp = false;
	public String lastDayPaid = "0";
	public int timeoutDays = 30;
	/**
	 * 72000 ticks is one hour at 20 ticks per second; checkConfig and reload recompute this from
	 * payPeriodHours.
	 */
	public long payPeriodTicks = 72000;
	/**
	 * Hours left until the next payout; the hourly timer decrements it, onDisable saves it and
	 * checkConfig reloads it, so a restart keeps the progress.
	 */
	public int hoursToNextPayment = 0;
	public int payPeriodHours = 0;

	public void onEnable() {
		startUp = true;
		// Runs first so the countdown and period the timer uses and logs come from config rather
		// than the field defaults.
		checkConfig();
		logger.info("[Auto Payments] Plugin enabled");
		getCommand("payment").setExecutor(new PaymentCommand(this));
		getCommand("payments").setExecutor(new PaymentCommand(this));
		getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
		startUpdateTask();
		// The timer is already scheduled by this point, so on failure it is cancelled before the
		// plugin disables itself.
		if (!setupEconomy()) {
			if (updateTask != null)
				updateTask.cancel();
			logger.severe(String.format("[Auto Payments] - Disabled due to no Vault dependency found!", getDescription().getName()));
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
	}

	public void onDisable() {
		// Saving both values lets the next start continue the countdown instead of starting it
		// over.
		getConfig().set("lastDayPaid", lastDayPaid);
		getConfig().set("hoursToNextPayment", hoursToNextPayment);
		saveConfig();
		logger.info("[Auto Payments] Plugin disabled");
		logger.removeHandler(fh);
		if (fh != null)
			fh.close();
	}

	public void checkConfig() {

		// On first run, with no plugin folder, this copies the defaults, creates both folders,
		// records today's day of the year as lastDayPaid and builds the database.
		if (!pFolder.exists()) {
			getConfig().options().copyDefaults(true);
			this.saveConfig();
			pFolder.mkdir();
			logFolder.mkdir();

			lastDayPaid = sdf.format(cal.getTime());
			getConfig().set("lastDayPaid", lastDayPaid);
			saveConfig();
			this.reloadConfig();

			// create SQLite database
			paymentDB = new SQLite(logger, "[AutoPayments]", "Payments",
					this.getDataFolder().getAbsolutePath());
			paymentDB.close();
			// Columns are id, playerName, payment, suspended stored as text, and lastOn.
			paymentDB
					.createTable("CREATE TABLE IF NOT EXISTS payments(id int, playerName varchar(100), payment DOUBLE(100,100), suspended varchar(10), lastOn varchar(100))");
			paymentDB.close();
			// Row 1, named 'index', is a seed row; pay starts its loop at id 2, so player rows
			// come after it.
			paymentDB.insertToTable("INSERT INTO payments VALUES (1, 'index', 1, 'false', 0)");
			paymentDB.close();
			logger.info("[AutoPayments] Config Created "
					+ "Make Sure You Change Your Settings!");
		}

		try {
			if (!logFolder.exists())
				logFolder.mkdir();
			// Named from the start time, so each start writes its own log file in the logs folder.
			SimpleDateFormat tmpsdf = new SimpleDateFormat("MM-dd-hh-mm-ss");
			String fileName = "/" + tmpsdf.format(cal.getTime()) + ".log";
			fh = new FileHandler(logFolder + fileName);
			logger.addHandler(fh);
			SimpleFormatter format = new SimpleFormatter();
			fh.setFormatter(format);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Load config variables
		if (this.getConfig().getDouble("configVersion") != configVersion) {
			updateConfig();
		}
		// Opens the handle kept for later use; on first run the setup handle above was closed
		// after each step.
		paymentDB = new SQLite(logger, "[AutoPayments]", "Payments",
				this.getDataFolder().getAbsolutePath());
		payPeriodHours = this.getConfig().getInt("payPeriodHours");
		hoursToNextPayment = this.getConfig().getInt("hoursToNextPayment");
		timeoutDays = this.getConfig().getInt("timeToNoPaymentDays");
		notifyOp = this.getConfig().getBoolean("opUpdateNotify");
		updateCheck = this.getConfig().getBoolean("updateCheck");
		lastDayPaid = Integer.toString(this.getConfig().getInt("lastDayPaid"));
		// Example: 24 hours gives 20*60*60*24 = 1,728,000 ticks, and the log line below divides it
		// back to 24.
		payPeriodTicks = 20 * 60 * 60 * payPeriodHours;
		logger.info("[AutoPayments] Timeout Set to " + timeoutDays + " days");
		logger.info("[AutoPayments] Payment Period Set to " + (payPeriodTicks / 60 / 60 / 20) + " hours");
		// getCurrentVersion makes a network read during startup and returns -1 on any failure, so
		// a failed lookup flags an update only when the stored pluginVersion is below -1.
		if (updateCheck)
			if (getConfig().getInt("pluginVersion") < getCurrentVersion()) {
				logger.info("[Auto Payments] New plugin version is available");
				dated = true;
			}
	}

	/**
	 * Rereads the same keys as checkConfig without the update or version steps; the running timer
	 * reads the fields directly, so a new countdown applies at its next tick and a new period at
	 * its next reset.
	 */
	public void reload() {
		logger.info("[AutoPayments] Reloading");
		reloadConfig();
		payPeriodHours = this.getConfig().getInt("payPeriodHours");
		timeoutDays = this.getConfig().getInt("timeToNoPaymentDays");
		hoursToNextPayment = this.getConfig().getInt("hoursToNextPayment");
		lastDayPaid = Integer.toString(this.getConfig().getInt("lastDayPaid"));
		// 72000 ticks per hour, the same result as 20*60*60 in checkConfig.
		payPeriodTicks = 72000 * this.getConfig().getInt("payPeriodHours");
		notifyOp = this.getConfig().getBoolean("opUpdateNotify");
		updateCheck = this.getConfig().getBoolean("updateCheck");
		logger.info("AutoPayments reloaded");
		logger.info("[AutoPayments] Timeout Set to " + timeoutDays + " days");
		logger.info("[AutoPayments] Payment Period Set to " + (payPeriodTicks / 60 / 60 / 20) + " hours");
	}

	/**
	 * Returns true only when Vault is loaded and a registered Economy provider exists; otherwise
	 * econ stays null.
	 */
	private boolean setupEconomy() {
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
			return false;
		}
		RegisteredServiceProvider<Economy> rsp = getServer()
				.getServicesManager().getRegistration(Economy.class);
		if (rsp == null) {
			return false;
		}
		this.econ = rsp.getProvider();
		return (this.econ != null);
	}

	/**
	 * Opens a 200-tick (10 second) purge window for this player, then clears the shared purge
	 * state. A new window replaces a pending one and its expiry.
	 */
	public void setActive(final Player player, String purge) {
		this.toPurge = purge;
		this.last = player;
		this.active = true;
		if (task != null)
			task.cancel();
		task = getServer().getScheduler().runTaskLater(this, new Runnable() {
			@SuppressWarnings("synthetic-access")
			public void run() {
				active = false;
				last = null;
				toPurge = "";
				// The timeout message is sent only if purged was not set during the window, and
				// purged is reset either way for the next window.
				if (!(purged)) {
					player.sendMessage(ChatColor.GOLD + "Purge timed out!");
				}
				purged = false;
			}
		}, 200L);
	}

	/**
	 * Holds a single shared confirmation slot for 200 ticks. A second call replaces commander and
	 * the pending expiry.
	 */
	public void verifacation(final Player player) {
		this.commander = player;
		this.commandInProgress = true;
		if (shortTask != null)
			shortTask.cancel();
		shortTask = getServer().getScheduler().runTaskLater(this, new Runnable() {
			@SuppressWarnings("synthetic-access")
			public void run() {
				// The message is sent only if the confirmation was still pending; both fields are
				// cleared either way.
				if (commandInProgress) {
					player.sendMessage(ChatColor.GOLD + "Command Timed Out");
					commandInProgress = false;
				}
				commander = null;
				commandInProgress = false;
			}
		}, 200L);
	}

	/**
	 * Grants on the specific autopayments node, on autopayments.admin, or on op status.
	 */
	public boolean checkPerm(String playerName, String perm) {
		Player player = getServer().getPlayer(playerName);
		if (player.hasPermission("autopayments." + perm)
				|| player.hasPermission("autopayments.admin") || player.isOp()) {
			return true;
		} else {
			return false;
		}
	}

	// ticks once per hour (72000 ticks) and pays out when the countdown reaches zero
	public void startUpdateTask() {
		// Runs on the main thread, so pay() and the deposits do too. The tick that brings the
		// count to 0 pays and resets it to payPeriodHours, so 24 gives payouts 24 hours apart.
		updateTask = getServer().getScheduler().runTaskTimer(this, new Runnable() {
			@SuppressWarnings("synthetic-access")
			public void run() {
				// The guard keeps the count from going negative; a stored 0 skips the decrement
				// and pays on the first tick, and a payPeriodHours of 0 then pays on every hourly
				// tick.
				if (hoursToNextPayment > 0) {
					hoursToNextPayment--;
				}
				if (hoursToNextPayment <= 0) {
					hoursToNextPayment = payPeriodHours;
					logger.info("[AutoPayments] Making Payments");
					MakePayment.pay();

					logger.info("[AutoPayments] Next Payment in " + hoursToNextPayment + " hours.");
				}
			}
		}, 72000, 72000);
		logger.info("[AutoPayments] Next Payment in " + hoursToNextPayment + " hours.");
		logger.info("[AutoPayments] Automatic task running on thred "
				+ updateTask.getTaskId());

	}

	/**
	 * Reads the first line of a remote text file as an integer; an error, an empty file or a line
	 * that is not a number all give -1.
	 */
	public int getCurrentVersion() {

		try {
			// read version file
			URL url = new URL(
					"http://plugin-updates.example/public/plugins/autopayments/vertion.txt");

			BufferedReader in = new BufferedReader(new InputStreamReader(
					url.openStream()));
			String line;
			if ((line = in.readLine()) != null) { // check if file is empty
				in.close();
				return Integer.parseInt(line);
			}
			in.close(); // close file
		} catch (Exception ex) {
			// version check failures are ignored
		}
		return -1;

	}

	/**
	 * Reads the user's values before copyDefaults merges in the new default keys, then saves,
	 * reloads and writes those values back over the defaults, stamping the new configVersion so an
	 * upgrade keeps the settings.
	 */
	public void updateConfig() {
		logger.info("[AutoPayments] Loading New Config");
		payPeriodHours = this.getConfig().getInt("payPeriodHours");
		timeoutDays = this.getConfig().getInt("timeToNoPaymentDays");
		hoursToNextPayment = this.getConfig().getInt("hoursToNextPayment");
		int temp = this.getConfig().getInt("lastDayPaid");
		notifyOp = this.getConfig().getBoolean("opUpdateNotify");
		updateCheck = this.getConfig().getBoolean("updateCheck");
		getConfig().options().copyDefaults(true);
		this.saveConfig();
		this.reloadConfig();
		this.getConfig().set("opUpdateNotify", notifyOp);
		this.getConfig().set("updateCheck", updateCheck);
		this.getConfig().set("payPeriodHours", payPeriodHours);
		this.getConfig().set("timeToNoPaymentDays", timeoutDays);
		this.getConfig().set("hoursToNextPayment", hoursToNextPayment);
		this.getConfig().set("lastDayPaid", temp);
		this.getConfig().set("configVersion", configVersion);
		this.saveConfig();
		this.reloadConfig();

	}

}
