package sk.quadevia.taxiapp.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.LoginActivity;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.stubs.AppHost;
import sk.quadevia.taxiapp.stubs.DispatchServer;

/**
 * The messages (64), compose (1024) and dispatchers (16) pages and the receipts of a sent
 * message. PageMenu's buttons are behind the licence: the pages are opened directly, with the
 * data PageMenu gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class PageMessagesTest {

	private DispatchServer server;
	private HttpServer http;
	private AppHost host;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = new DispatchServer(0);
		host = new AppHost(server);
		http = loopbackHttp(host.app);
		server.send("drvlst;1;1_Jan Novak;1001");
		server.send("vehlst;1;7_BA-123AB;1002");
		server.send("usrlst;1;5_Anna;6_Boris;1003");
		LoginActivity login = host.startLogin();
		AppHost.runUntil(() -> count(login, R.id.spinnerDriver) == 1 && count(login, R.id.spinnerCar) == 1
				&& DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getWritableDatabase(), "dispatchers") == 2, 10000);
		main = host.login(login);
		assertNotNull(await("login;"));
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
		server.close();
		http.stop(0);
	}

	/** HTTP receipts (msgn), ping and the other server go to loopback only. */
	private static HttpServer loopbackHttp(Context app) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", x -> {
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		http.start();
		String loopback = "127.0.0.1:" + http.getAddress().getPort();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MyAppUtils.KEY_HTTP_HOST, loopback)
				.putString(MyAppUtils.KEY_PING_HOST, loopback).putString(MyAppUtils.KEY_SERVER2_IP, "127.0.0.1").commit();
		return http;
	}

	@Test
	public void messagesDispatchersAndComposePages() throws Exception {
		write(MyApp.FILE_TEMPLATES + ".txt", "Traffic jam\nI am at the stand\n");
		server.send("msg;5;1;7;901;Hello driver;2026-01-02 10:00:00;0;2001");
		assertNotNull(await("not;2001;"));

		Bundle menu = new Bundle();
		menu.putInt("actual_page", 2); // what PageMenu's messages button asks for
		MyPage messages = main.openPage(64, menu);
		assertEquals(PageMessages.PART_INBOX, flipper(messages).getDisplayedChild());
		View row = row(messages, R.id.listInbox, 0);
		assertEquals("Anna", text(row, R.id.txtDispatcher));
		assertEquals("Hello driver", text(row, R.id.txtMessage));

		MyPage dispatchers = main.openPage(16, null);
		assertNotNull(await("getond;"));
		server.send("ond;6;2002");
		assertNotNull(await("not;2002"));
		ListView list = (ListView) dispatchers.getLayout().findViewById(R.id.listView);
		assertEquals(2, list.getCount());
		assertEquals("Anna", text(row(dispatchers, R.id.listView, 0), R.id.txtName));
		assertEquals(View.INVISIBLE, row(dispatchers, R.id.listView, 0).findViewById(R.id.txtOnline).getVisibility());
		assertEquals(View.VISIBLE, row(dispatchers, R.id.listView, 1).findViewById(R.id.txtOnline).getVisibility());

		list.performItemClick(null, 1, list.getItemIdAtPosition(1)); // Boris
		MyPage compose = main.getPagerAdapter().getPageByKey(1024);
		Spinner target = (Spinner) compose.getLayout().findViewById(R.id.spinnerTarget);
		assertEquals(6, target.getSelectedItemId());
		compose.getLayout().findViewById(R.id.btnTemplates).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("I am at the stand", ((EditText) compose.getLayout().findViewById(R.id.editMessage)).getText().toString());
		compose.getLayout().findViewById(R.id.btnSend).performClick();

		assertTrue(await("msg;6;").contains(";I am at the stand;"));
		assertEquals(MyApp.MyMessage.MESSAGE_25.getMessage(), AppHost.latestToast());
		assertEquals(PageMessages.PART_SENT, flipper(messages).getDisplayedChild());
		assertEquals("I am at the stand", text(row(messages, R.id.listSent, 0), R.id.txtMessage));
		shadowOf(main).clickMenuItem(R.id.inbox); // the messages menu
		assertEquals(PageMessages.PART_INBOX, flipper(messages).getDisplayedChild());
	}

	@Test
	public void sentMessageGetsServerIdThenIsDelivered() throws Exception {
		MyPage compose = main.openPage(1024, null);
		((EditText) compose.getLayout().findViewById(R.id.editMessage)).setText("Where to?");
		compose.getLayout().findViewById(R.id.btnSend).performClick();
		String id = await("msg;5;").split(";")[2];

		server.send("msgid;" + id + ";777;2003");
		assertNotNull(await("not;2003"));
		assertEquals(777, MyApp.mDbHelper.getWritableDatabase()
				.compileStatement("SELECT server_id FROM messages_sent WHERE _id=" + id).simpleQueryForLong());
		MyPage messages = main.getPagerAdapter().getPageByKey(64);
		assertEquals(MyApp.mContext.getString(R.string.not_delivered), text(row(messages, R.id.listSent, 0), R.id.txtDateReceipt));

		server.send("msgn;5;777;2026-01-02 10:05:00;2004");
		assertNotNull(await("not;2004"));
		AppHost.runUntil(() -> AppHost.latestToast().contains("Anna"), 5000);
		assertEquals(MyApp.mContext.getString(R.string.delivered_to_dispatcher) + " (Anna) : Where to?", AppHost.latestToast());
		assertEquals("02.01 10:05", text(row(messages, R.id.listSent, 0), R.id.txtDateReceipt));
	}

	private static int count(LoginActivity login, int spinner) {
		return ((android.widget.Spinner) login.findViewById(spinner)).getCount();
	}

	private String await(String prefix) {
		String[] got = new String[1];
		AppHost.runUntil(() -> {
			try {
				return (got[0] = server.waitFor(prefix, 0)) != null;
			} catch (InterruptedException e) {
				return false;
			}
		}, 10000);
		return got[0];
	}

	private static ViewFlipper flipper(MyPage page) {
		return (ViewFlipper) page.getLayout().findViewById(R.id.viewFlipper);
	}

	private static View row(MyPage page, int listId, int position) {
		ListView list = (ListView) page.getLayout().findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void write(String name, String content) throws Exception {
		File file = new File(MyApp.PATH_SDCARD + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}
}
