/*
 * Wraps another HttpLoginService and forwards every call to it, except permission checks for
 * contexts under /cdes/cdes-upload. Those pass only for a logged-in user whose name is in the
 * configured allow list. setDelegate and setAllowedUsersString must both be called before use,
 * since neither field has a default.
 */
package at.cdes.upload.servlet;

import java.security.Principal;
import java.security.acl.Group;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.clazzes.util.http.sec.HttpLoginService;

public class CdesUploadHttpLoginService implements HttpLoginService {
	private HttpLoginService delegate;

	private Set<String> allowedUsers;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.clazzes.util.http.sec.HttpLoginService#getLoginUrl()
	 */
	public String getLoginUrl() {
		return delegate.getLoginUrl();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.clazzes.util.http.sec.HttpLoginService#checkLogin(javax.servlet.http
	 * .HttpServletRequest)
	 */
	public Principal checkLogin(HttpServletRequest request) {
		return delegate.checkLogin(request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.clazzes.util.http.sec.HttpLoginService#getLocale(javax.servlet.http
	 * .HttpServletRequest)
	 */
	public Locale getLocale(HttpServletRequest request) {
		return delegate.getLocale(request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.clazzes.util.http.sec.HttpLoginService#getTimeZone(javax.servlet.
	 * http.HttpServletRequest)
	 */
	public TimeZone getTimeZone(HttpServletRequest request) {
		return delegate.getTimeZone(request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.clazzes.util.http.sec.HttpLoginService#checkLoginGroups(javax.servlet
	 * .http.HttpServletRequest)
	 */
	public List<? extends Group> checkLoginGroups(HttpServletRequest request) {
		return delegate.checkLoginGroups(request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.clazzes.util.http.sec.HttpLoginService#checkPermission(javax.servlet
	 * .http.HttpServletRequest, java.lang.String)
	 */
	public boolean checkPermission(HttpServletRequest request, String context) {
		// Prefix match, so any context beginning with this string, such as
		// /cdes/cdes-upload/download, is decided here and never reaches the delegate's
		// checkPermission.
		if (context.startsWith("/cdes/cdes-upload")) {
			// Goes through this class's checkLogin, which asks the delegate; no principal means
			// the user is not logged in, and access is denied.
			Principal principal = this.checkLogin(request);
			if (principal == null)
				return false;

			// Exact, case-sensitive match of the principal's name against the set.
			return allowedUsers.contains(principal.getName());
		}

		return delegate.checkPermission(request, context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.clazzes.util.http.sec.HttpLoginService#logout(javax.servlet.http.
	 * HttpServletRequest)
	 */
	public void logout(HttpServletRequest request) {
		delegate.logout(request);
	}

	/*
	 * Setters
	 */
	public void setDelegate(HttpLoginService delegate) {
		this.delegate = delegate;
	}

	public void setAllowedUsersString(String allowedUsersString) {
		// Names are split on commas only, without trimming: "alice, bob" stores "alice" and "
		// bob", so a user named bob would not match.
		String[] allowedUsersArray = allowedUsersString.split(",");

		allowedUsers = new HashSet<String>(allowedUsersArray.length);

		for (String au : allowedUsersArray) {
			allowedUsers.add(au);
		}
	}
}
