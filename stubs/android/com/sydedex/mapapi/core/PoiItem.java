// Stand-in for the map SDK's PoiItem: one place with its point, title, snippet (address) and type text.
package com.sydedex.mapapi.core;

public class PoiItem {
	private final String id;
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private String typeDes;

	public PoiItem(String id, GeoPoint point, String title, String snippet) {
		this.id = id;
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getTypeDes() {
		return typeDes;
	}

	public void setTypeDes(String typeDes) {
		this.typeDes = typeDes;
	}

	@Override
	public String toString() {
		return id + ":" + title;
	}
}
