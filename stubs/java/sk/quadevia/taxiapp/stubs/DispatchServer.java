package sk.quadevia.taxiapp.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the dispatch server, on a loopback port. It answers what the protocol asks of it
 * (navcom -> OK;time or LI;time, each buffered message ...;id -> not;id), prints what it receives
 * and sends the app the lines it is given (standard input when run by main, or send()).
 * Messages are framed as prefix;field;...$ in UTF-8.
 */
public class DispatchServer {

	public static final int DEFAULT_PORT = 5000;

	/** messages the app keeps in its buffers and resends with ;id until not;id comes back */
	private static final List<String> BUFFERED = Arrays.asList("msg", "msgn", "msgloc", "evt", "login",
			"logout", "getstands", "getond", "standenter", "standexit", "getstand", "jobfinish", "calljob",
			"callrcv", "pos", "drvend");

	private final ServerSocket mServer;
	private Socket mClient;
	private Writer mOut;
	private final List<String> mReceived = new ArrayList<String>();
	private final List<String> mUnread = new ArrayList<String>();
	private final List<String> mPending = new ArrayList<String>();
	private volatile boolean mAccept = true;
	private volatile boolean mAcknowledge = true;

	/** Listens on the loopback port (0 picks a free one). */
	public DispatchServer(int port) throws IOException {
		mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "DispatchServer");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/** false: navcom is answered LI;time (device refused) instead of OK;time */
	public void setAccept(boolean accept) {
		mAccept = accept;
	}

	/** false: buffered messages get no not;id */
	public void setAcknowledge(boolean acknowledge) {
		mAcknowledge = acknowledge;
	}

	/**
	 * Sends a line to the app ('$' is added when missing). With no app connected, the line waits
	 * for the next connection and goes after the answer to its navcom.
	 */
	public synchronized void send(String line) {
		if (!line.endsWith("$")) {
			line += "$";
		}
		if (mOut == null) {
			mPending.add(line);
			return;
		}
		try {
			mOut.write(line);
			mOut.flush();
			System.out.println("server -> " + line);
		} catch (IOException e) {
			System.out.println("server: sending failed: " + e.getMessage());
		}
	}

	/**
	 * Waits up to timeoutMs for a received message (without '$') starting with prefix that no
	 * earlier call returned, and returns it, or null.
	 */
	public synchronized String waitFor(String prefix, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (int i = 0; i < mUnread.size(); i++) {
				if (mUnread.get(i).startsWith(prefix)) {
					return mUnread.remove(i);
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
	}

	/** every message received so far, without '$' */
	public synchronized List<String> getReceived() {
		return new ArrayList<String>(mReceived);
	}

	/** true while the app is connected */
	public synchronized boolean isConnected() {
		return mOut != null;
	}

	public void close() throws IOException {
		mServer.close();
		Socket client;
		synchronized (this) {
			client = mClient;
		}
		if (client != null) {
			client.close();
		}
	}

	private void acceptLoop() {
		while (!mServer.isClosed()) {
			try {
				final Socket s = mServer.accept();
				synchronized (this) {
					if (mClient != null) {
						mClient.close();
					}
					mClient = s;
					mOut = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
				}
				System.out.println("server: app connected from " + s.getRemoteSocketAddress());
				Thread t = new Thread(() -> readLoop(s), "DispatchServer client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// server closed
			}
		}
	}

	private void readLoop(Socket s) {
		StringBuilder sb = new StringBuilder();
		try {
			Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
			int c;
			while ((c = in.read()) != -1) {
				if (c != '$') {
					sb.append((char) c);
					continue;
				}
				String message = sb.toString().trim();
				sb.setLength(0);
				if (message.length() > 0) {
					onMessage(message);
				}
			}
		} catch (IOException e) {
			// connection closed
		}
		synchronized (this) {
			if (mClient == s) {
				mClient = null;
				mOut = null;
			}
		}
		System.out.println("server: app disconnected");
	}

	private synchronized void onMessage(String message) {
		System.out.println("server <- " + message);
		mReceived.add(message);
		mUnread.add(message);
		notifyAll();
		String[] fields = message.split(";");
		String prefix = fields[0].trim();
		if (prefix.equals("navcom")) {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			send((mAccept ? "OK;" : "LI;") + time);
			List<String> pending = new ArrayList<String>(mPending);
			mPending.clear();
			for (String line : pending) {
				send(line);
			}
		} else if (mAcknowledge && BUFFERED.contains(prefix) && fields.length > 1) {
			send("not;" + fields[fields.length - 1]);
		}
	}

	/** DispatchServer [port]: serves the app and sends it each line read from standard input. */
	public static void main(String[] args) throws IOException {
		DispatchServer server = new DispatchServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("server: dispatch stand-in listening on 127.0.0.1:" + server.getPort());
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = stdin.readLine()) != null) {
			if (line.trim().length() > 0) {
				server.send(line.trim());
			}
		}
		// standard input ended: keep serving until the process is stopped
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
