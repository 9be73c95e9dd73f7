/*
 * Holds one process-wide boolean flag, false by default, kept only in memory.
 */
package com.privinex.piqup;

public final class Prefs {
	private static boolean canPulldown = false; // PullDownへ入れるフラグ
	
	public static boolean getCanPulldown() {
		return canPulldown;
	}
	
	public static void setCanPulldown(boolean canPulldown) {
		Prefs.canPulldown = canPulldown;
	}
}
