/*
 * Contract shared by every add-on: the state changes it binds to, its declared parameters,
 * localized title and description, its type, and whether it is active, which may fail with
 * ConfigurationException.
 */
package pt.bratevex.comquest.business.api.addons;

import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.objects.ParameterDefintion;
import pt.bratevex.utils.config.ConfigurationException;

public interface IAddOn {
	
	public List<SurveyStateChange> getActionTimings();
	
	public Map<String, ParameterDefintion> getDeclaredParameters();
	
	public String getDescription(String language);
	
	public String getTitle(String language);
	
	public AddOnType getType();
	
	public boolean isActive() throws ConfigurationException;
}
