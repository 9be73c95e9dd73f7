/*
 * Watches the gallery grid on every scroll callback. If the activity has flagged low memory, it
 * drops the adapter, requests garbage collection, finishes and restarts at Splash. When the first
 * visible position changes, it stores it in mFirstPos and stops the running thumbnail job.
 */
package com.privinex.piqup;

import android.content.Intent;
import android.widget.AbsListView;

import com.flurry.android.FlurryAgent;

public class GridOnScrollListener implements AbsListView.OnScrollListener {

	private GalleryBaseAvtivity my_context;
	
	public GridOnScrollListener(GalleryBaseAvtivity con){
		my_context = con;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		try{
			if(my_context.OOMFlg){
				my_context.adapter = null;
				System.gc();
				my_context.finish();
				Intent i = new Intent(my_context, Splash.class);
				my_context.startActivity(i);
			}
			
			if(GalleryBaseAvtivity.mFirstPos != GalleryBaseAvtivity.view_list.getFirstVisiblePosition()) {
				GalleryBaseAvtivity.mFirstPos = GalleryBaseAvtivity.view_list.getFirstVisiblePosition();
		    	if(GalleryBaseAvtivity.thumbRun != null){
		    		GalleryBaseAvtivity.thumbRun.myStop();
		    	}

		    }
			}catch(NullPointerException e){
				// A NullPointerException is reported under code ER015 instead of being allowed to
				// propagate.
				FlurryAgent.onError("ER015", "NullPointerException", this.getClass().getName()+"GridOnScrollListener");
			}
		
	}

}
