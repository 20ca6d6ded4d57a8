/*
 * Declares the comquest application, its security groups and built-in users, and runs its one-time
 * startup. At startup, init fills blank profile defaults, writes the configurations back,
 * registers the identity attributes that users carry and obtains a database session. It then hooks
 * model triggers that drop cached data when survey revisors, or form questions and rules, change.
 * Finally it runs five warm-up tasks in a parallel pool: Oracle constraint messages, rules,
 * profiles, the bulk mail pool and the account profile backfill. It blocks until every task
 * finishes.
 */
package pt.bratevex.comquest.entities;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.comquest.business.api.CQProfilesManager;
import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.rules.ComQuestFlow;
import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.business.utils.BulkMailPersistentPool;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Account;
import pt.bratevex.comquest.model.data.AccountProfile;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.QuestionDepQuestion;
import pt.bratevex.comquest.model.data.QuestionDependency;
import pt.bratevex.comquest.model.data.SurveyRevisor;
import pt.bratevex.dif.controller.http.HTTPControllerConfiguration;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.dem.annotations.entities.ApplicationDefinition;
import pt.bratevex.dif.dem.annotations.security.Group;
import pt.bratevex.dif.dem.annotations.security.Groups;
import pt.bratevex.dif.dem.annotations.security.User;
import pt.bratevex.dif.dem.annotations.security.Users;
import pt.bratevex.dif.dem.annotations.stage.Init;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.hibernate.ConstraintMessageDefaultImpl;
import pt.bratevex.dif.model.hibernate.DIFModel;
import pt.bratevex.dif.model.hibernate.DMLOperation;
import pt.bratevex.dif.model.hibernate.IConstraintMessage;
import pt.bratevex.dif.model.hibernate.IDIFModelTrigger;
import pt.bratevex.dif.oauth.remoteauth.impl.facebook.FacebookRemoteAuthConfig;
import pt.bratevex.dif.oauth.remoteauth.impl.google.GoogleRemoteAuthConfig;
import pt.bratevex.dif.utils.RegistrationConfiguration;
import pt.bratevex.dif.utils.multithreading.IMultiThreadExecutor;
import pt.bratevex.dif.utils.multithreading.MultiThreadExecuterUtils;
import pt.bratevex.dif.utils.multithreading.TaskExecutor;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.IConfigurations;

@ApplicationDefinition(id="comquest", name="ComQuest Application", provider="bratevex")
@Groups ({
		// These group names are the profile and group values used by the users below and by stage
		// access control such as ComQuestDataBO's; AccountAdministrators names BackOffice as its
		// parent group.
		@Group(groupName="Users", fullName = "Users ComQuest"),
		@Group(groupName="BackOffice", fullName = "ComQuest backoffice"),
		@Group(groupName="BackOfficeReadonly", fullName = "ComQuest backoffice readonly"),
		@Group(groupName="AccountAdministrators", fullName = "ComQuest Account Administrator", groupParent = "BackOffice")
	})
@Users ({
				// Each attributes string is a comma-separated list of key=value pairs; cd_curso,
				// cd_aluno and accountID are among the attributes that init registers as managed.
				@User(userName="aluno", fullName = "Aluno", password="a", profile = "Users", attributes = "cd_curso=409,cd_aluno=3"),
				@User(userName = "bo", fullName = "User BO", password = "a", profile = "BackOffice", attributes = "accountID=1"),
				@User(userName = "boro", fullName = "User BO readonly", password = "a", profile = "BackOfficeReadonly", attributes = "accountID=1"),
				@User(userName = "boadmin",fullName = "Administrador BO", password="a",profile="AccountAdministrators",groups = "BackOffice", attributes = "accountID=1"),
				@User(userName = "alladmin",fullName = "Administrator Total", password="a",profile="Administrators",groups = "BackOffice,AccountAdministrators", attributes = "accountID=1")
			})
public class ComQuestApplication {
	
	
	@Init
	@SuppressWarnings("unchecked")
	public void init() throws Exception {
		// Initialize and change configurations
		RegistrationConfiguration registrationConfig = RegistrationConfiguration.getInstance();
		// Each default is set only when blank, so a value already configured is kept; all four
		// configuration objects are then persisted through IConfigurations.
		if( StringUtils.isBlank( registrationConfig.getDefaultProfileID() ) )
			registrationConfig.setDefaultProfileID("Users");
		FacebookRemoteAuthConfig facebookRemoteConfig = FacebookRemoteAuthConfig.getInstance();
		if( StringUtils.isBlank( facebookRemoteConfig.getUserProfile() ) )
			facebookRemoteConfig.setUserProfile("Users");
		GoogleRemoteAuthConfig googleRemoteConfig = GoogleRemoteAuthConfig.getInstance();
		if( StringUtils.isBlank( googleRemoteConfig.getUserProfile() ) )
			googleRemoteConfig.setUserProfile("Users");
		HTTPControllerConfiguration controllerConfig = HTTPControllerConfiguration.getInstance();
		// Unlike the profile defaults, the sub-footer setting is forced off on every start.
		controllerConfig.setShowSubFooter(false);
		IConfigurations config = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class);
    	config.writeConfiguration(registrationConfig);
    	config.writeConfiguration(facebookRemoteConfig);
    	config.writeConfiguration(googleRemoteConfig);
    	config.writeConfiguration(controllerConfig);
    	
