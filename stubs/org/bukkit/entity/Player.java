// Stand-in for Bukkit's Player: an online player whose messages are printed as "[NAME] text".
// With no permissions plug-in on the server, an operator has every permission node and others the
// nodes they join with.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.List;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final String name;
	private final boolean op;
	private final List<String> nodes;
	private final PrintStream out;

	public Player(String name, boolean op, List<String> nodes, PrintStream out) {
		this.name = name;
		this.op = op;
		this.nodes = nodes;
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
		return op || nodes.contains(node);
	}

	public void sendMessage(String message) {
		out.println("[" + name + "] " + message.replaceAll("\u00A7.", ""));
	}
}
