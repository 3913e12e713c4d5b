/*
 * Plugin entry point. onEnable first reads config.yml and creates tables from a bundled SQL
 * script. It then extracts the cache, mail template and mail jar, loads the template and puts the
 * jar on the class loader. Next it builds the MailSender, MessageDigest and PlayersManager, and
 * only then creates listeners and command executors. The order matters: loadConfigs creates the
 * MySQL object that checkDatabaseTables uses, and the settings and managers must exist before any
 * executor can read them through the getters. If config.yml is missing, defaults are written and
 * the plugin disables itself.
 */
package com.velrario.mcsl;

import code.husky.mysql.MySQL;
import code.mail.MailSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.plugin.java.JavaPlugin;

public class MyCharacterSafeLogin extends JavaPlugin {
	
	/*
	 * Usable Commands:
	 * :: /login
	 * :: /register
	 * :: /logout
	 * :: /changepassword
	 * :: /lostpassword
	 */
		
	public static final String _PREFIX_MSG_ = "[MCSL]";
	
	/**
	 * Bundled script read by checkDatabaseTables, with each line executed as one SQL statement.
	 */
	private static final String sql_file = "mcsl_sql.sql";
	
	private UnregisterBlockerListener unregisterBlockerListener;
	private RegisterListener registerListener;
	
	//Configurations
	private boolean encriptPassword;
	private String encriptAlgorithm;
	private int minimumPasswordLength;
	private int maximumPasswordLength;
	
	private PlayersManager playersManager;
	
	//MySQL Configurations
	private String db_name;
	private String db_user;
	private String db_pass;
	private String db_host;
	private String db_port;
	private String db_cache;
	
	//SMTP Configurations
	private String smtp_host;
	private String smtp_port;
	private String smtp_user;
	private String smtp_pass;
	
	//Mail
	private String message_file;
	private String mail_message;
	private String from_mail;
	private boolean smtp_ssl;
	private MailSender mailer;
	
	private MySQL database;
	
	/**
	 * Stays null until onEnable succeeds; a failed algorithm lookup disables the plugin.
	 */
	private MessageDigest encripter = null;
	
