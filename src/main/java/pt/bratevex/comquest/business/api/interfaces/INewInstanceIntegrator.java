/*
 * Declares one method that returns an IIntegrator instance.
 */
package pt.bratevex.comquest.business.api.interfaces;

public interface INewInstanceIntegrator {
	
	public IIntegrator internalGetInstance();

}
