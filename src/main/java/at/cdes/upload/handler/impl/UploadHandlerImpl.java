/*
 * Stores uploads as plain files directly inside the directory given to setUploadDir, and resolves
 * each checked name against it. An upload is first written to a temporary file in that directory.
 * The directory's total size is then checked against setMaxUploadDirSize, and only after that is
 * the temporary file moved onto its name. A rejected or failed upload therefore leaves an existing
 * file of that name as it was.
 */
package at.cdes.upload.handler.impl;

import at.cdes.upload.handler.UploadHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadHandlerImpl implements UploadHandler {
	private static final Logger log = LoggerFactory
			.getLogger(UploadHandlerImpl.class);

	private long maxUploadDirSize;
	private String uploadDir;
	private File uploadDirFile;

	/**
	 * Throws IOException for any name holding '/' or '\'; getDownload, deleteItem and storeUpload
	 * call it before touching the disk.
	 */
	private static void checkRelPath(String relPath) throws IOException {
		if ((relPath.indexOf('/') >= 0) || (relPath.indexOf('\\') >= 0))
			throw new IOException("The given path [" + relPath
					+ "] contains directory separators.");
	}

	public File getDownload(String relPath) throws IOException {
		checkRelPath(relPath);
		return new File(uploadDirFile, relPath);
	}

	public void deleteItem(String relPath) throws IOException {
		checkRelPath(relPath);
		File f = new File(uploadDirFile, relPath);

		log.info("Deleting file [" + f + "].");

		// File.delete reports failure only as false, so it is turned into an IOException, for
		// example when the name does not exist.
		if (!f.delete())
			throw new IOException("Cannot delete file [" + f + "].");
	}

	public List<File> listItems() throws IOException {
		File[] files = uploadDirFile.listFiles();
		List<File> ret = new ArrayList<File>(files.length);

		for (File file : files) {
			if (file.isFile())
				ret.add(file);
		}

		return ret;
	}

	public void storeUpload(String relPath, FileItem item) throws IOException {
		checkRelPath(relPath);
		File f = new File(uploadDirFile, relPath);
		File tmp = File.createTempFile("upload", ".tmp", uploadDirFile);

		try {
			log.info("Storing uploaded file [" + item.getName() + "] to [" + f
					+ "]...");
			item.write(tmp);
		} catch (Exception e) {
			// Removes the partial temporary file before rethrowing, with the original exception
			// kept as cause.
			tmp.delete();
			IOException ioe = new IOException(
					"Error while writing uploaded file [" + item.getName()
							+ "] to [" + f + "].");
			ioe.initCause(e);
			throw ioe;
		}

		long size = 0;
		// The size check runs after the write, so the new file is already counted in place of a
		// stored file of the same name, which is replaced only after the check; the lock covers
		// only the listing, not the write before it.
		synchronized (uploadDirFile) {
			File[] files = uploadDirFile.listFiles();

			for (File file : files) {
				// Example: with a.txt of 100 bytes, the new 50-byte temporary file and an old
				// 80-byte target, size is 150, so a limit of 120 rejects the upload.
				if (file.isFile() && !file.equals(f))
					size += file.length();
			}
		}

		if (size > maxUploadDirSize) {
			tmp.delete();
			throw new IOException("Storing upload file [" + item.getName()
					+ "] exceeds maximal upload directory size.");
		}
		// Reached only when the total is within the limit; REPLACE_EXISTING lets an upload
		// overwrite a stored file of the same name.
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);

		log.info("Successfully stored uploaded file [" + item.getName()
				+ "] to [" + f + "], directory size is now [" + size + "].");
	}

	/*
	 * Setters
	 */
	public void setMaxUploadDirSize(long maxUploadDirSize) {
		this.maxUploadDirSize = maxUploadDirSize;
	}

	public void setUploadDir(String uploadDir) {
		this.uploadDir = uploadDir;
		this.uploadDirFile = new File(this.uploadDir);
	}
}
