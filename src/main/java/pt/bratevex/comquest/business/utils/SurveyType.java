/*
 * Maps the two survey types to their stored codes, "S" for SINGLE and "C" for COMPOSITE. From the
 * application messages of a language it builds their names, descriptions, translation maps and
 * option lists. Stored values are turned back into constants by comparing them with each code.
 */
package pt.bratevex.comquest.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.utils.common.StringUtils;

public enum SurveyType {

	SINGLE, COMPOSITE;

	public static Map<String, String> getStateTranslations(String language) {

		Map<String, String> translations = new HashMap<String, String>();
		translations.put(SINGLE.getBDRepresentation(), SINGLE.getName(language));
		translations.put(COMPOSITE.getBDRepresentation(), COMPOSITE.getName(language));
		return translations;

	}

	public static SurveyType fromDBRepresentation(Character value) {
		// A null Character throws here.
		return fromDBRepresentation(value.toString());
	}

	public static SurveyType fromDBRepresentation(String value) {

		// This calls the equals(String) overload below, not Object.equals. So "S" gives SINGLE,
		// "C" gives COMPOSITE, and anything else, including null, gives null.
		if (SINGLE.equals(value)) {
			return SINGLE;
		} else if (COMPOSITE.equals(value)) {
			return COMPOSITE;
		}

		return null;
	}

	public static List<Option<String>> getStateOptions(String language) {

		List<Option<String>> list = new ArrayList<Option<String>>();
		list.add(new Option<String>(SINGLE.getBDRepresentation(),
				SINGLE.getName(language), SINGLE.getDescription(language)));
		list.add(new Option<String>(COMPOSITE.getBDRepresentation(),
				COMPOSITE.getName(language), COMPOSITE.getDescription(language)));
		return list;
	}

	public boolean equals(String surveyType) {
		return getBDRepresentation().equals(surveyType);
	}

	public boolean equals(Character surveyType) {
		return getBDRepresentation().equals(StringUtils.toStringOrNull(surveyType));
	}

	public String getBDRepresentation() {
		switch (this) {
			case COMPOSITE :
				return "C";
			case SINGLE :
				return "S";
		}
		return null;
	}

	public Character getBDRepresentationAsCharacter() {
		return getBDRepresentation().charAt(0);
	}

	public String getDescription(String language) {
		// Message keys are "SurveyType." plus the code, for example "SurveyType.S" for the name
		// and "SurveyType.S.description" for the description.
		return ComQuestUtils.getComQuestApplicationMessages(language).get("SurveyType." + getBDRepresentation() + ".description");
	}

	public String getName(String language) {
		return ComQuestUtils.getComQuestApplicationMessages(language).get("SurveyType." + getBDRepresentation());
	}

}
