/*
 * Walks the user through a string-array of guide pages and, at the end, either closes or registers
 * this installation with the server. Each tap on the page text advances one page, and the start
 * view appears only on the last page. Pressing start closes the guide when it was opened with type
 * 1. Otherwise a background thread posts a registration named after the installation id and hands
 * the reply to the main-thread handler as message 6. On success the handler stores the returned
 * user and account ids, clears the first-install flag, opens WelcomeAct and finishes; otherwise it
 * shows a toast.
 */
package com.ralbedor.accountmanage.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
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

/**
 * 用户指南：点击翻页，最后一页的开始按钮结束指南
 */
public class GuideActivity extends BaseActivity {

	/**
	 * Log tag for the raw registration reply.
	 */
	private static final String TAG = "GuideActivity";
	private Context context = this;
	private String[] pages;
	/**
	 * Position of the page now shown; showPage keeps it in step with the displayed text.
	 */
	private int index;
	/**
	 * Comes from the "type" extra, defaulting to 0; only 1 skips registration.
	 */
	private int type;
	private TextView tvPage;
	private View ivStart;
	private String url = "http://server.example:8080/nibiru/userAction!add.do?";

	/**
	 * Runs on the main thread, so the reply can touch views and start activities even though the
	 * request ran on a worker thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Matches the what value that createUser posts; any other message is ignored.
			case 6:
				createUserResponse(msg);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_guide);
		type = getIntent().getIntExtra("type", 0);
		pages = getResources().getStringArray(R.array.guide_pages);
		tvPage = (TextView) findViewById(R.id.tvPage);
		ivStart = findViewById(R.id.iv_start);
		showPage(0);
		tvPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the last page: with 3 pages the index climbs 0, 1, 2 and further taps
				// do nothing.
				if (index < pages.length - 1)
					showPage(index + 1);
			}
		});
		ivStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With type 1, as the About screen sends it, the guide is only being re-read, so
				// it just closes.
				if (type == 1)
					finish();
				else
					new Thread() {
						public void run() {
							createUser(Installation.id(context));
						}
					}.start();
			}
		});
	}

	private void showPage(int i) {
		index = i;
		tvPage.setText(pages[i]);
		// The start view is shown only at the final index, e.g. at i = 3 of 4 pages, and hidden on
		// every other page.
		ivStart.setVisibility(i == pages.length - 1 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 以安装ID注册用户
	 */
	public void createUser(String name) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user.name", name));
		params.add(new BasicNameValuePair("user.password", "admin"));
		params.add(new BasicNameValuePair("repassword", "admin"));
		String result = RESTHelper.post(url, params);
		// The reply, which may be null, travels as the message object under what 6.
		Message msg = handler.obtainMessage(6, result);
		handler.sendMessage(msg);
	}

	private void createUserResponse(Message msg) {
		Object obj = msg.obj;
		// A message without an object gets the no-response toast instead of a parse attempt.
		if (obj != null) {
			String response = obj.toString();
			Log.i(TAG, "response:" + response);
			try {
				JSONObject json = new JSONObject(response);
				// "success" is read as a string and compared with "true"; a reply that lacks the
				// key throws JSONException, is only printed, and shows nothing to the user.
				if (json.getString("success").equals("true")) {
					JSONObject user = json.getJSONObject("obj");
					// The ids, and the cleared first-install flag below, are all written before
					// WelcomeAct starts.
					PreferenceHelper.setUserID(context, user.getString("userId"), user.getString("accountId"));
					PreferenceHelper.setAccountID(context, user.getString("accountId"));
					PreferenceHelper.setFirstInstall(context, false);
					startActivity(new Intent(context, WelcomeAct.class));
					finish();
				} else
					Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else
			Toast.makeText(context, "服务器无响应", Toast.LENGTH_SHORT).show();
	}
}
