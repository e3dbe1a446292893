/*
 * Hosts three tabs, each showing its own activity (PhotoAct, AlbumAct, VideoAct), chosen through
 * three radio buttons that the code keeps mutually exclusive by hand. Child screens steer it with
 * a "broadcast5" intent: its "Id" extra picks the radio button, and a follow-up broadcast is
 * relayed ("broadcast3" carrying "what" for the photo tab, "broadcast4" for the album and video
 * tabs). One second after creation the handler starts a config download, and a
 * MSG_UPDATE_CONFIG_INFO message shows an update popup when the remote version code is newer.
 * Pressing back twice within two seconds finishes every activity tracked by ActivityManager.
 */
package com.ralbedor.accountmanage.act;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.ralbedor.accountmanage.AppConstantS;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.multicast.Constants;
import com.ralbedor.accountmanage.util.ActivityManager;
import com.ralbedor.accountmanage.util.ConfigureGetUtil;
import com.ralbedor.accountmanage.util.DownloadThread;
import com.ralbedor.accountmanage.widget.UpdatePop;

public class TabMainAct extends TabActivity implements CompoundButton.OnCheckedChangeListener{
	
	private TabHost th;
	private RadioButton rbPhoto, rbAlbum, rbVideo;
	private Context context = this;
	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always gives a gap over 2000 ms.
	 */
	private long exitTime;
	/**
	 * Read when the field is initialised, before onCreate runs.
	 */
	private String configUrl=ConfigureGetUtil.getNetConfigProperties().getProperty("update_phone");
	private final static String TAG = "WelcomeAct";
	private final static String PHOTO="photo";
	private final static String ALBUM="album";
	private final static String VIDEO="video";
	
