/*
 * Downloads one URL on its own thread and reports to a Handler in one of two modes, chosen by the
 * type given to the constructor. File mode streams the body into a file and posts begin, progress,
 * then finish or cancel messages. Config mode reads the body as GBK text, parses it as JSON,
 * copies versionCode, versionName and url into AppConstantS, and posts the raw text. Message codes
 * and download types come from the multicast Constants class, not the util one, and another thread
 * can stop a file download through setDownloadCancel.
 */
package com.ralbedor.accountmanage.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralbedor.accountmanage.AppConstantS;
import com.ralbedor.accountmanage.multicast.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class DownloadThread extends Thread {
	
	private String mUrl;
	private String mPath;
	private Handler mHandler;
	private int mType = 0;
    private boolean mRunning = true;
    /**
     * Volatile because setDownloadCancel runs on another thread while run reads the flag before
     * each chunk.
     */
    private volatile boolean mCancel = false;
    
    /**
     * Shared by all instances. It gives up once a request has run four times and never retries
     * after the server sent no response. Otherwise it retries only requests without a body, so the
     * GET used here gets up to three more tries.
     */
    static private HttpRequestRetryHandler httpRetryMethod = new HttpRequestRetryHandler() {
        public boolean retryRequest(IOException exception, int executionCount,
                HttpContext context) {
            if (executionCount >= 4) {
                return false;
            }
            if (exception instanceof NoHttpResponseException) {
                return false;
            }
            HttpRequest request = (HttpRequest) context
                    .getAttribute(ExecutionContext.HTTP_REQUEST);
            if (!(request instanceof HttpEntityEnclosingRequest)) {
                return true;
            }
            return false;
        }
    };

    static final String sUSER_AGENT =
            "Mozilla/5.0 (Linux; Android 4.1.1; MI 2 Build/JRO03L) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/29.0.1547.59 Mobile Safari/537.36";
	
	/**
	 * apkPath is the target file in file mode, and it is also the obj of the finish, cancel and
	 * fail messages.
	 */
	public DownloadThread(String url, String apkPath, Handler handler, int downloadType) {
		mUrl = url;
		mPath = apkPath;
		mHandler = handler;
		mType = downloadType;
	}
   
    private void setParams(final HttpClient httpClient) {
    	HttpProtocolParams.setUserAgent(httpClient.getParams(), sUSER_AGENT);
    	HttpProtocolParams.setVersion(httpClient.getParams(), HttpVersion.HTTP_1_1);
    	HttpConnectionParams.setTcpNoDelay(httpClient.getParams(), true);
    	// The same 15 seconds applies to the connect timeout on the next line.
    	HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15*1000);		//设置请求超时时间
    	HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15*1000);
    }

	@Override
	public void run() {
		long current = 0;                //当前下载的位置
		DefaultHttpClient client = new DefaultHttpClient();
		setParams(client);
        client.setHttpRequestRetryHandler(httpRetryMethod);

        RandomAccessFile downFile = null;
        BufferedInputStream BIS = null;
        BufferedReader reader = null;
		try {
			HttpGet httpgets = new HttpGet(mUrl);
			HttpResponse response = client.execute(httpgets);
			
			int drvStatusCode = response.getStatusLine().getStatusCode();
			// A 206 is treated like a 200. Any other status is only logged, and the handler gets
			// no message.
			if (drvStatusCode == HttpStatus.SC_OK || drvStatusCode == HttpStatus.SC_PARTIAL_CONTENT) {
				Log.i("aaron", "HttpStatus.SC_OK");
										
				HttpEntity httpEntity = response.getEntity();
				// current is still 0 here, so the total equals the entity's reported length.
				long drvTotalSize = current + httpEntity.getContentLength();
				
				BIS = new BufferedInputStream(httpEntity.getContent());
	            byte[] b = new byte[1024 * 8];
	            int j = 0;
				if (mType == Constants.DOWNLOAD_TYPE_FILE) {//可先通过httpEntity.getContentLength获取目标长度
					// Opening with rwd and then setting the length to 0 drops any earlier content,
					// so each run writes from byte 0.
					downFile = new RandomAccessFile(mPath, "rwd");
					downFile.setLength(0);
					Message msg = Message.obtain();
					msg.what = Constants.MSG_APK_UPDATE_BEGIN;
					msg.arg1 = (int) current;
					msg.arg2 = (int) drvTotalSize;
					mHandler.sendMessage(msg);
					
					// 每次读取前先报告一次进度
					while (mRunning && !mCancel) {
						Log.i("aaron", "current/total: " + current + "/" + drvTotalSize);
						
						// Progress is posted before each read, so the last progress message shows
						// the full size. For a 20000-byte body read in full 8 KB chunks it reports
						// 0, 8192, 16384 and 20000, then read returns -1 and the loop ends.
						Message msg2 = Message.obtain();
						msg2.what = Constants.MSG_APK_UPDATE_ING;
						msg2.arg1 = (int) current;
						msg2.arg2 = (int) drvTotalSize;
						mHandler.sendMessage(msg2);
						
						j = BIS.read(b);
						if (j == -1) {
							break;
						}
						downFile.write(b, 0, j);
						current += j;
					}
					// A cancel ends the loop before the next read and sends CANCEL instead of
					// FINISH; the partly written file is left in place.
					if (!mCancel) {
						Message msg3 = new Message();
						msg3.what = Constants.MSG_APK_UPDATE_FINISH;
						msg3.obj = mPath;		//success info
						mHandler.sendMessage(msg3);
					} else {
						Message msg3 = new Message();
						msg3.what = Constants.MSG_APK_UPDATE_CANCEL;
						msg3.obj = mPath;		//cancel info
						mHandler.sendMessage(msg3);
					}
				} else if (mType == Constants.DOWNLOAD_TYPE_CONFIG) {
					reader = new BufferedReader(new InputStreamReader(BIS , "GBK"));
		   			// Lines are joined without separators before parsing.
		   			StringBuilder strBuilder = new StringBuilder();
		   	        String line = null;
		   	        while ((line = reader.readLine()) != null) {
		   	        	strBuilder.append(line);
		   	        }
		   	        Log.i("aaron", "configStr: " + strBuilder.toString());
		   	        // A body that is not valid JSON throws here and goes to the outer catch, so
		   	        // the handler gets MSG_APK_UPDATE_FAIL instead of the config message.
		   	        JSONObject config = new JSONObject(strBuilder.toString());
					// Each field is copied only if present. An error, such as a non-numeric
					// versionCode, is swallowed and skips the fields after it, but the config
					// message is still sent.
					try {
			   	        if (config.has("versionCode")) {
			               AppConstantS.versionCode = config.getInt("versionCode");			//服务端版本号
			   	        }
			   	        if (config.has("versionName")) {
			               AppConstantS.versionName = config.getString("versionName");		//服务端版本名称
			   	        }
			   	        if (config.has("url")) {
			               AppConstantS.apkUrl = config.getString("url");					//apk下载地址
			   	        }
					} catch (Exception e) {
					}
		   	        try {
						Message msg3 = new Message();
						msg3.what = Constants.MSG_UPDATE_CONFIG_INFO;
						msg3.obj = strBuilder.toString();
						mHandler.sendMessage(msg3);
		   	        } catch (Exception e) {
						System.out.println("抛了个异常");
					}
				}
			} else {
				Log.i("aaron", "connect server fail.");
			}
		} catch(Exception e) {  
			System.out.println("抛了个异常");
			// Any exception in either mode during the request, read, write or parse lands here and
			// reports failure with the path.
			Message msg4 = new Message();
			msg4.what = Constants.MSG_APK_UPDATE_FAIL;
			msg4.obj = mPath;		//fail info
			mHandler.sendMessage(msg4);
		} finally {
			try {
				client.getConnectionManager().shutdown();
				if (BIS != null) BIS.close();
				if (downFile != null) downFile.close();
				if (reader != null) reader.close();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Only the file-mode loop checks this flag; config mode always reads to the end.
	 */
	public void setDownloadCancel(boolean isCancel) {
		mCancel = isCancel;
	}
}
