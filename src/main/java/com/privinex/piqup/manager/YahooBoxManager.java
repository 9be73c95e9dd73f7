package com.privinex.piqup.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cf.yahoo.android.box.YBoxAPIManager;
import com.cf.yahoo.android.box.YBoxProtocol;
import com.cf.yahoo.android.box.xmldata.Object;
import com.cf.yahoo.android.box.xmldata.ObjectList;
import com.cf.yahoo.android.box.xmldata.User;
import com.cf.yahoo.android.yconnect.YahooConnect;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Util;
import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.data.CloudAlbumStatus;
import com.privinex.piqup.mixi.AlbumInfo;
import com.privinex.piqup.mixi.mixi_Album;
import com.privinex.piqup.service.YBoxUploadService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.yahoo.yconnect.YConnectExplicit;
import jp.co.yahoo.yconnect.core.oauth2.TokenException;

/**
 * Keeps local cloud-album records and the remote "piqUp" folder tree in step, uploads missing
 * photos, and renews the access token when calls fail.
 */
public class YahooBoxManager {
	private final static String TAG = "YBM";

	/**
	 * Limit on consecutive failed uploads in syncFiles; after this many failures in a row the loop
	 * stops with a communication error.
	 */
	private static final int RETRY_MAX = 7;
	/**
	 * Limit on failed token refreshes within one failure streak in syncFiles before the upload
	 * loop stops with a login error.
	 */
	private static final int LOGIN_RETRY_MAX = 2;

