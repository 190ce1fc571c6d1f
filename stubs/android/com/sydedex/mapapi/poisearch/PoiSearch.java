// Stand-in for the map SDK's PoiSearch: keyword search over the stand-in place list (core.Places), optionally within one city code.
package com.sydedex.mapapi.poisearch;

import android.content.Context;

import com.sydedex.mapapi.core.Places;
import com.sydedex.mapapi.core.PoiItem;
import com.sydedex.mapapi.core.SydeDexException;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
	private final Query query;

	public PoiSearch(Context context, String key, Query query) {
		this.query = query;
	}

	/** Places whose title or address holds the keyword; on a miss, titles sharing a character with it as suggestions. */
	public PoiPagedResult searchPOI() throws SydeDexException {
		String q = query.query == null ? "" : query.query.trim();
		if (q.length() == 0)
			throw new SydeDexException("请求参数非法");
		List<PoiItem> found = new ArrayList<PoiItem>();
		List<String> suggestions = new ArrayList<String>();
		for (Places.Place p : Places.ALL) {
			if (query.city != null && !query.city.equals(p.cityCode))
				continue;
			if (p.title.contains(q) || (p.district + p.street).contains(q))
				found.add(p.toPoiItem());
			else
				for (char c : q.toCharArray())
					if (p.title.indexOf(c) >= 0) {
						suggestions.add(p.title);
						break;
					}
		}
		return new PoiPagedResult(found, found.isEmpty() ? suggestions : new ArrayList<String>());
	}

	public static class Query {
		final String query;
		final String city;

		public Query(String query, String category) {
			this(query, category, null);
		}

		public Query(String query, String category, String city) {
			this.query = query;
			this.city = city;
		}
	}
}
