package cl.obdetra.commons.helper;

import javax.mail.Part;

/**
 * Both values are static, so every caller in the process shares them and each setter overwrites
 * what another caller stored.
 */
public class MailUtils {

	private static String content;
	private static String[] adjunto;

	/**
	 * @return the content
	 */
	public static String getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public static void setContent(String content) {
		MailUtils.content = content;
	}

	/**
	 * @return the adjunto
	 */
	public static String[] getAdjunto() {
		return adjunto;
	}

	/**
	 * @param adjunto
	 *            the adjunto to set
	 */
	public static void setAdjunto(String[] adjunto) {
		MailUtils.adjunto = adjunto;
	}

	/**
	 * Does nothing.
	 * 
	 * @param part
	 */
	public static void validateBody(Part part) {

	}

}
