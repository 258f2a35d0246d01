/*
 * Drives the shared default SMTPMail instance from the command line. The arguments give the host,
 * username, password and receivers; one mail goes out through syncSend, then a second through
 * asyncSend, whose callback prints the result.
 */
package org.landanor.mail;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * 示例: 通过共享的默认实例同步发送一封邮件, 再异步发送一封
 * <p>参数: host username password 收件人...
 */
public class SendExample {
    public static void main(String[] args) throws Exception {
        SMTPMail mail = SMTPMail.defaultInstance();
        mail.setHost(args[0]);
        mail.setUsername(args[1]);
        mail.setPassword(args[2]);
        // Receivers are args[3] onward, so with exactly three arguments the array is empty.
        String[] receivers = Arrays.copyOfRange(args, 3, args.length);

        mail.create("sync example", "syncSend 发送的邮件").syncSend(receivers);

        // wait for the callback so that its line is printed before main returns
        CountDownLatch done = new CountDownLatch(1);
        mail.create("async example", "asyncSend 发送的邮件")
                .success((task, receiver) -> {
                    System.out.println("success: " + Arrays.toString(receiver));
                    done.countDown();
                })
                .fail((task, e, receiver) -> {
                    System.out.println("fail: " + e + " " + Arrays.toString(receiver));
                    done.countDown();
                })
                .asyncSend(receivers);
        // Either callback counts down the single latch, so main continues after success or failure
        // and only then closes the instance.
        done.await();
        mail.close();
    }
}
