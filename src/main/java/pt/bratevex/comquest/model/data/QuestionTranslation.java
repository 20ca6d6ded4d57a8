/*
 * Maps one language's title and description of a Question to question_translation. Deleting the
 * Question lets the database delete these rows through the cascading foreign key.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** The texts of a question in another language. */
@Entity
@Table(schema = "comquest", name = "question_translation")
public class QuestionTranslation extends AbstractEntity {

	private Question question;
	private String language;
	private String title;
	private String description;

	/**
	 * Without a JoinColumn, the foreign-key column name follows JPA's default, built from the
	 * property name question and the referenced key column.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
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
	 * The constructor is package-private and no FK() is declared, so only code in this package can
	 * create this path holder.
	 */
	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}
	}
}
