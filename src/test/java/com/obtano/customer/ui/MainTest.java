/*
 * Drives the Main screen's footer and flight-date field under Robolectric. Clicking a footer
 * button must move the ViewFlipper to the matching page and rewrite the header title. Choosing a
 * date in the picker must write it into the flight-date field in Chinese year-month-day form.
 */
package com.obtano.customer.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obtano.customer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void footerSwitchesPageAndTitleAndDatePickerFillsFlightDate() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ViewFlipper flipper = main.findViewById(R.id.main_content_viewflipper);
		TextView title = main.findViewById(R.id.main_header_title);
		assertEquals("接机送机", title.getText().toString());

		main.findViewById(R.id.main_footer_coupon).performClick();
		// The coupon button shows page 2, and the check on the airplane button confirms that the
		// earlier footer choice is cleared.
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals("特价优惠", title.getText().toString());
		assertFalse(((RadioButton) main.findViewById(R.id.main_footer_airplane)).isChecked());
		main.findViewById(R.id.main_footer_more).performClick();
		assertEquals(3, flipper.getDisplayedChild());
		assertEquals("更多", title.getText().toString());

		main.findViewById(R.id.main_footer_airplane).performClick();
		assertEquals(0, flipper.getDisplayedChild());
		main.findViewById(R.id.main_content_airplane_flight_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 0 with day 5 is expected back as 2013年1月5日.
		picker.updateDate(2013, 0, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the button click queued before the field is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2013年1月5日", ((EditText) main.findViewById(R.id.main_content_airplane_flight_date)).getText().toString());
	}
}
