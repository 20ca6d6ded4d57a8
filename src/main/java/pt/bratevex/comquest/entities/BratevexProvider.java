package pt.bratevex.comquest.entities;

import pt.bratevex.dif.dem.annotations.entities.ProviderDefinition;

/**
 * The id "bratevex" is what the application's provider attribute refers to.
 */
@ProviderDefinition(id="bratevex", name="Example Software Provider")
public class BratevexProvider {

}
