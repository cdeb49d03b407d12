/*
 * Adds, changes and deletes users, checking the results in tomcat-users.xml. Extra users are
 * written into the file before </tomcat-users>, and each password is stored as ha1 of the name and
 * password. The tests then check that refused changes leave the file exactly as it was, and that a
 * new user can log in once the realm has re-read the file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Users added, changed and deleted through tomcat-users.xml, which the realm re-reads. */
public class UsersTest extends WebTestServer {
	/**
	 * Points at the same user file the server's realm reads.
	 */
	static File users() {
		return new File(tomcatDir, "conf/tomcat-users.xml");
	}

	@Test
	public void userIsAddedAndCanLogIn() throws Exception {
		String page = admin.get("/ChangeAuthInfo");
		assertTrue(page, page.contains("NewUserSubmit") && page.contains("client"));
		assertTrue(page, page.contains("method=\"POST\" action=\"NewUserSubmit\""));
		page = admin.request("POST", "/NewUserSubmit", "application/x-www-form-urlencoded",
				("usertypeselect=clientadd&newuser=bob&npn=bobpw1&npv=bobpw1" + hiddenFields(page)).getBytes("UTF-8"));
		assertTrue(page, page.contains("url=StatusOverview"));
		// The new entry stores ha1 of bob and his password, and a clientadd puts client first
		// among its roles.
		assertTrue(read(users()).contains("<user username=\"bob\" password=\"" + ha1("bob", "bobpw1") + "\" roles=\"client,"));
		Client bob = new Client("bob", "bobpw1");
		// The realm picks up the changed file in the background, so the login is retried every 100
		// ms, at most 300 times, which is about 30 seconds, until it answers 200.
		for (int i = 0; i < 300 && bob.status != 200; i++) {
			Thread.sleep(100);
			bob.get("/StatusOverview");
		}
		assertEquals(200, bob.status);
	}

	@Test
	public void userIsNotAddedByALink() throws Exception {
		admin.get("/ChangeAuthInfo");
		// The same fields sent by GET must not add the user.
		admin.get("/NewUserSubmit?usertypeselect=adminadd&newuser=mallory&npn=pw1&npv=pw1");
		assertFalse(read(users()).contains("username=\"mallory\""));
	}

	@Test
	public void passwordIsChangedForTheNamedUserBesideALongerName() throws Exception {
		// carolyn, whose name begins with carol, is written first. After carol's change, carolyn's
		// hash must be unchanged.
		write(users(), read(users()).replace("</tomcat-users>", "<user username=\"carolyn\" password=\""
				+ ha1("carolyn", "other") + "\" roles=\"client, tomcat, admin, manager-gui\"/>\n<user username=\"carol\" password=\""
				+ ha1("carol", "old") + "\" roles=\"client, tomcat, admin, manager-gui\"/>\n</tomcat-users>"));
		String page = admin.get("/UserUpdateAuth?userstring=carol&upo=old&upn=new1&upv=new1");
		assertTrue(page, page.contains("Update Success"));
		String now = read(users());
		assertTrue(now, now.contains(ha1("carol", "new1")) && now.contains(ha1("carolyn", "other")));
	}

	@Test
	public void userIsDeletedWithTheAdminPassword() throws Exception {
		write(users(), read(users()).replace("</tomcat-users>", "<user username=\"dave\" password=\""
				+ ha1("dave", "pw") + "\" roles=\"client, tomcat, admin, manager-gui\"/>\n</tomcat-users>"));
		// opv carries the deleting admin's own password.
		admin.get("/DeleteUser?userstringomit=dave&opv=adminpw");
		assertFalse(read(users()).contains("username=\"dave\""));
	}

	@Test
	public void clientCannotDeleteAUser() throws Exception {
		write(users(), read(users()).replace("</tomcat-users>", "<user username=\"fred\" password=\""
				+ ha1("fred", "pw") + "\" roles=\"client, tomcat, admin, manager-gui\"/>\n</tomcat-users>"));
		Client client = new Client("client", "clientpw");
		client.get("/StatusOverview");
		// The client sends the client's own password and the user must remain.
		client.get("/DeleteUser?userstringomit=fred&opv=clientpw");
		assertTrue(read(users()).contains("username=\"fred\""));
	}

	@Test
	public void legacyChangeWritesTheMatchingUsersBesideOthersAndRestartsTomcat() throws Exception {
		// full and cli close a user element with fullaccess or client roles. erin and gina share
		// the old password, and hal is a client with oldc.
		String full = "\" roles=\"fullaccess, tomcat, admin, manager-gui\"/>\n", cli = "\" roles=\"client, tomcat, admin, manager-gui\"/>\n";
		write(users(), read(users()).replace("</tomcat-users>", "<user username=\"erin\" password=\"" + ha1("erin", "old") + full
				+ "<user username=\"gina\" password=\"" + ha1("gina", "old") + full + "<user username=\"hal\" password=\""
				+ ha1("hal", "oldc") + cli + "</tomcat-users>"));
		// apo/apn/apv change the fullaccess users whose password is old, and cpo/cpn/cpv the
		// clients whose password is oldc. admin and client, with other passwords, keep theirs, and
		// Tomcat is asked to restart.
		String page = admin.get("/ChangeSubmit?apo=old&apn=new1&apv=new1&cpo=oldc&cpn=new2&cpv=new2");
		assertTrue(page, page.contains("Update Success"));
		awaitCommand("RESTARTTOMCAT");
		assertTrue(rock.commands.contains("RESTARTTOMCAT"));
		String now = read(users());	// admin and client keep theirs
		assertTrue(now, now.contains(ha1("erin", "new1")) && now.contains(ha1("gina", "new1")) && now.contains(ha1("hal", "new2"))
				&& now.contains(ha1("admin", "adminpw")) && now.contains(ha1("client", "clientpw")));
	}

	@Test
	public void legacyChangeRefusesAWrongOldPassword() throws Exception {
		String before = read(users());
		// A wrong old password must leave the file identical, not just the admin's entry.
		String page = admin.get("/ChangeSubmit?apo=wrong&apn=x1&apv=x1&cpo=&cpn=&cpv=");
		assertTrue(page, page.contains("Update Failed"));
		assertEquals(before, read(users()));
	}

	@Test
	public void passwordChangeOfAnUnknownUserFails() throws Exception {
		String before = read(users());
		String page = admin.get("/UserUpdateAuth?userstring=nobody&upo=old&upn=new1&upv=new1");
		assertTrue(page, page.contains("Update Failed"));
		assertEquals(before, read(users()));
	}

	@Test
	public void legacyChangeKeepsTheAdminPasswordWhenTheClientOneIsWrong() throws Exception {
		write(users(), read(users()).replace("</tomcat-users>", "<user username=\"ivan\" password=\"" + ha1("ivan", "oldi")
				+ "\" roles=\"fullaccess, tomcat, admin, manager-gui\"/>\n</tomcat-users>"));
		String before = read(users());
		// The admin half is right and the client half wrong. The whole change is refused and even
		// ivan's entry is kept.
		String page = admin.get("/ChangeSubmit?apo=oldi&apn=x1&apv=x1&cpo=wrong&cpn=x2&cpv=x2");
		assertTrue(page, page.contains("Update Failed"));
		assertEquals(before, read(users()));
	}
}
