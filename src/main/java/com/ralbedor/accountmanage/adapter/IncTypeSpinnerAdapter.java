/*
 * Income-type dropdown over a list of names in the spinner_item layout; ArrayAdapter uses each
 * position as the item id.
 */
package com.ralbedor.accountmanage.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.ralbedor.accountmanage.R;

import java.util.List;

/**
 * 收支类型下拉框：itemId为类型在列表中的位置
 */
public class IncTypeSpinnerAdapter extends ArrayAdapter<String>
{
	public IncTypeSpinnerAdapter(Context context, List<String> typeList)
	{
		super(context, R.layout.spinner_item, typeList);
	}
}
