/*
 * Turns form actions into SQL over the app's "forms" database and runs that SQL through Fetch, the
 * background task the JSON and RSS sources also share. The calling thread builds a count query and
 * a page query with their bind arguments. The task then appends the limit and offset, reads each
 * row as an item of column names to strings, and on the main thread appends the items to the
 * manager's list and notifies the manager.
 */
package com.talrania.hitalo.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class FormManager {
	
	private static Fetch formFetch;
	
	/**
	 * Reads a page of the entries of form table param(0) from the app's "forms" database.
	 */
	public static void fetchFormDataSource(DataSourceMng.DataSourceReceiver receiver, final DataSourceMng mng, DataSourceMng.DataSourceOperation dso, DataSourceMng.DataSourceFetch fetch) {
		// Starting with "1=1" lets every later condition begin with AND, whichever comes first.
		String where = " FROM "+dso.action.param(0)+" WHERE 1=1";
		final ArrayList<String> args = new ArrayList<String>();
		// An empty search adds no clause; otherwise the column named by param(1) must contain the
		// text, e.g. search "2" binds "%2%".
		if(!fetch.search.equals("")) {
			where += " AND "+dso.action.param(1)+" LIKE ?";
			args.add("%"+fetch.search+"%");
		}
		// Each filter adds its value in placeholder order, so args stays aligned with the question
		// marks.
		for(DataSourceMng.DataSourceFetch.Filter f : fetch.filters) {
			where += " AND "+f.criteria+" = ?";
			args.add(f.value);
		}
		// The count is taken before ORDER BY and LIMIT are added, so totalItems counts every
		// matching row, not just one page.
		final String total = "SELECT COUNT(*)"+where;
		if(!fetch.sort.equals("")) {
			where += " ORDER BY "+fetch.sort+(fetch.sortDirection == DataSourceMng.SortDirection.SORT_DESCENDING ? " DESC" : "");
		}
		// LIMIT and OFFSET are the last placeholders, so their values must follow the WHERE
		// arguments in args, as read appends them.
		final String select = "SELECT *"+where+" LIMIT ? OFFSET ?";
		
		// Only the newest form fetch is kept here, so stopFetchingFormDataSource reaches only that
		// one.
		formFetch = new Fetch("FormManager", mng, dso, fetch) {
			protected DataSourceMng.DataSourceList read() {
				SQLiteDatabase db = mng.getContext().openOrCreateDatabase("forms", Context.MODE_PRIVATE, null);
				try {
					DataSourceMng.DataSourceList r = new DataSourceMng.DataSourceList();
					// The count query runs while args still holds only the WHERE arguments.
					Cursor c = db.rawQuery(total, args.toArray(new String[0]));
					c.moveToFirst();
					r.totalItems = c.getInt(0);
					c.close();
					// read extends the shared args list, so each Fetch built here is executed
					// exactly once.
					args.add(""+count);
					args.add(""+offset);
					c = db.rawQuery(select, args.toArray(new String[0]));
					while(c.moveToNext()) {
						DataSourceMng.DataSourceItem item = new DataSourceMng.DataSourceItem();
						for(int i=0; i<c.getColumnCount(); i++) {
							item.put(c.getColumnName(i), c.getString(i));
						}
						r.items.add(item);
					}
					c.close();
					return r;
				} finally {
					// Closing in finally also covers a failing query, such as a missing table; the
					// exception then reaches doInBackground, which logs it and delivers nothing.
					db.close();
				}
			}
		};
		formFetch.execute();
	}
	
	/**
	 * The running form fetch delivers nothing.
	 */
	public static void stopFetchingFormDataSource() {
		if(formFetch != null) {
			// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the manager's
			// list, the executing flag and the notification are left untouched.
			formFetch.cancel(true);
		}
	}
	
	/**
	 * A date field, "date:" and milliseconds since 1970, becomes the date in the device's format.
	 */
	public static String convertSpecialFieldToString(Context ctx, String s) {
		// Other strings pass unchanged; "date:0" becomes the epoch date in the device's format,
		// and a non-numeric suffix makes parseLong throw.
		if(s.startsWith("date:")) {
			return DateFormat.getDateFormat(ctx).format(new Date(Long.parseLong(s.substring(5))));
		}
		return s;
	}
	
	/**
	 * Reads a data source in the background, then adds what it read to the manager's list and
	 * notifies the manager on the main thread. A source that can't be read adds nothing.
	 */
	abstract static class Fetch extends AsyncTask<Void, Void, DataSourceMng.DataSourceList> {
		private String tag;
		private String source;
		private DataSourceMng mng;
		private DataSourceMng.DataSourceOperation dso;
		/**
		 * Set from the manager's current item count when the fetch is built, so a further fetch
		 * continues where the list ends.
		 */
		int offset;
		int count;
		
		Fetch(String tag, DataSourceMng mng, DataSourceMng.DataSourceOperation dso, DataSourceMng.DataSourceFetch fetch) {
			this.tag = tag;
			this.mng = mng;
			this.dso = dso;
			source = mng.getDataSource();
			offset = mng.getDataSourceList().itemCount();
			count = fetch.ITEM_COUNT;
		}
		
		protected abstract DataSourceMng.DataSourceList read() throws Exception;
		
		/**
		 * The page of all that the fetch asks for.
		 */
		protected DataSourceMng.DataSourceList page(ArrayList<DataSourceMng.DataSourceItem> all) {
			// Both subList bounds are clamped to the size: with 11 items, offset 10 and count 10
			// give subList(10, 11), one item; an offset past the end gives an empty page.
			DataSourceMng.DataSourceList r = new DataSourceMng.DataSourceList();
			r.totalItems = all.size();
			r.items.addAll(all.subList(Math.min(offset, all.size()), Math.min(offset+count, all.size())));
			return r;
		}
		
		/**
		 * Runs off the main thread; any failure, such as a bad URL, a network error or a parse
		 * error, becomes a null result.
		 */
		protected DataSourceMng.DataSourceList doInBackground(Void... v) {
			try {
				return read();
			} catch(Exception e) {
				Log.e(tag, "Cannot read data source "+source, e);
				return null;
			}
		}
		
		/**
		 * Runs on the main thread; a null result adds nothing, but the operation is still finished
		 * and the manager still notified, so a failed source reports its unchanged list.
		 */
		protected void onPostExecute(DataSourceMng.DataSourceList r) {
			if(r != null) {
				mng.getDataSourceList().items.addAll(r.items);
				mng.getDataSourceList().totalItems = r.totalItems;
			}
			// Cleared before the notification, so the operation no longer counts as running when
			// the manager is told.
			dso.executing = false;
			mng.notifyDataSourceReceived();
		}
	}
}
