/*
 * Supplies the shared zoom viewer with the IDs of the album photos held in the static
 * mixi_Statics.all_list, and with the start index from the "IMAGEPOSITION" extra. On return it
 * opens the album screen, passing back the album extras it was launched with and the photo now on
 * screen.
 */
package com.privinex.piqup;

import android.content.Intent;

import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.mixi_DisplayImageAlbum3;
import com.privinex.piqup.mixi.mixi_Statics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ZoomableAlbumActivity extends ZoomableBaseActivity{

	@Override
	protected List<String> getList() {
		List<String> list = new LinkedList<String>();
		if(mixi_Statics.all_list != null){
			// The loop walks a fresh copy of the shared list, so it always reads a fixed snapshot
			// even if the static list is replaced or changed meanwhile.
			List<AlbumPhotoInfo> tempList = Collections.unmodifiableList(new ArrayList<AlbumPhotoInfo>(mixi_Statics.all_list));
			for(AlbumPhotoInfo info : tempList){
				list.add(info.ID);
			}
			return list;
		}
		return list;
	}

	@Override
	protected int getPosition() {
		return getIntent().getIntExtra("IMAGEPOSITION",0);
	}

	@Override
	protected Intent getBackIntent() {
		Intent intent = getIntent();
		String tableId = intent.getStringExtra("table_id");
	    String secret = intent.getStringExtra("secret");
	    String tag = intent.getStringExtra("tag");
		Intent backIntent = new Intent(getApplicationContext(),mixi_DisplayImageAlbum3.class);
		backIntent.putExtra("album_id", tableId);
		backIntent.putExtra("tag", tag);
		backIntent.putExtra("secret", secret);
		backIntent.putExtra("device_album", true);
		//アルバムのポジションをとって
		if(mixi_Statics.all_list != null && mixi_Statics.all_list.size()>0){
			// The pager index is used directly on all_list, which relies on getList having built
			// the ID list in the same order and with the same length.
			backIntent.putExtra("AlbumPhotoInfo", mixi_Statics.all_list.get(pager.getCurrentItem()));
		}
		
		return backIntent;
	}

}
