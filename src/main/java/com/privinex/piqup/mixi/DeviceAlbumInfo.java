/*
 * Holds an album name paired with its table id as a serializable value.
 */
package com.privinex.piqup.mixi;

import java.io.Serializable;

public class DeviceAlbumInfo implements Serializable {
	public String album_name;
	public String table_id;


	public DeviceAlbumInfo( String album_name, String table_id) {
		this.album_name = album_name;
		this.table_id = table_id;
	}

}
