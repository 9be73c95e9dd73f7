package com.privinex.piqup.mixi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class mixi_DisplayImageAlbum3 extends AdActivity implements View.OnTouchListener{

	private Activity me;
	private List<AlbumPhotoInfo> all_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	public List<AlbumPhotoInfo> check_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());

	private int size;


	private boolean menuIshide =true;
	public String secret =  "";
	private boolean modeHide =false;
	public boolean seiriMode =false;
	private List<ImageView> selectList = Collections.synchronizedList(new ArrayList<ImageView>());
	public boolean uploadMode =false;

	private boolean animeActionFlg = true;

	private RelativeLayout header_area;

	private RelativeLayout footer_area;

	private RelativeLayout mode_bg;

	private RelativeLayout seiri;

	private RelativeLayout undo_btn;

	private RelativeLayout next_arrow;

	private RelativeLayout upload;

	private float displayheight;

	private float displayWidth;


	private TextView check_count;

	private SetPhotoInfo sTask;




	public class GalleryAdapter extends PagerAdapter {

		private LayoutInflater layoutInflater = null;

		private int NUM_VIEW;

		public GalleryAdapter(int num){
			NUM_VIEW=num;
			layoutInflater =  (LayoutInflater)me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			// Pages are removed only when they fall outside the window from one before to two
			// after the most recently instantiated position. Views inside that window stay
			// attached, so the pager can keep them on screen.
			if(position < this.position-1 || this.position+2 < position ){
				((ViewPager) collection).removeView((View) view);
			}

		}

		@Override
		public void finishUpdate(View container) {

		}
		private ImageView galleryimage;


		private ProgressBar progressview;
		private TextView photo_title;
		private int position;

		@Override
		public int getCount() {
			return NUM_VIEW;
		}

		@Override
		public Object instantiateItem(View view, int position) {
			ViewPager pager = ((ViewPager) view);
			// The adapter keeps only the last instantiated position, so destroyItem measures
			// distance from whichever page was built most recently, not from the page on screen.
			this.position = position;
			View v = layoutInflater.inflate(R.layout.gallery_inflate, null);

			galleryimage = (ImageView)v.findViewById(R.id.image);
			progressview = (ProgressBar)v.findViewById(R.id.progress);
			photo_title = (TextView)v.findViewById(R.id.photo_title);
			progressview.setVisibility(ProgressBar.GONE);

			galleryimage.setOnTouchListener(new GalleryTouchListener(galleryimage,position));

			AlbumPhotoInfo data = all_list.get(position);
			Bitmap mBitmap = null;
			// With a non-empty secret the bitmap is fetched without checking for a local file.
			// Otherwise data.ID must name an existing file, or the page shows an empty transparent
			// image.
			if(secret != null && secret.length() != 0){
				mBitmap =  getRotateImage(data) ;
			}else{
				if (data.ID!=null && new File(data.ID).exists()) {
					mBitmap =  getRotateImage(data) ;
				}
			}


			if(mBitmap== null){
				galleryimage.setBackgroundColor(Color.TRANSPARENT);
				galleryimage.setImageBitmap(null);
				galleryimage.setVisibility(ImageView.VISIBLE);
			 }else{
				galleryimage.setImageBitmap(mBitmap);

				float scale ;
				// The smaller of the two ratios is chosen so the whole bitmap fits inside the
				// display. For example, on a 480x800 display a 960x960 bitmap gives 0.5 against
				// about 0.83, so it is drawn at 480x480.
				if((displayWidth/mBitmap.getWidth())<(displayheight/(mBitmap.getHeight()))){
					scale = (displayWidth/mBitmap.getWidth());
				}else{
					scale = (displayheight/(mBitmap.getHeight()));
				}



				// Half of the leftover width goes into each side margin, centring the image
				// horizontally. In the 480x800 example the leftover width is 0 and the vertical
				// leftover is 320, but only the horizontal value is applied as a margin.
				int h_padding = (int)(displayWidth-(mBitmap.getWidth() * scale))/2 ;
				int v_padding =(int) (displayheight- (mBitmap.getHeight() * scale))/2 ;

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						(int)(mBitmap.getWidth() * scale),(int)(mBitmap.getHeight() * scale));
				params.setMargins(h_padding, 0, h_padding, 0);
				galleryimage.setLayoutParams(params);
				galleryimage.setPadding(5, 5, 5, 5);

				galleryimage.setVisibility(ImageView.VISIBLE);

				galleryimage.setBackgroundResource(R.drawable.image_detail_bg_white);


				if(check_list.size()>0){
					for(int i = 0;i < check_list.size();i++){
						AlbumPhotoInfo comp = check_list.get(i);
						// A photo counts as checked only when both its ID and its mixi_album match
						// an entry in check_list. When it matches, the page is outlined in blue
						// and its view is remembered in selectList.
						if(comp.ID.equals(data.ID) && comp.mixi_album.equals(data.mixi_album)){
							galleryimage.setBackgroundResource(R.drawable.image_detail_bg_blue);
							selectList.add(galleryimage);
							break;
						}
					}
				}


			}




			((ViewPager) view).addView(v, 0);

			return v;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}

	private class FooterAnimationListener implements Animation.AnimationListener{

		private View v;
		private boolean visible;
		private int mode =0;

		public FooterAnimationListener (View v,boolean visible,int mode){
			this.v = v;
			this.visible = visible;
			this.mode = mode;

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(visible){
				v.setVisibility(View.VISIBLE);

				// Tag "10" picks the buttons that follow this slide-in. Mode 0 brings in seiri,
				// plus undo_btn and next_arrow when there is no secret. Mode 1 brings in upload.
				String tag = v.getTag().toString();


				if("10".equals(tag)){
					if(mode ==0 ){
						slideIn2(seiri, 400, 2);
						if(secret == null || secret.length() == 0){
							slideIn2(undo_btn, 400, 2);
							slideIn2(next_arrow, 400, 2);
						}
						return;

					}else if (mode ==1 ){
						slideIn2(upload, 400, 2);
						return;
					}
				}
				if(v == upload){
					InitialView sTask = new InitialView();
					sTask.execute(0);
				}
			}else{
				// Move the contents out of view by the view's own size
				int h_padding = v.getHeight();
				int v_padding = v.getWidth();
				v.setPadding(v_padding, h_padding,v_padding* -1,h_padding * -1);
				v.setVisibility(View.VISIBLE);
				// Mode 99 hides the view and does nothing more; no chained animation or task
				// follows.
				if(mode !=99){
					String tag = v.getTag().toString();



					// Under tag "11", modes 0 and 1 both slide out mode_bg, modes 3 and 4 bring in
					// the upload or seiri buttons, and mode 2 starts InitialView.
					if("11".equals(tag)){
						if(mode ==0 ){
							slideOut2(mode_bg,400, 5);
							return;
						}else if (mode ==1 ){
							slideOut2(mode_bg,400,5);
							return;
						}else if (mode ==3 ){
							slideIn2(upload, 400, 2);
							return;
						}else if (mode ==4 ){
							slideIn2(seiri, 400, 2);
							if(secret == null || secret.length() == 0){
								slideIn2(undo_btn, 400, 2);
								slideIn2(next_arrow, 400, 2);
							}
							return;
						}else if (mode ==2 ){
							InitialView sTask = new InitialView();
							sTask.execute(0);
						}
					}else if("10".equals(tag)){
						// Mode 5 on tag "10" empties the checked selection and hides the counter
						// before InitialView runs. The list is replaced with a new unsynchronized
						// ArrayList rather than cleared in place.
						if(mode ==5 ){

							if(check_list.size() > 0){
								check_list= new ArrayList<AlbumPhotoInfo>();
								check_count.setText("0");
								check_count.setVisibility(View.INVISIBLE);
							}

							InitialView sTask = new InitialView();
							sTask.execute(0);

						}


					}

				}

			}
			// This flag is cleared in onAnimationStart and set again here, marking that no footer
			// animation is running.
			animeActionFlg = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			// The flag stays false until onAnimationEnd runs.
			animeActionFlg = false;

		}

	}

	private class FooterAnimationListener2 implements Animation.AnimationListener{

		private View v;
		private boolean visible;

		public FooterAnimationListener2 (View v,boolean visible){
			this.v = v;
			this.visible = visible;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(visible){
				v.setVisibility(View.VISIBLE);
			}else{
				int h_padding = v.getHeight();
				int v_padding = v.getWidth();
				v.setPadding(v_padding, h_padding,v_padding* -1,h_padding * -1);
				v.setVisibility(View.VISIBLE);
				// Hiding header and footer is triggered only once mode_bg has finished sliding
				// out. Flipping menuIshide first stops this branch from firing again.
				if(v==mode_bg && menuIshide){
					// 親：消す→ 子：消す
					menuIshide = ! menuIshide;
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

	private class GalleryAnimationListener implements Animation.AnimationListener{

		private View v;
		private boolean visible;

		public GalleryAnimationListener (View v,boolean visible){
			this.v = v;
			this.visible = visible;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(visible){
				v.setVisibility(View.VISIBLE);
				// When the footer comes back in a hidden seiri or upload mode, that mode's buttons
				// are brought back too, and modeHide is cleared so this happens only once.
				if(v == footer_area){
					if(seiriMode && modeHide ){
						modeHide = ! modeHide;
						slideIn3(mode_bg);
						slideIn3(seiri);
						if(secret == null || secret.length() == 0){
							slideIn3(undo_btn);
							slideIn3(next_arrow);
						}

					}

					if(uploadMode && modeHide ){
						modeHide = ! modeHide;
						slideIn3(mode_bg);
						slideIn3(upload);
					}
				}
			}else{
				int h_padding = v.getHeight();
				// The padding is shifted vertically only, by the view's height, moving its
				// contents out of view below the view.
				v.setPadding(0, h_padding, 0,h_padding* -1);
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
}
