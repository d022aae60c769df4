/*
 * Runs one fetch at a time against a data source string and hands the resulting item list to a
 * receiver. setDataSource stores the source, expanding $[key] placeholders from a context item
 * when one is set. fetchSource parses the source as an Action and dispatches on its type to the
 * form, json or newsfeed loader, passing this manager, the shared DataSourceOperation and the
 * current DataSourceFetch. notifyDataSourceReceived marks the list loaded and passes dsl to the
 * receiver; the invalid-source path calls it directly.
 */
package com.talrania.hitalo.model;

import android.content.Context;
import android.util.Log;

import com.talrania.hitalo.controls.ct.ControlCT;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSourceMng {
	
	private String dataSource;
	private DataSourceList dsl;
	private DataSourceOperation dso;
	private DataSourceFetch fetch;
	private DataSourceReceiver dsReceiver;
	private Context context;
	/**
	 * Cleared at the start of every fetch or restart; set only by notifyDataSourceReceived.
	 */
	private boolean loaded = false;
	private DataSourceItem contextDSI;
	
	/***
	 * This class represents a unit that is supposed to handle fetch operations on a data source.
	 * It only supports one simultaneous fetch operation.
	 */
	
	public DataSourceMng(DataSourceReceiver dsReceiver, Context context){
		this.dsReceiver = dsReceiver;
		dataSource = null;
		this.context = context;
		dsl = new DataSourceList();
		contextDSI = null;
		dso = new DataSourceOperation();
	} 
	
	/**
	 * Placeholders are expanded only if setContextDSI ran first; without a context item the string
	 * is stored unchanged, and with one a null ds becomes "".
	 */
	public void setDataSource(String ds) {
		if(contextDSI == null ) {
			dataSource = ds;
		} else {
			dataSource = contextDSI.replaceTextKeywords(context,ds);
		}
	}
	public void setContextDSI(DataSourceItem m) {
		contextDSI = m;
	}
	public String getDataSource() { return dataSource; }
	public DataSourceList getDataSourceList() { return dsl; } 
	public Context getContext() { return context; }
	/**
	 * These setters write into the current fetch, so before the first fetchSource call (fetch is
	 * null) their values are silently dropped.
	 */
	public void setSearchCriteria(String search) {
		if(fetch != null) {
			fetch.search = search;
		}
	}
	public void setSortCriteria(String sort, SortDirection sd) {
		if(fetch != null) {
			System.out.println("setSortCriteria="+sd);
			fetch.sort = sort;
			fetch.sortDirection = sd;
		}
	}
	public void addFilter(String criteria, String value) {
		if(fetch != null) {
			System.out.println("Adding filter criteria="+criteria+" value="+value);
			fetch.filters.add(new DataSourceFetch.Filter(criteria,value));
		}
	}
	/**
	 * The new fetch is stored before parsing so the form branch's setSortCriteria and addFilter
	 * calls reach it. On an invalid source, dsl is replaced by an empty list and the receiver is
	 * notified at once, while executing keeps its previous value.
	 */
	public void fetchSource(DataSourceFetch dsf,boolean resetFilterSort) {
		fetch = dsf;
		loaded = false;
		dso.action = new Action(dataSource);
		
		if(!dso.action.isValidAction()) {
			Log.e("MakeMeDroid", "Invalid data source URL "+dataSource);
			dsl = new DataSourceList();
			notifyDataSourceReceived();
		} else {
			dso.executing = true;
			System.out.println("dso.action.type()="+dso.action.type());

			if(dso.action.type().equals("form")) {
				// Read sort/filter settings
				if(resetFilterSort == true) {
					String defaultsortby;
					// Form params are laid out by the filter count n in param 2: params 3 to 2+n
					// hold "criteria=value" filters, 3+n the default sort field and 4+n the
					// direction, where "1" means descending. For n=2, filters sit at 3 and 4, the
					// sort field at 5 and the direction at 6.
					if(dso.action.param(2) != null) {
						defaultsortby = dso.action.param(Integer.parseInt(dso.action.param(2))+3);
						if(!defaultsortby.equals("")) {
							SortDirection sd;
							if(dso.action.param(Integer.parseInt(dso.action.param(2))+3+1).equals("1")) {
								sd = SortDirection.SORT_DESCENDING;
							} else {
								sd = SortDirection.SORT_ASCENDING;
							}
							setSortCriteria(defaultsortby,sd);
						}
					} 
					if(dso.action.param(2) != null) {
						int filterNb = Integer.parseInt(dso.action.param(2));
						for(int i=0; i<filterNb; i++) {
							String filterstr = dso.action.param(3+i);
							// Filter strings without '=' are skipped; the value keeps any further
							// '=' characters. Filters are appended to the existing list, which is
							// never cleared here.
							int delimiterPos = filterstr.indexOf('=');
							if(delimiterPos != -1) {
								String criteria = filterstr.substring(0,delimiterPos);
								String value = filterstr.substring(delimiterPos+1);
								addFilter(criteria,value);
							}
						}
					}	
				}
				FormManager.fetchFormDataSource(dsReceiver,this,dso,fetch);	
			} else if(dso.action.type().equals("json")) {
				JSONHTTPDataSourceManager.fetchJSONHTTPDataSource(dsReceiver,this,dso,fetch);
			} else if(dso.action.type().equals("newsfeed")) {
				NewsDataSourceMng.fetchDataSource(dsReceiver,this,dso,fetch);
			} else {
				Log.e("MakeMeDroid", "Unhandled action type "+dso.action.type()+ " in data source manager.");
			}
		}
	}
	
	/**
	 * Reuses the same fetch object, so sort, search and filters carry over; passing false keeps
	 * the form defaults from being appended a second time.
	 */
	public void fetchMore() {
		fetchSource(fetch,false);
	}
	
	/**
	 * The emptied list is pushed to the receiver before refetching, so the receiver sees zero
	 * items while the new fetch runs.
	 */
	public void fetchRestart() {
		loaded = false;
		dsl.items.clear();
		dsReceiver.handleDataSourceReceived(dsl);
		fetchSource(fetch,false);
	}
	
	public boolean isFetching() { return dso.executing; }
	public boolean isLoaded() { return loaded; }
	
	public void notifyDataSourceReceived() { 
		loaded = true;
		dsReceiver.handleDataSourceReceived(dsl); 
	}
	
	/**
	 * Only form operations can be stopped here; for json or newsfeed, executing stays true.
	 */
	public void terminateAll() {
		Log.v("MakeMeDroid","Data source manager calls terminate all, executing="+dso.executing);
		if(dso.executing == false) return;
		if(dso.action.type().equals("form")) {
			FormManager.stopFetchingFormDataSource();
			dso.executing = false;
		}
	}
	
	/**
	 * Walks up the parent chain to the nearest control holding an item. If none does, it falls
	 * back to the first item of the starting control's state list, or a new empty item when that
	 * list is null, empty or starts with null. cs is read before t is reassigned.
	 */
	public static DataSourceMng.DataSourceItem getDataSourceItemForControl(ControlCT t) {
		DataSourceMng.DataSourceItem dsi = null;
		Configuration.State cs = t.control.state;
		
		do {
			if(t.getDataSourceItem() != null) {
				dsi = t.getDataSourceItem();
				break;
			}
			t = t.parentCT;
		} while(t != null);
		
		// t is non-null only when the loop left through break.
		if(t == null) { // No parent with a data source reference found
			if(cs.dsl == null || cs.dsl.itemCount() == 0) {
				dsi = new DataSourceMng.DataSourceItem();
			} else {
				if(cs.dsl.items.get(0) != null) {
					dsi = cs.dsl.items.get(0);
				} else {
					dsi = new DataSourceMng.DataSourceItem();
				}
			}
		}
		return dsi; 
	}
	
	public static class DataSourceOperation {
		public boolean executing;
		public Action action;
		
		public DataSourceOperation() {
			executing = false;
		}
	}
	
	public static class DataSourceFetch {
		public String search; 
		public String sort;
		public SortDirection sortDirection;
		public ArrayList<Filter> filters;
		public final int ITEM_COUNT = 10;
		
		public DataSourceFetch() {
			search = "";
			sort = "";
			sortDirection = SortDirection.SORT_ASCENDING;
			filters = new ArrayList<Filter>();
		}
		
		public static class Filter {
			public String criteria;
			public String value;
			
			public Filter(String criteria, String value) {
				this.criteria = criteria;
				this.value = value;
			}
		}
	}
	/**
	 * totalItems is kept separately from itemCount, so it can differ from the number of items
	 * held.
	 */
	public static class DataSourceList {
		public int totalItems = 0;
		public ArrayList<DataSourceItem> items = new ArrayList<DataSourceItem>();
		
		public int itemCount() { return items.size(); }
	}
	public static class DataSourceItem extends HashMap<String, Object> implements Serializable {
		/**
		 * Each $[key] is replaced by the item's value converted via FormManager, and a missing key
		 * yields an empty string. quoteReplacement keeps any $ or \ in values literal. For
		 * "/u/$[id]" with id 7, the result is "/u/" followed by the converted "7".
		 */
		public String replaceTextKeywords(Context ctx, String text) {
			if(text == null) return "";
			
			// Replace $[key] placeholders with the item's values
			String patternString = "\\$\\[([^\\]]*)\\]";
			Pattern pattern = Pattern.compile(patternString);
		    Matcher matcher = pattern.matcher(text);
		    StringBuffer sb = new StringBuffer(text.length());
		    String s;

		    while(matcher.find()) {
		    	String key = matcher.group(1);
		    	Object o = this.get(key);
		    	if(o == null) {
		    		s = "";
		    	} else {
		    		s = o.toString();
		    	}
		      	matcher.appendReplacement(sb, Matcher.quoteReplacement(FormManager.convertSpecialFieldToString(ctx,s))); 
		    }
		    matcher.appendTail(sb);
		    return sb.toString();
		}
		
		public String getValueFromDSReference(String ref) {
			if(ref.startsWith("ds://")) {
				ref = ref.replaceFirst("ds://", "");
			}
			if(ref.startsWith("http://") || ref.startsWith("https://")) {
				return ref;
			} else {
				// Look up the first $[key] placeholder in the item
				String patternString = "\\$\\[([^\\]]*)\\]";
				Pattern pattern = Pattern.compile(patternString);
			    Matcher matcher = pattern.matcher(ref);
			    String s;

			    if(matcher.find()) {
			    	String key = matcher.group(1);
			      	s = (String)this.get(key);
			    } else {
			    	s = null;
			    }
			    
			    return s;
			}
		}
		
		/**
		 * Keys present in dsi overwrite this item's values.
		 */
		public void mergeFromDSI(DataSourceItem dsi) {
			if(dsi == null) return;
			else {
				this.putAll(dsi);
			}
		}
	}
	public static enum SortDirection { SORT_ASCENDING, SORT_DESCENDING }
	public static interface DataSourceReceiver { public void handleDataSourceReceived(DataSourceList dsl); }
	
}
