/*
 * Shows the result screen after an upload: it reads the album URL, status text, two flags, a
 * format-error count and an SNS mode from the launching intent, applies the saved background, and
 * wires areas that copy, open or share the URL, send it to LINE, retry failed photos, or return.
 * Screens share state through static fields on mixi_Statics: retry rebuilds checkID and check_list
 * from missList, while going back to the top replaces them with empty lists. The back button and
 * the hardware back key lead to the same place, mixi_Device3 or SnsUploadBasic. onStart logs a
 * Flurry event only when snsmode is nonzero.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.piqup.AdActivity;
import com.privinex.piqup.Def;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * アップロード完了画面
 *
 */
public class SnsUploadSharing extends AdActivity {
    /**
     * Holds this activity so the anonymous listeners below can pass it as a Context.
     */
    private Activity me;
    /**
     * Starts as an empty string and is reset to one when the extra is missing, so the later
     * length() checks never see null.
     */
    private String albumUrl = "";
    private String statusMsg = "";
    /**
     * kddiFlg or mailFlg set sends back navigation to mixi_Device3 instead of SnsUploadBasic;
     * mailFlg also switches the share subject and body.
     */
    private boolean kddiFlg = false;
    private boolean mailFlg = false;
    /**
     * Any value above zero shows the format error message; zero or below leaves it as the layout
     * sets it.
     */
    private int formatErr = 0;
    /**
     * 0 skips Flurry tracking in onStart, 8 adds a warning dialog before the browser opens, and 10
     * hides every URL action.
     */
    private int snsmode = 0;

    @Override
    protected void customonCreate() {
        //ソフトキーボード制御
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.upload_sharing);
        me = this;


        //アルバムURL取得
        albumUrl = getIntent().getStringExtra("ALBUMURL");
        if(albumUrl == null) albumUrl = "";

        statusMsg = getIntent().getStringExtra("STATUS");
        if(statusMsg == null) statusMsg = "";

        kddiFlg = getIntent().getBooleanExtra("KDDIFLG", false);
        mailFlg = getIntent().getBooleanExtra("MAILFLG", false);
        formatErr = getIntent().getIntExtra("FORMATERR", 0);
        snsmode = getIntent().getIntExtra("SNSMODE", 0);

