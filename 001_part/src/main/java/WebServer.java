import org.apache.catalina.Context;
import org.apache.catalina.authenticator.DigestAuthenticator;
import org.apache.catalina.realm.MessageDigestCredentialHandler;
import org.apache.catalina.realm.UserDatabaseRealm;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

/**
 * Starts the web front end in embedded Tomcat 9, the host's part and no more: this web app as the
 * ROOT context on <tomcat dir>webapps/ROOT, DIGEST logins for realm RockHound checked against the
 * MD5 HA1 passwords of <tomcat dir>conf/tomcat-users.xml (re-read when the file changes), and the
 * /Rockhound context serving the rock directory. Both directories are TomcatGlobals' (TomcatDir= and
 * RockDirectory= in /var/lib/tomcat/RockConfigs.cfg). Argument: the HTTP port, 8080 if none.
 */
public class WebServer {

	public static Tomcat start(int port) throws Exception {
		TomcatGlobals globals = new TomcatGlobals();
		String tomcatDir = globals.getTomcatDir();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(tomcatDir);
		tomcat.setPort(port);
		tomcat.getConnector();
		tomcat.enableNaming();
		ContextResource users = new ContextResource();
		users.setName("UserDatabase");
		users.setType("org.apache.catalina.UserDatabase");
		users.setProperty("factory", "org.apache.catalina.users.MemoryUserDatabaseFactory");
		users.setProperty("pathname", tomcatDir + "conf/tomcat-users.xml");
		tomcat.getServer().getGlobalNamingResources().addResource(users);
		UserDatabaseRealm realm = new UserDatabaseRealm();
		realm.setResourceName("UserDatabase");
		MessageDigestCredentialHandler md5 = new MessageDigestCredentialHandler();
		md5.setAlgorithm("MD5");
		realm.setCredentialHandler(md5);
		tomcat.getEngine().setRealm(realm);
		tomcat.getEngine().setBackgroundProcessorDelay(1);	// re-reads a changed user file within a second or two

		Context root = tomcat.addWebapp("", tomcatDir + "webapps/ROOT");
		root.getPipeline().addValve(digest());
		Context rock = tomcat.addContext("/Rockhound", globals.getRockDir());
		Tomcat.addServlet(rock, "default", new DefaultServlet());
		rock.addServletMappingDecoded("/", "default");
		rock.getPipeline().addValve(digest());
		LoginConfig login = new LoginConfig();
		login.setAuthMethod("DIGEST");
		login.setRealmName("RockHound");
		rock.setLoginConfig(login);
		SecurityConstraint constraint = new SecurityConstraint();
		constraint.addAuthRole("fullaccess");
		constraint.addAuthRole("client");
		SecurityCollection all = new SecurityCollection();
		all.addPattern("/*");
		constraint.addCollection(all);
		rock.addConstraint(constraint);
		tomcat.start();
		return tomcat;
	}

	// Digest with MD5 only (the stored passwords are MD5 HA1) and a session id kept over the
	// login, because the pages key their users by user name and session id.
	static DigestAuthenticator digest() {
		DigestAuthenticator digest = new DigestAuthenticator();
		digest.setAlgorithms("MD5");
		digest.setChangeSessionIdOnAuthentication(false);
		return digest;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getServer().await();
	}
}
