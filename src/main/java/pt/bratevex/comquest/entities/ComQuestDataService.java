/*
 * Data access service of comquest; ComQuestDataBO attaches to it by name.
 */
package pt.bratevex.comquest.entities;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(name="ComQuest Data Access Service", application="comquest")
public class ComQuestDataService {

}
