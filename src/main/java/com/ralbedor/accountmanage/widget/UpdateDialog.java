/*
 * Shows a custom dialog that displays a message with back and confirm buttons, where confirm
 * downloads the APK at the given URL into image_phone.apk in the external cache directory through
 * a DownloadThread. That thread reports back through the handler field. On the finish message, the
 * handler takes the saved path from the message object and passes it to installAPK, which opens
 * the system package installer. Progress messages arrive but change nothing.
 */
package com.ralbedor.accountmanage.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.multicast.Constants;
import com.ralbedor.accountmanage.util.DownloadThread;

import java.io.File;

public class UpdateDialog {
	public Context context;
	private String mApkUrl;
	
	/**
	 * The context builds the dialog, locates the cache directory and launches the installer; the
	 * URL is only read when confirm is pressed.
	 */
	public UpdateDialog(Context context, String apkUrl) {
		this.context = context;
		this.mApkUrl = apkUrl;
	}
	
	
	 public void showDialog(String msg) {            
	        final AlertDialog.Builder builder = new AlertDialog.Builder(context);  
	        final  View view = View.inflate(context,
					R.layout.update_dialog_layout, null);
	        builder.setView(view);  
	        final AlertDialog dialog = builder.create();  
	        dialog.show();//显示对话框
	        dialog.setCanceledOnTouchOutside(false);
	        
			// This runs after show() because the inflated view only gets parent containers once
			// the dialog window holds it. Clearing their backgrounds lets the layout's own
			// background show, and any failure here is ignored so the dialog still works.
			try {
				ViewGroup parent = (ViewGroup) view.getParent();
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
	        
	        //设置对话框消息
			TextView dialog_message = (TextView) view
					.findViewById(R.id.dialog_message);
			dialog_message.setText(msg);
			
	       //获取按钮
			Button dialog_back = (Button) view
					.findViewById(R.id.dialog_back);
			Button dialog_confirm = (Button) view
					.findViewById(R.id.dialog_confirm);
			
			//按钮监听
			dialog_back.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					//取消对话框
	                dialog.cancel(); 
				}
			});
			
			dialog_confirm.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The handler is passed in so the thread's messages reach handleMessage below.
					// The dialog closes right away, so no progress is shown here.
					new DownloadThread(mApkUrl, context.getExternalCacheDir()+"/image_phone.apk", handler, Constants.DOWNLOAD_TYPE_FILE).start();
					dialog.cancel();  
				}
			});
	    }  
	 
	   
		/**
		 * A Handler made with the no-argument constructor delivers messages on the looper of the
		 * thread that constructed this object.
		 */
		Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//多线程下载器下载进度更新
			case Constants.MSG_APK_UPDATE_ING:
				// 进度改变
				break;
			//多线程下载器下载完成
			case Constants.MSG_APK_UPDATE_FINISH:
				// 完成
				String apkPath = msg.obj.toString();
				Log.i("kestrel", "apkPath: " + apkPath);
				installAPK(apkPath, context);
				break;
			}
		};
	};
		
		/**
		 * 安装应用，直接跳到系统安装界面
		 */
		public boolean installAPK(String path, Context context){
			Log.i("kestrel", "installAPK: " + path);
			File apkFile = new File(path);
			// This stays false unless startActivity returns without throwing. Any exception is
			// logged and reported as false instead of being rethrown.
			boolean flag = false;
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A file URI built from the path, together with the Android package MIME type,
				// lets the system installer take the intent.
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				context.startActivity(intent);
				flag = true;
			} catch (Exception e) {
				Log.i("kestrel", e.getMessage());
			}
			return flag;
		} 
		

}
