/*
 * Maps one row of comquest.survey_revisor_instance: the work of a survey revisor, linked to two
 * profile instances through separate join columns, one for the revisor side and one for the
 * validator side. It also holds a short state code, the date of that state and a validator
 * comment. getDataSetInstance builds a new HibernateDataSet on the ComQuest session factory per
 * call, and FK() begins the Relations chain that reaches the revisor and both profile instances.
 */
package pt.bratevex.comquest.model.data;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;

/** The revision work of a revisor on a group of survey instances. */
@Entity
@Table(schema = "comquest", name = "survey_revisor_instance")
public class SurveyRevisorInstance extends AbstractEntity {

	private SurveyRevisor surveyRevisor;
	private ProfileInstance profileInstanceByRevisorProfileInstanceId;
	private ProfileInstance profileInstanceByValidatorProfileInstanceId;
	/**
	 * New objects start at "P" so that the NOT NULL, two-character state column is filled on
	 * insert without a setter call; a value longer than two characters would exceed that column.
	 */
	private String state = "P";
	private Date stateDate;
	private String validatorComment;

	public static IDataSet<SurveyRevisorInstance> getDataSetInstance() {
		return new HibernateDataSet<SurveyRevisorInstance>(SurveyRevisorInstance.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "survey_revisor_id")
	public SurveyRevisor getSurveyRevisor() {
		return surveyRevisor;
	}

	public void setSurveyRevisor(SurveyRevisor surveyRevisor) {
		this.surveyRevisor = surveyRevisor;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "revisor_profile_instance_id")
	public ProfileInstance getProfileInstanceByRevisorProfileInstanceId() {
		return profileInstanceByRevisorProfileInstanceId;
	}

	public void setProfileInstanceByRevisorProfileInstanceId(ProfileInstance profileInstanceByRevisorProfileInstanceId) {
		this.profileInstanceByRevisorProfileInstanceId = profileInstanceByRevisorProfileInstanceId;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "validator_profile_instance_id")
	public ProfileInstance getProfileInstanceByValidatorProfileInstanceId() {
		return profileInstanceByValidatorProfileInstanceId;
	}

	public void setProfileInstanceByValidatorProfileInstanceId(ProfileInstance profileInstanceByValidatorProfileInstanceId) {
		this.profileInstanceByValidatorProfileInstanceId = profileInstanceByValidatorProfileInstanceId;
	}

	@Column(length = 2, nullable = false)
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * setState does not update this date, so a caller that changes state must set it as well if
	 * the two should match.
	 */
	@Column(name = "state_date")
	public Date getStateDate() {
		return stateDate;
	}

	public void setStateDate(Date stateDate) {
		this.stateDate = stateDate;
	}

	@Column(name = "validator_comment", length = 4000)
	public String getValidatorComment() {
		return validatorComment;
	}

	public void setValidatorComment(String validatorComment) {
		this.validatorComment = validatorComment;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		/**
		 * The path names repeat the long property names exactly, because a query path must match
		 * the mapped property.
		 */
		public ProfileInstance.Relations profileInstanceByRevisorProfileInstanceId() {
			return new ProfileInstance.Relations(buildPath("profileInstanceByRevisorProfileInstanceId"));
		}

		public ProfileInstance.Relations profileInstanceByValidatorProfileInstanceId() {
			return new ProfileInstance.Relations(buildPath("profileInstanceByValidatorProfileInstanceId"));
		}

		public SurveyRevisor.Relations surveyRevisor() {
			return new SurveyRevisor.Relations(buildPath("surveyRevisor"));
		}
	}
}
