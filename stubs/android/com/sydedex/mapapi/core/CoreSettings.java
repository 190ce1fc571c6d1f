// Stand-in for the map SDK's CoreSettings: when set, requests bypass the carrier proxy.
package com.sydedex.mapapi.core;

public class CoreSettings {
	public static boolean ignoreProxy = false;
}
