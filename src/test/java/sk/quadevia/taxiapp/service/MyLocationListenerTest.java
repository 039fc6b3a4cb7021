package sk.quadevia.taxiapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.messages.MsgStands;
import sk.quadevia.taxiapp.pages.MyPage;
import sk.quadevia.taxiapp.pages.PageStandsTest;
import sk.quadevia.taxiapp.stubs.AppHost;
import sk.quadevia.taxiapp.stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class MyLocationListenerTest {

	private DispatchServer server;
	private AppHost host;
	private MainActivity main;
	private LocationManager lm;
	private int n;

	@Before
	public void setUp() throws Exception {
		MsgStands.refreshed = false; // a new process
		MyAppUtils.showDialogStandArrival = true;
		server = new DispatchServer(0);
		host = new AppHost(server);
		main = PageStandsTest.login(host);
		lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// the stands page asks for the stands
		main.openPage(MyPage.PAGE_STANDS, null);
		assertNotNull(PageStandsTest.await(server, "getstands;"));
		server.send(PageStandsTest.STANDS + "1101");
		ListView list = (ListView) main.getPagerAdapter().getPageByKey(MyPage.PAGE_STANDS).getLayout().findViewById(R.id.listView);
		assertTrue(AppHost.runUntil(() -> list.getCount() == 2, 5000));
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	/** a GPS fix the given metres north of the centre of the stand Hlavna (radius 100 m) */
	private void fix(double metres) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(48.1486 + metres / 111195.0);
		l.setLongitude(17.1077);
		l.setAccuracy(5);
		l.setTime(MyAppUtils.now());
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
		n++;
	}

	private Dialog arrivalDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.btnStandArrival) != null ? d : null;
	}

	private boolean statusIcon(int drawable) {
		TextView status = (TextView) main.findViewById(R.id.btnStatus);
		return status.getCompoundDrawables()[0].getConstantState() == main.getDrawable(drawable).getConstantState();
	}

	@Test
	public void arrivingOnStandEnteringAskingOrderAndLeaving() throws Exception {
		fix(30);
		assertTrue("no arrival dialog", AppHost.runUntil(() -> arrivalDialog() != null, 5000));
		arrivalDialog().findViewById(R.id.btnStandArrival).performClick();
		assertNotNull(PageStandsTest.await(server, "standenter;7;1;12;"));
		assertEquals(LocalService.POS_STATUS_STAND_IN, host.service.getPositionStatus());
		assertTrue(statusIcon(R.drawable.ic_status_stand));

		main.findViewById(R.id.btnStatus).performClick();
		Dialog arrival = arrivalDialog();
		arrival.findViewById(R.id.btnStandOrder).performClick();
		assertNotNull(PageStandsTest.await(server, "getstand;12;"));
		server.send("stand;12;7,3;1104");
		PageStandsTest.awaitDialog("1. BA-123AB\n2. KE-555AA\n");

		fix(300);
		fix(310);
		fix(320);
		assertNotNull(PageStandsTest.await(server, "standexit;7;1;12;"));
		assertTrue(AppHost.runUntil(() -> statusIcon(R.drawable.ic_status_free), 5000));
		assertEquals(LocalService.POS_STATUS_STAND_OUT, host.service.getPositionStatus());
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
		assertTrue(AppHost.runUntil(() -> host.service.mLocationListener.standOutCounter == 2, 5000));
		assertNotNull(host.service.getActiveStand());
		fix(114);
		assertNotNull(PageStandsTest.await(server, "standexit;7;1;12;"));
		assertNull(host.service.getActiveStand());

		fix(45);
		assertTrue(AppHost.runUntil(() -> arrivalDialog() != null, 5000));
		assertEquals("Hlavna", host.service.getActiveStand().getName());
	}
}
