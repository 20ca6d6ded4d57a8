/*
 * Declares one method that returns an IProfileFilter, used with its raw type.
 */
package pt.bratevex.comquest.business.api.interfaces;

public interface INewInstanceFilter {

     public IProfileFilter internalGetInstance();

}
