/* Stand-in for the DIF framework, written from the ComQuest callers: the document download stage; its simple name is the stage ID of document links. */
package pt.bratevex.dif.presentation.entities.system.document;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import pt.bratevex.utils.crypto.IEncryptor;
import pt.bratevex.utils.crypto.exeption.CryptoException;
import pt.bratevex.utils.crypto.impl.EncryptorBase64Impl;

public class RetrieveDocument {

	private static final String SEED = "DIFRetrieveDocument";

	private static IEncryptor encryptor() {
		IEncryptor encryptor = new EncryptorBase64Impl();
		encryptor.setSeed(SEED);
		return encryptor;
	}

	/** The document id encrypted and URL-encoded, for the "docHASH" link parameter. */
	public static String getEncrypteDocumentId(Long documentId) throws CryptoException {
		return URLEncoder.encode(encryptor().encrypt(String.valueOf(documentId)), StandardCharsets.UTF_8);
	}

	/** The document id of a "docHASH" value (already URL-decoded). */
	public static Long getDocumentId(String docHash) throws CryptoException {
		return Long.valueOf(encryptor().decrypt(docHash));
	}
}
