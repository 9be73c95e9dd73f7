package com.privinex.utils;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Holds a set of Exif attributes so they can be read from one file and written onto another, for
 * example to keep metadata across a re-encode.
 */
public class ExifManager 
{
	/**
	 * Exif information: original date/time of generating related with the image data.
	 * yyyy:MM:dd HH:mm:ss形式で表されます
	 */
	String TAG_DATETIME = "";

	/**
	 * Status of flash
	 */
	String TAG_FLASH = "";

	/**
	 * Focal length of the lens, in mm
	 */
	String TAG_FOCAL_LENGTH = "";

	/**
	 * GPS date stamp
	 * yyyy:MM:dd形式で表されます
	 */
	String TAG_GPS_DATESTAMP = "";

	/**
	 * GPS latitude.
	 * この値は DD/1,MM/1,SS/1 形式になります。例えば 41/1,5/1,2/1 は次に意味します...
	 * degrees=41; minutes=5; and seconds=2
	 */
	String TAG_GPS_LATITUDE = "";

	/**
	 * GPS latitude reference.
	 */
	String TAG_GPS_LATITUDE_REF = "";

	/**
	 * GPS longitude.
	 * この値は DD/1,MM/1,SS/1 形式になります。例えば 41/1,5/1,2/1 は次に意味します...
	 * degrees=41; minutes=5; and seconds=2
	 */
	String TAG_GPS_LONGITUDE = "";

	/**
	 * GPS longitude reference.
	 */
	String TAG_GPS_LONGITUDE_REF = "";

	/**
	 * GPS processing methods.
	 */
	String TAG_GPS_PROCESSING_METHOD = "";

	/**
	 * GPS time information: this is a set of UTC times in which the image was generated.
	 */
	String TAG_GPS_TIMESTAMP = "";

	/**
	 * Image height.
	 * Integer 型のstringとなります。
	 */
	String TAG_IMAGE_LENGTH = "";

	/**
	 * Image width.
	 * Integer 型のstringとなります。
	 */
	String TAG_IMAGE_WIDTH = "";

	/**
	 * The manufacturer of the recording equipment. This is the manufacturer of the
	 * DSC, scanner, video digitizer or other equipment that generated the image.
	 */
	String TAG_MAKE = "";

	/**
	 * This gives the model name or number of the equipment. This is the model name
	 * or number of the DSC, scanner, video digitizer or other equipment that
	 * generated the image.
	 */
	String TAG_MODEL = "";

	/**
	 * Orientation of the image.
	 * <p>
	 * The value of <var>Orientation</var> may be:
	 * <li>{@link ExifInterface#ORIENTATION_NORMAL ORIENTATION_NORMAL}：The 0th row is at the visual top of the image, and the 0th column is the visual left-hand side.</li>
	 * <li>{@link ExifInterface#ORIENTATION_ROTATE_90 ORIENTATION_ROTATE_90}：The 0th row is the visual right-hand side of the image, and the 0th column is the visual top.</li>
	 * <li>{@link ExifInterface#ORIENTATION_ROTATE_180 ORIENTATION_ROTATE_180}：The 0th row is the visual bottom of the image, and the 0th column is the visual right-hand side.</li>
	 * <li>{@link ExifInterface#ORIENTATION_ROTATE_270 ORIENTATION_ROTATE_270}：The 0th row is the visual left-hand side of the image, and the 0th column is the visual bottom.</li>
	 */
	String TAG_ORIENTATION = "";

	/**
	 * This tag indicates the white balance mode set when the image was shot.
	 * <p>
	 * The value of <var>WhiteBalance</var> may be:
	 * <li>{@link ExifInterface#WHITEBALANCE_AUTO WHITEBALANCE_AUTO}：自動設定</li>
	 * <li>{@link ExifInterface#WHITEBALANCE_MANUAL WHITEBALANCE_MANUAL}：手動設定</li>
	 */
	String TAG_WHITE_BALANCE = "";

