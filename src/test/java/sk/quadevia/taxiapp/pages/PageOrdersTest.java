/*
 * Tests incoming orders against the stub server. ord pushes a single order and ordrs pushes a
 * batch; ordr, msgr and jobc remove one order each, and "not;-1" or an OK answer clears them all.
 * The helpers read the order table, the pager's current page id, the orders list and the count on
 * the orders menu button. They also drain started-activity intents to see whether the main screen
 * was reordered to the front. Taking an order is a two-step exchange: clicking a row once its 5 s
 * lockout is over shows a question, accepting it sends msgn, and the server's orda turns the order
 * into a job.
 */
package sk.quadevia.taxiapp.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevia.taxiapp.stubs.AppHost.text;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PageOrdersTest extends Hosted {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Dispatcher 5 is known, so order rows show its name.
		server.send("usrlst;1;5_Anna;1003");
		main = host.loginDriver();
	}

	/**
	 * ord;dispatcher;-;car;server id;text;sent#planned;-;job id;from;to;from gps;to gps;-;timeout;id
	 * (the texts differ from test to test: the app skips a message that repeats the last of its kind)
	 */
	private static String ord(int id, int serverId, String text, String from) {
		// Example: ord(2001, 500, "Audio", f) gives
		// "ord;5;0;7;500;Audio;...;0;900;f;SK#Airport;;;;30;2001". That is dispatcher 5, car 7,
		// server id 500, job id 900, timeout 30 and message id 2001.
		return "ord;5;0;7;" + serverId + ";" + text + ";2024-05-01 10:00:00#2024-05-01 10:30:00;0;900;" + from
				+ ";SK#Airport;;;;30;" + id;
	}

	/** one order of ordrs: dispatcher%server id%text%sent#planned%job id%from */
	private static String order(int serverId, String street) {
		// The job id is server id + 400, so order(501, "A") carries job id 901 and the pickup
		// place "SK#Center#A".
		return "5%" + serverId + "%Text%2024-05-01 10:00:00#2024-05-01 11:00:00%" + (serverId + 400) + "%SK#Center#" + street;
	}

	private int orderCount() {
		return MyApp.mDbHelper.getTableOrders().getOrderCount();
	}

	private int actualPageId() {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		// Maps the pager's current position to the id of the page shown there.
		return main.getPagerAdapter().getPage(pager.getCurrentItem()).getId();
	}

	private ListView list() {
		return (ListView) main.getPagerAdapter().getPageByKey(MyPage.PAGE_ORDERS).getLayout().findViewById(R.id.listView);
	}

	/** orders the orders page lists, -1 while it is not open */
	private int rows() {
		// Returns -1 rather than 0 so that "page not open" differs from "open but empty".
		return main.getPagerAdapter().getPageByKey(MyPage.PAGE_ORDERS) == null ? -1 : list().getCount();
	}

	private String menuOrders() {
		// The orders menu button; its text carries the order count in parentheses.
		return text(main, R.id.button8);
	}

	/** true when the app brought the main screen forward since the last call */
	private boolean mainBroughtForward() {
		boolean found = false;
		Intent i;
		// Drains every started intent, so the next call sees only intents started after this one;
		// any one match makes the result true.
		while ((i = shadowOf(host.app).getNextStartedActivity()) != null) {
			found |= i.getComponent().getClassName().equals(MainActivity.class.getName())
					&& (i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
		}
		return found;
	}

	private Dialog clickRow(int position) {
		ListView list = list();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		// Idling the main looper lets a dialog created by the click exist before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the latest dialog whether or not the click made one; callers compare identities
		// to tell.
		return ShadowDialog.getLatestDialog();
	}

	/** clicks the order until the question comes (an order can be taken 5 s after it arrived) */
	private Dialog awaitQuestion(Dialog before) {
		// Keeps clicking row 0 for up to 8 s until a dialog other than the given one appears, and
		// fails otherwise.
		assertTrue(AppHost.runUntil(() -> clickRow(0) != before, 8000));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void orderArrivesWithAudioAndIsTakenAsJob() throws Exception {
		byte[] audio = "ID3 address audio".getBytes();
		// A local HTTP server on an ephemeral loopback port serves the order's audio file.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/500.mp3", ex -> {
			ex.sendResponseHeaders(200, audio.length);
			ex.getResponseBody().write(audio);
			ex.close();
		});
		http.start();
		try {
			// The last part of the pickup place is the audio URL; the app saves the file under
			// PATH_DOWNLOADS by its file name.
			server.send(ord(2001, 500, "Audio", "SK#Center#http://127.0.0.1:" + http.getAddress().getPort() + "/500.mp3"));
			assertNotNull(server.waitFor("not;2001;", 5000));
			File file = new File(MyApp.PATH_DOWNLOADS + "500.mp3");
			// A matching file length is taken as proof that the download is complete.
			assertTrue("audio not downloaded", AppHost.runUntil(() -> file.length() == audio.length, 10000));
		} finally {
			// Stopped in finally, so the port is released even when the download check fails.
			http.stop(0);
		}
		assertTrue(mainBroughtForward());
		assertEquals(MyPage.PAGE_ORDERS, actualPageId());
		assertEquals(main.getText(R.string.orders) + " (1)", menuOrders());
		View row = list().getChildAt(0);
		assertEquals("Anna", text(row, R.id.txtDispatcher));
		// Shows the row's position over the total, here 1/1.
		assertEquals("1/1", text(row, R.id.txtPage));
		assertEquals("01.05 10:30", text(row, R.id.txtDateJob));
		// An audio place shows the audiotrack label instead of the URL.
		assertEquals(main.getText(R.string.audiotrack), text(row, R.id.txtPlaceFrom));
		assertEquals(View.VISIBLE, row.findViewById(R.id.txtTimeout).getVisibility());

		((AlertDialog) awaitQuestion(ShadowDialog.getLatestDialog())).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The acceptance is sent as msgn for dispatcher 5, server id 500 and job id 900.
		assertNotNull(AppHost.received(server, "msgn;5;500;900;1;1;0;0;", 5000));

		// orda for server id 500 turns the order into a job: the jobs page opens, one job exists
		// and the order is gone.
		server.send("orda;500;2002");
		assertNotNull(server.waitFor("not;2002", 5000));
		assertTrue(AppHost.runUntil(() -> actualPageId() == MyPage.PAGE_JOBS, 5000));
		assertEquals(1, MyApp.mDbHelper.getTableJobs().getJobCount());
		assertEquals(0, orderCount());
		assertEquals(MyApp.MyMessage.MESSAGE_7.getMessage(), AppHost.latestToast());
	}

	@Test
	public void ordersAreListedAndRemovedAndCleared() throws Exception {
		// Four orders in one ordrs, separated by '|', for server ids 501 to 504.
		server.send("ordrs;" + order(501, "A") + "|" + order(502, "B") + "|" + order(503, "C") + "|" + order(504, "D") + ";2001");
		assertNotNull(server.waitFor("not;2001", 5000));
		assertTrue(AppHost.runUntil(() -> rows() == 4, 5000));
		assertTrue(mainBroughtForward());
		assertEquals(main.getText(R.string.orders) + " (4)", menuOrders());
		assertEquals("4/4", text(list().getAdapter().getView(3, null, list()), R.id.txtPage));
		// a row view used again for another order shows that order
		View row = list().getAdapter().getView(0, null, list());
		// Reuses the row built for position 0 for position 1, so it must now show street B.
		list().getAdapter().getView(1, row, list());
		assertEquals("Center B ", text(row, R.id.txtPlaceFrom));

		// ordr removes order 501; msgr then removes 502 and jobc removes 503, each dropping one
		// row.
		server.send("ordr;501;2002");
		assertTrue(AppHost.runUntil(() -> rows() == 3, 5000));
		assertEquals(MyApp.MyMessage.MESSAGE_8.getMessage(), AppHost.latestToast());
		server.send("msgr;502;2003");
		assertTrue(AppHost.runUntil(() -> rows() == 2, 5000));
		server.send("jobc;503;2004");
		assertTrue(AppHost.runUntil(() -> rows() == 1, 5000));
		assertEquals(MyApp.MyMessage.MESSAGE_9.getMessage(), AppHost.latestToast());
		// Only order 504 (street D) remains.
		assertEquals("Center D ", text(list().getChildAt(0), R.id.txtPlaceFrom));
		assertEquals(main.getText(R.string.orders) + " (1)", menuOrders());

		server.send("not;-1"); // login receipt
		// The login receipt removes every order from the list and the table.
		assertTrue(AppHost.runUntil(() -> rows() == 0, 5000));
		assertEquals(0, orderCount());

		// A new order after the clearing proves that the OK answer below clears too.
		server.send("ordrs;" + order(505, "E") + ";2005");
		assertTrue(AppHost.runUntil(() -> orderCount() == 1, 5000));
		server.send("OK;" + MyDateUtils.dateFormatServer.format(MyAppUtils.now())); // the answer to navcom clears them too
		assertTrue(AppHost.runUntil(() -> orderCount() == 0, 5000));
	}

	@Test
	public void startUpOpensOrdersPageWhenOrdersWait() throws Exception {
		server.send("ordrs;" + order(501, "A") + ";2001");
		// the running main screen has had its new-orders broadcast (one still pending would reach it destroyed)
		assertTrue(AppHost.runUntil(() -> orderCount() == 1 && actualPageId() == MyPage.PAGE_ORDERS, 5000));
		// Destroys the running main screen and builds a new one from the main intent; with one
		// order stored it must open on the orders page again.
		host.mainController.pause().stop().destroy();
		main = Robolectric.buildActivity(MainActivity.class, MyAppUtils.getMainIntent()).setup().get();
		assertTrue(AppHost.runUntil(() -> actualPageId() == MyPage.PAGE_ORDERS, 5000));
	}

	@Test
	public void orderCanBeTakenOnlyFiveSecondsAfterArrival() throws Exception {
		// A single order with a street address, so the question text can be checked.
		server.send(ord(2001, 500, "Early", "SK#Center#Main street#5"));
		assertTrue(AppHost.runUntil(() -> rows() == 1 && list().getChildCount() == 1, 5000));
		View bar = list().getChildAt(0).findViewById(R.id.txtTimeout);
		assertEquals(View.VISIBLE, bar.getVisibility());
		Dialog before = ShadowDialog.getLatestDialog();
		// A click within the first 5 s brings no new dialog.
		assertSame(before, clickRow(0));
		Dialog question = awaitQuestion(before);
		assertTrue(question.isShowing());
		// The question came only once at least 5000 ms had passed since the order's receipt time.
		assertTrue(MyAppUtils.now() - MyApp.mDbHelper.getTableOrders().loadOrder("server_id", 500).getDateReceipt() >= 5000);
		AppHost.idle(5000);
		// After another 5 s the timeout bar of the row is hidden.
		assertEquals(View.GONE, bar.getVisibility());
		String texts = AppHost.texts(question.getWindow().getDecorView());
		// The question lists the pickup place with its parts joined by spaces.
		assertTrue(texts, texts.contains("Do you want to take this order?\nCenter Main street 5"));
	}

	@Test
	public void ordaForUnknownOrderMakesNoJob() throws Exception {
		server.send(ord(2001, 500, "Unknown", "SK#Center#Main street#5"));
		assertTrue(AppHost.runUntil(() -> orderCount() == 1, 5000));
		// orda names server id 999, which matches no stored order, so no job is made and order 500
		// stays.
		server.send("orda;999;2002");
		assertNotNull(server.waitFor("not;2002", 5000));
		assertEquals(0, MyApp.mDbHelper.getTableJobs().getJobCount());
		assertEquals(1, orderCount());
	}

	@Test
	public void repeatedOrderIdIsStoredOnceAndOthersKept() throws Exception {
		server.send(ord(2001, 500, "First", "SK#Center#Main street#5"));
		assertTrue(AppHost.runUntil(() -> orderCount() == 1, 5000));
		// Same server id 500 with a different text; the stored order keeps the first text.
		server.send(ord(2002, 500, "Second", "SK#Center#Main street#5"));
		assertNotNull(server.waitFor("not;2002;", 5000));
		assertEquals("First", MyApp.mDbHelper.getTableOrders().loadOrder("server_id", 500).getMessage());

		// A batch repeating id 500 next to a new 501 leaves exactly two orders.
		server.send("ordrs;" + order(500, "A") + "|" + order(501, "B") + ";2003");
		assertNotNull(server.waitFor("not;2003", 5000));
		assertTrue(AppHost.runUntil(() -> rows() == 2, 5000));
		assertEquals(2, orderCount());
	}
}
