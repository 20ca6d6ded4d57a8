/*
 * Describes a target, which is a set of business objects chosen through an account profile,
 * filters and generators. Callers can count or generate the matching list, either as business
 * objects or as profile instances. They can also hand each entry to an ITargetBusinessExecutor
 * through the processList overloads. Filter and generator definitions are exposed as maps keyed by
 * string. Setters narrow the target to a survey or survey report, or supply a survey-instance
 * cache, before a list is generated or processed. Every generating or processing method declares
 * data-set, SQL, identity, rule and configuration exceptions.
 */
package pt.bratevex.comquest.business.api.interfaces;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.objects.AbstractServerProcessWorker;
import pt.bratevex.comquest.business.api.objects.AttributeDefinition;
import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.model.data.Account;
import pt.bratevex.comquest.model.data.AccountProfile;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.TargetFilter;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public interface ITargetInstance<ProfileBusinessClass extends IBeanAttributes, ProfileClass extends IProfile<ProfileBusinessClass>, ProfileInstanceClass extends IProfileInstance<ProfileBusinessClass>> {

    /**
     * Takes the progress-tracking worker as a parameter and returns the count as a Long rather
     * than building the whole list.
     */
    public Long countGeneratedList(AbstractServerProcessWorker process) throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException, ConfigurationException;

    /**
     * Returns the raw business objects; generateProfileInstanceList returns the same targets as
     * profile-instance wrappers.
     */
    public List<ProfileBusinessClass> generateList() throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException, ConfigurationException;

    public List<ProfileInstanceClass> generateProfileInstanceList() throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException, ConfigurationException;

    public Account getAccount();

    public AccountProfile getAccountProfile();

    /**
     * Attribute definitions of the target's profile, returned as a collection.
     */
    public Collection<AttributeDefinition> getAttributeDefinitions() throws DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DataSetException, ConfigurationException;

    /**
     * Nested cache keyed first by a string and then by an Integer, ending in a list of
     * FilterParameter for each pair.
     */
    public Map<String, Map<Integer, List<FilterParameter>>> getFilterParametersCache() throws DefinitionClassNotAnnotated, DataSetException, SQLException, PropertyVetoException, ConfigurationException;

    /**
     * Profile filters and generators below are both keyed by string and typed on the same business
     * class as the target.
     */
    public Map<String, IProfileFilter<ProfileBusinessClass, IProfile<ProfileBusinessClass>, ProfileBusinessClass>> getProfileFilters() throws DefinitionClassNotAnnotated, ConfigurationException;

    public Map<String, IProfileGenerator<ProfileBusinessClass, IProfile<ProfileBusinessClass>, ? extends IBeanAttributes>> getProfileGenerators() throws DefinitionClassNotAnnotated, ConfigurationException;

    /**
     * Model-level TargetFilter and TargetGenerator records, keyed by string, as distinct from the
     * profile filter and generator objects above.
     */
    public Map<String, TargetFilter> getTargetFilters();

    public Map<String, TargetGenerator> getTargetGenerators();

    /**
     * The two flags control whether process class instances are reused and whether processing
     * stops at a deviation.
     */
    public void processList(ITargetBusinessExecutor<ProfileBusinessClass> targetBusinessExecutor, boolean reuseProcessClassInstances, boolean stopAtDeviation) throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException, ConfigurationException;

    /**
     * Same as the three-flag overload with an added switch for generating survey instances.
     */
    public void processList(ITargetBusinessExecutor<ProfileBusinessClass> targetBusinessExecutor, boolean reuseProcessClassInstances, boolean stopAtDeviation, boolean generateSurveyInstance) throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException, ConfigurationException;

    /**
     * Processes the profile-instance list rather than the business-object list, with the same two
     * flags.
     */
    public void processProfileInstanceList(ITargetBusinessExecutor<ProfileBusinessClass> targetBusinessExecutor, boolean reuseProcessClassInstances, boolean stopAtDeviation) throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException, ConfigurationException;

    /**
     * Filter setters take boxed Longs.
     */
    public void setFilterSurveyID(Long surveyID);

    public void setFilterSurveyReportID(Long surveyReportID);

    /**
     * Supplies a survey-instance cache keyed by string from outside instead of having the target
     * build it.
     */
    public void setSurveyInstancesByParameterListCache(Map<String, SurveyInstance> surveyInstancesByParameterListCache);
    
}
