/*
 * Serializable record for one photo or one placeholder cell in the grid; every string field
 * defaults to "" and angle defaults to 0. Each constructor fills a different subset of fields, and
 * the nine-argument one delegates to the seven-argument one. Identity rests on ID alone.
 */
package com.privinex.piqup.mixi;

import java.io.Serializable;

/**
 * 写真1枚の情報。
 * アルバムテーブル(id, mixi_album, mixi_owner, date, largeImageUrl, thumbnailUrl, numFavorites)の1行、
 * またはグリッドの日付見出し・空セルを表す。ID(ファイルパス)が同じなら同じ写真とみなす。
 */
public class AlbumPhotoInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** ファイルパス(id列) */
	public String ID = "";
	/** 日付 "yyyyMMddHHmmss"(空セルは "") */
	public String date = "";
	/** 回転角度 */
	public long angle = 0;
	public String mixi_album = "";
	public String mixi_owner = "";
	public String largeImageUrl = "";
	/** サムネイルファイルのパス */
	public String thumbnailUrl = "";
	public String numFavorites = "";

	/**
	 * グリッドの空セル
	 */
	public AlbumPhotoInfo() {
	}

	public AlbumPhotoInfo(String ID, String date, int angle) {
		this.ID = ID;
		this.date = date;
		this.angle = angle;
	}

	/**
	 * シークレット動画(パス、撮影日時、サムネイルのパス)
	 */
	public AlbumPhotoInfo(String ID, String date, String thumbnailUrl) {
		this.ID = ID;
		this.date = date;
		this.thumbnailUrl = thumbnailUrl;
	}

	public AlbumPhotoInfo(String ID, String mixi_album, String mixi_owner,
			String largeImageUrl, String thumbnailUrl, String numFavorites,
			String date) {
		this.ID = ID;
		this.mixi_album = mixi_album;
		this.mixi_owner = mixi_owner;
		this.largeImageUrl = largeImageUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.numFavorites = numFavorites;
		this.date = date;
	}

	/**
	 * The last two values (always "" at the callers) are not kept.
	 */
	public AlbumPhotoInfo(String ID, String mixi_album, String mixi_owner,
			String largeImageUrl, String thumbnailUrl, String numFavorites,
			String date, String displayName, String title) {
		this(ID, mixi_album, mixi_owner, largeImageUrl, thumbnailUrl, numFavorites, date);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof AlbumPhotoInfo) {
			AlbumPhotoInfo target = (AlbumPhotoInfo) o;
			// Two entries with equal IDs are equal even when their date, angle or URLs differ, so
			// lists and sets treat them as the same photo.
			return ID == null ? target.ID == null : ID.equals(target.ID);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Matches equals: equal IDs give equal hashes, and a null ID hashes the same as the string
		// "null".
		return String.valueOf(ID).hashCode();
	}
}