	/**
	 * Returns the action string and the cloud folder objects found or created under "piqUp". The
	 * action starts as upload-complete and changes only if creating "piqUp" fails. objs stays null
	 * when no directories remain, user is null, or the "piqUp" folder could not be resolved.
	 */
	public static Pair<String,List<Object>> syncDirs(Context context, SQLiteDatabase db, User user){
		List<Object> objs = null;
		List<String> dirs = ExtDatabaseUtils.getYBoxDirs();
		String action = "YBOX_UPLOAD_COMPLETE";

        // PiqUP内に存在しない端末からの不明なアルバム情報を削除
        List<AlbumInfo> album_list = mixi_Album.getAlbumInfoList(context, db);
        // Drops stored directory names that match no local album. Album names have every "@@"
        // removed and are URL-decoded before comparing, so "My+Trip@@" compares as "My Trip".
        Iterator<String> it = dirs.iterator();
        while (it.hasNext()) {
            String dir = it.next();
            boolean exist_flg = false;
            for (AlbumInfo info : album_list) {
                String name = info.name.replace("@@", "");
                name = URLDecoder.decode(name);
                if (dir.equals(name)) {
                    exist_flg = true;
                    break;
                }
            }
            // PiqUP内に存在しないアルバムなら削除
            if (!exist_flg) {
                // Removing through the iterator lets entries be dropped while the list is being
                // walked without a ConcurrentModificationException.
                it.remove();
            }
        }

		// Nothing is synced unless a directory survived the filter and a user is given.
		if(dirs != null && dirs.size() > 0 && user != null){
			String piqup_unique_id = "";
			String piqup_sid = "";
			// Looks for the "piqUp" folder directly under the user's root; if several match, the
			// first is used.
			List<Object> root_obj = YBoxAPIManager.checkDirs(
					context,
					user.sid, 
					user.RootUniqId, 
					new String[]{"piqUp"});

			// When "piqUp" is missing it is created. If creation fails, the token is refreshed: a
			// new token means the caller should retry, and no token means a communication error.
			// In both cases the piqUp ids stay empty, so the sync steps below that check the id
			// are skipped.
			if(root_obj == null || (root_obj != null && root_obj.size() == 0)){
				// ディレクトリを作成
				Object object = YBoxAPIManager.createDir(context, "piqUp", user.sid, user.RootUniqId);
				if(object != null && Util.checkStr(object.uniq_id)){
					piqup_unique_id = object.uniq_id;
					piqup_sid = object.sid;
				}else{
					// システムエラー
					String token = refreshToken(context);
					if(Util.checkStr(token)){
						action = "YBOX_PLEASE_RETRY";
					}else{
						action = "YBOX_COMMUNICATION_ERROR";
					}
				}
			}else{
				piqup_unique_id = root_obj.get(0).uniq_id;
				piqup_sid = root_obj.get(0).sid;
			}

			// 下のディレクトリ名チェックの引数に使用する
			ObjectList list = YBoxAPIManager.getDirFiles(context, piqup_sid, piqup_unique_id, 1, true);

			List<CloudAlbumStatus> reserved_albums = ExtDatabaseUtils.getYBoxDirList();

			// Only records with a pending new_name are acted on; the rest pass through untouched.
			for(CloudAlbumStatus _album : reserved_albums){
				if(Util.checkStr(_album.new_name)){
					//	クラウドのアルバム名を変更
					String _sid = "";
					String _unique_id = "";
					
					// If several cloud folders share the old name, the last one in the listing
					// supplies the sid and id.
					if(list != null && list._objects != null && list._objects.size() > 0){
						for(Object _obj : list._objects){
							if(_obj.name.equals(_album.album_name)){
								_sid = _obj.sid;
								_unique_id = _obj.uniq_id;
							}
						}
					}
					
					if(Util.checkStr(_unique_id) && Util.checkStr(_sid)){
						// On a successful rename, the old entry is deleted, then the record is
						// saved with album_name set to the new name and new_name cleared, so the
						// next sync does not try the rename again.
						if(YBoxAPIManager.rename(context, YBoxProtocol.getReplaceName(_album.new_name), _sid, _unique_id)){
							// 	ローカルのアルバム名を更新
							ExtDatabaseUtils.delYBoxDir(_album.album_name);
							_album.album_name = _album.new_name;
							_album.new_name = "";
							ExtDatabaseUtils.updYBoxDir(_album);
						}else{
							// The rename failed, so the new name is checked against the local
							// album tables to decide whether the record is kept.
							String table_name = DatabaseHelper.getTableName(db, _album.new_name);
							
							// 更新後のアルバム名（実際はフォルダ名）からアルバム名を特定して処理を行う元のアルバム名はYahooBoxDirName
							if(!table_name.equals("")){
								// OKフォルダ名の処理。元のアルバム名がOKフォルダ名で更新前のアルバム名がある場合、PiqUpには変更前のアルバム名が存在しないので削除で正常
								if(ExtDatabaseUtils.getYBoxDir(_album.new_name) != null)
									ExtDatabaseUtils.delYBoxDir(_album.album_name);
								
								// A folder with the new name is created in place of the one that
								// could not be renamed.
								YBoxAPIManager.createDir(context, YBoxProtocol.getReplaceName(_album.new_name), piqup_sid, piqup_unique_id);
							}else{
								// NGフォルダ名
								table_name = DatabaseHelper.getTableName(db, _album.new_name);
								if(!table_name.equals("")){
									// 元のアルバム名がNGフォルダ名で更新前のアルバム名がある場合
									_album.album_name = "";
									ExtDatabaseUtils.updYBoxDir(_album);
								}else{
									// 元のアルバム名がNGフォルダ名で更新前のアルバム名がない
									ExtDatabaseUtils.delYBoxDir(_album.album_name);
								}
							}
						}
					}else{
						// When the listing returned folders but none matched the old name, the
						// record is dropped. An empty or failed listing keeps it for the next
						// sync.
						if(list != null && list._objects != null && list._objects.size() > 0){
							ExtDatabaseUtils.delYBoxDir(_album.album_name);
						}
					}
				}
			}
			
			// Names still in this list after the check below are the folders missing on the
			// server.
			List<String> svr_dirs = ExtDatabaseUtils.getYBoxDirs_YBoxName();
			if(action == "YBOX_UPLOAD_COMPLETE" &&
					piqup_unique_id != null && !piqup_unique_id.equals("")){
			
				// One batched lookup of every recorded folder name under "piqUp".
				objs = YBoxAPIManager.checkDirs(context, 
						piqup_sid, 
						piqup_unique_id, 
						svr_dirs.toArray(new String[0]));

				// A null result becomes an empty list so that newly created folders can be
				// appended below.
				if(objs == null)
					objs = new ArrayList<Object>();

				if(objs.size() > 0){
					CloudAlbumStatus album;
					for(Object obj : objs){
						album = ExtDatabaseUtils.getYBoxDir(obj.name);
						if(album != null){
							// DBのopen_flgに応じて実際にOpenにするか非公開にする
							if(album.open_flg > 0){
								// 依頼が公開なら
								// サーバーが公開以外なら公開にする
								if(obj._public == false){
									// open_url is set only when the status change succeeds, using
									// the public_url of the same-named folder in the listing taken
									// earlier.
									if(YBoxAPIManager.setDirectoryStatus(context, true, obj.sid, obj.uniq_id)){
										if(list != null && list._objects != null && list._objects.size() > 0){
											for(Object _obj : list._objects){
												if(_obj.name.equals(obj.name)){
													album.open_url = _obj.public_url;
												}
											}
										}
									}
								}
							}else{
								// 依頼が非公開なら
								// サーバーが公開なら非公開にする
								if(obj._public == true){
									if(YBoxAPIManager.setDirectoryStatus(context, false, obj.sid, obj.uniq_id)){
										album.open_url = "";
									}
								}
							}
							// The record is saved whether or not its status or URL changed.
							ExtDatabaseUtils.updYBoxDir(album);
						}
						// A folder found with a usable id is crossed off. One returned without an
						// id stays in the list and is created below.
						if(svr_dirs.contains(obj.name) && Util.checkStr(obj.uniq_id)){
							svr_dirs.remove(obj.name);
						}
					}
				}
				
				// For each folder still missing: if it has no local table and is not one of the
				// four built-in albums (English or Japanese names), its record is deleted.
				// Otherwise the folder is created, added to objs and marked successful.
				for(String dir : svr_dirs){
					if(!Util.checkStr(DatabaseHelper.getTableName(db, dir)) &&
						(!"Favorite".equals(dir) && !"お気に入り".equals(dir)) &&
						(!"Family".equals(dir) && !"家族".equals(dir)) &&
						(!"Food".equals(dir) && !"食事".equals(dir)) &&
						(!"Kids".equals(dir) && !"子供".equals(dir))){
						
						ExtDatabaseUtils.delYBoxDir(dir);
					}else{
						ExtDatabaseUtils.getYBoxDir(dir);
						Object object = YBoxAPIManager.createDir(context, dir, piqup_sid, piqup_unique_id);
						if(object != null && Util.checkStr(object.uniq_id)){
							objs.add(object);
							ExtDatabaseUtils.successYBoxDir(dir);
						}
					}
				}
			}
        }
		
        return new Pair<String, List<Object>>(action, objs);
	}

