/*
 * Integration tests that launch the sso-client script as a child process under a temporary home,
 * then check the desktop entry it writes and what it sends to loopback sockets.
 */
package org.talend.singlesignon.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationTest {
	private static final String CALL = "studioCall:https://login.example.org/authorize?state=1,eu";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private String options = "";

	private String run(String... args) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("./sso-client").redirectErrorStream(true);
		builder.command().addAll(Arrays.asList(args));
		// Dropping XDG_ variables and overriding HOME places the desktop entry under the temporary
		// folder.
		builder.environment().keySet().removeIf(key -> key.startsWith("XDG_"));
		builder.environment().put("HOME", home.getRoot().getPath());
		// options is appended without a separator, so it needs a leading space.
		builder.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home.getRoot() + options);
		Process process = builder.start();
		String out = new String(process.getInputStream().readAllBytes());
		// The output is the assertion message, so a nonzero exit shows what the script printed.
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	private String desktopFile() throws Exception {
		File[] files = new File(home.getRoot(), ".local/share/applications").listFiles();
		// A missing directory or an empty listing makes this throw.
		return Files.readString(files[0].toPath());
	}

	private static ServerSocket listen() throws Exception {
		// Port 0 picks a free port, and the 5 second timeout makes accept fail instead of hanging.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		return server;
	}

	private static String received(ServerSocket server) throws Exception {
		try (Socket socket = server.accept()) {
			// Reads until the sender closes, capturing the whole message.
			return new String(socket.getInputStream().readAllBytes());
		}
	}

	@Test
	public void callRegistersSchemeWithThisScript() throws Exception {
		run(CALL);
		assertTrue(desktopFile().contains("MimeType=x-scheme-handler/talendstudio;"));
		assertTrue(desktopFile().contains("Exec=" + new File("sso-client").getAbsolutePath() + " %u"));
	}

	@Test
	public void callbackUnregistersSchemeAndSendsQueryToPort() throws Exception {
		run(CALL);
		try (ServerSocket server = listen()) {
			// The state carries the listening port, e.g. 51234,eu, telling the callback where to
			// send the query.
			String query = "?code=abc&state=" + server.getLocalPort() + ",eu";
			run("talendstudio://code" + query);
			assertEquals("studioCallback:" + query, received(server));
		}
		assertFalse(desktopFile().contains("talendstudio"));
	}

	@Test
	public void callbackWithoutStateIsRejectedAndQuotedArgumentIsUnquoted() throws Exception {
		try (ServerSocket server = listen()) {
			String query = "?code=abc&state=" + server.getLocalPort();
			// The first argument lacks state, and the second carries literal quotes that must be
			// stripped before forwarding.
			String out = run("talendstudio://code?code=abc", "\"talendstudio://code" + query + "\"");
			assertTrue(out.contains("missing parameter state"));
			assertEquals("studioCallback:" + query, received(server));
		}
	}

	@Test
	public void debugPropertyReplacesArgumentsAndUnknownCommandIsLogged() throws Exception {
		options = " -Dtalend.signon.data=hello";
		// The data property replaces CALL, so no scheme is registered and no .local directory
		// appears.
		assertTrue(run(CALL).contains("Unkown command :hello"));
		assertFalse(new File(home.getRoot(), ".local").exists());
	}
}
