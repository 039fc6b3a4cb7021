/*
 * Tests the stands page and the stand messages. Setup clears MsgStands.refreshed and logs in with
 * three known cars. Opening the stands page sends getstands, and the stands reply fills the list;
 * opening it again asks again and updates the rows. msgstandr and stand messages each raise a
 * dialog that the tests find by its text.
 */
package sk.quadevia.taxiapp.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevia.taxiapp.stubs.AppHost.awaitDialog;
import static sk.quadevia.taxiapp.stubs.AppHost.received;
import static sk.quadevia.taxiapp.stubs.AppHost.texts;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.messages.MsgStands;
import sk.quadevia.taxiapp.stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PageStandsTest extends Hosted {

	/** name_total_today_cars_id_lat_lng_radius */
	public static final String STANDS = "stands;Hlavna_120_8_2_12_48,1486_17,1077_100;Letisko_40_3_0_13_48,1700_17,2100_150;-4;";
	/** the driver's car BA-123AB first; the cars KE-555AA and ZA-999ZZ are known too */
	public static final String CARS = "vehlst;1;7_BA-123AB;3_KE-555AA;9_ZA-999ZZ;1002";

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// refreshed is static and would survive from an earlier test in the same JVM.
		MsgStands.refreshed = false; // a new process
		main = host.loginDriver(CARS);
	}

	@Test
	public void standsPageShowsStandsAndRefreshes() throws Exception {
		main.openPage(MyPage.PAGE_STANDS, null);
		// The stands request carries -4, the same value the stands reply echoes before its message
		// id.
		assertNotNull(received(server, "getstands;-4;", 5000));
		// The reply's message id, 1101, is appended to the fixed stands list.
		server.send(STANDS + "1101");
		ListView list = (ListView) main.getPagerAdapter().getPageByKey(MyPage.PAGE_STANDS).getLayout().findViewById(R.id.listView);
		assertTrue(AppHost.runUntil(() -> list.getChildCount() == 2, 5000));
		// Each row shows name, cars, today / total; Hlavna_120_8_2 becomes "Hlavna", "2" and "8 /
		// 120".
		assertEquals("Hlavna\n2\n8 / 120\n", texts(list.getChildAt(0)));
		assertEquals("Letisko\n0\n3 / 40\n", texts(list.getChildAt(1)));

		main.openPage(MyPage.PAGE_STANDS, null); // open again: asks again
		assertNotNull(received(server, "getstands;-4;", 5000));
		// New figures for Hlavna (121 total, 9 today, 3 cars) must replace the old row text.
		server.send("stands;Hlavna_121_9_3_12_48,1486_17,1077_100;Letisko_40_3_0_13_48,1700_17,2100_150;-4;1102");
		assertTrue(AppHost.runUntil(() -> texts(list.getChildAt(0)).equals("Hlavna\n3\n9 / 121\n"), 5000));
	}

	@Test
	public void standRefusingTheJobIsShown() throws Exception {
		// Stand 12 refuses the job; after the acknowledgement the activity records the refusal
		// dialog as the last one shown.
		server.send("msgstandr;12;1103");
		assertNotNull(received(server, "not;1103", 5000));
		assertTrue(AppHost.runUntil(() -> Integer.valueOf(MainActivity.DIALOG_STAND_REJECT_JOB)
				.equals(shadowOf(main).getLastShownDialogId()), 5000));
		// Robolectric's showDialog asks only onCreateDialog(int); Android asks onCreateDialog(int, Bundle)
		Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
		// onCreateDialog is protected in Activity, so reflection needs access turned on.
		create.setAccessible(true);
		((Dialog) create.invoke(main, MainActivity.DIALOG_STAND_REJECT_JOB, null)).show();
		awaitDialog(main.getText(R.string.stand_reject_job).toString());
	}

	@Test
	public void standOrderWithSeveralFieldsListsEachCarOnce() throws Exception {
		// Two fields, with cars 7,3 and 9; the dialog lists each car's plate once, numbered 1 to
		// 3, then a blank line.
		server.send("stand;12;7,3;9;1104");
		Dialog d = awaitDialog("1. BA-123AB");
		assertTrue(texts(d.getWindow().getDecorView()).contains("1. BA-123AB\n2. KE-555AA\n3. ZA-999ZZ\n\n"));
	}
}
