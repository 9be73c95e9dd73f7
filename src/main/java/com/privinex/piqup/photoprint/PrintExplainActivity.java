/*
 * Shows a three-page swipeable explanation, then hands over to PrintPreviewActivity with the same
 * intent extras. The adapter inflates one layout per page. The OK button and the back key both
 * finish this screen and start the preview, so back moves forward rather than returning to the
 * previous screen.
 */
package com.privinex.piqup.photoprint;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.privinex.piqup.AdActivity;
import com.privinex.piqup.R;

public class PrintExplainActivity extends AdActivity {
	public static AdActivity move_to;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setContentView(R.layout.printexplain1);

        ViewPager mViewPager = (ViewPager)findViewById(R.id.viewpager);

        PagerAdapter mPagerAdapter = new ExplainPageAdapter();

        mViewPager.setAdapter(mPagerAdapter);

    }

    class ExplainPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Must match the length of the pages array in instantiateItem, or a later position
            // throws ArrayIndexOutOfBoundsException.
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int[] pages = { R.layout.printexplain2, R.layout.printexplain3, R.layout.printexplain4 };
            // Inflated with a null parent, so layout parameters on the page's root element are not
            // applied.
            View layout = inflater.inflate(pages[position], null);

            ((ViewPager)container).addView(layout);

            // OKボタン
        	Button ok_btn = (Button)findViewById(R.id.ok_btn);
        	// The lookup searches the whole activity after the page was added, so it can find an
        	// ok_btn in any attached page, not only the one just inflated; null means no attached
        	// page has one yet.
        	if ( ok_btn !=  null ) {
        		ok_btn.setOnClickListener(new View.OnClickListener(){
		    		public void onClick(View view) {
		    			// 表示写真選択画面へ(選んだ写真・アルバムのまま)
		    			Intent intent = new Intent(PrintExplainActivity.this, PrintPreviewActivity.class);
		    			// Copies every extra of the starting intent, so the preview screen
		    			// receives the same photo or album selection.
		    			intent.putExtras(getIntent());
		    			startActivity(intent);
		    			
		    			finish();
		    		}
		    	});
        	}
        	
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so matching is a plain
            // comparison of the view with that object.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }
    }

    public void onResume() {
        super.onResume();
    }

    protected void onRestart() {
        super.onRestart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
	 * キーイベントを受け取り、戻るキーの場合はプレビュー画面へ戻る
     * @param event キーイベント
     * @return boolean 処理した場合はtrue
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				//KEYCODE_BACKが渡された場合、処理を行いtrueを返す
				case KeyEvent.KEYCODE_BACK:
					finish();			
					Intent intent; 
					intent = new Intent(PrintExplainActivity.this, PrintPreviewActivity.class);
				    intent.putExtras(getIntent());
					startActivity(intent);
					return true;			
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
