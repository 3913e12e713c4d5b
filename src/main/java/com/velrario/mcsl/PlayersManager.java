package com.velrario.mcsl;

import code.husky.sqlite.SQLite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 
 * Class to manage all player data
 */
public class PlayersManager {
	
	private MyCharacterSafeLogin plugin;
	private SQLite cache;
	
	/**
	 * Create a PlayerManager
	 * 
	 * @param plugin Instance of MyCharacterSafeLogin plugin
	 * @param cache Path to SQLite cache
	 * @throws SQLException if cache can't be open
	 */
	public PlayersManager(MyCharacterSafeLogin plugin, String cache) throws SQLException {
		this.plugin = plugin;
		this.cache = new SQLite(plugin, cache);
	}
	
	private Connection openDatabase() {
		return this.plugin.openDatabase();
	}
	
	private Connection openCache() {
		return this.cache.openConnection();
	}
	
	private void closeDatabase() {
		this.plugin.closeDatabase();
	}
	
	private void closeCache() {
		this.cache.closeConnection();
	}
	
	/**
	 * Create cache from database
	 * 
	 * @throws SQLException if error in SQL instruction
	 */
	public void makeCache() throws SQLException {
		this.openDatabase();
		this.openCache();
		
		PreparedStatement cacheStatement = cache.getConnection().prepareStatement("INSERT INTO player VALUES (?, ?, ?, ?, ?);");
		Statement databaseStatement = this.plugin.getDatabaseConnection().createStatement();
		ResultSet table = databaseStatement.executeQuery("SELECT * FROM mcsl_player;");
		
		// Import data from database
		plugin.getLogger().info(":: :: Copying mcsl_player table to cache.");
		while(table.next()) {
			int id = table.getInt("id");
			String name = table.getString("name");
			String password = table.getString("password");
			String email = table.getString("email");
			int online = table.getInt("online");
			
			cacheStatement.setInt(1, id);
			cacheStatement.setString(2, name);
			cacheStatement.setString(3, password);
			cacheStatement.setString(4, email);
			cacheStatement.setInt(5, online);
			cacheStatement.execute();
		}
		
		// Close statements and connections
		databaseStatement.close();
		cacheStatement.close();
		this.closeCache();
		this.closeDatabase();
	}
	
	/**
	 * Get id associated to name
	 * 
	 * @param name Player's name
	 * @return Id of player if find, otherwise return -1
	 * @throws SQLException
	 */
	public int getId(String name) throws SQLException {
		String sql = "SELECT id FROM player WHERE LOWER(name) = LOWER(?);";
		// Open cache
		this.openCache();
		// Make query
		PreparedStatement statement = cache.getConnection().prepareStatement(sql);
		statement.setString(1, name);
		ResultSet rs = statement.executeQuery();
		// Return player id or -1 if doesn't exist
		int id = -1;
		if (rs.next()) {
			id = rs.getInt("id");
		}
		// Close query and cache
		statement.close();
		this.closeCache();
		return id;
	}
	
	/**
	 * Get name associated to id
	 * 
	 * @param id id of player
	 * @return name if find otherwise null
	 * @throws SQLException
	 */
	public String getName(int id) throws SQLException {
		String sql = "SELECT name FROM player WHERE id="+id+";";
		// Open cache
		this.openCache();
		// Make query
		Statement statement = cache.getConnection().createStatement();
		ResultSet rs = statement.executeQuery(sql);
		// Return player name or null if doesn't exist
		String name = null;
		if (rs.next()) {
			name = rs.getString("name");
		}
		// Close query and cache
		statement.close();
		this.closeCache();
		return name;
	}
	
	/**
	 * Check if player is online
	 * 
	 * @param name name of player
	 * @return true if is online otherwise false
	 * @throws SQLException
	 */
	public boolean isOnline(String name) throws SQLException {
		String sql = "SELECT count(id) AS OnlineCount FROM player WHERE LOWER(name) = LOWER(?) AND online=1;";
		// Open cache
		this.openCache();
		// Make query
		PreparedStatement statement = cache.getConnection().prepareStatement(sql);
		statement.setString(1, name);
		ResultSet rs = statement.executeQuery();
		// Check if player is online or not
		boolean online = false;
		if (rs.next()) {
			online = (rs.getInt("OnlineCount") == 1);
		}
		// Close query and cache
		statement.close();
		this.closeCache();
		return online;
	}
	
