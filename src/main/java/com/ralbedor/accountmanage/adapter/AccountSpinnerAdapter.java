/*
 * Feeds a list of SysAccount objects to a dropdown. Each row is the account name in a reused
 * spinner_item view, and each item id is the account id, so callers read the chosen account with
 * getItemIdAtPosition rather than by position.
 */
package com.ralbedor.accountmanage.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.bean.SysAccount;

import java.util.List;

/**
 * 帐户下拉框：每行显示帐户名，itemId为accountId
 */
public class AccountSpinnerAdapter extends BaseAdapter
{
	private Context mContext;
	private List<SysAccount> accountList;

	public AccountSpinnerAdapter(Context context, List<SysAccount> accountList)
	{
		mContext = context;
		this.accountList = accountList;
	}

	@Override
	public int getCount()
	{
		return accountList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return accountList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Returns the account id rather than the position; the Integer unboxes to long.
		return accountList.get(position).getAccountId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// Inflated only when there is no view to recycle; the cast below requires
			// spinner_item's root to be a TextView.
			convertView = View.inflate(mContext, R.layout.spinner_item, null);
		}
		((TextView) convertView).setText(accountList.get(position).getName());
		return convertView;
	}
}
