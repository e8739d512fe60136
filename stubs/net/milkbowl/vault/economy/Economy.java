// Stand-in for Vault's Economy: the service through which the plug-in pays players.
package net.milkbowl.vault.economy;

public interface Economy {
	void depositPlayer(String playerName, double amount);
}
