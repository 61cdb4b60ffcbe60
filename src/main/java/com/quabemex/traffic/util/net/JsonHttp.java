/*
 * Fetches a text response over HTTP by supplying BaseHttp's protected hooks. setUrl stores the
 * address that getUrl hands back, onResponse accepts only status 200, and onReceive reads the body
 * as UTF-8 into a field that getResponse returns. getResponse gives null until onReceive has run,
 * and an empty string if reading failed.
 */
package com.quabemex.traffic.util.net;

import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class JsonHttp extends BaseHttp{

	private static final String TAG = JsonHttp.class.getSimpleName();
	private String mUrl, mResponse;
	
	public void setUrl(String url){
		MyLog.e(TAG, "url="+url);
		mUrl = url;
	}
	protected String getUrl(){
		return mUrl;
	}
	protected boolean onResponse(int httpStatusCode){
		MyLog.e(TAG, "httpStatusCode="+httpStatusCode);
		// Any other code counts as failure, including other 2xx codes such as 204.
		if(httpStatusCode==HttpURLConnection.HTTP_OK)
			return true;
		else
			return false;
	}
	protected void onReceive(InputStream is){
		try {
			// The header is read only for logging, and its value does not limit how much of the
			// body is read.
			String contentLength = Tools.convertObject(getResponseHeader().get("content-length"));
			MyLog.e(TAG, "content-length="+contentLength);
			mResponse = Tools.convertObject(InputStreamToString(is));
		} catch (Exception e) {
			e.printStackTrace();
			mResponse = "";
		} 
	}
	public String getResponse(){
		return mResponse;
	}
	protected void onError(Exception e){
		e.printStackTrace();
	} 
	
	public static String InputStreamToString(InputStream is) {
		if (is != null) {
			StringBuilder result = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				// readLine strips line endings, so each line gets one "\n" back. For example,
				// "a\r\nb" becomes "a\nb\n".
				for (String line = reader.readLine(); line != null; line = reader
						.readLine()) {
					result.append(line + "\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result.toString();
		} else {
			// A null stream gives null, while a failed read gives partial text.
			return null;
		}
	}
}
