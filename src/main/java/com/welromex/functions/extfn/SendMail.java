/*
 * Sends an email from an XPath call. The first argument is a map of SMTP options, the second is
 * the subject, the third is the body, and an optional fourth is a sequence of attachment maps. The
 * call method checks the map against OPTION_DETAILS and builds JavaMail session properties from
 * it. It turns address strings into InternetAddress arrays through createRecipients and
 * parseInternetAddress, and turns each attachment map into a MIME part through createAttachment. A
 * string body is sent as given, while a node body is serialized as indented HTML, and everything
 * is handed to a Mailer2 instance. Failures surface as an XPathException carrying an SXJM or SXJE
 * code.
 */
package com.welromex.functions.extfn;

import com.sun.mail.util.MailSSLSocketFactory;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.OptionsParameter;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.EmptyAtomicSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Implementation of the saxon:send-mail() function, using the JavaMail API.
 */
public class SendMail extends SystemFunction {

    /**
     * Option schema, built once in the static block and read by every call. It is public and
     * non-final, so assigning it changes validation for all later calls.
     */
    public static OptionsParameter OPTION_DETAILS;

    static {
        // Required options raise an error when absent. Allowed options given a third argument get
        // that value as a default, so cc and bcc become empty sequences, html and ssl become
        // false, and port becomes 25 when not supplied. from, username, password and realname have
        // no default and may be absent.
        OptionsParameter options = new OptionsParameter();
        options.addRequiredOption("smtp-server", SequenceType.SINGLE_STRING);
        options.addRequiredOption("to", SequenceType.STRING_SEQUENCE);
        options.addAllowedOption("cc", SequenceType.STRING_SEQUENCE, EmptyAtomicSequence.getInstance());
        options.addAllowedOption("bcc", SequenceType.STRING_SEQUENCE, EmptyAtomicSequence.getInstance());
        options.addAllowedOption("from", SequenceType.SINGLE_STRING);
        options.addAllowedOption("username", SequenceType.SINGLE_STRING);
        options.addAllowedOption("password", SequenceType.SINGLE_STRING);
        options.addAllowedOption("realname", SequenceType.SINGLE_STRING);
        options.addAllowedOption("html", SequenceType.SINGLE_BOOLEAN, BooleanValue.FALSE);
        options.addAllowedOption("ssl", SequenceType.SINGLE_BOOLEAN, BooleanValue.FALSE);
        options.addAllowedOption("port", SequenceType.SINGLE_INTEGER, new Int64Value(25));
        // Missing required values are reported under SXJM0001. Casting from strings is enabled, so
        // a port given as the string "587" is accepted as an integer.
        options.setErrorCodeForAbsentValue("SXJM0001");
        options.setAllowCastFromString(true);
        OPTION_DETAILS = options;
    }

    /**
     * Get the special properties of this function. The function has none.
     */
    public int getSpecialProperties(Expression[] arguments) {
        // Zero sets no special-property bits.
        return 0;
    }

    /**
     * Looks up keyStr in the map, materializes the value and checks it against expectedType. Every
     * exception raised inside is caught, including the type-mismatch error thrown just below. With
     * a null errorMessage the method returns null; otherwise it throws a plain XPathException
     * carrying only errorMessage, so the SXJM0001 code is not kept.
     */
    private static GroundedValue checkMailProperty(
            XPathContext context, MapItem emailConfigMap, String keyStr, String errorMessage, SequenceType expectedType)
            throws XPathException {
        try {
            Sequence sequence = emailConfigMap.get(new StringValue(keyStr));
            GroundedValue groundedValue = sequence.materialize();


            if (!expectedType.matches(groundedValue, context.getConfiguration().getTypeHierarchy())) {
                throw new XPathException("saxon:send-mail error: Invalid type for email configuration option " +
                        keyStr, "SXJM0001", context);
            }

            return groundedValue;
        } catch (Exception e) {
            if (errorMessage == null) {
                return null;
            }
            throw new XPathException(errorMessage);
        }
    }

