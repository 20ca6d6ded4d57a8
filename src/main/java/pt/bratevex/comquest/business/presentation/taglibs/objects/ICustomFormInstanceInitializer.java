/*
 * Declares the setters that fill a CustomFormInstance with its form id and name, stage instance
 * and per-question answer values; setFormID returns the instance so further calls can be chained.
 */
package pt.bratevex.comquest.business.presentation.taglibs.objects;

import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Initializer of a {@link CustomFormInstance} object.
 */
public interface ICustomFormInstanceInitializer {

	public CustomFormInstance setFormID(Long formID);

	public void setFormName(String formName);

	public void setQuestionValue(Long questionID, Answer answer, String value) throws ParameterException,
			ConfigurationException;

	public void setStageInstance(IStageInstance stageInstance);

}
