/*
 * Pairs an album's AlbumInfo with its position in a list.
 */
package com.privinex.piqup;

import com.privinex.piqup.mixi.AlbumInfo;

public class SelectedAlbumItem {
	public int position;

	public AlbumInfo info;
	
	public SelectedAlbumItem(int position,AlbumInfo info){
		this.position = position;
		this.info = info;
	}
}
