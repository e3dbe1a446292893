/*
 * Tests the shared SenderManager queue, which sends each Task's picture to the loopback Receiver.
 * GatedPicture blocks every read until the test releases a permit. That lets a test hold a task in
 * WORKING, pause, resume, stop or cancel it, then let bytes flow and check the task state and what
 * the Receiver got. The @After stopAll keeps tasks from one test out of the next. Byte counts are
 * checked in multiples of CHUNK, which the tests expect a single read to carry.
 */
package com.ralbedor.accountmanage.tcpsender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralbedor.accountmanage.AppTestCase;
import com.ralbedor.accountmanage.multicast.Receiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;

/** The send queue, against a receiver stand-in on loopback. */
public class SenderManagerTest extends AppTestCase {

	/**
	 * 8 KiB: a paused, stopped or cancelled task is expected to have delivered whole chunks of
	 * this size.
	 */
	private static final int CHUNK = 8 * 1024;
	private final SenderManager manager = SenderManager.getInstance();

	/** A picture whose bytes are read only as the test lets them through, one read per permit. */
	static class GatedPicture extends InputStream {
		/**
		 * Every byte holds the size cast to a byte; for example, 20000 gives 32.
		 */
		final byte[] bytes;
		/**
		 * Starts with no permits, so the first read blocks until the test releases some.
		 */
		final Semaphore gate = new Semaphore(0);
		int pos;

		GatedPicture(int size) {
			bytes = new byte[size];
			Arrays.fill(bytes, (byte) size);
		}

		@Override
		public int available() {
			// The bytes not yet read; for example, 3 * CHUNK before the first read.
			return bytes.length - pos;
		}

		@Override
		public int read() {
			// Single-byte reads throw, so the test fails if the sender reads one byte at a time.
			throw new UnsupportedOperationException();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Each call takes exactly one permit, however many bytes it copies; once all bytes are
			// read, it returns 0.
			gate.acquireUninterruptibly();
			int n = Math.min(len, bytes.length - pos);
			System.arraycopy(bytes, pos, b, off, n);
			pos += n;
			return n;
		}
	}

	private static Task task(GatedPicture picture, Receiver pc) {
		// Passing 0 and 0 gives the header 0::size::0 checked below.
		return new Task(0, 0, picture, pc.port(), InetAddress.getLoopbackAddress());
	}

	private static void waitForState(Task task, TaskState state) throws InterruptedException {
		waitFor(() -> task.getState() == state);
	}

	/** Queues a picture whose bytes all flow. */
	private Task queuedWithAllBytes(GatedPicture picture, Receiver pc) {
		// 100 permits are more reads than any picture used here needs.
		picture.gate.release(100);
		Task task = task(picture, pc);
		manager.addTask(task);
		return task;
	}

	@After
	public void emptyQueue() {
		// The manager is a singleton, so tasks left queued or paused would otherwise run into the
		// next test.
		manager.stopAll();
	}

	@Test
	public void addedTaskIsSentAndDone() throws Exception {
		try (Receiver pc = new Receiver("OK")) {
			GatedPicture picture = new GatedPicture(20000);
			waitForState(queuedWithAllBytes(picture, pc), TaskState.DONE);
			assertEquals("0::20000::0", pc.headers.get(0));
			waitFor(() -> pc.received().length == 20000);
			assertArrayEquals(picture.bytes, pc.received());
		}
	}

	@Test
	public void receiverThatRefusesOrClosesFailsTheTask() throws Exception {
		// Both a reply other than OK and a peer that closes at once fail the task, with no file
		// bytes sent.
		for (String reply : new String[] { "BUSY", "" }) {
			try (Receiver pc = new Receiver(reply)) {
				waitForState(queuedWithAllBytes(new GatedPicture(20000), pc), TaskState.FAILED);
				// The pause lets any late bytes arrive, so the zero count is not read too early.
				Thread.sleep(200);
				assertEquals(0, pc.received().length);
			}
		}
	}

