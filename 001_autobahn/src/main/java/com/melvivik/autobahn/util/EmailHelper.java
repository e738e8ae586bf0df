package com.melvivik.autobahn.util;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailService;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClientBuilder;
import com.amazonaws.services.simpleemail.model.Body;
import com.amazonaws.services.simpleemail.model.Content;
import com.amazonaws.services.simpleemail.model.Destination;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.pearsonlibv2.utils.NetworkUtils;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailHelper {
    
    /**
     * HTML line break followed by CRLF, since the SES body is sent as HTML.
     */
    private static final String NEW_LINE = "<br/>\r\n";

    public static final String EMAIL_TEST_PROP = "com.melvivik.autobahn.email.test";
    
    private static final AutobahnLogger logger = AutobahnLogger.getLogger(EmailHelper.class);
    
    /**
     * Sends an email through an SMTP server.
     * @param addressTo
     * @param addressFrom
     * @param subject
     * @param messageText
     * @param smtp
     * @param user
     * @param pass
     * @param port
     * @return true if successful, otherwise false.
     */
    @Deprecated
    public static boolean sendEmail(String addressTo, String addressFrom, String subject, String messageText,
                            String smtp, final String user, final String pass, int port) {
        
        // Sets a JVM-wide system property that stays set whether or not the send succeeds.
        System.setProperty(EMAIL_TEST_PROP,"true");
        
        // A copy backed by the system properties, so the settings below stay with this call
        Properties properties = new Properties(System.getProperties());

        // Setup mail server
        properties.put("mail.smtp.host", smtp);
        properties.put("mail.smtp.port", port + "");        

        Session session;
        //Check for authentication
        if (user == null) {
            // A new session each call, so each call's host, port and user take effect.
            session = Session.getInstance(properties);
        } else {
            // Auth and STARTTLS are only turned on when a user is given.
            properties.put("mail.smtp.auth", "true");
            properties.put("mail.smtp.starttls.enable", "true");
            // Get a new Session object.
            session = Session.getInstance(properties,
                    new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(user, pass);
                        }
                    });
        }

        // Create a default MimeMessage object.
        MimeMessage message;

        // Send message
        try {
            message = new MimeMessage(session);

            // Set From: header field of the header.
            message.setFrom(new InternetAddress(addressFrom));

            // Set To: header field of the header.
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(addressTo));

            // Set Subject: header field
            message.setSubject(subject);

            // Now set the actual message
            message.setText(messageText);

            // Send message
            Transport.send(message);
            logger.debug("Sent email to: "+addressTo+" Subject: "+subject);
            return true;
        } catch (Exception e) {
            // Failures are logged and reported as false; this method does not throw.
            logger.error("Could not send email notification!", e);
        }

        return false;
    }
    
    
    /**
     * Sends an email through AWS SES.
     * @param addressTo
     * @param addressFrom
     * @param subject
     * @param exception
     * @return true if successful, otherwise false.
     */
    public static boolean sendEmailSES(String addressTo, String addressFrom, String subject, String messageBody, Throwable exception){
        // With no environment, the subject gets no prefix and the footer has no "Sent from" line.
        return sendEmailSES(null, addressTo, addressFrom, subject, messageBody, exception);
    }

    public static boolean sendEmailSES(Environment env, String addressTo, String addressFrom, String subject, String messageBody, Throwable exception) {
        System.setProperty(EMAIL_TEST_PROP,"true");

        if(env != null && subject != null) {
            // For example, an environment printing as "prod" turns "Alert" into "PROD: Alert". A
            // null subject is left null.
            subject = env.toString().toUpperCase()+": "+subject;
        }

        try {
            // A new client is built on every call, always for us-east-1.
            AmazonSimpleEmailService client = AmazonSimpleEmailServiceClientBuilder.standard().withRegion(Regions.US_EAST_1).build();

            // Reassigned before the send, so a send failure logs the generated body. A failure
            // building the client logs the caller's original body.
            messageBody = generateMessage(env, messageBody, exception);

            SendEmailRequest request = new SendEmailRequest()
                    .withDestination(
                            new Destination().withToAddresses(addressTo))
                    .withMessage(new com.amazonaws.services.simpleemail.model.Message()
                            .withBody(new Body()
                                    .withHtml(new Content()
                                            .withCharset("UTF-8").withData(messageBody)))
                            .withSubject(new Content()
                                    .withCharset("UTF-8").withData(subject)))
                    .withSource(addressFrom);

            client.sendEmail(request);

            return true;
        } catch (Throwable ex) {
            // Throwable is caught, so even Errors result in false rather than propagating.
            logger.error("The email with the following description : " + messageBody + " was not sent to " + addressTo, ex);
        }

        return false;
    }

    private static String generateMessage(Environment env, String messageBody, Throwable exception) {
        // A null messageBody throws here. Through sendEmailSES this is caught and returns false.
        StringBuilder message = new StringBuilder(messageBody);

        if(exception != null) {
            message.append(NEW_LINE);
            message.append(NEW_LINE);
            // Class.toString prints the form "class pkg.Name".
            message.append(exception.getClass());
            message.append(":");
            message.append(exception.getLocalizedMessage());
            message.append(NEW_LINE);

            // Only this exception's own frames are listed; its causes are not included.
            for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
                message.append(stackTraceElement.toString());
                message.append(NEW_LINE);
            }
        }
        else {
            message.append("No exception or stack trace associated with this message.");
        }

        message.append(NEW_LINE);
        message.append(NEW_LINE);

        message.append("Email sent from host: ");
        message.append(NetworkUtils.getHostName());
        message.append(" : ");
        message.append(NetworkUtils.getLocalHostLANAddress());
        message.append(NEW_LINE);

        if(env != null) {
            message.append("Sent from: ");
            message.append(env.toString().toUpperCase());
        }

        return message.toString();
    }
}
