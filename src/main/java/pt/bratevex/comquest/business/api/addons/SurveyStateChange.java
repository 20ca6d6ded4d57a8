/*
 * Points in a survey's life that an add-on binds to with bindToAction and reports through
 * getActionTimings.
 */
package pt.bratevex.comquest.business.api.addons;

public enum SurveyStateChange {
	CLOSE,
	FILL,
	INSTANCE_CREATION_AFTER_ALL_GENERATOR_INSTANCES_ON_EACH,
	INSTANCE_CREATION_ON_EACH,
	REPORT,
	SAVE,
	START;
}
