/*
 * Contract for storing, listing, fetching and deleting uploaded files, each named by a plain file
 * name relative to one upload directory.
 */
package at.cdes.upload.handler;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.fileupload.FileItem;

public interface UploadHandler {
	public File getDownload(String relPath) throws IOException;

	public void deleteItem(String relPath) throws IOException;

	public void storeUpload(String relPath, FileItem item) throws IOException;

	public List<File> listItems() throws IOException;
}
