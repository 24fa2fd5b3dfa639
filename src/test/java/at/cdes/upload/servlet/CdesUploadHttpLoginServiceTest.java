/*
 * Tests the allowed-user filter of CdesUploadHttpLoginService alone, with no container. The
 * request and the delegate are dynamic proxies. Under the /cdes/cdes-upload/ prefix, the delegate
 * here would refuse every request. So alice and bob passing there shows that the allowed list
 * decides. Outside the prefix, the delegate's answer is returned.
 */
package at.cdes.upload.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.clazzes.util.http.sec.HttpLoginService;
import org.junit.Test;

public class CdesUploadHttpLoginServiceTest {
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		// Every call on the proxy goes to handler, whatever the method.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static HttpServletRequest login(String name) {
		Principal principal = (name == null) ? null : () -> name;
		// Every method of this fake request returns the principal, and the test only relies on
		// getUserPrincipal.
		return proxy(HttpServletRequest.class, (p, method, args) -> principal);
	}

	@Test
	public void allowedUsersUnderPrefixDelegateElsewhere() {
		CdesUploadHttpLoginService service = new CdesUploadHttpLoginService();
		// The delegate knows the request's principal and allows only the context /open.
		service.setDelegate(proxy(HttpLoginService.class, (p, method, args) -> method.getName()
				.equals("checkLogin") ? ((HttpServletRequest) args[0]).getUserPrincipal()
				: "/open".equals(args[1])));
		service.setAllowedUsersString("alice,bob");

		assertTrue(service.checkPermission(login("alice"), "/cdes/cdes-upload/upload"));
		assertTrue(service.checkPermission(login("bob"), "/cdes/cdes-upload/upload"));
		assertFalse(service.checkPermission(login("carol"), "/cdes/cdes-upload/upload"));
		// A request without a principal is refused under the prefix.
		assertFalse(service.checkPermission(login(null), "/cdes/cdes-upload/upload"));
		// carol is not on the list, yet the delegate lets her into /open.
		assertTrue(service.checkPermission(login("carol"), "/open"));
		assertFalse(service.checkPermission(login("alice"), "/closed"));
	}
}
