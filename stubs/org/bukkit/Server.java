// Stand-in for the Bukkit server that loads this plug-in; its plug-in manager, services manager and
// scheduler are this one object. main() loads the plug-in named in plugin.yml beside a plug-in named
// Vault (left out when the first argument is noVault) and an Economy that keeps balances in memory,
// enables it, then reads console lines until "stop" or the end of input:
//   join NAME [op] [NODE...]  the player (an operator with op) comes online holding those
//                        permission nodes, and a PlayerLoginEvent goes to the listeners
//   NAME /COMMAND ARGS   that online player types the command
//   tick N               N ticks pass (20 to a second) and the tasks that fall due run
// Log records, messages to players ("[NAME] text") and deposits are printed on standard output.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final PrintStream out = System.out;
	private final Map<String, JavaPlugin> plugins = new HashMap<String, JavaPlugin>();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final Map<String, Double> balances = new HashMap<String, Double>();
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final List<BukkitTask> tasks = new ArrayList<BukkitTask>();
	private Economy economy;
	private long tick;
	private int lastTaskId;

	public static void main(String[] args) throws Exception {
		new Server().run(!Arrays.asList(args).contains("noVault"));
	}

	private void run(boolean vault) throws Exception {
		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers())
			root.removeHandler(handler);
		root.addHandler(new Handler() {
			public void publish(LogRecord record) {
				out.println("[" + record.getLevel() + "] " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		if (vault) {
			plugins.put("Vault", new JavaPlugin());
			economy = (name, amount) -> out.println("Deposit to " + name + ": " + amount + ", balance "
					+ balances.merge(name, amount, Double::sum));
		}
		Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
		plugin.init(this, (String) description.get("name"), ((Map<String, ?>) description.get("commands")).keySet());
		plugins.put(plugin.getName(), plugin);
		plugin.onEnable();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null && !line.trim().equals("stop");)
			try {
				command(line.trim().split(" +"));
			} catch (Exception e) {
				e.printStackTrace(out);
			}
		disablePlugin(plugin);
	}

	private void command(String[] words) throws Exception {
		if (words[0].equals("tick")) {
			for (long end = tick + Long.parseLong(words[1]); tick < end;) {
				tick++;
				for (BukkitTask task : new ArrayList<BukkitTask>(tasks))
					task.tick(tick);
			}
			tasks.removeIf(BukkitTask::isCancelled);
		} else if (words[0].equals("join")) {
			List<String> nodes = Arrays.asList(words).subList(2, words.length);
			Player player = new Player(words[1], nodes.contains("op"), nodes, out);
			players.put(words[1], player);
			PlayerLoginEvent event = new PlayerLoginEvent(player);
			for (Listener listener : listeners)
				for (Method method : listener.getClass().getMethods())
					if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event))
						method.invoke(listener, event);
		} else if (players.containsKey(words[0]) && words.length > 1 && words[1].startsWith("/")) {
			String label = words[1].substring(1);
			for (JavaPlugin plugin : plugins.values())
				if (plugin.getCommand(label) != null) {
					plugin.getCommand(label).execute(players.get(words[0]), label, Arrays.copyOfRange(words, 2, words.length));
					return;
				}
			out.println("Unknown command");
		} else {
			out.println("Unknown command");
		}
	}

	public Player getPlayer(String name) {
		return players.get(name);
	}

	public Server getPluginManager() {
		return this;
	}

	public Server getServicesManager() {
		return this;
	}

	public Server getScheduler() {
		return this;
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
	}

	public JavaPlugin getPlugin(String name) {
		return plugins.get(name);
	}

	public void disablePlugin(JavaPlugin plugin) {
		if (plugins.remove(plugin.getName()) != null)
			plugin.onDisable();
	}

	public <T> RegisteredServiceProvider<T> getRegistration(Class<T> type) {
		return type.isInstance(economy) ? () -> type.cast(economy) : null;
	}

	public BukkitTask runTaskLater(JavaPlugin plugin, Runnable runnable, long delay) {
		return runTaskTimer(plugin, runnable, delay, 0);
	}

	// Runs on the thread that passes the ticks, as every task here does.
	public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
		BukkitTask task = new BukkitTask(++lastTaskId, runnable, tick + delay, period);
		tasks.add(task);
		return task;
	}
}
