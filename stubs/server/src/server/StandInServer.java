// Stand-in for the product's server: listens on 127.0.0.1 and runs one Session thread per client.
package server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Start: java -cp CLASSES server.StandInServer [port [dataFolder [resourcesFolder]]], or the system properties
 * port (default 7777), data (default stubs/server/data) and resources (default src/main/resources, where lang.txt
 * and schemes.txt are). Tests may run it in-process: new StandInServer(port, data, resources).start() ... stop().
 */
public final class StandInServer implements Runnable {
	private final ServerSocket server;
	private final Store store;
	private volatile boolean running = true;

	public StandInServer(int port, File data, File resources) throws IOException {
		store = new Store(data, resources);
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public StandInServer start() {
		Thread t = new Thread(this, "stand-in server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void run() {
		while (running) {
			try {
				Socket socket = server.accept();
				socket.setTcpNoDelay(true);
				Thread t = new Thread(new Session(socket, store), "client " + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) {
					System.out.println("accept: " + e);
				}
			}
		}
	}

	/** Closes the listening socket and every client connection. */
	public void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Session s : store.sessions()) {
			s.close();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "7777"));
		File data = new File(args.length > 1 ? args[1] : System.getProperty("data", "stubs/server/data"));
		File resources = new File(args.length > 2 ? args[2] : System.getProperty("resources", "src/main/resources"));
		final StandInServer s = new StandInServer(port, data, resources);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				s.stop();
			}
		});
		System.out.println("stand-in server on 127.0.0.1:" + s.getPort() + ", data " + data.getAbsolutePath());
		s.run();
	}
}
