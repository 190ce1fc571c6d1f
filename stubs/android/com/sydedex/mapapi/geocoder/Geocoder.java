// Stand-in for the map SDK's Geocoder: reverse lookup of the nearest places in the stand-in place list (core.Places).
package com.sydedex.mapapi.geocoder;

import android.content.Context;
import android.location.Address;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.Places;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Geocoder {
	public Geocoder(Context context) {
	}

	/** Up to max addresses, nearest place first. */
	public List<Address> getFromLocation(double lat, double lon, int max) {
		final GeoPoint at = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		List<Places.Place> places = new ArrayList<Places.Place>(Places.ALL);
		Collections.sort(places, new Comparator<Places.Place>() {
			public int compare(Places.Place a, Places.Place b) {
				return Double.compare(Places.distance(at, a.point), Places.distance(at, b.point));
			}
		});
		List<Address> result = new ArrayList<Address>();
		for (Places.Place p : places.subList(0, Math.min(max, places.size()))) {
			Address a = new Address(Locale.CHINA);
			a.setCountryName("中国");
			a.setAdminArea(p.city);
			a.setLocality(p.city);
			a.setSubLocality(p.district);
			a.setThoroughfare(p.street);
			a.setFeatureName(p.title);
			a.setAddressLine(0, p.city + p.district + p.street + p.title);
			a.setLatitude(p.point.getLatitudeE6() / 1E6);
			a.setLongitude(p.point.getLongitudeE6() / 1E6);
			result.add(a);
		}
		return result;
	}
}
