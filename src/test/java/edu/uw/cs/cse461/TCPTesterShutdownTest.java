package edu.uw.cs.cse461;

import edu.uw.cs.cse461.service.grading.DataXferTCPMessageHandlerTesterService;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Runs in the test process, apart from NodeTest's node, so that the tester's port is free to take.
 */
public class TCPTesterShutdownTest {
	@Test
	public void shutdownReleasesTheListenersPort() throws Exception {
		new DataXferTCPMessageHandlerTesterService().shutdown();
		// the listener sees the flag within the 500 ms accept timeout
		Thread.sleep(1500);
		try (ServerSocket sock = new ServerSocket()) {
			sock.bind(new InetSocketAddress("127.0.0.1", DataXferTCPMessageHandlerTesterService.BASE_PORT));
		}
	}
}
