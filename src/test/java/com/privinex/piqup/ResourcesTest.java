/*
 * Checks under Robolectric that the id R.java gives the splash layout resolves to the resource
 * name com.privinex.piqup:layout/splash, and that the layout inflates from that id.
 */
package com.privinex.piqup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources aapt packages carry the ids of the committed R.java. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void splashLayoutInflatesUnderItsRJavaId() {
		Context context = RuntimeEnvironment.getApplication();
		// getResourceName throws if no packaged resource has this id, and a different name means
		// the id points at another resource, so an id mismatch fails here before inflation is
		// tried.
		assertEquals("com.privinex.piqup:layout/splash", context.getResources().getResourceName(R.layout.splash));
		View root = LayoutInflater.from(context).inflate(R.layout.splash, null);
		assertNotNull(root);
	}
}
