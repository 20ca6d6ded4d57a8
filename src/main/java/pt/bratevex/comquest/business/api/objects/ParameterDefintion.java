/*
 * Describes one input parameter by key, description and ParameterType, with optional
 * list-of-values data: an insertion-ordered map of entries plus two strings that only setters
 * assign. The two shorter constructors delegate to the three-argument one, and every setter
 * returns this for chaining.
 */
package pt.bratevex.comquest.business.api.objects;

import java.util.LinkedHashMap;

public class ParameterDefintion {

	private boolean					allowMultipleValues	= false;
	private String					description;
	private String					key;
	private String					lovAjaxEvent;
	private String					lovConnectToParameter;
	/**
	 * Stays null unless the LOV constructor or setLovEntries supplies a map; a LinkedHashMap keeps
	 * entries in insertion order.
	 */
	private LinkedHashMap<String, String>	lovEntries			= null;
	private ParameterType			type;

	public ParameterDefintion(String key, String description) {
		// With no type or entries given, the parameter defaults to ParameterType.STRING.
		this(key, description, ParameterType.STRING);
	}

	public ParameterDefintion(String key, String description, LinkedHashMap<String, String> lovEntries) {
		// The delegated constructor sets the type to LOV before the map is stored.
		this(key, description, ParameterType.LOV);
		this.lovEntries = lovEntries;
	}

	public ParameterDefintion(String key, String description, ParameterType type) {
		this.description = description;
		this.key = key;
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public String getKey() {
		return key;
	}

	public String getLovAjaxEvent() {
		return lovAjaxEvent;
	}

	public String getLovConnectToParameter() {
		return lovConnectToParameter;
	}

	public LinkedHashMap<String, String> getLovEntries() {
		return lovEntries;
	}

	public ParameterType getType() {
		return type;
	}

	public boolean isAllowMultipleValues() {
		return allowMultipleValues;
	}

	public ParameterDefintion setAllowMultipleValues(boolean allowMultipleValues) {
		this.allowMultipleValues = allowMultipleValues;
		return this;
	}

	public ParameterDefintion setDescription(String description) {
		this.description = description;
		return this;
	}

	public ParameterDefintion setKey(String key) {
		this.key = key;
		return this;
	}

	public ParameterDefintion setLovAjaxEvent(String lovAjaxEvent) {
		this.lovAjaxEvent = lovAjaxEvent;
		return this;
	}

	public ParameterDefintion setLovConnectToParameter(String lovConnectToParameter) {
		this.lovConnectToParameter = lovConnectToParameter;
		return this;
	}

	public ParameterDefintion setLovEntries(LinkedHashMap<String, String> lovEntries) {
		this.lovEntries = lovEntries;
		return this;
	}

	/**
	 * Changing the type leaves lovEntries untouched, so a map set earlier remains after switching
	 * away from LOV.
	 */
	public ParameterDefintion setType(ParameterType type) {
		this.type = type;
		return this;
	}

}