        FrameLayout parent_view = (FrameLayout)findViewById(R.id.parent_view);
        SharedPreferences pre = getSharedPreferences("DISPLAY", MODE_PRIVATE);
        // Background choice from the DISPLAY preferences; values 1 to 9 pick a drawable, and 0 or
        // any other value keeps the layout's own background.
        int bgTag = pre.getInt("BACKGROUNDTAG", 0);
        if(bgTag != 0){
            switch(bgTag){
            case 1:
                parent_view.setBackgroundResource(R.drawable.bg01_repeat);
                break;
            case 2:
                parent_view.setBackgroundResource(R.drawable.bg02_repeat);
                break;
            case 3:
                // Tags 3 and 6 switch to a different drawable when mixi_Statics.auReleaseFlg is
                // set.
                if(mixi_Statics.auReleaseFlg) {
                    parent_view.setBackgroundResource(R.drawable.bg10);
                } else {
                    parent_view.setBackgroundResource(R.drawable.bg03_repeat);
                }
                break;
            case 4:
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
            case 0:
                break;
            }
        }
        //戻るボタン
        LinearLayout back_btn = (LinearLayout)findViewById(R.id.back_btn);
        ImageView back_img = (ImageView)findViewById(R.id.back_img);
        DisplayParam.reSizeDensity(me, back_img, R.drawable.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // finish() comes first so this screen leaves the back stack and the next screen
                // replaces it instead of stacking on top.
                finish();
                if (kddiFlg || mailFlg) {
                    Intent i = new Intent(me, mixi_Device3.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(me, SnsUploadBasic.class);
                    //アルバムIDも引き継ぐ
                    i.putExtra("album_id", getIntent().getStringExtra("album_id"));
                    startActivity(i);
                }
            }
        });
        //リトライエリア
        RelativeLayout retry_area = (RelativeLayout)findViewById(R.id.retry_area);
        retry_area.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Retry rebuilds the selection that SnsUploadBasic will see: the comment list is
                // cleared and the checked IDs are replaced by the failed ones.
                mixi_Statics.imgCmtList = null;
                mixi_Statics.checkID = new ArrayList<String>();

                //失敗した写真を選択済みリストとして作成
                ArrayList<String> check = new ArrayList<String>();
                ArrayList<AlbumPhotoInfo> check_list = new ArrayList<AlbumPhotoInfo>();
                // missList is never null here, because the retry area is only made visible when
                // missList has at least one entry.
                for(ImgCmtInfo info : mixi_Statics.missList){
                    check.add(info.id);
                    // Only the id of each failed photo is carried over; the other two fields are
                    // filled with an empty string and 0. For example, two failures with ids "a"
                    // and "b" give checkID ["a", "b"] and two matching check_list entries.
                    check_list.add(new AlbumPhotoInfo(info.id, "", 0));
                }

                mixi_Statics.checkID = check;
                mixi_Statics.check_list = check_list;

                finish();
                Intent intent = new Intent(me, SnsUploadBasic.class);
                //アルバムIDも引き継ぐ
                intent.putExtra("album_id", getIntent().getStringExtra("album_id"));
                startActivity(intent);
            }
        });
        // Hidden by default and shown below only when there are failed photos.
        retry_area.setVisibility(View.GONE);
        //完了テキスト
        TextView finish_msg = (TextView)findViewById(R.id.finish_msg);
        // An empty status leaves the layout's default completion text.
        if(statusMsg.length() > 0) finish_msg.setText(statusMsg);

        if(mixi_Statics.missList != null && mixi_Statics.missList.size() > 0){
            retry_area.setVisibility(View.VISIBLE);
            TextView retryText = (TextView)retry_area.findViewById(R.id.retry_text);
            //文字列補完
            int size = mixi_Statics.missList.size();
            // getQuantityString picks the plural form for size and also formats size into it; with
            // 3 failures the form for 3 is chosen with 3 filled in, and the result is then
            // inserted into miss_photo_retry.
            String plurals = getResources().getQuantityString(R.plurals.photo_plurals, size, size);
            retryText.setText(getString(R.string.miss_photo_retry, plurals));
        }


        //ファイルフォーマットエラー
        TextView formatErr_msg = (TextView)findViewById(R.id.formatErr_msg);
        if(formatErr > 0) formatErr_msg.setVisibility(View.VISIBLE);

        //アルバムURLテキスト
        TextView url_text = (TextView)findViewById(R.id.url_text);
        if(albumUrl.length() > 0){
            url_text.setText(albumUrl);
        }else{
            url_text.setVisibility(View.GONE);
        }


        // url_area is only looked up so it can be hidden when there is no URL or for LINE uploads.
        RelativeLayout url_area = (RelativeLayout)findViewById(R.id.url_area);

        //クリップボードにURLをコピー
        RelativeLayout clipboard_area = (RelativeLayout)findViewById(R.id.clipboard_area);
        clipboard_area.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the older android.text.ClipboardManager, which takes plain text through
                // setText; the URL is copied unchanged.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(albumUrl);
                Toast.makeText(me, R.string.clipboard_cp_msg, Toast.LENGTH_SHORT).show();
            }
        });

        //アルバムを見る
        RelativeLayout browsing_area = (RelativeLayout)findViewById(R.id.browsing_area);
        browsing_area.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //PicasaWAの場合は警告ダイアログ出力
                if(snsmode == 8){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SnsUploadSharing.this);
                    dialog.setMessage(R.string.picasa_web_alert);
                    //OKボタン
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //URLをブラウザで開く
                            Uri url = Uri.parse(albumUrl);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(url);
                            startActivity(intent);
                        }
                    });
                    dialog.create().show();
                }else{
                    //URLをブラウザで開く
                    Uri url = Uri.parse(albumUrl);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(url);
                    startActivity(intent);
                }
            }
        });

        //URLを共有
        RelativeLayout sharing_area = (RelativeLayout)findViewById(R.id.sharing_area);
        sharing_area.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                StringBuffer msg = new StringBuffer();
                // Without mailFlg the URL is appended straight after the share text with no
                // separator; with mailFlg the mail body comes first, then a newline, then the URL.
                if(mailFlg == false){
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.uploadinfo_share_sub));

                    msg.append(getString(R.string.uploadinfo_share_text));
                    msg.append(albumUrl);
                }else{
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_share_mail_sub));

                    msg.append(getString(R.string.mail_share_mail_body)).append("\n");
                    msg.append(albumUrl);
                }
                intent.putExtra(Intent.EXTRA_TEXT, msg.toString());

                startActivity(intent);
            }
        });

        //URLを共有（LINEアプリ起動）
        RelativeLayout sharing_line = (RelativeLayout)findViewById(R.id.sharing_line);
        sharing_line.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean hasApp = false;
                String activity_name = "";

                Intent intent = new Intent();
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, albumUrl);

                // アプリ一覧情報を取得
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                if (list.size() > 0) {
                  // Stops at the first activity whose package is LINE's, leaving activity_name set
                  // to that activity's class; if none match, hasApp stays false and activity_name
                  // is not used.
                  for (int i=0; i<list.size(); i++) {
                    ActivityInfo ai = list.get(i).activityInfo;
                    String package_name = ai.packageName;
                    activity_name = ai.name;

                    // LINEアプリがあれば起動
                    if (package_name.equals("jp.naver.line.android")) {
                      hasApp = true;
                      break;
                    }
                  }
                }

                if(hasApp){
                  // Setting the class pins the intent to that LINE activity, so no app chooser is
                  // shown.
                  intent.setClassName("jp.naver.line.android", activity_name);

                  startActivityForResult(intent, 1001);
                }else{
                  Toast.makeText(SnsUploadSharing.this, R.string.not_found_line_app, Toast.LENGTH_SHORT).show();
                }
            }

            });

        // With no album URL, every URL action is hidden, sharing via LINE too.
        if(albumUrl.length() == 0){
            clipboard_area.setVisibility(View.GONE);
            browsing_area.setVisibility(View.GONE);
            sharing_area.setVisibility(View.GONE);
            url_area.setVisibility(View.GONE);
            sharing_line.setVisibility(View.GONE);
        }

        //トップに戻るボタン
        RelativeLayout back_area = (RelativeLayout)findViewById(R.id.back_area);
        back_area.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike retry, returning to the top replaces all three shared lists with new
                // empty ones, so the next upload starts with nothing selected.
                mixi_Statics.check_list = new ArrayList<AlbumPhotoInfo>();
                mixi_Statics.checkID = new ArrayList<String>();
                mixi_Statics.imgCmtList = new ArrayList<ImgCmtInfo>();
                finish();
                Intent intent = new Intent();
                intent.setClass(me, mixi_Device3.class);
                startActivity(intent);
            }
        });

        //LINE投稿の場合
        if(snsmode == 10){
            clipboard_area.setVisibility(View.GONE);
            browsing_area.setVisibility(View.GONE);
            sharing_area.setVisibility(View.GONE);
            url_area.setVisibility(View.GONE);
            sharing_line.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        //イベントトラッキングを行う
        if (snsmode != 0){

          // Def.getSnsString turns the mode into the suffix of the event name, for example
          // "upload_result_" followed by that string.
          String sns_name = Def.getSnsString(snsmode);

          SharedPreferences pref = getSharedPreferences("USRINFO", MODE_PRIVATE);
          // An empty string is used as the user ID when none is stored.
          String usrId = pref.getString("USRID", "");

          FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
          Map<String, String> flurryMap = new HashMap<String, String>();
          // Three-letter ISO country code of the default locale, logged under the key "Langage"
          // exactly as spelled.
          String lang = Locale.getDefault().getISO3Country();
          flurryMap.put("Langage", lang);
          // ユーザー識別用のIDを設定
          FlurryAgent.setUserId(usrId);
          FlurryAgent.logEvent("upload_result_" + sns_name, flurryMap);
          FlurryAgent.onPageView();
          FlurryAgent.setReportLocation(false);
        }

        // The superclass onStart runs after the tracking calls.
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void customonDestroy() {
        // Passes the root layout to cleanupView and then detaches all of its children.
        FrameLayout parent_view = (FrameLayout)findViewById(R.id.parent_view);
        cleanupView(parent_view);
        parent_view.removeAllViews();
        parent_view.removeAllViewsInLayout();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Only the key-down of back is handled here, with the same navigation as the on-screen
        // back button.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (code) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                if (kddiFlg || mailFlg) {
                    Intent i = new Intent(me, mixi_Device3.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(me, SnsUploadBasic.class);
                    //アルバムIDも引き継ぐ
                    i.putExtra("album_id", getIntent().getStringExtra("album_id"));
                    startActivity(i);
                }
                // Returning true consumes the event, so the default back handling does not also
                // run; the matching key-up and all other keys go to the superclass.
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
