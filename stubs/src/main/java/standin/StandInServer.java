/*
 * Stand-in host: a plain stand-in for a Minecraft server running Bukkit, not a game server.
 * It loads plugin jars, calls onEnable, dispatches events to @EventHandler methods by priority,
 * runs commands, and reads one action a line from its console (see README), printing what players are told.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, PluginLoader {
	private final File folder;
	private final PrintStream out;
	private final Properties settings = new Properties();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final List<Handler> handlers = new ArrayList<Handler>();
	private final Map<String, StandInPlayer> players = new HashMap<String, StandInPlayer>();
	private final CommandSender console = new CommandSender() {
		public String getName() {
			return "CONSOLE";
		}

		public void sendMessage(String message) {
			print("[CONSOLE] " + message);
		}
	};

	/**
	 * @param folder the server's folder: plugins/ and server.properties (server-name, server-ip, server-port)
	 * @param out where what players are told is printed
	 */
	public StandInServer(File folder, PrintStream out) throws IOException {
		this.folder = folder;
		this.out = out;
		File file = new File(folder, "server.properties");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
		StandInServer server = new StandInServer(new File("."), System.out);
		for (String jar : args) {
			server.load(new File(jar));
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			server.handle(line.trim());
		}
		server.stop();
	}

	/** Loads a plugin jar (or classes folder) from its plugin.yml and enables it. */
	@SuppressWarnings("unchecked")
	public JavaPlugin load(File file) throws Exception {
		URLClassLoader jar = new URLClassLoader(new URL[] { file.toURI().toURL() }, ClassLoader.getSystemClassLoader());
		Map<String, Object> description;
		try (InputStream in = jar.findResource("plugin.yml").openStream()) {
			description = (Map<String, Object>) new Yaml().load(in);
		}
		String name = (String) description.get("name");
		Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
		Map<String, Object> declared = (Map<String, Object>) description.get("commands");
		if (declared != null) {
			for (String command : declared.keySet()) {
				commands.put(command.toLowerCase(), new PluginCommand(command));
			}
		}
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, jar).newInstance();
		plugin.initialize(this, this, jar, new File(folder, "plugins/" + name), name, commands);
		plugins.add(plugin);
		plugin.getLogger().info("Enabling " + name);
		plugin.onEnable();
		return plugin;
	}

	public boolean isEnabled(JavaPlugin plugin) {
		return plugins.contains(plugin);
	}

	/**
	 * Handlers of a disabled plugin stay listed but are skipped by fire, whereas Bukkit
	 * unregisters them.
	 */
	public void disablePlugin(JavaPlugin plugin) {
		if (plugins.remove(plugin)) {
			plugin.getLogger().info("Disabling plugin");
			plugin.onDisable();
		}
	}

	public void stop() {
		for (JavaPlugin plugin : new ArrayList<JavaPlugin>(plugins)) {
			disablePlugin(plugin);
		}
	}

	/** Carries out one console line: join NAME, quit NAME, NAME /command, NAME action, /command. */
	public void handle(String line) {
		String[] words = line.split(" +", 2);
		if (line.startsWith("/")) {
			command(console, line);
		} else if (words.length < 2) {
			print("Unknown: " + line);
		} else if (words[0].equals("join")) {
			join(words[1]);
		} else if (words[0].equals("quit")) {
			quit(words[1]);
		} else if (getPlayer(words[0]) == null) {
			print("No player " + words[0]);
		} else {
			act(players.get(words[0].toLowerCase()), words[1]);
		}
	}

	private void join(String name) {
		StandInPlayer player = new StandInPlayer(name);
		players.put(name.toLowerCase(), player);
		print(name + " joined");
		fire(new PlayerJoinEvent(player));
	}

	private void quit(String name) {
		StandInPlayer player = players.remove(name.toLowerCase());
		if (player != null) {
			print(name + " left");
			fire(new PlayerQuitEvent(player));
		}
	}

	private void act(StandInPlayer player, String action) {
		if (action.startsWith("/")) {
			command(player, action);
			return;
		}
		Event event;
		if (action.equals("move")) {
			Location from = player.location;
			// Unlike Bukkit, cancelling the move event does not put the player back: the location
			// is changed before firing and stays changed unless a handler teleports.
			player.location = from.add(1, 0, 0);
			event = new PlayerMoveEvent(player, from);
		} else if (action.equals("interact")) {
			event = new PlayerInteractEvent(player);
		} else if (action.equals("click")) {
			event = new InventoryClickEvent(player);
		} else if (action.equals("drop")) {
			event = new PlayerDropItemEvent(player);
		} else if (action.equals("break")) {
			event = new BlockBreakEvent(player);
		} else if (action.equals("place")) {
			event = new BlockPlaceEvent(player);
		} else if (action.equals("damage")) {
			event = new EntityDamageEvent(player);
		} else {
			print("Unknown action " + action);
			return;
		}
		fire(event);
		print(player.getName() + " " + action + (event.isCancelled() ? ": cancelled" : ": allowed")
				+ (event instanceof PlayerMoveEvent ? ", stands at " + player.location : ""));
	}

	/** As Bukkit: a player's command fires PlayerCommandPreprocessEvent first and runs only if not cancelled. */
	private void command(CommandSender sender, String message) {
		if (sender instanceof Player && fire(new PlayerCommandPreprocessEvent((Player) sender, message)).isCancelled()) {
			return;
		}
		String[] words = message.substring(1).trim().split(" +");
		for (JavaPlugin plugin : new ArrayList<JavaPlugin>(plugins)) {
			PluginCommand command = plugin.getCommand(words[0]);
			if (command != null && command.getExecutor() != null) {
				try {
					command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
				} catch (RuntimeException e) {
					plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command " + words[0], e);
					sender.sendMessage("An internal error occurred while attempting to perform this command");
				}
				return;
			}
		}
		sender.sendMessage("Unknown command.");
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if (annotation != null && method.getParameterTypes().length == 1) {
				handlers.add(new Handler(plugin, listener, method, annotation));
			}
		}
		handlers.sort(Comparator.comparing((Handler handler) -> handler.annotation.priority()));
	}

	/** Calls each handler that takes the event, lowest priority first; a handler's exception is logged, as Bukkit does. */
	public <T extends Event> T fire(T event) {
		for (Handler handler : new ArrayList<Handler>(handlers)) {
			if (plugins.contains(handler.plugin) && handler.method.getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method.invoke(handler.listener, event);
				} catch (InvocationTargetException e) {
					handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return event;
	}

	private void print(String message) {
		out.println(message.replaceAll("\u00a7.", ""));
	}

	public PluginManager getPluginManager() {
		return this;
	}

	/**
	 * This is an exact, case-insensitive name lookup, whereas Bukkit's getPlayer(String) also
	 * accepts the start of an online player's name.
	 */
	public Player getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	public String getServerName() {
		return settings.getProperty("server-name", "Stand-in Server");
	}

	public String getIp() {
		return settings.getProperty("server-ip", "");
	}

	public int getPort() {
		return Integer.parseInt(settings.getProperty("server-port", "25565"));
	}

	private static class Handler {
		final JavaPlugin plugin;
		final Listener listener;
		final Method method;
		final EventHandler annotation;

		Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler annotation) {
			this.plugin = plugin;
			this.listener = listener;
			this.method = method;
			this.annotation = annotation;
		}
	}

	private class StandInPlayer implements Player {
		private final String name;
		private Location location = new Location(0, 64, 0);

		StandInPlayer(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void sendMessage(String message) {
			print("[" + name + "] " + message);
		}

		/**
		 * Bukkit fires PlayerKickEvent before the player leaves. This stub fires only the
		 * PlayerQuitEvent of quit.
		 */
		public void kickPlayer(String message) {
			print(name + " was kicked: " + message);
			quit(name);
		}

		public boolean teleport(Location location) {
			this.location = location;
			return true;
		}
	}
}
