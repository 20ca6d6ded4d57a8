package pt.bratevex.comquest.model;

import pt.bratevex.dif.controller.interfaces.IModelManager;

/** Model manager of the comquest model, bound under MODEL_ID. */
public class ComQuestModelManager implements IModelManager {

	public static final String MODEL_ID = "comquest";
}
