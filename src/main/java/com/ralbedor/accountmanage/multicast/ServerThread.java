/*
 * Runs a loop that listens for multicast announcements on Constants.PORT and tells the UI handler
 * when a server appears or leaves. Each datagram is read as text and split on semicolons. Any
 * message containing "leave" clears the shared connection state in PicTransferInstance and posts
 * DEVICE_LEAVE. Otherwise the second and third fields must be ports, and only the first valid
 * announcement after a clear is stored and posted as DEVICE_DISCOVER. When an IOException ends the
 * loop, the finally block leaves the group and closes the socket.
 */
package com.ralbedor.accountmanage.multicast;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * 
 * 接收组播数据包
 * 
 */
public class ServerThread implements Runnable
{

	private Handler mHander;

	public ServerThread(Handler handler)
	{
		this.mHander = handler;
	}

	@Override
	public void run()
	{
		Log.i("aaron", "thread start");
		final String GROUPADDRESS = Constants.GROUPADDRESS;
		// 加入组播组
		InetAddress groupAddr = null;
		MulticastSocket msr = null;
		try
		{
			groupAddr = InetAddress.getByName(GROUPADDRESS);
			msr = new MulticastSocket(Constants.PORT);
			msr.joinGroup(groupAddr);

			while (true)
			{
				// A fresh 2048-byte buffer is used for each packet, and longer datagrams are cut
				// to this size. Bytes past the packet's length stay zero, and trim strips them
				// along with any surrounding whitespace.
				byte[] buf = new byte[2048];
				DatagramPacket dpack = new DatagramPacket(buf, buf.length);
				msr.receive(dpack);
				byte[] data = dpack.getData();
				InetAddress fromAddr = dpack.getAddress();
				String msg = (new String(data)).trim();
				String[] theMsg = msg.split(";");
				if (theMsg == null)
				{
					break;
				}
				// Matches "leave" anywhere in the text, so a leave message is handled this way
				// even if it also carries port fields.
				if (msg.contains("leave"))
				{
					Message leave = new Message();
					leave.what = Constants.DEVICE_LEAVE;
					PicTransferInstance.getInstance().setConnected(false);
					PicTransferInstance.getInstance().setInfo(null);
					mHander.sendMessage(leave);
				} else
				{
					Message m = new Message();
					// 设备的组播数据至少有三段，第二、三段为端口，其他数据忽略
					if (theMsg.length < 3 || !theMsg[1].matches("\\d{1,5}")
							|| !theMsg[2].matches("\\d{1,5}"))
					{
						continue;
					}
					// Example: "srv;5000;5001;tablet" gives port 5000, port2 5001 and device name
					// "tablet", and the first field is never read. With five or more fields the
					// name stays null.
					int port = Integer.parseInt(theMsg[1]);
					int port2 = Integer.parseInt(theMsg[2]);
					String devicename = null;
					if (theMsg.length == 4)// 设备名为可选字段
					{
						devicename = theMsg[3];
					}
					// Connected is set on every valid announcement. The info is only replaced
					// after a leave has cleared it, so announcements from a second server are
					// ignored until then.
					PicTransferInstance.getInstance().setConnected(true);
					// Empty or not
					if (PicTransferInstance.getInstance().getInfo() == null)
					{
						ServerInfo info = new ServerInfo(port, port2, fromAddr,
								devicename);
						PicTransferInstance.getInstance().setInfo(info);
						m.what = Constants.DEVICE_DISCOVER;
						m.obj = info;
						mHander.sendMessage(m);
					}
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (msr != null)
				{
					msr.leaveGroup(groupAddr);
					msr.close();
				}
			} catch (IOException e)
			{
			}
		}
	}
}
