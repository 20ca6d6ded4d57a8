/*
 * Runs a target's selection over a profile's SQL data set and hands each selected business record
 * to a target business executor. The constructor builds one query from the profile's data set and
 * adds joins and conditions for every target filter that can be checked in SQL. The count, list
 * and process methods all run that same query. Two inner list processors then apply any remaining
 * in-memory filters to each record and resolve its profile instance, looking it first up in a
 * parameter-keyed cache. They then call the executor once per generated bean, or once without a
 * generator. The process methods own a session transaction only when none was active on entry;
 * generated survey instances trigger state-change notifications.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilterAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetBusinessExecutor;
import pt.bratevex.comquest.business.api.objects.AbstractServerProcessWorker;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.business.api.objects.ProfileInstancesCacheCollector;
import pt.bratevex.comquest.business.api.objects.SQLTraceLoggerTargetImpl;
import pt.bratevex.comquest.business.api.objects.TargetBusinessExecutorCollector;
import pt.bratevex.comquest.business.api.objects.TargetBusinessExecutorProfileInstanceCollector;
import pt.bratevex.comquest.business.rules.SurveyStateChangeNotifier;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.IListProcessor;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class TargetSQLDataSetImpl extends AbstractTargetImpl<GenericBeanAttributes, IProfile<GenericBeanAttributes>, IProfileInstance<GenericBeanAttributes>> {

    /**
     * Resolved once from the IoC registry when the class is loaded and shared by every target
     * instance; used here only to query profile instances for the cache.
     */
    protected static IComQuestService comQuestService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);

    /**
     * True when at least one profile filter cannot be checked in the SQL query, so records must
     * also be checked one by one in memory. It is set only by the constructor.
     */
    protected Boolean                  needsToParseAllRecords;

    /**
     * Data set taken from the profile at construction; the query below is built from it.
     */
    private IDataSet<GenericBeanAttributes>    dataSet;

    /**
     * Profile instances keyed by the string form of their parameter map, loaded lazily on first
     * use. The setter can replace it, and setting null makes the next read reload it.
     */
    private Map<String, ProfileInstance> profileInstancesByParameterListCache = null;
    /**
     * Single query shared by counting and processing; the constructor adds the filter joins and
     * conditions to it, so every later run sees the same filtered selection.
     */
    private Query<GenericBeanAttributes>       query;
    /**
     * Optional cache of survey instances; when set, it replaces the profile instance cache in
     * lookups.
     */
    private Map<String, SurveyInstance> surveyInstancesByParameterListCache;

    /**
     * Order matters: the data set must be read and the query created before any filter can add
     * joins or conditions to it.
     */
    public TargetSQLDataSetImpl(AbstractProfileSQLDataSetImpl profile, Long targetID) throws DataSetException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, ConfigurationException {
        super(profile, targetID);
        this.dataSet = ((AbstractProfileSQLDataSetImpl) this.getProfile()).getDataSet();

        // A trace interceptor is installed only when the SQL data set has none, so an interceptor
        // set elsewhere is kept.
        if (this.dataSet instanceof SQLDataSet) {
            SQLDataSet sqlDataSet = ((SQLDataSet) this.dataSet);
            if (sqlDataSet.getTraceInterceptor() == null) {
                sqlDataSet.setTraceInterceptor(new SQLTraceLoggerTargetImpl(this.profile, targetID));
            }
        }

        this.query = this.dataSet.query();
        // A target with no filter rows leaves hasFilters false, and the query then selects every
        // record of the data set.
        this.hasFilters = !this.getTarget().getTargetFilters().isEmpty();

        this.needsToParseAllRecords = false;

        // Called for its effect of preparing the filter parameter cache; the return value is
        // discarded, and the loop reads the cache again for each filter.
        this.getFilterParametersCache();
        if (this.hasFilters) {
            // The loop covers every filter of the profile. needsToParseAllRecords therefore
            // becomes true if any profile filter lacks query validation, even one that this target
            // does not use. Only filters present on the target change the query.
            for (IProfileFilter<GenericBeanAttributes, IProfile<GenericBeanAttributes>, GenericBeanAttributes> filter : this.profile.getFilters().values()) {
                this.needsToParseAllRecords = this.needsToParseAllRecords || !filter.hasValidationByQuery();
                if (this.getTargetFilters().containsKey(filter.getID())) {
                    IProfileFilterAccount<GenericBeanAttributes, IProfileAccount<GenericBeanAttributes>, GenericBeanAttributes> filterAccount = filter
                        .<IProfileAccount<GenericBeanAttributes>> getInstance((IProfileAccount<GenericBeanAttributes>) this.getProfile(),
                            this.getFilterParametersCache().get(filter.getID()));
                    // Joins are applied before this filter's conditions are added to the same
                    // query.
                    filterAccount.applyValidationQueryJoins(this.getQuery());
                    filterAccount.applyValidationQueryFilters(this.getQuery(), filterAccount.getParameterValues());
                }
            }
        }
    }

    @Override
    public Long countGeneratedList(
	AbstractServerProcessWorker worker)
	throws DataSetException,
	    PropertyVetoException,
	    SQLException,
	    DefinitionClassNotAnnotated,
	    IdentityManagerException,
	    MissingContextException,
	    RuleGroupException {

	// Counts only what the SQL conditions select; records that would later fail an in-memory
	// filter check are still included in this number.
	return this.getQuery().count();
    }

    @Override
    public List<GenericBeanAttributes> generateList()
	throws DataSetException,
	    PropertyVetoException,
	    SQLException,
	    DefinitionClassNotAnnotated,
	    IdentityManagerException,
	    MissingContextException,
	    RuleGroupException {
	// Uses the three-argument processList, so the run gets a single transaction when none is
	// active; stopOnError is true and generators are not processed.
	TargetBusinessExecutorCollector<GenericBeanAttributes> executor = new TargetBusinessExecutorCollector<GenericBeanAttributes>();
	this.processList(executor, true, false);
	return executor.getBusinessObjects();
    }

    @Override
    public List<IProfileInstance<GenericBeanAttributes>> generateProfileInstanceList()
	throws DataSetException,
	    PropertyVetoException,
	    SQLException,
	    DefinitionClassNotAnnotated,
	    IdentityManagerException,
	    MissingContextException,
	    RuleGroupException {
	// Collects profile instances instead of business objects, through the profile-instance
	// processor with generators off.
	TargetBusinessExecutorProfileInstanceCollector<GenericBeanAttributes> executor = new TargetBusinessExecutorProfileInstanceCollector<GenericBeanAttributes>();
	this.processProfileInstanceList(executor, true, false);
	return executor.getProfileInstances();
    }

    @Override
    public Collection<AttributeDefinition> getAttributeDefinitions() throws DefinitionClassNotAnnotated {
	// Copies each data set attribute's id, description and type into the business-layer attribute
	// definition type; the order follows the data set's attribute map values.
	List<AttributeDefinition> list = new ArrayList<AttributeDefinition>();
	for (pt.bratevex.utils.common.AttributeDefinition attribute : this.getDataSet().getAttributesDefinition().values()) {
	    list.add(new AttributeDefinition(attribute.getDatabaseId(), attribute.getDescription(), attribute.getType()));
	}
	return list;
    }

    /**
     * When the survey instance cache is set, it alone is consulted. For example, parameters "a=1"
     * with business key "K" give the key "a=1|K", and a blank or null key gives just "a=1". A miss
     * then returns null without trying the profile instance cache. Callers in this class pass a
     * null business key.
     */
    protected ProfileInstance getCachedProfileInstance(String profileInstanceParameters, String businessKey) {
	if (surveyInstancesByParameterListCache != null) {
	    SurveyInstance surveyInstance = surveyInstancesByParameterListCache.get(
		profileInstanceParameters + (StringUtils.isNotBlank(businessKey) ? "|" + businessKey : ""));
	    if (surveyInstance == null) {
	        return null;
	    } else {
	        return surveyInstance.getProfileInstance();
	    }
	}
	// Reached only when no survey instance cache is set; this may trigger the lazy load below.
	return this.getProfileInstancesByParameterListCache().get(profileInstanceParameters);
    }

    public IDataSet<GenericBeanAttributes> getDataSet() {
        return this.dataSet;
    }

    public Boolean getNeedsToParseAllRecords() {
	return this.needsToParseAllRecords;
    }

    public Map<String, ProfileInstance> getProfileInstancesByParameterListCache() {
        // Loads once, keyed by profile and account. After a failure the empty map stays in place,
        // so later calls do not retry and every record creates its profile instance without a
        // cached one.
        if (this.profileInstancesByParameterListCache == null) {
            try {
                ProfileInstancesCacheCollector listProcessor = new ProfileInstancesCacheCollector();
                Query<ProfileInstance> query = comQuestService.getProfileInstanceDataSet().query();
                query.addJoin(ProfileInstance.FK().accountProfile(), JoinType.NORMAL);
                // Selects only instances whose account profile belongs to this profile class and
                // to this target's account. The account id is compared as a string.
                query.equals(ProfileInstance.FK().accountProfile().PROFILECLASSID(), this.getProfile().getID());
                query.equals(ProfileInstance.FK().accountProfile().account().ID(), this.getAccount().getId().toString());
                query.processList(listProcessor);
                this.profileInstancesByParameterListCache = listProcessor.getProfileInstancesByParameterListCache();
            } catch (Exception e) {
                // Any failure during loading is logged as a warning with the target in its context
                // instead of being thrown, so processing can continue without the cache.
                this.profileInstancesByParameterListCache = new HashMap<String, ProfileInstance>();
                DIFLogger.getLogger().warn(new BusinessException("Error collecting the profile instances cache", e)
                    .addToExceptionContext("Target", this.getTarget()).getRenderedExceptionContext());
            }
        }
        return this.profileInstancesByParameterListCache;
    }

    public void setProfileInstancesByParameterListCache(Map<String, ProfileInstance> profileInstancesByParameterListCache) {
	this.profileInstancesByParameterListCache = profileInstancesByParameterListCache;
    }

    public Query<GenericBeanAttributes> getQuery() {
	return this.query;
    }

    @Override
    public void processList(ITargetBusinessExecutor<GenericBeanAttributes> businessExecutor, boolean stopOnError, boolean processGenerators) throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException {
        // Defaults to singleTransaction = true.
        this.processList(businessExecutor, stopOnError, processGenerators, true);
    }

    @Override
    public void processList(ITargetBusinessExecutor<GenericBeanAttributes> businessExecutor, boolean stopOnError, boolean processGenerators,
	boolean singleTransaction) throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException {
	// The transaction is opened here only when none is active and singleTransaction is requested.
	// If the caller already has one, the caller keeps control of its commit and rollback.
	boolean wasTransactionActive = ComQuestFactory.getSession().getTransaction().isActive();
	if (!wasTransactionActive && singleTransaction) {
	    ComQuestFactory.getSession().beginTransaction();
	}
	ProcessListProcessor processor = new ProcessListProcessor(this, businessExecutor, processGenerators);
	try {
	    // Record processing may itself commit and restart the session transaction whenever survey
	    // instances are generated. The commit below therefore covers only the work done since the
	    // last such restart.
	    this.getQuery().processList(processor);
	    if (!wasTransactionActive && singleTransaction) {
	        ComQuestFactory.getSession().getTransaction().commit();
	    }
	} finally {
	    // Still active in the finally block means processing threw before the commit; only a
	    // transaction opened by this method is rolled back.
	    if (!wasTransactionActive && singleTransaction && ComQuestFactory.getSession().getTransaction().isActive()) {
	        ComQuestFactory.getSession().getTransaction().rollback();
	    }
	}
    }

    @Override
    public void processProfileInstanceList(ITargetBusinessExecutor<GenericBeanAttributes> businessExecutor, boolean stopOnError, boolean processGenerators) throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException {
        // Unlike processList, this variant has no singleTransaction switch; it opens a transaction
        // whenever none is active.
        boolean wasTransactionActive = ComQuestFactory.getSession().getTransaction().isActive();

	if (!wasTransactionActive) {
	    ComQuestFactory.getSession().beginTransaction();
	}

	ProcessProfileInstanceListProcessor processor = new ProcessProfileInstanceListProcessor(this, businessExecutor, processGenerators);

	try {
	    this.getQuery().processList(processor);

	    if (!wasTransactionActive) {
	        ComQuestFactory.getSession().getTransaction().commit();
	    }
	} finally {
	    // Rolls back only a transaction this method started and that was left uncommitted because
	    // an exception escaped.
	    if (!wasTransactionActive && ComQuestFactory.getSession().getTransaction().isActive()) {
	        ComQuestFactory.getSession().getTransaction().rollback();
	    }
	}
    }


    @Override
    public void setSurveyInstancesByParameterListCache(Map<String, SurveyInstance> surveyInstancesByParameterListCache) {
	this.surveyInstancesByParameterListCache = surveyInstancesByParameterListCache;
    }

    /**
     * Per-record handler for processList: it resolves the profile instance, re-checks in-memory
     * filters and runs the executor. It then commits and sends notifications for generated survey
     * instances.
     */
    private class ProcessListProcessor implements IListProcessor<IBeanAttributes> {

	private ITargetBusinessExecutor<GenericBeanAttributes> businessExecutor;
	private boolean processGenerators;
	private TargetSQLDataSetImpl thisParentClass;

	public ProcessListProcessor(TargetSQLDataSetImpl thisClass, ITargetBusinessExecutor<GenericBeanAttributes> businessExecutor, boolean processGenerators) {
	    this.thisParentClass = thisClass;
	    this.businessExecutor = businessExecutor;
	    this.processGenerators = processGenerators;
	}

	@Override
	public Integer getFetchPageSize() {
	    // The query is fetched and handed over 200 records per page.
	    return 200;
	}
	@Override
	public boolean needsToConvertBeansToObjectArray() {
	    return false;
	}
	@Override
	public void processAllRecords(List<?> records) throws Exception {
	    for (Object record : records) {
	        this.processRecord(record);
	    }
	}
	@SuppressWarnings("unchecked")
	@Override
	public void processRecord(Object record) throws Exception {
	    GenericBeanAttributes businessInstance = (GenericBeanAttributes) record;
	    // Every fetched record is reported before filtering, so the reported count includes
	    // records that are rejected later.
	    this.businessExecutor.reportBusinessInstancePass(businessInstance);

	    boolean isValid = true;

	    List<SurveyInstance> generatedInstances = new ArrayList<SurveyInstance>();

	    // The cache key is the record's profile parameter map turned into a string, matching the
	    // key format used by the profile instance cache.
	    ProfileInstance cachedProfileInstance = this.thisParentClass.getCachedProfileInstance(
	        CollectionUtils.keyValueMapToString(this.thisParentClass.getProfile().getParametersForBusinessObject(businessInstance)), null);

	    AbstractProfileSQLDataSetImpl profileInstance;
	    // A cached instance is passed to the profile so the existing profile instance is reused;
	    // otherwise the profile builds one from the account and the record.
	    if (cachedProfileInstance == null) {
	        profileInstance = (AbstractProfileSQLDataSetImpl) this.thisParentClass.getProfile().getInstance(this.thisParentClass.getAccount().getId(),
	            businessInstance);
	    } else {
	        profileInstance = (AbstractProfileSQLDataSetImpl) this.thisParentClass.getProfile().getInstance(this.thisParentClass.getAccount().getId(),
	            businessInstance, cachedProfileInstance);
	    }

	    // The in-memory check runs only when the query could not cover every profile filter.
	    if (this.thisParentClass.getHasFilters() && this.thisParentClass.getNeedsToParseAllRecords() && TargetSQLDataSetImpl.this.hasFilters) {
	        for (String activeFilterID : this.thisParentClass.getTargetFilters().keySet()) {
	            IProfileFilter<GenericBeanAttributes, IProfile<GenericBeanAttributes>, ? extends IBeanAttributes> filter = this.thisParentClass
	                .getProfileFilters().get(activeFilterID);
	            // Filters with query validation are skipped because the constructor already
	            // applied them in SQL. The && short-circuits, so once one filter fails, later
	            // filters are not instantiated.
	            if (!filter.hasValidationByQuery()) {
	                isValid = isValid
	                    && filter.getInstance(profileInstance, this.thisParentClass.getFilterParametersCache().get(filter.getID())).isValid();
	            }
	        }
	    }

	    if (isValid) {

	        boolean hasGeneratorsToProcess = false;
	        for (TargetGenerator targetGenerator : this.thisParentClass.getTargetGenerators().values()) {
	            // Only generators whose purpose is the character 'S' take part. If generators are
	            // on but none has that purpose, the record goes to the plain execute in the else
	            // branch.
	            if (targetGenerator.getGeneratorPurpose().equals('S')) {
	                hasGeneratorsToProcess = true;
	            }
	        }

	        // Example: with two generators of purpose 'S' and 'X', and the 'S' one yielding three
	        // beans, execute is called three times and the 'X' generator is never instantiated.
	        if (this.processGenerators && hasGeneratorsToProcess) {
	            for (TargetGenerator targetGenerator : this.thisParentClass.getTargetGenerators().values()) {

	                if (targetGenerator.getGeneratorPurpose().equals('S')) {
	                    IProfileGenerator<GenericBeanAttributes, IProfile<GenericBeanAttributes>, ? extends IBeanAttributes> profileGenerator = this.thisParentClass
	                        .getProfileGenerators().get(targetGenerator.getGeneratorClassId());
	                    IProfileGeneratorAccount<GenericBeanAttributes, AbstractProfileSQLDataSetImpl, ? extends IBeanAttributes> profileGeneratorAccount = profileGenerator
	                        .getInstance(profileInstance, null, this.thisParentClass);
	                    // Generator parameters come from the target generator's stored parameter
	                    // list, matched against the parameters the generator account declares.
	                    profileGeneratorAccount.setParameterValues(
	                        FilterParameter.parameterListToList(targetGenerator.getParameterList(), profileGeneratorAccount.getParameters()));
	                    // The target id is put in the generator's context before
	                    // generateTargetList runs.
	                    profileGeneratorAccount.setTargetIdInContext(this.thisParentClass.getTarget().getId());
	                    for (IBeanAttributes generatorBeanInstance : profileGeneratorAccount.generateTargetList(profileInstance, null)) {
	                        this.businessExecutor.execute(businessInstance, profileInstance, this.thisParentClass, profileGeneratorAccount,
	                            generatorBeanInstance, targetGenerator, generatedInstances);
	                    }
	                }
	            }
	        } else {
	            this.businessExecutor.execute(businessInstance, profileInstance, this.thisParentClass, null, null, null, generatedInstances);
	        }
	    }

	    if (!generatedInstances.isEmpty()) {
	        // Committing first makes the generated survey instances part of a finished transaction
	        // before the notifications run. A new transaction is begun at once so the remaining
	        // records still run inside one.
	        if (ComQuestFactory.getSession().getTransaction() != null && ComQuestFactory.getSession().getTransaction().isActive()) {
	            ComQuestFactory.getSession().getTransaction().commit();
	            ComQuestFactory.getSession().beginTransaction();
	        }

	        for (SurveyInstance surveyInstance : generatedInstances) {
	            // One notification per generated survey instance, in the order the executor added
	            // them.
	            SurveyStateChangeNotifier.notifySurveyInstanceGenerationAfterAllGenreratorInstancesAreGenerated(surveyInstance);
	        }
	    }
	}

    }

    /**
     * Per-record handler for processProfileInstanceList; it follows the same steps as
     * ProcessListProcessor, with the differences noted below.
     */
    private class ProcessProfileInstanceListProcessor implements IListProcessor<IBeanAttributes> {

        private ITargetBusinessExecutor<GenericBeanAttributes> businessExecutor;
        private boolean processGenerators;
        private TargetSQLDataSetImpl thisParentClass;

        public ProcessProfileInstanceListProcessor(TargetSQLDataSetImpl thisClass,
            ITargetBusinessExecutor<GenericBeanAttributes> businessExecutor, boolean processGenerators) {
            this.thisParentClass = thisClass;
            this.businessExecutor = businessExecutor;
            this.processGenerators = processGenerators;
        }

        @Override
        public Integer getFetchPageSize() {
            // Pages of 500 records per fetch.
            return 500;
        }

        @Override
        public boolean needsToConvertBeansToObjectArray() {
            return false;
        }

        @Override
        public void processAllRecords(List<?> records) throws Exception {
            for (Object record : records) {
                this.processRecord(record);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void processRecord(Object record) throws Exception {
            GenericBeanAttributes businessInstance = (GenericBeanAttributes) record;
            // Reports the record before any filter check, as the other processor does.
            this.businessExecutor.reportBusinessInstancePass(businessInstance);

            boolean isValid = true;

            List<SurveyInstance> generatedInstances = new ArrayList<SurveyInstance>();

            ProfileInstance cachedProfileInstance = this.thisParentClass.getCachedProfileInstance(
                CollectionUtils.keyValueMapToString(this.thisParentClass.getProfile().getParametersForBusinessObject(businessInstance)), null);

            AbstractProfileSQLDataSetImpl profileInstance;
            if (cachedProfileInstance == null) {
                profileInstance = (AbstractProfileSQLDataSetImpl) this.thisParentClass.getProfile().getInstance(this.thisParentClass.getAccount().getId(),
                    businessInstance);
            } else {
                profileInstance = (AbstractProfileSQLDataSetImpl) this.thisParentClass.getProfile().getInstance(this.thisParentClass.getAccount().getId(),
                    businessInstance, cachedProfileInstance);
            }

            // Unlike the other processor, this check does not depend on needsToParseAllRecords, so
            // every active filter without query validation is evaluated for each record.
            if (TargetSQLDataSetImpl.this.hasFilters) {
                for (String activeFilterID : this.thisParentClass.getTargetFilters().keySet()) {
                    IProfileFilter<GenericBeanAttributes, IProfile<GenericBeanAttributes>, ? extends IBeanAttributes> filter = this.thisParentClass
                        .getProfileFilters().get(activeFilterID);
                    if (!filter.hasValidationByQuery()) {
                        isValid = isValid
                            && filter.getInstance(profileInstance, this.thisParentClass.getFilterParametersCache().get(filter.getID())).isValid();
                    }
                }
            }

            // A null profile instance skips execution entirely, and no notification follows,
            // because the generated list stays empty.
            if (isValid && profileInstance != null) {

                // This variant uses every target generator whatever its purpose, does not set the
                // target ID on the generator, and falls back to a single plain execute when the
                // target has no generators.
                if (this.processGenerators && !this.thisParentClass.getTargetGenerators().isEmpty()) {
                    for (TargetGenerator targetGenerator : this.thisParentClass.getTargetGenerators().values()) {
                        IProfileGenerator<GenericBeanAttributes, IProfile<GenericBeanAttributes>, ? extends IBeanAttributes> profileGenerator = this.thisParentClass
                            .getProfileGenerators().get(targetGenerator.getGeneratorClassId());
                        IProfileGeneratorAccount<GenericBeanAttributes, AbstractProfileSQLDataSetImpl, ? extends IBeanAttributes> profileGeneratorAccount = profileGenerator
                            .getInstance(profileInstance, null, this.thisParentClass);
                        // Parameter values are set from the target generator's stored list before
                        // the target list is generated.
                        profileGeneratorAccount
                            .setParameterValues(FilterParameter.parameterListToList(targetGenerator.getParameterList(), profileGeneratorAccount.getParameters()));

                        for (IBeanAttributes generatorBeanInstance : profileGeneratorAccount.generateTargetList(profileInstance, null)) {
                            this.businessExecutor.execute(businessInstance, profileInstance, this.thisParentClass, profileGeneratorAccount,
                                generatorBeanInstance, targetGenerator, generatedInstances);
                        }

                    }
                } else {
                    this.businessExecutor.execute(businessInstance, profileInstance, this.thisParentClass, null, null, null, generatedInstances);
                }

            }

            // Notifications run inside the current transaction; this processor does not commit
            // before sending them.
            if (!generatedInstances.isEmpty()) {
                for (SurveyInstance surveyInstance : generatedInstances) {
                    SurveyStateChangeNotifier.notifySurveyInstanceGenerationAfterAllGenreratorInstancesAreGenerated(surveyInstance);
                }
            }
        }

    }
}
