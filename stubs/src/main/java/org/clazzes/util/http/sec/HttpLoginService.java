/*
 * Replacement for the part of org.clazzes.util.http that the servlets call; that library is not
 * served by the package registry here.
 */
package org.clazzes.util.http.sec;

import java.security.Principal;
import java.security.acl.Group;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

public interface HttpLoginService {
	public String getLoginUrl();

	public Principal checkLogin(HttpServletRequest request);

	public Locale getLocale(HttpServletRequest request);

	public TimeZone getTimeZone(HttpServletRequest request);

	public List<? extends Group> checkLoginGroups(HttpServletRequest request);

	public boolean checkPermission(HttpServletRequest request, String context);

	public void logout(HttpServletRequest request);
}
