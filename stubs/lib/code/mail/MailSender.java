/*
 * Stand-in for the mail helper the plugin was built with (not served by any registry):
 * sends one plain-text mail over SMTP with javax.mail.
 */
package code.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSender {
	private final String host;
	private final String port;
	private final String user;
	private final String password;
	private final boolean ssl;
	private final boolean debug;

	public MailSender(String host, String port, String user, String password, boolean ssl, boolean debug) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.ssl = ssl;
		this.debug = debug;
	}

	/**
	 * Send a mail; SSL when asked for, authentication when a user is set
	 */
	public void SendMessage(String from, String to, String subject, String text) {
		boolean auth = user != null && !user.isEmpty();
		Properties properties = new Properties();
		properties.put("mail.smtp.host", host);
		properties.put("mail.smtp.port", port);
		properties.put("mail.smtp.ssl.enable", String.valueOf(ssl));
		properties.put("mail.smtp.auth", String.valueOf(auth));
		Session session = Session.getInstance(properties);
		session.setDebug(debug);
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
			message.setSubject(subject);
			message.setText(text);
			if (auth) {
				Transport.send(message, user, password);
			} else {
				Transport.send(message);
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}
}
