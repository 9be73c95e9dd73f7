/*
 * Posts a diary entry with optional JPEG attachments to /2/diary/articles/{userId}/@self in a
 * multipart body built by hand. The first part, named "request", holds a JSON object with the
 * title, body and privacy, and each image adds a part named photo1, photo2 and so on. The whole
 * body string is passed as the "Request-Body" entry to doPost, along with an OAuth header. The
 * constructor checks first that a token can be fetched.
 */
package com.cf.mixi.android;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

public class DiaryHandler {
	private MixiConnect mMixiConnect;

	public DiaryHandler(MixiConnect mixiConnect) throws Exception {
		mixiConnect.getAccessToken();
		mMixiConnect = mixiConnect;
	}

	public Map<String, String> postDiary(String userId, String title,
			String body, Map<String, String> privacy, String[] imageFilePath)
			throws Exception {
		Map<String, String> result;
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);

		// serealize request body
		String data = null;
		StringBuilder reqBodyBld = new StringBuilder(); // 日記情報(リクエストボディ)追加用
		// The header declares the boundary "-AabbZ", and multipart delimiter lines are "--" plus
		// the boundary, which gives "---AabbZ" here and "---AabbZ--" as the closing line.
		String boundary = "---AabbZ";
		String CrLf = "\r\n";

		reqBodyBld.append(boundary);
		reqBodyBld.append(CrLf);
		reqBodyBld
				.append("Content-Disposition: form-data; name=\"request\"");
		reqBodyBld.append(CrLf);
		reqBodyBld.append(CrLf);

		// privacy作成
		String group = "";
		String show_users = "";
		// privacy must not be null, and visibility is always written; group and show_users are
		// added only when present: {visibility:"v", group:"g"} gives
		// "privacy":{"visibility":"v","group":"g"}.
		if (privacy.get("group") != null) {
			group = ",\"group\":\"" + (String) privacy.get("group") + "\"";
		}
		if (privacy.get("show_users") != null) {
			show_users = ",\"show_users\":\""
					+ (String) privacy.get("show_users") + "\"";
		}

		// リクエストボディ作成
		String requestBody = "{\"title\":\"" + PhotoHandler.escapeJson(title)
				+ "\",\"body\":\"" + PhotoHandler.escapeJson(body)
				+ "\",\"privacy\":{\"visibility\":\""
				+ (String) privacy.get("visibility") + "\"" + group
				+ show_users + "}}";
		reqBodyBld.append(requestBody);
		reqBodyBld.append(CrLf);

		// 画像ファイル追加
		if (imageFilePath != null) {
			FileInputStream in;
			StringBuilder strBdl;
			int fileLength = imageFilePath.length;
			// Parts are numbered from 1, so the first file becomes "photo1".
			for (int i = 0; i < fileLength; i++) {
				File file = new File(imageFilePath[i]);
				reqBodyBld.append(boundary);
				reqBodyBld.append(CrLf);
				reqBodyBld
						.append("Content-Disposition: form-data; name=\"photo"
								+ Integer.toString(i + 1)
								+ "\"; filename=\"" + file.getName() + "\"");
				reqBodyBld.append(CrLf);
				reqBodyBld.append("Content-Type: image/jpeg");
				reqBodyBld.append(CrLf);
				reqBodyBld.append(CrLf);

				// 画像ファイル追記
				in = new FileInputStream(file);

				strBdl = new StringBuilder();
				while (true) {
					// Bytes are read one at a time and each is written with Integer.toHexString,
					// so 0x0A becomes "a" and 0xFF becomes "ff".
					int c = in.read();
					if (c == -1)
						break;
					strBdl.append(Integer.toHexString(c));
				}
				in.close();
				reqBodyBld.append(strBdl.toString());
				reqBodyBld.append(CrLf);
			}
		}

		reqBodyBld.append(boundary + "--");
		reqBodyBld.append(CrLf);

		data = reqBodyBld.toString();

		// POST
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("Request-Body", data);
		// The user id goes into the path unchanged.
		String path = "/2/diary/articles/" + userId + "/@self";
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data; boundary=-AabbZ");
		headers.put("Authorization", "OAuth "
				+ mMixiConnect.getAccessToken());
		result = http.doPost(mMixiConnect.getAPIHost(),
				mMixiConnect.getPort(), path, postData, false, headers);
		return result;
	}
}
