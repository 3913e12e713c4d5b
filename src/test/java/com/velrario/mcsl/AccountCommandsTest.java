package com.velrario.mcsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class AccountCommandsTest extends PluginTestBase {

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	/**
	 * JUnit runs PluginTestBase.setUp first, as the superclass method, so the default config.yml
	 * is already in the data folder when the plugin loads.
	 */
	@BeforeEach
	void startPlugin() throws Exception {
		start();
		run("join bob");
	}

	/**
	 * Puts the two flags side by side, MariaDB first: "11" is online in both stores, "00" is
	 * offline in both, and "10" would mean the cache was not updated.
	 */
	private String online() throws Exception {
		return mysql("SELECT online FROM mcsl_player WHERE name = 'bob'") + cache("SELECT online FROM player WHERE name = 'bob'");
	}

	/**
	 * Gives two hex digits per digest byte, so the 32 bytes give the 64-character text the stores
	 * are expected to hold.
	 */
	private static String sha256(String text) throws Exception {
		return DataFormatUtils.bytesToHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
	}

	@Test
	void registerStoresDigestedPasswordInDatabaseAndCache() throws Exception {
		assertTrue(run("bob /register secret1 secret1 bob@example.com").contains("[bob] [MCSL] Wonderful now you're registered!"));
		// MariaDB joins with CONCAT while SQLite uses ||. Both must give the digest followed by
		// the email, so a plain password or a missing email in either store fails.
		assertEquals(sha256("secret1") + "bob@example.com", mysql("SELECT CONCAT(password, email) FROM mcsl_player WHERE name = 'bob'"));
		assertEquals(sha256("secret1") + "bob@example.com", cache("SELECT password || email FROM player WHERE name = 'bob'"));
	}

	@Test
	void registerRefusals() {
		assertTrue(run("bob /register abcde abcde bob@example.com").contains("Password length must be between 6 and 16."));
		assertTrue(run("bob /register secret1 secret2 bob@example.com").contains("Password and RePassword doesn't match."));
		assertTrue(run("bob /register secret1 secret1 bob@example").contains("Wrong email format."));
		assertTrue(run("bob /register secret1 secret1").contains("[bob] Usage: /register <password> <re-password> <email>"));
		run("bob /register secret1 secret1 bob@example.com");
		assertTrue(run("bob /register secret1 secret1 bob@example.com").contains("You can't registered two times."));
	}

	@Test
	void loginMarksOnlineInBothStores() throws Exception {
		run("bob /register secret1 secret1 bob@example.com");
		assertTrue(run("bob /login secret1").contains("[bob] [MCSL] Welcome bob!. Now you are online."));
		assertEquals("11", online());
	}

	@Test
	void loginRefusals() throws Exception {
		assertTrue(run("bob /login secret1").contains("You need to be registered to log in."));
		run("bob /register secret1 secret1 bob@example.com");
		assertTrue(run("bob /login secret2").contains("[bob] [MCSL] Wrong password."));
		assertTrue(run("bob /login").contains("[bob] Usage: /login <password>"));
		// A refused login and a usage error must leave bob offline in both stores.
		assertEquals("00", online());
	}

	@Test
	void logoutKicksAndMarksOffline() throws Exception {
		run("bob /register secret1 secret1 bob@example.com", "bob /login secret1");
		assertTrue(run("bob /logout now").contains("[bob] Usage: /logout"));
		assertTrue(run("bob /logout").contains("bob was kicked: You are now logged out."));
		assertEquals("00", online());
	}

	@Test
	void changePasswordStoresNewAndLogsOut() throws Exception {
		run("bob /register secret1 secret1 bob@example.com", "bob /login secret1");
		assertTrue(run("bob /changepassword secret1 secret2 secret2").contains("Your password has been changed."));
		// Changing the password also logs bob out.
		assertEquals("00", online());
		assertTrue(run("bob /login secret1").contains("Wrong password."));
		assertTrue(run("bob /login secret2").contains("Welcome bob!"));
	}

	@Test
	void changePasswordRefusals() {
		run("bob /register secret1 secret1 bob@example.com");
		// not logged in: the guard cancels it before the executor
		assertTrue(run("bob /changepassword secret1 secret2 secret2").isEmpty());
		run("bob /login secret1");
		assertTrue(run("bob /changepassword secret9 secret2 secret2").contains("Your old password does not match with the current."));
		assertTrue(run("bob /changepassword secret1 secret2 secret3").contains("The new password and his repetition doesn't match."));
		assertTrue(run("bob /changepassword secret1 secret1 secret1").contains("The new password should be different to old password."));
		assertTrue(run("bob /changepassword secret1 short short").contains("The new password length must be between 6 and 16."));
		assertTrue(run("bob /changepassword secret1").contains("Usage: /changepassword <oldpassword> <newpassword> <re-newpassword>"));
	}

	@Test
	void lostPasswordMailsANewPasswordThatLogsIn() throws Exception {
		run("bob /register secret1 secret1 bob@example.com");
		assertTrue(run("bob /lostpassword").contains("Your password has been changed."));
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("noreply@localhost", received[0].getFrom()[0].toString());
		assertEquals("bob@example.com", received[0].getAllRecipients()[0].toString());
		assertEquals("Stand-in Server - New password", received[0].getSubject());
		String body = GreenMailUtil.getBody(received[0]);
		assertTrue(body.startsWith("Hello bob,") && body.contains("Stand-in Server (:25565)"), body);
		// A "{" left in the body fails the test, which catches brace-delimited fields that were
		// not filled in.
		assertFalse(body.contains("{"), body);
		assertTrue(run("bob /login secret1").contains("Wrong password."));
		assertTrue(run("bob /login " + mailedPassword(0)).contains("Welcome bob!"));
	}

	/**
	 * Takes exactly 16 non-space characters that follow "Your new password is: " and end in CRLF.
	 * If none are found, the assertion fails and shows the whole body.
	 */
	private String mailedPassword(int index) {
		String body = GreenMailUtil.getBody(mail.getReceivedMessages()[index]);
		Matcher password = Pattern.compile("Your new password is: (\\S{16})\r\n").matcher(body);
		assertTrue(password.find(), body);
		return password.group(1);
	}

	@Test
	void withoutEncriptionChangedAndMailedPasswordsAreStoredPlain() throws Exception {
		// Stops first so the running plugin is disabled. The config is then edited and a fresh
		// plugin instance reads the changed file.
		server.stop();
		Path config = new File(plugin.getDataFolder(), "config.yml").toPath();
		// This is a plain text replace: if the file spells the key or value differently, nothing
		// changes and the plain-text checks below fail.
		Files.write(config, new String(Files.readAllBytes(config)).replace("EnableEncriptPassword: true", "EnableEncriptPassword: false").getBytes());
		start();
		// bob joins again so that the new plugin instance sees his join.
		run("join bob", "bob /register secret1 secret1 bob@example.com", "bob /login secret1");
		assertTrue(run("bob /changepassword secret1 secret2 secret2").contains("Your password has been changed."));
		assertEquals("secret2", mysql("SELECT password FROM mcsl_player WHERE name = 'bob'"));
		run("bob /lostpassword");
		// With encryption off, the random password is cached as is, so it equals the mailed text.
		assertEquals(mailedPassword(0), cache("SELECT password FROM player WHERE name = 'bob'"));
	}

	@Test
	void lostPasswordRefusals() {
		run("bob /register secret1 secret1 bob@example.com");
		assertTrue(run("bob /lostpassword now").contains("[bob] Usage: /lostpassword"));
		run("join alice");
		// alice has joined but never registered, so nothing is printed and no mail is sent.
		assertEquals("", run("alice /lostpassword"));
		assertEquals(0, mail.getReceivedMessages().length);
	}
}