	/**
	 * Check if player is registered
	 * 
	 * @param name name of player
	 * @return true if is registered otherwise false
	 * @throws SQLException
	 */
	public boolean isRegistered(String name) throws SQLException {
		String sql = "SELECT count(id) AS RegisteredCount FROM player WHERE LOWER(name) = LOWER(?);";
		// Open cache
		this.openCache();
		// Make query
		PreparedStatement statement = cache.getConnection().prepareStatement(sql);
		statement.setString(1, name);
		ResultSet rs = statement.executeQuery();
		// Check if player is registered or not
		boolean registered = false;
		if (rs.next()) {
			registered = (rs.getInt("RegisteredCount") == 1);
		}
		// Close query and cache
		statement.close();
		this.closeCache();
		return registered;
	}
	
	/**
	 * Check if name already exist in database
	 * 
	 * @param name name of player
	 * @return true if already exist in database otherwise false
	 * @throws SQLException
	 */
	public boolean exist(String name) throws SQLException {
		String sql = "SELECT count(id) AS ExistCount FROM player WHERE LOWER(name) = LOWER(?);";
		// Open cache
		this.openCache();
		// Make query
		PreparedStatement statement = cache.getConnection().prepareStatement(sql);
		statement.setString(1, name);
		ResultSet rs = statement.executeQuery();
		// Check if player already exist in database
		boolean exist = false;
		if (rs.next()) {
			exist = (rs.getInt("ExistCount") == 1);
		}
		// Close query and cache
		statement.close();
		this.closeCache();
		return exist;
	}
	
	/**
	 * Register a new player in database
	 * 
	 * @param name name of player
	 * @param password password of player
	 * @param email email address of player
	 * @return true if register successfully otherwise false
	 * @throws SQLException
	 */
	public boolean register(String name, String password, String email) throws SQLException {
		String sql1 = "INSERT INTO mcsl_player (name, password, email) VALUES (?, ?, ?);";
		String sql2 = "SELECT id FROM mcsl_player WHERE LOWER(name) = LOWER(?);";
		// Open connection
		this.openDatabase();
		// Make query to database
		PreparedStatement statement = this.plugin.getDatabaseConnection().prepareStatement(sql1);
		statement.setString(1, name);
		statement.setString(2, password);
		statement.setString(3, email);
		statement.execute();
		// Get id of the registered player
		PreparedStatement idStatement = this.plugin.getDatabaseConnection().prepareStatement(sql2);
		idStatement.setString(1, name);
		ResultSet rs = idStatement.executeQuery();
		// Check id
		boolean registered = false;
		if (rs.next()) {
			int id = rs.getInt("id");
			// Make query to add new player into cache
			String sql3 = "INSERT INTO player (id, name, password, email) VALUES (?, ?, ?, ?);";
			this.openCache();
			PreparedStatement cacheStatement = cache.getConnection().prepareStatement(sql3);
			cacheStatement.setInt(1, id);
			cacheStatement.setString(2, name);
			cacheStatement.setString(3, password);
			cacheStatement.setString(4, email);
			cacheStatement.execute();
			cacheStatement.close();
			// Close cache
			this.closeCache();
			registered = true;
		}
		// Close queries and database
		idStatement.close();
		statement.close();
		this.closeDatabase();
		return registered;
	}
	
	/**
	 * Authentificate player
	 * 
	 * @param name name of player
	 * @param password password of player
	 * @return true if authentification work otherwise false
	 * @throws SQLException
	 */
	public boolean login(String name, String password) throws SQLException {
		String sql1 = "UPDATE mcsl_player SET online=1 WHERE LOWER(name) = LOWER(?) AND LOWER(password) = LOWER(?);";
		String sql2 = "UPDATE player SET online=1 WHERE LOWER(name) = LOWER(?) AND LOWER(password) = LOWER(?);";
		// Open connections
		this.openDatabase();
		this.openCache();
		// Make queries into database and cache (cache only updated if database was)
		PreparedStatement databaseStatement = this.plugin.getDatabaseConnection().prepareStatement(sql1);
		databaseStatement.setString(1, name);
		databaseStatement.setString(2, password);
		PreparedStatement cacheStatement = cache.getConnection().prepareStatement(sql2);
		cacheStatement.setString(1, name);
		cacheStatement.setString(2, password);
		boolean login = (databaseStatement.executeUpdate() > 0) && (cacheStatement.executeUpdate() > 0);
		// Close queries and connections
		cacheStatement.close();
		databaseStatement.close();
		this.closeCache();
		this.closeDatabase();
		return login;
	}
	
