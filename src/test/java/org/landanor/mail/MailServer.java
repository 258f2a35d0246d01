package org.landanor.mail;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

    public interface Send {
        void run() throws Exception;
    }

    /**
     * Stops GreenMail, answers the send on port 25 as a server that offers STARTTLS and AUTH, and
     * returns the client's command after EHLO.
     */
    public static String commandAfterEhlo(GreenMailRule greenMail, Send send) throws Exception {
        greenMail.stop();
        try (ServerSocket server = new ServerSocket(25, 1, InetAddress.getByName(HOST))) {
            new Thread(() -> {
                try {
                    send.run();
                } catch (Exception expected) {
                    // the connection is closed after the command is read
                }
            }).start();
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), US_ASCII));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), US_ASCII);
                out.write("220 localhost\r\n");
                out.flush();
                in.readLine();
                out.write("250-localhost\r\n250-STARTTLS\r\n250 AUTH PLAIN LOGIN\r\n");
                out.flush();
                return in.readLine();
            }
        }
    }
}
