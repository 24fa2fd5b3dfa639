/*
 * Replacement for the part of org.clazzes.util.http that the servlets call; that library is not
 * served by the package registry here.
 */
package org.clazzes.util.http.sec;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpCheckLoginHelper {
	/**
	 * Redirects to the login URL when nobody is logged in and sends 403 when the login service
	 * refuses the request's path; returns true only when the request may go on.
	 */
	public static boolean checkPermission(HttpLoginService loginService,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		if (loginService.checkLogin(request) == null) {
			response.sendRedirect(loginService.getLoginUrl());
			return false;
		}

		if (!loginService.checkPermission(request, request.getContextPath()
				+ request.getServletPath())) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return false;
		}

		return true;
	}
}
