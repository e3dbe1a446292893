package com.ralbedor.accountmanage.multicast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the PC that receives pictures, on loopback only: accepts a connection, reads the
 * a::b::c header, answers the given reply (none when null; closes at once when empty), then reads
 * the announced bytes.
 */
public class Receiver implements Closeable {
	public final List<String> headers = new CopyOnWriteArrayList<String>();
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

	public Receiver(final String reply) throws IOException {
		Thread thread = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = server.accept();
						receive(s, reply);
						s.close();
					}
				} catch (IOException e) {
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void receive(Socket s, String reply) throws IOException {
		InputStream in = s.getInputStream();
		byte[] buffer = new byte[1024];
		int n = in.read(buffer);
		String header = new String(buffer, 0, Math.max(n, 0));
		headers.add(header);
		if ("".equals(reply))
			return;
		if (reply != null) {
			s.getOutputStream().write(reply.getBytes());
			s.getOutputStream().flush();
		}
		int left = "OK".equals(reply) ? Integer.parseInt(header.split("::")[1]) : 0;
		while (left > 0 && (n = in.read(buffer, 0, Math.min(buffer.length, left))) > 0) {
			synchronized (data) {
				data.write(buffer, 0, n);
			}
			left -= n;
		}
		// anything past the announced length is kept too, so that a test sees it
		while ((n = in.read(buffer)) > 0) {
			synchronized (data) {
				data.write(buffer, 0, n);
			}
		}
	}

	public int port() {
		return server.getLocalPort();
	}

	public byte[] received() {
		synchronized (data) {
			return data.toByteArray();
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
