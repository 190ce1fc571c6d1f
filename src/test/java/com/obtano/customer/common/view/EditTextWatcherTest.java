/*
 * Checks that an EditTextWatcher attached to its own EditText keeps the right compound drawable
 * (index 2 of left, top, right, bottom) set to clear_icon only while the field holds text: absent
 * at first, set by setText, kept after append, removed once emptied.
 */
package com.obtano.customer.common.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.obtano.customer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditTextWatcherTest {

	@Test
	public void clearIconShownOnlyWhileTextPresent() {
		EditText edit = new EditText(RuntimeEnvironment.getApplication());
		edit.addTextChangedListener(new EditTextWatcher(edit));
		assertNull(edit.getCompoundDrawables()[2]);
		edit.setText("浦东");
		assertEquals(R.drawable.clear_icon, shadowOf(edit.getCompoundDrawables()[2]).getCreatedFromResId());
		edit.append("机场");
		assertNotNull(edit.getCompoundDrawables()[2]);
		edit.setText("");
		assertNull(edit.getCompoundDrawables()[2]);
	}
}
