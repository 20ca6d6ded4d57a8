/*
 * Defines the callback run for each business instance of a target. execute receives the instance
 * with its profile instance, target, generator account and bean, target generator and the list of
 * generated survey instances, and returns a boolean. reportBusinessInstancePass is a separate
 * notification per instance.
 */
package pt.bratevex.comquest.business.api.interfaces;

import java.util.List;

import pt.bratevex.comquest.business.api.impl.AbstractProfileSQLDataSetImpl;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.utils.common.IBeanAttributes;

public interface ITargetBusinessExecutor<T extends IBeanAttributes> {

    public boolean execute(T businessInstance, IProfileInstance<T> profileInstance, ITargetInstance<T, IProfile<T>, IProfileInstance<T>> targetInstance, IProfileGeneratorAccount<? extends IBeanAttributes, AbstractProfileSQLDataSetImpl, ? extends IBeanAttributes> profileGeneratorInstance, IBeanAttributes profileGeneratorBeanInstance, TargetGenerator targetGenerator, List<SurveyInstance> generatedInstances);

    public void reportBusinessInstancePass(T businessInstance);

}