	/**
	 * Disauthentificate player
	 * 
	 * @param name name of player
	 * @return true if disauthentification work otherwise false
	 * @throws SQLException
	 */
	public boolean logout(String name) throws SQLException {
		String sql1 = "UPDATE mcsl_player SET online=0 WHERE LOWER(name) = LOWER(?);";
		String sql2 = "UPDATE player SET online=0 WHERE LOWER(name) = LOWER(?);";
		// Open connections
		this.openDatabase();
		this.openCache();
		// Make queries into database and cache (cache only updated if database was)
		PreparedStatement databaseStatement = this.plugin.getDatabaseConnection().prepareStatement(sql1);
		databaseStatement.setString(1, name);
		PreparedStatement cacheStatement = cache.getConnection().prepareStatement(sql2);
		cacheStatement.setString(1, name);
		boolean logout = (databaseStatement.executeUpdate() > 0) && (cacheStatement.executeUpdate() > 0);
		// Close queries and connections
		cacheStatement.close();
		databaseStatement.close();
		this.closeCache();
		this.closeDatabase();
		return logout;
	}
	
	/**
	 * Logout all players
	 * 
	 * @return true if work otherwise false
	 * @throws SQLException
	 */
	public boolean logoutAll() throws SQLException {
		String sql1 = "UPDATE mcsl_player SET online=0 WHERE online=1;";
		String sql2 = "UPDATE player SET online=0 WHERE online=1;";
		// Open connections
		this.openDatabase();
		this.openCache();
		// Make queries into database and cache (cache only updated if database was)
		Statement databaseStatement = this.plugin.getDatabaseConnection().createStatement();
		Statement cacheStatement = cache.getConnection().createStatement();
		boolean result = (databaseStatement.executeUpdate(sql1) > 0) && (cacheStatement.executeUpdate(sql2) > 0);
		// Close queries and connections
		cacheStatement.close();
		databaseStatement.close();
		this.closeCache();
		this.closeDatabase();
		return result;
	}
	
	/**
	 * Get email address of player
	 * 
	 * @param id id of player
	 * @return email address if find otherwise null
	 * @throws SQLException if a error in SQL happen
	 */
	public String getEmail(int id) throws SQLException {
		String sql = "SELECT email FROM player WHERE id="+id+";";
		// Open cache
		this.openCache();
		// Make query
		Statement statement = cache.getConnection().createStatement();
		ResultSet rs = statement.executeQuery(sql);
		// Return player email address or null if doesn't exist
		String address = null;
		if (rs.next()) {
			address = rs.getString("email");
		}
		// Close query and cache
		statement.close();
		this.closeCache();
		return address;
	}
	
	/**
	 * Setup new password for player
	 * 
	 * @param id id of player
	 * @param password new password
	 * @return true if work otherwise false
	 * @throws SQLException if a error in SQL happen
	 */
	public boolean setNewPassword(int id, String password) throws SQLException {
		String sql1 = "UPDATE mcsl_player SET password=? WHERE id=?;";
		String sql2 = "UPDATE player SET password=? WHERE id=?;";
		// Open connections
		this.openDatabase();
		this.openCache();
		// Make queries into database and cache (cache only updated if database was)
		PreparedStatement databaseStatement = this.plugin.getDatabaseConnection().prepareStatement(sql1);
		databaseStatement.setString(1, password);
		databaseStatement.setInt(2, id);
		PreparedStatement cacheStatement = cache.getConnection().prepareStatement(sql2);
		cacheStatement.setString(1, password);
		cacheStatement.setInt(2, id);
		boolean result = (databaseStatement.executeUpdate() > 0) && (cacheStatement.executeUpdate() > 0);
		// Close queries and connections
		cacheStatement.close();
		databaseStatement.close();
		this.closeCache();
		this.closeDatabase();
		return result;
	}
	
	/**
	 * Check if password is correct
	 * 
	 * @param id id of player
	 * @param oldPassword password to test
	 * @return true if password is correct otherwise false
	 * @throws SQLException if error in SQL happen
	 */
	public boolean checkPassword(int id, String oldPassword) throws SQLException {
		String sql = "SELECT count(id) AS CorrectCount FROM player WHERE id=? AND LOWER(password) = LOWER(?);";
		// Open cache
		this.openCache();
		// Make query
		PreparedStatement statement = cache.getConnection().prepareStatement(sql);
		statement.setInt(1, id);
		statement.setString(2, oldPassword);
		ResultSet rs = statement.executeQuery();
		// Return true if id and password are correct
		boolean result = false;
		if (rs.next()) {
			result = (rs.getInt("CorrectCount") == 1);
		}
		// Close query and cache
		statement.close();
		this.closeCache();
		return result;
	}
}
