/*
 * Reads a JSON-over-HTTP source with the shared Fetch task. The whole body at param(0) is parsed
 * as an array of objects, every object becomes an item, and page then keeps the requested slice.
 */
package com.talrania.hitalo.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

public class JSONHTTPDataSourceManager {
	
	/**
	 * Reads a page of the JSON array of objects at param(0); each object's values become strings.
	 */
	public static void fetchJSONHTTPDataSource(DataSourceMng.DataSourceReceiver receiver, DataSourceMng mng, DataSourceMng.DataSourceOperation dso, DataSourceMng.DataSourceFetch fetch) {
		final String url = dso.action.param(0);
		new FormManager.Fetch("JSONHTTPDataSourceManager", mng, dso, fetch) {
			protected DataSourceMng.DataSourceList read() throws Exception {
				// The "\A" delimiter makes the Scanner return the whole stream as one token; an
				// empty body makes next throw, so the fetch delivers nothing.
				JSONArray array = new JSONArray(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next());
				ArrayList<DataSourceMng.DataSourceItem> all = new ArrayList<DataSourceMng.DataSourceItem>();
				for(int i=0; i<array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					DataSourceMng.DataSourceItem item = new DataSourceMng.DataSourceItem();
					for(Iterator<String> keys = o.keys(); keys.hasNext();) {
						String key = keys.next();
						// getString also converts numbers, so {"id":0} yields "0".
						item.put(key, o.getString(key));
					}
					all.add(item);
				}
				return page(all);
			}
		}.execute();
	}
}
