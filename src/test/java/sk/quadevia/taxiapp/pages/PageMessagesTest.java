/*
 * Drives the messages, compose and dispatchers pages against the stub dispatch server. Login
 * stores two dispatchers and waits until the database holds them. Each test then pushes server
 * messages, reads the rows that the pages' adapters build, and clicks through the UI to send a
 * message. Every pushed message ends in an id that the app answers with a not message, so waiting
 * for that answer makes sure the app has handled the message before the UI is checked. The second
 * test follows a sent message from its local row id to the server id that msgid assigns, and then
 * to the delivery receipt msgn.
 */
package sk.quadevia.taxiapp.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevia.taxiapp.stubs.AppHost.received;
import static sk.quadevia.taxiapp.stubs.AppHost.text;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.stubs.AppHost;

/**
 * The messages (64), compose (1024) and dispatchers (16) pages and the receipts of a sent
 * message. PageMenu's buttons are behind the licence: the pages are opened directly, with the
 * data PageMenu gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class PageMessagesTest extends Hosted {

	/**
	 * The main screen returned by login; both tests open and look up their pages on it.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts logged in with both dispatchers stored.
		main = login(host);
	}

	/** Jan Novak logs in once the dispatchers Anna (5) and Boris (6) are known; HTTP receipts (msgn) and ping are answered ok. */
	public static MainActivity login(AppHost host) throws Exception {
		// Every HTTP request is answered with "ok", so receipts that the app posts over HTTP get a
		// reply.
		host.serveHttp(request -> "ok");
		// The user list names dispatcher ids 5 and 6, which the tests later expect as message
		// target and sender; the last field, 1003, is the message id.
		host.server.send("usrlst;1;5_Anna;6_Boris;1003");
		MainActivity main = host.loginDriver();
		// Blocks for up to 10 s until exactly two dispatcher rows exist, so no page reads the
		// dispatcher names before they are stored.
		AppHost.runUntil(() -> DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getWritableDatabase(), "dispatchers") == 2, 10000);
		return main;
	}

	@Test
	public void messagesDispatchersAndComposePages() throws Exception {
		// One template per line; the assertion after the dialog click ties dialog item 2 to the
		// second line.
		AppHost.write(MyApp.FILE_TEMPLATES + ".txt", "Traffic jam\nI am at the stand\n");
		// An incoming message from dispatcher 5 with message id 2001; waiting for "not;2001;"
		// guarantees it is stored before the messages page is opened.
		server.send("msg;5;1;7;901;Hello driver;2026-01-02 10:00:00;0;2001");
		assertNotNull(received(server, "not;2001;", 10000));

		Bundle menu = new Bundle();
		menu.putInt("actual_page", 2); // what PageMenu's messages button asks for
		MyPage messages = main.openPage(64, menu);
		// With actual_page 2 the flipper shows the inbox part.
		assertEquals(PageMessages.PART_INBOX, flipper(messages).getDisplayedChild());
		// Row 0 is the message just received, shown with the sender's name looked up from
		// dispatcher id 5.
		View row = row(messages, R.id.listInbox, 0);
		assertEquals("Anna", text(row, R.id.txtDispatcher));
		assertEquals("Hello driver", text(row, R.id.txtMessage));

		MyPage dispatchers = main.openPage(16, null);
		// Opening the dispatchers page makes the app ask which dispatchers are online.
		assertNotNull(received(server, "getond;", 10000));
		// Only dispatcher 6 is reported online, so row 0 (id 5) hides its online mark and row 1
		// (id 6) shows it.
		server.send("ond;6;2002");
		assertNotNull(received(server, "not;2002", 10000));
		ListView list = (ListView) dispatchers.getLayout().findViewById(R.id.listView);
		assertEquals(2, list.getCount());
		assertEquals("Anna", text(row(dispatchers, R.id.listView, 0), R.id.txtName));
		assertEquals(View.INVISIBLE, row(dispatchers, R.id.listView, 0).findViewById(R.id.txtOnline).getVisibility());
		assertEquals(View.VISIBLE, row(dispatchers, R.id.listView, 1).findViewById(R.id.txtOnline).getVisibility());

		list.performItemClick(null, 1, list.getItemIdAtPosition(1)); // Boris
		// The click opens the compose page itself, so the test fetches it by key instead of
		// opening it.
		MyPage compose = main.getPagerAdapter().getPageByKey(1024);
		Spinner target = (Spinner) compose.getLayout().findViewById(R.id.spinnerTarget);
		// The spinner's item id is the dispatcher id, here 6 for the clicked row.
		assertEquals(6, target.getSelectedItemId());
		compose.getLayout().findViewById(R.id.btnTemplates).performClick();
		// Picks the template from the dialog, which fills the message field.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("I am at the stand", text(compose.getLayout(), R.id.editMessage));
		compose.getLayout().findViewById(R.id.btnSend).performClick();

		// The outgoing message starts with the target dispatcher id, and the text stands as a
		// field of its own.
		assertTrue(received(server, "msg;6;", 10000).contains(";I am at the stand;"));
		assertEquals(MyApp.MyMessage.MESSAGE_25.getMessage(), AppHost.latestToast());
		// After sending, the messages page flips to its sent part with the new message first; the
		// inbox menu item flips it back.
		assertEquals(PageMessages.PART_SENT, flipper(messages).getDisplayedChild());
		assertEquals("I am at the stand", text(row(messages, R.id.listSent, 0), R.id.txtMessage));
		shadowOf(main).clickMenuItem(R.id.inbox); // the messages menu
		assertEquals(PageMessages.PART_INBOX, flipper(messages).getDisplayedChild());
	}

	@Test
	public void sentMessageGetsServerIdThenIsDelivered() throws Exception {
		// Opened without a bundle, the compose page targets dispatcher 5, as the "msg;5;" wait
		// below shows.
		MyPage compose = main.openPage(1024, null);
		((EditText) compose.getLayout().findViewById(R.id.editMessage)).setText("Where to?");
		compose.getLayout().findViewById(R.id.btnSend).performClick();
		// The third field of the outgoing msg is the local row id; for "msg;5;12;..." it is "12",
		// used below in msgid and in the SQL.
		String id = received(server, "msg;5;", 10000).split(";")[2];

		// msgid links local id to server id 777; the next line waits for the app to acknowledge
		// it.
		server.send("msgid;" + id + ";777;2003");
		assertNotNull(received(server, "not;2003", 10000));
		assertEquals(777, MyApp.mDbHelper.getWritableDatabase()
				.compileStatement("SELECT server_id FROM messages_sent WHERE _id=" + id).simpleQueryForLong());
		MyPage messages = main.getPagerAdapter().getPageByKey(64);
		// Until a receipt arrives, the sent row shows the not_delivered text.
		assertEquals(MyApp.mContext.getString(R.string.not_delivered), text(row(messages, R.id.listSent, 0), R.id.txtDateReceipt));

		// Delivery receipt from dispatcher 5 for server id 777, matched through the server_id
		// stored above.
		server.send("msgn;5;777;2026-01-02 10:05:00;2004");
		assertNotNull(received(server, "not;2004", 10000));
		// The delivery toast comes asynchronously, so the test waits until it names the
		// dispatcher.
		AppHost.runUntil(() -> AppHost.latestToast().contains("Anna"), 5000);
		assertEquals(MyApp.mContext.getString(R.string.delivered_to_dispatcher) + " (Anna) : Where to?", AppHost.latestToast());
		// The receipt time is shown as day.month hour:minute in place of the not-delivered text.
		assertEquals("02.01 10:05", text(row(messages, R.id.listSent, 0), R.id.txtDateReceipt));
	}

	/**
	 * The flipper whose displayed child tells which part of the messages page is visible.
	 */
	private static ViewFlipper flipper(MyPage page) {
		return (ViewFlipper) page.getLayout().findViewById(R.id.viewFlipper);
	}

	/**
	 * Builds a fresh row through the adapter with no view to reuse, so it works even when the
	 * ListView has not laid out its children.
	 */
	private static View row(MyPage page, int listId, int position) {
		ListView list = (ListView) page.getLayout().findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}
}
