// Stand-in for Bukkit's RegisteredServiceProvider: the provider registered for a service type.
package org.bukkit.plugin;

public interface RegisteredServiceProvider<T> {
	T getProvider();
}
