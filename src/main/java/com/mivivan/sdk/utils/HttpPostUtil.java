/*
 * Posts form-encoded parameters to a URL with HttpURLConnection and returns the response body as a
 * string, retrying by recursion on a 500 reply or any exception. When YxdSdkImpl reports
 * encryption on, the body is replaced by SdkUtil.encrypt output and sent as JSON with an x-appid
 * header from SDKGlobal.appInfo, and a non-empty reply is passed through SdkUtil.decrypt with the
 * same key. A session token from SessionManager is attached as the yxdtoken header when present.
 * The private helpers prepare a JSON connection, check a URL prefix and build a default error
 * object.
 */
package com.mivivan.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.mivivan.sdk.config.SDKGlobal;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.session.SessionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostUtil {

	private static final String TAG = "HttpPostUtil";
	/**
	 * Field names of the JSON object built by getDefaultJsonObj.
	 */
	public final static String DEFAULT_RESPONSE_KEY = "description";
	public final static String DEFAULT_TIPS_KEY = "tips";
	// 设置配置请求参数
	private static final int CONNECTION_TIME_OUT = 5000;// 连接超时时间
	private static final int READ_TIME_OUT = 5000;// 读数据超时时间

	/**
	 * post 提交
	 * 
	 * @param mUrl
	 *            提交地址
	 * @param requestParams
	 *            提交的数据参数
	 * @param tryCount
	 *            剩余尝试次数
	 * @return
	 */
	public static String sendPost(String mUrl, TreeMap<String, String> requestParams,
			int tryCount) {

		YxdLog.LogInfo(TAG,"TryCount:" + tryCount + " https post url:" + mUrl);
		// tryCount counts attempts left including this one: sendPost(url, p, 3) tries at most
		// three times, and when all fail the innermost call returns null, which the outer calls
		// pass back.
		if (tryCount < 1) {
			return null;
		} else {
			tryCount--;
		}
		
		String result = "";// 返回的结果
		BufferedReader reader = null;
		String postDatas = "";

		// TreeMap iterates in key order, so {b=2, a="x y"} becomes "a=x+y&b=2"; only values are
		// URL-encoded, keys go out as they are.
		Iterator<Map.Entry<String, String>> it = requestParams.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String key = String.valueOf(entry.getKey());
			String value = String.valueOf(entry.getValue());
			try {
			    postDatas += key + "="
						+ URLEncoder.encode(value, "UTF-8");
			} catch (Exception e) {
			}
			if (it.hasNext()) {
				postDatas += "&";
			}
		}

		YxdLog.LogInfo(TAG,  "https post postData: " + postDatas);
		if(YxdSdkImpl.getInstance().isEncrypt()){
			// The encrypted string replaces the whole form body; the key comes from the SdkConfig
			// held by YxdSdkImpl.
			postDatas = SdkUtil.encrypt(YxdSdkImpl.getInstance().getSdkConfig().getEncryptKey(),postDatas);
			YxdLog.LogInfo(TAG, "url: " + mUrl + "  请求密文内容: " + postDatas);
		}
		HttpURLConnection uCon = null;
		try {
			URL mURL = new URL(mUrl);
			uCon = (HttpURLConnection) mURL.openConnection();
			uCon.setDoInput(true);
			uCon.setDoOutput(true);
			uCon.setUseCaches(false);
			uCon.setConnectTimeout(CONNECTION_TIME_OUT);
			uCon.setReadTimeout(READ_TIME_OUT);
			uCon.setRequestMethod("POST");

			if(YxdSdkImpl.getInstance().isEncrypt()){
				uCon.setRequestProperty("Content-Type", "application/json");
				uCon.setRequestProperty("x-appid", SDKGlobal.appInfo.get("app_id"));
			}else {
				uCon.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
			}
			String session = SessionManager.get().user().token();
			// A null or empty token simply leaves out the yxdtoken header.
			if (!TextUtils.isEmpty(session)) {
				YxdLog.LogInfo(TAG, "session：set");
				uCon.setRequestProperty("yxdtoken", session);
			}
			// Every header must be set before connect, since HttpURLConnection throws
			// IllegalStateException for properties set after connecting.
			uCon.connect();

			OutputStreamWriter osWriter = new OutputStreamWriter(
					uCon.getOutputStream(), "utf-8");
			osWriter.write(postDatas);
			osWriter.flush();
			osWriter.close();

			YxdLog.LogInfo(TAG, "TryCount:" + tryCount + "https post url:" + mUrl + ";  responseCode: "
					+ uCon.getResponseCode());

			// Only a 200 reads a body and only a 500 retries; any other status returns the empty
			// string, which differs from the null returned after all attempts fail.
			if (uCon.getResponseCode() == 200) {
				InputStream isr = uCon.getInputStream();
				reader = new BufferedReader(new InputStreamReader(isr));
				String line = "";
				// Lines are joined without separators, so a multi-line reply comes back as one
				// line.
				while ((line = reader.readLine()) != null) {
					result += line;
				}
				reader.close();
				YxdLog.LogInfo(TAG, "code:200; result = " + result);
				if(YxdSdkImpl.getInstance().isEncrypt()) {
					// Decryption is skipped for an empty body, so an empty reply stays empty.
					if (!TextUtils.isEmpty(result)){
						result = SdkUtil.decrypt(YxdSdkImpl.getInstance().getSdkConfig().getEncryptKey(), result);
						YxdLog.LogInfo(TAG, "url: " + mUrl + "   result解密: " + result);
					}
				}
			} else if (uCon.getResponseCode() == 500) {
				YxdLog.LogErr(TAG,
						"发送 POST 请求出现异常,code: " + uCon.getResponseCode() + ", error: "
								+ uCon.getErrorStream() + "//URL=" + mUrl);
				// The retry passes the already decremented tryCount, so the attempts never exceed
				// the count first given.
				result = sendPost(mUrl, requestParams, tryCount);
			}
		} catch (SocketTimeoutException e) {
			// Timeouts, protocol errors, other I/O failures and any other exception retry the same
			// way; the catches differ only in the logged message.
			YxdLog.LogErr(TAG, "发送 POST 请求出现异常SocketTimeoutException error: "+ e.getMessage() + "//URL=" + mUrl);
			e.printStackTrace();
			result = sendPost(mUrl, requestParams, tryCount);
		} catch (ProtocolException e) {
			YxdLog.LogErr(TAG, "发送 POST 请求出现异常ProtocolException error: "+ e.getMessage() + "//URL=" + mUrl);
			e.printStackTrace();
			result = sendPost(mUrl, requestParams, tryCount);
		} catch (IOException e) {
			YxdLog.LogErr(TAG, "发送 POST 请求出现异常（errorCode:-1010）"+ e.getMessage() + "//URL=" + mUrl);
			e.printStackTrace();
			result = sendPost(mUrl, requestParams, tryCount);
		} catch (Exception e) {
			YxdLog.LogErr(TAG,"发送 POST 请求出现异常Exception error: "+  e.getMessage() + "//URL=" + mUrl);
			e.printStackTrace();
			result = sendPost(mUrl, requestParams, tryCount);
		} finally {
			try {
				// This runs after any nested retry has returned, so each connection is released as
				// its own call unwinds.
				if (uCon != null) {
					uCon.disconnect();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				YxdLog.LogErr(TAG, "发送 POST 请求出现异常IOException error" + ex.getMessage() + "//URL="+ mUrl);
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 设置请求头
	 * 
	 * @param conn
	 * @param headers
	 * @throws IOException
	 */
	private static void setHttpUrlConnection(HttpURLConnection conn,
			Map<String, Object> headers) throws IOException {
		// Prepares a JSON POST with caching and redirects off, applies the given headers after the
		// defaults so they can replace them, then connects; the body is written by the caller
		// afterwards.
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(CONNECTION_TIME_OUT);
		conn.setReadTimeout(READ_TIME_OUT);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("Accept", "application/json;charset=UTF-8");
		conn.setRequestProperty("Pragma:", "no-cache");
		conn.setRequestProperty("Cache-Control", "no-cache");
		conn.setRequestProperty("Content-Type",
				"application/json;charset=UTF-8");
		for (Map.Entry<String, Object> entry : headers.entrySet()) {
			conn.setRequestProperty(entry.getKey(),
					String.valueOf(entry.getValue()));
		}
		conn.connect();
	}

	/**
	 * 判断url是否合法
	 * 
	 * @param url
	 * @return
	 */
	private static boolean isUrlCorrect(String url) {
		// Prefix check only: any string starting with "http" passes, which already covers "https";
		// null is rejected.
		return url == null ? false : url.startsWith("http")
				|| url.startsWith("https");
	}

	/**
	 * 获取一个默认的json对象
	 * 
	 * @param description
	 * @param tips
	 * @param code
	 * @return
	 */
	private static JSONObject getDefaultJsonObj(String description, String tips,
			String code) {
        // A null tips falls back to the yxd_net_error string looked up from the SDK's current
        // Activity, or to "" when there is no Activity; description and code are stored as given.
        if(tips == null){
			Activity activity = YxdSdkImpl.getInstance().getContext();
			if(activity != null){
				tips = ResUtil.stringValue(activity, "yxd_net_error");
			}else{
				tips = "";
			}
		}
		JSONObject result = null;
		try {
			result = new JSONObject();
			result.put("code", code);
			result.put(HttpPostUtil.DEFAULT_RESPONSE_KEY, description);
			result.put(HttpPostUtil.DEFAULT_TIPS_KEY, tips);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
