package de.altenor.powerlock.mail;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * The Class MailSender.
 */
public final class MailSender extends Authenticator {
    
    /** The host. */
    private String host, username, password, fromAddress, subject, body, port;
    
    /** The sslport. */
    private String sslport;
    
    /** The content. */
    private Multipart content;
    
    /**
     * Stays null until setRecipients is called, and send() reads its length, so it must be set
     * before sending.
     */
    private String[] recipients;
    
    /** The report result. */
    private boolean debugEnabled, authEnabled, reportResult = false;
    
    /** The context. */
    private Context context;

    /** The attached photo's temporary file; send() deletes it once the message is written. */
    private File tmpJpg;

    /**
	 * Instantiates a new mail sender.
	 *
	 * @param context the context
	 */
    public MailSender(Context context) {
        // Extends Authenticator so the session can ask this object for the username and password.
        this.context = context;

        // Empty strings mean "not set": send() refuses to send and reports code 6 if any required
        // one stays empty.
        host = "";
        port = "";
        sslport = "";
        username = "";
        password = "";
        fromAddress = "";
        subject = "";
        body = "";
        
        debugEnabled = false;
        authEnabled = true;

        // One multipart per instance. attachPhoto adds to it, and each call to send() appends
        // another text part.
        content = new MimeMultipart();

        // The cast assumes the default command map is a MailcapCommandMap. The handlers are added
        // to the process-wide default, not just this sender.
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);
    }

    /* (non-Javadoc)
	 * @see javax.mail.Authenticator#getPasswordAuthentication()
	 */
    @Override
    public final PasswordAuthentication getPasswordAuthentication() {
        // Called by the session when mail.smtp.auth is on.
        return new PasswordAuthentication(username, password);
    }

    /**
	 * Send.
	 *
	 * @return true, if the message was complete and a send was attempted
	 * @throws MessagingException the messaging exception
	 */
    public final boolean send() throws MessagingException {
        Properties props = new Properties();

        if (debugEnabled)
            props.put("mail.debug", "true");

        if (authEnabled)
            props.put("mail.smtp.auth", "true");

        // smtp.live.com gets STARTTLS on the plain port. Every other host gets implicit SSL
        // through SSLSocketFactory on sslport, with no fallback to a plain socket, and the
        // server's certificate must name the host.
        if (host.equals("smtp.live.com")) {
            props.put("mail.smtp.starttls.enable", "true");
            props.setProperty("mail.transport.protocol", "smtp");
            props.setProperty("mail.host", host);
        } else {
        	props.put("mail.smtp.host", host);
            props.put("mail.smtp.socketFactory.port", sslport);
            props.put("mail.smtp.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");	
            props.put("mail.smtp.ssl.checkserveridentity", "true");
        }

        props.put("mail.smtp.port", port);
        
        
        // Connect and read timeouts are 5000 ms each, so an unresponsive server fails after about
        // 5 s and is usually reported as code 3.
        props.setProperty("mail.smtp.connectiontimeout", "5000");
        props.setProperty("mail.smtp.timeout", "5000");

        boolean sendAttempted = false;

        // Nothing is sent and false is returned unless all credentials, sender, subject and body
        // are non-empty and there is at least one recipient.
        if (!username.equals("") && !password.equals("")
                && recipients.length > 0 && !fromAddress.equals("")
                && !subject.equals("") && !body.equals("")) {

            Session session = Session.getInstance(props, this);
            MimeMessage msg = new MimeMessage(session);

            // A malformed address throws AddressException out of send() before any result is
            // broadcast.
            msg.setFrom(new InternetAddress(fromAddress));

            InternetAddress[] addressTo = new InternetAddress[recipients.length];
            for (int i = 0; i < recipients.length; i++) {
                addressTo[i] = new InternetAddress(recipients[i]);
            }
            msg.setRecipients(Message.RecipientType.TO, addressTo);

            msg.setSubject(subject);
            msg.setSentDate(new Date());
            BodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setText(body);
            content.addBodyPart(messageBodyPart);
            msg.setContent(content);

            Intent mailResult = new Intent();
            mailResult.setAction("de.altenor.powerlock.mail_result");

            // Send failures are caught here, so send() still returns true when delivery failed;
            // only the broadcast carries the outcome.
            try {
                Transport.send(msg);

                if (reportResult) {
                    // Result codes 0–6 must match the switch in MailResultReceiver.
                    mailResult.putExtra("mailResult", 5);
                    context.sendBroadcast(mailResult);
                }

            } catch (Exception e) {
                if (reportResult) {
                    // The error is classified by searching the stack trace text, so a wrapped
                    // cause also matches. Authentication is checked first and anything unmatched
                    // is code 0.
                    StringWriter s = new StringWriter();
                    e.printStackTrace(new PrintWriter(s));
                    String stackTrace = s.toString();

                    if (stackTrace.contains("AuthenticationFailedException")) {
                        mailResult.putExtra("mailResult", 2);
                    } else if (stackTrace.contains("UnknownHostException")) {
                        mailResult.putExtra("mailResult", 1);
                    } else if (stackTrace.contains("ConnectException")) {
                        mailResult.putExtra("mailResult", 4);
                    } else if (stackTrace.contains("SocketTimeoutException")) {
                        mailResult.putExtra("mailResult", 3);
                    } else {
                        mailResult.putExtra("mailResult", 0);
                    }
                    context.sendBroadcast(mailResult);
                }
            }
            sendAttempted = true;
        } else {
            if (reportResult) {
                Intent mailResult = new Intent();
                mailResult.setAction("de.altenor.powerlock.mail_result");
                mailResult.putExtra("mailResult", 6);
                context.sendBroadcast(mailResult);
            }

            sendAttempted = false;
        }
        if (tmpJpg != null)
            tmpJpg.delete();
        return sendAttempted;
    }

    /**
	 * Sets the from address.
	 *
	 * @param fromAddress the new from address
	 */
    public final void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    /**
	 * Sets the subject.
	 *
	 * @param subject the new subject
	 */
    public final void setSubject(String subject) {
        this.subject = subject;
    }

    /**
	 * Sets the body.
	 *
	 * @param body the new body
	 */
    public final void setBody(String body) {
        this.body = body;
    }

    /**
	 * Attach photo.
	 *
	 * @param photo the photo
	 * @throws IOException if the temporary file cannot be written
	 * @throws MessagingException the messaging exception
	 */
    public final void attachPhoto(byte[] photo) throws IOException, MessagingException {
        // FileDataSource reads the file only when the message is written out, so this file must
        // still exist when send() runs.
        tmpJpg = File.createTempFile("powerlock", "", context.getCacheDir());
        FileOutputStream fos = new FileOutputStream(tmpJpg);
        
        fos.write(photo);
        fos.flush();
        fos.close();
        BodyPart messageBodyPart = new MimeBodyPart();
        FileDataSource source = new FileDataSource(tmpJpg);
        messageBodyPart.setDataHandler(new DataHandler(source));
        // The attachment is always named powerlock.jpg, whatever bytes were passed.
        messageBodyPart.setFileName("powerlock.jpg");
        content.addBodyPart(messageBodyPart);
    }

    /**
	 * Sets the recipients.
	 *
	 * @param recipients the new recipients
	 */
    public final void setRecipients(String[] recipients) {
        this.recipients = recipients;
    }

    /**
	 * Enable result report.
	 */
    public final void enableResultReport() {
        reportResult = true;
    }

	/**
	 * Sets the host.
	 *
	 * @param host the new host
	 */
	public final void setHost(String host) {
		this.host = host;
	}

	/**
	 * Sets the username.
	 *
	 * @param username the new username
	 */
	public final void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Sets the password.
	 *
	 * @param password the new password
	 */
	public final void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets the port.
	 *
	 * @param port the new port
	 */
	public final void setPort(String port) {
		this.port = port;
	}
}