	/**
	 * コピー
	 * @param filepath
	 * @return 常にfalse
	 */
	public boolean copy(String filepath)
	{
		ExifInterface oldexif;
		// Any read failure is swallowed. Fields set before the failure keep their new values and
		// the rest keep their old ones.
		try
		{
			oldexif = new ExifInterface(filepath);
			// getAttribute returns null for an absent tag, so after copy these fields may be null
			// rather than "".
			this.TAG_DATETIME = oldexif.getAttribute(ExifInterface.TAG_DATETIME);
			this.TAG_FLASH = oldexif.getAttribute(ExifInterface.TAG_FLASH);
			this.TAG_FOCAL_LENGTH = oldexif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
			this.TAG_GPS_DATESTAMP = oldexif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
			this.TAG_GPS_LATITUDE = oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			this.TAG_GPS_LATITUDE_REF = oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			this.TAG_GPS_LONGITUDE = oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			this.TAG_GPS_LONGITUDE_REF = oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			this.TAG_GPS_PROCESSING_METHOD = oldexif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
			this.TAG_GPS_TIMESTAMP = oldexif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
			this.TAG_IMAGE_LENGTH = oldexif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
			this.TAG_IMAGE_WIDTH = oldexif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
			this.TAG_MAKE = oldexif.getAttribute(ExifInterface.TAG_MAKE);
			this.TAG_MODEL = oldexif.getAttribute(ExifInterface.TAG_MODEL);
			this.TAG_ORIENTATION = oldexif.getAttribute(ExifInterface.TAG_ORIENTATION);
			this.TAG_WHITE_BALANCE = oldexif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
		}
		catch (IOException e)
		{
		}
		catch (Exception e)
		{
		}

		// The result carries no success information: both copy and paste always return false.
		return false;
	}

	/**
	 * 貼り付け
	 * @param filepath
	 * @return 常にfalse
	 */
	public boolean paste(String filepath)
	{
		ExifInterface newexif;
		try
		{
			// Fields are written back as they are, including null or empty values left by copy or
			// clear.
			newexif = new ExifInterface(filepath);
			newexif.setAttribute(ExifInterface.TAG_DATETIME, this.TAG_DATETIME);
			newexif.setAttribute(ExifInterface.TAG_FLASH, this.TAG_FLASH);
			newexif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, this.TAG_FOCAL_LENGTH);
			newexif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, this.TAG_GPS_DATESTAMP);
			newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, this.TAG_GPS_LATITUDE);
			newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, this.TAG_GPS_LATITUDE_REF);
			newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, this.TAG_GPS_LONGITUDE);
			newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, this.TAG_GPS_LONGITUDE_REF);
			newexif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, this.TAG_GPS_PROCESSING_METHOD);
			newexif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, this.TAG_GPS_TIMESTAMP);
			newexif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, this.TAG_IMAGE_LENGTH);
			newexif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, this.TAG_IMAGE_WIDTH);
			newexif.setAttribute(ExifInterface.TAG_MAKE, this.TAG_MAKE);
			newexif.setAttribute(ExifInterface.TAG_MODEL, this.TAG_MODEL);
			newexif.setAttribute(ExifInterface.TAG_ORIENTATION, this.TAG_ORIENTATION);
			newexif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, this.TAG_WHITE_BALANCE);

			// Nothing reaches the file until saveAttributes. If it fails, the error is ignored and
			// the file keeps its old metadata.
			newexif.saveAttributes();
		}
		catch (IOException e)
		{
		}
		catch (Exception e)
		{
		}

		return false;
	}

	/**
	 * Exif Clear
	 */
	public void clear()
	{
		this.TAG_DATETIME = "";
		this.TAG_FLASH = "";
		this.TAG_FOCAL_LENGTH = "";
		this.TAG_GPS_DATESTAMP = "";
		this.TAG_GPS_LATITUDE = "";
		this.TAG_GPS_LATITUDE_REF = "";
		this.TAG_GPS_LONGITUDE = "";
		this.TAG_GPS_LONGITUDE_REF = "";
		this.TAG_GPS_PROCESSING_METHOD = "";
		this.TAG_GPS_TIMESTAMP = "";
		this.TAG_IMAGE_LENGTH = "";
		this.TAG_IMAGE_WIDTH = "";
		this.TAG_MAKE = "";
		this.TAG_MODEL = "";
		this.TAG_ORIENTATION = "";
		this.TAG_WHITE_BALANCE = "";
	}
}
