/*
 * Describes the add-on attached to a survey question row. getValue finds the add-on implementation
 * in the IoC registry by the class id stored in the record, reads the linked question ID, and
 * passes both to getDescriptionForAddOn. That method builds HTML from the add-on's localized
 * description, followed by a gray block listing its type, the survey state changes it is bound to
 * and, when linked, the question title. Labels come from the application messages, loaded once per
 * instance for the language given at construction.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.Map;

import pt.bratevex.comquest.business.api.addons.IAddOn;
import pt.bratevex.comquest.business.api.addons.SurveyStateChange;
import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.SurveyQuestionAddon;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

public class SurveyAddOnCalcField extends AbstractCalcField {
	
	private String language;
	private Map<String, String> appMessages;

	public SurveyAddOnCalcField(String language) {
		
		this.language = language;
		// Loaded once here and reused for every row.
		this.appMessages = ComQuestUtils.getComQuestApplicationMessages(this.language);
		
	}
	
	
	public String getDescriptionForAddOn(IAddOn addOnDef, String questionID ) {
		
		// A missing add-on gives a null cell.
		if ( addOnDef == null ) return null;
		
		String description = addOnDef.getDescription(language);
		
		description += "<br/>" +
				"<span class=\"gray\"> - " + appMessages.get("type") + ": " + StringUtils.camelCaseToString(addOnDef.getType().name().toLowerCase());
		
		description += "<br/> - " + appMessages.get("bindedTo") + ": ";
		
		// The flag puts ", " between names, so two bindings read "a, b". With no bindings the
		// label is left with nothing after it.
		boolean first = true;
		
		for ( SurveyStateChange actionBind : addOnDef.getActionTimings() ) {
			
			if ( first ) {
				first = false;
			} else {
				description += ", ";
			}
			
			description += StringUtils.camelCaseToString(actionBind.name().toLowerCase());
			
		}
		
		// The question is looked up only when the row links one.
		if ( StringUtils.isNotBlank(questionID) ) {
			
			/**
			 * In case it is defined, get question object
			 */
			IDataSet<Question> questionDS = ((IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class)).getQuestionDataSet();
			
			try {
			
				Question question = questionDS.get(questionID);
				
				if ( question != null ) {
					
					// The title goes through escapeHtml before it is placed in the markup.
					description += "<br/> - " + appMessages.get("question") + ": " + escapeHtml(question.getTitle());
					
				}
				
			} catch (DataSetException e) {
				
				// The error is only logged, and the description is still returned without the
				// question line.
				new BusinessException("Error getting question gtom the database to build the question-associated-AddOn description", e)
					.addToExceptionContext("Question ID", questionID)
					.addToExceptionContext("AddOn", addOnDef)
				.log(LogLevel.ERROR);
				
			}
			
		}
		
		// Closes the gray span opened after the description. Every path past the null check
		// reaches this line.
		description += "</span>";
		
		return description;
		
	}
	
	/**
	 * Replaces the five HTML-special characters with entities; for example, a<b becomes a&lt;b.
	 * Null is returned as null.
	 */
	private static String escapeHtml(String text) {
		
		if ( text == null ) return null;
		
		// Sized to the input, and it grows as entities lengthen the text.
		StringBuilder b = new StringBuilder(text.length());
		
		for ( char c : text.toCharArray() ) {
			switch ( c ) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		
		return b.toString();
		
	}
	

	@Override
	public String getOrderByField() {
		
		return null;
		
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		
		IBeanAttributes addDefOnRecord = (IBeanAttributes) record;
		
		String addOnID 		    = addDefOnRecord.getAttributeAsString("addonClassId");
		// The question ID is read through the foreign-key path helper of SurveyQuestionAddon.
		String questionID		= addDefOnRecord.getAttributeAsString(SurveyQuestionAddon.FK().question().ID());
		
		// The registry result goes straight to getDescriptionForAddOn, whose null check turns a
		// missing add-on into a null cell.
		IAddOn addOnDef = (IAddOn) DIFIoCRegistry.getRegistry().getImplementation(IAddOn.class, addOnID);	
		
		return getDescriptionForAddOn(addOnDef, questionID);
		
	}

}
