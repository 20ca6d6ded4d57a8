/*
 * Declares a list of values that builds an account-bound ILOVInstance from an account identifier.
 */
package pt.bratevex.comquest.business.api.interfaces;

public interface ILOVMain extends ILOV {

	public ILOVInstance getInstance(Long accountID) throws IllegalAccessException, InstantiationException;

}
