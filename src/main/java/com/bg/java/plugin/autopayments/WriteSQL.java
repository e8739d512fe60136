package com.bg.java.plugin.autopayments;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Single-row writes to the payments table. A write that fails is logged and leaves the table as it
 * was.
 */
public class WriteSQL
{

	public AutoPayments plugin;

	public WriteSQL(AutoPayments instance)
	{
		plugin = instance;
	}

	// the new row takes the id after the highest, which the 'index' row then keeps
	public void addEntry(String playerName, double payment)
	{
		int id = plugin.ReadSQL.getIndex() + 1;

		write("addEntry", "INSERT INTO payments VALUES (?, ?, ?, 'false', ?)", id,
				playerName, payment, plugin.sdf.format(Calendar.getInstance().getTime()));
		write("addEntry", "UPDATE payments SET payment=? WHERE playerName='index'", id);
	}

	public void updatePayment(String playerName, double payment)
	{
		write("updatePayment", "UPDATE payments SET payment=? WHERE playerName=?", payment,
				playerName);
	}

	public void updateSuspended(String playerName, String suspended)
	{
		write("updateSuspended", "UPDATE payments SET suspended=? WHERE playerName=?",
				suspended, playerName);
	}

	public void purgeUser(String playerName)
	{
		write("purgeUser", "DELETE FROM payments WHERE playerName=?", playerName);
	}

	public void updateLastOn(String playerName, String lastOn)
	{
		write("updateLastOn", "UPDATE payments SET lastOn=? WHERE playerName=?", lastOn,
				playerName);
	}

	private void write(String invoked, String query, Object... values)
	{
		try
		{
			plugin.paymentDB.update(query, values);
		} catch (SQLException e)
		{
			plugin.logger.severe("[AutoPayments] Failed to write at invoked " + invoked);
			e.printStackTrace();
			plugin.logger.severe(e.getMessage());
		}

		plugin.paymentDB.close();
	}
}
