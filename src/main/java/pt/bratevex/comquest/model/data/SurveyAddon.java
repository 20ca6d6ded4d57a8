/*
 * Maps an add-on attached to one Survey in survey_addon. It records a class identifier string and
 * a parameter list of up to 4000 characters. Its Relations, started from FK(), leads only to the
 * survey's paths.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** An add-on enabled on a survey. */
@Entity
@Table(schema = "comquest", name = "survey_addon")
public class SurveyAddon extends AbstractEntity {

	private Survey survey;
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

	/**
	 * Both values are stored as plain strings; nothing in this class parses or checks them.
	 */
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

		public Survey.Relations survey() {
			return new Survey.Relations(buildPath("survey"));
		}
	}
}
