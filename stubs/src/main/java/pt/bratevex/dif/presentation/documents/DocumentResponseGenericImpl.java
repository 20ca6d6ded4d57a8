/* Stand-in for the DIF framework, written from the ComQuest callers: a download with its name, type and body. */
package pt.bratevex.dif.presentation.documents;

import java.io.InputStream;

public class DocumentResponseGenericImpl implements IDocumentResponse {

	private final String fileName;
	private final String mimeType;
	private InputStream data;

	public DocumentResponseGenericImpl(String fileName, String mimeType) {
		this.fileName = fileName;
		this.mimeType = mimeType;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public InputStream getData() {
		return data;
	}

	public void setData(InputStream data) {
		this.data = data;
	}
}
