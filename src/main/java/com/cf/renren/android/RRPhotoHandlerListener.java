package com.cf.renren.android;

import com.renren.api.connect.android.exception.RenrenError;

/**
 * Receives results from RRPhotoHandler: a response callback on success, onRequestError when the
 * Renren server refuses the request, onFault for any other failure.
 */
public interface RRPhotoHandlerListener {

	public void responseRequestAlbumByRRPhoto(String response);

	/**
	 * Receives the raw upload response, requested in json format.
	 */
	public void responsePostPhotoByRRPhoto(String response);

	public void responsePostPhotoCommentByRRPhoto(String response);

	public void responseRequestPhotoByRRPhoto(String response);

	public void responseRequestPhotoLikeByRRPhoto(String response);

	/**
	 * Called when a request to the Renren server fails
	 */
	public void onRequestError(RenrenError e);

	/**
	 * Called when a fault occurs
	 */
	public void onFault(Throwable e);

}
