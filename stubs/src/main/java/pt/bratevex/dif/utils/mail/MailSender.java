/* Stand-in for the DIF framework, written from the ComQuest callers: builds each mail with javax.mail and delivers it into
 * an outbox folder standing in for the mail server (setting dif.mail.outbox, default ./data/outbox), one .eml per mail. */
package pt.bratevex.dif.utils.mail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.logging.DIFLogger;

public class MailSender {

	private static final AtomicLong COUNTER = new AtomicLong();

	private final IMailConfiguration configuration;
	private final Session session = Session.getInstance(new Properties());

	public MailSender(IMailConfiguration configuration) {
		this.configuration = configuration;
	}

	public IMailConfiguration getConfiguration() {
		return configuration;
	}

	/** Builds the message and writes it to the outbox. Blank or invalid recipients throw AddressException. */
	public void send(MailAction mail) throws AddressException, MessagingException {
		// disabled sending: reported as sent, nothing written
		if (Boolean.TRUE.equals(configuration.getDisableMailSending())) {
			DIFLogger.getLogger().info("Mail sending disabled: not sent \"" + mail.getSubject() + "\" to " + mail.getAddressTo());
			return;
		}

		String to = mail.getAddressTo();
		if (Boolean.TRUE.equals(configuration.getDebugEmail()) && configuration.getDebugEmailAddress() != null
				&& !configuration.getDebugEmailAddress().isBlank())
			to = configuration.getDebugEmailAddress();
		if (to == null || to.isBlank())
			throw new AddressException("No recipient addresses", to);
		InternetAddress[] recipients = InternetAddress.parse(to, true);
		for (InternetAddress address : recipients)
			address.validate();

		String charset = configuration.getEncoding() == null ? "UTF-8" : configuration.getEncoding();
		String subtype = mail.getType() == MailType.HTML ? "html" : "plain";
		String body = mail.getBody() == null ? "" : mail.getBody();

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(configuration.getDefaultFromAddress()));
		message.setRecipients(Message.RecipientType.TO, recipients);
		message.setSubject(mail.getSubject(), charset);
		message.setSentDate(new Date());

		if (mail.getDocumentRepositoryEntries() == null || mail.getDocumentRepositoryEntries().isEmpty())
			message.setText(body, charset, subtype);
		else {
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body, charset, subtype);
			multipart.addBodyPart(text);
			for (DocumentRepositoryEntry doc : mail.getDocumentRepositoryEntries()) {
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(
						doc.getBytes() == null ? new byte[0] : doc.getBytes(), toContentType(doc.getMimeType()))));
				attachment.setFileName(doc.getFileName() != null ? doc.getFileName() : doc.getName());
				multipart.addBodyPart(attachment);
			}
			message.setContent(multipart);
		}
		message.saveChanges();

		// Unlike a mail sender that hands mail to a mail server, this stub writes each mail as an
		// .eml file under the folder named by the system property dif.mail.outbox (default
		// ./data/outbox). The file name joins a millisecond timestamp with a process-wide counter,
		// so two mails written in the same millisecond still get different files.
		File outbox = new File(System.getProperty("dif.mail.outbox", "./data/outbox"));
		outbox.mkdirs();
		File file = new File(outbox, new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "-"
				+ COUNTER.incrementAndGet() + ".eml");
		try (OutputStream out = new FileOutputStream(file)) {
			message.writeTo(out);
		}
		catch (IOException e) {
			throw new MessagingException("Could not write the mail to the outbox " + outbox, e);
		}
		DIFLogger.getLogger().info("Mail \"" + mail.getSubject() + "\" to " + to + " written to " + file);
	}

	/** Short forms ("pdf", "xls", "xlsx") to MIME types. */
	private static String toContentType(String mimeType) {
		if (mimeType == null)
			return "application/octet-stream";
		if (mimeType.contains("/"))
			return mimeType;
		switch (mimeType.toLowerCase()) {
			case "pdf":
				return "application/pdf";
			case "xls":
				return "application/vnd.ms-excel";
			case "xlsx":
				return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			default:
				return "application/octet-stream";
		}
	}
}
