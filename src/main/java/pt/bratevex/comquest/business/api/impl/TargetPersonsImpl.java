package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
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
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.AbstractServerProcessWorker;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.business.api.objects.TargetBusinessExecutorCollector;
import pt.bratevex.comquest.business.api.objects.TargetBusinessExecutorProfileInstanceCollector;
import pt.bratevex.comquest.business.implementations.comquest.ProfileTargetListPerson;
import pt.bratevex.comquest.business.rules.SurveyStateChangeNotifier;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.comquest.model.data.TargetListPerson;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IListProcessor;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * <p>
 * This class implements the targets based on the TargetPerson table.
 * </p>
 */
public class TargetPersonsImpl<ProfileClass extends IProfile<TargetListPerson>, ProfileInstanceClass extends IProfileInstance<TargetListPerson>> extends AbstractTargetImpl<TargetListPerson, ProfileClass, ProfileInstanceClass> {

	/**
	 * Counts one per execute call and ignores the pass reports. Without generators that is one per
	 * person that passed every filter; with generators it is one per generated bean, so a person
	 * whose generators yield 3 beans adds 3.
	 */
	private class CounterListProcessor  implements ITargetBusinessExecutor<TargetListPerson> {

		private Long totalItems = 0L;
		
		@Override
		public boolean execute(
			TargetListPerson businessInstance, 
			IProfileInstance<TargetListPerson> profileInstance, 
			ITargetInstance<TargetListPerson, IProfile<TargetListPerson>, IProfileInstance<TargetListPerson>> targetInstance, 
			IProfileGeneratorAccount<? extends IBeanAttributes, AbstractProfileSQLDataSetImpl, ? extends IBeanAttributes> profileGeneratorInstance,
			IBeanAttributes profileGeneratorBeanInstance, TargetGenerator targetGenerator,
			List<SurveyInstance> generatedInstances) {
			
			// Long counter, so large lists cannot overflow the total.
			totalItems++;
			return true;
		}

		@Override
		public void reportBusinessInstancePass(TargetListPerson businessInstance) {
			// Do nothing
		}
	}
	
	/**
	 * Runs the per-person steps for processList: report, filter, execute (once or per generated
	 * bean), then notify.
	 */
	private class ProcessListProcessor implements IListProcessor<TargetListPerson> {
		
		private	ITargetBusinessExecutor<TargetListPerson>	 businessExecutor;
		private boolean										 processGenerators; 
		private TargetPersonsImpl<ProfileClass, ProfileInstanceClass>	 thisParentClass;
		
		public ProcessListProcessor(TargetPersonsImpl<ProfileClass, ProfileInstanceClass> thisClass, ITargetBusinessExecutor<TargetListPerson> businessExecutor, boolean processGenerators) {
			
			this.thisParentClass = thisClass;
			this.businessExecutor= businessExecutor;
			this.processGenerators = processGenerators;
		}
		
