/*
 * Binds AlbumPhotoInfo items to GridCheckSheetButton3 cells and reuses inflated rows through a
 * ViewHolder2 kept in the view tag. For a photo it tags the image with its cached path or TAG_NEW,
 * calls setData, cancels the cell's pending load, starts a new thumbnail draw and applies the
 * check state. Date-only and empty items are bound with an empty ID.
 */
package com.privinex.piqup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.mixi_Device3;

import java.util.List;

public class GridListAdapter extends ArrayAdapter<AlbumPhotoInfo> {

	/**
	 * These fields are overwritten on every getView call and are meaningful only during one call.
	 */
	private AlbumPhotoInfo info;
	private int textres;
	private List<AlbumPhotoInfo> array;
	private GalleryBaseAvtivity mCon;
	private LinearLayout.LayoutParams params;
	private View view;
	private LayoutInflater inflater;
	private mixi_Device3.ViewHolder2 holder;
	
	public GridListAdapter(GalleryBaseAvtivity context, int textViewResourceId,
			List<AlbumPhotoInfo> objects) {
		super(context, textViewResourceId, objects);

		this.textres = textViewResourceId;
		array = objects;
		mCon = context;
		inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		
		view = convertView;
		info = (AlbumPhotoInfo) this.getItem(position);

		if (view == null) {
			
			view = inflater.inflate(
					R.layout.listitem20_3, null);
			GridCheckSheetButton3 gridCheckSheetButton = (GridCheckSheetButton3) view
					.findViewById(R.id.griditem);
			
			// Runs only when a row is inflated; recycled rows keep the set given at inflation.
			gridCheckSheetButton.setHolidaySet(GalleryBaseAvtivity.holidaySet);
			
			params = (LinearLayout.LayoutParams) gridCheckSheetButton.getLayoutParams();
			params.height = DisplayParam.thumbnailHeight;
			params.width = DisplayParam.imageWidth;
			gridCheckSheetButton.setLayoutParams(params);
			
			LinearLayout space = (LinearLayout) view.findViewById(R.id.space);
			
			holder = new mixi_Device3.ViewHolder2();
			holder.gridCheckSheetButton = gridCheckSheetButton;
			holder.space = space;
			
			view.setTag(holder);
			
		} else {
			holder = (mixi_Device3.ViewHolder2) view.getTag();
			
		}
		// Rebinding on every call requires the context to be a mixi_Device3, or the cast throws
		// ClassCastException.
		holder.gridCheckSheetButton.setActivity(((mixi_Device3)mCon));
		// The ID check compares by content, so any empty ID takes the date path. The date check
		// compares by reference, but the length check still rejects empty dates.
		if( !"".equals(info.ID) && info.date != "" && info.date.length()>0 ){
			
			String thumPath = mCon.thumList.get(info.ID);
			
			if(thumPath == null){
				thumPath = GridCheckSheetButton3.TAG_NEW;
			}
			
			// The tag is set before loading starts, so ImageSetRunnable compares each bitmap
			// against this item's path.
			holder.gridCheckSheetButton.image.setTag(thumPath);
			holder.gridCheckSheetButton.setData( info.ID ,info.date );
			
			mCon.backgroundHandler.removeCallbacks(holder.gridCheckSheetButton.setImage());
			mCon.startThumbnailDraw(holder.gridCheckSheetButton.image, info, position);
			
			holder.gridCheckSheetButton.CheckList(mCon.checkID);
			
			
		}else {
			
			if(info.date != null && info.date.length()>0){
				// A null tag matches neither a path nor TAG_NEW, so ImageSetRunnable rejects late
				// bitmaps meant for the row's previous photo.
				holder.gridCheckSheetButton.image.setTag(null);
				holder.gridCheckSheetButton.setData( "" ,info.date );
			}else{
				holder.gridCheckSheetButton.setData( "" ,"" );
				
			}
			

		}
		
			
		return view;
	}

	
	/**
	 * Rows are never enabled, so the list ignores row clicks; cells handle their own taps.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	
	

}
