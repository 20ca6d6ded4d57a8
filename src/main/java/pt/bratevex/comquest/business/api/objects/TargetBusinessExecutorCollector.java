/*
 * Target executor that does no work of its own and simply records each business instance it is
 * handed. After a run, getBusinessObjects lists them in the order AbstractTargetBusinessExecutor
 * supplied them. The profile, target, generator and survey arguments are not used.
 */
package pt.bratevex.comquest.business.api.objects;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.comquest.business.api.impl.AbstractProfileSQLDataSetImpl;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.utils.common.IBeanAttributes;

public class TargetBusinessExecutorCollector<T extends IBeanAttributes> extends AbstractTargetBusinessExecutor<T>
{
    private List<T> businessObjects = new ArrayList<>();

    public List<T> getBusinessObjects() {
        return businessObjects;
    }

    @Override
    protected boolean internalExecute(T businessInstance,
                                      IProfileInstance<T> profileInstance,
                                      ITargetInstance<T, IProfile<T>, IProfileInstance<T>> targetInstance,
                                      IProfileGeneratorAccount<? extends IBeanAttributes, AbstractProfileSQLDataSetImpl, ? extends IBeanAttributes> profileGeneratorInstance,
                                      IBeanAttributes profileGeneratorBeanInstance,
                                      TargetGenerator targetGenerator,
                                      List<SurveyInstance> generatedInstances)
    {
        // Returns the result of the list's add, which for an ArrayList is always true; duplicates
        // are kept.
        return businessObjects.add(businessInstance);
    }
}
