/* Stand-in for the DIF framework, written from the ComQuest callers: Tomcat embedded serving the JSP views and the DIF servlet. */
package pt.bratevex.dif.controller.http;

import java.io.File;
import java.net.URL;

import javax.servlet.MultipartConfigElement;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.catalina.webresources.StandardRoot;

import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.DIFLogger;

public class DIFHttpServer {

	/** Ext JS 4, served from its webjar at the path the pages ask for. */
	private static final String EXT_JS = "META-INF/resources/webjars/extjs/4.2.1.883";

	/** Starts Tomcat on dif.http.host:dif.http.port with the views of dif.http.webappDir, the stand-in's page scripts and Ext JS. */
	public static Tomcat start() throws Exception {
		String host = DIFStartupConfiguration.getSetting("dif.http.host", "127.0.0.1");
		int port = Integer.parseInt(DIFStartupConfiguration.getSetting("dif.http.port", "8080"));
		File webapp = new File(DIFStartupConfiguration.getSetting("dif.http.webappDir", "src/main/webapp")).getAbsoluteFile();
		webapp.mkdirs();
		File base = new File(System.getProperty("java.io.tmpdir"), "dif-tomcat-" + port);
		base.mkdirs();

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getAbsolutePath());
		tomcat.setHostname(host);
		tomcat.getConnector().setPort(port);
		tomcat.getConnector().setProperty("address", host);
		Context context = tomcat.addWebapp("", webapp.getAbsolutePath());
		context.setParentClassLoader(DIFHttpServer.class.getClassLoader());
		WebResourceRoot resources = new StandardRoot(context);
		resources.addPostResources(new DirResourceSet(resources, "/", new File(webapp, "../../../stubs/src/main/webapp").getCanonicalPath(), "/"));
		String ext = DIFHttpServer.class.getClassLoader().getResource(EXT_JS + "/ext-all.js").getPath();
		resources.addPostResources(new JarResourceSet(resources, "/js/extjs_4.x/extjs", new File(new URL(ext.substring(0, ext.indexOf("!/"))).toURI()).getPath(), "/" + EXT_JS));
		context.setResources(resources);
		Wrapper servlet = Tomcat.addServlet(context, "dif", new DIFServlet());
		servlet.setMultipartConfigElement(new MultipartConfigElement(""));
		context.addServletMappingDecoded("/page", "dif");
		context.addServletMappingDecoded("/page/*", "dif");
		context.addServletMappingDecoded("/ajax/*", "dif");
		tomcat.start();
		DIFLogger.getLogger().info("Serving on http://" + host + ":" + port + "/");
		return tomcat;
	}
}
