/*
 * Replacement for the part of org.clazzes.util.http that the servlets and index.vm call; that
 * library is not served by the package registry here.
 */
package org.clazzes.util.http.sec;

import javax.servlet.http.HttpServletRequest;

public interface PageTokenService {
	public String getPageToken(HttpServletRequest request);

	public boolean checkPageToken(HttpServletRequest request, String pageToken);
}
