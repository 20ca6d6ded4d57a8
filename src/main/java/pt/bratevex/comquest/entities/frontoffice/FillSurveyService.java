/*
 * Declares the Fill Survey service of the comquest application, by annotation only.
 */
package pt.bratevex.comquest.entities.frontoffice;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(name = "Fill Survey", application = "comquest")
public class FillSurveyService {



}
