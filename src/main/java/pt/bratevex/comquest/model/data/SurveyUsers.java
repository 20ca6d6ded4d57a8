/*
 * Maps one row of comquest.survey_users: a user id on a survey with three single-character view
 * flags for mailings, reports and responses. Unlike its neighbours, it defines neither FK() nor
 * Relations.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A user allowed to see a survey, with what they may see. */
@Entity
@Table(schema = "comquest", name = "survey_users")
public class SurveyUsers extends AbstractEntity {

	private Survey survey;
	private String userId;
	/**
	 * The flags have no default, so a new row stores null unless each one is set; the class does
	 * not interpret the stored characters.
	 */
	private Character canViewMailings;
	private Character canViewReports;
	private Character canViewResponses;

	@ManyToOne(fetch = FetchType.LAZY)
	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}

	@Column(name = "user_id")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Column(name = "can_view_mailings")
	public Character getCanViewMailings() {
		return canViewMailings;
	}

	public void setCanViewMailings(Character canViewMailings) {
		this.canViewMailings = canViewMailings;
	}

	@Column(name = "can_view_reports")
	public Character getCanViewReports() {
		return canViewReports;
	}

	public void setCanViewReports(Character canViewReports) {
		this.canViewReports = canViewReports;
	}

	@Column(name = "can_view_responses")
	public Character getCanViewResponses() {
		return canViewResponses;
	}

	public void setCanViewResponses(Character canViewResponses) {
		this.canViewResponses = canViewResponses;
	}
}
