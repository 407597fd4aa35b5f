/*
 * Reads one page of messages from a POP3 inbox and turns each into a map of sender, subject, body
 * text, message number and sent date. Each public get method fills the prop, session and store
 * fields for its server, connects, lets getMails read INBOX through the store field, and closes
 * the store in a finally block. A connection or login error is logged and the method returns null,
 * while getMails itself returns whatever list it built before an error. The fields keep the last
 * call's state, so overlapping calls on one instance would share the same store.
 */
package cl.obdetra.commons.library.mail;

import cl.obdetra.commons.helper.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;

import jxl.common.Logger;

public class MailEngine {

	private static final Logger logger = Logger.getLogger(MailEngine.class);

	/**
	 * Reset to null at the start of each get method, so a failed connect returns null rather than
	 * an earlier call's list.
	 */
	private List<Map<String, Object>> response;
	private Properties prop;
	private Session session;
	private Store store;
	/**
	 * Set by getMails to the count of messages before the skipped pages, not to the size of the
	 * returned page; it can be negative when start times limit exceeds the inbox size.
	 */
	private int total;

	/**
	 * @return the total
	 */
	public int getTotal() {
		return total;
	}

	/**
	 * @param total the total to set
	 */
	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * A connection or protocol error is only logged, and null is returned instead.
	 */
	public List<Map<String, Object>> getGmail(String user, String pass, int page, int start, int limit) {
		response = null;
		prop = new Properties();
		// The SSL socket factory makes the connection encrypted from the start on port 995, and
		// fallback false stops a retry over a plain socket.
		prop.setProperty("mail.pop3.starttls.enable", "false");
		prop.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		prop.setProperty("mail.pop3.socketFactory.fallback", "false");
		prop.setProperty("mail.pop3.port", "995");
		prop.setProperty("mail.pop3.socketFactory.port", "995");

		session = Session.getInstance(prop);
		session.setDebug(false);
		try {
			store = session.getStore("pop3");
			// No port is passed, so JavaMail takes it from mail.pop3.port set above.
			store.connect("pop.gmail.com", user, pass);

			// getMails reads through the store field, so it has to run after connect and before
			// the finally block closes the store.
			response = getMails(start, limit);
		} catch (NoSuchProviderException e) {
			logger.error(e);
		} catch (MessagingException e) {
			logger.error(e);
		} finally {
			closeStore(store);
		}
		return response;
	}

	public List<Map<String, Object>> getHotmail(String usuario, String clave, int page, int start, int limit) {
		response = null;

		prop = new Properties();
		prop.setProperty("mail.pop3.ssl.enable", "true");
		prop.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		prop.setProperty("mail.pop3.socketFactory.fallback", "false");
		prop.setProperty("mail.pop3.port", "995");
		prop.setProperty("mail.pop3.socketFactory.port", "995");

		try {

			session = Session.getInstance(prop, null);
			session.setDebug(true);
			store = session.getStore("pop3");
			// The port is passed explicitly here, so it does not depend on the mail.pop3.port
			// property.
			store.connect("pop3.live.com", 995, usuario, clave);

			response = getMails(start, limit);
		} catch (MessagingException e) {
			logger.error(e);
		} finally {
			closeStore(store);
		}
		return response;
	}

	public List<Map<String, Object>> getYahoo(String usuario, String clave, int page, int start, int limit) {
		response = null;

		prop = new Properties();
		prop.setProperty("mail.pop3.ssl.enable", "true");
		prop.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		prop.setProperty("mail.pop3.socketFactory.fallback", "false");
		prop.setProperty("mail.pop3.port", "995");
		prop.setProperty("mail.pop3.socketFactory.port", "995");
		try {

			session = Session.getInstance(prop, null);
			session.setDebug(true);
			store = session.getStore("pop3");
			store.connect("pop.mail.yahoo.com", 995, usuario, clave);

			response = getMails(start, limit);
		} catch (MessagingException e) {
			logger.error(e);
		} finally {
			closeStore(store);
		}
		return response;

	}

	public List<Map<String, Object>> getGenericMail(String usuario, String clave, String ip, int port, int page, int start, int limit) {
		response = null;

		// JVM-wide system properties are used instead of the SSL settings of the other methods, so
		// SSL and timeouts depend on whatever other code in the process has put there.
		prop = System.getProperties();
		// The local session hides the session field, which keeps its previous value;
		// getDefaultInstance hands back the shared default session after the first call.
		Session session = Session.getDefaultInstance(prop);
		session.setDebug(false);

		try {

			store = session.getStore("pop3");
			store.connect(ip, port, usuario, clave);

			response = getMails(start, limit);
		} catch (NoSuchProviderException e) {
			logger.error(e);
		} catch (MessagingException e) {
			logger.error(e);
		} finally {
			closeStore(store);
		}
		return response;
	}