		IIdentityManager identityManager	= DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class);
		
		// Registers each attribute key the identity manager should keep for users; the built-in
		// users' attributes use keys from this list.
		identityManager.addManagedAttribute("cd_curso");
		identityManager.addManagedAttribute("cd_aluno");
		identityManager.addManagedAttribute("cd_lectivo");
		identityManager.addManagedAttribute("cd_candidato");
		identityManager.addManagedAttribute("cd_funcionario");
		identityManager.addManagedAttribute("cd_instituic");
		identityManager.addManagedAttribute("accountID");
		
		//Init the DB
		ComQuestFactory.getSession();
		
		// Add trigger to invalidate the survey revisors cache when a SurveyRevisor is changed
		DIFModel.registerTrigger(SurveyRevisor.class, DMLOperation.ALL, new IDIFModelTrigger<SurveyRevisor>(){

			@Override
			public void execute(SurveyRevisor surveyRevisor,
					DMLOperation operation) {
				// Any DML operation on a SurveyRevisor clears only the cached revisors of that
				// revisor's survey.
				ComQuestFlow.invalidateSurveyRevisorsCache(surveyRevisor.getSurveyId());
			}
			
		});
		
		// Add triggers to validate the forms' rules again when a question or a rule is changed
		for (Class<?> formRulesEntity : new Class<?>[] {Question.class, QuestionDependency.class, QuestionDepQuestion.class}) {
			// The unchecked cast lets one generic Object trigger be registered per entity class. A
			// change to a Question, QuestionDependency or QuestionDepQuestion clears the whole
			// form-rules validation, not one form's.
			DIFModel.registerTrigger((Class<Object>) formRulesEntity, DMLOperation.ALL, new IDIFModelTrigger<Object>(){

				@Override
				public void execute(Object entity, DMLOperation operation) {
					ComQuestRules.invalidateFormRulesValidation();
				}
				
			});
		}
		
		//Init some singleton instances in parallel threads
		IMultiThreadExecutor startupRunner = MultiThreadExecuterUtils.newExecutionPool("ComQuestApp init");
		// Tasks submitted to the pool may run at the same time and in any order, so none of them
		// may rely on another having finished.
		startupRunner.submitTask(new TaskExecutor() {

			@Override
			public void executeLogic() throws Exception {
				IConstraintMessage tempInstance = DIFIoCRegistry.getRegistry().getImplementation(IConstraintMessage.class);
				// Oracle constraint messages for "COMQUEST" are loaded only when the registered
				// IConstraintMessage is the default implementation.
				if (tempInstance  instanceof ConstraintMessageDefaultImpl){
					ConstraintMessageDefaultImpl.initializeOracleConstraints("COMQUEST", ComQuestFactory.getSession());
				}
			}
		});

		startupRunner.submitTask(new TaskExecutor() {

			@Override
			public void executeLogic() throws Exception {
				// The call only creates and caches the singleton early; the returned instance is
				// discarded.
				ComQuestRules.getInstance();
			}
		});
		startupRunner.submitTask(new TaskExecutor() {

			@Override
			public void executeLogic() throws Exception {
				CQProfilesManager.getInstance();
			}
		});
		startupRunner.submitTask(new TaskExecutor() {

			@Override
			public void executeLogic() throws Exception {
				BulkMailPersistentPool.getPool();
			}
		});
		// Backfills account profiles. For each account, every profile that allows auto-mapping and
		// has no AccountProfile for that account yet gets one inserted, so a rerun at each startup
		// adds only what is missing.
		startupRunner.submitTask(new TaskExecutor() {

			@Override
			public void executeLogic() throws Exception {
				IComQuestService comQuestService = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
				Query<Account> accountQuery = comQuestService.getAccountDataSet().query();
				for (Account account : accountQuery.asList()) {
					Query<AccountProfile> accountProfilesQuery = comQuestService.getAccountProfileDataSet().query()
							.equals(AccountProfile.FK().account().ID(), account.getId().toString());
					// These are the profile class IDs already mapped to this account, loaded once
					// before any insert for it.
					List<String> existingAccountProfiles = new ArrayList<>();
					for (AccountProfile accountProfile : accountProfilesQuery.asList()) {
						existingAccountProfiles.add(accountProfile.getProfileClassId());
					}
					for (IProfile<? extends IBeanAttributes> profile : ComQuestAPI.getProfiles()) {
						if (profile.allowAutoMapToAccount() && 
								!existingAccountProfiles.contains(profile.getID())) {

							// create account profile
							AccountProfile accountProfile = new AccountProfile();
							accountProfile.setAccount(account);
							accountProfile.setProfileClassId(profile.getID());
							comQuestService.getAccountProfileDataSet().insert(accountProfile);
						}
					}
				}
			}
		});
		
		// init does not return until every submitted task has finished.
		startupRunner.waitForAllThreadsToFinish(true);
	}
	

}
