/*
 * Stand-in for the SQLite helper of the database library the plugin was built with (not served by any registry):
 * connects to a database file in the plugin's data folder.
 */
package code.husky.sqlite;

import java.io.File;

import code.husky.Database;

import org.bukkit.plugin.java.JavaPlugin;

public class SQLite extends Database {
	public SQLite(JavaPlugin plugin, String fileName) {
		super("jdbc:sqlite:" + new File(plugin.getDataFolder(), fileName).getAbsolutePath(), null, null);
	}
}
