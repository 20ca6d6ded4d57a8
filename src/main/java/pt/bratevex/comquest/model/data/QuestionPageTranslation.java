/*
 * Maps one language's title and description of a question page to question_page_translation,
 * linked to its QuestionPage through the question_page_id column. The OnDelete on that link lets
 * the database drop a page's translations together with the page.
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

/** The title and description of a form page in another language. */
@Entity
@Table(schema = "comquest", name = "question_page_translation")
public class QuestionPageTranslation extends AbstractEntity {

	private QuestionPage questionPage;
	/**
	 * Has no Column annotation, so it maps to a nullable column named after the property, with
	 * JPA's default settings.
	 */
	private String language;
	private String title;
	private String description;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "question_page_id")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public QuestionPage getQuestionPage() {
		return questionPage;
	}

	public void setQuestionPage(QuestionPage questionPage) {
		this.questionPage = questionPage;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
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

	/**
	 * Has no navigation methods and no FK() starter. Instances come from other code in this
	 * package, such as QuestionPage.Relations.questionPageTranslations().
	 */
	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}
	}
}
