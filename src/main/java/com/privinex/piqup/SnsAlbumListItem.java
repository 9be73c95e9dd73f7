/*
 * A list row that inflates listitem19 inside a wrapper layout and shows an SnsAlbumInfo's name. A
 * tap passes that same info to the SnsUploadBasic activity through selectAlbum. setData and
 * setActivity must both be called before the row is tapped, because onClick uses both.
 */
package com.privinex.piqup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.piqup.mixi.SnsAlbumInfo;
import com.privinex.piqup.mixi.SnsUploadBasic;

public class SnsAlbumListItem extends LinearLayout implements View.OnClickListener {

    public TextView album_text;
    private LayoutInflater inflater;
    private SnsAlbumInfo info;
    private SnsUploadBasic activity;

    public SnsAlbumListItem(Context context){
        super(context);
        initialize(context);
    }

    public SnsAlbumListItem(Context context,AttributeSet attr){
        super(context, attr);
        initialize(context);
    }

    private void initialize(Context context){
        setGravity(Gravity.LEFT);

        // The wrapper uses WRAP_CONTENT in both directions, so the row sizes to the inflated
        // layout.
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout main = (LinearLayout)inflater.inflate(R.layout.listitem19,null);
        
        album_text = (TextView)main.findViewById(R.id.album_text);

        layout.addView(main);
        addView(layout);
        
        // The whole row, not only the text, receives taps.
        setOnClickListener(this);
    }

    /**
     * Keeps the info so that onClick reports the same album whose name is shown.
     */
    public void setData(SnsAlbumInfo info){
    	this.info = info;
        album_text.setText(info.name);
    }
    
    public void setActivity( SnsUploadBasic activity ) {
    	this.activity = activity;
    }

	@Override
	public void onClick(View v) {
		activity.selectAlbum(info);
	}
}
