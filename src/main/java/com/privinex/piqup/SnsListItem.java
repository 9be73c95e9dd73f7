/*
 * A list row that inflates listitem15 inside a wrapper layout and shows an SnsInfo's name, with an
 * icon and text colour chosen by its snsId. A tap hands that info to the SnsUploadBasic activity
 * through selectSns. setData and setActivity must both run before the first tap, because onClick
 * reads both fields.
 */
package com.privinex.piqup;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.piqup.mixi.SnsInfo;
import com.privinex.piqup.mixi.SnsUploadBasic;

public class SnsListItem extends LinearLayout implements View.OnClickListener {

    public TextView sns_text;
    public ImageView sns_icn;
    private LayoutInflater inflater;
    private SnsInfo info;
    private SnsUploadBasic activity;

    public SnsListItem(Context context){
        super(context);
        initialize(context);
    }

    public SnsListItem(Context context,AttributeSet attr){
        super(context, attr);
        initialize(context);
    }

    private void initialize(Context context){
        setGravity(Gravity.LEFT);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout main = (LinearLayout)inflater.inflate(R.layout.listitem15,null);
        
        sns_text = (TextView)main.findViewById(R.id.sns_text);
        sns_icn = (ImageView)main.findViewById(R.id.sns_icn);
       
        layout.addView(main);
        addView(layout);
        
        setOnClickListener(this);
    }

    /**
     * Keeps the info so that a tap reports exactly the entry shown.
     */
    public void setData(SnsInfo info){
    	this.info = info;
        sns_text.setText(info.snsName);
        // Only snsId 1, 2, 3, 4, 5 and 8 are mapped; any other id keeps the icon and colour from
        // the layout or from an earlier setData call.
        switch(info.snsId){
        case 1:
        	sns_icn.setImageResource(R.drawable.dialog_fb);
        	// Alpha 255 makes every text colour fully opaque.
        	sns_text.setTextColor(Color.argb(255, 67, 96, 176));
        	break;
        case 2:
        	sns_icn.setImageResource(R.drawable.dialog_tw);
        	sns_text.setTextColor(Color.argb(255, 39, 215, 255));
        	break;
        case 3:
        	sns_icn.setImageResource(R.drawable.dialog_mx);
        	sns_text.setTextColor(Color.argb(255, 209, 173, 90));
        	break;
        case 4:
        	sns_icn.setImageResource(R.drawable.dialog_rr);
        	sns_text.setTextColor(Color.argb(255, 0, 94, 172));
        	break;
        case 5:
        	sns_icn.setImageResource(R.drawable.dialog_wb);
        	sns_text.setTextColor(Color.argb(255, 227, 37, 41));
        	break;
        case 8:
        	sns_icn.setImageResource(R.drawable.dialog_picasa);
        	sns_text.setTextColor(Color.argb(255, 97, 119, 131));
        	break;
        }
    }
    
    public void setActivity( SnsUploadBasic activity ) {
    	this.activity = activity;
    }

	@Override
	public void onClick(View v) {
		// The activity decides what happens after a selection; this row only forwards the stored
		// info.
		activity.selectSns(info);
	}
}
