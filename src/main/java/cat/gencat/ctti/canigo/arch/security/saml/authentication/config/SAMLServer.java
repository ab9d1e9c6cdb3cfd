package cat.gencat.ctti.canigo.arch.security.saml.authentication.config;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Serves the SAML authentication on localhost, in embedded Tomcat, on the port of the system
 * property server.port (8080 when unset).
 */
public class SAMLServer {

	public static void main(String[] args) throws LifecycleException {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		tomcat.setPort(Integer.getInteger("server.port", 8080));
		tomcat.getConnector().setProperty("address", "localhost");

		AnnotationConfigWebApplicationContext applicationContext = new AnnotationConfigWebApplicationContext();
		applicationContext.register(AppConfig.class, SAMLConfig.class);
		Context context = tomcat.addContext("", null);
		// The application's classes, also where a launcher such as Maven's loads them
		context.setParentClassLoader(SAMLServer.class.getClassLoader());
		Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(applicationContext)).setLoadOnStartup(1);
		context.addServletMappingDecoded("/", "dispatcher");

		tomcat.start();
		tomcat.getServer().await();
	}
}
