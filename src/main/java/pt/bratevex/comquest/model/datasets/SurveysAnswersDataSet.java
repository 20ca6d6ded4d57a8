package pt.bratevex.comquest.model.datasets;

import java.sql.SQLException;

/** One row per survey instance (id, title, survey_id, ...), the source of answer-based generators. */
public class SurveysAnswersDataSet extends OracleDataSet {

	public SurveysAnswersDataSet() throws SQLException {
		super("select si.id, si.title, si.survey_id, si.profile_instance_id, si.state_id, si.fill_date, si.business_key, si.business_data"
				+ " from comquest.survey_instance si");
	}
}
