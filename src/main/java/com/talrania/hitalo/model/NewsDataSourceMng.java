/*
 * Reads an RSS feed with the shared Fetch task. The document at param(0) is parsed whole, every
 * "item" element in it becomes an item, and page then keeps only the requested slice.
 */
package com.talrania.hitalo.model;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class NewsDataSourceMng {
	
	/**
	 * Reads a page of the RSS feed at param(0); each item maps its child elements' names to their text.
	 */
	public static void fetchDataSource(DataSourceMng.DataSourceReceiver receiver, DataSourceMng mng, DataSourceMng.DataSourceOperation dso, DataSourceMng.DataSourceFetch fetch) {
		final String url = dso.action.param(0);
		new FormManager.Fetch("NewsDataSourceMng", mng, dso, fetch) {
			protected DataSourceMng.DataSourceList read() throws Exception {
				// getElementsByTagName searches the whole document in document order, so
				// channel-level elements outside any item are ignored.
				NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new URL(url).openStream()).getElementsByTagName("item");
				ArrayList<DataSourceMng.DataSourceItem> all = new ArrayList<DataSourceMng.DataSourceItem>();
				for(int i=0; i<items.getLength(); i++) {
					DataSourceMng.DataSourceItem item = new DataSourceMng.DataSourceItem();
					for(Node n = items.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
						// Only element children count, skipping whitespace text between them;
						// getTextContent flattens any nested markup to its text.
						if(n.getNodeType() == Node.ELEMENT_NODE) {
							item.put(n.getNodeName(), n.getTextContent());
						}
					}
					all.add(item);
				}
				return page(all);
			}
		}.execute();
	}
}
