/*
 * Checks that a WvrSelectedDeviceItem built on the application context inflates one item view,
 * returned by both getView and getView_item, which is the direct parent of its icon and name
 * views.
 */
package com.minolio.icam.component;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WvrSelectedDeviceItemTest {

	@Test
	public void inflatesItsItemWithIconAndName() {
		WvrSelectedDeviceItem item = new WvrSelectedDeviceItem(RuntimeEnvironment.getApplication());
		assertNotNull(item.getView());
		assertSame(item.getView(), item.getView_item());
		assertSame(item.getView_item(), item.getIconItem().getParent());
		assertSame(item.getView_item(), item.getNameItem().getParent());
	}
}
