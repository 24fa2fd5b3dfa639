/*
 * Replacement for the page token service of org.clazzes.util.http, which is not served by the
 * package registry here: one random token per HTTP session.
 */
package org.clazzes.util.http.sec;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionPageTokenService implements PageTokenService {
	private static final String ATTRIBUTE = SessionPageTokenService.class.getName();

	public String getPageToken(HttpServletRequest request) {
		HttpSession session = request.getSession();
		String pageToken = (String) session.getAttribute(ATTRIBUTE);

		if (pageToken == null) {
			pageToken = UUID.randomUUID().toString();
			session.setAttribute(ATTRIBUTE, pageToken);
		}

		return pageToken;
	}

	public boolean checkPageToken(HttpServletRequest request, String pageToken) {
		HttpSession session = request.getSession(false);

		return (session != null) && pageToken.equals(session.getAttribute(ATTRIBUTE));
	}
}
