/*
 * Runs one Task's transfer over TCP on its own thread. It connects to the task's address and port,
 * sends a header, waits for an OK reply and then streams the task's input in chunks of up to 8 KB.
 * Pause, resume, cancel and stop are called from other threads. They reach the running loop
 * through the volatile flags and the lock monitor, which the loop checks after each chunk. The
 * outcome is reported through the Task's onComplete, onCanceled, onStop or onFailed, and the
 * socket and streams are closed afterwards.
 */
package com.ralbedor.accountmanage.tcpsender;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class TaskThread extends Thread {
    // tcp sending variables
    private Socket s;
    private OutputStream theOutstream;
    private InputStream theInstream;
    private InputStream fileReader;
    private int fileLength;
    private String initReply;
    private byte msg[];
    private int currentPos;
    private int toPort;
    private InetAddress toAddress;


    private final Task mTask;

    /**
     * Cleared by cancel and stop to end the send loop and release a paused wait.
     */
    private volatile boolean mRunning;
    /**
     * Set by pauseTask; while it is true the send loop waits on lock.
     */
    private volatile boolean mPausing;
    /**
     * Checked at the start, after the loop and when an exception ends the run; when set, the
     * outcome becomes onCanceled.
     */
    private volatile boolean mCancel;

    private byte[] buffer;// 接收回复的缓冲
    private int bytesRead;
    private int length;// 每次接收到流的长度

    Object lock = new Object();

    public TaskThread(Task task) {
        mTask = task;
        mRunning = true;
        mPausing = false;
        mCancel = false;
        toPort = task.getmPort();
        toAddress = task.getmInetAddress();
        msg = new byte[8 * 1024];
        buffer = new byte[8 * 1024];
    }

    @Override
    public void run() {
        try {
            Log.i("aaron", "transfer.run(): " + mCancel);
            // A thread cancelled before it runs reports CANCELED without opening a connection.
            if (mCancel) {
                mTask.onCanceled();
                return;
            }
            mTask.setState(TaskState.PREPARED);
            //建立tcp连接,并获取socket的inputstream和outputstream
            try {
                s = new Socket(toAddress, toPort);
                // Reads block at most 5000 ms. A receiver that never replies ends in a timeout
                // exception, and the task fails.
                s.setSoTimeout(5000);
                this.theOutstream = s.getOutputStream();
                this.theInstream = s.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }


            this.fileReader = mTask.getmInput();
            // The byte count is what available() reports at this moment; the send loop stops once
            // that many bytes have been counted.
            this.fileLength = fileReader.available();
            Log.i("czf", " -- Bytes to send: " + this.fileLength);
            // Fields are joined by two colons; for example position 3, 20000 bytes and item 1 give
            // "3::20000::1".
            String initdata = mTask.getmPosition() + "::" + this.fileLength + "::" + mTask.getmCurrentItem();
            //发送文件基本信息
            theOutstream.write(initdata.getBytes());//写入
            theOutstream.flush();
            this.length = 0;
            // Repeats reads until some bytes arrive, and the first non-empty chunk is taken as the
            // whole reply. A receiver that closes before replying fails the task.
            while (this.length <= 0) {
                //do nothing loop untill we get a reply
                length = theInstream.read(buffer);// 接收服务器发送过来的数据
                if (length == -1) {
                    throw new SocketException("Connection closed before the reply");
                }
                if (length > 0) {
                    this.initReply = new String(buffer, 0, length);
                }
            }
            this.mTask.setState(TaskState.PREPARED);

            // The reply must be exactly the two characters OK; anything else, trailing bytes
            // included, fails the task.
            if (this.initReply.equals("OK")) {
                Log.i("czf", "-- Got OK from receiver - sending the file");
                this.mTask.setState(TaskState.WORKING);
                // Ends at the length or when a stop or cancel clears mRunning. stopTask also moves
                // currentPos to the end.
                while (this.currentPos < this.fileLength && this.mRunning) {
                    try {
                        // Example: a 20000-byte stream read in 8192-byte chunks sends 8192, 8192
                        // and 3616 bytes, leaving currentPos at 20000.
                        bytesRead = this.fileReader.read(msg);
                        // If file reader returns -1 it has reached end of file
                        if (bytesRead != -1) {
                            theOutstream.write(msg, 0, bytesRead);
                            currentPos += bytesRead;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Only socket errors end the transfer; other read or write errors are
                        // logged and the loop goes on to the next chunk.
                        if (e instanceof SocketException) {
                            throw e;
                        }
                    }
                    // A pause takes effect only here, between chunks; resume, cancel and stop all
                    // notify lock to release it.
                    synchronized (lock) {
                        while (mPausing && mRunning) {
                            lock.wait();
                        }
                    }
                }
                Log.i("czf", "  -- File transfer complete...");
            } else {
                //receiver didnt reply with "ok" so we exit.
                Log.i("czf", " -- Recieved something other than OK... exiting: " + initReply);
                throw new IOException("Reply was not OK: " + initReply);
            }
            // A cancel that arrives during the send overrides completion.
            if (mCancel) {
                mTask.onCanceled();
                return;
            }
            this.mTask.onComplete();
        } catch (Exception e) {
            // A cancel outranks any exception. An InterruptedException, which the pause wait can
            // throw, counts as a stop.
            if (mCancel) {
                mTask.onCanceled();
            } else if (e instanceof InterruptedException) {
                mTask.onStop();
            } else {
                e.printStackTrace();
                mTask.onFailed(e);
            }
        } finally {
            try {
                if (s != null) {
                    s.shutdownInput();
                    s.shutdownOutput();
                    s.close();
                }
                // fileReader is the Task's own input stream, so the task's stream is closed here
                // as well.
                if (fileReader != null) {
                    fileReader.close();
                }
                if (theOutstream != null) {
                    theOutstream.close();
                }
                if (theInstream != null) {
                    theInstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void pauseTask() {
        if (!mPausing) {
            // The task also leaves the queue, so the scheduler ignores it until resumeTask
            // re-enqueues it.
            mTask.setState(TaskState.PAUSING);
            synchronized (lock) {
                mPausing = true;
            }
            mTask.exitQueue();
        }
    }

    void resumeTask() {
        if (mPausing) {
            // From here the state is PREPARED, not WORKING, for the rest of the transfer.
            mTask.setState(TaskState.PREPARED);
            synchronized (lock) {
                mPausing = false;
                lock.notifyAll();
            }
        }
    }

    /**
     * A running transfer ends after the current chunk, as CANCELED.
     */
    void cancelTask() {
        mCancel = true;
        mRunning = false;
        synchronized (lock) {
            lock.notifyAll();
        }
        mTask.exitQueue();
    }

    void stopTask() {
        // For a started transfer, clearing mRunning and moving currentPos to fileLength makes the
        // send loop condition fail on its next check.
        TaskState taskState = mTask.getState();
        if (taskState == TaskState.WORKING || taskState == TaskState.PAUSING ||
                taskState == TaskState.PREPARED || taskState == TaskState.IDLE) {
            Log.i("aaron", "stopTask: " + mTask.getPosition());
            mRunning = false;
            this.currentPos = this.fileLength;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        // An IDLE task is also marked cancelled and STOPPED, so if its thread ran later it would
        // report CANCELED at once.
        if (taskState == TaskState.IDLE) {
            mCancel = true;
            mTask.setState(TaskState.STOPPED);
            mRunning = false;
        }
        mTask.exitQueue();
    }
}
