/*
 * Maps one row of comquest.survey_report: a report definition for a survey and a target, with a
 * template path and parameters, an output format, reportFileExp, and the title, body and field
 * used for its e-mail. Single-character columns hold its flags and whenToGenerate, and a scheduled
 * date sits beside them. This class only stores these values and does not interpret them. FK()
 * returns the root Relations, whose survey() and target() build property paths for queries.
 */
package pt.bratevex.comquest.model.data;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A report of a survey, generated on a date or when the survey closes. */
@Entity
@Table(schema = "comquest", name = "survey_report")
public class SurveyReport extends AbstractEntity {

	private Survey survey;
	private Target target;
	private String title;
	private String templatePath;
	private String templateParameters;
	/**
	 * Stored as one character, and this class sets no rule on which characters are valid; none of
	 * the Character fields has a default, so each is null until it is set.
	 */
	private Character whenToGenerate;
	private Date scheduledDate;
	private Character isNotifyUsers;
	private Character isActive;
	private Character hasBeenGenerated;
	private Character isStatic;
	private Character isGlobal;
	private Character isAttachFile;
	private String emailTitle;
	private String emailBody;
	private String emailField;
	private String outputFormat;
	private String reportFileExp;

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	/**
	 * Length 4000 applies to the generated schema column; the entity itself does not check string
	 * lengths.
	 */
	@Column(length = 4000)
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Column(name = "template_path", length = 4000)
	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	@Column(name = "template_parameters", length = 4000)
	public String getTemplateParameters() {
		return templateParameters;
	}

	public void setTemplateParameters(String templateParameters) {
		this.templateParameters = templateParameters;
	}

	@Column(name = "when_to_generate")
	public Character getWhenToGenerate() {
		return whenToGenerate;
	}

	public void setWhenToGenerate(Character whenToGenerate) {
		this.whenToGenerate = whenToGenerate;
	}

	@Column(name = "scheduled_date")
	public Date getScheduledDate() {
		return scheduledDate;
	}

	public void setScheduledDate(Date scheduledDate) {
		this.scheduledDate = scheduledDate;
	}

	@Column(name = "is_notify_users")
	public Character getIsNotifyUsers() {
		return isNotifyUsers;
	}

	public void setIsNotifyUsers(Character isNotifyUsers) {
		this.isNotifyUsers = isNotifyUsers;
	}

	@Column(name = "is_active")
	public Character getIsActive() {
		return isActive;
	}

	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}

	@Column(name = "has_been_generated")
	public Character getHasBeenGenerated() {
		return hasBeenGenerated;
	}

	public void setHasBeenGenerated(Character hasBeenGenerated) {
		this.hasBeenGenerated = hasBeenGenerated;
	}

	@Column(name = "is_static")
	public Character getIsStatic() {
		return isStatic;
	}

	public void setIsStatic(Character isStatic) {
		this.isStatic = isStatic;
	}

	@Column(name = "is_global")
	public Character getIsGlobal() {
		return isGlobal;
	}

	public void setIsGlobal(Character isGlobal) {
		this.isGlobal = isGlobal;
	}

	@Column(name = "is_attach_file")
	public Character getIsAttachFile() {
		return isAttachFile;
	}

	public void setIsAttachFile(Character isAttachFile) {
		this.isAttachFile = isAttachFile;
	}

	@Column(name = "email_title", length = 4000)
	public String getEmailTitle() {
		return emailTitle;
	}

	public void setEmailTitle(String emailTitle) {
		this.emailTitle = emailTitle;
	}

	/**
	 * Sized by the inherited TEXT constant instead of the 4000 length used for emailTitle.
	 */
	@Column(name = "email_body", columnDefinition = TEXT)
	public String getEmailBody() {
		return emailBody;
	}

	public void setEmailBody(String emailBody) {
		this.emailBody = emailBody;
	}

	/**
	 * No length is given, so JPA's default column length of 255 applies, as it does for
	 * outputFormat.
	 */
	@Column(name = "email_field")
	public String getEmailField() {
		return emailField;
	}

	public void setEmailField(String emailField) {
		this.emailField = emailField;
	}

	@Column(name = "output_format")
	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	@Column(name = "report_file_exp", length = 4000)
	public String getReportFileExp() {
		return reportFileExp;
	}

	public void setReportFileExp(String reportFileExp) {
		this.reportFileExp = reportFileExp;
	}

	/**
	 * Offers paths only to the two associations; the scalar columns have no path methods here.
	 */
	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Survey.Relations survey() {
			return new Survey.Relations(buildPath("survey"));
		}

		public Target.Relations target() {
			return new Target.Relations(buildPath("target"));
		}
	}
}
