/*
 * Base class for target executors. It wraps the subclass's internalExecute so that a failing
 * business instance is logged and recorded rather than thrown. Failures are kept per business
 * instance up to an optional limit, and a flag is set once the limit is exceeded. Callers read
 * both afterwards, for example to build a BatchExecutionResult.
 */
package pt.bratevex.comquest.business.api.objects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.impl.AbstractProfileSQLDataSetImpl;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetBusinessExecutor;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * The business executor must extend this class to be able to execute the task/process associated to a target 
 */
public abstract class AbstractTargetBusinessExecutor<T extends IBeanAttributes> implements ITargetBusinessExecutor<T> {

    /**
     * Raised by reportBusinessInstancePass, separate from the error bookkeeping in execute.
     */
    private Long businessInstancesProcessed = 0L;
    /**
     * Keyed by business instance in a HashMap, so a second failure for an equal instance replaces
     * the earlier entry without growing the map.
     */
    private Map<T, Exception> errors = new HashMap<T, Exception>();
    /**
     * -1 means no limit on recorded errors.
     */
    private long maxErrors = -1;
    private boolean moreErrorsOccurred = false;

    public AbstractTargetBusinessExecutor() {

        super();

    }

    /**
     * 
     * @param maxErrors the number of errors allowed until the task is ended
     */
    public AbstractTargetBusinessExecutor(long maxErrors) {

        super();
        
        this.maxErrors = maxErrors;

    }

    @Override
    public boolean execute(T businessInstance, IProfileInstance<T> profileInstance, ITargetInstance<T, IProfile<T>, IProfileInstance<T>> targetInstance, IProfileGeneratorAccount<? extends IBeanAttributes, AbstractProfileSQLDataSetImpl, ? extends IBeanAttributes> profileGeneratorInstance, IBeanAttributes profileGeneratorBeanInstance, TargetGenerator targetGenerator, List<SurveyInstance> generatedInstances) {

        boolean result = false;

        try {

            result = internalExecute(businessInstance, profileInstance, targetInstance, profileGeneratorInstance, profileGeneratorBeanInstance, targetGenerator, generatedInstances);

        } catch (Exception e) {

            // Logs at WARN with the profile and target instances attached as context, then
            // continues instead of rethrowing.
            new BusinessException("Exception executing the business task for the current target instance", e).addToExceptionContext("BusinessInstance", profileInstance).addToExceptionContext("TargetInstance", targetInstance).log(LogLevel.WARN);

            // With maxErrors 2, the first two distinct failures are stored and the third only sets
            // moreErrorsOccurred. With 0, nothing is stored and the first failure sets the flag.
            if (maxErrors == -1 || (errors.size() < maxErrors)) {

                errors.put(businessInstance, e);

            } 
            else {

                moreErrorsOccurred = true;

            }

            // A failed instance always reports false, whatever internalExecute had returned.
            result = false;

        }

        return result;

    }

    /**
     * Returns the internal map itself, so later executions keep changing what the caller holds.
     */
    public Map<T, Exception> getErrors() {

        return errors;

    }

    /**
     * Subclasses put the real work here; any exception thrown is caught and counted by execute.
     */
    protected abstract boolean internalExecute(T businessInstance, IProfileInstance<T> profileInstance, ITargetInstance<T, IProfile<T>, IProfileInstance<T>> targetInstance, IProfileGeneratorAccount<? extends IBeanAttributes, AbstractProfileSQLDataSetImpl, ? extends IBeanAttributes> profileGeneratorInstance, IBeanAttributes profileGeneratorBeanInstance, TargetGenerator targetGenerator, List<SurveyInstance> generatedInstances) throws Exception;

    public boolean isMoreErrorsOccurred() {

        return moreErrorsOccurred;

    }

    @Override
    public void reportBusinessInstancePass(T businessInstance) {

        businessInstancesProcessed++;

    }
    
    /**
     * Only affects later failures; errors already recorded stay in the map.
     */
    public void setMaxErrors(long maxErrors) {
        
        this.maxErrors = maxErrors;
        
    }

}
