/*
 * Pays each stored player their configured amount through the Vault economy. pay records today's
 * day of the year as lastDayPaid in config, then walks database ids from 2 up to the index from
 * ReadSQL. For each id it reads the name, last-on day, suspension flag and amount, and deposits
 * only for players who pass the check. checkTime reports whether the current hour of the day is 0
 * through 3.
 */
package com.bg.java.plugin.autopayments;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Scanner;

public class MakePayment {
	public AutoPayments plugin;
	public SimpleDateFormat sdf = new SimpleDateFormat("D");

	public MakePayment(AutoPayments instance) {
		plugin = instance;
	}

	public boolean checkTime() {
		Calendar cal = Calendar.getInstance();
		// "H" gives the hour of the day from 0 to 23, so hours 0, 1, 2 and 3 return true.
		SimpleDateFormat sdf = new SimpleDateFormat("H");
		Scanner sc = new Scanner(sdf.format(cal.getTime()));
		int current = sc.nextInt();

		if ((current >= 0) && (current <= 3)) {
			return true;
		} else {
			return false;
		}
	}

	public void pay() {
		plugin.logger.info("[AutoPayments] Making Payments");
		int index = plugin.ReadSQL.getIndex();
		plugin.lastDayPaid = plugin.sdf.format(Calendar.getInstance().getTime());

		plugin.getConfig().set("lastDayPaid", plugin.lastDayPaid);
		plugin.saveConfig();
		// Day of the year, compared below with each player's lastOn day.
		String today = sdf.format(Calendar.getInstance().getTime());
		Scanner sc = new Scanner(today);
		int currentDay = sc.nextInt();
		// Id 1 is the 'index' seed row, so the loop starts at 2 and includes index itself; an
		// empty name skips that id.
		for (int i = 2; i <= index; i++) {
			String playerName = plugin.ReadSQL.readPlayer(i);
			if (!playerName.isEmpty()) {
				sc = new Scanner(plugin.ReadSQL.readDate(playerName));
				int lastOn = sc.nextInt();
				// A player is paid when not suspended and seen within timeoutDays. For example, day
				// 100 with lastOn 75 and a timeout of 30 gives 25 < 30; a negative difference is a
				// login late last year and counts with 365 added.
				if (!(plugin.ReadSQL.readSuspended(playerName))
						&& ((currentDay - lastOn) >= 0 && (currentDay - lastOn) < plugin.timeoutDays || (((currentDay - lastOn) + 365) < plugin.timeoutDays))) {
					double payment = plugin.ReadSQL.readPayment(playerName);
					plugin.logger.info("Paying " + playerName + " $" + payment);
					payUser(playerName, payment);
				}
			}
		}
	}

	public void payUser(String playerName, double payment) {
		plugin.econ.depositPlayer(playerName, payment);
	}
}
