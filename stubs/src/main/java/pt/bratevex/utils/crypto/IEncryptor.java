/* Stand-in for the DIF framework, written from the ComQuest callers: reversible encryption of texts with a seed. */
package pt.bratevex.utils.crypto;

import pt.bratevex.utils.crypto.exeption.CryptoException;

public interface IEncryptor {

	void setSeed(String seed);

	String encrypt(String text) throws CryptoException;

	String decrypt(String text) throws CryptoException;
}
