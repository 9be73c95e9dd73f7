/*
 * Shows the photos picked for upload one at a time, lets the user rotate each one, edit its
 * comment or drop it, and then, after a confirmation, opens the upload screen for the chosen
 * network, authorizing first when no token is held. The photo list is reused from
 * mixi_Statics.imgCmtList when that list is non-empty. Otherwise onResume builds it from
 * mixi_Statics.check_list, taking each comment from gallery_title_table and falling back to
 * comment_table. The displayed entry is imagelist at photoPosition. Its typed comment and rotation
 * are written back on OK, on a selection change and in onPause, which also saves every comment to
 * gallery_title_table. A soft-keyboard listener swaps the footer and buttons for the real comment
 * editor.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cf.mixi.android.MixiConnect;
import com.cf.mixi.android.MixiConnectDialogError;
import com.cf.mixi.android.MixiConnectError;
import com.cf.twitter.android.TwitterConnect;
import com.cf.twitter.android.TwitterDialogError;
import com.cf.twitter.android.TwitterError;
import com.cf.weibo.android.WeiboConnect;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DetectableSoftKeyLayout;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.ImageCache;
import com.privinex.piqup.PiqupApplication;
import com.privinex.piqup.R;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.Util;
import com.privinex.piqup.manager.ParamCacheManager;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.renren.api.connect.android.Renren;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lifecycle callbacks, click handlers and the keyboard listener all share state through these
 * fields. photoPosition and prev must point at the entry that is on screen, or the written-back
 * comment and rotation land on a different photo.
 */
public class SnsUploadDatail extends AdActivity {

	private ListView photoList;
	private PhotoListAdapter adapter=null;

	private ImageView image;
	private RelativeLayout image_date;
	private TextView image_date_text;
	private EditText comment_edit;
	// 入力欄
	private RelativeLayout comment_area_dummy;
	// ボタンエリア
	private RelativeLayout btn_area;

	// コメント入力エリア
	private RelativeLayout comment_area;

	private RelativeLayout footer_area;


	private TextView comment_edit_dummy;


	private AlertDialog.Builder alert;


	/**
	 * sendCheck compares the SNSMODE intent extra against these values. A value of 0 means no
	 * network was chosen, and onCreate then finishes the screen.
	 */
	private final int FACEBOOKMODE = 1;
	private final int TWITTERMODE = 2;

	private final int MIXIMODE = 3;

	private final int RRMODE = 4;

	private final int WBMODE = 5;


	// トップエリアのフッキング用View
	private RelativeLayout base_top_dummy;

	// 選択されたSNS
	private int selectSnsid = 0;

	public String chackID;

	private Activity me;

	private Facebook mFacebookConnect;
	private TwitterConnect mTwitterConnect;

	private MixiConnect mixiConnect;

	private Renren mRenrenConnect;

	private SnsUtil tUtil;

	// 画像の回転角度
	private float rotate = 0;

	/**
	 * Passed on unchanged as SECRETFLG to every upload activity started from sendCheck and the
	 * authorize callbacks.
	 */
	private boolean secretFlg = false;

	/**
	 * Passed as ALBUMID only to the Facebook and mixi upload screens. It becomes null when the
	 * intent has no such extra, because getStringExtra replaces this empty default.
	 */
	private String albumId = "";

	private String albumUrl = "";

	/**
	 * Built once in onCreate and shown by each *Conn method when networkChk reports no connection.
	 */
	private Toast net_err;

	private WeiboConnect mWeiboConnect;

	private DetectableSoftKeyLayout dLayout;

	/**
	 * Row to mark as checked in photoList. It is restored from the saved state and updated on
	 * every row tap, and it only drives setItemChecked.
	 */
	private int checkedPosition;

	private static final String CHECKED_POSITION="CHECKED_POSITION";

	/**
	 * Set in sendCheck to true only when mixi holds a refresh token and that token is also valid.
	 */
	private boolean isMixiConnect;

	/**
	 * Defaults to 2 when the intent has no RESMODE extra, and is forwarded as RESMODE to each
	 * upload activity.
	 */
	private int resMode = 2;

	/**
	 * albumTag, table_id and secret are sent back to the parent screen when the last photo is
	 * deleted. They are also stored on PiqupApplication before the Facebook, Twitter and mixi
	 * uploads.
	 */
	private String albumTag = "";

	private String table_id = "";

	private String secret = "";

	/**
	 * Photos in display order, each with its edited comment and rotation. It can be the same
	 * object as mixi_Statics.imgCmtList, so changes made here also show up there.
	 */
	private ArrayList<ImgCmtInfo> imagelist;
	/**
	 * Entry that was on screen before the next selection change. setSelect writes the editor's
	 * comment and the current rotation back into imagelist at prev.position.
	 */
	private SelecteImageItem prev;
	private ImgCmtInfo lastInfo;
	/**
	 * Thumbnail of the displayed photo. The rotate button loads it only when this is null, and
	 * setSelect and imageDel replace it.
	 */
	private Bitmap bitmap;
	/**
	 * Index of the displayed photo in imagelist. It starts at 0, so onResume first shows the head
	 * of the list.
	 */
	private int photoPosition;

