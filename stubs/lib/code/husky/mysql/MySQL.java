/*
 * Stand-in for the MySQL helper of the database library the plugin was built with (not served by any registry):
 * keeps one JDBC connection to jdbc:mysql://host:port/database.
 */
package code.husky.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;

public class MySQL {
	private final String url;
	private final String user;
	private final String password;
	private Connection connection;

	public MySQL(JavaPlugin plugin, String hostname, String port, String database, String user, String password) {
		this.url = "jdbc:mysql://" + hostname + ":" + port + "/" + database;
		this.user = user;
		this.password = password;
	}

	public Connection openConnection() {
		try {
			connection = DriverManager.getConnection(url, user, password);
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
