/*
 * Maps a question row on a QuestionPage. Optional parent and child questions form a tree through
 * parent_id. The row also holds an optional Lov or lov class id for choices, display texts, a type
 * with its configuration, validation rules and auto-numbering settings. New objects start with
 * type Text, active 'Y', the other flags 'N', position 0 and empty child sets, so the non-null
 * columns are filled before a first save. Child questions, dependencies and generator links are
 * inverse sides that cascade-delete with this question. Relations builds query paths from FK().
 */
package pt.bratevex.comquest.model.data;

import java.math.BigDecimal;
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
import org.hibernate.annotations.Type;

/** A question of a form page; inner questions point to their parent question. */
@Entity
@Table(schema = "comquest", name = "question")
public class Question extends AbstractEntity {

	private QuestionPage questionPage;
	/**
	 * The parent question of a nested question; null at the top level.
	 */
	private Question question;
	/**
	 * A question may draw its options from a stored Lov or name a lovClassId; nothing here
	 * requires exactly one of them.
	 */
	private Lov lov;
	private String lovClassId;
	private String title;
	private String description;
	private String tip;
	private String help;
	/**
	 * The type column is non-null; the Text default lets a question saved without a type still
	 * satisfy it.
	 */
	private String type = "Text";
	private String typeConfig;
	private String autoFillExpression;
	/**
	 * Flags use the letters 'Y' and 'N'. These defaults fill the non-null is_active, is_mandatory
	 * and is_validate_response columns; is_readonly is nullable.
	 */
	private Character isActive = 'Y';
	private Character isMandatory = 'N';
	private Character isReadonly = 'N';
	private Character isValidateResponse = 'N';
	/**
	 * The response counts and the numeric limits are nullable wrappers that stay null until set;
	 * nothing here checks a minimum against its maximum.
	 */
	private Long minValidResponses;
	private Long maxValidResponses;
	private String businessUid;
	private String regExpression;
	private BigDecimal minimumLimit;
	private BigDecimal maximumLimit;
	/**
	 * Non-null sort value, 0 by default; POSITION() exposes it for query ordering.
	 */
	private Long position = 0L;
	private String style;
	/**
	 * The auto-number switches are primitive booleans stored as 'Y' or 'N' in non-null columns;
	 * they start false, so a new question saves 'N' for each.
	 */
	private boolean autoNumber;
	private boolean autoNumberIndentNext;
	private boolean autoNumberIndentQuestions;
	private boolean autoNumberReset;
	private boolean autoNumberShowParent;
	private boolean autoNumberUnIndentNext;
	/**
	 * The unindent levels and reset value are nullable Longs with no default.
	 */
	private Long autoNumberUnindentLevels;
	private Long autoNumberResetTo;
	private Character autoNumberType;
	/**
	 * Nothing in this class fills autoNumberResult; it holds whatever a caller sets.
	 */
	private String autoNumberResult;
	/**
	 * The child sets start empty, so their getters return non-null sets on new objects until a
	 * setter replaces them.
	 */
	private Set<Question> questions = new HashSet<Question>();
	private Set<QuestionDependency> questionDependencies = new HashSet<QuestionDependency>();
	private Set<SurveyGeneratorQuestion> surveyGeneratorQuestions = new HashSet<SurveyGeneratorQuestion>();

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "question_page_id")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public QuestionPage getQuestionPage() {
		return questionPage;
	}

	public void setQuestionPage(QuestionPage questionPage) {
		this.questionPage = questionPage;
	}

	/**
	 * The parent_id key cascades on delete, and the cascade chains through each level, so deleting
	 * a question row deletes its whole subtree in the database.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_id")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Lov getLov() {
		return lov;
	}

	public void setLov(Lov lov) {
		this.lov = lov;
	}

	@Column(name = "lov_class_id")
	public String getLovClassId() {
		return lovClassId;
	}

	public void setLovClassId(String lovClassId) {
		this.lovClassId = lovClassId;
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

	@Column(length = 4000)
	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	@Column(length = 4000)
	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	@Column(nullable = false)
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * typeConfig uses the inherited TEXT definition, so type-specific settings are not bounded by
	 * the 4000 length used by the text fields.
	 */
	@Column(name = "type_config", columnDefinition = TEXT)
	public String getTypeConfig() {
		return typeConfig;
	}

	public void setTypeConfig(String typeConfig) {
		this.typeConfig = typeConfig;
	}

	@Column(name = "auto_fill_expression", length = 4000)
	public String getAutoFillExpression() {
		return autoFillExpression;
	}

	public void setAutoFillExpression(String autoFillExpression) {
		this.autoFillExpression = autoFillExpression;
	}

	@Column(name = "is_active", nullable = false)
	public Character getIsActive() {
		return isActive;
	}

	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}

	@Column(name = "is_mandatory", nullable = false)
	public Character getIsMandatory() {
		return isMandatory;
	}

	public void setIsMandatory(Character isMandatory) {
		this.isMandatory = isMandatory;
	}

	@Column(name = "is_readonly")
	public Character getIsReadonly() {
		return isReadonly;
	}

	public void setIsReadonly(Character isReadonly) {
		this.isReadonly = isReadonly;
	}

	@Column(name = "is_validate_response", nullable = false)
	public Character getIsValidateResponse() {
		return isValidateResponse;
	}

	public void setIsValidateResponse(Character isValidateResponse) {
		this.isValidateResponse = isValidateResponse;
	}

	@Column(name = "min_valid_responses")
	public Long getMinValidResponses() {
		return minValidResponses;
	}

	public void setMinValidResponses(Long minValidResponses) {
		this.minValidResponses = minValidResponses;
	}

	@Column(name = "max_valid_responses")
	public Long getMaxValidResponses() {
		return maxValidResponses;
	}

	public void setMaxValidResponses(Long maxValidResponses) {
		this.maxValidResponses = maxValidResponses;
	}

	@Column(name = "business_uid")
	public String getBusinessUid() {
		return businessUid;
	}

	public void setBusinessUid(String businessUid) {
		this.businessUid = businessUid;
	}

	/**
	 * The regular expression is stored as text only; no compiling or checking happens here.
	 */
	@Column(name = "reg_expression", length = 4000)
	public String getRegExpression() {
		return regExpression;
	}

	public void setRegExpression(String regExpression) {
		this.regExpression = regExpression;
	}

	@Column(name = "minimum_limit")
	public BigDecimal getMinimumLimit() {
		return minimumLimit;
	}

	public void setMinimumLimit(BigDecimal minimumLimit) {
		this.minimumLimit = minimumLimit;
	}

	@Column(name = "maximum_limit")
	public BigDecimal getMaximumLimit() {
		return maximumLimit;
	}

	public void setMaximumLimit(BigDecimal maximumLimit) {
		this.maximumLimit = maximumLimit;
	}

	@Column(nullable = false)
	public Long getPosition() {
		return position;
	}

	public void setPosition(Long position) {
		this.position = position;
	}

	@Column(length = 4000)
	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	@Type(type = "yes_no")
	@Column(name = "auto_number", nullable = false)
	public boolean isAutoNumber() {
		return autoNumber;
	}

	public void setAutoNumber(boolean autoNumber) {
		this.autoNumber = autoNumber;
	}

	@Type(type = "yes_no")
	@Column(name = "auto_number_indent_next", nullable = false)
	public boolean isAutoNumberIndentNext() {
		return autoNumberIndentNext;
	}

	public void setAutoNumberIndentNext(boolean autoNumberIndentNext) {
		this.autoNumberIndentNext = autoNumberIndentNext;
	}

	@Type(type = "yes_no")
	@Column(name = "auto_number_indent_questions", nullable = false)
	public boolean isAutoNumberIndentQuestions() {
		return autoNumberIndentQuestions;
	}

	public void setAutoNumberIndentQuestions(boolean autoNumberIndentQuestions) {
		this.autoNumberIndentQuestions = autoNumberIndentQuestions;
	}

	@Type(type = "yes_no")
	@Column(name = "auto_number_reset", nullable = false)
	public boolean isAutoNumberReset() {
		return autoNumberReset;
	}

	public void setAutoNumberReset(boolean autoNumberReset) {
		this.autoNumberReset = autoNumberReset;
	}

	@Type(type = "yes_no")
	@Column(name = "auto_number_show_parent", nullable = false)
	public boolean isAutoNumberShowParent() {
		return autoNumberShowParent;
	}

	public void setAutoNumberShowParent(boolean autoNumberShowParent) {
		this.autoNumberShowParent = autoNumberShowParent;
	}

	@Type(type = "yes_no")
	@Column(name = "auto_number_un_indent_next", nullable = false)
	public boolean isAutoNumberUnIndentNext() {
		return autoNumberUnIndentNext;
	}

	public void setAutoNumberUnIndentNext(boolean autoNumberUnIndentNext) {
		this.autoNumberUnIndentNext = autoNumberUnIndentNext;
	}

	@Column(name = "auto_number_unindent_levels")
	public Long getAutoNumberUnindentLevels() {
		return autoNumberUnindentLevels;
	}

	public void setAutoNumberUnindentLevels(Long autoNumberUnindentLevels) {
		this.autoNumberUnindentLevels = autoNumberUnindentLevels;
	}

	@Column(name = "auto_number_reset_to")
	public Long getAutoNumberResetTo() {
		return autoNumberResetTo;
	}

	public void setAutoNumberResetTo(Long autoNumberResetTo) {
		this.autoNumberResetTo = autoNumberResetTo;
	}

	@Column(name = "auto_number_type")
	public Character getAutoNumberType() {
		return autoNumberType;
	}

	public void setAutoNumberType(Character autoNumberType) {
		this.autoNumberType = autoNumberType;
	}

	@Column(name = "auto_number_result")
	public String getAutoNumberResult() {
		return autoNumberResult;
	}

	public void setAutoNumberResult(String autoNumberResult) {
		this.autoNumberResult = autoNumberResult;
	}

	/**
	 * mappedBy question means each child's parent field owns parent_id. Adding a child to this set
	 * without calling setQuestion on the child saves no link.
	 */
	@OneToMany(mappedBy = "question")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Set<Question> getQuestions() {
		return questions;
	}

	public void setQuestions(Set<Question> questions) {
		this.questions = questions;
	}

	/**
	 * Dependencies and generator links are likewise owned by their question field. OnDelete ties
	 * their rows to this question's deletion in the schema.
	 */
	@OneToMany(mappedBy = "question")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Set<QuestionDependency> getQuestionDependencies() {
		return questionDependencies;
	}

	public void setQuestionDependencies(Set<QuestionDependency> questionDependencies) {
		this.questionDependencies = questionDependencies;
	}

	@OneToMany(mappedBy = "question")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Set<SurveyGeneratorQuestion> getSurveyGeneratorQuestions() {
		return surveyGeneratorQuestions;
	}

	public void setSurveyGeneratorQuestions(Set<SurveyGeneratorQuestion> surveyGeneratorQuestions) {
		this.surveyGeneratorQuestions = surveyGeneratorQuestions;
	}

	/**
	 * Reads the id through the Lov reference and returns null when none is set; Transient keeps
	 * this derived value out of the mapping.
	 */
	@Transient
	public Long getLovId() {
		return lov == null ? null : lov.getId();
	}

	/**
	 * Sets the Lov link from an id alone through the inherited reference helper, so callers
	 * holding just an id, such as the one getLovId returns, can set it back.
	 */
	public void setLovProxyFromId(Long lovId) {
		this.lov = reference(Lov.class, lovId);
	}

	/**
	 * Each method passes a property name and this object's path to buildPath, so
	 * FK().question().questions() walks from the parent to its children.
	 */
	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Answer.Relations answers() {
			return new Answer.Relations(buildPath("answers"));
		}

		public Lov.Relations lov() {
			return new Lov.Relations(buildPath("lov"));
		}

		public Question.Relations question() {
			return new Question.Relations(buildPath("question"));
		}

		public QuestionDepQuestion.Relations questionDepQuestions() {
			return new QuestionDepQuestion.Relations(buildPath("questionDepQuestions"));
		}

		public QuestionDependency.Relations questionDependencies() {
			return new QuestionDependency.Relations(buildPath("questionDependencies"));
		}

		public QuestionPage.Relations questionPage() {
			return new QuestionPage.Relations(buildPath("questionPage"));
		}

		public QuestionTranslation.Relations questionTranslations() {
			return new QuestionTranslation.Relations(buildPath("questionTranslations"));
		}

		public Question.Relations questions() {
			return new Question.Relations(buildPath("questions"));
		}

		public SurveyGeneratorQuestion.Relations surveyGeneratorQuestions() {
			return new SurveyGeneratorQuestion.Relations(buildPath("surveyGeneratorQuestions"));
		}

		public SurveyQuestionAddon.Relations surveyQuestionAddons() {
			return new SurveyQuestionAddon.Relations(buildPath("surveyQuestionAddons"));
		}

		/**
		 * Scalar paths exposed for query criteria: position, title, type and typeConfig.
		 */
		public String POSITION() {
			return buildPath("position");
		}

		public String TITLE() {
			return buildPath("title");
		}

		public String TYPE() {
			return buildPath("type");
		}

		public String TYPECONFIG() {
			return buildPath("typeConfig");
		}
	}
}
