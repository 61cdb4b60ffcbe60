package com.quabemex.traffic.util.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP GET over HttpURLConnection. Subclasses give the URL, accept or refuse the status code and
 * read the body; the response headers are kept with lower-case names.
 */
public abstract class BaseHttp {

	private Map<String, List<String>> mResponseHeader = new HashMap<String, List<String>>();

	protected abstract String getUrl();

	protected abstract boolean onResponse(int httpStatusCode);

	protected abstract void onReceive(InputStream is) throws Exception;

	protected abstract void onError(Exception e);

	protected Map<String, List<String>> getResponseHeader() {
		return mResponseHeader;
	}

	/** 执行请求 */
	public void execute() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(getUrl()).openConnection();
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(20 * 1000);
			int code = conn.getResponseCode();
			mResponseHeader = new HashMap<String, List<String>>();
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
				if (e.getKey() != null) mResponseHeader.put(e.getKey().toLowerCase(), e.getValue());
			}
			if (onResponse(code)) onReceive(conn.getInputStream());
		} catch (Exception e) {
			onError(e);
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
