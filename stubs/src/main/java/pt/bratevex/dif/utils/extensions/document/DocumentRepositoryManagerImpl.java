/* Stand-in for the DIF framework, written from the ComQuest callers: document repository kept as files in a folder
 * (setting dif.documents.dir, default ./data/documents): <id>.properties holds the metadata, <id>.bin the bytes. */
package pt.bratevex.dif.utils.extensions.document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import pt.bratevex.dif.dem.Entity;

public class DocumentRepositoryManagerImpl implements IDocumentRepositoryManager {

	private File folder() {
		File dir = new File(System.getProperty("dif.documents.dir", "./data/documents"));
		dir.mkdirs();
		return dir;
	}

	private long nextID(File dir) {
		long max = 0;
		for (String f : dir.list())
			if (f.matches("\\d+\\.properties"))
				max = Math.max(max, Long.parseLong(f.substring(0, f.indexOf('.'))));
		return max + 1;
	}

	private static void put(Properties p, String key, Object value) {
		if (value != null)
			p.setProperty(key, value.toString());
	}

	public synchronized DocumentRepositoryEntry addDocument(DocumentRepositoryEntry document, Entity entityType,
			String entityID, boolean flag) throws DocumentRepositoryException {
		File dir = folder();
		long id = nextID(dir);
		Properties p = new Properties();
		put(p, "creatorID", document.getCreatorID());
		put(p, "creationDate", document.getCreationDate() == null ? null : document.getCreationDate().getTime());
		put(p, "name", document.getName());
		put(p, "fileName", document.getFileName());
		put(p, "description", document.getDescription());
		put(p, "mimeType", document.getMimeType());
		put(p, "entityType", entityType);
		put(p, "entityID", entityID);
		try {
			Files.write(new File(dir, id + ".bin").toPath(), document.getBytes() == null ? new byte[0] : document.getBytes());
			// metadata last: an entry exists once its properties file does
			try (OutputStream out = new FileOutputStream(new File(dir, id + ".properties"))) {
				p.store(out, "document " + id);
			}
		}
		catch (IOException e) {
			throw new DocumentRepositoryException("Could not store document " + document.getFileName(), e);
		}
		document.setId(id);
		return document;
	}

	public DocumentRepositoryEntry getDocument(Long id) throws DocumentRepositoryException {
		File meta = new File(folder(), id + ".properties");
		if (id == null || !meta.exists())
			return null;
		Properties p = new Properties();
		DocumentRepositoryEntry doc = new DocumentRepositoryEntry();
		try (InputStream in = new FileInputStream(meta)) {
			p.load(in);
			doc.setBytes(Files.readAllBytes(new File(folder(), id + ".bin").toPath()));
		}
		catch (IOException e) {
			throw new DocumentRepositoryException("Could not read document " + id, e);
		}
		doc.setId(id);
		doc.setCreatorID(p.getProperty("creatorID"));
		if (p.getProperty("creationDate") != null)
			doc.setCreationDate(new Date(Long.parseLong(p.getProperty("creationDate"))));
		doc.setName(p.getProperty("name"));
		doc.setFileName(p.getProperty("fileName"));
		doc.setDescription(p.getProperty("description"));
		doc.setMimeType(p.getProperty("mimeType"));
		return doc;
	}
}
