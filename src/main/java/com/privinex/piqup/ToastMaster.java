/*
 * Keeps at most one toast alive: each makeText call cancels the previous toast, then creates and
 * returns a new one that the caller must still show.
 */
package com.privinex.piqup;

import android.content.Context;
import android.widget.Toast;

/**
 * トーストを1つだけ表示する。新しいトーストを作ると前のトーストは消える。
 */
public class ToastMaster {
	private static Toast sToast = null;

	public static Toast makeText(Context context, CharSequence text, int duration) {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = Toast.makeText(context, text, duration);
		return sToast;
	}
}
