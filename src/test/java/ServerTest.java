import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

// Testes dos trabalhos de ../shared/jobs.md contra o servidor real e o MariaDB em 127.0.0.1:3306.
// Um ServerSocket faz o papel da porta em que o cliente escuta.
public class ServerTest
{
	/**
	 * Keeps the real stdout so that every capture can be undone.
	 */
	static final PrintStream out = System.out;
	/**
	 * Makes emails unique per run, so ReturnUserId finds this run's user even though rows from
	 * earlier runs remain.
	 */
	static final long RUN = System.currentTimeMillis();
	static int port;
	static String started;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the OS choose a free port. The socket is closed again so that the server can
		// bind that port.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		// Capture starts before the server thread, so the startup message lands in printed.
		ByteArrayOutputStream printed = captureOut();
		Thread server = new Thread(() -> {
			// Arguments are the listening port, then the database host and port.
			try { Server.main(new String[] {"" + port, "127.0.0.1", "3306"}); } catch (Exception e) {}
		});
		// Daemon, so the server's loop does not keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();
		// Up to 101 attempts 100 ms apart, about ten seconds. The last failure is rethrown.
		for (int i = 0; ; i++)
			try { req("QtUsers###0"); break; }
			catch (IOException e) { if (i == 100) throw e; Thread.sleep(100); }
		System.setOut(out);
		started = printed.toString();
	}

	static ByteArrayOutputStream captureOut()
	{
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		return printed;
	}

	/**
	 * readAllBytes returns only when the server closes the connection, so every command must end
	 * with a close or the test hangs.
	 */
	static String req(String line) throws IOException
	{
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write((line + "\n").getBytes());
			return new String(s.getInputStream().readAllBytes());
		}
	}

	/**
	 * Stands in for the port a chat client listens on. The 5 s timeout makes receive throw instead
	 * of blocking when no push arrives.
	 */
	static ServerSocket listener() throws IOException
	{
		ServerSocket l = new ServerSocket(0);
		l.setSoTimeout(5000);
		return l;
	}

	static String receive(ServerSocket l) throws IOException
	{
		try (Socket s = l.accept()) {
			return new String(s.getInputStream().readAllBytes());
		}
	}

	/**
	 * For example "ana" becomes ana@<RUN>.example.
	 */
	static String email(String login) { return login + "@" + RUN + ".example"; }

	static String newUser(String login) throws IOException
	{
		// Field order is login, name, password, info, city, email. The reply is the new id, which
		// callers pass to later commands.
		return req("NewUser###" + login + "###Nome " + login + "###pw###info " + login + "###Recife###" + email(login));
	}

	static String login(String id, ServerSocket l) throws IOException
	{
		// Sends the listener's port, so pushes for this user reach that listener.
		return req("Login###" + id + "###pw###" + l.getLocalPort());
	}

	// job 1
	@Test
	public void startPrintsPortUsageOrError() throws Exception
	{
		assertTrue(started, started.contains("Porta " + port));
		ByteArrayOutputStream printed = captureOut();
		try {
			// No arguments must print usage. A non-numeric port must print the error text. Both
			// run on the test thread while stdout is captured.
			Server.main(new String[] {});
			assertTrue(printed.toString().contains("Use: java Server"));
			Server.main(new String[] {"abc", "127.0.0.1", "3306"});
			assertTrue(printed.toString().contains("erro no seridor"));
		} finally { System.setOut(out); }
	}

	// jobs 2, 9, 10, 11
	@Test
	public void registerStoresEachFieldInItsColumn() throws Exception
	{
		String id = req("NewUser###ana###Ana Silva###pw1###gosta de cha###Recife###" + email("ana"));
		assertTrue(id, Integer.parseInt(id) >= 1000);
		// The reply order is login, email, city, name, info, with a trailing separator and no
		// password.
		assertEquals("ana###" + email("ana") + "###Recife###Ana Silva###gosta de cha###", req("ReturnUserContactInformation###" + id));
		assertEquals(id, req("ReturnUserId###" + email("ana")));
		assertEquals("true", req("TestUserIdent###" + id + "###pw1"));
		// Passing the name as the password must fail, which shows the two columns are not swapped.
		assertEquals("false", req("TestUserIdent###" + id + "###Ana Silva"));
	}

	// job 3
	@Test
	public void countUsersGrowsByOneAfterRegister() throws Exception
	{
		// Compared relatively because the table keeps users from other tests and runs.
		int before = Integer.parseInt(req("QtUsers###0"));
		newUser("bia");
		assertEquals("" + (before + 1), req("QtUsers###0"));
	}

	// job 4
	@Test
	public void loginStoresAddressAndNotifiesOnlineContacts() throws Exception
	{
		String a = newUser("caio"), b = newUser("duda");
		try (ServerSocket la = listener(); ServerSocket lb = listener()) {
			// b is online first, so a's login has someone to notify.
			assertEquals("true", login(b, lb));
			assertEquals("true", req("AddContact###" + a + "###" + b));
			assertEquals("false", req("Login###" + a + "###errada###" + la.getLocalPort()));
			assertEquals("true", login(a, la));
			// Only one push is accepted, and it must be the bare "List###".
			assertEquals("List###", receive(lb));
			assertEquals("127.0.0.1", req("ReturnUserIp###" + a));
			assertEquals("" + la.getLocalPort(), req("ReturnUserPort###" + a));
			// A second login while already online is refused.
			assertEquals("false", login(a, la));
		}
	}

	// job 5
	@Test
	public void logoutClearsAddressAndNotifiesOnlineContacts() throws Exception
	{
		String a = newUser("edu"), b = newUser("fabi");
		try (ServerSocket la = listener(); ServerSocket lb = listener()) {
			login(b, lb);
			req("AddContact###" + a + "###" + b);
			login(a, la);
			// Drains the login push so that the next receive sees the logout push.
			receive(lb);
			assertEquals("false", req("Logout###" + a + "###errada"));
			assertEquals("true", req("Logout###" + a + "###pw"));
			assertEquals("List###", receive(lb));
			// "0" is what an offline user's address reads as.
			assertEquals("0", req("ReturnUserIp###" + a));
			assertEquals("0", req("ReturnUserPort###" + a));
			assertEquals("false", req("Logout###" + a + "###pw"));
		}
	}

	// job 6
	@Test
	public void updateUserStoresEachFieldInItsColumn() throws Exception
	{
		String id = newUser("gabi");
		assertEquals("true", req("UpdateUser###" + id + "###gal###Gal Souza###pw2###nova info###Natal###" + email("gal")));
		assertEquals("gal###" + email("gal") + "###Natal###Gal Souza###nova info###", req("ReturnUserContactInformation###" + id));
		assertEquals(id, req("ReturnUserId###" + email("gal")));
		assertEquals("true", req("TestUserIdent###" + id + "###pw2"));
	}

	// jobs 7, 12
	@Test
	public void deleteUserNeedsThePassword() throws Exception
	{
		String id = newUser("hugo");
		assertEquals("false", req("DeleteUser###" + id + "###errada"));
		assertEquals("true", req("ExistUser###" + id));
		assertEquals("true", req("DeleteUser###" + id + "###pw"));
		assertEquals("false", req("ExistUser###" + id));
	}

	// job 8
	@Test
	public void lookUpEachField() throws Exception
	{
		String id = newUser("iara");
		assertEquals("iara", req("ReturnUserLogin###" + id));
		assertEquals("Nome iara", req("ReturnUserName###" + id));
		assertEquals(email("iara"), req("ReturnUserEmail###" + id));
		assertEquals("info iara", req("ReturnUserInfo###" + id));
		assertEquals("Recife", req("ReturnUserCity###" + id));
		assertEquals("0", req("ReturnUserIp###" + id));
		assertEquals("0", req("ReturnUserPort###" + id));
	}

	// job 13
	@Test
	public void contactListAddsOnceAndDeletesOnce() throws Exception
	{
		String a = newUser("juca"), b = newUser("kika");
		assertEquals("true", req("AddContact###" + a + "###" + b));
		assertEquals("false", req("AddContact###" + a + "###" + b));
		assertEquals("true", req("ExistContactUser###" + a + "###" + b));
		// Entries are id, login, ip and port. b never logged in, hence 0 and 0.
		assertEquals("ContactList###" + b + "###kika###0###0", req("ReturnContactList###" + a));
		assertEquals("true", req("DeleteContact###" + a + "###" + b));
		assertEquals("false", req("DeleteContact###" + a + "###" + b));
		assertEquals("false", req("ExistContactUser###" + a + "###" + b));
	}

	// job 14
	@Test
	public void sendMessageReachesOnlineRecipientOnly() throws Exception
	{
		String from = newUser("lia"), to = newUser("malu");
		try (ServerSocket l = listener()) {
			// Offline recipient. The body follows the last separator and may span several lines.
			assertEquals("false", req("SendMessage###" + from + "###" + to + "###\nola"));
			login(to, l);
			assertEquals("true", req("SendMessage###" + from + "###" + to + "###\nola\ntudo bem?"));
			// The expected text ends with the newline that req appended to the request.
			assertEquals("NewMessage###" + from + "###\nola\ntudo bem?\n", receive(l));
			// 999 is below the 1000 floor asserted for new ids, so no user has it.
			assertEquals("false", req("SendMessage###" + from + "###999###\nola"));
		}
	}

	// job 15
	@Test
	public void returnUsersListsEveryoneOrOnlineOnly() throws Exception
	{
		String on = newUser("nina"), off = newUser("otto");
		try (ServerSocket l = listener()) {
			login(on, l);
			String online = "###" + on + "###nina###127.0.0.1###" + l.getLocalPort(), offline = "###" + off + "###otto###0###0";
			String all = req("ReturnUsers###0");
			// Flag 0 lists every user and flag 1 lists only online users.
			assertTrue(all, all.startsWith("OnlineUsers###") && all.contains(online) && all.contains(offline));
			String onlineOnly = req("ReturnUsers###1");
			assertTrue(onlineOnly, onlineOnly.contains(online) && !onlineOnly.contains(offline));
		}
	}

	@Test
	public void malformedRequestIsAnsweredWithNothing() throws Exception
	{
		// A non-numeric id and a missing password each get an empty reply, and the following
		// QtUsers shows the server still answers.
		assertEquals("", req("ExistUser###abc"));
		assertEquals("", req("Login###1000"));
		assertFalse(req("QtUsers###0").isEmpty());
	}

	// cada requisicao abre 2 conexoes com o banco (3 com a lista de contatos): todas devem ser fechadas
	@Test
	public void requestsCloseTheirDatabaseConnections() throws Exception
	{
		String id = newUser("pedro");
		try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/openchat?user=chatuser&password=PASSWORD")) {
			// The baseline includes this checking connection, which stays open through the loop.
			int before = connected(db);
			for (int i = 0; i < 20; i++) {
				// pedro has no contacts, so the reply is the bare header.
				assertEquals("ContactList", req("ReturnContactList###" + id));
				int now = connected(db);
				// o MariaDB tira a conexao fechada da lista um pouco depois
				for (int t = 0; t < 100 && now > before; t++) { Thread.sleep(20); now = connected(db); }
				assertTrue("conexoes abertas: " + now + ", antes: " + before, now <= before);
			}
		}
	}

	static int connected(Connection db) throws SQLException
	{
		// Counts the server sessions open under the chat user's name.
		ResultSet r = db.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'chatuser'");
		r.next();
		return r.getInt(1);
	}
}
