/*
 * Supplies a target variant whose profile and ID are handed to the shared base class, while every
 * list-producing and processing override returns at once without reading any data.
 */
package pt.bratevex.comquest.business.implementations.comquest;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.impl.AbstractTargetImpl;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetBusinessExecutor;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Target implementation that has no data: lists are always empty and processing does nothing.
 */
public class TargetNoDataImpl<ProfileBusinessClass extends IBeanAttributes, ProfileClass extends IProfile<ProfileBusinessClass>, ProfileInstanceClass extends IProfileInstance<ProfileBusinessClass>> extends AbstractTargetImpl<ProfileBusinessClass, ProfileClass, ProfileInstanceClass>
{

	/**
	 * Construction still goes through the base class, so any DataSetException or
	 * DefinitionClassNotAnnotated it raises reaches the caller even though this subclass never
	 * reads data.
	 */
	public TargetNoDataImpl(ProfileClass profile, Long targetID) throws DataSetException, DefinitionClassNotAnnotated
	{
		super(profile, targetID);
	}

	/**
	 * Reports a count of zero, which matches the empty result of generateList, so a caller that
	 * sizes its work from the count has nothing to process.
	 */
	@Override
	public Long countGeneratedList() throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException {
		return 0l;
	}

	/**
	 * Builds a new ArrayList on each call rather than sharing one instance, so a caller that adds
	 * to the result does not change what later calls return.
	 */
	@Override
	public List<ProfileBusinessClass> generateList() throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException {
		return new ArrayList<ProfileBusinessClass>();
	}

	@Override
	public List<ProfileInstanceClass> generateProfileInstanceList() throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException {
		return new ArrayList<ProfileInstanceClass>();
	}

	/**
	 * Accepts the executor and both flags but never calls the executor, so stopOnError and
	 * processGenerators have no effect here.
	 */
	@Override
	public void processList(ITargetBusinessExecutor<ProfileBusinessClass> businessExecutor, boolean stopOnError, boolean processGenerators) throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException {
	}

	/**
	 * Like processList, it leaves the executor untouched, since there are no profile instances to
	 * pass to it.
	 */
	@Override
	public void processProfileInstanceList(ITargetBusinessExecutor<ProfileBusinessClass> businessExecutor, boolean stopOnError, boolean processGenerators) throws DataSetException, PropertyVetoException, SQLException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException, RuleGroupException {
	}


}
