/*
 * Checks and changes the app passwords and reminder data stored through DBUtils, with a line-based
 * secret file as a second source of accepted passwords. Passwords read from the database are
 * cached in mPasswords. setNewPassword keeps that cache current and also saves the new password in
 * shared preferences.
 */
package com.privinex.piqup.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.privinex.piqup.DBUtils;
import com.privinex.piqup.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class PasswordManager {
	public SQLiteDatabase db = null;
	private DBUtils dbUtils;
	private ContentResolver cr = null; 
	/**
	 * Cache filled by getPassword; isCorrectPassword loads it when it is null or empty.
	 */
	List<String> mPasswords = null;
	
	boolean file_exists_flg = false;
	
	public PasswordManager(SQLiteDatabase _db, ContentResolver _cr){
		dbUtils = new DBUtils(_db);
		db = _db;
		cr = _cr;
	}

	//パスワードを取得する
	public List<String>  getPassword(){
		mPasswords = dbUtils.getAllPasswd(cr);
		return mPasswords;
	}
	
	/**
	 * Hashes pw with SHA-256, hex-encodes the digest and compares it with each non-empty
	 * comma-separated token on each line of the file; reading stops after the first match. A
	 * missing file or any read error gives false.
	 */
	public boolean containsSecretText(String pw){
		boolean containFlg = false;
		File file = new File(Util.SECRET_PASS_TXT);
		if(file.exists()){	
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String targetStr = "";
				while((targetStr = br.readLine()) != null && !containFlg){
					StringTokenizer st = new StringTokenizer(targetStr, ",");
					while(st.hasMoreTokens()){
						String firstToken = st.nextToken();
						if(firstToken.equals("")) continue;
						String sha2Pw = new String(Hex.encodeHex(DigestUtils.sha256(pw)));
						if(firstToken.equals(sha2Pw)){
							containFlg = true;
							break;
						}
					}
				}
				br.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return containFlg;
	}
	
	/**
	 * Returns the database result, but the cache and preferences are updated whatever that result
	 * is. When the cache already exists, it is reduced to the new password alone.
	 */
	public boolean setNewPassword(String newPwd, Context context){
		boolean ret = dbUtils.setAllPasswd(newPwd);
		
		if(mPasswords == null){
			mPasswords = dbUtils.getAllPasswd(cr);
		}else{//最新
			mPasswords.clear();
			mPasswords.add(newPwd);
		}
		SharedPreferences spPwd = context.getSharedPreferences("PWDS", Context.MODE_PRIVATE);
		// commit writes synchronously before returning.
		spPwd.edit().putString("PWDLATEST", newPwd).commit();
		return ret;
	}
	
	//正しいパスワードなのかチェック//
	public boolean isCorrectPassword(String tmppassword){
		// Starts true and turns false only when neither source holds the password; because of the
		// short-circuit &&, the secret file is read only when the cached list lacks it.
		boolean correctPasswordFlg = true;
		if(mPasswords == null || mPasswords.size() == 0)
		{
			getPassword();
		}
		if(!mPasswords.contains(tmppassword) && !containsSecretText(tmppassword)){
			correctPasswordFlg = false;
		}
		return correctPasswordFlg;
	}
	
	//リマインダーを登録する
	public boolean setNewQA(int secuQue, String ans){
		boolean ret = dbUtils.setReminder(secuQue, ans);
		return ret;
	}
	//リマインダーが登録済みか確認する
	public boolean isSetQA(){
		// Counts as registered when either of the first two reminder fields is non-empty; a null
		// array counts as not registered.
		boolean ret = false;
		String[] ques = dbUtils.getReminder();
		if(ques != null){
			if(!ques[0].equals("") || !ques[1].equals("")){
				ret = true;
			}
		}
		return ret;
	}
	//リマインダーを取得する
	public String[] getUserQA(){
		String[] ques = dbUtils.getReminder();
		return ques;
	}


	public boolean isExistSecretAlbum(){
		return dbUtils.isSecretAlbumExist();
	}
}
