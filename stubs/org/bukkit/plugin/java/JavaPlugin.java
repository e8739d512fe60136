// Stand-in for Bukkit's JavaPlugin: a plug-in that the server in org.bukkit.Server has loaded, with
// its folder plugins/NAME under the working folder, its config.yml there and its declared commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.FileConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
	private Server server;
	private String name;
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private FileConfiguration config;

	// Called by the server once it has created the plug-in named in plugin.yml.
	public void init(Server server, String name, Iterable<String> commandNames) {
		this.server = server;
		this.name = name;
		for (String command : commandNames)
			commands.put(command, new Command());
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Server getServer() {
		return server;
	}

	// The description from plugin.yml, of which the plug-in reads only the name.
	public JavaPlugin getDescription() {
		return this;
	}

	public String getName() {
		return name;
	}

	public File getDataFolder() {
		return new File("plugins", name);
	}

	public Command getCommand(String name) {
		return commands.get(name);
	}

	public FileConfiguration getConfig() {
		if (config == null)
			reloadConfig();
		return config;
	}

	public void reloadConfig() {
		File file = new File(getDataFolder(), "config.yml");
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		if (file.exists())
			try (Reader reader = new FileReader(file)) {
				Map<String, Object> read = new Yaml().load(reader);
				if (read != null)
					values.putAll(read);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		config = new FileConfiguration(values, new Yaml().load(getClass().getResourceAsStream("/config.yml")));
	}

	public void saveConfig() {
		getDataFolder().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = new FileWriter(new File(getDataFolder(), "config.yml"))) {
			new Yaml(options).dump(getConfig().getValues(), writer);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
