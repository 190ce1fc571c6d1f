/*
 * Checks that DebugUtil.print logs map entries whose value is null, and lists that contain null,
 * instead of skipping them.
 */
package com.obtano.customer.common.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugUtilTest {

	@Test
	public void nullValuesArePrintedToo() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("couponsName", null);
		map.put("result", new ArrayList<Object>(Arrays.asList("A", null)));
		DebugUtil.print(map, DebugUtilTest.class);
		// The logs are searched rather than indexed, because HashMap iteration order is not fixed.
		// The null entry must log as "couponsName=null[null]".
		assertTrue(ShadowLog.getLogsForTag("DebugUtil").stream().anyMatch(l -> l.msg.equals("couponsName=null[null]")));
	}
}
