/*
 * Maps a survey row that records which Form it uses and which Account and Target it belongs to. It
 * can also point to a parent Survey through parent_id and to a SurveyGroup, and it holds dates,
 * texts and single-character flags. The flag fields start with defaults, so a new survey is active
 * and not archived, mandatory or anonymous until set otherwise. Owned SurveyInstance and
 * TargetGenerator rows are inverse collections that point back through their survey property.
 * getDataSetInstance gives a HibernateDataSet for querying and saving surveys, and the nested
 * Relations, started from FK(), builds property paths for queries.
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

import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;

/** A survey: a form put to a target in a period; composite surveys group child surveys. */
@Entity
@Table(schema = "comquest", name = "survey")
public class Survey extends AbstractEntity {

	private Account account;
	private Form form;
	private Target target;
	/**
	 * A self-reference: the parent_id column points at another survey row, and null means the
	 * survey has no parent.
	 */
	private Survey survey;
	private SurveyGroup surveyGroup;
	private String title;
	private String description;
	private String businessUid;
	/**
	 * These defaults matter because is_active, is_mandatory and is_anonymous are not nullable. A
	 * survey created with new and saved as-is stores 'Y', 'N' and 'N'. The is_archived column is
	 * nullable but also starts at 'N'.
	 */
	private Character isActive = 'Y';
	private Character isArchived = 'N';
	private Character isMandatory = 'N';
	private Character isAnonymous = 'N';
	/**
	 * The remaining flags start as null and are stored as null unless a setter is called.
	 */
	private Character isRestricted;
	private Character indexForGenerators;
	private Character groupAsOne;
	private Character surveyType;
	private Date startDate;
	private Date endDate;
	private String instanceEndDateExp;
	private String instanceEndDateIncExp;
	private Long position;
	private String welcomeText;
	private String thankYouMessage;
	private Long autoRefreshTime;
	private Date autoRefreshLastRun;
	private Set<SurveyInstance> surveyInstances = new HashSet<SurveyInstance>();
	private Set<TargetGenerator> targetGenerators = new HashSet<TargetGenerator>();

