package edu.uw.cs.cse461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.uw.cs.cse461.consoleapps.test.SNetTestData_uw12au;
import edu.uw.cs.cse461.net.rpc.RPCCall;
import edu.uw.cs.cse461.net.tcpmessagehandler.TCPMessageHandler;
import edu.uw.cs.cse461.service.grading.DataXferTCPMessageHandlerTesterService;
import edu.uw.cs.cse461.service.grading.PingRPCTesterService;
import edu.uw.cs.cse461.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the stand-ins and then a node with config/node.config.ini as the README does, runs the snet
 * app twice, and calls the node's services as another node would.
 */
public class NodeTest {
	/**
	 * Loaded from config/node.config.ini; the tests take the node's IP, names, ports and limits
	 * from it, so they follow edits to that file.
	 */
	private static final Properties sConfig = new Properties();
	private static String sIP;
	private static int sRPCPort;
	/**
	 * Both processes live for the whole class and are stopped only in stopNode.
	 */
	private static Process sStandIns;
	private static Process sNode;
	private static BufferedReader sNodeOut;
	private static String sNodeStart;
	/**
	 * One entry per typed snet command, so its length sets how many times startNode runs the app.
	 */
	private static String[] sSnetRuns = new String[2];

	private static Process start(String configFile) throws IOException {
		// Uses the compiled classes and copied dependencies under target, so the project must be
		// built with its dependencies before these tests run. Stderr is merged into stdout so a
		// single reader sees every log line and prompt.
		String classPath = "target/classes" + File.pathSeparator + "target/dependency/*";
		return new ProcessBuilder("java", "-cp", classPath, "edu.uw.cs.cse461.consoleapps.ConsoleStart", configFile)
				.redirectErrorStream(true).start();
	}

