package pt.bratevex.comquest.business.api.objects;

import pt.bratevex.dif.model.utils.AbstractBeanAttributesFromPOJO;

/**
 * Bean with no attributes: every read returns null and every write is ignored.
 */
public class VoidBean extends AbstractBeanAttributesFromPOJO {

	protected Object getAttributeNoGraphNavigation(String attributeName) {
		return null;
	}

	@Override
	public void setAttribute(String attributeName, Object attributeValue) {
	}

	@Override
	public void setAttributeFromString(String attributeName, String attributeValue) {
	}

}
