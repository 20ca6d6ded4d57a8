/* Stand-in for the DIF framework, written from the ComQuest callers: Google remote login settings (profile of new users), a configuration bean. */
package pt.bratevex.dif.oauth.remoteauth.impl.google;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

@ConfigID("dif")
@ConfigSectionID("RemoteAuth/Google")
public class GoogleRemoteAuthConfig {

	private String userProfile;

	/** Read afresh from the configuration store. */
	@ConfigIgnore
	public static GoogleRemoteAuthConfig getInstance() {
		return DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(GoogleRemoteAuthConfig.class);
	}

	public String getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(String userProfile) {
		this.userProfile = userProfile;
	}
}
