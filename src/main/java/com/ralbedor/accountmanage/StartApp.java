/*
 * Application start-up hook. Before any activity runs, it loads saved settings through
 * PreferenceHelper. It then fills static fields of AppConstantS with the installed version name
 * and code and with the default display's pixel width and height, so that later screens such as
 * AboutAct can read them.
 */
package com.ralbedor.accountmanage;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ralbedor.accountmanage.util.PreferenceHelper;

@TargetApi(13)
public class StartApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		PreferenceHelper.getAppSettingInfo(this);
		checkLocalVersionInfo();

		// 通过Java获取设备尺寸
		getDeviceSize();
		Configuration c = getResources().getConfiguration(); // 获取设置的配置信息
		Log.e("StartApp", "c.screenWidthDp:" + c.screenWidthDp); // 宽度dp
		Log.e("StartApp", "c.screenHeightDp:" + c.screenHeightDp);// 高度dp
	}

	/**
	 * 获取本地版本号
	 */
	private void checkLocalVersionInfo() {
		try {
			// 只是为了获取当前版本号等
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);

			// AboutAct compares localVersionCode with AppConstantS.versionCode. If the package
			// lookup fails, both fields keep their previous values.
			AppConstantS.localVersinName = info.versionName;
			AppConstantS.localVersionCode = info.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取屏幕尺寸
	 */
	private void getDeviceSize() {
		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		DisplayMetrics outMetrics = new DisplayMetrics();

		// Fills outMetrics in place, so widthPixels and heightPixels follow the orientation at
		// start-up.
		display.getMetrics(outMetrics);

		AppConstantS.ScreenWidth = outMetrics.widthPixels;
		AppConstantS.ScreenHeight = outMetrics.heightPixels;
	}
}
