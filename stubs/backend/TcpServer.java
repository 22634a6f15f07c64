// Stand-in backend: a TCP server on 127.0.0.1 that serves each connection on its own thread.
package backend;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class TcpServer {
	private final ServerSocket server;
	protected final Data data;

	protected TcpServer(Data data, int port) throws IOException {
		this.data = data;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> {
						try (Socket c = s) {
							serve(c);
						} catch (IOException | RuntimeException e) {
							// the client went away or sent something unreadable: drop the connection
						}
					}, getClass().getSimpleName());
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, getClass().getSimpleName() + "-accept");
		accept.setDaemon(true);
		accept.start();
	}

	protected abstract void serve(Socket socket) throws IOException;

	public int port() {
		return server.getLocalPort();
	}

	public void close() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