	/**
	 * Uploads the photos of one local album that are not yet in the given cloud folder. Returns
	 * the action string: upload-complete, quota over, communication error, login error or
	 * directory limit over.
	 */
	public static String syncFiles(Context context, SQLiteDatabase db, User user,
			Object album){
		//	１．ディレクトリ名からテーブル名を特定（出来ない場合は削除）
		//	２．テーブル名からファイル名を特定（ターゲット＞３枚のみ考慮）
		//	３．クラウドに無いファイルをアップロード

        String action = "YBOX_UPLOAD_COMPLETE";
        ImageListManager imageListManager = new ImageListManager(context.getContentResolver(), db);

        FlurryWrapper.start(context);

        if(user != null && album != null){
            // ２．テーブル名からファイル名を特定（ターゲット＞３枚のみ考慮）
            String table_name = DatabaseHelper.getTableName(db, album.name);

            // Names without a table of their own map to the fixed built-in tables. Any other name
            // is matched against stored names after converting them with getReplaceName, the same
            // form used for cloud names.
            if(!Util.checkStr(table_name)){
                if("Favorite".equals(album.name) || "お気に入り".equals(album.name)){
                    table_name = "favorite_album";
                }else if("Family".equals(album.name) || "家族".equals(album.name)){
                    table_name = "album_family";
                }else if("Food".equals(album.name) || "食事".equals(album.name)){
                    table_name = "album_food";
                }else if("Kids".equals(album.name) || "子供".equals(album.name)){
                    table_name = "album_kids";
                }else{
                    List<String> names = ExtDatabaseUtils.getYBoxDirs();
                    for(String dir : names){
                        if(album.name.equals(YBoxProtocol.getReplaceName(dir))){
                            table_name = DatabaseHelper.getTableName(db, dir);
                            if(Util.checkStr(table_name))
                                break;
                        }
                    }
                }
            }

            // When no table exists for the album, its record is deleted and nothing is uploaded.
            if(!DatabaseHelper.exists_table(db, table_name)){
                ExtDatabaseUtils.delYBoxDir(album.name);
                table_name = "";
            }

            if(Util.checkStr(table_name)){
                List<Object> fileListObj = YBoxAPIManager.getFiles(context, album.sid, album.uniq_id);
                Map<String,Object> failed_list = new HashMap<String,Object>();

                // Comparison runs only for a successful listing of fewer than 1000 files. A
                // non-null larger listing gives the limit-over action, and a null listing leaves
                // the action as complete.
                if(fileListObj != null && fileListObj.size() < 1000){
                    // クラウドに指定サイズのファイルが存在するかチェック
                    List<String> files = DatabaseHelper.getFilesFromAlbum_YBoxName(db, table_name);

                    String file_name;
                    int continue_cnt = 0;
                    int same_point = 0;

                    // Local paths are sorted by their file-name part so the forward scan below can
                    // resume where the last match was found.
                    String[] _tmp = files.toArray(new String[0]);
                    Arrays.sort(_tmp, new Comparator<String>(){

                        @Override
                        public int compare(String arg0, String arg1) {
                            String f1 = Util.getFileName(arg0);
                            String f2 = Util.getFileName(arg1);
                            return f1.compareTo(f2);
                        }

                    });

                    List<String> files1 = new ArrayList<String>(Arrays.asList(_tmp));

                    // For each cloud file, the scan skips the first continue_cnt local entries,
                    // then builds each expected server name as replaced base + "_" + size +
                    // suffix. If devideFileName gives ("IMG_1", ".jpg") and the size is 2048, that
                    // is "IMG_1_2048.jpg". A match is removed and its position becomes the next
                    // start. A cloud file with no match resets the start to the last match.
                    // Entries left in files1 are missing on the server.
                    for (Object fileobj : fileListObj) {
                        Iterator<String> it = files1.iterator();
                        for(int i = 0; i < continue_cnt; i++){
                            it.next();
                        }
                        while(it.hasNext()) {
                            file_name = it.next();
                            int file_size = imageListManager.getUnder3Size(file_name);
                            if (!Util.checkStr(file_name)) {
                                continue_cnt++;
                                continue;
                            }
                            Pair<String, String> file_dev = Util.devideFileName(Util.getFileName(file_name));
                            String server_fname = YBoxProtocol.getReplaceName(file_dev.first) + "_" + file_size + file_dev.second;
                            if (!fileobj.name.equals(server_fname)) {
                                continue_cnt++;
                                continue;
                            }
                            same_point = continue_cnt;
                            it.remove();
                            break;
                        }
                        continue_cnt = same_point;
                    }

                    if (files1 != null && files1.size() > 0) {
                        // クラウドに無いファイルを順にアップロード
                        int cnt = 1;

                        // Progress is published through YBoxUploadService statics: total to upload
                        // here, current index per file.
                        YBoxUploadService.mod_file_total = files1.size();

                        int error_count = 0;
                        int login_retry_count = 0;
                        int response_code = 0;

                        for (String file_path : files1) {
                            response_code = 0;
                            // When the service is no longer alive nothing is sent, and the zero
                            // response code counts as a failure below.
                            if (YBoxUploadService.service_alive) {
                                YBoxUploadService.mod_file_now = cnt;
                                int fsize = imageListManager.getUnder3Size(file_path);
                                Pair<String,String> file_dev = Util.devideFileName(Util.getFileName(file_path));
                                file_name = YBoxProtocol.getReplaceName(file_dev.first) + "_" + fsize + file_dev.second;

                                response_code = YBoxAPIManager.uploadImage(context, file_path, album.sid, album.uniq_id, file_name);
                            }
                            // Only 200 and 201 count as success. Each other response records the
                            // file for the retry pass.
                            if(response_code != 200 && response_code != 201){
                                failed_list.put(file_path, album);
                                error_count++;
                                // A quota response ends the loop at once, before any wait or token
                                // refresh.
                                if(response_code == YBoxAPIManager.QUOTA_OVER_IF_OPERATE){
                                    action = "YBOX_QUOTA_OVER";
                                    break;
                                }
                                if(error_count >= RETRY_MAX){
                                    action = "YBOX_COMMUNICATION_ERROR";
                                    break;
                                }
                                if(login_retry_count >= LOGIN_RETRY_MAX){
                                    action = "YBOX_LOGIN_ERROR";
                                    break;
                                }

                                // After a failure the loop waits 10 seconds and refreshes the
                                // token. If the refresh fails, the stored tokens are cleared, the
                                // action becomes login error and the login retry count goes up.
                                // That action stays even if later uploads succeed, which also
                                // skips the retry pass.
                                try {
                                    Thread.sleep(10000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // トークンを更新し、失敗したらトークンをクリアする
                                String new_token = refreshToken(context);
                                if(!Util.checkStr(new_token)){
                                    YahooConnect.setTokens(context, "", "");
                                    action = "YBOX_LOGIN_ERROR";
                                    login_retry_count++;
                                }
                            }else{
                                // A success resets both counters, so RETRY_MAX and LOGIN_RETRY_MAX
                                // count consecutive failures only.
                                error_count = 0;
                                login_retry_count = 0;
                            }
                            cnt++;
                        }
                        // The retry pass runs only when the main loop ended without changing the
                        // action. Each failed file gets one more try, the pass stops at the first
                        // new failure, and its outcome does not change the returned action.
                        if(action.equals("YBOX_UPLOAD_COMPLETE") && failed_list.size() > 0){
                            // 失敗したファイルを再アップロードし、再度失敗したら中断
                            Iterator<String> it = failed_list.keySet().iterator();
                            while(it.hasNext()){
                                String file_path = it.next();
                                Object _album = failed_list.get(file_path);
                                int fsize = imageListManager.getUnder3Size(file_path);
                                Pair<String,String> file_dev = Util.devideFileName(Util.getFileName(file_path));
                                file_name = YBoxProtocol.getReplaceName(file_dev.first) + "_" + fsize + file_dev.second;

                                response_code = YBoxAPIManager.uploadImage(context, file_path, _album.sid, _album.uniq_id, file_name);

                                if(response_code != 200 && response_code != 201){
                                    break;
                                }
                            }
                        }
                    }
                }else if(fileListObj != null){
                    action = "YBOX_DIR_LIMIT_OVER";
                }
            }
        }
		return action;
	}

	public static boolean upFiles(CloudAlbumStatus cloudAlbumStatus,
			HashSet<String> files) {
		return false;
	}
	
	/**
	 * Uses the stored refresh token (second of the pair) to get a new access token, and saves it
	 * together with the same refresh token. Returns an empty string when no refresh token is
	 * stored, no access token comes back, or any exception occurs.
	 */
	public static String refreshToken(Context applicationContext){
		String new_token = "";
		try {
			// アクセストークンを取得する
			YConnectExplicit yconnect = YConnectExplicit.getInstance();
			Pair<String, String> token = YahooConnect.getTokens(applicationContext);
			if(Util.checkStr(token.second)){
				yconnect.refreshToken(token.second, "YCONNECT_APP_ID_PLACEHOLDER");
				String accessTokenString = yconnect.getAccessToken();
				if(Util.checkStr(accessTokenString)){
					YahooConnect.setTokens(applicationContext, accessTokenString, token.second);
					new_token = accessTokenString;
				}
			}
		} catch (TokenException e) {
			// 更新に失敗
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new_token;
	}
}
