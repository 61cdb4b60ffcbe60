/*
 * Fetches a JSON reply whose own "Encoding" field decides how its bytes are decoded. The body is
 * first read byte-for-byte as ISO-8859-1 and parsed to find that field, then re-decoded as GBK or
 * UTF-8. As with the URL and status hooks, only status 200 is accepted, and the decoded text is
 * kept for getResponse. onReceive declares throws Exception, so failures in its own calls reach
 * the caller instead of being caught.
 */
package com.quabemex.traffic.util.net;

import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class TrafficHttp extends BaseHttp {

	private static final String TAG = TrafficHttp.class.getSimpleName();

	private String mUrl, mResponse;

	public void setUrl(String url) {
		MyLog.e(TAG, "url=" + url);
		mUrl = url;
	}

	protected String getUrl() {
		return mUrl;
	}

	protected boolean onResponse(int httpStatusCode) {
		MyLog.e(TAG, "httpStatusCode=" + httpStatusCode);
		if (httpStatusCode == HttpURLConnection.HTTP_OK)
			return true;
		else
			return false;
	}

	protected void onReceive(InputStream is) throws Exception {
		
			getResponseHeader();
			mResponse = Tools.convertObject(InputStreamToString(is));
			
				
		
	}

	public String getResponse() {
		return mResponse;
	}

	protected void onError(Exception e) {
		e.printStackTrace();
	}

	public static String InputStreamToString(InputStream is) {
		if (is != null) {
			// This value stays empty if reading, parsing or decoding fails, so such failures
			// return "" rather than null.
			String result = new String();
			try {
				// Read as ISO-8859-1 to keep the raw bytes, then decode them
				// with the charset named in the response's "Encoding" field.
				StringBuilder _temp = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso8859-1"));
				for (String line = reader.readLine(); line != null; line = reader
						.readLine()) {
					_temp.append(line + "\n");
				}
				MyLog.e(TAG, "==========_temp===" + _temp.toString());
				// The whole body must be one JSON object. Otherwise the resulting JSONException
				// skips decoding and the empty result is returned.
				JSONObject jo = new JSONObject(_temp.toString());
				// A missing or JSON-null Encoding yields "", which falls through to UTF-8.
				String charformat = jo.isNull("Encoding") ? "" : jo
						.getString("Encoding");

				MyLog.e(TAG, "charformat=" + charformat);
				// The match is exact and case-sensitive, so "GB2312" or "gbk" are decoded as
				// UTF-8.
				if (charformat.equals("gb2312")) {
					// GBK is a superset of GB2312, so it decodes any GB2312 text.
					result = new String(_temp.toString().getBytes("iso8859-1"),
							"GBK");
				} else {
					result = new String(_temp.toString().getBytes("iso8859-1"),
							"utf-8");
				}
				MyLog.e(TAG, "==========result===" + result.toString());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// The stream is closed whether or not decoding succeeded.
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return result.toString();
		} else {
			return null;
		}
	}
}
