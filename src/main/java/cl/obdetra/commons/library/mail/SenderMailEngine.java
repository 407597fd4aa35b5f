/*
 * Builds a single MIME message and sends it through an SMTP server with a login. The constructor
 * stores the credentials, writes host and auth settings into the JVM's system properties through
 * serverType, and creates the session and an empty message. The from, to, cc, subject and content
 * methods fill that message, logging instead of throwing on bad input, and send stamps the date,
 * connects with the stored user, password, host and port, and delivers to all recipients. Since
 * the ssl constant is false, the plain smtp transport is used with STARTTLS enabled.
 */
package cl.obdetra.commons.library.mail;

import com.sun.mail.smtp.SMTPTransport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jxl.common.Logger;

public class SenderMailEngine {

	private static final boolean ssl = false;
	private static final Logger logger = Logger.getLogger(SenderMailEngine.class);
	private Properties props;
	private Session session;
	/**
	 * One message per instance; addresses added by to accumulate, so reusing the instance also
	 * sends to earlier recipients.
	 */
	private Message message;
	private String user;
	private String clave;
	private String smtp;
	private int port;

	/**
	 * Set the configuration to send email.
	 * 
	 * @param user
	 *            set the user account.
	 * @param clave
	 *            set the user password account.
	 * @param server
	 *            server name, currently not used.
	 */
	public SenderMailEngine(String user, String clave, String server, int port, String smtp) {
		this.user = user;
		this.clave = clave;
		this.port = port;
		this.smtp = smtp;
		serverType(server);
		session = Session.getInstance(props);
		session.setDebug(true);
		message = new MimeMessage(session);
	}

	/**
	 * System.getProperties returns the live JVM-wide object, so these settings are seen by any
	 * other session built from system properties in the same process.
	 */
	private void serverType(String server) {
		boolean auth = true;
		props = System.getProperties();
		// When smtp is null no host property is written here.
		if (smtp != null) {
			props.put("mail.smtp.host", smtp);
			props.put("mail.smtps.host", smtp);
		}
		if (auth) {
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtps.auth", "true");
		}
		props.put("mail.smtps.port", "25");
		props.put("mail.smtps.port", "465");
		props.put("mail.smtp.starttls.enable", "true");

	}

	public void send() throws MessagingException {
		setSendDate();
		SMTPTransport t = (SMTPTransport) session.getTransport(ssl ? "smtps" : "smtp");
		boolean auth = true;
		try {
			if (auth) {
				// Host and port come from the constructor arguments, not from the properties set
				// in serverType.
				t.connect(smtp, port, user, clave);
			} else {
				t.connect();
			}
			// getAllRecipients gathers every address type on the message, TO and CC included.
			t.sendMessage(message, message.getAllRecipients());
		} finally {
			// The transport is closed even when sending fails; unlike the setters, send lets the
			// MessagingException reach the caller.
			t.close();
		}
	}

	public void setContent(String contentMessage, String multipart) {
		try {
			// The second argument is used as a MIME type; null or empty falls back to text/plain.
			if (multipart != null &&
				!"".equals(multipart))
				message.setContent(contentMessage, multipart);
			else
				message.setContent(contentMessage, "text/plain");

		} catch (MessagingException ex) {
			logger.error("[EXCEPTION]", ex);
		}
	}

	private void setSendDate() {
		try {
			message.setSentDate(new Date());
		} catch (MessagingException e) {
			logger.error("[EXCEPTION]", e);
		}
	}

	public void setHTMLContent(InputStream inputStream) {
		try {
			// The body is the stream text up to, but not including, the first "</html>"; an empty
			// stream makes Scanner.next throw NoSuchElementException, which is not caught here.
			message.setContent(new Scanner(inputStream).useDelimiter("</html>").next(), "text/html");
		} catch (MessagingException ex) {
			logger.error("[EXCEPTION]", ex);
		}
	}

	public void setSubject(String subject) {
		try {
			message.setSubject(subject);
		} catch (MessagingException ex) {
			logger.error("[EXCEPTION]", ex);
		}
	}

	public void from(String from) {
		try {
			message.setFrom(new InternetAddress(from));
		} catch (AddressException ex) {
			logger.error("[EXCEPTION]", ex);
		} catch (MessagingException ex) {
			logger.error("[EXCEPTION]", ex);
		}
	}

	public void to(String to) {
		try {
			// Each call adds one more TO address, while cc replaces the CC list.
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
		} catch (AddressException ex) {
			logger.error("[EXCEPTION]", ex);
		} catch (MessagingException ex) {
			logger.error("[EXCEPTION]", ex);
		}
	}

	public void to(String to, String separator) {
		try {
			String[] toArray = to.split(separator);
			Address[] internet = new InternetAddress[toArray.length];
			for (int x = 0; x < toArray.length; x++) {
				internet[x] = new InternetAddress(toArray[x]);
			}
			message.addRecipients(Message.RecipientType.TO, internet);
		} catch (AddressException ex) {
			logger.error("[EXCEPTION]", ex);
		} catch (MessagingException ex) {
			logger.error("[EXCEPTION]", ex);
		}

	}

	public void cc(String cc) {
		try {
			// setRecipient replaces any CC addresses set earlier.
			message.setRecipient(Message.RecipientType.CC, new InternetAddress(cc));
		} catch (AddressException ex) {
			logger.error("[EXCEPTION]", ex);
		} catch (MessagingException ex) {
			logger.error("[EXCEPTION]", ex);
		}
	}

	public void cc(String cc, String separator) {
		try {
			String[] ccArray = cc.split(separator);
			Address[] internet = new InternetAddress[ccArray.length];
			for (int x = 0; x < ccArray.length; x++) {
				internet[x] = new InternetAddress(ccArray[x]);
			}
			// Replaces the whole CC list, unlike the TO variant which appends.
			message.setRecipients(Message.RecipientType.CC, internet);
		} catch (AddressException ex) {
			logger.error("[EXCEPTION]", ex);
		} catch (MessagingException ex) {
			logger.error("[EXCEPTION]", ex);
		}
	}

	public String getContent() {
		String msg = null;
		try {
			// The cast assumes text content set through setContent or setHTMLContent; null is
			// returned only when reading the content fails.
			msg = (String) message.getContent();
		} catch (IOException ex) {
			logger.error("[EXCEPTION]", ex);
		} catch (MessagingException ex) {
			logger.error("[EXCEPTION]", ex);
		}
		return msg;
	}

}
