/* Stand-in for the DIF framework, written from the ComQuest callers: stores and returns documents by id. */
package pt.bratevex.dif.utils.extensions.document;

import pt.bratevex.dif.dem.Entity;

public interface IDocumentRepositoryManager {

	/** Stores the document for the owning entity; returns it with its new id. */
	DocumentRepositoryEntry addDocument(DocumentRepositoryEntry document, Entity entityType, String entityID, boolean flag)
			throws DocumentRepositoryException;

	/** The document with that id, or null if there is none. */
	DocumentRepositoryEntry getDocument(Long id) throws DocumentRepositoryException;
}
