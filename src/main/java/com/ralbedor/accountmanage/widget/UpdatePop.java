/*
 * Offers an app update in a screen-sized popup, and on confirm downloads the APK from
 * AppConstantS.apkUrl into image_phone.apk in the external cache through a DownloadThread. The
 * thread reports through handler. A begin message opens a progress dialog with a ProgressCircle,
 * progress messages advance it, and finish, cancel or fail messages close it. Finish also opens
 * the installer with the path carried in msg.obj. The dialog, progress views and downloadThread
 * fields are shared between these callbacks, so showDownloadWait has to run on the begin message
 * before changeProgress can use pcDownload.
 */
package com.ralbedor.accountmanage.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbedor.accountmanage.AppConstantS;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.multicast.Constants;
import com.ralbedor.accountmanage.util.DownloadThread;

import java.io.File;

public class UpdatePop {
	private PopupWindow mPopupWindow;
	private Activity act;
	/**
	 * This is kept so the cancel icon in the wait dialog can tell the running download to stop.
	 */
	private DownloadThread downloadThread;
	/**
	 * Assigned by showDownloadWait. It is closed by changeProgress when the total is reached, or
	 * by the finish, cancel or fail messages.
	 */
	private AlertDialog dialog;
	private ProgressCircle pcDownload;
	private TextView tvProgress;

	public UpdatePop(Activity act) {
		this.act = act;
	}

	public void showUpdateTipsPop() {
		View popView = LayoutInflater.from(act).inflate(
				R.layout.pop_update_layout, null);

		// The popup is sized to the stored screen width and height so it covers the whole screen.
		mPopupWindow = new PopupWindow(popView, AppConstantS.ScreenWidth,
				AppConstantS.ScreenHeight);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());// 使popupwindow区域点击任意其他位置也会消失
		mPopupWindow.setFocusable(true);

		mPopupWindow.showAtLocation(act.getWindow().getDecorView(),
				Gravity.CENTER, 0, 0);

		// 控件初始化
		TextView tvUpdateTips = (TextView) popView
				.findViewById(R.id.tvUpdateTips);
		Button btnCancel = (Button) popView.findViewById(R.id.btnCancel);
		Button btnConfirm = (Button) popView.findViewById(R.id.btnConfirm);

		tvUpdateTips.setText("发现新版本" +AppConstantS.versionName+ "\n需要立即更新吗？");

		// 事件监听
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 取消更新
				mPopupWindow.dismiss();
			}
		});

		btnConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 更新
				downloadThread = new DownloadThread(
						AppConstantS.apkUrl, act
								.getExternalCacheDir() + "/image_phone.apk",
						handler, Constants.DOWNLOAD_TYPE_FILE);

				// The popup is dismissed at once. The progress dialog appears only when the thread
				// sends its begin message.
				downloadThread.start();
				mPopupWindow.dismiss();
			}
		});
	}

	/**
	 * 安装应用，直接跳到系统安装界面
	 */
	public boolean installAPK(String path, Context context) {
		Log.i("kestrel", "installAPK: " + path);
		File apkFile = new File(path);
		// Returns true only when startActivity does not throw. Exceptions are logged and give
		// false.
		boolean flag = false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
			flag = true;
		} catch (Exception e) {
			Log.i("kestrel", e.getMessage());
		}
		return flag;
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 多线程下载器开始下载
			case Constants.MSG_APK_UPDATE_BEGIN:
				System.out.println("下载开始。。。。");
				// arg1 and arg2 carry the current and total amounts, which become the circle's
				// starting progress and maximum.
				showDownloadWait(msg.arg1, msg.arg2);
				break;
			// 多线程下载器下载进度更新
			case Constants.MSG_APK_UPDATE_ING:
				int current = msg.arg1;
				int total = msg.arg2;
				changeProgress(current, total);
				// 进度改变
				System.out.println("下载中。。。。current：" + current + "total:"
						+ total);
				break;
			// 多线程下载器下载完成
			case Constants.MSG_APK_UPDATE_FINISH:
				// 完成
				System.out.println("下载完成。。。。");
				if (dialog != null) {
					dialog.dismiss();
				}
				// The Activity serves as the context for launching the installer.
				String apkPath = msg.obj.toString();
				Log.i("kestrel", "apkPath: " + apkPath);
				installAPK(apkPath, act);
				break;
			// 下载已取消
			case Constants.MSG_APK_UPDATE_CANCEL:
				dialog.dismiss();
				Toast.makeText(act, "已经取消更新", Toast.LENGTH_SHORT).show();
				break;
			// 下载失败
			case Constants.MSG_APK_UPDATE_FAIL:
				if (dialog != null) {
					dialog.dismiss();
				}
				Toast.makeText(act, "更新失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	public void showDownloadWait(int current, int total) {
		View waitView = LayoutInflater.from(act).inflate(
				R.layout.download_wait_layout, null);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
		alertDialog.setView(waitView);
		dialog = alertDialog.create();
		// Neither the back key nor an outside tap can close the dialog, so only the handler or
		// changeProgress ends it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// The dialog has to be shown before this point, because the wait view only has parents
		// once it is attached. Clearing their backgrounds leaves the layout's own shape visible,
		// and failures are ignored.
		try {
			ViewGroup parent = (ViewGroup) waitView.getParent();
			if (parent != null) {
				// 要修改父窗体的背景色，需要宿主窗体的背景色为透明
				parent.setBackgroundResource(android.R.color.transparent);
				// 祖父容器的背景同样设为透明
				ViewGroup grand = (ViewGroup) parent.getParent();
				if (grand != null) {
					grand.setBackgroundResource(android.R.color.transparent);
				}
			}
		} catch (Exception exx) {

		}

		// 控件初始化
		pcDownload = (ProgressCircle) waitView.findViewById(R.id.pcDownload);
		tvProgress = (TextView) waitView.findViewById(R.id.tvProgress);


		pcDownload
				.setOnProgressChangeListener(new ProgressCircle.ProgressChangeListener() {

					@Override
					public void onProgressChange(int current, int max) {
						// For example, current 512 of max 2048 gives 0.25, which is displayed as
						// 25%. With max 0 the float division yields NaN or infinity rather than
						// throwing.
						float percent = current / (float) max;
						tvProgress
								.setText(String.valueOf((int) (percent * 100))
										+ "%");
					}
				});

		pcDownload.setProgress(current);
		pcDownload.setMax(total);


		ImageView ivCancel = (ImageView) waitView.findViewById(R.id.ivCancel);

		ivCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//取消下载
				downloadThread.setDownloadCancel(true);
			}
		});

	}

	/**
	 * Once current reaches or passes total, for example 2048 of 2048, the dialog is closed here.
	 * The later finish message then closes it again through its null check.
	 */
	public void changeProgress(int current, int total) {
		pcDownload.setProgress(current);
		if (current >= total) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

}
