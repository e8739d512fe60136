// Stand-in for Bukkit's FileConfiguration and its options(): the keys of config.yml, read over the
// defaults from the plug-in's own config.yml. Numbers and booleans may be stored as text.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public class FileConfiguration {
	private final Map<String, Object> values;
	private final Map<String, Object> defaults;
	private boolean copyDefaults;

	public FileConfiguration(Map<String, Object> values, Map<String, Object> defaults) {
		this.values = values;
		this.defaults = defaults;
	}

	public FileConfiguration options() {
		return this;
	}

	public void copyDefaults(boolean copyDefaults) {
		this.copyDefaults = copyDefaults;
	}

	public void set(String path, Object value) {
		values.put(path, value);
	}

	// What saving writes: the set keys, and with copyDefaults the defaults that they lack.
	public Map<String, Object> getValues() {
		Map<String, Object> all = new LinkedHashMap<String, Object>(copyDefaults ? defaults : Map.of());
		all.putAll(values);
		return all;
	}

	private String get(String path) {
		return String.valueOf(values.getOrDefault(path, defaults.get(path)));
	}

	public int getInt(String path) {
		return (int) getDouble(path);
	}

	public double getDouble(String path) {
		try {
			return Double.parseDouble(get(path));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean getBoolean(String path) {
		return Boolean.parseBoolean(get(path));
	}
}
