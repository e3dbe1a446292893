/*
 * Sends a form POST or a GET and returns the whole response body as a UTF-8 string, or null on any
 * exception. Each call builds its own client and shuts its connection manager down in finally, so
 * no call shares a client with another. The status code is not checked, so the body of any status
 * is returned the same way.
 */
package com.ralbedor.accountmanage.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EncodingUtils;

public class RESTHelper {
	static final String sUSER_AGENT =
            "Mozilla/5.0 (Linux; Android 4.1.1; MI 2 Build/JRO03L) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/29.0.1547.59 Mobile Safari/537.36";
	/**
	 * Only a 6-second connect timeout is set here. setParams is not applied, so the user agent and
	 * socket timeout stay at the client defaults.
	 */
	public static String post(String url, List<NameValuePair> params) {
		String strResult = null;
		HttpClient httpClient = new DefaultHttpClient();

		// 请求超时
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
		HttpPost httpPost = new HttpPost(url);
		try {
			HttpEntity httpEntity = null;
			String entityContent = null;
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			// setHeader replaces the header set just before, so the request carries the
			// charset=utf-8 form.
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");

			HttpResponse httpResp = httpClient.execute(httpPost);
			httpEntity = httpResp.getEntity();
			InputStream is = httpEntity.getContent();
			byte[] buff = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The whole body is collected before decoding, so a multibyte character split across
			// two reads still decodes correctly.
			while (true) {
				int len = is.read(buff);
				if (len == -1)
					break;
				bos.write(buff, 0, len);
			}
			entityContent = EncodingUtils.getString(bos.toByteArray(), "UTF-8");
			strResult = entityContent;

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return strResult;
	}
	
	   public static String get(String uri ,List<NameValuePair> params){
	        HttpClient client = new DefaultHttpClient();
	        String strResult = null;
	        setParams(client);
	        HttpGet httpGets = new HttpGet(uri + URLEncodedUtils.format(params, "UTF-8"));
	        try {
	            HttpResponse httpResp = client.execute(httpGets);
	            HttpEntity httpEntity = httpResp.getEntity();
	            InputStream is = httpEntity.getContent();
	            byte[] buff = new byte[1024];
	            ByteArrayOutputStream bos=new ByteArrayOutputStream();
	            while (true) {
	                int len = is.read(buff);
	                if (len == -1)
	                    break;
	                bos.write(buff, 0, len);
	            }
	            strResult = EncodingUtils.getString(bos.toByteArray(), "UTF-8");

	        } catch (ParseException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            client.getConnectionManager().shutdown();
	        }
	        return strResult;
	    }
	   
	   /**
	    * Sets the user agent, HTTP/1.1, TCP no-delay, and 15-second connect and read timeouts, the
	    * same values DownloadThread uses.
	    */
	   private static void setParams(final HttpClient httpClient) {
	    	HttpProtocolParams.setUserAgent(httpClient.getParams(), sUSER_AGENT);
	    	HttpProtocolParams.setVersion(httpClient.getParams(), HttpVersion.HTTP_1_1);
	    	HttpConnectionParams.setTcpNoDelay(httpClient.getParams(), true);
	    	HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15*1000);		//设置请求超时时间
	    	HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15*1000);
	    }
}
