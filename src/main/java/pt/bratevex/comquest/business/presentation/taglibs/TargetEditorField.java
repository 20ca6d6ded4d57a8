package pt.bratevex.comquest.business.presentation.taglibs;

import pt.bratevex.comquest.business.presentation.taglibs.definition.TargetEditorFieldDefinition;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.taglibs.form.AbstractFormInput;
import pt.bratevex.utils.common.StringUtils;

/**
 * Tag for a form field that keeps a target id in a hidden input and shows the target's description
 * in a read-only input. Rendering is done by the TargetEditorFieldDefinition it builds.
 */
public class TargetEditorField extends
		AbstractFormInput<TargetEditorFieldDefinition> {
	
	private static final long	serialVersionUID	= 819550893731047727L;
	
	private Long				accountID;
	
	private Boolean				allowClear			= false;					// If
																				// the
																				// user
																				// can
																				// erase
																				// the
																				// value
																				// (Default
																				// False)
	
	private String				callback;
	
	private Boolean				createNewTargets;
	
	private Boolean				deleteTargets;
	
	private Boolean				editExistingTargets;
	
	private Boolean				hasGenerators		= false;					// If
																				// the
																				// form
																				// has
																				// generators
																				// associated
																				// to
																				// targets
	
	private String				profileID;
	
	private Boolean				simpleSelectIfEmpty	= false;					// This
																				// controls
																				// the
																				// behaviour
																				// of
																				// the
																				// widget
																				// (simple
																				// vs
																				// batch
																				// mode)
																				// when
																				// the
																				// user
																				// is
																				// authorized
																				// to
																				// perform
																				// batch
																				// selection
																				// of
																				// targets

	private Target				target;
	
	private Long				targetID;
	
	private String				width				= null;
	
	private Boolean allowProfilechange				= true;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * pt.bratevex.dif.presentation.views.jsp.taglibs.form.AbstractFormInput
	 * #customCleanUp()
	 */
	@Override
	protected void customCleanUp() {
		
		// Clears per-use state so a reused tag instance does not carry over the previous field's
		// target, ids or permission flags.
		profileID = null;
		targetID = null;
		width = null;
		
		createNewTargets = null;
		deleteTargets = null;
		editExistingTargets = null;
		
		target = null;
		// These flags go back to values, not null, because the definition unboxes them in
		// conditions when it renders.
		hasGenerators = false;
		
		simpleSelectIfEmpty = false;
		allowClear = false;
		allowProfilechange = true;
		
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * pt.bratevex.dif.presentation.views.jsp.taglibs.form.AbstractFormInput
	 * #customClone(java.lang.Object)
	 */
	@Override
	protected Object customClone(Object instance) {
		
		// Only the ids, profile, width and the three permission flags are copied onto the clone.
		TargetEditorField clone = (TargetEditorField) instance;
		
		clone.setTargetID(targetID);
		clone.setProfileID(profileID);
		clone.setWidth(width);
		clone.setCreateNewTargets(createNewTargets);
		clone.setDeleteTargets(deleteTargets);
		clone.setEditExistingTargets(editExistingTargets);
		
		return clone;
		
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * pt.bratevex.dif.presentation.views.jsp.taglibs.form.AbstractFormInput
	 * #generateInputDefinition()
	 */
	@Override
	protected TargetEditorFieldDefinition generateInputDefinition() {
		
		// Copies the tag attributes into a fresh definition, which is the object that renders the
		// field.
		TargetEditorFieldDefinition definition = new TargetEditorFieldDefinition(getFormComponent());
		
		definition.setWidth(getWidth());
		definition.setTargetID(getTargetID());
		definition.setProfileID(getProfileID());
		definition.setCreateNewTargets(getCreateNewTargets());
		definition.setEditExistingTargets(getEditExistingTargets());
		definition.setDeleteTargets(getDeleteTargets());
		definition.setHasGenerators(getHasGenerators());
		definition.setCallback(getCallback());
		definition.setAllowClear(getAllowClear());
		definition.setSimpleSelectIfEmpty(getSimpleSelectIfEmpty());
		
		// Two ids (the hidden pure, and the input desc for ajax)
		definition.setFormHTMLInputName(getId() + "," + getId() + "desc");
		definition.setAllowProfilechange(getAllowProfilechange());
		
		// An explicit accountID wins. Otherwise it comes from the target's account profile. If
		// neither is available, the definition's accountID stays unset and the edit script writes
		// "accountID: null".
		if (getAccountID() == null) {
			// Try to infer it from the Target data
			Long inferedAccountID = null;
			// A failure while loading the target or walking to its account is printed, and the
			// account is left unset so rendering still goes on.
			try {
				if (getTarget() != null) {
					inferedAccountID = getTarget().getAccountProfile()
							.getAccount().getId();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (inferedAccountID != null) {
				definition.setAccountID(inferedAccountID);
			}
			
		}
		else {
			definition.setAccountID(getAccountID());
		}
		
		// getTarget may run a query here. On error the definition is simply left without a target.
		try {
			definition.setTarget(getTarget());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return definition;
		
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
	 * @throws ParameterException 
	 * @throws DataSetException 
	 */
	public Target getTarget() throws DataSetException, ParameterException {
		
		// Loads the target once and caches it. Later calls return the cached one even if targetID
		// or the value change, until customCleanUp or setTarget clears it.
		if (target == null) {
			
			String inferedTargetID;
			
			// Value of targetID has precedence
			if (targetID != null) {
				inferedTargetID = targetID.toString();
			}
			else if (StringUtils.isNotBlank(getValue())){
				// Then the direct value assigned to the field
				inferedTargetID = getValue(); 
			}
			else {
				// Last case: the request parameter with the field's id
				inferedTargetID = getParameter(getId()).getValueAsString(getStageInstance().getContext());
			}
			
			// When all three sources are blank nothing is queried and null is returned. The lookup
			// is then retried on the next call.
			if (StringUtils.isNotBlank(inferedTargetID)) {
			
				IComQuestService comQuestService = (IComQuestService) DIFIoCRegistry
						.getRegistry().getImplementation(IComQuestService.class);
				
				Query<Target> queryTarget = comQuestService.getTargetDataSet()
						.query();
				
				// Both joins are needed because the definition reads
				// getAccountProfile().getAccount() and getProfileClassId() from the loaded target.
				queryTarget.addJoin(Target.FK().accountProfile(), JoinType.NORMAL);
				queryTarget.addJoin(Target.FK().accountProfile().account(), JoinType.NORMAL);
				
				queryTarget.equals("id", inferedTargetID);
				
				target = queryTarget.singleValue();
				
			}
		}
		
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
	 * @param accountID
	 *            the accountID to set
	 */
	public void setAccountID(Long accountID) {
		this.accountID = accountID;
	}
	
	/**
	 * @param allowClear
	 *            the allowClear to set
	 */
	public void setAllowClear(Boolean allowClear) {
		this.allowClear = allowClear;
	}
	
	public void setAllowProfilechange(Boolean allowProfilechange) {
		this.allowProfilechange = allowProfilechange;
	}
	
	/**
	 * @param callback
	 *            the callback to set
	 */
	public void setCallback(String callback) {
		this.callback = callback;
	}
	
	/**
	 * @param createNewTargets
	 *            the createNewTargets to set
	 */
	public void setCreateNewTargets(Boolean createNewTargets) {
		this.createNewTargets = createNewTargets;
	}
	
	/**
	 * @param deleteTargets
	 *            the deleteTargets to set
	 */
	public void setDeleteTargets(Boolean deleteTargets) {
		this.deleteTargets = deleteTargets;
	}
	
	/**
	 * @param editExistingTargets
	 *            the editExistingTargets to set
	 */
	public void setEditExistingTargets(Boolean editExistingTargets) {
		this.editExistingTargets = editExistingTargets;
	}
	
	/**
	 * @param hasGenerators
	 *            the hasGenerators to set
	 */
	public void setHasGenerators(Boolean hasGenerators) {
		this.hasGenerators = hasGenerators;
	}
	
	/**
	 * @param profileID
	 *            the profileID to set
	 */
	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}
	
	/**
	 * @param simpleSelectIfEmpty
	 *            the simpleSelectIfEmpty to set
	 */
	public void setSimpleSelectIfEmpty(Boolean simpleSelectIfEmpty) {
		this.simpleSelectIfEmpty = simpleSelectIfEmpty;
	}
	
	/**
	 * @param target
	 *            the target to set
	 */
	public void setTarget(Target target) {
		this.target = target;
	}

	/**
	 * @param targetID
	 *            the targetID to set
	 */
	public void setTargetID(Long targetID) {
		this.targetID = targetID;
	}
	
	/**
	 * @param width
	 *            the width to set
	 */
	public void setWidth(String width) {
		
		this.width = width;
		// Keeps an already built definition in step, since generateInputDefinition copies the
		// width only when it creates one.
		if (inputDefinition != null) {
			getInputDefinition().setWidth(width);
		}
	}
	
}
