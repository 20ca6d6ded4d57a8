/*
 * Contract for a composite survey view: whether child surveys are always visible, whether it is
 * answered or read-only, and its URL-encoded security key.
 */
package pt.bratevex.comquest.entities.frontoffice;

import java.io.UnsupportedEncodingException;

import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;

public interface ICompositeSurveyViewFeatures {
	
	boolean canAlwaysSeeChildSurveys();
	
	String getEncodedSecurityKey() throws UnsupportedEncodingException;
	
	boolean isAnswered() throws MissingContextException, RuleGroupException;
	
	boolean isReadonly() throws MissingContextException, RuleGroupException;
}
