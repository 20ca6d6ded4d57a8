/*
 * Grid calculated column that shows a record's question type as a localized label. It reads the
 * record's "type" attribute, optionally under a path prefix, and looks up "questionType.<type>" in
 * the application messages for the configured language.
 */
package pt.bratevex.comquest.business.presentation.taglibs.objects;

import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class QuestionTypeCalcField extends AbstractCalcField {
    
    private String questionTypePath;

    private String language;
    
    public QuestionTypeCalcField(String questionTypePath, String language) {
        this.questionTypePath = questionTypePath;
        this.language = language;
    }

    @Override
    public String getOrderByField() {
        return null;
    }

    @Override
    public String getValue(Object record, String calcFieldID) throws ConfigurationException {
        // The record must implement IBeanAttributes, or this cast throws ClassCastException.
        IBeanAttributes bean = (IBeanAttributes) record;
        String typeAttribPath = "type";
        // Example: a path of "question" reads "question.type"; a blank path reads "type" on the
        // record itself.
        if (StringUtils.isNotBlank(questionTypePath))
            typeAttribPath = questionTypePath + "." + typeAttribPath;
        return ComQuestUtils.getComQuestApplicationMessages(language).get("questionType." + bean.getAttributeAsString(typeAttribPath));
    }
}
