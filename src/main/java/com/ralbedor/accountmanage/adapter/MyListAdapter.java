/*
 * Feeds a list of SysDetail records into an Android list view, one row per record, and forwards
 * every touch on a row to a pluggable callback. The adapter holds the caller's list by reference,
 * so addItem, updateItem and removeItem edit that same list, and the caller must then ask the view
 * to refresh. getView fills each recycled row through a ViewHolder kept in the row's tag. Records
 * are matched by their detail id for row ids as well as for updates and removals.
 */
package com.ralbedor.accountmanage.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.bean.SysDetail;

import java.text.SimpleDateFormat;
import java.util.List;

public class MyListAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Held by reference, not copied, so changes made here or by the caller are seen by both.
	 */
	private List<SysDetail> detailList;

	private int[] colors = new int[] { 0xFF626569, 0xFF4F5257 };

	public MyListAdapter(Context context, List<SysDetail> detailList)
	{
		mContext = context;
		this.detailList = detailList;
	}

	@Override
	public int getCount()
	{
		return detailList.size();
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public Object getItem(int position)
	{
		return detailList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids are the record's detail id, so the ids the view reports match the ids used by
		// updateItem and removeItem.
		return detailList.get(position).getDetailId();
	}
	
	public void addItem(SysDetail item)
	{
		detailList.add(item);
	}
	
	/**
	 * Replaces every entry whose detail id equals the item's, because the loop does not stop at
	 * the first match; if no id matches, nothing changes. Like addItem and removeItem, it does not
	 * notify the view.
	 */
	public void updateItem(SysDetail item)
	{
		int detailId = item.getDetailId();
		for(int i=0;i<detailList.size();i++)
		{
			SysDetail temp = detailList.get(i);
			int tempDetailId = temp.getDetailId();
			if(tempDetailId == detailId)
			{
				detailList.set(i, item);
			}
		}
	}
	
	public void removeItem(int itemId)
	{
		for(int i=0;i<detailList.size();i++)
		{
			SysDetail temp = detailList.get(i);
			if(temp.getDetailId() == itemId)
			{
				detailList.remove(i);
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A null convertView means no recycled row is available. In that case user_item is
		// inflated and its six text views are cached in a ViewHolder stored as the tag, so later
		// binds skip the findViewById lookups.
		if (convertView == null)
		{
			convertView = View.inflate(mContext, R.layout.user_item, null);
			holder = new ViewHolder();
			holder.detailId = (TextView) convertView.findViewById(R.id.detailId);
			holder.createtime = (TextView) convertView
					.findViewById(R.id.createtime);
			holder.detailType = (TextView) convertView
					.findViewById(R.id.detailType);
			holder.increament = (TextView) convertView
					.findViewById(R.id.increament);
			holder.decreament = (TextView) convertView
					.findViewById(R.id.decreament);
			holder.balance = (TextView) convertView.findViewById(R.id.balance);

			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		Integer detailId = detailList.get(position).getDetailId();

		holder.detailId.setText(detailId.toString());

		// Shows year, month and day with no separators, unlike the dashed form SysDetail uses for
		// JSON.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		holder.createtime.setText(sdf.format(detailList.get(position).getCreatetime()));

		Integer detailType = detailList.get(position).getDetailType();

		// Type 0 rows show the increment and a zero decrement. Any other type shows the decrement
		// and a zero increment, which matches the amount SysDetail reads from JSON for that type.
		if (detailType == 0)
		{
			holder.detailType.setText("1");
			holder.increament.setText(detailList.get(position).getIncreament().toString());
			holder.decreament.setText("0");
		} else
		{
			holder.detailType.setText("0");
			holder.decreament.setText(detailList.get(position).getDecreament().toString());
			holder.increament.setText("0");
		}

		holder.balance.setText(detailList.get(position).getBalance().toString());

		// A new listener is set on every bind, so the captured position always matches the row's
		// current record. Returning true consumes the touch, so the row's own click handling does
		// not run and all touch handling goes through the callback.
		convertView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				mTouchNoteItemCallback.onTouchEvent(position, v, event);
				return true;
			}
		});

		return convertView;
	}

	public static interface TouchNoteItemCallback
	{
		void onTouchEvent(int pos, View v, MotionEvent event);
	}

	/**
	 * Starts as a no-op, so getView can call it before any callback has been set.
	 */
	private TouchNoteItemCallback mTouchNoteItemCallback = new TouchNoteItemCallback()
	{

		@Override
		public void onTouchEvent(int pos, View v, MotionEvent event)
		{

		}
	};

	public void setTouchNoteItemCallback(TouchNoteItemCallback callback)
	{
		mTouchNoteItemCallback = callback;
	}

	static class ViewHolder
	{
		public TextView detailId;
		public TextView createtime;
		public TextView detailType;
		public TextView increament;
		public TextView decreament;
		public TextView balance;
	}

}
