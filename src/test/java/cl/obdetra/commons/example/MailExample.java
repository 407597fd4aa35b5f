/*
 * Starts a GreenMail server with SMTP and POP3 on free loopback ports and registers one account.
 * It then sends two plain-text mails to that account through SenderMailEngine and reads a page of
 * up to ten back over POP3 with MailEngine. It prints each mail, the getTotal count and one tree
 * node, and the finally block stops the server even if a step throws.
 */
package cl.obdetra.commons.example;

import java.util.Map;

import cl.obdetra.commons.library.mail.MailEngine;
import cl.obdetra.commons.library.mail.SenderMailEngine;
import cl.obdetra.commons.mvc.view.extjs.TreeNode;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Sends two mails through a GreenMail server on loopback and reads them back over POP3.
 */
public class MailExample {

	public static void main(String[] args) throws Exception {
		GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		greenMail.start();
		try {
			greenMail.setUser("ann@localhost", "ann", "secret");
			for (int i = 1; i <= 2; i++) {
				// A new sender is built for each mail, pointed at the SMTP port GreenMail chose at
				// start.
				SenderMailEngine sender = new SenderMailEngine("ann", "secret", null, greenMail.getSmtp().getPort(), "localhost");
				sender.from("bob@localhost");
				sender.to("ann@localhost");
				sender.setSubject("Mail " + i);
				sender.setContent("Body of mail " + i, "text/plain");
				sender.send();
			}

			MailEngine engine = new MailEngine();
			// The first page, 0, with room for ten holds both mails.
			for (Map<String, Object> mail : engine.getGenericMail("ann", "secret", "localhost", greenMail.getPop3().getPort(), 1, 0, 10)) {
				System.out.println(mail);
			}
			System.out.println("total: " + engine.getTotal());
			System.out.println(TreeNode.getTreeNode("Inbox", "inbox", Boolean.FALSE, null));
		} finally {
			greenMail.stop();
		}
	}
}