		@Override
		public Integer getFetchPageSize() {
			return 200;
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
		
		@Override
		public void processRecord(Object record) throws Exception {
			
			TargetListPerson	personBO = (TargetListPerson) record;
			boolean				isValid;
			
			// Reported before filtering, so the executor sees every person read, including those
			// later rejected.
			businessExecutor.reportBusinessInstancePass(personBO);
			isValid = true;
			
			List<SurveyInstance>  generatedInstances = new ArrayList<SurveyInstance>();
			
			// One profile instance per person, shared by all filters, generators and execute calls
			// below.
			ProfileTargetListPerson profileInstance = (ProfileTargetListPerson) thisParentClass.getProfile().getInstance(
				thisParentClass.getAccount().getId(), 
				personBO);
			
			// These filters were already applied to the query in processList; here each one also
			// checks the person in memory. The short-circuit stops calling getInstance on later
			// filters once one rejects the person.
			if (thisParentClass.getHasFilters()) {
				
				for (String activeFilterID : thisParentClass.getTargetFilters().keySet()) {
				
					IProfileFilter<TargetListPerson, IProfile<TargetListPerson>, TargetListPerson> filter = 
						(IProfileFilter<TargetListPerson, IProfile<TargetListPerson>, TargetListPerson>) thisParentClass.getProfileFilters().get(activeFilterID);
					
					// Filters are looked up by the target filter key, but their parameters by the
					// filter's own ID.
					isValid = isValid && filter.getInstance(profileInstance, thisParentClass.getFilterParametersCache().get(filter.getID())).isValid();
				}
			}
			
			if (isValid) {
				
				// Raw cast so this object matches the interface type that execute expects.
				ITargetInstance<TargetListPerson, IProfile<TargetListPerson>, IProfileInstance<TargetListPerson>> interfaceTypedParentClass = (ITargetInstance) thisParentClass;
				 
				// With no generators, or when they are not asked for, execute runs exactly once
				// and gets null for all generator arguments.
				if (!processGenerators || thisParentClass.getTargetGenerators().isEmpty()) {
					
					businessExecutor.execute(personBO, profileInstance, interfaceTypedParentClass, null, null, null, generatedInstances);	
				}
				else {
				
					// One execute per bean per generator. A generator that yields no beans adds no
					// call for this person.
					for (TargetGenerator targetGenerator : thisParentClass.getTargetGenerators().values()) {
						
						IProfileGenerator<TargetListPerson, IProfile<TargetListPerson>, TargetListPerson> profileGenerator = 
							(IProfileGenerator<TargetListPerson, IProfile<TargetListPerson>, TargetListPerson>) thisParentClass.getProfileGenerators().get(targetGenerator.getGeneratorClassId());
						
						IProfileGeneratorAccount<TargetListPerson, ProfileTargetListPerson, ? extends IBeanAttributes> profileGeneratorAccount =  
							profileGenerator.getInstance(profileInstance, null, thisParentClass);
							
						// Parameters are set from the target generator's stored list before
						// generating, so each generator runs with its own configuration.
						profileGeneratorAccount.setParameterValues(FilterParameter.parameterListToList(targetGenerator.getParameterList(), profileGeneratorAccount.getParameters()));
						
						for (IBeanAttributes generatorBeanInstance : profileGeneratorAccount.generateTargetList(profileInstance, null)) {
							
							businessExecutor.execute(personBO, profileInstance, interfaceTypedParentClass, null, generatorBeanInstance,
								targetGenerator, generatedInstances);
						}
					}
				}	
			}
				
			// The list collects instances from every generator of this person. Notifying only
			// after all generators have run lets each notice cover the whole set for the same
			// target.
			if (!generatedInstances.isEmpty()) {
				/*
				 * These instances need to be anounced that the generation operation 
				 * has succeeded (for all instances of the same target) 
				 */
				for (SurveyInstance surveyInstance : generatedInstances) {
					
					SurveyStateChangeNotifier.notifySurveyInstanceGenerationAfterAllGenreratorInstancesAreGenerated(surveyInstance);

				}
			}
		}
	}
	
	/**
	 * Creates a new instance of the target 
	 * 
	 * @param profile
	 * @param targetID
	 * @throws DataSetException
	 * @throws DefinitionClassNotAnnotated
	 */
	public TargetPersonsImpl(ProfileClass profile, Long targetID) throws DataSetException, DefinitionClassNotAnnotated {
		
		super(profile, targetID);
	}

	/**
	 * Gets the number of elements passed in the filters
	 * 
	 * @return
	 * @throws DataSetException
	 * @throws DefinitionClassNotAnnotated
	 * @throws PropertyVetoException
	 * @throws SQLException
	 * @throws RuleGroupException 
	 * @throws MissingContextException 
	 * @throws IdentityManagerException 
	 * @throws ConfigurationException 
	 */
	@Override
	public Long countGeneratedList(AbstractServerProcessWorker worker) 
		throws DataSetException, PropertyVetoException, SQLException, 
			DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException, ConfigurationException {
		// With filters or generators, the count walks the records and applies every filter to each
		// one. It does not stop on errors, and it expands generators. Without either, a single
		// database count of the account's people is enough.
		if (getHasFilters() || !getTargetGenerators().isEmpty()) {

			TargetPersonsImpl<ProfileClass, ProfileInstanceClass>.CounterListProcessor  counter = new CounterListProcessor();

			// stopOnError false, processGenerators true.
			processList(counter, false, true);
			return counter.totalItems;

		} else {

			IComQuestService comquestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);

			Query<TargetListPerson> query = comquestDB.getTargetListPersonDataSet().query();

			// Every query is limited to the people of this target's account, matched on the ID as
			// a string.
			query.equals(TargetListPerson.FK().targetList().account().ID(), getAccount().getId().toString());

			return query.count();
		}
	}

	/**
	 * Generates the list of the target
	 * 
	 * @return
	 * @throws DataSetException
	 * @throws RuleGroupException 
	 * @throws MissingContextException 
	 * @throws IdentityManagerException 
	 * @throws ConfigurationException 
	 */
	@Override
	public List<TargetListPerson> generateList() 
		throws DataSetException, PropertyVetoException, SQLException, 
			DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException, ConfigurationException {
		
		TargetBusinessExecutorCollector<TargetListPerson> executor = new TargetBusinessExecutorCollector<TargetListPerson>();
		
		// stopOnError true, so the first failing person fails the call. Generators are not
		// expanded, so each valid person is collected once.
		processList(executor, true, false);
		
		return executor.getBusinessObjects();
	}
	
