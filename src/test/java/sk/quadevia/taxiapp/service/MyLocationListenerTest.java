/*
 * Tests stand detection from GPS fixes. Setup logs in with three known cars, opens the stands page
 * and feeds the two stands list, so the service knows stand Hlavna (id 12, radius 100 m). fix()
 * places a fix a given number of metres north of Hlavna's centre. A fix within half the radius
 * brings the arrival dialog, a fix farther in only makes the stand active, and three fixes in a
 * row outside the radius leave the stand with standexit.
 */
package sk.quadevia.taxiapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sk.quadevia.taxiapp.activities.MainActivityTest.statusIcon;
import static sk.quadevia.taxiapp.stubs.AppHost.received;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.messages.MsgStands;
import sk.quadevia.taxiapp.pages.MyPage;
import sk.quadevia.taxiapp.pages.PageStandsTest;
import sk.quadevia.taxiapp.stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MyLocationListenerTest extends Hosted {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Statics survive between tests: refreshed is cleared, and the arrival dialog is enabled.
		MsgStands.refreshed = false; // a new process
		MyAppUtils.showDialogStandArrival = true;
		main = host.loginDriver(PageStandsTest.CARS);
		// the stands page asks for the stands
		main.openPage(MyPage.PAGE_STANDS, null);
		assertNotNull(received(server, "getstands;", 5000));
		server.send(PageStandsTest.STANDS + "1101");
		ListView list = (ListView) main.getPagerAdapter().getPageByKey(MyPage.PAGE_STANDS).getLayout().findViewById(R.id.listView);
		// Setup waits until both stands are listed, so the service knows them before any fix.
		assertTrue(AppHost.runUntil(() -> list.getCount() == 2, 5000));
	}

	/** a GPS fix the given metres north of the centre of the stand Hlavna (radius 100 m) */
	private static void fix(double metres) {
		// About 111195 m per degree of latitude: 30 m north gives 48.1486 + 0.00027 = 48.14887.
		AppHost.gpsFix(48.1486 + metres / 111195.0, 17.1077, 0);
	}

	private static Dialog arrivalDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns the latest dialog only if it is showing and has the arrival button; otherwise
		// null.
		return d != null && d.isShowing() && d.findViewById(R.id.btnStandArrival) != null ? d : null;
	}

	@Test
	public void arrivingOnStandEnteringAskingOrderAndLeaving() throws Exception {
		fix(30);
		assertTrue("no arrival dialog", AppHost.runUntil(() -> arrivalDialog() != null, 5000));
		arrivalDialog().findViewById(R.id.btnStandArrival).performClick();
		assertNotNull(received(server, "standenter;7;1;12;", 5000));
		assertEquals(LocalService.POS_STATUS_STAND_IN, host.service.getPositionStatus());
		assertEquals(R.drawable.ic_status_stand, statusIcon(main));

		// The status button reopens the arrival dialog, whose order button asks for stand 12's
		// cars.
		main.findViewById(R.id.btnStatus).performClick();
		Dialog arrival = arrivalDialog();
		arrival.findViewById(R.id.btnStandOrder).performClick();
		assertNotNull(received(server, "getstand;12;", 5000));
		server.send("stand;12;7,3;1104");
		// The reply lists cars 7 and 3 as numbered plates.
		AppHost.awaitDialog("1. BA-123AB\n2. KE-555AA\n");

		// Three fixes 300 to 320 m away are outside the radius, so the third sends standexit.
		fix(300);
		fix(310);
		fix(320);
		assertNotNull(received(server, "standexit;7;1;12;", 5000));
		assertTrue(AppHost.runUntil(() -> statusIcon(main) == R.drawable.ic_status_free, 5000));
		assertEquals(LocalService.POS_STATUS_STAND_OUT, host.service.getPositionStatus());
		// Leaving the stand also closes the arrival dialog.
		assertFalse(arrival.isShowing());
	}

	@Test
	public void standIsFoundInsideItsAreaOnly() throws Exception {
		fix(90); // inside, but farther than half the radius: no arrival dialog
		assertTrue(AppHost.runUntil(() -> host.service.getActiveStand() != null, 5000));
		assertEquals("Hlavna", host.service.getActiveStand().getName());
		assertNull(arrivalDialog());

		fix(110); // outside: the third fix in a row leaves the stand
		fix(112);
		// Two fixes outside only raise the counter to 2; the stand stays active.
		assertTrue(AppHost.runUntil(() -> host.service.mLocationListener.standOutCounter == 2, 5000));
		assertNotNull(host.service.getActiveStand());
		fix(114);
		assertNotNull(received(server, "standexit;7;1;12;", 5000));
		assertNull(host.service.getActiveStand());

		// 45 m is within half the radius, so the arrival dialog returns.
		fix(45);
		assertTrue(AppHost.runUntil(() -> arrivalDialog() != null, 5000));
		assertEquals("Hlavna", host.service.getActiveStand().getName());
	}
}
