package com.ralbedor.accountmanage.multicast;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralbedor.accountmanage.tcpsender.Task;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class TCPSender
{

	private InetAddress toAddress;
	private int toPort;
	private byte[] msg;
	private Socket socket;
	private OutputStream theOutstream;
	private InputStream theInstream;
	private int length;
	private String initReply;
	private byte[] buffer;
	private boolean isRunning = true;
	private int fileLength;
	private InputStream fileReader;
	private int currentPos;
	private int bytesRead;

	public TCPSender(InetAddress inetaddress, int port) throws IOException
	{
		this.toPort = port;
		toAddress = inetaddress;
		// Two 10240-byte buffers: msg holds file chunks and buffer holds replies.
		msg = new byte[10240];
		buffer = new byte[10240];
		socket = new Socket(toAddress, toPort);
		socket.setKeepAlive(true);
		// 设置socket超时时间
		socket.setSoTimeout(5000); // 5sec
		// Because of the read timeout, a server that never answers makes the reply loops throw
		// after 5 seconds instead of blocking forever.
		theOutstream = socket.getOutputStream();
		theInstream = socket.getInputStream();

	}

	public boolean isRunning()
	{
		return isRunning;
	}

	public void setRunning(boolean isRunning)
	{
		this.isRunning = isRunning;
	}

	/**
	 * Sends the fixed connect header, in the same "a::b::c" layout as the sendFile header, and
	 * waits for one reply. Handler message 1 means the reply was "OK" and the connection flag is
	 * set. Message 0 means an exception occurred and the flag is cleared. Any other reply ends the
	 * call with no message.
	 */
	public void sendConnect(Handler handler)
	{
		try
		{
			theOutstream.write("9999::1::0".getBytes());
			theOutstream.flush();
			length = 0;
			// Reads until a non-empty reply arrives. A zero-length read simply reads again, and -1
			// is turned into an exception so the closed connection is reported through message 0.
			while (true)
			{
				if (length > 0)
				{
					if (initReply.equals("OK"))
					{
						PicTransferInstance.getInstance().setConnected(true);
						handler.sendEmptyMessage(1);
					}
					Log.i("aaron", "initReply msg is ok");

					break;
				}

				length = theInstream.read(buffer);
				if (length == -1)
				{
					throw new SocketException("Connection closed before the reply");
				}
				if (length > 0)
				{
					initReply = new String(buffer, 0, length);
				}
			}

		} catch (Exception e)
		{
			PicTransferInstance.getInstance().setConnected(false);
			handler.sendEmptyMessage(0);
		} finally
		{

			if (socket != null)
			{
				try
				{
					socket.close();
					theOutstream.close();
				} catch (IOException e)
				{
				}
			}

		}
	}

	/**
	 * Sends a header of task position, file length and current item, then streams the file only if
	 * the reply is "OK". The length comes from available(), so the stream must report its full
	 * size up front. SocketExceptions, including an early close, post LOAD_ERROR to the task's
	 * handler with the task position as arg1; other exceptions are only logged. The socket and
	 * streams are closed in the finally block.
	 */
	public void sendFile(InputStream fis, Task mTask)
	{

		try
		{
			fileReader = fis;
			// Start to send the file
			fileLength = fileReader.available();
			Log.i("aaron", " -- Bytes to send2: " + fileLength);
			theOutstream.write((mTask.getmPosition() + "::" + fileLength + "::"
					+ mTask.getmCurrentItem()).getBytes());
			theOutstream.flush();
			length = 0;
			while (true)
			{
				if (length > 0)
				{
					if (initReply.equals("OK"))
					{

						Log.i("aaron", "-- Got OK from receiver2 - sending the file");
						PicTransferInstance.getInstance().getIsOther(false,
								false);
						// Writes chunks of up to 10240 bytes until the byte count reaches the
						// length or setRunning(false) stops the loop. For a 25000-byte file with
						// full reads, the chunks are 10240, 10240 and 4520 bytes.
						while ((currentPos < fileLength) && isRunning)
						{
							try
							{
								bytesRead = fileReader.read(this.msg);
								if (bytesRead == -1)
								{
									bytesRead = fileReader.read(this.msg);
								}
								theOutstream.write(this.msg, 0, bytesRead);
								currentPos += bytesRead;
							} catch (Exception e)
							{
								// A non-socket error on one chunk is logged and the loop moves on
								// to the next chunk. Socket errors are rethrown to the outer
								// handler.
								e.printStackTrace();
								if (e instanceof SocketException)
								{
									throw e;
								}
							}
						}
						Log.i("aaron", "  -- File transfer complete2...");
					} else
					{
						Log.i("aaron", " -- Recieved something other than OK2... exiting: "
								+ initReply);

					}
					// isOther is cleared both before sending and after the reply is handled,
					// whatever the reply was.
					PicTransferInstance.getInstance().getIsOther(false, false);

					break;
				}

				length = theInstream.read(buffer);
				if (length == -1)
				{
					throw new SocketException("Connection closed before the reply");
				}
				if (length > 0)
				{
					initReply = new String(buffer, 0, length);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e("aaron", "error: " + e.getMessage());
			if (e instanceof SocketException)
			{
				Message msg = new Message();
				msg.what = Constants.LOAD_ERROR;
				msg.arg1 = mTask.getmPosition();
				mTask.getmHander().sendMessage(msg);
			}

		} finally
		{
			try
			{
				if (socket != null)
				{
					socket.shutdownInput();
					socket.shutdownOutput();
					socket.close();
				}
				if (fileReader != null)
				{
					fileReader.close();
				}
				if (theOutstream != null)
				{
					theOutstream.close();
				}
				if (theInstream != null)
				{
					theInstream.close();
				}

			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes only the socket, not the streams; a thread blocked reading or writing on it then
	 * fails with an exception.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
			{

				socket.close();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

}
