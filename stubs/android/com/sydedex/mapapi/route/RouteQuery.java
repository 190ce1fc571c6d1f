// Stand-in for the map SDK's route query: the two points and the travel mode.
package com.sydedex.mapapi.route;

class RouteQuery {
	final Route.FromAndTo fromAndTo;
	final int mode;

	RouteQuery(Route.FromAndTo fromAndTo, int mode) {
		this.fromAndTo = fromAndTo;
		this.mode = mode;
	}
}
