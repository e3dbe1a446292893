/*
 * Models one account entry that can be built from a JSON object and turned back into one. The JSON
 * constructor reads either the increment fields or the decrement fields, depending on the type.
 * toJson writes both pairs, and it adds source and destination account data when those are set.
 * Both directions use the dashed year-month-day date form. Errors while parsing are printed and
 * swallowed, which can leave the object partly filled.
 */
package com.ralbedor.accountmanage.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SysDetail
{
	private static final long serialVersionUID = 460428431664671001L;

	public SysDetail()
	{
		
	}
	
	/**
	 * Fields are set in order, so a JSONException or NumberFormatException stops at the first bad
	 * key and leaves the later fields null. The caller gets no signal of the failure.
	 */
	public SysDetail(JSONObject item)
	{
		try
		{
			setDetailId(item.getInt("detailId"));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = null;
			try
			{
				// An unparseable date is printed and leaves createtime null, and the rest of the
				// record is still read.
				date = sdf.parse(item.getString("createtime"));
			} catch (ParseException e)
			{
				e.printStackTrace();
			}
			setCreatetime(date);
			int detailType = item.getInt("detailType");
			setDetailType(detailType);
			// Type 0 reads increament and incType; any other type reads decreament and decType,
			// and the other pair stays null. Amounts are read as text and converted with
			// Float.valueOf.
			if(detailType == 0)
			{
				setIncreament(Float.valueOf(item.getString("increament")));
				setIncType(item.getInt("incType"));
			}
			else
			{
				setDecreament(Float.valueOf(item.getString("decreament")));
				setDecType(item.getInt("decType"));
			}
			setBalance(Float.valueOf(item.getString("balance")));
			if(item.getString("comment") != null)
			{
				setComment(item.getString("comment"));
			}
			else
			{
				setComment("");
			}
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a JSONObject with the keys the constructor reads, plus account id and name for the
	 * source and destination accounts when present. A null comment is written as an empty string,
	 * and a null date leaves the createtime key out.
	 */
	public JSONObject toJson()
	{
		JSONObject obj = new JSONObject();
		
		try
		{
			obj.put("detailId", this.getDetailId());
			obj.put("detailType", this.getDetailType());
			if(this.getSrcAccount() != null)
			{
				obj.put("srcAccountId", this.getSrcAccount().getAccountId());
				obj.put("srcAccountName", this.getSrcAccount().getName());
			}
			if(this.getDesAccount() != null)
			{
				obj.put("desAccountId", this.getDesAccount().getAccountId());
				obj.put("desAccountName", this.getDesAccount().getName());
			}
			obj.put("increament", this.getIncreament());
			obj.put("decreament", this.getDecreament());
			obj.put("incType", this.getIncType());
			obj.put("decType", this.getDecType());
			obj.put("balance", this.getBalance());
			if(this.getCreatetime() != null)
			{
				// Uses the same pattern the JSON constructor parses, so the date text can be read
				// back by it.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String createtimeText = sdf.format(this.getCreatetime());
				obj.put("createtime", createtimeText);
			}
			if(this.getComment() != null)
			{
				obj.put("comment", this.getComment());
			}
			else
			{
				obj.put("comment", "");
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return obj;
	}

	public Integer getDetailId()
	{
		return detailId;
	}

	public void setDetailId(Integer detailId)
	{
		this.detailId = detailId;
	}

	public Integer getDetailType()
	{
		return detailType;
	}

	public void setDetailType(Integer detailType)
	{
		this.detailType = detailType;
	}

	public SysAccount getSrcAccount()
	{
		return srcAccount;
	}

	public void setSrcAccount(SysAccount srcAccount)
	{
		this.srcAccount = srcAccount;
	}

	public SysAccount getDesAccount()
	{
		return desAccount;
	}

	public void setDesAccount(SysAccount desAccount)
	{
		this.desAccount = desAccount;
	}

	public Float getIncreament()
	{
		return increament;
	}

	public void setIncreament(Float increament)
	{
		this.increament = increament;
	}

	public Float getDecreament()
	{
		return decreament;
	}

	public void setDecreament(Float decreament)
	{
		this.decreament = decreament;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public Float getBalance()
	{
		return balance;
	}

	public void setBalance(Float balance)
	{
		this.balance = balance;
	}

	public Integer getIncType()
	{
		return incType;
	}

	public void setIncType(Integer incType)
	{
		this.incType = incType;
	}

	public Integer getDecType()
	{
		return decType;
	}

	public void setDecType(Integer decType)
	{
		this.decType = decType;
	}

	public Date getCreatetime()
	{
		return createtime;
	}

	public void setCreatetime(Date createtime)
	{
		this.createtime = createtime;
	}

	private Integer detailId;//ID
	
	private Integer detailType;//DetailType
	
	private SysAccount srcAccount;//SrcAccount
	
	private SysAccount desAccount;//DesAccount
	
	private Float increament;//Increament
	
	private Float decreament;//Decreament
	
	private String comment;//Comment
	
	private Float balance;//Balance
	
	private Integer incType;//IncType
	
	private Integer decType;//DecType

	private Date createtime;//CreateTime

}
