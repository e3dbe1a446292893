/*
 * Shows a form for one ledger detail record (account, income type, date, amount, comment) and
 * sends it to a server to add a new record or update an existing one. Button clicks run
 * addSysDetail on a background thread, which posts the reply to the main-thread handler. DetailAdd
 * parses that reply, shows the server message, stores the returned record in preferences and
 * broadcasts it. Two receivers keep the form in sync: one reloads the account spinner, the other
 * fills the fields from the record stored in preferences. The receivers are registered in init
 * from onCreate and unregistered in onDestroy, so that pairing must be kept.
 */
package com.ralbedor.accountmanage.act;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbedor.accountmanage.BaseActivity;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.adapter.AccountSpinnerAdapter;
import com.ralbedor.accountmanage.adapter.IncTypeSpinnerAdapter;
import com.ralbedor.accountmanage.bean.SysAccount;
import com.ralbedor.accountmanage.util.PreferenceHelper;
import com.ralbedor.accountmanage.util.RESTHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumAct extends BaseActivity {
	private static final String TAG = "WelcomeAct";

	private Context context;
	private TextView tvTitle;
	private TextView tvDetailId;
	private Spinner spDesAccount;
	private Spinner spIncType;
	private TextView tvCreateTime;
	private TextView tvIncreament;
	private TextView tvComment;
	AccountSpinnerAdapter accountAdapter;
	IncTypeSpinnerAdapter incTypeAdapter;
	private RelativeLayout addButton;
	private RelativeLayout updateButton;
	private ImageView ivSetting;
	private ImageView ivReturn;

	/**
	 * Request id passed to showDialog and matched in onCreateDialog to build the date picker.
	 */
	private static final int DATE_DIALOG_ID = 1;

	/**
	 * Runs on the thread that created the activity, so DetailAdd can touch views and show toasts;
	 * what 8 comes from an add and 10 from an update, and both are parsed the same way.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8:
			case 10:
				DetailAdd(msg);
				break;
			}
		}
	};

	/**
	 * Rebuilds the account spinner from the stored account list whenever that broadcast arrives.
	 */
	private BroadcastReceiver bcrAccount = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "onReceive:" + action);
			if (action.equals("com.ralbedor.accountmanage.broadcast1")) {
				setDesAccount();
			}
		}
	};

	// 接收额外广播，用于更新详细消费记录
	private BroadcastReceiver bcrDetailUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "onReceive:" + action);
			// 得到全局变量(详细记录)
			String detailDesc = PreferenceHelper.getDetailDesc(context);
			JSONObject jsRoot = null;
			if (detailDesc != null) {
				try {
					jsRoot = new JSONObject(detailDesc);
					// Only records whose detailType is "0" are loaded, the same type addSysDetail
					// sends; a missing key throws JSONException, which leaves the remaining fields
					// as they were.
					if (jsRoot.getString("detailType").equals("0")) {
						String detailId = jsRoot.getString("detailId");
						// 详细ID
						tvDetailId.setText(detailId);

						// 详细注释
						String comment = jsRoot.getString("comment");
						tvComment.setText(comment);

						// 详细金额
						String increament = jsRoot.getString("increament");
						tvIncreament.setText(increament);

						// 详细时间
						String createTime = jsRoot.getString("createtime");
						tvCreateTime.setText(createTime);

						// 帐户
						String accountId = PreferenceHelper
								.getAccountID(context);
						// Compares the stored account id with each spinner item id as strings; the
						// loop does not stop at a match, so the last matching position is the one
						// selected.
						for (int i = 0; i < spDesAccount.getCount(); i++) {
							if (accountId.equals(String.valueOf(spDesAccount
									.getItemIdAtPosition(i))))
								spDesAccount.setSelection(i, true);
						}

						// 类型
						Integer incType = jsRoot.getInt("incType");
						// incType is used directly as the spinner position, so it must fall
						// between 0 and the length of the incTypeName array minus one.
						spIncType.setSelection(incType, true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * A null reply shows a no-response toast; otherwise the "msg" text is shown. On success the
	 * "obj" record is saved to preferences and broadcast, and its detailId is written to the form
	 * so that a following update targets that record.
	 */
	private void DetailAdd(Message msg) {
		Object obj = msg.obj;
		JSONObject jsRoot;
		if (obj != null) {
			String strInputs = obj.toString();
			String sucStatus = "false";
			String message = null;
			Log.i(TAG, "response:" + strInputs);
			try {
				jsRoot = new JSONObject(strInputs);
				sucStatus = jsRoot.getString("success");
				// Any value other than "false" is treated as success.
				if (sucStatus.equals("false")) {
					message = jsRoot.getString("msg");
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				} else {
					message = jsRoot.getString("msg");
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					String detailInfo = jsRoot.getString("obj");

					// 更新全局变量
					PreferenceHelper.setDetailDesc(context, detailInfo);

					// 发送广播
					Intent mBroadcast = new Intent("com.ralbedor.accountmanage.broadcast5");
					// The extras carry R.id.rbPhoto and the request code (8 or 10), letting
					// receivers tell an add from an update.
					mBroadcast.putExtra("Id", R.id.rbPhoto);
					mBroadcast.putExtra("what", msg.what);
					sendBroadcast(mBroadcast);

					if (detailInfo != null) {
						JSONObject jsRoot2;
						try {
							// A parse failure here only leaves the detail id unchanged; the toast,
							// the preference write and the broadcast have already happened.
							jsRoot2 = new JSONObject(detailInfo);
							String newDetailId = jsRoot2.getString("detailId");
							if (newDetailId != null) {
								tvDetailId.setText(newDetailId);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context, "服务器无响应", Toast.LENGTH_SHORT).show();
		}
	}

	// 添加或更新记录
	public void addSysDetail(String accountId, boolean updateAble) {
		// Builds form parameters from the current view contents and posts them synchronously, so
		// it must be called off the main thread, as both button listeners do; the reply goes to
		// handler with what 10 for update and 8 for add.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 添加uri参数
		params.add(new BasicNameValuePair("detail.detailType", "0"));
		// The date shown in tvCreateTime, formatted by updateDateDisplay, is sent as updateTime.
		params.add(new BasicNameValuePair("detail.updateTime", tvCreateTime
				.getText().toString()));
		params.add(new BasicNameValuePair("detail.srcAccount.accountId",
				accountId));
		// Destination account is always sent as "0"; the chosen account goes out as the source
		// account.
		params.add(new BasicNameValuePair("detail.desAccount.accountId", "0"));
		params.add(new BasicNameValuePair("detail.incType",
				String.valueOf(spIncType.getSelectedItemId())));
		params.add(new BasicNameValuePair("detail.comment", tvComment.getText()
				.toString()));
		params.add(new BasicNameValuePair("detail.increament", tvIncreament
				.getText().toString()));
		String uri = null;
		// Only edit mode sends detail.detailId, taken from tvDetailId, which is filled by
		// DetailAdd or by the detail update receiver.
		if (updateAble) {// 编辑模式
			params.add(new BasicNameValuePair("detail.detailId", tvDetailId
					.getText().toString()));
			uri = "http://www.server.example:8080/nibiru/detailAction!update.do?";
		} else {// 添加模式
			uri = "http://www.server.example:8080/nibiru/detailAction!add.do?";
		}
		String result = RESTHelper.post(uri, params);
		if (updateAble) {
			Message msg = handler.obtainMessage(10);
			msg.obj = result;
			handler.sendMessage(msg);
		} else {
			Message msg = handler.obtainMessage(8);
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the toasts, preference calls and adapters used later by the handler, receivers
		// and listeners.
		context = this;
		setContentView(R.layout.act_album);
		System.out.println(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getPath());
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(bcrAccount);
		unregisterReceiver(bcrDetailUpdate);
	}

	/**
	 * Order matters: views must be found before initViewValue fills them and listeners are
	 * attached; receivers are registered last, once the views they update exist.
	 */
	private void init() {
		findViewByIds();
		initViewValue();
		initListener();
		initReceiver();
	}

	private void initReceiver() {
		// 接收额外广播，用于帐户更新
		registerReceiver(bcrAccount, new IntentFilter(
				"com.ralbedor.accountmanage.broadcast1"));

		// 接收额外广播，用于更新详细消费记录
		registerReceiver(bcrDetailUpdate, new IntentFilter(
				"com.ralbedor.accountmanage.broadcast4"));

	}

	/**
	 * 控件查找
	 */
	private void findViewByIds() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvDetailId = (TextView) findViewById(R.id.detailId);
		spDesAccount = (Spinner) findViewById(R.id.desAccount);
		spIncType = (Spinner) findViewById(R.id.incType);
		tvIncreament = (TextView) findViewById(R.id.increament);
		tvCreateTime = (TextView) findViewById(R.id.createTime);
		// TYPE_NULL keeps the soft keyboard from opening, so the date is changed only through the
		// picker opened by the click listener.
		tvCreateTime.setInputType(InputType.TYPE_NULL);
		tvComment = (TextView) findViewById(R.id.comment);
		addButton = (RelativeLayout) findViewById(R.id.addButton);
		updateButton = (RelativeLayout) findViewById(R.id.updateButton);
		ivSetting = (ImageView) findViewById(R.id.ivSetting);
		ivReturn = (ImageView) findViewById(R.id.ivReturn);
	}

	/**
	 * 控件初始化
	 */
	private void initViewValue() {
		setDateTime();
		setDesAccount();
		setIncType();
	}

	/**
	 * 所选帐户的ID，没有帐户时为null
	 */
	private String selectedAccountId() {
		// Relies on the account adapter returning SysAccount items; when no adapter has been set
		// the selection is null, so callers get null and skip the request.
		SysAccount account = (SysAccount) spDesAccount.getSelectedItem();
		return account == null ? null : String.valueOf(account.getAccountId());
	}

	private void setDesAccount() {
		List<SysAccount> rows = PreferenceHelper.getAccountList(context);

		// With an empty list the spinner keeps whatever adapter it already had, since setAdapter
		// is only called when a new adapter is made.
		if (rows.size() > 0) {
			accountAdapter = new AccountSpinnerAdapter(this, rows);
		} else {
			accountAdapter = null;
		}
		if (accountAdapter != null) {
			spDesAccount.setAdapter(accountAdapter);
		}
	}

	private void setIncType() {
		String[] mItems = getResources().getStringArray(R.array.incTypeName);
		List<String> rows = Arrays.asList(mItems);
		incTypeAdapter = new IncTypeSpinnerAdapter(this, rows);
		spIncType.setAdapter(incTypeAdapter);
	}

	/**
	 * 设置时间
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	/**
	 * Starts the form on today's date; the three fields also seed the date picker.
	 */
	private void setDateTime() {
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		updateDateDisplay();
	}

	/**
	 * 当DatePickerDialog设置日期时，更新日期
	 **/
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDateDisplay();
		}
	};

	/**
	 * 更新日期显示
	 */
	private void updateDateDisplay() {
		// Pads month and day to two digits: mMonth 0 and mDay 9 give "01" and "09".
		tvCreateTime.setText(new StringBuilder()
		// Month is 0 based so add 1
				.append(mYear).append("-")
				.append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
				.append("-").append((mDay < 10) ? "0" + mDay : mDay));
	}

	/**
	 * 监听器初始化
	 */
	private void initListener() {
		// Only broadcasts the request to switch pages; the activity itself is not finished here.
		ivReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mBroadcast = new Intent("com.ralbedor.accountmanage.broadcast5");
				mBroadcast.putExtra("Id", R.id.rbPhoto);
				sendBroadcast(mBroadcast);
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Network work runs on a new thread; if no account is selected nothing is sent and
				// no message is shown.
				new Thread() {
					public void run() {
						// 得到所选帐户
						String accountId = selectedAccountId();
						if (accountId != null) {
							// 执行服务端操作
							addSysDetail(accountId, false);
						}
					};
				}.start();
			}
		});

		updateButton.setOnClickListener(new View.OnClickListener() {
			String accountId;
			@Override
			public void onClick(View v) {
				// 得到全局变量(帐户)
				accountId = PreferenceHelper.getAccountID(context);
				if (accountId != null) {
					String tempId = selectedAccountId();
					if (!accountId.equals(tempId)) {
						Toast.makeText(AlbumAct.this, "帐户无法修改",
								2000).show();
					} else {
						new Thread() {
							public void run() {
								addSysDetail(accountId, true);
							};
						}.start();
					}
				}
			}
		});

		tvCreateTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the date picker goes through dateandtimeHandler, which calls showDialog
				// on the main thread.
				Message msg = new Message();
				msg.what = SHOW_DATAPICK;
				dateandtimeHandler.sendMessage(msg);

			}
		});

		ivSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View contentView = View.inflate(context, R.layout.pop_setting_layout,null);
				final PopupWindow pop = new PopupWindow(contentView,
						getResources().getDimensionPixelSize(R.dimen.pop_setting_width),
						getResources().getDimensionPixelSize(R.dimen.pop_setting_height));
				// Setting a background drawable together with focusable lets a touch outside the
				// popup dismiss it.
				pop.setBackgroundDrawable(new BitmapDrawable());
				pop.setFocusable(true);
				pop.showAsDropDown(findViewById(R.id.rlPop));
				RelativeLayout rlSetting = (RelativeLayout) contentView.findViewById(R.id.rlSetting);
				rlSetting.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 打开设置界面
						startActivity(new Intent(context, SettingAct.class));
						pop.dismiss();
					}
				});
			}
		});
	}

	// 显示日期选择对话框的handler
	private static final int SHOW_DATAPICK = 0;
	Handler dateandtimeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DATAPICK:
				showDialog(DATE_DIALOG_ID);
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			// onCreateDialog runs only the first time this id is shown; later showDialog calls
			// reuse the same dialog, whose picker keeps the date last chosen in it.
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
			break;
		}
		return dialog;
	}

}
