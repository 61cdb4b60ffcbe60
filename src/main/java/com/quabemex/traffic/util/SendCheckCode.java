/*
 * Encrypts a timestamp with AES into upper-case hex and sends a check code to an SMS gateway
 * through a GET URL whose verify parameter is that hex in lower case. The request uses a blocking
 * HttpURLConnection and reads the whole body byte by byte.
 */
package com.quabemex.traffic.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 发送提醒短信
 */
public class SendCheckCode {

	public static String encrypt(String content, String keyString)
			throws Exception, NoSuchProviderException, NoSuchPaddingException {

		byte[] input = content.getBytes();

		// Both strings use the platform default charset; AES accepts only 16, 24 or 32 key bytes,
		// and init throws otherwise.
		byte[] keyBytes = keyString.getBytes();
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

		// ECB with PKCS7 padding from the "BC" provider; getInstance throws
		// NoSuchProviderException when that provider is not installed.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
		System.out.println(new String(input));
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// getOutputSize leaves room for padding: a 19-byte timestamp pads to 32 bytes, and update
		// plus doFinal fill the buffer while ctLength counts the bytes written.
		byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
		int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
		ctLength += cipher.doFinal(cipherText, ctLength);

		return byte2hex(cipherText);
	}

	public static String byte2hex(byte[] b) { // 一个字节的数，
		StringBuffer sb = new StringBuffer(b.length * 2);
		String tmp = "";
		for (int n = 0; n < b.length; n++) {
			// 整数转成十六进制表示
			tmp = (Integer.toHexString(b[n] & 0XFF));
			if (tmp.length() == 1) {
				sb.append("0");
			}
			sb.append(tmp);
		}
		return sb.toString().toUpperCase(); // 转成大写
	}

	/**
	 * 向手机号发送验证码
	 * 
	 * @param mobile
	 * @return void
	 * @throws Exception
	 * @throws NoSuchPaddingException
	 * @throws NoSuchProviderException
	 */
	public static void sendCheckCode(String mobile, String code)
			throws NoSuchProviderException, NoSuchPaddingException, Exception {

		String url = "http://sms-gateway.example/api/sms/SendCheckCode";
		String para = "";
		para += "?mobile=" + mobile;
		para += "&checkcode=" + code;
		para += "&channel=" + "flowratemanager";
		// A 19-character "yyyy-MM-dd HH:mm:ss" time is what gets encrypted into verify.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String curTime = sdf.format(new Date());
		String verify = SendCheckCode.encrypt(curTime, "YOUR_16_BYTE_KEY");
		para += "&verify=" + verify.toLowerCase();
		getHTMLfromUrl(url + para);
		MyLog.i("mms", url);
	}

	public static String getHTMLfromUrl(String Url) throws Exception {

		URL surl = new URL(Url);
		HttpURLConnection conn = (HttpURLConnection) surl.openConnection();
		try {
			conn.setRequestMethod("GET");
			// Only the connect timeout is set, to 5000 ms.
			conn.setConnectTimeout(5 * 1000);
			MyLog.i("mms", "1.1");
			InputStream inStream = conn.getInputStream();
			MyLog.i("mms", "1.2");
			byte[] data = readInputStream(inStream);
			MyLog.i("mms", "1.3");
			// The body is decoded with the platform default charset.
			return new String(data);
		} finally {
			// disconnect runs in finally, even when reading throws.
			conn.disconnect();
		}
	}

	public static byte[] readInputStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		int len = 0;
		try {
			// read() returns one byte as 0–255 until -1 at the end of the stream; the finally
			// closes the stream even if a read throws.
			while ((len = inStream.read()) != -1) {
				outStream.write(len);
			}
		} finally {
			inStream.close();
		}
		return outStream.toByteArray();
	}

}
