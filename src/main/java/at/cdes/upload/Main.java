/*
 * Runs the upload service in embedded Jetty, configured from a properties file named by the first
 * argument. One upload handler is shared by the upload, download and delete servlets and the
 * Velocity page. One page token service is shared by the two servlets that change files and by
 * that page. Jetty's BASIC authentication first checks every path against a users file. Then
 * CdesUploadHttpLoginService keeps the servlets to the listed users. start returns a running
 * server, and main waits on it.
 */
package at.cdes.upload;

import at.cdes.upload.handler.impl.UploadHandlerImpl;
import at.cdes.upload.servlet.CdesUploadHttpLoginService;
import at.cdes.upload.servlet.DeleteServlet;
import at.cdes.upload.servlet.DownloadServlet;
import at.cdes.upload.servlet.UploadServlet;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.velocity.tools.view.VelocityViewServlet;
import org.clazzes.util.http.sec.ContainerHttpLoginService;
import org.clazzes.util.http.sec.PageTokenService;
import org.clazzes.util.http.sec.SessionPageTokenService;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.security.Constraint;

public class Main {
	private static final String PREFIX = "/cdes/cdes-upload/";

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		// args[0] must name a readable properties file; start needs its keys uploadDir,
		// maxUploadDirSize, maxUploadSize, allowedUsers, usersFile and port.
		FileInputStream fis = new FileInputStream(args[0]);

		try {
			props.load(fis);
		} finally {
			fis.close();
		}

		// join blocks until the server stops; start itself returns at once, which lets tests drive
		// the server and stop it.
		start(props).join();
	}

	/**
	 * Wires the handler, the services and the servlets as the OSGi container did, and starts them
	 * in embedded Jetty behind HTTP BASIC login.
	 */
	public static Server start(Properties props) throws Exception {
		UploadHandlerImpl uploadHandler = new UploadHandlerImpl();
		uploadHandler.setUploadDir(props.getProperty("uploadDir"));
		// A missing key reaches Long.parseLong as null and fails with NumberFormatException before
		// anything is started.
		uploadHandler.setMaxUploadDirSize(Long.parseLong(props
				.getProperty("maxUploadDirSize")));

		CdesUploadHttpLoginService loginService = new CdesUploadHttpLoginService();
		// The delegate takes the login from the container's BASIC authentication; the wrapper
		// narrows the servlet paths to the comma-separated allowedUsers (alice alone in the
		// tests).
		loginService.setDelegate(new ContainerHttpLoginService());
		loginService.setAllowedUsersString(props.getProperty("allowedUsers"));

		// The same instance goes to both servlets and to the page attribute, so a token printed by
		// index.vm is the one upload and delete check.
		PageTokenService pageTokenService = new SessionPageTokenService();

		UploadServlet uploadServlet = new UploadServlet();
		uploadServlet.setLoginService(loginService);
		uploadServlet.setPageTokenService(pageTokenService);
		uploadServlet.setMaxUploadSize(Long.parseLong(props
				.getProperty("maxUploadSize")));
		uploadServlet.setUploadHandler(uploadHandler);

		DownloadServlet downloadServlet = new DownloadServlet();
		downloadServlet.setLoginService(loginService);
		downloadServlet.setUploadHandler(uploadHandler);

		DeleteServlet deleteServlet = new DeleteServlet();
		deleteServlet.setLoginService(loginService);
		deleteServlet.setPageTokenService(pageTokenService);
		deleteServlet.setUploadHandler(uploadHandler);

		// SESSIONS is needed because the page token lives in the HTTP session; SECURITY creates
		// the ConstraintSecurityHandler cast below.
		ServletContextHandler context = new ServletContextHandler(
				ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
		// index.vm and the other *.vm pages are read from the webapp folder on the classpath.
		context.setBaseResource(Resource.newClassPathResource("/webapp"));
		// index.vm reaches these as $uploadHandler and $pageTokenService.
		context.setAttribute("uploadHandler", uploadHandler);
		context.setAttribute("pageTokenService", pageTokenService);
		// Each servlet sits under PREFIX at the context root, so the relative download and delete
		// links on a page served under PREFIX resolve to these servlets.
		context.addServlet(new ServletHolder(uploadServlet), PREFIX + "upload");
		context.addServlet(new ServletHolder(downloadServlet), PREFIX + "download");
		context.addServlet(new ServletHolder(deleteServlet), PREFIX + "delete");
		context.addServlet(VelocityViewServlet.class, "*.vm").setInitParameter(
				"org.apache.velocity.tools.loadDefaults", "true");

		// Only accounts that have the role user in the users file pass this constraint.
		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
		constraint.setAuthenticate(true);
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec("/*");
		mapping.setConstraint(constraint);

		ConstraintSecurityHandler security = (ConstraintSecurityHandler) context
				.getSecurityHandler();
		security.setAuthenticator(new BasicAuthenticator());
		// The users file uses Jetty's "name: password,role" lines, and the realm is named
		// cdes-upload.
		security.setLoginService(new HashLoginService("cdes-upload", props
				.getProperty("usersFile")));
		security.addConstraintMapping(mapping);

		// Port 0 lets the system choose a free port; the caller reads it back from the connector.
		Server server = new Server(Integer.parseInt(props.getProperty("port")));
		server.setHandler(context);
		server.start();

		return server;
	}
}
