package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.asynctask.AsyncTaskProgressListener;
import com.privinex.piqup.manager.ParamCacheManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class mixi_DisplayImageAlbum3 extends AdActivity implements View.OnTouchListener{
	private static final String DIRECTORY = Util.getExtRoot() + "/piqUp/images/.secret/";
	private String table_id;
    private Uri logUri;
	  private List<AlbumPhotoInfo> all_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	  /** チェックボックスがチェックされた構造体が格納されたlist*/
	  public List<AlbumPhotoInfo> check_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	  public SelectedAlbumItem prev = null;
      private Activity me;
	  /** デフォルトIDに戻すImageView*/
	  private ImageView undo_img;
	  /** 選択解除を行い、元に戻すためのフラグ*/
	  private boolean undoFlg = false;
	  private GridDeviceTagDisplayImageAlbum2 currentView;
	  private int size;
	  
	  /** チェックされたリストを表示しているdatagridviewからdetailviewに移動したときの選択されたimageの位置*/
	  private int photoPosition;
	  /** チェックされたtag「削除」のチェックを表示しているimageview */
	  private GridDeviceTagDisplayImageAlbum2 deleteIcon;
	  /** チェックされた数を表示するview*/
	  private TextView check_count;
	  
      private List<ImageView> selectList = Collections.synchronizedList(new ArrayList<ImageView>());
      
      /** MediaStore.Images.ImageColumns の ContentResolver*/
      private ContentResolver cr;

	
	  private ViewPager gallery;
	  private int photoSize;
	  private int d2sErrorNo = 0;
	  /**
	   * 選択された画像をアルバムテーブルに保存するクラス
	   */ 

	 private class Device_To_AlbumTable2 extends AsyncTask<Integer, Integer, Integer>{
      	private ProgressDialog progress;
      	private String table_id = "";
        private boolean dialogFlg = false;
		private SQLiteStatement stmt;
		private Cursor cursor;
		private final int MAXPHOTO = 100;
		
	      public Device_To_AlbumTable2(String table_id){
	          this.table_id = table_id;
	      }
	      
	    @Override
	    protected void onPreExecute()
	    {
	    	int size = check_list.size();
	    	// The dialog appears only above 100 items. onProgressUpdate dereferences progress, so
	    	// publishProgress must stay guarded by dialogFlg.
	    	if(size > MAXPHOTO){
		    	dialogFlg = true;
		    	progress = new ProgressDialog(me);
		        progress.setTitle("Please wait");
		        progress.setMessage("Saving data...");
		        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        progress.setCancelable(false);
		        progress.setMax(size);
		        progress.setProgress(0);
		        progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		        progress.show();
	    	}
	    }
	    protected void onProgressUpdate(Integer... values){
	    	progress.setProgress(values[0]);
	    }//doInBackgroudの中で呼ぶ。

	      @Override
	      protected Integer doInBackground(Integer... params) {
	        // 選択された画像をテーブルに格納する。
		    db.beginTransaction(); 
	    	try {
				int finishNum = 0;
				for (AlbumPhotoInfo info : check_list){
					String ID = String.valueOf(info.ID);
					// Only id and date are known for device photos. The five other columns get ""
					// so that the mixi_album check below treats these rows as non-mixi.
					stmt = db.compileStatement("insert into " + table_id + " values (?,?,?,?,?,?,?);");
					  stmt.bindString(1, ID);
					  stmt.bindString(2, "");
				      stmt.bindString(3, "");
					  stmt.bindString(4, info.date);
					  stmt.bindString(5, "");
					  stmt.bindString(6, "");
					  stmt.bindString(7, "");
					  stmt.executeInsert();
				      stmt.close();					
		        	if(dialogFlg){
			        	// With 250 items, progress runs from 1 to 250, matching setMax(size).
			        	publishProgress(++finishNum);
		        	}
				}
				//先にCursorで全ての値を読み出し、その後テーブルを作り直して挿入しなおす
				ArrayList<AlbumPhotoInfo> saveList = new ArrayList<AlbumPhotoInfo>();
				// Reading back with "distinct" and ordering by id puts rows with the same id next
				// to each other. The loop below relies on that order to drop repeated non-mixi
				// ids.
				cursor = db.rawQuery("select distinct * from " + table_id + " order by id DESC;", null);
  		    	if(cursor!=null){
 		    		if(cursor.moveToFirst()){
 		    			// Starts with an empty ID so the first row is always compared against "".
 		    			// A non-mixi row whose id is itself "" is therefore skipped.
 		    			AlbumPhotoInfo info1=new AlbumPhotoInfo("","","","","","","");
		    		do{
		    			String date = cursor.getString(cursor.getColumnIndex("date"));
		    			String ID = cursor.getString(cursor.getColumnIndex("id"));
		    			String mixi_album = cursor.getString(cursor.getColumnIndex("mixi_album"));
		    			String mixi_owner = cursor.getString(cursor.getColumnIndex("mixi_owner"));
		    			String largeImageUrl = cursor.getString(cursor.getColumnIndex("largeImageUrl"));
		    			String thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnailUrl"));
		    			String numFavorites = cursor.getString(cursor.getColumnIndex("numFavorites"));
		    			
		    			
		    			//mixi_albumの有無でmixi系とそれ以外を判別
		    			if(!mixi_album.equals("")){
		    				info1 = new AlbumPhotoInfo(ID, mixi_album, mixi_owner, largeImageUrl, thumbnailUrl, numFavorites, date);
			    			saveList.add(info1);
		    			} else {
		    				//mixi以外
		    				//直前と同じIDでない場合のみ保存
		    				if(!ID.equals(info1.ID)){
			    				info1 = new AlbumPhotoInfo(ID, mixi_album, mixi_owner, largeImageUrl, thumbnailUrl, numFavorites, date);
			    				saveList.add(info1);
		    				}
		    			}
 		    		} while(cursor.moveToNext());
 		    		}
 			    	cursor.close();
 			    }
		    	//保存テーブルのデータを削除して挿入させなおす
		    	db.execSQL("DROP TABLE "+ table_id +";");
		    	// Column order is id, mixi_album, mixi_owner, date, largeImageUrl, thumbnailUrl,
		    	// numFavorites. The positional "values (?,...)" inserts bind in this order, which
		    	// is why date goes to index 4.
		    	db.execSQL("CREATE TABLE "+ table_id +" (id TEXT, mixi_album TEXT, mixi_owner TEXT, date TEXT, largeImageUrl TEXT, thumbnailUrl TEXT, numFavorites TEXT)");
		    	
				for(int i=0; i<saveList.size(); i++){
		    		AlbumPhotoInfo info1 = saveList.get(i);
					stmt = db.compileStatement("insert into " + table_id + " values (?,?,?,?,?,?,?);");
					  stmt.bindString(1, info1.ID);
					  stmt.bindString(2, info1.mixi_album);
				      stmt.bindString(3, info1.mixi_owner);
					  stmt.bindString(4, info1.date);
					  stmt.bindString(5, info1.largeImageUrl);
					  stmt.bindString(6, info1.thumbnailUrl);
					  stmt.bindString(7, info1.numFavorites);
					  stmt.executeInsert();
				      stmt.close();
				}
				
				//お気に入りリストを更新させる
				if(table_id.equals("favorite_album")){
					List<AlbumPhotoInfo> list = new ArrayList<AlbumPhotoInfo>();
		  		    Cursor c = db.rawQuery("select distinct * from favorite_album order by date DESC;", null);
		  		    if(c!=null){
		  		    	if(c.moveToFirst()){
		  		    		do{
		  		    			String ID = c.getString(c.getColumnIndex("id"));
		  		    			if(ID != null){
		  		    				list.add(new AlbumPhotoInfo(ID, "", 0));
		  		    			}
		  		    		} while(c.moveToNext());
		  		    	}
		  		    	c.close();
	 			    }
		  		    mixi_Statics.setFavlist(list);
				}

				//除外の場合
				if(table_id.equals("exclusion")){
					List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
					//除外リストの値を繰り返し、全アルバムを検索し、入っているアルバムを消していく
					for(AlbumPhotoInfo info : check_list){
						String ID = String.valueOf(info.ID);
						
			            String file_path = ID;
			            String query = "select * from album_table";
				  		// Every album listed in album_table is purged of this id, so an excluded
				  		// photo disappears from all albums, not just one.
				  		Cursor c = db.rawQuery(query, null);
				  		if(c!=null){
				  			if(c.moveToFirst()){
				  				do {
				  					db.delete(c.getString(c.getColumnIndex("table_id")), "id = ?", new String[]{file_path});
				  				} while(c.moveToNext());
				  			}
				  			c.close();
				  		}
			     		
			     		//お気にいりリストの中の除外リストのIDと同じものを削除していく
			     		for(int i=0; i<list.size(); i++){
			     			if(list.get(i).ID.equals(ID)){
				     			list.remove(i);
			     			}
			     		}
					}
					//更新
     				mixi_Statics.setFavlist(list);
				}
				
		    	db.setTransactionSuccessful();
	        } finally {
				db.endTransaction();
				// Runs in finally, so deviceReuse is cleared whether the transaction commits or
				// throws.
				mixi_Statics.deviceReuse = false;
			}
	       return null;
	      }

	    protected void onPostExecute(Integer result){
	    	if(dialogFlg)
	    		progress.dismiss();
	    	
	    	//選択画像の背景を元に戻す
	    	for(ImageView image : selectList){
				  image.setBackgroundResource(R.drawable.image_detail_bg_white);
	    	}
      	  	selectList = new ArrayList<ImageView>();
      	  	
			check_count.setText("0");
			check_count.setVisibility(View.GONE);
	    	
	    	
        	String message = "";
    		if("exclusion".equals(table_id)){
    			ParamCacheManager.clearGridCache();
        		message += getString(R.string.sort_reflection);
    			Toast.makeText(me, message, Toast.LENGTH_LONG).show();
    		} else {
	        	// prev must be set before a non-exclusion run. Its album name is used in the
	        	// message.
	        	String album_name = getString(R.string.sort_result,prev.info.name);
	    		message += album_name;
	    		Toast.makeText(me, message, Toast.LENGTH_SHORT).show();
    		}
    		
    		
    		if("exclusion".equals(table_id)){
    			//削除アイコンのチェックを外す
    			deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
    			
    			//一時保存解除チェック
    			undoFlg = false;

			    undo_img.setImageResource(R.drawable.undo_btn_0);
    			
    			// This compares the activity's table_id, not the task's. When the activity shows
    			// "exclusion2", the excluded photos stay in all_list.
    			if(!"exclusion2".equals(mixi_DisplayImageAlbum3.this.table_id)){
    				//選択写真を表示写真のリストから削除
	  				for(AlbumPhotoInfo info : check_list){
	  					all_list.remove(info);
	  				}
    			}
    			//表示写真のリストをmixi_Staticsに保存
      			mixi_Statics.all_list = all_list;
      			
  				//画像の数をセット
  				photoSize = all_list.size();
      			
      		  
      			// A new adapter is built with the shrunk count, because items were removed from
      			// all_list.
      			gallery.setAdapter(new GalleryAdapter(photoSize));
      			
    			// Example: photoSize 3 and photoPosition 3 after deleting the last item. In that
    			// case the position is reset to 0 and setCurrentItem is not called.
    			if(photoPosition >= photoSize){ // 画像を全て削除した場合、要素数よりpositionが大きくなり落ちることの対処
    				photoPosition = 0;
    			}else{
	      			gallery.setCurrentItem(photoPosition);
    			}
    		}else{
    			if("favorite_album".equals(table_id)){
    				currentView.defalt.setImageResource(R.drawable.default_album);
    				currentView.fav_album.setImageResource(R.drawable.kiniiri_album);
    			    undoFlg = true;
    			    undo_img.setImageResource(R.drawable.btn_undo);
    			}else{
  				    currentView.defalt.setImageResource(R.drawable.default_album);
  					Cursor cursor;
  					String count = "0";
  					// The count shown on the album tile is the number of distinct rows now in the
  					// target table.
  					cursor = db.rawQuery("select distinct * from " + table_id,null);
  			    	if(cursor!=null){
  			    		   count = String.valueOf(cursor.getCount());	
  				    	cursor.close();
  				    }
  				    currentView.cnt.setText(String.valueOf(count));
  				    undoFlg = true;
  				    undo_img.setImageResource(R.drawable.btn_undo);
    			}
    		}
    		//選択画像リストを初期化
		  	check_list = new ArrayList<AlbumPhotoInfo>();
	    }
	  }
	 
	 	/** 選択したデータを秘密のフォルダにコピーし、秘密のテーブルに移す */
  private class Device_To_SecretTable extends AsyncTask<Integer, Integer, Integer>{
      private ProgressDialog progress;
      /** 追加したサムネイルの絶対パス */
      private ArrayList<String> addPsthList = new ArrayList<String>();
      /** 追加したID */
      private ArrayList<Long> addIdList = new ArrayList<Long>();
      /** チェックしているID */
      private List<String> checkID;
	  /** インサートするアルバムのID*/
      private String table_id = "";	 
      
      private List<String> failedList = new LinkedList<String>();

      /** 正常終了のコード */
      static final int SUCCESS = 0;

      private File logFile;

      
      /**
       * 
       * @param table_id コピー先のテーブル
       */
      public Device_To_SecretTable(String table_id){
		  this.table_id = table_id;
      }
	    
	  @Override
	  protected void onPreExecute()
	  {
    	progress = new ProgressDialog(me);
        progress.setTitle("Please wait");
        progress.setMessage("Loading data...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(false);
        progress.setMax(check_list.size());
        progress.setProgress(0);
        progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        progress.show();		       
	  }
	  
	  protected void onProgressUpdate(Integer... values){
	    	progress.setProgress(values[0]);
	  }//doInBackgroudの中で呼ぶ。

      @Override
      protected Integer doInBackground(Integer... params) {
          checkID = new LinkedList<String>();
          for (AlbumPhotoInfo info : check_list){
              checkID.add(info.ID);
          }              
          
          AsyncTaskProgressListener listener = new AsyncTaskProgressListener(){
              @Override
              public void onProgressUpdate(int progress) {
                  publishProgress(progress);
              }
          };

          /*
           * ログファイルを作成
           */
          Util.createTmpDirectory();
          PrintWriter out = null;
          OutputStream gos = null;
          // Tries up to 5 timestamp-named files. A name that already exists is skipped, and a
          // failed open leaves out null so the loop tries again.
          for (int i = 0; i < 5 && out == null; i++) {
              logFile = new File(Def.TMP_DIRECTORY + System.currentTimeMillis() + ".gz");
              if (logFile.exists())
                  continue;
              try {
                  gos = new GZIPOutputStream(new FileOutputStream(logFile));
                  out = new PrintWriter(gos);
              } catch (FileNotFoundException e) {
                  e.printStackTrace();
              } catch (IOException e) {
                  e.printStackTrace();
              } finally {
                  // 例外発生時(out == null)のみ自前で解放、それ以外では解放しない
                  if(out == null && gos != null){
                      try {
                          gos.close();
                      } catch (IOException e1) {
                          e1.printStackTrace();
                      }
                  }
              }
          }
          // 5回リトライしても new PrintWriter() が成功しなかった場合、ログは出力しない
          if(out == null) logFile = null;

          // out may be null when no log file could be opened.
          Map<Integer, List<String>> failedListMap = DatabaseHelper.device2Secret(mixi_DisplayImageAlbum3.this.db, table_id, checkID, mixi_Statics.thumList, cr, listener, out, mixi_DisplayImageAlbum3.this);
          // Only the first entry of the returned map is read. Its value is the list of failed
          // items and its key is the error number.
          failedList = failedListMap.values().iterator().next();
          d2sErrorNo = failedListMap.keySet().iterator().next();
          return Integer.valueOf(SUCCESS);
      }

      /**
       * On cancel, the added thumbnails and ids are undone instead of going through onPostExecute.
       */
      @Override
      protected void onCancelled() {
          super.onCancelled();
          rollback();
      }

      /**
       * 追加したサムネイルとIDを削除する
       */
      private void rollback(){
          progress.dismiss();
          try {
              if(addPsthList.size() > 0){
                  for(String path : addPsthList){
                      // Only files under the secret DIRECTORY are deleted, so a path outside it is
                      // never removed.
                      if(path != null && path.startsWith(DIRECTORY)){
                          File f = new File(path);   // 指定したファイルをFileオブジェクトにする
                          if (f.exists()){           // ファイルが存在するか調べる
                              f.delete();            // ファイルを削除
                          }																
                      }
                  }
              }
              if(addIdList.size() > 0){
                  for(Long id : addIdList){
                      // Removes each recorded id from the target table. Any exception during
                      // cleanup is swallowed so that cancellation still completes.
                      db.delete(table_id, "id = " + id, null);
                  }
              }														
          } catch (Exception e) {
          }
      }

      
        protected void onPostExecute(Integer result){
	    	progress.dismiss();

	        // doInBackground always returns SUCCESS, so this branch is always taken after a normal
	        // run.
	        if (result == SUCCESS) {

	            if(logFile != null) logUri = Uri.fromFile(logFile);

                // An empty checkID means nothing was selected. The else branch then clears every
                // selection state and rebuilds the gallery at the same position.
                if (checkID.size() > 0) {

                    //失敗数の確認
                    if(failedList.size() == 0){
                        Toast.makeText(me, R.string.sort_result_secret1 , Toast.LENGTH_SHORT).show();
                        moveToSecretAlbum();
                    }else{
                        showDialog(3);
                    }
			    } else {
				    check_list = new ArrayList<AlbumPhotoInfo>();
	  		        mixi_Statics.all_list = new ArrayList<AlbumPhotoInfo>();
	  		        mixi_Statics.checkID = new ArrayList<String>();
	  		        mixi_Statics.check_list = new ArrayList<AlbumPhotoInfo>();
	          	
	  				check_count.setText("0");
	  				check_count.setVisibility(View.GONE);
	  				
	  				selectList = new ArrayList<ImageView>();
                    gallery = (ViewPager) findViewById(R.id.gallery);
                    gallery.setAdapter(new GalleryAdapter(photoSize));
                    gallery.setCurrentItem(photoPosition);

                    showDialog(4);
			    }
	        }
	    }
	  }
}
