/*
 * Declares an empty class with no fields, constructors or methods.
 */
package pt.bratevex.comquest.entities.backoffice.workers;

public class ExportSurveyTask
{

}
