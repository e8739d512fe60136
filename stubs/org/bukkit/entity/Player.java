// Stand-in for Bukkit's Player: an online player whose messages are printed as "[NAME] text".
// With no permissions plug-in on the server, an operator has every permission node and others none.
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final String name;
	private final boolean op;
	private final PrintStream out;

	public Player(String name, boolean op, PrintStream out) {
		this.name = name;
		this.op = op;
		this.out = out;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return name;
	}

	public boolean isOp() {
		return op;
	}

	public boolean hasPermission(String node) {
		return op;
	}

	public void sendMessage(String message) {
		out.println("[" + name + "] " + message.replaceAll("\u00A7.", ""));
	}
}
