/*
 * Builds the request URLs, HTTP verbs and XML bodies for the storage API, and turns responses into
 * parsed objects or localized error text. Callers pass one of the YBOX_API_* codes: getURI maps it
 * to an endpoint and getMethodType to a verb, so a new operation needs a case in both. parseXML
 * uses the Simple XML Persister to read a response into User, ObjectList or the data Object,
 * depending on the same code. getReplaceName and getCutPositon clean and shorten names before they
 * go into request bodies.
 */
package com.cf.yahoo.android.box;

import android.content.Context;

import com.cf.yahoo.android.box.xmldata.ObjectList;
import com.cf.yahoo.android.box.xmldata.User;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.simpleframework.xml.core.Persister;

public class YBoxProtocol {
	public static final String YBOX_ROOT_DIR = "piqUp";
	
	// API の接続先 (system property "ybox.api.base"。既定は置き換えサーバ)
	public static final String YBOX_API_BASE = System.getProperty("ybox.api.base", "http://127.0.0.1:8765/box");
	public static final String YBOX_API_USERINFO_URI = YBOX_API_BASE + "/v1/user/fullinfo/";
	public static final String YBOX_API_FILELIST_URI = YBOX_API_BASE + "/v1/filelist/";
	public static final String YBOX_API_MAKEFOLDER_URI = YBOX_API_BASE + "/v1/file/";
	public static final String YBOX_API_UPLOAD_URI = YBOX_API_BASE + "/v1/upload";
	public static final String YBOX_API_GETDLURI_URI = YBOX_API_BASE + "/v1/download/";
	public static final String YBOX_API_SETPUBLIC_URI = YBOX_API_BASE + "/v1/file/public/";

	
	/**
	 * Operation codes shared by getURI, getMethodType and parseXML. Some codes share an endpoint
	 * and differ only by verb, such as 11 and 12.
	 */
	public static final int YBOX_API_USERINFO 		= 1;
	public static final int YBOX_API_FILELIST		= 2;
	public static final int YBOX_API_MAKEFOLDER		= 3;
	public static final int YBOX_API_UPLOAD 		= 4;
	public static final int YBOX_API_GETATTR		= 5;
	public static final int YBOX_API_GETDLURI		= 6;
	public static final int YBOX_API_SETPUBLIC		= 7;
	public static final int YBOX_API_SETPRIVATE		= 8;
	public static final int YBOX_API_RENAME		= 9;
	public static final int YBOX_API_DELETE		= 10;
	public static final int YBOX_API_SET_OPENSTATUS		= 11;
	public static final int YBOX_API_DELETE_OPENSTATUS		= 12;

	public static final String getUserInfoURI(String user_id) {
		return getURI(YBOX_API_USERINFO) + user_id;
	}

	/**
	 * s_pos is the start index and num the page size. %2B encodes '+' so that it is not read as a
	 * space in the query.
	 */
	public static final String getDirListURI(String sid, String uniqid,long s_pos, long num) {
		String uri = getURI(YBOX_API_FILELIST) + sid + "/" + uniqid + "?" + "image=1"
				+ "&sort=%2Bname" + "&filetype=dir" + "&start=" + s_pos
				+ "&results=" + num + "&tree=1";
		return uri;
	}

	public static final String getFileListURI(String sid, String uniqid,long s_pos, long num) {
		String uri = getURI(YBOX_API_FILELIST) + sid + "/" + uniqid + "?" + "image=1"
				+ "&sort=%2Bname" + "&filetype=file" + "&start=" + s_pos
				+ "&results=" + num + "&tree=1";
		return uri;
	}
	/**
	 * Unlike the list builders above, this adds a slash before the query, writes the sort value
	 * without percent-encoding, and sends no image or tree parameter.
	 */
	public static final String getAlbumListURI(String sid, String uniqid,long s_pos, long num) {
		String uri = getURI(YBOX_API_FILELIST) + sid + "/" + uniqid + "/" + "?" + "" +
				"sort=+name" + "&filetype=dir" + "&start=" + s_pos +
				"&results=" + num;
		return uri;
	}

	public static final String getMakeFolderURI(String sid, String uniqid) {
		return getURI(YBOX_API_MAKEFOLDER) + sid + "/" + uniqid
		+ "?output=xml&rename=0";
	}
	
