/*
 * Base class for ComQuest stages: it supplies localized option lists for combo boxes and fetches
 * the ComQuestFlow and ComQuestRules singletons lazily. Each singleton is kept in a field, so
 * later calls on the same stage object reuse it. The injected fields give subclasses the data
 * service and the request context.
 */
package pt.bratevex.comquest.entities;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.comquest.business.rules.ComQuestFlow;
import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;

public class AbstractComQuestStage {
	
	@Inject
	protected IComQuestService 	comQuestDB;
	
	@Context
	protected IDIFContext 		context;
	
	private ComQuestFlow 		comQuestFlow;
	
	private ComQuestRules		comQuestRules;
	
	public List<Option<String>> getActiveAll() {
	    // The option builders cast this to IStageInstance, so they work only in a subclass that
	    // implements it; otherwise a ClassCastException is thrown. Labels come from the stage's
	    // message keys.
	    IStageInstance stageInstance = (IStageInstance) this;
		List<Option<String>> records = new ArrayList<Option<String>>();
		records.add(new Option<String>("Y", stageInstance.getMessages().get("active")));
		records.add(new Option<String>("N", stageInstance.getMessages().get("all")));
	    return records;
	}
	
	public ComQuestFlow getComQuestFlow() throws MissingContextException, FlowException {
		if (comQuestFlow == null) {
			comQuestFlow = ComQuestFlow.getInstance();
		}
		return comQuestFlow;
	}
	
	public ComQuestRules getComQuestRules() throws MissingContextException, RuleGroupException {
		if (comQuestRules == null) {
			comQuestRules = ComQuestRules.getInstance();
		}
		return comQuestRules;
	}
	
	/**
	 * Offers three choices: "Y" for yes, "N" for no and "A" for all. In getActiveAll, by contrast,
	 * "N" stands for all.
	 */
	public List<Option<String>> getYesNoAll() {
	    IStageInstance stageInstance = (IStageInstance) this;
		List<Option<String>> recordsTemp = new ArrayList<Option<String>>();
		recordsTemp.add(new Option<String>("Y",stageInstance.getMessages().get("yes")));
		recordsTemp.add(new Option<String>("N", stageInstance.getMessages().get("no")));
		recordsTemp.add(new Option<String>("A", stageInstance.getMessages().get("all")));
		return recordsTemp;
	}
	
}
