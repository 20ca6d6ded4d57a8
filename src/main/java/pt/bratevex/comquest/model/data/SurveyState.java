/*
 * Maps comquest.survey_state rows to one keyword each; its Relations has no path methods, and the
 * class has no FK() entry point.
 */
package pt.bratevex.comquest.model.data;

import javax.persistence.Entity;
import javax.persistence.Table;

/** A state of survey instances (rows 1 to 7). */
@Entity
@Table(schema = "comquest", name = "survey_state")
public class SurveyState extends AbstractEntity {

	private String keyword;

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public static class Relations extends AbstractRelations {

		Relations(String path) {
			super(path);
		}
	}
}
