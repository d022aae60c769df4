/*
 * Splits a data source URL into its type and its '|'-separated parameters; type and param expect a
 * URL that isValidAction accepts.
 */
package com.talrania.hitalo.model;

/**
 * A data source URL, type://param0|param1|...
 */
public class Action {
	
	private String url;
	
	public Action(String url) {
		this.url = url;
	}
	
	public boolean isValidAction() {
		return url != null && url.indexOf("://") > 0;
	}
	
	public String type() {
		return url.substring(0, url.indexOf("://"));
	}
	
	/**
	 * The i-th '|'-separated part after "://", null where there is none.
	 */
	public String param(int i) {
		String[] params = url.substring(url.indexOf("://")+3).split("\\|", -1);
		return i < params.length ? params[i] : null;
	}
}
