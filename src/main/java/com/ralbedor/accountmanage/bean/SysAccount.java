/*
 * Account record holding an id, a name and a balance, with toJson writing them under "accountId",
 * "name" and "balance". A null field leaves its key out, because org.json's put removes the
 * mapping for a null value.
 */
package com.ralbedor.accountmanage.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class SysAccount
{
	public JSONObject toJson()
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("accountId", this.getAccountId());
			obj.put("name", this.getName());
			obj.put("balance", this.getBalance());
		} catch (JSONException e)
		{
			// Only printed: the object is still returned, holding whatever keys were put before
			// the failure.
			e.printStackTrace();
		}
		return obj;
	}

	public Integer getAccountId()
	{
		return accountId;
	}

	public void setAccountId(Integer accountId)
	{
		this.accountId = accountId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Float getBalance()
	{
		return balance;
	}

	public void setBalance(Float balance)
	{
		this.balance = balance;
	}

	private Integer accountId;//ID

	private String name;//Name

	private Float balance;//Balance
}
