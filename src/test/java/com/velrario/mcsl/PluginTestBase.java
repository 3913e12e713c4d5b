package com.velrario.mcsl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plugin from target/classes in the stand-in server, with MariaDB from stubs/mariadb and the default config.yml.
 */
abstract class PluginTestBase {

	@TempDir
	File folder;
	StandInServer server;
	JavaPlugin plugin;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final Logger log = Logger.getLogger("MyCharacterSafeLogin");
	private final Handler logToOut = new Handler() {
		public void publish(LogRecord record) {
			byte[] line = ("LOG " + record.getMessage() + "\n").getBytes();
			out.write(line, 0, line.length);
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@BeforeEach
	void setUp() throws Exception {
		mysql("DROP TABLE IF EXISTS mcsl_player");
		log.addHandler(logToOut);
		server = new StandInServer(folder, new PrintStream(out, true));
		File config = new File(folder, "plugins/MyCharacterSafeLogin/config.yml");
		config.getParentFile().mkdirs();
		Files.copy(new File("target/classes/config.yml").toPath(), config.toPath());
	}

	@AfterEach
	void tearDown() {
		server.stop();
		log.removeHandler(logToOut);
	}

	/** Loads the plugin from target/classes and calls onEnable. */
	JavaPlugin start() throws Exception {
		return plugin = server.load(new File("target/classes"));
	}

	/** Runs console lines and returns what they printed and logged. */
	String run(String... lines) {
		int mark = out.size();
		for (String line : lines) {
			server.handle(line);
		}
		return out.toString().substring(mark);
	}

	/** Runs SQL on MariaDB; for a query, the first column of the first row, or null. */
	static String mysql(String sql) throws SQLException {
		return query(DriverManager.getConnection("jdbc:mysql://localhost:3306/mcsl", "mcsl", "mcsl"), sql);
	}

	/** Queries the plugin's SQLite cache; the first column of the first row, or null. */
	String cache(String sql) throws SQLException {
		return query(DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "mcsl_cache.db")), sql);
	}

	private static String query(Connection connection, String sql) throws SQLException {
		try (Connection c = connection; Statement statement = c.createStatement()) {
			if (!statement.execute(sql)) {
				return null;
			}
			ResultSet rs = statement.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
