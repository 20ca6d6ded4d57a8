/*
 * Maps one mailing of a Survey in survey_mailing. It holds the title and body, a numeric state, an
 * optional event binding, scheduled and close dates, flags and a filter list. It also stores the
 * creator and an email field name as strings. The class only stores these values; no sending,
 * scheduling or filtering happens here. FK() starts a Relations path that leads to the survey.
 */
package pt.bratevex.comquest.model.data;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A mailing to the respondents of a survey. */
@Entity
@Table(schema = "comquest", name = "survey_mailing")
public class SurveyMailing extends AbstractEntity {

	private Survey survey;
	private String title;
	private String body;
	/**
	 * The state and is_digest columns are not nullable, so a new mailing left unset stores state 0
	 * and isDigest 'N'. isDynamic has no default and may be stored as null.
	 */
	private Long state = 0L;
	private String bindToEvent;
	private Date scheduledDate;
	private Date closeDate;
	private Character isDynamic;
	private Character isDigest = 'N';
	private String filterList;
	private String createdBy;
	private String emailField;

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

	@Column(length = 4000)
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The body uses the inherited TEXT column type, with no length cap like the 4000 on title.
	 */
	@Column(columnDefinition = TEXT)
	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Column(nullable = false)
	public Long getState() {
		return state;
	}

	public void setState(Long state) {
		this.state = state;
	}

	@Column(name = "bind_to_event")
	public String getBindToEvent() {
		return bindToEvent;
	}

	public void setBindToEvent(String bindToEvent) {
		this.bindToEvent = bindToEvent;
	}

	@Column(name = "scheduled_date")
	public Date getScheduledDate() {
		return scheduledDate;
	}

	public void setScheduledDate(Date scheduledDate) {
		this.scheduledDate = scheduledDate;
	}

	@Column(name = "close_date")
	public Date getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(Date closeDate) {
		this.closeDate = closeDate;
	}

	@Column(name = "is_dynamic")
	public Character getIsDynamic() {
		return isDynamic;
	}

	public void setIsDynamic(Character isDynamic) {
		this.isDynamic = isDynamic;
	}

	@Column(name = "is_digest", nullable = false)
	public Character getIsDigest() {
		return isDigest;
	}

	public void setIsDigest(Character isDigest) {
		this.isDigest = isDigest;
	}

	/**
	 * Kept as one string of up to 4000 characters; nothing in this class splits or checks it.
	 */
	@Column(name = "filter_list", length = 4000)
	public String getFilterList() {
		return filterList;
	}

	public void setFilterList(String filterList) {
		this.filterList = filterList;
	}

	@Column(name = "created_by")
	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Stored as a plain nullable string; this class does not check it against the survey's fields.
	 */
	@Column(name = "email_field")
	public String getEmailField() {
		return emailField;
	}

	public void setEmailField(String emailField) {
		this.emailField = emailField;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Survey.Relations survey() {
			return new Survey.Relations(buildPath("survey"));
		}
	}
}
