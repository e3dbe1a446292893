/*
 * Plain holder for a discovered server, filled by ServerThread from a multicast announcement: its
 * address, two ports and an optional device name. The fields are public and also have setters, so
 * either route changes the same values.
 */
package com.ralbedor.accountmanage.multicast;

import java.net.InetAddress;

public class ServerInfo
{
	public int port;
	public int port2;
	/**
	 * Null when the announcement had no fourth field.
	 */
	private String devicename;

	public ServerInfo(int port, int port2, InetAddress inetAddress,
			String devicename)
	{
		this.port = port;
		this.port2 = port2;
		this.inetAddress = inetAddress;
		this.devicename = devicename;

	}

	public String getDevicename()
	{
		return devicename;
	}

	public void setDevicename(String devicename)
	{
		this.devicename = devicename;
	}

	public int getPort2()
	{
		return port2;
	}

	public void setPort2(int port2)
	{
		this.port2 = port2;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public InetAddress getInetAddress()
	{
		return inetAddress;
	}

	public void setInetAddress(InetAddress inetAddress)
	{
		this.inetAddress = inetAddress;
	}

	public InetAddress inetAddress;
}
