/* Stand-in for the DIF framework, written from the ComQuest callers: AES keyed by the seed, Base64 text. */
package pt.bratevex.utils.crypto.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pt.bratevex.utils.crypto.IEncryptor;
import pt.bratevex.utils.crypto.exeption.CryptoException;

/**
 * The key is the first 16 bytes of the seed's SHA-256. ECB mode, so the same text always gives the same
 * result (survey links stay stable). URL-safe Base64 alphabet; decrypt also takes the standard one.
 */
public class EncryptorBase64Impl implements IEncryptor {

	private SecretKeySpec key;

	public void setSeed(String seed) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String text) throws CryptoException {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	public String decrypt(String text) throws CryptoException {
		try {
			return new String(run(Cipher.DECRYPT_MODE, Base64.getUrlDecoder().decode(text.trim().replace('+', '-').replace('/', '_').replace("=", ""))), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e) {
			throw new CryptoException("Not a Base64 text", e);
		}
	}

	private byte[] run(int mode, byte[] input) throws CryptoException {
		if (key == null)
			throw new CryptoException("No seed set", null);
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, key);
			return cipher.doFinal(input);
		}
		catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " the text", e);
		}
	}
}
