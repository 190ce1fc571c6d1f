// Stand-in for the map SDK's PoiPagedResult: search hits in pages of 10 (numbered from 1) plus suggestions for a miss.
package com.sydedex.mapapi.poisearch;

import com.sydedex.mapapi.core.PoiItem;
import com.sydedex.mapapi.core.SydeDexException;

import java.util.List;

public class PoiPagedResult {
	static final int PAGE_SIZE = 10;
	private final List<PoiItem> items;
	private final List<String> suggestions;

	PoiPagedResult(List<PoiItem> items, List<String> suggestions) {
		this.items = items;
		this.suggestions = suggestions;
	}

	public int getPageCount() {
		return (items.size() + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	public List<PoiItem> getPage(int page) throws SydeDexException {
		if (page < 1 || page > getPageCount())
			throw new SydeDexException("页码超出范围: " + page);
		return items.subList((page - 1) * PAGE_SIZE, Math.min(items.size(), page * PAGE_SIZE));
	}

	public List<String> getSearchSuggestions() {
		return suggestions;
	}
}
