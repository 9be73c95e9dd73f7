/*
 * Builds a FAQ screen of ten collapsible categories, each holding a list of questions whose
 * answers open and close on tap. customonCreate does all the work in one pass: it inflates the
 * layout, picks a background drawable from a stored integer preference, sizes the title bar and
 * back button, then for each category looks up its views and attaches click listeners. Each
 * listener flips one container between GONE and VISIBLE and sets a pair of open/close indicator
 * images to match. The fields exist so that those listeners, which run later on taps, can reach
 * the views found during setup; no other state is shared between them.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.R;

/**
 * Declares 205 view fields and one override, customonCreate, which creates all 69 click listeners:
 * one for the back button, ten for category labels and 58 for question rows. Everything else about
 * the activity's lifecycle comes from AdActivity.
 */
public class mixi_Setting_faq extends AdActivity {
	
	/**
	 * Holds this activity once customonCreate assigns it, and is passed as the first argument of
	 * the DisplayParam sizing calls. The anonymous listeners below never read it; inside them a
	 * bare this would refer to the listener object, not the activity.
	 */
	private Activity me;
	
	/**
	 * Category-level views, repeated for categories 1 to 10: cateN_content is the LinearLayout
	 * that wraps every question of category N, and cateN_open / cateN_close are two indicator
	 * images. The label listener reads only cateN_content's visibility; the two images are written
	 * from it and never checked, so they follow the content rather than drive it.
	 */
	private LinearLayout cate1_content;
	private ImageView cate1_open;
	private ImageView cate1_close;
	
	/**
	 * Category 2's container and indicator pair; like every category group, these stay null until
	 * customonCreate runs its lookups, so no code may touch them before the layout is inflated.
	 */
	private LinearLayout cate2_content;
	private ImageView cate2_open;
	private ImageView cate2_close;
	
	private LinearLayout cate3_content;
	private ImageView cate3_open;
	private ImageView cate3_close;
	
	private LinearLayout cate4_content;
	private ImageView cate4_open;
	private ImageView cate4_close;
	
	private LinearLayout cate5_content;
	private ImageView cate5_open;
	private ImageView cate5_close;
	
	/**
	 * Category 6's group; the fields of each category are independent, and no listener touches the
	 * views of a different category.
	 */
	private LinearLayout cate6_content;
	private ImageView cate6_open;
	private ImageView cate6_close;
	
	private LinearLayout cate7_content;
	private ImageView cate7_open;
	private ImageView cate7_close;
	
	private LinearLayout cate8_content;
	private ImageView cate8_open;
	private ImageView cate8_close;
	
	private LinearLayout cate9_content;
	private ImageView cate9_open;
	private ImageView cate9_close;
	
	/**
	 * Category 10's group. Its names start with cate10_, which differs from category 1's cate1_
	 * only by the extra digit, so when searching or editing by name, match the underscore too:
	 * cate1_ finds category 1 only, while cate10_ finds category 10 only.
	 */
	private LinearLayout cate10_content;
	private ImageView cate10_open;
	private ImageView cate10_close;
	
	
	/**
	 * Answer-level views follow the pattern cateN_M, meaning question M of category N:
	 * cateN_M_a_area is the answer panel shown or hidden by a tap on its question row, and
	 * cateN_M_open / cateN_M_close are that answer's indicator pair. They are fields, not locals,
	 * because the anonymous listeners read them after customonCreate returns, and Java lets an
	 * anonymous class capture a local variable only if it is final or effectively final.
	 */
	private RelativeLayout cate1_1_a_area;
	private ImageView cate1_1_open;
	private ImageView cate1_1_close;
	private RelativeLayout cate1_2_a_area;
	private ImageView cate1_2_open;
	private ImageView cate1_2_close;
	private RelativeLayout cate1_3_a_area;
	private ImageView cate1_3_open;
	private ImageView cate1_3_close;
	private RelativeLayout cate1_4_a_area;
	private ImageView cate1_4_open;
	private ImageView cate1_4_close;
	private RelativeLayout cate1_5_a_area;
	private ImageView cate1_5_open;
	private ImageView cate1_5_close;
	private RelativeLayout cate1_6_a_area;
	private ImageView cate1_6_open;
	private ImageView cate1_6_close;
	
	/**
	 * Questions 7 and 8 complete category 1, giving it eight answer panels in all; its lookups and
	 * listeners later in customonCreate cover exactly these eight.
	 */
	private RelativeLayout cate1_7_a_area;
	private ImageView cate1_7_open;
	private ImageView cate1_7_close;
	private RelativeLayout cate1_8_a_area;
	private ImageView cate1_8_open;
	private ImageView cate1_8_close;
	
	/**
	 * The first question of each of categories 2 to 10 is declared in this run, apart from the
	 * rest of its category. Declaration order has no effect on behaviour, since each field is
	 * assigned by its own id during setup.
	 */
	private RelativeLayout cate2_1_a_area;
	private ImageView cate2_1_open;
	private ImageView cate2_1_close;
	
	private RelativeLayout cate3_1_a_area;
	private ImageView cate3_1_open;
	private ImageView cate3_1_close;
	
	private RelativeLayout cate4_1_a_area;
	private ImageView cate4_1_open;
	private ImageView cate4_1_close;
	
	private RelativeLayout cate5_1_a_area;
	private ImageView cate5_1_open;
	private ImageView cate5_1_close;
	
	private RelativeLayout cate6_1_a_area;
	private ImageView cate6_1_open;
	private ImageView cate6_1_close;
	
	private RelativeLayout cate7_1_a_area;
	private ImageView cate7_1_open;
	private ImageView cate7_1_close;
	
	private RelativeLayout cate8_1_a_area;
	private ImageView cate8_1_open;
	private ImageView cate8_1_close;
	
	private RelativeLayout cate9_1_a_area;
	private ImageView cate9_1_open;
	private ImageView cate9_1_close;
	
	private RelativeLayout cate10_1_a_area;
	private ImageView cate10_1_open;
	private ImageView cate10_1_close;
	
	/**
	 * Questions 2 to 10 of category 2, which with cate2_1 above make ten, the most of any
	 * category. The tenth uses the two-digit suffix cate2_10, which belongs to category 2 and is
	 * unrelated to category 10's fields named cate10_M.
	 */
	private RelativeLayout cate2_2_a_area;
	private ImageView cate2_2_open;
	private ImageView cate2_2_close;
	private RelativeLayout cate2_3_a_area;
	private ImageView cate2_3_open;
	private ImageView cate2_3_close;
	private RelativeLayout cate2_4_a_area;
	private ImageView cate2_4_open;
	private ImageView cate2_4_close;
	private RelativeLayout cate2_5_a_area;
	private ImageView cate2_5_open;
	private ImageView cate2_5_close;
	private RelativeLayout cate2_6_a_area;
	private ImageView cate2_6_open;
	private ImageView cate2_6_close;
	private RelativeLayout cate2_7_a_area;
	private ImageView cate2_7_open;
	private ImageView cate2_7_close;
	private RelativeLayout cate2_8_a_area;
	private ImageView cate2_8_open;
	private ImageView cate2_8_close;
	private RelativeLayout cate2_9_a_area;
	private ImageView cate2_9_open;
	private ImageView cate2_9_close;
	private RelativeLayout cate2_10_a_area;
	private ImageView cate2_10_open;
	private ImageView cate2_10_close;
	
	/**
	 * Questions 2 to 5 of category 3, five answer panels in all with cate3_1.
	 */
	private RelativeLayout cate3_2_a_area;
	private ImageView cate3_2_open;
	private ImageView cate3_2_close;
	private RelativeLayout cate3_3_a_area;
	private ImageView cate3_3_open;
	private ImageView cate3_3_close;
	private RelativeLayout cate3_4_a_area;
	private ImageView cate3_4_open;
	private ImageView cate3_4_close;
	private RelativeLayout cate3_5_a_area;
	private ImageView cate3_5_open;
	private ImageView cate3_5_close;
	
	/**
	 * Questions 2 to 4 of category 4, four answer panels in all with cate4_1.
	 */
	private RelativeLayout cate4_2_a_area;
	private ImageView cate4_2_open;
	private ImageView cate4_2_close;
	private RelativeLayout cate4_3_a_area;
	private ImageView cate4_3_open;
	private ImageView cate4_3_close;
	private RelativeLayout cate4_4_a_area;
	private ImageView cate4_4_open;
	private ImageView cate4_4_close;
	
	/**
	 * Questions 2 to 5 of category 5, five answer panels in all with cate5_1.
	 */
	private RelativeLayout cate5_2_a_area;
	private ImageView cate5_2_open;
	private ImageView cate5_2_close;
	private RelativeLayout cate5_3_a_area;
	private ImageView cate5_3_open;
	private ImageView cate5_3_close;
	private RelativeLayout cate5_4_a_area;
	private ImageView cate5_4_open;
	private ImageView cate5_4_close;
	private RelativeLayout cate5_5_a_area;
	private ImageView cate5_5_open;
	private ImageView cate5_5_close;
	
