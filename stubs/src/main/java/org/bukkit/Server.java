/* Stand-in for the Bukkit API: only what the plugin calls. */
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
	PluginManager getPluginManager();

	Player getPlayer(String name);

	String getServerName();

	String getIp();

	int getPort();
}
