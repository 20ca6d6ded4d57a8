/*
 * Declares one method that returns an IProfile, used with its raw type.
 */
package pt.bratevex.comquest.business.api.interfaces;

public interface INewInstanceProfile {
	
	public IProfile internalGetInstance();

}
