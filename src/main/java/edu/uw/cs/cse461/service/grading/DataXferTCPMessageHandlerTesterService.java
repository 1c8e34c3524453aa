package edu.uw.cs.cse461.service.grading;

import edu.uw.cs.cse461.net.tcpmessagehandler.TCPMessageHandler;
import edu.uw.cs.cse461.util.IPFinder;
import edu.uw.cs.cse461.util.Log;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Tester service for data transfer over TCP using the TCPMessageHandler.  All message sending and receiving
 * is handled by the TCPMessageHandler, which also expects a string header on each message.
 */
public class DataXferTCPMessageHandlerTesterService extends AbstractTesterService {
	private static final String TAG="DataXferTCPMessageHandlerTesterService";
	
	// used when sending data
	private static int XFER_CHUNK_SIZE = 1000;

	public static final int SOCKET_TIMEOUT = 2*1000;
	public static final int BASE_PORT = 11411;
	/**
	 * Column 0 is read by the listener: 1 replies normally, 0 sends nothing so the client times
	 * out, -1 sends only 85% of the request.
	 */
	public static final int[][] TEST_DESCRIPTION_VEC = 
		new int[][] {
			new int[] { 1, 1 },
			new int[] { 1, 5 },
			new int[] { 0, 2 },
			new int[] { -1, 2 }
		};
	public static final int[] XFER_AMOUNT = new int [] { 1000, 10000, 80000, 150000 };
	
	class XferAgent {
		int mPort;
		volatile boolean mAmShutdown;
		
		XferAgent(int port) {
			mPort = port;
			mAmShutdown = false;
		}
		
		void shutdown() { mAmShutdown = true; }
	}
	
	// The listening agent for TCP socket requests.
	class TCPXferAgent extends XferAgent implements Runnable {
		ServerSocket mSock;
		
		TCPXferAgent(int port) { super(port); }
		
		// The following is the "run" method for the thread that listens for and provides service on a TCP socket
		public void run() {
			try {
				// Open a server socket with a 500ms connect timeout (the SO_TIMEOUT option)
				mSock = new ServerSocket();
				mSock.bind(new InetSocketAddress(IPFinder.localIP(), mPort));
				// accept wakes every 500 ms to recheck mAmShutdown, so shutdown is seen within
				// about that time unless a transfer is running.
				mSock.setSoTimeout(500);

				byte[] sendBuf = new byte[XFER_CHUNK_SIZE];
				
				while(!mAmShutdown) {
					// try to get a connection to a client periodically timing out to check if this thread needs to exit
					// when a connection is found process
					Socket clientSock = null;
					try {
						clientSock = mSock.accept();
						Log.d(TAG, "TCP connect");

						// Create TCPMessageHandler to handle details of actually sending and receiving messages
						TCPMessageHandler tcpMH = new TCPMessageHandler(clientSock);
						
						// read the header message as a string and get the test number from it
						String header = tcpMH.readMessageAsString();
						// If this is not a valid row index, the table lookup throws. The generic
						// catch logs it, and finally closes the socket, including after the
						// no-reply continue.
						int testNum = decodeTCPMHHeader(header);

						// if the test says not to respond, don't respond.  Client will see a timeout
						if (TEST_DESCRIPTION_VEC[testNum][0] == 0) continue;

						// otherwise, read the amount of data to return
						int xferLength = tcpMH.readMessageAsInt();
						// Lengths outside 1..5,000,000 get no "okay" and no data; the connection
						// is just closed. The 85% cut truncates, so 1000 becomes 850 and 150000
						// becomes 127500.
						if (xferLength > 0 && xferLength <= 5000000) {
							// if cheating, reduce the amount sent to 85% of what was requested
							if (TEST_DESCRIPTION_VEC[testNum][0] == -1) xferLength *= .85;
							
							// good response -- send that much data
							tcpMH.sendMessage("okay");
							int reallyWrittenAmount = 0;
							// Full chunks reuse the zero-filled sendBuf. Only the last, shorter
							// chunk gets an exact-size array, because sendMessage sends the whole
							// array as one message. For example, 2500 goes as 1000, 1000, 500, and
							// 850 as one message.
							byte[] bufToSend = sendBuf;
							for (int possWrittenAmount = 0; possWrittenAmount < xferLength; possWrittenAmount += reallyWrittenAmount) {
								if (XFER_CHUNK_SIZE < (xferLength - possWrittenAmount)) reallyWrittenAmount = XFER_CHUNK_SIZE;
								else {
									reallyWrittenAmount = xferLength - possWrittenAmount;
									bufToSend = new byte[reallyWrittenAmount];
								}
																
								tcpMH.sendMessage(bufToSend);
							}
						}
					}
					catch (SocketTimeoutException ste) {}
					catch (Exception e) {
						Log.e(TAG, "TCPXferAgent caught exception: " + e.getMessage());
					}
					finally { if (null != clientSock) clientSock.close(); }
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Unanticipated exception (TCPXferAgent: " + e.getMessage());
			}
			finally { try { if (null != mSock) mSock.close(); } catch (Exception e) {} }
		}
	}
	
	// Instance data: just some listeners and their agents
	TCPXferAgent tcpAgent = null;

	/**
	 * Create service instance and start the TCP listener thread.
	 * @throws Exception
	 */
	public DataXferTCPMessageHandlerTesterService() throws Exception {
		super("dataxfertcpmessagehandlertester");

		// Create and start TCP listener thread from TCPXferAgent
		tcpAgent = new TCPXferAgent(BASE_PORT);
		// The listener thread starts as soon as the service is built and runs until shutdown sets
		// its flag.
		new Thread(tcpAgent).start();
	}

	@Override
	public void shutdown() {
		Log.d(TAG, "Shutting down");
		
		// give tcp agent thread chance to exit if needed
		if (tcpAgent != null) tcpAgent.shutdown();
		
		super.shutdown();
	}
}
