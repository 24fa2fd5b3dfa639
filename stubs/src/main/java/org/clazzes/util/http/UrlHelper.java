/*
 * Replacement for the part of org.clazzes.util.http that the servlets call; that library is not
 * served by the package registry here.
 */
package org.clazzes.util.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlHelper {
	/**
	 * Gives the name as filename and, for names with spaces or non-ASCII letters, its UTF-8
	 * percent-encoded form as filename* (RFC 6266).
	 */
	public static String getCompatibleContentDispositionAttachmentHeader(
			String fileName) throws UnsupportedEncodingException {
		return "attachment; filename=\"" + fileName + "\"; filename*=UTF-8''"
				+ URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
	}
}
