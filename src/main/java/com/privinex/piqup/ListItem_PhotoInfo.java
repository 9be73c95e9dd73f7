/*
 * Holds one dated section of photos: its date, a count and the photos listed under it; the
 * one-argument constructor starts with an empty list and count 0.
 */
package com.privinex.piqup;

import com.privinex.piqup.mixi.AlbumPhotoInfo;

import java.util.ArrayList;

/**
 * 						【mixi用】
 * 写真管理用のクラス
 */

public class ListItem_PhotoInfo {
	// セクション日付
	public String date = null;
	// セクション用の文字数
	public int count;
	// リストに表示する写真
	public ArrayList<AlbumPhotoInfo> list_Info = null;
	
	public ListItem_PhotoInfo(String date){
		this.date = date;
		
		// 写真の情報格納場所を初期化
		list_Info = new ArrayList<AlbumPhotoInfo>();
	}
	
	public ListItem_PhotoInfo(String date,ArrayList<AlbumPhotoInfo> temp,int count){
		this.date = date;
		list_Info = temp;
		this.count = count;
	}
}
