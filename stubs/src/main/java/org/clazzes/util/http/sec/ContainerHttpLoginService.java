/*
 * Stand-in for the sign-in service that CdesUploadHttpLoginService delegates to: the login itself
 * is the servlet container's HTTP BASIC authentication, set up by at.cdes.upload.Main.
 */
package org.clazzes.util.http.sec;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class ContainerHttpLoginService implements HttpLoginService {
	public String getLoginUrl() {
		return "index.vm";
	}

	public Principal checkLogin(HttpServletRequest request) {
		return request.getUserPrincipal();
	}

	public Locale getLocale(HttpServletRequest request) {
		return request.getLocale();
	}

	public TimeZone getTimeZone(HttpServletRequest request) {
		return TimeZone.getDefault();
	}

	public List<? extends Group> checkLoginGroups(HttpServletRequest request) {
		return Collections.emptyList();
	}

	public boolean checkPermission(HttpServletRequest request, String context) {
		return request.getUserPrincipal() != null;
	}

	public void logout(HttpServletRequest request) {
		try {
			request.logout();
		} catch (ServletException e) {
			throw new IllegalStateException(e);
		}
	}
}
