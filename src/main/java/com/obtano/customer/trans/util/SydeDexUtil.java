/*
 * Map-library helpers that total a route's per-step travel-time text in minutes, check that a
 * point has coordinates, and build a readable place name by reverse geocoding. The only state they
 * share is two fixed regex patterns and a per-step turn allowance.
 */
package com.obtano.customer.trans.util;

import android.location.Address;
import android.util.Log;
import android.util.Pair;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.geocoder.Geocoder;
import com.sydedex.mapapi.route.Route;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SydeDexUtil {
	public static String Tag = SydeDexUtil.class.getSimpleName();
	
	private static Pattern hourPattern = Pattern.compile("(\\d+)小时");
	private static Pattern minutesPattern = Pattern.compile("(\\d+)分钟");
	/**
	 * Minutes added for each route step; at 0 it adds nothing.
	 */
	private static int interval = 0;//转向时间
	
	/**
	 * Only the first hour match and the first minute match in each step count, so "1小时20分钟" gives
	 * 80, and a step with neither adds nothing. A digit run too large for an int makes
	 * Integer.valueOf throw.
	 */
	public static int countConsumeTime(Route route) {
		int totalTime = 0;
		for (int i = 0; i < route.getStepCount(); i++) {
			String consumeTime = route.getStep(i).getConsumeTime();
			Matcher hourMatcher = hourPattern.matcher(consumeTime);
			if (hourMatcher.find()) {
				totalTime += Integer.valueOf(hourMatcher.group(1)) * 60;
			}
			Matcher minutesMatcher = minutesPattern.matcher(consumeTime);
			if (minutesMatcher.find()) {
				totalTime += Integer.valueOf(minutesMatcher.group(1));
			}
			totalTime += interval;
			Log.d(Tag, "length=" + route.getStep(i).getLength() + " consumeTime=" + consumeTime + " totalTime=" + totalTime);
		}
		return totalTime;
	}

	/**
	 * Both E6 coordinates must be strictly positive, so a null point, a zero coordinate, or any
	 * southern or western position counts as absent.
	 */
	public static boolean isLocationExist(GeoPoint geoPoint){
		return geoPoint != null &&
				geoPoint.getLatitudeE6() > 0 &&
				geoPoint.getLongitudeE6() > 0;
	}

	public static Pair<Address, String> getAddress(Geocoder geoCoder, double latitude, double longitude) throws Exception{
		// Asks for up to three results. A null or empty list makes the method return null, and
		// geocoder exceptions pass to the caller.
		List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 3);
		if (addresses != null && !addresses.isEmpty()) {
			Address address = addresses.get(0);
			Log.d(Tag, "AdminArea=" + address.getAdminArea()
					+ ", SubAdminArea=" + address.getSubAdminArea()
					+ ", Locality=" + address.getLocality()
					+ ", SubLocality=" + address.getSubLocality()
					+ ", FeatureName=" + address.getFeatureName()
					+ ", Thoroughfare=" + address.getThoroughfare()
					+ ", SubThoroughfare=" + address.getSubThoroughfare());

			// Non-null parts are joined without separators, in this fixed order.
			String addressName = "";
			if (address.getLocality() != null) {
				addressName += address.getLocality();
			}
			if (address.getSubLocality() != null) {
				addressName += address.getSubLocality();
			}
			if (address.getFeatureName() != null) {
				addressName += address.getFeatureName();
			}
			if (address.getThoroughfare() != null) {
				addressName += address.getThoroughfare();
			}
			if (address.getSubThoroughfare() != null) {
				addressName += address.getSubThoroughfare();
			}
			if (addresses.size() >= 2) {
				// Takes the second-to-last entry. With three results that is the second one; with
				// two it is the first address itself, whose identical feature name adds no suffix.
				Address poi = addresses.get(addresses.size() - 2);
				if (poi != null && poi.getFeatureName() != null && !poi.getFeatureName().equals(address.getFeatureName())) {
					addressName += "\n[" + poi.getFeatureName() + "附近]";
				}
			}
			return new Pair<Address, String>(address, addressName);
		}
		return null;
	}
}
