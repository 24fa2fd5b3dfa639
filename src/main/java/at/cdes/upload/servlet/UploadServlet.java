/*
 * Accepts a multipart POST and parses it with commons-fileupload under a whole-request size limit.
 * Each non-empty file part is handed to the upload handler under its bare file name, and the
 * browser is then redirected to index.vm. Parts are handled in request order, and a pageToken
 * field must come first and be accepted before any non-empty file; otherwise a SecurityException
 * aborts the request.
 */
package at.cdes.upload.servlet;

import at.cdes.upload.handler.UploadHandler;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.clazzes.util.http.sec.HttpCheckLoginHelper;
import org.clazzes.util.http.sec.HttpLoginService;
import org.clazzes.util.http.sec.PageTokenService;

public class UploadServlet extends HttpServlet {
	private static final long serialVersionUID = -5353827637891479564L;

	private HttpLoginService loginService;
	private PageTokenService pageTokenService;

	private long maxUploadSize;
	private UploadHandler uploadHandler;

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		if (!HttpCheckLoginHelper.checkPermission(loginService, req, resp))
			return;

		if (!ServletFileUpload.isMultipartContent(req))
			throw new ServletException("Request is not a posted multipart form.");

		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		// Limits the whole request; a larger body makes parseRequest throw a FileUploadException,
		// which becomes a ServletException.
		upload.setSizeMax(maxUploadSize);

		try {
			// Stays false until a pageToken field is checked; a later invalid token sets it back
			// to false.
			boolean tokenOK = false;
			List<FileItem> items = upload.parseRequest(req);

			for (FileItem item : items) {
				if (item.isFormField()) {
					// We must receive the page token before other form fields
					if ("pageToken".equals(item.getFieldName())) {
						String pageToken = item.getString();

						tokenOK = pageTokenService.checkPageToken(req,
								pageToken);
					}
				} else {
					// Empty file parts, such as a file input left blank, are skipped and need no
					// token.
					if (item.getSize() > 0) {
						if (!tokenOK)
							throw new SecurityException(
									"Received files with invalid XSRF page token.");

						// If the client sends full paths, we want to retain
						// only the filename
						String name = item.getName();
						// Example: "C:\docs\a.txt" gives bpos 7 and spos -1, so pos is 7 and
						// relPath is "a.txt"; a name with no separator gives pos -1 and is kept
						// whole.
						int spos = name.lastIndexOf('/');
						int bpos = name.lastIndexOf('\\');
						int pos = (spos > bpos) ? spos : bpos;
						String relPath = name.substring(pos + 1);

						// A failure here ends the request, while files stored from earlier parts
						// stay in place.
						uploadHandler.storeUpload(relPath, item);
					}
				}
			}
		} catch (FileUploadException e) {
			throw new ServletException("Error parsing multipart request", e);
		}

		resp.sendRedirect("index.vm");
	}

	public String getServletInfo() {
		return UploadServlet.class.getSimpleName();
	}
	
	/*
	 * Setters
	 */
	public void setLoginService(HttpLoginService loginService) {
		this.loginService = loginService;
	}

	public void setPageTokenService(PageTokenService pageTokenService) {
		this.pageTokenService = pageTokenService;
	}

	public void setMaxUploadSize(long maxUploadSize) {
		this.maxUploadSize = maxUploadSize;
	}

	public void setUploadHandler(UploadHandler uploadHandler) {
		this.uploadHandler = uploadHandler;
	}
}
