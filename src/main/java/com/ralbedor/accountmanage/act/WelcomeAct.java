/*
 * Launch screen that chooses where the app goes next. With the default "type" 0 it opens
 * GuideActivity on first install or when no user ID is stored; otherwise it signs on with the
 * installation id on a worker thread. The reply returns as handler message 6, and anything but
 * "noLogin" stores the "rows" account list and opens TabMainAct. With "type" 1 the screen only
 * shows and closes on tap.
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
import android.widget.Toast;

import com.ralbedor.accountmanage.BaseActivity;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.util.PreferenceHelper;
import com.ralbedor.accountmanage.util.RESTHelper;
import com.ralbedor.accountmanage.widget.Installation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeAct extends BaseActivity {

	private Context context = this;
	private boolean isFirstIn;
	private String userId, url = "http://www.accountbook.example:8080/nibiru/userAction!signon.do?";
	private int type;
	private final static String TAG = "WelcomeAct";
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what)
			{
			case 6:
				signonResponse(msg);
				break;

			default:
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_welcome);
		Intent intent = getIntent();
		// A missing extra leaves type at 0, the routing path.
		if (intent != null)
			type = intent.getIntExtra("type", 0);
	}

	protected void onStart() {
		super.onStart();
		if (type == 0)
			choseAct();
		else if (type == 1)
		{
			RelativeLayout rl = (RelativeLayout) WelcomeAct.this.findViewById(R.id.rl);
			rl.setClickable(true);
			rl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WelcomeAct.this.finish();
				}
			});
		}
	}

	private void choseAct() {
		isFirstIn = PreferenceHelper.getFirstInstall(context);
		userId = PreferenceHelper.getUserID(context);
		// Either a first-install flag or a missing user ID sends the user to the guide.
		if (isFirstIn || userId == null)
			goGuide();
		else {
			Thread thread = new Thread() {
				public void run() {
					String uuId = Installation.id(context);
					// If the installation id is null, no sign-on is sent and this screen stays
					// open.
					if (uuId != null)
						signon(uuId);
				}
			};
			thread.start();
		}
	}

	private void goHome() {
		Intent intent = new Intent(context, TabMainAct.class);
		context.startActivity(intent);
		this.finish();
	}

	private void goGuide() {
		Intent intent = new Intent(context, GuideActivity.class);
		startActivity(intent);
		this.finish();
	}

	public void signon(String uuId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The installation id serves as the user name, with a fixed password.
		params.add(new BasicNameValuePair("user.name", uuId));
		params.add(new BasicNameValuePair("user.password", "admin"));
		String result = RESTHelper.post(url, params);
		// What 6 routes the reply, possibly null, to signonResponse on the UI thread.
		Message msg = handler.obtainMessage(6, result);
		handler.sendMessage(msg);
	}

	private void signonResponse(Message msg) {
		Object object = msg.obj;
		if (object != null)
		{
			String response = object.toString();
			Log.i(TAG, "response:" + response);
			// The literal reply "noLogin" is reported the same way as no reply.
			if (response.equals("noLogin"))
				Toast.makeText(context, "服务器无响应", Toast.LENGTH_SHORT).show();
			else
			{
				JSONObject jsonObject;
				String row = null;
				try {
					jsonObject = new JSONObject(response);
					row = jsonObject.getString("rows");					
				} catch (JSONException e) {
					// If parsing fails, row stays null, yet it is still stored and the home screen
					// still opens.
					e.printStackTrace();
				}
				PreferenceHelper.setAccountList(context, row);
				goHome();
			}
		} else
			Toast.makeText(context, "服务器无响应", Toast.LENGTH_SHORT).show();
	}
}
