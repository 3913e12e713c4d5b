/*
 * Stand-in for the base of the database helpers the plugin was built with (not served by any registry):
 * keeps one JDBC connection.
 */
package code.husky;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public abstract class Database {
	private final String url;
	private final String user;
	private final String password;
	private Connection connection;

	protected Database(String url, String user, String password) {
		this.url = url;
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
