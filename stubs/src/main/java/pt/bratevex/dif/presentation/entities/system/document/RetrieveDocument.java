/* Stand-in for the DIF framework, written from the ComQuest callers: the document download stage; its simple name is the stage ID of document links. */
package pt.bratevex.dif.presentation.entities.system.document;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.documents.DocumentResponseGenericImpl;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.utils.crypto.IEncryptor;
import pt.bratevex.utils.crypto.exeption.CryptoException;
import pt.bratevex.utils.crypto.impl.EncryptorBase64Impl;

@StageDefinition(name = "Retrieve document", service = "Home")
public class RetrieveDocument {

	private static final String SEED = "DIFRetrieveDocument";

	@Parameter
	protected String docHASH;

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

	/** Answers the document of the link as a download. */
	@Execute
	public IDocumentResponse execute() throws Exception {
		DocumentRepositoryEntry entry = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class)
				.getDocument(getDocumentId(docHASH));
		DocumentResponseGenericImpl document = new DocumentResponseGenericImpl(entry.getFileName(), entry.getMimeType());
		document.setData(new ByteArrayInputStream(entry.getBytes()));
		return document;
	}
}
