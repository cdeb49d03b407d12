import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;

import standins.RockStandin;
import standins.WaveDataStandin;

/**
 * Test helper: once per test JVM it lays out a folder like 001_part/start-web.sh does (shipped
 * templates, tomcat-users.xml with admin/adminpw and client/clientpw, rock and data folders), points
 * /var/lib/tomcat/RockConfigs.cfg at it, starts the Rock and data-server stand-ins and the web front
 * end (WebServer) on a free port, and logs the admin in, so the admin session holds full access.
 * The test classes extend it. A file lock keeps two builds on this machine from sharing the fixed ports 9200 and 9999.
 */
public class WebTestServer {
	static File dir, rockDir, dataDir, tomcatDir;
	static RockStandin rock;
	static int port;
	static Client admin;
	static FileChannel lock;	// held, not collected, while this JVM runs

	@BeforeClass
	public static synchronized void start() throws Exception {
		if (rock != null) return;
		lock = FileChannel.open(Paths.get("/tmp/kmi-webapp-test.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		lock.lock();
		dir = Files.createTempDirectory("rockweb").toFile();
		tomcatDir = new File(dir, "tomcat");
		rockDir = new File(dir, "rock");
		dataDir = new File(dir, "data");
		Path root = new File(tomcatDir, "webapps/ROOT").toPath();
		Path shipped = Paths.get("src/main/webapp");
		for (Path p : (Iterable<Path>) Files.walk(shipped)::iterator)
			if (!Files.isDirectory(p)) {
				Files.createDirectories(root.resolve(shipped.relativize(p)).getParent());
				Files.copy(p, root.resolve(shipped.relativize(p)));
			}
		for (String sub : new String[] { "save", "injar", "config", "Images", "docs" })
			new File(rockDir, sub).mkdirs();
		dataDir.mkdirs();
		new File(tomcatDir, "conf").mkdirs();
		write(new File(tomcatDir, "conf/tomcat-users.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tomcat-users>\n"
				+ "<user username=\"admin\" password=\"" + ha1("admin", "adminpw") + "\" roles=\"fullaccess, tomcat, admin, manager-gui\"/>\n"
				+ "<user username=\"client\" password=\"" + ha1("client", "clientpw") + "\" roles=\"client, tomcat, admin, manager-gui\"/>\n"
				+ "</tomcat-users>\n");
		new File("/var/lib/tomcat").mkdirs();
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		write(new File("/var/lib/tomcat/RockConfigs.cfg"), "TomcatDir=" + tomcatDir + "/\nRockDirectory=" + rockDir
				+ "/\nDataDirectory=" + dataDir + "/\nUnitType=Rockhound\nPreEventReady=false\nPWChangeAck=true\nSN=1234\nAltWebPort=" + port + "\n");
		rock = new RockStandin(rockDir, dataDir);
		new Thread(rock).start();
		new Thread(new WaveDataStandin()).start();
		WebServer.start(port);
		admin = new Client("admin", "adminpw");
		admin.get("/StatusOverview");	// the first look after a start may warn of the data card
	}

	static void write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static String ha1(String user, String password) throws Exception {
		return md5(user + ":RockHound:" + password);
	}

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
			b.append(String.format("%02x", x));
		return b.toString();
	}

	/** Commands the Rock stand-in received since the given count. */
	static String commandsSince(int from) {
		return rock.commands.subList(from, rock.commands.size()).toString();
	}

	/** The hidden fields of a page, as query parameters "&name=value". */
	static String hiddenFields(String page) throws Exception {
		StringBuilder b = new StringBuilder();
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(page);
		while (m.find()) b.append("&" + m.group(1) + "=" + URLEncoder.encode(m.group(2), "UTF-8"));
		return b.toString();
	}

	/** Waits up to 5 s for a command the servlets send without reading a reply to reach the stand-in. */
	static void awaitCommand(String command) throws InterruptedException {
		for (int i = 0; i < 100 && !rock.commands.contains(command); i++) Thread.sleep(50);
	}

	/** Gets a page as the admin while, in the Rock stand-in's place, a host reads each command and hangs up; the stand-in is back after. */
	static String getWhileRockHangsUp(String path) throws Exception {
		rock.close();
		final ServerSocket mute = whenPortFree(() -> new ServerSocket(RockStandin.PORT, 50, InetAddress.getByName("127.0.0.1")));
		new Thread(() -> {
			try {
				while (true) {
					Socket s = mute.accept();
					new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					s.close();
				}
			} catch (IOException e) { }
		}).start();
		try {
			return admin.get(path);	// times out after 20 s while the page spins
		} finally {
			mute.close();
			rock = whenPortFree(() -> new RockStandin(rockDir, dataDir));
			new Thread(rock).start();
		}
	}

	/** Binds the Rock port, waiting up to 5 s for the closed server before to let it go. */
	static <T> T whenPortFree(Callable<T> bind) throws Exception {
		for (int i = 0; ; i++)
			try {
				return bind.call();
			} catch (IOException e) {
				if (i == 100) throw e;
				Thread.sleep(50);
			}
	}

	/** A browser of one user: keeps its session cookie and answers DIGEST challenges. */
	static class Client {
		final String user, password;
		String cookie;
		int status;
		String location;

		Client(String user, String password) {
			this.user = user;
			this.password = password;
		}

		String get(String path) throws Exception {
			return request("GET", path, null, null);
		}

		String request(String method, String path, String contentType, byte[] body) throws Exception {
			String auth = null;
			boolean answered = false;
			for (int hops = 0; ; ) {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
				c.setInstanceFollowRedirects(false);
				c.setReadTimeout(20000);	// a page that hangs fails its test instead of the build
				c.setRequestMethod(method);
				if (cookie != null) c.setRequestProperty("Cookie", cookie);
				if (auth != null) c.setRequestProperty("Authorization", auth);
				if (body != null) {
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", contentType);
					OutputStream out = c.getOutputStream();
					out.write(body);
					out.close();
				}
				status = c.getResponseCode();
				String set = c.getHeaderField("Set-Cookie");
				if (set != null) cookie = set.split(";")[0];
				location = c.getHeaderField("Location");
				InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; in != null && (n = in.read(buf)) > 0; ) all.write(buf, 0, n);
				String text = all.toString("UTF-8");
				if (status == 401 && !answered) {
					auth = digest(c.getHeaderField("WWW-Authenticate"), method, path);
					answered = true;
					continue;
				}
				if (status == 302 && method.equals("GET") && hops++ < 4) {
					path = location.replaceFirst("^https?://[^/]+", "");
					auth = null;
					answered = false;
					continue;
				}
				return text;
			}
		}

		String digest(String challenge, String method, String uri) throws Exception {
			Map<String, String> f = new HashMap<String, String>();
			Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(challenge);
			while (m.find()) f.put(m.group(1), m.group(2));
			String count = "00000001", cnonce = "0a4f113b";	// each challenge brings a new nonce
			String response = md5(ha1(user, password) + ":" + f.get("nonce") + ":" + count + ":" + cnonce + ":auth:" + md5(method + ":" + uri));
			return "Digest username=\"" + user + "\", realm=\"RockHound\", nonce=\"" + f.get("nonce") + "\", uri=\"" + uri
					+ "\", qop=auth, nc=" + count + ", cnonce=\"" + cnonce + "\", response=\"" + response + "\", opaque=\""
					+ f.get("opaque") + "\", algorithm=MD5";
		}
	}
}
