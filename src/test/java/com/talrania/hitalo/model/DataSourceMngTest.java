/*
 * Checks DataSourceMng under Robolectric across form, JSON and RSS sources, using the app's
 * "forms" database and an in-process HTTP server. Fetches run their background part inline and
 * deliver only when the main looper is idled, so each test calls idle after starting a fetch. The
 * seen list records the item count of every delivered list, giving the order and content of
 * notifications.
 */
package com.talrania.hitalo.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.format.DateFormat;

import com.sun.net.httpserver.HttpServer;
import com.talrania.hitalo.controls.ct.ControlCT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DataSourceMngTest {
	private Context ctx = RuntimeEnvironment.getApplication();
	private ArrayList<Integer> seen = new ArrayList<Integer>();
	/**
	 * Each notification records the list's item count, so tests can assert the sequence of
	 * deliveries.
	 */
	private DataSourceMng mng = new DataSourceMng(dsl -> seen.add(dsl.itemCount()), ctx);
	private HttpServer server;
	
	@Before
	public void setUp() {
		// Fetches read at once; delivery waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}
	
	@After
	public void tearDown() {
		// Stops the server at once so its port is released between tests.
		if(server != null) server.stop(0);
	}
	
	private String serve(String body) throws Exception {
		// Port 0 lets the system choose a free port, which the returned URL then carries.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			byte[] b = body.getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		return "http://127.0.0.1:"+server.getAddress().getPort()+"/";
	}
	
	private void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	
	/**
	 * Returns the manager's own list object, so later fetchMore calls append to the same list a
	 * test already holds.
	 */
	private DataSourceMng.DataSourceList fetch(String url) {
		mng.setDataSource(url);
		mng.fetchSource(new DataSourceMng.DataSourceFetch(), true);
		idle();
		return mng.getDataSourceList();
	}
	
	private void contacts() {
		SQLiteDatabase db = ctx.openOrCreateDatabase("forms", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE contacts (name TEXT, city TEXT)");
		// Inserts 13 rows, n10 to n22; only n22 is in Rome, leaving 12 Paris rows.
		for(int i=10; i<23; i++) {
			db.execSQL("INSERT INTO contacts VALUES (?, ?)", new Object[] {"n"+i, i < 22 ? "Paris" : "Rome"});
		}
		db.close();
	}
	
	@Test
	public void formSourceAppliesUrlFilterAndSortThenPages() {
		contacts();
		// The 12 Paris rows are counted in full, but only a first page of 10 arrives, sorted so
		// that n21 comes first.
		DataSourceMng.DataSourceList dsl = fetch("form://contacts|name|1|city=Paris|name|1");
		assertEquals(10, dsl.itemCount());
		assertEquals(12, dsl.totalItems);
		assertEquals("n21", dsl.items.get(0).get("name"));
		// The next page appends the last two Paris rows, ending with n10 at index 11.
		mng.fetchMore();
		idle();
		assertEquals("n10", dsl.items.get(11).get("name"));
		assertFalse(mng.isFetching());
	}
	
	@Test
	public void searchThenRestartShowsEmptiedListThenMatches() {
		contacts();
		fetch("form://contacts|name|1|city=Paris||0");
		mng.setSearchCriteria("2");
		mng.fetchRestart();
		idle();
		// The first fetch delivers 10, the restart delivers the emptied list (0), then "2" matches
		// n12, n20 and n21 (3).
		assertEquals(Arrays.asList(10, 0, 3), seen);
	}
	
	@Test
	public void terminateAllDropsRunningFormFetch() {
		contacts();
		mng.setDataSource("form://contacts");
		mng.fetchSource(new DataSourceMng.DataSourceFetch(), true);
		// Terminating before idle means the queued delivery never happens, so seen stays empty.
		mng.terminateAll();
		idle();
		assertFalse(mng.isFetching());
		assertTrue(seen.isEmpty());
	}
	
	@Test
	public void missingFormTableDeliversEmptyList() {
		// The query on a missing table throws, and the fetch still finishes with an empty, loaded
		// list.
		assertEquals(0, fetch("form://nothing").itemCount());
		assertTrue(mng.isLoaded());
	}
	
	@Test
	public void jsonSourcePagesThroughArray() throws Exception {
		// Eleven objects: the first page holds 10 with a total of 11, and fetchMore appends the
		// eleventh.
		DataSourceMng.DataSourceList dsl = fetch("json://"+serve("[{\"id\":0},{},{},{},{},{},{},{},{},{},{\"id\":10}]"));
		assertEquals(Arrays.asList(10), seen);
		assertEquals(11, dsl.totalItems);
		assertEquals("0", dsl.items.get(0).get("id"));
		mng.fetchMore();
		idle();
		assertEquals("10", dsl.items.get(10).get("id"));
	}
	
	@Test
	public void malformedJsonDeliversNothing() throws Exception {
		// Parsing fails, so nothing is added, yet one notification still reports 0 items.
		fetch("json://"+serve("{oops"));
		assertEquals(Arrays.asList(0), seen);
	}
	
	@Test
	public void newsfeedItemsMapElementsToText() throws Exception {
		DataSourceMng.DataSourceList dsl = fetch("newsfeed://"+serve("<rss><channel><title>x</title><item><title>A</title><link>http://a</link></item><item><title>B</title></item></channel></rss>"));
		assertEquals(2, dsl.totalItems);
		assertEquals("http://a", dsl.items.get(0).get("link"));
		assertEquals("B", dsl.items.get(1).get("title"));
	}
	
	@Test
	public void invalidUrlDeliversEmptyListAtOnce() {
		// A null URL, a URL without "://" and one with an empty type are all invalid and each
		// deliver at once, without idle.
		for(String url : new String[] {null, "nothing", "://x"}) {
			mng.setDataSource(url);
			mng.fetchSource(new DataSourceMng.DataSourceFetch(), true);
			assertTrue(mng.isLoaded());
		}
		assertEquals(Arrays.asList(0, 0, 0), seen);
	}
	
	@Test
	public void dataSourceExpandsContextKeywordsAndDates() {
		DataSourceMng.DataSourceItem dsi = new DataSourceMng.DataSourceItem();
		dsi.put("id", "7");
		dsi.put("day", "date:0");
		mng.setContextDSI(dsi);
		// Keywords take values from the context item: $[id] gives 7, "date:0" becomes a formatted
		// date, and an unknown key becomes empty.
		mng.setDataSource("form://t|$[id]|$[day]|$[none]");
		assertEquals("form://t|7|"+DateFormat.getDateFormat(ctx).format(new Date(0))+"|", mng.getDataSource());
	}
	
	@Test
	public void controlTakesNearestItemElseStateFirstElseEmpty() throws Exception {
		Configuration.Control control = new Configuration.Control();
		control.state = new Configuration.State();
		DataSourceMng.DataSourceItem dsi = new DataSourceMng.DataSourceItem();
		ControlCT lone = new ControlCT(control, null, null);
		// The outer link has no item, so the lookup takes its parent's item.
		assertSame(dsi, DataSourceMng.getDataSourceItemForControl(new ControlCT(control, new ControlCT(control, lone, dsi), null)));
		// A chain without items falls back to the state's list, which is still unset, so the item
		// is empty.
		assertTrue(DataSourceMng.getDataSourceItemForControl(lone).isEmpty());
		// Using the control's state as receiver lets the fetched list reach it, and the lookup
		// then returns its first item.
		mng = new DataSourceMng(control.state, ctx);
		fetch("json://"+serve("[{\"id\":1}]"));
		assertEquals("1", DataSourceMng.getDataSourceItemForControl(lone).get("id"));
	}
	
	@Test
	public void itemResolvesReferencesAndMerges() {
		DataSourceMng.DataSourceItem a = new DataSourceMng.DataSourceItem();
		a.put("k", "v");
		assertEquals("v", a.getValueFromDSReference("ds://$[k]"));
		assertEquals("http://x/$[k]", a.getValueFromDSReference("ds://http://x/$[k]"));
		assertNull(a.getValueFromDSReference("k"));
		DataSourceMng.DataSourceItem b = new DataSourceMng.DataSourceItem();
		b.put("k", "w");
		// Merging overwrites existing keys, and merging null changes nothing.
		a.mergeFromDSI(b);
		a.mergeFromDSI(null);
		assertEquals("w", a.get("k"));
	}
}
