/*
 * Ties AbstractLOVImpl to ILOVMain without adding any behaviour.
 */
package pt.bratevex.comquest.business.api.impl;

import pt.bratevex.comquest.business.api.interfaces.ILOVMain;

public abstract class AbstractLOVMainImpl extends AbstractLOVImpl implements ILOVMain {

}
