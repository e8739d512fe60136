/*
 * Handles the /payment and /payments commands for a player payment list kept in the plugin's
 * payments table. onCommand first refuses senders who hold none of the plugin's permission keys.
 * It then tries branches in order by label and argument count: two-argument actions (add, update,
 * suspend, resume, purge, lookup of another player), one-argument actions (pay, abort, reload,
 * self lookup), the command list, per-action usage lines, and finally the /payments listing. Reads
 * go through plugin.ReadSQL and writes through plugin.WriteSQL, and exists() checks for a row
 * before most of them. Last-online values are day-of-year numbers compared with today's.
 */
package com.bg.java.plugin.autopayments;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Scanner;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class PaymentCommand implements CommandExecutor
{
	/**
	 * Shared plugin instance; every branch goes through its permission check, ReadSQL, WriteSQL,
	 * logger and database fields.
	 */
	public AutoPayments plugin;

	public PaymentCommand(AutoPayments instance)
	{
		plugin = instance;
	}

	/**
	 * Usage lines, reused by the paged help and by the per-action replies when an action is given
	 * without its arguments.
	 */
	public String paymentsHelp = "/payments  -Lists data from player database";

	public String addHelp = "/payment add [playername] [amount]  -Adds a User with payment ammount";

	public String updateHelp = "/payment update [playername] [amount]  -Updates a players payment amount";

	public String suspendHelp = "/payment suspend [playername]  -Suspends a players payments";

	public String resumeHelp = "/payment resume [playername]  -Resumes a players payments";

	public String purgeHelp = "/payment purge [playername]  -Removes a user from the database requires confirmation";

	public String payHelp = "/payment pay  -Force pays users";

	public String lookupHelp = "/payment lookup [username]   -gets the data for a specific user if plank checks self";

	/**
	 * Pattern "D" formats a date as its day of the year, the same pattern PlayerListener uses when
	 * it writes lastOn, so the two numbers can be subtracted.
	 */
	public SimpleDateFormat sdf = new SimpleDateFormat("D");

	public boolean onCommand(CommandSender sender, Command command,
			String label, String[] args)
	{
		String senderName = sender.getName();

		// if current user holds none of the command permissions
		if (!plugin.checkPerm(senderName, "add")
				&& !plugin.checkPerm(senderName, "update")
				&& !plugin.checkPerm(senderName, "suspend")
				&& !plugin.checkPerm(senderName, "resume")
				&& !plugin.checkPerm(senderName, "purge")
				&& !plugin.checkPerm(senderName, "pay")
				&& !plugin.checkPerm(senderName, "help")
				&& !plugin.checkPerm(senderName, "list")
				&& !plugin.checkPerm(senderName, "abort")
				&& !plugin.checkPerm(senderName, "reload")
				&& !plugin.checkPerm(senderName, "lookup")
				&& !plugin.checkPerm(senderName, "lookup.self"))
		{
			sender.sendMessage(ChatColor.DARK_RED
					+ "You do not have permission to use this command");
			// Returning true tells Bukkit the command was handled; every return in this method is
			// true.
			return true;
		}

		// help, add, update, suspend, resume
		if (label.equalsIgnoreCase("payment") && args.length >= 2
				&& !args[0].isEmpty())
		{
			// Page 1 only when the second argument is empty; a lone "help" has length 1 and gets
			// the command list further down instead.
			if (args[0].equalsIgnoreCase("help") && args[1].isEmpty()
					&& plugin.checkPerm(senderName, "help"))
			{
				sender.sendMessage(ChatColor.GOLD + "--AutoPayments Help--");

				sender.sendMessage(ChatColor.BLUE + this.paymentsHelp);
				sender.sendMessage(ChatColor.BLUE + this.addHelp);
				sender.sendMessage(ChatColor.BLUE + this.updateHelp);
				sender.sendMessage(ChatColor.BLUE + this.suspendHelp);
				sender.sendMessage(ChatColor.BLUE + this.resumeHelp);

				sender.sendMessage(ChatColor.GOLD
						+ "AutoPayment help page 1 '/paymen help 2' for more");

				return true;

			}

			if (args[0].equalsIgnoreCase("help") && !args[1].isEmpty()
					&& args[1].equalsIgnoreCase("2")
					&& plugin.checkPerm(senderName, "help"))
			{

				sender.sendMessage(ChatColor.GOLD + "--AutoPayments--");
				sender.sendMessage(ChatColor.BLUE + this.purgeHelp);
				sender.sendMessage(ChatColor.BLUE + this.lookupHelp);
				sender.sendMessage(ChatColor.BLUE + this.payHelp);

				return true;
			}

			// args.length >= 3 is checked before args[2] is read, so the index stays in range;
			// with only a name given, no branch matches and the method reaches its final return.
			if (args[0].equalsIgnoreCase("add") && !args[1].isEmpty()
					&& args.length >= 3 && !args[2].isEmpty()
					&& plugin.checkPerm(senderName, "add"))
			{
				// Only new names are added; an existing row is reported, never overwritten.
				if (!exists(args[1])) // not in database
				{

					// An amount that is not a number gets the usage line. Scanner reads with the
					// default locale, so the decimal separator follows the server locale.
					Scanner sc = new Scanner(args[2]);
					if (!sc.hasNextDouble())
					{
						sender.sendMessage(ChatColor.BLUE + this.addHelp);
						return true;
					}

					// For example "2.5" gives 2.5, which is echoed and passed to addEntry; the log
					// line uses the raw argument text instead.
					double d = sc.nextDouble();

					String message = args[1] + " will be paid " + d
							+ " automaticly.";

					sender.sendMessage(ChatColor.AQUA + message);
					plugin.WriteSQL.addEntry(args[1], d);
					plugin.logger.info(args[1] + "was added to database with "
							+ args[2] + " as payment");

				} else
				{
					sender.sendMessage(ChatColor.AQUA + args[1]
							+ " is already in the database.");
				}

				return true;

			}

			if (args[0].equalsIgnoreCase("update") && !args[1].isEmpty()
					&& args.length >= 3 && !args[2].isEmpty()
					&& plugin.checkPerm(senderName, "update"))
			{
				if (exists(args[1])) // is in database
				{
					// Same numeric check as add; a non-numeric amount gets the update usage line
					// and nothing is written.
					Scanner sc = new Scanner(args[2]);
					if (!sc.hasNextDouble())
					{
						sender.sendMessage(ChatColor.BLUE + this.updateHelp);
						return true;
					}

					double d = sc.nextDouble();

					// The reply and log echo args[2] as typed, while the stored value is the
					// parsed d.
					String message = "Updated " + args[1] + " to get paid "
							+ args[2];
					sender.sendMessage(ChatColor.AQUA + message);

					plugin.WriteSQL.updatePayment(args[1], d);

					plugin.logger.info(args[1] + "was updated with " + args[2]
							+ " as payment");

				} else
				{
					sender.sendMessage(ChatColor.AQUA + args[1]
							+ " is not in tha database");
				}

				return true;

			}

			// Suspension is stored as the text "true" or "false", which ReadSQL.readSuspended
			// compares case-insensitively.
			if (args[0].equalsIgnoreCase("suspend") && !args[1].isEmpty()
					&& plugin.checkPerm(senderName, "suspend"))
			{
				if (exists(args[1])) // is in database
				{
					String message = "Account for " + args[1]
							+ " has been suspended";
					sender.sendMessage(ChatColor.AQUA + message);

					plugin.WriteSQL.updateSuspended(args[1], "true");

					plugin.logger.info(args[1] + " was suspended by "
							+ senderName);

					return true;
				}

				// No return after this reply: control passes the later branches, none of which
				// match "suspend", and ends at the final return.
				sender.sendMessage(ChatColor.AQUA + args[1]
						+ " is not in tha database");
			}

			if (args[0].equalsIgnoreCase("resume") && !args[1].isEmpty()
					&& plugin.checkPerm(senderName, "resume"))
			{
				if (exists(args[1])) // is in database
				{
					String message = "Account for " + args[1]
							+ " has been resumed";
					sender.sendMessage(ChatColor.AQUA + message);

					plugin.WriteSQL.updateSuspended(args[1], "false");

					plugin.logger.info(args[1] + " was un-suspended by "
							+ senderName);
					return true;
				}

				// As with suspend, control falls through to the final return.
				sender.sendMessage(ChatColor.AQUA + args[1]
						+ " is not in tha database");

			}

		}

		// Unlike the block above, this one does not require args[0] to be non-empty.
		if (label.equalsIgnoreCase("payment") && args.length >= 2)
		{
			// The word confirm is reserved for the second step, so it is never taken as a player
			// name here.
			if (args[0].equalsIgnoreCase("purge") && !args[1].isEmpty()
					&& !args[1].equalsIgnoreCase("confirm")
					&& plugin.checkPerm(senderName, "purge"))
			{
				if (exists(args[1]))
				{
					String message = "Are you sure you wish to remove "
							+ args[1] + " from the database?";
					sender.sendMessage(ChatColor.AQUA + message);

					sender.sendMessage(ChatColor.AQUA
							+ "Use /payment purge confirm in the 10 seconds");

					// Passes the sender's Player and the target name to setActive; the confirm
					// branch below checks plugin.active, compares plugin.last with the sender's
					// Player by reference and purges plugin.toPurge.
					plugin.setActive(plugin.getServer().getPlayer(
							sender.getName()), args[1]);
					return true;
				}
				sender.sendMessage(ChatColor.AQUA
						+ "That player is not in the database!");
				return true;
			}

			if (args[0].equalsIgnoreCase("purge") && !args[1].isEmpty()
					&& args[1].equalsIgnoreCase("confirm"))
			{

				// If any of these fails, nothing is sent and control falls through to the final
				// return.
				if (plugin.active == true
						&& plugin.getServer().getPlayer(sender.getName()) == plugin.last
						&& plugin.checkPerm(senderName, "purge"))
				{
					// The stored target is checked again before deleting, so a row that is no
					// longer present is reported rather than purged.
					if (exists(plugin.toPurge))
					{

						sender.sendMessage(ChatColor.AQUA + "Purged User!");

						plugin.WriteSQL.purgeUser(plugin.toPurge);

						sender.sendMessage(ChatColor.AQUA + "Done!");

						plugin.purged = true;

						plugin.logger.info(plugin.toPurge + " was purged by "
								+ senderName);
					} else
					{
						sender.sendMessage(ChatColor.AQUA
								+ "That player is not in the database!");
					}
					return true;
				}
			}

			if (args[0].equalsIgnoreCase("lookup") && !args[1].isEmpty()
					&& plugin.checkPerm(senderName, "lookup"))
			{
				// Looking up another player needs "lookup"; with one argument and "lookup.self"
				// the sender's own row is reported further down.
				if (exists(args[1]))
				{
					double payment = plugin.ReadSQL.readPayment(args[1]);
					boolean suspended = plugin.ReadSQL.readSuspended(args[1]);
					String lastOn = plugin.ReadSQL.readDate(args[1]);

					String today = this.sdf.format(Calendar.getInstance().getTime());

					Scanner sc = new Scanner(lastOn);
					int lastDay = sc.nextInt();

					sc = new Scanner(today);
					int currentDay = sc.nextInt();

					// One wrap for a year change: last seen on day 360, today day 5 gives -355,
					// plus 365 is 10 days ago.
					int daysAgo = currentDay - lastDay;
					if (daysAgo < 0)
					{
						daysAgo += 365;
					}

					String message = args[1] + ", payed " + payment
							+ ", Suspended-" + suspended + ", Online- " + daysAgo
							+ " days ago";

					sender.sendMessage(ChatColor.AQUA + message);

					return true;

				}

				sender.sendMessage(ChatColor.AQUA
						+ "Player doesn't exist in database!");
				return true;
			}
		}// if argument is 2

		// Actions that use only args[0]; pay and reload ignore any further arguments.
		if (label.equalsIgnoreCase("payment") && args.length >= 1)
		{
			if (args[0].equalsIgnoreCase("pay")
					&& plugin.checkPerm(senderName, "pay"))
			{

				// Payments run at once through plugin.MakePayment; the reply is sent after pay()
				// returns.
				plugin.MakePayment.pay();

				sender.sendMessage(ChatColor.AQUA + "[AutoPayments] Making Payments");
				return true;

			} else if (args[0].equalsIgnoreCase("abort")
					&& plugin.checkPerm(senderName, "abort")
					&& args.length == 1)
			{

				sender.sendMessage(ChatColor.DARK_RED
						+ "Are you sure you wish to disable payments?");
				sender.sendMessage(ChatColor.DARK_RED
						+ "You will need to reload the server to restart payments. If So do /payment abort confirm");

				// Nothing is stopped yet; the task is cancelled only by "/payment abort confirm".
				plugin.verifacation(plugin.getServer().getPlayer(senderName));

				return true;
			} else if (args[0].equalsIgnoreCase("abort")
					&& plugin.checkPerm(senderName, "abort")
					&& args.length == 2 && args[1].equalsIgnoreCase("confirm"))
			{
				// Cancels plugin.updateTask; nothing in this class reschedules it, hence the
				// reload hint.
				plugin.updateTask.cancel();

				sender.sendMessage(ChatColor.DARK_RED
						+ "Auto Payments Disabled! To restart use /reload or restart the server");

				plugin.verifacation(plugin.getServer().getPlayer(senderName));
				
				plugin.logger.severe("Plugin was disabled by " + senderName);

				return true;

			}

			if (args[0].equalsIgnoreCase("reload")
					&& plugin.checkPerm(senderName, "reload"))
			{

				plugin.reload();
				sender.sendMessage(ChatColor.AQUA + "[AutoPayments] Reloading...");
				return true;
			}

			// "/payment lookup" alone lands here when the sender holds lookup.self, and reports
			// the sender's own row instead of the lookup usage line below.
			if (args[0].equalsIgnoreCase("lookup")
					&& plugin.checkPerm(senderName, "lookup.self"))
			{
				if (exists(senderName))
				{

					double payment = plugin.ReadSQL.readPayment(senderName);
					boolean suspended = plugin.ReadSQL.readSuspended(senderName);
					String lastOn = plugin.ReadSQL.readDate(senderName);

					String today = this.sdf.format(Calendar.getInstance().getTime());

					Scanner sc = new Scanner(lastOn);
					int lastDay = sc.nextInt();

					sc = new Scanner(today);
					int currentDay = sc.nextInt();

					int daysAgo = currentDay - lastDay;
					if (daysAgo < 0)
					{
						daysAgo += 365;
					}

					String message = "You are payed " + payment
							+ ", Suspended-" + suspended + ", Online- " + daysAgo
							+ " days ago";

					sender.sendMessage(ChatColor.AQUA + message);

					return true;

				}

				sender.sendMessage(ChatColor.AQUA
						+ "You are not in the database!");
				return true;
			}

		}// if argument is 1

		// No arguments or a lone "help" lists the subcommands.
		if (label.equalsIgnoreCase("payment")
				&& (args.length == 0 || (args.length == 1 && args[0]
						.equalsIgnoreCase("help")))
				&& plugin.checkPerm(senderName, "help"))
		{
			sender.sendMessage(ChatColor.GOLD + "--Auto Payment commands--");
			sender.sendMessage(ChatColor.AQUA + "/payment help");
			sender.sendMessage(ChatColor.AQUA + "/payment add");
			sender.sendMessage(ChatColor.AQUA + "/payment update");
			sender.sendMessage(ChatColor.AQUA + "/payment suspend");
			sender.sendMessage(ChatColor.AQUA + "/payment resume");
			sender.sendMessage(ChatColor.AQUA + "/payment purge");
			sender.sendMessage(ChatColor.AQUA + "/payment pay");
			sender.sendMessage(ChatColor.AQUA + "/payment lookup");
			sender.sendMessage(ChatColor.AQUA + "/payments");
			return true;
		}

		// An action named without its arguments gets its usage line; any other single argument
		// gets the invalid-command reply.
		if (label.equalsIgnoreCase("payment") && args.length == 1
				&& !args[0].isEmpty())
		{

			if (args[0].equalsIgnoreCase("add")
					&& plugin.checkPerm(senderName, "add"))
			{

				sender.sendMessage(ChatColor.GOLD + "--AutoPayments Add--");

				sender.sendMessage(ChatColor.BLUE + this.addHelp);
				return true;

			}

			if (args[0].equalsIgnoreCase("update")
					&& plugin.checkPerm(senderName, "update"))
			{

				sender.sendMessage(ChatColor.GOLD + "--AutoPayments Update--");

				sender.sendMessage(ChatColor.BLUE + this.updateHelp);
				return true;

			}

			if (args[0].equalsIgnoreCase("suspend")
					&& plugin.checkPerm(senderName, "suspend"))
			{

				sender.sendMessage(ChatColor.GOLD + "--AutoPayments Suspend--");

				sender.sendMessage(ChatColor.BLUE + this.suspendHelp);
				return true;
			}

			if (args[0].equalsIgnoreCase("resume")
					&& plugin.checkPerm(senderName, "resume"))
			{

				sender.sendMessage(ChatColor.GOLD + "--AutoPayments Resume--");

				sender.sendMessage(ChatColor.BLUE + this.resumeHelp);
				return true;
			}

			if (args[0].equalsIgnoreCase("purge")
					&& plugin.checkPerm(senderName, "purge"))
			{

				sender.sendMessage(ChatColor.GOLD + "--AutoPayments Purge--");

				sender.sendMessage(ChatColor.BLUE + this.purgeHelp);
				return true;
			}

			if (args[0].equalsIgnoreCase("pay")
					&& plugin.checkPerm(senderName, "pay"))
			{

				sender.sendMessage(ChatColor.GOLD + "--AutoPayments Pay--");

				sender.sendMessage(ChatColor.BLUE + this.payHelp);
				return true;
			}

			if (args[0].equalsIgnoreCase("lookup")
					&& plugin.checkPerm(senderName, "lookup"))
			{

				sender.sendMessage(ChatColor.GOLD + "--AutoPayments Look Up--");

				sender.sendMessage(ChatColor.BLUE + this.lookupHelp);
				return true;
			}

			sender.sendMessage("Invalid command please refer to /payment help for a list of commands");
			return true;

		}

		// Walks player ids from 2 up to the stored index; the printed number is i - 1, so id 2
		// appears as "1.)".
		if (label.equalsIgnoreCase("payments")
				&& plugin.checkPerm(senderName, "list"))
		{

			int index = plugin.ReadSQL.getIndex();

			// getIndex returns 0 when the index row can't be read, which also gives the empty
			// reply.
			if (index >= 2) // index is payments list start
			{

				for (int i = 2; i <= index; i++)
				{
					String playerName = plugin.ReadSQL.readPlayer(i);

					// readPlayer returns an empty string for an id with no row, so that id is
					// skipped; numbers come from the id, so the printed list can jump.
					if (!playerName.isEmpty()) // if player name exists read the
												// data
					{
						double payment = plugin.ReadSQL.readPayment(playerName);
						boolean suspended = plugin.ReadSQL
								.readSuspended(playerName);
						String lastOn = plugin.ReadSQL.readDate(playerName);

						String today = this.sdf.format(Calendar.getInstance().getTime());

						Scanner sc = new Scanner(lastOn);
						int lastDay = sc.nextInt();

						sc = new Scanner(today);

						int currentDay = sc.nextInt();

						int daysAgo = currentDay - lastDay;
						if (daysAgo < 0)
						{
							daysAgo += 365;
						}

						String message = (i - 1) + ".) " + playerName + " $"
								+ payment + " Suspended: " + suspended
								+ " Online: " + daysAgo + " days ago";

						sender.sendMessage(ChatColor.BLUE + message);

					}

				}
			} else
			{
				sender.sendMessage(ChatColor.AQUA + "Database is Empty!");
			}

		}

		// Also reached by unmatched input, such as /payments without the list permission, with no
		// reply.
		return true;
	}

	/**
	 * True when a row with this playerName exists; any SQLException while reading the suspended
	 * column counts as absent.
	 */
	public boolean exists(String playerName)
	{

		boolean exists = false;

		// quotes are doubled so the name stays inside the SQL string literal
		String query = "SELECT suspended FROM payments WHERE playerName='"
				+ playerName.replace("'", "''") + "'";
		plugin.paymentDB.close();

		ResultSet rs = plugin.paymentDB.query(query);

		plugin.paymentDB.close();

		try
		{
			rs.getString("suspended");
			exists = true;
		} catch (SQLException e)
		{
			exists = false;

		}

		try
		{
			// The result set is closed whichever way the read went; a close failure is logged but
			// doesn't change the answer.
			rs.close();
		} catch (SQLException e)
		{
			plugin.logger
					.severe("[Auto Payments] Failed to close result set at invoked existance");
			e.printStackTrace();
			plugin.logger.severe(e.getMessage());
		}

		return exists;
	}
}
