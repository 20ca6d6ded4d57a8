/*
 * Target implementation whose generation and processing steps do nothing. Counting returns zero,
 * both list generators return new empty lists, and the three processing methods and the cache
 * setter have empty bodies. Only the constructor does work, passing the profile and target ID to
 * AbstractTargetImpl, so the exceptions it declares come from there.
 */
package pt.bratevex.comquest.business.api.impl;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetBusinessExecutor;
import pt.bratevex.comquest.business.api.objects.AbstractServerProcessWorker;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.IBeanAttributes;

public class TargetNoDataImpl<ProfileBusinessClass extends IBeanAttributes, ProfileClass extends IProfile<ProfileBusinessClass>, ProfileInstanceClass extends IProfileInstance<ProfileBusinessClass>>
        extends
        AbstractTargetImpl<ProfileBusinessClass, ProfileClass, ProfileInstanceClass> {

	public TargetNoDataImpl(ProfileClass profile, Long targetID)
	        throws DataSetException, DefinitionClassNotAnnotated {
		super(profile, targetID);
	}

	@Override
	public Long countGeneratedList(AbstractServerProcessWorker worker)
	        throws DataSetException, PropertyVetoException, SQLException,
	        DefinitionClassNotAnnotated, IdentityManagerException,
	        MissingContextException, RuleGroupException {
		// Zero matches generateList, which always returns an empty list; the worker is not used.
		return 0L;
	}

	@Override
	public List<ProfileBusinessClass> generateList() throws DataSetException,
	        PropertyVetoException, SQLException, DefinitionClassNotAnnotated,
	        IdentityManagerException, MissingContextException,
	        RuleGroupException {
		// A new list is returned on each call, so a caller adding to it does not affect later
		// calls.
		return new ArrayList<ProfileBusinessClass>();
	}

	@Override
	public List<ProfileInstanceClass> generateProfileInstanceList()
	        throws DataSetException, PropertyVetoException, SQLException,
	        DefinitionClassNotAnnotated, IdentityManagerException,
	        MissingContextException, RuleGroupException {
		// Same as generateList, for profile instances: a new empty list on each call.
		return new ArrayList<ProfileInstanceClass>();
	}

	/**
	 * The business executor is never called, and stopOnError and processGenerators have no effect.
	 */
	@Override
	public void processList(
	        ITargetBusinessExecutor<ProfileBusinessClass> businessExecutor,
	        boolean stopOnError, boolean processGenerators)
			throws DataSetException, PropertyVetoException, SQLException,
			DefinitionClassNotAnnotated, IdentityManagerException,
			MissingContextException, RuleGroupException {

	}

	/**
	 * The same empty body; singleTransaction is ignored as well, so no transaction is opened.
	 */
	@Override
	public void processList(
			ITargetBusinessExecutor<ProfileBusinessClass> businessExecutor,
			boolean stopOnError, boolean processGenerators,
			boolean singleTransaction) throws DataSetException,
			PropertyVetoException, SQLException, DefinitionClassNotAnnotated,
			IdentityManagerException, MissingContextException,
			RuleGroupException {

	}

	/**
	 * Nothing runs for profile instances, which matches generateProfileInstanceList always being
	 * empty.
	 */
	@Override
	public void processProfileInstanceList(
	        ITargetBusinessExecutor<ProfileBusinessClass> businessExecutor,
	        boolean stopOnError, boolean processGenerators)
			throws DataSetException, PropertyVetoException, SQLException,
			DefinitionClassNotAnnotated, IdentityManagerException,
			MissingContextException, RuleGroupException {

	}

	/**
	 * The given cache is discarded; nothing is stored, so later calls cannot read it back from
	 * this target.
	 */
	@Override
	public void setSurveyInstancesByParameterListCache(
	        Map<String, SurveyInstance> surveyInstancesByParameterListCache) {

	}

}
