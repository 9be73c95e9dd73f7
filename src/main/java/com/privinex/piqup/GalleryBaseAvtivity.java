/*
 * Keeps the shared state of a photo grid screen and fills its cells with thumbnails one at a time.
 * Cells that need an image reach redrawHandler as GridViewItems messages carrying their grid
 * position. The handler draws from a recorded thumbnail file if it decodes. Otherwise it queues
 * the item in busyQueue and starts a single DecodeRunnnable thread. That thread builds the icon,
 * saves it as a JPEG, records the path in the database and thumList, and always posts back to
 * redrawHandler, which frees the decode slot and picks the next visible item. When no decode is
 * running, the handler refreshes the adapter after the first position changes and restarts or
 * creates the MakeThumbThread worker.
 */
package com.privinex.piqup;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.AlbumInfo;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.GridDeviceTagDevice2;
import com.privinex.piqup.mixi.MakeThumbThread;
import com.privinex.piqup.mixi.mixi_Statics;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public abstract class GalleryBaseAvtivity extends AdActivity {
	/**通常モード*/
	public static final int MODE_NORMAL = 0;
	/**リロードモード*/
	public static final int MODE_RELOAD = 1;
	/**iconをリロードせず、SPデバイスだけリロードするモード*/
	public static final int MODE_RELOAD_SP_DEVICE = 2;
	
	/**Spデバイスで表示する写真を格納します。*/
	public List<AlbumPhotoInfo> gallerylist; 
	public static GridView view_list;
	/**Spデバイスで表示する写真を格納します。*/
	public List<AlbumPhotoInfo> grid; 
	public PowerManager.WakeLock lock;
	public ContentResolver cr;
	public Handler handler = new Handler(); 
	public ArrayList<AlbumInfo> device_album_list; 
	public List<String> checkID;
	public GridListAdapter adapter=null;
	public Handler backgroundHandler;
	public HashMap<String, String> thumList = new HashMap<String, String>();
	public static Set<String> holidaySet;
	public static Long startGet = null;
	public static final Object[] START_GET_LOCK = new Object[]{};
	protected int listposition = 0;
	public static Thread thumbTh = null; // スレッド
	public static MakeThumbThread thumbRun = null;
	public static int THUMB_THREAD_PRIORITY = Thread.NORM_PRIORITY -1; // サムネイル作成スレッドの優先度
	public static int mFirstPos = 0;
	public List<String> ID_list;
	public boolean thumFlg = false;
	
	public boolean OOMFlg = false;
	public GridDeviceTagDevice2 deleteIcon; 
	public GridDeviceTagDevice2 uploadIcon;
	public ImageView undo_img;
	public TextView check_count = null;
	/**
	 * Grid positions already drawn. The handler never redraws a position found here, and its idle
	 * pass looks for visible positions missing from it.
	 */
	public static ArrayList<Integer> drawnList = new ArrayList<Integer>();
	
	//キャッシュ処理・キューの溜め込み処理のために必要な変数
	public static final Queue<GridViewItems> busyQueue = new LinkedList<GridViewItems>(); // 同時に処理しないもの
	/**
	 * Items whose decode ran after they had scrolled out of view, keyed by position so that a
	 * later entry for the same position replaces the earlier one. While it is non-empty, the
	 * handler may start a decode from busyQueue without a visibility check.
	 */
	public static final Map<Integer, GridViewItems> stockQueue = new HashMap<Integer, GridViewItems>();// 同時に処理実行されないもの
	
	
	private static final int STORCK_QUEUE_MAX = 30; 
	protected int d2sErrorNo = 0;
	
	public boolean undoFlg = false;
	public List<String> undoList = new ArrayList<String>();
	public String undoAlbumId = "";
	/**
	 * Stays -1 until the first idle pass, so that pass always calls notifyDataSetChanged. After
	 * that it holds mFirstPos from the last notify.
	 */
	protected static int mFirstPosOld = -1;
	
	
	/**再描画/BackgroundThread選択/関数使用ハンドラ*/
	public final Handler redrawHandler = new Handler(){
		// How many visible positions were undrawn at the last idle pass. A pass that finds none
		// leaves the previous count.
		private int notDrawnCnt = 0;
		// msg.what is the grid position and msg.obj the GridViewItems. msg.arg1 is 1 when
		// DecodeRunnnable found no image, otherwise 0.
		@Override
		public void handleMessage(Message msg) {
			final GridViewItems gvi = (GridViewItems) msg.obj; 
			
			// Every message counts as the end of the running decode, so the slot is cleared before
			// deciding whether to start another one.
			if (decodeTh != null) { decodeTh = null; }
			int _pos = msg.what;
			
			int _start = view_list.getFirstVisiblePosition(); 
			int _end = view_list.getLastVisiblePosition();
        	
			if (!drawnList.contains(_pos)) {
				 
				// Draws only when the position is visible, no missing image was reported, and the
				// position still exists in grid.
				if (_pos >= _start && _pos <= _end && msg.arg1 == 0 && gvi != null && grid.size() > _pos ) { 
					ImageView imageView = gvi.getView(); 
					String thumPath = thumList.get(gvi.getAlbumPhotoInfo().ID);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					// With no recorded path, this cell is neither drawn nor queued.
					if ( thumPath != null && !thumPath.equals("")) {
						Bitmap bmp = BitmapFactory.decodeFile(thumPath);
						if(bmp != null){
							imageView.setImageBitmap(bmp);
			                imageView.invalidate();
			                drawnList.add(gvi.getPosition());
						}else{
							// A recorded file that no longer decodes sends the item back for
							// regeneration.
							busyQueue.add(gvi);
						}
						
					}
				}else if(_pos >= _start && _pos <= _end && gvi != null && grid.size() > _pos && msg.arg1 == 1 ){
			    	ImageView imageView = gvi.getView();
			    	
			    	// The broken image is marked as drawn, so this position is not retried.
			    	imageView.setImageResource(R.drawable.broken);
			    	imageView.invalidate(); 
			        drawnList.add(gvi.getPosition());
				}
			}
			
			// 表示範囲内の待ち項目を1件だけ処理する（サムネイルがなければデコードスレッドを起動）
			if (busyQueue.size() > 0) {
				// At most one visible item is served per message. The loop stops once a decode
				// thread exists, and the break ends it after the first visible item. Polled items
				// outside the visible range leave the queue.
				for (int i = 0; i < busyQueue.size() && (decodeTh == null); i++) {
					GridViewItems _gvi = busyQueue.poll();
					 
					if (_gvi!=null && _gvi.getPosition() >= _start && _gvi.getPosition() <= _end ) {
						boolean thumbExist = false;
						// thumbnailUrl is set by DecodeRunnnable after a successful decode, so a
						// requeued item can be drawn without decoding again.
						String thumPath = _gvi.getAlbumPhotoInfo().thumbnailUrl;
						if ( thumPath != null && !thumPath.equals("")) {
							Bitmap bmp = BitmapFactory.decodeFile(thumPath);
							if(bmp != null){
								_gvi.getView().setImageBitmap(bmp);
								thumbExist = true;
							}
						}
						if(!thumbExist){
							decodeTh = new Thread(new DecodeRunnnable(_gvi));
							decodeTh.setPriority(DECODE_THREAD_PRIORITY);
							decodeTh.start(); 
						}
						break;
					}
				}
			}
			
			// Runs only while stockQueue has entries and nothing was started above. It decodes the
			// next busyQueue item without checking visibility.
			if (stockQueue.size() > 0 && (decodeTh == null)  && (busyQueue != null )) {
				GridViewItems _gvi = busyQueue.poll(); 
				if (_gvi!=null) {					
					decodeTh = new Thread(new DecodeRunnnable(_gvi));
					decodeTh.setPriority(DECODE_THREAD_PRIORITY);
					decodeTh.start();
				}
			}
			
			if (decodeTh == null) {
				ArrayList<Integer> notDrawn = new ArrayList<Integer>();
				for (int i = _start ; i <= _end; i++) {
					if (!drawnList.contains(i)) { 
						notDrawn.add(i);
					}
				} 
				// Rebinds once per change of the first position. For example, a scroll from 0 to 8
				// triggers one refresh, and a second message while still at 8 triggers none.
				if (mFirstPos != mFirstPosOld || mFirstPosOld == -1 ) { 
					adapter.notifyDataSetChanged();
					mFirstPosOld = mFirstPos;
				}
				
				// A running worker is restarted. A new one is created only when thumbRun exists
				// but thumbTh is null, so this handler never creates the first worker.
				if(thumbRun != null && mixi_Statics.thumbnailTreadRunnningFlg){
					thumbRun.myRestart(); 
					
				}else if(thumbRun != null && thumbTh == null ){
					thumbRun = new MakeThumbThread(GalleryBaseAvtivity.this, db, gallerylist, thumList, view_list );
					thumbTh = new Thread(thumbRun);
					thumbTh.setPriority(THUMB_THREAD_PRIORITY);
					thumbTh.start();
				}
				
				if (notDrawn.size() != 0) {
					notDrawnCnt = notDrawn.size();
				}
				notDrawn.clear();  
				return;
			} 				
		}
		 
	};

	public abstract void startThumbnailDraw(ImageView im, AlbumPhotoInfo al, int position);

	/**
	 * Pairs a photo with its grid position and the ImageView showing it. It is the payload of
	 * redrawHandler messages and the element of both queues.
	 */
	public class GridViewItems{ 
		AlbumPhotoInfo _al;
		int _pos;
		ImageView _v;
		public void setAlbumPhotoInfo(AlbumPhotoInfo al){
			_al=al;
		}
		public AlbumPhotoInfo getAlbumPhotoInfo(){
			return _al;
		}
		
		public void setView(ImageView view){
			_v=view;
		}
		public ImageView getView(){
			return _v;
		}
		
		public void setPosition(int pos){
			_pos=pos;
		}
		public int getPosition(){
			return _pos;
		}
	}

	protected static int DECODE_THREAD_PRIORITY = Thread.NORM_PRIORITY -1; // デコードスレッドの優先度
	/**
	 * The single decode slot shared by all instances. It is set when a DecodeRunnnable thread
	 * starts and cleared by the next redrawHandler message.
	 */
	protected static Thread decodeTh = null; // スレッド


	public class DecodeRunnnable implements Runnable{ 

		private GridViewItems _gvi;

		public DecodeRunnnable(GridViewItems gvi) { 
			this._gvi=gvi; 
		} 

		@Override
		public void run() { 			
			boolean notExistFlg = false;
			try {
				int _start = view_list.getFirstVisiblePosition(); 
				int _end = view_list.getLastVisiblePosition();				
				int _pos = _gvi.getPosition();
				// When the last visible position reads 0, positions 0 and 1 both count as visible,
				// so the first cells can decode before the grid reports a range.
				if (_end == 0) _end = 1; 
				
				// A cell that has scrolled away is parked instead of decoded. The message from
				// finally still arrives with arg1 0, and the handler skips drawing it.
				if (_pos < _start || _pos > _end) {
					stockQueue.put(_gvi.getPosition(), _gvi);
				}else{
					AlbumPhotoInfo al = grid.get(_pos);
					String _path = al.ID; 
					
					// The orientation comes from cached parameters and is cast to int.
					Bitmap setBitmap = Util.getIcon(_path, (int) ParamCacheManager.getOrientation(db, _path)); 
					
					if (setBitmap != null) { 
						String thumFilePath = Util.getThumfilePath(); 
						// Saved as a JPEG at quality 80 to a new path from Util.getThumfilePath.
						FileOutputStream out = new FileOutputStream(thumFilePath);
						setBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.flush();
						out.close();
						// The thumbnail is found later by its file path. The byte array stored
						// with it holds one byte, not the image.
						byte[] thum = new byte[]{0x20};
						DatabaseHelper.insertThumbs(db, _path, thumFilePath, thum, 1);				
						// The handler's direct drawing path reads thumList by photo ID, while
						// thumbnailUrl feeds its busyQueue path.
						thumList.put(_path, thumFilePath);
						AlbumPhotoInfo al1 = _gvi.getAlbumPhotoInfo();
						al1.thumbnailUrl = thumFilePath;
						_gvi.setAlbumPhotoInfo(al1); 
					}else{
						// No icon leads to arg1 being 1, which the handler shows as the broken
						// image.
						notExistFlg = true; 
					}
				}

			} catch (Exception e) {
				// A failed decode or write puts the item back in busyQueue for a later message.
				busyQueue.add(_gvi); 
						
			} finally {				
				// Posting unconditionally keeps the chain going. The handler clears decodeTh on
				// receipt, and without this message no further decode would start.
				int _pos = _gvi.getPosition();

				Message msg = new Message();
				msg.what = _pos; 
				msg.obj = _gvi; 
				if (notExistFlg) {
					msg.arg1 = 1;
				}
				redrawHandler.sendMessage(msg); 
			}
		} 
		
	}
}
