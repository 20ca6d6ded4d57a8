/*
 * Declares one method that returns an IProfileGenerator, used with its raw type.
 */
package pt.bratevex.comquest.business.api.interfaces;

public interface INewInstanceGenerator {

    public IProfileGenerator internalGetInstance();

}
