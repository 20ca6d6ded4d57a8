/*
 * Maps a rule owned by a Question, with type, action and answer value strings, and the set of
 * QuestionDepQuestion rows that bind other questions to it. The set is the inverse side, owned by
 * the questionDependency property of QuestionDepQuestion, and starts empty. Deleting the question
 * cascades to the rule, and deleting the rule cascades to its bound rows.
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

/** A rule between a question and the questions that depend on its answer. */
@Entity
@Table(schema = "comquest", name = "question_dependency")
public class QuestionDependency extends AbstractEntity {

	private Question question;
	/**
	 * type and action are free strings with default column names; no set of allowed values is
	 * enforced here.
	 */
	private String type;
	private String action;
	private String answerValue;
	private Set<QuestionDepQuestion> questionDepQuestions = new HashSet<QuestionDepQuestion>();

	public static Relations FK() {
		return new Relations(null);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@Column(name = "answer_value", length = 4000)
	public String getAnswerValue() {
		return answerValue;
	}

	public void setAnswerValue(String answerValue) {
		this.answerValue = answerValue;
	}

	/**
	 * Adding to this set alone writes nothing; setQuestionDependency must be called on each
	 * QuestionDepQuestion so that its question_dependency_id is stored.
	 */
	@OneToMany(mappedBy = "questionDependency")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Set<QuestionDepQuestion> getQuestionDepQuestions() {
		return questionDepQuestions;
	}

	public void setQuestionDepQuestions(Set<QuestionDepQuestion> questionDepQuestions) {
		this.questionDepQuestions = questionDepQuestions;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Question.Relations question() {
			return new Question.Relations(buildPath("question"));
		}

		public QuestionDepQuestion.Relations questionDepQuestions() {
			return new QuestionDepQuestion.Relations(buildPath("questionDepQuestions"));
		}
	}
}
