/*
 * Process-wide shared state linking multicast discovery, the TCP sender and the UI: whether a
 * server is connected, the discovered server's info, and an isOther flag. The instance is created
 * eagerly, and getInstance only builds a new one if setInstance was given null. The server info is
 * static, so it survives when the instance is replaced, while the connection and isOther flags
 * belong to each instance.
 */
package com.ralbedor.accountmanage.multicast;

/**
 * 
 * 图片传输服务单例，用以在组播，图片传输和主界面之间传递状态等。
 * 
 */
public class PicTransferInstance
{

	private boolean isConnected;
	private volatile boolean isOther = false;
	private static PicTransferInstance instance = new PicTransferInstance();
	private static ServerInfo info;

	private PicTransferInstance()
	{

	}

	public static PicTransferInstance getInstance()
	{
		if (instance == null)
		{
			instance = new PicTransferInstance();
		}
		return instance;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	/**
	 * Both reads and writes of the flag go through this one synchronized method. With get true it
	 * returns the flag and ignores current; otherwise it stores current and returns it. TCPSender
	 * calls it with (false, false) to clear the flag.
	 */
	public synchronized boolean getIsOther(boolean current, boolean get)
	{
		if (get)
		{
			return isOther;
		} else
		{
			isOther = current;
			return current;
		}
	}

	public ServerInfo getInfo()
	{
		return info;
	}

	public void setInfo(ServerInfo info)
	{
		PicTransferInstance.info = info;
	}

	public static void setInstance(PicTransferInstance instance)
	{
		PicTransferInstance.instance = instance;
	}

}
