/*
 * Tests device discovery over UDP and TCPSender against the loopback Receiver. ServerThread
 * listens on Constants.PORT for semicolon-separated announcements. It posts DEVICE_DISCOVER or
 * DEVICE_LEAVE to a main-looper handler and updates the shared PicTransferInstance. TCPSender
 * connects and writes an a::b::c header; when it sends a file, it writes the bytes after the peer
 * answers OK. Every message the handler gets is copied into one list that waitForMessages reads,
 * so message positions count across the whole test.
 */
package com.ralbedor.accountmanage.multicast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralbedor.accountmanage.AppTestCase;
import com.ralbedor.accountmanage.tcpsender.Task;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Device discovery and the TCP sender. */
public class TransferTest extends AppTestCase {

	/**
	 * Filled on the main looper and read by the test thread, hence the copy-on-write list.
	 */
	private final List<Message> messages = new CopyOnWriteArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// Copied with Message.obtain, because the looper recycles the original once
			// handleMessage returns.
			messages.add(Message.obtain(msg));
		}
	};

	/**
	 * Sends a single UDP datagram from an ephemeral port to loopback at the discovery port.
	 */
	private static void announce(String text) throws Exception {
		DatagramSocket socket = new DatagramSocket();
		byte[] data = text.getBytes();
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), Constants.PORT));
		socket.close();
	}

	/**
	 * Returns the count-th message counted from 1 across the whole test; for example, 2 means the
	 * second message received.
	 */
	private Message waitForMessages(int count) throws InterruptedException {
		waitFor(() -> messages.size() >= count);
		return messages.get(count - 1);
	}

	@Test
	public void serverThreadReportsDevicesUntilTheyLeave() throws Exception {
		// Clears the singleton's device info, so state from earlier tests does not leak in.
		PicTransferInstance.getInstance().setInfo(null);
		Thread server = new Thread(new ServerThread(handler));
		server.setDaemon(true);
		server.start();
		// Gives the listener time to bind; a datagram sent before that would be lost.
		Thread.sleep(300);

		// packets that are not a device's are skipped, and the listener goes on
		announce("hello");
		// The first two packets are invalid, one lacking fields and one with a non-numeric port,
		// so the device with ports 4000 and 4001 is the first message.
		announce("x;abc;4001");
		announce("x;4000;4001;书房电脑");
		Message found = waitForMessages(1);
		assertEquals(Constants.DEVICE_DISCOVER, found.what);
		ServerInfo info = (ServerInfo) found.obj;
		assertEquals(4000, info.getPort());
		assertEquals(4001, info.getPort2());
		assertEquals("书房电脑", info.getDevicename());
		assertEquals(InetAddress.getLoopbackAddress(), info.getInetAddress());
		assertTrue(PicTransferInstance.getInstance().isConnected());

		// Announcing the same device again adds no message, which is why the leave is message two.
		announce("x;4000;4001;书房电脑");
		announce("leave");
		assertEquals(Constants.DEVICE_LEAVE, waitForMessages(2).what);
		assertFalse(PicTransferInstance.getInstance().isConnected());
		assertNull(PicTransferInstance.getInstance().getInfo());

		// A three-field announcement is accepted without a device name and replaces the cleared
		// info.
		announce("x;5000;5001");
		found = waitForMessages(3);
		assertEquals(Constants.DEVICE_DISCOVER, found.what);
		assertNull(((ServerInfo) found.obj).getDevicename());
		assertEquals(5000, PicTransferInstance.getInstance().getInfo().getPort());
	}

	@Test
	public void handshakeOkMarksConnected() throws Exception {
		PicTransferInstance.getInstance().setConnected(false);
		try (Receiver pc = new Receiver("OK")) {
			// sendConnect writes the header 9999::1::0 and posts what 1 when the peer answers OK.
			new TCPSender(InetAddress.getLoopbackAddress(), pc.port()).sendConnect(handler);
			assertEquals(1, waitForMessages(1).what);
			assertEquals("9999::1::0", pc.headers.get(0));
			assertTrue(PicTransferInstance.getInstance().isConnected());
		}
	}

	@Test
	public void silentPeerIsNotConnected() throws Exception {
		// Starts as connected, so the test shows that a silent peer clears the flag.
		PicTransferInstance.getInstance().setConnected(true);
		try (Receiver pc = new Receiver(null)) {
			new TCPSender(InetAddress.getLoopbackAddress(), pc.port()).sendConnect(handler);
			assertEquals(0, waitForMessages(1).what);
			assertFalse(PicTransferInstance.getInstance().isConnected());
		}
	}

	@Test
	public void peerThatClosesBeforeReplyingEndsBothSends() throws Exception {
		try (Receiver pc = new Receiver("")) {
			TCPSender connect = new TCPSender(InetAddress.getLoopbackAddress(), pc.port());
			// Both sends run on their own threads, since the peer closes without replying; each
			// must still end by posting a message.
			new Thread(() -> connect.sendConnect(handler)).start();
			assertEquals(0, waitForMessages(1).what);

			Task task = new Task(3, 1, new ByteArrayInputStream(new byte[100]), pc.port(),
					InetAddress.getLoopbackAddress(), handler);
			TCPSender send = new TCPSender(InetAddress.getLoopbackAddress(), pc.port());
			new Thread(() -> send.sendFile(task.getmInput(), task)).start();
			assertEquals(Constants.LOAD_ERROR, waitForMessages(2).what);
		}
	}

	@Test
	public void sendFileSendsHeaderThenExactlyTheFile() throws Exception {
		// 25000 bytes in a repeating 0 to 255 pattern, so any loss or reordering shows up in the
		// array compare.
		byte[] file = new byte[25000];
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) i;
		try (Receiver pc = new Receiver("OK")) {
			Task task = new Task(3, 1, new ByteArrayInputStream(file), pc.port(), InetAddress.getLoopbackAddress(),
					handler);
			new TCPSender(InetAddress.getLoopbackAddress(), pc.port()).sendFile(task.getmInput(), task);
			waitFor(() -> pc.received().length >= file.length && !pc.headers.isEmpty());
			// The extra wait lets any bytes past the announced length land in the Receiver before
			// the exact compare.
			Thread.sleep(200);
			// The header is the task's first argument, then the stream length, then its second
			// argument: Task(3, 1, ...) with 25000 bytes gives 3::25000::1.
			assertEquals("3::25000::1", pc.headers.get(0));
			assertArrayEquals(file, pc.received());
		}
	}
}