	/**
	 * Generates the list of the target as a list of profile instances
	 * 
	 * @return
	 * @throws DataSetException
	 * @throws RuleGroupException 
	 * @throws MissingContextException 
	 * @throws IdentityManagerException 
	 * @throws ConfigurationException 
	 */
	@Override
	public List<ProfileInstanceClass> generateProfileInstanceList() 
		throws DataSetException, PropertyVetoException, SQLException, 
			DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException, ConfigurationException {
		
		TargetBusinessExecutorProfileInstanceCollector<TargetListPerson> executor = new TargetBusinessExecutorProfileInstanceCollector<TargetListPerson>();
		
		processProfileInstanceList(executor, true, false);
		
		// Double cast through a raw List to retype the collected profile instances. No element is
		// checked here.
		return (List<ProfileInstanceClass>) (List) executor.getProfileInstances();
	}

	/**
	 * Generates the target and makes a callback to the business executor
	 * 
	 * @throws DataSetException
	 * @throws RuleGroupException 
	 * @throws MissingContextException 
	 * @throws IdentityManagerException 
	 * @throws ConfigurationException 
	 */
	@Override
	public void processList(
		ITargetBusinessExecutor<TargetListPerson> businessExecutor, boolean stopOnError, boolean processGenerators)
		throws DataSetException, PropertyVetoException, SQLException, 
			DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException, ConfigurationException {

		IComQuestService comquestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		ProcessListProcessor processor = new ProcessListProcessor(this, businessExecutor, processGenerators);
		
		Query<TargetListPerson> query = comquestDB.getTargetListPersonDataSet().query();
		
		// Same account restriction as in countGeneratedList.
		query.equals(TargetListPerson.FK().targetList().account().ID(), getAccount().getId().toString ());

		// Each active filter adds its conditions and joins to the query, so fewer people are
		// loaded. processRecord still runs the in-memory check on each person loaded.
		for (String activeFilterID : getTargetFilters().keySet()) {
		
			IProfileFilter<TargetListPerson, IProfile<TargetListPerson>, TargetListPerson> filter = 
					(IProfileFilter<TargetListPerson, IProfile<TargetListPerson>, TargetListPerson>) getProfileFilters().get(activeFilterID);
			
			IProfileFilterAccount<TargetListPerson, IProfileAccount<TargetListPerson>, TargetListPerson> filterAccount = 
					filter.getInstance((IProfileAccount) getProfile(), getFilterParametersCache().get(filter.getID()));

			filter.applyValidationQueryFilters(query, filterAccount.getParameterValues());
			filter.applyValidationQueryJoins(query);
		}
		
		// query.asList loads the whole list before any person is processed.
		for (TargetListPerson person : query.asList()) {
			
			// Errors are caught per person, so one failure does not abort the run unless
			// stopOnError is set.
			try {
				
				processor.processRecord(person);	
				
			}
			catch (Exception e) {
				
				// Logged at info level along with the failing record. Without stopOnError the
				// exception is not rethrown, so callers cannot see which persons failed.
				DIFLogger.getLogger().info(
					new BusinessException(
						"Error processing the target list person", e).addToExceptionContext("CurrentRecord", (person)).getRenderedExceptionContext());

				// With stopOnError the run ends here and the caller gets the error; the executor
				// keeps whatever it already received from earlier persons.
				if (stopOnError) {
					throw new DataSetException("Error processing the target list person", e);
				}
			}
		}
	}

	/**
	 * Generates the target and makes a callback to the business executor
	 * 
	 * @throws DataSetException
	 * @throws RuleGroupException 
	 * @throws MissingContextException 
	 * @throws IdentityManagerException 
	 * @throws ConfigurationException 
	 */
	@Override
	public void processList(
		ITargetBusinessExecutor<TargetListPerson> businessExecutor, boolean stopOnError, boolean processGenerators, boolean singleTransaction)
		throws DataSetException, PropertyVetoException, SQLException, 
			DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException, ConfigurationException {

		// singleTransaction has no effect here. The call is the same as the three-argument form.
		processList(businessExecutor, stopOnError, processGenerators);
	}
	
	/**
	 * Generates the target and makes a callback to the business executor.
	 * 
	 * @throws DataSetException
	 * @throws RuleGroupException 
	 * @throws MissingContextException 
	 * @throws IdentityManagerException 
	 * @throws ConfigurationException 
	 */
	@Override
	public void processProfileInstanceList(
		ITargetBusinessExecutor<TargetListPerson> businessExecutor, boolean stopOnError, boolean processGenerators)
		throws DataSetException, PropertyVetoException, SQLException, 
			DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException, ConfigurationException {


		// Profile instances are gathered by the executor during execute, so this is the same pass
		// as processList.
		processList(businessExecutor, stopOnError, processGenerators);
	}


	@Override
	public void setSurveyInstancesByParameterListCache(Map<String, SurveyInstance> surveyInstancesByParameterListCache) {
		
	}
	
}
