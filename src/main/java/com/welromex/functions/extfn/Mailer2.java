package com.welromex.functions.extfn;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.sf.saxon.trans.XPathException;

/**
 * Sends one mail message through JavaMail for saxon:send-mail(). The session properties
 * supplied by the caller give the SMTP server ("mail.smtp.host"), its port ("mail.smtp.port")
 * and the user name ("mail.smtp.user"); the password is supplied separately. The message is
 * built up from a sender, recipients and attachments, and then sent with its subject and body.
 */
public class Mailer2 {

    private final Properties properties;
    private final String password;
    private final Session session;
    private final MimeMessage message;
    private final MimeMultipart multipart = new MimeMultipart();

    /**
     * Create a mailer for one message
     *
     * @param properties the JavaMail session properties
     * @param password   the password for the SMTP server, or null if none is needed
     */
    public Mailer2(Properties properties, String password) {
        this.properties = properties;
        this.password = password;
        this.session = Session.getInstance(properties);
        this.message = new MimeMessage(session);
    }

    /**
     * Set the sender of the message
     *
     * @param address  the sender's mail address; if null, the address is taken from the session
     *                 properties
     * @param realName the sender's personal name, or null
     * @throws MessagingException           if the address is not valid
     * @throws UnsupportedEncodingException if the personal name cannot be encoded
     */
    public void setSender(String address, String realName) throws MessagingException, UnsupportedEncodingException {
        if (address == null) {
            message.setFrom();
        } else {
            message.setFrom(new InternetAddress(address, realName));
        }
    }

    /**
     * Add recipients of one kind (to, cc or bcc)
     *
     * @param type       the kind of recipient
     * @param recipients the addresses
     * @throws XPathException if the addresses cannot be added to the message
     */
    public void addRecipients(Message.RecipientType type, InternetAddress[] recipients) throws XPathException {
        try {
            message.addRecipients(type, recipients);
        } catch (MessagingException e) {
            throw new XPathException("saxon:send-mail error in recipients: " + e.getMessage(), "SXJM0002");
        }
    }

    /**
     * Add an attachment. Attachments follow the body of the message, in the order added.
     *
     * @param part the attachment
     * @throws MessagingException if the part cannot be added
     */
    public void addBodyPart(BodyPart part) throws MessagingException {
        multipart.addBodyPart(part);
    }

    /**
     * Send the message to the SMTP server and port given in the session properties. In HTML mode
     * the content is sent as HTML, otherwise as plain text.
     *
     * @param subject the subject line
     * @param content the body of the message
     * @param html    true to send the content as HTML
     * @throws MessagingException if the message cannot be built or sent
     */
    public void sendMail(String subject, String content, boolean html) throws MessagingException {
        message.setSubject(subject);
        MimeBodyPart body = new MimeBodyPart();
        if (html) {
            body.setContent(content, "text/html; charset=utf-8");
        } else {
            body.setText(content, "utf-8");
        }
        multipart.addBodyPart(body, 0);
        message.setContent(multipart);
        message.setSentDate(new Date());
        message.saveChanges();
        String port = properties.getProperty("mail.smtp.port");
        Transport transport = session.getTransport("smtp");
        try {
            transport.connect(properties.getProperty("mail.smtp.host"),
                              port == null ? -1 : Integer.parseInt(port),
                              properties.getProperty("mail.smtp.user"),
                              password);
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }
}
