/*
 * Checks both mail paths of EmailHelper. Mail sent through SES is read back from a log in the
 * output folder of the shared services, and mail sent through SMTP goes to a GreenMail server.
 */
package com.melvivik.autobahn.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.stubs.StandInServices;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class EmailHelperTest {

    @Test
    void sesMailCarriesTheEnvironmentAndTheException() throws Exception {
        StandInServices services = StandInServices.shared(new File(".."));

        // The subject is expected to carry the environment name in front. The body is expected to
        // hold the exception's class and message joined by a colon.
        assertTrue(EmailHelper.sendEmailSES(Environment.DEV, "ops@example.com", "sdk@example.com", "Listener stopped", "It stopped.",
                new IllegalStateException("queue gone")));

        String mail = new String(Files.readAllBytes(new File(services.getOutputFolder(), "ses.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(mail.contains("Subject: DEV: Listener stopped"), mail);
        assertTrue(mail.contains("class java.lang.IllegalStateException:queue gone"), mail);
    }

    @Test
    void smtpMailReachesTheServer() throws Exception {
        // A dynamic port avoids clashes with any fixed SMTP port. The server is stopped in finally
        // even when an assertion fails.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            // sendEmail is expected to return true once the server accepts the mail, and the first
            // message received must carry the subject.
            assertTrue(EmailHelper.sendEmail("ops@example.com", "sdk@example.com", "Hello", "Text", "localhost", null, null,
                    smtp.getSmtp().getPort()));
            MimeMessage received = smtp.getReceivedMessages()[0];
            assertEquals("Hello", received.getSubject());
        } finally {
            smtp.stop();
        }
    }
}
