/*
 * Collects valid email addresses from one or more fields and keeps a text log of each missing,
 * invalid or unconsented address. addMail checks each address against MAIL_REGEX and either stores
 * it or writes a templated log line through the report methods. All of these methods return this,
 * so calls can be chained. setSentOnlyFirstSuccessfullEmail can narrow getEmails to the first
 * stored address.
 */
package pt.bratevex.comquest.business.api.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;

/**
 * Class to hold email lists alongside a log list
 */
public class ProcessedEmails {

	/**
	 * Templates whose ${field} and ${email} placeholders are filled from the map built by
	 * getParams.
	 */
	private static final String INVALID_EMAIL 					= "Invalid email: ${email} for field ${field}";
	private static final String MAIL_REGEX 						= "^([\\w-]+(?:\\.[\\w-]+)*)@((?:[\\w-]+\\.)*\\w[\\w-]{0,66})\\.([a-zA-Z]{2,6}(?:\\.[a-zA-Z]{2})?)$";
	private static final String MISSING_EMAIL 					= "Missing email for field: ${field}";
	private static final String NO_CONSENT_GIVEN_FOR_EMAIL 		= "No consent given to use the email for field: ${field}";

	private List<String> emails = new ArrayList<String>();
	private List<String> log	= new ArrayList<String>();
	/**
	 * When true, getEmails exposes only the first stored address.
	 */
	private boolean sentOnlyFirstSuccessfullEmail = false;
	private ConsentStatus status = null;

	public ProcessedEmails addMail(String field, String email) {

		if (StringUtils.isBlank(email))
			return reportMissingEmail(field, email);

		// test if there are any internal emails (comma separated)
		if (email.contains(",")) {

			String emailsplit[] = email.split("\\s*,\\s*");
			String invalidEmail = null;

			for (String e : emailsplit) {

				if (!e.matches(MAIL_REGEX)) {

					invalidEmail = (invalidEmail == null ? "" : invalidEmail + ",") + e;

				} else {

					emails.add(e);
				}
			}

			if (invalidEmail != null) {

				return reportInvalidEmail(field, invalidEmail);
			}

			return this;

		} else {

			if (!email.matches(MAIL_REGEX)) {

				return reportInvalidEmail(field, email);
			}

			emails.add(email);
			return this;
		}
	}

	public List<String> getEmails() {

		// process maximum of one email if defined
		if (sentOnlyFirstSuccessfullEmail && (emails.size() > 0)) {
			// subList returns a view of the first entry, so the full list is kept while callers
			// see one address.
			return emails.subList(0, 1);
		}

		return emails;
	}

	public String getEmailsAsString() {

		return CollectionUtils.listToCommaSeparatedString(getEmails());
	}

	public String getErrorLogAsString(String separator) {

		return CollectionUtils.listToSeparatedString(log, separator);
	}

	public List<String> getLog() {

		return log;
	}

	private Map<String, String> getParams(String field, String email) {

		Map<String, String> map = new HashMap<String, String>();

		map.put("field", field);
		map.put("email", email);

		return map;
	}

	public ConsentStatus getStatus() {

		return status;
	}

	public void setStatus(ConsentStatus status) {

		this.status = status;
	}

	public boolean hasMailsToSend() {

		// Checks the full list, not the one-address view from getEmails.
		return !emails.isEmpty();
	}

	/**
	 * @return the sentOnlyFirstSuccessfullEmail
	 */
	public boolean isSentOnlyFirstSuccessfullEmail() {

		return sentOnlyFirstSuccessfullEmail;
	}

	/**
	 * @param sentOnlyFirstSuccessfullEmail the sentOnlyFirstSuccessfullEmail to set
	 */
	public ProcessedEmails setSentOnlyFirstSuccessfullEmail(boolean sentOnlyFirstSuccessfullEmail) {

		this.sentOnlyFirstSuccessfullEmail = sentOnlyFirstSuccessfullEmail;
		return this;
	}

	public ProcessedEmails reportErrorToLog(String errorLine) {

		log.add(errorLine);
		return this;
	}

	public ProcessedEmails reportInvalidEmail(String field, String email) {

		log.add(TemplateUtils.parseTemplateLine(INVALID_EMAIL, getParams(field, email)));
		return this;
	}

	public ProcessedEmails reportMissingEmail(String field, String email) {

		log.add(TemplateUtils.parseTemplateLine(MISSING_EMAIL, getParams(field, email)));
		return this;
	}

	public ProcessedEmails reportNoConsentForEmail(String field, String email, String privateEmailConcentID) throws RGPDException, DataSetException {

		log.add(TemplateUtils.parseTemplateLine(NO_CONSENT_GIVEN_FOR_EMAIL, getParams(field, email)));

		return this;
	}
}
