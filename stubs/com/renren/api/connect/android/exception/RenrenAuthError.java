// Stand-in for RenrenAuthError of the Renren Connect Android SDK 1.x (no login dialog here, so
// nothing raises it).
package com.renren.api.connect.android.exception;

public class RenrenAuthError extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