	public void onEnable() {
		File config = new File(this.getDataFolder(), "config.yml");
		// On first run the default config is saved and the plugin disabled, so no database work
		// happens with placeholder settings.
		if (!config.exists()) {
			getLogger().info(":: Saving default configs.");
			saveDefaultConfig();
			getLogger().warning(":: Please change your config file information and reload it.");
			getPluginLoader().disablePlugin(this);
			return;
		}
		
		getLogger().info(":: Loading configs.");
		loadConfigs();
		
		getLogger().info(":: Checking database tables.");
		checkDatabaseTables();
		
		getLogger().info(":: Generating cache.");
		// replace=true overwrites the cache file on every enable; Bukkit's saveResource throws
		// IllegalArgumentException if the name from CacheName is not a resource in the jar.
		this.saveResource(db_cache, true);
		
		
		getLogger().info(":: Checking and saving default structure file.");
		// replace=false keeps any edits an admin made to the mail template.
		this.saveResource(message_file, false);
		getLogger().info(":: Loading structure file.");
		loadMailStructure();
		
		getLogger().info(":: Making Mail Sender.");
		// The jar is extracted and appended to the class loader before MailSender is constructed.
		this.saveResource("libs/javax.mail.jar", true);
		try {
			addClassPath(getJarUrl(new File(this.getDataFolder(), "libs/javax.mail.jar")));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
			mailer = new MailSender(smtp_host, smtp_port, smtp_user, smtp_pass, smtp_ssl, false);
		
		try {
			// The digest is created even when encryption is off, so an invalid EncriptAlgorithm
			// disables the plugin either way.
			encripter = MessageDigest.getInstance(encriptAlgorithm);
			playersManager = new PlayersManager(this, db_cache);
			
			getLogger().info(":: Copying content to cache.");
			// logoutAll runs after the cache is built, so no player starts out marked online after
			// a restart.
			playersManager.makeCache();
			playersManager.logoutAll();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			getPluginLoader().disablePlugin(this);
			return;
		} catch (SQLException e) {
			e.printStackTrace();
			getPluginLoader().disablePlugin(this);
			return;
		}
		
		unregisterBlockerListener = new UnregisterBlockerListener(this);
		registerListener = new RegisterListener(this);
		// Each command is given its own executor instance.
		getCommand("login").setExecutor(new CharacterSafeExecutor(this));
		getCommand("logout").setExecutor(new CharacterSafeExecutor(this));
		getCommand("register").setExecutor(new CharacterSafeExecutor(this));
		getCommand("changepassword").setExecutor(new CharacterSafeExecutor(this));
		getCommand("lostpassword").setExecutor(new CharacterSafeExecutor(this));
	}
	
	public void onDisable() {
		mailer = null;
	}
	/**
	 * Missing keys take Bukkit's defaults (false, 0, null). Building the MySQL object here does
	 * not open a connection.
	 */
	private void loadConfigs() {
		encriptPassword = getConfig().getBoolean("EnableEncriptPassword");
		encriptAlgorithm = getConfig().getString("EncriptAlgorithm");
		minimumPasswordLength = getConfig().getInt("MinimumPasswordLength");
		maximumPasswordLength = getConfig().getInt("MaximumPasswordLength");
		
		db_host = getConfig().getString("DataBaseHost");
		db_port = getConfig().getString("DataBasePort");
		db_name = getConfig().getString("DataBaseName");
		db_user = getConfig().getString("DataBaseUser");
		db_pass = getConfig().getString("DataBasePassword");
		db_cache = getConfig().getString("CacheName");
		
		smtp_host = getConfig().getString("SmtpHost");
		smtp_port = getConfig().getString("SmtpPort");
		smtp_user = getConfig().getString("SmtpUser");
		smtp_pass = getConfig().getString("SmtpPassword");
		smtp_ssl = getConfig().getBoolean("SmtpSSL");
		from_mail = getConfig().getString("FromMail");
		message_file = getConfig().getString("StructureMail");
		database = new MySQL(this, db_host, db_port, db_name, db_user, db_pass);
	}
	
	/**
	 * Runs the bundled script one line at a time on a single Statement between openDatabase and
	 * closeDatabase, so each line must hold one complete statement.
	 */
	private void checkDatabaseTables() {
		InputStream is = this.getResource(sql_file);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		openDatabase();
		try {
			Statement sqlState = getDatabaseConnection().createStatement();
			try {
				while (br.ready()) {
					sqlState.execute(br.readLine());
				}
				br.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			sqlState.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeDatabase();
	}
	
	/**
	 * Lines are joined with CRLF and no trailing separator, so "Hi" and "Bye" give "Hi\r\nBye". If
	 * the file is missing, mail_message keeps its previous value, which is null on first load.
	 */
	private void loadMailStructure() {
		FileInputStream fp;
		try {
			fp = new FileInputStream(new File(this.getDataFolder(), message_file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(fp));
		mail_message = "";
		try {
			while (br.ready()) {
				String line = br.readLine();
				mail_message += line + (br.ready() ? "\r\n" : "");
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a jar URL pointing at the archive root, of the form jar:file:.../javax.mail.jar!/.
	 */
	public static URL getJarUrl(final File file) throws IOException {
		return new URL("jar:" + file.toURI().toURL().toExternalForm() + "!/");
	}
	
	/**
	 * Calls URLClassLoader's protected addURL through reflection, which requires the plugin class
	 * loader to be a URLClassLoader; any failure is rethrown as an IOException.
	 */
	private void addClassPath(final URL url) throws IOException {
		URLClassLoader urlClassLoader = (URLClassLoader) getClassLoader();
		Class<URLClassLoader> urlClass = URLClassLoader.class;
		try {
			Method method = urlClass.getDeclaredMethod("addURL", new Class[] { URL.class});
			method.setAccessible(true);
			method.invoke(urlClassLoader, new Object[] {url});
		} catch (Throwable t) {
			t.printStackTrace();
			throw new IOException("Error adding " + url + " to plugin classloader");
		}
	}
	
	public MessageDigest getEncripter() { return encripter; }
	public PlayersManager getPlayersManager() { return playersManager; }
	public UnregisterBlockerListener getUnregisterBlockerListener() { return unregisterBlockerListener; }
	public RegisterListener getRegisterListener() { return registerListener; }
	public int getMinimumPasswordLength() { return minimumPasswordLength; }
	public int getMaximumPasswordLength() { return maximumPasswordLength; }
	public String getFromMail() { return from_mail; }
	public String getMailMessage() { return mail_message; }
	public MailSender getMailSender() { return mailer; }
	public MySQL getMySQLDatabase() { return database; }
	public Connection getDatabaseConnection() { return database.getConnection(); }
	public Connection openDatabase() { return database.openConnection(); }
	public void closeDatabase() { database.closeConnection(); }
	/**
	 * Reflects the EnableEncriptPassword setting read in loadConfigs.
	 */
	public boolean canEncript() { return encriptPassword; }
}