	/**
	 * Questions 2 to 7 of category 6, seven answer panels in all with cate6_1.
	 */
	private RelativeLayout cate6_2_a_area;
	private ImageView cate6_2_open;
	private ImageView cate6_2_close;
	private RelativeLayout cate6_3_a_area;
	private ImageView cate6_3_open;
	private ImageView cate6_3_close;
	private RelativeLayout cate6_4_a_area;
	private ImageView cate6_4_open;
	private ImageView cate6_4_close;
	private RelativeLayout cate6_5_a_area;
	private ImageView cate6_5_open;
	private ImageView cate6_5_close;
	private RelativeLayout cate6_6_a_area;
	private ImageView cate6_6_open;
	private ImageView cate6_6_close;
	private RelativeLayout cate6_7_a_area;
	private ImageView cate6_7_open;
	private ImageView cate6_7_close;
	
	/**
	 * Questions 2 to 6 of category 7, six answer panels in all with cate7_1.
	 */
	private RelativeLayout cate7_2_a_area;
	private ImageView cate7_2_open;
	private ImageView cate7_2_close;
	private RelativeLayout cate7_3_a_area;
	private ImageView cate7_3_open;
	private ImageView cate7_3_close;
	private RelativeLayout cate7_4_a_area;
	private ImageView cate7_4_open;
	private ImageView cate7_4_close;
	private RelativeLayout cate7_5_a_area;
	private ImageView cate7_5_open;
	private ImageView cate7_5_close;
	private RelativeLayout cate7_6_a_area;
	private ImageView cate7_6_open;
	private ImageView cate7_6_close;
	
	/**
	 * Questions 2 and 3 of category 8, three answer panels in all with cate8_1.
	 */
	private RelativeLayout cate8_2_a_area;
	private ImageView cate8_2_open;
	private ImageView cate8_2_close;
	private RelativeLayout cate8_3_a_area;
	private ImageView cate8_3_open;
	private ImageView cate8_3_close;
	
	/**
	 * Questions 2 to 8 of category 9, eight answer panels in all with cate9_1.
	 */
	private RelativeLayout cate9_2_a_area;
	private ImageView cate9_2_open;
	private ImageView cate9_2_close;
	private RelativeLayout cate9_3_a_area;
	private ImageView cate9_3_open;
	private ImageView cate9_3_close;
	private RelativeLayout cate9_4_a_area;
	private ImageView cate9_4_open;
	private ImageView cate9_4_close;
	private RelativeLayout cate9_5_a_area;
	private ImageView cate9_5_open;
	private ImageView cate9_5_close;
	private RelativeLayout cate9_6_a_area;
	private ImageView cate9_6_open;
	private ImageView cate9_6_close;
	private RelativeLayout cate9_7_a_area;
	private ImageView cate9_7_open;
	private ImageView cate9_7_close;
	private RelativeLayout cate9_8_a_area;
	private ImageView cate9_8_open;
	private ImageView cate9_8_close;
	
	/**
	 * Question 2 of category 10, which with cate10_1 makes two, the fewest of any category. Across
	 * all ten categories there are 58 answer panels, each with one open and one close image.
	 */
	private RelativeLayout cate10_2_a_area;
	private ImageView cate10_2_open;
	private ImageView cate10_2_close;
	
	/**
	 * Builds the whole screen in a fixed order: base setup, layout inflation, background, title
	 * bar and back button, then the ten category blocks in turn. Every findViewById depends on
	 * setContentView having already run; called before it, the lookups would return null and the
	 * first setOnClickListener on such a view would throw NullPointerException.
	 */
	@Override
	protected void customonCreate() {
		// Runs ahead of setContentView, so whatever AdActivity sets up here happens before this
		// screen's own layout exists.
		super.customonCreate();
		
		// Every id looked up below is searched in the view hierarchy inflated here. An id absent
		// from setting_faq makes findViewById return null, which fails at once for the label and
		// question rows (their listener is attached immediately) but only on the first tap for a
		// field such as an answer panel.
		setContentView(R.layout.setting_faq);

		// Must precede the DisplayParam calls, which receive me; until this assignment the field
		// is null.
		me = this;
		
		// 背景画像の設定
		RelativeLayout parent_view = (RelativeLayout) findViewById(R.id.parent_view);

		// Reads the background choice from the private preferences file DISPLAY. BACKGROUNDTAG
		// defaults to 0 when the key has never been written, so a first launch keeps whatever
		// background the layout declares for parent_view.
		SharedPreferences pre = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
		int bgTag = pre.getInt("BACKGROUNDTAG", 0);
		// Values the switch does not list change nothing: 0 is excluded by this guard, and
		// anything below 1 or above 9 matches no case and falls out of the switch. Example: a
		// stored 12 or -1 leaves parent_view with its layout background, the same result as 0.
		if(bgTag != 0) {
			switch(bgTag) {
				// Tags 1 to 9 each select one drawable; only tags 3 and 6 look at anything beyond
				// the tag itself.
				case 1:
					parent_view.setBackgroundResource(R.drawable.bg01_repeat);
					break;
				case 2:
					parent_view.setBackgroundResource(R.drawable.bg02_repeat);
					break;
				case 3:
					// With mixi_Statics.auReleaseFlg true, tag 3 shows bg10 instead of
					// bg03_repeat, and tag 6 below swaps bg06_repeat for bg11 the same way.
					// Example: flag true and stored 3 gives bg10, stored 6 gives bg11; flag false
					// gives bg03_repeat and bg06_repeat. All other tags ignore the flag.
					if(mixi_Statics.auReleaseFlg) {
						parent_view.setBackgroundResource(R.drawable.bg10);
					} else {
						parent_view.setBackgroundResource(R.drawable.bg03_repeat);
					}
					break;
				case 4:
					// Tags 4, 7, 8 and 9 use drawables without the _repeat suffix; the switch only
					// chooses which resource to apply.
					parent_view.setBackgroundResource(R.drawable.bg04);
					break;
				case 5:
					parent_view.setBackgroundResource(R.drawable.bg05_repeat);
					break;
				case 6:
					if(mixi_Statics.auReleaseFlg) {
						parent_view.setBackgroundResource(R.drawable.bg11);
					} else {
						parent_view.setBackgroundResource(R.drawable.bg06_repeat);
					}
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
		
		// TitleBar area setting
		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		// Passes the activity, the title bar and the nav_bar drawable id to DisplayParam; the size
		// rule itself lives there, and this screen only supplies the view and the image it is
		// measured against.
		DisplayParam.reSizeHeight(me, title_bar, R.drawable.nav_bar);
		
		ImageView back_btn = (ImageView) findViewById(R.id.back_btn);
		// Same pattern for the back button, using reSizeDensity with the back_btn drawable instead
		// of reSizeHeight.
		DisplayParam.reSizeDensity(me, back_btn, R.drawable.back_btn);
		// The back button only finishes the activity. Nothing needs saving first: which categories
		// and answers are open is held solely in view visibility, so the next launch inflates the
		// layout afresh with its declared states.
		back_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// content area setting
		cate1_content = (LinearLayout) findViewById(R.id.cate1_content);
		// Category 1 block. Each category block follows the same three steps: look up the category
		// container and its indicator pair, look up every answer panel and indicator pair into
		// fields, then attach one listener to the category label and one to each question row. All
		// fields a listener reads are assigned earlier in this same method call.
		cate1_open = (ImageView) findViewById(R.id.cate1_open);
		cate1_close = (ImageView) findViewById(R.id.cate1_close);

		// Eight answer panels for category 1, matching the eight question listeners attached
		// further down; a panel looked up here but never wired would simply stay in its layout
		// state.
		cate1_1_a_area = (RelativeLayout) findViewById(R.id.cate1_1_a_area);
		cate1_2_a_area = (RelativeLayout) findViewById(R.id.cate1_2_a_area);
		cate1_3_a_area = (RelativeLayout) findViewById(R.id.cate1_3_a_area);
		cate1_4_a_area = (RelativeLayout) findViewById(R.id.cate1_4_a_area);
		cate1_5_a_area = (RelativeLayout) findViewById(R.id.cate1_5_a_area);
		cate1_6_a_area = (RelativeLayout) findViewById(R.id.cate1_6_a_area);
		cate1_7_a_area = (RelativeLayout) findViewById(R.id.cate1_7_a_area);
		cate1_8_a_area = (RelativeLayout) findViewById(R.id.cate1_8_a_area);
		
		// Indicator pairs for the eight answers; each pair is written only by the listener for its
		// own question.
		cate1_1_open = (ImageView) findViewById(R.id.cate1_1_open);
		cate1_1_close = (ImageView) findViewById(R.id.cate1_1_close);
		cate1_2_open = (ImageView) findViewById(R.id.cate1_2_open);
		cate1_2_close = (ImageView) findViewById(R.id.cate1_2_close);
		cate1_3_open = (ImageView) findViewById(R.id.cate1_3_open);
		cate1_3_close = (ImageView) findViewById(R.id.cate1_3_close);
		cate1_4_open = (ImageView) findViewById(R.id.cate1_4_open);
		cate1_4_close = (ImageView) findViewById(R.id.cate1_4_close);
		cate1_5_open = (ImageView) findViewById(R.id.cate1_5_open);
		cate1_5_close = (ImageView) findViewById(R.id.cate1_5_close);
		cate1_6_open = (ImageView) findViewById(R.id.cate1_6_open);
		cate1_6_close = (ImageView) findViewById(R.id.cate1_6_close);
		cate1_7_open = (ImageView) findViewById(R.id.cate1_7_open);
		cate1_7_close = (ImageView) findViewById(R.id.cate1_7_close);
		cate1_8_open = (ImageView) findViewById(R.id.cate1_8_open);
		cate1_8_close = (ImageView) findViewById(R.id.cate1_8_close);
		
		// The label is a local because only its listener needs it. Collapsing a category hides its
		// questions along with the container but leaves each answer panel's own visibility as it
		// was, so reopening the category shows the same answers open as before.
		RelativeLayout cate1_label = (RelativeLayout) findViewById(R.id.cate1_label);
		cate1_label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only GONE counts as collapsed. If the content were INVISIBLE, this test fails
				// and the else branch sets it GONE, so a tap from INVISIBLE leaves it hidden and a
				// second tap is needed to show it.
				if(cate1_content.getVisibility() == View.GONE) {
					cate1_content.setVisibility(View.VISIBLE);
					// The images are set from the content's new state rather than flipped, so even
					// if they started out of step, say both visible, the first tap leaves exactly
					// one shown: close while open, open while collapsed.
					cate1_open.setVisibility(View.GONE);
					cate1_close.setVisibility(View.VISIBLE);
				} else {
					cate1_content.setVisibility(View.GONE);
					cate1_open.setVisibility(View.VISIBLE);
					cate1_close.setVisibility(View.GONE);
				}
			}
		});
		
