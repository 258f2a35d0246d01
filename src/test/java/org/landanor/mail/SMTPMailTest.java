package org.landanor.mail;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.landanor.mail.MailServer.HOST;
import static org.landanor.mail.MailServer.PASSWORD;
import static org.landanor.mail.MailServer.SENDER;
import static org.landanor.mail.MailServer.assertReceived;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;

public class SMTPMailTest {
    @Rule
    public final GreenMailRule greenMail = MailServer.rule();

    /**
     * Saved when JUnit builds the test instance, which it does for each test method, before
     * captureOutput replaces System.out.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void captureOutput() throws Exception {
        System.setOut(new PrintStream(out, true, "UTF-8"));
    }

    @After
    public void restoreOutput() {
        System.setOut(console);
    }

    @Test
    public void defaultInstanceSendsAndLogsUntilDebugIsOff() throws Exception {
        SMTPMail mail = SMTPMail.defaultInstance();
        // defaultInstance must return the same object on every call, so the settings made here are
        // shared with other callers such as SendExample.
        assertSame(mail, SMTPMail.defaultInstance());
        mail.setHost(HOST);
        mail.setUsername(SENDER);
        mail.setPassword(PASSWORD);

        mail.create("default", "默认实例").syncSend("a@localhost");
        assertReceived(greenMail, "default", "默认实例", "a@localhost");
        // Debug output is on for the default instance from the start; the replace removes \r so
        // the expected text also matches where the line separator is \r\n.
        assertEquals("同步发送邮件:\n连接成功,创建邮件\n邮件创建成功\n+邮件发送成功+\n",
                out.toString("UTF-8").replace("\r", ""));

        out.reset();
        // After setDebug(false), the same instance sends without printing anything.
        mail.setDebug(false);
        mail.create("quiet", "content").syncSend("b@localhost");
        assertReceived(greenMail, "quiet", "content", "b@localhost");
        assertEquals("", out.toString("UTF-8"));
    }

    @Test
    public void syncSendStartsTlsBeforeAuth() throws Exception {
        SMTPMail mail = new SMTPMail(1, HOST, SENDER, PASSWORD);
        assertEquals("STARTTLS",
                MailServer.commandAfterEhlo(greenMail, () -> mail.create("tls", "content").syncSend("a@localhost")));
        mail.close();
    }

    @Test
    public void asyncSendLogsTheTaskAndCallsBackAfterClose() throws Exception {
        SMTPMail mail = new SMTPMail(2, HOST, SENDER, PASSWORD);
        BlockingQueue<Object> calls = new LinkedBlockingQueue<>();
        SMTPMail.Task task = mail.create("async", "异步发送").success((t, receiver) -> calls.add(receiver))
                .fail((t, e, receiver) -> calls.add(e));
        task.asyncSend("b@@localhost");
        // The bad address reaches the fail callback as a RuntimeException, and the failure marker
        // appears in the log.
        assertTrue(calls.poll(10, SECONDS) instanceof RuntimeException);
        assertTrue(out.toString("UTF-8").contains("-邮件发送失败-"));

        // out is cleared here so the later checks see only the second send's output.
        out.reset();
        task.asyncSend("a@localhost", "b@localhost");
        mail.close();
        assertArrayEquals(new String[] {"a@localhost", "b@localhost"}, (String[]) calls.poll(10, SECONDS));
        assertReceived(greenMail, "async", "异步发送", "a@localhost", "b@localhost");
        String log = out.toString("UTF-8");
        // The task is expected in the log in the format Logger.d gives DebugLog types: the class
        // name, then the public fields, with the target array shown element by element.
        assertTrue(log, log.contains("Task {"));
        assertTrue(log, log.contains("subject=async"));
        assertTrue(log, log.contains("content=异步发送"));
        assertTrue(log, log.contains("target=[a@localhost, b@localhost]"));
    }

    @Test
    public void asyncSendKeepsEachSendsReceivers() throws Exception {
        SMTPMail mail = new SMTPMail(1, HOST, SENDER, PASSWORD);
        Semaphore hold = new Semaphore(0);
        // The hold callback blocks until release, so both async sends are made while the first
        // send is unfinished.
        mail.create("hold", "content").success((task, receiver) -> hold.acquireUninterruptibly())
                .asyncSend("d@localhost");
        BlockingQueue<String[]> calls = new LinkedBlockingQueue<>();
        SMTPMail.Task task = mail.create("async", "异步发送").success((t, receiver) -> calls.add(receiver));
        task.asyncSend("a@localhost", "b@localhost");
        task.asyncSend("c@localhost");
        hold.release();

        // Here the polls run before close, so the callbacks must arrive without close being
        // called.
        assertArrayEquals(new String[] {"a@localhost", "b@localhost"}, calls.poll(10, SECONDS));
        assertArrayEquals(new String[] {"c@localhost"}, calls.poll(10, SECONDS));
        mail.close();
        assertReceived(greenMail, "async", "异步发送", "a@localhost", "b@localhost", "c@localhost");
    }
}