	/**
	 * Reads the upload parameters from the intent, applies the saved background, and wires the
	 * buttons and keyboard handling. It also sets up each network client whose token or session
	 * sendCheck checks later.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_upload_detail);
        if (savedInstanceState != null) {
            // 一つ前の位置を取得
            checkedPosition = savedInstanceState.getInt(CHECKED_POSITION);
        }
        me = this;

        DisplayMetrics matrix = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(matrix);
        Intent intent = getIntent();
        selectSnsid = intent.getIntExtra("SNSMODE", 0);

        // finish() does not return, so the rest of the setup still runs before the activity
        // closes.
        if (selectSnsid == 0){
        	finish();
        }

        secretFlg = intent.getBooleanExtra("SECRETFLG", false);
        resMode = intent.getIntExtra("RESMODE", 2);

        try{
        	albumId = getIntent().getStringExtra("ALBUMID");
        	albumUrl = getIntent().getStringExtra("ALBUMURL");
        }catch (NullPointerException e){}


    	albumTag = intent.getStringExtra("tag");

    	table_id = intent.getStringExtra("album_id");

    	secret = intent.getStringExtra("secret");

    	// Only secret is turned from null into an empty string here. albumTag and table_id can
    	// stay null and are passed on as they are.
    	if (secret == null){
    		secret = "";
    	}

        RelativeLayout parent_view = (RelativeLayout)findViewById(R.id.parent_view);

        // BACKGROUNDTAG picks one of nine drawables. A value of 0, or any value outside 1 to 9,
        // keeps the layout's own background. Cases 3 and 6 switch drawables when
        // mixi_Statics.auReleaseFlg is set.
        SharedPreferences pre = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
        int num = pre.getInt("BACKGROUNDTAG", 0);
        if(num != 0){
        	switch(num){
            case 1:
                parent_view.setBackgroundResource(R.drawable.bg01_repeat);
                break;
            case 2:
                parent_view.setBackgroundResource(R.drawable.bg02_repeat);
                break;
            case 3:
            	if(mixi_Statics.auReleaseFlg)parent_view.setBackgroundResource(R.drawable.bg10);
            	else parent_view.setBackgroundResource(R.drawable.bg03_repeat);
                break;
            case 4:
                parent_view.setBackgroundResource(R.drawable.bg04);
                break;
            case 5:
                parent_view.setBackgroundResource(R.drawable.bg05_repeat);
                break;
            case 6:
                if(mixi_Statics.auReleaseFlg)parent_view.setBackgroundResource(R.drawable.bg11);
                else parent_view.setBackgroundResource(R.drawable.bg06_repeat);
                break;
            case 7:
                parent_view.setBackgroundResource(R.drawable.bg07);
                break;
            case 8:
                parent_view.setBackgroundResource(R.drawable.bg08);
                break;
            case 9:
                parent_view.setBackgroundResource(R.drawable.bg09);
                break;
        	}
        }

        dLayout = (DetectableSoftKeyLayout)findViewById(R.id.Baselayout);
        //リスナーを登録
        dLayout.setListener(listner);
        footer_area = (RelativeLayout)findViewById(R.id.footer_area);
        base_top_dummy = (RelativeLayout)findViewById(R.id.base_top_dummy);
        comment_edit = (EditText)findViewById(R.id.comment_edit);
        comment_area = (RelativeLayout)findViewById(R.id.comment_area);
        btn_area = (RelativeLayout)findViewById(R.id.btn_area);
        image_date  = (RelativeLayout)findViewById(R.id.image_date);
        // 入力欄ダミー
        comment_edit_dummy = (TextView)findViewById(R.id.comment_edit_dummy);
        // 入力欄ダミーで代替
        comment_area_dummy = (RelativeLayout)findViewById(R.id.comment_area_dummy);
        // A tap on the dummy area turns focusability back on, because ok_btn and setSelect switch
        // it off. Without that, requestFocus would fail and the keyboard would not open.
        // requestFocusFromTouch is the fallback when requestFocus returns false.
        comment_area_dummy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// フォーカスを設定
				comment_edit.setFocusable(true);
				comment_edit.setFocusableInTouchMode(true);

				if(!comment_edit.requestFocus()){
					comment_edit.requestFocusFromTouch();
				}
			}
		});

        // キーボードの出力
        comment_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
		        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);

		        if(hasFocus){
		        	inputMethodManager.showSoftInput(comment_edit, InputMethodManager.SHOW_FORCED);
		        }else{
		        	inputMethodManager.hideSoftInputFromWindow(comment_edit.getWindowToken(), 0);
		        }
			}
		});
        // Switching focusability off takes focus away, so the focus listener hides the keyboard.
        // The typed comment and the current rotate value go into a fresh ImgCmtInfo at
        // photoPosition, keeping its id, image and date, and the dummy label is updated to match.
        final ImageView ok_btn = (ImageView)this.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// フォーカスを外す
				comment_edit.setFocusable(false);
				comment_edit.setFocusableInTouchMode(false);
				ImgCmtInfo info = imagelist.get(photoPosition);
				ImgCmtInfo curInfo = new ImgCmtInfo(info.id,info.image, comment_edit.getText().toString(), rotate, info.date);
				imagelist.set(photoPosition, curInfo);
				comment_edit_dummy.setText(comment_edit.getText().toString());
			}
		});

        ImageView back_btn = (ImageView)findViewById(R.id.back_img);
        DisplayParam.reSizeDensity(me, back_btn, R.drawable.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

        // upload only shows a confirmation dialog; the network dispatch happens later in
        // sendCheck.
        RelativeLayout upload_btn = (RelativeLayout)findViewById(R.id.upload_btn);
        upload_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (selectSnsid == 0){
					Toast.makeText(me, R.string.alert_sns_not_select, 0).show();
				}else{
				upload();
				}
			}
		});

        // Each tap rotates the current image matrix a further 90 degrees around the view centre,
        // and rotate keeps the total modulo 360. For example, 270 + 90 becomes 0. The thumbnail is
        // fetched with a second argument of 1, and only when bitmap is still null.
        ImageView rotate_btn = (ImageView)findViewById(R.id.rotate_btn);
        rotate_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (bitmap== null){
					ImgCmtInfo info = imagelist.get(photoPosition);
					try {
						bitmap = Util.getThumbnail(info.id, 1);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				image.setImageBitmap(bitmap);
				Matrix m = new Matrix(image.getImageMatrix());
				rotate = (rotate + 90) % 360;
				m.postRotate(90, image.getWidth() / 2, image.getHeight() / 2);
				image.setImageMatrix(m);
				image.invalidate();
			}
		});

        // The dialog cannot be dismissed by back or an outside tap; only OK runs imageDel.
        ImageView delete_btn = ( ImageView )findViewById( R.id.delete_btn );
        delete_btn.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                // 確認ダイアログ表示
                AlertDialog.Builder alert = new AlertDialog.Builder( me );
                alert.setMessage( getString( R.string.upload_del ) );
                alert.setCancelable( false );
                alert.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 削除
                        imageDel();
                    }
                } );
                alert.setNegativeButton( "cancel", null );
                alert.create().show();
            }
        } );

        comment_area = (RelativeLayout)findViewById(R.id.comment_area);
        btn_area = (RelativeLayout)findViewById(R.id.btn_area);
        image_date  = (RelativeLayout)findViewById(R.id.image_date);
        image_date_text = (TextView)findViewById(R.id.image_date_text);

        // メイン画像
        image = (ImageView)findViewById(R.id.image);


        ImageView tab_bar_main = (ImageView)findViewById(R.id.bottom_background);

        ImageView tab_bar_small = (ImageView)findViewById(R.id.tab_bar_small);
        DisplayParam.reSizeHeight(this, tab_bar_small, R.drawable.tab_bar_small);
        DisplayParam.reSizeHeight(this, tab_bar_main, R.drawable.tab_bar_main);

        ImageView upload_img = (ImageView)findViewById(R.id.upload_img);
        DisplayParam.reSizeDensity(this, upload_img, R.drawable.upload_icn);
        // Each client's credentials come from SnsUtil.getAPIInfo. This code uses key 2 for mixi, 3
        // for Twitter and 5 for Weibo.
        tUtil = new SnsUtil(this);

        mFacebookConnect = Facebook.getInstance();
        mFacebookConnect.setAppId(getString(R.string.facebook_appId));

        mixiConnect = MixiConnect.getInstance();
        HashMap<String, String> apiInfo = tUtil.getAPIInfo(2);
        mixiConnect.setBasicInfo(
            apiInfo.get("appId"),
            apiInfo.get("appName"),
            apiInfo.get("consumerKey"),
            apiInfo.get("consumerSecret")
        );


        mTwitterConnect = TwitterConnect.getInstance();
         apiInfo = tUtil.getAPIInfo(3);
        mTwitterConnect.setBasicInfo(
            apiInfo.get("appId"),
            apiInfo.get("appName"),
            apiInfo.get("consumerKey"),
            apiInfo.get("consumerSecret")
        );
        mixiConnect.setContext(this);
        mTwitterConnect.setContext(this);

        String consumerKey = getString(R.string.renren_consumerKey);
        // Restoring the stored session key lets isSessionKeyValid in sendCheck see an earlier
        // Renren login.
        mRenrenConnect = new Renren(consumerKey);
        mRenrenConnect.restorSessionKey(me);

        mWeiboConnect = WeiboConnect.getInstance();
        apiInfo = tUtil.getAPIInfo(5);
        mWeiboConnect.setBasicInfo(
            apiInfo.get("appId"),
            apiInfo.get("appName"),
            apiInfo.get("consumerKey"),
            apiInfo.get("consumerSecret")
        );
        mWeiboConnect.setContext(me);

        net_err = Toast.makeText(me, R.string.alert_internet, 0);

    }
	/**
	 * While the keyboard is shown, only the real comment area is visible among these views. When
	 * it hides, the footer, top dummy, comment dummy, date and buttons come back and the real
	 * comment area goes away. Exactly one of comment_area and comment_area_dummy is visible at a
	 * time.
	 */
	DetectableSoftKeyLayout.OnSoftKeyShownListener listner
		= new DetectableSoftKeyLayout.OnSoftKeyShownListener(){

          public void onSoftKeyShown(boolean isShown) {
        	  // キーボードが出力中
        	  if (isShown){
        		  footer_area.setVisibility(View.GONE);
        		  base_top_dummy.setVisibility(View.GONE);
        		  comment_area_dummy.setVisibility(View.GONE);
        		  comment_area.setVisibility(View.VISIBLE);
        		  image_date.setVisibility(View.GONE);
        		  btn_area.setVisibility(View.GONE);
        	  }else{
//        		  キーボードが非表示
        		  footer_area.setVisibility(View.VISIBLE);
        		  base_top_dummy.setVisibility(View.VISIBLE);
        		  comment_area_dummy.setVisibility(View.VISIBLE);
        		  comment_area.setVisibility(View.GONE);
        		  image_date.setVisibility(View.VISIBLE);
        		  btn_area.setVisibility(View.VISIBLE);
        	  }
          }
       };
	/**
	 * Builds or reuses imagelist, shows the entry at photoPosition, and rebuilds the list adapter.
	 * imagelist must hold an entry at photoPosition here; with an empty list, get throws
	 * IndexOutOfBoundsException.
	 */
	protected void onResume() {
		super.onResume();


		// A non-empty imgCmtList, saved by onPause or sendCheck, keeps the earlier edits.
		// Otherwise every photo in check_list is rebuilt with rotation 0.
		if(mixi_Statics.imgCmtList == null || mixi_Statics.imgCmtList.size() == 0){
			imagelist = new ArrayList<ImgCmtInfo>();

			if(mixi_Statics.check_list != null){
				for(AlbumPhotoInfo item:mixi_Statics.check_list){
					try {
						bitmap = Util.getThumbnail(item.ID, 3);
					} catch(Throwable e){
						e.printStackTrace();
					}
					String sql = "select * from gallery_title_table where id = ?";
					Cursor c = db.rawQuery(sql, new String[]{item.ID});
					String comment = "";
					// A non-empty title in gallery_title_table wins. comment_table is read only
					// when that title is missing or empty.
					if (c.moveToFirst()) {
						comment = c.getString(c.getColumnIndex("title"));
					}
					c.close();

					if(TextUtils.isEmpty(comment)){
						sql = "select * from comment_table where id = ?";
						c = db.rawQuery(sql, new String[]{item.ID});
						if (c.moveToFirst()) {
							comment = c.getString(c.getColumnIndex("comment"));
						}
						c.close();
					}

					ImgCmtInfo info = new ImgCmtInfo(item.ID,bitmap, comment, 0, item.date);
					imagelist.add(info);
				}
			}
		}else{
			imagelist = mixi_Statics.imgCmtList;
		}

		// 選択中の画像(初回は先頭)
		ImgCmtInfo info = imagelist.get(photoPosition);
		setDate(info);

		lastInfo = new ImgCmtInfo(info.id,info.image, info.comment, info.rotete, info.date);
		prev = new SelecteImageItem(photoPosition, info);
		// The cached thumbnail is keyed "th" + id. When the cache has nothing, Util.getThumbnail
		// is called with 1.
		bitmap = ImageCache.getThumbImage("th" + info.id);

		if (bitmap == null){
			try {
				bitmap = Util.getThumbnail(info.id, 1);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		image.setImageBitmap(bitmap);
		rotate = info.rotete;
		// Scaling comes first and rotation second, so the photo is cropped to the square and then
		// turned about the view centre by the stored angle.
		Matrix m = new Matrix();
		// 画像のリサイズを行う
		setMatrixScale(bitmap, m);
		// 画像の回転
		m.postRotate(rotate, image.getWidth() / 2, image.getHeight() / 2);
		image.setImageMatrix(m);
		image.invalidate();
		comment_edit_dummy.setText(lastInfo.comment);
		comment_edit.setText(lastInfo.comment);
		// カーソルを設定
		comment_edit.setSelection(lastInfo.comment.length());

		photoList=(ListView)findViewById(R.id.photo_list);
		// The layout id passed here only reaches ArrayAdapter. getView inflates listitem22 itself.
		adapter=new PhotoListAdapter(me, R.layout.listitem17, imagelist);
		photoList.setAdapter(adapter);
		photoList.setItemChecked(checkedPosition, true);
		photoList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			// Each row view is a ListImage holding its ImgCmtInfo. setSelect takes the entry from
			// there for prev and from imagelist for lastInfo.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ListImage image = ((ListImage)v);
				checkedPosition = position;
				setSelect(position,image.getInfo());


			}
		});

	}

	/**
	 * Fills a square whose side is set165dp and centres the photo, cropping the overflow, by
	 * scaling the shorter side to that length. Example with a 330 px side and a 200x300 bitmap:
	 * the scale is 330/200 = 1.65, the scaled height is (int)(300*1.65) = 495, and translateY =
	 * (495-330)/2 * -1 = -82.5. Square and landscape bitmaps take the else branch, scale by height
	 * and shift on X. A null bitmap leaves the matrix unchanged.
	 */
	private void setMatrixScale(Bitmap bitmap,Matrix matrix){

		float size = getResources().getDimension(R.dimen.set165dp);
		float scaleX = size;
		float scaleY = scaleX;
		float translateX = 0;
		float translateY = 0;
		if(bitmap != null){
			int sw = bitmap.getWidth();
			int sh = bitmap.getHeight();

			if(sw < sh){
				scaleX = (float) scaleX / sw;
				scaleY = (float) scaleY / sw;

				translateY = ((int)(sh * scaleX) - size) / 2 * -1;
			}else{
				scaleX = (float) scaleX / sh;
				scaleY = (float) scaleY / sh;

				translateX = ((int)(sw * scaleX) - size) / 2 * -1;

			}

			matrix.postScale(scaleX, scaleY);
			matrix.postTranslate(translateX, translateY);
		}
	}
	// 画像の撮影日付を表示
	private void setDate(ImgCmtInfo info){

		// When info.date is empty it is filled from ParamCacheManager.getLatestDate and written
		// back into the shared entry. A non-empty date is split by position: characters 0-3 before
		// the year suffix, 4-5 before the month suffix, 6-7 before the day suffix, then 8-9 and
		// 10-11 joined by a colon. This needs at least 12 characters, or substring throws. An
		// empty date leaves the previous label text in place.
		Cursor c = null;
		try{
			// 日付をDBから取得
			if (TextUtils.isEmpty(info.date)) {
				info.date = ParamCacheManager.getLatestDate(info.id);
			}
		}finally{
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
		if(!TextUtils.isEmpty(info.date))image_date_text.setText(info.date.substring(0,4) + me.getResources().getString(R.string.year) + info.date.substring(4,6) + me.getResources().getString(R.string.month)
				+ info.date.substring(6,8) + me.getResources().getString(R.string.day) + " " + info.date.substring(8,10) + ":" + info.date.substring(10,12));
	}

	/**
	 * Writes the editor's text and rotation back into the current entry and publishes imagelist as
	 * imgCmtList. Each id's row in gallery_title_table is then replaced inside one transaction. An
	 * empty list clears imgCmtList, so the next onResume rebuilds it from check_list. onPause also
	 * runs when an upload activity starts, so that activity sees these edits.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if(imagelist.size() > 0){
			// 現在選択されている画像の状態を反映させる
			ImgCmtInfo info = imagelist.get(photoPosition);
			ImgCmtInfo curInfo = new ImgCmtInfo(info.id,info.image, comment_edit.getText().toString(), rotate, info.date);
			imagelist.set(photoPosition, curInfo);
			mixi_Statics.imgCmtList = imagelist;

			db.beginTransaction();
			try{

				// Every old row is deleted before any new one is inserted. The single
				// ContentValues is reused, and each put overwrites the previous id and title.
				for (ImgCmtInfo n:imagelist){
					String image = n.id;
					db.delete("gallery_title_table", "id = ?", new String[]{image});
				}

				ContentValues values = new ContentValues();
				for (ImgCmtInfo n:imagelist){
					String image = n.id;

					values.put("id", image);
					values.put("title", n.comment);
					db.insert("gallery_title_table", null, values);
				}
			} finally {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}else{
			mixi_Statics.imgCmtList = null;
		}
	}
	 // リスト用クラス
	private class PhotoListAdapter extends ArrayAdapter<ImgCmtInfo>{
		private ArrayList<ImgCmtInfo> imageList = null;

		private LayoutInflater inflater;

		private ViewHolder holder;

		public PhotoListAdapter(Context context, int textres, ArrayList<ImgCmtInfo> imageList){
			super(context, textres, imageList);
			this.imageList = imageList;
			inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		}

		/**
		 * A recycled row gets only new data through setInfo. Inflating and the findViewById lookup
		 * happen only for new rows.
		 */
		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			View view = convertview;
			final ImgCmtInfo item = imageList.get(position);
			// 中身がない場合
			if(view == null){
				view = inflater.inflate(R.layout.listitem22, null);
				//生成
				ListImage listImages = (ListImage)view.findViewById(R.id.listitem);
				holder = new ViewHolder();
				holder.listImage = listImages;
				view.setTag(holder);
			}else{
				holder = (ViewHolder)view.getTag();
			}
			holder.listImage.setInfo(item);

			return view;
		}
	}

	static class ViewHolder{
		ListImage listImage;
	}



	/**
	 * Starts an analytics session for this screen. It uses the stored USRID as the user id, which
	 * is empty when unset, and logs upload_detail with the device's ISO3 country code under
	 * "Langage". Location reporting is switched off. onStop ends the same session.
	 */
	@Override
	protected void onStart() {
		SharedPreferences pre = getSharedPreferences("USRINFO", Activity.MODE_PRIVATE);
		String uid = pre.getString("USRID", "");
		FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
		// アクションの登録
		Map<String, String> flurryParam = new HashMap<String, String>();
		Locale dl = Locale.getDefault();
		String country = dl.getISO3Country();

		// 言語を設定
		flurryParam.put("Langage", country);

		FlurryAgent.setUserId(uid);
		FlurryAgent.logEvent("upload_detail", flurryParam);
		FlurryAgent.onPageView();

		FlurryAgent.setReportLocation(false);

		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(me);
		super.onStop();
	}

	/**
	 * Detaches every child of the root layout after cleanupView has run on it.
	 */
	@Override
	public void customonDestroy() {
		RelativeLayout relay = (RelativeLayout)findViewById(R.id.parent_view);
		cleanupView(relay);
		relay.removeAllViews();
		relay.removeAllViewsInLayout();
	}



	//選択中の画像をリストから削除する
	public void imageDel(){
		// Removes the same index from check_list and imagelist, so both lists must stay aligned by
		// position. When photos remain, photoPosition steps back one, stopping at 0. For example,
		// deleting index 2 of three photos shows index 1, and deleting index 0 shows the photo
		// that moved into index 0. prev is replaced so the next setSelect writes into the new
		// entry, not into the removed index.
		if(mixi_Statics.check_list != null){
			if(mixi_Statics.check_list.size() > 0){
				if(mixi_Statics.check_list.size() > photoPosition)mixi_Statics.check_list.remove(photoPosition);

			}
		}
		if(imagelist != null){
			if(imagelist.size() > 0){
				if(imagelist.size() > photoPosition)imagelist.remove(photoPosition);
			}
		}
		adapter = new PhotoListAdapter(me, R.layout.listitem17, imagelist);
		photoList.setAdapter(adapter);
		if(imagelist.size() == 0){
			finish();
			// 元の画面に遷移する
			Intent back_menu = new Intent();
			// Restarts the screen class recorded in mixi_Statics.parentactivity, passing the album
			// tag, id and secret with both device flags set to true.
			back_menu.setClass(me, mixi_Statics.parentactivity.getClass());
			back_menu.putExtra("tag", albumTag);
			back_menu.putExtra("album_id", table_id);
			back_menu.putExtra("device", true);
			back_menu.putExtra("device_album", true);
			back_menu.putExtra("secret", secret);
			startActivity(back_menu);
		}else{
			if(photoPosition > 0)photoPosition--;
			ImgCmtInfo info = imagelist.get(photoPosition);

				bitmap = null;
				try {
					bitmap = Util.getThumbnail(info.id, 1);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				image.setImageBitmap(bitmap);
				rotate = info.rotete;
				Matrix m = new Matrix();
				// 画像のリサイズを行う
				setMatrixScale(bitmap, m);
				// 画像の回転
				m.postRotate(rotate, image.getWidth() / 2, image.getHeight() / 2);
				image.setImageMatrix(m);
				image.invalidate();
				setDate(info);
				comment_edit_dummy.setText(info.comment);
				comment_edit.setText(info.comment);
				prev = new SelecteImageItem(photoPosition,info);
		}

	}

	//選択した画像を全てアップロードするかを、ダイアログで確認する
	public void upload(){
		// The confirmation cannot be dismissed by back or an outside tap; only OK goes on to
		// sendCheck.
		alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.photo_dialog_title));
		alert.setMessage(getString(R.string.photo_dialog_message));

		//okを押して写真選択画面へ
		alert.setPositiveButton("OK",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
						sendCheck();
					}
				});

		alert.setNegativeButton("cancel", null);

		alert.setCancelable(false);
		alert.create().show();
	}

	/**
	 * When no list was published yet, builds imgCmtList from check_list with empty comments, null
	 * images and rotation 0. Then each network either opens its upload screen, when a token or
	 * session exists, or starts its authorization. Only Facebook and mixi receive ALBUMID and
	 * ALBUMURL. Renren and Weibo set no album fields on PiqupApplication, and when they have no
	 * session they call twitterConn.
	 */
	public void sendCheck(){
		 if(mixi_Statics.imgCmtList == null || mixi_Statics.imgCmtList.size() == 0){
			 ArrayList<ImgCmtInfo> list = new ArrayList<ImgCmtInfo>();
			for(AlbumPhotoInfo item:mixi_Statics.check_list){
				ImgCmtInfo info = new ImgCmtInfo(item.ID, null, "", 0, item.date);
				list.add(info);
			}
			mixi_Statics.imgCmtList = list;
		}
		switch (selectSnsid){
			// 選択が無かった場合
			case 0:
				break;

			// fBの場合
			case FACEBOOKMODE:
				if (mFacebookConnect.getAccessToken() != null) {
					// 既に接続済み
					Intent facebook_menu = new Intent(me, UploadFacebookActivity.class);
					facebook_menu.putExtra("ALBUMID", albumId);
					facebook_menu.putExtra("ALBUMURL", albumUrl);

					facebook_menu.putExtra("SECRETFLG", secretFlg);
					facebook_menu.putExtra("RESMODE", resMode);

					PiqupApplication app = (PiqupApplication)getPiqupApplication();
					app.setAlbumId(table_id);
					app.setAlbumTag(albumTag);
					app.setAlbumSecret(secret);
					startActivity(facebook_menu);

				}else{

					// 未接続
					facebookConn();
				}
				break;
			// Twitterの場合
			case TWITTERMODE:
				if (mTwitterConnect.isExistAccessToken()){
					Intent twitter_menu = new Intent(me, UploadTwitterActivity.class);

					twitter_menu.putExtra("SECRETFLG", secretFlg);
					twitter_menu.putExtra("RESMODE", resMode);

					PiqupApplication app = (PiqupApplication)getPiqupApplication();
					app.setAlbumId(table_id);
					app.setAlbumTag(albumTag);
					app.setAlbumSecret(secret);


					startActivity(twitter_menu);
				}else{

					twitterConn();
				}
				break;

			// mixiの場合
			case MIXIMODE:
				// mixi counts as connected only when its refresh token exists and is also valid.
				isMixiConnect = mixiConnect.isExistRefreshToken() && mixiConnect.isValidRefreshToken();
				if(isMixiConnect){
					Intent mixi_upload = new Intent(me, UploadMixiActivity.class);
					mixi_upload.putExtra("ALBUMID", albumId);
					mixi_upload.putExtra("ALBUMURL", albumUrl);

					mixi_upload.putExtra("SECRETFLG", secretFlg);
					mixi_upload.putExtra("RESMODE", resMode);

					PiqupApplication app = (PiqupApplication)getPiqupApplication();
					app.setAlbumId(table_id);
					app.setAlbumTag(albumTag);
					app.setAlbumSecret(secret);

					startActivity(mixi_upload);
				}else{
				// 未接続
					mixiConn();
				}
				break;
			// 人人の場合
			case RRMODE:
				if (mRenrenConnect.isSessionKeyValid()){
					Intent rr_upload = new Intent(me, UploadRenrenActivity.class);
					rr_upload.putExtra("SECRETFLG", secretFlg);
					rr_upload.putExtra("RESMODE", resMode);
					startActivity(rr_upload);
				}else{
//					認証なしの場合
					twitterConn();
				}
				break;
			// 新浪微博の場合
			case WBMODE:
				if (mWeiboConnect.isExistAccessToken()){
					Intent weibo_upload = new Intent(me, UploadWeiboActivity.class);
					weibo_upload.putExtra("SECRETFLG", secretFlg);
					weibo_upload.putExtra("RESMODE", resMode);
					startActivity(weibo_upload);
				}else{
				// 未認証の場合
					twitterConn();
				}
				break;

		}
	}

	/**
	 * Checks the network first. It then authorizes with the listed permissions and -1 as the
	 * activity code. On success it does the same hand-off as the connected branch of sendCheck,
	 * while errors and cancel leave the user on this screen.
	 */
	private void facebookConn(){
		if (networkChk()) {

    		mFacebookConnect.authorize(
              this,
              new String[]{ "user_about_me","user_likes","user_photo_video_tags", "user_photos", "friends_photo_video_tags","friends_photos","photo_upload","publish_stream","read_stream","share_item","status_update" , "offline_access" },
              -1,
              new Facebook.DialogListener() {
                  public void onComplete(Bundle values) {

                  	Intent facebook_menu = new Intent(me, UploadFacebookActivity.class);
					facebook_menu.putExtra("ALBUMID", albumId);
					facebook_menu.putExtra("ALBUMURL", albumUrl);
					facebook_menu.putExtra("SECRETFLG", secretFlg);
					facebook_menu.putExtra("RESMODE", resMode);
					PiqupApplication app = (PiqupApplication)getPiqupApplication();
					app.setAlbumId(table_id);
					app.setAlbumTag(albumTag);
					app.setAlbumSecret(secret);
					startActivity(facebook_menu);
                  }

                  public void onFacebookError(FacebookError error) {
                  }

                  public void onError(DialogError e) {
                  }

                  public void onCancel() {
                  }
              });

    	} else {
    		net_err.show();
    	}
	}

	/**
	 * Runs the mixi authorization only when online. Success opens UploadMixiActivity with the same
	 * extras and application fields as the connected branch, and failure or cancel does nothing.
	 */
	private void mixiConn(){
		if (networkChk()) {

			mixiConnect.authorize(this, getString(R.string.mixi_use_function), new MixiConnect.DialogListener() {
	             public void onComplete(Bundle values) {
	            	 Intent mixi_upload = new Intent(me, UploadMixiActivity.class);

	                 mixi_upload.putExtra("ALBUMID", albumId);
	                 mixi_upload.putExtra("ALBUMURL", albumUrl);
	                 mixi_upload.putExtra("SECRETFLG", secretFlg);
	                 mixi_upload.putExtra("RESMODE", resMode);
	                 PiqupApplication app = (PiqupApplication)getPiqupApplication();
	                 app.setAlbumId(table_id);
	                 app.setAlbumTag(albumTag);
	                 app.setAlbumSecret(secret);
	                 startActivity(mixi_upload);
	             }

	             public void onMixiConnectError(MixiConnectError e) {

	             }

	             public void onError(MixiConnectDialogError e) {
	             }

	             public void onCancel() {
	             }
	         });


    	} else {
    		net_err.show();
    	}
	}

	/**
	 * Clears the stored Twitter token and re-applies the credentials and context to the singleton
	 * before authorizing, so the login starts fresh. Success opens UploadTwitterActivity; the
	 * error and cancel callbacks are empty.
	 */
	private void twitterConn(){
		if (networkChk()) {
			mTwitterConnect.clearToken();
			mTwitterConnect = TwitterConnect.getInstance();
			HashMap<String, String> apiInfo = tUtil.getAPIInfo(3);
			mTwitterConnect.setBasicInfo(
	            apiInfo.get("appId"),
	            apiInfo.get("appName"),
	            apiInfo.get("consumerKey"),
	            apiInfo.get("consumerSecret")
	        );
			mTwitterConnect.setContext(this);
			mTwitterConnect.authorize(this, new TwitterConnect.DialogListener() {
	             public void onComplete(Bundle values) {
	            	 Intent twitter_menu = new Intent(me, UploadTwitterActivity.class);

	            	 twitter_menu.putExtra("SECRETFLG", secretFlg);
	            	 twitter_menu.putExtra("RESMODE", resMode);
	                 PiqupApplication app = (PiqupApplication)getPiqupApplication();
	                 app.setAlbumId(table_id);
	                 app.setAlbumTag(albumTag);
	                 app.setAlbumSecret(secret);
	                 startActivity(twitter_menu);
	             }

	             public void onError(TwitterDialogError e) {



	             }

	             @Override
	             public void onCancel() {
	             }

				public void onTwitterError(TwitterError e) {

				}
	         });

    	} else {
    		net_err.show();
    	}
	}


	// 選択中の画像と位置を保持する
    private class SelecteImageItem{
        /**
         * Index in imagelist where setSelect writes back the held entry's edits.
         */
        public int position;
        public ImgCmtInfo info;

        public SelecteImageItem(int position, ImgCmtInfo info){
            this.position = position;
            this.info = info;
        }
    }

	/**
	 * Saves the editor's comment and the current rotation into the previous entry first. That must
	 * happen before rotate and photoPosition change, or the new photo's values would be saved over
	 * the old one. It then records the new position, reloads the thumbnail with argument 1 and
	 * redraws it scaled and rotated. Finally it restores the comment with the cursor at its end
	 * and shows the date.
	 */
	public void setSelect(int position,ImgCmtInfo info){
		// フォーカスを外す
		comment_edit.setFocusable(false);
		comment_edit.setFocusableInTouchMode(false);
		if(prev != null){
			ImgCmtInfo curInfo = new ImgCmtInfo(prev.info.id,prev.info.image, comment_edit.getText().toString(), rotate, prev.info.date);
			imagelist.set(prev.position, curInfo);
		}
		photoPosition = position;
		lastInfo = imagelist.get(position);
		// 現在表示されている画像の保存
		prev = new SelecteImageItem(position,info);

		try {
			bitmap = Util.getThumbnail(lastInfo.id, 1);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		image.setImageBitmap(bitmap);
		rotate = lastInfo.rotete;
		Matrix m = new Matrix();
		// 画像のリサイズを行う
		setMatrixScale(bitmap, m);
		// 画像の回転
		m.postRotate(rotate, image.getWidth() / 2, image.getHeight() / 2);
		image.setImageMatrix(m);
		image.invalidate();
		String comment = lastInfo.comment;
		// フッターのエリアのコメント
		comment_edit_dummy.setText(comment);
		// 入力ウィンドウのコメント
		comment_edit.setText(comment);
		// カーソルを設定
		comment_edit.setSelection(comment.length());
		setDate(lastInfo);
	}

	/**
	 * ネットワーク接続の確認
	 */
	private boolean networkChk(){

		// ネットワークの接続の確認
		ConnectivityManager cm = (ConnectivityManager)me.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// offline.
		NetworkInfo ni = cm.getActiveNetworkInfo();

		return ni != null?ni.isConnected():false;
	}

	/**
	 * Saves the ListView's checked row under CHECKED_POSITION, which onCreate reads back into
	 * checkedPosition.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // 現在のリスト位置を保存
	    outState.putInt(CHECKED_POSITION,photoList.getCheckedItemPosition());

	}
}
