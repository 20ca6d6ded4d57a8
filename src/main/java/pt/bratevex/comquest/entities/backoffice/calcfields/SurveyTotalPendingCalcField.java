/*
 * Fills two kinds of survey grid cells from per-survey totals. "endDateCalc" shows the end date
 * plus any maximum end date found in the totals, and "stats" shows answered against total. The
 * grid must call prepareData before getValue. It collects the survey ids of the result rows and
 * loads their totals once into totalsBySurvey, keyed by survey id, which getValue then reads. Each
 * row is the survey itself, or holds it at surveyAttributePath.
 */
package pt.bratevex.comquest.entities.backoffice.calcfields;

import java.util.Date;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

public class SurveyTotalPendingCalcField extends AbstractCalcField {

    /**
     * Path used to the attribute
     */
    private String surveyAttributePath = null;
    /**
     * Totals grouped by survey ID
     */
    private Map<String, GenericBeanAttributes> totalsBySurvey = null;

    /**
     * Constructors
     */
    public SurveyTotalPendingCalcField() {
        super();
    }

    public SurveyTotalPendingCalcField(String surveyAttributePath) {
        this();
        // The same path is used both to reach the survey in getValue and to build the id path in
        // prepareData.
        this.surveyAttributePath = surveyAttributePath;
    }

    @Override
    public String getOrderByField() {
        return null;
    }

    @Override
    public String getValue(Object record, String calcFieldID) {
        // With a blank path the row is cast to Survey directly. Otherwise the row must be
        // IBeanAttributes, and its attribute at the path must be a Survey.
        Survey survey = (Survey) (StringUtils.isBlank(surveyAttributePath) ? record : ((IBeanAttributes) record).getAttribute(surveyAttributePath));

        // prepareData loads totalsBySurvey before this runs. A failed load or a survey missing
        // from the map gives null totals.
        GenericBeanAttributes totals = totalsBySurvey == null ? null : totalsBySurvey.get(survey.getId().toString());

        // Any calcFieldID other than the two handled below leaves the cell null.
        String result = null;
        if ("endDateCalc".equals(calcFieldID)) {
            result = DateUtils.simpleDateToString(survey.getEndDate());
            // The totals can carry a maxEndDate. It is shown in red after the survey's own end
            // date.
            if (totals != null && totals.getAttribute("maxEndDate") != null) {
                Object maxDate = totals.getAttribute("maxEndDate");
                if (maxDate != null) {
                    String maxDateString = "<span class=\"redtext\">(" + DateUtils.simpleDateToString((Date) maxDate) + ")</span><sup>*</sup>";
                    // For example, end date D1 and max date D2 give "D1<br/><span
                    // class=\"redtext\">(D2)</span><sup>*</sup>". If the end date is blank, only
                    // the red part is shown.
                    if (StringUtils.isNotBlank(result))
                        result += "<br/>" + maxDateString;
                    else
                        result = maxDateString;
                }
            }

        } else if ("stats".equals(calcFieldID)) {
            // Stays "n/a" when no totals were loaded for the survey, or when building the text
            // fails.
            result = "n/a";
            try {

                if (totals != null) {
                    // In plain text mode only "answered/total" is returned, for example "12/40".
                    // Otherwise a 65px progress bar is returned, followed by the answered count.
                    if (!isPlainTextMode()) {
                        result = "<progress style=\"width:65px;\" value=\"" + totals.getAttributeAsString("answered") + "\" max=\"" + totals.getAttributeAsString("total") + "\"></progress>"
                                + "<span style=\"display:inline-block;text-align:right;width:30px;font-size:9px;\">" + totals.getAttributeAsString("answered") + "</span>";
                    } else {
                        result = totals.getAttributeAsString("answered") + "/" + totals.getAttributeAsString("total");
                    }
                }
            } catch (Exception e) {
                // Any exception is printed and not rethrown, so the cell keeps "n/a".
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void prepareData(List<IBeanAttributes> results) {
        // For a path "p" the survey id is read as "p.id". Without a path it is read as "id".
        String surveyIDPath = (StringUtils.isBlank(surveyAttributePath) ? "id" : surveyAttributePath + "." + "id");
        String surveyIDList = CollectionUtils.listToCommaSeparatedString(results, surveyIDPath);

        // Totals are loaded only on the first call. Later calls with other rows reuse the map, so
        // surveys missing from it show no totals.
        if (totalsBySurvey == null) {
            try {
                totalsBySurvey = ComQuestRules.getInstance().getTotalsForSurveysBySurveyIDList(surveyIDList);

            } catch (MissingContextException e) {
                // Each failure is only printed. The map stays null, so getValue falls back to its
                // defaults, and the next prepareData call tries the load again.
                e.printStackTrace();
            } catch (RuleGroupException e) {
                e.printStackTrace();
            } catch (DataSetException exception) {
                exception.printStackTrace();
            }
        }
    }

}
