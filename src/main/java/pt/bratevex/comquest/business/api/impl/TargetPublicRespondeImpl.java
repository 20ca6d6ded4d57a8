package pt.bratevex.comquest.business.api.impl;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Target of the public profile. Public respondents are not known up front: ComQuestAPI creates their
 * survey instances on demand (generateSurveyInstanceForPublicProfile). So, like TargetNoDataImpl,
 * the count is zero, the generated lists are empty, and processing does nothing.
 */
public class TargetPublicRespondeImpl<ProfileBusinessClass extends IBeanAttributes, ProfileClass extends IProfile<ProfileBusinessClass>, ProfileInstanceClass extends IProfileInstance<ProfileBusinessClass>>
		extends
		TargetNoDataImpl<ProfileBusinessClass, ProfileClass, ProfileInstanceClass> {

	public TargetPublicRespondeImpl(ProfileClass profile, Long targetID)
			throws DataSetException, DefinitionClassNotAnnotated {
		super(profile, targetID);
	}
}
