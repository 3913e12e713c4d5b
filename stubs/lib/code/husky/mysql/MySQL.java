/*
 * Stand-in for the MySQL helper of the database library the plugin was built with (not served by any registry):
 * connects to jdbc:mysql://host:port/database.
 */
package code.husky.mysql;

import code.husky.Database;

import org.bukkit.plugin.java.JavaPlugin;

public class MySQL extends Database {
	public MySQL(JavaPlugin plugin, String hostname, String port, String database, String user, String password) {
		super("jdbc:mysql://" + hostname + ":" + port + "/" + database, user, password);
	}
}
