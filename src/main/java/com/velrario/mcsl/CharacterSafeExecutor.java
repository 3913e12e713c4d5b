/*
 * Runs the five player account commands: it dispatches on the command name, checks argument count
 * and the plugin's password limits, and hands the work to the plugin's PlayersManager, which holds
 * registration and online state. Depending on canEncript(), passwords are passed on either as
 * typed or as the hex string of the plugin's MessageDigest. The same transform is applied at
 * register, login, change and reset, so stored and submitted values compare in the same form.
 * Console senders are refused before any dispatch. Only an unknown command name returns false;
 * every other path, including a caught SQLException, returns true.
 */
package com.velrario.mcsl;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CharacterSafeExecutor implements CommandExecutor {
	
	/*
	 * Executes the commands:
	 * :: /register
	 * :: /login
	 * :: /logout
	 * :: /changepassword
	 * :: /lostpassword
	 */
	
	private MyCharacterSafeLogin plugin;
	
	/**
	 * Used only by RandomPassword for lostpassword resets; each executor instance has its own
	 * generator.
	 */
	private final SecureRandom random = new SecureRandom();
	
	/**
	 * The plugin is the single source of settings, the PlayersManager, the digest and the mail
	 * sender; onEnable builds a separate executor for each command.
	 */
	public CharacterSafeExecutor(MyCharacterSafeLogin plugin) {
		super();
		this.plugin = plugin;
	}


	/**
	 * Returning false makes Bukkit print the command's registered usage, so that happens only for
	 * a name none of the branches match.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label,
			String[] args) {
		// A console sender has no player account to look up, so the attempt is logged as a warning
		// and consumed.
		if (!(sender instanceof Player)) {
			plugin.getLogger().warning(":: Is not possible send this command from the console.");
			return true;
		}
		// Register command
		if (command.getName().equalsIgnoreCase("register")) {
			try {
				// The registration check runs before argument validation, so an already registered
				// player gets this message whatever arguments were typed.
				if (plugin.getPlayersManager().isRegistered(sender.getName())) {
					sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " You can't registered two times. Please use " + ChatColor.DARK_AQUA + "/login <password>" + ChatColor.RED + " to log in.");
					return true;
				}
				// Expected arguments are password, repeated password and email. Example: with
				// limits 4 and 16, "abc" fails the length check (3 < 4) before the match check
				// runs.
				if (args.length == 3) {
					if (!(args[0].length() >= plugin.getMinimumPasswordLength() && args[0].length() <= plugin.getMaximumPasswordLength())) {
						sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " Password length must be between " + plugin.getMinimumPasswordLength() + " and " + plugin.getMaximumPasswordLength() + ".");
						return true;
					}
					if (!args[0].equals(args[1])) {
						sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " Password and RePassword doesn't match.");
						return true;
					}
					if (!DataFormatUtils.validate(args[2])) {
						sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " Wrong email format.");
						return true;
					}
					
					String password;
					try {
						// The hex of the digest is what gets stored; login, changepassword and
						// lostpassword apply the same transform, so the stored and submitted forms
						// match.
						if (plugin.canEncript()) {
							byte[] temp = plugin.getEncripter().digest(args[0].getBytes());
							password = DataFormatUtils.bytesToHexString(temp);
						} else password = args[0];
						// A false result gets an error message and a severe log line, while an
						// SQLException from register is only printed and the player sees no reply.
						if (plugin.getPlayersManager().register(sender.getName(), password, args[2])) {
							sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.GREEN + " Wonderful now you're registered!. Now use " + ChatColor.DARK_AQUA + "/login" + ChatColor.GREEN + " with your password for start to play.");
							plugin.getLogger().info(":: " + sender.getName() + " has registered.");
						} else { 
							sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " Ops!. An error ocurred during your registration. If this persist please contact with the staff.");
							plugin.getLogger().severe(":: " + sender.getName() + " has error during the register.");
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					return true;
				} else {
					sender.sendMessage(ChatColor.RED + "Usage: /register <password> <re-password> <email>"); return true;}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			
		} else
		//Login command
		if (command.getName().equalsIgnoreCase("login")) {
			try {
				if (!plugin.getPlayersManager().isRegistered(sender.getName())) {
					sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " You need to be registered to log in. Please use " + ChatColor.DARK_AQUA + "/register <password> <repassword> <email>" + ChatColor.RED + " to register.");
					return true;
				}
				if (args.length == 1) {
					String password;
					// Hashing happens before the manager call, so login compares the stored form
					// rather than the raw input; MessageDigest.digest resets the digest after each
					// call, so the shared instance can be reused.
					if (plugin.canEncript()) {
						byte[] temp = plugin.getEncripter().digest(args[0].getBytes());
						password = DataFormatUtils.bytesToHexString(temp);
					} else password = args[0];
					try {
						if (plugin.getPlayersManager().login(sender.getName(), password)) {
							sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.GREEN + " Welcome " + ChatColor.LIGHT_PURPLE + sender.getName() + ChatColor.GREEN + "!."  +" Now you are online.");
							plugin.getLogger().info(":: " + sender.getName() + " has logged in!");
						} else {
							sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " Wrong password.");
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					return true;
				} else {
					sender.sendMessage(ChatColor.RED + "Usage: /login <password>"); return true;	
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} else
		//Logout command
		if (command.getName().equalsIgnoreCase("logout")) {
			// Logout takes no arguments; on success the player is also kicked, so logging out ends
			// the connection.
			if (args.length == 0) {
				try {
					if (plugin.getPlayersManager().logout(sender.getName())) {
						plugin.getServer().getPlayer(sender.getName()).kickPlayer("You are now logged out.");
						plugin.getLogger().info(":: " + sender.getName() + " has logged out!");
					} else {
						sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " Error trying logging out.");
					}
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				return true;
			} else {
				sender.sendMessage(ChatColor.RED + "Usage: /logout"); return true;	
			}
		} else
		//Change password command
		if (command.getName().equalsIgnoreCase("changepassword")) {
			// Arguments are old, new and repeated new password. Checks run in this order: online,
			// old password, repetition, new differs from old, length. Example: "abcd abcd abcd"
			// passes the repetition check and is then rejected as unchanged.
			if (args.length == 3) {
				try {
					String currentPassword;
					// The old password is turned into the stored form before checkPassword, which
					// compares against the stored value.
					if (plugin.canEncript()) {
						byte[] temp = plugin.getEncripter().digest(args[0].getBytes());
						currentPassword = DataFormatUtils.bytesToHexString(temp);
					} else currentPassword = args[0];
					if (!plugin.getPlayersManager().isOnline(sender.getName())) {
						sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " You need to be logged in to change your password.");
					} else if (!plugin.getPlayersManager().checkPassword(plugin.getPlayersManager().getId(sender.getName()), currentPassword)) {
						sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " Your old password does not match with the current.");
					} else if (!args[1].equals(args[2])) {
						sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " The new password and his repetition doesn't match.");
					} else if (args[1].equals(args[0])) {
						sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " The new password should be different to old password.");
					} else if (args[1].length() >= plugin.getMinimumPasswordLength() && args[1].length() <= plugin.getMaximumPasswordLength()) {
						int id = plugin.getPlayersManager().getId(sender.getName());
						String newPass;
						if (plugin.canEncript()) {
							byte [] newT = plugin.getEncripter().digest(args[1].getBytes());
							newPass = DataFormatUtils.bytesToHexString(newT);
						} else newPass = args[1];
						// After the new value is stored, the player is logged out and must log in
						// again with the new password.
						plugin.getPlayersManager().setNewPassword(id, newPass);
						plugin.getPlayersManager().logout(sender.getName());
						sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.GREEN + " Your password has been changed. Please login with the new password.");
					} else {
						sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " The new password length must be between " + plugin.getMinimumPasswordLength() + " and " + plugin.getMaximumPasswordLength() + ".");
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				sender.sendMessage(ChatColor.RED + "Usage: /changepassword <oldpassword> <newpassword> <re-newpassword>");
			}
			return true;
		} else if (command.getName().equalsIgnoreCase("lostpassword")) {
			// Sets a random password and mails it to the player's registered address.
			if (args.length == 0) {
				try {
					// Only a logged-out player may request a reset.
					if (plugin.getPlayersManager().isOnline(sender.getName())) {
						sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.RED + " You need to be logged out to request a new password.");
						return true;
					}
					String from = plugin.getFromMail();
					int id = plugin.getPlayersManager().getId(sender.getName());
					String to = plugin.getPlayersManager().getEmail(id);
					// The generated password always has the maximum configured length, e.g. 16
					// characters when the maximum is 16. The mail body carries it as typed, while
					// the stored copy is hashed when encryption is on.
					String password = RandomPassword(plugin.getMaximumPasswordLength());
					String message = FilterMessage(plugin.getMailMessage(), sender.getName(), password);
					String newPass;
					if (plugin.canEncript()) {
						byte[] t = plugin.getEncripter().digest(password.getBytes());
						newPass = DataFormatUtils.bytesToHexString(t);
					} else newPass = password;
					// The mail is sent only when setNewPassword reports success; its subject is
					// the server name followed by " - New password".
					if (plugin.getPlayersManager().setNewPassword(id, newPass)) {
						sender.sendMessage(ChatColor.GOLD + MyCharacterSafeLogin._PREFIX_MSG_ + ChatColor.GREEN + " Your password has been changed. Please login with the new password.");
						plugin.getMailSender().SendMessage(from, to, plugin.getServer().getServerName() + " - New password", message);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return true;
			} else {
				sender.sendMessage(ChatColor.RED + "Usage: /lostpassword"); return true;
			}
		} else {
			return false;
		}
		return true;
	}
	/*
	 * Builds a random password of the given length.
	 */
	private String RandomPassword(int length) {
		// Each of the length characters is drawn independently from alpha, so characters can
		// repeat; a length of zero or less yields an empty string.
		String alpha = "0aBcDeFgHiJ1kL0mNoPqRs92TuVwXyZ_4#$%*!-Ab8CdEf5GhIjKlMnOp6QrStUvWx7Yz";
		int pos = -1;
		String result = "";
		for (int i = 0; i < length; i++) {
			// nextInt(alpha.length()) returns 0 to length-1, so charAt always stays in range.
			pos = random.nextInt(alpha.length());
			result += String.valueOf(alpha.charAt(pos));
		}
		return result;
	}
	/*
	 * {SERVER_HOST} = Server ip address.
	 * {SERVER_PORT} = Server port.
	 * {SERVER_NAME} = Server name.
	 * {PLAYER_NAME} = Player name.
	 * {NEW_PASSWORD} = New password
	 * {TIME} = Time (HH:mm)
	 * {DATE} = Date (MM-dd-yyyy)
	 */
	private String FilterMessage(String msg, String player, String password) {
		// String.replace substitutes every occurrence of a placeholder and leaves unknown braces
		// untouched. The player name and password go in first, so placeholder text inside them is
		// replaced by the later calls. Example: "{PLAYER_NAME} at {TIME}" becomes "player1 at
		// 14:05".
		msg = msg.replace("{PLAYER_NAME}", player);
		msg = msg.replace("{NEW_PASSWORD}", password);
		msg = msg.replace("{SERVER_NAME}", plugin.getServer().getServerName());
		// Date and time come from two separate new Date() calls, so near midnight they can fall on
		// different days.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
		msg = msg.replace("{DATE}", sdf.format(new Date()));
		sdf = new SimpleDateFormat("HH:mm");
		msg = msg.replace("{TIME}", sdf.format(new Date()));
		// String.valueOf turns a null value into the text "null".
		msg = msg.replace("{SERVER_HOST}", String.valueOf(plugin.getServer().getIp()));
		msg = msg.replace("{SERVER_PORT}", String.valueOf(plugin.getServer().getPort()));
		return msg;
	}
}