    /**
     * When "<" is present, the personal name is the text before it minus its last character, and
     * the address is the text after it minus its last character. For example, "A B <x>" gives name
     * "A B" and address "x". Without "<", the whole string is parsed as an address. Both failure
     * paths are reported as SXJM0002.
     */
    private static InternetAddress parseInternetAddress(String addrStr, XPathContext context)
            throws XPathException {
        if (addrStr.contains("<")) {
            String[] splitStr = addrStr.split("<");
            String personalName = splitStr[0].substring(0, splitStr[0].length() - 1);
            String address = splitStr[1].substring(0, splitStr[1].length() - 1);
            try {
                return new InternetAddress(address, personalName);
            } catch (UnsupportedEncodingException e) {
                throw new XPathException("saxon:send-mail error:" + e.getMessage(), "SXJM0002", context);
            }
        } else {
            try {
                return new InternetAddress(addrStr);
            } catch (AddressException e) {
                throw new XPathException("saxon:send-mail error:" + e.getMessage(), "SXJM0002", context);
            }
        }
    }

    /**
     * Converts each item, in sequence order, to an address using its string value. The first item
     * that fails aborts the whole list with SXJM0002 and wraps the inner message. An empty
     * sequence gives an empty array.
     */
    private static InternetAddress[] createRecipients(Sequence seq, XPathContext context)
            throws XPathException {
        SequenceIterator iter = seq.iterate();
        List<InternetAddress> recipient = new ArrayList<InternetAddress>();
        Item item;

        while ((item = iter.next()) != null) {
            try {
                recipient.add(parseInternetAddress(item.getStringValue(), context));
            } catch (Exception e) {
                throw new XPathException("sendMail Error:" + e.getMessage(), "SXJM0002", context);
            }
        }

        return recipient.toArray(new InternetAddress[0]);
    }

    /**
     * Builds one MIME part from an attachment map. Keys are tried in a fixed order:
     * contentFromFile, then contentFromURI, then stringContent, and contentFromString only when
     * stringContent is absent. The first key found supplies the content and returns the part. A
     * map with none of these keys, or an item that is not a map, raises SXJE0051.
     */
    private static BodyPart createAttachment(XPathContext context, Item item) throws XPathException, MessagingException {

        if (item instanceof MapItem) {
            MapItem mapItem = (MapItem) item;
            BodyPart attachment = new MimeBodyPart();
            String setFileName = null;

            // An explicit setFilename is applied before the content, so a file attachment keeps it
            // instead of taking the file's own name.
            if (mapItem.get(new StringValue("setFilename")) != null) {
                setFileName = ((Item) checkMailProperty(context, mapItem, "setFilename", null, SequenceType.SINGLE_STRING)).getStringValue();
                attachment.setFileName(setFileName);
            }


            if (mapItem.get(new StringValue("contentFromFile")) != null) {
                String optionValue = checkMailProperty(context, mapItem, "contentFromFile", null,
                        SequenceType.SINGLE_STRING).getStringValue();
                if (optionValue != null) {
                    // The path is wrapped as a JavaBeans Activation data source. When no
                    // setFilename was given, the part takes the name the source reports for the
                    // file.
                    DataSource source = new FileDataSource(optionValue);
                    attachment.setDataHandler(new DataHandler(source));
                    if (setFileName == null) {
                        attachment.setFileName(source.getName());
                    }
                    return attachment;
                }
            }

            if (mapItem.get(new StringValue("contentFromURI")) != null) {
                String optionValue = ((Item) checkMailProperty(context, mapItem, "contentFromURI", null,
                        SequenceType.SINGLE_STRING)).getStringValue();
                if (optionValue != null) {
                    URL uri;
                    try {
                        // The string must parse as a URL; a malformed one raises SXJE0051. URI
                        // content gets no file name unless setFilename supplied one.
                        uri = new URL(optionValue);
                    } catch (MalformedURLException e) {
                        throw new XPathException("Error in attachment value cotnentFromURL: " + e.getMessage(), "SXJE0051", context);
                    }
                    attachment.setDataHandler(new DataHandler(uri));
                    return attachment;
                }
            }

            if (mapItem.get(new StringValue("stringContent")) != null) {
                String optionValue = ((Item) checkMailProperty(context, mapItem, "stringContent", null,
                        SequenceType.SINGLE_STRING)).getStringValue();
                if (optionValue != null) {
                    // setText makes a plain-text part from the string.
                    attachment.setText(optionValue);
                    return attachment;
                }
            } else if (mapItem.get(new StringValue("contentFromString")) != null) {
                String optionValue = ((Item) checkMailProperty(context, mapItem, "contentFromString", null,
                        SequenceType.SINGLE_STRING)).getStringValue();
                if (optionValue != null) {
                    attachment.setText(optionValue);
                    return attachment;
                }
            }

            throw new XPathException("Invalid name/number of arguments  for attachment map", "SXJE0051", context);
        } else {
            throw new XPathException("saxon:send-mail error: Invalid attachment type ", "SXJE0051", context);
        }
    }

