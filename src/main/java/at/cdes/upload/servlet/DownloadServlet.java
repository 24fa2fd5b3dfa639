/*
 * Streams one stored file back to the client as an attachment, for a GET request that names it in
 * the path parameter. After the permission check, the upload handler resolves the name to a file.
 * Headers are then set for length, a MIME type guessed from the name, attachment disposition and
 * no caching, and the bytes are copied in 4 KB chunks.
 */
package at.cdes.upload.servlet;

import at.cdes.upload.handler.UploadHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.clazzes.util.http.ResponseHelper;
import org.clazzes.util.http.UrlHelper;
import org.clazzes.util.http.osgi.DefaultHttpContext;
import org.clazzes.util.http.sec.HttpCheckLoginHelper;
import org.clazzes.util.http.sec.HttpLoginService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadServlet extends HttpServlet {
	private static final long serialVersionUID = -5353827637891479564L;
	private static final Logger log = LoggerFactory
			.getLogger(DownloadServlet.class);

	private HttpLoginService loginService;
	private UploadHandler uploadHandler;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String relPath = req.getParameter("path");

		// The missing-parameter error is raised before the permission check, so even callers not
		// yet logged in receive it.
		if (relPath == null)
			throw new ServletException(
					"No path parameter given for download servlet.");

		if (!HttpCheckLoginHelper.checkPermission(loginService, req, resp))
			return;

		File download = uploadHandler.getDownload(relPath);
		// Opening the stream first means a missing file throws before any header is set.
		FileInputStream fis = new FileInputStream(download);

		try {
			log.info("Delivering file [" + download + "] of length ["
					+ download.length() + "] to client [" + req.getRemoteHost()
					+ "]...");

			resp.setHeader("Content-Length", String.valueOf(download.length()));
			resp.setContentType(DefaultHttpContext.getInstance().getMimeType(
					relPath));
			resp.setHeader("Content-Disposition", UrlHelper
					.getCompatibleContentDispositionAttachmentHeader(relPath));
			ResponseHelper.setNoCacheHeaders(resp);

			byte[] buf = new byte[4096];
			ServletOutputStream os = resp.getOutputStream();

			int n;
			// read returns -1 at end of file, which ends the loop.
			while ((n = fis.read(buf)) > 0) {
				os.write(buf, 0, n);
			}

			log.info("Successfully delivered file [" + download
					+ "] of length [" + download.length() + "] to client ["
					+ req.getRemoteHost() + "].");
		} finally {
			// Closes the file stream on both success and failure; the response stream is not
			// closed here.
			fis.close();
		}
	}

	public String getServletInfo() {
		return DownloadServlet.class.getSimpleName();
	}

	/*
	 * Setters
	 */
	public void setLoginService(HttpLoginService loginService) {
		this.loginService = loginService;
	}

	public void setUploadHandler(UploadHandler uploadHandler) {
		this.uploadHandler = uploadHandler;
	}
}
