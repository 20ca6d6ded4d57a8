/*
 * Maps one answer row that ties a SurveyInstance and a Question to the given value. It also holds
 * an optional LovEntry choice, business key, data and title strings, enabled and mandatory flags,
 * and CSS and JavaScript fragments. getDataSetInstance gives a HibernateDataSet bound to the
 * ComQuest session factory for loading and querying answers. Relations builds paths, from FK(),
 * into the list entry, the question and the survey instance. Both the survey instance key and the
 * question key carry database-level cascade deletes, so removing either parent row removes its
 * answers.
 */
package pt.bratevex.comquest.model.data;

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

/** The answer to one question of a survey instance. */
@Entity
@Table(schema = "comquest", name = "answer")
public class Answer extends AbstractEntity {

	private SurveyInstance surveyInstance;
	private Question question;
	private LovEntry lovEntry;
	private String value;
	private String businessKey;
	private String businessData;
	private String businessTitle;
	private Character isEnabled;
	private Character isMandatory;
	private String cssContrib;
	private String javaScriptContrib;
	private String javaScriptLibs;

	/**
	 * Each call returns a new data set object, bound by name to the ComQuest session factory.
	 */
	public static IDataSet<Answer> getDataSetInstance() {
		return new HibernateDataSet<Answer>(Answer.class, ComQuestFactory.SESSION_FACTORY_NAME);
	}

	public static Relations FK() {
		return new Relations(null);
	}

	/**
	 * OnDelete puts ON DELETE CASCADE on the survey_instance_id foreign key in the generated
	 * schema, so the database deletes answers together with their survey instance without
	 * Hibernate loading them.
	 */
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
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	/**
	 * Unlike the survey instance and question links, lov_entry_id has no OnDelete, so no cascade
	 * is declared for this key.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "lov_entry_id")
	public LovEntry getLovEntry() {
		return lovEntry;
	}

	public void setLovEntry(LovEntry lovEntry) {
		this.lovEntry = lovEntry;
	}

	/**
	 * Uses the inherited TEXT column definition instead of a fixed length such as the 4000 given
	 * to business_data.
	 */
	@Column(columnDefinition = TEXT)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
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

	@Column(name = "business_title")
	public String getBusinessTitle() {
		return businessTitle;
	}

	public void setBusinessTitle(String businessTitle) {
		this.businessTitle = businessTitle;
	}

	@Column(name = "is_enabled")
	public Character getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(Character isEnabled) {
		this.isEnabled = isEnabled;
	}

	@Column(name = "is_mandatory")
	public Character getIsMandatory() {
		return isMandatory;
	}

	public void setIsMandatory(Character isMandatory) {
		this.isMandatory = isMandatory;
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

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public LovEntry.Relations lovEntry() {
			return new LovEntry.Relations(buildPath("lovEntry"));
		}

		public Question.Relations question() {
			return new Question.Relations(buildPath("question"));
		}

		public SurveyInstance.Relations surveyInstance() {
			return new SurveyInstance.Relations(buildPath("surveyInstance"));
		}

		/**
		 * businessKey is the only scalar property this Relations exposes as a path for query
		 * criteria.
		 */
		public String BUSINESSKEY() {
			return buildPath("businessKey");
		}
	}
}
