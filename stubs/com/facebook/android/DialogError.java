// Stand-in for DialogError of the old Facebook Android SDK 1.x (no login dialog here, so
// nothing raises it).
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;
}
