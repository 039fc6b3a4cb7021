/*
 * Checks text messages from dispatch through to the preview screen. message() sends a msg line and
 * waits for the app's not acknowledgement. openPreview builds the screen and waits until its OK
 * button is enabled. The tests check storage in messages_inbox, msgn read receipts, oldest-first
 * order, replies saved in messages_sent, and bell earcons counted from TextToSpeech log lines.
 * They also cover XML messages that move the app to another server or force a logout. setUp writes
 * the bell sound and the message config before logging in.
 */
package sk.quadevia.taxiapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevia.taxiapp.stubs.AppHost.received;
import static sk.quadevia.taxiapp.stubs.AppHost.text;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.database.Cursor;
import android.widget.ViewSwitcher;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.pages.PageMessagesTest;
import sk.quadevia.taxiapp.stubs.AppHost;
import sk.quadevia.taxiapp.stubs.DispatchServer;

/**
 * Text messages from the dispatch stand-in to the preview screen. The licence stays closed, so
 * the screen (FUNCTION_RECEIVE_MESSAGE) and its reply part (MENU_COMPOSE_MESSAGE) are opened
 * directly, behind their gates.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagePreviewActivityTest extends Hosted {

	private MainActivity main;
	/**
	 * Each message gets the next notification number, starting at 2000, so every awaited
	 * acknowledgement is distinct.
	 */
	private int notification = 2000;

	@Before
	public void setUp() throws Exception {
		AppHost.write(MyApp.DIRECTORY_SOUNDS + "bell.mp3", "bell"); // loaded when the TTS engine answers at start
		AppHost.write(MyApp.DIRECTORY_DATA + "messages.nca", "14|bell.mp3|false; 1; 0\n"); // message 14 rings twice
		main = PageMessagesTest.login(host);
	}

	@Test
	public void textMessageIsStoredShownConfirmedAndAnswered() throws Exception {
		AppHost.write(MyApp.FILE_ANSWERS + ".txt", "On my way;in 5 min\n");
		// The receiver is registered before sending, so both broadcasts are caught.
		List<Intent> news = broadcasts(MyApp.APP_EVENT_NEW_MESSAGE);
		message(5, 901, "Hello <b>driver</b>");
		message(6, 902, "Call the office");
		AppHost.runUntil(() -> news.size() == 2, 5000);
		assertEquals(901, news.get(0).getLongExtra("server_id", 0));
		// Both arrivals are stored unread.
		assertEquals(2, count("SELECT * FROM messages_inbox WHERE date_read IS NULL"));

		MessagePreviewActivity preview = openPreview().get();
		assertEquals("Anna", text(preview, R.id.txtSender));
		// The <b> markup is rendered, so the text reads without tags.
		assertEquals("Hello driver", text(preview, R.id.txtMessage));
		// txtDateSent shows the send time that message() puts in every line, as day.month
		// hours:minutes.
		assertEquals("02.01 10:00", text(preview, R.id.txtDateSent));
		// The receipt time is set on arrival, so it is read back from the row.
		assertEquals(MyDateUtils.dateFormatMessage.format(MyApp.mDbHelper.getWritableDatabase()
				.compileStatement("SELECT date_receipt FROM messages_inbox WHERE server_id=901").simpleQueryForLong()),
				text(preview, R.id.txtDateReceipt));
		assertEquals(1, bells()); // the bell rings through TTS (speech is behind FUNCTION_TTS)
		AppHost.idle(10000);
		assertEquals(2, bells()); // and again until the message is confirmed

		preview.findViewById(R.id.btnOk).performClick();
		// Confirming sends the msgn receipt for 901 and moves on to the next unread message.
		assertTrue(received(server, "msgn;5;901;0;1;0;0;0;", 10000).length() > 0);
		assertEquals("Boris", text(preview, R.id.txtSender));

		openReply(preview);
		long bells = bells();
		// Sending an empty reply toasts MESSAGE_14, and the config rings message 14's bell twice.
		preview.findViewById(R.id.btnSend).performClick();
		assertEquals(MyApp.MyMessage.MESSAGE_14.getMessage(), AppHost.latestToast());
		assertEquals(bells + 2, bells());
		preview.findViewById(R.id.btnTemplates).performClick();
		AlertDialog answers = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(answers).clickOnItem(1);
		assertEquals("On my way;in 5 min", text(preview, R.id.editMessage));
		preview.findViewById(R.id.btnSend).performClick();

		String msg = received(server, "msg;6;", 10000);
		// The template's ';' goes out as ',', because ';' separates the protocol's fields. The
		// number after msg;6; is the row ID saved in messages_sent.
		assertTrue(msg, msg.startsWith("msg;6;" + sentId("On my way,in 5 min") + ";On my way,in 5 min;"));
		// Message 902 ends up both read and replied to. The screen closes once nothing unread is
		// left.
		assertEquals(1, count("SELECT * FROM messages_inbox WHERE server_id=902 AND date_read IS NOT NULL AND date_reply IS NOT NULL"));
		assertTrue(preview.isFinishing());
	}

	@Test
	public void readReceiptIsSentOncePerMessage() throws Exception {
		message(5, 901, "First");
		message(5, 902, "Second");
		// A duplicate 901 must not add a second receipt. The receipts end as exactly 901 then 902.
		message(5, 901, "First"); // the server resends a message it already gave
		ActivityController<MessagePreviewActivity> controller = openPreview();
		MessagePreviewActivity preview = controller.get();
		preview.findViewById(R.id.btnOk).performClick();
		assertEquals("Second", text(preview, R.id.txtMessage));
		// Stopping and starting reloads the current message. Its buttons stay disabled until that
		// finishes.
		controller.stop().start(); // screen off and on: the same message again
		assertFalse(preview.findViewById(R.id.btnPlay).isEnabled() || preview.findViewById(R.id.btnReply).isEnabled()); // until it is loaded
		AppHost.runUntil(() -> preview.findViewById(R.id.btnOk).isEnabled(), 5000);
		assertEquals("Second", text(preview, R.id.txtMessage));
		preview.findViewById(R.id.btnOk).performClick();
		assertNotNull(received(server, "msgn;5;902;", 10000));
		assertTrue(preview.isFinishing());
		// The extra 1.5 s gives a late duplicate receipt time to show up before counting.
		AppHost.runUntil(() -> false, 1500);
		List<String> receipts = server.getReceived().stream().filter(m -> m.startsWith("msgn;"))
				.map(m -> m.split(";")[2]).collect(Collectors.toList());
		assertEquals(List.of("901", "902"), receipts);
	}

	@Test
	public void unreadMessagesAreShownOldestFirst() throws Exception {
		// Server IDs 903, 901 and 902 are sent in that order. The preview shows them in arrival
		// order, not by server ID.
		message(5, 903, "One");
		message(6, 901, "Two");
		message(5, 902, "Three");
		MessagePreviewActivity preview = openPreview().get();
		for (String expected : new String[] { "One", "Two", "Three" }) {
			assertEquals(expected, text(preview, R.id.txtMessage));
			preview.findViewById(R.id.btnOk).performClick();
		}
		assertTrue(preview.isFinishing());
	}

	@Test
	public void xmlMessageFollowsItsElementsAndOtherTextStaysPlain() throws Exception {
		// Port 0 lets the system choose a free port for the second server.
		DispatchServer other = new DispatchServer(0);
		try {
			// The config's ip and port become the server address, and only its msg text is stored.
			// Plain text with < and > is stored unchanged.
			message(5, 901, "<config><ip>127.0.0.1</ip><port>" + other.getPort() + "</port><msg>Moving to the new server</msg></config>");
			message(5, 902, "Price < 10 > 5 / km");
			Cursor c = MyApp.mDbHelper.getWritableDatabase().rawQuery("SELECT message FROM messages_inbox ORDER BY _id", null);
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("Moving to the new server", c.getString(0));
			c.moveToNext();
			assertEquals("Price < 10 > 5 / km", c.getString(0));
			c.close();
			assertEquals(other.getPort(), MyAppUtils.getServerPort());

			server.close(); // the connection drops: the app comes back on the new address
			// After the drop, the app reconnects on the new port, and the first line it sends
			// there is navcom.
			assertTrue(AppHost.runUntil(() -> other.getReceived().stream().anyMatch(m -> m.startsWith("navcom;")), 15000));
			assertTrue(other.getReceived().toString(), other.getReceived().get(0).startsWith("navcom;"));

			List<Intent> logouts = broadcasts(MyApp.APP_EVENT_FORCE_LOGOUT);
			// A config with off set to true broadcasts a forced logout with the stop-immediately
			// extra. Nothing is stored, so the row count stays at 2.
			other.send("msg;5;1;7;903;<config><off>true</off></config>;2026-01-02 10:00:00;0;2100");
			assertTrue(AppHost.runUntil(() -> logouts.size() == 1, 10000));
			assertTrue(logouts.get(0).getBooleanExtra(MainActivity.EXTRA_STOP_IMEDIATELLY, false));
			assertEquals(2, count("SELECT * FROM messages_inbox")); // nothing to store
		} finally {
			// The second server is closed even when an assertion fails.
			other.close();
		}
	}

	/** The local broadcasts of the action, as they come. */
	private List<Intent> broadcasts(String action) {
		List<Intent> got = new ArrayList<Intent>();
		// The receiver stays registered for the rest of the test. The returned list grows as
		// broadcasts arrive.
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(action));
		return got;
	}

	/** The stand-in sends a text message (msg type 0) and the app acknowledges it. */
	private void message(long dispatcher, long serverId, String text) throws Exception {
		int n = notification++;
		server.send("msg;" + dispatcher + ";1;7;" + serverId + ";" + text + ";2026-01-02 10:00:00;0;" + n);
		assertNotNull(received(server, "not;" + n + ";", 10000));
	}

	/** NewMessage opens the preview only where the licence allows it: opened here directly. */
	private ActivityController<MessagePreviewActivity> openPreview() {
		// The message loads only after setup returns, so the test waits up to 5 s for OK to
		// enable.
		ActivityController<MessagePreviewActivity> controller = Robolectric.buildActivity(MessagePreviewActivity.class).setup();
		assertTrue(AppHost.runUntil(() -> controller.get().findViewById(R.id.btnOk).isEnabled(), 5000));
		return controller;
	}

	/** The reply part, behind MENU_COMPOSE_MESSAGE: what onCreate and the reply button do where the licence allows it. */
	private static void openReply(MessagePreviewActivity preview) throws Exception {
		// initializeReplyLayout is private, so reflection calls it. showNext then swaps to the
		// reply view.
		Method init = MessagePreviewActivity.class.getDeclaredMethod("initializeReplyLayout");
		init.setAccessible(true);
		init.invoke(preview);
		((ViewSwitcher) preview.findViewById(R.id.switcher)).showNext();
	}

	private static long bells() {
		// Each TextToSpeech log line that starts with playEarcon counts as one bell.
		return ShadowLog.getLogsForTag("TextToSpeech").stream().filter(l -> l.msg.startsWith("playEarcon")).count();
	}

	private static int count(String sql) {
		// The cursor is closed after counting, so repeated calls leave no open cursors.
		Cursor c = MyApp.mDbHelper.getWritableDatabase().rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static long sentId(String message) {
		// simpleQueryForLong throws if no row in messages_sent matches the text exactly.
		return MyApp.mDbHelper.getWritableDatabase()
				.compileStatement("SELECT _id FROM messages_sent WHERE message='" + message + "'").simpleQueryForLong();
	}
}
