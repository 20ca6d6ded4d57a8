/*
 * Consumes survey instance records in pages of 200 and indexes each one by its profile instance's
 * parameter list, extended with the business key when one exists. Callers look surveys up through
 * getSurveyInstancesByParameterListCache.
 */
package pt.bratevex.comquest.business.api.objects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.model.dataset.IListProcessor;
import pt.bratevex.utils.common.StringUtils;

public class SurveyInstancesCacheCollector implements IListProcessor<SurveyInstance>
{
    private Map<String, SurveyInstance> surveyInstancesByParameterListCache = new HashMap<>();

    @Override
    public Integer getFetchPageSize() {
        return 200;
    }

    public Map<String, SurveyInstance> getSurveyInstancesByParameterListCache() {
        return surveyInstancesByParameterListCache;
    }

    @Override
    public boolean needsToConvertBeansToObjectArray() {
        return false;
    }

    public void processAllRecords(List<?> records) throws Exception
    {
        for(Object record : records)
        {
            processRecord(record);
        }
    }

    @Override
    public void processRecord(Object record) throws Exception {
        SurveyInstance surveyInstance = (SurveyInstance) record;
        String id = surveyInstance.getProfileInstance().getParameterList();

        if (StringUtils.isNotBlank(surveyInstance.getBusinessKey()))
        {
            // The key becomes the parameter list, a pipe and the business key, e.g. "x=1" and "B7"
            // give "x=1|B7"; a blank business key leaves the parameter list alone.
            id += '|' + surveyInstance.getBusinessKey();
        }

        // Duplicate keys keep the last record.
        surveyInstancesByParameterListCache.put(id, surveyInstance);
    }
}
