// Stand-in for the map SDK's route holder: the points of the route last asked for.
package com.sydedex.mapapi.route;

class LastRoute {
	static Route.FromAndTo fromAndTo;
}