	/**
	 * Builds a new data set on every call, bound to this class and to the session factory named by
	 * ComQuestFactory.SESSION_FACTORY_NAME.
	 */
	public static IDataSet<Survey> getDataSetInstance() {
		return new HibernateDataSet<Survey>(Survey.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Form getForm() {
		return form;
	}

	public void setForm(Form form) {
		this.form = form;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	/**
	 * Maps a ManyToOne from the survey table back to itself, so surveys can form chains. Each step
	 * up is fetched lazily.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_id")
	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "survey_group_id")
	public SurveyGroup getSurveyGroup() {
		return surveyGroup;
	}

	public void setSurveyGroup(SurveyGroup surveyGroup) {
		this.surveyGroup = surveyGroup;
	}

	@Column(length = 4000)
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Column(length = 4000)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "business_uid")
	public String getBusinessUid() {
		return businessUid;
	}

	public void setBusinessUid(String businessUid) {
		this.businessUid = businessUid;
	}

	@Column(name = "is_active", nullable = false)
	public Character getIsActive() {
		return isActive;
	}

	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}

	@Column(name = "is_archived")
	public Character getIsArchived() {
		return isArchived;
	}

	public void setIsArchived(Character isArchived) {
		this.isArchived = isArchived;
	}

	@Column(name = "is_mandatory", nullable = false)
	public Character getIsMandatory() {
		return isMandatory;
	}

	public void setIsMandatory(Character isMandatory) {
		this.isMandatory = isMandatory;
	}

	@Column(name = "is_anonymous", nullable = false)
	public Character getIsAnonymous() {
		return isAnonymous;
	}

	public void setIsAnonymous(Character isAnonymous) {
		this.isAnonymous = isAnonymous;
	}

	@Column(name = "is_restricted")
	public Character getIsRestricted() {
		return isRestricted;
	}

	public void setIsRestricted(Character isRestricted) {
		this.isRestricted = isRestricted;
	}

	@Column(name = "index_for_generators")
	public Character getIndexForGenerators() {
		return indexForGenerators;
	}

	public void setIndexForGenerators(Character indexForGenerators) {
		this.indexForGenerators = indexForGenerators;
	}

	@Column(name = "group_as_one")
	public Character getGroupAsOne() {
		return groupAsOne;
	}

	public void setGroupAsOne(Character groupAsOne) {
		this.groupAsOne = groupAsOne;
	}

	@Column(name = "survey_type")
	public Character getSurveyType() {
		return surveyType;
	}

	public void setSurveyType(Character surveyType) {
		this.surveyType = surveyType;
	}

	@Column(name = "start_date")
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	@Column(name = "end_date")
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	@Column(name = "instance_end_date_exp")
	public String getInstanceEndDateExp() {
		return instanceEndDateExp;
	}

	public void setInstanceEndDateExp(String instanceEndDateExp) {
		this.instanceEndDateExp = instanceEndDateExp;
	}

	@Column(name = "instance_end_date_inc_exp")
	public String getInstanceEndDateIncExp() {
		return instanceEndDateIncExp;
	}

	public void setInstanceEndDateIncExp(String instanceEndDateIncExp) {
		this.instanceEndDateIncExp = instanceEndDateIncExp;
	}

	/**
	 * Has no Column annotation, so it maps to a nullable column named after the property. This
	 * differs from QuestionPage's position, which is not nullable and defaults to 0.
	 */
	public Long getPosition() {
		return position;
	}

	public void setPosition(Long position) {
		this.position = position;
	}

	/**
	 * columnDefinition takes the column type from the inherited TEXT constant in the generated
	 * schema, rather than a length limit as on title.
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

	/**
	 * auto_refresh_time and auto_refresh_last_run are stored as given; nothing in this class
	 * computes or compares them.
	 */
	@Column(name = "auto_refresh_time")
	public Long getAutoRefreshTime() {
		return autoRefreshTime;
	}

	public void setAutoRefreshTime(Long autoRefreshTime) {
		this.autoRefreshTime = autoRefreshTime;
	}

	@Column(name = "auto_refresh_last_run")
	public Date getAutoRefreshLastRun() {
		return autoRefreshLastRun;
	}

	public void setAutoRefreshLastRun(Date autoRefreshLastRun) {
		this.autoRefreshLastRun = autoRefreshLastRun;
	}

	/**
	 * Both collections are the inverse side of a survey property on the child entity. Setting the
	 * child's survey is what persists the link, not adding the child to these sets.
	 */
	@OneToMany(mappedBy = "survey")
	public Set<SurveyInstance> getSurveyInstances() {
		return surveyInstances;
	}

	public void setSurveyInstances(Set<SurveyInstance> surveyInstances) {
		this.surveyInstances = surveyInstances;
	}

	@OneToMany(mappedBy = "survey")
	public Set<TargetGenerator> getTargetGenerators() {
		return targetGenerators;
	}

	public void setTargetGenerators(Set<TargetGenerator> targetGenerators) {
		this.targetGenerators = targetGenerators;
	}

	/**
	 * Not persisted. It returns the linked account's id, or null when no account is set, so
	 * callers can read the key without reading other fields of the account. The next two getters
	 * do the same for the target and the parent survey.
	 */
	@Transient
	public Long getAccountId() {
		return account == null ? null : account.getId();
	}

	@Transient
	public Long getTargetId() {
		return target == null ? null : target.getId();
	}

	@Transient
	public Long getSurveyId() {
		return survey == null ? null : survey.getId();
	}

	/**
	 * The String path methods cover endDate, isActive, isMandatory and title; other plain
	 * properties have no path helper here.
	 */
	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Account.Relations account() {
			return new Account.Relations(buildPath("account"));
		}

		public Form.Relations form() {
			return new Form.Relations(buildPath("form"));
		}

		/**
		 * Follows the parent link under the property name survey, so FK().survey().TITLE() gives
		 * the path for the parent's title.
		 */
		public Survey.Relations survey() {
			return new Survey.Relations(buildPath("survey"));
		}

		public SurveyGroup.Relations surveyGroup() {
			return new SurveyGroup.Relations(buildPath("surveyGroup"));
		}

		public SurveyInstance.Relations surveyInstances() {
			return new SurveyInstance.Relations(buildPath("surveyInstances"));
		}

		public Target.Relations target() {
			return new Target.Relations(buildPath("target"));
		}

		public TargetGenerator.Relations targetGenerators() {
			return new TargetGenerator.Relations(buildPath("targetGenerators"));
		}

		public String ENDDATE() {
			return buildPath("endDate");
		}

		public String ISACTIVE() {
			return buildPath("isActive");
		}

		public String ISMANDATORY() {
			return buildPath("isMandatory");
		}

		public String TITLE() {
			return buildPath("title");
		}
	}
}
