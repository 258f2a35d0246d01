package org.landanor.framework.mail;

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

/**
 * 邮件发送工具类
 * <p>支持异步和同步发送邮件
 * <p>支持创建新的实例对象
 *
 */
public class SMTPMail implements Closeable {
    /**
     * Default pool size for the no-argument constructor. Each instance owns its pool, and the
     * pool's threads are not daemon threads, so close() is needed for the JVM to exit.
     */
    private int executorCount = 20;
    private String host;
    private String username;
    private String password;
    private ExecutorService executor;

    public SMTPMail() {
        executor = Executors.newFixedThreadPool(executorCount);
    }

    public SMTPMail(int executorCount, String host, String username, String password) {
        this.executorCount = executorCount;
        this.host = host;
        this.username = username;
        this.password = password;
        executor = Executors.newFixedThreadPool(executorCount);
    }

    /**
     * 设置异步发送的线程池个数
     *
     * @param executorCount 个数
     */
    public void setExecutor(int executorCount) {
        // This only stores the count. The pool built in the constructor keeps its original size.
        this.executorCount = executorCount;
    }

    /**
     * 设置host
     *
     * @param host 邮件服务器host例如smpt.qq.com
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * 设置username
     *
     * @param username 邮箱用户名例如xxxxxx@qq.com
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * 设置password
     *
     * @param password 邮箱密码或授权码
     */
    public void setPassword(String password) {
        this.password = password;
    }



    /**
     * 创建一个邮件任务
     *
     * @param subject 邮件标题
     * @param content 邮件内容
     * @return {@link Task}邮件发送任务
     */
    public Task create(String subject, String content) {
        return new Task(subject, content);
    }

    /**
     * 释放线程池
     */
    @Override
    public void close() throws IOException {
        executor.shutdown();
    }

    /**
     * 邮件发送任务
     */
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

        /**
         * 设置邮件发送成功的回调
         *
         * @param success 邮件发送成功执行
         * @return {@link Task}自身
         */
        public Task success(Success success) {
            this.success = success;
            return this;
        }

        /**
         * 设置邮件发送失败的回调
         *
         * @param fail 邮件发送失败执行
         * @return {@link Task}自身
         */
        public Task fail(Fail fail) {
            this.fail = fail;
            return this;
        }

        /**
         * 同步发送邮件
         *
         * @param target 目标邮箱 {@link String}数组
         * @throws MessagingException 消息发送异常
         */
        public void syncSend(String... target) throws MessagingException {
            // Addresses are parsed before the message is built. A malformed address throws
            // RuntimeException before anything is sent.
            this.target = target;
            InternetAddress[] targetAddress = createReceiver(target);
            Transport.send(createMessage(), targetAddress);
        }

        /**
         * 异步发送邮件
         *
         * @param target 目标邮箱 {@link String}数组
         */
        public void asyncSend(String... target) {
            this.target = target;
            // This returns at once. The task reads the given target, not the field, so a later send
            // on this Task does not change its receivers. A MessagingException, or a
            // RuntimeException from address parsing, reaches the fail callback.
            executor.submit(() -> {
                InternetAddress[] targetAddress;
                try {
                    targetAddress = createReceiver(target);
                } catch (RuntimeException e) {
                    if (fail != null) {
                        fail.onFail(this, e, target);
                    }
                    return;
                }
                String[] receiver = Stream.of(targetAddress).map(InternetAddress::getAddress).toArray(String[]::new);
                try {
                    Transport.send(createMessage(), targetAddress);
                    if (success != null) {
                        // Callbacks run in this sending task, so close() right after asyncSend
                        // does not drop them.
                        success.onSuccess(this, receiver);
                    }
                } catch (MessagingException e) {
                    if (fail != null) {
                        fail.onFail(this, e, receiver);
                    }
                }
            });
        }

        private Message createMessage() throws MessagingException {
            // A new Session is built for every message. Host, username and password are read at
            // build time, so setter changes apply to later sends.
            Properties props = new Properties();
            props.setProperty("mail.smtp.auth", "true");
            // Switch to TLS before AUTH wherever the server offers STARTTLS.
            props.setProperty("mail.smtp.starttls.enable", "true");
            props.setProperty("mail.host", host);
            props.setProperty("mail.transport.protocol", "smtp");
            Session session = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            });

            Message msg = new MimeMessage(session);
            msg.setContent(content, "text/plain; charset=UTF-8");
            msg.setSubject(subject);
            // The username also serves as the sender address, so it must be a full mailbox
            // address.
            msg.setFrom(new InternetAddress(username));
            return msg;
        }

        /**
         * One address that fails to parse aborts the whole list with a RuntimeException wrapping
         * the AddressException.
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
     * 邮件发送成功后执行
     */
    public interface Success {
        void onSuccess(Task task, String... receiver);
    }

    /**
     * 邮件发送失败后执行
     */
    public interface Fail {
        void onFail(Task task, Exception e, String... receiver);
    }
}
