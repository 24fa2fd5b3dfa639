/*
 * Replacement for the part of org.clazzes.util.http that the servlets call; that library is not
 * served by the package registry here.
 */
package org.clazzes.util.http.osgi;

import java.net.URLConnection;

public class DefaultHttpContext {
	private static final DefaultHttpContext instance = new DefaultHttpContext();

	public static DefaultHttpContext getInstance() {
		return instance;
	}

	public String getMimeType(String name) {
		String type = URLConnection.getFileNameMap().getContentTypeFor(name);
		return (type == null) ? "application/octet-stream" : type;
	}
}
