/* Stand-in for the DIF framework, written from the ComQuest callers: HTTP controller settings, a configuration bean. */
package pt.bratevex.dif.controller.http;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

@ConfigID("dif")
@ConfigSectionID("HTTPController")
public class HTTPControllerConfiguration {

	private Boolean showSubFooter;

	/** Read afresh from the configuration store. */
	@ConfigIgnore
	public static HTTPControllerConfiguration getInstance() {
		return DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(HTTPControllerConfiguration.class);
	}

	@ConfigDefault("true")
	public Boolean getShowSubFooter() {
		return showSubFooter;
	}

	public void setShowSubFooter(Boolean showSubFooter) {
		this.showSubFooter = showSubFooter;
	}
}
