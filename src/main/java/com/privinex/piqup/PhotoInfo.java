package com.privinex.piqup;

import java.io.Serializable;

/**
 * Serializable so it can be put into an intent or bundle as one object.
 */
public class PhotoInfo implements Serializable{

	/** id */
	public String id = "";
	
	/** ファイルパス */
	public String filePath = "";
												
	/**
	 * Row id from the database; stays empty when the two-argument constructor is used.
	 */
	public String rowid = "";			
	/**
	 * コンストラクタ
	 * @param id id
	 * @param filePath ファイルパス
	 */
	public PhotoInfo(String id, String filePath){
		this.id = id;
		this.filePath = filePath;
	}
	
	/**
	 * コンストラクタ
	 * @param id id
	 * @param filePath ファイルパス
	 * @param rowid DBの行ID
	 */
	public PhotoInfo(String id, String filePath, String rowid){
		this.id = id;
		this.filePath = filePath;
		this.rowid = rowid;
	}
}
