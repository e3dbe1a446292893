/*
 * Shows the About screen: the installed version, a badge and label when a newer version code is
 * known, and rows that open the guide, welcome and share screens. onCreate finds the views before
 * filling them and wiring their listeners. Tapping the version row starts a DownloadThread for the
 * update config. That thread reports back through handler, which repeats the version comparison on
 * the main thread and then either offers an update or says the app is current.
 */
package com.ralbedor.accountmanage.act;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbedor.accountmanage.AppConstantS;
import com.ralbedor.accountmanage.BaseActivity;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.multicast.Constants;
import com.ralbedor.accountmanage.util.ConfigureGetUtil;
import com.ralbedor.accountmanage.util.DownloadThread;
import com.ralbedor.accountmanage.util.UIHelper;
import com.ralbedor.accountmanage.widget.UpdatePop;

/**
 * 关于
 * 
 */
public class AboutAct extends BaseActivity {

    private RelativeLayout rlVersion;				//版本
    private RelativeLayout rlUseGuide;				//用户指南
    private RelativeLayout rlWelcome;				//欢迎屏
    private RelativeLayout rlShare;					//分享
	
	private TextView tvCurrentVersionInfo;			//当前版本信息
	private ImageView ivVersionSign;				//新版本标识
	private TextView tvNewVersionInfo;				//新版本信息
	
	/**
	 * Address of the update config. It is read from the network properties under the key
	 * update_phone when the activity object is constructed.
	 */
	private String configUrl=ConfigureGetUtil.getNetConfigProperties().getProperty("update_phone");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		init();
	}
	/**
	 * 初始化
	 */
    private void init(){
    	UIHelper uiHelper = new UIHelper(this);
		uiHelper.init(R.string.about);
    	// The views must be looked up first, because initViewValue and initListener dereference
    	// these fields.
    	findViewByIds();
    	initViewValue();
    	initListener();
    }
	/**
	 * 获取控件id
	 */
	private void findViewByIds(){
        tvCurrentVersionInfo=(TextView)findViewById(R.id.tvCurrentVersionInfo);
        ivVersionSign=(ImageView)findViewById(R.id.ivVersionSign);
        tvNewVersionInfo=(TextView)findViewById(R.id.tvNewVersionInfo);
        rlVersion=(RelativeLayout)findViewById(R.id.rlVersion);
        rlUseGuide=(RelativeLayout)findViewById(R.id.rlUseGuide);
        rlWelcome=(RelativeLayout)findViewById(R.id.rlWelcome);
        rlShare=(RelativeLayout)findViewById(R.id.rlShare);
	}
	/**
	 * 初始化数据
	 */
	private void initViewValue(){
         try {
        	 PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        	 String versionName=info.versionName;
             // The app name and versionName are joined with no separator, so an app named X at
             // version 1.2 shows X1.2.
             tvCurrentVersionInfo.setText(getResources().getString(R.string.app_name)+versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
         // The badge appears only when the stored code is strictly greater, for example local 3
         // against 4. Equal codes hide the badge and clear the label.
         if(AppConstantS.localVersionCode<AppConstantS.versionCode){
         	ivVersionSign.setVisibility(View.VISIBLE);
         	tvNewVersionInfo.setText(AppConstantS.versionName);
         }else{
         	ivVersionSign.setVisibility(View.GONE);
         	tvNewVersionInfo.setText("");
         }
         
	}
	/**
	 * 给控件添加事件
	 */
	private void initListener(){

		rlVersion.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Results come back as messages on handler rather than as a return value.
						new DownloadThread(configUrl, "", handler,
								Constants.DOWNLOAD_TYPE_CONFIG).start();
					}
				});
		rlUseGuide.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(AboutAct.this,GuideActivity.class);
						intent.putExtra("type", 1);
						startActivity(intent);
					}
				});
		rlWelcome.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(AboutAct.this,WelcomeAct.class);
						intent.putExtra("type", 1);
						startActivity(intent);
					}
				});
		rlShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(AboutAct.this,ShareAct.class);
						startActivity(intent);
					}
				});
	}

    /**
     * Created in a field initializer on the main thread, so its messages run there and may touch
     * views. Only MSG_UPDATE_CONFIG_INFO is acted on.
     */
    final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 判断版本更新
			case Constants.MSG_UPDATE_CONFIG_INFO:
				// Unlike initViewValue, this path also opens the UpdatePop dialog. When no newer
				// code is known, it tells the user the current version is already the latest.
				if (AppConstantS.versionCode > AppConstantS.localVersionCode) {
					new UpdatePop(AboutAct.this).showUpdateTipsPop();
					ivVersionSign.setVisibility(View.VISIBLE);
					tvNewVersionInfo.setText(AppConstantS.versionName);

				} else {
					ivVersionSign.setVisibility(View.GONE);
					tvNewVersionInfo.setText("");
					Toast.makeText(getApplicationContext(),
							"当前版本已经是最新版本", Toast.LENGTH_LONG).show();
				}

				break;


			default:
				break;

			}
		}
	};
}
