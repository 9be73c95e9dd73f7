/*
 * A Parcelable record of one photo: its id, bitmap, comment, rotation angle and date. Two records
 * count as equal when id and date match; the bitmap, comment and rotation are ignored.
 */
package com.privinex.piqup.mixi;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ImgCmtInfo implements Parcelable {

	/** id */
	public String id;

	/** 画像 */
	public Bitmap image;

	/** コメント */
	public String comment;

	/** 回転角度 */
	public float rotete;

	/** 日付 */
	public String date = null;

	public ImgCmtInfo(String id, Bitmap image, String comment, float rotate,
			String date) {
		this.id = id;
		this.image = image;
		this.comment = comment;
		this.rotete = rotate;
		this.date = date;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing either order
	 * without the other corrupts the unparcelled values.
	 */
	public ImgCmtInfo(Parcel in) {
		id = in.readString();
		image = in.readParcelable(getClass().getClassLoader());
		comment = in.readString();
		rotete = in.readFloat();
		date = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeParcelable(image, flags);
		out.writeString(comment);
		out.writeFloat(rotete);
		out.writeString(date);
	}

	public boolean equals(Object o) {
		if (o instanceof ImgCmtInfo) {
			ImgCmtInfo target = (ImgCmtInfo) o;
			// Needs a non-null id and date on this object; the target's may be null, in which case
			// the result is false.
			if (this.id.equals(target.id) && this.date.equals(target.date))
				return true;
			else
				return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// String.valueOf lets a null id hash as "null", so id "a7" with a null date hashes the
		// string "a7null". Equal records share id and date, so they always get equal hashes.
		return new StringBuilder(String.valueOf(id)).append(date).toString().hashCode();
	}

	public static final Parcelable.Creator<ImgCmtInfo> CREATOR = new Parcelable.Creator<ImgCmtInfo>() {
		public ImgCmtInfo createFromParcel(Parcel in) {
			return new ImgCmtInfo(in);
		}

		public ImgCmtInfo[] newArray(int size) {
			return new ImgCmtInfo[size];
		}
	};
}
