/*
 * Lists the locally stored accounts as radio buttons whose view ids are the account ids, with the
 * current account checked. The user can switch, add, edit or delete accounts. Checking a button
 * saves it as the current account and sends the broadcast2 action; add and edit open AccountAct
 * with the isUpdate extra. Delete asks for confirmation, posts the id on a worker thread, and lets
 * handler apply the server reply on the main thread. A receiver, registered in init and
 * unregistered in onDestroy, rebuilds the list on each broadcast1.
 */
package com.ralbedor.accountmanage.act;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralbedor.accountmanage.BaseActivity;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.bean.SysAccount;
import com.ralbedor.accountmanage.util.PreferenceHelper;
import com.ralbedor.accountmanage.util.RESTHelper;
import com.ralbedor.accountmanage.util.UIHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountListAct extends BaseActivity {

	private static final String TAG = "WelcomeAct";
	private Context context=this;
	
	private RadioGroup group;
	private RelativeLayout addButton;
	private RelativeLayout updateButton;
	private RelativeLayout delButton;
	
	/**
	 * After rebuilding the list, the receiver forwards the change as broadcast2 so screens
	 * listening for that action can refresh. The filter only admits broadcast1.
	 */
	private BroadcastReceiver bcrAccount=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			Log.i(TAG, "onReceive:"+action);

			if (action.equals("com.ralbedor.accountmanage.broadcast1")) {			
    	        setDesAccount();			
            }
			
			Intent newIntent=new Intent("com.ralbedor.accountmanage.broadcast2");
			sendBroadcast(newIntent);
		}
	};
	
	// 3: 删除帐户
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				delAccount(msg);
				break;
			}
		}
	};

    private String url = "http://server.example:8080/nibiru/accountAction!del.do?";
    
    @SuppressLint("ShowToast")
	private void delAccount(Message msg) {
		Object obj = msg.obj;
		if (obj != null) {
			String response = obj.toString();
			Log.i(TAG, "response:" + response);

			JSONObject json;
			try {
				json = new JSONObject(response);
				String flag = json.getString("success");
						
				if (flag.equals("false")) {
					Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();			
				} else {
					
					// Radio button ids are account ids, so the checked id identifies the account
					// that the server deleted.
					int index=group.getCheckedRadioButtonId();
					group.removeView(group.findViewById(index));					
					PreferenceHelper.delAccount(context, group.getCheckedRadioButtonId());
				
					// The default account becomes current, and broadcast1 makes the receiver
					// rebuild this list with that account checked.
					String defaultID=PreferenceHelper.getDefaultAccountID(context);
					PreferenceHelper.setAccountID(context, defaultID);

					Intent newIntent=new Intent("com.ralbedor.accountmanage.broadcast1");
					sendBroadcast(newIntent);

					Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context, "服务器无响应",
					Toast.LENGTH_SHORT).show();
		}
	}
	   
	public void delAccountMsg(String ids) {	 
	    List<NameValuePair> lc = new ArrayList<NameValuePair>();
        lc.add(new BasicNameValuePair("ids", ids));
                      
		String result=RESTHelper.post(url, lc);				
      	Message msg = handler.obtainMessage(3,result );
      	handler.sendMessage(msg);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_accoutting);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
    	// Pairs with registerReceiver in initReceiver; without it the receiver would outlive the
    	// activity.
    	unregisterReceiver(bcrAccount);
	}
	
	private void init() {
		UIHelper uiHelper = new UIHelper(this);
		uiHelper.init(R.string.accouting);

		findViewByIds();
		initViewValue();
		initListener();
		initReceiver();
	}

	private void initReceiver()
	{
		registerReceiver(bcrAccount, new IntentFilter(
				"com.ralbedor.accountmanage.broadcast1"));
	}

	private void findViewByIds() {
		group = (RadioGroup) findViewById(R.id.radioGroup);
		addButton = (RelativeLayout) findViewById(R.id.addButton);
		delButton = (RelativeLayout) findViewById(R.id.delButton);
		updateButton = (RelativeLayout) findViewById(R.id.updateButton);
	}

	private void initViewValue() {
		setDesAccount();
	}

	private void setDesAccount()
	{
		// The stored current id must be a decimal integer; parseInt throws if it is missing or
		// malformed.
		int curAccountID=Integer.parseInt(PreferenceHelper.getAccountID(context));

		// Clearing first lets this method run again on each broadcast1 without duplicating
		// buttons.
		group.removeAllViews();			
		List<SysAccount> rows = PreferenceHelper.getAccountList(context);
		
		for (int i = 0; i < rows.size(); i++) {			
			SysAccount temp=rows.get(i);
			
			RadioButton tempButton=new RadioButton(this);
			tempButton.setPadding(80, 0, 0, 0);
			// Using the account id as the view id lets getCheckedRadioButtonId and findViewById
			// map a selection straight back to an account.
			tempButton.setId(temp.getAccountId());
			tempButton.setText(temp.getName());			
			group.addView(tempButton, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);				
			
			// On rebuilds after init, the group listener is already set, so checking this button
			// fires it. The listener stores the same id again and sends broadcast2.
			if (temp.getAccountId()==curAccountID) {
				tempButton.setChecked(true);
			}
		}
	}

	private void initListener() {
		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						// checkedId is -1 when the check is cleared, so the lookup returns null
						// and nothing is saved.
						RadioButton tempButton = (RadioButton) findViewById(checkedId);
						if (tempButton != null) {
							PreferenceHelper.setAccountID(context, String.valueOf(tempButton.getId()));

		        			Intent newIntent=new Intent("com.ralbedor.accountmanage.broadcast2");
		    				sendBroadcast(newIntent);
						}
					}
				});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				new Thread() {
					public void run() {
						// The worker thread only launches AccountAct; isUpdate false selects add
						// mode.
						Intent intent=new Intent(context,AccountAct.class);
						intent.putExtra("isUpdate", false);
						startActivity(intent);			
					}
				}.start();		
			}
		});

		
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				new Thread() {
					public void run() {
						Intent intent=new Intent(context,AccountAct.class);
						intent.putExtra("isUpdate", true);
						startActivity(intent);			
					}
				}.start();		
			}
		});
		
		
		delButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		

				// Ids are compared as strings: for example, 5 checked against a default of 5 shows
				// the toast and sends nothing.
				final String accountId=String.valueOf(group.getCheckedRadioButtonId());
				String defaultAccountId=PreferenceHelper.getDefaultAccountID(context);

				if (accountId.equals(defaultAccountId)) {
					Toast.makeText(context, "默认帐户不允许删除!", Toast.LENGTH_SHORT).show();	
				} else {
					new AlertDialog.Builder(context)
					.setTitle("确认删除")
					.setMessage("确定吗？")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									new Thread() {
										public void run() {
											if (accountId != null) {
												// The request runs off the main thread; delAccount
												// then handles the reply through message 3.
												delAccountMsg(accountId);
											}
										}
									}.start();		
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
				}
			}
		});
	}

}
