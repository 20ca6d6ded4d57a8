/* Stand-in for the DIF framework, written from the ComQuest callers: a file answered for download. */
package pt.bratevex.dif.presentation.documents;

import java.io.InputStream;

public interface IDocumentResponse {

	String getFileName();

	String getMimeType();

	InputStream getData();
}
