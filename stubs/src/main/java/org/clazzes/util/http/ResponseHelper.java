/*
 * Replacement for the part of org.clazzes.util.http that the servlets call; that library is not
 * served by the package registry here.
 */
package org.clazzes.util.http;

import javax.servlet.http.HttpServletResponse;

public class ResponseHelper {
	public static void setNoCacheHeaders(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}
}
