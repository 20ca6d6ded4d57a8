/* Stand-in for the DIF framework, written from the ComQuest callers: base of tags drawn inside a page; subclasses draw in customDoEndTag. */
package pt.bratevex.dif.presentation.views.jsp.taglibs;

public abstract class AbstractInnerDIFTag extends AbstractDIFTag {

	private static final long serialVersionUID = 1L;
}
