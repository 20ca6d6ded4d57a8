/*
 * Maps one filling of a Survey in survey_instance. It links the survey, a ProfileInstance and a
 * SurveyState, and records a business key and data plus creation, fill and end dates. It also
 * carries its own copies of the welcome and thank-you texts and of CSS and JavaScript fragments.
 * Answers point back through their surveyInstance property, and the database cascade on that key
 * removes them together with the instance. Static helpers give a HibernateDataSet, load one
 * instance by id through it, and start a Relations path with FK().
 */
package pt.bratevex.comquest.model.data;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;

/** One survey to be filled by one respondent. */
@Entity
@Table(schema = "comquest", name = "survey_instance")
public class SurveyInstance extends AbstractEntity {

	private Survey survey;
	private ProfileInstance profileInstance;
	private SurveyState surveyState;
	private String title;
	private String businessKey;
	private String businessData;
	/**
	 * Starts as null; nothing in this class sets it.
	 */
	private Character isValidResponse;
	private Date creationDate;
	private Date fillDate;
	private Date endDate;
	private String welcomeText;
	private String thankYouMessage;
	private String cssContrib;
	private String javaScriptContrib;
	private String javaScriptLibs;
	/**
	 * Starts empty and holds the inverse side, so an Answer is tied to this instance only once the
	 * Answer's surveyInstance property is set.
	 */
	private Set<Answer> answers = new HashSet<Answer>();

	public static IDataSet<SurveyInstance> getDataSetInstance() {
		return new HibernateDataSet<SurveyInstance>(SurveyInstance.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	/**
	 * Looks up the instance by the string form of the id, so 42L becomes "42". A null id throws
	 * NullPointerException at toString before any lookup, and each call builds a fresh data set.
	 */
	public static SurveyInstance getInstance(Long id) {
		return getDataSetInstance().get(id.toString());
	}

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
	@JoinColumn(name = "profile_instance_id")
	public ProfileInstance getProfileInstance() {
		return profileInstance;
	}

	public void setProfileInstance(ProfileInstance profileInstance) {
		this.profileInstance = profileInstance;
	}

	/**
	 * The column is named state_id rather than the default that the property name would give.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "state_id")
	public SurveyState getSurveyState() {
		return surveyState;
	}

	public void setSurveyState(SurveyState surveyState) {
		this.surveyState = surveyState;
	}

	@Column(length = 4000)
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Column(name = "business_key")
	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	@Column(name = "business_data", length = 4000)
	public String getBusinessData() {
		return businessData;
	}

	public void setBusinessData(String businessData) {
		this.businessData = businessData;
	}

	@Column(name = "is_valid_response")
	public Character getIsValidResponse() {
		return isValidResponse;
	}

	public void setIsValidResponse(Character isValidResponse) {
		this.isValidResponse = isValidResponse;
	}

	@Column(name = "creation_date")
	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	@Column(name = "fill_date")
	public Date getFillDate() {
		return fillDate;
	}

	public void setFillDate(Date fillDate) {
		this.fillDate = fillDate;
	}

	@Column(name = "end_date")
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * This column and the next three use the inherited TEXT column type; java_script_libs has no
	 * columnDefinition and keeps JPA's default length.
	 */
	@Column(name = "welcome_text", columnDefinition = TEXT)
	public String getWelcomeText() {
		return welcomeText;
	}

	public void setWelcomeText(String welcomeText) {
		this.welcomeText = welcomeText;
	}

	@Column(name = "thank_you_message", columnDefinition = TEXT)
	public String getThankYouMessage() {
		return thankYouMessage;
	}

	public void setThankYouMessage(String thankYouMessage) {
		this.thankYouMessage = thankYouMessage;
	}

	@Column(name = "css_contrib", columnDefinition = TEXT)
	public String getCssContrib() {
		return cssContrib;
	}

	public void setCssContrib(String cssContrib) {
		this.cssContrib = cssContrib;
	}

	@Column(name = "java_script_contrib", columnDefinition = TEXT)
	public String getJavaScriptContrib() {
		return javaScriptContrib;
	}

	public void setJavaScriptContrib(String javaScriptContrib) {
		this.javaScriptContrib = javaScriptContrib;
	}

	@Column(name = "java_script_libs")
	public String getJavaScriptLibs() {
		return javaScriptLibs;
	}

	public void setJavaScriptLibs(String javaScriptLibs) {
		this.javaScriptLibs = javaScriptLibs;
	}

	/**
	 * OnDelete places ON DELETE CASCADE on the answers' foreign key in the generated schema, so
	 * deleting the instance row deletes its answers in the database.
	 */
	@OneToMany(mappedBy = "surveyInstance")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Set<Answer> getAnswers() {
		return answers;
	}

	public void setAnswers(Set<Answer> answers) {
		this.answers = answers;
	}

	/**
	 * Not persisted. It gives the linked survey's id, or null if no survey is set, and the next
	 * getter does the same for the profile instance.
	 */
	@Transient
	public Long getSurveyId() {
		return survey == null ? null : survey.getId();
	}

	@Transient
	public Long getProfileInstanceId() {
		return profileInstance == null ? null : profileInstance.getId();
	}

	/**
	 * Paths lead to the answers, profile instance, survey and state; title is the only plain
	 * property with a String path.
	 */
	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Answer.Relations answers() {
			return new Answer.Relations(buildPath("answers"));
		}

		public ProfileInstance.Relations profileInstance() {
			return new ProfileInstance.Relations(buildPath("profileInstance"));
		}

		public Survey.Relations survey() {
			return new Survey.Relations(buildPath("survey"));
		}

		public SurveyState.Relations surveyState() {
			return new SurveyState.Relations(buildPath("surveyState"));
		}

		public String TITLE() {
			return buildPath("title");
		}
	}
}
