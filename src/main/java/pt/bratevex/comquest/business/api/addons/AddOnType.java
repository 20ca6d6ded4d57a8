/*
 * Categories reported by getType; AbstractAddOn defaults to CUSTOM.
 */
package pt.bratevex.comquest.business.api.addons;

public enum AddOnType {
	AUTO_FILL,
	CONTENT_GENERATOR,
	CUSTOM,
	DEPENDENCY;
}
