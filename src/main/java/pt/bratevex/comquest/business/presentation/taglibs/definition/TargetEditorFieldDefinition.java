/*
 * Renders the target editor widget: a hidden input holding the raw field value, followed by a
 * read-only text input showing the selected target's description and, when allowed, "define" and
 * "clear" links. TargetEditorField.generateInputDefinition copies its tag attributes and the
 * resolved Target into this object, and generateSpecificHTMLAfterContent later reads them back.
 * When the edit link is present, that method builds client-side script that lazily creates a
 * target selection window, and optionally a simpler one, fed with profile stores from
 * ComQuestData. The script is bound to the link's click event. All output goes after the content
 * and none before it.
 */
package pt.bratevex.comquest.business.presentation.taglibs.definition;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.presentation.taglibs.TargetEditorField;
import pt.bratevex.comquest.entities.ComQuestData;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.AbstractWebUIJavascriptExtImpl;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ExtDependencyLibs;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.AbstractDIFTag;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.AbstractInputDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.IFormDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputTextDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputType;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class TargetEditorFieldDefinition extends AbstractInputDefinition {
	
	private Long accountID;
	private Boolean	allowClear;
	/**
	 * This starts as true and is written unchanged into the window config as allowProfilechange,
	 * so the script sees true unless the tag sets it otherwise.
	 */
	private Boolean allowProfilechange = true;
	private String callback								= null;
	private Boolean	createNewTargets;
	private Boolean	deleteTargets;
	private Boolean	editExistingTargets;
	/**
	 * Defaults to false, and the window config gets hasGenerators only when this is true.
	 */
	private Boolean		hasGenerators					= false;
	private String profileID;
	/**
	 * Defaults to false, so the simple selection window is only built when this is switched on.
	 */
	private Boolean		simpleSelectIfEmpty				= false;
	private Target target;
	private Long	targetID;
	private String						width			= null;
	
	/**
	 * @param formDefinition
	 */
	public TargetEditorFieldDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
	}
	
	/**
	 * @param value the field value
	 * @return the numeric target id, or null if the value is not a number
	 */
	private static Long parseTargetID(String value) {
		// The value must not be null, because it is trimmed first; the only caller checks that it
		// is not blank. For example " 42 " gives 42, while "abc" gives null and so no targetID is
		// written to the script.
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.AbstractInputDefinition#generateSpecificHTMLAfterContent(pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext, pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent, boolean)
	 */
	@Override
	public String generateSpecificHTMLAfterContent(
							IDIF2TagExecutionContext parentTag, IFormComponent form,
							boolean insideFormText) throws ConfigurationException {

		StringBuffer buffer = new StringBuffer();
		
		// The cast assumes the configured web UI script API is the Ext-based implementation, whose
		// library and event-binding helpers are used below.
		AbstractWebUIJavascriptExtImpl javascript = (AbstractWebUIJavascriptExtImpl) parentTag
				.getWebUIJavascriptAPI().getAPIImpl();

		// Text input that shows the target description
		InputTextDefinition textDefinition = new InputTextDefinition(getFormDefinition());
		
		// Id of the description field
		textDefinition.setId(getId() + "desc");

		// Make it a readonly field (we will fill it with the description to easen access, but without allowing
		//        manual modification)
		textDefinition.setReadonly(true);
		
		// Message when empty
		textDefinition.setPlaceHolder(parentTag.getTagMessage("emptyText"));
		
		// The visible input takes the field's width and layout, so the description box occupies
		// the space the field was given.
		textDefinition.setWidth(getWidth());
		textDefinition.setFormContainerLayout(getFormContainerLayout());

		// The target is whatever TargetEditorField resolved, from targetID, the field value or the
		// request parameter. When it is null the box is set to the empty string.
		if (getTarget() != null) {
			
			textDefinition.setValue(getTarget().getDescription());
			
			try {
				// When a read-only field points at a target with a public profile, the description
				// is replaced by the "readonlyTargetProfile" message. If the profile lookup fails,
				// the trace is printed and the description is kept.
				if (isReadonly() && ComQuestAPI.getTargetProfile(getTarget().getId()).isPublicProfile())
					textDefinition.setValue(parentTag.getTagMessage("readonlyTargetProfile"));
			} catch (DefinitionClassNotAnnotated e1) {
				e1.printStackTrace();
			} catch (DataSetException e1) {
				e1.printStackTrace();
			}
			
		} else
			textDefinition.setValue("");

		// Keep the field's label
		textDefinition.setLabel(getLabel());


		// add content if target is editable
		Boolean falseObj = Boolean.valueOf(false);
		// A null flag counts as permitted, because only an explicit false fails the check. For
		// example, createNewTargets null with editExistingTargets false still shows the edit link,
		// while both false hides it. Read-only fields never get links.
		boolean hasEditLink = !isReadonly() &&
				(!falseObj.equals(getCreateNewTargets()) ||
				 !falseObj.equals(getEditExistingTargets()));

		// Unlike the edit link, the clear link needs allowClear to be exactly TRUE, so null hides
		// it.
		boolean hasClearLink = !isReadonly() && Boolean.TRUE.equals(getAllowClear());

		String innerContent = "";
		
		if (hasEditLink) {
			innerContent += "&nbsp;<a id='" + getId()
					+ "EditLink' class='smallbuttons editIcon' href='#'>"
					+ parentTag.getTagMessage("define") + "</a>";
		}

		if (hasClearLink) {
			innerContent += "&nbsp;<a id='"
					+ getId()
					+ "ClearLink' class='smallbuttons clearIcon' href='#'>"
					+ parentTag.getTagMessage("clear") + "</a>";
		}

		if (StringUtils.isNotBlank(innerContent)) {
			// Change inner content
			textDefinition.setInnerComponentContent(innerContent);
		}

		// Any JSP body of the TargetEditorField tag is appended after the links, inside the same
		// inner component area. A null current inner content is simply concatenated.
		if (parentTag instanceof TargetEditorField && ((TargetEditorField) parentTag).getBodyContent() != null) {

			String innerHtml = textDefinition.getInnerComponentContent();
			innerHtml += ((TargetEditorField) parentTag).getBodyContent()
					.getString();
			// Change inner content
			textDefinition.setInnerComponentContent(innerHtml);
		}

		// Add the two components to the output text
		buffer.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormHiddenField(getId(), getValue()));
		// The hidden field carries the field id and is what the form submits. The text input uses
		// the id plus "desc", which matches the two names TargetEditorField sets as the form input
		// name.
		buffer.append(AbstractDIFTag.getWebUIHTMLGenerator().getInputText(parentTag, form, textDefinition));
		
		// The Ext base, the DiF components and the ComQuest CSS and script are added only when a
		// link exists, since only the link scripts use them.
		if (hasEditLink || hasClearLink) {

			// Add ExtJS
			parentTag.getContributions().addContributions(
							javascript.getExtLib(ExtDependencyLibs.ExtBaseScript,
								parentTag.getWebUIModeDescriptor()));

			// Add DiF Components
			parentTag.getContributions().addContributions(
							javascript.getExtLib(ExtDependencyLibs.DiFComponents,
								parentTag.getWebUIModeDescriptor()));
			
			// Add the common component
			ComQuestCommonContributions.addCommonContributions(parentTag);
			
		}

		if (hasClearLink) {
	
			// Clearing empties both the hidden value and the visible description, so the two
			// inputs never disagree after a clear.
			parentTag.getContributions().addContributions(
							javascript.getAttachToEvent(
								parentTag.getWebUIModeDescriptor(), getId() + "ClearLink", "click",
									"function(){Ext.get('"
											+ getId()
											+ "').dom.value = null; Ext.get('"
											+ getId() + "desc').dom.value = null}"));
			
		}

		if (hasEditLink) {
			// Construct the window creation script
			StringBuffer profileStore = new StringBuffer();
			// Both stores share the same opening text. The full store then gets an "all" entry
			// with key -1 followed by every profile, while the simple store leaves out the
			// "person" profile and has no "all" entry.
			StringBuffer simpleProfileStore = new StringBuffer();

			// Add profile store to filter the windows
			profileStore.append("Ext.create('Ext.data.Store', {\n");
			profileStore.append("            fields: ['k', 'v'],\n");
			profileStore.append("            data : [\n");

			simpleProfileStore.append(profileStore.toString());
			
			// Entry to all
			profileStore.append("              {'k':'-1', 'v':'"
					+ parentTag.getTagMessage("all") + "'}");
			
			try {

				boolean first = true;
				// The loop uses the first flag so the simple store gets commas only between
				// entries. For example, profiles person and student give the full store all,
				// person and student, but the simple store only student. If the profile lookup
				// throws, the stores keep what was appended so far and are still closed below.
				for (Option<String> option : ComQuestData
						.getProfiles(getAccountID(), parentTag.getLanguage())) {

					String line = "              {'k':'" + option.getKey() + "', 'v':'" + option.getValue() + "'}";					
					
					profileStore.append(",\n" + line);

					if (!option.getKey().equals("person")) {
						if (first)
							first = false;
						else
							simpleProfileStore.append(",\n");
						simpleProfileStore.append(line);
					}
				}

			} catch (DefinitionClassNotAnnotated e) {
				e.printStackTrace();
			} catch (DataSetException e) {
				e.printStackTrace();
			}

			profileStore.append("]})");
			simpleProfileStore.append("]})");

			// Script to open window to edit contents
			StringBuffer jsFunc = new StringBuffer();
			// This defines a global function named showWindow plus the field id. The window is
			// created once and reused on later calls. When createOnly is true the function only
			// builds the windows and shows nothing.
			jsFunc.append("showWindow"
					+ getId()
					+ " = function(createOnly) {\n");
			jsFunc.append("  if (window" + getId() + " == null) {\n");
			jsFunc.append("    window"
					+ getId()
					+ " = Ext.create('comquest.TargetSelectWindow', {\n");
			jsFunc.append("        id: '" + getId() + "comp',\n");
			// targetID is written only when the field value parses as a number; a non-numeric
			// value leaves the window without a preselected target.
			if (StringUtils.isNotBlank(getValue())) {
				Long valueTargetID = parseTargetID(getValue());
				if (valueTargetID != null)
					jsFunc.append("        targetID: " + valueTargetID + ",\n");
			}
			// A null accountID becomes the literal null in the script.
			jsFunc.append("        accountID: " + getAccountID() + ",\n");
			jsFunc.append("        allowProfilechange: " + getAllowProfilechange() + ",\n");
			// An explicit profileID takes precedence. Otherwise the profile class of the target's
			// account profile is used, and when neither is set the key is omitted.
			if (getProfileID() != null)
				jsFunc.append("        profileID: '" + getProfileID() + "',\n");
			else if (getTarget() != null)
				jsFunc.append("        profileID: '"
						+ getTarget().getAccountProfile().getProfileClassId()
						+ "',\n");
			if (getHasGenerators())
				jsFunc.append("        hasGenerators: "
						+ getHasGenerators() + ",\n");
			// Each of the three permission flags is passed only when it was set, so a null flag
			// leaves the decision to the window's own default.
			if (getCreateNewTargets() != null)
				jsFunc.append("        newTargets: "
						+ getCreateNewTargets() + ",\n");
			if (getEditExistingTargets() != null)
				jsFunc.append("        editExistingTargets: "
						+ getEditExistingTargets() + ",\n");
			if (getDeleteTargets() != null)
				jsFunc.append("        deleteTargets: "
						+ getDeleteTargets() + ",\n");
			if (StringUtils.isNotBlank(getCallback())) {			
				jsFunc.append("        callback: function(){" + getCallback() + "}," + "\n");
			}
			jsFunc.append("        profileStore: " + profileStore.toString() + "});\n");
			jsFunc.append("  }\n");

			// When simple selection is enabled and no target is selected yet,
			// also create the simple selection window
			if (getSimpleSelectIfEmpty()
					&& (!getSimpleSelectIfEmpty() || !StringUtils
							.isNotBlank(getValue()))) {
				// This branch runs only when simpleSelectIfEmpty is true and the field value is
				// blank at render time. On click, the browser then opens the simple window if the
				// hidden input is empty and the full window otherwise.
				jsFunc.append("  if (window" + getId()
						+ "Simple == null) {\n");
				jsFunc.append("      window" + getId()
						+ "Simple = Ext.create('comquest.TargetSelectWindowSimple', {\n");
				jsFunc.append("          id: '" + getId()
						+ "Simplecomp',\n");
				jsFunc.append("          accountID: " + getAccountID()
						+ ",\n");
				jsFunc.append("          profileStore: "
						+ simpleProfileStore.toString() + "});\n");
				jsFunc.append("  }\n");
				jsFunc.append("  if (!Ext.isDefined(createOnly) || createOnly == false) {\n");
				jsFunc.append("      if (Ext.get('" + getId() + "').getValue() == '')\n");
				jsFunc.append("          window" + getId()
						+ "Simple.show();\n");
				jsFunc.append("      else\n");
				jsFunc.append("          window" + getId() + ".show();\n");
				jsFunc.append("  }\n");
			} else {
				// Without simple selection, the full window is shown on every click that is not
				// createOnly.
				jsFunc.append("  if (!Ext.isDefined(createOnly) || createOnly == false) {\n");
				jsFunc.append("    window" + getId() + ".show();\n");
				jsFunc.append("  }\n");				
			}

			jsFunc.append("}");

			// Adding what to add to the HTML Content page
			parentTag.getContributions().addContribution(
							new JavaScriptDocumentContribution(
								ScriptletScope.HEAD,
								"var window" + getId() + " = null;\n"
										+ "var window" + getId()
										+ "Simple = null;"));
			
			// The two window variables are declared as null in the HEAD scope, and the function is
			// defined on load, so its null checks work from the first click onward.
			parentTag.getContributions().addContribution(
							new JavaScriptDocumentContribution(
								ScriptletScope.ON_LOAD, jsFunc.toString()));
			
			// The click handler is the function name itself, so clicking calls it with no argument
			// and createOnly is undefined, which means the window is shown.
			parentTag.getContributions().addContributions(
							javascript.getAttachToEvent(
								parentTag.getWebUIModeDescriptor(), getId() + "EditLink", "click",
									"showWindow" + getId()));
		}
		
		return buffer.toString();		
	}
	
	/* (non-Javadoc)
	 * @see pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.AbstractInputDefinition#generateSpecificHTMLBeforeContent(pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext, pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent, boolean)
	 */
	@Override
	public String generateSpecificHTMLBeforeContent(
			IDIF2TagExecutionContext parentTag, IFormComponent form,
			boolean insideFormText) {
		// An empty string is returned because all of this widget's markup comes after the content.
		return "";
	}
	
	/**
	 * @return the accountID
	 */
	public Long getAccountID() {
		return accountID;
	}

	/**
	 * @return the allowClear
	 */
	public Boolean getAllowClear() {
		return allowClear;
	}
	
	public Boolean getAllowProfilechange() {
		return allowProfilechange;
	}
		
	/**
	 * @return the callback
	 */
	public String getCallback() {
		return callback;
	}
	
	/**
	 * @return the createNewTargets
	 */
	public Boolean getCreateNewTargets() {
		return createNewTargets;
	}
	
	/**
	 * @return the deleteTargets
	 */
	public Boolean getDeleteTargets() {
		return deleteTargets;
	}
	
	/**
	 * @return the editExistingTargets
	 */
	public Boolean getEditExistingTargets() {
		return editExistingTargets;
	}
	
	/**
	 * @return the hasGenerators
	 */
	public Boolean getHasGenerators() {
		return hasGenerators;
	}
	
	/* (non-Javadoc)
	 * @see pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.AbstractInputDefinition#getInputType()
	 */
	@Override
	public InputType getInputType() {
		// CUSTOM marks this input as one whose markup is produced by
		// generateSpecificHTMLAfterContent.
		return InputType.CUSTOM;
	}

	/**
	 * @return the profileID
	 */
	public String getProfileID() {
		return profileID;
	}

	/**
	 * @return the simpleSelectIfEmpty
	 */
	public Boolean getSimpleSelectIfEmpty() {
		return simpleSelectIfEmpty;
	}

	/**
	 * @return the target
	 */
	public Target getTarget() {
		return target;
	}
	
	/**
	 * @return the targetID
	 */
	public Long getTargetID() {
		return targetID;
	}

	/**
	 * @return the width
	 */
	public String getWidth() {
		return width;
	}

	/**
	 * @param accountID the accountID to set
	 */
	public void setAccountID(Long accountID) {
		this.accountID = accountID;
	}

	/**
	 * @param allowClear the allowClear to set
	 */
	public void setAllowClear(Boolean allowClear) {
		this.allowClear = allowClear;
	}

	public void setAllowProfilechange(Boolean allowProfilechange) {
		this.allowProfilechange = allowProfilechange;
	}
	
	/**
	 * @param callback the callback to set
	 */
	public void setCallback(String callback) {
		this.callback = callback;
	}

	/**
	 * @param createNewTargets the createNewTargets to set
	 */
	public void setCreateNewTargets(Boolean createNewTargets) {
		this.createNewTargets = createNewTargets;
	}

	/**
	 * @param deleteTargets the deleteTargets to set
	 */
	public void setDeleteTargets(Boolean deleteTargets) {
		this.deleteTargets = deleteTargets;
	}

	/**
	 * @param editExistingTargets the editExistingTargets to set
	 */
	public void setEditExistingTargets(Boolean editExistingTargets) {
		this.editExistingTargets = editExistingTargets;
	}

	/**
	 * @param hasGenerators the hasGenerators to set
	 */
	public void setHasGenerators(Boolean hasGenerators) {
		this.hasGenerators = hasGenerators;
	}

	/**
	 * @param profileID the profileID to set
	 */
	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}

	/**
	 * @param simpleSelectIfEmpty the simpleSelectIfEmpty to set
	 */
	public void setSimpleSelectIfEmpty(Boolean simpleSelectIfEmpty) {
		this.simpleSelectIfEmpty = simpleSelectIfEmpty;
	}

	/**
	 * @param target the target to set
	 */
	public void setTarget(Target target) {
		this.target = target;
	}
	
	/**
	 * @param targetID the targetID to set
	 */
	public void setTargetID(Long targetID) {
		this.targetID = targetID;
	}

	/**
	 * @param width the width to set
	 */
	public void setWidth(String width) {
		this.width = width;
	}
}
