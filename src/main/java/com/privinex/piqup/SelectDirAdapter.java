/*
 * Renders each DirListItem as a row from the dirlistitem layout that shows its directory name,
 * reusing recycled row views.
 */
package com.privinex.piqup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class SelectDirAdapter extends ArrayAdapter<DirListItem> {
    private LayoutInflater mInflater;
    /**
     * Reassigned on every getView call, so it only ever holds the most recent row's text view.
     */
    private TextView dirname_text;

    public SelectDirAdapter( Context context, List<DirListItem> objects ) {
        super( context, 0, objects );
        mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );        
    }
    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        // A recycled row is reused as it is; only a new row is inflated.
        if( convertView == null ) {
            convertView = mInflater.inflate( R.layout.dirlistitem, null );
        }
        
        DirListItem item = getItem( position );
        if( null != item ){
            dirname_text = (TextView)convertView.findViewById( R.id.item_dirname );
            dirname_text.setText( item.getDirname() );
        }
        return convertView;
    }
}
