/*
 * Specialises the data-set generator for survey answers: every generation builds a new
 * SurveysAnswersDataSet, and each target is identified only by its id attribute.
 */
package pt.bratevex.comquest.business.api.generators;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.impl.AbstractProfileSQLDataSetImpl;
import pt.bratevex.comquest.model.datasets.OracleDataSet;
import pt.bratevex.comquest.model.datasets.SurveysAnswersDataSet;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractProfileGeneratorSurveyAnswers<T extends AbstractProfileSQLDataSetImpl> extends AbstractDataSetProfileGenerator<T> {

	public static String	ID		= "id";

	@Override
	public String getSurveyInstanceBusinessData(IBeanAttributes businessClass) {
		return null;
	}

	@Override
	public String getSurveyInstanceBusinessKey(IBeanAttributes businessClass) {
		// The key has the form id:<value>, a single pair that the parent's business-key lookup
		// parses back into an equality filter on id when id is a parameter key.
		return "id:" + businessClass.getAttributeAsString("id");
	}

	@Override
	public List<String> getSurveyInstanceBusinessKeyIDs() {
		// Splitting ID on commas yields the single-element list [id] for the current value.
		return Arrays.asList(ID.split(","));
	}

	@Override
	public String getTitleTemplateDefault() {
		return "(${title})";
	}

	@Override
	protected OracleDataSet initializeNewDataSet() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException {
		return new SurveysAnswersDataSet();
	}

}
