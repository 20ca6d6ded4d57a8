/* Stand-in for the DIF framework, written from the ComQuest callers: the plain "home" stage that stages redirect to; it shows the result messages. */
package pt.bratevex.dif.presentation.entities.system.home;

import pt.bratevex.dif.dem.annotations.entities.ApplicationDefinition;
import pt.bratevex.dif.dem.annotations.entities.ProviderDefinition;
import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.stage.View;

/** The framework's own provider, application and service are declared here too, so the stage has its parents. */
@ProviderDefinition(id = "dif", name = "DIF")
@ApplicationDefinition(id = "dif", name = "DIF system", provider = "dif")
@ServiceDefinition(name = "DIF system service", application = "dif")
@StageDefinition(name = "Home", service = "Home")
@View(target = "dif/home.jsp")
public class Home {}
