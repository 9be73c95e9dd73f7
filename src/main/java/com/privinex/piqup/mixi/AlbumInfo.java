/*
 * Serializable holder of one album's id, name, password, sync flag, item count and visibility, all
 * kept as strings; the constructor does not set the count or visibility, which default to "".
 */
package com.privinex.piqup.mixi;

import java.io.Serializable;

/**
 * アルバム情報(album_table の1行)。
 */
public class AlbumInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** テーブルID(table_id) */
	public String album_id;
	/** アルバム名(album_name) */
	public String name;
	/** パスワード(シークレットでなければ "") */
	public String secret;
	/** Y!Boxと同期中なら "1" */
	public String cloud;
	/** 写真枚数 */
	public String mediaItemCount = "";
	/** 公開範囲("access_key" = ロック、"" = 通常) */
	public String visibility = "";

	public AlbumInfo(String album_id, String name, String secret, String cloud) {
		this.album_id = album_id;
		this.name = name;
		this.secret = secret;
		this.cloud = cloud;
	}
}
