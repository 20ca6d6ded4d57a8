/*
 * Error handling service of comquest; ComQuestInvalidUserErrorHandlerStage attaches to it by name.
 */
package pt.bratevex.comquest.entities;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(name="ComQuest Error Handling Service", application="comquest")
public class ComQuestErrorService {

}
