/* Stand-in for the DIF framework, written from the ComQuest callers: a document (bytes and metadata) of the repository. */
package pt.bratevex.dif.utils.extensions.document;

import java.io.Serializable;
import java.util.Date;

public class DocumentRepositoryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String creatorID;
	private Date creationDate;
	private String name;
	private String fileName;
	private String description;
	/** Short form as the callers give it: "pdf", "xls", "xlsx" (a full MIME type is kept as is). */
	private String mimeType;
	private byte[] bytes;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCreatorID() {
		return creatorID;
	}

	public void setCreatorID(String creatorID) {
		this.creatorID = creatorID;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public String toString() {
		return "Document[id=" + id + ", fileName=" + fileName + ", size=" + (bytes == null ? 0 : bytes.length) + "]";
	}
}
