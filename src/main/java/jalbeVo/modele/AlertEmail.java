package jalbeVo.modele;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This class permits to send an email to a list of recipients
 *
 */
public class AlertEmail {

	/**
	 * to holds a comma-separated list of recipient addresses.
	 */
	private String to, from, smtp, login;
	private String password;
	private int port;
	private boolean ssl;

	/**
	 * Without a login the message goes out with no authentication and no STARTTLS.
	 */
	public AlertEmail(String from, String to, String smtp, int port) {
		this.to = to;
		this.from = from;
		this.smtp = smtp;
		this.port = port;
		this.ssl = false;
	}

	/**
	 * Setting ssl here turns on SMTP authentication and STARTTLS, not an implicit SSL connection.
	 */
	public AlertEmail(String from, String to, String smtp, String login, String password, int port) {
		this.to = to;
		this.from = from;
		this.smtp = smtp;
		this.ssl = true;
		this.login = login;
		this.port = port;
		this.password = password;

	}

	/**
	 * Send email to the recipients
	 * 
	 * @param presence
	 *            - current presence in the building
	 * @param limit1
	 *            - first limit
	 * @param limit2
	 *            - second limit
	 * @return true if the message was sent, false otherwise
	 */
	public boolean send(int presence, int limit1, int limit2) {

		// Preferences for the host massage
		Properties properties = (Properties) System.getProperties().clone();
		properties.setProperty("mail.smtp.host", smtp);
		properties.setProperty("mail.smtp.port", Integer.toString(port));
		Session session;

		// Authenticated STARTTLS connection
		if (ssl) {
			properties.setProperty("mail.smtp.auth", "true");
			properties.setProperty("mail.smtp.starttls.enable", "true");
			session = Session.getInstance(properties, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(login, password);
				}
			});
		} else {
			session = Session.getInstance(properties);
		}

		try {
			// Extraction of the mails recipients
			MimeMessage message = new MimeMessage(session);
			message.setFrom(from);
			// Each comma-separated entry becomes one TO recipient; an unparsable one throws
			// AddressException, a MessagingException, so send returns false.
			String[] mails = to.split(",");

			for (int i = 0; i < mails.length; i++) {
				String curMail = mails[i];
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(curMail));

			}

			// Alert level
			if (presence >= limit1 && presence < limit2) {
				// Level 1 needs limit1 <= presence < limit2; with limits 1 and 10 and presence 7
				// the text says 3 left. Any other value, even below limit1, gives level 2.
				message.setSubject("Current Presence - Alert Niv.1");
				message.setText(String.format(
						"Currently, there are %1$d inside the building. " + "The first limit of %2$d has been reached."
								+ "Only %3$d left to reach the second one of %4$d authorized persons.",
						presence, limit1, limit2 - presence, limit2));
			} else {
				message.setSubject("Current Presence - Alert Niv.2");
				message.setText(String.format("The second limit of %1$d authorized persons in the building"
						+ " has been reached.", limit2));
			}

			// Send the message
			Transport.send(message);

		} catch (MessagingException mex) {
			mex.printStackTrace();
			return false;
		}

		return true;
	}

}
