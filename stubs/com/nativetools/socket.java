// Stand-in for the device's native socket library (libnativetools): a java.net.Socket wrapper
// with the native return codes (negative or -1 on failure, byte counts on success).
package com.nativetools;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class socket {
	private Socket sock;

	public static int init() {
		return 0;
	}

	public int HK_connect(String host, int port, int timeoutSeconds) {
		try {
			sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), timeoutSeconds * 1000);
			sock.setSoTimeout(timeoutSeconds * 1000);
			return 0;
		} catch (IOException | IllegalArgumentException e) {
			HK_Socket_close();
			return -1;
		}
	}

	public int HK_SocketSend(byte[] buf, int len) {
		try {
			sock.getOutputStream().write(buf, 0, len);
			sock.getOutputStream().flush();
			return len;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	/** Reads until len bytes have arrived; fewer on end of stream, -1 on a failure or timeout. */
	public int HK_Socket_Recv(byte[] buf, int len) {
		try {
			InputStream in = sock.getInputStream();
			int total = 0;
			while (total < len) {
				int n = in.read(buf, total, len - total);
				if (n < 0) {
					break;
				}
				total += n;
			}
			return total;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	public int HK_Socket_close() {
		try {
			if (sock != null) {
				sock.close();
			}
		} catch (IOException e) {
			return -1;
		}
		sock = null;
		return 0;
	}
}
