/* Stand-in for the DIF framework, written from the ComQuest callers: an input tag inside a form tag; builds its field definition and draws it. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.form;

import javax.servlet.jsp.JspException;

import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.AbstractDIFTag;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.AbstractInputDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.IFormDefinition;

public abstract class AbstractFormInput<D extends AbstractInputDefinition> extends AbstractDIFTag implements Cloneable {

	private static final long serialVersionUID = 1L;

	/** The definition built for the last drawing. */
	protected D inputDefinition;
	private String value;
	private String label;
	private boolean readonly;
	private boolean mandatory;

	/** Resets the subclass's attributes. */
	protected abstract void customCleanUp();

	/** Copies the subclass's attributes into the clone; returns it. */
	protected abstract Object customClone(Object clone);

	protected abstract D generateInputDefinition();

	/** Builds the definition (id, label, value from the attribute or the stage parameter) and draws it into the enclosing form. */
	@Override
	protected void customDoEndTag() throws JspException {
		Form form = getEnclosingForm();
		inputDefinition = generateInputDefinition();
		inputDefinition.setId(getId());
		inputDefinition.setLabel(label);
		inputDefinition.setReadonly(readonly);
		inputDefinition.setMandatoryField(mandatory);
		try {
			inputDefinition.setParameter(getParameter(getId()));
			if (value != null)
				inputDefinition.setValue(value);
			else
				inputDefinition.initializeValueField(this, getStageInstance() == null ? null : getStageInstance().getContext(), form);
			write(inputDefinition.generateFullHTML(this, form, false));
		}
		catch (JspException e) {
			throw e;
		}
		catch (Exception e) {
			throw new JspException("Cannot draw the field " + getId(), e);
		}
		if (form != null)
			form.addFieldToForm(inputDefinition);
	}

	/** Draws the field, then resets the subclass's attributes: the container reuses tag objects. */
	@Override
	public int doEndTag() throws JspException {
		try {
			return super.doEndTag();
		}
		finally {
			customCleanUp();
		}
	}

	@Override
	public void release() {
		super.release();
		customCleanUp();
		inputDefinition = null;
		value = null;
		label = null;
		readonly = false;
		mandatory = false;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return customClone(super.clone());
	}

	/** The enclosing form tag, null outside one. */
	private Form getEnclosingForm() {
		return (Form) findAncestorWithClass(this, Form.class);
	}

	/** The stage parameter with that id, null when absent. */
	public IParameter<?> getParameter(String id) throws ParameterException {
		IStageInstance stage = getStageInstance();
		return stage == null || stage.getParameters() == null ? null : stage.getParameters().getStageParameters().getParameter(id);
	}

	public IFormDefinition getFormDefinition() {
		return getEnclosingForm();
	}

	public IFormComponent getFormComponent() {
		return getEnclosingForm();
	}

	public D getInputDefinition() {
		return inputDefinition;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
}
