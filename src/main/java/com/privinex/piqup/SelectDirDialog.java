/*
 * A full-screen dialog on a translucent black background for browsing directories, starting at the
 * given path or at the external root if Util.checkStr rejects it. parent_dir holds the directory
 * on show. Each move (tapping a non-hidden subdirectory, or the up button) changes it and calls
 * createAdapter, which rebuilds the list and rebinds the listeners. OK copies parent_dir into
 * selected_dir and dismisses, and callers read getSelectedDir afterwards.
 */
package com.privinex.piqup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * SelectDirDialog
 *
 *    ディレクトリ選択画面のコンポーネントを表す
 */

/*
 *  createAdapter() 受け取ったパスに対するディレクトリ内のサブディレクトリリストを作成
 */
public class SelectDirDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String selected_dir;
    private String parent_dir;
	private TextView current_dir;
    private ListView dirlist;

    public SelectDirDialog(Context context,String parent_dir) {
        super(context);
        this.context = context;
        this.parent_dir = parent_dir;
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        
        // Alpha 180 of 255 leaves the screen behind partly visible.
        PaintDrawable blackdrawable = new PaintDrawable(Color.argb(180, 0, 0, 0));
        getWindow().setBackgroundDrawable(blackdrawable);

        setContentView(R.layout.selectdir);
        
        getWindow().
            setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        current_dir  = (TextView)this.findViewById(R.id.current_dir);
        dirlist = (ListView)this.findViewById(R.id.dirlist);
        
        if(!Util.checkStr(parent_dir)){
        	parent_dir = Util.getExtRoot();
        }

        createAdapter(parent_dir);
        current_dir.setText(parent_dir);
    }
    
    private void createAdapter(String dir) {
    	
     	// Going up past the external root gives a shorter path, which is reset to the root; with
     	// root "/x/sd", going up gives "/x", and 2 < 5 restores "/x/sd".
     	if(dir.length() < Util.getExtRoot().length()){
     		dir = Util.getExtRoot();
     		parent_dir = dir;
     	}
        
     	File targetDir = new File(dir);
     	if(targetDir == null) {
     		dir = Util.getExtRoot();
     		parent_dir = dir;
     		targetDir = new File(parent_dir);
     	}
     	
        // listFiles returns null for unreadable paths, which the loop below treats as empty.
        final File[] files = targetDir.listFiles();
        current_dir.setText(parent_dir);
        
        List<DirListItem> dirnames = new ArrayList<DirListItem>();
      	for(File f : (files != null ? files : new File[0])){
      		if(f.isDirectory()){
      			// Names starting with "." are hidden directories and are left out.
      			if( ! f.getName().startsWith(".") ){
          			dirnames.add(new DirListItem(f.getName()));
      			}
      		}
      	}
      	
      	ListAdapter adapter = null;
    	adapter = new SelectDirAdapter(context.getApplicationContext(),
    			dirnames);
    	dirlist.setAdapter(adapter);

        Button ok_btn = (Button)findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener(){
           	public void onClick(View v) {
           		// Stores the directory on show, not a tapped item.
           		setSelectedDir(parent_dir);
           		dismiss();
            }
        });
    	
        Button up_btn = (Button)findViewById(R.id.up_btn);
        up_btn.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		File _dir = new File(parent_dir);
        		parent_dir = _dir.getParent();
        		createAdapter(parent_dir);
        	}
        });
       
        //ListViewのアイテムがクリック(タッチ)された時に呼び出されるリスナーを登録します
        dirlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //アイテムがクリックされた時に呼び出されます
            @Override
            public void onItemClick(AdapterView<?> items, View view, int position, long id) {
                //ArrayAdapterに登録されているディレクトリ名が取得されます
                String _dir = ((DirListItem) items.getItemAtPosition(position)).getDirname();
                // For example, "/x/sd" plus a tapped "DCIM" becomes "/x/sd/DCIM".
                parent_dir = parent_dir + "/" + _dir;
                createAdapter(parent_dir);
            } 
        });

	}

    @Override
    public void onClick( View v ) {
    }

	/**
	 * null until OK is pressed.
	 */
	public String getSelectedDir() {
		return selected_dir;
	}
	public void setSelectedDir(String selected_dir) {
		this.selected_dir = selected_dir;
	}
}
