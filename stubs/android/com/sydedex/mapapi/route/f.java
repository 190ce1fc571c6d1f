// Stand-in for the map SDK's route query (obfuscated name kept): the two points and the travel mode.
package com.sydedex.mapapi.route;

class f {
	final Route.FromAndTo a;
	final int b;

	f(Route.FromAndTo fromAndTo, int mode) {
		a = fromAndTo;
		b = mode;
	}
}
