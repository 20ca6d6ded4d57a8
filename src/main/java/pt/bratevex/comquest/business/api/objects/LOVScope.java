package pt.bratevex.comquest.business.api.objects;

/**
 * Scope for the LOV field
 */
public enum LOVScope {

	MAIN,
	PROFILE,
	PROFILE_FILTER
}
