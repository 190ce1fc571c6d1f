// Stand-in for the map SDK's route holder (obfuscated name kept): the points of the route last asked for.
package com.sydedex.mapapi.route;

class b {
	static Route.FromAndTo a;
}
