/*
 * Deletes one stored file on a GET request that names it in the path parameter, then redirects the
 * browser back to index.vm. The request must pass the login service's permission check and carry a
 * pageToken that the page token service accepts before the upload handler is asked to delete.
 */
package at.cdes.upload.servlet;

import at.cdes.upload.handler.UploadHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.clazzes.util.http.sec.HttpCheckLoginHelper;
import org.clazzes.util.http.sec.HttpLoginService;
import org.clazzes.util.http.sec.PageTokenService;

public class DeleteServlet extends HttpServlet {
	private static final long serialVersionUID = -5353827637891479564L;

	private HttpLoginService loginService;
	private PageTokenService pageTokenService;

	private UploadHandler uploadHandler;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// When the check fails the method returns at once, without reading parameters or touching
		// files.
		if (!HttpCheckLoginHelper.checkPermission(loginService, req, resp))
			return;

		String relPath = req.getParameter("path");
		String pageToken = req.getParameter("pageToken");

		if ((relPath == null) || (pageToken == null))
			throw new ServletException(
					"No path and pageToken parameter given for delete servlet.");

		// A valid login alone is not enough for a delete; the page token must also be accepted for
		// this request.
		if (!pageTokenService.checkPageToken(req, pageToken))
			throw new SecurityException(
					"Received delete request with invalid page token.");

		// A name with a directory separator, or a failed delete, surfaces here as IOException, and
		// no redirect is sent.
		uploadHandler.deleteItem(relPath);

		resp.sendRedirect("index.vm");
	}

	public String getServletInfo() {
		return DeleteServlet.class.getSimpleName();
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

	public void setUploadHandler(UploadHandler uploadHandler) {
		this.uploadHandler = uploadHandler;
	}
}
