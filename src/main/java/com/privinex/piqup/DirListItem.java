/*
 * Holder for one folder name, fixed at construction, shown as one item in a folder picker list.
 */
package com.privinex.piqup;

/**
 * フォルダ選択リストの1項目
 */
public class DirListItem {
	private String dirname;

	public DirListItem(String dirname) {
		this.dirname = dirname;
	}

	public String getDirname() {
		return dirname;
	}
}
