/*
 * Posts the purchase history to the web server on a background thread and hands the resulting code
 * to PrintPhoto.record. The form fields come mostly from PrintPhoto's static getters, plus this
 * instance's send date. The URL is the web_server_domain string resource followed by
 * Def.URL_PRINT_BUY_HISTORY. When the first sysmsg entry in the reply has code 502, the post is
 * repeated recursively, limited by a counter that all instances share.
 */
package com.privinex.piqup.task;

import android.content.Context;
import android.os.AsyncTask;

import com.privinex.piqup.Def;
import com.privinex.piqup.R;
import com.privinex.piqup.photoprint.PrintPhoto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CFLog extends AsyncTask<Integer, Integer, Integer> {
	/**
	 * Static, so it is shared across instances, and each constructor call replaces it with the
	 * newest context.
	 */
	private static Context context = null;
	private PrintPhoto printPhoto;

	/**
	 * Static count of 502 retries; retries stop once it reaches POST_COUNT_MAX.
	 */
	private static int post_counter = 0;
	private static int POST_COUNT_MAX = 3;

	public CFLog(PrintPhoto printPhoto, Context context) {
		this.printPhoto = printPhoto;
		this.context = context;

	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Integer doInBackground(Integer... params) {
		int ret = 0;

		// The code is 0 on success, on a non-200 status, on an empty body and on unhandled sysmsg
		// codes, or -1, -2 or -3 for protocol, I/O and other exceptions; the task result itself is
		// always null.
		ret = sendBuyHistory();

		PrintPhoto.record(ret);

		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
	}

	/** 購入履歴をサーバへ送信する */
	private int sendBuyHistory() {
		int ret = 0;
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		String sendDate = printPhoto.getSendDate();

		params.add(new BasicNameValuePair("step", String.valueOf(PrintPhoto
				.getStep())));
		params.add(new BasicNameValuePair("date", sendDate));
		params.add(new BasicNameValuePair("orderkey", PrintPhoto.getOrderkey()));
		params.add(new BasicNameValuePair("picnum", String.valueOf(PrintPhoto
				.getOrderPicNum())));
		params.add(new BasicNameValuePair("inherit", String.valueOf(PrintPhoto
				.getInherit())));
		params.add(new BasicNameValuePair("print_type", String
				.valueOf(PrintPhoto.getPrintType())));
		params.add(new BasicNameValuePair("user_id", PrintPhoto.getUserId()));

		DefaultHttpClient httpClient = null;
		HttpPost httppost = null;

		try {
			final String ORDER_URL = context.getResources().getString(
					R.string.web_server_domain)
					+ Def.URL_PRINT_BUY_HISTORY;
			httppost = new HttpPost(ORDER_URL);
			httpClient = new DefaultHttpClient();
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httppost);

			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				HttpEntity entity = response.getEntity();
				String res_str = EntityUtils.toString(entity, "UTF-8");
				if (res_str == null || res_str.equals("")) {
					return ret;
				}
				JSONObject json = new JSONObject(res_str);
				if (json.has("sysmsg")) {
					JSONObject sysmsg_obj = json.getJSONArray("sysmsg")
							.getJSONObject(0);
					String err_code = sysmsg_obj.optString("code");
					if (err_code.equals("200")) {

					} else if (err_code.equals("502")) {
						// 502の場合は上限回数まで再送する
						if (post_counter < POST_COUNT_MAX) {
							post_counter++;
							ret = sendBuyHistory();
						}

					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			ret = -1;
		} catch (IOException e) {
			e.printStackTrace();
			ret = -2;
		} catch (Exception e) {
			e.printStackTrace();
			ret = -3;
		}

		return ret;
	}

}
