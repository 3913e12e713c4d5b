package com.velrario.mcsl;

import java.sql.SQLException;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * 
 * Class to manage players' activity before register
 */
public class RegisterListener implements Listener {
	
	private MyCharacterSafeLogin plugin;
	
	/**
	 * Create listener for register actions
	 * 
	 * @param plugin Instance of MyCharacterSafeLogin plugin
	 */
	public RegisterListener(MyCharacterSafeLogin plugin) {
		// Save plugin object
		this.plugin = plugin;
		// Register new listener
		this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
	}
	
	@EventHandler(priority = EventPriority.NORMAL)
	public void onJoin(PlayerJoinEvent event) throws SQLException {
		Player player = event.getPlayer();
		// Reset online if player disconnect in bad case
		if (this.plugin.getPlayersManager().isOnline(player.getName())) {
			this.plugin.getPlayersManager().logout(player.getName());
		}
		// Check if player is already registered and ask him to register or log in
		if (this.plugin.getPlayersManager().isRegistered(player.getName())) {
			player.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.GREEN + " You need use " + ChatColor.DARK_AQUA + "/login <password>" + ChatColor.GREEN + " to log in.");
		} else {
			player.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.GREEN + " Please register on the server with " + ChatColor.DARK_AQUA + "/register <password> <repassword> <email>" + ChatColor.GREEN + ".");
		}
	}
	
	@EventHandler(priority = EventPriority.NORMAL)
	public void onLogout(PlayerQuitEvent event) throws SQLException {
		// Logout the player if is online
		Player player = event.getPlayer();
		if (this.plugin.getPlayersManager().isOnline(player.getName())) {
			this.plugin.getPlayersManager().logout(player.getName());
			this.plugin.getLogger().info(":: " + player.getName() + " has logged out!");
		}
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onCommand(PlayerCommandPreprocessEvent event) throws SQLException {
		Player player = event.getPlayer();
		if (this.plugin.getPlayersManager().isOnline(player.getName())) { // the player is online
			// Cancel command
			String command = event.getMessage().split(" ")[0];
			if (command.equalsIgnoreCase("/login") || command.equalsIgnoreCase("/register") || command.equalsIgnoreCase("/lostpassword")) {
				event.setCancelled(true);
			}
		}
	}
}
