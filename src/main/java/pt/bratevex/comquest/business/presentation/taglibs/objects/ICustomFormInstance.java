package pt.bratevex.comquest.business.presentation.taglibs.objects;

import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.Form;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Represents a {@link CustomFormInstance}.
 */
public interface ICustomFormInstance {

	/**
	 * Gets the answers for the specified question.
	 * 
	 * @param question
	 *            the question for wich answers must be found
	 * 
	 * @return the answers for the given question
	 * @throws RuleGroupException
	 * @throws DataSetException
	 * @throws MissingContextException
	 */
	public List<Answer> getAnswers(Question question) throws MissingContextException, DataSetException,
			RuleGroupException;

	/**
	 * Gets the answer for the specified question that has the given answer
	 * value.
	 * 
	 * @param question
	 *            the question for wich answers must be found
	 * 
	 * @param answerValue
	 *            the desired answer value for the given question
	 * 
	 * @param formName
	 *            the form name
	 * 
	 * @return the answer for the given question and answer value
	 * 
	 * @throws RuleGroupException
	 * @throws DataSetException
	 * @throws MissingContextException
	 */
	public Answer getAnswer(Question question, String answerValue, String formName) throws MissingContextException,
			DataSetException, RuleGroupException;

	/**
	 * Gets the answers for the question in the named form, with separate profile generators for
	 * the instance and for the form.
	 */
	public List<Answer> getAnswers(Question question, String formName,
			IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> instanceProfilesGenerator,
			IProfileGenerator<? extends IBeanAttributes, ?, ? extends IBeanAttributes> formProfilesGenerator)
			throws MissingContextException, DataSetException, RuleGroupException;

	/**
	 * Returns the {@link Form} that is the associated with this instance.
	 * 
	 * @return the associated form
	 * 
	 * @throws DataSetException
	 * @throws MissingContextException
	 * @throws RuleGroupException
	 */
	public Form getFormDefinition() throws DataSetException, MissingContextException, RuleGroupException;

	/**
	 * Returns the ID of the {@link Form} that is th eassociated rof this
	 * instance.
	 * 
	 * @return the form ID
	 */
	public Long getFormID();

	/**
	 * Returns the internal name of the {@link Form} that is th eassociated rof
	 * this instance.
	 * 
	 * @return the form name
	 */
	public String getFormName();

	/**
	 * Returns the parameter holding the value for the answer in the named form. A question state
	 * may carry no parameter, in which case its value is resolved differently.
	 */
	public IParameter<?> getParameterForQuestion(String formName, Answer answer) throws ParameterException;

	/**
	 * Returns the state of the given question and answer within this instance.
	 */
	public QuestionState getQuestionState(Long questionID, Answer answer) throws ParameterException, DataSetException,
			MissingContextException, RuleGroupException;

	/**
	 * Returns the {@link IStageInstance} that is th eassociated rof this
	 * instance.
	 * 
	 * @return he associated stage instance
	 */
	public IStageInstance getStageInstance();
	
	/**
	 * Identifier of the survey instance this form instance belongs to.
	 */
	public Long getSurveyInstanceID();

	/**
	 * Sets the survey instance identifier returned by getSurveyInstanceID.
	 */
	public void setSurveyInstanceID(Long surveyInstanceID);

	/**
	 * Returns the list of all question states that have been specified for this
	 * instance.
	 * 
	 * @return all question states
	 * 
	 * @throws DataSetException
	 * @throws ParameterException
	 * @throws RuleGroupException
	 * @throws MissingContextException
	 */
	public List<QuestionState> getValues() throws ParameterException, DataSetException, MissingContextException,
			RuleGroupException;

	/**
	 * Returns the values of all question states that have been specified for
	 * this instance, as a map.
	 * 
	 * @return all question state values
	 * @throws RuleGroupException
	 * @throws MissingContextException
	 * @throws DataSetException
	 * @throws ParameterException
	 */
	public Map<String, String> getValuesAsMap() throws ParameterException, DataSetException, MissingContextException,
			RuleGroupException;

	/**
	 * Returns all question state values of this instance as a single string.
	 */
	public String getValuesAsString() throws ParameterException, DataSetException, MissingContextException,
			RuleGroupException;

}
