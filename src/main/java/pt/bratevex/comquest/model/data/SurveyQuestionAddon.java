/*
 * Maps one row of comquest.survey_question_addon, tying a survey and a question to an add-on named
 * by a string class id, with a parameter string of up to 4000 characters. Both links are lazy
 * many-to-one, and FK() gives the root Relations for building question and survey property paths.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** An add-on enabled on a question of a survey. */
@Entity
@Table(schema = "comquest", name = "survey_question_addon")
public class SurveyQuestionAddon extends AbstractEntity {

	private Survey survey;
	private Question question;
	private String addonClassId;
	private String parameterList;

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

	@Column(name = "addon_class_id")
	public String getAddonClassId() {
		return addonClassId;
	}

	public void setAddonClassId(String addonClassId) {
		this.addonClassId = addonClassId;
	}

	@Column(name = "parameter_list", length = 4000)
	public String getParameterList() {
		return parameterList;
	}

	public void setParameterList(String parameterList) {
		this.parameterList = parameterList;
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
	}
}