	/**
	 * Uses the same /v1/file/ endpoint as folder creation; only the query selects the rename
	 * action.
	 */
	public static final String getRenameURI(String sid, String uniqid) {
		return getURI(YBOX_API_MAKEFOLDER) + sid + "/" + uniqid
		+ "?action=rename&output=xml";
	}
	
	public static final String getFileAttrURI(String sid, String uniqid) {
		return getURI(YBOX_API_GETATTR) + sid + "/" + uniqid+"/attr";
	}
	
	/**
	 * データダウンロードURLの取得
	 * @param sid
	 * @param uniqid
	 * @return downloadURL
	 */
	public static final String getDownloadURI(String sid, String uniqid) {
		return getURI(YBOX_API_GETDLURI) + sid + "/" + uniqid;
	}
	
	public static final String getUoloadURI() {
		return getURI(YBOX_API_UPLOAD);
	}
	
	/**
	 * Both set and unset use this URL; the verb alone tells them apart.
	 */
	public static final String getOpenStatusURI(String sid, String uniqid) {
		return getURI(YBoxProtocol.YBOX_API_SET_OPENSTATUS) + sid + "/" + uniqid;
	}
	
	/**
	 * ディレクトリやファイル削除のURI取得 
	 * @param sid
	 * @param uniqid
	 * @return
	 */
	public static final String deleteDirURI(String sid, String uniqid) {
		return getURI(YBoxProtocol.YBOX_API_DELETE) + sid + "/" + uniqid;
	}

	
	/**
	 * An unknown code gives an empty prefix. GETATTR, RENAME and DELETE reuse the /v1/file/
	 * endpoint.
	 */
	private static final String getURI(int api_type) {
		String uri = "";

		
		switch (api_type) {
		case YBOX_API_USERINFO:
			uri = YBOX_API_USERINFO_URI;
			break;
			
		case YBOX_API_FILELIST:
			uri = YBOX_API_FILELIST_URI;
			break;
		case YBOX_API_MAKEFOLDER:
			uri = YBOX_API_MAKEFOLDER_URI;
			break;
		case YBOX_API_UPLOAD:		
			uri = YBOX_API_UPLOAD_URI;
			break;
		case YBOX_API_GETATTR:
			uri = YBOX_API_MAKEFOLDER_URI;
			break;
		case YBOX_API_GETDLURI:
			uri = YBOX_API_GETDLURI_URI;
			break;
		case YBOX_API_SETPUBLIC:
			uri = YBOX_API_SETPUBLIC_URI;
			break;
		case YBOX_API_SETPRIVATE:
			uri = YBOX_API_SETPUBLIC_URI;
			break;
		case YBOX_API_RENAME:
			uri = YBOX_API_MAKEFOLDER_URI;
			break;
		case YBOX_API_DELETE:
			uri = YBOX_API_MAKEFOLDER_URI;
			break;
		case YBOX_API_SET_OPENSTATUS:
			uri = YBOX_API_SETPUBLIC_URI;
			break;
		case YBOX_API_DELETE_OPENSTATUS:
			uri = YBOX_API_SETPUBLIC_URI;
			break;
		default:
			break;
		}

		return uri;
	}

	/**
	 * USERINFO falls through to GET. An unknown code gives an empty string, which
	 * HttpURLConnection.setRequestMethod rejects with a ProtocolException.
	 */
	public static final String getMethodType(int api_type) {
		String method_type = "";

		switch (api_type) {
		case YBOX_API_USERINFO:
			
		case YBOX_API_FILELIST:
		case YBOX_API_GETATTR:
		case YBOX_API_GETDLURI:
			method_type = "GET";
			break;

		case YBOX_API_MAKEFOLDER:
		case YBOX_API_UPLOAD:
			method_type = "POST";
			break;

		case YBOX_API_RENAME:
		case YBOX_API_SETPUBLIC:
		case YBOX_API_SET_OPENSTATUS:
			method_type = "PUT";
			break;

		case YBOX_API_SETPRIVATE:
		case YBOX_API_DELETE:
		case YBOX_API_DELETE_OPENSTATUS:
			method_type = "DELETE";
			break;
		default:
			break;
		
		}
		
		return method_type;
	}

