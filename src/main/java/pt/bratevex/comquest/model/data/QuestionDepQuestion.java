/*
 * Maps a link row that binds a Question to a QuestionDependency, with its own answer value of up
 * to 4000 characters. Both foreign keys cascade on delete, so the row goes when either its
 * dependency or its question is deleted. Relations, from FK(), builds paths into both ends.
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

/** A question bound to a question dependency. */
@Entity
@Table(schema = "comquest", name = "question_dep_question")
public class QuestionDepQuestion extends AbstractEntity {

	private QuestionDependency questionDependency;
	private Question question;
	private String answerValue;

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "question_dependency_id")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public QuestionDependency getQuestionDependency() {
		return questionDependency;
	}

	public void setQuestionDependency(QuestionDependency questionDependency) {
		this.questionDependency = questionDependency;
	}

	/**
	 * No JoinColumn here, so the question's key column name is derived by JPA from the property
	 * name, unlike question_dependency_id above.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	/**
	 * This answer value is separate from the dependency's own answerValue; this class does not
	 * compare them.
	 */
	@Column(name = "answer_value", length = 4000)
	public String getAnswerValue() {
		return answerValue;
	}

	public void setAnswerValue(String answerValue) {
		this.answerValue = answerValue;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Question.Relations question() {
			return new Question.Relations(buildPath("question"));
		}

		public QuestionDependency.Relations questionDependency() {
			return new QuestionDependency.Relations(buildPath("questionDependency"));
		}
	}
}
