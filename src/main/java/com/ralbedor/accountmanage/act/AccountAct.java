/*
 * Form for creating a new account or editing the current one, chosen by the boolean isUpdate extra
 * that the caller must supply. In edit mode, a worker thread fetches the account's name and
 * balance. The save button starts another worker thread that posts the form fields to the add or
 * update endpoint. Each request method blocks on RESTHelper.post and then hands the raw response
 * to handler. On the main thread, handler's callbacks parse the JSON, update the locally stored
 * accounts through PreferenceHelper, send the broadcast1 action so the account list refreshes, and
 * close this screen.
 */
package com.ralbedor.accountmanage.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbedor.accountmanage.BaseActivity;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.bean.SysAccount;
import com.ralbedor.accountmanage.util.ActivityManager;
import com.ralbedor.accountmanage.util.PreferenceHelper;
import com.ralbedor.accountmanage.util.RESTHelper;
import com.ralbedor.accountmanage.util.UIHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAct extends BaseActivity {

	private static final String TAG = "WelcomeAct";
	private Context context=this;
	boolean isUpdate;
	
	private TextView label;
	private TextView name;
	private TextView balance;
	private RelativeLayout addButton;
	
	// 2: 帐户详情, 4: 添加帐户, 5: 修改帐户
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				AccountDesc(msg);
				break;
			case 4:
				AddAccount(msg);
				break;
			case 5:
				UpdateAccount(msg);
				break;
			}
		}
	};

    private String url = "http://server.example:8080/nibiru/accountAction!add.do?";
    private String url2 = "http://server.example:8080/nibiru/accountAction!update.do?";
    private String url3 = "http://server.example:8080/nibiru/accountAction!showDesc.do?";
    
	private void AccountDesc(Message msg) {
		Object obj = msg.obj;
		// A null obj means the post produced no result; that case only shows a no-response toast.
		if (obj != null) {
			String response = obj.toString();
			Log.i(TAG, "response:" + response);

			JSONObject json;
			try {
				json = new JSONObject(response);
				String account_name = json.getString("name");				
				String account_balance = json.getString("balance");

				name.setText(account_name);
				balance.setText(account_balance);		
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context, "服务器无响应",
					Toast.LENGTH_SHORT).show();
		}
	}
	private void AddAccount(Message msg) {
		Object obj = msg.obj;
		if (obj != null) {
			String response = obj.toString();
			Log.i(TAG, "response:" + response);
			
			JSONObject json;
			try {
				json = new JSONObject(response);
				// Only the exact string false counts as failure; any other value of success takes
				// the success branch.
				String flag = json.getString("success");
						
				if (flag.equals("false")) {
					Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				} else {
					// The server's obj field holds the new id. If it is not a plain integer,
					// parseInt throws NumberFormatException, which the JSONException handler does
					// not catch. The same holds for balance text that Float.valueOf cannot read.
					String newAccountID=json.get("obj").toString();
					SysAccount tmp=new SysAccount();
					tmp.setAccountId(Integer.parseInt(newAccountID));
					tmp.setName(name.getText().toString());
					tmp.setBalance(Float.valueOf(balance.getText().toString()));
					
					PreferenceHelper.addAccount(context, tmp);			
					// The new account also becomes the current one, which AccountListAct reads
					// when it rebuilds its radio list on the broadcast.
					PreferenceHelper.setAccountID(context, newAccountID);

					Intent newIntent=new Intent("com.ralbedor.accountmanage.broadcast1");
					sendBroadcast(newIntent);

					Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
					ActivityManager.getInstance().finishOneActivity(this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context, "服务器无响应",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private void UpdateAccount(Message msg) {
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
					Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();				
					String curAccountID=PreferenceHelper.getAccountID(context);

					SysAccount tmp=new SysAccount();
					tmp.setAccountId(Integer.parseInt(curAccountID));
					tmp.setName(name.getText().toString());
					tmp.setBalance(Float.valueOf(balance.getText().toString()));

					// The stored record for the current id is deleted and the rebuilt one is
					// added, replacing the old values with the edited name and balance.
					PreferenceHelper.delAccount(context, Integer.parseInt(curAccountID));
					PreferenceHelper.addAccount(context, tmp);			
										
					Intent newIntent=new Intent("com.ralbedor.accountmanage.broadcast1");
					sendBroadcast(newIntent);

					Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
					ActivityManager.getInstance().finishOneActivity(this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context, "服务器无响应",
					Toast.LENGTH_SHORT).show();
		}
	}
    
	/**
	 * Called from a worker thread because it waits for RESTHelper.post. The result, possibly null,
	 * goes to handler as message 4.
	 */
	public void addAccount(String userID) {	 
	    List<NameValuePair> lc = new ArrayList<NameValuePair>();
        lc.add(new BasicNameValuePair("userId", userID));
        lc.add(new BasicNameValuePair("account.name", name.getText().toString()));
        lc.add(new BasicNameValuePair("account.balance", balance.getText().toString()));
           
		String result=RESTHelper.post(url, lc);				
      	Message msg = handler.obtainMessage(4,result );
      	handler.sendMessage(msg);  
	}
	
	/**
	 * Sends the current account id together with the edited fields. The reply is handled by
	 * UpdateAccount through message 5.
	 */
	public void updateAccount(String accountID) {	 
	    List<NameValuePair> lc = new ArrayList<NameValuePair>();
        lc.add(new BasicNameValuePair("account.accountId", accountID));
        lc.add(new BasicNameValuePair("account.name", name.getText().toString()));
        lc.add(new BasicNameValuePair("account.balance", balance.getText().toString()));
                      
		String result=RESTHelper.post(url2, lc);				
      	Message msg = handler.obtainMessage(5,result );
      	handler.sendMessage(msg);  
	}
		
	public void showDesc(String accountID) {
		 List<NameValuePair> lc = new ArrayList<NameValuePair>();
	     lc.add(new BasicNameValuePair("account.accountId", accountID));	            
		
		 String result=RESTHelper.post(url3, lc);				
	     Message msg = handler.obtainMessage(2, result);
	     handler.sendMessage(msg);  
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_account);
		Intent intent=getIntent();
		// The extras bundle and the isUpdate value must both be present. A missing one fails here,
		// since the value is unboxed to boolean.
		isUpdate=(Boolean)intent.getExtras().get("isUpdate");
		init();
	}

	private void init() {
		UIHelper uiHelper = new UIHelper(this);
		uiHelper.init(R.string.accouting);

		findViewByIds();
		initViewValue();
		initListener();
	}

	private void findViewByIds() {
		label = (TextView) findViewById(R.id.label);
		name = (TextView) findViewById(R.id.accountName);
		balance = (TextView) findViewById(R.id.accountBalance);
		addButton = (RelativeLayout) findViewById(R.id.Button);
	}

	private void initViewValue() {

		if (!isUpdate) {
			UIHelper uiHelper = new UIHelper(this);
			uiHelper.init("添加帐户");
			// New accounts default to a balance of 0.
			balance.setText("0");
		} else {
			UIHelper uiHelper = new UIHelper(this);
			uiHelper.init("修改帐户");

			new Thread() {
				public void run() {
					// Without a stored current account id nothing is fetched, and the fields stay
					// empty.
					String curAccountID = PreferenceHelper.getAccountID(context);
					if (curAccountID != null) {
						showDesc(curAccountID);
					}
				}
			}.start();		
		}
	}

	private void initListener()
	{
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	

				new Thread() {
					public void run() {
						String curUserID = PreferenceHelper.getUserID(context);
						String curAccountID = PreferenceHelper.getAccountID(context);
						// Nothing is sent when no user id is stored. In edit mode, the stored
						// current account id is sent as the target.
						if (curUserID != null) {
							if (!isUpdate)
								addAccount(curUserID);
							else
								updateAccount(curAccountID);
						}
					}
				}.start();		
				
			}
		});	
	}

}
