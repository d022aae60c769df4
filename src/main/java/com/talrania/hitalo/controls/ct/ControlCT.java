/*
 * Ties a configured control to its parent link and an optional data source item; following
 * parentCT upward lets a lookup find the nearest item above a control.
 */
package com.talrania.hitalo.controls.ct;

import com.talrania.hitalo.model.Configuration;
import com.talrania.hitalo.model.DataSourceMng;

public class ControlCT {
	
	public Configuration.Control control;
	public ControlCT parentCT;
	private DataSourceMng.DataSourceItem dsi;
	
	public ControlCT(Configuration.Control control, ControlCT parentCT, DataSourceMng.DataSourceItem dsi) {
		this.control = control;
		this.parentCT = parentCT;
		this.dsi = dsi;
	}
	
	public DataSourceMng.DataSourceItem getDataSourceItem() { return dsi; }
}
