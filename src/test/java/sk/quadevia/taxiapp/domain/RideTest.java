/*
 * Checks ride detection in LocalService.mRide using simulated GPS fixes and accepted jobs. A speed
 * above the start speed starts a ride, distance accrues from the following fixes, and inactivity
 * ends the ride after a timeout with a "drvend" message to the server. Preferences are committed
 * before loginDriver, so the service starts with those values.
 */
package sk.quadevia.taxiapp.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class RideTest extends Hosted {

	@Test
	public void rideStartsBySpeedAddsDistanceEndsAfterTimeoutAndStartsOnAcceptedJob() throws Exception {
		host.loginDriver();
		fix(48.1500, 14); // below the start speed of 15 km/h
		assertFalse(LocalService.mRide.isActive());
		// The position message carries latitude, longitude 17.1, speed 14 and a ride flag that is
		// 0 here. The flag is 1 once a ride runs.
		assertTrue(host.awaitSent("pos;1;0;7;", 5000).matches(".*;48\\.15;17\\.1;14;0\\.0;0;\\d+"));
		fix(48.1510, 18);
		assertTrue(LocalService.mRide.isActive());
		fix(48.1610, 40);
		// Only the leg after the ride started counts. From 48.1510 to 48.1610 is 0.01 degrees of
		// latitude, about 0.01 × 111200 m = 1112 m, checked within 1 m.
		assertEquals(1112, LocalService.mRide.getDistance(), 1);
		String pos = null;
		while (pos == null || !pos.contains(";48.161;")) pos = host.awaitSent("pos;1;0;7;", 5000);
		assertTrue(pos, pos.matches(".*;48\\.161;17\\.1;40;0\\.0;1;\\d+"));

		// At 240 s of simulated idle the ride is still active, and after 390 s in total it has
		// ended. The timeout therefore lies between these two times.
		AppHost.idle(240000);
		assertTrue(LocalService.mRide.isActive());
		AppHost.idle(150000);
		assertFalse(LocalService.mRide.isActive());
		assertNotNull(host.awaitSent("drvend;7;1;", 5000));

		host.sendJobAccepted();
		assertTrue(AppHost.runUntil(() -> LocalService.mRide.isActive(), 5000));
	}

	@Test
	public void onlyASpeedAboveTheStartSpeedStartsARide() throws Exception {
		// 30 km/h equals the start speed and does not start a ride; 31 does, so the speed must be
		// strictly above the threshold.
		AppHost.prefs().putString(MyAppUtils.KEY_RIDE_START_SPEED, "30").commit();
		host.loginDriver();
		fix(48.150, 30);
		assertFalse(LocalService.mRide.isActive());
		fix(48.151, 31);
		assertTrue(LocalService.mRide.isActive());
	}

	@Test
	public void aRideRestartedByAnAcceptedJobRunsTheFullTimeout() throws Exception {
		AppHost.prefs().putString(MyAppUtils.KEY_RIDE_TIMEOUT, "3").commit();
		host.loginDriver();
		host.sendJobAccepted();
		assertTrue(AppHost.runUntil(() -> LocalService.mRide.isActive(), 5000));
		// The second acceptance ends the running ride, which sends "drvend", and starts a new one
		// at once.
		host.sendJobAccepted(); // the ride is stopped and started again
		assertNotNull(host.awaitSent("drvend;7;1;", 5000));
		assertTrue(LocalService.mRide.isActive());
		// With the timeout set to "3", the restarted ride is still active after 150 s and gone
		// after 210 s, so the timeout is counted again from the restart.
		AppHost.idle(150000);
		assertTrue(LocalService.mRide.isActive());
		AppHost.idle(60000);
		assertFalse(LocalService.mRide.isActive());
	}

	/** A GPS fix at the latitude with the speed in km/h. */
	private static void fix(double latitude, int kmh) {
		// Converts km/h to m/s for the fix; for example 18 km/h / 3.6 = 5 m/s.
		AppHost.gpsFix(latitude, 17.1, kmh / 3.6f);
	}
}
