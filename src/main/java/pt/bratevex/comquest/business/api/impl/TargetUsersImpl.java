/*
 * Picks survey target users from the identity manager and runs a business executor over each one.
 * Each user is wrapped in a UserBean and turned into a profile instance for the target's account.
 * It is then checked against the target's active filters. If it passes, it goes to the executor
 * once, or once per bean made by each target generator. Survey instances the executor adds to a
 * per-user list go to the state change notifier. Counting, list generation and profile-instance
 * generation differ only in the executor and inner processor they pass in; filters, generators,
 * parameter cache, profile and account all come from the inherited target state.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetBusinessExecutor;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.AbstractServerProcessWorker;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.business.api.objects.TargetBusinessExecutorCollector;
import pt.bratevex.comquest.business.api.objects.TargetBusinessExecutorProfileInstanceCollector;
import pt.bratevex.comquest.business.implementations.comquest.ProfileUser;
import pt.bratevex.comquest.business.implementations.comquest.UserBean;
import pt.bratevex.comquest.business.rules.SurveyStateChangeNotifier;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IListProcessor;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Fixes the business type to UserBean, while the profile and profile instance types stay open for
 * the inherited target code.
 */
public class TargetUsersImpl<ProfileClass extends IProfile<UserBean>, ProfileInstanceClass extends IProfileInstance<UserBean>>
        extends
        AbstractTargetImpl<UserBean, ProfileClass, ProfileInstanceClass> {

    /**
     * Executor that counts instead of doing work: each execute call adds one, so it counts
     * executor calls rather than users seen.
     */
    private class CounterListProcessor implements
            ITargetBusinessExecutor<UserBean> {

        /**
         * Running count starting at zero, read directly by countGeneratedList once the run ends.
         */
        private Long                 totalItems = 0l;
        /**
         * Optional progress target; when null the count runs without reporting.
         */
        private AbstractServerProcessWorker worker;

        @SuppressWarnings("rawtypes")
        @Override
        public boolean execute(UserBean businessInstance,
                IProfileInstance<UserBean> profileInstance,
                ITargetInstance<UserBean, IProfile<UserBean>, IProfileInstance<UserBean>> targetInstance,
                IProfileGeneratorAccount<? extends IBeanAttributes, AbstractProfileSQLDataSetImpl, ? extends IBeanAttributes> profileGeneratorInstance,
                IBeanAttributes profileGeneratorBeanInstance,
                TargetGenerator targetGenerator,
                List<SurveyInstance> generatedInstances) {

            // Each increment pushes the new total to the worker as an int, so a progress display
            // grows while the count runs.
            totalItems++;
            if (worker != null) {
                worker.setTotal(totalItems.intValue());
            }
            // The processors in this class do not read this result.
            return true;
        }

        @Override
        public void reportBusinessInstancePass(UserBean businessInstance) {}

        /**
         * Must be set before processList runs for progress to be reported; passing null turns
         * reporting off.
         */
        public void setWorkerToNotify(AbstractServerProcessWorker worker2) {
            this.worker = worker2;
        }

    }


    /**
     * Used by processList to turn one identity-manager user into executor calls, reading filters,
     * generators, profile and account through thisParentClass.
     */
    private class ProcessListProcessor implements IListProcessor<UserBean> {

        private ITargetBusinessExecutor<UserBean>                                         businessExecutor;
        /**
         * When false, configured generators are skipped and the executor runs once per valid user
         * with null generator arguments.
         */
        private boolean                                                              processGenerators;

        private TargetUsersImpl<ProfileClass, ProfileInstanceClass> thisParentClass;

        public ProcessListProcessor(TargetUsersImpl<ProfileClass, ProfileInstanceClass> thisClass,
                ITargetBusinessExecutor<UserBean> businessExecutor,
                boolean processGenerators) {

            this.thisParentClass = thisClass;
            this.businessExecutor = businessExecutor;
            this.processGenerators = processGenerators;
        }


        @Override
        public Integer getFetchPageSize() {
            // Page size offered to a paging caller; the processList loop below hands users to
            // processRecord one at a time instead.
            return 200;
        }


        @Override
        public boolean needsToConvertBeansToObjectArray() {
            // Records stay as the user objects, which processRecord casts to IDIFUser.
            return false;
        }

        @Override
        public void processAllRecords(List<?> records) throws Exception {
            // Records are handled in order, and an exception from one stops the rest of the batch.
            for (Object record : records) {
                processRecord(record);
            }
        }

        @SuppressWarnings({
                "unchecked", "rawtypes"
        })
        @Override
        public void processRecord(Object record) throws Exception {
            // Any record that is not an IDIFUser throws ClassCastException, which processList logs
            // and then handles by its stopOnError rule.
            IDIFUser user = (IDIFUser) record;

            UserBean userBean = new UserBean(user);
            // Reported before filtering, so the executor hears of every user, including those
            // rejected below.
            businessExecutor.reportBusinessInstancePass(userBean);
            boolean isValid = true;
            // A fresh list per user: the executor adds the survey instances it creates, and only
            // this user's instances are notified at the end.
            List<SurveyInstance> generatedInstances = new ArrayList<SurveyInstance>();
            // Cast to ProfileUser because the generator accounts below are typed for it.
            ProfileUser profileInstance = (ProfileUser) this.thisParentClass.getProfile().getInstance(this.thisParentClass.getAccount().getId(), userBean)  ;

            if (this.thisParentClass.getHasFilters()) {
                // The && short-circuits, so once one filter rejects the user later filters are not
                // instantiated; with filters A, B, C and A invalid, B and C are never checked.
                // Each filter is looked up by its ID, and its parameters come from the cache under
                // the filter's own ID.
                for (String activeFilterID : this.thisParentClass.getTargetFilters().keySet()) {
                    IProfileFilter<UserBean, IProfile<UserBean>, UserBean> filter = (IProfileFilter<UserBean, IProfile<UserBean>, UserBean>) this.thisParentClass.getProfileFilters().get(activeFilterID);
                    isValid = isValid && filter.getInstance(profileInstance, this.thisParentClass.getFilterParametersCache().get(filter.getID())).isValid();
                }
            }

            // Generate businessClass

            if (isValid) {
                // Double cast through the raw ITargetInstance to the generic form the executor
                // signature needs; generics are not checked at run time.
                ITargetInstance<UserBean, IProfile<UserBean>, IProfileInstance<UserBean>> interfaceTypedParentClass = (ITargetInstance<UserBean, IProfile<UserBean>, IProfileInstance<UserBean>>) (ITargetInstance) this.thisParentClass;
                // Generators run only when the caller asks for them and the target has at least
                // one; otherwise the executor is called exactly once.
                if (this.processGenerators && !this.thisParentClass.getTargetGenerators().isEmpty()) {
                    for (TargetGenerator targetGenerator : this.thisParentClass.getTargetGenerators().values()) {
                        // The generator class is found by the target generator's class id, and the
                        // target generator's stored parameter list is mapped onto the generator's
                        // declared parameters before any beans are generated.
                        IProfileGenerator<UserBean, IProfile<UserBean>, UserBean> profileGenerator = (IProfileGenerator<UserBean, IProfile<UserBean>, UserBean>) this.thisParentClass.getProfileGenerators().get(targetGenerator.getGeneratorClassId());
                        IProfileGeneratorAccount<UserBean, ProfileUser, ? extends IBeanAttributes> profileGeneratorAccount = profileGenerator.getInstance(profileInstance, null, this.thisParentClass);
                        profileGeneratorAccount.setParameterValues(FilterParameter.parameterListToList(targetGenerator.getParameterList(), profileGeneratorAccount.getParameters()));

                        // One execute per generated bean, all sharing generatedInstances; with two
                        // generators yielding 2 and 3 beans the user causes five calls, and a
                        // generator yielding none causes no call.
                        for (IBeanAttributes generatorBeanInstance : profileGeneratorAccount.generateTargetList(profileInstance, null)) {
                            businessExecutor.execute(userBean, profileInstance, interfaceTypedParentClass, null, generatorBeanInstance, targetGenerator, generatedInstances);
                        }
                    }
                } else {
                    // The executor runs with null generator account, generator bean and target
                    // generator.
                    businessExecutor.execute(userBean, profileInstance, interfaceTypedParentClass, null, null, null, generatedInstances);
                }
            }
            // Notification waits until every generator loop for this user has finished, and only
            // users that passed the filters can have anything in the list.
            if (!generatedInstances.isEmpty()) {
                for (SurveyInstance surveyInstance : generatedInstances) {
                    SurveyStateChangeNotifier.notifySurveyInstanceGenerationAfterAllGenreratorInstancesAreGenerated(surveyInstance);
                }
            }
        }
    }
    
    /**
     * Used by processProfileInstanceList: same per-user flow, but the filter flag is the outer
     * hasFilters field and users without a profile instance are never executed.
     */
    private class ProcessProfileInstanceListProcessor implements IListProcessor<IBeanAttributes> {

        private ITargetBusinessExecutor<UserBean>                                         businessExecutor;
        private boolean                                                              processGenerators;

        private TargetUsersImpl<ProfileClass, ProfileInstanceClass> thisParentClass;

        public ProcessProfileInstanceListProcessor(TargetUsersImpl<ProfileClass, ProfileInstanceClass> thisClass,
                ITargetBusinessExecutor<UserBean> businessExecutor,
                boolean processGenerators) {

            this.thisParentClass = thisClass;
            this.businessExecutor = businessExecutor;
            this.processGenerators = processGenerators;
        }


        @Override
        public Integer getFetchPageSize() {
            // Page size offered to a paging caller; processProfileInstanceList also hands users to
            // processRecord one at a time.
            return 5000;
        }


        @Override
        public boolean needsToConvertBeansToObjectArray() {
            return false;
        }

        @Override
        public void processAllRecords(List<?> records) throws Exception {
            for (Object record : records) {
                processRecord(record);
            }
        }

        @SuppressWarnings({
                "unchecked", "rawtypes"
        })
        @Override
        public void processRecord(Object record) throws Exception {
            IDIFUser user = (IDIFUser) record;

            UserBean businessInstance = new UserBean(user);
            // Reported before both the filter check and the null profile check below.
            businessExecutor.reportBusinessInstancePass(businessInstance);
            
            boolean isValid = true;
            List<SurveyInstance> generatedInstances = new ArrayList<SurveyInstance>();
            // May be null, which the check below handles by skipping execution for this user.
            ProfileUser profileInstance = (ProfileUser) this.thisParentClass.getProfile().getInstance(this.thisParentClass.getAccount().getId(), businessInstance)  ;

            // Reads the outer hasFilters field directly, where ProcessListProcessor calls
            // getHasFilters().
            if (hasFilters) {
                for (String activeFilterID : this.thisParentClass.getTargetFilters().keySet()) {
                    IProfileFilter<UserBean, IProfile<UserBean>, UserBean> filter = (IProfileFilter<UserBean, IProfile<UserBean>, UserBean>) this.thisParentClass.getProfileFilters().get(activeFilterID);
                    isValid = isValid && filter.getInstance(profileInstance, this.thisParentClass.getFilterParametersCache().get(filter.getID())).isValid();
                }
            }
            
            if (isValid) {
                // A user without a profile instance is still reported to the executor but causes
                // no execute call.
                if (profileInstance != null) {
                    ITargetInstance<UserBean, IProfile<UserBean>, IProfileInstance<UserBean>> interfaceTypedParentClass = (ITargetInstance<UserBean, IProfile<UserBean>, IProfileInstance<UserBean>>) (ITargetInstance) this.thisParentClass;
                    // Same generator rule as ProcessListProcessor: run only when asked for and at
                    // least one is configured.
                    if (this.processGenerators && !this.thisParentClass.getTargetGenerators().isEmpty()) {
                        for (TargetGenerator targetGenerator : this.thisParentClass.getTargetGenerators().values()) {
                            IProfileGenerator<UserBean, IProfile<UserBean>, UserBean> profileGenerator = (IProfileGenerator<UserBean, IProfile<UserBean>, UserBean>) this.thisParentClass.getProfileGenerators().get(targetGenerator.getGeneratorClassId());
                            IProfileGeneratorAccount<UserBean, ProfileUser, ? extends IBeanAttributes> profileGeneratorAccount = profileGenerator.getInstance(profileInstance, null, this.thisParentClass);
                            profileGeneratorAccount.setParameterValues(FilterParameter.parameterListToList(targetGenerator.getParameterList(), profileGeneratorAccount.getParameters()));
    
                            for (IBeanAttributes generatorBeanInstance : profileGeneratorAccount.generateTargetList(profileInstance, null)) {
                                businessExecutor.execute(businessInstance, profileInstance, interfaceTypedParentClass, null, generatorBeanInstance, targetGenerator, generatedInstances);
                            }
                        }
                    } else {
                        businessExecutor.execute(businessInstance, profileInstance, interfaceTypedParentClass, null, null, null, generatedInstances);
                    }
                }
            }
            // Notifies each survey instance this user produced, after all of this user's generator
            // loops.
            if (!generatedInstances.isEmpty()) {
                for (SurveyInstance surveyInstance : generatedInstances) {
                    SurveyStateChangeNotifier.notifySurveyInstanceGenerationAfterAllGenreratorInstancesAreGenerated(surveyInstance);
                }
            }
        }
    }

    /**
     * All target state, including filters and generators, is set up by the superclass from the
     * profile and target id.
     */
    public TargetUsersImpl(ProfileClass profile, Long targetId) throws DataSetException,
            DefinitionClassNotAnnotated {
        super(profile, targetId);
    }

    @Override
    public Long countGeneratedList(AbstractServerProcessWorker worker) throws DataSetException,
            PropertyVetoException, SQLException,
            DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException {

        // Looked up from the IoC registry on each call and used only by the branch with no filters
        // and no generators.
        IIdentityManager identityManager = (IIdentityManager) DIFIoCRegistry.getRegistry().getImplementation(
                IIdentityManager.class);
        // Any filter or generator means users may count as zero or several targets, so a plain
        // user count would be wrong.
        if (getHasFilters() || !getTargetGenerators().isEmpty()) {
            // stopOnError is false here, so a user whose processing throws is logged, skipped and
            // adds nothing to the count.
            TargetUsersImpl<ProfileClass, ProfileInstanceClass>.CounterListProcessor counter = new CounterListProcessor();
            counter.setWorkerToNotify(worker);
            processList(counter, false, true);
            // With filters or generators the count comes from a full dry run through processList with generators
            // on. The executor is called once per generator bean of each user who passes every
            // filter, so a user with three generator beans adds 3 and a filtered-out user adds 0.
            return counter.totalItems;
        } else {
            // Without filters or generators every user is a target, so the identity manager's int count is
            // widened to long and no per-user work is done.
            return Integer.valueOf(identityManager.countAllUsers()).longValue();
        }
    }

    @Override
    public List<UserBean> generateList() throws DataSetException,
                PropertyVetoException,
                SQLException,
                DefinitionClassNotAnnotated,
                IdentityManagerException,
                MissingContextException,
                RuleGroupException {

        // A fresh collector per call, so results from earlier runs are never mixed in.
        TargetBusinessExecutorCollector<UserBean> executor = new TargetBusinessExecutorCollector<UserBean>();
        // stopOnError is true and generators are off, so each valid user is collected once and
        // the first user whose processing throws fails the call.
        processList(executor, true, false);

        return executor.getBusinessObjects();
    }
    
    @Override
    public void setSurveyInstancesByParameterListCache(Map<String, SurveyInstance> surveyInstancesByParameterListCache) {
    }

    @Override
    public List<ProfileInstanceClass> generateProfileInstanceList() throws DataSetException,
                PropertyVetoException,
                SQLException,
                DefinitionClassNotAnnotated,
                IdentityManagerException,
                MissingContextException,
                RuleGroupException {
        // Uses the profile-instance processor, so users without a profile instance are left out,
        // and generators are off.
        TargetBusinessExecutorProfileInstanceCollector<UserBean> executor = new TargetBusinessExecutorProfileInstanceCollector<UserBean>();
        processProfileInstanceList(executor, true, false);

        // Unchecked cast of the collected instances to ProfileInstanceClass.
        return (List<ProfileInstanceClass>) executor.getProfileInstances();
    }
    

    @Override
    public void processList(ITargetBusinessExecutor<UserBean> businessExecutor,
            boolean stopOnError,
            boolean processGenerators) throws DataSetException, PropertyVetoException,
            SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException {

        // Users come from getAllUsers and are handled in order, one call to processRecord each.
        IIdentityManager identityManager = (IIdentityManager) DIFIoCRegistry.getRegistry().getImplementation(
                IIdentityManager.class);

        // One processor serves all users; per-user state such as generatedInstances lives inside
        // processRecord.
        TargetUsersImpl<ProfileClass, ProfileInstanceClass>.ProcessListProcessor processor = new ProcessListProcessor(this, businessExecutor, processGenerators);

        for (IDIFUser user : identityManager.getAllUsers()) {
            try {
                processor.processRecord(user);
            } catch (Exception e) {
                // Logged at info level with the user added to the exception context, before
                // deciding whether to rethrow.
                DIFLogger.getLogger().info(
                        new BusinessException("Error processing the user", e)
                        .addToExceptionContext("Current User", user).getRenderedExceptionContext());

                // With stopOnError the run ends at the first failing user and the caller gets the
                // error; users processed before it keep their effects.
                if (stopOnError) {
                    throw new DataSetException("Error processing the user", e);
                }
            }
        }
    }

    @Override
    public void processList(ITargetBusinessExecutor<UserBean> businessExecutor,
            boolean stopOnError,
            boolean processGenerators,
            boolean singleTransaction) throws DataSetException,
            PropertyVetoException,
            SQLException,
            DefinitionClassNotAnnotated,
            IdentityManagerException,
            MissingContextException,
            RuleGroupException {
        // singleTransaction has no effect for user targets; this runs the same as the
        // three-argument form.
        processList(businessExecutor, stopOnError, processGenerators);
    }


	@Override
	public void processProfileInstanceList(ITargetBusinessExecutor<UserBean> businessExecutor,
			boolean stopOnError,
			boolean processGenerators) throws DataSetException,
            PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException {
		
		// Same loop as processList, but each user goes through the profile-instance processor.
		IIdentityManager identityManager = (IIdentityManager) DIFIoCRegistry.getRegistry().getImplementation(
				IIdentityManager.class);

		TargetUsersImpl<ProfileClass, ProfileInstanceClass>.ProcessProfileInstanceListProcessor processor = new ProcessProfileInstanceListProcessor(this, businessExecutor, processGenerators);

		for (IDIFUser user : identityManager.getAllUsers()) {
			try {
				processor.processRecord(user);
			} catch (Exception e) {
				// Failures here are logged at debug level, unlike processList which logs at info.
				DIFLogger.getLogger().debug(
						new BusinessException("Error processing the user", e)
						.addToExceptionContext("Current User", user).getRenderedExceptionContext());

				// Same stopOnError rule as processList: the first failing user ends the run, and
				// users handled before it keep their effects.
				if (stopOnError) {
					throw new DataSetException("Error processing the user", e);
				}
			}
		}

	}

}