    /**
     * Returns the string value of the first item only. It returns null when the sequence is null,
     * is empty, or throws while yielding its head.
     */
    private String toStringOrNull(Sequence value) {
        try {
            if (value == null) {
                return null;
            } else {
                Item head = value.head();
                if (head == null) {
                    return null;
                } else {
                    return head.getStringValue();
                }
            }
        } catch (XPathException e) {
            return null;
        }
    }

    /**
     * Evaluate the function: send the mail and return true.
     *
     * @param context the dynamic evaluation context
     * @return true if the mail was sent
     */
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

        // Arguments arrive in the order config map, subject, body, then optional attachments. Only
        // the first item of the subject and of the body is used.
        String subjectArg = arguments[1].head().getStringValue();
        Item contentItem = arguments[2].head();
        MapItem emailConfigMap = (MapItem) arguments[0].head();

        // Validates the map and fills in defaults. Because to is required and cc, bcc, ssl and
        // port have defaults, the get calls below for those keys do not return null.
        Map<String, Sequence> options = OPTION_DETAILS.processSuppliedOptions(emailConfigMap, context);

        String subject = "";
        String server = toStringOrNull(options.get("smtp-server"));
        String sender = toStringOrNull(options.get("from"));
        String username = toStringOrNull(options.get("username"));
        String password = toStringOrNull(options.get("password"));
        String realName = toStringOrNull(options.get("realname"));
        GroundedValue toEmail = options.get("to").materialize();
        GroundedValue cc = options.get("cc").materialize();
        GroundedValue bcc = options.get("bcc").materialize();
        // The port arrives as an integer value and passes through its string form, so 587 becomes
        // "587" and then 587 again. A parse failure is reported as SXJM0001.
        String portNumber = toStringOrNull(options.get("port"));
        int port;
        try {
            port = portNumber == null ? 25 : Integer.parseInt(portNumber);
        } catch (NumberFormatException e) {
            throw new XPathException("saxon:send-mail: Invalid port number " + e.getMessage(), "SXJM0001", context);
        }
        String htmlValue = toStringOrNull(options.get("html"));
        // Only the exact string "true" enables HTML at this point. A node body can still switch
        // HTML on later.
        boolean htmlOption = "true".equals(htmlValue);
        boolean sslEnabled = options.get("ssl").head().effectiveBooleanValue();


        // Prepare the session properties
        Properties mailProps = new Properties();
        // Host and port always come from the options. Supplying a username also turns on SMTP
        // authentication.
        mailProps.setProperty("mail.smtp.host", server);
        mailProps.setProperty("mail.smtp.port", port + "");
        if (username != null) {
            mailProps.setProperty("mail.smtp.user", username);
            mailProps.setProperty("mail.smtp.auth", "true");
        }
        mailProps.setProperty("mail.debug", "false");

        // With ssl true, an SSL socket factory is used on the same port as SMTP, STARTTLS is
        // enabled, and fallback to a plain socket is turned off. A failure to create the factory
        // is rethrown as an XPathException.
        if (sslEnabled) {
            MailSSLSocketFactory socketFactory = null;
            try {
                socketFactory = new MailSSLSocketFactory();
            } catch (GeneralSecurityException | SecurityException e) {
                throw new XPathException(e);
            }
            mailProps.put("mail.smtp.ssl.socketFactory", socketFactory);
            mailProps.setProperty("mail.smtp.starttls.enable", "true");
            mailProps.setProperty("mail.smtp.socketFactory.port", port + "");
            mailProps.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            mailProps.setProperty("mail.smtp.socketFactory.fallback", "false");
        }

