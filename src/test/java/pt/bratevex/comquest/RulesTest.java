/*
 * Tests helper rules one at a time. These cover the form auto-numbering controller with its indent
 * levels and its remembered and static numbers. They also cover filter parameters parsed from
 * JSON, written back and applied to a query as ORed groups, the encoding and decoding of parameter
 * maps, and the pending check and state images of survey instances. Most tests build plain
 * objects, but filterParameters inserts value lists through the service, so the program is started
 * once before the class.
 */
package pt.bratevex.comquest;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.comquest.business.api.objects.ParameterDefintion;
import pt.bratevex.comquest.business.presentation.taglibs.objects.AutoNumberType;
import pt.bratevex.comquest.business.presentation.taglibs.objects.CustomFormAutoNumberController;
import pt.bratevex.comquest.business.utils.*;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Lov;
import pt.bratevex.comquest.model.data.LovEntry;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;

/** Rules the jobs rest on: form numbering, filter parameters, encoded parameters, pending states. */
public class RulesTest {

	@BeforeClass
	public static void start() throws Exception {
		TestProgram.start();
	}

	@Test
	public void numbering() {
		// Because the inactive call below still uses up number 1, the first active call shows 2.
		CustomFormAutoNumberController root = new CustomFormAutoNumberController();
		// inactive: nothing shown, but the counter advances
		assertEquals("", root.getNextNumberFormatedInType(true, null));
		root.setActive(true);
		root.setNumberHTMLTemplate("<b>${number}</b>");
		// The template wraps the number, giving "<b>2.</b> "; with an empty template the plain
		// form, such as "I. " with a trailing space, is returned.
		assertEquals("<b>2.</b> ", root.getNextNumberFormatedInType(true, null));
		root.setNumberHTMLTemplate("");
		root.setNumberType(AutoNumberType.ROMAN);
		root.resetNumberTo(1);
		assertEquals("I. ", root.getNextNumberFormatedInType(true, null));
		CustomFormAutoNumberController child = root.nextIndentLevel();
		child.setNumberType(AutoNumberType.LETTERS);
		// With true, a child prints its parent's current number before its own; false drops that
		// prefix, as "b) " shows.
		assertEquals("I. a) ", child.getNextNumberFormatedInType(true, null));
		assertEquals("b) ", child.getNextNumberFormatedInType(false, null));
		CustomFormAutoNumberController grandChild = child.nextIndentLevel();
		// The grandchild shows the whole chain: root I, then the child's current b, then its own
		// 1.
		assertEquals("I. b)1. ", grandChild.getNextNumberFormatedInType(true, null));
		// unindent: one level by default, several at once, never past the root
		assertSame(child, grandChild.previousIndentLevel(null));
		// The argument counts the levels to climb: null climbs one, 2 climbs from the grandchild
		// to the root.
		assertSame(root, grandChild.previousIndentLevel(2L));
		assertSame(root, grandChild.previousIndentLevel(5L));
		assertEquals("II. ", root.getNextNumberFormatedInType(true, null));
		// a question shown again keeps its number
		root.rememberOrRestoreCurrentNumberForID(10L);
		assertEquals("III. ", root.getNextNumberFormatedInType(true, null));
		// The second call with id 10 restores the number saved by the first, so III is shown again
		// instead of IV.
		root.rememberOrRestoreCurrentNumberForID(10L);
		assertEquals("III. ", root.getNextNumberFormatedInType(true, null));
		// static numbers: the stored one is shown, the counter stays, children inherit
		root.setDoNotGenerateNumbers(true);
		// These calls leave the counter at III, so turning generation back on gives IV; with no
		// stored value the result is empty.
		assertEquals("7.", root.getNextNumberFormatedInType(true, "7."));
		assertEquals("", root.getNextNumberFormatedInType(true, null));
		assertEquals("x", root.nextIndentLevel().getNextNumberFormatedInType(true, "x"));
		root.setDoNotGenerateNumbers(false);
		assertEquals("IV. ", root.getNextNumberFormatedInType(true, null));
	}

