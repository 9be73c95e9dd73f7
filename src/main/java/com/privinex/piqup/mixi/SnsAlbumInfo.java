/*
 * Serializable holder for one SNS album's id, name and URL, so it can be passed in an Intent or
 * Bundle.
 */
package com.privinex.piqup.mixi;

import java.io.Serializable;

public class SnsAlbumInfo implements Serializable {

	public String album_id;
	public String name;
	public String albumUrl;

	public SnsAlbumInfo(String album_id, String name, String albumUrl) {
		this.album_id = album_id;
		this.name = name;
		this.albumUrl = albumUrl;
	}
}
