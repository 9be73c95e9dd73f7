/*
 * Wraps a remote file-storage HTTP API in static calls that list folders and files, create and
 * rename folders, upload images, change a folder's public status and fetch user info. Each request
 * method first reads the token pair from YahooConnect and does nothing unless both are non-empty.
 * It then gets its URL and HTTP verb from YBoxProtocol and sends the access token as a Bearer
 * Authorization header. Responses come back as parsed XML objects, booleans or raw status codes.
 * checkDirs and getFiles walk 100-entry pages through checkDir and getLimitFiles, and both of
 * those delegate to getDirFiles.
 */
package com.cf.yahoo.android.box;

import android.content.Context;
import android.util.Pair;

import com.cf.yahoo.android.box.xmldata.Object;
import com.cf.yahoo.android.box.xmldata.ObjectList;
import com.cf.yahoo.android.box.xmldata.User;
import com.cf.yahoo.android.yconnect.YahooConnect;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class YBoxAPIManager {
	private static final String EMPTY_STRING		= "";
	private static final String AUTHMARK 			= "Bearer ";
	private static final String AUTHORIZATION 		= "Authorization";
	private static final String HOST 				= "Host";
	private static final int BUFFER_SIZE			 = 8192;

	
	/**
	 * 507 is the HTTP Insufficient Storage status, so callers can compare the code returned by
	 * uploadImage against it.
	 */
	public static int QUOTA_OVER_IF_OPERATE = 507;

	/**
	 * Returns null when either token is empty, when the status is not 200 or 201, when the body is
	 * empty, or when parsing fails. Only MalformedURLException is caught, so an IOException from
	 * connecting or reading reaches the caller.
	 */
	public static User getUserInfo(Context context) throws IOException{
		// Yahoo!OpenID Connect(OAuth2.0)のSDKからAccess Token、Refresh Tokenを取得
		Pair<String, String> token = YahooConnect.getTokens(context);

		User user = null;
		// token.first is the access token placed in the header; token.second is only checked for
		// being non-empty.
		if (!token.first.equals(EMPTY_STRING) && !token.second.equals(EMPTY_STRING)) {
			StringBuffer buffer = new StringBuffer();

			String uri = YBoxProtocol.getUserInfoURI(YahooConnect.getUserId(context));
			try {
				HttpURLConnection connection = (HttpURLConnection) (new URL(uri)).openConnection();
				connection.setRequestMethod(YBoxProtocol.getMethodType(YBoxProtocol.YBOX_API_USERINFO));
				connection.setRequestProperty(AUTHORIZATION, AUTHMARK + token.first);
				connection.setRequestProperty(HOST, "ex.box.yahooapis.jp");
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setDoInput(true);
				connection.connect();

				// 結果取得
				int response_code = connection.getResponseCode();

				if ( response_code == HttpURLConnection.HTTP_OK || response_code == HttpURLConnection.HTTP_CREATED  ) {
					// Lines are appended without their separators, so the XML is parsed as one
					// unbroken string.
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String str = null;
					while (null != (str = reader.readLine())) {
						buffer.append(str);
					}
					if (buffer != null && buffer.length() > 0) {
						user = (User) YBoxProtocol.parseXML(context, YBoxProtocol.YBOX_API_USERINFO,
								new ByteArrayInputStream(buffer.toString().getBytes()));
					}
					// ユーザ情報が取得できたらサービスの利用状態を保存
					if (user != null) {
						// The service status is stored through YahooConnect only when parsing
						// produced a User.
						YahooConnect.setServiceState(context, user.service_status);
					}
					reader.close();
				}

				connection.disconnect();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} 
		}

		return user;
	}

	/**
	 * Fetches a single page of at most 100 entries; callers pass offsets 1, 101, 201 and so on.
	 * dir_flg chooses the folder-only list URI or the file-only one. Only 200 counts as success
	 * here, not 201. Any other status, or a caught IOException, returns null, and this request
	 * sets no timeouts.
	 */
	public static ObjectList getDirFiles(Context context, String sid,
			String uniq_id, int offset, boolean dir_flg){
		// Yahoo!OpenID Connect(OAuth2.0)のSDKからAccess Token、Refresh Tokenを取得
		Pair<String, String> token = YahooConnect.getTokens(context);

		ObjectList object_list = null;
		if (!token.first.equals(EMPTY_STRING)
				&& !token.second.equals(EMPTY_STRING)) {
			StringBuffer buffer = new StringBuffer();

			
			try {
				String uri = EMPTY_STRING;
				if(dir_flg)
					uri = YBoxProtocol.getDirListURI(sid, uniq_id,offset, 100);
				else
					uri = YBoxProtocol.getFileListURI(sid, uniq_id,offset, 100);
				

				HttpURLConnection connection = (HttpURLConnection) (new URL(uri)).openConnection();
				// Both list variants use the FILELIST code, so both are sent as GET.
				String method = YBoxProtocol.getMethodType(YBoxProtocol.YBOX_API_FILELIST);
				connection.setRequestMethod(method);
				connection.setRequestProperty(AUTHORIZATION, AUTHMARK + token.first);
				connection.setRequestProperty(HOST, "ex.box.yahooapis.jp");
				connection.setDoInput(true);
				connection.connect();

				// 結果取得
				if ( connection.getResponseCode() == HttpsURLConnection.HTTP_OK ) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String str = null;
					while (null != (str = reader.readLine())) {
						buffer.append(str);
					}
					
					// parseXML returns null when parsing fails, so object_list can be null even
					// after a 200.
					object_list = (ObjectList) YBoxProtocol.parseXML(
							context,YBoxProtocol.YBOX_API_FILELIST, new ByteArrayInputStream(buffer.toString()
					.getBytes()));
					reader.close();
				}

				connection.disconnect();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return object_list;
	}

	/**
	 * POSTs an XML body naming the new folder under the parent uniqueId. On 200 or 201 it returns
	 * the parsed object; otherwise, or on an I/O error, it returns null.
	 */
	public static Object createDir(Context context, String dir, String sid,
			String uniqueId) {
		// Yahoo!OpenID Connect(OAuth2.0)のSDKからAccess Token、Refresh Tokenを取得
		Pair<String, String> token = YahooConnect.getTokens(context);

		Object objct = null;
		if (!token.first.equals(EMPTY_STRING)
				&& !token.second.equals(EMPTY_STRING)) {
			StringBuffer buffer = new StringBuffer();

			try {
				String uri = YBoxProtocol.getMakeFolderURI(sid, uniqueId);
				HttpURLConnection connection = (HttpURLConnection) (new URL(
						uri)).openConnection();
				String method = YBoxProtocol
						.getMethodType(YBoxProtocol.YBOX_API_MAKEFOLDER);
				connection.setRequestMethod(method);
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestProperty(AUTHORIZATION, AUTHMARK
						+ token.first);
				connection.setRequestProperty(HOST, "ex.box.yahooapis.jp");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.connect();
				// The body must be written and closed before getResponseCode, because reading the
				// status is what completes the request.
				OutputStreamWriter writer = new OutputStreamWriter(connection
						.getOutputStream());
				// The body holds the name after getReplaceName, with forbidden characters replaced
				// and the length cut.
				writer.write(YBoxProtocol.getMakeFolder_RequestBody(dir));
				writer.flush();
				writer.close();

				// 結果取得
				int response_code = connection.getResponseCode();
				if ( response_code == HttpURLConnection.HTTP_OK
						|| response_code == HttpURLConnection.HTTP_CREATED ) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));
					String str = null;
					while (null != (str = reader.readLine())) {
						buffer.append(str);
					}

					objct = (Object) YBoxProtocol.parseXML(
							context,
							YBoxProtocol.YBOX_API_MAKEFOLDER,
							new ByteArrayInputStream(buffer.toString().getBytes()));
					// The name is overwritten with dir exactly as passed, not with the sanitized
					// name the server received.
					objct.name = dir;
					reader.close();
				}

				connection.disconnect();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return objct;
	}

	/**
	 * PUTs a name body to the rename URI and returns true only on 200; the response body is never
	 * read.
	 */
	public static boolean rename(Context context, String new_name, String sid, String uniqueId){
		// Yahoo!OpenID Connect(OAuth2.0)のSDKからAccess Token、Refresh Tokenを取得
		Pair<String, String> token = YahooConnect.getTokens(context);

		boolean status = false;
		if (!token.first.equals(EMPTY_STRING) && !token.second.equals(EMPTY_STRING)) {

			try {
				String uri = YBoxProtocol.getRenameURI(sid, uniqueId);
				HttpURLConnection connection = (HttpURLConnection) (new URL(uri)).openConnection();
				String method = YBoxProtocol.getMethodType(YBoxProtocol.YBOX_API_RENAME);
				connection.setRequestMethod(method);
				connection.setRequestProperty(AUTHORIZATION, AUTHMARK + token.first);
				connection.setRequestProperty(HOST, "ex.box.yahooapis.jp");
				connection.setDoOutput(true);
				connection.connect();
				OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
				// Reuses the folder-body builder, so new_name goes through the same character
				// replacement and length cut as createDir.
				writer.write(YBoxProtocol.getMakeFolder_RequestBody(new_name));
				writer.flush();
				writer.close();

				// 結果取得
				if ( connection.getResponseCode() == HttpURLConnection.HTTP_OK ) {

					status = true;

				}
				connection.disconnect();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return status;
	}

	/**
	 * YahooBoxに指定したフォルダが存在するかのチェック
	 * @param context 
	 * @param sid YahooBoxトップの SID
	 * @param uniq_id 検索するフォルダ位置のID
	 * @param folders フォルダ名の一覧
	 * @return	YahooBoxに存在するフォルダオブジェクト一覧
	 */
	public static List<Object> checkDirs(Context context, String sid,
			String uniq_id, String[] folders) {
		// Gathers matches page by page from offset 1 until every name is found or checkDir reports
		// no further page. Example with 3 names and a total of 250: page 1 matches 1 name and
		// continues at offset 101. Page 2 matches 2 more, the list reaches 3, next_flg becomes
		// false, and the loop ends.
		boolean next_flg = true;
		List<Object> exist_obj = new ArrayList<Object>();
		int offset = 1;

		Pair<List<Object>, Boolean> result = null;
		while (true) {
			result = checkDir(context, sid, uniq_id, offset, folders);
			// 100件以下で見つかった
			if (result.first != null && result.first.size() == folders.length) {
				exist_obj.addAll(result.first);
				break;
			} else {
				if (result.first != null && result.first.size() > 0) {
					exist_obj.addAll(result.first);
				}
				// Continues only while the server reports another page and the accumulated matches
				// are still fewer than the names.
				next_flg = result.second && exist_obj.size() < folders.length;
				offset += 100;
			}

			if (!next_flg) {
				break;
			}

		}

		return exist_obj;

	}

	/**
	 * Collects every file entry under uniq_id. Example with a total of 230: offsets 1 and 101 each
	 * see 230 >= offset+100 and continue. At offset 201 the check 230 >= 301 fails, so the loop
	 * stops. A failed request returns an empty list and false, which ends the loop with whatever
	 * was already collected.
	 */
	public static List<Object> getFiles(Context context, String sid, String uniq_id) {
		boolean next_flg = true;
		List<Object> exist_obj = new ArrayList<Object>();
		int offset = 1;


		while (true) {
			Pair<List<Object>, Boolean> result = getLimitFiles(context, sid, uniq_id, offset);
			// The page list can be null, because getLimitFiles hands back _objects unchanged.
			if (result.first != null) {
				exist_obj.addAll(result.first);
			}
			next_flg = result.second;
			offset += 100;
			if (!next_flg) {
				break;
			}

		}

		return exist_obj;

	}

	/**
	 * Matches folder names against one page of folders. The flag asks for another page only when
	 * some name is still unmatched and the total reaches the next page, as getLimitFiles does.
	 */
	private static Pair<List<Object>, Boolean> checkDir(Context context,
			String sid, String rootUniqId, int offset, String[] folders) {
		List<Object> exsits_obj = new ArrayList<Object>();
		boolean next_flg = false;

		// ルートディレクトリの取得を試みる
		ObjectList object_list = getDirFiles(context, sid, rootUniqId, offset, true);
		// If the request fails, the result is an empty list and false, which stops checkDirs.
		if (object_list != null) {
			List<Object> objects = object_list._objects;

			if (objects != null && objects.size() > 0) {
				// Each name takes at most its first match on this page.
				for (String folder : folders) {
					for (Object objct : objects) {
						if (folder.equals(objct.name)) {
							exsits_obj.add(objct);
							break;
						}

					}
				}
			}

			if (exsits_obj.size() != folders.length) {
				// The total is parsed as an int, so a non-numeric value throws
				// NumberFormatException, which is not caught here.
				String total = object_list.TotalResultsAvailable;
				if (Integer.parseInt(total) >= offset + 100) {
					next_flg = true;
				}
			}
		}

		return new Pair<List<Object>, Boolean>(exsits_obj, next_flg);
	}
	
	/**
	 * Returns the page's own object list, which may be null, and sets the flag when total >=
	 * offset + 100. For example, a total of 100 at offset 1 sets it, and a total of 99 does not.
	 */
	private static Pair<List<Object>, Boolean> getLimitFiles(Context context,
			String sid, String uniq_id, int offset) {
		List<Object> exsits_obj = new ArrayList<Object>();
		boolean next_flg = false;

		// ルートディレクトリの取得を試みる
		ObjectList object_list = getDirFiles(context, sid, uniq_id, offset, false);
		if (object_list != null) {
			exsits_obj = object_list._objects;

			int total = Integer.parseInt(object_list.TotalResultsAvailable);
			if ( total >= offset + 100 ) {
				next_flg = true;
			}
			
		}

		return new Pair<List<Object>, Boolean>(exsits_obj, next_flg);
	}


	/**
	 * 画像のアップロード
	 * @param context コンテキストオブジェクト
	 * @param path 画像のパス
	 * @param sid YahooBoxトップの SID
	 * @param uniqueId アップロード先フォルダのID
	 * @param upload_filename アップロード時のファイル名
	 * @return responsecode
	 */
	public static int uploadImage(Context context, String path, String sid,
			String uniqueId, String upload_filename) {
		// Returns 0 when a token is missing or the file does not exist, and -1 on URL, I/O or MD5
		// errors. Otherwise it returns the HTTP status from the server.
		int response_code = 0;
		Pair<String, String> token = YahooConnect.getTokens(context);
		if (!token.first.equals(EMPTY_STRING)
				&& !token.second.equals(EMPTY_STRING)) {
			File file = new File(path);
			if (!file.exists()) {
				return response_code;
			}

			try {
				// Request URL の生成
				String uri = YBoxProtocol.getUoloadURI();

				// MD5の計算
				FileInputStream fileInputStream = new FileInputStream(path);
				MessageDigest digest = MessageDigest.getInstance("MD5");

				int n = 0;
				int file_length = 0;
				byte[] buff = new byte[BUFFER_SIZE];
				while ((n = fileInputStream.read(buff, 0, buff.length)) >= 0) {
					digest.update(buff, 0, n);
					file_length += n;
				}
				fileInputStream.close();

				// MD5ハッシュ値の作成
				byte[] hash = digest.digest();
				StringBuffer hexString = new StringBuffer();

				// Each byte becomes two lowercase hex digits, with a zero added below 0x10. For
				// example, 0x0A becomes "0a" and 0xFF becomes "ff", so the 16-byte MD5 gives 32
				// characters.
				for (int i = 0; i < hash.length; i++) {
					if ((0xff & hash[i]) < 0x10) {
						hexString.append("0"
								+ Integer.toHexString((0xFF & hash[i])));
					} else {
						hexString.append(Integer.toHexString(0xFF & hash[i]));
					}
				}

				// リクエストヘッダの設定
				HttpURLConnection connection = (HttpURLConnection) (new URL(uri))
						.openConnection();
				String method = YBoxProtocol
						.getMethodType(YBoxProtocol.YBOX_API_UPLOAD);
				connection.setRequestMethod(method);
				connection.setRequestProperty(AUTHORIZATION, AUTHMARK
						+ token.first);
				connection.setRequestProperty(HOST,
						"ex.upload.box.yahooapis.jp");
				connection.addRequestProperty("content-length", String.valueOf(file_length));
				connection.setRequestProperty("box-obj-sid", sid);
				connection.setRequestProperty("box-obj-parentuniqid",
						uniqueId);
				// The filename is percent-encoded so that non-ASCII characters can travel in a
				// header value.
				connection.setRequestProperty("box-obj-filename",
						Encode_RFC3986(upload_filename));
				connection.setRequestProperty("box-obj-md5", hexString.toString());
				connection.setRequestProperty("box-force", "1");
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setDoOutput(true);
				connection.connect();


				// POST データの書き込み
				byte[] bodyBuffer = new byte[BUFFER_SIZE];
				FileInputStream inStream = new FileInputStream(path);
				BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());

				// The file is copied in 8192-byte chunks, and each chunk is flushed after it is
				// written.
				while (true) {
					int numbytes = inStream.read(bodyBuffer);
					if (numbytes < 0) {
						break;
					} else {
						outputStream.write(bodyBuffer, 0, numbytes);
						outputStream.flush();
					}
				}

				inStream.close();
				outputStream.close();

				// レスポンスのステータスコード取得
				response_code = connection.getResponseCode();
				outputStream.close();
				connection.disconnect();
			} catch (MalformedURLException e) {
				response_code = -1;
				e.printStackTrace();
			} catch (IOException e) {
				response_code = -1;
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				response_code = -1;
				e.printStackTrace();
			}
		}

		return response_code;
	}

	/**
	 * フォルダの公開状態を設定
	 * 
	 * @param context
	 *            context
	 * @param public_flg
	 *            true で公開、false で公開解除
	 * @param sid
	 *            sid
	 * @param uniqid
	 *            uniqid
	 * @return 成功した場合 true
	 */
	public static boolean setDirectoryStatus(Context context,
			boolean public_flg, String sid, String uniqid) {
		// public_flg chooses PUT or DELETE against the same public-status URI. The method returns
		// true only on 200, and any exception is caught and turned into false.
		boolean ret = false;

		int type = 0;
		if (public_flg) {
			type = YBoxProtocol.YBOX_API_SET_OPENSTATUS;
		} else {
			type = YBoxProtocol.YBOX_API_DELETE_OPENSTATUS;
		}
		// Yahoo!OpenID Connect(OAuth2.0)のSDKからAccess Token、Refresh Tokenを取得
		Pair<String, String> token = YahooConnect.getTokens(context);
		if (!token.first.equals(EMPTY_STRING)
				&& !token.second.equals(EMPTY_STRING)) {

			try {
				// Request URL の生成
				String uri = YBoxProtocol.getOpenStatusURI(sid, uniqid);

				HttpURLConnection connection = (HttpURLConnection) (new URL(uri))
						.openConnection();
				String method = YBoxProtocol.getMethodType(type);

				connection.setRequestMethod(method);
				connection.setRequestProperty(HOST, "ex.box.yahooapis.jp");
				connection.setRequestProperty(AUTHORIZATION, AUTHMARK
						+ token.first);

				connection.connect();
				// レスポンスのステータスコード取得
				if ( connection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
					ret = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Encode RFC3986
	 *
	 * @param uriTemplate Encode object string
	 * @return Encoded string
	 */
	public static String Encode_RFC3986(final String uriTemplate) {
		// Encodes one char at a time by passing it as the path of a URI and taking toASCIIString.
		// That percent-encodes non-ASCII characters as UTF-8 and quotes characters not allowed in
		// a path. For example, "a" stays "a" and a space becomes "%20". If the constructor rejects
		// any single char, the whole input is returned unencoded.
		StringBuffer buf;
		String c;

		buf = new StringBuffer();
		for (int i = 0; i < uriTemplate.length(); i++) {
			c = uriTemplate.substring(i, i + 1);
			try {
				buf.append(new URI(null, null, c, null).toASCIIString());
			} catch (URISyntaxException e) {
				return uriTemplate;
			}
		}
        return buf.toString();
	}
}
