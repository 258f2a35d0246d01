/*
 * Sends plain-text UTF-8 mail over authenticated SMTP, either blocking on the caller's thread or
 * on a fixed thread pool. An SMTPMail holds the server, the account and the pool; create returns
 * an inner Task bound to it that carries subject, content and optional success and fail callbacks.
 * Each send reads the outer host, username and password at that moment and builds a fresh session
 * and message, so setter changes apply to later sends. close shuts the pool down, after which
 * submitting an asyncSend is rejected by the executor. Debug logging starts switched on.
 */
package org.landanor.mail;

import java.io.Closeable;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.landanor.annotation.DebugLog;
import org.landanor.core.Logger;

public class SMTPMail implements Closeable {
    private int executorCount = 20;
    private String host;
    private String username;
    private String password;
    private ExecutorService executor;
    private Logger log = new Logger();

    /**
     * Shared instance held by the enum below, built with the no-arg constructor, so host, username
     * and password stay null until the setters are called on it.
     */
    public static SMTPMail defaultInstance() {
        return SMTPMail.Instance.INSTANCE.mail;
    }

    public SMTPMail() {
        executor = Executors.newFixedThreadPool(executorCount);
        log.setDebugMode(true);
    }

    public SMTPMail(int executorCount, String host, String username, String password) {
        this();
        this.executorCount = executorCount;
        this.host = host;
        this.username = username;
        this.password = password;
        // replace the default-sized pool created by this() with one of the requested size
        if (executorCount > 0) {
            // Guarded because newFixedThreadPool rejects a count of zero or less; in that case the
            // 20-thread pool from this() is kept while the field holds the given value.
            executor.shutdown();
            executor = Executors.newFixedThreadPool(executorCount);
        }
    }

    /**
     * Stores the count only; the pool already built by a constructor is not replaced.
     */
    public void setExecutor(int executorCount) {
        this.executorCount = executorCount;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Turns logging on or off for every Task of this instance, since they all share this Logger.
     */
    public void setDebug(boolean debug) {
        log.setDebugMode(debug);
    }


    public Task create(String subject, String content) {
        return new Task(subject, content);
    }


    @Override
    public void close() throws IOException {
        executor.shutdown();
    }

    @DebugLog
    public class Task {
        public String content;
        public String subject;
        public String[] target;
        private Success success;
        private Fail fail;

        public Task(String subject, String content) {
            this.subject = subject;
            this.content = content;
        }

        public Task success(Success success) {
            this.success = success;
            return this;
        }

        public Task fail(Fail fail) {
            this.fail = fail;
            return this;
        }

        /**
         * Runs on the caller's thread; an invalid address surfaces as the RuntimeException from
         * createReceiver and a send error as MessagingException, with no callbacks invoked.
         */
        public void syncSend(String... target) throws MessagingException {
            this.target = target;
            InternetAddress[] targetAddress = createReceiver(target);
            log.d("同步发送邮件:");
            Transport.send(createMessage(), targetAddress);
            log.d("+邮件发送成功+");
        }

        public void asyncSend(String... target) {
            this.target = target;
            // The task reads the given target, not the field, so a later send on this Task does not
            // change its receivers. A MessagingException, or a RuntimeException from address
            // parsing, is routed to the fail callback.
            executor.submit(() -> {
                InternetAddress[] targetAddress;
                try {
                    targetAddress = createReceiver(target);
                } catch (RuntimeException e) {
                    log.d("-邮件发送失败-");
                    if (fail != null) {
                        fail.onFail(this, e, target);
                    }
                    return;
                }
                String[] receiver = Stream.of(targetAddress).map(InternetAddress::getAddress).toArray(String[]::new);
                try {
                    log.d("异步发送邮件:");
                    log.d(this);
                    Transport.send(createMessage(), targetAddress);
                    log.d("+邮件发送成功+");
                    if (success != null) {
                        // The callback runs in this sending task, so close() right after
                        // asyncSend does not drop it.
                        success.onSuccess(this, receiver);
                    }
                } catch (MessagingException e) {
                    log.d("-邮件发送失败-");
                    if (fail != null) {
                        fail.onFail(this, e, receiver);
                    }
                }
            });
        }

        /**
         * A new Session per message; the Authenticator reads username and password when the server
         * asks for them, not when the session is built.
         */
        private Message createMessage() throws MessagingException {
            Properties props = new Properties();
            props.setProperty("mail.smtp.auth", "true");
            // Switch to TLS before AUTH wherever the server offers STARTTLS.
            props.setProperty("mail.smtp.starttls.enable", "true");
            // Properties rejects a null value, so host must be set before any send.
            props.setProperty("mail.host", host);
            props.setProperty("mail.transport.protocol", "smtp");
            Session session = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            });

            Message msg = new MimeMessage(session);
            log.d("连接成功,创建邮件");
            msg.setContent(content, "text/plain; charset=UTF-8");
            msg.setSubject(subject);
            // The sender address is the login name, so username must parse as a mail address.
            msg.setFrom(new InternetAddress(username));
            log.d("邮件创建成功");
            return msg;
        }

        /**
         * Parses each entry in order; the first one that fails to parse aborts the whole call,
         * wrapping its AddressException.
         */
        private InternetAddress[] createReceiver(String... target) {
            return Stream.of(target).map(element -> {
                try {
                    return new InternetAddress(element);
                } catch (AddressException e) {
                    throw new RuntimeException(e);
                }
            }).filter(element -> element != null).toArray(InternetAddress[]::new);
        }
    }

    /**
     * Called on a pool thread after an asynchronous send succeeds.
     */
    public interface Success {
        void onSuccess(Task task, String... receiver);
    }

    /**
     * Called on a pool thread; the receivers are the raw strings when parsing failed, else the
     * parsed addresses.
     */
    public interface Fail {
        void onFail(Task task, Exception e, String... receiver);
    }

    /**
     * The JVM creates INSTANCE, and so its pool, once, on the first use of this enum.
     */
    public enum Instance {
        INSTANCE(new SMTPMail());

        final SMTPMail mail;

        Instance(SMTPMail mail) {
            this.mail = mail;
        }
    }
}
