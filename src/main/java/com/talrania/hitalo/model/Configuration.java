/*
 * Configuration types in which a control holds a state, and the state, as a data source receiver,
 * keeps the latest list its manager delivered.
 */
package com.talrania.hitalo.model;

public class Configuration {
	
	/**
	 * Keeps the list that its data source manager delivers.
	 */
	public static class State implements DataSourceMng.DataSourceReceiver {
		public DataSourceMng.DataSourceList dsl;
		
		public void handleDataSourceReceived(DataSourceMng.DataSourceList dsl) {
			this.dsl = dsl;
		}
	}
	
	public static class Control {
		public State state;
	}
}
