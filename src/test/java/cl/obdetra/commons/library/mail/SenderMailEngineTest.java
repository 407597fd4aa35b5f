/*
 * Tests SenderMailEngine against a GreenMail SMTP server on a free port, started fresh for each
 * test and stopped after it. @Before builds one sender from ann to two addresses split on ";", so
 * each test only adds copies, subject and content before calling send. GreenMail stores one copy
 * of the mail for each recipient, so the number of received messages matches the To and CC
 * addresses together.
 */
package cl.obdetra.commons.library.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class SenderMailEngineTest {

	private GreenMail greenMail;
	private SenderMailEngine sender;

	@Before
	public void startServer() {
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		greenMail.setUser("ann@localhost", "ann", "secret");
		sender = new SenderMailEngine("ann", "secret", null, greenMail.getSmtp().getPort(), "localhost");
		sender.from("ann@localhost");
		// The second argument is the separator, and both addresses land in a single To header.
		sender.to("bob@localhost;carl@localhost", ";");
	}

	@After
	public void stopServer() {
		greenMail.stop();
	}

	@Test
	public void sendsToEveryRecipientAsPlainTextWhenNoTypeIsGiven() throws Exception {
		sender.cc("dora@localhost");
		sender.setSubject("Hello");
		// A null type still gives a text/plain message, as asserted below.
		sender.setContent("Plain body", null);
		sender.send();

		// Two To addresses plus one CC address give three stored copies.
		assertEquals(3, greenMail.getReceivedMessages().length);
		MimeMessage received = greenMail.getReceivedMessages()[0];
		assertEquals("Hello", received.getSubject());
		assertEquals("ann@localhost", received.getFrom()[0].toString());
		assertArrayEquals(new String[] { "bob@localhost, carl@localhost" }, received.getHeader("To"));
		assertEquals("dora@localhost", received.getRecipients(Message.RecipientType.CC)[0].toString());
		assertTrue(received.isMimeType("text/plain"));
		assertEquals("Plain body", GreenMailUtil.getBody(received));
	}

	@Test
	public void sendsTheHtmlBeforeTheFirstClosingTag() throws Exception {
		// The stream holds the closing tag twice. Only the text before the first one is sent, and
		// that tag is left off.
		sender.setHTMLContent(new ByteArrayInputStream("<html><b>Hi</b></html><p>after</p></html>".getBytes()));
		sender.send();

		MimeMessage received = greenMail.getReceivedMessages()[0];
		assertTrue(received.isMimeType("text/html"));
		assertEquals("<html><b>Hi</b>", GreenMailUtil.getBody(received));
	}
}
