package com.velrario.mcsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ListenersTest extends PluginTestBase {

	/**
	 * Each word is turned into its event by StandInServer.act, which prints whether the event was
	 * cancelled.
	 */
	private static final String[] ACTIONS = { "interact", "click", "drop", "break", "place", "damage" };

	@BeforeEach
	void startPlugin() throws Exception {
		start();
	}

	private String online() throws Exception {
		return mysql("SELECT online FROM mcsl_player WHERE name = 'bob'") + cache("SELECT online FROM player WHERE name = 'bob'");
	}

	@Test
	void joinAsksToRegisterOrLogInAndClearsAStaleMark() throws Exception {
		assertTrue(run("join bob").contains("[bob] [MCSL] Please register on the server with /register <password> <repassword> <email>."));
		run("bob /register secret1 secret1 bob@example.com", "bob /login secret1");
		// joins again without having quit, still marked online
		assertTrue(run("join bob").contains("[bob] [MCSL] You need use /login <password> to log in."));
		// The stale online mark from the earlier login is cleared in both stores on the new join.
		assertEquals("00", online());
	}

	@Test
	void quitLogsOut() throws Exception {
		run("join bob", "bob /register secret1 secret1 bob@example.com", "bob /login secret1");
		assertTrue(run("quit bob").contains("LOG :: bob has logged out!"));
		assertEquals("00", online());
	}

	@Test
	void loggedInPlayersLoginRegisterAndLostPasswordAreCancelled() {
		run("join bob", "bob /register secret1 secret1 bob@example.com", "bob /login secret1");
		// An empty result means all three commands were cancelled before any executor, without a
		// message.
		assertEquals("", run("bob /login secret1", "bob /register secret1 secret1 bob@example.com", "bob /lostpassword"));
		assertTrue(run("bob /changepassword secret9 secret2 secret2").contains("Your old password does not match"));
		assertTrue(run("bob /logout").contains("bob was kicked"));
	}

	@Test
	void guardCancelsEverythingUntilLogin() {
		run("join bob", "bob /register secret1 secret1 bob@example.com");
		// The event is allowed, yet act had moved bob to 1,64,0. He stands at 0,64,0, so the
		// plugin put him back through teleport, the only other setter.
		assertTrue(run("bob move").contains("bob move: allowed, stands at 0.0,64.0,0.0"));
		for (String action : ACTIONS) {
			assertTrue(run("bob " + action).contains("bob " + action + ": cancelled"), action);
		}
		assertEquals("", run("bob /help", "bob /help /login"));
		run("bob /login secret1");
		// After login the step is kept, so bob is one step from the restored spot.
		assertTrue(run("bob move").contains("bob move: allowed, stands at 1.0,64.0,0.0"));
		for (String action : ACTIONS) {
			assertTrue(run("bob " + action).contains("bob " + action + ": allowed"), action);
		}
		// Once logged in, /help reaches the server, which has no such plugin command.
		assertTrue(run("bob /help").contains("[bob] Unknown command."));
	}

	@Test
	void consoleCommandsAreRefused() {
		for (String command : new String[] { "/register a a a", "/login a", "/logout", "/changepassword a b c", "/lostpassword" }) {
			// The whole output must be this one log line, formatted by the LOG handler of
			// PluginTestBase.
			assertEquals("LOG :: Is not possible send this command from the console.\n", run(command), command);
		}
	}
}