	/**
	 * 
	 * @param folder フォルダ名
	 * @return String
	 */
	public static final String getMakeFolder_RequestBody(String folder) {
		// Only '&' is escaped, because getReplaceName has already turned '<', '>' and '"' into
		// '_'. For example, "a&b" becomes <Name>a&amp;b</Name>.
		String body_msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Object>";

		body_msg += "<Name>" + getReplaceName(folder).replace("&", "&amp;") + "</Name>";
		body_msg += "</Object>";
		return body_msg;
	}

	/**
	 * HTTP STATUS CODEに応じたエラー文の解析
	 * 
	 * @param context
	 *            Context
	 * @param http_response_code
	 *            response_code
	 * 
	 * @param type
	 * @return errorMessage
	 */
	public static String parseStatus(Context context, int http_response_code,
			int type) {
		String error_msg = "";
		switch (http_response_code) {
		case HttpURLConnection.HTTP_BAD_REQUEST:
			
			error_msg = context.getString( R.string.bad_request );
			break;
		case HttpURLConnection.HTTP_NOT_FOUND:
			 error_msg = context.getString( R.string.bad_not_found );
			break;
			
		case HttpURLConnection.HTTP_FORBIDDEN:
			 error_msg = context.getString( R.string.bad_forbidden );
			break;
			
		case 503: // サービス利用不可
			 error_msg = context.getString( R.string.maintenance );
			break;
			
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			error_msg = context.getString(R.string.re_login);
			break;
		default:
			break;
		}

		return error_msg;
	}
	
	
	/**
	 * Object here is java.lang.Object, which is why the data class is written with its full name.
	 * The method returns null on a parse error or for a code without a case, such as RENAME.
	 */
	public static Object parseXML(Context context, int api_type,
			InputStream is) {
		Object resultObj = null;
		Persister persister = new Persister();

		switch (api_type) {
		case YBOX_API_USERINFO:
			try {
				resultObj = persister.read(User.class, is);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case YBOX_API_FILELIST:
			try {
				resultObj = persister.read(ObjectList.class, is);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case YBOX_API_MAKEFOLDER:
			try {
				resultObj = persister.read(com.cf.yahoo.android.box.xmldata.Object.class, is);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case YBOX_API_UPLOAD:
			try {
				resultObj = persister.read(com.cf.yahoo.android.box.xmldata.Object.class, is);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case YBOX_API_GETATTR:
			try {
				resultObj = persister.read(ObjectList.class, is);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case YBOX_API_DELETE:
			try {
				resultObj = persister.read(com.cf.yahoo.android.box.xmldata.Object.class, is);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		return resultObj;
	}
	
	
	/**
	 * ファイル名の禁止文字の置換と長さ制限
	 * @param fname
	 * @return
	 */
	public static final String getReplaceName(String fname){
		// The text from the last dot onward is treated as the extension when that dot is not the
		// first character. The extension is removed from the base only if Util.checkStr accepts
		// it, and it is appended back after the base is cleaned and cut.
		String ext = "";
		if (fname.lastIndexOf(".") > 0) {
			ext = fname.substring(fname.lastIndexOf("."));
			if (Util.checkStr(ext)) {
				fname = fname.substring(0, fname.lastIndexOf("."));
			}
		}
		// Replaces / ! * : " < > ¥ | and ? each with an underscore.
		fname = fname.replaceAll("/|!|\\*|:|\"|<|>|¥|\\||\\?", "_");
		// The limit is 64*4-32 = 224, which allows 28 single-byte characters or 14 multibyte ones.
		fname = getCutPositon(fname,(64*4-32));
		fname += ext;
		return fname;
	
	}
	
	/**
	 * 1バイト文字を8、マルチバイト文字を16として数え、max_byteを超えない位置で切り詰める
	 * @param str
	 * @param max_byte
	 * @return
	 */
	private static final String getCutPositon(String str,int max_byte){
		// getBytes uses the default charset, which is UTF-8 on Android, so any non-ASCII char
		// counts 16. Example with max 16: for "abc", pos reaches 8 and 16, then 24 exceeds the
		// limit, so the result is "ab".
		int pos = 0,cut_pos = 0;
		char[] chars = str.toCharArray();
		for(int i = 0;i<chars.length;i++ ){
			if(String.valueOf(chars[i]).getBytes().length<2)
				pos += 8;
			else
				pos += 16;
			if(pos>max_byte){
				break;
			}
			cut_pos++;
		}
		
		return str.substring(0, cut_pos);
	}
}