	private void checkVersionInfo(){
		// Runs the config download on its own thread, handing over this activity's handler and the
		// config download type.
		new DownloadThread(configUrl, "", handler, Constants.DOWNLOAD_TYPE_CONFIG).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tab_main);
		init();	
		addTabs();
		// Defers the version check by 1000 ms through the handler's CHECK_VERSION case.
		handler.sendEmptyMessageDelayed(Constants.CHECK_VERSION, 1000);
	}
	
	/**更新检查
	 * 
	 */
	final Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case Constants.CHECK_VERSION:
				checkVersionInfo();
				break;
			case Constants.MSG_UPDATE_CONFIG_INFO:
				// Only a strictly newer remote version shows the popup: remote 5 against local 4
				// shows it, while 4 against 4 does nothing.
				if (AppConstantS.versionCode > AppConstantS.localVersionCode){
						UpdatePop updatePop=new UpdatePop(TabMainAct.this);
						updatePop.showUpdateTipsPop();
				}
				break;
			default:
				break;
			}
		}
		
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking the other buttons re-enters this listener with isChecked false, which this
		// test ignores, so only the button that became checked switches the tab.
		if (isChecked)
		{
			rbAlbum.setChecked(false);
			rbPhoto.setChecked(false);
			rbVideo.setChecked(false);
			buttonView.setChecked(true);
			int id = buttonView.getId();
			switch (id)
			{
			case R.id.rbPhoto:
				// These tags must match the ones registered in addTabs.
				th.setCurrentTabByTag(PHOTO);
				break;
			case R.id.rbAlbum:
				th.setCurrentTabByTag(ALBUM);
				break;
			case R.id.rbVideo:
				th.setCurrentTabByTag(VIDEO);
				break;
			default:
				break;
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void init()
	{
		ActivityManager.getInstance().pushOneActivity(this);
		findViewByIds();
		initListener();
		initReceiver();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initReceiver.
		unregisterReceiver(bcrRadio);
	}
	
	private void initReceiver(){
		IntentFilter filter04 = new IntentFilter("com.ralbedor.accountmanage.broadcast5");
		registerReceiver(bcrRadio, filter04);
	}
	
	/**
	 * Drives the tab bar from other screens. Checking a button fires onCheckedChanged, which
	 * switches the visible tab. The sender must supply an Integer "Id". "what" is optional and
	 * only forwarded for the photo tab.
	 */
	private BroadcastReceiver bcrRadio = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.i(TAG, "onReceive:" + action);
			rbAlbum.setChecked(false);
			rbPhoto.setChecked(false);
			rbVideo.setChecked(false);
			Bundle data = intent.getExtras();
			Integer id = (Integer) data.get("Id");
			Integer what = (Integer) data.get("what");
			switch (id)
			{
			case R.id.rbPhoto:
				rbPhoto.setChecked(true);
				if (what != null)
				{
					// VideoAct sends 8 after an add and 10 after an update, and this relays that
					// value to the photo tab's listeners.
					Intent intent31 = new Intent("com.ralbedor.accountmanage.broadcast3");
					intent31.putExtra("what", what);
					TabMainAct.this.sendBroadcast(intent31);	
				}
				break;

			case R.id.rbAlbum:
				rbAlbum.setChecked(true);
				// The album and video branches both send "broadcast4" with no extras; VideoAct
				// reloads its form from stored detail data when it receives this.
				Intent intent41 = new Intent("com.ralbedor.accountmanage.broadcast4");
				TabMainAct.this.sendBroadcast(intent41);
				break;
			case R.id.rbVideo:
				rbVideo.setChecked(true);
				Intent intent42 = new Intent("com.ralbedor.accountmanage.broadcast4");
				TabMainAct.this.sendBroadcast(intent42);
				break;
			default:
				break;
			}
		}

	};
	
	private void findViewByIds()
	{
		th = getTabHost();
		rbPhoto = (RadioButton) findViewById(R.id.rbPhoto);
		rbAlbum = (RadioButton) findViewById(R.id.rbAlbum);
		rbVideo = (RadioButton) findViewById(R.id.rbVideo);
		// Listeners are attached later in init, so this initial state does not run
		// onCheckedChanged; the photo tab shows because it is the first tab added.
		rbPhoto.setChecked(true);
		rbAlbum.setChecked(false);
		rbVideo.setChecked(false);
	}
	private void initListener()
	{
		rbPhoto.setOnCheckedChangeListener(this);
		rbAlbum.setOnCheckedChangeListener(this);
		rbVideo.setOnCheckedChangeListener(this);
	}
	private void addTabs() {
		// Each tab's tag doubles as its indicator label.
		TabHost.TabSpec ts_photo =th.newTabSpec(PHOTO);
		ts_photo.setIndicator(PHOTO).setContent(new Intent(this, PhotoAct.class));
		th.addTab(ts_photo);
		
		TabHost.TabSpec ts_album = th.newTabSpec(ALBUM);
		Intent intent_album = new Intent(context, AlbumAct.class);
		ts_album.setIndicator(ALBUM).setContent(intent_album);
		th.addTab(ts_album);
		
		TabHost.TabSpec ts_video = th.newTabSpec(VIDEO);
		Intent intent_video = new Intent(context, VideoAct.class);
		ts_video.setIndicator(VIDEO).setContent(intent_video);
		th.addTab(ts_video);
		
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean bRet = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				// The first press, or any press more than 2000 ms after the last toast, shows the
				// toast and returns true so the activity stays open. A second press within 2000
				// ms, for example 1500 ms later, exits instead.
				if ((System.currentTimeMillis() - exitTime) > 2000)
				{
					Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
					bRet = true;
				} else
				{
					try{
						// Any exception from this broadcast is swallowed, so the exit below still
						// runs.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
					} catch (Exception e) {

					}
					ActivityManager.getInstance().finishAllActivity();
				}
			}
		} else
		{
			// Keys other than back get the default dispatch.
			bRet = super.dispatchKeyEvent(event);
		}
		return bRet;
	}
}
