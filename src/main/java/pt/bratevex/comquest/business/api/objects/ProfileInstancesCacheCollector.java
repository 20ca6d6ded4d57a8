/*
 * Consumes records fetched in pages of 200 and indexes each one as a ProfileInstance by its
 * parameter list. Callers can then look a profile instance up by that string through
 * getProfileInstancesByParameterListCache.
 */
package pt.bratevex.comquest.business.api.objects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.model.dataset.IListProcessor;

public class ProfileInstancesCacheCollector implements IListProcessor<SurveyInstance>
{
    private Map<String, ProfileInstance> profileInstancesByParameterListCache = new HashMap<>();

    @Override
    public Integer getFetchPageSize() {
        return 200;
    }

    public Map<String, ProfileInstance> getProfileInstancesByParameterListCache() {
        return profileInstancesByParameterListCache;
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
        ProfileInstance profileInstance = (ProfileInstance) record;
        String id = profileInstance.getParameterList();
        // A later record with the same parameter list replaces the earlier one, so the map holds
        // the last one seen.
        profileInstancesByParameterListCache.put(id, profileInstance);
    }
}
