package org.landanor.mail;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * GreenMail on 127.0.0.1:25, the port SMTPMail always connects to, with one sender whose login is
 * its full address.
 */
public class MailServer {
    public static final String HOST = "127.0.0.1";
    public static final String SENDER = "sender@localhost";
    public static final String PASSWORD = "s3cret";

    public static GreenMailRule rule() {
        return new GreenMailRule(new ServerSetup(25, HOST, ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withUser(SENDER, SENDER, PASSWORD));
    }

    /**
     * Each receiver got exactly one mail with this subject and content, from the sender.
     */
    public static void assertReceived(GreenMailRule greenMail, String subject, String content, String... receivers)
            throws Exception {
        for (String receiver : receivers) {
            List<StoredMessage> inbox = greenMail.getManagers().getImapHostManager()
                    .getInbox(greenMail.getUserManager().getUserByEmail(receiver)).getMessages();
            assertEquals(receiver, 1, inbox.size());
            MimeMessage message = inbox.get(0).getMimeMessage();
            assertEquals(subject, message.getSubject());
            assertEquals(content, message.getContent());
            assertEquals(SENDER, ((InternetAddress) message.getFrom()[0]).getAddress());
        }
    }
}
