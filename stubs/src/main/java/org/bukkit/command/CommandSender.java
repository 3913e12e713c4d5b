/* Stand-in for the Bukkit API: only what the plugin calls. */
package org.bukkit.command;

public interface CommandSender {
	String getName();

	void sendMessage(String message);
}
