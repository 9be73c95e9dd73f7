// Stand-in for RenrenError of the Renren Connect Android SDK 1.x.
package com.renren.api.connect.android.exception;

public class RenrenError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RenrenError(String message) {
		super(message);
	}
}
