package org.landanor.framework.mail;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.landanor.mail.MailServer.HOST;
import static org.landanor.mail.MailServer.PASSWORD;
import static org.landanor.mail.MailServer.SENDER;
import static org.landanor.mail.MailServer.assertReceived;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import javax.mail.MessagingException;

import org.junit.Rule;
import org.junit.Test;
import org.landanor.mail.MailServer;

import com.icegreen.greenmail.junit.GreenMailRule;

public class SMTPMailTest {
    @Rule
    public final GreenMailRule greenMail = MailServer.rule();

    @Test
    public void syncSendDeliversToEachReceiver() throws Exception {
        SMTPMail mail = new SMTPMail();
        mail.setHost(HOST);
        mail.setUsername(SENDER);
        mail.setPassword(PASSWORD);
        mail.create("sync", "同步发送 ünïcode").syncSend("a@localhost", "b@localhost");
        mail.close();

        assertReceived(greenMail, "sync", "同步发送 ünïcode", "a@localhost", "b@localhost");
    }

    @Test
    public void syncSendThrowsOnBadAddressAndRefusal() throws Exception {
        SMTPMail mail = new SMTPMail(1, HOST, SENDER, PASSWORD);
        try {
            // The second receiver is malformed, so a RuntimeException is expected and nothing is
            // stored, not even for the valid first receiver.
            mail.create("bad", "content").syncSend("a@localhost", "b@@localhost");
            fail("malformed address accepted");
        } catch (RuntimeException expected) {
            assertEquals(0, greenMail.getReceivedMessages().length);
        }

        // The same client then logs in with a wrong password, which GreenMail refuses and syncSend
        // reports as a MessagingException.
        mail.setPassword("wrong");
        try {
            mail.create("refused", "content").syncSend("a@localhost");
            fail("wrong password accepted");
        } catch (MessagingException expected) {
            assertEquals(0, greenMail.getReceivedMessages().length);
        }
        mail.close();
    }

    @Test
    public void syncSendStartsTlsBeforeAuth() throws Exception {
        SMTPMail mail = new SMTPMail(1, HOST, SENDER, PASSWORD);
        // commandAfterEhlo stops GreenMail and answers as a bare server that offers STARTTLS and
        // AUTH, so the client's first command after EHLO must be STARTTLS, ahead of any login.
        assertEquals("STARTTLS",
                MailServer.commandAfterEhlo(greenMail, () -> mail.create("tls", "content").syncSend("a@localhost")));
        mail.close();
    }

    @Test
    public void asyncSendCallsSuccessWithEachSendsReceiversAfterClose() throws Exception {
        SMTPMail mail = new SMTPMail(1, HOST, SENDER, PASSWORD);
        // The semaphore starts with no permits, so the hold task's success callback blocks until
        // release and both later sends are issued while it is still running.
        Semaphore hold = new Semaphore(0);
        mail.create("hold", "content").success((task, receiver) -> hold.acquireUninterruptibly())
                .asyncSend("d@localhost");
        BlockingQueue<String[]> calls = new LinkedBlockingQueue<>();
        SMTPMail.Task task = mail.create("async", "异步发送").success((t, receiver) -> calls.add(receiver));
        task.asyncSend("a@localhost", "b@localhost");
        // One task is sent twice, and each success call must carry the receivers of its own send:
        // first a and b, then c.
        task.asyncSend("c@localhost");
        hold.release();
        // The polls come after close, so queued sends and their callbacks must still finish
        // instead of being dropped.
        mail.close();

        assertArrayEquals(new String[] {"a@localhost", "b@localhost"}, calls.poll(10, SECONDS));
        assertArrayEquals(new String[] {"c@localhost"}, calls.poll(10, SECONDS));
        assertReceived(greenMail, "async", "异步发送", "a@localhost", "b@localhost", "c@localhost");
    }

    @Test
    public void asyncSendCallsFailOnRefusalAndBadAddress() throws Exception {
        SMTPMail mail = new SMTPMail(2, HOST, SENDER, "wrong");
        BlockingQueue<Object> calls = new LinkedBlockingQueue<>();
        mail.create("refused", "content").success((task, receiver) -> calls.add("success"))
                .fail((task, e, receiver) -> {
                    calls.add(e);
                    calls.add(receiver);
                }).asyncSend("a@localhost");

        // The fail callback adds the exception and then the receivers, so they come out of the
        // queue in that order.
        assertTrue(calls.poll(10, SECONDS) instanceof MessagingException);
        assertArrayEquals(new String[] {"a@localhost"}, (String[]) calls.poll(10, SECONDS));
        mail.create("bad", "content").fail((task, e, receiver) -> calls.add(e)).asyncSend("b@@localhost");
        assertTrue(calls.poll(10, SECONDS) instanceof RuntimeException);
        mail.close();
        // An empty queue shows that neither task reached success and that no fail callback ran
        // twice.
        assertTrue(calls.isEmpty());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