        // Any "mail.*" entries in the configuration map are passed through as session properties
        for (KeyValuePair pair : emailConfigMap.keyValuePairs()) {
            // Entries whose key starts with "mail." are copied after the built-in properties, so
            // they replace them; for example, a "mail.smtp.port" entry overrides the port option.
            // Only the first item of each value is used, and empty values are skipped.
            if (pair.key.getStringValue().startsWith("mail.")) {
                Sequence val = pair.value;
                Item first = val.head();
                if (first != null) {
                    mailProps.setProperty(pair.key.getStringValue(), first.getStringValue());
                }
            }
        }

        // The password is passed to Mailer2 separately from the session properties.
        Mailer2 mailer = new Mailer2(mailProps, password);

        //  Set the sender and recipients
        try {
            // Errors in the sender details are reported as SXJM0001, while recipient parsing
            // failures below use SXJM0002.
            mailer.setSender(sender, realName);
        } catch (Exception ex) {
            throw new XPathException("saxon:send-mail error in sender details: " + ex.getMessage(), "SXJM0001", context);
        }
        mailer.addRecipients(Message.RecipientType.TO, createRecipients(toEmail, context));
        // The to list is always added. cc and bcc default to empty sequences, so they are added
        // only when they hold at least one address.
        if (cc.getLength() > 0) {
            mailer.addRecipients(Message.RecipientType.CC, createRecipients(cc, context));
        }
        if (bcc.getLength() > 0) {
            mailer.addRecipients(Message.RecipientType.BCC, createRecipients(bcc, context));
        }

        if (subjectArg != null) {
            subject = subjectArg;
        }

        // Set any parts
        if (arguments.length == 4) {
            Sequence attachments = arguments[3];
            SequenceIterator iter = attachments.iterate();
            Item item;

            while ((item = iter.next()) != null) {
                try {
                    mailer.addBodyPart(createAttachment(context, item));
                } catch (MessagingException e) {
                    throw new XPathException("Error in send-mail attachment(s): " + e.getMessage(), "SXJM0002", context);
                }
            }
        }

        // The body stays empty unless one of the branches below fills it.
        String content = "";

        // if the content is a string, then just process it
        if (contentItem instanceof StringValue) {
            content = contentItem.getStringValue();

        } else if ((contentItem instanceof Item) || htmlOption) {
            // Any other body is cast to a node. A child element whose local name is html, in any
            // namespace, turns HTML mode on. The node is then serialized with the HTML method and
            // indentation, whatever the mode.
            AxisIterator axisIterator = ((NodeInfo) contentItem).iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
            NodeInfo element;

            while ((element = axisIterator.next()) != null) {
                if (element.getLocalPart().equals("html")) {
                    htmlOption = true;
                }
            }

            StringWriter stringWriter = new StringWriter();
            StreamResult streamResult = new StreamResult(stringWriter);
            Properties props = new Properties();
            props.setProperty("method", "html");
            props.setProperty("indent", "yes");
            try {
                QueryResult.serialize((NodeInfo) contentItem, streamResult, props);
            } catch (XPathException err) {
                // A serialization error is reported as SXJM0001 with the serializer's message
                // appended.
                throw new XPathException("Serialization failed: " + err.getMessage(), "SXJM0001", context);
            }
            content = stringWriter.toString();
        }

        // Send the message
        try {
            // Every failure while sending is reported under SXJM0002 with the same
            // authentication-failure prefix, whatever its cause.
            mailer.sendMail(subject, content, htmlOption);
        } catch (Exception err) {
            throw new XPathException("Send-mail authentication failure: " + err.getMessage(), "SXJM0002", context);
        }

        // Reached only when sendMail returned without throwing, so the function never returns
        // false.
        return BooleanValue.TRUE;
    }
}
