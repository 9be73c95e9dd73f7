package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cf.kddi.android.Kddi;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.R;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.Util;
import com.flurry.android.FlurryAgent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class mixi_DisplayImage3 extends AdActivity implements View.OnTouchListener{

	/**
	 * A path under the external root. Util.getExtRoot() is read once, when the class loads, not on
	 * each use.
	 */
	private static final String DIRECTORY = Util.getExtRoot() + "/piqUp/images/.secret/" ;
	private static final String KEY_LOG_URI = "KEY_LOG_URI";
	private int SLIDEINTERVAL = 500;
	private int interval = 0;
	/**
	 * Shared with worker threads, hence the synchronized wrapper. photoSize is copied from its
	 * size and can fall behind if the list changes later.
	 */
	private List<String> ID_list = Collections.synchronizedList(new ArrayList<String>());
	private Uri logUri;
	private ViewPager gallery;
	private int photoPosition;
	private int photoSize;
	private boolean animeActionFlg = true;
	private boolean scrollStop = false;
	private boolean modeHide = false;
	
	/**
	 * Pairs an album with its position in the list, as stored in prev.
	 */
	class SelectedAlbumItem {
		public int position;
		public AlbumInfo info;
		public SelectedAlbumItem(int position, AlbumInfo info){
			this.position = position;
			this.info = info;
		}
	}
	private String undoAlbumId = "";
	private boolean undoArchiveflg = false;
	private boolean undoFlg = false;
	private int d2sErrorNo = 0;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null){
		    // Restores the saved log URI only when the key is present. On a fresh start logUri
		    // stays null.
		    if(savedInstanceState.containsKey(KEY_LOG_URI))logUri = savedInstanceState.getParcelable(KEY_LOG_URI);
		}
	}
	
	/**
	 * Request code for the crop result. It must differ from any other request code this activity
	 * handles.
	 */
	private final int REQUEST_CODE_CROP = 101;
	public Handler handler = new Handler();
	private boolean[] favorite = null;
	private Object objLock1 = new Object();
	private Object objLock3 = new Object();
	private Object objLock4 = new Object();
	private Kddi kddiConnect;
	private SnsUtil tUtil;
	private ContentResolver cr;
	private ArrayList<AlbumInfo> device_album_list;
	private ContinuouslyDown downer;
	private ContinuouslyUp upper;
	private EditText passEdit;
	private SharedPreferences sPre;
	private SharedPreferences.Editor editor;
	private ImageView addfav;
	private int position;
	private float displayWidth;
	private float displayHeight;
	private TextView comment_text;
	private EditText comment_edit;
	private ImageView comment_btn;
	private RelativeLayout footer_area;
	private RelativeLayout header_area;
	private RelativeLayout comment_text_wrapper;
	private RelativeLayout next_arrow;
	private RelativeLayout upload;
	private RelativeLayout seiri;
	private TextView check_count;  

	private boolean previewFlg = false;
	private boolean menuIshide = true;
	private Map<String, String> flurryMap = new HashMap<String, String>();

	private boolean commentShow = false;
	
	private SetPhotoInfo sTask;
	private GetImagePresence gTask;
	private GetImageComment cTask;

	private TextView dateview;

	//モード選択時に非表示にするメニュー
	private RelativeLayout mode_bg;
	
	public SelectedAlbumItem prev = null;
	private String password = "";
	private String enterpass = "";
	public boolean seiriMode = false;//整理モード判定
	

	private List<String> undoList = new ArrayList<String>();

	
	private GridDeviceTagDisplayImage2 deleteIcon;
	private GridDeviceTagDisplayImage2 uploadIcon;
	private GridDeviceTagDisplayImage2 currentView;
	private RelativeLayout undo_btn;
	private RelativeLayout upload_btn;
	private ImageView undo_img;

	private RelativeLayout slideshow_btn;
	private RelativeLayout full_btn;
	private RelativeLayout prev_btn;
	private RelativeLayout next_btn;
	private ImageView prev_image;
	private ImageView next_image;
	
	private ImageView upload_img;
	public float yPointFrom = 0;
	public float xPointFrom = 0;
	public float yPointTo = 0;
	public float xPointTo = 0;
	
	private ImageView photo_sort;
	private RelativeLayout sort;
	private ArrayList<ImageView> selectList = new ArrayList<ImageView>();
	public boolean uploadMode = false;
	private float mWidth = 0, mHeight = 0;
	
	private boolean OOMFlg = false;
	private String OOM_ID = "";
	
	View.OnClickListener check_count_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// me must be set before this listener runs, otherwise the builder gets a null context.
			AlertDialog.Builder dialog = new AlertDialog.Builder(me);
			CharSequence[] selectMode = {getResources().getString(R.string.all_select),getResources().getString(R.string.all_clear),getResources().getString(R.string.back)};
			
			dialog.setItems(selectMode, new DialogInterface.OnClickListener() {                  
				public void onClick(DialogInterface dialog, int which) {
					switch( which ){
					case 0:
						// Flurry logging runs on its own short-lived thread so the dialog click
						// never waits on analytics. Each tap starts a new thread.
						Thread flurry = new Thread(new Runnable() {
				            @Override 
				            public void run() {
				  				FlurryAgent.logEvent("all_select_num",flurryMap);
				            }
				        }); 
				        flurry.start();
				        
						// Assigns a fresh list rather than clearing the old one, so any holder of
						// the previous checkID list keeps its old contents.
						mixi_Statics.checkID = new ArrayList<String>();
						// ID_list is a synchronized list, but iterating it is not atomic. A change
						// from another thread during this loop can throw
						// ConcurrentModificationException unless the loop holds the list's lock.
						for(String id : ID_list){
							mixi_Statics.checkID.add(id);
						}
						deleteIcon.delete.setImageResource(R.drawable.delete_album);
						// The count shown is the number of IDs copied, so it equals ID_list's size
						// at that moment.
						check_count.setText(""+mixi_Statics.checkID.size());
						check_count.setVisibility(View.VISIBLE);
						break;
					case 1:
						Thread flurry2 = new Thread(new Runnable() {
				            @Override 
				            public void run() {
				  				FlurryAgent.logEvent("all_release_num",flurryMap);
				            }
				        }); 
				        flurry2.start();
						mixi_Statics.checkID = new ArrayList<String>();
						deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
						check_count.setVisibility(View.INVISIBLE);
						// The label is hidden first and then reset to "0", so a stale number never
						// shows when it reappears.
						check_count.setText("0");
						break;
					case 2:
						dialog.dismiss();
						return;
					}
					// Runs only after "select all" or "clear all", because case 2 returns first.
					// The adapter is rebuilt from the current ID_list size so every page redraws
					// its check marks against the new mixi_Statics.checkID.
					photoSize = ID_list.size();
					gallery.setAdapter(new GalleryAdapter(photoSize));
					// A new adapter resets the pager to page 0, so this restores the photo that
					// was showing before the dialog.
					gallery.setCurrentItem(photoPosition);
				}        
			});               
			dialog.create().show();
		}
	};
	
	private Activity me;
	
	
	private boolean needClear = false;
	
}
