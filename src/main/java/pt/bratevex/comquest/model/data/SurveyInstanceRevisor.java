/*
 * Maps the link between one SurveyInstance and one SurveyRevisorInstance in
 * survey_instance_revisor. Each row holds a state character, the date of that state, a validator
 * flag and comments. The survey instance link cascades in the database, so these rows are removed
 * when their instance is deleted; the revisor link has no such rule here. getDataSetInstance gives
 * a data set for querying and saving these rows, and FK() starts paths to both linked types.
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

import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;

/** The revision of one survey instance by a revisor. */
@Entity
@Table(schema = "comquest", name = "survey_instance_revisor")
public class SurveyInstanceRevisor extends AbstractEntity {

	/**
	 * The survey_instance_id column carries the database cascade, and survey_revisor_instance_id
	 * only names the column.
	 */
	private SurveyInstance surveyInstance;
	private SurveyRevisorInstance surveyRevisorInstance;
	/**
	 * Has no default and no Column annotation, so a new row stores null unless set. This class
	 * does not update stateDate when state changes; callers must set both.
	 */
	private Character state;
	private Date stateDate;
	private Character validatorValidated;
	private String comments;

	public static IDataSet<SurveyInstanceRevisor> getDataSetInstance() {
		return new HibernateDataSet<SurveyInstanceRevisor>(SurveyInstanceRevisor.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	public static Relations FK() {
		return new Relations(null);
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

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "survey_revisor_instance_id")
	public SurveyRevisorInstance getSurveyRevisorInstance() {
		return surveyRevisorInstance;
	}

	public void setSurveyRevisorInstance(SurveyRevisorInstance surveyRevisorInstance) {
		this.surveyRevisorInstance = surveyRevisorInstance;
	}

	public Character getState() {
		return state;
	}

	public void setState(Character state) {
		this.state = state;
	}

	@Column(name = "state_date")
	public Date getStateDate() {
		return stateDate;
	}

	public void setStateDate(Date stateDate) {
		this.stateDate = stateDate;
	}

	/**
	 * Stored as a nullable single character with no default.
	 */
	@Column(name = "validator_validated")
	public Character getValidatorValidated() {
		return validatorValidated;
	}

	public void setValidatorValidated(Character validatorValidated) {
		this.validatorValidated = validatorValidated;
	}

	/**
	 * The generated column is limited to 4000 characters.
	 */
	@Column(length = 4000)
	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public SurveyInstance.Relations surveyInstance() {
			return new SurveyInstance.Relations(buildPath("surveyInstance"));
		}

		public SurveyRevisorInstance.Relations surveyRevisorInstance() {
			return new SurveyRevisorInstance.Relations(buildPath("surveyRevisorInstance"));
		}
	}
}
