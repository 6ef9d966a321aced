/*
 * Reuses HotListActivity as it is and only overrides three hooks: the feed URL, hiding the filter,
 * and keeping installed apps.
 */
package com.pelnoria.hotapps;

/**
 * The best-of-2010 ranking: one short list, shown whole without the category filter and with
 * installed apps included.
 */
public class Hot2010Activity extends HotListActivity {

	@Override
	public String apiUrl() {
		return HotListActivity.LIST_BASE_URL + "/2010.json";
	}

	@Override
	public boolean hideFilter() {
		return true;
	}

	@Override
	public boolean showInstalled() {
		return true;
	}
}
