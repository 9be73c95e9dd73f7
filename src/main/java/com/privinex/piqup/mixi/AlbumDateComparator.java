/*
 * Sorts photo entries newest first: it parses both dates with the given formatter and compares the
 * times in reverse. If either date fails to parse, it falls back to reverse string order.
 */
package com.privinex.piqup.mixi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

/**
 * 日付の新しい順に並べる。
 */
public class AlbumDateComparator implements Comparator<AlbumPhotoInfo> {

	private SimpleDateFormat formatter;

	public AlbumDateComparator(SimpleDateFormat formatter) {
		this.formatter = formatter;
	}

	public int compare(AlbumPhotoInfo s, AlbumPhotoInfo t) {
		try {
			long sTime = formatter.parse(s.date).getTime();
			long tTime = formatter.parse(t.date).getTime();
			return tTime < sTime ? -1 : (tTime == sTime ? 0 : 1);
		} catch (ParseException e) {
			// 日付が読めない時は文字列で比べる
			return t.date.compareTo(s.date);
		}
	}
}
