/*
 * Checks that both buttons of the map chooser open the same rent home screen. It also checks that
 * this screen, once it gets a GPS fix, shows a my-place bubble and the nearby cars as map
 * overlays. The location comes from Robolectric's shadow LocationManager, and the stub backend
 * runs on port 18080 for the whole test.
 */
package com.obtano.customer.security.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.trans.activity.RentCarWithSydeDexActivity;
import com.sydedex.mapapi.map.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MapChoseActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void mapButtonOpensTheRentHomeWhichShowsMyPlaceAndTheCarsAround() throws Exception {
		BackendServer.start(18080);
		MapChoseActivity chooser = Robolectric.buildActivity(MapChoseActivity.class).setup().get();
		// The buttons are read as the children of the content view's first child, so this depends
		// on the layout root holding them directly, in order.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(0).performClick();
		Intent home = shadowOf(chooser).getNextStartedActivity();
		assertEquals(RentCarWithSydeDexActivity.class.getName(), home.getComponent().getClassName());
		buttons.getChildAt(1).performClick(); // the second map version is the same screen
		assertEquals(home.getComponent(), shadowOf(chooser).getNextStartedActivity().getComponent());

		LocationManager lm = (LocationManager) chooser.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before the screen is built, so it is already available when
		// the screen starts up.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final RentCarWithSydeDexActivity a = Robolectric.buildActivity(RentCarWithSydeDexActivity.class, home).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// A fixed position (31.2304 N, 121.4737 E) keeps the run repeatable.
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		shadowOf(lm).simulateLocation(fix);
		// the "my place" bubble, then the cars near the fix
		final MapView map = (MapView) a.findViewById(R.id.map);
		// The wait compares with == 2, so it fails if the overlay count stays at one or goes past
		// two.
		TestBackend.await(() -> map.getOverlays().size() == 2);
		TextView bubble = (TextView) map.findViewById(R.id.map_bubble_title);
		assertEquals(a.getString(R.string.my_place), bubble.getText().toString());
	}
}
