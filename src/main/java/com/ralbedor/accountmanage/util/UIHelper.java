/*
 * Sets up an activity's title bar. The constructor passes the activity to
 * ActivityManager.pushOneActivity. Either init overload then fills tvTitle and makes ivReturn call
 * finishOneActivity for the same activity.
 */
package com.ralbedor.accountmanage.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbedor.accountmanage.R;

public class UIHelper
{
	private Activity act;

	private TextView tvTitle;
	private ImageView ivReturn;

	public UIHelper(Activity act)
	{
		this.act = act;
		ActivityManager.getInstance().pushOneActivity(act);
	}

	/**
	 * Call this after the layout is set, and the layout must contain tvTitle and ivReturn;
	 * otherwise findViewById returns null and this throws.
	 */
	public void init(String title)
	{
		tvTitle = (TextView) act.findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		ivReturn = (ImageView) act.findViewById(R.id.ivReturn);
		ivReturn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityManager.getInstance().finishOneActivity(act);
			}
		});
	}

	/**
	 * Same as the String overload, but the title comes from a string resource id.
	 */
	public void init(int titleId)
	{
		tvTitle = (TextView) act.findViewById(R.id.tvTitle);
		tvTitle.setText(titleId);
		ivReturn = (ImageView) act.findViewById(R.id.ivReturn);
		ivReturn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityManager.getInstance().finishOneActivity(act);
			}
		});
	}
}
