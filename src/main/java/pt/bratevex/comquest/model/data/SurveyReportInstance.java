/*
 * Maps one row of comquest.survey_report_instance: one generated output of a survey report for a
 * profile instance. It holds a title, a numeric state, creation and mail dates, the id of the
 * stored document, its output format and feedback, and the recipients and body of the notification
 * mail. FK() yields the root Relations, which reaches only surveyReport and has no path method for
 * profileInstance.
 */
package pt.bratevex.comquest.model.data;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A report generated for one respondent. */
@Entity
@Table(schema = "comquest", name = "survey_report_instance")
public class SurveyReportInstance extends AbstractEntity {

	private SurveyReport surveyReport;
	private ProfileInstance profileInstance;
	private String title;
	/**
	 * Unlike SurveyMailingInstance, state has no default and no NOT NULL rule, so it stays null
	 * until it is set.
	 */
	private Long state;
	private Date creationDate;
	private Date mailDate;
	private Long documentId;
	private String outputFormat;
	private String feedback;
	private String notificationMailTo;
	private String notificationMailBody;

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "survey_report_id")
	public SurveyReport getSurveyReport() {
		return surveyReport;
	}

	public void setSurveyReport(SurveyReport surveyReport) {
		this.surveyReport = surveyReport;
	}

	/**
	 * Explicit join column profile_instance_id; being lazy, the profile instance loads on first
	 * access inside an open session.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "profile_instance_id")
	public ProfileInstance getProfileInstance() {
		return profileInstance;
	}

	public void setProfileInstance(ProfileInstance profileInstance) {
		this.profileInstance = profileInstance;
	}

	@Column(length = 4000)
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getState() {
		return state;
	}

	public void setState(Long state) {
		this.state = state;
	}

	@Column(name = "creation_date")
	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	@Column(name = "mail_date")
	public Date getMailDate() {
		return mailDate;
	}

	public void setMailDate(Date mailDate) {
		this.mailDate = mailDate;
	}

	/**
	 * Holds only the document id as a number; no association to a document entity is mapped.
	 */
	@Column(name = "document_id")
	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	@Column(name = "output_format")
	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	@Column(length = 4000)
	public String getFeedback() {
		return feedback;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	@Column(name = "notification_mail_to", length = 4000)
	public String getNotificationMailTo() {
		return notificationMailTo;
	}

	public void setNotificationMailTo(String notificationMailTo) {
		this.notificationMailTo = notificationMailTo;
	}

	/**
	 * Typed by the inherited TEXT constant rather than the 4000 length used for the recipient
	 * list.
	 */
	@Column(name = "notification_mail_body", columnDefinition = TEXT)
	public String getNotificationMailBody() {
		return notificationMailBody;
	}

	public void setNotificationMailBody(String notificationMailBody) {
		this.notificationMailBody = notificationMailBody;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public SurveyReport.Relations surveyReport() {
			return new SurveyReport.Relations(buildPath("surveyReport"));
		}
	}
}