	/** Reads a console's output up to and with its next prompt. */
	private static String untilPrompt(BufferedReader out) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Ends either at a prompt line or at end of stream, so a console that exits without
		// prompting returns everything it printed rather than hanging.
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			sb.append(line).append('\n');
			if (line.startsWith("Console apps:")) break;
		}
		return sb.toString();
	}

	private static String type(Process console, String line) throws IOException {
		OutputStream in = console.getOutputStream();
		in.write((line + "\n").getBytes());
		in.flush();
		// Always reads from the node's reader, whichever process was written to.
		return untilPrompt(sNodeOut);
	}

	@BeforeClass
	public static void startNode() throws Exception {
		try (FileReader reader = new FileReader("config/node.config.ini")) {
			sConfig.load(reader);
		}
		sIP = sConfig.getProperty("net.hostip");
		sStandIns = start("stubs/testserver.config.ini");
		untilPrompt(new BufferedReader(new InputStreamReader(sStandIns.getInputStream())));
		sNode = start("config/node.config.ini");
		sNodeOut = new BufferedReader(new InputStreamReader(sNode.getInputStream()));
		sNodeStart = untilPrompt(sNodeOut);
		for (int i = 0; i < sSnetRuns.length; i++) sSnetRuns[i] = type(sNode, "snet");
		// The node's RPC port is not read from the config but resolved from snet.name, so the test
		// calls whatever port the node registered with DDNS.
		JSONObject address = RPCCall.invoke(sConfig.getProperty("ddnsresolver.serverip"), Integer.parseInt(sConfig.getProperty("ddnsresolver.serverport")),
				"ddns", "resolve", new JSONObject().put("name", sConfig.getProperty("snet.name")));
		sRPCPort = address.getInt("port");
	}

	@AfterClass
	public static void stopNode() throws Exception {
		// Closing stdin after exit ends the console's input; draining its output keeps the node
		// from blocking on a full pipe before waitFor.
		sNode.getOutputStream().write("exit\n".getBytes());
		sNode.getOutputStream().close();
		while (sNodeOut.readLine() != null) ;
		sNode.waitFor();
		sStandIns.destroy();
	}

	private static JSONObject call(String service, String method, JSONObject args) throws Exception {
		return RPCCall.invoke(sIP, sRPCPort, service, method, args);
	}

	private static void assertCallFails(String message, String service, String method, JSONObject args) {
		try {
			call(service, method, args);
			// fail throws an AssertionError, which is not an Exception, so it escapes the catch
			// below and fails the test instead of being checked as the call's error.
			fail("no error from " + service + "." + method + " " + args);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	private static JSONObject withHeader(String tag, int testnum) {
		// Builds {header: {tag, testnum}}, for example {"header":{"tag":"test","testnum":3}}.
		return new JSONObject().put("header", new JSONObject().put("tag", tag).put("testnum", testnum));
	}

	@Test
	public void consoleNamesItsAppsAndRunsThemByName() {
		// The start-up output must end with the prompt that lists snet as the only app.
		assertTrue(sNodeStart, sNodeStart.endsWith("Console apps: snet (or exit)\n"));
		assertTrue(sSnetRuns[0], sSnetRuns[0].contains("Data set name = initialSet"));
	}

	@Test
	public void constructorFailuresAreReportedAndTheNodeGoesOn() throws Exception {
		assertNodeReports("snet.name", null, "No snet.name entry in config file");
		assertNodeReports("test.snet.testsuite", "nosuch", "Config file specifies test suite 'nosuch' but it doesn't exist");
	}

	private void assertNodeReports(String key, String value, String message) throws Exception {
		Properties config = new Properties();
		config.putAll(sConfig);
		// the tester fails for want of an RPC service, which loads after it
		config.setProperty("net.services", "edu.uw.cs.cse461.service.grading.DataXferRPCTesterService edu.uw.cs.cse461.net.rpc.RPCService");
		// A null value removes the key, which exercises the missing-entry case; otherwise the key
		// is overwritten.
		if (value == null) config.remove(key);
		else config.setProperty(key, value);
		File configFile = new File("target/variant.config.ini");
		try (FileWriter writer = new FileWriter(configFile)) {
			config.store(writer, null);
		}
		Process node = start(configFile.getPath());
		// Typing snet checks that a failed app never became a console app, and exit lets
		// readAllBytes reach end of stream.
		node.getOutputStream().write("snet\nexit\n".getBytes());
		node.getOutputStream().close();
		String out = new String(node.getInputStream().readAllBytes());
		// Exit code 0 shows that the constructor failures did not bring the node down.
		assertEquals(out, 0, node.waitFor());
		for (String expected : new String[] { "There is no RPC service running", message, "No console app named 'snet'" })
			assertTrue(out, out.contains(expected));
	}

	@Test
	public void echoAnswersOkayAndPassesOnTheHandlersError() throws Exception {
		JSONObject reply = call("echorpc", "echo", new JSONObject().put("header", new JSONObject().put("tag", "echo")).put("payload", "hello"));
		assertEquals("okay", reply.getJSONObject("header").getString("tag"));
		assertEquals("hello", reply.getString("payload"));
		// PingRPCTesterService hands other tags on to EchoRPCService, which refuses this one
		assertCallFails("Missing or incorrect header value", "echorpc", "echo", withHeader("other", 0));
	}

	@Test
	public void pingAnswersAsItsRowSays() throws Exception {
		// With testnum 0 the reply's header is the plain string okay rather than an object.
		assertEquals("okay", call("echorpc", "echo", withHeader("test", 0)).getString("header"));
		long start = System.currentTimeMillis();
		call("echorpc", "echo", withHeader("test", 3));
		// The call must take at least as many milliseconds as the first column of row 3 of the
		// tester's table.
		assertTrue(System.currentTimeMillis() - start >= PingRPCTesterService.TEST_DESCRIPTION_VEC[3][0]);
		assertCallFails("Test requests exception", "echorpc", "echo", withHeader("test", 2));
	}

	@Test
	public void dataXferReturnsTheLengthAskedAndRefusesBadArguments() throws Exception {
		JSONObject reply = call("dataxferrpc", "dataxfer", withHeader("test", 0).put("xferLength", 3000));
		assertEquals(3000, Base64.decode(reply.getString("data")).length);
		// One byte more than dataxferrpc.maxlength, which the error message must quote.
		int tooLong = Integer.parseInt(sConfig.getProperty("dataxferrpc.maxlength")) + 1;
		assertCallFails("missing xferLength", "dataxferrpc", "dataxfer", withHeader("test", 0));
		assertCallFails("xferLength = -1", "dataxferrpc", "dataxfer", withHeader("test", 0).put("xferLength", -1));
		assertCallFails("xferLength = " + tooLong, "dataxferrpc", "dataxfer", withHeader("test", 0).put("xferLength", tooLong));
		assertCallFails("out of bounds", "dataxferrpc", "dataxfer", withHeader("test", 6).put("xferLength", 10));
		assertCallFails("no previously registered handler", "dataxferrpc", "dataxfer", withHeader("echo", 0));
	}

	/** Returns the bytes received after "okay", or -1 when the connection closes with nothing. */
	private static int tcpXfer(int testnum, int length) throws Exception {
		TCPMessageHandler tcpMH = new TCPMessageHandler(new Socket(sIP, DataXferTCPMessageHandlerTesterService.BASE_PORT));
		tcpMH.sendMessage(new JSONObject().put("tag", "test").put("testnum", testnum).toString());
		tcpMH.sendMessage(length);
		// Stays -1 when reading okay throws IOException, so "closed before okay" can be told apart
		// from "okay, then zero bytes".
		int total = -1;
		try {
			assertEquals("okay", tcpMH.readMessageAsString());
			// The read sits in the loop's update step, so each chunk is added after the previous
			// total was checked against length. The loop ends only when a read throws because the
			// peer closed.
			for (total = 0; true; total += tcpMH.readMessageAsBytes().length)
				assertTrue(total <= length);
		} catch (IOException closed) {
			tcpMH.close();
			return total;
		}
	}

	@Test
	public void tcpTesterSendsWhatItsRowSays() throws Exception {
		assertEquals(2500, tcpXfer(0, 2500));
		// Row 3 sends 850 bytes even though 1000 were asked for.
		assertEquals(850, tcpXfer(3, 1000));
		assertEquals(-1, tcpXfer(2, 1000));
		// A zero length gets no okay, just as row 2 gets none.
		assertEquals(-1, tcpXfer(0, 0));
	}

	@Test
	public void snetRunsPassEveryCheckTwice() {
		for (String run : sSnetRuns) {
			// Each run must report at least one lower-case and one capitalised pass line, and no
			// failure or unexpected exception.
			assertTrue(run, run.contains(": passed") && run.contains(": Passed"));
			assertFalse(run, run.contains("failed") || run.contains("Failed") || run.contains("Unexpected exception"));
		}
	}

	@Test
	public void snetHandlersAnswerAnotherNode() throws Exception {
		int held = SNetTestData_uw12au.SMALL_FILE_HASH_TWO;
		int noFile = SNetTestData_uw12au.NOSUCH_FILE_HASH;
		JSONObject args = new JSONObject().put("needphotos", new JSONArray().put(held).put(noFile)).put("srcname", "testE.")
				.put("destname", sConfig.getProperty("snet.name"));
		// The second pass reuses args, replacing its community with a record of the same
		// generation whose photo hash is 0.
		for (int myPhotoHash : new int[] { held, 0 }) {
			JSONObject record = new JSONObject().put("generation", 1).put("myphotohash", myPhotoHash).put("chosenphotohash", 0);
			JSONObject reply = call("snet", "fetchUpdates", args.put("community", new JSONObject().put("testE.", record)));
			// the second record has the same generation, so it is not taken
			assertEquals(held, reply.getJSONObject("community").getJSONObject("testE.").getInt("myphotohash"));
			// The reply's community includes the node's own record as well as testE.
			assertTrue(reply.getJSONObject("community").has(sConfig.getProperty("snet.name")));
			// Only the held hash comes back; a requested hash with no file is left out of
			// photoupdates.
			assertEquals("[" + held + "]", reply.getJSONArray("photoupdates").toString());
		}
		byte[] photo = Base64.decode(call("snet", "fetchPhoto", new JSONObject().put("photohash", held)).getString("photodata"));
		// The photo hash is Arrays.hashCode of the photo bytes, so the decoded data must hash back
		// to the requested value.
		assertEquals(held, Arrays.hashCode(photo));
		assertCallFails("No photo held for hash " + noFile, "snet", "fetchPhoto", new JSONObject().put("photohash", noFile));
	}

	@Test
	public void httpdServesTheSnetPageAndElse404() throws Exception {
		String base = "http://" + sIP + ":" + sConfig.getProperty("httpd.server.port");
		HttpURLConnection page = (HttpURLConnection) new URL(base + "/snet/").openConnection();
		assertEquals(200, page.getResponseCode());
		String html = new String(page.getInputStream().readAllBytes());
		// The page must show testA. with 1003 in the next cell, and must name the held photo's
		// .jpg file.
		assertTrue(html, html.contains("<td>testA.</td><td>1003</td>") && html.contains("-1020289927.jpg"));
		// Both an unknown path and /rpc/ must return 404, so the server does not answer every
		// path.
		for (String notProvider : new String[] { "/nosuch/", "/rpc/" })
			assertEquals(404, ((HttpURLConnection) new URL(base + notProvider).openConnection()).getResponseCode());
	}
}
