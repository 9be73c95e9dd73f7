package com.privinex.piqup.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.privinex.piqup.R;

import java.io.File;
import java.util.List;

/**
 * Sends one image file straight to a chosen app using ACTION_SEND.
 */
public class IntentOtherApp {

	/**
	 * 他のアプリに起動を切り替える
	 * @param act
	 * @param intent
	 * @param packagename 起動したいアプリ名
	 * @param checkID 選択した項目
	 */
	public static void intentSelection(
			Activity act,
			Intent intent,
			String packagename,
			List<String> checkID,
			int intentResultCode,
			int errMsg) {
		File filetmp;
		boolean hasApp = false;
		String activity_name = "";
		Intent prephotoIntent = new Intent();
		prephotoIntent.setType("image/*");
		prephotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		// Only one item can be shared at a time. An empty checkID list also takes this branch,
		// so get(0) is only reached with exactly one entry.
		if (checkID.size() != 1) {
			Toast.makeText(act, R.string.please_select_one, Toast.LENGTH_SHORT).show();
		} else {
			prephotoIntent.setAction(Intent.ACTION_SEND);
			filetmp = new File(checkID.get(0));
			// If the file does not exist, the intent is sent without a stream, but the app lookup
			// still goes ahead.
			if (filetmp.exists()) {
				prephotoIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filetmp));
			}
			// 送信先になれるアプリを検索
			PackageManager pm = act.getPackageManager();
			List<ResolveInfo> list = pm.queryIntentActivities(prephotoIntent,
					PackageManager.MATCH_DEFAULT_ONLY);

			// インストールチェック
			if (list.size() > 0) {
				for (int i = 0 ; i < list.size() ; i++) {
					ResolveInfo info = list.get(i);
					String package_name = info.activityInfo.packageName;
					// activity_name ends up holding the activity that matched, because the loop
					// breaks as soon as the package is found; without a match hasApp stays false
					// and this value is not used.
					activity_name = info.activityInfo.name;
					if (package_name.equals(packagename)) {
						hasApp = true;
						break;
					}
				}
			}

			if (hasApp) {
				// インストールされていたら
				prephotoIntent.setClassName(
						packagename,
						activity_name);
				act.startActivityForResult(prephotoIntent, intentResultCode);
			}else {
				Toast.makeText(act, errMsg, Toast.LENGTH_SHORT)
				.show();
			}
		}
	}
}
