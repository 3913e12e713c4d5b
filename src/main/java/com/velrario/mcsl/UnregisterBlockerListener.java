package com.velrario.mcsl;

import java.sql.SQLException;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * 
 * Class to manage players' activity before register and log in
 */
public class UnregisterBlockerListener implements Listener {
	
	private MyCharacterSafeLogin plugin;
	
	/**
	 * Create listener for un-register actions
	 * 
	 * @param plugin Instance of MyCharacterSafeLogin plugin
	 */
	public UnregisterBlockerListener(MyCharacterSafeLogin plugin) {
		// Save plugin object
		this.plugin = plugin;
		// Register new listener
		this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onMove(PlayerMoveEvent event) throws SQLException {
		Player player = event.getPlayer();
		if (!this.plugin.getPlayersManager().isOnline(player.getName())) { // the player isn't online
			// Reset old location
			player.teleport(event.getFrom());
		}
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onInteract(PlayerInteractEvent event) throws SQLException {
		Player player = event.getPlayer();
		if (!this.plugin.getPlayersManager().isOnline(player.getName())) { // the player isn't online
			// Cancel action (like open a chest, press a button, place a block and more)
			event.setCancelled(true);
		}
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onInvClick(InventoryClickEvent event) throws SQLException {
		// Cancel action in player inventory
		if (event.getWhoClicked() instanceof Player) {
			Player player = (Player) event.getWhoClicked();
			if (!this.plugin.getPlayersManager().isOnline(player.getName())) { // the player isn't online
				event.setCancelled(true);
			}
		}
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onDrop(PlayerDropItemEvent event) throws SQLException {
		// Cancel action for drop an items
		Player player = event.getPlayer();
		if (!this.plugin.getPlayersManager().isOnline(player.getName())) { // the player isn't online
			event.setCancelled(true);
		}
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onBreak(BlockBreakEvent event) throws SQLException {
		// Cancel action for break a block
		Player player = event.getPlayer();
		if (!this.plugin.getPlayersManager().isOnline(player.getName())) { // the player isn't online
			event.setCancelled(true);
		}
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onPlace(BlockPlaceEvent event) throws SQLException {
		// Cancel action for place a block
		Player player = event.getPlayer();
		if (!this.plugin.getPlayersManager().isOnline(player.getName())) { // the player isn't online
			event.setCancelled(true);
		}
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onCommand(PlayerCommandPreprocessEvent event) throws SQLException {
		// Cancel all commands except those for connect yourself
		Player player = event.getPlayer();
		if (!this.plugin.getPlayersManager().isOnline(player.getName())) { // the player isn't online
			String command = event.getMessage().split(" ")[0];
			if (!(command.equalsIgnoreCase("/login") || command.equalsIgnoreCase("/register") || command.equalsIgnoreCase("/lostpassword"))) {
				event.setCancelled(true);
			}
		}
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onHit(EntityDamageEvent event) throws SQLException {
		// Cancel damage for player
		if (event.getEntity() instanceof Player) {
			Player player = (Player) event.getEntity();
			if (!this.plugin.getPlayersManager().isOnline(player.getName())) { // the player isn't online
				event.setCancelled(true);
			}
		}
	}
}