		// Same toggle one level down: the row receives the tap, and the answer panel's visibility
		// is what is read. Trace from GONE: tap 1 shows cate1_1_a_area, hides cate1_1_open and
		// shows cate1_1_close; tap 2 reverses all three, back to the start.
		RelativeLayout cate1_1_q_area = (RelativeLayout) findViewById(R.id.cate1_1_q_area);
		cate1_1_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No other answer is touched, so several answers in one category, or across
				// categories, can be open at the same time; opening one does not close the
				// previous one.
				if(cate1_1_a_area.getVisibility() == View.GONE) {
					cate1_1_a_area.setVisibility(View.VISIBLE);
					cate1_1_open.setVisibility(View.GONE);
					cate1_1_close.setVisibility(View.VISIBLE);
				} else {
					cate1_1_a_area.setVisibility(View.GONE);
					cate1_1_open.setVisibility(View.VISIBLE);
					cate1_1_close.setVisibility(View.GONE);
				}
			}
		});
		// Each question row is a local used only to attach its listener. The listener reads
		// fields, not this local, so the row needs no final modifier and nothing here is kept
		// alive by the capture rules.
		RelativeLayout cate1_2_q_area = (RelativeLayout) findViewById(R.id.cate1_2_q_area);
		cate1_2_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate1_2_a_area.getVisibility() == View.GONE) {
					cate1_2_a_area.setVisibility(View.VISIBLE);
					cate1_2_open.setVisibility(View.GONE);
					cate1_2_close.setVisibility(View.VISIBLE);
				} else {
					cate1_2_a_area.setVisibility(View.GONE);
					cate1_2_open.setVisibility(View.VISIBLE);
					cate1_2_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate1_3_q_area = (RelativeLayout) findViewById(R.id.cate1_3_q_area);
		cate1_3_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate1_3_a_area.getVisibility() == View.GONE) {
					cate1_3_a_area.setVisibility(View.VISIBLE);
					cate1_3_open.setVisibility(View.GONE);
					cate1_3_close.setVisibility(View.VISIBLE);
				} else {
					cate1_3_a_area.setVisibility(View.GONE);
					cate1_3_open.setVisibility(View.VISIBLE);
					cate1_3_close.setVisibility(View.GONE);
				}
			}
		});
		// Each listener names its own index three times, for the panel and both images. The
		// compiler cannot catch a mismatch: a row for question 4 that named cate1_5_a_area would
		// compile and toggle the wrong answer, so new or edited entries need every index checked.
		RelativeLayout cate1_4_q_area = (RelativeLayout) findViewById(R.id.cate1_4_q_area);
		cate1_4_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate1_4_a_area.getVisibility() == View.GONE) {
					cate1_4_a_area.setVisibility(View.VISIBLE);
					cate1_4_open.setVisibility(View.GONE);
					cate1_4_close.setVisibility(View.VISIBLE);
				} else {
					cate1_4_a_area.setVisibility(View.GONE);
					cate1_4_open.setVisibility(View.VISIBLE);
					cate1_4_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate1_5_q_area = (RelativeLayout) findViewById(R.id.cate1_5_q_area);
		cate1_5_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate1_5_a_area.getVisibility() == View.GONE) {
					cate1_5_a_area.setVisibility(View.VISIBLE);
					cate1_5_open.setVisibility(View.GONE);
					cate1_5_close.setVisibility(View.VISIBLE);
				} else {
					cate1_5_a_area.setVisibility(View.GONE);
					cate1_5_open.setVisibility(View.VISIBLE);
					cate1_5_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate1_6_q_area = (RelativeLayout) findViewById(R.id.cate1_6_q_area);
		cate1_6_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate1_6_a_area.getVisibility() == View.GONE) {
					cate1_6_a_area.setVisibility(View.VISIBLE);
					cate1_6_open.setVisibility(View.GONE);
					cate1_6_close.setVisibility(View.VISIBLE);
				} else {
					cate1_6_a_area.setVisibility(View.GONE);
					cate1_6_open.setVisibility(View.VISIBLE);
					cate1_6_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate1_7_q_area = (RelativeLayout) findViewById(R.id.cate1_7_q_area);
		cate1_7_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate1_7_a_area.getVisibility() == View.GONE) {
					cate1_7_a_area.setVisibility(View.VISIBLE);
					cate1_7_open.setVisibility(View.GONE);
					cate1_7_close.setVisibility(View.VISIBLE);
				} else {
					cate1_7_a_area.setVisibility(View.GONE);
					cate1_7_open.setVisibility(View.VISIBLE);
					cate1_7_close.setVisibility(View.GONE);
				}
			}
		});
		// Last question of category 1. Adding a ninth would take three new fields, three lookups,
		// one row lookup and one listener like this, plus ids of the same pattern in setting_faq.
		RelativeLayout cate1_8_q_area = (RelativeLayout) findViewById(R.id.cate1_8_q_area);
		cate1_8_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate1_8_a_area.getVisibility() == View.GONE) {
					cate1_8_a_area.setVisibility(View.VISIBLE);
					cate1_8_open.setVisibility(View.GONE);
					cate1_8_close.setVisibility(View.VISIBLE);
				} else {
					cate1_8_a_area.setVisibility(View.GONE);
					cate1_8_open.setVisibility(View.VISIBLE);
					cate1_8_close.setVisibility(View.GONE);
				}
			}
		});
		
		
		
		
		
		
		
		// Category 2 block, the largest with ten questions; same three steps as category 1.
		cate2_content = (LinearLayout) findViewById(R.id.cate2_content);
		cate2_open = (ImageView) findViewById(R.id.cate2_open);
		cate2_close = (ImageView) findViewById(R.id.cate2_close);

		cate2_1_a_area = (RelativeLayout) findViewById(R.id.cate2_1_a_area);
		cate2_2_a_area = (RelativeLayout) findViewById(R.id.cate2_2_a_area);
		cate2_3_a_area = (RelativeLayout) findViewById(R.id.cate2_3_a_area);
		cate2_4_a_area = (RelativeLayout) findViewById(R.id.cate2_4_a_area);
		cate2_5_a_area = (RelativeLayout) findViewById(R.id.cate2_5_a_area);
		cate2_6_a_area = (RelativeLayout) findViewById(R.id.cate2_6_a_area);
		cate2_7_a_area = (RelativeLayout) findViewById(R.id.cate2_7_a_area);
		cate2_8_a_area = (RelativeLayout) findViewById(R.id.cate2_8_a_area);
		cate2_9_a_area = (RelativeLayout) findViewById(R.id.cate2_9_a_area);
		// The two-digit suffix here maps to ids of the form cate2_10_..., kept apart from category
		// 10's ids by the underscore after the category number.
		cate2_10_a_area = (RelativeLayout) findViewById(R.id.cate2_10_a_area);
		
		cate2_1_open = (ImageView) findViewById(R.id.cate2_1_open);
		cate2_1_close = (ImageView) findViewById(R.id.cate2_1_close);
		cate2_2_open = (ImageView) findViewById(R.id.cate2_2_open);
		cate2_2_close = (ImageView) findViewById(R.id.cate2_2_close);
		cate2_3_open = (ImageView) findViewById(R.id.cate2_3_open);
		cate2_3_close = (ImageView) findViewById(R.id.cate2_3_close);
		cate2_4_open = (ImageView) findViewById(R.id.cate2_4_open);
		cate2_4_close = (ImageView) findViewById(R.id.cate2_4_close);
		cate2_5_open = (ImageView) findViewById(R.id.cate2_5_open);
		cate2_5_close = (ImageView) findViewById(R.id.cate2_5_close);
		cate2_6_open = (ImageView) findViewById(R.id.cate2_6_open);
		cate2_6_close = (ImageView) findViewById(R.id.cate2_6_close);
		cate2_7_open = (ImageView) findViewById(R.id.cate2_7_open);
		cate2_7_close = (ImageView) findViewById(R.id.cate2_7_close);
		cate2_8_open = (ImageView) findViewById(R.id.cate2_8_open);
		cate2_8_close = (ImageView) findViewById(R.id.cate2_8_close);
		cate2_9_open = (ImageView) findViewById(R.id.cate2_9_open);
		cate2_9_close = (ImageView) findViewById(R.id.cate2_9_close);
		cate2_10_open = (ImageView) findViewById(R.id.cate2_10_open);
		cate2_10_close = (ImageView) findViewById(R.id.cate2_10_close);
		
		// Category 2's label toggles only cate2_content and its own images; category 1's state is
		// untouched, so several categories can be open together.
		RelativeLayout cate2_label = (RelativeLayout) findViewById(R.id.cate2_label);
		cate2_label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate2_content.getVisibility() == View.GONE) {
					cate2_content.setVisibility(View.VISIBLE);
					cate2_open.setVisibility(View.GONE);
					cate2_close.setVisibility(View.VISIBLE);
				} else {
					cate2_content.setVisibility(View.GONE);
					cate2_open.setVisibility(View.VISIBLE);
					cate2_close.setVisibility(View.GONE);
				}
			}
		});
		
		// First of ten question listeners for category 2; their checks and writes match category
		// 1's, so only the index changes.
		RelativeLayout cate2_1_q_area = (RelativeLayout) findViewById(R.id.cate2_1_q_area);
		cate2_1_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate2_1_a_area.getVisibility() == View.GONE) {
					cate2_1_a_area.setVisibility(View.VISIBLE);
					cate2_1_open.setVisibility(View.GONE);
					cate2_1_close.setVisibility(View.VISIBLE);
				} else {
					cate2_1_a_area.setVisibility(View.GONE);
					cate2_1_open.setVisibility(View.VISIBLE);
					cate2_1_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate2_2_q_area = (RelativeLayout) findViewById(R.id.cate2_2_q_area);
		cate2_2_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate2_2_a_area.getVisibility() == View.GONE) {
					cate2_2_a_area.setVisibility(View.VISIBLE);
					cate2_2_open.setVisibility(View.GONE);
					cate2_2_close.setVisibility(View.VISIBLE);
				} else {
					cate2_2_a_area.setVisibility(View.GONE);
					cate2_2_open.setVisibility(View.VISIBLE);
					cate2_2_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate2_3_q_area = (RelativeLayout) findViewById(R.id.cate2_3_q_area);
		cate2_3_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate2_3_a_area.getVisibility() == View.GONE) {
					cate2_3_a_area.setVisibility(View.VISIBLE);
					cate2_3_open.setVisibility(View.GONE);
					cate2_3_close.setVisibility(View.VISIBLE);
				} else {
					cate2_3_a_area.setVisibility(View.GONE);
					cate2_3_open.setVisibility(View.VISIBLE);
					cate2_3_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate2_4_q_area = (RelativeLayout) findViewById(R.id.cate2_4_q_area);
		cate2_4_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate2_4_a_area.getVisibility() == View.GONE) {
					cate2_4_a_area.setVisibility(View.VISIBLE);
					cate2_4_open.setVisibility(View.GONE);
					cate2_4_close.setVisibility(View.VISIBLE);
				} else {
					cate2_4_a_area.setVisibility(View.GONE);
					cate2_4_open.setVisibility(View.VISIBLE);
					cate2_4_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate2_5_q_area = (RelativeLayout) findViewById(R.id.cate2_5_q_area);
		cate2_5_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate2_5_a_area.getVisibility() == View.GONE) {
					cate2_5_a_area.setVisibility(View.VISIBLE);
					cate2_5_open.setVisibility(View.GONE);
					cate2_5_close.setVisibility(View.VISIBLE);
				} else {
					cate2_5_a_area.setVisibility(View.GONE);
					cate2_5_open.setVisibility(View.VISIBLE);
					cate2_5_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate2_6_q_area = (RelativeLayout) findViewById(R.id.cate2_6_q_area);
		cate2_6_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate2_6_a_area.getVisibility() == View.GONE) {
					cate2_6_a_area.setVisibility(View.VISIBLE);
					cate2_6_open.setVisibility(View.GONE);
					cate2_6_close.setVisibility(View.VISIBLE);
				} else {
					cate2_6_a_area.setVisibility(View.GONE);
					cate2_6_open.setVisibility(View.VISIBLE);
					cate2_6_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate2_7_q_area = (RelativeLayout) findViewById(R.id.cate2_7_q_area);
		cate2_7_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate2_7_a_area.getVisibility() == View.GONE) {
					cate2_7_a_area.setVisibility(View.VISIBLE);
					cate2_7_open.setVisibility(View.GONE);
					cate2_7_close.setVisibility(View.VISIBLE);
				} else {
					cate2_7_a_area.setVisibility(View.GONE);
					cate2_7_open.setVisibility(View.VISIBLE);
					cate2_7_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate2_8_q_area = (RelativeLayout) findViewById(R.id.cate2_8_q_area);
		cate2_8_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate2_8_a_area.getVisibility() == View.GONE) {
					cate2_8_a_area.setVisibility(View.VISIBLE);
					cate2_8_open.setVisibility(View.GONE);
					cate2_8_close.setVisibility(View.VISIBLE);
				} else {
					cate2_8_a_area.setVisibility(View.GONE);
					cate2_8_open.setVisibility(View.VISIBLE);
					cate2_8_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate2_9_q_area = (RelativeLayout) findViewById(R.id.cate2_9_q_area);
		cate2_9_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate2_9_a_area.getVisibility() == View.GONE) {
					cate2_9_a_area.setVisibility(View.VISIBLE);
					cate2_9_open.setVisibility(View.GONE);
					cate2_9_close.setVisibility(View.VISIBLE);
				} else {
					cate2_9_a_area.setVisibility(View.GONE);
					cate2_9_open.setVisibility(View.VISIBLE);
					cate2_9_close.setVisibility(View.GONE);
				}
			}
		});
		// Tenth and last question of category 2. Its panel and images are the cate2_10 fields, so
		// a lookup typo in the two-digit suffix would show up as a null only when this row is
		// tapped.
		RelativeLayout cate2_10_q_area = (RelativeLayout) findViewById(R.id.cate2_10_q_area);
		cate2_10_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate2_10_a_area.getVisibility() == View.GONE) {
					cate2_10_a_area.setVisibility(View.VISIBLE);
					cate2_10_open.setVisibility(View.GONE);
					cate2_10_close.setVisibility(View.VISIBLE);
				} else {
					cate2_10_a_area.setVisibility(View.GONE);
					cate2_10_open.setVisibility(View.VISIBLE);
					cate2_10_close.setVisibility(View.GONE);
				}
			}
		});	
		
		
		
		
		
		
		
		// Category 3 block with five questions, cate3_1 to cate3_5.
		cate3_content = (LinearLayout) findViewById(R.id.cate3_content);
		cate3_open = (ImageView) findViewById(R.id.cate3_open);
		cate3_close = (ImageView) findViewById(R.id.cate3_close);

		cate3_1_a_area = (RelativeLayout) findViewById(R.id.cate3_1_a_area);
		cate3_2_a_area = (RelativeLayout) findViewById(R.id.cate3_2_a_area);
		cate3_3_a_area = (RelativeLayout) findViewById(R.id.cate3_3_a_area);
		cate3_4_a_area = (RelativeLayout) findViewById(R.id.cate3_4_a_area);
		cate3_5_a_area = (RelativeLayout) findViewById(R.id.cate3_5_a_area);

		cate3_1_open = (ImageView) findViewById(R.id.cate3_1_open);
		cate3_1_close = (ImageView) findViewById(R.id.cate3_1_close);
		cate3_2_open = (ImageView) findViewById(R.id.cate3_2_open);
		cate3_2_close = (ImageView) findViewById(R.id.cate3_2_close);
		cate3_3_open = (ImageView) findViewById(R.id.cate3_3_open);
		cate3_3_close = (ImageView) findViewById(R.id.cate3_3_close);
		cate3_4_open = (ImageView) findViewById(R.id.cate3_4_open);
		cate3_4_close = (ImageView) findViewById(R.id.cate3_4_close);
		cate3_5_open = (ImageView) findViewById(R.id.cate3_5_open);
		cate3_5_close = (ImageView) findViewById(R.id.cate3_5_close);
		
		// Label listener for category 3; since it reads cate3_content on every tap, changing the
		// container's visibility elsewhere would be picked up by the next tap without any extra
		// bookkeeping.
		RelativeLayout cate3_label = (RelativeLayout) findViewById(R.id.cate3_label);
		cate3_label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate3_content.getVisibility() == View.GONE) {
					cate3_content.setVisibility(View.VISIBLE);
					cate3_open.setVisibility(View.GONE);
					cate3_close.setVisibility(View.VISIBLE);
				} else {
					cate3_content.setVisibility(View.GONE);
					cate3_open.setVisibility(View.VISIBLE);
					cate3_close.setVisibility(View.GONE);
				}
			}
		});
		
		// Category 3 question listeners follow; each reads and writes only its own cate3_M panel
		// and image pair.
		RelativeLayout cate3_1_q_area = (RelativeLayout) findViewById(R.id.cate3_1_q_area);
		cate3_1_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate3_1_a_area.getVisibility() == View.GONE) {
					cate3_1_a_area.setVisibility(View.VISIBLE);
					cate3_1_open.setVisibility(View.GONE);
					cate3_1_close.setVisibility(View.VISIBLE);
				} else {
					cate3_1_a_area.setVisibility(View.GONE);
					cate3_1_open.setVisibility(View.VISIBLE);
					cate3_1_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate3_2_q_area = (RelativeLayout) findViewById(R.id.cate3_2_q_area);
		cate3_2_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate3_2_a_area.getVisibility() == View.GONE) {
					cate3_2_a_area.setVisibility(View.VISIBLE);
					cate3_2_open.setVisibility(View.GONE);
					cate3_2_close.setVisibility(View.VISIBLE);
				} else {
					cate3_2_a_area.setVisibility(View.GONE);
					cate3_2_open.setVisibility(View.VISIBLE);
					cate3_2_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate3_3_q_area = (RelativeLayout) findViewById(R.id.cate3_3_q_area);
		cate3_3_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate3_3_a_area.getVisibility() == View.GONE) {
					cate3_3_a_area.setVisibility(View.VISIBLE);
					cate3_3_open.setVisibility(View.GONE);
					cate3_3_close.setVisibility(View.VISIBLE);
				} else {
					cate3_3_a_area.setVisibility(View.GONE);
					cate3_3_open.setVisibility(View.VISIBLE);
					cate3_3_close.setVisibility(View.GONE);
				}
			}
		});
		// A tap on row 4 toggles answer 4 only; the GONE test makes the first tap open it when the
		// layout starts it hidden, and close it when the layout starts it shown.
		RelativeLayout cate3_4_q_area = (RelativeLayout) findViewById(R.id.cate3_4_q_area);
		cate3_4_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate3_4_a_area.getVisibility() == View.GONE) {
					cate3_4_a_area.setVisibility(View.VISIBLE);
					cate3_4_open.setVisibility(View.GONE);
					cate3_4_close.setVisibility(View.VISIBLE);
				} else {
					cate3_4_a_area.setVisibility(View.GONE);
					cate3_4_open.setVisibility(View.VISIBLE);
					cate3_4_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate3_5_q_area = (RelativeLayout) findViewById(R.id.cate3_5_q_area);
		cate3_5_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate3_5_a_area.getVisibility() == View.GONE) {
					cate3_5_a_area.setVisibility(View.VISIBLE);
					cate3_5_open.setVisibility(View.GONE);
					cate3_5_close.setVisibility(View.VISIBLE);
				} else {
					cate3_5_a_area.setVisibility(View.GONE);
					cate3_5_open.setVisibility(View.VISIBLE);
					cate3_5_close.setVisibility(View.GONE);
				}
			}
		});
		
		
		
		
		// Category 4 block with four questions, cate4_1 to cate4_4.
		cate4_content = (LinearLayout) findViewById(R.id.cate4_content);
		cate4_open = (ImageView) findViewById(R.id.cate4_open);
		cate4_close = (ImageView) findViewById(R.id.cate4_close);

		cate4_1_a_area = (RelativeLayout) findViewById(R.id.cate4_1_a_area);
		cate4_2_a_area = (RelativeLayout) findViewById(R.id.cate4_2_a_area);
		// The casts to RelativeLayout and ImageView must match the view types in setting_faq; a
		// differing type throws ClassCastException during this setup rather than later on a tap.
		cate4_3_a_area = (RelativeLayout) findViewById(R.id.cate4_3_a_area);
		cate4_4_a_area = (RelativeLayout) findViewById(R.id.cate4_4_a_area);

		cate4_1_open = (ImageView) findViewById(R.id.cate4_1_open);
		cate4_1_close = (ImageView) findViewById(R.id.cate4_1_close);
		cate4_2_open = (ImageView) findViewById(R.id.cate4_2_open);
		cate4_2_close = (ImageView) findViewById(R.id.cate4_2_close);
		cate4_3_open = (ImageView) findViewById(R.id.cate4_3_open);
		cate4_3_close = (ImageView) findViewById(R.id.cate4_3_close);
		cate4_4_open = (ImageView) findViewById(R.id.cate4_4_open);
		cate4_4_close = (ImageView) findViewById(R.id.cate4_4_close);
		
		// Category 4's label toggles cate4_content; the question rows inside it stay wired even
		// while it is GONE, they just cannot be tapped until it is shown.
		RelativeLayout cate4_label = (RelativeLayout) findViewById(R.id.cate4_label);
		cate4_label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate4_content.getVisibility() == View.GONE) {
					cate4_content.setVisibility(View.VISIBLE);
					cate4_open.setVisibility(View.GONE);
					cate4_close.setVisibility(View.VISIBLE);
				} else {
					cate4_content.setVisibility(View.GONE);
					cate4_open.setVisibility(View.VISIBLE);
					cate4_close.setVisibility(View.GONE);
				}
			}
		});
		
		// Question listeners for category 4; four of them, one per answer panel above.
		RelativeLayout cate4_1_q_area = (RelativeLayout) findViewById(R.id.cate4_1_q_area);
		cate4_1_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate4_1_a_area.getVisibility() == View.GONE) {
					cate4_1_a_area.setVisibility(View.VISIBLE);
					cate4_1_open.setVisibility(View.GONE);
					cate4_1_close.setVisibility(View.VISIBLE);
				} else {
					cate4_1_a_area.setVisibility(View.GONE);
					cate4_1_open.setVisibility(View.VISIBLE);
					cate4_1_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate4_2_q_area = (RelativeLayout) findViewById(R.id.cate4_2_q_area);
		cate4_2_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate4_2_a_area.getVisibility() == View.GONE) {
					cate4_2_a_area.setVisibility(View.VISIBLE);
					cate4_2_open.setVisibility(View.GONE);
					cate4_2_close.setVisibility(View.VISIBLE);
				} else {
					cate4_2_a_area.setVisibility(View.GONE);
					cate4_2_open.setVisibility(View.VISIBLE);
					cate4_2_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate4_3_q_area = (RelativeLayout) findViewById(R.id.cate4_3_q_area);
		cate4_3_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate4_3_a_area.getVisibility() == View.GONE) {
					cate4_3_a_area.setVisibility(View.VISIBLE);
					cate4_3_open.setVisibility(View.GONE);
					cate4_3_close.setVisibility(View.VISIBLE);
				} else {
					cate4_3_a_area.setVisibility(View.GONE);
					cate4_3_open.setVisibility(View.VISIBLE);
					cate4_3_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate4_4_q_area = (RelativeLayout) findViewById(R.id.cate4_4_q_area);
		cate4_4_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate4_4_a_area.getVisibility() == View.GONE) {
					cate4_4_a_area.setVisibility(View.VISIBLE);
					cate4_4_open.setVisibility(View.GONE);
					cate4_4_close.setVisibility(View.VISIBLE);
				} else {
					cate4_4_a_area.setVisibility(View.GONE);
					cate4_4_open.setVisibility(View.VISIBLE);
					cate4_4_close.setVisibility(View.GONE);
				}
			}
		});
		
		
		
		
		
		// Category 5 block with five questions, cate5_1 to cate5_5.
		cate5_content = (LinearLayout) findViewById(R.id.cate5_content);
		cate5_open = (ImageView) findViewById(R.id.cate5_open);
		cate5_close = (ImageView) findViewById(R.id.cate5_close);

		cate5_1_a_area = (RelativeLayout) findViewById(R.id.cate5_1_a_area);
		cate5_2_a_area = (RelativeLayout) findViewById(R.id.cate5_2_a_area);
		cate5_3_a_area = (RelativeLayout) findViewById(R.id.cate5_3_a_area);
		cate5_4_a_area = (RelativeLayout) findViewById(R.id.cate5_4_a_area);
		cate5_5_a_area = (RelativeLayout) findViewById(R.id.cate5_5_a_area);

		cate5_1_open = (ImageView) findViewById(R.id.cate5_1_open);
		cate5_1_close = (ImageView) findViewById(R.id.cate5_1_close);
		cate5_2_open = (ImageView) findViewById(R.id.cate5_2_open);
		cate5_2_close = (ImageView) findViewById(R.id.cate5_2_close);
		cate5_3_open = (ImageView) findViewById(R.id.cate5_3_open);
		cate5_3_close = (ImageView) findViewById(R.id.cate5_3_close);
		cate5_4_open = (ImageView) findViewById(R.id.cate5_4_open);
		cate5_4_close = (ImageView) findViewById(R.id.cate5_4_close);
		cate5_5_open = (ImageView) findViewById(R.id.cate5_5_open);
		cate5_5_close = (ImageView) findViewById(R.id.cate5_5_close);
		
		// Label listener for category 5, same GONE-only test as the others, so the two taps that
		// fully cycle it are open then close when it starts GONE.
		RelativeLayout cate5_label = (RelativeLayout) findViewById(R.id.cate5_label);
		cate5_label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate5_content.getVisibility() == View.GONE) {
					cate5_content.setVisibility(View.VISIBLE);
					cate5_open.setVisibility(View.GONE);
					cate5_close.setVisibility(View.VISIBLE);
				} else {
					cate5_content.setVisibility(View.GONE);
					cate5_open.setVisibility(View.VISIBLE);
					cate5_close.setVisibility(View.GONE);
				}
			}
		});
		
		// Category 5 question listeners follow, one per answer panel looked up above.
		RelativeLayout cate5_1_q_area = (RelativeLayout) findViewById(R.id.cate5_1_q_area);
		cate5_1_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate5_1_a_area.getVisibility() == View.GONE) {
					cate5_1_a_area.setVisibility(View.VISIBLE);
					cate5_1_open.setVisibility(View.GONE);
					cate5_1_close.setVisibility(View.VISIBLE);
				} else {
					cate5_1_a_area.setVisibility(View.GONE);
					cate5_1_open.setVisibility(View.VISIBLE);
					cate5_1_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate5_2_q_area = (RelativeLayout) findViewById(R.id.cate5_2_q_area);
		cate5_2_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate5_2_a_area.getVisibility() == View.GONE) {
					cate5_2_a_area.setVisibility(View.VISIBLE);
					cate5_2_open.setVisibility(View.GONE);
					cate5_2_close.setVisibility(View.VISIBLE);
				} else {
					cate5_2_a_area.setVisibility(View.GONE);
					cate5_2_open.setVisibility(View.VISIBLE);
					cate5_2_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate5_3_q_area = (RelativeLayout) findViewById(R.id.cate5_3_q_area);
		cate5_3_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate5_3_a_area.getVisibility() == View.GONE) {
					cate5_3_a_area.setVisibility(View.VISIBLE);
					cate5_3_open.setVisibility(View.GONE);
					cate5_3_close.setVisibility(View.VISIBLE);
				} else {
					cate5_3_a_area.setVisibility(View.GONE);
					cate5_3_open.setVisibility(View.VISIBLE);
					cate5_3_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate5_4_q_area = (RelativeLayout) findViewById(R.id.cate5_4_q_area);
		cate5_4_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate5_4_a_area.getVisibility() == View.GONE) {
					cate5_4_a_area.setVisibility(View.VISIBLE);
					cate5_4_open.setVisibility(View.GONE);
					cate5_4_close.setVisibility(View.VISIBLE);
				} else {
					cate5_4_a_area.setVisibility(View.GONE);
					cate5_4_open.setVisibility(View.VISIBLE);
					cate5_4_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate5_5_q_area = (RelativeLayout) findViewById(R.id.cate5_5_q_area);
		cate5_5_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate5_5_a_area.getVisibility() == View.GONE) {
					cate5_5_a_area.setVisibility(View.VISIBLE);
					cate5_5_open.setVisibility(View.GONE);
					cate5_5_close.setVisibility(View.VISIBLE);
				} else {
					cate5_5_a_area.setVisibility(View.GONE);
					cate5_5_open.setVisibility(View.VISIBLE);
					cate5_5_close.setVisibility(View.GONE);
				}
			}
		});
		
		
		
		
		
		// Category 6 block with seven questions, cate6_1 to cate6_7.
		cate6_content = (LinearLayout) findViewById(R.id.cate6_content);
		cate6_open = (ImageView) findViewById(R.id.cate6_open);
		cate6_close = (ImageView) findViewById(R.id.cate6_close);
		
		cate6_1_a_area = (RelativeLayout) findViewById(R.id.cate6_1_a_area);
		cate6_2_a_area = (RelativeLayout) findViewById(R.id.cate6_2_a_area);
		cate6_3_a_area = (RelativeLayout) findViewById(R.id.cate6_3_a_area);
		cate6_4_a_area = (RelativeLayout) findViewById(R.id.cate6_4_a_area);
		cate6_5_a_area = (RelativeLayout) findViewById(R.id.cate6_5_a_area);
		cate6_6_a_area = (RelativeLayout) findViewById(R.id.cate6_6_a_area);
		cate6_7_a_area = (RelativeLayout) findViewById(R.id.cate6_7_a_area);
		
		cate6_1_open = (ImageView) findViewById(R.id.cate6_1_open);
		cate6_1_close = (ImageView) findViewById(R.id.cate6_1_close);
		cate6_2_open = (ImageView) findViewById(R.id.cate6_2_open);
		cate6_2_close = (ImageView) findViewById(R.id.cate6_2_close);
		cate6_3_open = (ImageView) findViewById(R.id.cate6_3_open);
		cate6_3_close = (ImageView) findViewById(R.id.cate6_3_close);
		cate6_4_open = (ImageView) findViewById(R.id.cate6_4_open);
		cate6_4_close = (ImageView) findViewById(R.id.cate6_4_close);
		cate6_5_open = (ImageView) findViewById(R.id.cate6_5_open);
		cate6_5_close = (ImageView) findViewById(R.id.cate6_5_close);
		cate6_6_open = (ImageView) findViewById(R.id.cate6_6_open);
		cate6_6_close = (ImageView) findViewById(R.id.cate6_6_close);
		cate6_7_open = (ImageView) findViewById(R.id.cate6_7_open);
		cate6_7_close = (ImageView) findViewById(R.id.cate6_7_close);
		
		// Label listener for category 6; the open and close images are always written as a pair,
		// so after any tap one is VISIBLE and the other GONE.
		RelativeLayout cate6_label = (RelativeLayout) findViewById(R.id.cate6_label);
		cate6_label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate6_content.getVisibility() == View.GONE) {
					cate6_content.setVisibility(View.VISIBLE);
					cate6_open.setVisibility(View.GONE);
					cate6_close.setVisibility(View.VISIBLE);
				} else {
					cate6_content.setVisibility(View.GONE);
					cate6_open.setVisibility(View.VISIBLE);
					cate6_close.setVisibility(View.GONE);
				}
			}
		});
		
		// Category 6 question listeners, seven in all, each bound to its own panel and image pair.
		RelativeLayout cate6_1_q_area = (RelativeLayout) findViewById(R.id.cate6_1_q_area);
		cate6_1_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate6_1_a_area.getVisibility() == View.GONE) {
					cate6_1_a_area.setVisibility(View.VISIBLE);
					cate6_1_open.setVisibility(View.GONE);
					cate6_1_close.setVisibility(View.VISIBLE);
				} else {
					cate6_1_a_area.setVisibility(View.GONE);
					cate6_1_open.setVisibility(View.VISIBLE);
					cate6_1_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate6_2_q_area = (RelativeLayout) findViewById(R.id.cate6_2_q_area);
		cate6_2_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate6_2_a_area.getVisibility() == View.GONE) {
					cate6_2_a_area.setVisibility(View.VISIBLE);
					cate6_2_open.setVisibility(View.GONE);
					cate6_2_close.setVisibility(View.VISIBLE);
				} else {
					cate6_2_a_area.setVisibility(View.GONE);
					cate6_2_open.setVisibility(View.VISIBLE);
					cate6_2_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate6_3_q_area = (RelativeLayout) findViewById(R.id.cate6_3_q_area);
		cate6_3_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate6_3_a_area.getVisibility() == View.GONE) {
					cate6_3_a_area.setVisibility(View.VISIBLE);
					cate6_3_open.setVisibility(View.GONE);
					cate6_3_close.setVisibility(View.VISIBLE);
				} else {
					cate6_3_a_area.setVisibility(View.GONE);
					cate6_3_open.setVisibility(View.VISIBLE);
					cate6_3_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate6_4_q_area = (RelativeLayout) findViewById(R.id.cate6_4_q_area);
		cate6_4_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate6_4_a_area.getVisibility() == View.GONE) {
					cate6_4_a_area.setVisibility(View.VISIBLE);
					cate6_4_open.setVisibility(View.GONE);
					cate6_4_close.setVisibility(View.VISIBLE);
				} else {
					cate6_4_a_area.setVisibility(View.GONE);
					cate6_4_open.setVisibility(View.VISIBLE);
					cate6_4_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate6_5_q_area = (RelativeLayout) findViewById(R.id.cate6_5_q_area);
		cate6_5_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate6_5_a_area.getVisibility() == View.GONE) {
					cate6_5_a_area.setVisibility(View.VISIBLE);
					cate6_5_open.setVisibility(View.GONE);
					cate6_5_close.setVisibility(View.VISIBLE);
				} else {
					cate6_5_a_area.setVisibility(View.GONE);
					cate6_5_open.setVisibility(View.VISIBLE);
					cate6_5_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate6_6_q_area = (RelativeLayout) findViewById(R.id.cate6_6_q_area);
		cate6_6_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate6_6_a_area.getVisibility() == View.GONE) {
					cate6_6_a_area.setVisibility(View.VISIBLE);
					cate6_6_open.setVisibility(View.GONE);
					cate6_6_close.setVisibility(View.VISIBLE);
				} else {
					cate6_6_a_area.setVisibility(View.GONE);
					cate6_6_open.setVisibility(View.VISIBLE);
					cate6_6_close.setVisibility(View.GONE);
				}
			}
		});
		// Last question of category 6; like the others, a row tapped while the category is open
		// toggles only its answer, not the category.
		RelativeLayout cate6_7_q_area = (RelativeLayout) findViewById(R.id.cate6_7_q_area);
		cate6_7_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate6_7_a_area.getVisibility() == View.GONE) {
					cate6_7_a_area.setVisibility(View.VISIBLE);
					cate6_7_open.setVisibility(View.GONE);
					cate6_7_close.setVisibility(View.VISIBLE);
				} else {
					cate6_7_a_area.setVisibility(View.GONE);
					cate6_7_open.setVisibility(View.VISIBLE);
					cate6_7_close.setVisibility(View.GONE);
				}
			}
		});
		
		
		
		
		
		
		// Category 7 block with six questions, cate7_1 to cate7_6.
		cate7_content = (LinearLayout) findViewById(R.id.cate7_content);
		cate7_open = (ImageView) findViewById(R.id.cate7_open);
		cate7_close = (ImageView) findViewById(R.id.cate7_close);
		
		cate7_1_a_area = (RelativeLayout) findViewById(R.id.cate7_1_a_area);
		cate7_2_a_area = (RelativeLayout) findViewById(R.id.cate7_2_a_area);
		cate7_3_a_area = (RelativeLayout) findViewById(R.id.cate7_3_a_area);
		cate7_4_a_area = (RelativeLayout) findViewById(R.id.cate7_4_a_area);
		cate7_5_a_area = (RelativeLayout) findViewById(R.id.cate7_5_a_area);
		cate7_6_a_area = (RelativeLayout) findViewById(R.id.cate7_6_a_area);
		
		cate7_1_open = (ImageView) findViewById(R.id.cate7_1_open);
		cate7_1_close = (ImageView) findViewById(R.id.cate7_1_close);
		cate7_2_open = (ImageView) findViewById(R.id.cate7_2_open);
		cate7_2_close = (ImageView) findViewById(R.id.cate7_2_close);
		cate7_3_open = (ImageView) findViewById(R.id.cate7_3_open);
		cate7_3_close = (ImageView) findViewById(R.id.cate7_3_close);
		cate7_4_open = (ImageView) findViewById(R.id.cate7_4_open);
		cate7_4_close = (ImageView) findViewById(R.id.cate7_4_close);
		cate7_5_open = (ImageView) findViewById(R.id.cate7_5_open);
		cate7_5_close = (ImageView) findViewById(R.id.cate7_5_close);
		cate7_6_open = (ImageView) findViewById(R.id.cate7_6_open);
		cate7_6_close = (ImageView) findViewById(R.id.cate7_6_close);
		
		// Label listener for category 7, identical in logic to the other nine labels apart from
		// the fields it names.
		RelativeLayout cate7_label = (RelativeLayout) findViewById(R.id.cate7_label);
		cate7_label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate7_content.getVisibility() == View.GONE) {
					cate7_content.setVisibility(View.VISIBLE);
					cate7_open.setVisibility(View.GONE);
					cate7_close.setVisibility(View.VISIBLE);
				} else {
					cate7_content.setVisibility(View.GONE);
					cate7_open.setVisibility(View.VISIBLE);
					cate7_close.setVisibility(View.GONE);
				}
			}
		});
		
		// Category 7 question listeners follow, six in all.
		RelativeLayout cate7_1_q_area = (RelativeLayout) findViewById(R.id.cate7_1_q_area);
		cate7_1_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate7_1_a_area.getVisibility() == View.GONE) {
					cate7_1_a_area.setVisibility(View.VISIBLE);
					cate7_1_open.setVisibility(View.GONE);
					cate7_1_close.setVisibility(View.VISIBLE);
				} else {
					cate7_1_a_area.setVisibility(View.GONE);
					cate7_1_open.setVisibility(View.VISIBLE);
					cate7_1_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate7_2_q_area = (RelativeLayout) findViewById(R.id.cate7_2_q_area);
		cate7_2_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate7_2_a_area.getVisibility() == View.GONE) {
					cate7_2_a_area.setVisibility(View.VISIBLE);
					cate7_2_open.setVisibility(View.GONE);
					cate7_2_close.setVisibility(View.VISIBLE);
				} else {
					cate7_2_a_area.setVisibility(View.GONE);
					cate7_2_open.setVisibility(View.VISIBLE);
					cate7_2_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate7_3_q_area = (RelativeLayout) findViewById(R.id.cate7_3_q_area);
		cate7_3_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate7_3_a_area.getVisibility() == View.GONE) {
					cate7_3_a_area.setVisibility(View.VISIBLE);
					cate7_3_open.setVisibility(View.GONE);
					cate7_3_close.setVisibility(View.VISIBLE);
				} else {
					cate7_3_a_area.setVisibility(View.GONE);
					cate7_3_open.setVisibility(View.VISIBLE);
					cate7_3_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate7_4_q_area = (RelativeLayout) findViewById(R.id.cate7_4_q_area);
		cate7_4_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate7_4_a_area.getVisibility() == View.GONE) {
					cate7_4_a_area.setVisibility(View.VISIBLE);
					cate7_4_open.setVisibility(View.GONE);
					cate7_4_close.setVisibility(View.VISIBLE);
				} else {
					cate7_4_a_area.setVisibility(View.GONE);
					cate7_4_open.setVisibility(View.VISIBLE);
					cate7_4_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate7_5_q_area = (RelativeLayout) findViewById(R.id.cate7_5_q_area);
		cate7_5_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate7_5_a_area.getVisibility() == View.GONE) {
					cate7_5_a_area.setVisibility(View.VISIBLE);
					cate7_5_open.setVisibility(View.GONE);
					cate7_5_close.setVisibility(View.VISIBLE);
				} else {
					cate7_5_a_area.setVisibility(View.GONE);
					cate7_5_open.setVisibility(View.VISIBLE);
					cate7_5_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate7_6_q_area = (RelativeLayout) findViewById(R.id.cate7_6_q_area);
		cate7_6_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate7_6_a_area.getVisibility() == View.GONE) {
					cate7_6_a_area.setVisibility(View.VISIBLE);
					cate7_6_open.setVisibility(View.GONE);
					cate7_6_close.setVisibility(View.VISIBLE);
				} else {
					cate7_6_a_area.setVisibility(View.GONE);
					cate7_6_open.setVisibility(View.VISIBLE);
					cate7_6_close.setVisibility(View.GONE);
				}
			}
		});
		
		
		
		
		// Category 8 block with three questions, cate8_1 to cate8_3.
		cate8_content = (LinearLayout) findViewById(R.id.cate8_content);
		cate8_open = (ImageView) findViewById(R.id.cate8_open);
		cate8_close = (ImageView) findViewById(R.id.cate8_close);
		
		cate8_1_a_area = (RelativeLayout) findViewById(R.id.cate8_1_a_area);
		cate8_2_a_area = (RelativeLayout) findViewById(R.id.cate8_2_a_area);
		cate8_3_a_area = (RelativeLayout) findViewById(R.id.cate8_3_a_area);
		
		cate8_1_open = (ImageView) findViewById(R.id.cate8_1_open);
		cate8_1_close = (ImageView) findViewById(R.id.cate8_1_close);
		cate8_2_open = (ImageView) findViewById(R.id.cate8_2_open);
		cate8_2_close = (ImageView) findViewById(R.id.cate8_2_close);
		cate8_3_open = (ImageView) findViewById(R.id.cate8_3_open);
		cate8_3_close = (ImageView) findViewById(R.id.cate8_3_close);
		
		// Label listener for category 8; as elsewhere, it never looks at the answer panels, so
		// their states survive a collapse.
		RelativeLayout cate8_label = (RelativeLayout) findViewById(R.id.cate8_label);
		cate8_label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate8_content.getVisibility() == View.GONE) {
					cate8_content.setVisibility(View.VISIBLE);
					cate8_open.setVisibility(View.GONE);
					cate8_close.setVisibility(View.VISIBLE);
				} else {
					cate8_content.setVisibility(View.GONE);
					cate8_open.setVisibility(View.VISIBLE);
					cate8_close.setVisibility(View.GONE);
				}
			}
		});
		
		// Category 8 question listeners, three in all.
		RelativeLayout cate8_1_q_area = (RelativeLayout) findViewById(R.id.cate8_1_q_area);
		cate8_1_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate8_1_a_area.getVisibility() == View.GONE) {
					cate8_1_a_area.setVisibility(View.VISIBLE);
					cate8_1_open.setVisibility(View.GONE);
					cate8_1_close.setVisibility(View.VISIBLE);
				} else {
					cate8_1_a_area.setVisibility(View.GONE);
					cate8_1_open.setVisibility(View.VISIBLE);
					cate8_1_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate8_2_q_area = (RelativeLayout) findViewById(R.id.cate8_2_q_area);
		cate8_2_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate8_2_a_area.getVisibility() == View.GONE) {
					cate8_2_a_area.setVisibility(View.VISIBLE);
					cate8_2_open.setVisibility(View.GONE);
					cate8_2_close.setVisibility(View.VISIBLE);
				} else {
					cate8_2_a_area.setVisibility(View.GONE);
					cate8_2_open.setVisibility(View.VISIBLE);
					cate8_2_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate8_3_q_area = (RelativeLayout) findViewById(R.id.cate8_3_q_area);
		cate8_3_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate8_3_a_area.getVisibility() == View.GONE) {
					cate8_3_a_area.setVisibility(View.VISIBLE);
					cate8_3_open.setVisibility(View.GONE);
					cate8_3_close.setVisibility(View.VISIBLE);
				} else {
					cate8_3_a_area.setVisibility(View.GONE);
					cate8_3_open.setVisibility(View.VISIBLE);
					cate8_3_close.setVisibility(View.GONE);
				}
			}
		});
		
		
		
		
		
		
		
		
		
		
		
		// Category 9 block with eight questions, cate9_1 to cate9_8.
		cate9_content = (LinearLayout) findViewById(R.id.cate9_content);
		cate9_open = (ImageView) findViewById(R.id.cate9_open);
		cate9_close = (ImageView) findViewById(R.id.cate9_close);
		
		cate9_1_a_area = (RelativeLayout) findViewById(R.id.cate9_1_a_area);
		cate9_2_a_area = (RelativeLayout) findViewById(R.id.cate9_2_a_area);
		cate9_3_a_area = (RelativeLayout) findViewById(R.id.cate9_3_a_area);
		cate9_4_a_area = (RelativeLayout) findViewById(R.id.cate9_4_a_area);
		cate9_5_a_area = (RelativeLayout) findViewById(R.id.cate9_5_a_area);
		cate9_6_a_area = (RelativeLayout) findViewById(R.id.cate9_6_a_area);
		cate9_7_a_area = (RelativeLayout) findViewById(R.id.cate9_7_a_area);
		cate9_8_a_area = (RelativeLayout) findViewById(R.id.cate9_8_a_area);
		
		cate9_1_open = (ImageView) findViewById(R.id.cate9_1_open);
		cate9_1_close = (ImageView) findViewById(R.id.cate9_1_close);
		cate9_2_open = (ImageView) findViewById(R.id.cate9_2_open);
		cate9_2_close = (ImageView) findViewById(R.id.cate9_2_close);
		cate9_3_open = (ImageView) findViewById(R.id.cate9_3_open);
		cate9_3_close = (ImageView) findViewById(R.id.cate9_3_close);
		cate9_4_open = (ImageView) findViewById(R.id.cate9_4_open);
		cate9_4_close = (ImageView) findViewById(R.id.cate9_4_close);
		cate9_5_open = (ImageView) findViewById(R.id.cate9_5_open);
		cate9_5_close = (ImageView) findViewById(R.id.cate9_5_close);
		cate9_6_open = (ImageView) findViewById(R.id.cate9_6_open);
		cate9_6_close = (ImageView) findViewById(R.id.cate9_6_close);
		cate9_7_open = (ImageView) findViewById(R.id.cate9_7_open);
		cate9_7_close = (ImageView) findViewById(R.id.cate9_7_close);
		cate9_8_open = (ImageView) findViewById(R.id.cate9_8_open);
		cate9_8_close = (ImageView) findViewById(R.id.cate9_8_close);
		
		// Label listener for category 9, reading cate9_content afresh on each tap.
		RelativeLayout cate9_label = (RelativeLayout) findViewById(R.id.cate9_label);
		cate9_label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate9_content.getVisibility() == View.GONE) {
					cate9_content.setVisibility(View.VISIBLE);
					cate9_open.setVisibility(View.GONE);
					cate9_close.setVisibility(View.VISIBLE);
				} else {
					cate9_content.setVisibility(View.GONE);
					cate9_open.setVisibility(View.VISIBLE);
					cate9_close.setVisibility(View.GONE);
				}
			}
		});
		
		// Category 9 question listeners follow, eight in all, one per answer panel above.
		RelativeLayout cate9_1_q_area = (RelativeLayout) findViewById(R.id.cate9_1_q_area);
		cate9_1_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate9_1_a_area.getVisibility() == View.GONE) {
					cate9_1_a_area.setVisibility(View.VISIBLE);
					cate9_1_open.setVisibility(View.GONE);
					cate9_1_close.setVisibility(View.VISIBLE);
				} else {
					cate9_1_a_area.setVisibility(View.GONE);
					cate9_1_open.setVisibility(View.VISIBLE);
					cate9_1_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate9_2_q_area = (RelativeLayout) findViewById(R.id.cate9_2_q_area);
		cate9_2_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate9_2_a_area.getVisibility() == View.GONE) {
					cate9_2_a_area.setVisibility(View.VISIBLE);
					cate9_2_open.setVisibility(View.GONE);
					cate9_2_close.setVisibility(View.VISIBLE);
				} else {
					cate9_2_a_area.setVisibility(View.GONE);
					cate9_2_open.setVisibility(View.VISIBLE);
					cate9_2_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate9_3_q_area = (RelativeLayout) findViewById(R.id.cate9_3_q_area);
		cate9_3_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate9_3_a_area.getVisibility() == View.GONE) {
					cate9_3_a_area.setVisibility(View.VISIBLE);
					cate9_3_open.setVisibility(View.GONE);
					cate9_3_close.setVisibility(View.VISIBLE);
				} else {
					cate9_3_a_area.setVisibility(View.GONE);
					cate9_3_open.setVisibility(View.VISIBLE);
					cate9_3_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate9_4_q_area = (RelativeLayout) findViewById(R.id.cate9_4_q_area);
		cate9_4_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate9_4_a_area.getVisibility() == View.GONE) {
					cate9_4_a_area.setVisibility(View.VISIBLE);
					cate9_4_open.setVisibility(View.GONE);
					cate9_4_close.setVisibility(View.VISIBLE);
				} else {
					cate9_4_a_area.setVisibility(View.GONE);
					cate9_4_open.setVisibility(View.VISIBLE);
					cate9_4_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate9_5_q_area = (RelativeLayout) findViewById(R.id.cate9_5_q_area);
		cate9_5_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate9_5_a_area.getVisibility() == View.GONE) {
					cate9_5_a_area.setVisibility(View.VISIBLE);
					cate9_5_open.setVisibility(View.GONE);
					cate9_5_close.setVisibility(View.VISIBLE);
				} else {
					cate9_5_a_area.setVisibility(View.GONE);
					cate9_5_open.setVisibility(View.VISIBLE);
					cate9_5_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate9_6_q_area = (RelativeLayout) findViewById(R.id.cate9_6_q_area);
		cate9_6_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate9_6_a_area.getVisibility() == View.GONE) {
					cate9_6_a_area.setVisibility(View.VISIBLE);
					cate9_6_open.setVisibility(View.GONE);
					cate9_6_close.setVisibility(View.VISIBLE);
				} else {
					cate9_6_a_area.setVisibility(View.GONE);
					cate9_6_open.setVisibility(View.VISIBLE);
					cate9_6_close.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout cate9_7_q_area = (RelativeLayout) findViewById(R.id.cate9_7_q_area);
		cate9_7_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate9_7_a_area.getVisibility() == View.GONE) {
					cate9_7_a_area.setVisibility(View.VISIBLE);
					cate9_7_open.setVisibility(View.GONE);
					cate9_7_close.setVisibility(View.VISIBLE);
				} else {
					cate9_7_a_area.setVisibility(View.GONE);
					cate9_7_open.setVisibility(View.VISIBLE);
					cate9_7_close.setVisibility(View.GONE);
				}
			}
		});
		// Last question of category 9; each of its three writes names the cate9_8 views and no
		// others.
		RelativeLayout cate9_8_q_area = (RelativeLayout) findViewById(R.id.cate9_8_q_area);
		cate9_8_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate9_8_a_area.getVisibility() == View.GONE) {
					cate9_8_a_area.setVisibility(View.VISIBLE);
					cate9_8_open.setVisibility(View.GONE);
					cate9_8_close.setVisibility(View.VISIBLE);
				} else {
					cate9_8_a_area.setVisibility(View.GONE);
					cate9_8_open.setVisibility(View.VISIBLE);
					cate9_8_close.setVisibility(View.GONE);
				}
			}
		});
		
		
		
		
		
		// Category 10 block, the last and smallest with two questions; its fields start with
		// cate10_, not cate1_.
		cate10_content = (LinearLayout) findViewById(R.id.cate10_content);
		cate10_open = (ImageView) findViewById(R.id.cate10_open);
		cate10_close = (ImageView) findViewById(R.id.cate10_close);
		
		cate10_1_a_area = (RelativeLayout) findViewById(R.id.cate10_1_a_area);
		cate10_2_a_area = (RelativeLayout) findViewById(R.id.cate10_2_a_area);

		cate10_1_open = (ImageView) findViewById(R.id.cate10_1_open);
		cate10_1_close = (ImageView) findViewById(R.id.cate10_1_close);
		cate10_2_open = (ImageView) findViewById(R.id.cate10_2_open);
		cate10_2_close = (ImageView) findViewById(R.id.cate10_2_close);
		
		// Label listener for category 10; the same GONE test decides between showing and hiding
		// cate10_content.
		RelativeLayout cate10_label = (RelativeLayout) findViewById(R.id.cate10_label);
		cate10_label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate10_content.getVisibility() == View.GONE) {
					cate10_content.setVisibility(View.VISIBLE);
					cate10_open.setVisibility(View.GONE);
					cate10_close.setVisibility(View.VISIBLE);
				} else {
					cate10_content.setVisibility(View.GONE);
					cate10_open.setVisibility(View.VISIBLE);
					cate10_close.setVisibility(View.GONE);
				}
			}
		});
		
		// First of category 10's two question listeners; it toggles only cate10_1_a_area and its
		// images.
		RelativeLayout cate10_1_q_area = (RelativeLayout) findViewById(R.id.cate10_1_q_area);
		cate10_1_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate10_1_a_area.getVisibility() == View.GONE) {
					cate10_1_a_area.setVisibility(View.VISIBLE);
					cate10_1_open.setVisibility(View.GONE);
					cate10_1_close.setVisibility(View.VISIBLE);
				} else {
					cate10_1_a_area.setVisibility(View.GONE);
					cate10_1_open.setVisibility(View.VISIBLE);
					cate10_1_close.setVisibility(View.GONE);
				}
			}
		});
		// Last listener set up by customonCreate; after this, every label and question row on the
		// screen responds to taps, and the setup adds nothing more.
		RelativeLayout cate10_2_q_area = (RelativeLayout) findViewById(R.id.cate10_2_q_area);
		cate10_2_q_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cate10_2_a_area.getVisibility() == View.GONE) {
					cate10_2_a_area.setVisibility(View.VISIBLE);
					cate10_2_open.setVisibility(View.GONE);
					cate10_2_close.setVisibility(View.VISIBLE);
				} else {
					cate10_2_a_area.setVisibility(View.GONE);
					cate10_2_open.setVisibility(View.VISIBLE);
					cate10_2_close.setVisibility(View.GONE);
				}
			}
		});
		
		
		
	}

}
