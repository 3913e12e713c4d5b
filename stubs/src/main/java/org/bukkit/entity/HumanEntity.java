/* Stand-in for the Bukkit API: only what the plugin calls. */
package org.bukkit.entity;

public interface HumanEntity extends Entity {
}
