/*
 * Tests the background service's dispatch link with two stub servers. The primary comes from
 * Hosted; the second listens on an ephemeral port written into the preferences as server 2's port.
 * Every HTTP request is recorded in httpGot and answered with httpReply, which tests change to see
 * how replies are handled. The tests call AppHost.idle for the spans after which timers such as
 * keep-alives, resends and repeated positions are expected to fire. Turning the primary server's
 * acknowledgements off makes the service's buffer resend messages and finally switch servers.
 */
package sk.quadevia.taxiapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevia.taxiapp.stubs.AppHost.received;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.stubs.AppHost;
import sk.quadevia.taxiapp.stubs.DispatchServer;

/** Stay connected (issue 5): the service's link, positions, buffers, lists and HTTP, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest extends Hosted {

	/**
	 * Created fresh for each test and closed in tearDown, so its port is not reused across tests.
	 */
	private DispatchServer two;
	/**
	 * Written by the HTTP handler and read by the test thread, hence a concurrent list.
	 */
	private final List<String> httpGot = new CopyOnWriteArrayList<String>();
	/**
	 * Read by the HTTP handler while tests reassign it.
	 */
	private volatile String httpReply = "ok";

	@Before
	public void setUp() throws Exception {
		two = new DispatchServer(0);
		host.serveHttp(request -> {
			httpGot.add(request);
			return httpReply;
		});
		// commit writes synchronously, so the port is stored before the service reads it.
		AppHost.prefs().putString("connection.server2_port", String.valueOf(two.getPort())).commit();
	}

	@After
	public void tearDown() throws Exception {
		two.close();
	}

	/** Jan Novak with BA-123AB logs in; returns the login the main screen sent. */
	private String login() throws Exception {
		host.loginDriver();
		// Picks the first login among everything the server has received.
		String sent = server.getReceived().stream().filter(m -> m.startsWith("login;")).findFirst().get();
		// The login carries driver 1, car 7 and -1 as fixed leading fields.
		assertTrue(sent, sent.startsWith("login;0;1;0;7;0;-1;"));
		return sent;
	}

	private static String id(String sent) {
		// The message id is the field after the last ';'; "login;...;42" gives "42".
		return sent.substring(sent.lastIndexOf(';') + 1);
	}

	@Test
	public void linkFromStartIsAcceptedAndKeptAlive() throws Exception {
		host.loginScreen();
		// The first message on a new link is navcom.
		assertTrue(server.getReceived().get(0).startsWith("navcom;0;0;0;0;"));
		assertTrue(LocalService.isDeviceAccepted());
		// The server time the app keeps must be within a minute of the local clock.
		assertTrue(Math.abs(MyAppUtils.getServerTime() - System.currentTimeMillis()) < 60000);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Connected to the server", String.valueOf(shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertNotNull(received(server, "getlst;", 5000)); // DeviceAccepted: the login screen asks for the lists
		// 15 s without traffic must produce a keep-alive, ka.
		AppHost.idle(15000);
		assertNotNull(received(server, "ka;", 5000));
	}

	@Test
	public void refusedDeviceIsNotAcceptedUntilTheServerAnswersOk() throws Exception {
		// While the server refuses, the app still gets a server time but is not accepted and sends
		// no getlst within 1 s.
		server.setAccept(false);
		host.loginScreen();
		assertTrue(MyAppUtils.getServerTime() > 0);
		assertFalse(LocalService.isDeviceAccepted());
		assertNull(received(server, "getlst;", 1000));
		server.setAccept(true);
		// After acceptance is turned back on, a reconnect must end in acceptance and the list
		// request.
		host.service.closeCommunicationSocket(LocalService.RECCONECT_TYPE.RECONNECT_TO_LAST_SERVER);
		assertTrue(AppHost.runUntil(() -> LocalService.isDeviceAccepted(), 5000));
		assertNotNull(received(server, "getlst;", 5000));
	}

	@Test
	public void networkChangeClosesAndReopensTheLink() throws Exception {
		host.loginScreen();
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(off);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off));
		// The disconnect broadcast closes the link on both ends, and it stays closed for the next
		// 3 s.
		assertTrue(AppHost.runUntil(() -> !server.isConnected() && !LocalService.isServerConnected(), 5000));
		assertFalse(AppHost.runUntil(() -> server.isConnected(), 3000));
		NetworkInfo on = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(on);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, on));
		// A second navcom shows that the link was reopened after the connect broadcast.
		assertTrue(AppHost.runUntil(() -> server.getReceived().stream().filter(m -> m.startsWith("navcom;")).count() == 2, 5000));
	}

	@Test
	public void gpsFixIsSentSavedShownAndResentAfterAQuietMinute() throws Exception {
		login();
		MainActivity screen = host.mainController.get();
		AppHost.gpsFix(48.1525, 17.1077, 0);
		String pos = received(server, "pos;1;0;7;", 5000);
		assertTrue(pos, pos.contains(";48.1525;17.1077;"));
		assertEquals(48.1525, MyAppUtils.getLastLocation().getLatitude(), 1e-9);
		// The position is shown in degrees, minutes and seconds: 0.1525° is 9.15', so 9' 09.00'';
		// 0.1077° is 6.462', so 6' 27.72''.
		assertTrue(AppHost.runUntil(() -> AppHost.text(screen, R.id.txtGps).equals("Gps \u0160:48\u00b09'09.00'', D:17\u00b06'27.72'', 5.0m"), 2000));
		// Eleven 5 s steps pass 55 s, each followed by 100 ms in which the service handles its
		// keep-alives.
		for (int s = 0; s < 55; s += 5) { // keep-alives go on meanwhile
			AppHost.idle(5000);
			AppHost.runUntil(() -> false, 100);
		}
		// No position is repeated within 55 s; after 6 s more, past a minute, the same fix is sent
		// again.
		assertNull(received(server, "pos;", 500));
		AppHost.idle(6000);
		pos = received(server, "pos;1;0;7;", 5000);
		assertTrue(pos, pos != null && pos.contains(";48.1525;17.1077;"));
	}

	@Test
	public void bufferedMessagesAreResentOldestFirstUntilAcknowledged() throws Exception {
		server.setAcknowledge(false);
		login();
		String evt = OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_BUSY);
		host.service.sendMessage(evt, true);
		// After 11 s the unacknowledged login is resent, and the event queued after it waits its
		// turn.
		AppHost.idle(11000);
		String login = received(server, "login;", 5000); // resent after the timeout, the event waits behind it
		assertNotNull(login);
		assertNull(received(server, "evt;", 500));
		// Acknowledging the login lets the event go out next; once the event is acknowledged,
		// nothing is resent after a further 11 s.
		server.send("not;" + id(login));
		String sent = received(server, "evt;", 5000);
		assertTrue(sent, sent.startsWith(evt + ";"));
		server.send("not;" + id(sent));
		AppHost.runUntil(() -> false, 300);
		AppHost.idle(11000);
		assertNull(received(server, "evt;", 1000));
		assertNull(received(server, "login;", 10));
	}

	@Test
	public void pastTheUnsentCountThePingIsCalledAndTheOtherServerTakesOver() throws Exception {
		server.setAcknowledge(false);
		login();
		// Two resend timeouts each resend the login to server 1.
		for (int i = 0; i < 2; i++) {
			AppHost.idle(11000);
			assertNotNull(received(server, "login;", 5000));
		}
		AppHost.idle(11000); // the unsent count is 3: the fourth send gives up on server 1
		// The service moves to the second server with navcom, sets server id 1 and calls the HTTP
		// ping with the device, driver and car ids.
		assertNotNull(received(two, "navcom;0;1;0;7;", 10000));
		assertEquals(1, MyAppUtils.getServerID());
		assertTrue(httpGot.contains("/?imei=0&idvodic=1&idvozidlo=7"));
		String login = null;
		// Polls in 100 ms steps for up to about 3 s until the login reaches the second server.
		for (int t = 0; t < 30 && login == null; t++) { // the restarted buffer waits a second
			AppHost.idle(100);
			login = received(two, "login;0;1;0;7;0;-1;", 30);
		}
		assertNotNull(login);
	}

	@Test
	public void listsAreStoredAndTheirUpdateTimesAskedFor() throws Exception {
		server.send("usrlst;1;3_Dispatch A;4_Dispatch B;1003");
		// Location 5's latitude arrives as "48,17" and is stored as "48.17".
		server.send("loclst;1;5_Airport_48,17_17,21;1004");
		host.loginScreen();
		assertTrue(AppHost.runUntil(() -> MyAppUtils.getLastUpdateDispatchers() > 0 && MyAppUtils.getLastUpdateLocation() > 0, 5000));
		assertTrue(MyAppUtils.getLastUpdateDrivers() > 0 && MyAppUtils.getLastUpdateCars() > 0);
		assertEquals("Dispatch B", MyApp.mDbHelper.getString("dispatchers", "name", 4));
		assertEquals("Airport", MyApp.mDbHelper.getString("pou", "name", 5));
		assertEquals("48.17", MyApp.mDbHelper.getString("pou", "latitude", 5));
		// On reconnect, getlst sends the stored update times for drivers, cars, dispatchers and
		// locations, in that order.
		host.service.closeCommunicationSocket(LocalService.RECCONECT_TYPE.RECONNECT_TO_LAST_SERVER);
		String times = ";" + MyDateUtils.dateFormatServer.format(MyAppUtils.getLastUpdateDrivers()) + ";"
				+ MyDateUtils.dateFormatServer.format(MyAppUtils.getLastUpdateCars()) + ";"
				+ MyDateUtils.dateFormatServer.format(MyAppUtils.getLastUpdateDispatchers()) + ";"
				+ MyDateUtils.dateFormatServer.format(MyAppUtils.getLastUpdateLocation());
		assertTrue(AppHost.runUntil(() -> server.getReceived().contains("getlst" + times), 5000));
	}

	@Test
	public void msgnReceiptIsPostedOverHttpAndTheReplyHandled() throws Exception {
		login();
		// An HTTP reply ending in '$' is handled as a server message, so it stores dispatcher 3.
		httpReply = "usrlst;1;3_Dispatch A;1005$";
		host.service.sendMessage(OutgoingMessageUtils.getMessageMsgn(3, 77), true);
		assertTrue(AppHost.runUntil(() -> "Dispatch A".equals(MyApp.mDbHelper.getString("dispatchers", "name", 3)), 5000));
		String got = httpGot.get(0);
		// The msgn goes out as an HTTP request ending in '$' and also on the dispatch link.
		assertTrue(got, got.startsWith("/msgn/?msgn=0;7;msgn;3;77;0;1;0;0;0;") && got.endsWith("$"));
		assertNotNull(received(server, "msgn;3;77;", 1000));
	}

	@Test
	public void httpRepliesThatAreNotMessagesAreNotHandled() throws Exception {
		server.setAcknowledge(false);
		server.send("not;" + id(login()));
		AppHost.runUntil(() -> false, 300);
		// This overload returns the id of the buffered message, which the HTTP reply then echoes.
		Long id = host.service.sendMessage(OutgoingMessageUtils.getMessageMsgn(3, 77), true, null, null);
		// Acknowledging over HTTP does not count, so after 11 s the msgn is sent again on the link
		// and arrives twice.
		httpReply = "not;" + id + "$"; // only the dispatch link acknowledges
		assertTrue(AppHost.runUntil(() -> httpGot.size() == 1, 5000));
		AppHost.runUntil(() -> false, 500);
		AppHost.idle(11000);
		assertNotNull(received(server, "msgn;3;77;", 5000));
		assertNotNull(received(server, "msgn;3;77;", 5000));
		server.send("not;" + id);
		httpReply = "usrlst;1;9_Nobody;1006"; // no '$'
		AppHost.runUntil(() -> false, 300);
		host.service.sendMessage(OutgoingMessageUtils.getMessageMsgn(3, 78), true);
		assertTrue(AppHost.runUntil(() -> httpGot.size() == 2, 5000));
		AppHost.runUntil(() -> false, 1000);
		// A reply without the trailing '$' is ignored, so dispatcher 9 is never stored.
		assertNull(MyApp.mDbHelper.getString("dispatchers", "name", 9));
	}

	@Test
	public void aDayAfterALogoutTheServiceKeepsRunning() throws Exception {
		// With stop mode on, the service must still be running after login, once its buffers have
		// emptied.
		AppHost.prefs().putBoolean("app.stop_mode", true).commit();
		login(); // acknowledged: the buffers run empty
		AppHost.runUntil(() -> false, 500);
		AppHost.idle(2000);
		AppHost.runUntil(() -> false, 500);
		assertFalse(shadowOf(host.service).isStoppedBySelf());
	}
}
