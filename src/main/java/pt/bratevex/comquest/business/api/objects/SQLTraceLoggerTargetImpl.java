/*
 * SQL trace logger whose debug header names the target and the profile or profile generator being
 * run. The public constructors label the source as a profile or a generator and pass its ID and
 * description to the private constructor. getDebugContextInfoHeader builds the header text once
 * and stores it through setDebugContextInfoHeader for reuse.
 */
package pt.bratevex.comquest.business.api.objects;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.sql.SQLTraceLogger;

public class SQLTraceLoggerTargetImpl
		extends SQLTraceLogger {

	private String	description;
	private String	id;
	private Long	targetID		= null;
	private String	type;

	public SQLTraceLoggerTargetImpl(IProfile<?> profile, Long targetID) throws DefinitionClassNotAnnotated {

		this("Profile: ", profile.getID(), profile.getDescription(), targetID);
	}

	public SQLTraceLoggerTargetImpl(IProfileGenerator<?, ?, ?> profileGenerator, Long targetID) throws DefinitionClassNotAnnotated {

		this("Profile generator: ", profileGenerator.getID(), profileGenerator.getDescription(), targetID);
	}

	private SQLTraceLoggerTargetImpl(String type, String id, String description, Long targetID) {

		super(null);

		this.targetID = targetID;
		this.type = type;
		this.id = id;
		this.description = description;
	}

	@Override
	public String getDebugContextInfoHeader() {

		String contextInfoHeader = super.getDebugContextInfoHeader();

		// The header is built only when none has been set yet; later calls get the stored text
		// back from the superclass.
		if (contextInfoHeader == null) {

			StringBuffer buffer = new StringBuffer();
			if (targetID != null) {
				try {

					// Any failure while loading the target, a null result included, is caught and
					// printed as an unknown target, so the header is still built.
					Target target = ((IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class)).getTargetDataSet().get(targetID.toString());
					buffer.append("Target: [" + targetID + "] " + target.getDescription() + "\n");
				} catch (Exception e) {
					buffer.append("«Target [" + targetID + "] is unknown»\n");
				}
			}
			// Example: type "Profile: ", id "P1" and description "Sales" give "Profile: [P1]
			// Sales", after the optional target line.
			buffer.append(type + "[" + id + "] " + description);

			contextInfoHeader = buffer.toString();

			setDebugContextInfoHeader(contextInfoHeader);
		}

		return contextInfoHeader;
	}
}
