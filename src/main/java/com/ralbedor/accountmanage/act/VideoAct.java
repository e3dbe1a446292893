/*
 * Expense entry form, titled "支出", shown as the video tab. The add and update buttons send the
 * form to the server with RESTHelper.post on a worker thread, and the reply returns to the UI
 * thread through the handler as what 8 for an add or 10 for an update. A successful reply stores
 * the returned detail in PreferenceHelper and broadcasts "broadcast5" so TabMainAct switches to
 * the photo tab. A "broadcast1" reloads the account spinner, and a "broadcast4" refills the fields
 * from the stored detail when its detailType is "1". The date field opens a managed
 * DatePickerDialog through dateandtimeHandler.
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

public class VideoAct extends BaseActivity{

	private TextView tvTitle, tvIncreament, tvCreateTime, tvComment, tvDetailId;
	private RelativeLayout updateButton, addButton;
	private Context context=this;
	private ImageView ivReturn,ivSetting;
	private Spinner spDesAccount,spIncType;
	private int mYear,mMonth,mDay;
	
	private static final int SHOW_DATAPICK = 0;  
    private static final int DATE_DIALOG_ID = 1; 
	AccountSpinnerAdapter accountAdapter;
	IncTypeSpinnerAdapter incTypeAdapter;
	private final static String TAG = "WelcomeAct";
	
	/**
	 * Built on the UI thread while fields are initialised, so DetailAdd runs there even though
	 * addSysDetail posts from a worker thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8:
			case 10:
				DetailAdd(msg);
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Expects JSON with "success", "msg" and "obj". Only the exact string "false" counts as
	 * failure; otherwise "obj" is a detail JSON string that is saved, announced and parsed for its
	 * detailId, so a later update targets that record. Parse errors are only printed, and a null
	 * reply shows a "no server response" toast.
	 */
	private void DetailAdd(Message msg) {
		Object object=msg.obj;
		if(object!=null){
			String response = object.toString();
			Log.i(TAG, "response:"+response);
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(response);
				if(jsonObject.getString("success").equals("false"))
					Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
				else{
					Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					String newDetail = jsonObject.getString("obj");
					PreferenceHelper.setDetailDesc(context, newDetail);
					//广播数据更新给初始页
					Intent intentReturn=new Intent("com.ralbedor.accountmanage.broadcast5");
					// Id rbPhoto makes TabMainAct select the photo tab, and "what" (8 or 10) is
					// relayed there as "broadcast3".
					intentReturn.putExtra("Id", R.id.rbPhoto);
					intentReturn.putExtra("what", msg.what);
					sendBroadcast(intentReturn);					
					try {
						JSONObject detail = new JSONObject(newDetail);
						String detailId=detail.getString("detailId");
						// Showing the new detailId lets the update button send it back as
						// detail.detailId.
						if(detailId!=null)
							tvDetailId.setText(detailId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else
			Toast.makeText(context, "服务器无响应", Toast.LENGTH_SHORT).show();		
	}
	
	/**
	 * Called from worker threads. Builds form parameters with detailType "1", destination account
	 * "0" and decType taken from the type spinner's selected item id. An update adds the detailId
	 * from tvDetailId and uses the update endpoint; the reply, possibly null, goes to the handler
	 * as what 10 for an update or 8 for an add.
	 */
	public void addSysDetail(String accountId, boolean isUpdate){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("detail.detailType", "1"));
		params.add(new BasicNameValuePair("detail.updateTime", tvCreateTime.getText().toString()));
		params.add(new BasicNameValuePair("detail.srcAccount.accountId",accountId));
		params.add(new BasicNameValuePair("detail.desAccount.accountId", "0"));
		params.add(new BasicNameValuePair("detail.decType",String.valueOf( spIncType.getSelectedItemId())));
		params.add(new BasicNameValuePair("detail.comment", tvComment.getText().toString()));
		params.add(new BasicNameValuePair("detail.decreament", tvIncreament.getText().toString()));
		String url =null;
		if(isUpdate){
			params.add(new BasicNameValuePair("detail.detailId", tvDetailId.getText().toString()));
			url = "http://www.accountbook.example:8080/nibiru/detailAction!update.do?";
		}
		else		
			url = "http://www.accountbook.example:8080/nibiru/detailAction!add.do?";
		// A blocking network call, which is why both button handlers run this method off the UI
		// thread.
		String result = RESTHelper.post(url, params);
		if(isUpdate){
			Message msg = handler.obtainMessage(10,result);
			handler.sendMessage(msg);
		}else{
			Message msg = handler.obtainMessage(8,result);
			handler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_album);
		System.out.println(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath());
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters both receivers added in initReceiver.
		unregisterReceiver(bcrAccount);
		unregisterReceiver(bcrDetailUpdate);
	}

	private void init(){
		findViewByIds();
		// Views must be found before initViewValue fills them and before listeners attach.
		initViewValue();
		initListener();
		initReceiver();
	}
	
	private void initReceiver(){
		IntentFilter filter01 = new IntentFilter("com.ralbedor.accountmanage.broadcast1");
		registerReceiver(bcrAccount, filter01);
		IntentFilter filter04 = new IntentFilter("com.ralbedor.accountmanage.broadcast4");
		registerReceiver(bcrDetailUpdate, filter04);
	}
	
	private BroadcastReceiver bcrAccount = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "onReceive:"+action);
			if(action.equals("com.ralbedor.accountmanage.broadcast1")){
				setDesAccount();
			}
		}
	};
	
	/**
	 * Only a stored detail whose detailType is "1" fills the form; other types are ignored.
	 * decType is applied as a spinner position, so it must fall within the desTypeName array's
	 * range.
	 */
	private BroadcastReceiver bcrDetailUpdate = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "onReceive:"+action);
			//更新deatil信息
			String json = PreferenceHelper.getDetailDesc(context);
			if(json!=null){
				try {
					JSONObject jsonObject=new JSONObject(json);
					if(jsonObject.getString("detailType").equals("1")){
						String detailId = jsonObject.getString("detailId");
						tvDetailId.setText(detailId);
						String comment = jsonObject.getString("comment");
						tvComment.setText(comment);
						String increament = jsonObject.getString("decreament");
						tvIncreament.setText(increament);
						String createTime = jsonObject.getString("createtime");
						tvCreateTime.setText(createTime);
						String accountId = PreferenceHelper.getAccountID(context);
						// The scan does not stop at the first match, so if several items share the
						// stored account id, the last one is selected.
						for(int i=0;i<spDesAccount.getCount();i++){
							if(accountId.equals(String.valueOf(spDesAccount.getItemIdAtPosition(i))))
								spDesAccount.setSelection(i, true);
						}
						Integer incType = jsonObject.getInt("decType");
						spIncType.setSelection(incType, true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}		
		}
	};
	
	private void findViewByIds(){
		tvTitle=(TextView) findViewById(R.id.textView1);
	    tvDetailId=(TextView) findViewById(R.id.detailId);
	    spDesAccount=(Spinner) findViewById(R.id.desAccount);
	    spIncType=(Spinner) findViewById(R.id.incType);
	    tvIncreament=(TextView) findViewById(R.id.increament);
	    tvCreateTime=(TextView) findViewById(R.id.createTime);
	    // Input type 0 keeps the soft keyboard away, so a tap only reaches the click listener that
	    // opens the date picker.
	    tvCreateTime.setInputType(0);
	    tvComment=(TextView) findViewById(R.id.comment);
	    addButton=(RelativeLayout) findViewById(R.id.addButton);
	    updateButton=(RelativeLayout) findViewById(R.id.updateButton);
	    ivSetting=(ImageView) findViewById(R.id.ivSetting);
	    ivReturn=(ImageView) findViewById(R.id.ivReturn);
	}
	
	private void initViewValue(){
		tvTitle.setText("支出");
        setDateTime();
        setDesAccount();
        setIncType();
	}
	
	//所选帐户的ID，没有帐户时为null
	private String selectedAccountId(){
		// Adapter items must be SysAccount. This returns null when the spinner has no adapter or
		// no selection, and the add handler then sends nothing.
		SysAccount account = (SysAccount) spDesAccount.getSelectedItem();
		return account == null ? null : String.valueOf(account.getAccountId());
	}
	
	private void setDesAccount(){
		List<SysAccount> rows = PreferenceHelper.getAccountList(context);
		// With an empty list, any adapter already set stays in place; on first load the spinner
		// then has no adapter at all.
		if(rows.size()>0)
			accountAdapter = new AccountSpinnerAdapter(this, rows);
		else
			accountAdapter = null;
		if(accountAdapter!=null)
			spDesAccount.setAdapter(accountAdapter);
	}
	
	private void setIncType(){
		String[] mItems = getResources().getStringArray(R.array.desTypeName);
		List<String> rows = Arrays.asList(mItems);
		incTypeAdapter = new IncTypeSpinnerAdapter(this, rows);
		spIncType.setAdapter(incTypeAdapter);
	}
	
	private void setDateTime(){
		final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        updateDateDisplay();
	}
	
	/**
	 * Month and day are zero-padded, and the month is shifted from 0-based, so mMonth 2 and mDay 5
	 * give text ending in "-03-05".
	 */
	private void updateDateDisplay() {           
        tvCreateTime.setText(  
                new StringBuilder()                          
                        .append(mYear).append("-")                       
                        //Month is 0 based so one is added  
                        .append(mMonth+1<10?"0"+(mMonth + 1):(mMonth+1)).append("-")                      
                        .append(mDay<10?"0"+mDay:mDay)); 
    }
	
	private void initListener() {
		
		ivReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends "broadcast5" with Id rbPhoto and no "what", so TabMainAct switches to the
				// photo tab without relaying "broadcast3".
				Intent intent41 = new Intent("com.ralbedor.accountmanage.broadcast5");
				intent41.putExtra("Id", R.id.rbPhoto);
				VideoAct.this.sendBroadcast(intent41);
			}
		});
		
		addButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The post runs off the UI thread; with no selected account nothing is sent and no
				// message is shown.
				Thread thread = new Thread(){
					@Override
					public void run() {
						String accountId = selectedAccountId();
						if(accountId!=null)
							addSysDetail(accountId, false);
						
					}
				};
				thread.start();
			}
		});
		// An update needs a stored account ID equal to the spinner's current choice. A different
		// choice shows the "account cannot be changed" toast, and a null stored ID does nothing.
		// The stored ID is kept in this listener's field for the worker thread.
		updateButton.setOnClickListener(new View.OnClickListener() {
			String accountId;
			@Override
			public void onClick(View v) {
				accountId = PreferenceHelper.getAccountID(context);
				if(accountId!=null){
					String newAccountId = selectedAccountId();
					if( !accountId.equals(newAccountId))
						Toast.makeText(VideoAct.this, "帐户无法修改", 2000).show();
					else{
						Thread thread = new Thread(){
							@Override
							public void run() {
								addSysDetail(accountId, true);
							}
						};
						thread.start();
					}
				}
			}
		});
		tvCreateTime.setOnClickListener(new View.OnClickListener() {  
            
            @Override  
            public void onClick(View v) {  
                // Opens the date picker through dateandtimeHandler instead of calling showDialog
                // directly.
                Message msg = new Message();  
                msg.what = SHOW_DATAPICK;  
                dateandtimeHandler.sendMessage(msg);  
            }  
        });  
		ivSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View contentView = View.inflate(context, R.layout.pop_setting_layout, null);			
				// The popup is sized from dimension resources and anchored below the rlPop view;
				// its setting row opens SettingAct and closes the popup.
				final PopupWindow pop = new PopupWindow(contentView, getResources().getDimensionPixelSize(R.dimen.pop_setting_width),
						getResources().getDimensionPixelSize(R.dimen.pop_setting_height));
				pop.setBackgroundDrawable(new BitmapDrawable());	
				pop.setFocusable(true);		  
				pop.showAsDropDown(findViewById(R.id.rlPop));	
				RelativeLayout rlSetting = (RelativeLayout) contentView.findViewById(R.id.rlSetting);
				rlSetting.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(context, SettingAct.class));
						pop.dismiss();
					}
				});
			}
		
		});	
	}
	
	Handler dateandtimeHandler = new Handler() {  
        @Override
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
                case SHOW_DATAPICK: 
                    // showDialog calls onCreateDialog only the first time for an id and then
                    // reuses that dialog, so later openings start from the date of the first
                    // creation, not the current field value.
                    showDialog(DATE_DIALOG_ID);  
                    break;  
                default:  
                    break;  
            }  
        }  
    };
    
	/**
	 * Stores the chosen date, with the month still 0-based as DatePicker gives it, and rewrites
	 * the field text through updateDateDisplay.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =   
            new DatePickerDialog.OnDateSetListener() {               
        @Override
        public void onDateSet(DatePicker view, int year,   
                int monthOfYear, int dayOfMonth) {  
            mYear = year;  
            mMonth = monthOfYear;  
            mDay = dayOfMonth;  
            updateDateDisplay();  
        }  
    };
		  
	@Override
	protected Dialog onCreateDialog(int id) {  
	    // Any id other than DATE_DIALOG_ID returns null, so no dialog is shown.
	    Dialog dialog = null;  
	    switch (id) {          
	    case DATE_DIALOG_ID:  
	        dialog = new DatePickerDialog(this,  
	                    mDateSetListener,  
	                    mYear, mMonth, mDay);  
	        break;          
	    }  
	    return dialog;  
	}
	
	
}
