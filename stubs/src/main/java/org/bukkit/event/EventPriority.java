/* Stand-in for the Bukkit API: only what the plugin calls. */
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority {
	NORMAL, HIGH
}
