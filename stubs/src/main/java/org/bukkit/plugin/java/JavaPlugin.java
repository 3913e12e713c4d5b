/* Stand-in for the Bukkit API: only what the plugin calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginLoader;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
	private Server server;
	private PluginLoader loader;
	private URLClassLoader jar;
	private File dataFolder;
	private Logger logger;
	private Map<String, PluginCommand> commands;
	private FileConfiguration config;

	/** Called by the server before onEnable. */
	public final void initialize(Server server, PluginLoader loader, URLClassLoader jar, File dataFolder, String name,
			Map<String, PluginCommand> commands) {
		this.server = server;
		this.loader = loader;
		this.jar = jar;
		this.dataFolder = dataFolder;
		this.logger = Logger.getLogger(name);
		this.commands = commands;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Server getServer() {
		return server;
	}

	public PluginLoader getPluginLoader() {
		return loader;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	protected final ClassLoader getClassLoader() {
		return jar;
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	/** Reads config.yml in the data folder the first time it is asked for. */
	@SuppressWarnings("unchecked")
	public FileConfiguration getConfig() {
		// Unlike Bukkit, this stub sets no defaults from the jar's config.yml, so keys missing
		// from the data folder's file give false, null or 0.
		if (config == null) {
			Map<String, Object> values = new HashMap<String, Object>();
			try (Reader reader = new InputStreamReader(new FileInputStream(new File(dataFolder, "config.yml")), StandardCharsets.UTF_8)) {
				Map<String, Object> read = (Map<String, Object>) new Yaml().load(reader);
				if (read != null) {
					values = read;
				}
			} catch (IOException e) {
				logger.severe("Cannot load config.yml: " + e);
			}
			config = new FileConfiguration(values);
		}
		return config;
	}

	public void saveDefaultConfig() {
		if (!new File(dataFolder, "config.yml").exists()) {
			saveResource("config.yml", false);
		}
	}

	/** Opens a file of the plugin's jar, or null. */
	public InputStream getResource(String path) {
		URL url = jar.findResource(path);
		try {
			return url == null ? null : url.openStream();
		} catch (IOException e) {
			return null;
		}
	}

	/** Copies a file of the plugin's jar into the data folder. */
	public void saveResource(String path, boolean replace) {
		File out = new File(dataFolder, path);
		// Bukkit logs a warning when the file already exists and replace is false; this stub
		// returns silently.
		if (out.exists() && !replace) {
			return;
		}
		InputStream in = getResource(path);
		if (in == null) {
			throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
		}
		try {
			out.getParentFile().mkdirs();
			Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			in.close();
		} catch (IOException e) {
			logger.severe("Could not save " + out + ": " + e);
		}
	}
}
