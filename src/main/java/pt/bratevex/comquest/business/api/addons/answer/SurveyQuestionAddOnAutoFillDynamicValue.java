package pt.bratevex.comquest.business.api.addons.answer;

import java.util.Map;

import pt.bratevex.comquest.business.api.addons.AbstractAddOn;
import pt.bratevex.comquest.business.api.addons.AddOnType;
import pt.bratevex.comquest.business.api.addons.ISurveyQuestionAddOn;
import pt.bratevex.comquest.business.api.addons.SurveyStateChange;
import pt.bratevex.comquest.business.api.reports.IReportContentElement;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;

/**
 * Add-On de preenchimento directo de resposta de uma Questão de acordo com valore sclculados
 */
public class SurveyQuestionAddOnAutoFillDynamicValue extends AbstractAddOn implements ISurveyQuestionAddOn {

    /**
     * Survey-level change hook. Nothing is done at survey level and false is always returned,
     * meaning not executed.
     */
    @Override
    public boolean execute(Survey survey, SurveyStateChange changePerformed, Question questionChanged, Map<String, String> parameterValues) {
        return false;
    }

    /**
     * Executa o Add-On quando uma questão é alterada
     *
     * @param instance        Instância do inquérito
     * @param changePerformed Alteração ao inquérito efectuada
     * @param question        Questão que foi alterada
     * @param parameterValues Valores dos parâmetros para execução
     * @return TRUE caso o Add-On tenha sido executado com sucesso
     */
    public boolean execute(SurveyInstance instance, SurveyStateChange changePerformed, Question question, Answer answerToUpdate, Map<String, String> parameterValues) {
        // Instance-level hook that receives answerToUpdate. No value is computed or written, and
        // false is returned.
        return false;
    }

    /**
     * Produz o objecto de representação nos relatórios para o respectivo Add-On
     *
     * @param surveyDefinition Definição do inquérito
     * @param question         Questão sobre a qual executar o Add-On
     * @param parameterValues  Valores dos parâmetros para execução
     * @return Instancia de IReportContentElement
     */
    public IReportContentElement getReportContent(Survey surveyDefinition, Question question, Map<String, String> parameterValues) {
        // Report output is not supported here. The misuse is reported first, and if that call
        // returns, callers get null and must handle it.
        reportBadUsage();
        return null;
    }

    /**
     * Parameter definitions.
     * No parameters are required for this one.
     */
    protected void initializeParameterDefinition() {

    }

    /**
     * Set the type of this add-on
     */
    protected void initializeTypeAndActionBinds() {
        // Registered as an auto-fill add-on that fires on each instance creation.
        defineType(AddOnType.AUTO_FILL);
        bindToAction(SurveyStateChange.INSTANCE_CREATION_ON_EACH);
    }

    /**
     * Recebe o indicação do Add-On poder ser chamdo ou não
     *
     * @return True if it is to be enabled
     */
    public boolean isActive() {
        // Returning false marks the add-on as not callable.
        return false;
    }
}
