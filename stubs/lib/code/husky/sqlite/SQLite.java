/*
 * Stand-in for the SQLite helper of the database library the plugin was built with (not served by any registry):
 * keeps one JDBC connection to a database file in the plugin's data folder.
 */
package code.husky.sqlite;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;

public class SQLite {
	private final String url;
	private Connection connection;

	public SQLite(JavaPlugin plugin, String fileName) {
		this.url = "jdbc:sqlite:" + new File(plugin.getDataFolder(), fileName).getAbsolutePath();
	}

	public Connection openConnection() {
		try {
			connection = DriverManager.getConnection(url);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public void closeConnection() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
