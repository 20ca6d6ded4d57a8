/*
 * Holds the question type names that are compared with Question.getType(). QuestionState compares
 * CHECK_LIST ignoring case.
 */
package pt.bratevex.comquest.business.presentation.taglibs.objects;

/**
 * Constants representing the question type names
 */
public class QuestionTypes {

	public static final String CHECK = "Check";

	/**
	 * Questions of this type keep their option list in the type config, which
	 * QuestionState.getValue parses.
	 */
	public static final String CHECK_LIST = "CheckList";

	public static final String COMBOBOX = "ComboBox";

	public static final String DATE = "Date";
	
	public static final String GROUP = "Group";

	public static final String NUMBER = "Number";

	public static final String RADIO = "Radio";

	public static final String RADIO_GROUP = "RadioGroup";

	public static final String RICHTEXT = "RichText";
	
	public static final String STATIC_HTML = "StaticHTML";

	public static final String TEXT = "Text";
}
