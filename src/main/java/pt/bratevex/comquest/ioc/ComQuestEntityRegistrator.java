package pt.bratevex.comquest.ioc;

import pt.bratevex.dif.dem.config.IDEMRegistrator;
import pt.bratevex.dif.dem.config.IEntityRegistration;

public class ComQuestEntityRegistrator implements IEntityRegistration {

    /**
     * Registers every entity in the pt.bratevex.comquest.entities package with the meta-model.
     */
    public void registerEntitys(IDEMRegistrator demRegistrator) {
        demRegistrator.registerMetaModelPackage("pt.bratevex.comquest.entities");
    }
}
