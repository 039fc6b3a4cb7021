package sk.quadevia.taxiapp.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.LoginActivity;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.messages.MsgStands;
import sk.quadevia.taxiapp.stubs.AppHost;
import sk.quadevia.taxiapp.stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class PageStandsTest {

	/** name_total_today_cars_id_lat_lng_radius */
	public static final String STANDS = "stands;Hlavna_120_8_2_12_48,1486_17,1077_100;Letisko_40_3_0_13_48,1700_17,2100_150;-4;";

	private DispatchServer server;
	private AppHost host;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		MsgStands.refreshed = false; // a new process
		server = new DispatchServer(0);
		host = new AppHost(server);
		main = login(host);
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	/** the driver Jan Novak logs in with the car BA-123AB; the cars KE-555AA and ZA-999ZZ are known too */
	public static MainActivity login(AppHost host) {
		host.server.send("drvlst;1;1_Jan Novak;1001");
		host.server.send("vehlst;1;7_BA-123AB;3_KE-555AA;9_ZA-999ZZ;1002");
		LoginActivity login = host.startLogin();
		Spinner cars = (Spinner) login.findViewById(R.id.spinnerCar);
		assertTrue(AppHost.runUntil(() -> cars.getCount() == 3, 10000));
		MainActivity main = host.login(login);
		assertNotNull(await(host.server, "login;"));
		return main;
	}

	/** waits for what the app sends, running the main looper meanwhile */
	public static String await(DispatchServer server, String prefix) {
		String[] m = new String[1];
		AppHost.runUntil(() -> {
			try {
				return (m[0] = server.waitFor(prefix, 1)) != null;
			} catch (InterruptedException e) {
				return true;
			}
		}, 5000);
		return m[0];
	}

	/** the texts a view shows, one a line */
	public static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** the last dialog shown, once it is showing and shows the text */
	public static Dialog awaitDialog(String text) {
		assertTrue("no dialog with " + text, AppHost.runUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
		}, 5000));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void standsPageShowsStandsAndRefreshes() throws Exception {
		main.openPage(MyPage.PAGE_STANDS, null);
		assertNotNull(await(server, "getstands;-4;"));
		server.send(STANDS + "1101");
		ListView list = (ListView) main.getPagerAdapter().getPageByKey(MyPage.PAGE_STANDS).getLayout().findViewById(R.id.listView);
		assertTrue(AppHost.runUntil(() -> list.getChildCount() == 2, 5000));
		assertEquals("Hlavna\n2\n8 / 120\n", texts(list.getChildAt(0)));
		assertEquals("Letisko\n0\n3 / 40\n", texts(list.getChildAt(1)));

		main.openPage(MyPage.PAGE_STANDS, null); // open again: asks again
		assertNotNull(await(server, "getstands;-4;"));
		server.send("stands;Hlavna_121_9_3_12_48,1486_17,1077_100;Letisko_40_3_0_13_48,1700_17,2100_150;-4;1102");
		assertTrue(AppHost.runUntil(() -> texts(list.getChildAt(0)).equals("Hlavna\n3\n9 / 121\n"), 5000));
	}

	@Test
	public void standRefusingTheJobIsShown() throws Exception {
		server.send("msgstandr;12;1103");
		assertNotNull(await(server, "not;1103"));
		assertTrue(AppHost.runUntil(() -> Integer.valueOf(MainActivity.DIALOG_STAND_REJECT_JOB)
				.equals(shadowOf(main).getLastShownDialogId()), 5000));
		// Robolectric's showDialog asks only onCreateDialog(int); Android asks onCreateDialog(int, Bundle)
		Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
		create.setAccessible(true);
		((Dialog) create.invoke(main, MainActivity.DIALOG_STAND_REJECT_JOB, null)).show();
		awaitDialog(main.getText(R.string.stand_reject_job).toString());
	}

	@Test
	public void standOrderWithSeveralFieldsListsEachCarOnce() throws Exception {
		server.send("stand;12;7,3;9;1104");
		Dialog d = awaitDialog("1. BA-123AB");
		assertTrue(texts(d.getWindow().getDecorView()).contains("1. BA-123AB\n2. KE-555AA\n3. ZA-999ZZ\n\n"));
	}
}
