/*
 * Wires the ComQuest services into the IoC container. One configure call binds entity
 * registration, the application model configuration, two injectable user creators and a
 * sanity-check report provider. Both creators share the IInjectUserCreator interface and are told
 * apart only by their ids, which are the simple class names.
 */
package pt.bratevex.comquest.ioc;

import pt.bratevex.comquest.entities.backoffice.sanitycheck.ComquestSanityCheckBusinessReports;
import pt.bratevex.comquest.model.ComQuestApplicationModelConfiguration;
import pt.bratevex.dif.codegen.templates.IInjectUserCreator;
import pt.bratevex.dif.dem.annotations.comquest.users.BackOfficeUserComQuest;
import pt.bratevex.dif.dem.annotations.comquest.users.UserComQuest;
import pt.bratevex.dif.dem.config.IEntityRegistration;
import pt.bratevex.dif.sanitycheck.ISanityCheckBusinessReports;
import pt.bratevex.dif.utils.configurations.IApplicationModelConfigurations;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class ComQuestAppModule implements IIoCModule {

    @Override
    public void configure(IoCBinder moduleMediator) {
        moduleMediator.bind(IEntityRegistration.class, ComQuestEntityRegistrator.class).withId("ComQuestEntities").asSingleton();
        moduleMediator.bind(IApplicationModelConfigurations.class, ComQuestApplicationModelConfiguration.class);
        // This id is the same string that ComQuestAnnotationLogic writes into the generated
        // getInjectedUser call, so renaming the class changes both sides together.
        moduleMediator.bind(IInjectUserCreator.class, BackOfficeUserComQuest.class).withId(BackOfficeUserComQuest.class.getSimpleName());
    	moduleMediator.bind(IInjectUserCreator.class, UserComQuest.class).withId(UserComQuest.class.getSimpleName());
    	
    	//Dif Framework Bindings
    	moduleMediator.bind(ISanityCheckBusinessReports.class,ComquestSanityCheckBusinessReports.class).withId(ComquestSanityCheckBusinessReports.class.getSimpleName());
  
    }

}
