/*
 * Keeps each listed player's last-online day current: on login, if the player's display name has a
 * row in the payments table, today's day of the year is written to lastOn through WriteSQL.
 * Operators also get an update notice when the plugin's dated and notifyOp flags are both set.
 */
package com.bg.java.plugin.autopayments;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class PlayerListener implements Listener
{
	public AutoPayments plugin;

	public SimpleDateFormat sdf = new SimpleDateFormat("D");

	public PlayerListener(AutoPayments instance)
	{
		plugin = instance;
	}

	@EventHandler
	public void onPlayerLogin(PlayerLoginEvent event)
	{
		Player player = event.getPlayer();

		// Rows are matched by display name, so a player whose display name differs from the stored
		// name is not updated.
		if (this.onList(player))
		{
			plugin.WriteSQL.updateLastOn(player.getDisplayName(),
					sdf.format(Calendar.getInstance().getTime()));
		}

		if (player.isOp() && plugin.dated && plugin.notifyOp)
		{
			player.sendMessage(ChatColor.AQUA
					+ "A new version of Auto Payments is available.");
		}

	}

	public boolean onList(Player player)
	{
		String name = player.getDisplayName();

		if (exists(name)) // if the user exist then return true
		{
			return true;
		} else
		{
			return false;
		}

	}

	/**
	 * Same row check as PaymentCommand.exists: quotes doubled, connection closed around the query,
	 * and any read error counted as absent.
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
