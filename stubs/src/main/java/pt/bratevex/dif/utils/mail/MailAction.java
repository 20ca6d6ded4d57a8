/* Stand-in for the DIF framework, written from the ComQuest callers: a mail queued in a mail pool and sent by its MailSender. */
package pt.bratevex.dif.utils.mail;

import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import pt.bratevex.dif.pools.AbstractAction;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;

public class MailAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private MailType type = MailType.TEXT;
	private String subject;
	private String body;
	/** Comma-separated addresses. */
	private String addressTo;
	private List<DocumentRepositoryEntry> documentRepositoryEntries;
	/** Set by the pool that runs the action. */
	private transient MailSender mailSender;

	public MailAction() {
	}

	/** Sends the mail; an address that cannot be delivered throws AddressException. */
	@Override
	protected AbstractAction doExecute() throws AddressException, MessagingException {
		if (mailSender == null)
			throw new MessagingException("Mail action run outside a mail pool: no sender");
		mailSender.send(this);
		return this;
	}

	public MailType getType() {
		return type;
	}

	public void setType(MailType type) {
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getAddressTo() {
		return addressTo;
	}

	public void setAddressTo(String addressTo) {
		this.addressTo = addressTo;
	}

	public List<DocumentRepositoryEntry> getDocumentRepositoryEntries() {
		return documentRepositoryEntries;
	}

	public void setDocumentRepositoryEntries(List<DocumentRepositoryEntry> documentRepositoryEntries) {
		this.documentRepositoryEntries = documentRepositoryEntries;
	}

	public void setMailSender(MailSender mailSender) {
		this.mailSender = mailSender;
	}
}