	/** Queues a picture of three chunks and pauses it: the chunk being read still reaches the PC. */
	private Task pausedAfterOneChunk(Receiver pc) throws InterruptedException {
		GatedPicture picture = new GatedPicture(3 * CHUNK);
		Task task = task(picture, pc);
		manager.addTask(task);
		// WORKING here means blocked in the first read, which the pause does not interrupt; once
		// permits are released, that one chunk still reaches the PC.
		waitForState(task, TaskState.WORKING);
		manager.pauseAll();
		assertEquals(TaskState.PAUSING, task.getState());
		picture.gate.release(100);
		waitFor(() -> pc.received().length == CHUNK);
		return task;
	}

	@Test
	public void pausedTaskWaitsUntilResumed() throws Exception {
		try (Receiver pc = new Receiver("OK")) {
			Task task = pausedAfterOneChunk(pc);
			// With permits free, 1.5 seconds pass without more bytes while the task is paused.
			Thread.sleep(1500);
			assertEquals(CHUNK, pc.received().length);
			assertEquals(TaskState.PAUSING, task.getState());

			manager.resumeTask(task);
			waitForState(task, TaskState.DONE);
			waitFor(() -> pc.received().length == 3 * CHUNK);
		}
	}

	@Test
	public void pausedTaskEndsWhenStopped() throws Exception {
		try (Receiver pc = new Receiver("OK")) {
			Task task = pausedAfterOneChunk(pc);
			// Stopping a paused task ends it as DONE, with only the first chunk sent.
			manager.stopTask(task);
			waitForState(task, TaskState.DONE);
			Thread.sleep(200);
			assertEquals(CHUNK, pc.received().length);
		}
	}

	@Test
	public void cancelledAndStoppedTasksAreNotSent() throws Exception {
		try (Receiver pc = new Receiver("OK")) {
			GatedPicture first = new GatedPicture(CHUNK);
			Task sending = task(first, pc);
			manager.addTask(sending);
			waitForState(sending, TaskState.WORKING);

			Task cancelled = task(new GatedPicture(100), pc);
			Task stopped = task(new GatedPicture(200), pc);
			manager.addTask(cancelled);
			manager.addTask(stopped);
			// Gives both extra tasks time to sit queued behind the blocked one before they are
			// cancelled and stopped.
			Thread.sleep(300);
			manager.cancelTask(cancelled);
			manager.stopTask(stopped);
			// A stopped queued task shows STOPPED at once, unlike the working task in
			// pausedTaskEndsWhenStopped, which ends as DONE.
			assertEquals(TaskState.STOPPED, stopped.getState());

			first.gate.release(100);
			waitForState(sending, TaskState.DONE);
			Thread.sleep(2500);
			// One header and one chunk after the long wait show that neither queued task was ever
			// started.
			assertEquals(1, pc.headers.size());
			assertEquals(CHUNK, pc.received().length);
		}
	}

	@Test
	public void cancelAllAndStopAllEndTheWorkingOne() throws Exception {
		try (Receiver pc = new Receiver("OK")) {
			GatedPicture first = new GatedPicture(3 * CHUNK);
			Task sending = task(first, pc);
			manager.addTask(sending);
			waitForState(sending, TaskState.WORKING);
			manager.addTask(task(new GatedPicture(100), pc));
			Thread.sleep(300);
			// cancelAll during the blocked read drops the queued task and ends the working one as
			// CANCELED, after its current chunk.
			manager.cancelAll();
			first.gate.release(100);
			waitForState(sending, TaskState.CANCELED);
			Thread.sleep(2500);
			assertEquals(1, pc.headers.size());
			assertEquals(CHUNK, pc.received().length);

			GatedPicture second = new GatedPicture(3 * CHUNK);
			Task stopped = task(second, pc);
			manager.addTask(stopped);
			waitForState(stopped, TaskState.WORKING);
			// stopAll ends the working task as DONE after the chunk in progress, so the total is
			// one chunk from each task.
			manager.stopAll();
			second.gate.release(100);
			waitForState(stopped, TaskState.DONE);
			waitFor(() -> pc.received().length == 2 * CHUNK);
			Thread.sleep(200);
			assertEquals(2 * CHUNK, pc.received().length);
		}
	}
}
