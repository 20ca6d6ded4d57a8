/*
 * Maps a three-way link in survey_generator_question between a Survey, a Question and a
 * TargetGenerator, each loaded lazily. Only the question link carries OnDelete, so the database
 * removes these rows when their question is deleted. The survey and generator links add no cascade
 * here. FK() starts a Relations path that can branch into any of the three linked types.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** Binds a question of a survey to the generator that creates its inner answers. */
@Entity
@Table(schema = "comquest", name = "survey_generator_question")
public class SurveyGeneratorQuestion extends AbstractEntity {

	private Survey survey;
	private Question question;
	private TargetGenerator targetGenerator;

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
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	/**
	 * JoinColumn fixes the column name as target_generator_id instead of the name JPA would derive
	 * from the property.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "target_generator_id")
	public TargetGenerator getTargetGenerator() {
		return targetGenerator;
	}

	public void setTargetGenerator(TargetGenerator targetGenerator) {
		this.targetGenerator = targetGenerator;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}

		public Question.Relations question() {
			return new Question.Relations(buildPath("question"));
		}

		public Survey.Relations survey() {
			return new Survey.Relations(buildPath("survey"));
		}

		public TargetGenerator.Relations targetGenerator() {
			return new TargetGenerator.Relations(buildPath("targetGenerator"));
		}
	}
}
