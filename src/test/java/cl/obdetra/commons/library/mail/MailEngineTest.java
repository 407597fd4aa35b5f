/*
 * Tests MailEngine.getGenericMail against a fresh GreenMail SMTP and POP3 server that @Before
 * starts with one account and @After stops, so mail from one test never reaches another. Each test
 * sends mail over SMTP with GreenMailUtil and reads it back over POP3 through the engine. The
 * tests check the order of a page, getTotal, header and body decoding, and text taken from a
 * multipart mail. They also check that a failed login returns null.
 */
package cl.obdetra.commons.library.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MailEngineTest {

	private GreenMail greenMail;
	private int pop3Port;

	@Before
	public void startServer() {
		greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		greenMail.start();
		greenMail.setUser("ann@localhost", "ann", "secret");
		pop3Port = greenMail.getPop3().getPort();
	}

	@After
	public void stopServer() {
		greenMail.stop();
	}

	@Test
	public void readsAPageNewestFirst() throws Exception {
		ServerSetup smtp = greenMail.getSmtp().getServerSetup();
		for (String n : new String[] { "one", "two", "three" }) {
			GreenMailUtil.sendTextEmail("ann@localhost", "\"Lee, Bob\" <bob@localhost>", n, "say \"" + n + "\"", smtp);
		}

		MailEngine engine = new MailEngine();
		// Page 0 of size 2 over three mails returns the newest two, message numbers 3 and 2.
		List<Map<String, Object>> page = engine.getGenericMail("ann", "secret", "localhost", pop3Port, 1, 0, 2);
		assertEquals(2, page.size());
		// After the first page, getTotal counts all three mails, not just the two returned.
		assertEquals(3, engine.getTotal());
		assertEquals("three", page.get(0).get("subject"));
		assertEquals("two", page.get(1).get("subject"));
		assertEquals(3, page.get(0).get("messageNumber"));
		// The display name was sent quoted because it holds a comma, and it comes back without the
		// quotes.
		assertEquals("Lee, Bob <bob@localhost>", page.get(0).get("from"));
		// The double quotes in the body come back as single quotes, and trim drops the trailing
		// line break.
		assertEquals("say 'three'", ((String) page.get(0).get("body")).trim());
		// The date follows the dd/MM/yyyy HH:mm:ss pattern of DateUtils.
		assertTrue(((String) page.get(0).get("messageDate")).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));

		// Page 1 of size 2 holds only the oldest mail.
		List<Map<String, Object>> rest = engine.getGenericMail("ann", "secret", "localhost", pop3Port, 1, 1, 2);
		assertEquals(1, rest.size());
		assertEquals("one", rest.get(0).get("subject"));
		// getTotal now reads 1 although the mailbox still holds three mails, so its value depends
		// on the last page asked for.
		assertEquals(1, engine.getTotal());
		assertEquals(1, engine.getGenericMail("ann", "secret", "localhost", pop3Port, 2, 1, 1).size());
	}

	@Test
	public void readsTheTextOfAMultipartMailAndSkipsTheAttachment() {
		GreenMailUtil.sendAttachmentEmail("ann@localhost", "bob@localhost", "report", "see the file",
			"attached text".getBytes(), "text/plain", "notes.txt", "notes", greenMail.getSmtp().getServerSetup());

		assertEquals("see the file", new MailEngine().getGenericMail("ann", "secret", "localhost", pop3Port, 1, 0, 10).get(0).get("body"));
	}

	@Test
	public void aWrongPasswordGivesNullEvenAfterAGoodRead() {
		MailEngine engine = new MailEngine();
		// The successful read leaves state in the engine. The next call must still give null
		// rather than reuse that earlier result.
		engine.getGenericMail("ann", "secret", "localhost", pop3Port, 1, 0, 10);
		assertNull(engine.getGenericMail("ann", "wrong", "localhost", pop3Port, 1, 0, 10));
	}
}
