/*
 * Shows one account's details as a list fetched from a remote service, with the account's name as
 * the title. Network calls run on short-lived worker threads, and each posts its raw response
 * string to the handler as message 1 (list), 2 (name) or 9 (delete result), so parsing and view
 * updates happen on the main thread. Two broadcast receivers keep the screen in step: one
 * refetches name and list, the other applies a single add, remove or update that another screen
 * has saved in preferences. Swiping a row left stores it and broadcasts the radio-button id for
 * its type; swiping right asks to delete it.
 */
package com.ralbedor.accountmanage.act;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbedor.accountmanage.BaseActivity;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.adapter.MyListAdapter;
import com.ralbedor.accountmanage.bean.SysDetail;
import com.ralbedor.accountmanage.util.PreferenceHelper;
import com.ralbedor.accountmanage.util.RESTHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAct extends BaseActivity {

	private MyListAdapter detailAdapter;
	private ListView lvDetailList;
	private ImageView ivRefresh;
	private ImageView ivSetting;
	private ImageView ivPhoto;
	private TextView tvTitle;
	private LinearLayout ll_wait;

	private Context context = this;
	/**
	 * Index 1 holds the row under the last touch and index 0 the row currently highlighted; after
	 * each touch event the old highlight is cleared and the touched row becomes the highlighted
	 * one.
	 */
	final View[] mDownView = new View[2];

	private static final String TAG = "WelcomeAct";

	/**
	 * Created with the activity on the main thread, so it is bound to the main looper: worker
	 * threads may send to it, and the methods it calls may touch views. The codes 1, 2 and 9 match
	 * the ones used in getSysDetailList, showDesc and deleteSysDetai.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				DetailListInit(msg);
				break;
			case 2:
				AccountDesc(msg);
				break;
			case 9:
				DetailDel(msg);
				break;
			default:
				break;
			}
		}
	};

	private String url3 = "http://www.ledger-service.example:8080/nibiru/detailAction!del.do?";
	private String url = "http://www.ledger-service.example:8080/nibiru/detailAction!detailList.do?";
	private String url2 = "http://www.ledger-service.example:8080/nibiru/accountAction!showDesc.do?";

	/**
	 * Registered for broadcast2 in initReceiver; each such broadcast refetches the title and the
	 * whole list on two separate threads, so the two responses may arrive in either order.
	 */
	private BroadcastReceiver bcrAccountName = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "onReceive:" + action);
			initAccountName();
			initDetailList();
		}
	};

	private BroadcastReceiver bcrDetailList = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "onReceive:" + action);
			// The sender supplies an Integer "what" extra: 8 adds, 9 removes, 10 updates the saved
			// detail.
			Integer what = (Integer) intent.getExtras().get("what");
			DetailListNotify(what);

		}
	};

	/**
	 * Applies one change to the shown list without refetching. The changed detail comes from the
	 * JSON saved under getDetailDesc, not from the intent; 8 appends it, 9 removes the row with
	 * its detail id, 10 replaces it, and any other code only refreshes the view. Nothing happens
	 * if no JSON is saved or the list has no adapter yet, as before the first load.
	 */
	private void DetailListNotify(int what) {
		try {
			String json = PreferenceHelper.getDetailDesc(context);
			if (json != null) {
				JSONObject jsonObject = new JSONObject(json);
				SysDetail sysDetail = new SysDetail(jsonObject);
				MyListAdapter detailAdapter = (MyListAdapter) lvDetailList
						.getAdapter();
				if (detailAdapter != null) {
					switch (what) {
					case 8:
						detailAdapter.addItem(sysDetail);
						break;
					case 9:
						Integer detailId = sysDetail.getDetailId();
						detailAdapter.removeItem(detailId);
						break;
					case 10:
						detailAdapter.updateItem(sysDetail);
						break;
					default:
						break;
					}
					detailAdapter.notifyDataSetChanged();
					// ll_wait is shown whenever the list ends up empty, for example after removing
					// its last row.
					if (detailAdapter.getCount() > 0) {
						ll_wait.setVisibility(View.GONE);
					} else {
						ll_wait.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh adapter from the "rows" array of the list response. A parse error stops the
	 * loop but keeps the rows already read, so a failure at the third row still shows two rows,
	 * and total always equals rows.size(). A null response leaves the current list in place and
	 * shows only a toast.
	 */
	private void DetailListInit(Message msg) {
		int total = 0;// 明细条数
		List<SysDetail> rows = new ArrayList<SysDetail>();// 所有明细
		Object object = msg.obj;
		if (object != null) {
			String json = object.toString();
			Log.i(TAG, "response:" + json);
			try {
				JSONObject jsonObject = new JSONObject(json);
				JSONArray jsonArray = jsonObject.getJSONArray("rows");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = (JSONObject) jsonArray.get(i);
					SysDetail detail = new SysDetail(item);
					rows.add(detail);
					total++;
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			detailAdapter = new MyListAdapter(context, rows);
			detailAdapter.setTouchNoteItemCallback(new MyListAdapter.TouchNoteItemCallback() {
				// X of the last ACTION_DOWN; ACTION_UP subtracts it from the release x to tell the
				// swipe direction.
				private int lastX;
				SysDetail sysDetail;

				@Override
				public void onTouchEvent(final int position, View v,
						MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastX = (int) event.getX();
						mDownView[1] = v;
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:
						Log.e(TAG, "x = " + lastX + " to  " + event.getX()
								+ ", position = " + position);
						// 左滑打开明细，右滑删除明细
						if ((event.getX() - lastX) < -10.0) {
							// A move of more than 10 pixels leftward, e.g. down at x=200 and up at
							// x=180 (difference -20), saves the row's JSON for the receiving
							// screen and sends broadcast5 with rbAlbum for type 0 or rbVideo for
							// type 1; other types send the broadcast without an Id.
							sysDetail = (SysDetail) detailAdapter
									.getItem(position);
							PreferenceHelper.setDetailDesc(context,
									sysDetail.toJson().toString());
							Intent intent = new Intent(
									"com.ralbedor.accountmanage.broadcast5");
							Integer detailType = sysDetail.getDetailType();
							if (detailType == 0) {
								intent.putExtra("Id", R.id.rbAlbum);
							} else if (detailType == 1) {
								intent.putExtra("Id", R.id.rbVideo);
							}

							sendBroadcast(intent);

						} else if ((event.getX() - lastX) > 50.0) {

							// A move of more than 50 pixels rightward asks for confirmation;
							// differences from -10 to 50 do nothing. The row is saved to
							// preferences before the dialog, and the delete runs on a worker
							// thread because it is a blocking network call.
							sysDetail = (SysDetail) detailAdapter
									.getItem(position);
							PreferenceHelper.setDetailDesc(context,
									sysDetail.toJson().toString());

							new AlertDialog.Builder(context)
									.setTitle("确认删除")
									.setMessage("确定吗？")
									.setPositiveButton(
											"是",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													new Thread() {
														@Override
														public void run() {
															String accountId=PreferenceHelper.getAccountID(context);
															String detailId=String.valueOf(sysDetail.getDetailId());
															deleteSysDetai(accountId,detailId);
														}
													}.start();

												}
											})
									.setNegativeButton(
											"否",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
						}

						break;
					}

					// Runs for every touch action, not only on release, moving the pressed-colour
					// highlight from the previously touched row to the one under the last
					// ACTION_DOWN.
					if (mDownView[0] != null) {
						mDownView[0].setBackgroundDrawable(null);
					}

					if (mDownView[1] != null) {
						mDownView[1].setBackgroundColor(getResources()
								.getColor(R.color.setting_item_prssed_color));
						mDownView[0] = mDownView[1];
					}

				}
			});
			// Replaces any earlier adapter, so a refresh rebuilds the list rather than merging
			// into it.
			lvDetailList.setAdapter(detailAdapter);
			if (total > 0) {
				ll_wait.setVisibility(View.GONE);
			} else {
				Toast.makeText(context, "没有找到明细", Toast.LENGTH_SHORT).show();
				ll_wait.setVisibility(View.VISIBLE);
			}

		} else {
			Toast.makeText(context, "服务器无响应", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sets the title from the "name" field of the account response; a missing field is only logged
	 * and leaves the title unchanged.
	 */
	private void AccountDesc(Message msg) {
		Object object = msg.obj;
		if (object != null) {
			String json = object.toString();
			Log.i(TAG, "response:" + json);
			try {

				JSONObject jsonObject = new JSONObject(json);
				String name = jsonObject.getString("name");
				tvTitle.setText(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			Toast.makeText(context, "服务器无响应", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Any "success" value other than the string "false" counts as success; both branches toast the
	 * server's "msg". On success broadcast5 carries rbPhoto and what=9, the code this message
	 * arrived with.
	 */
	private void DetailDel(Message msg) {
		Object object = msg.obj;
		if (object != null) {
			String json = object.toString();
			Log.i(TAG, "response:" + json);
			try {
				JSONObject jsonObject = new JSONObject(json);
				String success = jsonObject.getString("success");
				if (success.equals("false")) {
					Toast.makeText(context, jsonObject.getString("msg"),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, jsonObject.getString("msg"),
							Toast.LENGTH_SHORT).show();
					Intent intent=new Intent("com.ralbedor.accountmanage.broadcast5");
					intent.putExtra("Id", R.id.rbPhoto);
					intent.putExtra("what", msg.what);
					sendBroadcast(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context, "服务器无响应", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Blocking, so it is called only from worker threads. Source and destination account are both
	 * the current account, and ids holds a single detail id. The result, possibly null, goes to
	 * the handler as message 9.
	 */
	public void deleteSysDetai(String accountId, String detailId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ids", detailId));
		params.add(new BasicNameValuePair("srcAccountId", accountId));
		params.add(new BasicNameValuePair("desAccountId", accountId));
		String result = RESTHelper.post(url3, params);
		android.os.Message msg = handler.obtainMessage(9, result);
		handler.sendMessage(msg);
	}

	/**
	 * Blocking like deleteSysDetai; the response goes to the handler as message 1 for
	 * DetailListInit.
	 */
	public void getSysDetailList(String accountId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("accountId", accountId));
		params.add(new BasicNameValuePair("rsp_format", "json"));
		String result = RESTHelper.post(url, params);
		android.os.Message msg = handler.obtainMessage(1, result);
		handler.sendMessage(msg);
	}

	/**
	 * Blocking; the response goes to the handler as message 2 for AccountDesc, which reads its
	 * "name".
	 */
	public void showDesc(String accountId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account.accountId", accountId));
		String result = RESTHelper.post(url2, params);
		android.os.Message msg = handler.obtainMessage(2, result);
		handler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_photo);
		init();
	}

	/**
	 * Views must be looked up before listeners are attached. Only the title is fetched here; the
	 * list waits for a refresh tap or a broadcast2, with ll_wait shown meanwhile.
	 */
	private void init() {
		findViewByIds();
		initListener();
		initReceiver();
		initAccountName();
		ll_wait.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers registered in initReceiver are unregistered here so they do not outlive
		// the activity.
		unregisterReceiver(bcrAccountName);
		unregisterReceiver(bcrDetailList);
	}

	private void initReceiver() {
		IntentFilter intentFilter2 = new IntentFilter(
				"com.ralbedor.accountmanage.broadcast2");
		registerReceiver(bcrAccountName, intentFilter2);
		IntentFilter intentFilter3 = new IntentFilter(
				"com.ralbedor.accountmanage.broadcast3");
		registerReceiver(bcrDetailList, intentFilter3);
	}

	private void initDetailList() {
		new Thread() {
			@Override
			public void run() {
				String accountId = PreferenceHelper.getAccountID(context);
				// With no saved account id nothing is fetched and the screen keeps its current
				// content.
				if (accountId != null) {
					getSysDetailList(accountId);
				}
			}
		}.start();
	}

	private void initAccountName() {
		new Thread() {
			@Override
			public void run() {
				String accountId = PreferenceHelper.getAccountID(context);
				if (accountId != null) {
					showDesc(accountId);
				}
			}
		}.start();
	}

	private void findViewByIds() {
		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		lvDetailList = (ListView) findViewById(R.id.lvPhoto);
		ll_wait = (LinearLayout) findViewById(R.id.ll_wait);
		ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
		ivSetting = (ImageView) findViewById(R.id.ivSetting);

	}

	private void initListener() {
		ivRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread() {
					@Override
					public void run() {
						String accountId = PreferenceHelper.getAccountID(context);
						if (accountId != null) {
							getSysDetailList(accountId);
						}
					}
				}.start();
			}
		});

		ivPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, AccountListAct.class));
			}
		});
		
		
		 ivSetting.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					View contentView = View
							.inflate(context, R.layout.pop_setting_layout, null);
					final PopupWindow pop = new PopupWindow(contentView,
							getResources().getDimensionPixelSize(
									R.dimen.pop_setting_width), getResources()
									.getDimensionPixelSize(R.dimen.pop_setting_height));
					
					// A PopupWindow closes on an outside touch only when it has a background, so
					// an empty drawable is set together with focus.
					pop.setBackgroundDrawable(new BitmapDrawable());
					pop.setFocusable(true);
					// Drops down below the rlPop view of the activity layout.
					pop.showAsDropDown(findViewById(R.id.rlPop));
					RelativeLayout rlSetting = (RelativeLayout) contentView
							.findViewById(R.id.rlSetting);
					rlSetting.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The popup is dismissed after starting the settings screen so it is
							// not left open on return.
							startActivity(new Intent(context,SettingAct.class));
							pop.dismiss();
						}
					});
				}
			});
		
	}
}
