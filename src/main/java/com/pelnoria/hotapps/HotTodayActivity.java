/*
 * Same hot list screen, fed from the today list instead.
 */
package com.pelnoria.hotapps;

public class HotTodayActivity extends HotListActivity {
	
	@Override
	public String apiUrl() {
		return HotListActivity.LIST_BASE_URL + "/today.json";  
	}
}
