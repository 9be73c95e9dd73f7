/*
 * Supplies the shared zoom viewer with a snapshot of the device image list from ParamCacheManager.
 * On return it opens the single-image screen with the ID of the image on screen.
 */
package com.privinex.piqup;

import android.content.Intent;

import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.mixi_DisplayImage3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZoomableDeviceActivity extends ZoomableBaseActivity{

	@Override
	protected List<String> getList() {
		List<String> list = null;
		if(ParamCacheManager.getDeviceIDlist() != null){
			// This stays null when the cache has no list, and the base onCreate then returns at
			// once.
			list = Collections.unmodifiableList(new ArrayList<String>(ParamCacheManager.getDeviceIDlist()));
		}
		return list;
	}
	
	protected int getPosition(){
		return getIntent().getIntExtra("IMAGEPOSITION",0);
	}

	@Override
	protected Intent getBackIntent() {
		Intent backIntent = new Intent(getApplicationContext(),mixi_DisplayImage3.class);
		// The guard is needed because the base class calls this from onCreate when the list is
		// null or empty.
		if(list != null && list.size() > 0){
			backIntent.putExtra("ImageID", list.get(pager.getCurrentItem()));
		}
		return backIntent;
	}
}
