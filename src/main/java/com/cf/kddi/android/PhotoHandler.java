/*
 * Uploads an image to the photo API's /v1/service endpoint through the shared KddiConnectUtilHttp
 * instance. The constructor calls getAccessToken first, so a token failure throws before any
 * upload. postPhoto builds the form fields and sends the token in an OAuth Authorization header.
 */
package com.cf.kddi.android;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PhotoHandler {
	private Kddi mKddiConnect;

	public PhotoHandler(Kddi KddiConnect) throws Exception {
		KddiConnect.getAccessToken();
		mKddiConnect = KddiConnect;
	}

	public Map<String, String> postPhoto(String title, String tags[],
			String imageFilePath) throws Exception {
		Map<String, String> result;
		KddiConnectUtilHttp http = KddiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		Map<String, String> postData = new HashMap<String, String>();
		// Tags are joined with commas and then URL-encoded as one value: {"a","b c"} becomes "a,b
		// c" and then "a%2Cb+c". A null or empty array omits tag_raw.
		if (tags != null && tags.length > 0) {
			StringBuffer tagBrr = new StringBuffer();

			int arrayLength = tags.length;
			tagBrr.append(tags[0]);
			for (int i = 1; i < arrayLength; i++) {
				tagBrr.append(",").append(tags[i]);
			}
			String tagAll = URLEncoder.encode(tagBrr.toString());
			postData.put("tag_raw", tagAll);
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization",
				"OAuth " + mKddiConnect.getAccessToken());

		postData.put("method", "auone.photoapi.media.upload");
		postData.put("format", "json");
		// An empty or null title falls back to the file name: "/sdcard/x.jpg" gives "x.jpg".
		postData.put("media_title",
				URLEncoder.encode(title != null && title.length() > 0 ? title : new File(
						imageFilePath).getName()));
		// This field carries the file path, not its bytes; doPostWithBinary receives it together
		// with the other fields.
		postData.put("media_data", imageFilePath);
		result = http.doPostWithBinary(mKddiConnect.getAPIHost(),
				mKddiConnect.getPort(), "/v1/service", postData, false,
				headers);
		return result;
	}
}
