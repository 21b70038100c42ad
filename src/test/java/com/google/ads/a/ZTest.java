/*
 * Expects the first message logged under the Ads tag to join the argument of a and the message
 * given to z, in that order.
 */
package com.google.ads.a;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZTest {
	@Test
	public void logsMessageWithCause() {
		new z("no fill").a("Ad failed");
		assertEquals("Ad failed: no fill", ShadowLog.getLogsForTag("Ads").get(0).msg);
	}
}