	private List<Map<String, Object>> getMails(int start, int limit) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		try {
			Folder folder = store.getFolder("INBOX");
			// Read-only access leaves the server's message flags unchanged while messages are
			// read.
			folder.open(Folder.READ_ONLY);

			Message[] mensajes = folder.getMessages();

			// messages are read newest first, skipping the already shown pages
			int totalMessage = mensajes.length - (start * limit);

			// With 100 messages, start 1 and limit 10: totalMessage is 90 and hasta is 80, so
			// indexes 89 down to 80 are read.
			int hasta = totalMessage - limit;

			// With 25 messages, start 2 and limit 10: totalMessage is 5 and hasta is -5, clamped
			// to 0, so indexes 4 down to 0 are read. With start 3, totalMessage is -5 and the loop
			// runs zero times, giving an empty list.
			if (hasta < 0) {
				hasta = 0;
			}

			setTotal(totalMessage);
			for (int i = totalMessage - 1; i >= hasta; i--) {
				map = new HashMap<String, Object>();
				// The first From address with double quotes removed, or "-" when the message has
				// no From header.
				map.put("from", mensajes[i].getFrom() != null && mensajes[i].getFrom()[0] != null ? mensajes[i].getFrom()[0].toString().replace("\"", "") : "-");
				map.put("subject", mensajes[i].getSubject());
				try {
					// Double quotes in the body become single quotes; on IOException the map is
					// still added but has no body key.
					map.put("body", parseContent(mensajes[i].getContent()).replace("\"", "'"));
				} catch (IOException e) {
					logger.error("[EXEPTION GETCONTENT]");
				}
				map.put("messageNumber", mensajes[i].getMessageNumber());
				// A missing sent date is stored as "-"; otherwise the value comes from
				// DateUtils.parseDate.
				map.put("messageDate", mensajes[i].getSentDate() == null ? "-" : DateUtils.parseDate(mensajes[i].getSentDate()));
				list.add(map);
			}
			return list;
		} catch (MessagingException e) {
			logger.error(e);
		}
		// Reached when opening the folder or reading a message fails, returning the maps collected
		// up to that point.
		return list;
	}

	/**
	 * String content is kept and multipart content goes through parseMultipart. Anything else
	 * gives an empty string, so the body is never null.
	 */
	private String parseContent(Object content) {
		String message = "";
		if (content instanceof String) {
			message = (String) content;
		} else if (content instanceof Multipart) {
			message = parseMultipart((Multipart) content);
		}

		return message;

	}

	/**
	 * Returns the last text/plain or text/html part that has no disposition, so attachments are
	 * skipped. An empty string is returned when there is none or on error.
	 */
	public String parseMultipart(Multipart mPart) {
		BodyPart bp;
		String body = "";
		MimeBodyPart mbp;
		try {
			for (int i = 0; i < mPart.getCount(); i++) {
				bp = mPart.getBodyPart(i);
				String disposition = bp.getDisposition();
				// Parts with any disposition are skipped, and nested multiparts are not descended
				// into, since their MIME type is multipart rather than text.
				if (disposition == null &&
					bp instanceof MimeBodyPart) {
					mbp = (MimeBodyPart) bp;
					if (mbp.isMimeType("text/plain")) {
						body = (String) mbp.getContent();
						mbp.setContent(body, "text/plain");
					} else if (mbp.isMimeType("text/html")) {
						body = (String) mbp.getContent();
						mbp.setContent(body, "text/html");
					}
				}
			}
		} catch (MessagingException e) {
			logger.error("[EXCEPTION PARSE MESSAGE BODY]", e);
		}
		catch (IOException e) {
			logger.error("[EXCEPTION PARSE MESSAGE BODY]", e);
		}
		return body;
	}

	/**
	 * A store that is null or not connected is left alone, and a close error is only logged so it
	 * does not replace the caller's result.
	 */
	private void closeStore(Store store) {
		try {
			if (store != null &&
				store.isConnected()) {
				store.close();
			}
		} catch (MessagingException e) {
			logger.error(e);
		}
	}
}
