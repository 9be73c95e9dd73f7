/*
 * Shows one non-cancelable dialog over the skelton layout. Either button closes this activity; OK
 * first opens AfterUploadActivity with every extra this activity received.
 */
package com.privinex.piqup.photoprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.privinex.piqup.R;

/**
 * アップロード完了を知らせる透明ポップアップ
 *  PrintUploadService が注文の確定後に開く。
 *  OKで購入手続き(AfterUploadActivity)へ、中止でそのまま元の画面に戻る。
 */
public class SkeletonPopup extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skelton);

		// setCancelable(false) ignores BACK and outside taps, so only the two buttons can close
		// this activity.
		new AlertDialog.Builder(this)
			.setTitle(R.string.netprint_upload_complete_title)
			.setMessage(R.string.netprint_upload_complete)
			.setCancelable(false)
			.setPositiveButton(R.string.netprint_upload_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 受け取った album_id, individual, secret, tag をそのまま渡す
					Intent intent = new Intent(SkeletonPopup.this, AfterUploadActivity.class);
					intent.putExtras(getIntent());
					startActivity(intent);
					// Finishing after the start keeps the popup from staying under
					// AfterUploadActivity.
					finish();
				}
			})
			.setNegativeButton(R.string.netprint_upload_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			})
			.create().show();
	}
}
