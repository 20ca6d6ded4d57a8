/*
 * Provides the shared behaviour of profile generators: the generator's id, description and owning
 * profile id are read from its GeneratorDefinition annotation, and the profile itself is fetched
 * from CQProfilesManager by that id. Child generators are resolved lazily, once per object, by
 * matching the annotated ids of the classes a subclass lists against the generators the profile
 * already holds. getInstance turns this generator into a per-account generator object by taking
 * the object from internalGetInstance and filling in the account, filter parameters and target
 * instance. Survey instance business keys are turned into key/value maps and back through the
 * IBeanAttributes attribute accessors.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.CQProfilesManager;
import pt.bratevex.comquest.business.api.annotations.GeneratorDefinition;
import pt.bratevex.comquest.business.api.exceptions.ComQuestException;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.INewInstanceGenerator;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.business.api.interfaces.IProfileGeneratorAccount;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractProfileGeneratorImpl<ProfileBusinessClass extends IBeanAttributes, ProfileClass extends IProfile<ProfileBusinessClass>, T extends IBeanAttributes> implements IProfileGenerator<ProfileBusinessClass, ProfileClass, T>, INewInstanceGenerator {

	private Map<String, IProfileGenerator<? extends IBeanAttributes, ? extends IProfile<? extends IBeanAttributes>, ? extends IBeanAttributes>> childProfileGenerators = null; 
	
	public AbstractProfileGeneratorImpl() {
		
	}
	
	/**
	 * Subclasses building their definition maps can use this to create each entry.
	 */
	protected AttributeDefinition getAttributeDefinitionObject(String id, String description, Class<?> type) {
		return new AttributeDefinition(id, description, type);
	}
	
	/**
	 * Public entry point that hands back whatever getCGAttributeDefinitions produces, so callers
	 * must handle a null map when a subclass does not override it.
	 */
	public Map<String, AttributeDefinition> getAttributeDefinitions() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException {
		return getCGAttributeDefinitions();
	}
	
	/**
	 * Gets the attribute definitions of this generator.
	 * 
	 * @return the attribute definitions, or null if there are none
	 */
	protected Map<String, AttributeDefinition> getCGAttributeDefinitions() {
		return null;
	}

	/**
	 * Each class returned must carry a GeneratorDefinition annotation, because
	 * getChildProfileGenerators reads its id without a null check.
	 */
	protected abstract List<Class<? extends IProfileGenerator<? extends IBeanAttributes, ? extends IProfile<? extends IBeanAttributes>, ? extends IBeanAttributes>>> initializeChildProfileGenerators();
	
	/**
	 * The map is built in a local variable and stored only after the loop ends, so an exception
	 * mid-loop leaves the field null and the next call tries again. Later calls return the same
	 * cached map.
	 */
	@SuppressWarnings("unchecked")
	public final Map<String, IProfileGenerator<? extends IBeanAttributes, ? extends IProfile<? extends IBeanAttributes>, ? extends IBeanAttributes>> getChildProfileGenerators() throws DefinitionClassNotAnnotated, ConfigurationException {
		if (childProfileGenerators == null) {
			Map<String, IProfileGenerator<? extends IBeanAttributes, ? extends IProfile<? extends IBeanAttributes>, ? extends IBeanAttributes>> tempChildProfileGenerators = new HashMap<>();
			
			List<Class<? extends IProfileGenerator<? extends IBeanAttributes, ? extends IProfile<? extends IBeanAttributes>, ? extends IBeanAttributes>>> childs = initializeChildProfileGenerators();
			if (childs != null) {
				for (Class<? extends IProfileGenerator<? extends IBeanAttributes, ? extends IProfile<? extends IBeanAttributes>, ? extends IBeanAttributes>> profileGeneratorClass : childs) {
					String profileGeneratorID = profileGeneratorClass.getAnnotation(GeneratorDefinition.class).id();
					ProfileClass profile = getProfile();
					// If the profile holds no generator under this id, the child is stored with a
					// null value rather than skipped.
					tempChildProfileGenerators.put(profileGeneratorID, profile.getGenerators().get(profileGeneratorID));
				}
			}
			childProfileGenerators = tempChildProfileGenerators;
		}
		return childProfileGenerators;
	}
	
	/**
	 * Looked up from the IoC registry on every call rather than held in a field.
	 */
	protected IComQuestService getComQuestService() {
		return (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	}

	public String getDescription() throws DefinitionClassNotAnnotated {
		return getGeneratorDefinition().description();
	}
	
	public List<String> getGeneratorBindingKeys() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException {
		return new ArrayList<String>();
	}

	/**
	 * The annotation is searched on the runtime class first and then on its direct superclass
	 * only, so a subclass of an annotated generator still resolves its definition; if neither has
	 * it, DefinitionClassNotAnnotated is thrown.
	 */
	private GeneratorDefinition getGeneratorDefinition() throws DefinitionClassNotAnnotated {
		GeneratorDefinition def = getClass().getAnnotation(GeneratorDefinition.class);
		if (def == null) {
			def = getClass().getSuperclass().getAnnotation(GeneratorDefinition.class);
		}
		if (def == null) {
			throw new DefinitionClassNotAnnotated(GeneratorDefinition.class, getClass());
		}
		return def;
	}
	
	public String getID() throws DefinitionClassNotAnnotated {
		return getGeneratorDefinition().id();
	}
		
	/**
	 * The object from internalGetInstance is cast to a per-account generator, so an override must
	 * return one; the three setters run before the object is handed back, so callers never see it
	 * without its account, parameters and target.
	 */
	@SuppressWarnings("unchecked")
	public <ProfileAccountClass extends IProfileAccount<ProfileBusinessClass>> IProfileGeneratorAccount<ProfileBusinessClass, ProfileAccountClass, T> getInstance(ProfileAccountClass profileAccount, Map<Integer, List<FilterParameter>> parameters, ITargetInstance<ProfileBusinessClass, ? extends IProfile<ProfileBusinessClass>, ? extends IProfileInstance<ProfileBusinessClass>> targetInstance) {
		IProfileGeneratorAccount<ProfileBusinessClass, ProfileAccountClass, T> instance = (IProfileGeneratorAccount<ProfileBusinessClass, ProfileAccountClass, T>) internalGetInstance();
		instance.setProfileAccount(profileAccount);
		instance.setParameterValues(parameters);
		instance.setTargetInstance(targetInstance);
		return instance;
	}
	
	public ProfileClass getProfile() throws DefinitionClassNotAnnotated, ConfigurationException {
		return CQProfilesManager.getInstance().getProfile(getProfileID());
	}
	
	public String getProfileID() throws DefinitionClassNotAnnotated {
		return getGeneratorDefinition().profile();
	}
	
	/**
	 * Copies each string pair into a GenericBeanAttributes bean so the bean-based overload can
	 * compute the key from it.
	 */
	public String getSurveyInstanceBusinessKey(Map<String, String> attributeMap) {
		GenericBeanAttributes bean = new GenericBeanAttributes();
		for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
			bean.setAttributeFromString(entry.getKey(), entry.getValue());
		}
		return this.getSurveyInstanceBusinessKey(bean);
	}
	
	/**
	 * A null business object gives null, not an empty map; otherwise there is one entry per id in
	 * getSurveyInstanceBusinessKeyIDs, in HashMap order.
	 */
	public Map<String, String> getSurveyInstanceBusinessKeyValues(IBeanAttributes businessClass) {
		if (businessClass == null) {
			return null;
		}
		Map<String, String> values = new HashMap<String, String>();
		for (String key : getSurveyInstanceBusinessKeyIDs()) {
			values.put(key, businessClass.getAttributeAsString(key));
		}
		return values;
	}
	
	public Map<String, String> getSurveyInstanceBusinessKeyValuesFromBusinessKeyID(String businessKeyID) {
		if (StringUtils.isBlank(businessKeyID)) {
			return new HashMap<String, String>();
		}
		// Skips the runtime class's simple name plus one separator character. For a class named
		// SurveyGen (9 characters), "SurveyGen_a:1,b:2" drops 10 characters, leaving "a:1,b:2",
		// which is parsed with "," between entries and ":" between key and value into {a=1, b=2}.
		// A non-blank string shorter than that prefix makes substring throw.
		String stringToParse = businessKeyID.substring(this.getClass().getSimpleName().length()+1);
		return CollectionUtils.stringToKeyValueMap(stringToParse, ",", ":");
	}
	
	public String getSurveyInstanceIdentifier(IBeanAttributes businessClass, String template) {
		// When template is null, the default title template is parsed against the business object
		// instead.
		return TemplateUtils.parseTemplateLine(StringUtils.nvl(template, this.getTitleTemplateDefault()), businessClass);
	}
	
	/**
	 * This base version always throws a RuntimeException wrapping a ComQuestException, so
	 * getInstance works only when the running object overrides it.
	 */
	public IProfileGenerator internalGetInstance() {
		throw new RuntimeException(new ComQuestException("This method must be implemented by the ComQuest engine. This should never happen!"));
	}
}
