/*
 * Checks the two start paths. Without a config.yml, the plugin writes one and disables itself.
 * With the copied config, it creates the MariaDB table, copies its rows to the SQLite cache,
 * clears every online flag, binds each command's executor and unpacks its files.
 */
package com.velrario.mcsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTestBase {

	@Test
	void firstStartWritesConfigAndDisables() throws Exception {
		File config = new File(folder, "plugins/MyCharacterSafeLogin/config.yml");
		// Removes the config that setUp copied, so the first-start path runs.
		config.delete();
		start();
		assertTrue(config.exists());
		assertFalse(server.isEnabled(plugin));
	}

	@Test
	void nextStartCreatesTableCopiesItToCacheAndSetsCommands() throws Exception {
		start();
		server.stop();
		// Stops between starts so the table exists and carol's row, marked online, is there when
		// the second plugin instance enables.
		mysql("INSERT INTO mcsl_player (name, password, email, online) VALUES ('carol', 'x', 'carol@example.com', 1)");
		start();
		assertTrue(server.isEnabled(plugin));
		assertEquals("carol@example.com", cache("SELECT email FROM player WHERE name = 'carol'"));
		assertEquals("0", cache("SELECT online FROM player WHERE name = 'carol'"));
		// Enabling sets online back to 0 in both stores.
		assertEquals("0", mysql("SELECT online FROM mcsl_player WHERE name = 'carol'"));
		for (String command : new String[] { "register", "login", "logout", "changepassword", "lostpassword" }) {
			assertNotNull(plugin.getCommand(command).getExecutor(), command);
		}
		assertTrue(new File(plugin.getDataFolder(), "libs/javax.mail.jar").exists());
		assertTrue(new File(plugin.getDataFolder(), "mail_structure.txt").exists());
	}
}
