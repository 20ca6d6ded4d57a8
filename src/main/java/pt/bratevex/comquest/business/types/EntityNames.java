/*
 * Holds shared string identifiers: the application id, a person profile name and a report list
 * stage id.
 */
package pt.bratevex.comquest.business.types;

public class EntityNames {
	
	public static final String COMQUEST_APP = "comquest";
	
	/**
	 * Person profile
	 */
	public static final String PROFILE_PERSON = "person";
	
	public static final String REPORT_LIST_STAGE_ID = "reportslist";
	
}
