/*
 * Client for one order on an HTTP order server. callBegin opens an order and records its key,
 * postImage uploads one JPEG at a time as multipart under that key, and callCommit closes the
 * order. Every request goes through post, which returns the parsed JSON only for status 200 with
 * result "OK" and null otherwise, so callers see failure as an empty key or false. The most recent
 * key that was opened or supplied is also kept in a static field, so getURL can build the purchase
 * page link without an instance.
 */
package com.privinex.netprintjapan;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * ネットプリントの注文クライアント(1注文分)
 *  begin で注文を開き、postImage で写真(JPEG)を1枚ずつ送り、commit で注文を確定する。
 *  送り先はシステムプロパティ netprint.url (既定 http://127.0.0.1:8765/netprint)。
 */
public class NetPrint {

	/** 送り先の設定キー */
	public static final String URL_PROPERTY = "netprint.url";
	private static final String DEFAULT_URL = "http://127.0.0.1:8765/netprint";

	/** 現在の注文番号(最後に開いた/指定された注文) */
	private static String currentOrderKey = "";

	private String orderKey;

	/**
	 * @param orderKey 注文番号。空文字の場合は callBegin で新しい注文を開く
	 */
	public NetPrint(String orderKey) {
		// A null key becomes "". A non-empty key also replaces the static current key.
		this.orderKey = orderKey == null ? "" : orderKey;
		if (this.orderKey.length() > 0) {
			currentOrderKey = this.orderKey;
		}
	}

	/** 現在の注文番号 */
	public static String getOrderKey() {
		return currentOrderKey;
	}

	/** 現在の注文の購入手続きページ */
	public static String getURL() {
		try {
			// Example: key "a b" gives the base URL plus "/order?orderkey=a+b", because URLEncoder
			// turns spaces into +.
			return getBaseURL() + "/order?orderkey=" + URLEncoder.encode(currentOrderKey, "UTF-8");
		} catch (Exception e) {
			return getBaseURL() + "/order";
		}
	}

	private static String getBaseURL() {
		// Read again on each call, so a changed property applies to later requests.
		return System.getProperty(URL_PROPERTY, DEFAULT_URL);
	}

	/**
	 * 注文を開く
	 * @return 新しい注文番号(失敗時は空文字)
	 */
	public String callBegin() {
		// With no arguments, form() sends an empty form body.
		JSONObject json = post("/begin", form());
		if (json == null) {
			return "";
		}
		// An OK response without orderkey yields "", which also clears the static current key.
		orderKey = json.optString("orderkey", "");
		currentOrderKey = orderKey;
		return orderKey;
	}

	/**
	 * 写真を1枚送る
	 * @param path 写真(JPEG)のパス
	 * @return 受け付けられた場合true
	 */
	public boolean postImage(String path) {
		try {
			File file = new File(path);
			// Missing paths and directories return false before any network call is made.
			if (!file.isFile()) {
				return false;
			}
			HttpEntity entity = MultipartEntityBuilder.create()
					.addTextBody("orderkey", orderKey)
					.addBinaryBody("image", file, ContentType.create("image/jpeg"), file.getName())
					.build();
			return post("/image", entity) != null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 注文を確定する
	 * @return 確定できた場合true
	 */
	public boolean callCommit() {
		return post("/commit", form("orderkey", orderKey)) != null;
	}

	/**
	 * 送信して結果を受け取る
	 * @return result が OK の応答、それ以外は null
	 */
	private JSONObject post(String path, HttpEntity entity) {
		// form returns null when encoding fails; that is reported as failure, the same as a bad
		// response.
		if (entity == null) {
			return null;
		}
		// A new client is created for each request and shut down in finally, so no connection
		// outlives the call.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(getBaseURL() + path);
			httppost.setEntity(entity);
			HttpResponse response = client.execute(httppost);
			// The body is read before the status check, so the entity is consumed even when the
			// result is discarded.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != 200 || body == null || body.length() == 0) {
				return null;
			}
			JSONObject json = new JSONObject(body);
			if (!"OK".equals(json.optString("result"))) {
				return null;
			}
			return json;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/** フォーム送信の項目(名前と値を交互に) */
	private static UrlEncodedFormEntity form(String... nameValues) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Arguments are taken in pairs, so a trailing name without a value is ignored;
		// form("a","1","b") sends only a=1.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		try {
			return new UrlEncodedFormEntity(params, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
