package com.privinex.piqup.mixi;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cf.kddi.android.Kddi;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class mixi_DisplayImageAlbum3 extends AdActivity implements View.OnTouchListener{
	private ViewPager gallery;
	private List<AlbumInfo> device_album_list;
	/**
	 * Wrapped with Collections.synchronizedList so single calls are locked, but iterating still
	 * needs a manual synchronized block on the list.
	 */
	private List <AlbumPhotoInfo> all_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	/**
	 * Public and synchronized like all_list; the same rule about locking while iterating applies
	 * to outside callers.
	 */
	public List <AlbumPhotoInfo> check_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	
	private TextView check_count;

	private TextView comment_text;
	private EditText comment_edit;
	private EditText passEdit;
	public Handler handler = new Handler();

	private float displayWidth, displayheight;
	private ContentResolver cr;
	
	private AlbumPhotoInfo albumInfo;

	private RelativeLayout header_area,footer_area;

	/** 写真の全件数 */
	private int size;

	private int photoPosition;
	private int photoSize;

	private ProgressBar progressBar;
	private Bitmap setBitmap;

	private GetImageComment cTask;
	private GetImagePresence gTask;
	private SetPhotoInfo sTask;

	/** 項目検索のためのＩＤリスト作成 */
	private ArrayList<String> checkIDLong = null;
	/** 外側のコメントボタンの処理用 */
	private RelativeLayout comment_text_wrapper;
	private ImageView comment_btn;
	/** お気に入りボタンの状態 */
	private boolean[] favorite = null;
	/** スレッド処理のためのロックオブジェクト */
	private Object objLock1 = new Object();
	private Object objLock2 = new Object();
	private Object objLock3 = new Object();
	private Object objLock4 = new Object();
	/** アルバム選択ボタンの状態用 */
	private ImageView photo_sort;
	/** メニューが隠れている場合はtrue */
	private boolean menuIshide = true;
	
	private Map<String, String> flurryMap = new HashMap<String, String> () ;
	
	public String secret = "";
	/**
	 * Measured in the same unit as interval, which starts at 0.
	 */
	private int SLIDEINTERVAL = 500;
	private int interval = 0; 
	private boolean scrollStop = false;  
	private boolean commentShow = false;
	private boolean modeHide = false;
	
	/** 選択肢を記録するクラス */
	class SelectedAlbumItem{
		public int position;
		public AlbumInfo info;
		public SelectedAlbumItem(int position, AlbumInfo info){
			this.position = position;
			this.info = info;
		}
	}
	
	/** 最後に実行された端末アルバム情報 */
	public SelectedAlbumItem prev = null;

	private RelativeLayout next_btn, prev_btn, next_arrow, sort_device, mode_bg, upload, undo_btn, full_btn, seiri, slideshow_btn,upload_btn;
	private ImageView next_image, prev_image, upload_img, undo_img, addfav;
	private GridDeviceTagDisplayImageAlbum2 kaijoIcon, deleteIcon;
	private GridDeviceTagDisplayImageAlbum2 currentView;

	/** 端末カメラアルバムが選択されている場合はtrue */
	private boolean device_album;

	private SharedPreferences sPre;
	private SharedPreferences.Editor editor;
	private String password = "";
	private String enterpass = "";

	//整理モード判断用
	public boolean seiriMode = false;

	private String table_id;
	
	//Undo用
	private List <AlbumPhotoInfo> undoList = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	private String undoAlbumId = "";
	private boolean undoArchiveflg = false;
	private boolean undoFlg = false;
	
	//次ページ戻るスクロール調整用
	private int pPosition = 0;
	
	public float yPointFrom = 0;
	public float xPointFrom = 0;
	public float yPointTo = 0;
	public float xPointTo = 0;
	
	private String album_name;
	
	//シェア用
	private SnsUtil tUtil;
	
	private List<ImageView> selectList = Collections.synchronizedList(new ArrayList<ImageView>());
	
	public boolean uploadMode = false;
	private ContinuouslyUp upper;
	private ContinuouslyDown downer;
    private boolean animeActionFlg=true;
    
    private Uri logUri;
    /**
     * Bundle keys for the values saved across recreation; they must match the keys used when the
     * state is written.
     */
    private static final String KEY_LOG_URI = "KEY_LOG_URI";
    private static final String KEY_SIZE = "KEY_SIZE";
    
    private Activity me;
    
    private Kddi kddiConnect ;
    private int d2sErrorNo = 0;
    
    private float mWidth = 0;
    private float mHeight = 0;
    
    private boolean OOMFlg = false;
    private String OOM_ID = "";
    private Uri getUri = null;
    
    /**
     * Built once when the class loads, so a later change to the external storage root is not
     * picked up.
     */
    private static final String DIRECTORY = Util.getExtRoot()+"/piqUp/images/.secret/";
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call must run first; Android throws if an Activity's onCreate skips it.
        super.onCreate(savedInstanceState);
        
        // A null bundle means a first launch, so nothing is restored and logUri and size keep
        // their field defaults.
        if(savedInstanceState != null){
        	// The URI is only restored when the key is present; otherwise logUri keeps its earlier
        	// value, null on a fresh instance.
        	if(savedInstanceState.containsKey(KEY_LOG_URI)){
        		logUri = (Uri)savedInstanceState.getParcelable(KEY_LOG_URI);
        	}
        	// getInt returns 0 when KEY_SIZE was never saved, so size falls back to 0 rather than
        	// failing on a bundle without that key.
        	size = savedInstanceState.getInt(KEY_SIZE);
        }
	}
	
}
