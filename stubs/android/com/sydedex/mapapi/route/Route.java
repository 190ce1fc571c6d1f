// Stand-in for the map SDK's Route: a straight-line route between two points, one step with its length and driving time.
package com.sydedex.mapapi.route;

import android.content.Context;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.Places;
import com.sydedex.mapapi.core.SydeDexException;

import java.util.ArrayList;
import java.util.List;

public class Route {
	/** Assumed city driving speed, metres per minute (30 km/h). */
	static final int METRES_PER_MINUTE = 500;

	private final List<Step> steps = new ArrayList<Step>();
	private String startPlace;
	private String targetPlace;

	public static List<Route> calculateRoute(Context context, FromAndTo fromAndTo, int mode) throws SydeDexException {
		RouteQuery query = new RouteQuery(fromAndTo, mode);
		if (query.fromAndTo == null || query.fromAndTo.mFrom == null || query.fromAndTo.mTo == null)
			throw new SydeDexException("起点或终点为空");
		LastRoute.fromAndTo = query.fromAndTo;
		Route route = new Route();
		route.steps.add(new Step((int) Math.round(Places.distance(query.fromAndTo.mFrom, query.fromAndTo.mTo))));
		List<Route> routes = new ArrayList<Route>();
		routes.add(route);
		return routes;
	}

	public int getStepCount() {
		return steps.size();
	}

	public Step getStep(int index) {
		return steps.get(index);
	}

	public void setStartPlace(String startPlace) {
		this.startPlace = startPlace;
	}

	public void setTargetPlace(String targetPlace) {
		this.targetPlace = targetPlace;
	}

	@Override
	public String toString() {
		return startPlace + "->" + targetPlace + " " + steps;
	}

	public static class FromAndTo {
		public GeoPoint mFrom;
		public GeoPoint mTo;

		public FromAndTo(GeoPoint from, GeoPoint to) {
			mFrom = from;
			mTo = to;
		}
	}

	public static class Step {
		private final int length;

		Step(int length) {
			this.length = length;
		}

		/** Length in metres. */
		public int getLength() {
			return length;
		}

		/** Time at METRES_PER_MINUTE, e.g. "1小时5分钟" or "12分钟". */
		public String getConsumeTime() {
			int minutes = (length + METRES_PER_MINUTE - 1) / METRES_PER_MINUTE;
			return (minutes >= 60 ? minutes / 60 + "小时" : "") + minutes % 60 + "分钟";
		}

		@Override
		public String toString() {
			return length + "米/" + getConsumeTime();
		}
	}
}
