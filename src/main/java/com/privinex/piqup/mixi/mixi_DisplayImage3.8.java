package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.asynctask.AsyncTaskProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class mixi_DisplayImage3 extends AdActivity implements View.OnTouchListener {


    /**
     * This is the prefix that rollback requires before it will delete a file.
     */
    private static final String DIRECTORY = Util.getExtRoot() + "/piqUp/images/.secret/";

    private ContentResolver cr;

    private Activity me;

    private TextView check_count;

    private GridDeviceTagDisplayImage2 deleteIcon;

    private float displayHeight;
    private float displayWidth;

    private ViewPager gallery;

    private RelativeLayout footer_area;

    private RelativeLayout header_area;

    private RelativeLayout next_arrow;

    private RelativeLayout seiri;

    private RelativeLayout undo_btn;

    private RelativeLayout upload;

    private RelativeLayout mode_bg;

    private ArrayList<ImageView> selectList = null;

    private Uri logUri;

    private SetPhotoInfo sTask;


    private List<String> ID_list;

    private int position;
    private int photoPosition;
    private int photoSize;

    private int d2sErrorNo;

    /**
     * This task moves the checked device images into the secret table named by table_id and
     * reports progress in a horizontal dialog. It always returns SUCCESS, and failures are
     * delivered through failedList and d2sErrorNo.
     */
    private class Device_To_SecretTable extends AsyncTask<Integer, Integer, Integer> {

        static final int SUCCESS = 0;

        private ArrayList<String> addPsthList = new ArrayList<String>();
        private ArrayList<String> addIdList = new ArrayList<String>();
        private ProgressDialog progress;
        private String table_id = "";
        private File logFile;
        private List<String> failedList = new LinkedList<String>();

        public Device_To_SecretTable(String table_id) {
            this.table_id = table_id;
        }


        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(me);
            progress.setTitle("Please wait");
            progress.setMessage("Loading data...");
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setCancelable(false);
            // The bar runs from 0 to the number of checked IDs, which is the count of items the
            // helper reports on.
            progress.setMax(mixi_Statics.checkID.size());
            progress.setProgress(0);
            // Passing 0 as the value with FLAG_DIM_BEHIND as the mask clears that flag, so the
            // screen behind the dialog is not dimmed.
            progress.getWindow().setFlags(0,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progress.show();
        }

        @Override
        protected void onProgressUpdate(Integer... s) {
            progress.setProgress(s[0]);
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            AsyncTaskProgressListener listener = new AsyncTaskProgressListener() {
                public void onProgressUpdate(int progress) {
                    Device_To_SecretTable.this.publishProgress(progress);
                }
            };

            Util.createTmpDirectory();

            // Try up to five times to open a gzip log file with an unused name
            PrintWriter writer = null;
            for(int i = 0; i < 5; i++) {
                if(writer == null) {
                    // The name comes from the current millisecond. If that file already exists,
                    // the next pass tries again with a later timestamp, and once a writer is open
                    // the rest of the passes do nothing.
                    logFile = new File(Def.TMP_DIRECTORY + System.currentTimeMillis() + ".gz");
                    if(!logFile.exists()) {
                        OutputStream stream = null;
                        try {
                            stream = new GZIPOutputStream(new FileOutputStream(logFile));
                            writer = new PrintWriter(stream);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // The stream is closed here only when no writer was built around it.
                            // Once the PrintWriter exists it owns the stream, so closing it must
                            // go through the writer.
                            if(writer == null && stream != null) {
                                try {
                                    stream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            // A null logFile tells onPostExecute that no log was written, so logUri is then left
            // unchanged.
            if(writer == null) {
                logFile = null;
            }


            // Progress from the helper goes through the listener to publishProgress, so the dialog
            // is updated on the UI thread.
            Map<Integer,List<String>> failedListMap = DatabaseHelper.device2Secret(db, table_id, mixi_Statics.checkID, mixi_Statics.thumList, cr, listener, writer, mixi_DisplayImage3.this);

            Collection<List<String>> cl = failedListMap.values();
            // The helper returns a map whose first value is taken as the failed list. An empty map
            // would make next() throw here.
            failedList = cl.iterator().next();

            Set<Integer> errorNo = failedListMap.keySet();
            // The error number is the first key of the same map. The value above and this key come
            // from separate iterators over one map.
            d2sErrorNo = errorNo.iterator().next();

            return SUCCESS;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            rollback();
        }

        /**
         * Rollback dismisses the dialog first, then removes the added files and the inserted rows
         * of table_id by id.
         */
        private void rollback() {
            progress.dismiss();
            try {
                if (addPsthList.size() > 0) {
                    for (String s : addPsthList) {
                        if (s != null) {
                            // Rollback deletes only files under the secret image directory. Any
                            // other path in the list is left alone.
                            if (s.startsWith(DIRECTORY)) {
                                File f = new File(s);
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                        }
                    }
                }

                if (addIdList.size() > 0) {
                    for (String id : addIdList) {
                        db.delete(table_id, "id = ?", new String[]{id});
                    }
                }

            } catch (Exception e) {
            }
        }


        @Override
        protected void onPostExecute(Integer i) {
            progress.dismiss();

            if (i == SUCCESS) {
                if(logFile != null) {
                    logUri = Uri.fromFile(logFile);
                }
                // When nothing is left checked, the selection state is reset and the pager is
                // rebuilt at the same photo position before dialog 4 is shown.
                if (mixi_Statics.checkID.size() > 0) {
                    // An empty failed list means every item moved, so the view goes straight to
                    // the secret album. Otherwise dialog 3 is shown.
                    if (failedList.size() == 0) {
                        Toast.makeText(me, R.string.sort_result_secret1, Toast.LENGTH_SHORT).show();
                        moveToSecretAlbum();
                    } else {
                        showDialog(3);
                    }
                } else {
                    mixi_Statics.checkID = new ArrayList<String>();
                    mixi_Statics.all_list = new ArrayList<>();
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

    private boolean menuIshide;
    private boolean modeHide;

    public boolean uploadMode;
    public boolean seiriMode;

    private boolean animeActionFlg;

    /**
     * The mode value selects which follow-up animation runs after this one ends. Tags "10" and
     * "11" tell footer views apart from mode views.
     */
    private class FooterAnimationListener implements Animation.AnimationListener {
        private View v;
        private boolean visible;
        private int mode = 0;

        public FooterAnimationListener(View v, boolean visible, int mode) {
            this.v = v;
            this.visible = visible;
            this.mode = mode;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Tag "10" chains further slides: mode 0 brings in the organise, undo and next
            // controls, and mode 1 brings in upload.
            if (visible == true) {
                v.setVisibility(View.VISIBLE);
                String tag = v.getTag().toString();
                if ("10".equals(tag)) {
                    if (this.mode == 0) {

                        slideIn2(seiri, 400, 2);
                        slideIn2(undo_btn, 400, 2);
                        slideIn2(next_arrow, 400, 2);

                        return;
                    } else if (mode == 1) {
                        slideIn2(upload, 400, 2);
                        return;
                    }
                }
                if(v == upload) {
                    InitialView sTask = new InitialView();
                    sTask.execute(0);
                }
            } else {
                // Shift the view out of sight by padding instead of hiding it
                int h = v.getHeight();
                int w = v.getWidth();
                // Padding by the view's own size pushes its content out of its bounds. For
                // example, a 200x80 view gets padding (200, 80, -200, -80). The view stays VISIBLE
                // and keeps its layout space.
                v.setPadding(w, h, w * -1, h * -1);
                v.setVisibility(View.VISIBLE);
                // Mode 99 hides the view without chaining any further animation.
                if (mode != 99) {
                    String tag = v.getTag().toString();
                    if ("11".equals(tag)) {
                        if (this.mode == 0) {
                            slideOut2(mode_bg, 400, 5);
                            return;
                        } else if (this.mode == 1) {
                            slideOut2(mode_bg, 400, 5);
                            return;
                        } else if (mode == 3) {
                            slideIn2(upload, 400, 2);
                            return;
                        } else if (mode == 4) {


                            slideIn2(seiri, 400, 2);
                            slideIn2(undo_btn, 400, 2);
                            slideIn2(next_arrow, 400, 2);
                            return;
                        }else if (this.mode == 2) {
                            InitialView sTask = new InitialView();
                            sTask.execute(0);
                        }

                    } else if ("10".equals(tag)) {
                        // Mode 5 clears any checked IDs, resets the count and the delete icon, and
                        // then reloads the view.
                        if (this.mode == 5) {
                            if (mixi_Statics.checkID != null && mixi_Statics.checkID.size() > 0) {
                                mixi_Statics.checkID = new ArrayList<String>();
                                check_count.setText(String.valueOf(0));
                                if (deleteIcon != null) {
                                    deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
                                }
                            }
                            InitialView sTask = new InitialView();
                            sTask.execute(0);
                        }
                    }

                }
            }
            // This flag is reached only when no branch above returned early. It is cleared again
            // in onAnimationStart.
            animeActionFlg = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {
            animeActionFlg = false;
        }

    }

    private class FooterAnimationListener2 implements Animation.AnimationListener {
        private View v;
        private boolean visible;

        public FooterAnimationListener2(View v, boolean visible) {
            this.v = v;
            this.visible = visible;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (visible == true) {
                v.setVisibility(View.VISIBLE);
            } else {
                int h = v.getHeight();
                int w = v.getWidth();
                v.setPadding(w, h, w * -1, h * -1);
                v.setVisibility(View.VISIBLE);

                // The header and footer slide out only once per hide request, because menuIshide
                // is reset before the slides start.
                if (v == mode_bg && menuIshide == true) {
                    menuIshide = false;
                    slideOut(header_area);
                    slideOut(footer_area);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    private class GalleryAnimationListener implements Animation.AnimationListener {
        private View v;
        private boolean visible;

        public GalleryAnimationListener(View v, boolean visible) {
            this.v = v;
            this.visible = visible;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (visible == true) {
                v.setVisibility(View.VISIBLE);
                if (v == footer_area) {
                    // Mode controls come back only after the footer has finished sliding in, and
                    // only when they were hidden by modeHide.
                    if (seiriMode == true && modeHide == true) {
                        modeHide = false;
                        slideIn3(mode_bg);
                        slideIn3(seiri);
                        slideIn3(undo_btn);
                        slideIn3(next_arrow);

                    }
                    if (uploadMode == true && modeHide == true) {
                        modeHide = false;
                        slideIn3(mode_bg);
                        slideIn3(upload);
                    }
                }
            } else {
                int h = v.getHeight();
                // Only the vertical offset is applied here. A view of height 80 gets padding (0,
                // 80, 0, -80), which moves its content down out of sight.
                v.setPadding(0, h, 0, h * -1);
                v.setVisibility(View.VISIBLE);

            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    /**
     * The page count is fixed at construction. Pages are built from ID_list by index.
     */
    public class GalleryAdapter extends PagerAdapter {
        private int NUM_VIEW;


        private LayoutInflater layoutInflater = null;
        private ImageView galleryimage;
        private int position;

        public GalleryAdapter(int s) {
            NUM_VIEW = s;
            layoutInflater = (LayoutInflater) me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void destroyItem(View collection, int itemPosition, Object view) {
            // Keep pages near the last instantiated position, remove the rest
            if(itemPosition < position - 1 || position +4 < itemPosition) {
                ((ViewPager) collection).removeView((View) view);
            }
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return (NUM_VIEW);
        }

        @Override
        public Object instantiateItem(View container, int itemPosition) {
            // This records the most recently instantiated page, which destroyItem uses as its
            // reference point.
            position = itemPosition;

            View v = layoutInflater.inflate(R.layout.gallery_inflate_device, null);

            if (ID_list != null && ID_list.size() > itemPosition) {
                String ID = ID_list.get(itemPosition);
                galleryimage = (ImageView) v.findViewById(R.id.image);
                galleryimage.setOnTouchListener(new GalleryTouchListener(galleryimage, itemPosition));


                Bitmap bitmap = getRotateImage(ID);
                if (bitmap == null) {
                    galleryimage.setBackgroundColor(0);
                    galleryimage.setImageBitmap(null);
                } else {
                    galleryimage.setImageBitmap(bitmap);

                    // Fit the image inside the display while keeping its aspect ratio
                    float scale;
                    // The smaller ratio wins so the image fits both ways. For a 720x1280 display
                    // and a 1000x500 bitmap, the ratios are 0.72 and 2.56, so scale is 0.72, the
                    // image becomes 720x360, and wm is 0.
                    if ((displayWidth / bitmap.getWidth()) < (displayHeight / bitmap.getHeight())) {
                        scale = (displayWidth / bitmap.getWidth());
                    } else {
                        scale = (displayHeight / bitmap.getHeight());
                    }

                    int wm = (int) (displayWidth - (bitmap.getWidth() * scale)) / 2;
                    int hm = (int) (displayHeight - (bitmap.getHeight() * scale)) / 2;

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
                    params.setMargins(wm, 0, wm, 0);

                    galleryimage.setLayoutParams(params);
                    galleryimage.setPadding(5, 5, 5, 5);
                    galleryimage.setBackgroundResource(R.drawable.image_detail_bg_white);

                    // An image whose ID is already checked gets the blue frame and is added to
                    // selectList.
                    if (mixi_Statics.checkID != null && (mixi_Statics.checkID.indexOf(ID) != -1)) {
                        galleryimage.setBackgroundResource(R.drawable.image_detail_bg_blue);
                        selectList.add(galleryimage);
                    }
                }
            } else {
                galleryimage.setBackgroundColor(0);
                galleryimage.setImageBitmap(null);
            }

            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == (View) object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter keeps no state across recreation.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

}
