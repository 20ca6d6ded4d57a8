/*
 * Maps a page of questions to the question_page table in the comquest schema. Each page is tied to
 * one Form and owns the Question and QuestionPageTranslation rows that point back to it. The
 * mapping annotations sit on the getters, and the fields only hold state. Both collections start
 * empty, so a new page can be filled before it is saved. The nested Relations class turns property
 * names into query paths through the inherited buildPath, and FK() starts such a chain with a null
 * path, as in FK().form() followed by Form's own paths.
 */
package pt.bratevex.comquest.model.data;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Type;

/** A page of a form. */
@Entity
@Table(schema = "comquest", name = "question_page")
public class QuestionPage extends AbstractEntity {

	private Form form;
	private String title;
	private String description;
	/**
	 * Starts at 0 because the column is not nullable, so a page saved without setPosition is
	 * stored with position 0.
	 */
	private Long position = 0L;
	private boolean autoNumber;
	private boolean autoNumberIndentQuestions;
	private Character autoNumberType;
	private String autoNumberResult;
	/**
	 * This is the inverse side of the link. The link is written from each Question's questionPage
	 * property, so adding a question to this set without setting that property stores no link.
	 */
	private Set<Question> questions = new HashSet<Question>();
	private Set<QuestionPageTranslation> questionPageTranslations = new HashSet<QuestionPageTranslation>();

	public static Relations FK() {
		return new Relations(null);
	}

	/**
	 * The Form is loaded lazily, so Hibernate may hand back an uninitialized proxy that needs an
	 * open session to be read.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	public Form getForm() {
		return form;
	}

	public void setForm(Form form) {
		this.form = form;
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

	@Column(nullable = false)
	public Long getPosition() {
		return position;
	}

	public void setPosition(Long position) {
		this.position = position;
	}

	/**
	 * The yes_no type stores the boolean as a 'Y' or 'N' character; the next flag is stored the
	 * same way.
	 */
	@Type(type = "yes_no")
	@Column(name = "auto_number", nullable = false)
	public boolean isAutoNumber() {
		return autoNumber;
	}

	public void setAutoNumber(boolean autoNumber) {
		this.autoNumber = autoNumber;
	}

	@Type(type = "yes_no")
	@Column(name = "auto_number_indent_questions", nullable = false)
	public boolean isAutoNumberIndentQuestions() {
		return autoNumberIndentQuestions;
	}

	public void setAutoNumberIndentQuestions(boolean autoNumberIndentQuestions) {
		this.autoNumberIndentQuestions = autoNumberIndentQuestions;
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
	 * OnDelete puts ON DELETE CASCADE on the questions' foreign key in the generated schema, so
	 * the database removes a page's questions when the page row is deleted.
	 */
	@OneToMany(mappedBy = "questionPage")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Set<Question> getQuestions() {
		return questions;
	}

	public void setQuestions(Set<Question> questions) {
		this.questions = questions;
	}

	/**
	 * There is no OnDelete on this side; QuestionPageTranslation declares the cascade on its own
	 * question_page_id link.
	 */
	@OneToMany(mappedBy = "questionPage")
	public Set<QuestionPageTranslation> getQuestionPageTranslations() {
		return questionPageTranslations;
	}

	public void setQuestionPageTranslations(Set<QuestionPageTranslation> questionPageTranslations) {
		this.questionPageTranslations = questionPageTranslations;
	}

	/**
	 * Each method returns either a nested Relations for a related entity or a String path for a
	 * plain property. Only autoNumberResult, position and title have String paths here.
	 */
	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Form.Relations form() {
			return new Form.Relations(buildPath("form"));
		}

		public QuestionPageTranslation.Relations questionPageTranslations() {
			return new QuestionPageTranslation.Relations(buildPath("questionPageTranslations"));
		}

		public Question.Relations questions() {
			return new Question.Relations(buildPath("questions"));
		}

		public String AUTONUMBERRESULT() {
			return buildPath("autoNumberResult");
		}

		public String POSITION() {
			return buildPath("position");
		}

		public String TITLE() {
			return buildPath("title");
		}
	}
}
