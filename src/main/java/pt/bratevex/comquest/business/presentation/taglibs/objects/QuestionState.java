/*
 * Pairs a question and one of its answers with the parameter that holds the answer's value, plus
 * the request context and form name needed to read it. getValue() reads from the parameter when
 * one is present. For a CheckList question without one, it rebuilds the value from the request
 * fields of the checked options. Debug formatting includes only the question and the parameter.
 */
package pt.bratevex.comquest.business.presentation.taglibs.objects;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.utils.IObjectFormatter;
import pt.bratevex.dif.utils.ObjectFormatter;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;

public class QuestionState implements IObjectFormatter {

	private Answer answer;

	private IDIFContext context;

	private String formName;

	private IParameter<?> parameter;

	private Question question;

	public QuestionState(Question question, Answer answer, IParameter<?> parameter, IDIFContext context, String formName) {

		this.question = question;
		this.answer = answer;
		this.parameter = parameter;
		this.context = context;
		this.formName = formName;
	}

	public Answer getAnswer() {

		return answer;
	}

	public String getFormName() {

		return formName;
	}

	public IParameter<?> getParameter() {

		return parameter;
	}

	public Question getQuestion() {

		return question;
	}

	/**
	 * Delegates to the question, so it requires a non-null question.
	 */
	public Long getQuestionID() {

		return getQuestion().getId();
	}

	public String getValue() throws ParameterException {

		if (getParameter() != null) {
			return getParameter().getValueAsString(context);
		} else if (QuestionTypes.CHECK_LIST.equalsIgnoreCase(getQuestion().getType()) && StringUtils.isNotBlank(question.getTypeConfig())) {
			List<String> processedValue = new ArrayList<String>();
			int index = 1;
			for (String optionName : question.getTypeConfig().split("\\|\\|\\|")) {
				optionName = optionName.split("###")[0];
				// Option i, counting from 1, is read from the request field
				// formName_question_<questionId>_<i>_<answerId>, with an empty answer part when
				// the answer id is null. Example: form "f", question 5, answer 9, config
				// "A###x|||B###y" and only f_question_5_2_9 non-blank gives "B".
				String parameterValue = StringUtils.toStringOrNull(context.getRequest().getParameter(formName + "_question_" + question.getId().toString() + "_" + index + "_" + StringUtils.nvl(StringUtils.toStringOrNull(answer.getId()), "")));
				if (StringUtils.isNotBlank(parameterValue))
					processedValue.add(optionName);
				index++;
			}
			// Checked names are joined with "|||", the separator the config uses.
			return CollectionUtils.listToSeparatedString(processedValue, "|||");
		}
		// Null when there is no parameter and the question is not a check list with a config.
		return null;
	}

	public ObjectFormatter toObjectFormatter(ObjectFormatter.Format format, List<Object> dumpedObjects) {

		ObjectFormatter formatter = new ObjectFormatter(format, dumpedObjects);
		formatter.addItemIfNotNull("Question", question);
		formatter.addItemIfNotNull("Parameter", parameter);
		return formatter;
	}

	@Override
	public String toString() {

		return toObjectFormatter(ObjectFormatter.Format.TEXT, null).getFormatedObject();
	}
}
