/*
 * Uploads a local image file through a shared Renren client and reports the outcome to one
 * listener. init must be called first to set the client and the listener. postPhoto reads the
 * whole file into memory, calls uploadPhoto synchronously on the caller's thread, and maps the
 * result or the failure to a listener callback.
 */
package com.cf.renren.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.exception.RenrenError;

public class RRPhotoHandler {

	private static final RRPhotoHandler instance = new RRPhotoHandler();
	private Renren mRenren;
	private RRPhotoHandlerListener rrPhotoHandlerListener;

	private RRPhotoHandler() {
	}

	/**
	 * Application singleton
	 */
	public static RRPhotoHandler getInstance() {
		return instance;
	}

	/**
	 * Must run before postPhoto so mRenren and the listener are set.
	 */
	public void init(Renren renren, RRPhotoHandlerListener listener) {
		this.mRenren = renren;
		this.rrPhotoHandlerListener = listener;
	}

	/**
	 * Send a request for posting a photo to the Renren Server (default album)
	 */
	public void postPhoto(final String filePath, final String caption) {
		try {
			File file = new File(filePath);
			// The 0 and "json" arguments are passed as they stand; the raw response string goes to
			// the listener unparsed.
			String response = mRenren.uploadPhoto(0, readFile(file), file.getName(), caption, "json");
			rrPhotoHandlerListener.responsePostPhotoByRRPhoto(response);
		} catch (RenrenError e) {
			rrPhotoHandlerListener.onRequestError(e);
		} catch (Throwable t) {
			rrPhotoHandlerListener.onFault(t);
		}
	}

	/**
	 * Reads the file in 8192-byte chunks until read returns -1; the input stream is closed in
	 * finally even if a read fails.
	 */
	private static byte[] readFile(File file) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
