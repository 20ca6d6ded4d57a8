/*
 * Defines four profile names as public static string constants, so code can refer to each exact
 * profile string by one shared name.
 */
package pt.bratevex.comquest.business.types;

public class CQProfiles {

    public static final String ADMINISTRATORS = "Administrators";

    public static final String ACCOUNT_ADMIN = "AccountAdministrators";
    
    public static final String BACK_OFFICE = "BackOffice";

    public static final String USERS = "Users";
}
