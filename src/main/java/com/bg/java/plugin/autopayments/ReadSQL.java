/*
 * Reads single fields of a player's row from the payments table through plugin.paymentDB. Each
 * method builds a query with single quotes in the name doubled, runs it, reads one column, then
 * closes the connection and the result set. A failed read is logged and the method returns its
 * default: an empty string, 0 or false.
 */
package com.bg.java.plugin.autopayments;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ReadSQL
{

	public AutoPayments plugin;

	public ReadSQL(AutoPayments instance)
	{
		plugin = instance;
	}

	public String readPlayer(int id)
	{
		String name = "";

		String query = "SELECT playerName FROM payments WHERE id=" + id;

		ResultSet rs = plugin.paymentDB.query(query);

		try
		{

			name = rs.getString("playerName");

		} catch (SQLException e)
		{
			// An SQLException whose message is exactly "ResultSet closed" is not logged; the empty
			// name is then returned, which the /payments listing skips.
			if (!e.getMessage().equals("ResultSet closed"))
			{
				plugin.logger
						.severe("[AutoPayments] Failed to get playerName at invoked readPlayer with id "
								+ id);
				e.printStackTrace();
				plugin.logger.severe(e.getMessage());
			}

		}

		plugin.paymentDB.close();

		try
		{
			rs.close();
		} catch (SQLException e)
		{
			plugin.logger
					.severe("[Auto Payments] Failed to close result set at invoked readPlayer");
			e.printStackTrace();
			plugin.logger.severe(e.getMessage());
		}

		return name;
	}

	public double readPayment(String player)
	{
		double payment = 0;

		String query = "SELECT payment FROM payments WHERE playerName='"
				+ player.replace("'", "''") + "'";
		ResultSet rs = plugin.paymentDB.query(query);

		// Here and in readDate and getIndex the connection is closed before the column is read;
		// readPlayer and readSuspended close it after.
		plugin.paymentDB.close();

		try
		{
			payment = rs.getDouble("payment");
		} catch (SQLException e)
		{
			plugin.logger
					.severe("[AutoPayments] Failed to get payment at invoked readPayment");
			e.printStackTrace();
			plugin.logger.severe(e.getMessage());
		}

		try
		{
			rs.close();
		} catch (SQLException e)
		{
			plugin.logger
					.severe("[Auto Payments] Failed to close result set at invoked readPayment");
			e.printStackTrace();
			plugin.logger.severe(e.getMessage());
		}

		return payment;
	}

	public String readDate(String player)
	{

		String date = "";

		String query = "SELECT lastOn FROM payments WHERE playerName='"
				+ player.replace("'", "''") + "'";

		ResultSet rs = plugin.paymentDB.query(query);

		plugin.paymentDB.close();

		try
		{
			date = rs.getString("lastOn");
		} catch (SQLException e)
		{
			plugin.logger
					.severe("[AutoPayments] Failed to get playerName at invoked readDate");
			e.printStackTrace();
			plugin.logger.severe(e.getMessage());
		}

		try
		{
			rs.close();
		} catch (SQLException e)
		{
			plugin.logger
					.severe("[Auto Payments] Failed to close result set at invoked readDate");
			e.printStackTrace();
			plugin.logger.severe(e.getMessage());
		}

		return date;
	}

	public boolean readSuspended(String player)
	{
		boolean suspended = false;
		String str = "";

		String query = "SELECT suspended FROM payments WHERE playerName='"
				+ player.replace("'", "''") + "'";

		ResultSet rs = plugin.paymentDB.query(query);

		try
		{
			str = rs.getString("suspended");
			plugin.paymentDB.close();

		} catch (SQLException e)
		{
			plugin.logger
					.severe("[AutoPayments] Failed to get playerName at invoked readSuspended");
			e.printStackTrace();
			plugin.logger.severe(e.getMessage());
			plugin.paymentDB.close();
		}

		try
		{
			rs.close();
		} catch (SQLException e)
		{
			plugin.logger
					.severe("[Auto Payments] Failed to close result set at invoked readSuspended");
			e.printStackTrace();
			plugin.logger.severe(e.getMessage());
		}

		// Only "true" in any case counts as suspended, so an empty string from a failed read gives
		// false.
		if (str.equalsIgnoreCase("true"))
		{
			suspended = true;
		}

		return suspended;
	}

	// the "index" row keeps the highest player id in its payment column
	public int getIndex()
	{

		int index = 0;

		String query = "SELECT * FROM payments WHERE playerName='index'";

		ResultSet rs = plugin.paymentDB.query(query);

		plugin.paymentDB.close();

		try
		{

			// The count sits in the numeric payment column, so it is read as a double and
			// truncated, e.g. 7.0 becomes 7; a failed read leaves 0.
			index = (int) rs.getDouble("payment");

		} catch (SQLException e)
		{
			plugin.logger
					.severe("[Auto Payments] Error Getting Index Value at line 145 invoked getIndex");
			e.printStackTrace();
			plugin.logger.severe(e.getMessage());
		}

		plugin.paymentDB.close();

		try
		{
			rs.close();
		} catch (SQLException e)
		{
			plugin.logger
					.severe("[Auto Payments] Failed to close result set at line 156 invoked getIndex");
			e.printStackTrace();
			plugin.logger.severe(e.getMessage());
		}

		return index;
	}
}
