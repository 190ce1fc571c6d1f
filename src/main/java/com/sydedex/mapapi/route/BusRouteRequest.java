/*
 * Turns the XML reply of a bus route search into a list of Route objects. parseRootChildren yields
 * the top-level nodes, and each child of a busList node goes to the subclass's parseRoute. Every
 * route it builds is stamped with the startPlace and targetPlace labels before the whole list is
 * passed to onListParsed. The route's endpoints are taken from LastRoute.fromAndTo when the
 * request is constructed, and toGeoPoints helps subclasses turn coordinate strings into points.
 */
package com.sydedex.mapapi.route;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.SydeDexException;
import com.sydedex.mapapi.core.XmlListRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 公交线路规划抽象类
 */
public abstract class BusRouteRequest extends XmlListRequest<RouteQuery, Route> {
	/**
	 * Labels set as start and target place on every route parsed below; subclasses may overwrite
	 * them.
	 */
	protected String startPlace = "起点";
	protected String targetPlace = "终点";
	/**
	 * Captured from LastRoute.fromAndTo in the constructor, so that static must be non-null by the
	 * time a request is built.
	 */
	protected GeoPoint fromPoint;
	protected GeoPoint toPoint;

	public BusRouteRequest(RouteQuery query, Proxy proxy, String host,
			String service, String key) {
		super(query, proxy, host, service, key);
		fromPoint = LastRoute.fromAndTo.mFrom;
		toPoint = LastRoute.fromAndTo.mTo;
	}

	@Override
	protected ArrayList<Route> parseList(InputStream inputstream)
			throws SydeDexException {
		NodeList rootNodeList = parseRootChildren(inputstream);
		Route importRoute = null;
		ArrayList<Route> mRouteList = new ArrayList<Route>();
		for (int i = 0, length = rootNodeList.getLength(); i < length; i++) {
			Node root = rootNodeList.item(i);
			String rootName = root.getNodeName();
			if (rootName.equals("count")) {
				Integer.parseInt(getNodeText(root));
			}
			// Only children of busList are treated as routes; other root nodes are ignored.
			if (rootName.equals("busList")) {
				NodeList lineNodeList = root.getChildNodes();
				// getChildNodes can include text nodes between elements, and each child goes to
				// parseRoute, which drops it by returning null or throwing.
				for (int j = 0; j < lineNodeList.getLength(); j++) {
					Node lineNode = lineNodeList.item(j);
					// An entry that throws while being built is skipped and a null result is
					// dropped, so the remaining entries still load.
					try {
						importRoute = parseRoute(lineNode);
						if (importRoute != null) {
							// The labels are set after parseRoute, so they replace whatever the
							// subclass put on the route.
							importRoute.setStartPlace(this.startPlace);
							importRoute.setTargetPlace(targetPlace);
							mRouteList.add(importRoute);
						}
					} catch (Exception e) {
					}
				}
			}
		}

		// Having no routes at all is reported as an exception rather than returned as an empty
		// list.
		if (mRouteList.size() == 0) {
			throw new SydeDexException("IO 操作异常 - IOException");
		} else {
			// Subclasses receive the complete list through onListParsed before it is returned.
			onListParsed(mRouteList);
		}
		// The stream is closed here only when parsing produced at least one route.
		if (inputstream != null) {
			try {
				inputstream.close();
			} catch (IOException e) {
				throw new SydeDexException("IO 操作异常 - IOException");
			}
		}
		return mRouteList;
	}

	/**
	 * 根据String数组转换成GeoPoint点数组
	 * 
	 * @param s
	 *            String类型的点坐标数组
	 * @return GeoPoint类型的点坐标数组
	 */
	protected GeoPoint[] toGeoPoints(String[] s) {
		// Input is flat coordinate pairs; an odd length throws on the last pair. E.g.
		// {"116.5","39.25"} gives one point built as (39250000, 116500000).
		GeoPoint[] geoPoints = new GeoPoint[s.length / 2];
		// i steps through the strings two at a time while j counts the points.
		for (int i = 0, j = 0, len = s.length; i < len; i += 2, j++) {
			long lx, ly;
			// Degrees times one million, truncated toward zero by the cast rather than rounded.
			lx = (long) (Double.parseDouble(s[i]) * 1E6);
			ly = (long) (Double.parseDouble(s[i + 1]) * 1E6);
			// The second value of each pair is passed to GeoPoint first.
			geoPoints[j] = new GeoPoint(ly, lx);
		}
		return geoPoints;
	}

	/**
	 * Builds one route from a busList child; returning null skips that entry.
	 */
	protected abstract Route parseRoute(Node node);
}
