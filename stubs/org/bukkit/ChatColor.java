// Stand-in for Bukkit's ChatColor: the colours the plug-in uses, as the server's colour codes.
package org.bukkit;

public enum ChatColor {
	BLUE('9'), DARK_RED('4'), GOLD('6'), AQUA('b');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
