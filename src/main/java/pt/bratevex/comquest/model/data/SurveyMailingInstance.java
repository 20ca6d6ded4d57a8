/*
 * Maps one row of comquest.survey_mailing_instance: the mail sent for a mailing to one survey
 * instance, with its recipients, body, send date, numeric state and feedback text. Both links are
 * lazy many-to-one associations. FK() returns the root Relations, from which surveyInstance() and
 * surveyMailing() build nested property paths for queries.
 */
package pt.bratevex.comquest.model.data;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** The mail of a mailing to one survey instance. */
@Entity
@Table(schema = "comquest", name = "survey_mailing_instance")
public class SurveyMailingInstance extends AbstractEntity {

	private SurveyMailing surveyMailing;
	private SurveyInstance surveyInstance;
	/**
	 * Starts at 0 so that a new row meets the NOT NULL rule on the state column even if setState
	 * is never called; setting null would break that rule on insert.
	 */
	private Long state = 0L;
	private String feedback;
	private String mailTo;
	private String mailBody;
	private Date mailDate;

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "survey_mailing_id")
	public SurveyMailing getSurveyMailing() {
		return surveyMailing;
	}

	public void setSurveyMailing(SurveyMailing surveyMailing) {
		this.surveyMailing = surveyMailing;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "survey_instance_id")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public SurveyInstance getSurveyInstance() {
		return surveyInstance;
	}

	public void setSurveyInstance(SurveyInstance surveyInstance) {
		this.surveyInstance = surveyInstance;
	}

	@Column(nullable = false)
	public Long getState() {
		return state;
	}

	public void setState(Long state) {
		this.state = state;
	}

	@Column(length = 4000)
	public String getFeedback() {
		return feedback;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	@Column(name = "mail_to", length = 4000)
	public String getMailTo() {
		return mailTo;
	}

	public void setMailTo(String mailTo) {
		this.mailTo = mailTo;
	}

	/**
	 * The column type comes from the inherited TEXT constant rather than a length, unlike the
	 * 4000-character recipient and feedback columns.
	 */
	@Column(name = "mail_body", columnDefinition = TEXT)
	public String getMailBody() {
		return mailBody;
	}

	public void setMailBody(String mailBody) {
		this.mailBody = mailBody;
	}

	@Column(name = "mail_date")
	public Date getMailDate() {
		return mailDate;
	}

	public void setMailDate(Date mailDate) {
		this.mailDate = mailDate;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public SurveyInstance.Relations surveyInstance() {
			return new SurveyInstance.Relations(buildPath("surveyInstance"));
		}

		public SurveyMailing.Relations surveyMailing() {
			return new SurveyMailing.Relations(buildPath("surveyMailing"));
		}
	}
}
