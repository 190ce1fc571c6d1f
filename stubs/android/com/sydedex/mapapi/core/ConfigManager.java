// Stand-in for the map SDK's ConfigManager: the map server address (the local stand-in backend).
package com.sydedex.mapapi.core;

public class ConfigManager {
	private static final ConfigManager INSTANCE = new ConfigManager();
	private String serverUrl = "http://127.0.0.1:18080";

	public static ConfigManager getInstance() {
		return INSTANCE;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