	@Test
	public void filterParameters() throws Exception {
		// The entries cover the cases that are skipped: a null entry, a blank key and an empty
		// operation, so only the BETWEEN and the grouped LIKE remain. Single quotes are swapped
		// for double quotes to make valid JSON.
		String json = ("[{'key':'age','operation':'BETWEEN','value':'18,30'},null,{'key':' ','operation':'EQUALS','value':'1'},"
				+ "{'key':'name','operation':'','value':'1'},{'key':'name','operation':'LIKE','value':'An','group':2}]").replace('\'', '"');
		// Entries without a group go to group 1; the definitions map supplies the "Age" label used
		// in the textual description.
		Map<Integer, List<FilterParameter>> groups = FilterParameter.parameterListToList(json, Map.of("age", new ParameterDefintion("age", "Age")));
		assertEquals("{1=[FilterParameter [key=age, operation=BETWEEN, value=18,30]], 2=[FilterParameter [key=name, operation=LIKE, value=An]]}", groups.toString());
		FilterParameter age = groups.get(1).get(0);
		assertEquals("Age is between 18 and 30", age.getTextualDescription("en"));
		Filter between = age.getModelFilter();
		assertEquals(FilterType.BETWEEN, between.getType());
		// The BETWEEN value "18,30" is split at the comma into its two bounds.
		assertEquals(Arrays.asList("18", "30"), between.getValues());
		// Null input gives an empty map, not null.
		assertTrue(FilterParameter.parameterListToList(null, null).isEmpty());
		// written back, it reads the same, without the derived properties
		String written = FilterParameter.parameterListToString(Arrays.asList(age, groups.get(2).get(0)));
		assertFalse(written, written.contains("modelFilter"));
		// Parsed again without definitions, the written text prints the same groups.
		assertEquals(groups.toString(), FilterParameter.parameterListToList(written, null).toString());

		// on a query: groups are ORed, the prefix goes before each key, excluded keys are left out
		IComQuestService s = DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		// Three value lists with one entry each, which the query filter below chooses among.
		for (String name : new String[] {"RT red", "RT green", "RT blue"}) {
			Lov lov = new Lov();
			lov.setDescription(name);
			LovEntry entry = new LovEntry();
			entry.setLov(s.getLovDataSet().insert(lov));
			entry.setValue(name);
			LovEntry.getDataSetInstance().insert(entry);
		}
		groups = FilterParameter.parameterListToList(("[{'key':'description','operation':'EQUALS','value':'RT red'},"
				+ "{'key':'description','operation':'LIKE','value':'RT b%','group':2},{'key':'id','operation':'IS_NULL','value':'','group':2}]").replace('\'', '"'), null);
		Query<LovEntry> query = LovEntry.getDataSetInstance().query();
		// The "lov." prefix turns description into lov.description, so the filter runs on each
		// entry's list; "id" is the excluded key.
		FilterParameter.applyFilterParametersToQuery(query, groups, "lov.", "id");
		// A TreeSet sorts and deduplicates the values, so the assertion does not depend on query
		// order.
		TreeSet<String> values = new TreeSet<>();
		for (LovEntry entry : query.asList())
			values.add(entry.getValue());
		assertEquals("[RT blue, RT red]", values.toString());
	}

	@Test
	public void encodedParameters() throws Exception {
		Map<String, String> values = new LinkedHashMap<>();
		// A value holding =, a comma and & checks that separators inside values survive the round
		// trip.
		values.put("surveyTitleFilter", "a=b, c&d");
		values.put("empty", " ");
		values.put("surveyStateFilter", "4");
		// With false, blank values such as " " are dropped from the encoded text.
		String encoded = ComQuestUtils.encodeParams(values, false);
		assertFalse(encoded, encoded.contains("empty"));
		values.remove("empty");
		assertEquals(values, ComQuestUtils.decodeParams(encoded));
		// null values kept on request come back empty
		values.put("empty", null);
		assertEquals("", ComQuestUtils.decodeParams(ComQuestUtils.encodeParams(values, true)).get("empty"));
		// account users' restrictions drop the integrator prefix
		assertEquals(Arrays.asList("cd_curso=5", "cd_lectivo=2019"), ComQuestUtils.getUserRestrictParamsForFilter("sia$cd_curso=5,sia$cd_lectivo=2019"));
		assertNull(ComQuestUtils.getUserRestrictParamsForFilter(" "));
	}

	@Test
	public void states() throws Exception {
		SurveyInstance si = new SurveyInstance();
		// A new instance has no state yet and counts as pending, as IN_PROGRESS does; FILLED does
		// not.
		assertTrue(SurveyStates.isPending(si));
		si.setSurveyState(SurveyStates.IN_PROGRESS);
		assertTrue(SurveyStates.isPending(si));
		si.setSurveyState(SurveyStates.FILLED);
		assertFalse(SurveyStates.isPending(si));
		si.setSurveyState(SurveyStates.INVALIDATED);
		// INVALIDATED maps to the negative image and CLOSED to the positive one.
		assertEquals("img/negative.png", SurveyStates.getStateImageForInstance(si));
		si.setSurveyState(SurveyStates.CLOSED);
		assertEquals("img/positive.png", SurveyStates.getStateImageForInstance(si));
	}
}
