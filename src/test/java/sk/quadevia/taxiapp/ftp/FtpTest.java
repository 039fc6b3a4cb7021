package sk.quadevia.taxiapp.ftp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.PrefActivity;
import sk.quadevia.taxiapp.stubs.AppHost;

/** The app's FTP client against Apache FtpServer on 127.0.0.1:21 (the port the app connects to). */
@RunWith(RobolectricTestRunner.class)
public class FtpTest extends Hosted {

	/**
	 * Device id set on the telephony shadow. It names the device folder on the server.
	 */
	private static final String IMEI = "356938035643809";
	private FtpServer ftp;
	private File deviceFolder;

	@Before
	public void setUp() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("taxi");
		user.setPassword("secret");
		// A new temporary home per test keeps files from one test out of the next test's folder
		// checks.
		user.setHomeDirectory(Files.createTempDirectory("ftp").toString());
		// Write permission lets the app upload logs into the user's home.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		deviceFolder = new File(user.getHomeDirectory(), "nca/" + IMEI);
		(ftp = factory.createServer()).start();
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		AppHost.prefs().putString("ftp.username", "taxi").putString("ftp.password", "secret").commit();
	}

	@After
	public void tearDown() {
		// Stopping releases port 21; a second server started by the next setUp could not bind it
		// otherwise.
		ftp.stop();
	}

	@Test
	public void preferencesPageDownloadsAndAppliesTheDeviceConfiguration() throws Exception {
		deviceFolder.mkdirs();
		// The folder holds one configuration file and one text file. Only the configuration is
		// expected to arrive, as the readme check below shows.
		Files.write(new File(deviceFolder, "car.cfg").toPath(), "connection.timeout_message=45\nftp.log_upload=true\n".getBytes());
		Files.write(new File(deviceFolder, "readme.txt").toPath(), "-\n".getBytes());
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
		shadowOf((ListView) pref.findViewById(R.id.listView)).performItemClick(4);
		// ftp.log_upload turning on is the sign that car.cfg was downloaded and applied; the
		// timeout value is checked afterwards.
		assertTrue(AppHost.runUntil(() -> MyAppUtils.isFtpLogUploadOn(), 15000));
		assertEquals(45, MyAppUtils.getTimeoutMessage());
		assertFalse(new File(MyApp.PATH_SDCARD + "data/readme.txt").exists());
	}

	@Test
	public void serviceRestartAndEveryHundredthPingCheckUploadFinishedLogs() throws Exception {
		File logs = new File(MyApp.PATH_SDCARD + "log");
		AppHost.write("log/id-0_12-12-2026_08-00-00.log", "Datum\n"); // saveLogCat's file
		AppHost.prefs().putBoolean("ftp.log_upload", true).commit();
		MyAppUtils.saveMainActivityRunning(true); // the app was not ended by the driver
		host.startService();
		// On service start the existing finished log is uploaded into the device folder within 15
		// s.
		assertTrue(AppHost.runUntil(() -> new File(deviceFolder, "id-0_12-12-2026_08-00-00.log").exists(), 15000));
		AppHost.runUntil(() -> server.isConnected(), 10000);
		// Writes a line so the connection log is not empty; the upload check below expects a file
		// longer than 0 bytes.
		MyApp.mLogConn.writeln("48.14,17.10", false);
		// The uploaded name of the connection log is its .txt name with .log instead.
		String finished = MyApp.mLogConn.getFileName().replace(".txt", ".log");
		// Advances the clock by 100 × 15000 ms = 1500000 ms, enough for the periodic upload check
		// to run.
		AppHost.idle(100 * 15000);
		assertTrue(AppHost.runUntil(() -> new File(deviceFolder, finished).length() > 0, 15000));
		assertTrue(AppHost.runUntil(() -> !new File(logs, finished).exists(), 5000)); // sent files are deleted
		// The log currently in use stays on the device; only finished logs are sent and deleted.
		assertTrue(new File(logs, MyApp.mLog.getFileName()).exists());
		// Exactly two files reach the server: the log uploaded at start and the connection log.
		assertEquals(2, deviceFolder.list().length);
	}
}
